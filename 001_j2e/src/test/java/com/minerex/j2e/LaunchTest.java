/*
 * Runs the test application on parts 001, 002 and 005, and expects 002_j2e's classes as the
 * loader's code source, lib.Extra loaded from extra.jar and no.Such not found.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void applicationRunsOutOfTheExecutable() throws Exception {
        assertEquals(Launch.location("002_j2e") + "\ndemo\nhello\nj2e\njar\nlib.Extra loaded\nno.Such not found\nredirected\n",
                Launch.start("001_j2e 002_j2e 005_j2e", "lib.Extra", "no.Such"));
    }
}
