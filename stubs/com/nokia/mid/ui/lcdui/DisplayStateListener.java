/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.lcdui.DisplayStateListener, written
 * from the project's callers: told when the MIDlet's display leaves and regains the foreground.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {

    void displayActive(Display display);

    void displayInactive(Display display);
}
