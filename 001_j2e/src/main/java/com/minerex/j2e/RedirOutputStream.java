/*
 * Sends each byte written to a native method, loading the native library from the j2e.app.path
 * property when it is set.
 */
package com.minerex.j2e;

import java.io.IOException;
import java.io.OutputStream;

public class RedirOutputStream extends OutputStream {

    protected long h = 0;

    static {
        String libname = System.getProperty("j2e.app.path");
        if (libname != null) {
            System.load(libname);
        }
    }

    public native void write(int c) throws IOException;
}
