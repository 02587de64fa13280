package unnamed;

/**
 * The licence check refused the sync; carries the licence status.
 */
public final class SyncException2 extends SyncException {
    public SyncException2(String message, int status) {
        // Never temporary, so never retried; the licence status becomes the error code.
        super(message, false, status);
    }
}
