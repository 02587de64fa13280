package unnamed;

import com.melreno.marja.client.Marja;

final class VersionCheckTask implements Runnable {
	Object lock;
	private final ApplicationController owner;

	VersionCheckTask(ApplicationController owner) {
		this.owner = owner;
		lock = new Object();
	}

	public final void run() {
		// Load the settings
		MutableConfig config = ApplicationController.getSettings(owner)
				.getMutableConfig();
		// The lock is held before startCheck, so a completion notify cannot arrive before
		// wait() releases it.
		try {
			synchronized (lock) {
				new String();

				// Open the session: we're only interested in the version
				// check result
				SessionFactory sess = new SessionFactory();
				sess.startCheck(Marja.midlet, "en_GB", 120000L,
						new VersionCheckListener(this));

				// wait on the mutex
				lock.wait();

				// get the version result
				UpdateInfo vi = sess.getSessionResult();
				if (vi.updateAvailable) {
					Log.info("New version " + vi.version + " available");
				} else {
					Log.info("No new version available");
				}

				// store the version update result
				config.setUpdateResult(vi.toString());
				config.setLastCheckForUpdate(System.currentTimeMillis());
				ApplicationController.getSettings(owner).saveConfig(config);

				// check for updates in four weeks
				ApplicationController.scheduleVersionCheckFor(owner,
						2419200000L);
			}
		} catch (Exception e) {
			Log.errorWithCause("Failed to check for new version", e);

			// We didn't get the result: schedule it for an hour from now
			config.setUpdateResult("");
			config.setLastCheckForUpdate(System.currentTimeMillis());
			ApplicationController.getSettings(owner).saveConfig(config);

			ApplicationController
					.scheduleVersionCheckFor(owner, 1000 * 60 * 60);
		}
	}

}
