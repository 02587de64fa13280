package unnamed;

/**
 * Writes deflate blocks into the pending output of a ZlibCompressor.
 */
final class DeflaterCore {
	final ByteWindow pending;

	DeflaterCore(ByteWindow pending) {
		this.pending = pending;
	}

	/** Writes len bytes of buf as one stored block; last marks the final block of the stream. */
	final void writeStoredBlock(byte[] buf, int off, int len, boolean last) {
		// Three header bits, BFINAL and BTYPE 00 for a stored block. flushBits pads to a byte
		// boundary, as stored data must start on one.
		pending.writeBits(last ? 1 : 0, 3);
		pending.flushBits();
		// LEN and then its one's complement NLEN, so len must fit 16 bits (at most 65535).
		pending.writeShort(len);
		pending.writeShort(~len);
		pending.writeBytes(buf, off, len);
	}

	/** Reverses the order of the low 16 bits, as deflate sends Huffman codes. */
	static short bitReverse(int value) {
		// For example, 1 becomes 0x8000 and 0x8000 becomes 1; bits above 16 are ignored.
		int reversed = 0;
		for (int i = 0; i < 16; i++) {
			reversed = (reversed << 1) | (value & 1);
			value >>= 1;
		}
		return (short) reversed;
	}
}
