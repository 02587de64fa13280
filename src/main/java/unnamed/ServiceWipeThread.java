/*
 * Runs, on its own thread, either a shutdown of an AirSync service or a wipe of its PIM data. With
 * stopService set, run detaches the service from its request queue, sync engine and data
 * collection and stops the engine with a WipeEventForwarder, which relays progress and starts
 * wipeData with file deletion on event 8; the contact and event lists are then closed and the
 * service marked not started whatever happened. Otherwise run wipes PIM data only. wipeData holds
 * the service lock throughout and spares the record store named "wipe in progress" until the end.
 */
package unnamed;

import com.melreno.marja.services.data.Collection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

final class ServiceWipeThread extends Thread {
	private final boolean stopService;
	private final ProgressTracker listener;
	private final Object[] args;
	private final boolean forceWipe;
	private final SessionContext callback;
	private final AirSyncService2 service;

	ServiceWipeThread(final AirSyncService2 service,final String name,final boolean stopService,final ProgressTracker listener,final Object[] args,final boolean forceWipe,final SessionContext callback) {
		super(name);
		this.service = service;
		this.stopService = stopService;
		this.listener = listener;
		this.args = args;
		this.forceWipe = forceWipe;
		this.callback = callback;
	}

	public final void run() {
		if(this.stopService) {
			final WipeEventForwarder wipeEventForwarder = new WipeEventForwarder(this);
			{
				try {
					if(this.service.pendingRequests!=null) {
						this.service.pendingRequests.removeListener(this.service);
					}
					final AirSyncService syncEngine = this.service.syncEngine;
					synchronized(syncEngine.listeners) {
						syncEngine.listeners.removeElement(this.service);
					}
					if(this.service.syncEngine.dataCollection!=null) {
						this.service.syncEngine.dataCollection.removeListener(this.service);
					}
					this.service.syncEngine.stop(wipeEventForwarder);
					if(this.service.statusListeners!=null) {
						this.service.statusListeners.removeAllElements();
					}
				} catch(Exception e) {
					Log.errorWithCause("Unable to stop service",e);
				} finally {
					// Cleanup runs even when stopping failed; each list is closed with errors
					// ignored and then dropped.
					if(this.service.contactList!=null) {
						try {
							this.service.contactList.close();
						} catch(Exception e) {
						}
						this.service.contactList = null;
					}
					if(this.service.eventList!=null) {
						try {
							this.service.eventList.close();
						} catch(Exception e) {
						}
						this.service.eventList = null;
					}
					this.service.started = false;
				}
			}
		} else {
			this.wipeData(this.args,this.forceWipe,false,this.callback);
		}
	}

	private void wipeData(final Object[] args,final boolean forceWipe,final boolean wipeFiles,final SessionContext callback) {
		synchronized(this.service.lock) {
			int tpimCount;
			// repeat until no more PIM items get deleted
			do {
				tpimCount = 0;
				{
					Collection records;
					// With forceWipe set, the event list is wiped only when collection 2 exists
					// and is enabled; without forceWipe it is always wiped, and the contact list
					// follows the same rule with collection 1.
					final boolean value = (((records = this.service.syncConfig.findCollection(2))!=null)&&(records.isEnabled()));
					if((value)||(!forceWipe))
						try {
							// A failing deletion is logged and adds nothing to the count.
							tpimCount += PimUtil.deleteItems(this.service.eventList,null);
						} catch(Exception e) {
							Log.errorWithCause("wipe event list",e);
						}
				}
				{
					Collection records;
					final boolean value2 = (((records = this.service.syncConfig.findCollection(1))!=null)&&(records.isEnabled()));
					if((value2)||(!forceWipe)) {
						try {
							tpimCount += PimUtil.deleteItems(this.service.contactList,null);
						} catch(Exception e) {
							Log.errorWithCause("wipe contact list",e);
						}
					}
				}
				// Any deletion causes a 5 second pause and another pass, so 40 items deleted and
				// then 0 means two passes and one pause.
				if(tpimCount>0) {
					try {
						Thread.sleep(5000L);
					} catch(InterruptedException e) {
					}
				}
			} while(tpimCount>0);
			// Deletes every record store except the marker, then the private files; if that fails
			// the session is flushed and the method returns, skipping syncAll and leaving the
			// marker store in place.
			if(wipeFiles) {
				final Vector records = new Vector();
				records.addElement("wipe in progress");
				deleteStoresExcept(records);
				try {
					delPrivate();
				} catch(Throwable e) {
					Log.errorWithCause("Couldn't delete private data",e);
					if(callback!=null) {
						callback.flushSession();
					}
					return;
				}
			}
			this.service.syncAll();
			try {
				AirSyncService2.closeRecordStoreByName("wipe in progress");
			} catch(Exception e) {
				Log.errorWithCause("wipe force close",e);
			}
			try {
				RecordStore.deleteRecordStore("wipe in progress");
			} catch(Exception e) {
				Log.errorWithCause("wipe final store",e);
			}
			if(callback!=null) {
				callback.flushSession();
			}
		}
	}

	private static void delPrivate() throws IOException {
		final String value;
		// A trailing slash is added so entry names can be appended directly; a missing
		// fileconn.dir.private property throws here and lands in wipeData's catch.
		final String shortPath = ((!(value = System.getProperty("fileconn.dir.private")).endsWith("/"))?new StringBuffer().append(value).append("/").toString():value);
		FileConnection connection = null;
		try {
			for(final Enumeration files = (connection = (FileConnection)Connector.open(shortPath)).list(); files.hasMoreElements();) {
				final String file = (String)files.nextElement();
				DateUtils.deleteFile(new StringBuffer().append(shortPath).append(file).toString(),true);
			}
		} finally {
			if(connection!=null) {
				connection.close();
			}
		}
	}

	/**
	 * Each store is closed before deletion because RMS refuses to delete an open one; failures for
	 * a store are ignored and the loop moves on.
	 */
	private static void deleteStoresExcept(final Vector vector) {
		final String[] recordStores = RecordStore.listRecordStores();
		for(int index = 0; index<recordStores.length; ++index) {
			if(vector.contains(recordStores[index])==false) {
				try {
					AirSyncService2.closeRecordStoreByName(recordStores[index]);
				} catch(Exception e) {
				}
				try {
					RecordStore.deleteRecordStore(recordStores[index]);
				} catch(Exception e) {
				}
			}
		}
	}

	static ProgressTracker getListener(final ServiceWipeThread thread) {
		return(thread.listener);
	}

	static Object[] getArgs(final ServiceWipeThread thread) {
		return(thread.args);
	}

	static boolean getForceWipe(final ServiceWipeThread thread) {
		return(thread.forceWipe);
	}

	static SessionContext getCallback(final ServiceWipeThread thread) {
		return(thread.callback);
	}

	static void wipeDataNow(final ServiceWipeThread thread,final Object[] args,final boolean forceWipe,final boolean wipeFiles,final SessionContext callback) {
		thread.wipeData(args,forceWipe,true,callback);
	}
}
