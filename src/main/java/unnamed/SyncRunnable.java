/*
 * Runnable queued by scheduleSync that applies a model's pending message changes when the host
 * runs it.
 */
package unnamed;

final class SyncRunnable implements Runnable {
    private final MessageListModel model;

    SyncRunnable(MessageListModel model) {
        this.model = model;
    }

    public final void run() {
        MessageListModel.applyPending(this.model);
    }
}
