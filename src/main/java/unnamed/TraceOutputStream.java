/*
 * Output stream that copies every write into a trace file named by category, stream number and
 * creation time, and then passes the same bytes to the wrapped sink. File errors are swallowed at
 * every step, so the sink keeps receiving data even when the trace file could not be opened;
 * errors from the sink still propagate.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TraceOutputStream extends OutputStream {

	private OutputStream sink = null;
	private FileConnection fileConnection = null;
	private OutputStream fileStream = null;

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * The file copy comes first; if the file was never opened, fileStream is null and the
	 * resulting exception is caught, so only the sink is written.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			fileStream.write(b, off, len);
		} catch (Exception e) {
		}
		sink.write(b, off, len);
	}

	/**
	 * The trace file is flushed only in close.
	 */
	public void flush() throws IOException {
		sink.flush();
	}

	/**
	 * Closes the file stream, then its connection, then the sink, ignoring file failures so that
	 * the sink is always closed.
	 */
	public void close() throws IOException {
		if (fileStream != null) {
			try {
				fileStream.flush();
			} catch (Exception e) {
			}
			try {
				fileStream.close();
			} catch (Exception e) {
			}
			fileStream = null;
		}
		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (Exception e) {
			}
			fileConnection = null;
		}
		sink.close();
	}

	public TraceOutputStream(final String category, final int streamNumber,
			final OutputStream sink) {
		try {
			this.sink = sink;
			String fileName = "os_" + category + "_" + streamNumber + "_"
					+ System.currentTimeMillis() + ".trc";
			Log.debug("Tracing output stream for " + category + ":" + streamNumber
					+ " to " + fileName);
			fileConnection = (FileConnection) Connector.open("file:///E:/data/" + fileName,
					Connector.READ_WRITE);
			if (!fileConnection.exists())
				fileConnection.create();
			fileStream = fileConnection.openOutputStream();
		} catch (Exception e) {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception _e) {
				}
				fileStream = null;
			}
			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (Exception _e) {
				}
				fileConnection = null;
			}
		}
	}

	public void write(int b) throws IOException {
		try {
			fileStream.write(b);
		} catch (Exception e) {
		}
		sink.write(b);
	}

}
