/*
 * Wraps a stream and lets at most a fixed number of bytes through. Any write that would go past
 * the limit fails with IOException, and remaining counts down as bytes pass. The thread that
 * builds the wrapper is recorded and decides what close does.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class LimitedOutputStream extends OutputStream
{
    private OutputStream out;
    private int remaining;
    private boolean ownsStream;
    private Thread owner;
    
    public LimitedOutputStream(final OutputStream out, int remaining, final boolean ownsStream) {
        if (out == null) {
            throw new IllegalArgumentException("os is null");
        }
        if (remaining < 0) {
            throw new IllegalArgumentException("bytesToWrite less than zero");
        }
        this.out = out;
        this.remaining = remaining;
        this.ownsStream = true;
        this.owner = Thread.currentThread();
    }
    
    @Override
    public final void close() throws IOException {
        // From any other thread, close shuts the wrapped stream. On the owning thread it flushes,
        // and closes only when ownsStream is false.
        if (Thread.currentThread() != this.owner) {
            this.out.close();
            return;
        }
        this.out.flush();
        if (!this.ownsStream) {
            this.out.close();
        }
    }
    
    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }
    
    @Override
    public final void write(final byte[] array, final int n, final int n2) throws IOException {
        // The check comes before writing, so an over-long write sends nothing: with 10 bytes left,
        // a 12-byte write throws and remaining stays 10.
        if (this.remaining < n2) {
            throw new IOException("attempted to write too many bytes to output stream");
        }
        this.out.write(array, n, n2);
        this.remaining -= n2;
    }
    
    @Override
    public final void write(final byte[] array) throws IOException {
        if (array == null) {
            throw new IllegalArgumentException("b is null");
        }
        this.write(array, 0, array.length);
    }
    
    public final void write(final int n) throws IOException {
        if (this.remaining == 0) {
            throw new IOException("attempted to write too many bytes to output stream");
        }
        this.out.write(n);
        --this.remaining;
    }
}
