package unnamed;

/**
 * Stand-in for the product's licence client (not available here). It refuses every licence check:
 * no account is licensed on this host, so syncing stops at the check in SynchronizingState.
 */
public final class PimGuard {

    /** Licence status of the account: always 10 (not licensed). */
    public static int getStatus(String accountKey) {
        return 10;
    }

    /** Whether the device offers the PIM API the protected features need. */
    public static boolean isPimAvailable() {
        return System.getProperty("microedition.pim.version") != null;
    }

    /** No licensed PIM protection: false. */
    public static boolean doesWrapPim() {
        return false;
    }

    /** No licensed wipe index: false. */
    public static boolean isIndexReady() {
        return false;
    }

    /** Nothing is cached between checks. */
    public static void reset() {
    }
}
