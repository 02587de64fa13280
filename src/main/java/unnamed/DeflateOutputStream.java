/*
 * Compresses whatever is written to it with a ZlibCompressor and passes the compressed bytes to
 * the wrapped stream through a 512-byte buffer. Each write hands its input to the compressor's
 * engine and drains the output at once. flush sets state bit 0x4 before draining. close sets bits
 * 0xC, drains until the compressor reports finished, then flushes and closes the wrapped stream.
 * Because close sets bit 0x8, any write after close throws IllegalStateException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class DeflateOutputStream extends DelegatingOutputStream {
    private byte[] buffer;

    private ZlibCompressor compressor;

	/**
	 * A single byte is wrapped in a one-element array so it reaches the compressor by the same
	 * path as array writes.
	 */
	@Override
	public final void write(int n) throws IOException {
		byte[] array;
		(array = new byte[1])[0] = (byte)n;
		write(array, 0, 1);
	}
	
	/**
	 * Pulls compressed bytes out in buffer-sized chunks until the engine is finished or a deflate
	 * call produces no bytes; leftover work only prints a message.
	 */
	private void drainOutput() throws IOException {
        while (!compressor.engine.isFinished()) {
            final int deflate = compressor.deflate(buffer, 0, buffer.length);
            if (deflate > 0) {
                out.write(buffer, 0, deflate);
            }
            else {
                break;
            }
        }
        if (!compressor.engine.isFinished()) {
            System.out.println("Can't deflate all input?");
        }
    }
	
	public DeflateOutputStream(final OutputStream outputStream) {
        this(outputStream, new ZlibCompressor(), 512);
    }
	
	private DeflateOutputStream(final OutputStream outputStream, final ZlibCompressor compressor, final int n) {
        super(outputStream);
        buffer = new byte[n];
        this.compressor = compressor;
    }
	
	public final void flush() throws IOException {
		ZlibCompressor zlibCompressor;
        (zlibCompressor = compressor).state |= 0x4;
        drainOutput();
        out.flush();
    }
	
	public final void close() throws IOException {
		ZlibCompressor zlibCompressor;
        (zlibCompressor = compressor).state |= 0xC;
        while (!compressor.isFinished()) {
            final int deflate = compressor.deflate(buffer, 0, buffer.length);
            if (deflate > 0) {
                out.write(buffer, 0, deflate);
            }
            else {
                break;
            }
        }
        if (!compressor.isFinished()) {
            System.out.println("Can't deflate all input?");
        }
        out.flush();
        out.close();
    }
	
	public final void write(final byte[] array, final int n, final int n2) throws IOException {
        final ZlibCompressor zlibCompressor;
        if (((zlibCompressor = compressor).state & 0x8) != 0x0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        zlibCompressor.engine.setInput(array, n, n2);
        drainOutput();
    }
}
