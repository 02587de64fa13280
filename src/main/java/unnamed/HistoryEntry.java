package unnamed;

/**
 * A page left by the markup view: its url, selected item and scroll offset.
 */
public final class HistoryEntry
{
    public final String url;
    public final int selectedIndex;
    public final int scrollOffset;

    /**
     * Snapshot of a left page; all three values are fixed once built.
     */
    public HistoryEntry(String url, int selectedIndex, int scrollOffset)
    {
        this.url = url;
        this.selectedIndex = selectedIndex;
        this.scrollOffset = scrollOffset;
    }
}
