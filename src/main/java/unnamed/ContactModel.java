/*
 * Shared state for the contact screen: the contact shown, routes back and to details, flags that
 * decide which commands ContactViewer offers, the display mode and the save progress. setSaveState
 * stores the state before notifying listeners under NOTIFY_SAVECONTACT, so they read the new
 * value.
 */
package unnamed;

public final class ContactModel extends ScreenBase
{
    public static final String NOTIFY_SAVECONTACT = "SaveContactState";

    /**
     * Save progress values; ContactViewer picks its message from these.
     */
    public static final int SAVE_IDLE = 0;
    public static final int SAVE_INPROGRESS = 1;
    public static final int SAVE_OK = 2;
    public static final int SAVE_CLASH = 3;
    public static final int SAVE_ERROR = 4;

    public RouteRequest backScreen;
    public RouteRequest detailsScreen;
    public String name;
    public AccountSettings contact;

    public boolean hasDetails;
    public boolean hasEmail;
    public boolean hasPhone;
    
    public static final int MODE_NORMAL = 1;
    public static final int MODE_EDIT = 2;
    
    public int mode = MODE_NORMAL;
    
    int saveState = SAVE_IDLE;
    
    void setSaveState(int state)
    {
        saveState = state;
        notifyListeners(NOTIFY_SAVECONTACT);
    }
    
    public final void onHide()
    {
    }
    
    public final void onShow()
    {
    }
}
