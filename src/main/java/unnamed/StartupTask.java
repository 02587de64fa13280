/*
 * Startup operation that posts a translated status string to its listeners, then asks the
 * application controller to schedule a sync.
 */
package unnamed;

public final class StartupTask extends AsyncOperation
{
    @Override
    protected final void run() {
        this.notifyListeners(Translations.getString(564));
        ApplicationController.getInstance().scheduleSync();
    }
    
    public final Object getResult() throws ServiceException2, WrappedException2, PoolException {
        this.throwIfFailed();
        return null;
    }
}
