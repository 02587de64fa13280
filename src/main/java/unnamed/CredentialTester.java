package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.IOException;

/**
 * Finds the account's server by autodiscovery from its e-mail address, trying the discovery
 * addresses of the mail domain in turn; the result is the server URL, or null.
 */
public final class CredentialTester extends AsyncOperation {
    private final String email;
    private final String username;
    private final String password;
    private String result;

    public CredentialTester(String email, String username, String domain, String password) {
        this.email = email;
        this.username = StringUtil3.isBlank(domain) ? username : domain + "\\" + username;
        this.password = password;
    }

    protected final void run() throws IOException {
        // Tries schemes 0, 1 and 2 in order and stops at the first non-blank result or on cancel.
        // If every attempt fails, result stays null.
        for (int scheme = 0; scheme < 3 && StringUtil3.isBlank(result) && !cancelled; scheme++) {
            try {
                result = new AutoDiscoverRequest(email, username, password, scheme, new ServerInfo()).requestWbxml();
            } catch (IOException e) {
                // as AutoDiscoveryTestThread: an address that refuses is logged and the next one asked
                Log.error("Unexpected exception " + e.toString());
            }
        }
    }

    public final Object getResult() throws ServiceException2, WrappedException2, PoolException {
        // A failure recorded by the run is rethrown here before any URL is handed out.
        throwIfFailed();
        return result;
    }
}
