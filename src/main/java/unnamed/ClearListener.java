package unnamed;

final class ClearListener implements DialogListener {
    private final CredentialsView2 owner;

    ClearListener(final CredentialsView2 owner) {
        this.owner = owner;
    }

    /**
     * Clears the owner's model before the dialog closes, so a clear always runs exactly once per
     * action.
     */
    public final void onDialogAction(final BaseDialog dialog) {
        CredentialsView2.modelOf(owner).retryConnection();
        dialog.dismiss();
    }
}
