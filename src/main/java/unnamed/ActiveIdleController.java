/*
 * Links the app to the Nokia idle screen. The constructor registers for idle events and builds an
 * idle item only when the midlet mode property is "active". After that, eventAction builds or
 * drops the item as events arrive. The item's two commands either route to the inbox folder or
 * start a full sync. One lazily built idle view model is shared by the item and by onSyncComplete,
 * which marks it for refresh after each sync.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.Collection;
import com.nokia.mid.ui.IdleEventListener;
import com.nokia.mid.ui.IdleItem;
import com.nokia.mid.ui.IdleItemCommandListener;

import javax.microedition.lcdui.Command;

public final class ActiveIdleController implements IdleEventListener,
        IdleItemCommandListener, SyncListener {

	private ApplicationController navigator = null;
	private ActiveIdleItem idleItem = null;
	private IdleViewModel idleView = null;

	public final Command inboxCommand = new Command(Translations
			.getString(317), Command.SCREEN, 400);

	private Command exitCommand = new Command(
			Translations.getString(386), Command.SCREEN, 401);

	public ActiveIdleController(ApplicationController navController) {
		IdleItem.setIdleItemEventListener(this);
		String mode = System.getProperty("com.nokia.mid.midlet.mode");
		if (mode != null) {
			if (StringUtil3.compareIgnoreCase(mode, "active") == 0) {
				createIdleItem();
			}
		}
		this.navigator = navController;
	}

	public static void initialize() {
	}

	public final void onSyncComplete() {
		IdleViewModel iv = getIdleView();
		iv.refreshNeeded = true;
		iv.refresh();
	}

	public final void commandAction(Command c, IdleItem idleItem) {
		if (c == inboxCommand) {

			Config config = ServiceLocator.getSettingsStore().getConfig();
			Collection collection = config
					.getCollectionByType((byte) 0);
			// If the collection is missing or disabled, or routing throws, the user gets
			// showMessage with empty text instead of the inbox.
			if (collection != null && collection.isEnabled()) {
				try {
					Folder inboxFolder = ServiceLocator.getAdvancedEngine()
							.getMailboxTree().getFolderByType(2);
					navigator.handleRouteWithOptions(new RouteRequest(
							Destination.emailDestination,
							RouteAction.indexAction, new SettingsMap()
									.putObject("folder", inboxFolder)), true,
							true, "");
				} catch (Exception e) {
					Log.errorWithCause(
							"Erorr returning to inbox view from ActiveIdle", e);
					// try with the catch-all index
					navigator.showMessage("", true);
				}
			} else {
				navigator.showMessage("", true);
			}
		} else if (c == exitCommand) {
			ServiceLocator.getEngine().syncAll();
		}
	}

	public final void eventAction(int event) {
		Log.debug("Event Action: " + event);
		String midletMode;

		switch (event) {
		case 0:
			createIdleItem();
			// When the platform refuses the item, this returns but keeps idleItem set, so later
			// calls reuse it.
			if (!IdleItem.setCurrentIdleItem(idleItem)) {
				Log.error("Failed to set current idle item");
				return;
			}
			break;
		case 1:
			// Clearing the item lets the next event 0 or 2 build a fresh one.
			idleItem = null;
			return;
		case 2:
			midletMode = System.getProperty("com.nokia.mid.midlet.mode");
			if (midletMode != null && midletMode.equalsIgnoreCase("active")) {
				createIdleItem();
			}
			break;
		}
	}

	private void createIdleItem() {
		// This guard keeps the two commands from being added twice to one item.
		if (idleItem != null) {
			return;
		}
		idleItem = new ActiveIdleItem(getIdleView());
		idleItem.addCommand(inboxCommand);
		idleItem.addCommand(exitCommand);
		idleItem.setIdleItemCommandListener(this);
	}

	private IdleViewModel getIdleView() {
		if (idleView == null) {
			// The cast throws ClassCastException if the engine is not an AirSyncService2.
			idleView = new IdleViewModel(this, (AirSyncService2) ServiceLocator
					.getEngine());
		}
		return idleView;
	}
}
