/*
 * Works on two paths: j2e.app.path and the same path with SUFFIX appended, which filename()
 * computes. install picks the copy branch or the delete branch from which of the two is running.
 * execAndExit, after assignx, launches the new main file and ends this JVM. Opening and deleting
 * files are retried up to ten times, 300 ms apart.
 */
package com.minerex.j2e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelfUpgrade
{
	//以副文件（主文件名 + SUFFIX）运行时，install()把自身复制为主文件，然后执行主文件并退出（复制失败则返回）；
	//以主文件运行时，install()删除残留的副文件。

	static final String SUFFIX = ".selfupgrade.exe";

	public static void install()
	{
		String filename = System.getProperty("j2e.app.path");

		if (filename == null || filename.length() == 0)
		{
            return;
        }

		String fn = filename();
		final int count = 10;

		if (filename.endsWith(SUFFIX))//运行副文件，复制为主文件
		{
			// For example, "app.exe.selfupgrade.exe" becomes "app.exe", while
			// "/opt/.selfupgrade.exe" becomes "/opt/" and then "/opt/_".
			filename = filename.substring(0, filename.length() - SUFFIX.length());//去掉SUFFIX

			if (filename.length() == 0 || filename.endsWith("/") || filename.endsWith("\\"))//只有路径，没有文件名，生成一个文件名
			{
				filename += '_';
			}

			OutputStream fos = null;
			File file = new File(filename);

			for (int i = 0; i < count; i++)
			{
				try
				{
					// Opening truncates the main file; while it cannot be opened for writing, the
					// exception is swallowed and the loop retries, leaving fos null after ten
					// failures.
					fos = new FileOutputStream(file);

					if (fos != null)
					{
						break;
					}
				}
				catch (FileNotFoundException e)
				{
					//ignore
				}

				try
				{
					Thread.sleep(300);//等待文件句柄释放
				}
				catch (InterruptedException e1)
				{
					//ignore
				}
			}

			// If every open failed, nothing is copied, yet execAndExit below still launches the
			// existing main file.
			if (fos != null)
			{
				// Here fn is the running copy itself, because filename() returns a
				// SUFFIX-ended path unchanged. Both files are closed whether or not the copy works.
				try (OutputStream target = fos; InputStream fis = new FileInputStream(fn))
				{
					byte[] buffer = new byte[10240];
					int read = 0;

					while ((read = fis.read(buffer)) != -1)
					{
						fos.write(buffer, 0, read);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return;//主文件不完整，不执行它，继续运行副文件
				}
			}

			execAndExit(filename);//执行主文件并退出
		}
		else//运行主文件，删除残留的副文件
		{
			// Here fn is the main path plus SUFFIX, the leftover copy.
			File file = new File(fn);

			if (file.exists())
			{
				// If ten deletes fail, the leftover copy stays and no error is reported.
				for (int i = 0; i < count; i++)
				{
					if (file.delete())
					{
						break;
					}

					try
					{
						Thread.sleep(300);//等待文件句柄释放
					}
					catch (InterruptedException e1)
					{
						//ignore
					}
				}
			}
		}
	}

	public static void execAndExit(String fn)
	{
		assignx(fn);//Linux下需要先赋予执行权限

		try
		{
			// A launch failure is only printed; System.exit(0) follows in every case.
			Runtime.getRuntime().exec(new String[] {fn});//异步运行，exec()后立即返回
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		System.exit(0);
	}

	//Linux下新建的文件没有执行权限，所以主动执行“chmod +x”。
	public static void assignx(String fn)
	{
		String strOS = System.getProperty("os.name");

		// Matches any os.name containing "lin", ignoring case.
		if (strOS != null && strOS.toLowerCase().indexOf("lin") >= 0)//Linux判断
		{
			try
			{
				Runtime.getRuntime().exec(new String[] {"chmod", "+x", fn}).waitFor();//相当于shell命令“chmod +x fn”
			}
			catch (IOException | InterruptedException e)
			{
				// ignore
			}
		}
	}

	public static String filename()
	{
		String fn = System.getProperty("j2e.app.path");

		if (fn == null || fn.length() == 0)
		{
            return "";
        }

		// "app.exe" gives "app.exe.selfupgrade.exe", an already suffixed path is returned as is,
		// and a missing property gives "".
		return (fn.endsWith(SUFFIX) ? fn : fn + SUFFIX);
	}
}
