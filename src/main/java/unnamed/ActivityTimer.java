package unnamed;

/**
 * Told the time of the last user input on the canvas; nothing reads it back.
 */
public final class ActivityTimer
{
    /**
     * The time is dropped; calling this has no effect.
     */
    public final void setTime(long time)
    {
    }
}
