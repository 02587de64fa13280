package unnamed;

/**
 * A data class to carry the result of an optionally failed operation.
 */
public final class ErrorResult {
    /**
     * Either field may be null; nothing here requires one to be set.
     */
    public Throwable error;
    public String message;
}
