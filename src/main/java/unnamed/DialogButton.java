/*
 * A button in an AlertDialog's bar that owns one command labelled like the button. Selecting it by
 * key or by that command calls the button's listener with the owning dialog, or cancels the dialog
 * when no listener was given. destroy removes the command and unhooks the listener.
 */
package unnamed;

final class DialogButton extends TextItem implements CommandTarget {
    private final AlertDialog owner;
    private byte buttonType;
    private Command4 textItem;
    private DialogListener listener;

    public DialogButton(AlertDialog owner, byte button, String label, DialogListener dialogListener, PropertyMap format) {
        super("", label, 2, format);
        this.owner = owner;
        this.buttonType = button;
        this.listener = dialogListener;
        this.textItem = new Command4(label, 8, 0);
        setDefaultCommand(this.textItem);
        setCommandListener(this);
    }

    protected final boolean handleSelect(int state, int keyCode) {
        // Only key code 8 or state 10 is handled here; any other input falls through to the base
        // item.
        if (keyCode == 8 || state == 10) {
            if (this.listener != null) {
                this.listener.onDialogAction(this.owner);
                return true;
            }
            this.owner.cancel();
            return true;
        }
        return super.handleSelect(state, keyCode);
    }

    public final void onCommand(Command4 cmd, BaseItem item) {
        // Acts only when the command label equals the button's text, so commands coming from other
        // items are ignored.
        if ((item instanceof DialogButton) && ((DialogButton) item).getText().equals(cmd.getLabel())) {
            DialogButton button = (DialogButton) item;
            if (button.listener != null) {
                button.listener.onDialogAction(button.owner);
            } else {
                button.owner.cancel();
            }
        }
    }

    public final void destroy() {
        if (this.textItem != null) {
            removeCommand(this.textItem);
            setCommandListener((CommandTarget) null);
        }
    }
}
