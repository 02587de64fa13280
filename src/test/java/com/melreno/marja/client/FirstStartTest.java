/*
 * Starts the app in the emulator, then changes its stored home location and starts it again. The
 * second test relies on the first having created Marja.midlet.
 */
package com.melreno.marja.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AccountSecurityView;
import unnamed.Clock;
import unnamed.Emulator;
import unnamed.ErrorView;
import unnamed.MutableConfig;
import unnamed.ServiceLocator;

/** Runs in its own JVM on empty storage (the navigator is a process-wide singleton), in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest
{
    @Test
    public void firstStartShowsTheConsentScreen() throws Exception
    {
        Emulator.start();
        Marja marja = new Marja();
        marja.startApp();
        assertTrue(Clock.getInstance(marja).getCurrentScreen() instanceof AccountSecurityView);
    }

    @Test
    public void movedAppShowsTheInvalidLocationScreen()
    {
        MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
        // A home that differs from the platform's private directory must make startApp show the
        // error view and store the private directory as the home again.
        config.setMidletHome("file:///c/elsewhere/");
        ServiceLocator.getSettingsStore().saveConfig(config);
        ((Marja) Marja.midlet).startApp();
        assertTrue(Clock.getInstance(Marja.midlet).getCurrentScreen() instanceof ErrorView);
        assertEquals(System.getProperty("fileconn.dir.private"), ServiceLocator.getSettingsStore().getConfig().getMidletHome());
    }
}
