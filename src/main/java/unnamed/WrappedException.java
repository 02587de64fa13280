package unnamed;

/**
 * Unchecked wrapper of a failure met while reading a PIM item; getCause returns it.
 */
public final class WrappedException extends RuntimeException
{
  private Throwable cause;

  public WrappedException(String message, Throwable cause) {
    // Only the message goes to the superclass, so the cause is kept in this class's own field.
    super(message);
    this.cause = cause;
  }

  /**
   * Overridden because the superclass was never given the cause; this returns the field set in the
   * constructor.
   */
  public Throwable getCause() {
    return this.cause;
  }
}
