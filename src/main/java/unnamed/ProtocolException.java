package unnamed;

/**
 * Checked exception Settings uses to report record store failures.
 */
public final class ProtocolException extends Exception {
    ProtocolException(String message) {
        super(message);
    }

    ProtocolException(String message, Throwable t) {
        super(message);
    }
}
