package unnamed;

/**
 * An asynchronous operation was cancelled.
 */
public final class ServiceException2 extends Exception {
    /**
     * Checked, so each getResult has to declare it.
     */
    public ServiceException2(String message) {
        super(message);
    }
}
