/*
 * Serves URL contents as bytes from a native loader and caches each resource's bytes under a soft
 * reference keyed by the full URL string, so memory pressure can drop them and a later read
 * reloads them. The static block loads the native library named by the j2e.app.path property
 * first; if that property is unset, nothing is loaded.
 */
package com.minerex.j2e;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

public class Handler extends URLStreamHandler {

    protected static Hashtable loadedData = new Hashtable();

    static {
        String libname = System.getProperty("j2e.app.path");
        if (libname != null) {
            System.load(libname);
        }
    }

    protected URLConnection openConnection(final URL url) throws IOException {
        final String resource = url.toString();

        return new URLConnection(url) {
            public void connect() {}
            public InputStream getInputStream() {
                byte[] b = null;
                // A cleared soft reference returns null here, which sends the read back to the
                // native loader.
                SoftReference r = (SoftReference)loadedData.get(resource);
                if (r != null) {
                    b = (byte[])r.get();
                }
                if (b == null) {
                    b = loadResourceData(resource);
                    loadedData.put(resource, new SoftReference(b));
                }
                // A null result from the loader gives a null stream, and the next read tries
                // loading again.
                return (b != null? new ByteArrayInputStream(b) : null);
            }
            public String getContentType() {
                return guessContentTypeFromName(resource);
            }
        };
    }

    protected native byte[] loadResourceData(String res);    
}
