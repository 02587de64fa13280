package unnamed;

import java.io.IOException;

/**
 * The server refused the request as too large (HTTP 413).
 */
public final class ServiceException extends IOException {
    /**
     * Extends IOException, so code that catches I/O failures catches this too.
     */
    public ServiceException(String message) {
        super(message);
    }
}
