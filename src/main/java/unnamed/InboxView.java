/*
 * Inbox screen on top of AbstractMessageView that takes only InboxModel2 models and adds a compose
 * command to each row, routed through the model's composeEvent. setValue gives the model an
 * AllMessagesList when it has none, runs the base binding and then resets the list. Open also
 * passes on the folder argument taken from folderEvent.
 */
package unnamed;

import com.melreno.mail.DraftMessage;

public class InboxView extends AbstractMessageView {
  private Command4 composeButton;
    public InboxView() {
        super(Translations.getString(769));
        this.composeButton = new Command4(Translations.getString(370), 8, 120);
        // The flag is static, so building this view changes matching for every
        // SubstringMessageFilter.
        SubstringMessageFilter.useSubjectOnly = false;
    }

    protected final void bindModel(Object obj) {
        // Null keeps the model already bound; a model of another type throws, and so does having
        // no model at all.
        if (obj != null) {
            if (obj instanceof InboxModel2) {
                this.model = (InboxModel2) obj;
            } else {
                throw new IllegalArgumentException("model is of invalid type for EmailInboxView");
            }
        }
        if (this.model == null) {
            throw new IllegalArgumentException("There is no model for EmailInboxView");
        }
    }

    public final void setValue(Object obj) {
        // The argument is cast before bindModel runs, so it must be a non-null InboxModel2.
        if (((InboxModel2) obj).getMessageList() == null) {
            ((InboxModel2) obj).setMessageList(new AllMessagesList(MailManager.getInstance()));
        }
        super.setValue(obj);
        // Resets the list after the base binding so it shows the newly bound source.
        this.list.onReset();
    }

    /**
     * The row's message is cast to DraftMessage. Open also carries the folder argument from
     * folderEvent when it has one, and the shared route requests are overwritten on each call.
     */
    public final void onCommand(Command4 comm, BaseItem src) {
        DraftMessage msg = null;
        if (src instanceof ImageRowRenderer) {
            msg = (DraftMessage) ((ImageRowRenderer) src).getMessage();
        }
        if (comm == this.openCommand) {
            // The folder argument is copied only when folderEvent has one, so an earlier value
            // stays in openEvent otherwise.
            Object nxtfld = this.model.folderEvent.args.getObject("folder", null);
            RouteRequest openRoute = this.model.openEvent;
            if (nxtfld != null)
                openRoute.args.putObject("folder", nxtfld);
            openRoute.args.putObject("message", msg);
            this.app.handleRoute(openRoute);
        } else if (comm == this.composeButton) {
            ((InboxModel2) this.model).composeEvent.args.putObject("message", msg);
            this.app.handleRoute(((InboxModel2) this.model).composeEvent);
        } else {
            // The draft command and anything else fall through to the base handler.
            super.onCommand(comm, src);
        }
    }

    public final void onItemAdded(Object grp, BaseItem itm) {
        // Base commands come first, then compose is added to message rows.
        super.onItemAdded(grp, itm);
        if (itm instanceof ImageRowRenderer) {
            ((ImageRowRenderer) itm).addCommand(this.composeButton);
        }
    }

    public final void onItemDeleted(BaseItem itm) {
        super.onItemDeleted(itm);
        ((ImageRowRenderer) itm).removeCommand(this.composeButton);
    }
}
