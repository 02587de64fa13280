/*
 * Fans log messages out to every registered listener, in order of registration, from one static
 * list shared by all callers.
 */
package unnamed;

import java.util.Vector;

public final class Logger
{
    private static Vector listeners;
    
    static {
        Logger.listeners = new Vector();
    }
    
    /**
     * A null listener is ignored. Adding the same listener twice makes it receive each entry
     * twice, and removeListener takes out only the first copy.
     */
    public static void addListener(final LogListener logListener, final int minLevel) {
        if (logListener == null) {
            return;
        }
        logListener.setLevel(minLevel);
        Logger.listeners.addElement(logListener);
    }
    
    public static void removeListener(final LogListener logListener) {
        if (logListener == null) {
            return;
        }
        Logger.listeners.removeElement(logListener);
    }
    
    public static void info(final String text) {
        dispatch(text, null, 2);
    }
    
    public static void error(final String s, final Throwable t) {
        dispatch(s, t, 5);
    }
    
    /**
     * Level 2 is used for info and 5 for errors. The list is locked so a listener removed meanwhile
     * cannot shift it under the loop.
     */
    private static void dispatch(final String s, final Throwable t, final int n) {
        // Vector's own methods lock this same object, so addListener and removeListener wait while
        // entries are being delivered.
        synchronized (Logger.listeners) {
            int i = 0;
            while (i < Logger.listeners.size()) {
                ((LogListener)Logger.listeners.elementAt(i)).logEntry(s, t, n);
                ++i;
            }
        }
    }
}
