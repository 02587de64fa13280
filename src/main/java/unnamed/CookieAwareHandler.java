package unnamed;

/**
 * A protocol handler that sends and keeps cookies.
 */
public interface CookieAwareHandler extends ProtocolHandler
{
    /**
     * Gives the handler the jar it sends cookies from and stores received ones in.
     */
    void setCookieJar(CookieJar jar);
}
