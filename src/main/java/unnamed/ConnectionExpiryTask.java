package unnamed;

import java.io.IOException;

/**
 * Closes pooled connections from the front of the list once their lastAccess time passes, then
 * exits when empty.
 */
final class ConnectionExpiryTask implements Runnable {
	private final ConnectionPool owner;

	ConnectionExpiryTask(ConnectionPool owner) {
		this.owner = owner;
	}

	public final void run() {
		// expire pooled connections as their time runs out
		long delay = 0;
		ConnectionInfo2 info = null;

		while (true) {
			// Look at the oldest connection in the pool
			info = null;
			delay = 0;
			synchronized (owner.connections) {
				// If we've run out of connections, stop the maintenance thread
				if (owner.connections.size() == 0) {
					// The thread reference is cleared under the same lock as the list, so a new
					// connection can start a new thread.
					owner.maintenanceThread = null;
					break;
				}

				ConnectionInfo2 item = (ConnectionInfo2) owner.connections.elementAt(0);

				// Time left until this connection expires
				delay = (item.lastAccess - System.currentTimeMillis());
				if (delay <= 0) {
					info = item;
					owner.connections.removeElementAt(0);
				} else {
					// Always pause at least a second
					delay = Math.max(1000, delay);
				}
			}

			// Expire the oldest connection, if we found one
			if (info != null) {
				Log.debug("Expiring ConnectionContext " + info.url + ":" + info.port);
				try {
					info.input.close();
				} catch (IOException e) {
				}
				try {
					info.output.close();
				} catch (IOException e) {
				}
				try {
					info.connection.close();
				} catch (IOException e) {
				}
				Log.debug("Expired ConnectionContext " + info.url + ":" + info.port);
				// Loops again at once to expire any further overdue connections without sleeping.
				continue;
			}

			// Snooze the maintenance thread while we wait
			try {
				Thread.sleep(delay);
			} catch (InterruptedException ex) {
				// don't care
			}
		}
	}

}
