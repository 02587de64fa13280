/*
 * Stand-in for the phone maker's (Nokia) API
 * com.nokia.mid.ui.lcdui.ForegroundUnavailableException, written from the project's callers.
 * Unchecked here; never thrown on MicroEmulator, where the MIDlet is always in the foreground.
 */
package com.nokia.mid.ui.lcdui;

public class ForegroundUnavailableException extends RuntimeException {
}
