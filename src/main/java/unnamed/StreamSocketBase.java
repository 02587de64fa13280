/*
 * Partial SocketConnection that holds two kinds of streams: the raw streams, and the streams
 * handed out to callers. Subclasses supply openInputStream and openOutputStream, and the
 * data-stream variants wrap whatever those return. close closes only the raw streams and ignores
 * IOExceptions from them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public abstract class StreamSocketBase implements SocketConnection {
   protected OutputStream outputStream;
   protected InputStream inputStream;
   /**
    * The streams handed to callers may wrap the raw ones, so closing them is left to subclasses.
    */
   protected InputStream openedInput;
   protected OutputStream openedOutput;

   public abstract InputStream openInputStream() throws IOException;

   public DataInputStream openDataInputStream() throws IOException {
      return new DataInputStream(this.openInputStream());
   }

   public abstract OutputStream openOutputStream() throws IOException;

   public DataOutputStream openDataOutputStream() throws IOException {
      return new DataOutputStream(this.openOutputStream());
   }

   public void close() {
      if(this.inputStream != null) {
         try {
            this.inputStream.close();
         } catch (IOException e) {
         }
      }

      if(this.outputStream != null) {
         try {
            this.outputStream.close();
         } catch (IOException e) {
         }
      }

   }
}
