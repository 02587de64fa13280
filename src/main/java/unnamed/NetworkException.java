package unnamed;

/**
 * A failure talking to the server: an I/O error (temporary), or an HTTP status kept as retry code.
 */
public final class NetworkException extends RuntimeException {
    private static int failureCount;
    private Throwable cause;
    private int retryCode;
    private boolean temporary;

    public NetworkException(Throwable cause) {
        this(cause, 0);
    }

    public NetworkException(Throwable cause, int retryCode) {
        // cause must be non-null; its message becomes this one.
        super(cause.getMessage());
        this.cause = cause;
        // Retry code 0 means an I/O failure and marks it temporary; any HTTP status does not.
        this.temporary = retryCode == 0;
        this.retryCode = retryCode;
        // Static count of every exception built since the last reset.
        failureCount++;
    }

    public Throwable getCause() {
        return cause;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public int getRetryCode() {
        return retryCode;
    }

    public static int getFailureCount() {
        return failureCount;
    }

    public static void resetFailureCount() {
        failureCount = 0;
    }
}
