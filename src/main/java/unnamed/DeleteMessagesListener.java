/*
 * Closes the dialog and reports each message's UID to the engine through markRead. It then tells
 * the inbox model those UIDs were removed from its current folder, so the list drops them.
 */
package unnamed;

import com.melreno.mail.Message;

import java.util.Vector;

final class DeleteMessagesListener implements DialogListener {
	private final Vector messages;
	private final EmailInboxView owner;

	public final void onDialogAction(final BaseDialog dialog) {
		dialog.dismiss();
		InboxModel inboxModel = EmailInboxView.getModel(this.owner);
		Vector messages = this.messages;
		// A null or empty vector skips straight to the refresh check.
		if (messages != null && messages.size() > 0) {
			int[] uids = new int[messages.size()];

			for (int i = 0; i < messages.size(); ++i) {
				Message message = (Message) messages.elementAt(i);
				uids[i] = message.getUid();
				ServiceLocator.getAdvancedEngine().markRead(message.getUid(),
						inboxModel.getFolder());
			}

			inboxModel.messagesRemoved(inboxModel.getFolder(), uids);
		}

		// Refreshes only while the model is in multi-select mode, which startLoading turns on.
		if (EmailInboxView.getModel(this.owner).multiSelect) {
			EmailInboxView.refreshFromOutside(this.owner);
		}

	}

	DeleteMessagesListener(final EmailInboxView owner, final Vector messages) {
		this.owner = owner;
		this.messages = messages;
	}
}
