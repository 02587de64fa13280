package unnamed;

import com.melreno.marja.client.models.Config;

/**
 * Keeps the app's Config in RMS (an encrypted NamedObjectStore) and hands out editable copies.
 */
public final class SettingsStore {

    private static final String STORE_NAME = "Settings";
    private static final String CONFIG_NAME = "config";

    private Config config;

    public SettingsStore() {
        refresh();
    }

    /** Reloads the stored config; defaults stand in when none is stored or it cannot be read. */
    public final synchronized void refresh() {
        Config stored = null;
        NamedObjectStore store = null;
        try {
            // Opened and closed on each call; the finally closes it even when reading fails.
            store = new NamedObjectStore(STORE_NAME, true);
            stored = (Config) store.getObject(CONFIG_NAME);
        } catch (Exception e) {
            Log.errorWithCause("SettingsStore: reading the settings failed", e);
        } finally {
            if (store != null) {
                store.close();
            }
        }
        // After a failed read stored is null, so defaults replace the config rather than the
        // previous one being kept.
        config = (stored != null) ? stored : new Config();
    }

    public final synchronized Config getConfig() {
        // The shared instance; edits go through getMutableConfig and saveConfig.
        return config;
    }

    public final synchronized MutableConfig getMutableConfig() {
        return new MutableConfig(config);
    }

    public final synchronized boolean isConfigured() {
        return config.isSetupComplete();
    }

    /** Lays the edits made in the copy over the current config, then stores the result. */
    public final synchronized void saveConfig(MutableConfig edited) {
        // The new config is in use before it is stored, so after a failed save it stays in memory
        // until the next refresh.
        config = edited.copyChanged(config).toConfig();
        NamedObjectStore store = null;
        try {
            store = new NamedObjectStore(STORE_NAME, true);
            store.setObject(CONFIG_NAME, config);
        } catch (Exception e) {
            Log.errorWithCause("SettingsStore: saving the settings failed", e);
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }
}
