/*
 * Encodes output in HTTP chunked transfer format: each chunk is its size in hex, CRLF, the data,
 * then CRLF. Small writes collect in a 512-byte buffer and go out as one chunk on flush or
 * overflow. Closing from the constructing thread sends the final zero-length chunk. Closing from
 * any other thread just closes the underlying stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream
{
  private OutputStream out;
  private boolean usingChunked;
  private byte[] buffer;
  private int bufferCount;
  private static final byte[] crlf = { 13, 10 };
  /**
   * Thread that constructed the stream; only it writes the terminator on close.
   */
  private Thread ownerThread;
  private boolean closed;

  public ChunkedOutputStream(OutputStream os, boolean usingChunked)
  {
    this.buffer = new byte[512];
    this.bufferCount = 0;
    if (os == null)
    {
      throw new IllegalArgumentException("ChunkedTransferEncodingStream::ctor - os is null");
    }
    this.out = os;
    this.usingChunked = true;
    this.ownerThread = Thread.currentThread();
  }

  public final boolean isClosed()
  {
    return closed;
  }

  /**
   * closed is set in finally, so even a close whose writes fail leaves the stream closed and a
   * second close throws.
   */
  public final void close()
          throws IOException
  {
    try
    {
      if (this.closed)
      {
        throw new IOException("stream already closed");
      }
      // a thread other than the owner only closes the underlying stream
      if (Thread.currentThread() != this.ownerThread)
      {
        out.close();
        return;
      }
      flush();
      // terminating zero-length chunk
      writeChunkSize(0);
      // This CRLF ends the empty trailer that follows the "0" size line.
      out.write(crlf);
      out.flush();
      if (!usingChunked)
      {
        super.close();
      }
    }
    finally
    {
      this.closed = true;
    }
  }

  /**
   * Example: 300 buffered bytes go out as "12c", CRLF, the 300 bytes, CRLF. An empty buffer writes
   * no chunk, since a zero-size chunk would end the body.
   */
  public final void flush()
          throws IOException
  {
    if (this.closed)
    {
      throw new IOException("stream already closed");
    }
    if (this.bufferCount > 0)
    {
      writeChunkSize(bufferCount);
      out.write(buffer, 0, bufferCount);
      out.write(crlf);
      this.bufferCount = 0;
    }
    out.flush();
  }

  public final void write(byte[] b, int off, int len)
          throws IOException
  {
    if (b == null)
    {
      throw new IllegalArgumentException("ChunkedTransferEncodingStream::write - b is null");
    }
    if (off < 0 || off > b.length)
    {
      throw new ArrayIndexOutOfBoundsException(off);
    }
    if (len < 0 || len + off > b.length)
    {
      throw new ArrayIndexOutOfBoundsException(len + off);
    }
    if (this.closed)
    {
      throw new IOException("stream already closed");
    }
    // A write that fits is only buffered. A larger one goes out at once as a single chunk holding
    // the buffered bytes followed by the new ones: 400 buffered plus 200 new gives size 600,
    // written as "258".
    if (this.buffer.length - this.bufferCount >= len)
    {
      System.arraycopy(b, off, this.buffer, this.bufferCount, len);
      this.bufferCount += len;
    } else
    {
      if (this.bufferCount > 0)
      {
        writeChunkSize(len + this.bufferCount);
        out.write(this.buffer, 0, this.bufferCount);
        out.write(b, off, len);
        out.write(crlf);
        this.bufferCount = 0;
      } else
      {
        writeChunkSize(len);
        out.write(b, off, len);
        out.write(crlf);
        this.bufferCount = 0;
      }
    }
  }

  public final void write(byte[] b) throws IOException
  {
    if (b == null)
    {
      throw new IllegalArgumentException("ChunkedTransferEncodingStream::write - b is null");
    }
    write(b, 0, b.length);
  }

  public final void write(int b) throws IOException
  {
    if (this.closed)
    {
      throw new IOException("stream already closed");
    }
    // Flushing only when full means byte-at-a-time writing produces chunks of exactly 512 bytes
    // ("200").
    if (this.bufferCount == this.buffer.length)
    {
      flush();
    }
    this.buffer[(this.bufferCount++)] = (byte) b;
  }

  private void writeChunkSize(int size) throws IOException
  {
    // Lowercase hex without leading zeros, as chunk size lines allow.
    String hexInt = Integer.toHexString(size);
    out.write(hexInt.getBytes());
    out.write(crlf);
  }
}
