/*
 * Wraps a native event-log writer: each constructor passes an optional server and source to native
 * init, and every reportEvent overload funnels into the five-argument native call with a message
 * array and optional raw data. The static block loads the native library from the path in
 * j2e.app.path before any of these native methods can be bound.
 */
package com.minerex.j2e;

public class EventLog
{
    public static final short SUCCESS = 0;
	public static final short ERROR = 1;
	public static final short WARNING = 2;
	public static final short INFORMATION = 4;
	public static final short AUDIT_SUCCESS = 8;
	public static final short AUDIT_FAILURE = 16;

    public EventLog()
    {
        init(null, null);
    }

    public EventLog(String source)
    {
        init(null, source);
    }

    public EventLog(String server, String source)
    {
        init(server, source);
    }

	//--------------------------------------------
	//type:EVENTLOG_SUCCESS、EVENTLOG_ERROR_TYPE、
	//     EVENTLOG_WARNING_TYPE、EVENTLOG_INFORMATION_TYPE、
	//     EVENTLOG_AUDIT_SUCCESS、EVENTLOG_AUDIT_FAILURE
	//category:	任意16位数值
	//event_id: 任意32位数值

    public void reportEvent(short type, short category, int event_id)
    {
        // The cast is needed because a bare null would match both the String and the String[]
        // five-argument overloads, making the call ambiguous.
        reportEvent(type, category, event_id, (String[])null, null);
    }

	public void reportEvent(short type, short category, int event_id, String message)
	{
		// A single message always becomes a one-element array, so a null message reaches native
		// code as an array holding null rather than as a null array.
		reportEvent(type, category, event_id, new String[] {message}, null);
	}

	public void reportEvent(short type, short category, int event_id, String[] messages)
    {
        reportEvent(type, category, event_id, messages, null);
    }

	public void reportEvent(short type, short category, int event_id, String message, byte[] data_bytes)
	{
		reportEvent(type, category, event_id, new String[] {message}, data_bytes);
	}

	public native void reportEvent(short type, short category, int event_id, String[] messages, byte[] data_bytes);

	protected native void init(String server, String source);

	protected native void finalize();

	/**
	 * Starts at 0, and no Java code in this class reads or changes it afterwards.
	 */
	protected long h = 0;//本地句柄

	static
	{
		String j2epath = System.getProperty("j2e.app.path");

		// When the property is absent, this class loads no library itself.
		if (j2epath != null)
		{
			System.load(j2epath);
		}
	}

}
