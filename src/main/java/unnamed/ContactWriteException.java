package unnamed;

/**
 * Thrown when a PIM item cannot be written or read; getCause returns the failure behind it.
 */
public class ContactWriteException extends RuntimeException
{
  /**
   * Null when built with the message-only constructor, and getCause then returns null.
   */
  private Throwable cause;

  public ContactWriteException(String message) {
    super(message);
  }

  public ContactWriteException(String message, Throwable cause) {
    super(message);
    this.cause = cause;
  }

  public Throwable getCause() {
    return this.cause;
  }
}
