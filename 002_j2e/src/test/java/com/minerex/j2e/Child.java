/*
 * java builds a command for the running JVM's own java binary and class path, so child processes
 * see the same test classes, and it merges standard error into standard output. output reads the
 * whole stream, then asserts exit code 0, with the text as the failure message.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the tests' child processes: JVMs on the test class path, with the stand-in as the executable. */
public class Child {

    public static final String STUB = new File("../stubs/target/libj2e.so").getAbsolutePath();

    public static ProcessBuilder java(String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /** What the process printed, standard error included, once it has exited with 0. */
    public static String output(Process p) throws Exception {
        // The stream is read to its end before waitFor, so a child filling the pipe cannot block
        // forever.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
