/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.impl.jms.core.Launcher, written from
 * the project's callers. It does the plain thing on MicroEmulator: there are no other MIDlets to
 * launch, so launchMIDlet always fails with LauncherException.
 */
package com.nokia.mid.impl.jms.core;

import java.util.Hashtable;

public class Launcher {

    private static final Launcher instance = new Launcher();

    private Launcher() {
    }

    public static Launcher getLauncher() {
        return instance;
    }

    /**
     * Launches the MIDlet with the given id, passing it the arguments.
     *
     * @throws LauncherException always on the emulator
     */
    public void launchMIDlet(int midletId, Hashtable args, Object reserved) throws LauncherException {
        throw new LauncherException("No MIDlet " + midletId + " to launch on the emulator");
    }
}
