/*
 * Dialog action that clears the error on the model of the task's status view, then dismisses the
 * dialog.
 */
package unnamed;

final class AcknowledgeErrorListener implements DialogListener {
    private final ErrorDisplayTask task;

    AcknowledgeErrorListener(final ErrorDisplayTask task) {
        this.task = task;
    }

    public final void onDialogAction(final BaseDialog dialog) {
        StatusViewModel model = StatusView.getModel(ErrorDisplayTask.getView(task));
        model.error = null;
        dialog.dismiss();
    }
}
