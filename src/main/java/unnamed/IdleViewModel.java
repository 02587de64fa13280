package unnamed;

/**
 * The content of the idle-screen item: the inbox unread count and its two newest messages,
 * reloaded from the service when refreshNeeded is set (on resume) or a sync changed the inbox.
 */
public final class IdleViewModel {
	public boolean refreshNeeded = true;
	ActiveIdleItem item;
	private final AirSyncService2 service;
	private TwoSlotStringStore summary;

	public IdleViewModel(ActiveIdleController controller, AirSyncService2 service) {
		this.service = service;
	}

	/** Repaints the item, which reloads the summary if refreshNeeded is set. */
	public void refresh() {
		if (item != null) {
			item.refresh();
		}
	}

	TwoSlotStringStore getSummary() {
		// Reloads at most once per flag or inbox change; both are cleared here so repeated paints
		// reuse the summary. Without a service the last summary, possibly null, is returned.
		if (service != null && (refreshNeeded || MailManager.getInstance().isInboxChanged())) {
			summary = service.getActiveIdleSummary();
			refreshNeeded = false;
			MailManager.getInstance().clearInboxChanged();
		}
		return summary;
	}
}
