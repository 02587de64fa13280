package unnamed;

public final class ByteStream
{
  ByteArrayBuffer buffer;
  private int initialCapacity;
  
  public ByteStream()
  {
    initialCapacity = -1;
    buffer = new ByteArrayBuffer();
  }
  
  public final void write(byte value)
  {
    buffer.write(value);
  }
  
  /**
   * Clearing swaps in a new buffer, so a buffer already handed out keeps its bytes.
   */
  public final void clear()
  {
    if (this.initialCapacity != -1)
    {
      this.buffer = new ByteArrayBuffer(this.initialCapacity);
    }
    else
    {
      this.buffer = new ByteArrayBuffer();
    }
  }
}
