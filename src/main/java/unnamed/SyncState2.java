package unnamed;

import java.util.Hashtable;

/**
 * This class represents the state of a individual collection on the server at the
 * time a SyncRequest was made.
 */
public final class SyncState2 {

    /**
     * It is possible to recieve more data on the next sync. 
     */
    public boolean moreAvailable;

    /**
     * The server's new sync key.
     */
    public String syncKey;

    /**
     * Server ids assigned to added items, keyed by client id.
     */
    public Hashtable responses = new Hashtable();

}
