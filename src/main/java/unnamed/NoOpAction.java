package unnamed;

/**
 * Only closes the reader's notice dialog.
 */
final class NoOpAction implements DialogListener {
    /**
     * The owner is accepted but not kept; the action needs only the dialog it is given.
     */
    NoOpAction(EmailReader owner) {
    }

    public void onDialogAction(BaseDialog dialog) {
        dialog.dismiss();
    }
}
