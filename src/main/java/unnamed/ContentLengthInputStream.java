/*
 * Wraps an input stream so that no more than a set number of bytes can be read through it,
 * reporting end of stream (-1) once the count reaches zero even when the underlying stream holds
 * more. Every read and skip lowers the remaining count by the bytes actually obtained, and
 * mark/reset save and restore the count together with the source position. HttpConnectionImpl
 * places one over the socket stream for a response body with a content-length, or with a zero
 * count for 204 and 304 replies.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ContentLengthInputStream extends InputStream {
	private InputStream source;
	private int remaining;
	private boolean ownerOnlyClose;
	private Thread ownerThread;
	/**
	 * Remaining count saved by mark so that reset can restore it along with the source position.
	 */
	private int markedRemaining;

	public ContentLengthInputStream(final InputStream source,final int remaining,final boolean ownerOnlyClose) {
		if(source==null) {
			throw new IllegalArgumentException("is is null");
		} else if(remaining<0) {
			throw new IllegalArgumentException("bytesToRead less than zero");
		} else {
			this.source = source;
			this.remaining = remaining;
			this.ownerOnlyClose = true;
			this.ownerThread = Thread.currentThread();
		}
	}

	public final int available() throws IOException {
		return(this.source.available());
	}

	public final void close() throws IOException {
		// The source is closed only when this is called from a thread other than the one that
		// built the stream, or when ownerOnlyClose is false; a close on the constructing thread
		// leaves the source open.
		if((Thread.currentThread()!=this.ownerThread)||(this.ownerOnlyClose==false)) {
			this.source.close();
		}
	}

	public final synchronized void mark(final int readlimit) {
		this.source.mark(readlimit);
		this.markedRemaining = this.remaining;
	}

	public final boolean markSupported() {
		return(this.source.markSupported());
	}

	public final int read(final byte[] buffer,final int offset,final int length) throws IOException {
		int retval;
		if(this.remaining==0) {
			retval = -1;
		} else {
			// The request is clamped to what is left, so with 10 bytes remaining a 1024-byte read
			// asks the source for at most 10.
			final int bytesRead = retval = this.source.read(buffer,offset,Math.min(length,this.remaining));
			if(bytesRead!=-1) {
				this.remaining-=bytesRead;
			}
		}
		return(retval);
	}

	public final int read(final byte[] buffer) throws IOException {
		return(this.read(buffer,0,buffer.length));
	}

	public final synchronized void reset() throws IOException {
		this.source.reset();
		this.remaining = this.markedRemaining;
	}

	/**
	 * Skip is capped at the remaining count, so reads never go past the bound.
	 */
	public final long skip(final long n) throws IOException {
		final long retval = this.source.skip(Math.min(n,this.remaining));
		this.remaining-=(int)retval;
		return(retval);
	}

	public final int read() throws IOException {
		int retval;
		if(this.remaining==0) {
			retval = -1;
		} else {
			if((retval =this.source.read())!=-1) {
				--this.remaining;
			}
		}
		return(retval);
	}
}
