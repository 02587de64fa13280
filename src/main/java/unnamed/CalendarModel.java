package unnamed;

/**
 * The create-meeting screen's model: the route it returns by and the address lookup for invitees.
 */
public final class CalendarModel extends ScreenBase {
    public RouteRequest view;
    public ContactAddressLookup addressBook;

    /**
     * Nothing to do when the screen hides or shows.
     */
    public final void onHide() {
    }

    public final void onShow() {
    }
}
