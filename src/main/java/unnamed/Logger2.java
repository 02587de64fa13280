/*
 * Entry points for info, debug and error messages; each method is synchronized on the class and
 * does nothing with its arguments.
 */
package unnamed;

public final class Logger2 {

    private static boolean enabled = false;
    private static Describable sink = null;

    public static synchronized void logInfo(final String string) {
    }

    public static synchronized void logDebug(final String string) {
    }

    public static synchronized void logError(final String string,
            final Exception ex) {
    }
}
