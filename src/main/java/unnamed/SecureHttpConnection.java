package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;

/**
 * Delegates socket details to the wrapped connection, which must implement SecureConnection, or
 * the casts throw ClassCastException.
 */
public final class SecureHttpConnection extends HttpConnectionImpl implements SecureConnection {
	/**
	 * Creates a Secure Http connection to use
	 * 
	 * @param uri URL to connect to
	 * @param connection reference to an existing connection
	 * @param inStream reference to an existing input stream
	 * @param outStream reference to an existing output stream
	 */
	public SecureHttpConnection(final Url uri,final Connection connection,final InputStream inStream,final OutputStream outStream) {
		super(uri,connection,inStream,outStream);
	}

	public final String getAddress() throws IOException {
		return(((SecureConnection)this.connection).getAddress());
	}

	public final String getLocalAddress() throws IOException {
		return(((SecureConnection)this.connection).getLocalAddress());
	}

	public final int getLocalPort() throws IOException {
		return(((SecureConnection)this.connection).getLocalPort());
	}

	public final int getSocketOption(final byte option) throws IOException {
		return(((SecureConnection)this.connection).getSocketOption(option));
	}

	public final void setSocketOption(final byte option,final int value) throws IOException {
		((SecureConnection)this.connection).setSocketOption(option,value);
	}

	/**
	 * Unlike the other methods, this one checks the type and returns null for a connection without
	 * security info instead of throwing.
	 */
	public final SecurityInfo getSecurityInfo() throws IOException {
		SecurityInfo retval;
		if(!(this.connection instanceof SecureConnection)) {
			retval = null;
		} else {
			retval = ((SecureConnection)this.connection).getSecurityInfo();
		}
		return(retval);
	}
}
