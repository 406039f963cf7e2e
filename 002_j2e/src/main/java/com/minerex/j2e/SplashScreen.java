/*
 * Gives one shared splash-screen object that drives java.awt.SplashScreen by reflection when the
 * JVM shows one and otherwise delegates to native methods. The static timer and task are shared by
 * autoClose and close, which are synchronized on the instance.
 */
package com.minerex.j2e;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public final class SplashScreen
{
	private static SplashScreen self = null;

	private static Timer autoCloseTimer = null;
	private static TimerTask autoCloseTask = null;

	private Object awtSplash = null;

	//优先使用java.awt.SplashScreen，不可用时使用本地实现
	public static SplashScreen getSplashScreen()
	{
		if (self != null)
		{
			return self;
		}

		try
		{
			// Any failure here, including a missing AWT class or no splash, falls through to the
			// native lookup.
			Class awtSplashClazz = ClassLoader.getSystemClassLoader().loadClass("java.awt.SplashScreen");

			if (awtSplashClazz != null)
			{
				Method methodSplash = awtSplashClazz.getMethod("getSplashScreen");
				Object objSplash = methodSplash.invoke(null);

				if (objSplash != null)
				{
					self = new SplashScreen();
					self.awtSplash = objSplash;
					return self;
				}
			}
		}
		catch (Exception e)
		{
			//ignore
		}

		// A null native result is cached as null, so the next call tries both lookups again.
		return self = nativeGetSplashScreen();//使用本地实现
	}

	public synchronized void autoClose(int msec)
	{
		if (awtSplash != null)
		{
			if (msec > 0)//定时关闭
			{
				// A new delay replaces the pending one: autoClose(3000) then autoClose(500) closes
				// after 500 ms.
				if (autoCloseTask != null)
				{
					autoCloseTask.cancel();//取消之前的定时任务
				}

				if (autoCloseTimer == null)
				{
					// A daemon timer does not keep the JVM alive.
					autoCloseTimer = new Timer(true);
				}

				autoCloseTimer.schedule(autoCloseTask = new TimerTask()
						{
							public void run()
							{
								close();
							}
						}, msec);
			}
			else if (msec == 0)//立即关闭窗口
			{
				close();
			}
			else if (autoCloseTimer != null)//关定时器
			{
				autoCloseTimer.cancel();
				autoCloseTimer = null;
			}

			return;
		}

		nativeAutoClose(msec);
	}

	public synchronized void close()
	{
		if (awtSplash != null)
		{
			if (autoCloseTimer != null)
			{
				autoCloseTimer.cancel();//关定时器
				autoCloseTimer = null;
			}

			try
			{
				Method methodClose = awtSplash.getClass().getMethod("close");
				methodClose.invoke(awtSplash);
			}
			catch (Exception e)
			{
				//ignore
			}

			return;
		}

		nativeClose();
	}

	protected static native SplashScreen nativeGetSplashScreen();

	protected native void nativeAutoClose(int msec);

	protected native void nativeClose();

	static
	{
		String j2epath = System.getProperty("j2e.app.path");

		if (j2epath != null)
		{
			System.load(j2epath);
		}
	}
}
