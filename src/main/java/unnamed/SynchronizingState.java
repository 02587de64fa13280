package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.mail.Folder;
import com.melreno.marja.services.data.Collection;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * State for getting changes on the configured collections from an 
 * email server.
 * Use stop() to terminate.
 */
public final class SynchronizingState extends SyncState {

	private Date lastSyncTime = new Date(0);
	boolean resuming = false;
	private Date pauseUntil = null;
	private Object sleepLock = new Object(); //yielding and paused sync threads sleep on this
	
	private boolean initialized = false; //whether prepareSync has run since the last reset
	private boolean stopped = false;

	private int errorCount = 0;	//Number of repeated generic SyncExceptions handled without notifying user.

	private Vector pendingCollections = new Vector(); //synchronize on this when checking/modifying

	/** The account being synced, and the changed accounts waiting to be applied. */
	static SyncAccount account;
	static Vector pendingConfigs = new Vector();

	
	/**
	 * Marks the state as pending resume when a paused sync was stored.
	 */
	public SynchronizingState(SyncEngineContext context)
	{
		super(context);
		
		// Only a stored pause moves the state to 3. nextState then sees 3 and turns the first pass
		// into a resume instead of a normal sync.
		if(this.hasPendingResume())
		{
			//resume pending
			synchronized (lock)
			{
				// Set under lock because other threads read and change state through the same
				// lock.
				state = 3;				
			}
		}
	}

