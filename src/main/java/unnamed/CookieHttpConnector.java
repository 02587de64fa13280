package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * wraps the socket connector adding support for cookies
 */
public final class CookieHttpConnector
{
    /** the singleton instance */
    private static CookieHttpConnector instance = null;

    /** the connection suffixes appended to URLs */
    private Vector suffixes = new Vector();

    /** flag indicating whether the connector is enabled */
    private boolean enabled = false;

    /** the stored cookies, also used as the lock for cookie access */
    private ItemList cookieLock = new ItemList();

    /** the socket services used to communicate with the server */
    private ConnectionPool connector;

    //--------------------------------------------------------------------------
    // LIFECYCLE MANAGEMENT
    //--------------------------------------------------------------------------

    public static synchronized CookieHttpConnector getInstance()
    {
        if(instance == null)
        {
            instance = new CookieHttpConnector();
        }

        return instance;
    }

    /**
     * internal constructor
     */
    private CookieHttpConnector()
    {
        this.reset();
    }

    private void reset()
    {
        // Idle connections in the new pool time out after 60 seconds.
        this.connector = new ConnectionPool(new SocketConnectionFactory(this), 60 * 1000);
    }

    //--------------------------------------------------------------------------
    // CONFIGURATION
    //--------------------------------------------------------------------------

    public final void setEnabled(final boolean enable)
    {
        if (this.enabled == enable)
        {
            return;
        }
        this.enabled = enable;

        // Only a real change of state replaces the pool; repeated calls with the same value keep
        // existing connections.
        reset();
    }

    /**
     * rebuilds the list of connection suffixes to be appended to URLs from the
     * account's connection preference
     *
     * @param account the account to use the proxy configuration from
     */
    public final void configureProxy(final SyncAccount account)
    {
        this.suffixes.removeAllElements();

        // Order sets which connection is tried first: 3 is wifi only, 0 cellular only, 1 cellular
        // then wifi, 2 wifi then cellular. Other values leave no suffixes.
        switch(account.wifiPreference)
        {
            case 3:
                this.suffixes.addElement(new ConnectionSuffix(";deviceside=true;interface=wifi"));
                break;

            case 1:
                this.suffixes.addElement(new ConnectionSuffix(account.cellularParameters));
                this.suffixes.addElement(new ConnectionSuffix(";deviceside=true;interface=wifi"));
                break;

            case 2:
                this.suffixes.addElement(new ConnectionSuffix(";deviceside=true;interface=wifi"));
                this.suffixes.addElement(new ConnectionSuffix(account.cellularParameters));
                break;

            case 0:
                this.suffixes.addElement(new ConnectionSuffix(account.cellularParameters));
                break;
        }
    }

    /**
     * parses all Set-Cookie headers out of an HTTP response and adds them to
     * the persistent cookie list
     *
     * @param conn the HTTP connection to parse Set-Cookie headers from
     */
    public final void parseSetCookies(final HttpConnection conn)
        throws IOException
    {
        synchronized (this.cookieLock)
        {

            int index = 0;
            String key = null;

            // Header keys are scanned by index until null, so several Set-Cookie headers are each
            // handled.
            while ((key = conn.getHeaderFieldKey(index)) != null)
            {
                if (StringUtil3.compareIgnoreCase("set-cookie", key) == 0)
                {
                    final String value = conn.getHeaderField(index);

                    if (value == null)
                    {
                        throw new IllegalArgumentException("rawCookie must not be null");
                    }

                    final int equalsIndex = value.indexOf('=');
                    final int semicolonIndex = value.indexOf(';');

                    // A value with no '=', or whose first ';' comes before the first '=', throws
                    // and stops parsing any later headers.
                    if (equalsIndex == -1
                        || semicolonIndex >= 0 && equalsIndex > semicolonIndex)
                    {
                        throw new IllegalArgumentException("rawCookie format invalid");
                    }

                    final KeyValue cookie = new KeyValue();
                    cookie.key = value.substring(0, equalsIndex).trim();

                    if (semicolonIndex >= 0)
                    {
                        // Attributes after the first ';' such as path or expiry are dropped; only
                        // name and value are kept.
                        cookie.value = value.substring(equalsIndex + 1, semicolonIndex).trim();
                    }
                    else
                    {
                        cookie.value = value.substring(equalsIndex + 1).trim();
                    }

                    // An existing cookie of the same name is always removed first, so an empty or
                    // "deleted" value removes it.
                    this.cookieLock.removeItem(cookie.key);

                    // Only keep cookies that have a value and are not deleted
                    if (cookie.value.length() > 0
                        && StringUtil3.compareIgnoreCase(cookie.value, "deleted") != 0)
                    {
                        this.cookieLock.items.addElement(cookie);
                    }
                }
                index++;
            }
        }
    }

    /**
     * applies the current set of persistent cookies to the passed HTTP
     * connection object
     *
     * @param conn the HTTP connection to apply cookies to
     */
    public final void applyCookieHeader(final HttpConnection conn)
        throws IOException
    {
        synchronized (this.cookieLock)
        {

            // No Cookie header is set when nothing is stored.
            if (this.cookieLock.items.size() > 0)
            {

                final StringBuffer b = new StringBuffer();
                for (int i = 0; i < this.cookieLock.items.size(); i++)
                {

                    if (i > 0)
                    {
                        // Cookies are joined as "a=1; b=2".
                        b.append("; ");
                    }

                    b.append(this.cookieLock.items.elementAt(i).toString());
                }

                conn.setRequestProperty("Cookie", b.toString());
            }
        }
    }

    //--------------------------------------------------------------------------
    // HTTP CONNECTION FACTORY
    //--------------------------------------------------------------------------

    /**
     * produces an HttpConnection to the specified URI designator.  This method
     * acquires connections from the global connection pool.
     *
     * @param url the URL to connect to
     */
    public static HttpConnection open(String url) throws IOException
    {
        // The environment is started before any pooled connection is handed out.
        Environment.getInstance();

        Log.debug("com.rockliffe.core.io.HttpConnector.open(" + url + ")");

        if (url == null)
        {
            throw new IllegalArgumentException();
        }

        final Url connURL = Url.parse(url);
        HttpConnection conn = null;

        if ("http".equals(connURL.scheme))
        {
            // Both schemes take a pooled socket by host and port and hand the pool back to the
            // connection.
            ConnectionInfo2 ci = getInstance().connector.acquire(connURL.host,  connURL.getPort());
            conn = new HttpConnectionImpl(connURL, ci.connection, ci.input, ci.output);
            ((HttpConnectionImpl)conn).setConnectionPool(getInstance().connector);

        }
        else if ("https".equals(connURL.scheme))
        {
            // For a secure connection, use the secure implementation
            ConnectionInfo2 ci = getInstance().connector.acquire(connURL.host,  connURL.getPort());
            conn = new SecureHttpConnection(connURL, ci.connection, ci.input, ci.output);
            ((SecureHttpConnection)conn).setConnectionPool(getInstance().connector);
        }
        else
        {
            throw new IllegalArgumentException(
                "only http and https schemes supported");
        }
        return conn;
    }

    public static CookieHttpConnector getExistingInstance()
    {
        // May be null if getInstance has never run; this does not create one.
        return instance;
    }

    public static boolean isEnabled(CookieHttpConnector connector)
    {
        // Throws NullPointerException if connector is null.
        return connector.enabled;
    }
}
