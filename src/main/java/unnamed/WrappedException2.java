/*
 * Checked exception that carries another throwable and takes its message.
 */
package unnamed;

public final class WrappedException2 extends Exception
{
  private Throwable cause;

  public WrappedException2(final Throwable cause) {
    // A null cause fails here, since its message is read first.
    super(cause.getMessage());
    this.cause = cause;
  }

  public final Throwable getCause() {
    return this.cause;
  }
}
