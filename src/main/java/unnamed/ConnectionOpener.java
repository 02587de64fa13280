package unnamed;

import java.io.IOException;

/** Opens a connection on a ConnectThread; the caller waits on its lock for the result. */
abstract class ConnectionOpener {
	/** the failure of the last connect, if any */
	IOException error;
	private final Object lock = new Object();

	abstract void connect() throws IOException;

	/**
	 * The lock the caller waits on for this opener's result; it is private, so this is the only
	 * way to reach it.
	 */
	static Object getLock(ConnectionOpener opener) {
		return opener.lock;
	}
}
