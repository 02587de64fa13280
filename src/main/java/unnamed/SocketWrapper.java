/*
 * Adapts a MIDP SocketConnection to StreamSocketBase. open first gets the raw streams from the
 * socket, wraps them in a StreamPair whose content source is a ByteArrayContent over a null array,
 * and then hands out the pair's streams. Until open runs, the open methods return the raw socket
 * streams. close runs the base close on the raw streams, then closes the pair and the socket,
 * ignoring IOExceptions and clearing both fields so a later close skips them. Address, port and
 * option queries go straight to the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public final class SocketWrapper extends StreamSocketBase {
   private SocketConnection socket;
   private StreamPair streamPair;

   public SocketWrapper(SocketConnection source) {
      this.socket = source;
   }

   public final void open() throws IOException {
      // The raw streams must exist before the StreamPair is built; these calls also set the
      // handed-out streams to the raw ones, which the last two lines of open then replace with the
      // pair's streams.
      this.openInputStream();
      this.openOutputStream();
      this.streamPair = new StreamPair(this.inputStream, this.outputStream);
      this.streamPair.setContentSource(new ByteArrayContent((byte[])null));
      this.openedInput = this.streamPair.getInputStream();
      this.openedOutput = this.streamPair.getOutputStream();
   }

   public final void close() {
      super.close();
      if(this.streamPair != null) {
         try {
            this.streamPair.close();
         } catch (IOException e) {
            ;
         }

         this.streamPair = null;
      }

      if(this.socket != null) {
         try {
            this.socket.close();
         } catch (IOException e) {
            ;
         }

         this.socket = null;
      }

   }

   public final InputStream openInputStream() throws IOException {
      if(this.inputStream == null) {
         // The socket's stream is requested only once, and later calls reuse it.
         this.inputStream = this.socket.openInputStream();
      }

      // Once open has set a wrapped stream, it is returned instead of the raw one.
      if(this.openedInput == null) {
         this.openedInput = this.inputStream;
      }

      return this.openedInput;
   }

   public final OutputStream openOutputStream() throws IOException {
      if(this.outputStream == null) {
         this.outputStream = this.socket.openOutputStream();
      }

      if(this.openedOutput == null) {
         this.openedOutput = this.outputStream;
      }

      return this.openedOutput;
   }

   public final String getAddress() throws IOException {
      return this.socket.getAddress();
   }

   public final String getLocalAddress() throws IOException {
      return this.socket.getLocalAddress();
   }

   public final int getLocalPort() throws IOException {
      return this.socket.getLocalPort();
   }

   public final int getPort() throws IOException {
      return this.socket.getPort();
   }

   public final int getSocketOption(byte option) throws IOException {
      return this.socket.getSocketOption(option);
   }

   public final void setSocketOption(byte option, int value) throws IOException {
      this.socket.setSocketOption(option, value);
   }
}
