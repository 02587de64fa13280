package unnamed;

/**
 * Client specs.
 */
final class ClientInfo {
    String userAgent;
    String appKey;
    String appVersion;

    /**
     * Holds the user agent and application key and version unchecked.
     */
    ClientInfo(String userAgent, String appKey, String appVersion) {
        this.userAgent = userAgent;
        this.appKey = appKey;
        this.appVersion = appVersion;
    }
}
