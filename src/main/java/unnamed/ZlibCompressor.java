package unnamed;

/**
 * Produces zlib-wrapped deflate output: a ByteWindow buffers encoded bits and bytes, a
 * HuffmanEngine fills it block by block, and deflate copies the result into the caller's array.
 * The state field drives the stream: values below BUSY_STATE mean the header is still due, bit 4
 * selects flushing and bit 8 finishing, and FINISHED_STATE follows once the trailing checksum is
 * queued. The only public constructor uses level 6 with wrapping on.
 */
final class ZlibCompressor {

	private static final int BUSY_STATE = 16;
	private static final int FLUSHING_STATE = 20;
	private static final int FINISHING_STATE = 28;
	private static final int FINISHED_STATE = 30;
	private static final int CLOSED_STATE = 127;

	int state;
	private int level;
	private boolean noWrap;	
	/**
	 * Total bytes handed to callers since the last reset.
	 */
	private int byteCount;
	private ByteWindow pending;
	HuffmanEngine engine;

	public ZlibCompressor() {
		this(-1, false);
	}

	private ZlibCompressor(int level, boolean noWrap) {
		// pending has to exist before the engine, which writes into it; the level is set before
		// reset.
		pending = new ByteWindow();
		engine = new HuffmanEngine(pending);
		this.noWrap = noWrap;
		engine.setStrategy(0);
		setLevel(level);
		reset();
	}

	public final boolean isFinished() {
		return state == FINISHED_STATE && pending.isEmpty();
	}
	
	/**
	 * Returns how many bytes were written into output, starting at offset and never more than
	 * length.
	 */
	public final int deflate(byte[] output, int offset, int length) {
		int origLen = length;
		if(state == CLOSED_STATE)
			throw new IllegalStateException("Deflater closed");
		if(state < BUSY_STATE) {
			// The header is rounded up to a multiple of 31, as the zlib check bits require. At
			// level 6, levelFlags is 2, giving 30720 | 128 = 30848; 30848 % 31 is 3, so 28 is
			// added, giving 30876.
			int header = 30720;
			int levelFlags = (level - 1) >> 1;
			if(levelFlags < 0 || levelFlags > 3) {
			    levelFlags = 3;
			}
			header |= levelFlags << 6;
			if((state & 1) != 0) {
				header |= 32;
			}
			header += 31 - header % 31;
			pending.writeShortBigEndian(header);
			// When bit 1 of the state is set, the engine's current checksum follows the header and
			// the engine's checksum then restarts.
			if((state & 1) != 0) {
				int i1 = engine.getChecksum();
				engine.resetChecksum();
				pending.writeShortBigEndian(i1 >> 16);
				pending.writeShortBigEndian(i1 & 0xffff);
			}
			// Moves to busy and keeps any flush or finish request bits.
			state = 16 | state & 12;
		}
		do {
			int count = pending.readBytes(output, offset, length);
			offset += count;
			byteCount += count;
			length -= count;
			// Callers must keep calling until isFinished, because that also needs pending to be
			// drained.
			if(length == 0 || state == FINISHED_STATE)
				return origLen - length;
			// bit 4 of the state requests a flush, bit 8 requests finishing
			if(engine.compressBlock((state & 4) != 0, (state & 8) != 0))
				continue;
			// With no request pending, the call ends as soon as the engine has no more block
			// output, so the count may be short.
			if(state == BUSY_STATE)
				return origLen - length;
			if(state == FLUSHING_STATE) {
				if(level != 0) {
					// For a nonzero level, writes 10-bit groups whose count depends on the pending
					// bit count: with 5 pending bits, i starts at 11 and two groups are written.
					for(int i = 8 + (-pending.bitCount & 7); i > 0; i -= 10)
						pending.writeBits(2, 10);
				}
				state = BUSY_STATE;
			} else
			if(state == FINISHING_STATE) {
				// Flushes the pending bits before the checksum is added, unless noWrap is set.
				pending.flushBits();
				if(!noWrap) {
					int i1 = engine.getChecksum();
					pending.writeShortBigEndian(i1 >> 16);
					pending.writeShortBigEndian(i1 & 0xffff);
				}
				state = FINISHED_STATE;
			}
		} while(true);
	}

	private void reset() {		
		// A raw stream starts busy, so no header is ever written.
		state = noWrap ? BUSY_STATE : 0;
		byteCount = 0;
		engine.reset();
	}

	/**
	 * -1 selects level 6, and anything else outside 0 to 9 throws; the engine is updated only when
	 * the level changes.
	 */
	private void setLevel(int lvl) {
		if(lvl == -1)
			lvl = 6;
		else
		if(lvl < 0 || lvl > 9)
			throw new IllegalArgumentException();
		if(level != lvl) {
			level = lvl;
			engine.setLevel(lvl);
		}
	}

}
