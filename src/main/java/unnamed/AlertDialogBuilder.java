/*
 * Wraps one AlertDialog, created in the constructor, and forwards each call to it while returning
 * itself so calls can be chained. show displays the dialog and returns it, so the caller can
 * dismiss or destroy it later.
 */
package unnamed;

public final class AlertDialogBuilder {
    private AlertDialog dialog;

    public AlertDialogBuilder(String title) {
        this.dialog = new AlertDialog(title);
    }

    public final AlertDialogBuilder setMessage(String message) {
        this.dialog.setMessage(message);
        return this;
    }

    /**
     * Positive, negative and neutral buttons map to types 1, 2 and 3, which AlertDialog places in
     * columns 0, 1 and 2.
     */
    public final AlertDialogBuilder addPositiveButton(String label, DialogListener listener) {
        this.dialog.addButton((byte) 1, label, listener);
        return this;
    }

    public final AlertDialogBuilder addNegativeButton(String label, DialogListener listener) {
        this.dialog.addButton((byte) 2, label, listener);
        return this;
    }

    public final AlertDialogBuilder addNeutralButton(String label, DialogListener listener) {
        this.dialog.addButton((byte) 3, label, listener);
        return this;
    }

    public final AlertDialogBuilder addInputField(String label, String defaultVal, int maxSize, int flags) {
        this.dialog.setInput(label, defaultVal, 4, 2);
        return this;
    }

    public final AlertDialog show() {
        this.dialog.show2();
        return this.dialog;
    }
}
