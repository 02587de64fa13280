package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** models an in-memory cookie cache for all cookies
  once the browser was started.  This cookie jar also
  provides methods to read and restore the cookie cache
  to a file thus making it persistant.
  */
public class CookieJar implements Persistable {

	/** the cookies that we know about. Note that not all may be still valid
	  but we take care of this later. */
	private final ObjectList cookies = new ObjectList();

	/** stores all Set-Cookie headers from the specified connection
	  for future use.
	  @param con the HttpConnection to extract and store all cookies from
	  @return the amount of Set-Cookie headers found
	  */
	public final int storeSetCookies(HttpConnection con) throws IOException {

		// The loop runs while a key exists, but index 0 is always visited even when its key is
		// null. A null key fails the set-cookie test and is skipped.
		String key, value;
		int count = 0;
		
		/** spinning over header fields */
		for (int i = 0; (key = con.getHeaderFieldKey(i)) != null || i <= 0; i++) {
		
			/** major hack.  If the first key is null followed by some other keys,
			    we don't break out.  I think we need a better solution than that
			    but for now, this may serve as a workaround */

			/** checking for the key */
			if (!"set-cookie".equalsIgnoreCase(key)) continue;
			
			/** fetching the value for a Set-Cookie header.  If we already know
			    this cookie, we will then update it in the cookie jar.  If not,
			    we will store it if it's not an expired cookie */
			value = con.getHeaderField(i);
			// A cookie equal to a stored one replaces it, or removes it if it is already expired.
			this.storeCookie(new Cookie(value, con.getHost()));
			count++;
		}
		
		return count;
	}

	/** stores a cookie */
	private void storeCookie(Cookie cookie) {

		/** checking for with the current cookies */
		int idx;
		// Finding the same cookie depends on Cookie's equality as used by indexOf.
		if ((idx = cookies.indexOf(cookie)) != -1) {

			/** in this case, this cookie may be already expired.  If this is the
			    case, we need to remove it.  Maybe the server wants to tell the user
			    agent, that this cookie was no appropriate */
			if (cookie.isExpired()) {
				cookies.removeAt(idx);
				return;
			}

			/** hmm.  well, just update it then */
			cookies.setAt(idx, cookie);
			return;
		}

		/** if the cookie is not expired, then we add it as a new one.  An expired
		    cookie we didn't have is ignored */
		if (!cookie.isExpired()) cookies.add(cookie);
	}

	/** gets the Cookie header value for the specified recipient.
	  @param url the server context URL
	  
	  @return a String with the Cookie header or null if nothing needs to be sent
	  */
	public final String getCookieHeader(String url) {

		/** preparing a string buffer for our cookie stuff */
		Object[] cookies = this.cookies.toArray();
		// The cookie list is read from a snapshot. A null entry ends the scan.
		Cookie cookie;
		StringBuffer out = null;

		/** collecting cookies for the URL from a snapshot of the cookie list */
		for (int i = 0; i < cookies.length; i++) {

			/** control */
			if ((cookie = (Cookie)cookies[i]) == null) break;

			/** passing in the URL */
			if (!cookie.matchesUrl(url)) continue;

			/** appending header, adding a preceding semicolon when not empty */
			if (out == null) out = new StringBuffer(cookie.toHeaderValue());
			else out.append("; ").append(cookie.toHeaderValue());
		}

		// Returns null rather than an empty string when no cookie matches, so no header needs to
		// be sent. Two matches give "a=1; b=2".
		return (out == null ? null : out.toString());
	}

	/** writes this cookie jar to the specified output stream */
	public final void write(DataOutputStream out) throws IOException {
		/** writing version */
		out.writeInt(100);

		/** writing the amount of cookies */
		int size = cookies.size();
		// The count is written before the snapshot is taken, so the list must not change between
		// these steps.
		out.writeInt(size);

		/** enumerating cookies */
		Object[] cookies = this.cookies.toArray();
		Cookie cookie;
		for (int i = 0; i < size; i++) {
			cookie = (Cookie)cookies[i];
			cookie.write(out);
		}
	}

	/** reads this Persistable from the specified input stream */
	public final void read(DataInputStream in) throws IOException {

		/** checking version */
		int version = 0;
		// The stored format is version 100. Newer versions are rejected, while equal or older ones
		// are read.
		if ((version = in.readInt()) > 100) {
			throw new IOException("for version " + version);
		}

		/** storing cookies */
		int size = in.readInt();
		// Read cookies go through storeCookie, so expired ones are dropped and equal ones merge.
		// Cookies already in the jar are kept.
		for (int i = 0; i < size; i++)
			this.storeCookie(new Cookie(in));
	}
}
