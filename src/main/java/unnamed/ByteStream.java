/*
 * Collects single bytes in a growable in-memory buffer that clear swaps for a new, empty one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ByteStream
{
  ByteArrayOutputStream buffer;
  private int initialCapacity;
  
  public ByteStream()
  {
    initialCapacity = -1;
    buffer = new ByteArrayOutputStream();
  }
  
  public final void write(byte value)
  {
    buffer.write(value);
  }
  
  /**
   * Replaces the buffer rather than resetting it, so a reference to the old buffer keeps its
   * bytes.
   */
  public final void clear()
  {
    if (this.initialCapacity != -1)
    {
      this.buffer = new ByteArrayOutputStream(this.initialCapacity);
    }
    else
    {
      this.buffer = new ByteArrayOutputStream();
    }
  }
}
