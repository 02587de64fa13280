package unnamed;

import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;

/**
 * Screen holding a draft message and its context.
 */
public final class DraftMessageItem extends ScreenBase
{
    /** The message associated with this screen. */
    public DraftMessage draftMessage;

    public ContactAddressLookup owner;
    
    public Folder folder;
    public int index;

    /**
     * Only value is set, through setKeyValue; keyItem is never set here.
     */
    public RouteRequest keyItem, value;

    public final DraftMessage getDraftMessage()
    {
        return draftMessage;
    }
    
    public final void onHide() {}

    public final void onShow() {}

	public final void setKeyValue(RouteRequest kbd) {
        value = kbd;		
	}
}
