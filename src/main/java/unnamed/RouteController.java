/*
 * Drives a directory search flow across four screens: a search form, a progress screen, a results
 * list and a contact viewer. handleAction picks the next screen from the requested action and the
 * navigator's current model, and builds a fresh model whose route requests drive that screen's
 * buttons. One ContactLookup holds the shared request (query, page window, results, total count)
 * that search and paging change and that the results screen reads. The lookup reports back through
 * onComplete, which routes to the results action, or through onError, which queues a
 * SendMessageTask to reopen the search form.
 */
package unnamed;

public class RouteController
extends RouteController2
implements LookupCallback
{

    /* ---------------- private fields ---------------- */

  private ContactLookup screenModel;
  private boolean loading = false;
  private boolean loaded = false;
  /**
   * Rebuilt by onStart and onResume and cleared to null by onPause, so any screen built after a
   * pause gets null for these.
   */
  private RouteRequest backAction = null;
  private RouteRequest nextAction = null;
  private RouteRequest composeAction = null;
  private RouteRequest replyAction = null;
  
  /**
   * Screen classes are loaded by name on first use and cached in these static fields, so every
   * instance shares them; sendMessageClass is package-visible so SendMessageTask can use the same
   * cache.
   */
  private static Class progressScreenClass;
  private static Class resultsScreenClass;
  private static Class composeMessageClass;    
  static Class sendMessageClass;



    /* ---------------- Constructor ---------------- */

    public RouteController() {
        // Passing this as the callback lets the lookup report through onComplete and onError.
        screenModel = new ContactLookup(new ScreenState(), this);
    }

    /* ---------------- handleAction() implementation ---------------- */

    protected final void handleAction(RouteAction action, SettingsMap map) {
        // With no current model every action falls back to the search form, so the branches below
        // can rely on navigator.getModel() being non-null.
        if (action == RouteAction.indexAction || navigator.getModel() == null) {
        	navigateHome();
        } else if (action == RouteAction.searchAction) {
        	Object currentModel = navigator.getModel();
            if (currentModel instanceof SearchFormModel) {
            	SearchFormModel m = (SearchFormModel) currentModel;
            	
            	// Clears any earlier cancel so that it does not affect the new lookup.
            	screenModel.setCancelled(false);
            	String query = m.query;
            	if (query == null) {
            		throw new IllegalArgumentException();
            	}
            	screenModel.request.query = query;
            	screenModel.request.setStartIndex(0);
            	// The first page is the inclusive window 0..19, which is 20 results.
            	screenModel.request.setEndIndex(19);
            	screenModel.startLookup();
            	
            	SearchProgressModel model = new SearchProgressModel();
            	model.query = m.query;
            	// Back from the progress screen routes to cancelAction, which marks the lookup
            	// cancelled and returns to the form.
            	model.backScreen = new RouteRequest(Destination.galDestination, RouteAction.cancelAction, null);
            	navigator.setModel(model);   
            	viewFactory.showView(progressScreenClass == null ? (progressScreenClass = loadClass("unnamed.SearchProgressScreen")) : progressScreenClass, model);
            	
            } else {
            	navigateHome();
            }
        } else if (action == RouteAction.cancelAction) {
        	screenModel.setCancelled(true);
        	// Recursing with indexAction always reaches navigateHome.
        	handleAction(RouteAction.indexAction, null);
        } else if (action == RouteAction.resultsAction) {
            Object currentModel = navigator.getModel();
            if (currentModel instanceof SearchProgressModel ||
                currentModel instanceof SearchResultsModel ||
                currentModel instanceof ContactModel) {
                String query = "";

                if (currentModel instanceof SearchProgressModel) {
                    SearchProgressModel m = (SearchProgressModel) currentModel;
                    query = m.query;
                } else if (currentModel instanceof ContactModel) {
                    ContactModel c = (ContactModel) currentModel;
                    // A contact model carries the query in name (set from the results query when
                    // the contact was opened), so the results screen keeps the same query.
                    query = c.name;
                } else if (currentModel instanceof SearchResultsModel) {
                    SearchResultsModel m = (SearchResultsModel) currentModel; 
                    query = m.query;
                }

                SearchResultsModel model = new SearchResultsModel();
                model.query =  query;
                // Shows whatever results the shared request holds from the last lookup.
                model.results = screenModel.request.results;
                // more results exist beyond the current page
                if (screenModel.request.totalCount > screenModel.request.endIndex + 1) {
                    // backAction holds the moreResultsAction request, so next pages forward;
                    // nextAction below holds indexAction, so back goes to the search form.
                    model.nextScreen = backAction;
                }
                model.selectScreen =  new RouteRequest(Destination.galDestination, RouteAction.viewContactAction, null);
                model.backScreen =  nextAction;
    			navigator.setModel(model);
    			viewFactory.showView(resultsScreenClass == null ? (resultsScreenClass = loadClass("unnamed.SearchResultsScreen")) : resultsScreenClass, model);
            } else {
                navigateHome();
            }
        } else if (action == RouteAction.moreResultsAction) {
        	Object currentModel = navigator.getModel();
            if (currentModel instanceof SearchResultsModel) {
            	String query = ((SearchResultsModel) currentModel).query;
            	
            	screenModel.setCancelled(false);
            	// Moves both ends by 20 so the window size is kept: 0..19 becomes 20..39.
            	screenModel.request.setStartIndex(screenModel.request.startIndex + 20);
            	screenModel.request.setEndIndex(screenModel.request.endIndex + 20);
            	screenModel.startLookup();
            	
            	SearchProgressModel model = new SearchProgressModel();
            	model.query = query;
            	model.backScreen = new RouteRequest(Destination.galDestination, RouteAction.cancelAction, null);
            	navigator.setModel(model);   
            	viewFactory.showView(progressScreenClass == null ? (progressScreenClass = loadClass("unnamed.SearchProgressScreen")) : progressScreenClass, model);
            	
            } else {
            	navigateHome();
            }
        } else if (action == RouteAction.viewContactAction) {
            Object currentModel = navigator.getModel();
            if (currentModel instanceof SearchResultsModel) {
            	SearchResultsModel m = (SearchResultsModel) currentModel;
            	
            	AccountSettings c = m.contact;
                ContactModel model = new ContactModel();
                model.mode = 1;
                model.contact = c;
                model.name = m.query;
                model.hasDetails = false;
                model.backScreen = new RouteRequest(Destination.galDestination, RouteAction.resultsAction, null);
                SettingsMap map2 = new SettingsMap();
                // A compose route is set only when the email has a non-whitespace character;
                // otherwise detailsScreen stays unset.
                if (!StringUtil3.isWhitespaceOnly(c.email)) {
                    map2.putString("compose to address", c.email);
                    model.detailsScreen =  new RouteRequest(Destination.emailDestination, RouteAction.composeEmailAction, map2);
                }
                model.hasEmail = false;
                model.hasPhone = ServiceLocator.getSettingsStore().getConfig().isPrimaryCollectionEnabled();
    			// The navigator's model is not replaced here, so it stays the SearchResultsModel
    			// and the back resultsAction takes that branch.
    			viewFactory.showView(composeMessageClass == null ? (composeMessageClass = loadClass("unnamed.ContactViewer")) : composeMessageClass, model);
            } else {
            	navigateHome();
            }
        } else {
            // Any action not handled above fails fast with the action in the message.
            throw new IllegalStateException("RouteController: "+getClass().getName()+", RouteAction not known: "+action);
        }
    }

    private void navigateHome() {
		SearchFormModel model = new SearchFormModel();
        model.resultsScreen =  new RouteRequest(Destination.galDestination, RouteAction.searchAction, null);
        // The back target from the search form depends on the config flag: the email index when it
        // is on, the default index otherwise.
        if (ServiceLocator.getSettingsStore().getConfig().isPrimaryCollectionEnabled()) {
        	model.backScreen = replyAction;
        } else {
        	model.backScreen = composeAction;
        }
		navigator.setModel(model);
		viewFactory.showView(sendMessageClass == null ? (sendMessageClass = loadClass("unnamed.SearchFormScreen")) : sendMessageClass, model);
	}
    
    /* ---------------- lifecycle related code ---------------- */

    protected final void onStart() { initActions(); }
    protected final void onResume() { initActions(); }

	/**
	 * Builds new request objects on each start or resume, after onPause has cleared them.
	 */
	private void initActions() {
		 backAction = new RouteRequest(Destination.galDestination, RouteAction.moreResultsAction, null);
	     nextAction = new RouteRequest(Destination.galDestination, RouteAction.indexAction, null);
	     composeAction = new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null);
	     replyAction = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
	}

    protected final void onPause() {
    	backAction = null;
    	nextAction = null;
    	composeAction = null;
    	replyAction = null;
    }

    /**
     * Called by the lookup; the form is shown from a task handed to the host's callSerially rather
     * than directly.
     */
    public final void onError(String error) {
    	try {
			navigator.getHost().callSerially(new SendMessageTask(this, error));
		} catch (SerialCallException e) {
			// If the task cannot be queued the error is dropped and no screen changes.
			return;
		}
    }

    public final void onComplete() {
		// Success is routed through the navigator as a resultsAction, which ends up in
		// handleAction's results branch.
		navigator.handleRouteWithOptions(new RouteRequest(Destination.galDestination, RouteAction.resultsAction, null), true, false, "");
	}
    
    /**
     * Turns the checked ClassNotFoundException into an Error so the inline lazy loads need no try
     * blocks.
     */
    static Class loadClass(String name) {
    	try {
    		return Class.forName(name);
    	} catch (ClassNotFoundException exc) {
    		throw new NoClassDefFoundError(exc.getMessage());
    	}
    }

	/**
	 * Static accessors give SendMessageTask read access to the private route requests of a given
	 * instance.
	 */
	static RouteRequest getReplyAction(RouteController inst) {
		return inst.replyAction;
	}

	static RouteRequest getComposeAction(RouteController inst) {
		return inst.composeAction;
	}
}
