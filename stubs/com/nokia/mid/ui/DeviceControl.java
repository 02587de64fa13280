/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.DeviceControl, written from the
 * project's callers. It does the plain thing on MicroEmulator: the emulator has no vibra motor, so
 * startVibra checks its arguments and otherwise does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    /**
     * Starts the vibra at the given frequency (0..100) for the given time in milliseconds. No-op on
     * the emulator.
     *
     * @throws IllegalArgumentException when freq is outside 0..100 or duration is negative
     */
    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
    }
}
