/*
 * Enables the cookie connector, saves a config that ignores SSL trust, clears the owner's error,
 * dismisses the dialog, then retries sign-in.
 */
package unnamed;

final class CloseAndResetAction implements DialogListener {

    private final CredentialsView2 owner;
    
    CloseAndResetAction(CredentialsView2 owner) {
        this.owner = owner;
    }
    
    public final void onDialogAction(BaseDialog dialog) {
        CredentialsView2.modelOf(owner);
        CookieHttpConnector.getInstance().setEnabled(true);
        // The next secured connection keeps the server's certificate as the accepted one.
        StreamPair.trustedCertificate.setKey("0");
        MutableConfig config;
        
        config = ServiceLocator.getSettingsStore().getMutableConfig();
        config.setIgnoreSslTrust(true);
        // Changes to the config take effect only once they are saved back.
        ServiceLocator.getSettingsStore().saveConfig(config);
        CredentialsView2.modelOf(owner).clearError();
        dialog.dismiss();
        // Sign-in starts only after the settings are saved and the dialog is dismissed.
        CredentialsView2.signInFrom(owner);
    }
    
}
