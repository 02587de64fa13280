package unnamed;

/**
 * Decides which items a list shows.
 */
public interface ItemFilter {
    /**
     * True keeps the item in the list; false hides it.
     */
    public boolean accepts(Object item);
}
