package unnamed;

/**
 * This class contains information about the context of a request.
 */
public final class RequestContext {

    /**
     * The operation handling this request.
     */
    public AsyncOperation handler;
}
