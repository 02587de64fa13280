package unnamed;

/**
 * Sink of the log entries dispatched by Log and Logger.
 */
public interface LogListener {

    /**
     * One entry with its level; a throwable may accompany the message.
     */
    public void logEntry(String msg, Throwable throwable, int msgLevel);

    public void logLine(String line);

    public void close();

    public void setLevel(int currentLevel);
}
