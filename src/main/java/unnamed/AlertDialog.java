/*
 * Builds a titled dialog from three stacked items: a header, a content group that holds an
 * optional message and input field, and a one-row, three-column button bar. setMessage and
 * setInput create their item on first use and update it on later calls. addButton places each
 * button in a fixed column chosen by its type, and destroy detaches the buttons' commands.
 */
package unnamed;

public class AlertDialog extends BaseDialog {
    /**
     * Holds the message at index 0 with the input field after it, so the message sits above the
     * input whichever is set first.
     */
    protected LabeledGroup contentPanel;
    private TextItem messageLabel;
    private TextEditor inputField;
    private GridPanel buttonBar;

    public AlertDialog(String title) {
        super("", Theme.DIALOG);
        TextItem header = new TextItem(null, title, Theme.DIALOG_TITLE);
        addItemWithCommand(header, null);
        this.contentPanel = new LabeledGroup(null, Theme.DIALOG_CONTENT);
        addItem(this.contentPanel);
        this.buttonBar = new GridPanel(1, 3, Theme.DIALOG_BUTTON_BAR);
        this.buttonBar.setSpacing(10);
        addItem(this.buttonBar);
    }

    public final void setMessage(String message) {
        // The first call inserts the label at index 0; later calls only replace its text.
        if (this.messageLabel == null) {
            this.messageLabel = new TextItem(null, message);
            this.contentPanel.insertItem(0, this.messageLabel);
        } else {
            this.messageLabel.setText(message);
        }
    }

    public final void addButton(byte type, String label, DialogListener listener) {
        if (this.buttonBar == null) {
            throw new IllegalStateException("Subclass of AlertDialog does not support buttons");
        }
        DialogButton button = new DialogButton(this, type, label, listener, Theme.DIALOG_BUTTON);
        int index;
        // Type 1 goes to column 0, type 2 to column 1 and type 3 to column 2, so a second button
        // of the same type targets the same cell.
        switch (type) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            default:
                throw new IllegalArgumentException(new StringBuffer("Unkown button for dialog: ").append(type).toString());
        }
        this.buttonBar.setItem(0, index, (Object) button);
    }

    public final void setInput(String label, String defaultValue, int maxSize, int flags) {
        // The field is built only once, so maxSize and flags from later calls are not applied.
        if (this.inputField == null) {
            this.inputField = new TextEditor(label, defaultValue, maxSize, flags, Theme.DIALOG_INPUT);
            this.contentPanel.addItem(this.inputField);
        }
        this.inputField.setLabel(label);
        this.inputField.setString(defaultValue);
    }

    public final String getInputText() {
        return this.inputField != null ? this.inputField.getString() : null;
    }

    public final void destroy() {
        if (this.buttonBar != null) {
            BaseItem[] buttons = this.buttonBar.getChildArray();
            for (int i = 0; i < buttons.length; i++) {
                ((DialogButton) buttons[i]).destroy();
            }
        }
    }
}
