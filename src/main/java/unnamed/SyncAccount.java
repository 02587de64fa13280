/*
 * Holds one account's connection, identity and sync settings as public fields that callers read
 * and write directly, plus the Vector of Collection objects to sync. findCollection scans that
 * vector by type. copy builds a separate account whose collections are copied element by element,
 * while every other field is assigned as it stands.
 */
package unnamed;

import com.melreno.marja.services.data.Collection;
import com.melreno.marja.services.data.SyncSchedule;

import java.util.Vector;

/**
 * The sync engine's account: server, credentials, device, the collections to sync and the sync
 * limits the commands use.
 */
public final class SyncAccount {
    public String serverUrl;
    public String username;
    public String password;
    public String deviceType;
    public String deviceId;
    public String serverKey;
    public String emailAddress;
    public String syncKey;
    public String timeZoneId;
    public String cellularParameters = "";
    /** Subject template for calendar items stored on the phone ("%1" = server subject). */
    public String extraData;
    /**
     * Holds Collection elements only: findCollection and copy cast each element to Collection, so
     * anything else added here fails with a ClassCastException there.
     */
    public Vector collections = new Vector();
    public SyncSchedule syncSchedule;
    public boolean enableAddressLookup;
    public boolean autoDiscoveryInUse;
    public boolean syncEventAttendees;
    public boolean includeContactCategories;
    /**
     * The defaults are 5 * 1024 = 5120 for plain text and 10 * 1024 = 10240 for HTML; copy keeps
     * whatever values are set.
     */
    public int plainTruncationSize = 5 * 1024;
    public int htmlTruncationSize = 10 * 1024;
    public int pingHeartbeat;
    public int serverEstimateLimit;
    public int wifiPreference;
    public int windowSize = 25;
    public int maxItemsPerSync = 25;

    /** The collection of the given type (0 mail, 1 contacts, 2 calendar), or null. */
    public Collection findCollection(int type) {
        // Scans in vector order, so when two collections share a type the earlier one wins; an
        // empty vector returns null.
        for (int i = 0; i < collections.size(); i++) {
            Collection collection = (Collection) collections.elementAt(i);
            if (collection.getType() == type) {
                return collection;
            }
        }
        return null;
    }

    public String getAccountKey() {
        return serverKey;
    }

    public Object copy() {
        SyncAccount copy = new SyncAccount();
        copy.serverUrl = serverUrl;
        copy.username = username;
        copy.password = password;
        copy.deviceType = deviceType;
        copy.deviceId = deviceId;
        copy.serverKey = serverKey;
        copy.emailAddress = emailAddress;
        copy.syncKey = syncKey;
        copy.timeZoneId = timeZoneId;
        copy.cellularParameters = cellularParameters;
        copy.extraData = extraData;
        for (int i = 0; i < collections.size(); i++) {
            // Each collection is copied through its own copy method into the copy's vector, so
            // adding or removing entries on one account leaves the other account's vector
            // unchanged.
            copy.collections.addElement(((Collection) collections.elementAt(i)).copy());
        }
        // Only the reference is copied, so both accounts share one SyncSchedule object.
        copy.syncSchedule = syncSchedule;
        copy.enableAddressLookup = enableAddressLookup;
        copy.autoDiscoveryInUse = autoDiscoveryInUse;
        copy.syncEventAttendees = syncEventAttendees;
        copy.includeContactCategories = includeContactCategories;
        copy.plainTruncationSize = plainTruncationSize;
        copy.htmlTruncationSize = htmlTruncationSize;
        copy.pingHeartbeat = pingHeartbeat;
        copy.serverEstimateLimit = serverEstimateLimit;
        copy.wifiPreference = wifiPreference;
        copy.windowSize = windowSize;
        copy.maxItemsPerSync = maxItemsPerSync;
        return copy;
    }
}
