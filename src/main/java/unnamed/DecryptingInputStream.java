package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decrypts the data read from an underlying encrypted
 * stream.
 * <br>
 * The class uses internal buffers for the encrypted and decrypted bytes.
 *
 */
final class DecryptingInputStream extends InputStream {

    /**
     * Internal buffer for in bytes.
     */
    private byte[] inBuffer = new byte[1024];

    /**
     * Internal buffer for output bytes.
     */
    private byte[] outBuffer = new byte[1024];

    /**
     * Length of data in the output buffer.
     */
    private int outLength = 0;
    /**
     * Position of read pointer in output buffer.
     */
    private int outPosition = 0;

    /**
     * The underlying encrypted input stream to read bytes from.
     */
    private InputStream in = null;

    /**
     * The cipher used to decrypt bytes.
     */
    private BufferingCipher cipher = null;
    /**
     * Whether this stream has finished reading from the stream and finished
     * processing.
     */
    private boolean finished = false;

    /**
     * Constructor.
     * <p/>
     * @param keyBytes  The key used to decrypt bytes read from this stream
     * @param in        The encrypted InputStream.
     */
    public DecryptingInputStream(final byte[] keyBytes, final InputStream in) {
        this.in = in;
        this.cipher = new PaddingBufferingCipher(
                new WrappedBlockCipher(new CipherEngine()));
        this.cipher.init(false
              , new CipherKey(keyBytes));
    }

    public final int read() throws IOException {
        // Refills only once every decrypted byte has been handed out; still empty after a refill
        // means end of stream.
        if (outPosition >= outLength) {
            fillBuffer();
            if (outPosition >= outLength) {
                return -1;
            }
        }
        // Masks to 0..255 so a byte of value -1 is not taken for end of stream.
        return outBuffer[outPosition++] & 0xFF;
    }

    public final int read(final byte[] b) throws IOException {
        if (b == null) {
            throw new NullPointerException("b is required");
        }
        return read(b, 0, b.length);
    }

    public final int read(final byte[] b, final int off, final int len) throws
            IOException {
        if (b == null) {
            throw new NullPointerException("b is required");
        }
        if (off < 0 || off > b.length) {
            throw new IllegalArgumentException("off out of range");
        }
        if (len < 0 || (off + len) > b.length) {
            throw new IllegalArgumentException("len out of range");
        }
        int totalRead = 0;
        // Loops until len bytes are copied, so one call may read the underlying stream several
        // times; len 0 returns 0 without reading.
        while (totalRead < len) {
            fillBuffer();
            // An empty buffer after a refill only happens at end of stream; bytes already copied
            // are returned first and -1 is left for the next call.
            if (outLength == 0) {
                if (totalRead == 0) {
                    return -1;
                }
                return totalRead;
            }
            final int amount = Math.min(outLength - outPosition, len - totalRead);

            System.arraycopy(outBuffer, outPosition, b, off + totalRead, amount);
            outPosition += amount;
            totalRead += amount;
        }
        return totalRead;
    }

    private void fillBuffer() throws IOException {
        // Returns at once while decrypted bytes remain, so unread output is never dropped.
        if (outPosition < outLength) {
            return;
        }
        outPosition = 0;
        outLength = 0;
        try {
            int len = 0;
            if ((len = in.read(inBuffer)) == -1) {
                // The cipher is finished exactly once; calls after end of stream leave the buffer
                // empty.
                if (finished) {
                    return;
                }

                finished = true;
                outLength = cipher.doFinal(outBuffer, 0);
                return;
            } else {
                outLength = cipher.processBytes(inBuffer, 0, len,
                        outBuffer, 0);
                // A chunk that yields no output yet is followed by another read, so this method
                // only leaves an empty buffer at end of stream.
                if (outLength == 0) {
                    fillBuffer();
                }
            }
        } catch (IllegalStateCryptoException e) {
            // Cipher failures surface as IOException, the only checked exception read may throw.
            throw new IOException("DataLengthException decrypting");
        } catch (IllegalStateException e) {
            throw new IOException("IllegalStateException decrypting");
        } catch (CipherException e) {
            throw new IOException("InvalidCipherTextException decrypting");
        }
    }
}
