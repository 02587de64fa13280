package unnamed;

/**
 * Caches one key per named store; the empty string marks "not loaded yet", since a real key may be
 * a single character.
 */
public final class KeyValueStore {

	/**
	 * The actual store to use
	 */
	private String storeName;
	/**
	 * The cached key
	 * 
	 */
	private String key = "";

	/**
	 * Construct this store
	 * 
	 * @param store
	 */
	public KeyValueStore(String store) {
		this.storeName = store;
	}

	/**
	 * Load and return the key. Returns "0" if the store holds no key.
	 * Key is Cached locally after retrieving from store.
	 * 
	 * Warning, as Key can be 1 character, an empty String is used to initialise
	 * 
	 * @return String a key
	 */
	public final String getKey() {
		// Checked outside the lock, so two threads may both load; each writes the same stored
		// value.
		if (key.equals("")) {
			synchronized (this) {
				try {
					NamedObjectStore store = new NamedObjectStore(storeName);
					Object keyO = store.getObject("key");
					// A missing entry yields "0", and that is cached so the store is not read
					// again.
					if (keyO == null) {
						key = "0";
					} else if (keyO instanceof Long) {
						key = ((Long) keyO).toString();
					} else if (keyO instanceof String) {
						// Any other stored type leaves the key empty, and the next call reads the
						// store again.
						key = (String) keyO;
					}
				} catch (IllegalArgumentException e) {
					// store not found, leave the key unset
				} catch (Exception e) {
					Log
							.errorWithCause(
									"GenericKeyStore::getKey retrieving from store",
									e);
				}
			}
		}
		return key;
	}

	/**
	 * Stores the key in the KeyStore.
	 * 
	 * @param key
	 *            a string to store
	 */
	public final void setKey(String key) {
		synchronized (this) {
			// The cache is updated even if the write to the store then fails.
			this.key = key;
			try {
				NamedObjectStore store = new NamedObjectStore(storeName);
				store.setObject("key", this.key);
			} catch (Exception e) {
				Log.errorWithCause("GenericKeyStore::setKey retrieving from store", e);
			}
		}
	}
}
