package unnamed;

import java.util.Timer;

/**
 * The one timer thread the app's scheduled tasks run on.
 */
final class AppTimer {
	private static Timer scheduler;

	/**
	 * Synchronized so that two first callers cannot each create a timer thread.
	 */
	static synchronized Timer getScheduler() {
		if (scheduler == null)
			scheduler = new Timer();
		return scheduler;
	}
}
