/*
 * Base filter stream that forwards everything to a wrapped OutputStream. Its array writes are
 * bounds-checked and then sent byte by byte through write(int), so a subclass can override either
 * form.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class DelegatingOutputStream extends OutputStream {
    protected OutputStream out;
    
	public DelegatingOutputStream(final OutputStream out) {
        this.out = out;
    }
	
	public void close() throws IOException {
        // A failing flush is swallowed so that the wrapped stream is still closed.
        try {
            this.flush();
        }
        catch (final Throwable t) {}
        out.close();
    }
	
	public void flush() throws IOException {
        out.flush();
    }
	
	public void write(final byte[] array) throws IOException {
        write(array, 0, array.length);
    }
	
	public void write(final byte[] array, final int n, final int n2) throws IOException {
        // Rejects an offset past the array or a length that would run past its end; an offset
        // equal to the array length is allowed with a length of 0.
        if (n > array.length || n < 0) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds");
        }
        if (n2 < 0 || n2 > array.length - n) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds");
        }
        for (int i = 0; i < n2; ++i) {
            this.write(array[n + i]);
        }
    }

	public void write(int value) throws IOException {
        out.write(value);
    }
}
