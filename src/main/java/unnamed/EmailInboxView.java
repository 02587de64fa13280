package unnamed;

import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;
import com.melreno.marja.client.models.Config;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Inbox list screen. Commands are built in setDisplay, so none of the command fields may be used
 * before it runs. In multi-select mode, rows carry flag and unflag as their default command;
 * otherwise they carry open plus the read and mark commands.
 */
public class EmailInboxView extends AbstractMessageView implements SearchableMessageView {
	private Command4 readCmd;
	private Command4 readNextCmd;
	private Command4 readPrevCmd;
	private Command4 flagCmd;
	private Command4 unflagCmd;
	private Command4 markUnreadCmd;
	private Command4 markReadCmd;
	private Command4 forwardCmd;
	private Command4 flagSelectedCmd;
	private Command4 unflagSelectedCmd;
	private Command4 markAllReadCmd;
	private Command4 markAllUnreadCmd;
	private Command4 pickFolderCmd;
	private Command4 openFolderCmd;
	private Command4 filterCmd;
	private Command4 composeCmd;
	private Command4 newMessageCmd;
	private Command4 replyCmd;
	private Command4 settingsCmd;
	private Command4 folderCmd;
	private Command4 labelCmd;
	private Command4 editModeCmd;
	private Command4 refreshCmd;

	private int displayMode;
	private Vector menuItems;

	/**
	 * While the search field has focus, keys go on to it. Each handled shortcut returns true,
	 * which consumes the key.
	 */
	protected final boolean handleKey(final int keyCode, final int type) {
		if (this.isSearchFocused()) {
			return super.handleKey(keyCode, type);
		} else {
			switch (StringUtil.keyToCode(keyCode)) {
				case 2:
					this.list.scrollToNearestGroup();
					return true;
				case 3:
					BaseItem[] secondItems;
					// Focuses the second item, not the first, when the list has at least two
					// items; with one item or none it does nothing.
					if ((secondItems = this.list.getChildArray()) != null && secondItems.length > 1) {
						this.showItem(secondItems[1], true);
						this.notifyItemListener(secondItems[1]);
					}

					return true;
				case 4:
					BaseItem[] lastItems;
					if ((lastItems = this.list.getChildArray()) != null && lastItems.length > 0) {
						this.showItem(lastItems[lastItems.length - 1], true);
						this.notifyItemListener(lastItems[lastItems.length - 1]);
					}

					return true;
				case 5:
					this.handleItemCommand(this.pickFolderCmd, this, (BaseItem) null);
					return true;
				case 6:
					this.handleItemCommand(this.readCmd, this, this.list.getSelectedChild());
					return true;
				case 7:
					this.handleItemCommand(this.readNextCmd, this, this.list.getSelectedChild());
					return true;
				case 8:
					this.handleItemCommand(this.readPrevCmd, this, this.list.getSelectedChild());
					return true;
				case 9:
					// Toggles read state on the focused row. Non-message rows are ignored, but the
					// key is still consumed.
					BaseItem currentItem = this.list.getSelectedChild();
					if (currentItem instanceof ImageRowRenderer) {
						ImageRowRenderer row;
						if ((row = (ImageRowRenderer) currentItem).isUnread()) {
							this.dispatchCommand(this.markReadCmd, this);
						} else {
							this.dispatchCommand(this.markUnreadCmd, this);
						}
					}

					return true;
				case 16:
					this.dispatchCommand(this.composeCmd, this);
					return true;
				// After routing to the folder screen, the key is also passed to the superclass
				// handler.
				case 18:
					this.dispatchCommand(this.folderCmd, this);
					// falls through to the default key handling
				default:
					return super.handleKey(keyCode, type) ? true : false;
			}
		}
	}

