package unnamed;

/**
 * The filter of an unfiltered list: accepts every item.
 */
public final class EmptyItemFilter implements ItemFilter {
    /**
     * Accepts null too; no item is ever filtered out.
     */
    public final boolean accepts(Object item) {
        return true;
    }
}
