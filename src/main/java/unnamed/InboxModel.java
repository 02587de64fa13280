/*
 * Keeps the inbox message list in step with mail events for one folder. The list model is created
 * on first access, which also registers it as a reload listener and registers this model on the
 * app for mail changes; destroy undoes both. Add, change and remove events for the current folder
 * are merged into the list model's pending UID sets under its lock, and then a sync is scheduled,
 * so a burst of events folds into one update.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.mail.MessageSummary;

import java.util.Vector;

public final class InboxModel extends AbstractMessageModel implements MailChangeListener {
	public RouteRequest composeScreen;
	public RouteRequest replyScreen;
	public RouteRequest settingsScreen;
	public RouteRequest folderScreen;
	public RouteRequest forwardScreen;
	public RouteRequest pickFolderScreen;
	public RouteRequest readScreen;
	public RouteRequest readNextScreen;
	public RouteRequest readPrevScreen;
	public RouteRequest previewScreen;
	public RouteRequest filterScreen;
	public RouteRequest labelScreen;

	ApplicationController navigator;

	/**
	 * Unregisters what getMessageList registered. Nulling the list lets a later getMessageList
	 * build and register a fresh one.
	 */
	public final void destroy() {
		this.app.removeListener(this);
		if (this.messageList != null) {
			this.removeListener((ReloadListener) this.messageList);
		}

		this.messageList = null;
	}

	public final void onHide() {
	}

	public final void onShow() {
		this.getMessageList().resume();
	}

	public InboxModel(final ApplicationController navigator, final MailManager manager) {
		super(manager);
		this.navigator = navigator;
	}

	public final GroupedDataSource getMessageList() {
		// Both listeners are added only when a new list is built, so repeated calls don't add them
		// again.
		if (this.messageList == null) {
			this.messageList = new MessageListModel(this.app);
			this.addListener((ReloadListener) ((MessageListModel) this.messageList));
			this.app.addListener(this);
		}

		return super.getMessageList();
	}

	public final void messagesAdded(final Folder folder, final int[] ids) {
		// Events for other folders, or with no UIDs, are ignored. getFolder may itself create the
		// list model.
		if (folder != null && folder.equals(this.getFolder()) && ids != null && ids.length != 0) {
			MessageListModel messageListModel = (MessageListModel) this.getMessageList();
			synchronized (messageListModel.lock) {
				messageListModel.pendingAdds = MessageListModel.mergeIds(messageListModel.pendingAdds, ids);
			}

			messageListModel.scheduleSync();
		}
	}

	public final void messagesChanged(final Folder folder, final int[] ids) {
		if (folder != null && folder.equals(this.getFolder()) && ids != null && ids.length != 0) {
			MessageListModel messageListModel = (MessageListModel) this.getMessageList();
			synchronized (messageListModel.lock) {
				messageListModel.pendingUpdates = MessageListModel.mergeIds(messageListModel.pendingUpdates, ids);
			}

			messageListModel.scheduleSync();
		}
	}

	public final void messagesRemoved(Folder folder, int[] ids) {
		if (folder != null && folder.equals(this.getFolder()) && ids != null && ids.length != 0) {
			MessageListModel messageListModel = (MessageListModel) this.getMessageList();
			synchronized (messageListModel.lock) {
				messageListModel.pendingRemoves = MessageListModel.mergeIds(messageListModel.pendingRemoves, ids);
			}

			messageListModel.scheduleSync();
		}
	}

	public final void emailChanged() {
	}

	public final void moveMessages(final Vector messages, final Folder sourceFolder, final Folder destinationFolder) {
		// Moving within the same folder code, or an empty selection, does nothing. Otherwise each
		// message is queued for a move, and the UIDs are removed from the shown list at once
		// through messagesRemoved.
		if (!sourceFolder.code.equals(destinationFolder.code) && messages != null && messages.size() > 0) {
			int[] uids = new int[messages.size()];

			for (int i = 0; i < messages.size(); ++i) {
				MessageSummary summary = (MessageSummary) messages.elementAt(i);
				ServiceLocator.getAdvancedEngine().queueMove(summary,
						sourceFolder, destinationFolder);
				uids[i] = summary.getUid();
			}

			this.messagesRemoved(sourceFolder, uids);
		}

	}

	public final Folder getFolder() {
		return ((MessageListModel) this.getMessageList()).getFolder();
	}

	/**
	 * The confirm listeners call this repeatedly and stop when it returns null.
	 */
	public final ErrorResult getPendingAction() {
		return this.app.pollAttachmentResult();
	}

	/**
	 * Turns multi-select on and suppresses list updates until stopLoading reverses both; the list
	 * model must already exist.
	 */
	public final void startLoading() {
		this.setMultiSelect(true);
		((MessageListModel) this.messageList).suppress();
	}

	public final void stopLoading() {
		this.setMultiSelect(false);
		((MessageListModel) this.messageList).unsuppress();
	}
}
