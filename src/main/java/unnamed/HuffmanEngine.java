package unnamed;

/**
 * Hands the input of a ZlibCompressor to DeflaterCore as stored blocks and keeps its Adler-32
 * checksum. Blocks are always stored, so level and strategy change nothing.
 */
final class HuffmanEngine {
	/**
	 * Largest stored block written at once; longer input spans several blocks.
	 */
	private static final int MAX_BLOCK = 16384;

	private final DeflaterCore core;
	private byte[] input = new byte[0];
	private int inputOff;
	private int inputEnd;
	private int adler;

	HuffmanEngine(ByteWindow pending) {
		core = new DeflaterCore(pending);
		reset();
	}

	final void setStrategy(int strategy) {
	}

	final void setLevel(int level) {
	}

	final void reset() {
		// Drops any unwritten input, so isFinished holds until the next setInput.
		inputOff = inputEnd;
		adler = 1;
	}

	final int getChecksum() {
		return adler;
	}

	final void resetChecksum() {
		adler = 1;
	}

	/** True once all the input given has been written out. */
	final boolean isFinished() {
		return inputOff == inputEnd;
	}

	final void setInput(byte[] buf, int off, int len) {
		input = buf;
		inputOff = off;
		inputEnd = off + len;
		// Adler-32 over all input since the last reset: s1 sums bytes, s2 sums s1, both mod 65521.
		// From 1, byte 0x61 gives s1 = s2 = 0x62.
		int s1 = adler & 0xffff;
		int s2 = adler >>> 16;
		for (int i = off; i < inputEnd; i++) {
			s1 = (s1 + (buf[i] & 0xff)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		adler = (s2 << 16) | s1;
	}

	/** Writes the next stored block; false when nothing is left to write. */
	final boolean compressBlock(boolean flush, boolean finish) {
		int len = Math.min(inputEnd - inputOff, MAX_BLOCK);
		// Only the block that empties the input carries the final flag; finishing with no input
		// still writes an empty final block.
		boolean last = finish && inputOff + len == inputEnd;
		if (len == 0 && !last) {
			return false;
		}
		core.writeStoredBlock(input, inputOff, len, last);
		inputOff += len;
		return !last;
	}
}
