/*
 * Keeps a static list of Cacheable objects and a global flag, and switches all of them on or off
 * together. Each registration returns the current flag, so a newly registered cache can match the
 * others. Enabling or disabling calls every registered cache in registration order; a failure in
 * one is logged, the rest still run, and the flag is updated regardless.
 */
package unnamed;

import java.util.Vector;

public final class CacheRegistry {
    /**
     * Duplicates are filtered with contains, which compares with equals.
     */
    private static Vector cacheManagers = new Vector();
    private static boolean cachingEnabled = false;

    public static boolean registerCache(Cacheable manager) {
        if (manager == null) {
            throw new IllegalArgumentException("registerCacheManager does not accept null arguments.");
        }
        if (!cacheManagers.contains(manager)) {
            cacheManagers.addElement(manager);
        }
        return cachingEnabled;
    }

    public static void disableCaches() {
        for (int i = 0; i < cacheManagers.size(); i++) {
            Cacheable manager = (Cacheable) cacheManagers.elementAt(i);
            try {
                manager.disable();
            } catch (Exception ex) {
                Log.errorWithCause("Error disablibg cache for " +
                        manager.getClass().getName(), ex);
            }
        }
        cachingEnabled = false;
    }

    public static void enableCaches() {
        for (int i = 0; i < cacheManagers.size(); i++) {
            Cacheable manager = (Cacheable) cacheManagers.elementAt(i);
            try {
                manager.enable();
            } catch (Exception ex) {
                Log.errorWithCause("Error enabling cache for " +
                        manager.getClass().getName(), ex);
            }
        }
        cachingEnabled = true;
    }
}
