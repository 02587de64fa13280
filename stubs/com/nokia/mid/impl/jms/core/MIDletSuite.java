/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.impl.jms.core.MIDletSuite, written from
 * the project's callers. On MicroEmulator no other suites are installed, so the suites handed out
 * by MIDletRegistry do not exist.
 */
package com.nokia.mid.impl.jms.core;

public class MIDletSuite {

    private final int midletId;
    private final boolean exists;

    MIDletSuite(int midletId, boolean exists) {
        this.midletId = midletId;
        this.exists = exists;
    }

    /** Whether the suite is installed on the phone. */
    public boolean exists() {
        return exists;
    }

    /** The id to pass to Launcher.launchMIDlet. */
    public int getMIDletId() {
        return midletId;
    }
}
