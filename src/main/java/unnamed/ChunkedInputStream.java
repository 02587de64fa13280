/*
 * Decodes a chunked transfer body read from a wrapped stream, where each chunk starts with a
 * hexadecimal length line ended by CR LF and every chunk after the first is preceded by the CR LF
 * that ends the previous chunk's data. Both read methods call readChunkHeader whenever the current
 * chunk is used up, then read no more than its remaining count from the source. A zero-length
 * chunk sets the count to -1, after which every read returns -1 without touching the source.
 * available, skip, mark and reset are refused, and close marks the stream closed and closes the
 * source under the thread condition it checks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
   /**
    * Bytes left in the current chunk: 0 means a header must be read next, and -1 means the
    * terminating chunk has been seen.
    */
   private int remainingInChunk;
   /**
    * Only the first header is read without first consuming a CR LF.
    */
   private boolean firstChunk = true;
   private InputStream source;
   private boolean ownerThreadFlag;
   private boolean closed;
   private Thread ownerThread;

   public ChunkedInputStream(InputStream is, boolean takeOwnerThread) {
      if(is == null) {
         throw new IllegalArgumentException("ChunkedTransferDecodingStream::ctor - is is null");
      } else {
         this.source = is;
         this.ownerThreadFlag = true;
         // Records the constructing thread, which close compares against the thread that closes
         // the stream.
         this.ownerThread = Thread.currentThread();
      }
   }

   public final int available() throws IOException {
      if(this.closed) {
         throw new IOException("stream has been closed");
      } else {
         throw new IllegalStateException("available not supported");
      }
   }

   public final void close() throws IOException {
      if(this.closed) {
         throw new IOException("stream has been closed");
      } else {
         this.closed = true;
         // The source is closed when close runs on a thread other than the constructing one, or
         // when the flag is false; a second close always throws.
         if(Thread.currentThread() != this.ownerThread || !this.ownerThreadFlag) {
            this.source.close();
         }

      }
   }

   public final synchronized void mark(int readlimit) {
      throw new IllegalStateException("mark not supported");
   }

   public final boolean markSupported() {
      return false;
   }

   public final synchronized void reset() {
      throw new IllegalStateException("reset not supported");
   }

   public final long skip(long n) throws IOException {
      if(this.closed) {
         throw new IOException("stream has been closed");
      } else {
         throw new IllegalStateException("skip not supported");
      }
   }

   public final int read() throws IOException {
      if(this.closed) {
         throw new IOException("stream has been closed");
      } else {
         if(this.remainingInChunk == 0) {
            this.readChunkHeader();
         }

         if(this.remainingInChunk > 0) {
            // An EOF from the source inside a chunk raises an IOException instead of returning -1,
            // so a truncated body is never mistaken for a normal end.
            --this.remainingInChunk;
            int data = this.source.read();
            if(data == -1) {
               throw new IOException("EOF before all chunk data read");
            } else {
               return data;
            }
         } else {
            return -1;
         }
      }
   }

   public final int read(byte[] b) throws IOException {
      if(b == null) {
         throw new IllegalArgumentException("ChunkedTransferDecodingStream::read - b is null");
      } else {
         return this.read(b, 0, b.length);
      }
   }

   public final int read(byte[] b, int off, int len) throws IOException {
      if(this.closed) {
         throw new IOException("stream has been closed");
      } else if(b == null) {
         throw new IllegalArgumentException("ChunkedTransferDecodingStream::read - b is null");
      } else if(off < 0 || off > b.length) {
         throw new ArrayIndexOutOfBoundsException(off);
      } else if(len < 0) {
         throw new ArrayIndexOutOfBoundsException(len);
      } else if(len + off > b.length) {
         throw new ArrayIndexOutOfBoundsException(len + off);
      } else {
         if(this.remainingInChunk == 0) {
            this.readChunkHeader();
         }

         if(this.remainingInChunk > 0) {
            // Capping the request at the chunk remainder keeps one call from reading into the next
            // header: with 5 left and len 100 it asks for 5, and if the source returns 3, the
            // remainder drops to 2.
            int amount = Math.min(this.remainingInChunk, len);
            int read;
            if((read = this.source.read(b, off, amount)) == -1) {
               throw new IOException("EOF before all chunk data read");
            } else {
               this.remainingInChunk -= read;
               return read;
            }
         } else {
            return -1;
         }
      }
   }

   private void readChunkHeader() throws IOException {
      // The CR LF after a chunk's data is checked byte by byte before the next size line is read.
      if(!this.firstChunk) {
         if(this.source.read() != 13) {
            throw new IOException("CRLF missing after chunk");
         }

         if(this.source.read() != 10) {
            throw new IOException("CRLF missing after chunk");
         }
      } else {
         this.firstChunk = false;
      }

      // Characters are collected until a CR; the character that follows must then be LF, or the
      // header is rejected.
      boolean sawCR = false;
      StringBuffer chunkLenStr = new StringBuffer();

      while(true) {
         int readCharInt;
         if((readCharInt = this.source.read()) == -1) {
            throw new IOException("EOF reading chunk size");
         }

         char readChar = (char)readCharInt;
         if(sawCR) {
            if(readChar != 10) {
               throw new IOException("Invalid character reading chunk size");
            }

            if(chunkLenStr.length() == 0) {
               throw new IOException("CRLF found when chunk size expected");
            }

            try {
               // The size is parsed as hexadecimal, so "1A" gives 26; text that is not a hex
               // number becomes an IOException that quotes what was read.
               this.remainingInChunk = Integer.parseInt(chunkLenStr.toString(), 16);
            } catch (NumberFormatException e) {
               throw new IOException(new StringBuffer().append("Chunked transfer encoded data was malformed.  Expected next chunk size, read: ").append(chunkLenStr.toString()).toString());
            }

            // For the zero-size chunk, the next two bytes are read and discarded, and the count
            // becomes -1 so later reads report end of stream without parsing another header.
            if(this.remainingInChunk == 0) {
               this.source.read();
               this.source.read();
               this.remainingInChunk = -1;
            }

            return;
         }

         // Only CR ends the size text; every other character, including spaces, is appended and
         // must survive the hex parse.
         if(readChar == 13) {
            sawCR = true;
         } else {
            chunkLenStr.append(readChar);
         }
      }
   }
}
