/*
 * Turns each mail route action into a model and a screen. handleAction tests the action against
 * the known RouteActions in turn. It then either builds a draft, reader, calendar, folder-browser
 * or inbox model, or changes messages through the mail store, and stores the model on the
 * navigator before showing a view class loaded by name on first use. Folders come from
 * resolveFolder, which falls back from the args to the manager's current folder and then to the
 * folder of type 2. One InboxModel is cached and rebuilt whenever a different folder is asked for.
 * Most failures are logged and end at the email index, while a failing index goes to the error
 * route.
 */
package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.marja.client.models.Config;

import java.util.Vector;

/**
 * Routes mail actions (index, open, compose, reply, forward, meeting responses, send, delete,
 * move, next/previous) to views and models. Route fields are rebuilt by initRoutes on start and
 * resume and nulled by onPause, so handlers rely on onStart or onResume having run before any action
 * arrives.
 */
public class MailRouteController extends RouteController2 {

	/**
	 * Email index route with null args. It becomes the draft key value, the reader's folder route
	 * and the calendar model's view. The meeting branch writes the chosen folder into its args,
	 * where it stays until initRoutes replaces the request.
	 */
	private RouteRequest defaultRoute;
	private RouteRequest homeRoute;
	/**
	 * Default-destination index route; showIndex puts the failing exception into its args under
	 * "exception" before routing to it.
	 */
	private RouteRequest errorRoute;
	private RouteRequest refreshRoute;
	/**
	 * Route requests built with null args by initRoutes; getSubController and openMessage hand
	 * them to the models they build.
	 */
	private RouteRequest openRoute;
	private RouteRequest composeRoute;
	private RouteRequest replyAllRoute;
	private RouteRequest replyRoute;
	private RouteRequest forwardRoute;
	private RouteRequest meetingAcceptRoute;
	private RouteRequest meetingDeclineRoute;
	private RouteRequest meetingTentativeRoute;
	private RouteRequest deleteRoute;
	private RouteRequest moveRoute;
	private RouteRequest ownerRoute;
	private RouteRequest sharedRoute;
	private RouteRequest draftRoute;
	private RouteRequest trashRoute;
	private RouteRequest fetchRoute;
	private RouteRequest fetchAllRoute;
	private RouteRequest showRoute;
	private RouteRequest hideRoute;
	/**
	 * Bound to the manager singleton in onStart only; onPause leaves it set, so sends, reads and
	 * fetches keep using the same store after a resume.
	 */
	private AdvancedSyncEngine messageStore;
	/**
	 * The one cached inbox model; getSubController keeps it only while its folder equals the
	 * requested one, and onPause destroys it.
	 */
	private InboxModel subController;

	/**
	 * View classes cached across all instances; null means not yet loaded, and each use site loads
	 * the class by name through loadClass on first need and then reuses it.
	 */
	private static Class panelClass;
	private static Class composeClass;
	private static Class folderClass;
	private static Class summaryClass;
	private static Class indexClass;

