/*
 * An exception that keeps the offending value and adds it on its own line to toString.
 */
package unnamed;

public final class ValueException extends Exception
{
  private String value;

  public ValueException(String message, String value)
  {
    super(message);
    this.value = value;
  }

  public final String toString()
  {
    return new StringBuffer().append(super.toString()).append("\nValue: ").append(this.value).toString();
  }
}
