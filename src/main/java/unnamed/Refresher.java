/*
 * Calls notifyObservers on the model that CredentialsView2.modelOf returns for the held view.
 */
package unnamed;

public class Refresher {

    public final CredentialsView2 controller;

    public void refresh() {
        CredentialsView2.modelOf(this.controller).notifyObservers();
    }

    public Refresher(CredentialsView2 controller) {
        this.controller = controller;
    }
}
