/*
 * Buffers output bytes in a fixed 64 KiB array with a write cursor and a read cursor, plus a
 * little-endian bit accumulator. Callers append whole bytes or shorts directly, or pack
 * variable-width bit fields through writeBits, which spills two bytes once sixteen bits are
 * pending. flushBits emits whatever partial bits remain. readBytes drains the buffer in write
 * order and rewinds both cursors to zero once everything written has been handed out, so the array
 * can be refilled from the start.
 */
package unnamed;

class DeflateState {

    private byte[] buf = new byte[65536];
    int readPos;
    int writePos;
    /**
     * Pending bits, least significant first; bitCount says how many of its low bits are valid.
     */
    private int bitBuffer;
    int bitCount;

    public DeflateState(final int size) {
    }

    /**
     * Low byte first, then the high byte.
     */
    public final void writeShort(final int output) {
        this.buf[this.writePos++] = (byte) output;
        this.buf[this.writePos++] = (byte) (output >> 8);
    }

    public final void writeBytes(final byte[] output, final int ofs,
            final int len) {
        System.arraycopy(output, ofs, this.buf, this.writePos, len);
        this.writePos += len;
    }

    /**
     * Rounds the pending bits up to whole bytes: one to eight bits produce one byte and nine to
     * fifteen produce two. For example, bitCount 10 writes the low byte, then a byte holding bits
     * 8 and 9 padded with zeros.
     */
    public final void flushBits() {
        if (this.bitCount > 0) {
            this.buf[this.writePos++] = (byte) this.bitBuffer;
            if (this.bitCount > 8) {
                this.buf[this.writePos++] = (byte) (this.bitBuffer >>> 8);
            }
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /**
     * New bits are ORed in above the pending ones, so output must not carry set bits beyond the
     * given width or they would corrupt later fields. Example: bitCount 14 plus 3 bits gives 17,
     * so two bytes go out and one bit stays pending.
     */
    public final void writeBits(final int output, final int bits) {
        this.bitBuffer |= output << this.bitCount;
        this.bitCount += bits;
        if (this.bitCount >= 16) {
            this.buf[this.writePos++] = (byte) this.bitBuffer;
            this.buf[this.writePos++] = (byte) (this.bitBuffer >>> 8);
            this.bitBuffer >>>= 16;
            this.bitCount -= 16;
        }
    }

    public final void writeShortBigEndian(final int output) {
        this.buf[this.writePos++] = (byte) (output >> 8);
        this.buf[this.writePos++] = (byte) output;
    }

    public final boolean isEmpty() {
        if (this.writePos == 0) {
            return true;
        }
        return false;
    }

    public final int readBytes(final byte[] output, final int ofs, int len) {
        // A full pending byte, if any, is moved into the buffer before copying, so completed bytes
        // of a partly filled bit stream are handed out too.
        if (this.bitCount >= 8) {
            this.buf[this.writePos++] = (byte) this.bitBuffer;
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }
        // A request for more than is available copies all of it and resets both cursors; the
        // returned count is then the smaller figure.
        if (len > this.writePos - this.readPos) {
            len = this.writePos - this.readPos;
            System.arraycopy(this.buf, this.readPos, output, ofs, len);
            this.readPos = 0;
            this.writePos = 0;
        } else {
            System.arraycopy(this.buf, this.readPos, output, ofs, len);
            this.readPos += len;
        }
        return len;
    }

}
