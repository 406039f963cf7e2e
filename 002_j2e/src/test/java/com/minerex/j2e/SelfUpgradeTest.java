/*
 * failedCopy and upgrade run a child JVM whose j2e.app.path names a file called
 * app.selfupgrade.exe and check what SelfUpgrade.install does with it. upgrade writes a shell
 * script there that logs "started" and its arguments. It expects the run to print nothing, leave
 * an executable file "app" with the same bytes beside it, and start that file. A later run as
 * "app" prints "went on" and deletes the copy, and a run without the property just goes on.
 * failedCopy makes copying fail and expects main to go on.
 */
package com.minerex.j2e;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Test;

public class SelfUpgradeTest {

    public static void main(String[] args) {
        SelfUpgrade.install();
        System.out.println("went on");
    }

    @Test
    public void copyReplacesTheOriginalAndStartsIt() throws Exception {
        upgrade("com.minerex.j2e.SelfUpgradeTest", "started \n");
    }

    @Test
    public void copyThatFailsPartwayIsNotStarted() throws Exception {
        failedCopy("com.minerex.j2e.SelfUpgradeTest");
    }

    /** Runs main as a self-upgrade copy larger than the process may write (ulimit -f): main goes on. */
    public static void failedCopy(String main) throws Exception {
        Path copy = Files.createTempDirectory("upgrade").resolve("app.selfupgrade.exe");
        // The file is a little over 1 MiB, well above the 256-block write limit set below, so
        // writing the copy fails partway.
        Files.writeString(copy, "#!/bin/sh\n#" + "#".repeat(1 << 20) + "\n");
        ProcessBuilder child = Child.java("-Dj2e.app.path=" + copy, main);
        // The "sh" after the script fills $0, so "$@" is exactly the java command, which exec runs
        // under the limit.
        child.command().addAll(0, List.of("sh", "-c", "ulimit -f 256 && exec \"$@\"", "sh"));
        String out = Child.output(child.start());
        assertTrue(out, out.endsWith("went on\n"));
    }

    /**
     * Runs main, which installs and prints "went on", as the self-upgrade copy with the arguments
     * "a b", then as the original, then with no j2e.app.path. The original records how it was started.
     */
    public static void upgrade(String main, String started) throws Exception {
        Path dir = Files.createTempDirectory("upgrade");
        Path copy = dir.resolve("app.selfupgrade.exe"), app = dir.resolve("app"), log = dir.resolve("log");
        Files.writeString(copy, "#!/bin/sh\necho \"started $*\" > " + log + "\n");
        copy.toFile().setExecutable(true);

        // Empty output shows that this run does not reach "went on"; the file "app" it leaves is
        // the copy's name without ".selfupgrade.exe".
        assertEquals("", Child.output(Child.java("-Dj2e.app.path=" + copy, main, "a", "b").start()));
        assertArrayEquals(Files.readAllBytes(copy), Files.readAllBytes(app));
        assertTrue(Files.isExecutable(app));
        // The started script runs apart from the child, so the log is polled for up to 100 × 50 ms
        // = 5 s until it has content.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.size(log) > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(started, Files.readString(log));

        assertEquals("went on\n", Child.output(Child.java("-Dj2e.app.path=" + app, main).start()));
        assertFalse(Files.exists(copy));
        assertEquals("went on\n", Child.output(Child.java(main).start()));
    }
}
