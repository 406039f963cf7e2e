/*
 * Exposes native calls for passing Serializable objects between program instances identified by
 * int ids. sendObject without a target sends to getFirstInstance(), and a registered
 * ReceiverInterface gets onReceive with the sender's id.
 */
package com.minerex.j2e;

import java.io.Serializable;

public class Instances
{
    public interface ReceiverInterface
    {
        public void onReceive(int sourceInstance, Serializable object);
    }

	public static native int getFirstInstance();
	public static native int getCurrentInstance();
	public static native int[] getInstances();

	public static void sendObject(Serializable object)
	{
		sendObject(getFirstInstance(), object);
	}

	public static native void sendObject(int targetInstance, Serializable object);
	public static native void flush();
	public static native void setReceiver(ReceiverInterface receiver);

	static
	{
		String j2epath = System.getProperty("j2e.app.path");

		if (j2epath != null)
		{
			System.load(j2epath);
		}
	}
}