	/**
	 * Gets the next state, performing any relevant event handling in the process.
	 */
	public final SyncState nextState() 
	{
		new Trace();
		try
		{
			// stop() may have been called while this state was not running. A null result ends the
			// state loop.
			if (stopped)
			{
				return null;
			}

			game.showMessage(Translations.getString(518));

			// Loops because new configs can be queued while the previous batch is being applied.
			while (hasConfigChanges())
			{
				Log.debug("SynchronizingState : Processing configuration changes");
				game.setStatus(Translations.getString(530));
				applyConfigChanges();
			}

			if (!isSyncEnabled())
			{
				// Waits with no timeout. Only wakeUp, queueCollections or stop can release it,
				// because each notifies sleepLock.
				synchronized (this.sleepLock) 
				{
					String accountName = Translations.getString(387);
					game.setStatus(Translations.getFormatted(84, accountName));
					try
					{
						// A stop or new config from before this wait has already notified.
						if (!this.stopped && !this.hasConfigChanges())
						{
							this.sleepLock.wait();
						}
					}
					catch (InterruptedException ie)
					{
						Log.debugWithCause("Exception running SynchronizingState waiting for collection to be enabled", ie);
					}
				}
				
				// A stop() during the wait also wakes this thread, so this check must come before
				// re-entering this state.
				if (this.stopped)
				{
					return null;
				}
				Log.trace("Synchronization thread awoken.  Check if contacts to sync.");
				return game.getSynchronizingState();
			}

			if (game.getPausedState().paused)
			{
				return game.getPausedState();
			}

			// Clears the flag so prepareSync runs once more during this pass. Fetches, moves,
			// meeting responses and syncCollections all call it, but only the first call does any
			// work.
			this.initialized = false;

			// check if we should resume syncing
			boolean maybeResume = false;
			// The read and the reset happen under one lock, so a concurrent writer cannot slip
			// between them and the resume is handled only once.
			synchronized (this.lock) 
			{
				//if there is pending resume
				if (this.state == 3) 
				{
					this.state = 0;
					maybeResume = true;
				}
			}

			//check to see if there is syncing to resume
			if (maybeResume) 
			{
				//check to see if a stop was requested
				if (this.state == 2)
				{
					return null;
				}
			
				// resumeSync syncs the stored collections right away. resuming is then set so the
				// next pass treats any queued collections as due.
				this.resumeSync();
				this.resuming = true;
				return game.getSynchronizingState();
			}
			
            // check to see if we have pending fetches to process
			while (game.getEmailSync().hasPendingFetches()) 
            {
                Log.debug("SynchronizingState : Processing pending fetch commands");
                game.setStatus(Translations.getString(452));
                // The folder sync must have run before fetches are processed. Once initialized is
                // set, later calls return early.
                this.prepareSync();

                game.getEmailSync().processFetches();
            }

            // check for pending moves, and process them
            while (game.getEmailSync().hasPendingMoves()) 
            {
                Log.debug("Processing pending move commands");
                game.setStatus(Translations.getString(498));
                this.prepareSync();

                game.getEmailSync().processMoves();                
            }
            
            // check to see if a stop was requested
            if (this.state == 2) 
			{
				return null;
			}

            // check for any pending meeting responses
            while (game.getEmailSync().hasMeetingResponses()) 
            {
                Log.debug("Processing pending meeting response commands");
                game.setStatus(Translations.getString(539));
                this.prepareSync();

                game.getEmailSync().processMeetingResponses();                
            }            
			if (stopped)
			{
				return null;
			}

			// isSyncDue is true on schedule, or when collections were queued (resuming) and any
			// delay set by queueCollections has passed.
			if (isSyncDue())
			{
				//Check the license status before syncing.
				game.setStatus(Translations.getString(480));
				SyncException2 syncError;
				try
				{
					// Only statuses 0, 100 and 920 let the sync continue. Every other status,
					// including unknown ones, throws a SyncException2 that is caught just below
					// and sent to the error state with its status code.
					int licenceStatus = PimGuard.getStatus(this.account.getAccountKey());
					String product = Translations.getString(2);
					String message;
					switch(licenceStatus)
					{
					
					case 0:
					case 100:
					case 920:
						//licensed; go on syncing.
						break;

					case 910:
                        message = Translations.getFormatted(75, product);
						syncError = new SyncException2(message, licenceStatus);
						throw syncError;

					case 30:
                        message = Translations.getFormatted(76, product);
						syncError = new SyncException2(message, licenceStatus);
						throw syncError;

					case 10:
						String userName = game.getSyncContext().account.username;
						message = Translations.getFormatted(78, userName);
						syncError = new SyncException2(message, licenceStatus);
						throw syncError;

					case 20:
						message = Translations.getFormatted(77, product);
						syncError = new SyncException2(message, licenceStatus);
						throw syncError;

					case 950:
						String wrongDevice = Translations.getFormatted(79, product);
						syncError = new SyncException2(wrongDevice, licenceStatus);
						throw syncError;

					case 940:
						String snceExpired = Translations.getString(483);
						syncError = new SyncException2(snceExpired, licenceStatus);
						throw syncError;

					case 40:
						String noConnection = Translations.getString(484);
						syncError = new SyncException2(noConnection, licenceStatus);
						throw syncError;

					default:
						Log.error("Unexpected response code " + licenceStatus + " from licensing server.");
						String failureNotice = Translations.getString(482);
						syncError = new SyncException2(failureNotice, licenceStatus);
						throw syncError;
					}
				}
				catch (SyncException2 se)
				{
					game.getErrorState().setException(se);
					return game.getErrorState();
				}

				
				// get the collections to sync.  
				Vector colsToSync;
				
				//Add any outstanding resume collections to the collections to be synced.
				synchronized (this.pendingCollections)
				{
					// Swaps in a fresh Vector under the lock. Collections queued from now on go
					// into the new list and are not lost or synced twice.
					colsToSync = this.pendingCollections;
					this.pendingCollections = new Vector();
				}

				// if there were no pending collections, sync all of the account's collections.
				if (colsToSync.size() == 0) 
				{
					// This uses the account's own Vector, not a copy, so the reordering below
					// changes account.collections too.
					colsToSync = this.account.collections;
				}

				// before syncing, move the email collection to the front of the list.
				for(int i=1; i< colsToSync.size(); i++)
				{
					Collection col = (Collection) colsToSync.elementAt(i);
					if(col.getType() == 0)
					{
						colsToSync.removeElementAt(i);
						colsToSync.insertElementAt(col, 0);
						break;
					}
				}
				if(this.state == 2) 
				{
					return null;
				}

				this.syncCollections(colsToSync, false);
				
			}
			// Reached only after a pass with no exception. A GenericSyncException streak is
			// counted only across consecutive failures.
			errorCount = 0;
			return chooseNextState();
		}
		catch (NetworkException ne) 
		{
			Throwable cause = ne.getCause();
			Log.errorWithCause("Network error connecting to server", cause);

			// Temporary network failures wait for the network. Others show the underlying cause
			// when it is an Exception, otherwise the wrapper.
			if (ne.isTemporary()) 
			{
				Log.trace("Moving to waiting for networkstate.");
				return game.getPausedState();
			}
			Log.trace("Moving to error state.");
			if (cause instanceof Exception)
				game.getErrorState().setException((Exception) cause);
			else
				game.getErrorState().setException(ne);
			
			return game.getErrorState();
		}
		catch (AbortException ae) 
		{
			game.recordFailure(ae);
			return game.getPausedState(); 
		}
		catch (InvalidCollectionException ice) 
		{
			Log.error("InvalidCollectionException syncing " + ice.collectionName);
			SynchronizingState.reportCrash(ice);
			game.getErrorState().setException(ice);
			return game.getErrorState();
		}
		catch (InvalidSyncKeyException se) 
		{
			Log.error("CollectionNotInitializedException for collection " + se.collectionName);
			SynchronizingState.reportCrash(se);
			game.getErrorState().setException(se);
			return game.getErrorState();
		}
		catch (CollectionTypeException ie) 
		{
			SynchronizingState.reportCrash(ie);
			Log.error("InvalidSyncKeyException for collection " + ie.collectionName);
			game.getErrorState().setException(ie);
			return game.getErrorState();
		}
		catch (NetworkStatusException nse) 
		{
			// Resets the folder store and runs this state again, so the next prepareSync rebuilds
			// the folders.
			Log.debug("Server responded invalid folder sync key.  Resetting folder collection.");
			SyncCollection.resetFolderStore();
			return game.getSynchronizingState();
		}
		catch (FolderException fe) 
		{
			Log.debugWithCause("Server responded invalid folder.  Removing folder.", fe);
			// Drops the folder the server rejected and retries. syncCollections has already
			// removed its collection from the list being synced.
			SyncCollection.removeFolderFromStore(fe.getFolder());
			return game.getSynchronizingState();
		}
		catch (SyncException se) 
		{
			SyncException syncErr = se;
			if(syncErr instanceof GenericSyncException)
			{
				// The first GenericSyncException retries at once without telling the user. A
				// second one in a row resets the count and falls through to the temporary or fatal
				// handling below.
				if(++errorCount <= 1)
				{
					return game.getSynchronizingState();
				}
				else
				{
					errorCount = 0;
					// If errors persist, report to user and drop through to scheduled retry processing.
				}				
			}

			if(syncErr.isTemporary()) 
			{
				Log.debugWithCause("Temporary Exception during SynchronizingState", syncErr);
				// Back off before retrying so an error does not make the state loop.
            
				// go to sleep for 30 seconds
				Log.trace("Going to sleep for thirty seconds.");
				// Recording the failure and showing the notice inside the lock means a notify sent
				// during that time is not missed. The 30 second wait keeps a repeating temporary
				// error from spinning the loop.
				synchronized (this.sleepLock) 
				{
					game.recordFailure(syncErr);
					game.getSyncContext().setStatus(Translations.getString(580), 1, 0);

					try
					{
						this.sleepLock.wait(30000);
					}
					catch (InterruptedException ie)
					{
						Log.warnWithCause("Exception running SynchronizingState", ie);
					}

					Log.trace("Changing to SynchronizingState");
					if (this.stopped)
					{
						return null;
					}
					return game.getSynchronizingState();
				}
			} 
			else
			{
				SynchronizingState.reportCrash(syncErr);
				Log.errorWithCause("Unexpected exception running SynchronizingState", syncErr);
				game.getErrorState().setException(syncErr);
				return game.getErrorState();
			}
			
		}
		catch (OutOfMemoryError oome) 
		{
			// Collects garbage first so there is memory left to log, report and build the error
			// message.
			System.gc();
			oome.printStackTrace();
			Log.error("OutOfMemory Eexception " + oome.toString() + " running SynchronizingState.");
			Log.trace("Moving to error state.");
			SynchronizingState.reportCrash(oome);
			game.getErrorState().setMessage(Translations.getString(31));
			return game.getErrorState();
		}
		catch (SecurityException se) 
		{
			Log.errorWithCause("Unexpected exception " + se.getMessage() + " running SynchronizingState", se);
			String product = Translations.getString(2);
			SynchronizingState.reportCrash(se);
			// Passes false as the temporary flag, so this error is not retried.
			SyncException syncError = new SyncException(
									Translations.getFormatted(23, product), 
									false, MessageCodes.noAccessToServer.intValue());
			game.getErrorState().setException(syncError);
		    return game.getErrorState();
		}
		catch (Throwable t) 
		{
			t.printStackTrace();
			Log.error("Unexpected exception " + t.toString() + " running SynchronizingState.");
			Log.trace("Moving to error state.");
			reportCrash(t);
			game.getErrorState().setMessage(t.toString());
			return game.getErrorState();
		}
	}	