	/**
	 * Creates every command and the per-row menu list. readCmd..forwardCmd use type 8 (item
	 * commands); the rest use screen-level types. markRead and markUnread share priority 104, as
	 * do flag and unflag (10), since each pair is never shown on a row together.
	 */
	public final void setDisplay(final ApplicationController app) {
		super.setDisplay(app);
		this.itemList.applyStyle(Theme.findPanel("defaultContainer"));
		this.readCmd = new Command4(Translations.getString(323) + "[0]", 8, 101);
		this.readNextCmd = new Command4(Translations.getString(324) + "[7]", 8, 102);
		this.readPrevCmd = new Command4(Translations.getString(302), 8, 103);
		this.markUnreadCmd = new Command4(Translations.getString(311), 8, 104);
		this.markReadCmd = new Command4(Translations.getString(310), 8, 104);
		this.forwardCmd = new Command4(Translations.getString(312), 8, 105);
		this.pickFolderCmd = new Command4(Translations.getString(295) + "[1]", 1, 200);
		this.openFolderCmd = new Command4(Translations.getString(282), 1, 201);
		this.folderCmd = new Command4(Translations.getString(293), 1, 202);
		this.labelCmd = new Command4(Translations.getString(305), 1, 202);
		this.filterCmd = new Command4(Translations.getString(355), 1, 204);
		this.composeCmd = new Command4(Translations.getString(383), 1, 205);
		this.newMessageCmd = new Command4(Translations.getString(389), 1, 206);
		this.replyCmd = new Command4(Translations.getString(368), 1, 207);
		this.editModeCmd = new Command4(Translations.getString(306), 1, 208);
		this.refreshCmd = new Command4(Translations.getString(275), 7, 209);
		this.settingsCmd = new Command4(Translations.getString(274), 1, 210);
		this.flagCmd = new Command4(Translations.getString(306), 8, 10);
		this.unflagCmd = new Command4(Translations.getString(334), 8, 10);
		this.flagSelectedCmd = new Command4(Translations.getString(307), 8, 109);
		this.unflagSelectedCmd = new Command4(Translations.getString(335), 8, 110);
		this.markAllReadCmd = new Command4(Translations.getString(329), 1, 106);
		this.markAllUnreadCmd = new Command4(Translations.getString(330), 1, 107);
		this.menuItems = new Vector();
		this.menuItems.addElement(this.openCommand);
		this.menuItems.addElement(this.readCmd);
		this.menuItems.addElement(this.readNextCmd);
		this.menuItems.addElement(this.readPrevCmd);
		this.menuItems.addElement(this.markReadCmd);
		this.menuItems.addElement(this.markUnreadCmd);
		this.menuItems.addElement(this.flagCmd);
		this.menuItems.addElement(this.unflagCmd);
		this.menuItems.addElement(this.forwardCmd);
	}

	/**
	 * Only an InboxModel is accepted. A null or other type throws, so the casts to InboxModel
	 * elsewhere hold.
	 */
	protected final void bindModel(final Object model) {
		if (model == null) {
			throw new IllegalArgumentException("There is no model for EmailInboxView");
		} else if (model instanceof InboxModel) {
			this.model = (InboxModel) model;
		} else {
			throw new IllegalArgumentException("model is of invalid type "
					+ model.getClass().getName() + " for EmailInboxView");
		}
	}

	public EmailInboxView() {
		super("");
		BaseItem titleItem = new TextItem("", (String) null);
		titleItem.setVisible(false);
		SubstringMessageFilter.useSubjectOnly = false;
	}

	public final void onCommand(final Command4 command, final BaseItem item) {
		this.handleItemCommand(command, this, item);
	}

	/**
	 * Rebuilds the screen commands each time a value is set. The edit-mode command is left out
	 * while search is active.
	 */
	public final void setValue(final Object value) {
		super.setValue(value);
		this.onItemRemoved(this.newCommand);
		this.onItemAdded(this.pickFolderCmd);
		this.onItemAdded(this.replyCmd);
		this.onItemAdded(this.newMessageCmd);
		this.onItemAdded(this.composeCmd);
		if (((InboxModel) this.model).previewScreen != null) {
			this.onItemAdded(this.openFolderCmd);
		}

		if (((InboxModel) this.model).filterScreen != null) {
			this.onItemAdded(this.filterCmd);
		}

		this.onItemAdded(this.labelCmd);
		this.onItemAdded(this.folderCmd);
		this.onItemAdded(this.settingsCmd);
		if (!this.searchActive) {
			this.onItemAdded(this.editModeCmd);
		}

		this.setTitle(((InboxModel) this.model).getFolder().name);
		ErrorResult pendingAction;
		// A pending action from the account is shown as a dialog on the UI thread, not from inside
		// this call.
		if ((pendingAction = ((InboxModel) this.model).getPendingAction()) != null) {
			this.scheduleConfirm(pendingAction);
		}

		EventBus.getInstance().addListener("focus", this);
		EventBus.getInstance().addListener("defocus", this);
		Config config = ServiceLocator.getSettingsStore().getConfig();
		this.model.getMessageList().resume();
		// Layout mode is 2 for two-line rows, 1 otherwise. The list is reset only when the mode
		// changes; displayMode starts at 0, so the first call always resets.
		int mode = config.isTwoLineLayout() ? 2 : 1;
		if (this.displayMode != mode) {
			this.displayMode = mode;
			((MessageListModel) this.model.getMessageList()).onReset();
		}

		this.refreshCommands();
	}

