/*
 * Wraps a native tray icon: the static block loads a native library when j2e.app.path is set, and
 * both constructors and both Change overloads hand their arguments to native methods. The field h
 * is not used by the Java code here. The callback set through setSystemTrayCallback takes a
 * SystemTray and an int event.
 */
package com.minerex.j2e;

public class SystemTray
{
  // Load the native library from the path given in the "j2e.app.path" system property
  static
  {
    String appPath = System.getProperty("j2e.app.path");
    // If the property is absent, nothing is loaded, and calls to the native methods throw
    // UnsatisfiedLinkError unless the library was loaded elsewhere.
    if( appPath != null ) System.load(appPath);
  }
	public static final int INFOTYPE_NONE    = 0;
	public static final int INFOTYPE_INFO    = 1;
	public static final int INFOTYPE_WARNING = 2;
	public static final int INFOTYPE_ERROR   = 3;

	public static final int MOUSE_MOVE          = 0x0200;
	public static final int LEFT_CLICK          = 0x0202;
	public static final int LEFT_DOUBLE_CLICK   = 0x0203;
	public static final int RIGHT_CLICK         = 0x0205;
	public static final int RIGHT_DOUBLE_CLICK  = 0x0206;
	public static final int MIDDLE_CLICK        = 0x0208;
	public static final int MIDDLE_DOUBLE_CLICK = 0x0209;

	protected int h = 0;
	
	public SystemTray(int icon, String tip)
	{
		this.init(icon, tip, null, null, INFOTYPE_NONE);
	}
	
	public SystemTray(int icon, String tip, String infoCaption, String infoText, int infoIcon)
	{
		this.init(icon, tip, infoCaption, infoText, infoIcon);
	}
	
	protected native void init(int icon, String tip, String infoCaption, String infoText, int infoIcon);
		
	/**
	 * As an override of Object.finalize, this runs when the garbage collector reclaims the object,
	 * not at a predictable time.
	 */
	protected native void finalize();
	
	public void Change(int icon, String tip)
	{
		// Passes -1 as the info icon, outside the INFOTYPE range, whereas the short constructor
		// passes INFOTYPE_NONE.
		this.Change(icon, tip, null, null, -1);
	}
	
	public native void Change(int icon, String tip, String infoCaption, String infoText, int infoIcon);

	public native void Show();
	
	public native void Hide();
	
	public static native void setSystemTrayCallback(SystemTrayCallback systemTrayCallback);
}
