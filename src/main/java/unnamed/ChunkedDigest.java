package unnamed;

/**
 * Base class for digests that consume their input in 4 byte words. Padding
 * appends 0x80 and zeros up to the next word, then the message length in bits.
 *
 */

public abstract class ChunkedDigest {

    /**
     * Number of input bytes.
     */
    private long byteCount = 0;

    /**
     * Buffer of bytes left over from previous block.
     */
    private byte[] buffer = new byte[4];
    /**
     * Offset of the next byte in buffer.
     */
    private int bufferOffset = 0;

    protected ChunkedDigest() {
    }

    /**
     * Every byte passing through here is counted, including the padding bytes added by finish.
     */
    private void updateByte(final byte in) {
        buffer[bufferOffset++] = in;
        // hand the word over once the buffer is full
        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }

    /**
     * Feeds <code>len</code> bytes of <code>in</code>, starting at
     * <code>inOff</code>, into the digest.
     */
    public final void update(final byte[] in, final int inOff, int len) {
        int off = inOff;
        // first eat bytes until we are block aligned
        while ((bufferOffset != 0) && (len > 0)) {
            updateByte(in[off]);
            off++;
            len--;
        }
        // now process blocks directly
        while (len > buffer.length) {
            processWord(in, off);
            off += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        // put rest in buffer
        while (len > 0) {
            updateByte(in[off]);
            off++;
            len--;
        }
    }

    /**
     * Pads the message, appends its length in bits and processes the final
     * block.
     */
    public final void finish() {
        // Save the length before padding
        final long bitLength = (byteCount << 3);

        // Pad and process the message
        updateByte((byte) 0x80);
        // After 0x80, zeros fill up to the word boundary: a 5-byte message gets 0x80 and 2 zeros,
        // a 4-byte one gets 0x80 and 3 zeros.
        while (bufferOffset != 0) {
            updateByte((byte) 0);
        }
        // bitLength was taken before the padding bytes were counted, e.g. a 5-byte message gives
        // 40.
        processLength(bitLength);

        processBlock();
    }

    /**
     * Reset the byte count and the buffer. Subclasses are expected to
     * reset their state.
     */
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * Process a word of 4 bytes.
     */
    protected abstract void processWord(byte[] in, int inOff);

    protected abstract void processLength(long bitLength);

    protected abstract void processBlock();

}
