/*
 * A checked exception that carries only a detail message.
 */
package unnamed;

public final class PoolException extends Exception
{
  public PoolException(String message)
  {
    super(message);
  }
}
