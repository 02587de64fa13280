/*
 * Runs as a task that hands the stored thread list to SyncPolicy.cancelThreads. If cancelling
 * throws, it logs the failure with the thread class instead of propagating it.
 */
package unnamed;

import java.util.Vector;

final class ThreadCanceller implements Runnable {
    private final Vector threads;
    private final Class threadClass;

    ThreadCanceller(Vector threads, Class threadClass) {
        this.threads = threads;
        this.threadClass = threadClass;
    }

    public final void run() {
        try {
            SyncPolicy.cancelThreads(threads);
        } catch (Exception exception) {
            Log.errorWithCause((new StringBuffer()).append("Failed to cancel threads of type ").append(threadClass.toString()).toString(), exception);
        }
    }
}
