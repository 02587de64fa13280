/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.impl.jms.core.LauncherException,
 * written from the project's callers. Checked, as the callers catch it from launchMIDlet.
 */
package com.nokia.mid.impl.jms.core;

public class LauncherException extends Exception {

    public LauncherException(String message) {
        super(message);
    }
}
