/*
 * Central registry of process-wide services. The engine, settings store and advanced engine are
 * created lazily on first request, each under its own lock. Any other service can be registered by
 * Class and looked up by Class through a shared Hashtable.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceLocator {

    private static Hashtable services = new Hashtable();

    private static Object engineLock = new Object();
    private static SyncConnection engine;

    private static Object settingsLock = new Object();
    private static SettingsStore settingsStore;

    private static Object advancedLock = new Object();
    private static AdvancedSyncEngine advancedEngine;

    private static SyncListener platformHandler;

    /* Manage the service singletons */

    public static SyncConnection getEngine() {
        synchronized(engineLock) {
            if (engine == null) {
                // getEngine only ever creates an AirSyncService2, so the first branch in
                // getAdvancedEngine is the one taken in practice.
                engine = new AirSyncService2();
            }
        }
        return engine;
    }

    public static SettingsStore getSettingsStore() {
        synchronized(settingsLock) {
            if (settingsStore == null) {
                settingsStore = new SettingsStore();
            }
        }
        return settingsStore;
    }

    /**
     * Holds advancedLock while taking engineLock inside getEngine. This lock order is consistent,
     * and nothing shown takes the two locks the other way round.
     */
    public static AdvancedSyncEngine getAdvancedEngine() {
        synchronized(advancedLock) {
            if (advancedEngine == null) {
                SyncConnection engine = getEngine();
                if (engine instanceof AirSyncService2) {
                    advancedEngine = (AirSyncService2) engine;
                } else {
                    // Casting an engine that does not implement AdvancedSyncEngine throws
                    // ClassCastException.
                    advancedEngine = ((AdvancedSyncEngine)ServiceLocator.getEngine());
                }
            }
        }
        return advancedEngine;
    }

    public static void setPlatformHandler(SyncListener platformHandler) {
        // Stored without a lock, so callers on other threads may not see the new handler right
        // away.
        ServiceLocator.platformHandler = platformHandler;
    }

    public static SyncListener getPlatformHandler() {
        return platformHandler;
    }

    /**
     * Registering the same Class again replaces the earlier service. Hashtable rejects a null type
     * or null service with NullPointerException.
     */
    public static void register(Class type, Object service) {
        services.put(type, service);
    }

    public static Object lookup(Class type) {
        return services.get(type);
    }

}
