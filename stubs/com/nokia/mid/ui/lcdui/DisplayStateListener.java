/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.lcdui.DisplayStateListener, written
 * from the project's callers. On MicroEmulator the MIDlet never leaves the foreground, so no
 * display state changes are told.
 */
package com.nokia.mid.ui.lcdui;

public interface DisplayStateListener {
}
