/*
 * Runnable that the status view queues on its host when its model holds an error; it shows one
 * alert for that error and does nothing if the error has been cleared by then. A large change set
 * gets a confirm or cancel dialog whose confirm button is given addCount as its choice. A
 * GenericSyncException gets a dialog that clears the error and routes to credentials, and any
 * other error gets one that only clears it.
 */
package unnamed;

final class ErrorDisplayTask implements Runnable {
    private final StatusView view;

    ErrorDisplayTask(final StatusView view) {
        this.view = view;
    }

    public final void run() {
        final StatusViewModel model = StatusView.getModel(view);
        final Throwable e = model.error;
        if (e == null) {
            return;
        }
        if (e instanceof LargeChangeSetException) {
            // addCount feeds the middle message argument through stateText and also becomes the
            // ConfigChoiceListener choice, so 0, 1 or 2 select a settings flag.
            final int state = ((LargeChangeSetException) e).addCount;
            final AlertDialogBuilder builder = new AlertDialogBuilder(Translations.getString(752));
            builder.setMessage(Translations.getWithArgs(13,
                    new String[]{String.valueOf(((LargeChangeSetException) e).deleteCount),
                            StatusView.stateText(view, state),
                            String.valueOf(((LargeChangeSetException) e).changeCount)}));
            builder.addPositiveButton(Translations.getString(392), new ConfigChoiceListener(this, state));
            // Without a listener, cancelling leaves model.error as it was.
            builder.addNegativeButton(Translations.getString(366), null);
            builder.show();
        } else if (e instanceof GenericSyncException) {
            final AlertDialogBuilder builder2 = new AlertDialogBuilder(Translations.getString(739));
            builder2.setMessage(StatusView.getModel(view).error.getMessage());
            builder2.addPositiveButton(Translations.getString(367), new DismissErrorListener(this));
            builder2.show();
        } else {
            final AlertDialogBuilder builder2 = new AlertDialogBuilder(Translations.getString(739));
            builder2.setMessage(StatusView.getModel(view).error.getMessage());
            builder2.addPositiveButton(Translations.getString(367), new AcknowledgeErrorListener(this));
            builder2.show();
        }
    }

    static StatusView getView(final ErrorDisplayTask errorDisplayTask) {
        return errorDisplayTask.view;
    }
}
