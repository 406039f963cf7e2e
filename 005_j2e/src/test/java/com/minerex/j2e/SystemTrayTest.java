/*
 * main shows a tray, changes it twice and hides it, in a child run with j2e.app.path set to
 * Child.STUB. The test expects one printed line for each state, in call order.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemTrayTest {

    public static void main(String[] args) {
        SystemTray tray = new SystemTray(1, "idle");
        tray.Show();
        // INFOTYPE_INFO prints as "(info)" with the title and text of the balloon.
        tray.Change(2, "busy", "Job", "done", SystemTray.INFOTYPE_INFO);
        // The two-argument Change prints no balloon, only the icon and tip.
        tray.Change(3, "idle");
        tray.Hide();
    }

    @Test
    public void shownChangedAndHiddenTrayPrintsItsStates() throws Exception {
        assertEquals("tray 1 shown: icon 1, tip \"idle\"\n"
                + "tray 1 shown: icon 2, tip \"busy\", balloon (info) \"Job\": \"done\"\n"
                + "tray 1 shown: icon 3, tip \"idle\"\n"
                + "tray 1 hidden\n",
                Child.output(Child.java("-Dj2e.app.path=" + Child.STUB, "com.minerex.j2e.SystemTrayTest").start()));
    }
}