	/**
	 * The screen counts as valid in multi-select mode or while searching.
	 */
	public final boolean isValid() {
		return this.model.multiSelect ? true : this.searchActive;
	}

	public final void clearValue() {
		this.releaseResources();
		super.clearValue();
	}

	/**
	 * Undoes the listeners added in setValue; clearValue calls this first.
	 */
	public final void releaseResources() {
		EventBus.getInstance().removeListener("focus", this);
		EventBus.getInstance().removeListener("defocus", this);
		this.removeAllCommands();
		this.model.getMessageList().refresh();
	}

	/**
	 * Screen-level commands are handled here. Anything not matched falls through to
	 * handleItemCommand with the focused row of the active list, or null.
	 */
	public final void dispatchCommand(final Command4 command, final ContentListener listener) {
		boolean dispatched = false;
		if (command == this.composeCmd) {
			this.app.handleRoute(((InboxModel) this.model).composeScreen);
			dispatched = true;
		} else if (command == this.replyCmd) {
			this.app.handleRoute(((InboxModel) this.model).replyScreen);
			dispatched = true;
		} else if (command == this.newMessageCmd) {
			this.app.handleRoute(((InboxModel) this.model).composeScreen);
			dispatched = true;
		} else if (command == this.labelCmd) {
			this.app.handleRoute(((InboxModel) this.model).labelScreen);
			dispatched = true;
		} else {
			RouteRequest folderRoute;
			if (command == this.folderCmd) {
				(folderRoute = ((InboxModel) this.model).folderScreen).args.putObject("folder",
						((InboxModel) this.model).getFolder());
				this.app.handleRoute(folderRoute);
				dispatched = true;
			} else if (command == this.editModeCmd) {
				((InboxModel) this.model).startLoading();
				this.addCommandToItems(this.flagCmd);
				if (this.getActiveItem() == this.list) {
					BaseItem currentItem = this.list.getSelectedChild();
					if (currentItem != null && currentItem instanceof ImageRowRenderer) {
						ImageRowRenderer imageRowRenderer;
						(imageRowRenderer = (ImageRowRenderer) currentItem).setSelected(true);
						imageRowRenderer.removeCommand(this.flagCmd);
						imageRowRenderer.setDefaultCommand(this.unflagCmd);
						this.model.addSelected(imageRowRenderer.getMessage());
					}
				}

				this.onItemRemoved(this.pickFolderCmd);
				this.onItemRemoved(this.openFolderCmd);
				this.onItemRemoved(this.filterCmd);
				this.onItemRemoved(this.composeCmd);
				this.onItemRemoved(this.newMessageCmd);
				this.onItemRemoved(this.replyCmd);
				this.onItemRemoved(this.folderCmd);
				this.onItemRemoved(this.labelCmd);
				this.onItemRemoved(this.settingsCmd);
				this.onItemRemoved(this.backCommand);
				this.onItemRemoved(this.editModeCmd);
				this.onItemAdded(this.refreshCmd);
				this.onItemAdded(this.markAllReadCmd);
				this.onItemAdded(this.markAllUnreadCmd);
				this.onItemAdded(this.flagSelectedCmd);
				this.onItemAdded(this.unflagSelectedCmd);
				dispatched = true;
			} else if (command == this.refreshCmd) {
				this.refreshCommands();
				dispatched = true;
			} else if (command == this.markAllReadCmd) {
				this.markMatching(true, true);
				dispatched = true;
			} else if (command == this.markAllUnreadCmd) {
				this.markMatching(true, false);
				dispatched = true;
			} else if (command == this.flagSelectedCmd) {
				this.applyFlagToSelection(true);
				dispatched = true;
			} else if (command == this.unflagSelectedCmd) {
				this.applyFlagToSelection(false);
				dispatched = true;
			} else if (command == this.backCommand) {
				this.onItemRemoved(this.editModeCmd);
				super.dispatchCommand(command, listener);
				dispatched = true;
			} else if (command == this.cancelSearchCommand) {
				this.onItemAdded(this.editModeCmd);
				super.dispatchCommand(command, listener);
				dispatched = true;
			}
		}

		if (!dispatched) {
			BaseItem activeItem = this.getActiveItem();
			BaseItem currentItem = null;
			if (activeItem instanceof GroupedList) {
				currentItem = ((GroupedList) activeItem).getSelectedChild();
			}

			this.handleItemCommand(command, listener, currentItem);
		}
	}

