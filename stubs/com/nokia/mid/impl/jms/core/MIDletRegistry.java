/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.impl.jms.core.MIDletRegistry, written
 * from the project's callers. It does the plain thing on MicroEmulator: no other MIDlet suites are
 * installed, so every suite looked up reports exists() == false.
 */
package com.nokia.mid.impl.jms.core;

public class MIDletRegistry {

    private static final MIDletRegistry instance = new MIDletRegistry();

    private MIDletRegistry() {
    }

    public static MIDletRegistry getMIDletRegistry() {
        return instance;
    }

    /** Looks up an installed suite by vendor and name; on the emulator the result never exists. */
    public MIDletSuite findMIDletSuite(String vendor, String name) {
        return new MIDletSuite(-1, false);
    }
}
