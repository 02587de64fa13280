/*
 * Handles the outbox destination's route actions. The index action builds an InboxModel2 wired
 * with routes back into this controller and shows it. The delete and send actions pass the
 * DraftMessage from args to MailManager (storeDraft or sendDraft) and then route back to the
 * outbox index. The open action builds an EmailItem2 reader for a draft. onStart must run before
 * the index or open actions, because they hand the route fields it creates to the models.
 */
package unnamed;

import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.marja.client.models.Config;

public class DraftsRouteController extends RouteController2 {
   /**
    * Route to this controller's deleteEmailAction; the inbox model gets it as draftEvent and the
    * draft reader gets it as its back command.
    */
   private RouteRequest cancelDraftRoute;
   /**
    * Route to openEmailAction, given to the inbox model as openEvent.
    */
   private RouteRequest openDraftRoute;
   /**
    * Route to the email destination's index; the inbox model gets it as folderEvent.
    */
   private RouteRequest folderRoute;
   /**
    * Route to sendEmailAction, given to the inbox model as composeEvent.
    */
   private RouteRequest cancelSendRoute;
   /**
    * View classes are resolved by name on first use and cached statically, so every instance
    * shares one lookup.
    */
   private static Class draftViewClass;
   private static Class folderViewClass;

   protected final void handleAction(RouteAction action, SettingsMap args) {
      Message message;
      if (action == RouteAction.indexAction) {
         InboxModel2 model;
         (model = new InboxModel2(MailManager.getInstance())).openEvent = this.openDraftRoute;
         model.draftEvent = this.cancelDraftRoute;
         model.composeEvent = this.cancelSendRoute;
         Object folder = args.getObject("folder", (Object)null);
         // Only a non-null folder is written into folderRoute's args; otherwise the route is
         // handed over as it is.
         if (folder != null) {
            this.folderRoute.getArgs().putObject("folder", folder);
         }

         model.folderEvent = this.folderRoute;
         // Prepared before the view, as the drafts list is, so sent and failed mail reset the list.
         model.onShow();
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = folderViewClass;
         if (viewClass == null) {
            viewClass = folderViewClass = classForName("unnamed.InboxView");
         }
      
         factory.showView(viewClass, model);
      } else if (action == RouteAction.deleteEmailAction) {
         // A missing message raises IllegalStateException; a message that is not a DraftMessage
         // raises IllegalArgumentException.
         message = (Message)args.getObject("message", (Object)null);
         if (message == null) {
            throw new IllegalStateException("Unable to get message from args");
         } else if (!(message instanceof DraftMessage)) {
            throw new IllegalArgumentException("DraftMessage is required to cancel email");
         } else {
            MailManager.getInstance().storeDraft((DraftMessage)message);
            // Returns through a fresh outbox index route with no args, so the inbox model is
            // rebuilt without a folder.
            this.navigator.handleRoute(new RouteRequest(Destination.outboxDestination, RouteAction.indexAction, (SettingsMap)null));
         }
      } else if (action == RouteAction.sendEmailAction) {
         message = (Message)args.getObject("message", (Object)null);
         if (message == null) {
            throw new IllegalStateException("Unable to get message from args");
         } else if (!(message instanceof DraftMessage)) {
            throw new IllegalArgumentException("DraftMessage is required to cancel email");
         } else {
            // Same checks as the delete branch; only the MailManager call differs.
            MailManager.getInstance().sendDraft((DraftMessage)message);
            this.navigator.handleRoute(new RouteRequest(Destination.outboxDestination, RouteAction.indexAction, (SettingsMap)null));
         }
      } else if (action == RouteAction.openEmailAction) {
         message = (Message)args.getObject("message", (Object)null);
         if (message == null) {
            throw new IllegalStateException("Unable to get message from args");
         } else if (!(message instanceof DraftMessage)) {
            throw new IllegalArgumentException("DraftMessage is required to open email");
         } else {
            EmailItem2 item;
            (item = new EmailItem2()).setMarkRead(true);
            item.setFullEmail((DraftMessage)message);
            // Leaving the reader through its back command runs deleteEmailAction.
            RouteRequest backRoute = this.cancelDraftRoute;
            item.setBackCommand(backRoute);
            Config config = ServiceLocator.getSettingsStore().getConfig();
            config.isHtmlEmail();
            // Date and time formats are copied from the settings config when the draft is opened.
            item.dateFormat = config.getDateFormat();
            item.timeFormat = config.getTimeFormat();
            RouteRequest indexRoute = new RouteRequest(Destination.outboxDestination, RouteAction.indexAction, (SettingsMap)null);
            item.setIndexRoute(indexRoute);
            // An absent folder gives null; a value of another type fails the cast with
            // ClassCastException.
            Folder folder = (Folder)args.getObject("folder", (Object)null);
            item.setFolder(folder);
            this.navigator.setModel(item);
            Presenter factory = this.viewFactory;
            Class viewClass = draftViewClass;
            if (viewClass == null) {
               viewClass = draftViewClass = classForName("unnamed.EmailReader");
            }
         
            factory.showView(viewClass, item);
         }
      } else {
         // Every action not tested above is rejected, so this controller accepts exactly four
         // actions.
         throw new IllegalStateException("Unknown route action: " + action);
      }
   }

   /**
    * Does nothing, so the routes built in onStart are kept across a resume.
    */
   protected final void onResume() {
   }

   protected final void onStart() {
      // Three routes target this controller's outbox destination and one targets the email index;
      // all start with null args.
      this.cancelDraftRoute = new RouteRequest(Destination.outboxDestination, RouteAction.deleteEmailAction, (SettingsMap)null);
      this.openDraftRoute = new RouteRequest(Destination.outboxDestination, RouteAction.openEmailAction, (SettingsMap)null);
      this.cancelSendRoute = new RouteRequest(Destination.outboxDestination, RouteAction.sendEmailAction, (SettingsMap)null);
      this.folderRoute = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, (SettingsMap)null);
   }

   // Resolves a view class by name, failing as a missing class definition.
   private static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // Converting to an Error frees handleAction from checked exceptions while carrying over
         // the original message.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
