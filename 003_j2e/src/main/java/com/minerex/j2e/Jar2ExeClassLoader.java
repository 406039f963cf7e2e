/*
 * Loads classes from a path list read from the j2e.class.path system property and, when
 * j2e.app.path is set, loads that native library once the class initializes. findClass defines the
 * package first, taking attributes from a manifest beside the class when its resource URL uses the
 * j2e protocol. It then tries the native defineClass and falls back to the URLClassLoader search.
 */
package com.minerex.j2e;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

public class Jar2ExeClassLoader extends URLClassLoader {
	static {
		final String soPath = System.getProperty("j2e.app.path");
		if (soPath != null)
			// 加载提供本地方法实现的动态库
			System.load(soPath);
	}

	public Jar2ExeClassLoader() {
		super(getJ2eClassPath());
	}

	public Jar2ExeClassLoader(ClassLoader parent) {
		super(getJ2eClassPath(), parent);
	}

	protected static URL[] getJ2eClassPath() {
		int lastpos = 0;
		List list = new ArrayList();
		String j2e_class_path = System.getProperty("j2e.class.path", "");
		do {
			// With ':' as separator, "a::b" gives pos 1 and adds a; next pos 2 equals lastpos, so
			// the empty entry is skipped; then b is added. An empty property gives an empty array.
			int pos = j2e_class_path.indexOf(File.pathSeparator, lastpos);
			if (pos < 0)
				pos = j2e_class_path.length();
			try {
				if (pos > lastpos)
					list.add(new File(j2e_class_path.substring(lastpos, pos)).toURI().toURL());
			}
			catch (MalformedURLException e) {
			}
			// 跳过路径分隔符
			lastpos = pos + 1;
		}
		while (lastpos < j2e_class_path.length());
		URL[] urls = new URL[list.size()];
		for (int i = 0; i < list.size(); i++)
			urls[i] = (URL) list.get(i);
		return urls;
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		int p = name.lastIndexOf('.');
		// A name with no dot, or only a leading dot, defines no package.
		if (p > 0) {
			String pkgname = name.substring(0, p);
			Package pkg = getPackage(pkgname);
			if (pkg == null) {
				String resname = name.replace('.', '/') + ".class";
				URL res = findResource(resname);
				if (res != null && "j2e".equals(res.getProtocol())) {
					// 由j2e协议提供的类
					String manipath = res.toString();
					// 取最后一个':'或'!'之后的位置作为清单文件路径的根
					manipath = manipath.substring(0, 1 + Math.max(manipath.lastIndexOf(':'), manipath.lastIndexOf('!')))
							+ "META-INF/MANIFEST.MF";
					URL manires = findResource(manipath);
					Manifest man = null;
					// The manifest is used only if the found URL's string equals the requested
					// path; an unreadable one leaves man null, giving a package without
					// attributes.
					try (InputStream in = (manires != null && manires.toString().equals(manipath)) ? manires
							.openStream() : null) {
						man = in != null ? new Manifest(in) : null;
					}
					catch (IOException ignored) {
					}

					if (man != null) {
						// 找到清单文件，建包时带入其中的属性信息
						definePackage(pkgname, man, null);
					}
					else {
						definePackage(pkgname, null, null, null, null, null, null, null);
					}
				}
			}
		}

		try {
			Class c = defineClass(name);
			// A null result means the class was not defined natively, so the URLClassLoader search
			// is tried.
			if (c != null)
				return c;
		}
		catch (Throwable t) {
			// 将本地定义类时的异常包装后抛出
			throw new ClassNotFoundException(name, t);
		}

		return super.findClass(name);
	}

	protected native Class defineClass(final String name);

	// These methods override the ones in superclass

	public native URL findResource(final String name);

	public native Enumeration findResources(final String name);
}
