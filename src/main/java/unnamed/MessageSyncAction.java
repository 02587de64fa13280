package unnamed;

/**
 * Confirms the reader's delete: follows the model's confirm route with the message and its folder.
 */
final class MessageSyncAction implements DialogListener {
    private final EmailReader owner;

    MessageSyncAction(EmailReader owner) {
        this.owner = owner;
    }

    public void onDialogAction(BaseDialog dialog) {
        // Dismissed first so the confirm route runs with the dialog already gone.
        dialog.dismiss();
        EmailReader.runConfirmAction(this.owner);
    }
}
