/*
 * Collects bytes in a fixed-size array and passes them to a wrapped output stream, either as
 * whole-buffer writes when the array fills or as a partial block on flush or close. Both write
 * overloads fill the same array and push it out as soon as it is full. A running total counts
 * every byte accepted, starting from a chosen position. Closing flushes, closes the wrapped stream
 * and drops the array; after that, writes and flush throw IllegalStateException, while a second
 * close returns quietly. equals, hashCode and toString answer for the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutput extends OutputStream {
    /**
     * A null buffer marks the stream as closed, and every method except close checks it before
     * doing anything.
     */
    private byte[] buffer = null;
    private int count = 0;
    /**
     * Counts bytes accepted, not bytes that have reached the wrapped stream: with a buffer of 4
     * and 6 bytes written it reads 6 while only 4 have gone out.
     */
    private long totalWritten = 0L;
    private OutputStream out = null;
    /**
     * Validates all three arguments before assigning anything; initialPosition lets the running
     * total resume from an offset, and the public constructor passes 0.
     */
    private BufferedOutput(OutputStream dest, int bufferSize, long initialPosition) {
        if(dest == null) {
            throw new IllegalArgumentException("dest is required");
        } else if(bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize must be greater than zero");
        } else if(initialPosition < 0L) {
            throw new IllegalArgumentException("initialPosition must be gte zero");
        } else {
            this.out = dest;
            this.buffer = new byte[bufferSize];
            this.count = 0;
            this.totalWritten = initialPosition;
        }
    }
    public BufferedOutput(OutputStream dest, int bufferSize) {
        this(dest, bufferSize, 0L);
    }

    public final void write(int b) throws IOException {
        if(this.buffer == null) {
            throw new IllegalStateException("stream closed");
        } else {
            // The full buffer is emptied before the new byte is stored, so a byte that fills the
            // buffer stays there until the next write, flush or close.
            if(this.count == this.buffer.length) {
                this.out.write(this.buffer);
                this.count = 0;
            }

            this.buffer[this.count++] = (byte)b;
            ++this.totalWritten;
        }
    }

    public final void close() throws IOException {
        if(this.buffer == null) {
            return;
        }
        // Pending bytes are flushed before the wrapped stream is closed, and the buffer is dropped
        // only after both succeed, so a failure leaves this stream open.
        this.flush();
        this.out.close();
        this.buffer = null;
    }

    public final void flush() throws IOException {
        if(this.buffer == null) {
            throw new IllegalStateException("stream closed");
        } else {
            if(this.count > 0) {
                this.out.write(this.buffer, 0, this.count);
                this.count = 0;
            }

            this.out.flush();
        }
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if(b == null) {
            throw new IllegalArgumentException("b is required");
        } else if(off >= 0 && len >= 0 && len <= b.length - off) {
            if(this.buffer == null) {
                throw new IllegalStateException("stream closed");
            } else {
                int written;
                for(written = 0; written < len; ) {
                    // Each pass copies as much as still fits: with a buffer of 8 holding 5 and len
                    // 10, it copies 3, writes out 8, then copies 7, leaving count at 7.
                    int toWrite = Math.min(len - written, this.buffer.length - this.count);
                    System.arraycopy(b, off + written, this.buffer, this.count, toWrite);
                    this.count += toWrite;
                    written += toWrite;
                    if(this.count == this.buffer.length) {
                        this.out.write(this.buffer);
                        this.count = 0;
                    }
                }

                // The total is raised once, after the loop, so if the wrapped stream throws
                // partway through, none of this call's bytes are counted.
                this.totalWritten += (long)written;
            }
        } else {
            throw new IndexOutOfBoundsException(new StringBuffer().append("can not write ").append(len).append(" bytes").toString());
        }
    }

    public final void write(byte[] b) throws IOException {
        if(b == null) {
            throw new IllegalArgumentException("b is required");
        } else {
            this.write(b, 0, b.length);
        }
    }

    public final boolean equals(Object o) {
        return this.out.equals(o);
    }

    public final int hashCode() {
        return this.out.hashCode();
    }

    public final String toString() {
        return this.out.toString();
    }
}
