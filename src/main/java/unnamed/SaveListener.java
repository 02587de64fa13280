/*
 * Saves the security settings and routes the view's controller to the model's result screen. The
 * dialog is dismissed only after that.
 */
package unnamed;

final class SaveListener implements DialogListener {
    private final SecurityOptionsView controller;
    
    SaveListener(SecurityOptionsView view) {
        this.controller = view;
    }

    
    public final void onDialogAction(BaseDialog d) {
        this.controller.saveSettings();
        SecurityOptionsView.getController(this.controller).handleRoute(SecurityOptionsView.getModel(this.controller).resultScreen);
        d.dismiss();
    }
}
