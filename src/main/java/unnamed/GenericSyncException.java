package unnamed;

/**
 * The server refused the credentials (HTTP 401).
 */
public final class GenericSyncException extends SyncException {
    public GenericSyncException() {
        // Passed false as temporary, since the same credentials fail again.
        super(Translations.getString(21), false);
    }
}
