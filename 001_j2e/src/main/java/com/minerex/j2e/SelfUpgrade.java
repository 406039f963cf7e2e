package com.minerex.j2e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelfUpgrade {

    static final String SUFFIX = ".selfupgrade.exe";

    public SelfUpgrade() {}

    public static void install() {
        install(new String[0]);
    }

    /**
     * The original file may be locked by other software, so opening it
     * for writing is retried a few times. Make sure this function
     * is called first in main() method.
     * 
     * When running as the self-upgrade copy, execAndExit() will run the
     * original EXE file and exit the current JVM; in that case this
     * function does not return, unless copying fails partway.
     */
    public static void install(String[] argv) {
        String exefilename, path;

        path = System.getProperty("j2e.app.path");
        // Without j2e.app.path there is no file to copy or clean up, so nothing happens.
        if (path == null || path.length() == 0) {
            return;
        }

        String tempfilename = filename();

        if (path.endsWith(SUFFIX)) {   // is like java-sfx.selfupgrade.exe
            // prepare the filename to last minute (.exe)
            exefilename = path.substring(0, path.length() - SUFFIX.length());
            // If stripping leaves an empty name or a directory path, "_" is appended so the target
            // is still a file name.
            if (exefilename.length() == 0 ||
                  exefilename.endsWith("/") || exefilename.endsWith("\\")) {
                exefilename = exefilename + "_";
            }

            // copy ourselve to last minute filename

            {
                File exefile = new File(exefilename);
                OutputStream out = null;
                // Up to 10 attempts, 300 ms apart (about 3 s). If all fail, out stays null, the
                // copy is skipped, and execution still goes ahead.
                for (int i = 0; i < 10; i++) {
                    try {
                        out = new FileOutputStream(exefile);
                        if (out != null) {
                            break;
                        }
                    } catch (FileNotFoundException ex) {
                        // The file may still be locked; sleep a while and
                        // try again.
                    }
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException ex) {}
                }
                if (out != null) {
                    // Both files are closed whether or not the copy works.
                    try (OutputStream exe = out; InputStream in = new FileInputStream(path)) {
                        byte[] buf = new byte[10240];
                        for (int red = 0; (red = in.read(buf)) != -1; ) {
                            out.write(buf, 0, red);
                        }
                    } catch (IOException ex) {
                        // the original is incomplete: don't run it, this copy goes on
                        ex.printStackTrace();
                        return;
                    }
                }
            }
            // Runs unless the copy failed partway, and never returns.
            execAndExit(exefilename, argv);
            return;
        } else { // is like original-X.Y.exe
            // delete the selfupgrade.exe, clean the temp area
            File temp = new File(tempfilename);
            if (temp.exists()) {
                for (int i = 0; i < 10; i++) {
                    if (temp.delete()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException ex) {}
                    }
                }
            }
            return;
        }

    }

    public static void execAndExit(String exefilename) {
        execAndExit(exefilename, new String[0]);
    }

    public static void execAndExit(String exefilename, String[] argv) {
        // Must precede exec so the copied file is runnable on Linux and OS X.
        assignx(exefilename);
        // execute the original (exe file) (pass command-line arguments)
        try {
            String[] cmdline = new String[1 + argv.length];
            cmdline[0] = exefilename;
            System.arraycopy(argv, 0, cmdline, 1, argv.length);
            // Not waited on; the JVM exits with status 0 even when exec throws.
            Runtime.getRuntime().exec(cmdline);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // exit this JVM
        System.exit(0);
    }

    public static void assignx(String exefilename) {
        String j2e_os = System.getProperty("os.name");
        // Case-insensitive substring test on os.name; waits for chmod, whose failure is ignored.
        if (j2e_os != null && (j2e_os.toLowerCase().indexOf("lin") >= 0 || j2e_os.toLowerCase().indexOf("os x") >= 0)) {
            try {
                Runtime.getRuntime().exec(new String[]{"chmod", "+x", exefilename}).waitFor();
            } catch (IOException | InterruptedException ex) {                    
            }
        }
    }

    public static String filename() {
        String path = System.getProperty("j2e.app.path");

        if (path == null || path.length() == 0) {
            return "";
        }

        // In copy mode the path already ends with SUFFIX and is returned unchanged; an unset
        // property yields "".
        if (path.endsWith(SUFFIX)) {
                return path;
        } else {
            return path + SUFFIX;
        }
    }

}
