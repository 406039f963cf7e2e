package com.minerex.j2e;

import java.util.TimerTask;

/**
 * A helper <code>TimerTask</code> used to close splash window.
 * Used internally by <code>SplashScreen</code>.
 */
class SplashCloseTask extends TimerTask {

    /**
     * <code>SplashScreen</code> referred by this task.
     */
    private final SplashScreen splashScreen;

    /**
     * Constructs a <code>SplashCloseTask</code> to close the given
     * <code>SplashScreen</code>.
     *
     * @param splashScreen the splash screen to be closed.
     */
    SplashCloseTask(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * Run the splash-screen close().
     */
    public void run() {
        // Runs on the Timer's background thread, not the thread that scheduled it, so close() is
        // called from there.
        splashScreen.close();
    }

}
