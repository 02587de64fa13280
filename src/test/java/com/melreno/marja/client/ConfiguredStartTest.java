package com.melreno.marja.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Clock;
import unnamed.EmailInboxView;
import unnamed.Emulator;
import unnamed.MutableConfig;
import unnamed.ServiceLocator;

/** Runs in its own JVM: the app's navigator is a process-wide singleton. */
public class ConfiguredStartTest
{
    @Test
    public void configuredStartTakesTheInboxRoute() throws Exception
    {
        Emulator.start();
        MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
        config.setSetupComplete(true);
        ServiceLocator.getSettingsStore().saveConfig(config);
        Marja marja = new Marja();
        marja.startApp();
        assertTrue(Clock.getInstance(marja).getCurrentScreen() instanceof EmailInboxView);
    }
}