	/**
	 * Sets the default command on every message row. Throws if the list has no items array.
	 */
	private void addCommandToItems(final Command4 command) {
		BaseItem[] items = this.list.getChildArray();

		for (int i = 0; i < items.length; ++i) {
			BaseItem item;
			if ((item = items[i]) instanceof ImageRowRenderer) {
				item.setDefaultCommand(command);
			}
		}

	}

	/**
	 * Leaves multi-select mode and restores the normal screen commands; the reverse of the
	 * edit-mode branch in dispatchCommand.
	 */
	private void refreshCommands() {
		((InboxModel) this.model).stopLoading();
		this.addCommandToItems(this.openCommand);
		this.onItemRemoved(this.refreshCmd);
		this.onItemRemoved(this.markAllReadCmd);
		this.onItemRemoved(this.markAllUnreadCmd);
		this.onItemRemoved(this.flagSelectedCmd);
		this.onItemRemoved(this.unflagSelectedCmd);
		this.onItemAdded(this.pickFolderCmd);
		if (((InboxModel) this.model).previewScreen != null) {
			this.onItemAdded(this.openFolderCmd);
		}

		if (((InboxModel) this.model).filterScreen != null) {
			this.onItemAdded(this.filterCmd);
		}

		this.onItemAdded(this.composeCmd);
		this.onItemAdded(this.newMessageCmd);
		this.onItemAdded(this.replyCmd);
		this.onItemAdded(this.folderCmd);
		this.onItemAdded(this.labelCmd);
		this.onItemAdded(this.settingsCmd);
		this.onItemAdded(this.backCommand);
		this.onItemAdded(this.editModeCmd);
	}

	/**
	 * Applies flag or unflag to each message row among the list values.
	 */
	private void applyFlagToSelection(final boolean flag) {
		Object[] values = this.list.getChildArray();

		for (int i = 0; i < values.length; ++i) {
			if (values[i] instanceof ImageRowRenderer) {
				this.handleItemCommand(flag ? this.flagCmd : this.unflagCmd, this,
						(ImageRowRenderer) values[i]);
			}
		}

	}

	/**
	 * Selects, via flagCmd, each row whose read state equals
	 * read. startEdit is not read.
	 */
	private void markMatching(final boolean startEdit, final boolean read) {
		BaseItem group = this.getActiveItem();
		if (group instanceof GroupedList) {
			Object[] values = ((GroupedList) group).getChildArray();

			for (int i = 0; i < values.length; ++i) {
				if (values[i] instanceof ImageRowRenderer
						&& ((ImageRowRenderer) values[i]).isUnread() != read) {
					this.handleItemCommand(this.flagCmd, this, (ImageRowRenderer) values[i]);
				}
			}

		}
	}

