/*
 * Implements LogListener with every method left empty, so progress, messages, entries, level
 * changes and resets passed to it are discarded.
 */
package unnamed;

public final class NullListener implements LogListener {

    public NullListener() {
    }

    public final void setProgress(int progress){
    }

    public final void logMessage(String message){
    }

    public final void logEntry(String message, Throwable e, int severity) {
    }

    public final void logLine(String line) {
    }

    public final void close() {
    }

    public final void setLevel(int level) {
    }

    public final void reset() {
    }

}
