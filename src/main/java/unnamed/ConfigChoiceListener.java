/*
 * Dialog action that turns the stored choice into one flag on an account built from the current
 * config, applies that account to the sync service and starts a full sync. Choices 0, 1 and 2 set
 * notify, verifySsl and autoDiscover; any other value only clears the error and closes the dialog.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

final class ConfigChoiceListener implements DialogListener {
    private final int choice;
    private final ErrorDisplayTask task;

    ConfigChoiceListener(final ErrorDisplayTask task, final int choice) {
        this.task = task;
        this.choice = choice;
    }

    public final void onDialogAction(final BaseDialog dialog) {
        StatusViewModel model = StatusView.getModel(ErrorDisplayTask.getView(task));
        int option = choice;
        final Config config = ServiceLocator.getSettingsStore().getConfig();
        final SyncAccount2 settings = ApplicationController.getInstance()
                .buildAppSettings(config);
        // The choice is the addCount that ErrorDisplayTask passes in. For example, 1 sets
        // verifySsl and 3 takes the default branch without syncing.
        switch (option) {
            case 0:
                settings.notify = true;
                break;
            case 1:
                settings.verifySsl = true;
                break;
            case 2:
                settings.autoDiscover = true;
                break;
            default:
                model = StatusView.getModel(ErrorDisplayTask.getView(task));
                model.error = null;
                dialog.dismiss();
                return;
        }
        // Settings are applied before the sync is queued, and the error is cleared only after both
        // calls return.
        model.syncService.setAccount(settings);
        model.syncService.syncAll();
        model.error = null;
        model = StatusView.getModel(ErrorDisplayTask.getView(task));
        model.error = null;
        dialog.dismiss();
    }
}
