package unnamed;

/**
 * The content of the idle-screen item: the inbox unread count and its two newest messages,
 * reloaded from the service after a sync.
 */
public final class IdleViewModel {
	public boolean refreshNeeded = true;
	ActiveIdleItem item;
	private final AirSyncService2 service;
	private TwoSlotStringStore summary;

	public IdleViewModel(ActiveIdleController controller, AirSyncService2 service) {
		this.service = service;
	}

	/** Reloads the summary when refreshNeeded is set, then repaints the item. */
	public void refresh() {
		if (refreshNeeded && service != null) {
			summary = service.getActiveIdleSummary();
			refreshNeeded = false;
		}
		if (item != null) {
			item.refresh();
		}
	}

	public TwoSlotStringStore getSummary() {
		if (summary == null) {
			refresh();
		}
		return summary;
	}
}