	// Resumes a sync that was paused and stored in the persisted sync state.
	private void resumeSync() throws SyncException, StoreException
	{
		new Trace();
		Log.debug("resumeSync called");
		if (this.stopped)
		{
			return;
		}
		try
		{
			// Each init is paired with PersistSyncContext.reset in a finally block, so the shared
			// instance is released even when reading fails.
			PersistSyncContext pssc = PersistSyncContext.getInstance();
			pssc.init();
			// Nothing stored means pendingCollections is left as it is. The syncCollections call
			// below still runs on whatever is queued.
			if (!pssc.isEmpty())
			{
				// nothing stored to resume
				if (pssc.getCollections() == null)
				{
					return;
				}
				// The stored force-sync flag becomes the doFullSync argument for the resumed sync.
				this.resuming = pssc.isForceSync();
				synchronized (this.pendingCollections)
				{
					this.pendingCollections = pssc.getCollections();
					if (Log.isDebugEnabled())
					{
						StringBuffer buffer = new StringBuffer();
						Enumeration e = this.pendingCollections.elements();
						while (e.hasMoreElements())
						{
							buffer.append(((Collection) e.nextElement()).getName());
						}
						Log.debug("ResumeSync is syncing collections: " + buffer.toString());
					}
				}
				// Keys 3 and 2 are removed once the collections and flag have been read, so a
				// later start does not resume the same work again.
				pssc.removeValue((byte) 3);
				pssc.removeValue((byte) 2);
			}
		}
		finally
		{
			PersistSyncContext.reset();
		}
		// Runs outside the finally block, after reset, because syncCollections opens
		// PersistSyncContext on its own.
		this.syncCollections(this.pendingCollections, this.resuming);
	}

	private static void reportCrash(Throwable t)
	{
		Hashtable hashTable = new Hashtable();
		hashTable.put("Throwable: ", t.getClass().getName());
		String msg = t.getMessage();
		if (msg != null)
		{
			// The message key is added only when there is a message, so Hashtable never gets a
			// null value, which it would reject.
			hashTable.put("Message: ", t.getMessage());
		}
		Analytics.report("None", "MFE_CRASH", EventType.CRASH_REPORT, hashTable);
	}

