/*
 * Relays each progress event to the wipe thread's listener and, on event 8, runs that thread's
 * wipe with record stores and private files included.
 */
package unnamed;

final class WipeEventForwarder implements ProgressTracker {
	private final ServiceWipeThread owner;

	WipeEventForwarder(final ServiceWipeThread owner) {
		this.owner = owner;
	}

	public final void setState(final int event) {
		ServiceWipeThread.getListener(this.owner).setState(event);
		if(event==8) {
			ServiceWipeThread.wipeDataNow(this.owner,ServiceWipeThread.getArgs(this.owner),ServiceWipeThread.getForceWipe(this.owner),true,ServiceWipeThread.getCallback(this.owner));
		}
	}
}
