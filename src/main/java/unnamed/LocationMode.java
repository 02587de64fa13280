/*
 * Fixed set of three location modes, each wrapping an int. Callers compare getMode() with the int
 * returned by Settings.getLocationMode() rather than comparing instances.
 */
package unnamed;

public final class LocationMode {
    public static final LocationMode OFF = new LocationMode(0);
    public static final LocationMode PASSIVE = new LocationMode(1);
    public static final LocationMode ACTIVE = new LocationMode(2);

    private int mode;

    private LocationMode(final int mode) {
        this.mode = mode;
    }
    public final int getMode() {
        return mode;
    }
}
