package unnamed;

import java.util.Vector;

/**
 * Response status line and headers of an HTTP reply, read by HttpConnectionImpl.
 */
final class ResponseHeaders {
	int responseCode = -1;
	String responseMessage;
	final Vector headers = new Vector();

	/** The first line is the status line ("HTTP/1.1 200 OK"); later lines are "Name: value". */
	final void addHeader(final String line) {
		// responseMessage is null only until the status line is read, so the first line always
		// lands here.
		if(this.responseMessage==null) {
			final int start = line.indexOf(' ');
			final int end = line.indexOf(' ',start+1);
			// Example: "HTTP/1.1 200 OK" gives 200 and "OK". "HTTP/1.1 204" has no second space,
			// so it gives 204 and "".
			this.responseCode = Integer.parseInt(end<0 ? line.substring(start+1) : line.substring(start+1,end));
			this.responseMessage = end<0 ? "" : line.substring(end+1);
			return;
		}
		final int colon = line.indexOf(':');
		// A line with no colon, or one that starts with a colon, is dropped.
		if(colon>0) {
			this.headers.addElement(new Header(line.substring(0,colon).trim(),line.substring(colon+1).trim()));
		}
	}

	/** The value of the first header of that name, in any case; null when absent. */
	final String getValue(final String name) {
		for(int i = 0; i<this.headers.size(); i++) {
			final Header header = (Header)this.headers.elementAt(i);
			if(header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}
		return null;
	}

	final int getHeaderFieldInt(final String name,final int def) {
		try {
			// A missing header makes parseInt see null, which throws just as a non-number does;
			// both give def.
			return Integer.parseInt(getValue(name));
		} catch(RuntimeException e) {
			return def;
		}
	}
}
