/*
 * Setting j2e.class.path to ":a.jar::b.jar:" must give exactly two file URLs, with empty segments
 * dropped. Once the property is cleared, the result is an empty array.
 */
package com.minerex.j2e;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import org.junit.Test;

/** Run by every part whose class loader reads j2e.class.path, against its own class. */
public class J2eClassPathTest {

    @Test
    public void j2eClassPathSkipsEmptySegments() throws Exception {
        String sep = File.pathSeparator;
        System.setProperty("j2e.class.path", sep + "a.jar" + sep + sep + "b.jar" + sep);
        URL[] urls = Jar2ExeClassLoader.getJ2eClassPath();
        // The property is cleared at once, so later assertions and other tests in this JVM run
        // without it.
        System.clearProperty("j2e.class.path");
        assertEquals(2, urls.length);
        assertEquals(new File("a.jar").toURI().toURL(), urls[0]);
        assertEquals(new File("b.jar").toURI().toURL(), urls[1]);
        assertEquals(0, Jar2ExeClassLoader.getJ2eClassPath().length);
    }
}
