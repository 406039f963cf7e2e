package com.minerex.j2e;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Manifest;

public class Jar2ExeClassLoader extends URLClassLoader {
	// Loads the native library that backs the native methods below.
	static {
		String dllPath = System.getProperty("j2e.app.path");
		if (dllPath != null) {
			System.load(dllPath);
		}
	}

	public Jar2ExeClassLoader() {
		super(new URL[0]);
	}

	public Jar2ExeClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		int index = name.lastIndexOf('.');
		if (index > 0) {
			String pkgName = name.substring(0, index);
			Package p = getPackage(pkgName);
			if (p == null) {
				URL res = findResource(name.replace('.', '/') + ".class");
				if (res != null) {
					// Look for the manifest next to the class resource's root.
					String s = res.toString();
					// Keep everything up to and including the last ':' or '!', so the manifest is
					// looked up under the same root as the class. With neither character, rootEnd
					// is 0.
					int rootEnd = Math.max(s.lastIndexOf(':'), s
							.lastIndexOf('!')) + 1;
					String manifestUrl = s.substring(0, rootEnd)
							+ "META-INF/MANIFEST.MF";
					URL mres = findResource(manifestUrl);
					Manifest mf = null;
					// The manifest is used only if the returned URL equals the requested one
					// exactly.
					try (InputStream in = (mres != null && mres.toString()
							.equals(manifestUrl)) ? mres.openStream() : null) {
						mf = in != null ? new Manifest(in) : null;
					} catch (IOException ex) {
					}
					if (mf != null) {
						definePackage(pkgName, mf, null);
					} else {
						definePackage(pkgName, null, null, null, null, null,
								null, null);
					}
				}
			}
		}
		// Any failure, errors included, becomes ClassNotFoundException carrying the cause; a null
		// result also ends in one.
		try {
			Class c = defineClass(name);
			if(c != null) return c;
		}
		catch(Throwable ex) {
			throw new ClassNotFoundException(name, ex);
		}
		throw new ClassNotFoundException(name);
	}

	protected native Class defineClass(String name);

	public native URL findResource(String name);

	public native Enumeration findResources(String name);

}
