/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.lcdui.DisplayStateListener, written
 * from the project's callers. On MicroEmulator the MIDlet never leaves the foreground, so these
 * are never called by the platform.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {

    /** The MIDlet's display has come to the foreground. */
    void displayActive(Display display);

    /** The MIDlet's display has gone to the background. */
    void displayInactive(Display display);
}
