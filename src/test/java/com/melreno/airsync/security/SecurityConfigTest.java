package com.melreno.airsync.security;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import unnamed.Serializer;

public class SecurityConfigTest
{
    /** The password history (used hashes) is stored with the config and read back. */
    @Test
    public void passwordHistorySurvivesStorage() throws Exception
    {
        SecurityConfig config = new SecurityConfig();
        config.history.addElement(new byte[] {1, 2, 3});
        // A serialize and deserialize round trip is how the config is stored and read back; the
        // element must return as a byte array with equal contents.
        SecurityConfig stored = (SecurityConfig) Serializer.deserialize(Serializer.serialize(config));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) stored.history.elementAt(0));
    }
}
