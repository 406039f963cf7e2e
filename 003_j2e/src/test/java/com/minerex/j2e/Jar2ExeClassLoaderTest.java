/*
 * Extends J2eClassPathTest, so the inherited j2e.class.path test runs against this part's class
 * loader. With 003's classes first in J2E_RUNTIME, the code source printed is 003_j2e's, and the
 * rest of the output matches 001's test.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With 002's test of j2e.class.path, which here reaches this part's class loader. */
public class Jar2ExeClassLoaderTest extends J2eClassPathTest {

    @Test
    public void applicationRunsOutOfTheExecutable() throws Exception {
        assertEquals(Launch.location("003_j2e") + "\ndemo\nhello\nj2e\njar\nlib.Extra loaded\nno.Such not found\nredirected\n",
                Launch.start("003_j2e 001_j2e 002_j2e 005_j2e", "lib.Extra", "no.Such"));
    }
}
