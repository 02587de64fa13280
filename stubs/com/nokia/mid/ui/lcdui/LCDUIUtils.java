/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.lcdui.LCDUIUtils, written from the
 * project's callers. It does the plain thing on MicroEmulator: the emulator runs one MIDlet that
 * is always in the foreground, so the display is always active and the setCurrent variants are
 * Display.setCurrent. A request to go to the background (setCurrent with null) is answered as the
 * phone does when the user comes straight back to the MIDlet: the display state listener is told
 * the display went inactive, then active again.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {

    private static DisplayStateListener listener;

    /** Registers the display state listener of a display. */
    public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
        LCDUIUtils.listener = listener;
    }

    /**
     * Shows the displayable, asking for the foreground with the given prompt on the phone. The
     * prompt is not used on the emulator.
     */
    public static void setCurrent(Display display, Displayable displayable, String prompt) {
        if (displayable != null) {
            display.setCurrent(displayable);
        } else if (listener != null) {
            listener.displayInactive(display);
            listener.displayActive(display);
        }
    }

    /** Shows the displayable without waiting for the MIDlet to come to the foreground. */
    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }

    /** Whether the display is in the foreground; always true on the emulator. */
    public static boolean isDisplayActive(Display display) {
        return true;
    }
}
