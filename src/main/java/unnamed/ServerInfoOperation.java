package unnamed;

import com.melreno.airsync.api.ServerInfo;

/**
 * Tests the account settings: asks the server (OPTIONS, with the credentials) what it offers. A
 * wrong password ends in GenericSyncException, no server in NetworkException.
 */
public final class ServerInfoOperation extends AsyncOperation {
    private final SyncAccount account = new SyncAccount();
    private ServerInfo result;

    public ServerInfoOperation(String email, String username, String domain, String password, String serverHost, boolean secure) {
        account.emailAddress = email;
        account.username = StringUtil3.isBlank(domain) ? username : domain + "\\" + username;
        account.password = password;
        // serverHost is taken without a scheme; the secure flag alone picks https or http.
        account.serverUrl = (secure ? "https://" : "http://") + serverHost;
    }

    protected final void run() {
        OptionsCommand options = new OptionsCommand();
        options.run(account, new ServerInfo());
        result = (ServerInfo) options.getResult();
    }

    public final Object getResult() throws ServiceException2, WrappedException2, PoolException {
        // throwIfFailed runs first, so any failure it raises is thrown instead of result being
        // returned.
        throwIfFailed();
        return result;
    }
}
