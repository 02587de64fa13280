/*
 * Callback a dialog button invokes with its owning dialog when chosen.
 */
package unnamed;

public interface DialogListener {
    void onDialogAction(BaseDialog baseDialog);
}
