package unnamed;

/**
 * Holds the time of the last user input on the canvas.
 */
public final class ActivityTimer
{
    private long time;

    public final void setTime(long time)
    {
        this.time = time;
    }
}
