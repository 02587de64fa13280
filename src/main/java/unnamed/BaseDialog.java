/*
 * Base for dialogs that act as their own command listener. Commands reach dispatchCommand, which
 * passes them on to an outer listener set through setListener. Showing and dismissing go through
 * the host presenter captured at construction.
 */
package unnamed;

public abstract class BaseDialog extends ItemList2 implements ActionHandler {
    private Presenter viewFactory = ApplicationController.getInstance().getHost();
    private ActionHandler parentListener;
    protected Refresher cancelHandler;

    public BaseDialog(String title, PropertyMap format) {
        super(title, format);
        super.setListener(this);
    }

    public final void setListener(ActionHandler listener) {
        // Passing the dialog itself is ignored, so parentListener never points back at the dialog
        // and dispatch cannot loop.
        if (listener != this) {
            this.parentListener = listener;
            super.setListener(this);
        }
    }

    public final void setCancelHandler(Refresher handler) {
        this.cancelHandler = handler;
    }

    public final void show2() {
        this.viewFactory.showDialog(this);
    }

    public final void cancel() {
        // The cancel hook runs before the dialog is dismissed.
        if (this.cancelHandler != null) {
            this.cancelHandler.refresh();
        }
        dismiss();
    }

    public final void dismiss() {
        this.viewFactory.dismissDialog();
    }

    public final void dispatchCommand(Command4 cmd, ContentListener event) {
        // A null command cancels the dialog
        if (cmd == null) {
            cancel();
        } else if (this.parentListener != null) {
            this.parentListener.dispatchCommand(cmd, event);
        }
    }

    public abstract void destroy();
}
