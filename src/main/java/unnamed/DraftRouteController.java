/*
 * Serves the drafts screen's three route actions. The index action builds a DraftsFolderModel,
 * hands it the three route requests made in onStart, makes it the navigator's model and shows the
 * drafts view. The delete and open actions both take a MessageSummary from the "message" argument.
 * Delete removes the message by uid and goes back to the drafts index. Open fetches the full draft
 * and routes to email compose.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;

public class DraftRouteController extends RouteController2 {
	private RouteRequest deleteDraftRoute;
	private RouteRequest openDraftRoute;
	private RouteRequest composeRoute;
	private static Class composeControllerClass;

	protected final void handleAction(RouteAction action, SettingsMap args) {
		if (action == RouteAction.indexAction) {
			DraftsFolderModel model = new DraftsFolderModel(MailManager.getInstance());
			model.openEvent = this.openDraftRoute;
			model.draftEvent = this.deleteDraftRoute;
			// A supplied folder is written into the shared composeRoute's args, so it remains
			// there for later index actions that pass no folder.
			Object o = args.getObject("folder", null);
			if (o != null)
				this.composeRoute.args.putObject("folder", o);

			model.folderEvent = this.composeRoute;

			model.onShow();

			this.navigator.setModel(model);
			// The view class is looked up by name on first use and cached in the static field;
			// later index actions reuse it.
			this.viewFactory.showView(composeControllerClass == null
					? composeControllerClass = loadClass("unnamed.DraftsFolderView")
					: composeControllerClass,
					model);
			return;
		} else if (action == RouteAction.deleteEmailAction) {
			// delete the draft
			Message message = (Message) args.getObject("message", null);
			// A null message raises IllegalStateException; a message that is not a MessageSummary
			// raises IllegalArgumentException.
			if (message == null)
				throw new IllegalStateException("Unable to get message from args");
			else if (!(message instanceof MessageSummary))
				throw new IllegalArgumentException("MessageSummary is required to delete draft email");

			MailManager.getInstance().deleteMessage(message.getUid());
			// Routing back to the index builds a new drafts model, so the list is read again after
			// the deletion.
			navigator.handleRoute(new RouteRequest(Destination.draftsDestination,
					RouteAction.indexAction, null));
			return;
		} else if (action == RouteAction.openEmailAction) {
			Message message = (Message) args.getObject("message", null);
			if (message == null)
				throw new IllegalStateException("Unable to get message from args");
			else if (!(message instanceof MessageSummary))
				throw new IllegalArgumentException("MessageSummary is required to open draft email");

			AdvancedSyncEngine engine = ServiceLocator.getAdvancedEngine();
			SettingsMap map = new SettingsMap();
			// The argument is only a summary, so the full message is fetched by uid from the
			// mobile drafts folder.
			map.putObject("message", engine.getFullMessage(message.getUid(), Folder.MOBILE_DRAFTS));

			// send the folder along too
			Object o = args.getObject("folder", null);
			if (o != null)
				map.putObject("folder", o);

			// The flag tells the compose action that the message being edited comes from drafts.
			map.putBoolean("drafts_compose", true);

			this.navigator.handleRoute(new RouteRequest(Destination.emailDestination,
					RouteAction.composeEmailAction, map));
			return;
		}

		throw new IllegalStateException("Unknown route action: " + action);
	}

	protected final void onResume() {
	}

	/**
	 * The route requests built here are reused by every index action, so this must run before
	 * handleAction.
	 */
	protected final void onStart() {
		deleteDraftRoute = new RouteRequest(Destination.draftsDestination, RouteAction.deleteEmailAction, null);
		openDraftRoute = new RouteRequest(Destination.draftsDestination, RouteAction.openEmailAction, null);
		composeRoute = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
	}

	/**
	 * A missing class becomes NoClassDefFoundError, which is an Error rather than an Exception.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
