package unnamed;

import java.util.Vector;

/**
 * Looks the account's server up again by autodiscovery after the server refused the account, and
 * tells the waiting state how it ended.
 */
public final class AutoDiscoveryManager implements AutoDiscoveryListener {
    private static final String PATH = "/Microsoft-Server-ActiveSync";
    private final StateHandler handler;
    private final AirSyncService service;
    private final Vector tests = new Vector();

    public AutoDiscoveryManager(StateHandler handler, AirSyncService service) {
        this.handler = handler;
        this.service = service;
    }

    /** Tries the autodiscover addresses of the mail domain (schemes 0 to 2) one after another. */
    public void startDiscovery(String email, String userName, String password) {
        for (int scheme = 0; scheme < 3; scheme++) {
            AutoDiscoverRequest test = new AutoDiscoverRequest(email, userName, password, scheme,
                    service.settings.getServerInfo());
            // Each test starts pending, so the thread sees every scheme as not yet answered.
            test.status = AutoDiscoverRequest.PENDING;
            tests.addElement(test);
        }
        // The thread works on the same vector whose results findResult reads, and it reports back
        // through this listener.
        new AutoDiscoveryTestThread(tests, this).start();
    }

    /** Nothing is shown per test; the waiting state shows that discovery runs. */
    public void testStateChanged() {
    }

    public void testsCompleted() {
        // The first non-blank result in scheme order decides, so scheme 0 wins over later schemes.
        if (findResult() != null) {
            handler.onRetrySucceeded();
        } else {
            handler.onRetryFailed();
        }
    }

    /** Points the account at the server found and returns its address; null when none was found. */
    public String finishDiscovery() {
        String url = findResult();
        if (url != null) {
            int path = url.indexOf(PATH);
            // The ActiveSync path and anything after it are cut off. An address without that path
            // is kept whole.
            service.settings.account.serverUrl = path < 0 ? url : url.substring(0, path);
        }
        return url;
    }

    private String findResult() {
        for (int i = 0; i < tests.size(); i++) {
            String result = ((AutoDiscoverRequest) tests.elementAt(i)).result;
            if (!StringUtil3.isBlank(result)) {
                return result;
            }
        }
        return null;
    }

    /** The ActiveSync server URL of an autodiscover reply, or null. */
    static String extractServerUrl(String reply) {
        // Only the text from the first MobileSync mention onward is searched, so a Url of an
        // earlier block is skipped.
        int sync = reply.indexOf("MobileSync");
        return sync < 0 ? null : elementText(reply.substring(sync), "Url");
    }

    /** The address an autodiscover reply redirects to, or null. */
    static String extractRedirect(String reply) {
        return elementText(reply, "RedirectAddr");
    }

    private static String elementText(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        // The first opening and first closing tags are used. Adding 2 skips the angle brackets:
        // for "Url" with "<Url>" at 10, the text starts at 15. Null when a tag is missing or the
        // close comes first.
        return start < 0 || end < start ? null : xml.substring(start + name.length() + 2, end).trim();
    }
}
