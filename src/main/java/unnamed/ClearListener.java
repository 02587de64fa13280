package unnamed;

final class ClearListener implements DialogListener {
    private final CredentialsView2 owner;

    ClearListener(final CredentialsView2 owner) {
        this.owner = owner;
    }

    /**
     * Retries the owner's connection before the dialog closes, so a retry always runs exactly once per
     * action.
     */
    public final void onDialogAction(final BaseDialog dialog) {
        CredentialsView2.modelOf(owner).retryConnection();
        dialog.dismiss();
    }
}