	/**
	 * The possibilities after a sync:
	 * 1) There are items in the outbox.  Send the items in the outbox
	 * 2) There are local changes outstanding.  Transmit them.
	 * 3) Direct push is due and no config changes were processed.  Ping.
	 * 4) Needs to sync again immediately.
	 * 5) Sleep and try again a minute later.
	 */
	private SyncState chooseNextState() throws SyncException
	{
		if(this.stopped)
		{
			return null;
		}

		
		// Stays true only when no config changes were applied here. After a change the state skips
		// the ping, so the new config is synced first.
		boolean initialLoop = true;

		while (this.hasConfigChanges())
		{
			initialLoop = false;
			Log.debug("SynchronizingState : Processing configuration changes");
			game.setStatus(Translations.getString(530));
			this.applyConfigChanges();
		}

		if (!this.isSyncEnabled())
		{
			//Pause until sync enabled or woken up.
			synchronized (this.sleepLock)
			{
				String accountName = Translations.getString(387);
				game.setStatus(Translations.getFormatted(84, accountName));
				try
				{
					// A stop or new config from before this wait has already notified.
					if (!this.stopped && !this.hasConfigChanges())
					{
						this.sleepLock.wait();
					}
				}
				catch (InterruptedException ie)
				{
					Log.debugWithCause("Exception running SynchronizingState waiting for collection to be enabled", ie);
				}
			}
			Log.trace("Synchronizatiion thread awoken.  Check if contacts to sync.");
			return game.getSynchronizingState();
		}

		// Check for pending fetches before syncing, since we'll need to restart sync.
		if (game.getEmailSync().hasPendingFetches())
		{
			Log.trace("Pending fetches.  Changing to synchronizing state.");
			return game.getSynchronizingState();
		}

		/*
		* 1) There are items in the outbox.  Send the items
		**/
		boolean outboxHasEntries = false;
		try
		{
			OutboxState outbox = game.getOutboxState();
			MessageTransportStore store = outbox.store;
			if (store.countUnsent() > 0)
				outboxHasEntries = true;
		}
		catch (KeyMissingException se) // don't try outbox again
		{
			Vector c = new Vector();
			Collection collection = this.account.findCollection(2);
			c.addElement(collection);
			this.scheduleCollections(c, 0);
			return game.getSynchronizingState();
		}
		if (outboxHasEntries)
		{
			Log.trace("Moving to message transport state");
			return game.getOutboxState();
		}


		/*
		* 2) There are local changes outstanding.  Transmit them.
		**/		
		PimChangeChecker pcs = game.getPimChangeState();
		if (pcs.hasChanges())
		{
			Log.trace("Moving to checking pim changes state");
			return pcs;
		}

		/*
		* 3) Direct push is due.
		**/
		if (initialLoop && this.account.syncSchedule.isSyncDue(new Date()))
		{
			Log.trace("Direct push enabled.  Changing to pinging state.");
			return game.getSynchronizingState();
		}

		/*
		* 4) It is time to sync again
		**/
		if (this.isSyncDue())
		{
			Log.trace("Time to sync again.  Changing to synchronizing state.");
			return game.getSynchronizingState();
		}

		/*
		* 5) Sleep and try again a minute later.
		**/
		Log.trace("Going to sleep for sixty seconds.");
		// With lastSyncTime still at epoch 0 and no sync finished, the schedule reports time
		// relative to that start.
		long completedRelative = this.account.syncSchedule.computeSyncDelay(lastSyncTime);

		
		synchronized (this.sleepLock)
		{
			// Example: 150000 ms shows as "2" minutes through integer division. 60000 to 119999
			// ms, 1 to 59999 ms and exactly -1 each use their own fixed message. Other values, 0
			// or other negatives, leave the status unchanged.
			if (completedRelative >= 120000)
			{
				String relProgressMin = String.valueOf(completedRelative/60000);
				game.setStatus(Translations.getFormatted(93, relProgressMin));
			}
			else if (completedRelative >= 60000)
			{
				game.setStatus(Translations.getString(558));
			}
			else if (completedRelative > 0)
			{
				game.setStatus(Translations.getString(556));
			}
			else if (completedRelative == -1)
			{
				game.setStatus(Translations.getString(557));
			}
			try
			{
				//Sleep for one minute no matter what.  Asyncronous events will wake the thread through notify().
				this.sleepLock.wait(60000);
			}
			catch (InterruptedException ie)
			{
				Log.warnWithCause("Exception running SynchronizingState getNextState", ie);
			}
		}

		if (this.stopped)
		{
			return null;
		}

		Log.trace("Time to wake up.  Changing to getting pim changes state.");
		// After the sleep, control goes to local change checking, not straight to another sync.
		return game.getPimChangeState();

	}

