/*
 * Listens for the server info operation started by CredentialsView.validateAndConnect. On
 * completion it marks the owner connected, or records the failure on the owner. It then clears the
 * owner's task and notifies its observers.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

final class ConnectionCallback implements OperationListener {

	@Override
	public void onUpdate(int percent, String message) {
	}

	private final CredentialsView owner;
	private final RequestContext task;

	ConnectionCallback(CredentialsView owner, RequestContext task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void onCompleted() {
		
		try {
			// getResult rethrows the operation's failure. A ServiceException2 only sets retrying.
			// A WrappedException2 is unwrapped to its cause. onConnectionError runs for every
			// failure type.
			ServerInfo serverInfo = (ServerInfo) this.task.handler.getResult();
			if (serverInfo != null) {
				owner.connected = true;
			}

		}catch (Throwable ex) {
			if (ex instanceof ServiceException2) {
				// retry
				owner.retrying = true;
			} else if (ex instanceof WrappedException2) {
				owner.setError(((WrappedException2) ex).getCause());
			} else {
				owner.setError(ex);
			}
			owner.onConnectionError();
		}

		// Runs on both paths, so observers always see the task end.
		owner.task = null;
		owner.notifyObservers();
	}
}
