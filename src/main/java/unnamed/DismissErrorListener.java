/*
 * Dialog action that clears the status view's error, closes the dialog, then routes to the options
 * destination with the credentials action.
 */
package unnamed;

final class DismissErrorListener implements DialogListener {
    private final ErrorDisplayTask task;

    DismissErrorListener(final ErrorDisplayTask task) {
        this.task = task;
    }

    public final void onDialogAction(final BaseDialog dialog) {
        StatusView.getModel(ErrorDisplayTask.getView(task)).error = null;
        dialog.dismiss();
        StatusView.getController(ErrorDisplayTask.getView(task)).handleRoute(new RouteRequest(
                Destination.optionsDestination, RouteAction.credentialsAction, null));
    }
}
