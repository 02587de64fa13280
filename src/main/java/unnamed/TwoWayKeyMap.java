package unnamed;

/**
 * Represents for bidirectional keys stores. The instances live in a file  with
 * the format name: prefix + {S2CMAP|C2SMAP}.
 * <P>
 * A typical lifecycle of a TwoWayKeyMap is as follows:
 * <ul>
 * <li>Create the instance with a name prefix</li>
 * <li>Open it by calling initialize()</li>
 * <li>Perform the required  operations</li>
 * <li>Closes the bidirectional key store by calling close().</li>
 * </ul>
 */
public final class TwoWayKeyMap  {

    /**
     * Maps server keys to client keys.
     */
    public BTreeObjectStore s2cMap;

    /**
     * The key is client key corresponding to some row identifier from the server
     */
    public BTreeObjectStore c2sMap;

    /**
     * The store name prefix of this object
     */
    public String prefix;

    /**
     * Constructor.
     * @param prefix  the RMS store name prefix of this object.
     */
    public TwoWayKeyMap(String prefix) {
        this.prefix = prefix;
    }


    /**
     * Opens both of this object's RMS stores
     * @throws StoreException if the RMS store could not be opened
     */
    public final void initialize() throws StoreException {

        // Both stores get zero-size caches before open. The fields stay null until this runs, so
        // the other methods throw NullPointerException before initialize.
        this.s2cMap = new BTreeObjectStore(prefix + "S2CMAP");
        this.s2cMap.setIndexCacheSize(0);
        this.s2cMap.setDataCacheSize(0);
        this.s2cMap.open(true);

        this.c2sMap = new BTreeObjectStore(prefix + "C2SMAP");
        this.c2sMap.setIndexCacheSize(0);
        this.c2sMap.setDataCacheSize(0);
        this.c2sMap.open(true);
    }

    /**
     * Close this objects RMS stores
     * @throws StoreException if the RMS stores could not be closed
     */
    public final void close() throws StoreException {
        // Each field is nulled after closing, so a second close is a no-op.
        if(s2cMap != null) {
            s2cMap.close();
            s2cMap = null;
        }
        if(c2sMap != null) {
            c2sMap.close();
            c2sMap = null;
        }
    }

    /**
     * Puts a pair in the map.
     * @param serverUID  the server key
     * @param clientKey  the client key
     * @throws StoreException if the key could not be added
     */
    public final void putPair(String serverUID, String clientKey)
        throws StoreException {
        // Both directions are written under this object's lock, as the removes are, so a remove
        // never runs between the two adds. Keys and values round-trip through getBytes() and new
        // String(byte[]), both using the platform default charset.
        synchronized (this) {
            s2cMap.add(clientKey.getBytes(), serverUID);
            c2sMap.add(serverUID.getBytes(), clientKey);
        }
    }

    /**
     * Removes a serverUID
     * @param serverUID  the key to remove
     * @throws StoreException if the key could not be removed
     */
    public final void removeServerKey(String serverUID) throws StoreException {
        synchronized (this) {
            // A missing mapping is a no-op. Otherwise both directions are removed under the same
            // lock.
            byte[] b = s2cMap.getRecord(serverUID);
            String clientKey;

            if(b == null) {
                return; // Mapping did not exist
            }
            clientKey = new String(b);
            s2cMap.remove(serverUID);
            c2sMap.remove(clientKey);
        }
    }

    /**
     * Removes a client key
     * @param clientKey  the client key to remove
     * @throws StoreException if the key could not be removed
     */
    public final void removeClientKey(String clientKey) throws StoreException {
        synchronized (this) {
            byte[] b = c2sMap.getRecord(clientKey);
            String serverUID;

            if(b == null) {
                return; // Mapping did not exist
            }
            serverUID = new String(b);
            c2sMap.remove(clientKey);
            s2cMap.remove(serverUID);
        }
    }

    /**
     * Gets a value given a server key.
     * @param serverUID  the server key
     */
    public final String getServerValue(String serverUID) throws StoreException {
        // Returns null when no mapping exists. This read takes no lock.
        byte[] b = s2cMap.getRecord(serverUID);
        if(b == null) {
            return null;
        } else {
            return new String(b);
        }
    }

    /**
     * Gets a value given a client key.
     * @param clientKey  the client key
     */
    public final String getClientValue(String clientKey) throws StoreException {
        byte[] b = c2sMap.getRecord(clientKey);
        if(b == null) {
            return null;
        } else {
            return new String(b);
        }
    }

}
