package unnamed;

import java.io.IOException;

/** a simple thread to open up a connection and notify the calling class' stuff */
final class ConnectThread extends Thread {

	/** the connection opener */
	private final ConnectionOpener caller;

	/** creates a new ConnectThread with the specified params */
	private ConnectThread(ConnectionOpener caller) {
		this.caller = caller;
	}

	/** runs the connect method */
	public final void run() {
		try {
			/** connecting */
			caller.connect();
			
			/** notifying we have a result */
			Object lock = ConnectionOpener.getLock(caller);
			// A waiter on the opener's lock is woken only after connect returns normally. On
			// IOException only the error field is set.
			synchronized (lock) {
				lock.notify();
			}
		} catch (IOException ex) {
			/* storing the error */
			caller.error = ex;
		}
	}

	/** creates a new ConnectThread for the specified opener */
	ConnectThread(ConnectionOpener caller, byte ignored) {
		// The byte argument only tells this package constructor apart from the private one.
		this(caller);
	}
}
