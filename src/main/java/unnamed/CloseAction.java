/*
 * Dialog listener that, on the dialog action, clears the owning view's model error and then
 * dismisses the dialog.
 */
package unnamed;

final class CloseAction implements DialogListener {

    private final CredentialsView2 owner;
    
    CloseAction(CredentialsView2 owner) {
        this.owner = owner;
    }
    
    public final void onDialogAction(BaseDialog dialog) {
        CredentialsView2.modelOf(owner).clearError();
        dialog.dismiss();
    }
    
}