	// synchronize collections function
	private void syncCollections(Vector colsToSync, boolean doFullSync) throws SyncException, StoreException
	{
		if (Log.isDebugEnabled())
		{
			// Take stock of the current state.
			StringBuffer colsToSyncString = new StringBuffer();

			Vector DebugVector = colsToSync;
			for (Enumeration ePrintAllCol = DebugVector.elements(); ePrintAllCol.hasMoreElements();)
			{
				Collection cCurCol = (Collection) ePrintAllCol.nextElement();
				colsToSyncString.append(cCurCol.getName() + ": " + cCurCol.isEnabled() + ", ");
			}
			Log.debug("synchronizeCollections called with: " + colsToSyncString.toString());
		}
		
		// initialize before the first sync
		this.prepareSync();


		boolean synced = false;
		Enumeration e = colsToSync.elements();
		while (e.hasMoreElements())
		{
			Collection c = (Collection) e.nextElement();

			// isEnabled() gates each collection. Collections that fail it are skipped and are not
			// persisted on pause.
			if(c.isEnabled())
			{
				String collectionName = c.getName();
				String collectionMsg = Translations.getFormatted(94, collectionName);
				game.setStatus(collectionMsg);
				
				if(c.getType() == 0)
				{
					
					Enumeration foldElem = null;
					try
					{
						PersistSyncContext pssc = PersistSyncContext.getInstance();
						pssc.init();

						//if there were no restore folders that were saved to the state machine,
						//	simply sync all
						if (pssc.getFolders() == null)
						{
							//check for the in-middle-of-inbox restore flag
							if (pssc.isSyncInbox())
							{
								//just sync the inbox
								foldElem = new Vector().elements();
								pssc.removeValue((byte) 5);

							}
							else
							{
								foldElem = c.copyFolders().elements();
							}
						}
						else
						{
							//sync the folders that were stored when the sync paused
							foldElem = pssc.getFolders().elements();
							// The stored resume data is removed as soon as it is read, so it is
							// used only once.
							pssc.removeValue((byte) 4);
							pssc.removeValue((byte) 5);
						}

					}
					finally
					{
						PersistSyncContext.reset();
					}



					// Now sync each of the folders.
					while(foldElem.hasMoreElements())
					{
						Folder f = (Folder)foldElem.nextElement();
						game.getEmailSync().setSyncOnly(f, c.isPinned());

						// the inbox is synced separately below
						if (f.type != 2)
						{
							// A folder that is not in the tree stops the whole sync with
							// InvalidCollectionException.
							if (!game.getEmailSync().getFolderTree().deleteFolder(f))
							{
								throw new InvalidCollectionException(f);
							}
							String synchronizeFolderMsg = Translations.getFormatted(95, f.name);
							game.setStatus(synchronizeFolderMsg);

							/** sync the folder **/
							try 
							{
								game.getEmailSync().syncCollection(f, doFullSync, c.getAccountId(), c.getSyncState(), c.isHidden());
							}
							catch(FolderException fe)
							{
								//Remove the collection from the config.
								colsToSync.removeElement(c);
								Log.debug("Collection was removed from config because folder did not exist: " + f);

								this.scheduleCollections(colsToSync, 0);
								throw fe;
							}
						}
						
						// Store the remaining work if a pause was requested.
						if (this.storeRemainingSync(c, e, doFullSync, f, foldElem))
						{
					        Log.debug("synced some folders and paused");
							return;
						}
					}
					
					
					//All of the folders have been synced, but not yet the inbox.
					if (this.storeRemainingSync(c, e, doFullSync, null, foldElem))
					{
				        Log.debug("synced all folders, and paused before syncing inbox");
						return;
					}
					
					
										
					game.setStatus(Translations.getString(566));
					/** sync the inbox **/
					try 
					{
						game.getEmailSync().setSyncOnly(null, c.isPinned());
						game.getEmailSync().syncCollection(null, doFullSync, c.getAccountId(), c.getSyncState(), c.isHidden());
					}
					catch(FolderException fe)
					{
						//Remove the collection from the config.
						colsToSync.removeElement(c);
						Log.debug("Inbox was removed from config");

						this.scheduleCollections(colsToSync, 0);
						throw fe;
					}
				}
				else if(c.getType() == 1)
				{
					/** sync the contacts **/
					game.getContactSync().setSyncOnly(null, c.isPinned());
					try 
					{
						game.getContactSync().syncCollection(null, doFullSync, c.getAccountId(), c.getSyncState(), c.isHidden());
					}
					catch(FolderException fe)
					{
						//Remove the collection from the config.
						colsToSync.removeElement(c);
						Log.debug("Contacts were removed from config");

						this.scheduleCollections(colsToSync, 0);
						throw fe;
					}
				}
				else if(c.getType() == 2)
				{
					/** sync the calendar **/
					game.getCalendarSync().setSyncOnly(null, c.isPinned());
					try 
					{
						game.getCalendarSync().syncCollection(null, doFullSync, c.getAccountId(), c.getSyncState(), c.isHidden());					
					}
					catch(FolderException fe)
					{
						//Remove the collection from the config.
						colsToSync.removeElement(c);
						Log.debug("Calendar was removed from config");

						this.scheduleCollections(colsToSync, 0);
						throw fe;
					}
				}

				synced = true;
				PimGuard.reset();
				//Stop syncing if config changes are waiting.
				synchronized (SynchronizingState.pendingConfigs)
				{
					if (SynchronizingState.pendingConfigs.size() > 0)
					{
						break;
					}
				}		
				
				//If a pause was requested, store the remaining collections and stop.
				boolean markPaused = false;
				synchronized(this.lock)
				{
					// State 1 is a pause request. It is changed to 2 under the lock so only one
					// pause gets stored.
					if (this.state == 1)
					{
						markPaused = true;
						this.state = 2;
					}
				}
				if (markPaused)
				{	
					try
					{
						PersistSyncContext ssc = PersistSyncContext.getInstance();
						ssc.init();
		
						//clear the collections
						ssc.clearCollections(null);

						// The collection just synced is stored again only if its handler is ready.
						// The rest of the enumeration is stored after it, in order.
						if (c.getType() == 0 && game.getEmailSync().isHandlerReady())
						{
							ssc.addCollection(c);
						}
						else if(c.getType() == 1 && game.getContactSync().isHandlerReady())
						{
							ssc.addCollection(c);
						}
						else if(c.getType() == 2 && game.getCalendarSync().isHandlerReady())
						{
							ssc.addCollection(c);
						}
						
						//Now copy all of the remaining collections
						//	into the saved state.
						while (e.hasMoreElements())
						{
							Collection col = (Collection)e.nextElement();
							if(col.isEnabled())
							{
								ssc.addCollection(col);
							}
							
						}
						
						//now mark down the last been/doing next
						ssc.setForceSync(doFullSync);

						ssc.save();
					}
					finally
					{
						PersistSyncContext.reset();
					}	
					
						
					// Returns before the bookkeeping below, so resuming and pauseUntil stay set
					// and isSyncDue can pick the stored work back up.
					return; //return from outer synchronize collections
				}							
			}
		}
		if (synced)
		{
			// flush runs only when at least one collection passed isEnabled() and was synced.
			game.getSyncContext().flush();
		}
		this.resuming = false;
		this.pauseUntil = null;
		// Marks completion. This is the reference time for the schedule's isSyncDue and
		// computeSyncDelay.
		this.lastSyncTime = new Date();
	}
	
