/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.impl.jms.core.MIDletSuite, written from
 * the project's callers. On MicroEmulator no other suites are installed, so the suites handed out
 * by MIDletRegistry do not exist.
 */
package com.nokia.mid.impl.jms.core;

public class MIDletSuite {

    private final String vendor;
    private final String name;
    private final int midletId;
    private final boolean exists;

    MIDletSuite(String vendor, String name, int midletId, boolean exists) {
        this.vendor = vendor;
        this.name = name;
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

    public String toString() {
        return "MIDletSuite[" + vendor + "/" + name + "]";
    }
}
