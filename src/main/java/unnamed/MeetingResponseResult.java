package unnamed;

/**
 * The server's answer to a MeetingResponseCommand: status 1 means done.
 */
public final class MeetingResponseResult {
    /**
     * Stays 0 when the response carries no status.
     */
    public int status;
}
