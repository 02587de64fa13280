package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Tees what is read from the wrapped source into a trace file, the input twin of TraceOutputStream.
 */
public final class TraceInputStream extends InputStream {

	private InputStream source;
	private FileConnection fileConnection;
	private OutputStream fileStream;

	/** A trace file that fails to open leaves reads going only to the source. */
	public TraceInputStream(String category, int streamNumber, InputStream source) {
		this.source = source;
		try {
			// Each stream opens its own file, named by category, stream number and the current
			// milliseconds.
			fileConnection = (FileConnection) Connector.open("file:///E:/data/is_" + category + "_"
					+ streamNumber + "_" + System.currentTimeMillis() + ".trc", Connector.READ_WRITE);
			if (!fileConnection.exists())
				fileConnection.create();
			fileStream = fileConnection.openOutputStream();
		} catch (Exception e) {
			// Afterwards a null fileStream makes each trace write throw inside its try. That is
			// swallowed, so reads go on untraced.
			fileStream = null;
		}
	}

	public int read() throws IOException {
		// The source's result, a byte or -1, is returned as is; trace failures never change it.
		int b = source.read();
		try {
			if (b != -1)
				fileStream.write(b);
		} catch (Exception e) {
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = source.read(b, off, len);
		try {
			// Only the n bytes actually read are traced, not len. n is -1 at the end of the
			// stream.
			if (n > 0)
				fileStream.write(b, off, n);
		} catch (Exception e) {
		}
		return n;
	}

	public int available() throws IOException {
		return source.available();
	}

	public void close() throws IOException {
		try {
			// The trace is closed first. source.close runs even if that fails, and its IOException
			// propagates.
			fileStream.close();
			fileConnection.close();
		} catch (Exception e) {
		}
		source.close();
	}
}
