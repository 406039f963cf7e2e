/*
 * A URLClassLoader whose search path comes from the j2e.class.path property, and which asks native
 * methods first for resources and class definitions. findClass defines a class's package once,
 * using the manifest beside a j2e-protocol class entry when one is found. It then tries native
 * defineClass and falls back to the URL search path.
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

public class Jar2ExeClassLoader extends URLClassLoader
{
	public Jar2ExeClassLoader()
	{
		super(getJ2eClassPath());
	}

	public Jar2ExeClassLoader(ClassLoader parent)
	{
		super(getJ2eClassPath(), parent);
	}

	protected static URL[] getJ2eClassPath()
	{
		List list = new ArrayList();
		String path = System.getProperty("j2e.class.path", "");
		int offset = 0;

		// Empty segments are skipped: with ':' as the separator, "a;;b" becomes "a::b", which adds
		// "a" (offset 0, index 1), skips offset 2, then adds "b"; an empty property yields an
		// empty array.
		do
		{
			int index = path.indexOf(File.pathSeparator, offset);

			if (index < 0)
			{
				index = path.length();
			}

			try
			{
				if (index > offset)//可能出现“路径分隔符”连续不断的情况
				{
					list.add(new File(path.substring(offset, index)).toURI().toURL());
				}
			}
			catch (MalformedURLException e)
			{
				//ignore
			}

			offset = index + 1;
		}
		while (offset < path.length());

		URL[] classPaths = new URL[list.size()];

		for (int i = 0; i < list.size(); i++)
		{
			classPaths[i] = (URL)list.get(i);
		}

		return classPaths;
	}

	protected Class findClass(String name) throws ClassNotFoundException
	{
		int index = name.lastIndexOf('.');

		if (index > 0)
		{
			String packName = name.substring(0, index);

			// definePackage throws if the package already exists, so the package is defined only
			// on the first class seen from it.
			if (getPackage(packName) == null)
			{
				URL res = findResource(name.replace('.', '/') + ".class");

				if (res != null && "j2e".equals(res.getProtocol()))
				{
					String strRes = res.toString();
					// Cutting after the last ':' or '!' keeps the container prefix, so
					// "j2e:app!com/x/A.class" gives "j2e:app!META-INF/MANIFEST.MF".
					int top = Math.max(strRes.lastIndexOf(':'), strRes.lastIndexOf('!'));
					String strManifest = strRes.substring(0, top+1) + "META-INF/MANIFEST.MF";
					URL manifestRes = findResource(strManifest);
					Manifest manifest = null;

					// The manifest is read only when the lookup returns exactly that URL, so a
					// manifest from another location is not borrowed.
					try (InputStream in = (manifestRes != null && manifestRes.toString().equals(strManifest)) ? manifestRes.openStream() : null)
					{
						manifest = in != null ? new Manifest(in) : null;
					}
					catch (IOException e)
					{
						//ignore
					}

					if (manifest != null)
					{
						definePackage(packName, manifest, null);
					}
					else
					{
						definePackage(packName, null, null, null, null, null, null, null);
					}
				}
			}
		}

		Class cls;

		try
		{
			// A null result sends the search on to the URL path, while any throwable from native
			// code ends the search as ClassNotFoundException with that cause.
			if ((cls = defineClass(name)) != null)
			{
				return cls;
			}
		}
		catch (Throwable e)
		{
			throw new ClassNotFoundException(name, e);
		}

		return super.findClass(name);
	}

	protected native Class defineClass(String className);

	public native URL findResource(String name);

	public native Enumeration findResources(String name);

	static
	{
		String j2epath = System.getProperty("j2e.app.path");

		if (j2epath != null)
		{
			System.load(j2epath);
		}

	}
}