	/**
	 * Per-item command handling. Branches that act return early; a branch whose precondition
	 * fails, such as a null summary, falls through to the superclass dispatch at the end.
	 */
	private void handleItemCommand(final Command4 command, final ContentListener listener,
			final BaseItem item) {
		this.list.updateSelection();
		MessageSummary summary = null;
		if (item instanceof ImageRowRenderer) {
			summary = (MessageSummary) ((ImageRowRenderer) item).getMessage();
		}

		if (this.openCommand == command) {
			if (summary != null) {
				InboxModel inboxModel = (InboxModel) this.model;
				Message message = summary;
				// Bit 1 of getFlagBits is tested to tell whether the message is already marked. If it
				// is not set, flag 1 is set and listeners are told before the message opens.
				if ((message.getFlagBits() & 1) != 1) {
					message.setFlag(1, true);
					inboxModel.messagesChanged(inboxModel.getFolder(),
							new int[]{message.getUid()});
				}

				RouteRequest openRoute;
				(openRoute = inboxModel.openEvent).args.putObject("message", message);
				openRoute.args.putObject("folder", inboxModel.getFolder());
				inboxModel.navigator.handleRoute(openRoute);
				return;
			}
		} else if (this.readCmd == command) {
			// Message type 6 is never routed to the read screens; such messages also get no read
			// commands in onItemUpdated.
			if (summary != null && summary.getMessageType() != 6) {
				RouteRequest route;
				(route = ((InboxModel) this.model).readScreen).args.putObject("message", summary);
				route.args.putObject("folder", ((InboxModel) this.model).getFolder());
				this.app.handleRoute(route);
				return;
			}
		} else if (this.readNextCmd == command) {
			if (summary != null && summary.getMessageType() != 6) {
				RouteRequest route;
				(route = ((InboxModel) this.model).readNextScreen).args
						.putObject("message", summary);
				route.args.putObject("folder", ((InboxModel) this.model).getFolder());
				this.app.handleRoute(route);
				return;
			}
		} else if (this.readPrevCmd == command) {
			if (summary != null && summary.getMessageType() != 6) {
				RouteRequest route;
				(route = ((InboxModel) this.model).readPrevScreen).args.putObject("message", summary);
				route.args.putObject("folder", ((InboxModel) this.model).getFolder());
				this.app.handleRoute(route);
				return;
			}
		} else if (this.openDraftCommand == command) {
			// The open-draft command asks for confirmation and then deletes. One message uses a
			// single-item text; more use a text formatted with the count.
			if (summary != null) {
				Vector messages;
				if ((messages = this.getTargetMessages(summary)).size() > 0) {
					String text;
					if (messages.size() == 1) {
						text = Translations.getString(430);
					} else {
						text = Translations.getFormatted(46, String.valueOf(messages.size()));
					}

					(new AlertDialogBuilder(Translations.getString(737))).setMessage(text)
							.addPositiveButton(Translations.getString(7),
									new DeleteMessagesListener(this, messages))
							.addNeutralButton(Translations.getString(3),
									(DialogListener) null).show();
					return;
				}

				return;
			}
		} else if (this.markUnreadCmd == command) {
			// Applies to every selected message in multi-select mode, otherwise only to this one.
			// The row's menu then swaps to the opposite command.
			if (summary != null) {
				InboxModel inboxModel = (InboxModel) this.model;
				Vector messages = this.getTargetMessages(summary);
				if (messages != null && messages.size() > 0) {
					int[] uids = new int[messages.size()];

					for (int i = 0; i < messages.size(); ++i) {
						MessageSummary message = (MessageSummary) messages.elementAt(i);
						message.setFlag(1, false);
						uids[i] = message.getUid();
						ServiceLocator.getAdvancedEngine().setUnreadStatus(message.getUid(),
								inboxModel.getFolder(), true);
					}

					inboxModel.messagesChanged(inboxModel.getFolder(), uids);
				}

				item.removeCommand(this.markUnreadCmd);
				item.addCommand(this.markReadCmd);
				return;
			}
		} else if (this.markReadCmd == command) {
			if (summary != null) {
				InboxModel inboxModel = (InboxModel) this.model;
				Vector messages = this.getTargetMessages(summary);
				if (messages != null && messages.size() > 0) {
					int[] uids = new int[messages.size()];

					for (int i = 0; i < messages.size(); ++i) {
						MessageSummary message = (MessageSummary) messages.elementAt(i);
						message.setFlag(1, true);
						uids[i] = message.getUid();
						ServiceLocator.getAdvancedEngine().setUnreadStatus(message.getUid(),
								inboxModel.getFolder(), false);
					}

					inboxModel.messagesChanged(inboxModel.getFolder(), uids);
				}

				item.removeCommand(this.markReadCmd);
				item.addCommand(this.markUnreadCmd);
				return;
			}
		} else if (this.forwardCmd == command) {
			RouteRequest route;
			Vector messages = this.getTargetMessages(summary);
			(route = ((InboxModel) this.model).forwardScreen).args.putObject("message",
					messages).putObject("folder 2",
					((InboxModel) this.model).getFolder());
			this.app.handleRoute(route);
			return;
		} else if (this.openFolderCmd == command) {
			RouteRequest route;
			(route = ((InboxModel) this.model).previewScreen).args.putObject("folder",
					((InboxModel) this.model).getFolder());
			this.app.handleRoute(route);
			return;
		} else if (this.filterCmd == command) {
			this.app.handleRoute(((InboxModel) this.model).filterScreen);
			return;
		} else if (this.settingsCmd == command) {
			this.app.handleRoute(((InboxModel) this.model).settingsScreen);
			return;
		} else if (this.labelCmd == command) {
			this.app.handleRoute(((InboxModel) this.model).labelScreen);
			return;
		} else if (this.flagCmd == command) {
			// A null item is ignored. A non-row item reaches the cast below and would throw.
			if (item == null) {
				return;
			}

			if (item instanceof ImageRowRenderer) {
				((ImageRowRenderer) item).setSelected(true);
			}

			item.removeCommand(this.flagCmd);
			item.setDefaultCommand(this.unflagCmd);
			this.model.addSelected(((ImageRowRenderer) item).getMessage());
			return;
		} else if (this.unflagCmd == command) {
			if (item instanceof ImageRowRenderer) {
				((ImageRowRenderer) item).setSelected(false);
			}

			this.model.selectedMessages.removeElement(((ImageRowRenderer) item).getMessage());
			item.removeCommand(this.unflagCmd);
			item.setDefaultCommand(this.flagCmd);
			return;
		} else if (command.equals(this.pickFolderCmd)) {
			this.app.handleRoute(((InboxModel) this.model).pickFolderScreen);
			return;
		}

		super.dispatchCommand(command, listener);
	}

