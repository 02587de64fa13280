package unnamed;

import java.util.Vector;

/**
 * Stops worker threads.
 */
final class SyncPolicy {
    /** Interrupts each thread of the list. */
    static void cancelThreads(Vector threads) {
        // interrupt only sets the flag or breaks a blocking wait; it does not wait for the threads
        // to end. Every element must be a Thread.
        for (int i = 0; i < threads.size(); i++) {
            ((Thread) threads.elementAt(i)).interrupt();
        }
    }
}
