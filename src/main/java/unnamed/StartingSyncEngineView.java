package unnamed;

/**
 * Last setup step: once shown, starts the sync engine and moves on to the model's next screen.
 */
public class StartingSyncEngineView extends CommandListScreen implements Runnable {

	private StartingSyncEngineViewModel model;
	private ApplicationController host;

	public StartingSyncEngineView() {
		super(Translations.getString(2));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	/**
	 * setDisplay must be called first, since the host is used here.
	 */
	public void setValue(Object value) {
		if (!(value instanceof StartingSyncEngineViewModel)) {
			throw new IllegalArgumentException();
		}
		model = (StartingSyncEngineViewModel) value;
		try {
			// Runs on the display thread later; if it cannot be queued, the sync is not started
			// and this screen stays.
			host.getHost().callSerially(this);
		} catch (SerialCallException e) {
			Log.errorWithCause("Could not start the sync engine", e);
		}
	}

	public void run() {
		// The sync is scheduled before the route changes.
		host.scheduleSync();
		host.handleRoute(model.nextScreen);
	}
}
