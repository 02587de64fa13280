/*
 * Implements the MIDP HttpConnection interface over a connection and stream pair that are already
 * open, so one socket can carry several requests through a ConnectionPool. The state field moves
 * from 0 (nothing sent) to 1 (request headers written), 2 (response headers parsed) and 3
 * (closed); each response accessor first calls sendRequest and readResponse as needed, so method,
 * properties and the output stream must be set up before the first such call. readResponse
 * finishes the request body, parses headers and picks the body stream, and close either tears the
 * connection down or drains the body and returns it to the pool.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public class HttpConnectionImpl implements HttpConnection {
	private int state;
	private Url uri;
	protected Connection connection;
	private InputStream inStream;
	private OutputStream outStream;
	private InputStream bodyStream;
	private OutputStream requestBody;
	private HttpRequest requestHeaders = null;
	private ResponseHeaders responseHeaders = null;
	private boolean closeConnection = false;
	private ConnectionPool pool = null;

	/**
	 * Initializes a Http connection to use
	 * 
	 * @param uri URL to connect to
	 * @param connection reference to an existing connection
	 * @param inStream reference to an existing input stream
	 * @param outStream reference to an existing output stream
	 */
	public HttpConnectionImpl(final Url uri,final Connection connection,final InputStream inStream,final OutputStream outStream) {
		if(uri==null) {
			throw new IllegalArgumentException("HttpCollectionImpl::ctor - uri is null");
		} else if(connection==null) {
			throw new IllegalArgumentException("HttpCollectionImpl::ctor - conn is null");
		} else if(inStream==null) {
			throw new IllegalArgumentException("HttpCollectionImpl::ctor - is is null");
		} else if(outStream==null) {
			throw new IllegalArgumentException("HttpCollectionImpl::ctor - os is null");
		} else {
			this.uri = uri;
			this.requestHeaders = new ContentLengthResponse(this,uri);
			this.connection = connection;
			this.inStream = inStream;
			this.outStream = outStream;
			return;
		}
	}

	public final void setConnectionPool(final ConnectionPool pool) {
		this.pool = pool;
	}

	private void sendRequest() {
		this.requestHeaders.writeTo(this.outStream);
		this.state = 1;
		// A request header of Connection: close marks the socket for teardown in close().
		if("close".equals(this.getRequestProperty("connection"))) {
			this.closeConnection = true;
		}
	}

	private void readResponse() {
		try {
			// A body buffered in memory was held back while the headers went out, so the whole
			// byte array is written now; the limited and chunked writers are closed to end the
			// body they streamed.
			if(this.requestBody instanceof ByteArrayOutputStream) {
				this.outStream.write(((ByteArrayOutputStream)this.requestBody).toByteArray());
			} else if(this.requestBody instanceof LimitedOutputStream) {
				((LimitedOutputStream)this.requestBody).close();
			} else {
				if((this.requestBody instanceof ChunkedOutputStream)&&(((ChunkedOutputStream)this.requestBody).isClosed()==false)) {
					((ChunkedOutputStream)this.requestBody).close();
				}
			}
			this.outStream.flush();
			this.responseHeaders = new ResponseHeaders();
			final StringBuffer headerLine = new StringBuffer();
			int total;
		
			// Bytes are read one at a time, 13 being CR and 10 LF; any other byte is appended to
			// the current line, the status line included.
			while((total=this.inStream.read())!=-1) {
				if((total!=13)) {
					headerLine.append((char)total);
					continue;
				}
				if(this.inStream.read()!=10) {
					throw new IOException("illegal character after \r in headers");
				}
				int lastChar;
				// a space or tab after CRLF continues the current header line
				if(((lastChar=this.inStream.read())==32)||(lastChar==9)) {
					// The space or tab itself is dropped, so X: a, CRLF, a space and b yield the
					// single header X: ab.
					continue;
				}
				if(lastChar!=13) {
					this.responseHeaders.addHeader(headerLine.toString());
					headerLine.setLength(0);
					headerLine.append((char)lastChar);
					continue;
				}
				// an empty line ends the headers
				if(this.inStream.read()!=10) {
					throw new IOException("illegal character after \r in headers");
				}
				this.responseHeaders.addHeader(headerLine.toString());
				break;
			}
			// State 2 is set even when the stream ended before the blank line, in which case the
			// last partial line was never added.
			this.state = 2;
			if("close".equals(this.getHeaderField("Connection"))) {
				this.closeConnection = true;
			}
			// Body framing is chosen in this order: chunked transfer, then Connection: close (read
			// to end of stream), then a content-length such as 512 bounding the body to 512 bytes,
			// then an empty body for 204 or 304; a persistent response with none of these is an
			// error.
			if("chunked".equals(this.getHeaderField("Transfer-Encoding"))) {
				this.bodyStream = new ChunkedInputStream(this.inStream,true);
			} else {
				if("close".equals(this.getHeaderField("Connection"))) {
					this.bodyStream = this.inStream;
				} else {
					int contentLength;
					if((contentLength=this.getHeaderFieldInt("content-length",-1))>=0) {
						this.bodyStream = new ContentLengthInputStream(this.inStream,contentLength,true);
					} else if((this.responseHeaders.responseCode==204)||(this.responseHeaders.responseCode==304)) {
						this.bodyStream = new ContentLengthInputStream(this.inStream,0,true);
					} else {
						throw new IOException("content-length not provided for persistent connection");
					}
				}
			}
		} catch(Throwable e) {
			// rethrow throws the original Throwable unchanged; with T inferred as an unchecked
			// type, a checked IOException leaves this method without being declared or wrapped.
			throw rethrow(e);
		}
	}

	public String getEncoding() {
		String retval;
		try {
			// The unreachable throw only lets the compiler accept the IOException catch below,
			// which does receive IOExceptions that readResponse rethrows undeclared; those yield
			// null here.
			if(false) {
				throw (IOException)null;
			}
			if(this.state==0) {
				this.sendRequest();
			}
			if(this.state==1) {
				this.readResponse();
			}
			retval = this.getHeaderField("content-encoding");
		} catch(IOException e) {
			retval = null;
		}
		return(retval);
	}

	public long getLength() {
		long retval;
		try {
			if(false) {
				throw (IOException)null;
			}
			if(this.state==0) {
				this.sendRequest();
			}
			if(this.state==1) {
				this.readResponse();
			}
			retval = this.getHeaderFieldInt("content-length",(int)-1);
		} catch(IOException e) {
			retval = (long)-1;
		}
		return(retval);
	}

	public String getType() {
		String retval;
		try {
			if(false) {
				throw (IOException)null;
			}
			if(this.state==0) {
				this.sendRequest();
			}
			if(this.state==1) {
				this.readResponse();
			}
			retval = this.getHeaderField("content-type");
		} catch(IOException e) {
			retval = null;
		}
		return(retval);
	}

	public DataInputStream openDataInputStream() {
		return(new DataInputStream(this.openInputStream()));
	}

	public InputStream openInputStream() {
		if(this.state==0) {
			this.sendRequest();
		}
		if(this.state==1) {
			this.readResponse();
		}
		return(this.bodyStream);
	}

	/**
	 * Pooling needs a pool, state 2, a length-bounded or chunked body and no Connection: close on
	 * either side; a second close always tears down, since the first one sets state 3.
	 */
	public void close() {
		try {
			if(this.pool==null) {
				this.closeConnection = true;
			}
			if(this.state!=2) {
				this.closeConnection = true;
			}
			// a body that is neither length-bounded nor chunked (none when the response broke off)
			if(this.bodyStream==null||this.bodyStream==this.inStream) {
				this.closeConnection = true;
			}
			// Each close has its own try so that a failure on one still closes the others.
			if(this.closeConnection) {
				try {
					this.inStream.close();
				} catch(IOException e) {
				}
				try {
					this.outStream.close();
				} catch(IOException e) {
				}
				try {
					this.connection.close();
				} catch(IOException e) {
				}
			} else {
				final byte[] buffer = new byte[1024];
				// The unread rest of the body is drained so the next response on this socket
				// starts at its status line; a HEAD response carries no body to drain.
				if(!"HEAD".equals(this.getRequestMethod())) {
					for(int read = this.bodyStream.read(buffer); read!=-1; read = this.bodyStream.read(buffer)) {
					}
				}
				final ConnectionInfo2 ctx;
				(ctx = new ConnectionInfo2()).url = this.uri.host;
				ctx.port = this.uri.getPort();
				ctx.connection = this.connection;
				ctx.input = this.inStream;
				ctx.output = this.outStream;
				synchronized(this.pool.connections) {
					// lastAccess holds an expiry time, now plus the pool's idle timeout; the
					// expiry thread is created only when the pool has none.
					ctx.lastAccess = System.currentTimeMillis()+this.pool.idleTimeout;
					Logger.info(new StringBuffer("Returned ConnectionContext ").append(ctx.url).append(":").append(ctx.port).toString());
					this.pool.connections.addElement(ctx);
					if(this.pool.maintenanceThread==null) {
						this.pool.maintenanceThread = new Thread(new ConnectionExpiryTask(this.pool));
						this.pool.maintenanceThread.start();
					}
				}
			}
			this.state = 3;
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	public DataOutputStream openDataOutputStream() {
		return(new DataOutputStream(this.openOutputStream()));
	}

	/**
	 * Only in state 0 is a body stream chosen: chunked transfer or a positive Content-Length (100
	 * gives a writer bounded to 100 bytes) sends the headers at once and streams the body,
	 * otherwise the body is buffered in memory and sent after the headers by readResponse. Later
	 * calls return the stream already chosen, or null if the headers went out without one.
	 */
	public OutputStream openOutputStream() {
		if(this.state==0) {
			if("chunked".equals(this.getRequestProperty("Transfer-Encoding"))) {
				this.requestBody = new ChunkedOutputStream(this.outStream,true);
				this.sendRequest();
			} else {
				if(this.requestHeaders.getContentLength()>0) {
					final int contentLength = this.requestHeaders.getContentLength();
					this.requestBody = new LimitedOutputStream(this.outStream,contentLength,true);
					this.sendRequest();
				} else {
					this.requestBody = new ByteArrayOutputStream();
				}
			}
		}
		return(this.requestBody);
	}

	public long getDate() {
		return(this.getHeaderFieldDate("date",(long)0));
	}

	public long getExpiration() {
		return(this.getHeaderFieldDate("expires",(long)0));
	}

	public String getFile() {
		String retval;
		if(StringUtil3.isBlank(this.uri.query)) {
			retval = this.uri.path;
		} else {
			retval = new StringBuffer().append(this.uri.path).append(this.uri.query).toString();
		}
		return(retval);
	}

	public String getHeaderField(final String name) {
		if(this.state==0) {
			this.sendRequest();
		}
		if(this.state==1) {
			this.readResponse();
		}
		return(this.responseHeaders.getValue(name));
	}

	public String getHeaderField(final int n) {
		String retval;
		// Checks for parsed headers rather than the state and opens the input stream to run the
		// exchange; an index past the last header gives null and a header without a value gives an
		// empty string.
		if(this.responseHeaders==null) {
			this.openInputStream();
		}
		if((n<0)||(n>(this.responseHeaders.headers.size()-1))) {
			retval = null;
		} else {
			final String value;
			if((value = ((Header)this.responseHeaders.headers.elementAt(n)).value)==null) {
				retval = "";
			} else {
				retval = value;
			}
		}
		return(retval);
	}

	public long getHeaderFieldDate(final String name,final long def) {
		throw new RuntimeException("not implemented for HttpOverSocketConnection");
	}

	/**
	 * Triggers the request and reads the response when that has not happened yet.
	 */
	public int getHeaderFieldInt(final String name,final int def) {
		if(this.state==0) {
			this.sendRequest();
		}
		if(this.state==1) {
			this.readResponse();
		}
		return(this.responseHeaders.getHeaderFieldInt(name,def));
	}

	public String getHeaderFieldKey(final int index) {
		String retval;
		if(this.responseHeaders==null) {
			this.openInputStream();
		}
		if((index<0)||(index>(this.responseHeaders.headers.size()-1))) {
			retval = null;
		} else {
			retval = ((Header)this.responseHeaders.headers.elementAt(index)).name;
		}
		return(retval);
	}

	public String getHost() {
		return(this.uri.host);
	}

	public long getLastModified() {
		return(this.getHeaderFieldDate("last-modified",(long)0));
	}

	public int getPort() {
		return(this.uri.getPort());
	}

	public String getProtocol() {
		return(this.uri.scheme);
	}

	public String getQuery() {
		return(this.uri.query);
	}

	public String getRef() {
		return(this.uri.fragment);
	}

	public String getRequestMethod() {
		return(this.requestHeaders.getMethod());
	}

	public String getRequestProperty(final String key) {
		return(this.requestHeaders.getProperty(key));
	}

	public int getResponseCode() {
		if(this.state==0) {
			this.sendRequest();
		}
		if(this.state==1) {
			this.readResponse();
		}
		return(this.responseHeaders.responseCode);
	}

	public String getResponseMessage() {
		if(this.state==0) {
			this.sendRequest();
		}
		if(this.state==1) {
			this.readResponse();
		}
		return(this.responseHeaders.responseMessage);
	}

	public String getURL() {
		return(this.uri.toString());
	}

	/**
	 * Takes effect only before sendRequest writes the headers; the same holds for
	 * setRequestProperty.
	 */
	public void setRequestMethod(final String method) {
		this.requestHeaders.setMethod(method);
	}

	public void setRequestProperty(final String name,final String value) {
		this.requestHeaders.setHeader(name,value);
	}

	static OutputStream getRequestBody(final HttpConnectionImpl httpCollectionImpl) {
		return(httpCollectionImpl.requestBody);
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable problem) throws T {
		throw (T)problem;
	}
}
