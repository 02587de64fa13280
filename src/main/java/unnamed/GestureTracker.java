package unnamed;

/**
 * Tracks the coordinates and time of the start of a pen gesture and
 * classifies the end position against thresholds relative to the screen size.
 */
public final class GestureTracker
{

    /**
     * Initial X coordinate.
     */
    public int startX;

    /**
     * Initial Y coordinate.
     */
    public int startY;

    /**
     * When the gesture started
     */
    public long startTime;

    /**
     * The screen sizes.
     */
    private Dimensions screenSize;

    /**
     * Constructor.
     * @param screenSize the screen dimensions for swipe calculations.
     */
    public GestureTracker(final Dimensions screenSize)
    {
        this.screenSize = screenSize;
    }

    /**
     * Classifies the gesture ending at the given coordinates.
     * @param curX x-coordinate (for a pen up event)
     * @param curY y-coordinate (for a pen up event)
     * @return always false
     */
    public final boolean isSwipe(final int curX, final int curY)
    {
        // With no screen size both dimensions are zero, so any vertical movement fails the 25%
        // check.
        final int verticalSwipe = Math.abs(curY - startY);
        final long elapsedTime = System.currentTimeMillis() - startTime;
        final double width = (screenSize == null) ? 0 : screenSize.getWidth();
        final double height = (screenSize == null) ? 0 : screenSize.getHeight();

        // too much vertical movement
        if (verticalSwipe >= (int)Math.floor(height * 0.25))
        {
            return false;
        }

        final int horizontalSwipe = curX - startX;

        // not enough horizontal movement for a swipe
        if (Math.abs(horizontalSwipe) <= (int)Math.floor(width * 0.4))
        {
            if (elapsedTime > 750L)
            {
                return false;
            }
            // barely moved at all
            if (Math.abs(horizontalSwipe) < (int)Math.floor(width * 0.1)
                && Math.abs(verticalSwipe) < (int)Math.floor(height * 0.1))
            {
                return false;
            }
            // Every path returns false, whatever the direction or timing.
            return false;
        }

        // leftwards
        if (horizontalSwipe < 0)
        {
            return false;
        }

        // rightwards
        return false;
    }

}
