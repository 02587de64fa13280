package com.melreno.marja.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AccountSecurityView;
import unnamed.Clock;
import unnamed.Emulator;

/** Runs in its own JVM: the app's navigator is a process-wide singleton. */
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
}
