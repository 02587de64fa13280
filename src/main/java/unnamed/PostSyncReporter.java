/*
 * Sends a "PostSync" analytics event describing the server connection and the configured email
 * domain.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.marja.client.models.Config;

import java.util.Hashtable;

final class PostSyncReporter implements Task {


    PostSyncReporter(SyncStateManager manager) {
    }

    /**
     * Values are read at run time from the settings store and the engine. String.valueOf turns a
     * null serverName into "null", but vendor, build and domain are stored unchanged, and
     * Hashtable.put throws NullPointerException on a null value.
     */
    public final void run(Attributes task) {
            Config config = ServiceLocator.getSettingsStore().getConfig();
            String domain = config.getDomain();
            ServerInfo info = ServiceLocator.getEngine().getServerInfo();
            Hashtable extras = new Hashtable();
            extras.put("server_protocol", String.valueOf(info.protocolVersion));
            extras.put("server_version", String.valueOf(info.serverName));
            extras.put("secure_connection", String.valueOf(info.secure));
            extras.put("certificate_issuer", info.vendor);
            extras.put("certificate_subject", info.build);
            extras.put("email_domain", domain);
            Analytics.report("PostSync", "PostSync", EventType.POST_SYNC, extras);
    }
}
