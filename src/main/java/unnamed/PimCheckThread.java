/*
 * Thread that loads pending contact changes once when started, and logs sync and decode failures
 * as warnings so they do not end the thread with an exception.
 */
package unnamed;

final class PimCheckThread extends Thread {
    private final ContactsSyncStore checker;

    PimCheckThread(ContactsSyncStore manager, String namePrefix) {
        super(namePrefix);
        this.checker = manager;
    }

    public final void run() {
        try {
            this.checker.loadChanges();
        } catch (SyncException e) {
            Log.warnWithCause("Resume checkForPIMChanges", e);
        } catch (DecodeException e) {
            Log.warnWithCause("Resume checkForPIMChanges cancelled.", e);
        }
    }
}
