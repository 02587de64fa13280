package unnamed;

import com.melreno.marja.services.data.SyncSchedule;

import java.util.Vector;

/**
 * An account, containing the data needed for a sync.
 */
public final class SyncAccount2 {
    /** DOMAIN\USERNAME format, or the plain user name when no domain is given. */
    public String user = null;
    public String syncName = null;
    /** The server url to talk to. */
    public String url = null;
    /** The account password */
    public String password = null;
    public String deviceType = null;
    public String deviceId = null;
    public String serverKey = null;
    public int timeout = 0;

    public int retries = 0;

    public String folderId;

    public String syncKey;

    public boolean autoDiscover;
    public SyncSchedule schedule;

    public Vector folders = new Vector();

    public int downloadBufferSize;
    public int uploadBufferSize;

    public boolean verifySsl;

    public boolean disabled;

    public boolean notify;

    /**
     * Leaves buffer sizes at 0 and all strings null.
     */
    public SyncAccount2() {
    }

    public SyncAccount2(String user, String domain, String url,
                        String password, int timeout, String deviceType,
                        String deviceId, String serverKey, boolean verifySsl) {
        if (StringUtil3.isWhitespaceOnly(domain)) {
            this.user = user;
        } else {
            // drop the mail domain part of the user name, if any
            int atIndex = user.indexOf("@");
            this.user = domain + "\\"
                    + (atIndex == -1 ? user : user.substring(0, atIndex));
        }

        String fullUrl = url;
        // Only a url without an "http" prefix gets a scheme from verifySsl; an existing scheme is
        // kept as given.
        if (!url.startsWith("http")) {
            if (verifySsl) {
                fullUrl = "https://" + url; //$NON-NLS-1$
            } else {
                fullUrl = "http://" + url; //$NON-NLS-1$
            }
        }

        // The timeout slot receives the configured server port; a server given without one gets it.
        if (timeout > 0 && url.indexOf(':', url.indexOf("//") + 1) == -1) {
            fullUrl = fullUrl + ":" + timeout;
        }
        this.url = fullUrl;
        this.password = password;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.serverKey = serverKey;
        this.verifySsl = verifySsl;
        this.disabled = false;
        this.uploadBufferSize = 5 * 1024; // 5 KB
        this.downloadBufferSize = 10 * 1024; // 10 KB
    }
}
