package unnamed;

/** Parameters kept by a ContextHolder. */
public interface ContextParameters {
}