	// Returns true if a pause was requested and the remaining work was stored,
	//	false otherwise.
	private boolean storeRemainingSync(Collection c,
			Enumeration e, boolean doFullSync, Folder current, 
			Enumeration foldElem)
	{
		boolean save = false;
		synchronized(this.lock)
		{
			// Same state 1 to 2 change as in syncCollections, so pausing works between folders as
			// well as between collections.
			if (this.state == 1)
			{
				save = true;
				this.state = 2;
			}
		}
		if (save)
		{	
			Log.debug("Storing folders still to sync");
			try
			{
				PersistSyncContext ssc = PersistSyncContext.getInstance();
				ssc.init();
				
				//reset the collection stuff, and start again
				ssc.removeValue((byte) 2);
				
				ssc.clearCollections(null);
				ssc.addCollection(c);

				//Now copy all of the remaining collections
				//	into the saved state.
				while (e.hasMoreElements())
				{
					Collection col = (Collection)e.nextElement();
					if(col.isEnabled())
					{
						ssc.addCollection(col);
					}
				}
				
				ssc.removeValue((byte) 3);

				//now mark down the last been/doing next
				ssc.setForceSync(doFullSync);
				
				ssc.removeValue((byte) 5);
				// The inbox flag is always set because the inbox is synced after every other
				// folder and is still pending at any folder pause.
				ssc.setSyncInbox(true);
				ssc.removeValue((byte) 4);
				
				ssc.clearFolders(null);
				// current is null when the pause comes just before the inbox, so no folder is
				// stored then.
				if (game.getEmailSync().isHandlerReady() && current != null)
				{
					ssc.addFolder(current);
				}
				
				//now directly mark the rest of the folders
				while (foldElem.hasMoreElements())
				{
					Folder f = (Folder)foldElem.nextElement();
					ssc.addFolder(f);
				}

				ssc.save();				
			}
			finally
			{
				PersistSyncContext.reset();
			}
			return true;
		}
		
		// No pause: clear any leftover persisted sync state.
		 try
		 {
		 	PersistSyncContext ssc = PersistSyncContext.getInstance();
			ssc.init();
			// With no pause requested, any leftover resume keys are cleared, so a stale pause is
			// not resumed later.
			if (!ssc.isEmpty())
			{
				Log.debug("The Persistent Sync State structure was not empty. Resetting from: " + ssc.toString());
				ssc.removeValue((byte) 2);
				ssc.removeValue((byte) 4);
				
				ssc.removeValue((byte) 3);
				ssc.removeValue((byte) 5);
			}
		 }
		 finally
		 {
		 	PersistSyncContext.reset();
		 }
		return false;
	}
	
