/*
 * Reopens the search form after a failed lookup, with the error text passed in as the form model's
 * name. It builds the same form model as RouteController.navigateHome and shares its cached screen
 * class.
 */
package unnamed;

final class SendMessageTask implements Runnable {

	final private RouteController controller;
	final private String address;
	
	SendMessageTask(RouteController controller, String address) {
		this.controller = controller;
		this.address = address;
	}
	
	public final void run() {
		SearchFormModel model = new SearchFormModel();
        model.resultsScreen =  new RouteRequest(Destination.galDestination, RouteAction.searchAction, null);
        // Same back-target choice as navigateHome; the targets may be null after onPause.
        if (ServiceLocator.getSettingsStore().getConfig().isPrimaryCollectionEnabled()) {
        	model.backScreen = RouteController.getReplyAction(controller);
        } else {
        	model.backScreen = RouteController.getComposeAction(controller);
        }
        // The address field holds the error string passed from onError.
        model.name = address;
		controller.navigator.setModel(model);
		controller.viewFactory.showView(RouteController.sendMessageClass == null ? (RouteController.sendMessageClass = RouteController.loadClass("unnamed.SearchFormScreen")) : RouteController.sendMessageClass, model);
	}
}
