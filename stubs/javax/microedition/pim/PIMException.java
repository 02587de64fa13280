// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

/**
 * There is no getReason() here and the reason code is dropped; the JSR-75 class keeps it and
 * returns it from getReason().
 */
public class PIMException extends Exception {
    public PIMException(String detailMessage) { super(detailMessage); }

    // The reason code is accepted for source compatibility; nothing in the project reads it back.
    public PIMException(String detailMessage, int reason) { super(detailMessage); }
}
