/*
 * A MutableConfig edited and saved through one SettingsStore is read back as a Config from a new
 * SettingsStore, which shows the values were stored and not only held in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melreno.marja.client.models.Config;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Emulator.start();
        Translations.setInMemory(true);
    }

    /**
     * Edits saved through a MutableConfig are there when the settings are opened again, and the
     * Contacts collection stays hidden as it was built.
     */
    @Test
    public void savedConfigReadBackAfterReopen() throws Exception
    {
        SettingsStore settings = new SettingsStore();
        MutableConfig edit = settings.getMutableConfig();
        edit.setEmailAddress("user@example.com");
        edit.setServerHost("localhost");
        edit.setSetupComplete(true);
        // The filter type set on collection type 0 is read back below through getAccountId.
        edit.findByType(0).setFilterType(5);
        settings.saveConfig(edit);

        // A new SettingsStore has to load from storage.
        Config config = new SettingsStore().getConfig();
        assertEquals("user@example.com", config.getEmail());
        assertEquals("localhost", config.getServer());
        assertTrue(config.isSetupComplete());
        assertEquals(5, config.getCollectionByType((byte) 0).getAccountId());
        assertTrue(config.getCollectionByType((byte) 1).isHidden());
    }
}
