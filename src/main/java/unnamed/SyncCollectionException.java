package unnamed;

/**
 * An asynchronous account operation failed at the server.
 */
public class SyncCollectionException extends Exception {
}
