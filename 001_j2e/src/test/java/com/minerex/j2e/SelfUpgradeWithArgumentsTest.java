/*
 * main passes its arguments to SelfUpgrade.install. The tests reuse SelfUpgradeTest's helpers, so
 * the started app must log "started a b", and a copy that fails partway must leave main going on.
 */
package com.minerex.j2e;

import org.junit.Test;

/** 001's SelfUpgrade, which starts the original with the arguments. */
public class SelfUpgradeWithArgumentsTest {

    public static void main(String[] args) {
        SelfUpgrade.install(args);
        System.out.println("went on");
    }

    @Test
    public void copyReplacesTheOriginalAndStartsItWithTheArguments() throws Exception {
        SelfUpgradeTest.upgrade("com.minerex.j2e.SelfUpgradeWithArgumentsTest", "started a b\n");
    }

    @Test
    public void copyThatFailsPartwayIsNotStarted() throws Exception {
        SelfUpgradeTest.failedCopy("com.minerex.j2e.SelfUpgradeWithArgumentsTest");
    }
}
