package unnamed;

import java.io.IOException;

/**
 * The server redirected the request; detail is the new location.
 */
public final class ErrorMessageException extends IOException {
    public String detail;

    /**
     * detail is held apart from the message and is not added to it.
     */
    public ErrorMessageException(String message, String detail) {
        super(message);
        this.detail = detail;
    }
}
