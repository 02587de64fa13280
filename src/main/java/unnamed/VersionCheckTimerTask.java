package unnamed;

import java.util.TimerTask;

/**
 * Fires once when the version check is due and starts it in the background.
 */
final class VersionCheckTimerTask extends TimerTask {
	private final ApplicationController owner;

	VersionCheckTimerTask(ApplicationController owner) {
		this.owner = owner;
	}

	public final void run() {
		// Cancelled first, so a repeating schedule never runs it again.
		cancel();
		ApplicationController.startVersionCheck(owner);
	}
}
