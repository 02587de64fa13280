package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that encrypts the data written to it.
 *
 * The class uses an internal buffer for the encrypted bytes.
 *
 */
public final class EncryptingOutputStream extends OutputStream {
    /**
     * Buffer to store output bytes. We create a new temporary buffer when more
     * space is needed.
     */
    private byte[] outBuffer;
    /**
     * The underlying output stream to write encrypted bytes to.
     */
    private OutputStream out;
    /**
     * The cipher used to encrypt bytes.
     */
    private BufferingCipher cipher;

    /**
     * Creates a new encrypting output stream.
     *
     * @param keyBytes The key to use to encrypt.
     * @param out The underlying output stream to write encrypted bytes to.
     */
    public EncryptingOutputStream(final byte[] keyBytes, final OutputStream out) {
        // 1032 is 1024 plus the 8 spare bytes that write reserves, so writes of up to 1024 bytes
        // need no new buffer.
        outBuffer = new byte[1032];
        this.out = out;
        this.cipher = new PaddingBufferingCipher(
                new WrappedBlockCipher(new CipherEngine()));
        this.cipher.init(true
              , new CipherKey(keyBytes));
    }

    /**
     * Writes a single byte.
     *
     * @param b
     *                The byte.
     * @exception java.io.IOException
     *                    If an I/O error occurs.
     */
    public final void write(final int b) throws java.io.IOException {
        // A fresh 16-byte buffer is made for each single-byte write; bytes reach out only when the
        // cipher returns a positive count.
        final byte[] outBuf = new byte[16];

        int len = cipher.processByte((byte) b, outBuf, 0);
        if (len > 0) {
            out.write(outBuf, 0, len);
        }
    }

    /**
     * Writes a byte array. The entire array is written, just as it would be if
     * passed to <code>write(b, 0, b.length)</code>.
     *
     * @param b
     *                The bytes to write.
     * @exception java.io.IOException
     *                    If an I/O error occurs.
     */
    public final void write(final byte[] b) throws java.io.IOException {
        if (b == null) {
            throw new NullPointerException("b is required");
        }
        this.write(b, 0, b.length);
    }

    /**
     * Writes a sub-array of bytes.
     *
     * @param b
     *                The bytes to write.
     * @param off
     *                The start offset.
     * @param len
     *                The number of bytes to write.
     * @exception java.io.IOException
     *                    If an I/O error occurs.
     */
    public final void write(final byte[] b, final int off, final int len)
            throws java.io.IOException {
        if (b == null) {
            throw new NullPointerException("b is null");
        }
        if (off < 0 || off > b.length) {
            throw new IllegalArgumentException("off is out of range");
        }
        // A length of 0 is allowed and still passes through to the cipher.
        if (len < 0 || (off + len) > b.length) {
            throw new IllegalArgumentException("len is out of range");
        }

        // The buffer grows to len + 8 and never shrinks, e.g. a 2000-byte write makes it 2008
        // bytes; close reuses it for doFinal.
        if (len + 8 > outBuffer.length) {
            outBuffer = new byte[len + 8];
        }
        int amount = cipher.processBytes(b, off, len,
                outBuffer, 0);
        if (amount > 0) {
            out.write(outBuffer, 0, amount);
        }
    }

    /**
     * Flushes any buffer to the underlying stream.
     *
     * @exception java.io.IOException
     *                    If an I/O error occurs.
     */
    public final void flush() throws java.io.IOException {
        // Bytes still held inside the cipher are not written here; only close, through doFinal,
        // emits them.
        out.flush();
    }

    /**
     * Closes this stream, causing any buffered data to be processed and passed
     * to the underlying output stream, before the underlying output stream is
     * closed.
     *
     * @exception java.io.IOException
     *                    If an I/O error occurs.
     */
    public final void close() throws java.io.IOException {
        try {
            // doFinal must run before the underlying stream is closed, or the last bytes and the
            // padding never reach it.
            int j = cipher.doFinal(outBuffer, 0);
            if (j > 0) {
                out.write(outBuffer, 0, j);
            }
        } catch (final Exception ex) {
            // IOExceptions pass through unchanged; any other failure is rethrown as an IOException
            // carrying the same message.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else {
                throw new IOException(ex.getMessage());
            }
        } finally {
            // Runs even when doFinal fails; an exception thrown by this close replaces the one
            // already in flight.
            out.close(); // always close output
        }
    }
}
