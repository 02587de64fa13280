package unnamed;

/**
 * Thrown when a device item would duplicate one already synced.
 */
public final class DuplicateEntryException extends Exception
{
  /**
   * The message is the only detail carried, and no cause is kept.
   */
  public DuplicateEntryException(String message) {
    super(message);
  }
}
