/*
 * Handler for tray mouse events, given the SystemTray and an int event code.
 */
package com.minerex.j2e;

public interface SystemTrayCallback
{
	public void OnMouseClick(SystemTray systemTray, int event);
}
