/*
 * Base for collection synchronizers: each drives a per-collection sync task against a server and
 * shares one static folder store that keeps the FolderSync key. syncCollection borrows the
 * collection's metadata and key mapping, asks the subclass for a handler, and calls runSyncLoop.
 * That loop performs a FolderSync whenever the folder store's key is "0", fetches an initial
 * collection key when the collection's key is "0", and then drives the handler in passes. The
 * folder store is static and is created by the first constructor, so the static helpers need at
 * least one instance built beforehand. Borrowed metadata and mappings are released on both the
 * success and failure paths.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.objects.ASFolder;
import com.melreno.mail.Folder;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public abstract class SyncCollection {

	private static final int STATE_INIT = 0;
	/**
	 * Shared by every instance and by the static store helpers; folderStore.lock serializes
	 * opening, resetting and closing of its underlying store.
	 */
	protected static FolderStore folderStore;
	public AirSyncService host;
	/**
	 * Guards state transitions in resume.
	 */
	protected Object lock;
	/**
	 * Starts at 0; resume moves 2 to 3 and 1 to 0. The current value is handed to createHandler.
	 */
	protected int state;
	/**
	 * When true, runSyncLoop calls onResync before each initial collection sync.
	 */
	private boolean syncOnly;
	/**
	 * Non-null only while syncCollection is running a handler; cleared after closeHandler on both
	 * exit paths.
	 */
	public AbstractSyncTask currentHandler;
	protected Vector collectionList;

	public SyncCollection(AirSyncService host_) {
		currentHandler = null;
		host = null;
		lock = new Object();
		state = STATE_INIT;
		host = host_;
		// The first construction creates the shared store; later instances reuse it.
		if (folderStore == null) {
			folderStore = new FolderStore();
		}
		collectionList = new Vector();
	}

	/**
	 * Search the GAL on the server
	 * 
	 * @param params
	 *            The search parameters
	 */
	public final void searchGal(ScreenState params) {
		// A null argument is rejected up front because the catch block below writes results back
		// into params.
		if (params == null) {
			throw new IllegalArgumentException();
		}
		try {
			GalSearch searchCommand = new GalSearch(params.query, params.startIndex,
					params.endIndex);
			host.settings.send(searchCommand);
			SearchResults result = (SearchResults) searchCommand.getResult();
			params.contacts = result.items;
			params.setTotalResults(result.totalResults);
			// A null error marks success. On failure the catch block leaves zero results, an empty
			// contact list and the exception, so callers can inspect params.error instead of
			// handling a throw.
			params.error = null;
		} catch (Exception e) {
			Log.errorWithCause("Couldn't search the gal", e);
			params.setTotalResults(0);
			params.contacts = new Vector();
			params.error = e;
		}
	}

	/**
	 * Supplies the default folder used when syncCollection receives null.
	 */
	protected abstract Folder getFolder();

	/**
	 * Synchronizes the given folder, or the default folder if none is given.
	 */
	public void syncCollection(Folder folder, boolean forceSync, int start,
			int end, boolean reversed) throws SyncException {
		SyncingCollectionMetaData collectionMetaData = null;
		TwoWayKeyMap mapping = null;

		if (folder == null) {
			folder = getFolder();
		}
		Trace trace = new Trace();
		boolean success = false;

		// Checks the subclass default folder, not the argument; a failing check throws before
		// anything is borrowed, so no cleanup is needed.
		if (!folderExists(getFolder())) {
			throw new FolderException(Translations.getFormatted(16, folder.name), true, folder);
		}

		try {
			// borrow the collection's meta data and its mapping
			try {
				collectionMetaData = SyncingCollectionFactory
						.borrowCollection(folder);
			} catch (StoreException e) {
				Log.errorWithCause("Error borrowing collection meta data", e);
				throw new SyncException(Translations.getString(81), false);
			}

			try {
				// The mapping comes from the borrowed metadata, so it must be released before the
				// metadata is returned to the factory, as both cleanup paths do.
				mapping = collectionMetaData.acquireMapping();
			} catch (StoreException e) {
				Log.errorWithCause("Error closing collection meta data", e);
				throw new SyncException(Translations.getString(81), false);
			}

			currentHandler = createHandler(folder, mapping, start, end,
					reversed, state);
			Log.debug("SyncCollection::syncCollection created handler.");

			// A handler of null skips the sync loop entirely, and only the release steps below
			// run.
			if (currentHandler != null) {
				runSyncLoop(forceSync);
				success = true;
			}
		} catch (Throwable e) {
			// For an email handler, pending metadata changes are rolled back and saved before
			// closing, so a failed sync leaves no partial state. A failure here is only logged so
			// cleanup can continue.
			if (currentHandler != null) {
				if (currentHandler instanceof EmailSyncHandler) {
					try {
						this.currentHandler.collectionMetaData.rollback();
						this.currentHandler.collectionMetaData.save();
					} catch (Exception ex) {
						Log.error("Error rolling back changes to collection "
								+ folder.code);
					}
				}

				closeHandler(currentHandler);
				currentHandler = null;
			}

			// Cleanup failures replace the original throwable with a SyncException; otherwise the
			// original is rethrown.
			try {
				if (mapping != null) {
					collectionMetaData.releaseMapping(mapping);
				}

				if (collectionMetaData != null) {
					SyncingCollectionFactory.returnCollection(collectionMetaData);
				}
			} catch (StoreException e2) {
				Log.errorWithCause("Error closing collection meta data", e2);
				throw new SyncException(Translations.getString(82), false);
			}
			throw e;
		}

		// The normal exit repeats the catch-block cleanup: close the handler, then release the
		// mapping, then return the metadata.
		if (currentHandler != null) {

			if (!success && currentHandler instanceof EmailSyncHandler) {
				try {
					this.currentHandler.collectionMetaData.rollback();
					this.currentHandler.collectionMetaData.save();
				} catch (Exception ex) {
					Log.error("Error rolling back changes to collection "
							+ folder.code);
				}
			}

			closeHandler(currentHandler);
			currentHandler = null;
		}

		try {
			if (mapping != null) {
				collectionMetaData.releaseMapping(mapping);
			}

			if (collectionMetaData != null) {
				SyncingCollectionFactory
						.returnCollection(collectionMetaData);
			}
		} catch (StoreException e) {
			Log.errorWithCause("Error closing collection meta data", e);
			throw new SyncException(Translations.getString(82), false);
		}

	}

	/**
	 * Opens the B-tree store and, if a legacy record store of the same name exists, migrates its
	 * folders and sync key into it. It then loads the sync key and closes the store again. Store,
	 * serialization and crypto failures all surface as one SyncException.
	 */
	protected static void initFolderStore() throws SyncException {
		try {
			synchronized (folderStore.lock) {
				folderStore.store = new BTreeObjectStore("FolderSyncStore");
				folderStore.store.open(true);

				String name = "FolderSyncStore";
				boolean recordStoreExists = false;
				String[] recordStoreNames = RecordStoreWrapper
						.listRecordStores();
				if (recordStoreNames != null) {
					for (String recordStoreName : recordStoreNames) {
						if (recordStoreName.equals(name)) {
							recordStoreExists = true;
							break;
						}
					}
				}
				// Migration only proceeds when the legacy store holds exactly 2 records. Each
				// ASFolder is serialized, encrypted and stored under its server id. The legacy
				// store is destroyed only after the copy, and a RecordStoreException merely logs a
				// warning, so initialization continues.
				if (recordStoreExists) {
					Object oldFolders = null;

					try {
						NamedObjectStore oldStore = new NamedObjectStore(
								"FolderSyncStore");

						if (oldStore.recordStore.getNumRecords() == 2) { // looks
																			// legit.
																			// so
																			// far.
							oldFolders = oldStore.getObject("Folders");

							Enumeration elements = ((Vector) oldFolders)
									.elements();

							while (elements.hasMoreElements()) {
								Object newFolder = elements.nextElement();

								if (newFolder instanceof ASFolder) {
									ASFolder folder = (ASFolder) newFolder;
									byte[] bytes = Serializer
											.serialize(folder);
									bytes = Serializer
											.encrypt(
													bytes,
													ByteCipher
															.isEnabled());
									folderStore.store.update(
											folder.getServerId(), bytes);
								}
							}

							Object oldSyncKey = oldStore.getObject("SyncKey");

							if (oldSyncKey != null) {
								folderStore.setSyncKey(oldSyncKey.toString());
							}

							oldStore.destroy();
						}
					} catch (RecordStoreException e) {
						Log.warnWithCause("Upgrading folder sync store", e);
					}
				}

				byte[] syncKeyBytes = folderStore.store
						.getRecord("79ecedc9-037f-4349-82d4-8ea05b1870ea");
				// A missing record means no FolderSync has completed; "0" makes runSyncLoop
				// perform one before syncing any collection.
				if (syncKeyBytes == null) {
					folderStore.syncKey = "0";
				} else {
					try {
						syncKeyBytes = Serializer
								.decrypt(syncKeyBytes);
						Object syncKey = Serializer
								.deserialize(syncKeyBytes);
						folderStore.syncKey = syncKey.toString();
					} catch (CryptoException err) {
						throw new StoreException(
								"Decryption error init: " + err.getMessage());
					}
				}

				// Close the store for now
				folderStore.store.close();
				// The store is closed again after initialization; other code reopens it as needed.
				folderStore.store = null;
			}
		} catch (StoreException e) {
			throw new SyncException(Translations.getString(91) + " "
					+ e.toString(), false);
		} catch (SerializationException e) {
			throw new SyncException(Translations.getString(91) + " "
					+ e.toString(), false);
		} catch (CryptoException e) {
			throw new SyncException(Translations.getString(91) + " "
					+ e.toString(), false);
		}
	}

	/**
	 * If close throws, the reference is kept and only a warning is logged.
	 */
	protected static void termFolderStore() {
		synchronized (folderStore.lock) {
			try {
				if (folderStore.store != null) {
					folderStore.store.close();
				}
				folderStore.store = null;
			} catch (StoreException e) {
				Log.warnWithCause("Term folder sync store", e);
			}
		}
	}

	/**
	 * Destroys the store under the shared lock. The finally block drops the reference even if
	 * destroy fails. The key is reset to "0" so the next sync loop performs a full FolderSync.
	 * Errors are logged at debug level only.
	 */
	public static void resetFolderStore() {
		synchronized (folderStore.lock) {
			try {
				try {
					folderStore.store = new BTreeObjectStore("FolderSyncStore");
					folderStore.store.open(true);
					folderStore.store.destroy();
				} finally {
					folderStore.store = null;
				}
				folderStore.syncKey = "0";
				folderStore.migrateToBTree();
			} catch (StoreException e) {
				Log.debug("Resetting folder sync store " + e.getMessage());
			} catch (SerializationException e) {
				Log.debug("Resetting folder sync store " + e.getMessage());
			}
		}
	}

	/**
	 * A null folder is ignored; store errors are logged, not thrown.
	 */
	public static void removeFolderFromStore(Folder folder) {
		try {
			if (folder != null) {
				folderStore.removeFolder(folder.code);
			}
		} catch (StoreException e) {
			Log.debug("Resetting folder sync store " + e.getMessage());
		}
	}

	/**
	 * May return null, in which case syncCollection runs no sync loop.
	 */
	public abstract AbstractSyncTask createHandler(Folder folder,
			TwoWayKeyMap mapping, int start, int end, boolean reversed,
			int state) throws SyncException;

	/**
	 * Called by syncCollection on both its success and failure paths.
	 */
	public abstract void closeHandler(AbstractSyncTask handler);

	/**
	 * Invoked by runSyncLoop before an initial collection sync when syncOnly is set.
	 */
	public abstract void onResync();

	/**
	 * Perform a FolderSync to populate the collections store with searchable
	 * collection IDs.
	 */
	public final void performFolderSync() throws SyncException {
		// Sends the folder store's current key, so the server returns only changes made since
		// then.
		FolderSyncCommand folderSync = new FolderSyncCommand(
				folderStore.getSyncKey());
		host.settings.send(folderSync);

		// Status 1 continues. Status 7 throws GenericSyncException, which runSyncLoop retries
		// once. Status 9 throws NetworkStatusException. Any other status becomes a SyncException
		// carrying the numeric status.
		switch (folderSync.getStatus()) {
		case 1:
			break;

		case 7:
			throw new GenericSyncException();

		case 9:
			throw new NetworkStatusException();

		default:
			throw new SyncException(
					Translations.getFormatted(32,
							String.valueOf(folderSync.getStatus())), false);
		}

		// Save the folder changes to the folder store
		FolderSyncResult changeSet = (FolderSyncResult) folderSync.getResult();

		// Added folders are upserted by checking hasFolder, so a folder the store already knows is
		// updated rather than added twice.
		for (Enumeration e = changeSet.addedFolders.elements(); e
				.hasMoreElements();) {
			ASFolder folder = (ASFolder) e.nextElement();

			try {
				if (folderStore.hasFolder(folder)) {
					folderStore.updateFolder(folder);
				} else {
					folderStore.addFolder(folder);
				}
			} catch (StoreException e2) {
				Log.error("Error adding new folder " + folder.getServerId()
						+ " to folderSyncStore. " + e2.toString());
				throw new SyncException(Translations.getString(69), false);
			} catch (SerializationException e2) {
				Log.error("Error serializing new folder "
						+ folder.getServerId() + " to folderSyncStore. "
						+ e2.toString());
				throw new SyncException(Translations.getString(108), false);
			}
		}

		// Updated folders use the same upsert, so an update for an unknown folder adds it.
		for (Enumeration e = changeSet.updatedFolders.elements(); e
				.hasMoreElements();) {
			ASFolder folder = (ASFolder) e.nextElement();

			try {
				if (folderStore.hasFolder(folder)) {
					folderStore.updateFolder(folder);
				} else {
					folderStore.addFolder(folder);
				}
			} catch (StoreException e2) {
				Log.error("Error updating modified folder "
						+ folder.getServerId() + " to folderSyncStore. "
						+ e2.toString());
				throw new SyncException(Translations.getString(124), false);
			} catch (SerializationException e2) {
				Log.error("Error serializing modified folder "
						+ folder.getServerId() + " to folderSyncStore. "
						+ e2.toString());
				throw new SyncException(Translations.getString(109), false);
			}

		}

		for (Enumeration e = changeSet.deletedIds.elements(); e
				.hasMoreElements();) {
			String code = (String) e.nextElement();

			try {
				folderStore.removeFolder(code);
			} catch (StoreException e2) {
				Log.error("Error deleting folder " + code
						+ " from folderSyncStore." + e2.toString());
				throw new SyncException(
						Translations.getFormatted(7, code), false);
			}
		}

		// The new key is stored only after every change has been applied. Any failure above throws
		// first, so the next FolderSync restarts from the old key.
		folderStore.setSyncKey(changeSet.syncKey);

		try {
			folderStore.migrateToBTree();

			// if any folders actually changed, notify the listeners in the
			// background
			final int num = changeSet.addedFolders.size()
					+ changeSet.updatedFolders.size()
					+ changeSet.deletedIds.size();
			// Listeners are notified in the background only when the change set held at least one
			// added, updated or deleted entry; for example 2 added, 0 updated and 1 deleted gives
			// num 3.
			if (num > 0) {
				BackgroundTaskQueue.getInstance().enqueueWithListener(
						"SyncCollection.notifyListenersFoldersChanged", new FoldersChangedNotifier(this), null);
			}
			host.settings.complete();
		}catch(StoreException ex){
			throw new SyncException(Translations.getString(107) + ": " + ex.getMessage(), false);
		} catch (SerializationException e) {
			throw new SyncException(Translations.getString(107) + ": " + e.getMessage(), false);
		}

	}

	/**
	 * Runs the sync of the current handler's collection, doing a FolderSync
	 * and an initial sync first when needed.
	 */
	protected final void runSyncLoop(boolean forceSync) throws SyncException {
		// The outer loop repeats only through the GenericSyncException retry; every other path
		// either breaks at the end or throws.
		Trace trace = new Trace();
		int numRetries = 0;
		int itemEstimate = -1;

		while (true) {
			boolean doingInitialSync;

			try {
				while (true) {
					// A folder store key of "0" means collection IDs are unknown, so a FolderSync
					// runs first.
					if (folderStore.getSyncKey().equals("0")) {
						this.host.settings.setStatus(Translations
								.getString(431), -1, -1);

						if (Log.isInfoEnabled()) {
							Log.debug("Performing initial FolderSync to get collection IDs");
						}

						performFolderSync();
					}

					doingInitialSync = this.currentHandler.collectionMetaData
							.getSyncKey().equals("0");
					// A collection key of "0" triggers a priming sync request whose only effect
					// used here is the new sync key the server returns.
					if (doingInitialSync) {

						if (Log.isInfoEnabled()) {
							String name = StringUtil3
									.getCollectionTypeName(this.currentHandler.collectionMetaData);

							Log.info(Translations.getFormatted(66, name));
						}

						if (this.syncOnly) {
							onResync();
						}

						SyncRequest request = new SyncRequest(
								this.currentHandler.collectionMetaData.getName(),
								this.currentHandler.collectionMetaData.getSyncKey(),
								this.currentHandler.collectionMetaData
										.getCollectionId(), false, null, -1,
								this.currentHandler.collectionMetaData.getBodyType());

						request.setClientIds(getExtraParams());

						request.setItemHandler(this.currentHandler);

						SyncState2 result = this.host.settings.sync(request,
								this.currentHandler.collectionMetaData);

						this.currentHandler.collectionMetaData
								.setSyncKey(result.syncKey);

						if (Log.isInfoEnabled()) {
							Log.info(Translations
									.getString(469)
									+ " "
									+ result.syncKey);
						}
					}

					// On a large initial sync of a type 0 collection, narrow
					// the filter and start again from sync key 0.
					if ((doingInitialSync)
							&& (this.currentHandler.collectionMetaData.getType() == 0)) {
						try {
							// If the key is rejected, itemEstimate keeps its previous value
							// (initially -1), so no narrowing happens.
							itemEstimate = this.currentHandler.queryItemCount();
						} catch (InvalidSyncKeyException ex) {
						}
						if ((itemEstimate > this.currentHandler.getBatchSize() + 50)
								&& (this.currentHandler.collectionMetaData
										.getFilterType() != 1)) {

							switch (this.currentHandler.collectionMetaData
									.getFilterType()) {
							case 2:
								this.currentHandler.collectionMetaData
										.setFilterType(1);
								break;
							case 0:
								this.currentHandler.collectionMetaData
										.setFilterType(5);
								break;
							case 3:
								this.currentHandler.collectionMetaData
										.setFilterType(2);
								break;
							case 4:
								this.currentHandler.collectionMetaData
										.setFilterType(3);
								break;
							default:
								this.currentHandler.collectionMetaData
										.setFilterType(4);
							}
							this.currentHandler.collectionMetaData.setSyncKey("0");
							continue;
						}
					}
					break;
				}
			} catch (GenericSyncException ex) {
				// numRetries spans the whole call, so the first GenericSyncException restarts from
				// the FolderSync check and a second is rethrown.
				numRetries++;
				if (numRetries > 1) {
					throw ex;
				}

				Log.debugWithCause("Auth exception on first connect, trying again", ex);
				continue;
			}

			this.host.settings.setStatus(Translations
					.getString(486), 1, 0);

			// Skipped when the narrowing check already produced an estimate.
			if (itemEstimate < 0) {
				try {
					itemEstimate = this.currentHandler.queryItemCount();
				} catch (InvalidSyncKeyException ex) {
				}
			}

			// Subclass hook that runs after the estimate and before any handler pass.
			onPreSync();

			int totalCount = this.currentHandler.getTotalCount();
			if (Log.isDebugEnabled()) {
				Log.debug("Sync item estimate: " + itemEstimate);
				Log.debug("Client records to sync: " + totalCount);
			}
			int status = this.currentHandler.getCurrentPosition();

			String[] elements = { "0", String.valueOf(status) };
			String msg = Translations.getWithArgs(9, elements);

			this.host.settings.setStatus(msg, status, 0);

			int loopCount = 1;

			// an initial sync of a type 1 collection on m.google.com runs twice
			if ((this.currentHandler.store.serverUrl.indexOf("m.google.com") != -1)
					&& (this.currentHandler.collectionMetaData.getType() == 1)
					&& (doingInitialSync)) {
				loopCount = 2;
			}

			for (int i = 0; i < loopCount; i++) {
				// Each pass starts, sends the request, processes the results, finishes and saves
				// the metadata, repeating while isDone() returns true. A save failure aborts with
				// a SyncException naming the collection type.
				do {
					this.currentHandler.start();

					this.currentHandler.startRequest();

					this.currentHandler.processResults();

					this.currentHandler.finish();
					try {
						this.currentHandler.collectionMetaData.save();
					} catch (StoreException ex) {
						String collectionName = StringUtil3
								.getCollectionTypeName(this.currentHandler.collectionMetaData);

						throw new SyncException(Translations.getFormatted(
								22, collectionName)
								+ "\r\n" + ex.getMessage(), false);
					}
				} while (this.currentHandler.isDone());
			}
			new Trace();
			// Pending changes are cleared only after every pass has saved successfully.
			this.currentHandler.collectionMetaData.clearPendingChanges();

			if (Log.isDebugEnabled()) {
				Log.debug("Syncing "
						+ this.currentHandler.collectionMetaData.getName()
						+ " finished, new sync key: "
						+ this.currentHandler.collectionMetaData
								.getSyncKey());
			}
			this.host.settings.setStatus(Translations
					.getString(563), -1,
					-1);

			break;
		}

	}

	/**
	 * Default client IDs attached to the initial sync request; subclasses override this to add
	 * entries.
	 */
	protected Vector getExtraParams() {
		return new Vector();
	}

	protected void onPreSync() {
	}

	public void setSyncOnly(Folder folder, boolean syncOnly) {
		this.syncOnly = syncOnly;
	}

	/**
	 * Reports the handler's done flag, or false when no sync is running.
	 */
	public final boolean isHandlerReady() {
		if (currentHandler != null) {
			return this.currentHandler.done;
		}
		return false;
	}

	/**
	 * Under lock, 2 becomes 3 and 1 becomes 0, resuming the current handler if one exists; any
	 * other state leaves everything unchanged.
	 */
	public void resume() {
		synchronized (lock) {
			if (state == 2) {
				state = 3;
				if (currentHandler != null) {
					currentHandler.resume();
				}
			} else if (state == 1) {
				state = 0;
				if (currentHandler != null) {
					currentHandler.resume();
				}
			}
		}
	}

	/**
	 * Returns false for a null folder or when FolderList.deleteFolder returns false. A
	 * StoreException is logged and the method returns true.
	 */
	public static boolean folderExists(Folder folder) {
		FolderList foldersToSync = new FolderList(folderStore);
		try {
			if (folder == null || (!foldersToSync.deleteFolder(folder))) {
				return false;
			}
		} catch (StoreException e) {
			Log.errorWithCause("FolderExistsInTree.", e);
		}
		return true;
	}

	/**
	 * Big-endian read of 4 bytes; the top byte needs no mask because shifting by 24 discards its
	 * sign extension. Bytes 01 02 03 04 give 0x01020304.
	 */
	public static int readInt(byte[] data, int offset) {
		return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
	}

	/**
	 * Big-endian write, most significant byte at offset; 0x01020304 yields 01 02 03 04.
	 */
	public static void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset] = ((byte) (value >> 24));
		buffer[(offset + 1)] = ((byte) (value >>> 16));
		buffer[(offset + 2)] = ((byte) (value >>> 8));
		buffer[(offset + 3)] = ((byte) value);
	}

	/**
	 * Writes the high 32 bits first, then the low 32; 0x0000000100000002L gives 00 00 00 01 00 00
	 * 00 02 across 8 bytes from offset.
	 */
	public static void writeLong(long value, byte[] buffer, int offset) {
		writeInt((int) (value >>> 32), buffer, offset);
		writeInt((int) value, buffer, offset + 4);
	}

}
