package unnamed;

/**
 * A sync failure; temporary ones are retried later, others are shown to the user.
 */
public class SyncException extends RuntimeException {
    private boolean temporary;
    private int errorCode;

    public SyncException(String message, boolean temporary) {
        // The error code is 0 when none is given.
        this(message, temporary, 0);
    }

    public SyncException(String message, boolean temporary, int errorCode) {
        super(message);
        this.temporary = temporary;
        this.errorCode = errorCode;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Final, so subclasses such as SyncException2 cannot change what is returned.
     */
    public final int getErrorCode() {
        return errorCode;
    }
}
