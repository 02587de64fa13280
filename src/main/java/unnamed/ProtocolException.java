package unnamed;

/**
 * Exception Settings uses to report record store failures.
 */
public final class ProtocolException extends RuntimeException {
    ProtocolException(String message) {
        super(message);
    }

    ProtocolException(String message, Throwable t) {
        super(message);
    }
}
