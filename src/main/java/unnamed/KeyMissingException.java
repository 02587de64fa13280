package unnamed;

/** The key to decrypt stored data is not available. */
public class KeyMissingException extends Exception {
}
