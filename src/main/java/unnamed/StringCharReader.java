package unnamed;

import java.io.IOException;
import java.io.Reader;

/** a specialized reader that translates a String into streaming.
*/
public final class StringCharReader extends Reader {

	/** the string to read from, null once closed */
	private String source;

	/** current position in the string */
	private int position = 0;

	/** length of the string */
	private int length;

	/** mark position */
	private int mark;

	/** only constructable with a specified String */
	public StringCharReader(String source) {
		this.source = source;
		// The length is cached. A null source afterwards marks the reader as closed.
		this.length = source.length();
	}

	public final void close() {
		// clearing, just a hint to the GC
		synchronized(lock) {
			source = null;
		}
	}

	public final void mark(int readAheadLimit) throws IOException {
		synchronized (lock) {
			if (source == null) throw new IOException("stream closed");
			mark = position;
		}
	}

	/** we support mark and reset() */
	public final boolean markSupported() {
		return true;
	}

	public final int read() throws IOException {
		synchronized(lock) {
			// checking stream closing
			if (source == null) throw new IOException("stream closed");

			// check position
			if (position >= length) return -1;
			
			// A char is always in the range 0 to 65535, so -1 is returned only at the end.
			return (int)(source.charAt(position++) & 0xffff);
		}
	}

	public final int read(char[] cbuf, int off, int len) throws IOException {
		synchronized(lock) {

			// checking stream closing
			if (source == null) throw new IOException("stream closed");

			// checking bounds
			if ((off < 0) || (len < 0) || ((off + len) > cbuf.length)) {
				throw new ArrayIndexOutOfBoundsException();
			}
			
			// trivial
			if (position >= length) {
				// At the end this returns -1 even when len is 0. Before the end, a len of 0
				// returns 0.
				return -1;
			}
			
			// fetching as much as possible
			int to = Math.min(length, position + len);

			// copying the values
			source.getChars(position, to, cbuf, off);
			
			// the amount we read
			int val = (to - position);

			// moving the cursor
			position = to;
			
			// For example, with position 8, length 10 and len 5, "to" becomes 10 and 2 is
			// returned.
			return val;
		}
	}

	/** yes we are ready, we have all */
	public final boolean ready() throws IOException {
		// Unlike the other methods, this one does not take the lock.
		if (source == null) throw new IOException("stream closed");
		return true;
	}

	public final void reset() throws IOException {
		synchronized(lock) {
			// fail, if this stream is closed already
			if (source == null) throw new IOException("stream closed");
			// The mark starts at 0, so a reset with no prior mark rewinds to the start.
			position = mark;
		}
	}

	/**
	 * This method does not check for a closed stream. With position 8, length 10 and n 5 it skips
	 * 2, and a negative n skips 0.
	 */
	public final long skip(long n) {
		synchronized(lock) {
			// negative values skip nothing
			n = Math.min((length - position), (n < 0 ? 0 : n));

			position += n;
			return n;
		}
	}
}
