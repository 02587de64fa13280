/*
 * Ignores progress updates and, on completion, wakes the version check task that is waiting on its
 * lock object.
 */
package unnamed;

final class VersionCheckListener implements OperationListener {
	private final VersionCheckTask owner;

	VersionCheckListener(VersionCheckTask owner) {
		this.owner = owner;
	}

	public final void onUpdate(int kb, String message) {

	}

	public final void onCompleted() {
		synchronized (owner.lock) {
			owner.lock.notify();
		}
	}

}