	// A sync is due when the schedule says so, or when queued collections
	//	are waiting and their pause (if any) has run out.
	private boolean isSyncDue()
	{
		if (this.account.syncSchedule.isSyncDue(this.lastSyncTime))
		{
			return true;
		}
		
		if (this.resuming)
		{
			Date now = new Date();
			// With no delay set, queued collections count as due at once.
			if (this.pauseUntil == null)
			{
				return true;
			}
			// if the end time of the pause is in the past
			if (this.pauseUntil.getTime() < now.getTime())
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void prepareSync() throws SyncException 
	{	
		if(this.initialized)
		{
			return;
		}

		ServerInfo info = game.getSyncContext().getServerInfo();
		// Stored server info that still holds only default values is reset before the first folder
		// sync.
		if (info.protocolVersion == 0 && info.serverName.equals("unknown") && info.supportedCommands.size() == 0)
    	{
			game.getSyncContext().resetServerInfo();
    	}

        // perform initialization during our first sync
        if (game.getEmailSync() != null) 
        {
            game.getEmailSync().performFolderSync();
        	game.getSyncContext().save();

        }
        
        this.initialized = true;
    }
	
	//Messages this state that config has changed or state has been stopped.
    protected final void wakeUp()
    {
		synchronized (this.sleepLock) 
		{				
			// notify wakes one waiter. Only the sync thread waits on sleepLock.
			this.sleepLock.notify();
		}
    }	
    
	/** Queues a changed account; the state thread applies it before its next pass. */
	public final void applyAccount(SyncAccount newAccount)
	{
		synchronized (SynchronizingState.pendingConfigs)
		{
			SynchronizingState.pendingConfigs.addElement(newAccount);
		}
		this.wakeUp();
	}

	private boolean hasConfigChanges()
	{
		synchronized (SynchronizingState.pendingConfigs)
		{
			return SynchronizingState.pendingConfigs.size() > 0;
		}
	}

	/** Whether the account has a collection to sync. */
	private boolean isSyncEnabled()
	{
		for (int i = 0; SynchronizingState.account != null && i < SynchronizingState.account.collections.size(); i++)
		{
			if (((Collection) SynchronizingState.account.collections.elementAt(i)).isEnabled())
			{
				return true;
			}
		}
		return false;
	}

	public final void scheduleCollections(Vector collections, int syncDelay)
	{
		queueCollections(collections, syncDelay, true);
	}

    public final void queueCollections(Vector collections, int syncDelay, boolean doDelta) 
	{
		//synchronized so that concurrent callers do not double up the collections.
		synchronized (this.pendingCollections)
		{
			// iterate through passed collections to add the collection to this.pendingCollections.
			Enumeration newCollections = collections.elements();
			while (newCollections.hasMoreElements()) 
			{
				Collection collection = (Collection)newCollections.nextElement();

				// if it doesn't already exist, append it to the list
				if (!this.pendingCollections.contains(collection))
				{
					// clone the collection before adding it into the vector
					this.pendingCollections.addElement(collection.copy());
				}
				// the collection already exists.  Instead of adding a new collection to the vector,
				//	 just replace the old one.
				else
				{
					this.pendingCollections.removeElement(collection);
					this.pendingCollections.addElement(collection.copy());
				}
			}	
		}

		// This is set after the list lock is released. A false value here means only the schedule,
		// not this queue, can make a sync due.
		this.resuming = doDelta;

		// Example: a syncDelay of 5000 makes isSyncDue return false for this queue until 5 seconds
		// from now. 0 or a negative value means no delay.
		if (syncDelay > 0)
		{
			this.pauseUntil = new Date(new Date().getTime() + syncDelay);
		}
		else
		{
			this.pauseUntil = null;
		}
		
		synchronized (this.sleepLock)
		{
			this.sleepLock.notify();
		}
	}

	private void applyConfigChanges() throws SyncException
	{
		//copy each element to a vector so the configs can be processed without locking pendingConfigs.
		Vector configs = new Vector();
		// Takes everything out under the lock, then applies the changes without holding it.
		synchronized (SynchronizingState.pendingConfigs)
		{
			while (SynchronizingState.pendingConfigs.size() > 0) 
			{
				configs.addElement(SynchronizingState.pendingConfigs.elementAt(0));
				SynchronizingState.pendingConfigs.removeElementAt(0);
			}	
		}
		
		if (Log.isInfoEnabled()) 
		{
			Log.debug("Processing changes to " + configs.size() + " configs.");
		}
		
		Enumeration e = configs.elements();
		while (e.hasMoreElements())
		{
			SyncAccount newConfig = (SyncAccount) e.nextElement();

			//update collection sync status
			if (SynchronizingState.account != null)
			{
				Enumeration colToChange = newConfig.collections.elements();
				while (colToChange.hasMoreElements())
				{
					Collection changeCol = (Collection)colToChange.nextElement();

					if (changeCol == null)
					{
						Log.error("Null value in newConfig.collections enumeration");
						continue;
					}

					Collection curCol = SynchronizingState.account.findCollection(changeCol.getType());
					if(null == curCol)
					{
						// A collection type that is new to the account starts syncing only if isEnabled()
						// is true for it.
						if(changeCol.isEnabled())
						{
							this.startCollectionSync(changeCol);
						}
					}
					else if (curCol.isEnabled() && !changeCol.isEnabled())
					{
						this.stopCollectionSync(curCol);
					}
					else if (!curCol.isEnabled() && changeCol.isEnabled())
					{
						this.startCollectionSync(changeCol);
					}
					else if (curCol.isEnabled() && changeCol.isEnabled())
					{
						int type = changeCol.getType();
						switch(type)
						{
							case 0:
							
								// For email, a change in getAccountId() or getSyncState() restarts the collection.
								// Otherwise only the folders missing from the new list are
								// deleted.
								if (curCol.getAccountId() != changeCol.getAccountId())
								{
									this.stopCollectionSync(curCol);
									this.startCollectionSync(changeCol);
								}
								else if (curCol.getSyncState() != changeCol.getSyncState())
								{
									this.stopCollectionSync(curCol);
									this.startCollectionSync(changeCol);
								}
								else
								{
									this.removeFolders(curCol.copyFolders(), changeCol.copyFolders());
								}

								break;

							// Calendar restarts only on a getAccountId() change. Contacts with isEnabled() true on
							// both sides are left as they are.
							case 2: 
								
								if (curCol.getAccountId() != changeCol.getAccountId())
								{
									this.stopCollectionSync(curCol);
									this.startCollectionSync(changeCol);
								}
								break;
								
						}
	
					}
					
				}
			}
			
			//copy account configuration
			SynchronizingState.account = (SyncAccount) newConfig.copy();

			if(!this.isSyncEnabled())
			{
				//Sync is not enabled: reset the folder store.
				SyncCollection.resetFolderStore();
			}
			
			//apply any changes to the connection
			CookieHttpConnector connector = CookieHttpConnector.getInstance();
			connector.configureProxy(SynchronizingState.account);
			SyncContext helper = game.getSyncContext();
			helper.account = SynchronizingState.account;
		}
		
		//if there were config changes, queue the collections to be synced again
		if (configs.size() > 0)
		{
			// Every collection is queued with no delay after a config change. The delta flag is
			// false only for a polling-only schedule.
			this.queueCollections(SynchronizingState.account.collections, 0, !SynchronizingState.account.syncSchedule.isSyncDisabled());
		}
	}

	private void startCollectionSync(Collection col)
	{
		if (Log.isInfoEnabled()) 
		{
			Log.trace("Config changed.  Start syncing collection " + col.getName());
		}
		
		switch (col.getType())
		{
			case 0:
				
				EmailSyncCollection ec = game.getEmailSync();
				if (ec == null)
				{
					return;
				}
				Enumeration vfolders = col.copyFolders().elements();
				while(vfolders.hasMoreElements())
				{
					Folder f = (Folder)vfolders.nextElement();
					ec.setSyncOnly(f, col.isPinned());
				}
			break;
			
			case 1:
				game.getContactSync().setSyncOnly(null, col.isPinned());
			break;
			
			case 2:
				game.getCalendarSync().setSyncOnly(null, col.isPinned());
			break;
			
		}
	}

	private void stopCollectionSync(Collection col) throws SyncException
	{
		if (Log.isInfoEnabled()) 
		{
			Log.trace("Config changed.  Stop syncing collection " + col.getName());
		}


		switch (col.getType())
		{
			case 0:
				
				
				EmailSyncCollection ec = game.getEmailSync();
				if (ec == null)
				{
					return;
				}
				
				// An empty keep list makes removeFolders delete every non-inbox folder. The inbox
				// is handled just below.
				Vector remainViews = new Vector();
				
				// remove the data of all folders except the inbox.
				this.removeFolders(col.copyFolders(), remainViews);

				// look up the inbox in the folder tree
				Folder inboxViewToStay;
				try 
				{
					inboxViewToStay = ec.getFolderTree().getFolderByType(2);
				} 
				catch (StoreException se) 
				{
					Log.error("Error getting folder id for inbox from folder tree. " + se.toString());
					// Store and serialization failures are both turned into a SyncException with
					// false as the temporary flag, so no retry follows.
					throw new SyncException(Translations.getString(87), false);
				} 
				catch (SerializationException see) 
				{
					Log.error("Error getting folder id for inbox from folder tree. " + see.toString());
					throw new SyncException(Translations.getString(87), false);
				}

				ec.deleteFolderData(inboxViewToStay);
								
				
			break;
			
			case 1:
				//Clear out state as well as Stores and resync the next time this collection is enabled.
				this.game.getContactSync().stopSyncing();
			break;
			
			case 2:
				this.game.getCalendarSync().stopSyncing();
			break;
			
		}
	}

	// removeFolders will remove any folders that are not in the passed in vector.  The inbox will be ignored.
	private void removeFolders(Vector folders, Vector viewsToStay)
	{
		for (Enumeration folderElem = folders.elements(); folderElem.hasMoreElements();)
		{
			Folder f = (Folder)folderElem.nextElement();
			// The inbox (type 2) is never deleted here, even when it is missing from viewsToStay.
			if (f.type != 2 && !viewsToStay.contains(f))
			{
				// delete each folder one by one
				game.getEmailSync().deleteFolderData(f);
			}
		}
	}
	
	public final int getType()
	{
		return 1;
	}
	
	public final void stop()
	{
		// Set before notifying, so a thread woken from sleepLock sees stopped and returns null.
		this.stopped = true;

		//ensure thread not hung
		synchronized (this.sleepLock)
		{				
			this.sleepLock.notify();
		}
	}

}