	/**
	 * The returned Vector in multi-select mode is the model's live selection, not a copy.
	 */
	private Vector getTargetMessages(final Message item) {
		if (((InboxModel) this.model).multiSelect) {
			return ((InboxModel) this.model).selectedMessages;
		} else {
			Vector messages;
			(messages = new Vector()).addElement(item);
			return messages;
		}
	}

	public final void onItemAdded(final Object container, final BaseItem item) {
		super.onItemAdded(container, item);
		this.onItemUpdated(container, item);
	}

	/**
	 * Removes the shared menu list from the row. Assumes every item is an ImageRowRenderer.
	 */
	public final void onItemDeleted(final BaseItem item) {
		super.onItemDeleted(item);
		((ImageRowRenderer) item).addRows(this.menuItems);
	}

	/**
	 * Rebuilds a row's commands for the current mode. setCommandListener is called last, so row
	 * commands always route back to this view.
	 */
	public final void onItemUpdated(final Object container, final BaseItem item) {
		super.onItemUpdated(container, item);
		ImageRowRenderer imageRowRenderer = (ImageRowRenderer) item;
		if (this.model.multiSelect) {
			imageRowRenderer.removeCommand(this.openCommand);
			imageRowRenderer.removeCommand(this.readCmd);
			imageRowRenderer.removeCommand(this.readNextCmd);
			imageRowRenderer.removeCommand(this.readPrevCmd);
			imageRowRenderer.removeCommand(this.markReadCmd);
			imageRowRenderer.removeCommand(this.markUnreadCmd);
			if (imageRowRenderer.isSelected()) {
				imageRowRenderer.setDefaultCommand(this.unflagCmd);
			} else {
				imageRowRenderer.setDefaultCommand(this.flagCmd);
			}

			imageRowRenderer.addCommand(this.forwardCmd);
		} else {
			imageRowRenderer.removeCommand(this.flagCmd);
			imageRowRenderer.removeCommand(this.unflagCmd);
			imageRowRenderer.setDefaultCommand(this.openCommand);
			if (imageRowRenderer.isUnread()) {
				imageRowRenderer.removeCommand(this.markUnreadCmd);
				imageRowRenderer.addCommand(this.markReadCmd);
			} else {
				imageRowRenderer.removeCommand(this.markReadCmd);
				imageRowRenderer.addCommand(this.markUnreadCmd);
			}

			if (imageRowRenderer.getMessage().getMessageType() != 6) {
				imageRowRenderer.addCommand(this.readCmd);
				imageRowRenderer.addCommand(this.readNextCmd);
				imageRowRenderer.addCommand(this.readPrevCmd);
				imageRowRenderer.addCommand(this.forwardCmd);
			}
		}

		imageRowRenderer.setCommandListener(this);
	}

	/**
	 * A SerialCallException is swallowed, so the confirm dialog is simply not shown.
	 */
	private void scheduleConfirm(final ErrorResult error) {
		try {
			this.app.getHost().callSerially(new ConfirmActionRunner(this, error));
		} catch (SerialCallException e) {
		}
	}

	public final void keyReleased(final int keyCode) {
		super.keyReleased(keyCode);
	}

	protected final void paint2(final Graphics g) {
		// Forces the solid background to color -1 before painting.
		if (this.background instanceof SolidFill) {
			((SolidFill) this.background).setColor(-1);
		}

		super.paint(g);
	}

	// Accessors used by the dialog helper classes.
	static InboxModel getModel(final EmailInboxView view) {
		return (InboxModel) view.model;
	}

	static void scheduleConfirmFor(final EmailInboxView view, final ErrorResult error) {
		view.scheduleConfirm(error);
	}

	static void refreshFromOutside(final EmailInboxView view) {
		view.refreshCommands();
	}

}
