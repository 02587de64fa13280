package unnamed;

/**
 * Context object holding state
 */
public final class ContextHolder {
    /**
     * Stays null until a caller assigns it.
     */
    public ContextParameters holderParams = null;

    public ContextHolder() {
    }
}
