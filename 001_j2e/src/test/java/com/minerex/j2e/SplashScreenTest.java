/*
 * main runs in a child JVM started with -splash on a blank 40x20 PNG. It closes the splash through
 * SplashScreen.autoClose, close or a SplashCloseTask, polls the AWT splash every 10 ms until it is
 * hidden, and prints the elapsed milliseconds, which shown parses.
 */
package com.minerex.j2e;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class SplashScreenTest {

    /** Closes the splash screen as args[0] says and prints how many milliseconds it stayed visible. */
    public static void main(String[] args) throws Exception {
        // The AWT handle serves only to measure visibility, independent of the SplashScreen
        // wrapper under test.
        java.awt.SplashScreen awt = java.awt.SplashScreen.getSplashScreen();
        SplashScreen splash = SplashScreen.getSplashScreen();
        long start = System.currentTimeMillis();
        if (args[0].equals("auto")) {
            splash.autoClose(1000);
        } else if (args[0].equals("close")) {
            splash.close();
        } else {
            new SplashCloseTask(splash).run();
        }
        while (awt.isVisible()) {
            Thread.sleep(10);
        }
        System.out.println(System.currentTimeMillis() - start);
    }

    private static long shown(String how) throws Exception {
        File png = File.createTempFile("splash", ".png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // trim drops the line end that println adds before the number is parsed.
        String out = Child.output(Child.java("-splash:" + png, "com.minerex.j2e.SplashScreenTest", how).start());
        return Long.parseLong(out.trim());
    }

    @Test
    public void splashClosesAfterTheDelayOrAtOnce() throws Exception {
        long auto = shown("auto");
        // The 950 ms lower bound leaves timer slack below the 1000 ms delay, and 5000 ms caps a
        // hang. The immediate closes must take under 300 ms.
        assertTrue(auto + " ms", auto >= 950 && auto < 5000);
        assertTrue(shown("close") < 300);
        assertTrue(shown("task") < 300);
    }
}
