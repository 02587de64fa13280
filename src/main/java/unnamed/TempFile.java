/*
 * Manages one temporary file under the Temp folder of the private directory, created lazily with a
 * random unused name on first use. Each open method calls ensureOpen to get a live connection,
 * then closes any earlier stream, so at most one stream is open. It tries up to three times to
 * open the new stream, closing the connection and pausing one second between attempts. close keeps
 * the file name, so a later open reconnects to the same file; destroy deletes it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.file.FileConnection;

public final class TempFile
{
  private FileConnection file;
  private InputStream inputStream;
  private OutputStream outputStream;
  private DataInputStream dataInput;
  private DataOutputStream dataOutput;
  private byte mode;
  private static final String privateDir = System.getProperty("fileconn.dir.private");
  private static final String tempDir = privateDir + "Temp/";
  private static Random random = new Random();
  private String fileName;
  /**
   * Kept per instance, so each TempFile asks for the Temp directory once, on its first ensureOpen.
   */
  private boolean tempDirCreated = false;
  
  /**
   * Close all streams and delete the underlying file.
   */
  public final void destroy()
  {
    // Streams are closed before deletion. ensureOpen then reconnects by name, or creates a file if
    // none was ever made, so a live connection exists for delete.
    closeStreams();
    try
    {
      ensureOpen();
      if (file != null)
      {
        try
        {
          this.file.delete();
          Log.trace(new StringBuffer().append("Deleted file ").append(this.fileName).toString());
        }
        catch (Exception e)
        {
          Log.errorWithCause(new StringBuffer().append("Could not delete file ").append(this.fileName).toString(), e);
        }
        try
        {
          this.file.close();
          Log.trace(new StringBuffer().append("Closed file ").append(this.fileName).toString());
        }
        catch (Exception e)
        {
          Log.errorWithCause(new StringBuffer().append("Could not close file ").append(this.fileName).toString(), e);
        }
        this.file = null;
      }
    }
    catch (IOException e)
    {
      Log.error(new StringBuffer().append("Error initializing file ").append(this.fileName).toString());
    }
  }
  
  /**
   * Get the mode.
   *
   * @return the mode flag
   */
  public final byte getMode()
  {
    return this.mode;
  }
  
  /**
   * Set the mode.
   *
   * @param mode the mode flag
   */
  public final void setMode(byte mode)
  {
    this.mode = mode;
  }
  
  /**
   * Get an output stream for writing to the file.
   *
   * @return an output stream
   */
  public final OutputStream openOutputStream() throws IOException
  {
    // ensureOpen comes first so a closed connection is re-opened. closeStreams then leaves the new
    // stream as the only open one.
    ensureOpen();
    closeStreams();
    IOException toThrow = null;
    // On attempts 1 and 2, a failure closes the connection, pauses one second and reconnects.
    // After attempt 3 fails, the last exception is logged and rethrown.
    for (int i = 1; i <= 3; i++) {
      try
      {
        outputStream = file.openOutputStream();
        Log.trace(new StringBuffer().append("Opened output data stream ").append(fileName).toString());
        return outputStream;
      }
      catch (IOException e)
      {
        Log.warn(new StringBuffer().append("Failed to open output data stream ").append(fileName).append(" attempt: ").append(i).toString());
        toThrow = e;
        // close also sets file to null, which makes ensureOpen re-open by the kept name instead of
        // creating a new file.
        close();
        if (i < 3)
        {
          pause();
          ensureOpen();
        }
      }
    }
    Log.errorWithCause(new StringBuffer().append("Failed to open output data stream ").append(fileName).append(" after 3").append(" attempts.  Giving up.").toString(), toThrow);
    throw toThrow;
  }
  
  /**
   * Create an input stream for reading from the file.
   *
   * @return an input stream
   */
  public final InputStream openInputStream() throws IOException
  {
    // Same reconnect and three-attempt retry scheme as openOutputStream.
    ensureOpen();
    closeStreams();
    IOException toThrow = null;
    for (int i = 1; i <= 3; i++) {
      try
      {
        inputStream = file.openInputStream();
        Log.trace(new StringBuffer().append("Opened input data stream ").append(fileName).toString());
        return inputStream;
      }
      catch (IOException e)
      {
        Log.warn(new StringBuffer().append("Failed to open input data stream ").append(fileName).append(" attempt: ").append(i).toString());
        toThrow = e;
        close();
        if (i < 3)
        {
          pause();
          ensureOpen();
        }
      }
    }
    Log.errorWithCause(new StringBuffer().append("Failed to open input data stream ").append(fileName).append(" after 3").append(" attempts.  Giving up.").toString(), toThrow);
    throw toThrow;
  }
  
  /**
   * Get an output stream for writing to the file.
   *
   * @return an output stream
   */
  public final DataOutputStream openDataOutputStream() throws IOException
  {
    // Same reconnect and three-attempt retry scheme as openOutputStream, returning a data stream.
    ensureOpen();
    closeStreams();
    IOException toThrow = null;
    for (int i = 1; i <= 3; i++) {
      try
      {
        dataOutput = file.openDataOutputStream();
        Log.trace(new StringBuffer().append("Opened output data stream ").append(fileName).toString());
        return dataOutput;
      }
      catch (IOException e)
      {
        Log.warn(new StringBuffer().append("Failed to open output data stream ").append(fileName).append(" attempt: ").append(i).toString());
        toThrow = e;
        close();
        if (i < 3)
        {
          pause();
          ensureOpen();
        }
      }
    }
    Log.errorWithCause(new StringBuffer().append("Failed to open output data stream ").append(fileName).append(" after 3").append(" attempts.  Giving up.").toString(), toThrow);
    throw toThrow;
  }
  
  /**
   * Create an input stream for reading from the file.
   *
   * @return an input stream
   */
  public final DataInputStream openDataInputStream() throws IOException
  {
    // Same reconnect and three-attempt retry scheme as openOutputStream, returning a data input
    // stream.
    ensureOpen();
    closeStreams();
    IOException toThrow = null;
    for (int i = 1; i <= 3; i++) {
      try
      {
        dataInput = file.openDataInputStream();
        Log.trace(new StringBuffer().append("Opened input data stream ").append(fileName).toString());
        return dataInput;
      }
      catch (IOException e)
      {
        Log.warn(new StringBuffer().append("Failed to open input data stream ").append(fileName).append(" attempt: ").append(i).toString());
        toThrow = e;
        close();
        if (i < 3)
        {
          pause();
          ensureOpen();
        }
      }
    }
    Log.errorWithCause(new StringBuffer().append("Failed to open input data stream ").append(fileName).append(" after 3").append(" attempts.  Giving up.").toString(), toThrow);
    throw toThrow;
  }
  
  /**
   * Handles three cases. With no connection and no name, it creates a new file. With a name but no
   * connection, or a closed connection, it re-opens that name. An open connection is left as it
   * is.
   */
  private void ensureOpen() throws IOException
  {
    if (!tempDirCreated)
    {
      DateUtils.createDirectory(tempDir);
      // Set only after createDirectory returns without throwing, so a failure is retried on the
      // next call.
      tempDirCreated = true;
    }
    if ((file == null) && (fileName == null))
    {
      fileName = generateFileName();
      file = ((FileConnection)DateUtils.open(fileName));
      Log.trace(new StringBuffer().append("Opened file ").append(fileName).toString());
      // Draws new names until one does not exist, closing each rejected connection before opening
      // the next.
      while (file.exists())
      {
        file.close();
        Log.trace(new StringBuffer().append("Closed file ").append(fileName).toString());
        file = null;
        fileName = generateFileName();
        file = ((FileConnection)DateUtils.open(fileName));
        Log.trace(new StringBuffer().append("Opened file ").append(fileName).toString());
      }
      try
      {
        // A failed create is logged and rethrown. fileName and file stay set, so the next call
        // takes the re-open branch.
        file.create();
      }
      catch (IOException e)
      {
        Log.errorWithCause(new StringBuffer().append("Could not create file ").append(fileName).toString(), e);
        throw e;
      }
    }
    else if (((file == null) && (fileName != null)) || ((file != null) && (!file.isOpen())))
    {
      // Cleared first, so a failed open leaves file null and the next call tries the same name
      // again.
      file = null;
      try
      {
        file = ((FileConnection)DateUtils.open(fileName));
        Log.trace(new StringBuffer().append("Re-opened file ").append(fileName).toString());
      }
      catch (IOException e)
      {
        Log.error(new StringBuffer().append("Failed to re-open file ").append(fileName).toString());
        throw e;
      }
    }
  }
  
  /**
   * Disassociate this temp file object with any underlying file.
   */
  public final void close()
  {
    // fileName is kept, so ensureOpen can later reconnect to the same file.
    closeStreams();
    if (file != null)
    {
      try
      {
        file.close();
        Log.trace(new StringBuffer().append("Closed file ").append(fileName).toString());
      }
      catch (Exception e)
      {
        Log.error(new StringBuffer().append("Error closing file ").append(fileName).toString());
      }
      file = null;
    }
  }
  
  private static void pause()
  {
    try
    {
      // An interrupt only ends the one-second pause early; the retry still goes ahead.
      Thread.sleep(1000L);
    }
    catch (InterruptedException e) {}
  }
  
  private static String generateFileName()
  {
    byte[] randomBytes = new byte[10];
    // Locks the shared static Random, so concurrent instances draw their ten bytes without
    // interleaving.
    synchronized (random)
    {
      for (int i = 0; i < 10; i++) {
        randomBytes[i] = ((byte)random.nextInt());
      }
    }
    String encoded = Base64.encode(randomBytes, 16);
    // Only the first eight characters of the encoded bytes form the name inside the Temp folder.
    return tempDir + encoded.substring(0, 8);
  }
  
  /**
   * Each of the four streams is closed on its own. A failure is logged and the field set to null
   * anyway, so the next open starts with no stream.
   */
  private void closeStreams()
  {
    if (inputStream != null)
    {
      try
      {
        inputStream.close();
        Log.trace(new StringBuffer().append("Closed input stream for ").append(fileName).toString());
      }
      catch (Exception e)
      {
        Log.error(new StringBuffer().append("Error closing input stream for ").append(fileName).toString());
      }
      inputStream = null;
    }
    if (outputStream != null)
    {
      try
      {
        outputStream.close();
        Log.trace(new StringBuffer().append("Closed output stream for ").append(fileName).toString());
      }
      catch (Exception e)
      {
        Log.error(new StringBuffer().append("Error closing output stream for ").append(fileName).toString());
      }
      outputStream = null;
    }
    if (dataInput != null)
    {
      try
      {
        dataInput.close();
        Log.trace(new StringBuffer().append("Closed input stream for ").append(fileName).toString());
      }
      catch (Exception e)
      {
        Log.error(new StringBuffer().append("Error closing input stream for ").append(fileName).toString());
      }
      dataInput = null;
    }
    if (dataOutput != null)
    {
      try
      {
        dataOutput.close();
        Log.trace(new StringBuffer().append("Closed output stream for ").append(fileName).toString());
      }
      catch (Exception e)
      {
        Log.error(new StringBuffer().append("Error closing output stream for ").append(fileName).toString());
      }
      dataOutput = null;
    }
  }
}
