/*
 * Enables Stubs when constructed and disables it whenever an orientation change is reported; the
 * orientation value passed in is ignored.
 */
package com.melreno.marja.client.presenters;

import unnamed.DisplayOrientationListener;
import unnamed.Stubs;

/**
 * ScreenOrientationManager receives screen orientation changes.
 */
public class ScreenOrientationManager implements DisplayOrientationListener {
    public ScreenOrientationManager() {
        Stubs.enable();
    }

    public void displayOrientationChanged(int flipInputLayer) {
        Stubs.disable();
    }
}
