/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.DeviceControl, written from the
 * project's callers. It does the plain thing on MicroEmulator: the emulator has no vibra motor, so
 * startVibra does nothing.
 */
package com.nokia.mid.ui;

/**
 * Unchecked here. Nokia's startVibra throws IllegalArgumentException for a frequency outside
 * 0..100 or a negative duration.
 */
public class DeviceControl {

    /**
     * Starts the vibra at the given frequency (0..100) for the given time in milliseconds. No-op on
     * the emulator.
     */
    public static void startVibra(int freq, long duration) {
    }
}