	/**
	 * Each branch ends in a return, so one action is handled per call; an action matching none of
	 * them throws IllegalStateException to the caller.
	 */
	protected final void handleAction(final RouteAction routeAction, SettingsMap args) {
		// An empty map lets the branches read keys without null checks; lookups then return their
		// defaults.
		if (args == null) {
			args = new SettingsMap();
		}

		if (routeAction == RouteAction.indexAction) {
			this.showIndex(args);
			return;
		}

		if (routeAction == RouteAction.openEmailAction) {
			this.openMessage(args);
			return;
		}

		if (routeAction == RouteAction.composeEmailAction) {
			DraftMessageItem file;
			try {
				Object current;
				// A draft already held by the navigator is reused as is and the args are ignored,
				// so returning to a compose in progress shows the same draft item rather than a
				// new one.
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					file = (DraftMessageItem)current;
				} else {
					Message message;
					// Only a MailMessage may template a compose; any other Message type is
					// rejected here, before the cast on the next line could fail.
					if ((message = (Message)args.getObject("message", null)) != null && !(message instanceof MailMessage)) {
						throw new IllegalArgumentException("MessageFull required to template a compose");
					}
					// Kind 3 with no message builds an empty plain draft carrying the signature;
					// with a message it copies subject, body, priority, the three recipient lists
					// and the attachments.
					file = this.createDraft((MailMessage)message, 3, this.resolveFolder(args));
					// For a compose started from the drafts list, the new draft takes the stored
					// message's uid and received date. Its key value is switched from the email
					// index route set by createDraft to the drafts index route with the same args.
					if (args.getBoolean("drafts_compose", false)) {
						file.getDraftMessage().uid = message.getUid();
						file.getDraftMessage().setReceivedDate(message.getReceivedDate());
						file.setKeyValue(new RouteRequest(Destination.draftsDestination, RouteAction.indexAction, args));
					}
					// The address string becomes a new Address with an empty second field,
					// appended to recipient list 0 of the draft.
					if (args != null && args.hasKey("compose to address")) {
						String string = args.getString("compose to address", "");
						if (file.draftMessage != null) {
							Vector vector2;
							(vector2 = file.draftMessage.getRecipients(0)).addElement(new Address(string, ""));
						}
					}
				}
			} catch (Exception ex) {
				// Any failure here, including a template that is not a MailMessage or an
				// unresolvable folder, leaves the navigator model untouched and routes to the
				// email index with empty args.
				Log.errorWithCause("Error running compose route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			// Storing the draft on the navigator is what lets a later compose, reply, forward or
			// meeting action find it at the instanceof check and reuse it.
			this.navigator.setModel(file);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, file);
			return;
		}

		if (routeAction == RouteAction.replyAllEmailAction) {
			Object compose;
			try {
				Object current;
				// The reply, reply-all, forward and meeting branches differ only in the draft kind
				// passed to createDraft (2, 0, 1, 5, 6, 7) and the log text. Each fails back to
				// the email index when no message is in args or the fetch throws.
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					// A missing message throws into the catch below, which logs it and returns to
					// the email index.
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					// The message is replaced by its full copy from fetchFullMessage before the
					// draft is built; kind 2 reaches createReply with its flag set to true.
					compose = this.createDraft(this.fetchFullMessage(message), 2, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running reply all route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.replyEmailAction) {
			Object compose;
			try {
				Object current;
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					// Kind 0 reaches createReply with the flag false, the only difference from the
					// reply-all branch apart from the log text.
					compose = this.createDraft(this.fetchFullMessage(message), 0, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running reply all route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.forwardEmailAction) {
			Object compose;
			try {
				Object current;
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					// Kind 1 builds the draft with createForward, which receives the signature but
					// no sender address.
					compose = this.createDraft(this.fetchFullMessage(message), 1, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running forward route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.acceptMeetingAction) {
			Object compose;
			try {
				Object current;
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					// Kinds 5, 6 and 7 reach createRsvp with response codes 1, 3 and 2
					// respectively; this branch passes 5.
					compose = this.createDraft(this.fetchFullMessage(message), 5, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running meeting accept route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.declineMeetingAction) {
			Object compose;
			try {
				Object current;
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					compose = this.createDraft(this.fetchFullMessage(message), 6, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running meeting decline route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.tentativeMeetingAction) {
			Object compose;
			try {
				Object current;
				if ((current = this.navigator.getModel()) != null && current instanceof DraftMessageItem) {
					compose = current;
				} else {
					Message message;
					if ((message = (Message)args.getObject("message", null)) == null) {
						throw new IllegalStateException("Unable to get message from args");
					}
					compose = this.createDraft(this.fetchFullMessage(message), 7, this.resolveFolder(args));
				}
			} catch (Exception ex) {
				Log.errorWithCause("Error running meeting tentative route", ex);
				this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
				return;
			}
			this.navigator.setModel(compose);
			this.viewFactory.showView(composeClass == null ? (composeClass = loadClass("unnamed.DraftComposeScreen")) : composeClass, compose);
			return;
		}

		if (routeAction == RouteAction.createMeetingAction) {
			// This branch has no catch, so a folder that cannot be resolved escapes handleAction
			// as an IllegalStateException.
			Folder folder = this.resolveFolder(args);
			CalendarModel calendarModel = new CalendarModel();
			// The chosen folder rides in the shared defaultRoute args, which the calendar model
			// keeps as its view route.
			this.defaultRoute.getArgs().putObject("folder", folder);
			calendarModel.view = this.defaultRoute;
			calendarModel.addressBook = ServiceLocator.getEngine().getAddressLookup();
			this.navigator.setModel(calendarModel);
			this.viewFactory.showView(folderClass == null ? (folderClass = loadClass("unnamed.CreateMeetingView")) : folderClass, calendarModel);
			return;
		}

		if (routeAction == RouteAction.deleteEmailAction) {
			this.deleteMessages(args);
			return;
		}

		if (routeAction == RouteAction.sendEmailAction) {
			try {
				Message email;
				// Anything but a DraftMessage, including a missing one, is logged below and no
				// send happens.
				if ((email = (Message)args.getObject("message", null)) == null || !(email instanceof DraftMessage)) {
					throw new IllegalArgumentException("Require a draft message to send");
				}
				((DraftMessage)email).setFolder(this.resolveFolder(args));
				this.messageStore.send((DraftMessage)email, ServiceLocator.getSettingsStore().getConfig().getSignature());
			} catch (Exception ex4) {
				Log.errorWithCause("Error running send route", ex4);
			}

			// Reached whether the send succeeded or failed, so every send ends on the email index.
			this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
			return;
		}

		// saveDraft asks the folder's list for the message after the given one. The folder comes
		// from resolveFolder(null), so any folder in args is ignored here.
		if (routeAction == RouteAction.nextMessageAction) {
			try {
				Message email3;
				if ((email3 = (Message)args.getObject("message", null)) == null) {
					this.showIndex(args);
				} else {
					Message message;
					if ((message = this.saveDraft(this.resolveFolder(null), email3)) == null) {
						// On a null result the list is resumed, refreshed and asked once more. If
						// the message was the last one loaded and the refresh brings in a later
						// one, the second lookup returns it, while a second null falls through to
						// the index below.
						MessageListModel list = (MessageListModel)this.getSubController(this.resolveFolder(null)).getMessageList();
						list.resume();
						list.refresh();
						message = this.saveDraft(this.resolveFolder(null), email3);
					}
					if (message != null) {
						// The found message is opened with new args holding only that message, so
						// openMessage resolves its folder from the current or fallback folder.
						this.openMessage(new SettingsMap().putObject("message", message));
						return;
					}
				}
			} catch (Exception ex5) {
				// falls back to the index below
			}
			// Empty args make showIndex resolve the current folder, or the fallback, rather than
			// any folder passed with the action.
			SettingsMap settingsMap = new SettingsMap();
			this.showIndex(settingsMap);
			return;
		}

		// Mirrors the next-message branch, with sendMessage asking the list for the message before
		// the given one.
		if (routeAction == RouteAction.previousMessageAction) {
			try {
				Message email2;
				if ((email2 = (Message)args.getObject("message", null)) == null) {
					this.showIndex(args);
				} else {
					Message message;
					if ((message = this.sendMessage(this.resolveFolder(null), email2)) == null) {
						MessageListModel list5 = (MessageListModel)this.getSubController(this.resolveFolder(null)).getMessageList();
						list5.resume();
						list5.refresh();
						message = this.sendMessage(this.resolveFolder(null), email2);
					}
					if (message != null) {
						this.openMessage(new SettingsMap().putObject("message", message));
						return;
					}
				}
			} catch (Exception ex3) {
				// falls back to the index below
			}
			SettingsMap settingsMap = new SettingsMap();
			this.showIndex(settingsMap);
			return;
		}

		// Opens the folder browser whose selection route is an index action carrying these args.
		if (routeAction == RouteAction.changeFolderAction) {
			this.showFlaggedPanel(args);
			return;
		}

		// Opens the folder browser whose selection route is a save action carrying these args,
		// which moveMessages then handles.
		if (routeAction == RouteAction.moveToFolderAction) {
			this.showPanel(args);
			return;
		}

		// Handles the save action built by showPanel, moving the messages carried in args.
		if (routeAction == RouteAction.saveAction) {
			this.moveMessages(args);
			return;
		}

		throw new IllegalStateException("RouteController: " + this.getClass().getName() + ", RouteAction not known: " + routeAction);
	}

	private void moveMessages(SettingsMap args) {
		// moves the messages from args between the two folders given in args, then shows the index
		Folder folder = (Folder)args.getObject("folder", null);
		// "folder 2" picks the inbox model used for the move and the folder the index shows
		// afterwards; "folder" is the other folder passed to the move.
		final Folder folder2 = (Folder)args.getObject("folder 2", null);
		this.subController = this.getSubController(folder2);
		Object object = args.getObject("message", null);
		Vector vector;
		// This is a reference comparison: the move is skipped when the cached model's folder is
		// the very object passed as "folder", and the index is still shown.
		if (this.subController.getFolder() != folder) {
			// A Vector is passed as is and a single MessageEntry is wrapped in a one-element
			// Vector of its message; any other value returns early without showing the index.
			if (object instanceof Vector) {
				vector = (Vector)object;
				// Arguments go to moveMessages as the message vector, then "folder 2", then
				// "folder".
				this.subController.moveMessages(vector, folder2, folder);
			} else {
				if (!(object instanceof MessageEntry)) {
					return;
				}
				vector = new Vector();
				vector.addElement(((MessageEntry)object).message);
				this.subController.moveMessages(vector, folder2, folder);
			}
		}
		this.showIndex(new SettingsMap().putObject("folder", folder2));
	}

	private void showPanel(final SettingsMap settingsMap) {
		try {
			// Choosing a folder in the browser dispatches this save route, whose args map is the
			// one this action received.
			final RouteRequest route = new RouteRequest(Destination.emailDestination, RouteAction.saveAction, settingsMap);
			final FolderBrowserModel collection = new FolderBrowserModel();
			collection.currentFolder = route;
			// The root route returns to the email index with null args.
			final RouteRequest route2 = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
			collection.rootFolder = route2;
			collection.commandLabel = Translations.getString(382);
			collection.title = Translations.getString(743);
			// The browser lists the configuration's collections of type 0; both labels are
			// translated string lookups.
			collection.collection = ServiceLocator.getSettingsStore().getMutableConfig().findByType(0);
			this.navigator.setModel(collection);
			viewFactory.showView(MailRouteController.panelClass == null ? (MailRouteController.panelClass = loadClass("unnamed.FolderBrowserView")) : MailRouteController.panelClass, collection);
		} catch (Exception ex) {
			// the panel is simply not shown
		}
	}

	/**
	 * Same browser as showPanel, but choosing a folder dispatches an index action with these args,
	 * the title differs and filterItems is set.
	 */
	private void showFlaggedPanel(final SettingsMap settingsMap) {
		try {
			final FolderBrowserModel collection = new FolderBrowserModel();
			RouteRequest routeRequest = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, settingsMap);
			collection.currentFolder = routeRequest;
			final RouteRequest route2 = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
			collection.rootFolder = route2;
			collection.commandLabel = Translations.getString(382);
			collection.title = Translations.getString(293);
			collection.filterItems = true;
			collection.collection = ServiceLocator.getSettingsStore().getMutableConfig().findByType(0);
			this.navigator.setModel(collection);
			viewFactory.showView(MailRouteController.panelClass == null ? (MailRouteController.panelClass = loadClass("unnamed.FolderBrowserView")) : MailRouteController.panelClass, collection);
		} catch (Exception ex) {
			// the panel is simply not shown
		}
	}

	/**
	 * Both "message" and "folder" are required; a missing one is logged and the email index is
	 * still shown.
	 */
	private void deleteMessages(final SettingsMap settingsMap) {
		try {
			Object o;
			if ((o = settingsMap.getObject("message", null)) == null) {
				throw new IllegalArgumentException("Unable to get message from args");
			}
			Folder folder;
			if ((folder = (Folder)settingsMap.getObject("folder", null)) == null) {
				throw new IllegalStateException("Unable to get folder from args");
			}
			// A Vector is handled element by element and a single Message once; any other type
			// does nothing.
			if (o instanceof Vector) {
				Vector vector = (Vector)o;
				for (int i = 0; i < vector.size(); ++i) {
					Message email;
					// Null elements are skipped. A non-Message element throws ClassCastException,
					// which stops the loop after the earlier uids were already passed to markRead.
					if ((email = (Message)vector.elementAt(i)) != null) {
						this.messageStore.markRead(email.getUid(), folder);
					}
				}
			} else if (o instanceof Message) {
				final Message email2 = (Message)o;
				// The single message is handled by uid and the given folder through
				// messageStore.markRead.
				this.messageStore.markRead(email2.getUid(), folder);
			}
		} catch (Exception ex) {
			Log.errorWithCause("Error running delete route", ex);
		}
		// Runs after success or a logged failure, so a delete always returns to the email index
		// with empty args.
		this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
	}

	/**
	 * When flag 1 is clear or the message is modified, the full message is fetched through the
	 * store, marked read and announced as changed. Otherwise the stored copy is loaded.
	 * The folder always comes from the current or inbox folder, never from args.
	 */
	private MailMessage fetchFullMessage(Message message) {
		MailMessage tmp;
		Folder folder;
		folder = this.resolveFolder(null);
		if((message.isFlagSet(1) == false) || message.isModified()){
			tmp = this.messageStore.applyUnreadStatus(message.getUid(), folder, false);
			MailManager.getInstance().messagesChanged(folder, new int[] { message.getUid() });
		}
		else{
			tmp = this.messageStore.getFullMessage(message.getUid(), folder);
		}
		return tmp;
	}

	/**
	 * Builds the compose model for a message; idx selects how the draft is made
	 * (0 and 2 reply, 1 forward, 3 new or from a template, 5 to 7 meeting responses).
	 */
	private DraftMessageItem createDraft(MailMessage message, final int idx, final Folder folder) {
		// Signature, username and email are read from the current config at each call.
		DraftMessageItem item = new DraftMessageItem();
		Config config;
		final String string = (config = ServiceLocator.getSettingsStore().getConfig()).getSignature();
		final String username = config.getUsername();
		final String email = config.getEmail();
		DraftMessage draft = null;
		// A message that is already a DraftMessage is used unchanged, whatever idx is.
		if (message != null && message instanceof DraftMessage) {
			draft = (DraftMessage)message;
		} else {
			DraftMessage draftMessage;
			switch (idx) {
				case 0: {
					draftMessage = DraftMessage.createReply(message, false, string, email);
					draft = draftMessage;
					break;
				}
				case 2: {
					draftMessage = DraftMessage.createReply(message, true, string, email);
					draft = draftMessage;
					break;
				}
				case 1: {
					draftMessage = DraftMessage.createForward(message, string);
					draft = draftMessage;
					break;
				}
				case 3: {
					if (message == null) {
						// With no template the draft has an empty subject and body and carries the
						// signature.
						draftMessage = DraftMessage.newPlainMessage("", "", string);
						draft = draftMessage;
						break;
					}
					(draftMessage = DraftMessage.newPlainMessage(message.getSubject(), message.getBody(), null)).setPriority(message.getPriority());
					draft = draftMessage;
					// Recipient lists 0, 1 and 2 are each copied from the template, then its
					// attachments.
					draft.addRecipients(0, message.getRecipients(0));
					draft.addRecipients(1, message.getRecipients(1));
					draft.addRecipients(2, message.getRecipients(2));
					draft.addAttachments(message.getAttachments());
					break;
				}
				case 5: {
					// idx 5, 6 and 7 map to response codes 1, 3 and 2; the RSVP also receives the
					// configured email and username, the signature and the host's midlet.
					draftMessage = DraftMessage.createRsvp(message, (short)1, email, username, string, ApplicationController.getInstance().getHost().getMidlet());
					draft = draftMessage;
					break;
				}
				case 6: {
					draftMessage = DraftMessage.createRsvp(message, (short)3, email, username, string, ApplicationController.getInstance().getHost().getMidlet());
					draft = draftMessage;
					break;
				}
				case 7: {
					draftMessage = DraftMessage.createRsvp(message, (short)2, email, username, string, ApplicationController.getInstance().getHost().getMidlet());
					draft = draftMessage;
					break;
				}
				default:
					break;
			}
		}
		item.draftMessage = draft;
		item.owner = ServiceLocator.getEngine().getAddressLookup();
		item.folder = folder;
		// Sending from the compose view dispatches a send action with empty args. The key value
		// defaults to the email index route, which the drafts compose path replaces afterwards.
		item.keyItem = new RouteRequest(Destination.emailDestination, RouteAction.sendEmailAction, new SettingsMap());
		item.setKeyValue(this.defaultRoute);
		// The item's index is the draft's priority, so a template's priority copied above shows up
		// here.
		item.index = draft.getPriority();
		return item;
	}

	private void openMessage(SettingsMap argsMap) {
		EmailItem2 dataView = null;
		try {
			Object argsMap2;
			// A reader item already on the navigator is shown again without refetching.
			if ((argsMap2 = this.navigator.getModel()) != null && argsMap2 instanceof EmailItem2) {
				dataView = (EmailItem2)argsMap2;
			} else {
				Message o;
				if ((o = (Message)argsMap.getObject("message", null)) == null) {
					throw new IllegalStateException("Unable to get message from args");
				}
				Folder folder;
				// The reader's folder comes from the args, while fetchFullMessage reads from the
				// current or fallback folder, so the two can differ when args name another folder.
				folder = this.resolveFolder(argsMap);
				dataView = new EmailItem2();
				MailMessage fullEmail;
				// The elapsed fetch time in milliseconds is written at debug level.
				long n = System.currentTimeMillis();
				Config config;
				fullEmail = this.fetchFullMessage(o);
				Log.debug("Retrieving message " + (System.currentTimeMillis() - n));
				// A null full message becomes an exception, so the catch below returns to the
				// index instead of showing an empty reader.
				if (fullEmail == null) {
					throw new IllegalStateException("Couldn't retrieve full email for summary: " + o);
				}
				dataView.folder = folder;
				dataView.setFullEmail(fullEmail);
				// The reader gets the next-message and previous-message routes, the reply-all,
				// reply and forward routes, the three meeting routes, delete and the email index,
				// all aimed at the email destination.
				dataView.replyRoute = this.fetchRoute;
				dataView.forwardRoute = this.fetchAllRoute;
				dataView.secondRoute = this.replyAllRoute;
				dataView.firstRoute = this.replyRoute;
				dataView.thirdRoute = this.forwardRoute;
				dataView.acceptRoute = this.meetingAcceptRoute;
				dataView.declineRoute = this.meetingDeclineRoute;
				dataView.tentativeRoute = this.meetingTentativeRoute;
				dataView.confirmAction = this.deleteRoute;
				dataView.folderRoute = this.defaultRoute;
				// Display settings are copied from the config at open time.
				config = ServiceLocator.getSettingsStore().getConfig();
				dataView.htmlEmail = config.isHtmlEmail();
				dataView.dateFormat = config.getDateFormat();
				dataView.timeFormat = config.getTimeFormat();
			}
		} catch (Exception ex) {
			Log.errorWithCause("Error running open route", ex);
			this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, new SettingsMap()));
			return;
		}
		this.viewFactory.showView(MailRouteController.summaryClass == null ? (MailRouteController.summaryClass = loadClass("unnamed.EmailReader")) : MailRouteController.summaryClass, dataView);
	}

	/**
	 * Returns the message before the given one in the list of the box's inbox model; asking for a
	 * different box replaces the cached model first.
	 */
	private Message sendMessage(final Folder box, final Message message) {
		MessageListModel messageListModel = (MessageListModel)this.getSubController(box).getMessageList();
		return messageListModel.previousMessage(message);
	}

	/**
	 * Returns the message after the given one, with the same model replacement rule.
	 */
	private Message saveDraft(final Folder box, final Message message) {
		MessageListModel messageListModel = (MessageListModel)this.getSubController(box).getMessageList();
		return messageListModel.nextMessage(message);
	}

	/**
	 * Precedence is the args "folder", then the manager's current folder, then the mailbox tree's
	 * folder of type 2. For example, null args with no current folder yield the type-2 folder; a
	 * null map is allowed and skips the first step.
	 */
	private static Folder resolveFolder(final SettingsMap settingsMap) {
		Folder o = null;
		if (settingsMap != null) {
			o = (Folder)settingsMap.getObject("folder", null);
		}
		if (o == null) {
			o = MailManager.getInstance().getCurrentFolder();
		}
		if (o == null) {
			try {
				// Both checked store exceptions are rethrown as IllegalStateException naming the
				// exception class and message, so the callers' catch(Exception) blocks handle
				// them.
				o = ServiceLocator.getAdvancedEngine().getMailboxTree().getFolderByType(2);
			} catch (StoreException ex) {
				throw new IllegalStateException("Could not get inbox folder: " + ex.getClass().getName() + ", " + ex.getMessage());
			} catch (SerializationException ex2) {
				throw new IllegalStateException("Could not get inbox folder: " + ex2.getClass().getName() + ", " + ex2.getMessage());
			}
		}
		// Reached only when the tree has no folder of type 2.
		if (o == null) {
			throw new IllegalStateException("No folder to display");
		}
		return o;
	}

	private void showIndex(final SettingsMap argsMap) {
		try {
			Folder folder;
			folder = MailRouteController.resolveFolder(argsMap);
			InboxModel fileMessageList = this.getSubController(folder);
			final Config jm = ServiceLocator.getSettingsStore().getConfig();
			// The inbox model gets the meeting route as its preview screen only while the config's
			// collection of type 2 is enabled. Otherwise it is cleared, so a model reused from an
			// earlier call does not keep it.
			if (jm.getCollectionByType((byte)2).isEnabled()) {
				fileMessageList.previewScreen = this.moveRoute;
			} else {
				fileMessageList.previewScreen = null;
			}
			// Showing a type-2 folder clears the manager's inbox-changed mark.
			if (folder.type == 2) {
				MailManager.getInstance().clearInboxChanged();
			}
			// Clearing the navigator model makes the next compose, reply or open action build a
			// new model instead of reusing the one from before.
			this.navigator.setModel(null);
			this.viewFactory.showView(MailRouteController.indexClass == null ? (MailRouteController.indexClass = loadClass("unnamed.EmailInboxView")) : MailRouteController.indexClass, fileMessageList);
		} catch (Exception ex) {
			Log.errorWithCause("Error processing index route for email sub controller", ex);
			// The exception is put into the shared errorRoute args, where it stays until
			// initRoutes makes a new request.
			final SettingsMap args = this.errorRoute.args;
			args.putObject("exception", ex);
			this.navigator.handleRoute(this.errorRoute);
		}
	}

	/**
	 * A model cached for one folder and asked for another is destroyed and replaced; asked for an
	 * equal folder, it is returned unchanged. A null folder never equals, so it forces a rebuild
	 * each time.
	 */
	private InboxModel getSubController(final Folder folder) {
		if (this.subController != null) {
			final Folder folder2 = this.subController.getFolder();
			if (folder2 == null || !folder2.equals(folder)) {
				this.subController.destroy();
				this.subController = null;
			}
		}
		if (this.subController == null) {
			this.subController = new InboxModel(this.navigator, MailManager.getInstance());
			final Config jm = ServiceLocator.getSettingsStore().getConfig();
			jm.getDateFormat();
			jm.getTimeFormat();
			this.subController.replyScreen = this.errorRoute;
			this.subController.settingsScreen = this.homeRoute;
			this.subController.openEvent = this.openRoute;
			this.subController.composeScreen = this.composeRoute;
			this.subController.readNextScreen = this.replyAllRoute;
			this.subController.readScreen = this.replyRoute;
			this.subController.readPrevScreen = this.forwardRoute;
			this.subController.draftEvent = this.deleteRoute;
			// The filter route is wired only when the configured server matches neither of the two
			// listed host names, compared ignoring case.
			if ((StringUtil3.compareIgnoreCase(jm.getServer(), "m.hotmail.com") != 0) 
					&& (StringUtil3.compareIgnoreCase(jm.getServer(), "m.outlook.com") != 0)) {
				this.subController.filterScreen = this.ownerRoute;
			}
			this.subController.labelScreen = this.refreshRoute;
			this.subController.pickFolderScreen = this.trashRoute;
			this.subController.folderScreen = this.showRoute;
			this.subController.forwardScreen = this.hideRoute;
			((MessageListModel)this.subController.getMessageList()).setFolder(folder);
			this.subController.onShow();
		}
		return this.subController;
	}

	/**
	 * The inbox model is destroyed before MailManager.initialize runs.
	 */
	protected final void onPause() {
		if (this.subController != null) {
			this.subController.destroy();
			this.subController = null;
		}
		MailManager.initialize();
		this.defaultRoute = null;
		this.homeRoute = null;
		this.errorRoute = null;
		this.refreshRoute = null;
		this.openRoute = null;
		this.composeRoute = null;
		this.replyAllRoute = null;
		this.replyRoute = null;
		this.forwardRoute = null;
		this.meetingAcceptRoute = null;
		this.meetingDeclineRoute = null;
		this.meetingTentativeRoute = null;
		this.deleteRoute = null;
		this.moveRoute = null;
		this.ownerRoute = null;
		this.sharedRoute = null;
		this.draftRoute = null;
		this.trashRoute = null;
		this.showRoute = null;
		this.hideRoute = null;
	}

	/**
	 * Clears the manager's context and data, then rebuilds the routes that onPause nulled.
	 */
	protected final void onResume() {
		MailManager.getInstance().setContext(null);
		MailManager.getInstance().setData((Object)null);
		this.initRoutes();
	}

	protected final void onStart() {
		// The store is the manager singleton captured once here.
		this.messageStore = MailManager.getInstance();
		this.initRoutes();
	}

	private void initRoutes() {
		// Every route is a new request, so values written into the old defaultRoute or errorRoute
		// args are not seen by the new ones.
		this.defaultRoute = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
		this.homeRoute = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null);
		this.errorRoute = new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null);
		this.refreshRoute = new RouteRequest(Destination.optionsDestination, RouteAction.aboutAction, null);
		this.openRoute = new RouteRequest(Destination.emailDestination, RouteAction.openEmailAction, null);
		this.composeRoute = new RouteRequest(Destination.emailDestination, RouteAction.composeEmailAction, null);
		this.replyAllRoute = new RouteRequest(Destination.emailDestination, RouteAction.replyAllEmailAction, null);
		this.replyRoute = new RouteRequest(Destination.emailDestination, RouteAction.replyEmailAction, null);
		this.forwardRoute = new RouteRequest(Destination.emailDestination, RouteAction.forwardEmailAction, null);
		this.meetingAcceptRoute = new RouteRequest(Destination.emailDestination, RouteAction.acceptMeetingAction, null);
		this.meetingDeclineRoute = new RouteRequest(Destination.emailDestination, RouteAction.declineMeetingAction, null);
		this.meetingTentativeRoute = new RouteRequest(Destination.emailDestination, RouteAction.tentativeMeetingAction, null);
		this.deleteRoute = new RouteRequest(Destination.emailDestination, RouteAction.deleteEmailAction, null);
		// This is the meeting route that showIndex gives the inbox model as its preview screen.
		this.moveRoute = new RouteRequest(Destination.emailDestination, RouteAction.createMeetingAction, null);
		this.ownerRoute = new RouteRequest(Destination.galDestination, RouteAction.indexAction, null);
		this.sharedRoute = new RouteRequest(Destination.outboxDestination, RouteAction.indexAction, null);
		this.draftRoute = new RouteRequest(Destination.draftsDestination, RouteAction.indexAction, null);
		this.trashRoute = new RouteRequest(Destination.manageSubscriptionsDestination, RouteAction.indexAction, null);
		this.fetchRoute = new RouteRequest(Destination.emailDestination, RouteAction.nextMessageAction, null);
		this.fetchAllRoute = new RouteRequest(Destination.emailDestination, RouteAction.previousMessageAction, null);
		this.showRoute = new RouteRequest(Destination.emailDestination, RouteAction.changeFolderAction, null);
		this.hideRoute = new RouteRequest(Destination.emailDestination, RouteAction.moveToFolderAction, null);
	}

	/**
	 * A missing class becomes NoClassDefFoundError, an Error, so it passes through the
	 * catch(Exception) blocks of the callers.
	 */
	private static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
