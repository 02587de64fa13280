/*
 * Runnable that asks MailStoreFactory to close its idle stores when run.
 */
package unnamed;

final class CacheFlushTask implements Runnable {
    public final void run() {
        MailStoreFactory.closeIdleStores();
    }
}
