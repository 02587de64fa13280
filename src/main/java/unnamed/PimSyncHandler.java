package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ChangeRecord;
import com.melreno.marja.client.models.Config;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 *  This class implements the PIM synchronization procedure.
 *
 */

public final class PimSyncHandler extends AbstractSyncTask {

    private PIMList pimList;
    private Vector pendingChanges;
    private PimListStore listStore;
    private Vector clientIds;
    private PimItemHandler currentEntity;
    private boolean limitExempt=false;
    private SyncingCollectionMetaData collection;
    private static final String[] duplicateExceptionClasses ={ "net.rim.device.apps.api.addressbook.DuplicateAddressBookEntryException" };
    
    private Hashtable uidMap;
    
    private Hashtable contactMap;
    private Vector pendingUids;
    
    private TimeZoneRepository tzHelper;
    
    // Determine if the exception is thrown because the contact is duplicate to another contact
    private static boolean isDuplicateException(Exception e) {
        // A duplicate is recognised either by this message text or by the exception class name,
        // compared without case.
        if (!StringUtil3.isBlank(e.getMessage()) && e.getMessage().indexOf("Contact with specified name already exists and duplicates are not allowed")!=-1)
            return true;
        for (int i=0;i<duplicateExceptionClasses.length; i++) {
            if (e.getClass().getName().equalsIgnoreCase(duplicateExceptionClasses[i]))
                return true;
        }
        return false;
    }
    
    private TimeZoneRepository getTzHelper() {
        if (tzHelper==null) {
            tzHelper=new TimeZoneRepository();
        }
        return tzHelper;
    }
    
    /** 
     * @param collection The metadata of the PIM collection being synced
     * @param keyMap The TwoWayKeyMap instance which contains the client and server keys for this collection
     * @param settings The application settings
     * @param baseStore The base sync store
     * @param list The javax.microedition.pim.PIMList instance representing the PIM collection which will be synced
     * @param account A reference to the SyncAccount account parent object
     * @param limitExempt Should the collection be exempt from the large change set limit
     */
    public PimSyncHandler( SyncingCollectionMetaData collection, TwoWayKeyMap keyMap,
                            SyncContext settings,
                            BaseSyncStore baseStore,
                            PIMList list,
                            SyncAccount account , boolean limitExempt, int deviceClass, Hashtable uidMap, Hashtable contactMap, Vector pendingUids) {
        super(collection, keyMap,settings,baseStore, account, deviceClass);
        
        Trace method = new Trace();
        
        this.uidMap=uidMap;
        this.contactMap=contactMap;
        this.pendingUids=pendingUids;
        
        this.limitExempt = limitExempt;
        pimList = list;
        this.collection = collection;
        

        if (pimList instanceof EventList) {
            currentEntity = new Event2(getTzHelper());
            ((Event2)currentEntity).syncEventAttendees=account.syncEventAttendees;
        } else if (pimList instanceof ContactList) {
            currentEntity = new ContactConverter();
        }
    }
    
    public final int queryItemCount() throws SyncException {
        int itemCount= super.queryItemCount();
        // A serverEstimateLimit of 0 or less turns the check off. Exempt collections are never
        // limited.
        if (!limitExempt && (itemCount > store.serverEstimateLimit && store.serverEstimateLimit >0)) {
                throw new LargeChangeSetException(collectionMetaData.getType(),itemCount, store.serverEstimateLimit);

        }
            
        return itemCount;
    }
    
    public final void execute() {
        if (listStore!=null) 
            listStore.close();
    }
    
    public final int getBatchSize() {
    	// The batch size is taken straight from DeviceInfo.getDeviceClass().
    	return DeviceInfo.getDeviceClass();
    }
    
    public final int getTotalCount() {
        Trace method = new Trace();
        // takeChanges is called before onResume, so onResume can put restored records in front of
        // the fresh changes before they are counted.
        pendingChanges = collectionMetaData.takeChanges();
        onResume();
        itemCount = pendingChanges.size();
        return itemCount;    
    }
    
    private Vector loadAndFilterRecords(Vector changes) {
        
        // Walks backwards so that removeElementAt(i) never shifts an element that is still to be
        // visited. The same vector is changed in place and returned.
        for (int i=changes.size()-1;i>=0;i--) {
            ChangeRecord record = (ChangeRecord)changes.elementAt(i);
            
            // Only states 0 and 1 get their item loaded here, and only if no data is attached yet.
            // State 2 records carry a client value instead, which start() sets later. A failed
            // load is only logged, so the record reaches applyChange with null data.
            if (record.getData()==null && (record.getState()==1 || record.getState()==0)) {
                try {
                    PIMItem item = listStore.findItem(record.getRecordId());
                    record.setData(item);
                } catch (Exception e) {
                    Log.error("Failed to load data for change record for item "+ record.getRecordId());
                }
            }
            
            // Records that ChangeSyncer rejects are dropped before any conversion, so they never
            // count as pending items.
            boolean syncable = ChangeSyncer.getInstance().applyChange( record, pimList,context );
        
            if (!syncable) {
                Log.trace("Removing change record that cannot be synced to server: "+ record);
                changes.removeElementAt(i);
            }
        }
        
        return changes;
    }
    
    public final void start() {
        Trace method = new Trace();
        
        // The store is opened on each start and closed in execute().
        listStore = new PimListStore(tzHelper,pimList, DeviceInfo.getInstance().isIdle(), new Date());
        
        try {
            // Passes true when the server lacks ItemOperations, so full item data is then read
            // from the device store.
            listStore.open(!channel.getServerInfo().hasCommand("ItemOperations"), store.syncEventAttendees);
        } catch (StoreException e) {
            Log.errorWithCause("Unexpected exception opening PIM store: "+this.collection.getName(), e);
            throw new IllegalArgumentException("Failed to open PIM store");
        }
        
        // Only up to windowSize records are handled in this pass. The rest stay in pendingChanges,
        // and finish() uses them to keep done set.
        Vector changes = takeFirst(pendingChanges, store.windowSize);
        
        loadAndFilterRecords(changes);
        
        // Backwards to facilitate easy deletion of items that cannot be written to the server
        for (int i = changes.size() - 1; i >= 0; i--) {
            ChangeRecord record = (ChangeRecord) changes.elementAt(i);
            PIMItem pimItem = null;

            try {
                method = new Trace();

                if (record != null) {
                    if (record.getState() == 2) {
                        // Deleted PIM entities carry their client value so they can be deleted on the server
                        record.setData(context.getClientValue(record.getRecordId()));
                    } else if (!(record.getData() instanceof SyncItem)) {
                        // Store the data as a pimItem regardless of how it was loaded
                        pimItem = (PIMItem) record.getData();

                        if (pimItem == null) {
                            Log.debug("There was no data for item: " + record.getRecordId());
                            continue;
                        } else {
                            String entryId = context.getClientValue(record.getRecordId());
                            
                            // Without a key map entry the item is sent to the server as a new item
                            if (StringUtil3.isBlank(entryId))
                                record.setState(1);
                            
                            PimItemHandler item = null;

                            // Changed contacts go through loadContact, which may fetch the full
                            // item from the server with ItemOperations. New contacts are built
                            // from the local item only.
                            if (record.getState() == 0 && pimList instanceof ContactList) {
                                item = loadContact(pimItem, entryId);
                            } else {                              
                                if (pimList instanceof ContactList) {
                                    // Without ItemOperations the store already holds the full
                                    // contact data, because start() opens it with that flag.
                                    // Pending values are applied before the item is added.
                                    if (!channel.getServerInfo().hasCommand("ItemOperations")) {                                            
                                        item = listStore.readItem(pimItem);
                                        ((ContactConverter)item).applyPending();
                                        
                                    } else {
                                        if (pimList instanceof ContactList) {
                                            item = new ContactConverter();
                                        } else {
                                            item = new Event2(getTzHelper());
                                        }
                                    }
                                    
                                    item.addItem(pimList,pimItem);
                                    
                                    
                                } else { // calendar
                                    Event2 event = (Event2) listStore.readItem(pimItem);
                                    item = event;
                                    event.applyPending();
                                    
                                    event.addItem(pimList, pimItem);
                                    
                                    // explicitly set timezone id
                                    Config config = ServiceLocator.getSettingsStore().getConfig();
                                    String sTimeZoneId = config.getTimeZoneId();
                                    // Uses the configured time zone, or UTC when the repository
                                    // has no info for that id.
                                    String sTimezoneData =getTzHelper().getTimeZoneInfo(sTimeZoneId);
                                    if (sTimezoneData==null)
                                        sTimezoneData=getTzHelper().getTimeZoneInfo("UTC");
                                    
                                    event.setTimeZone(sTimezoneData);
                                    
                           
                                    // An exception instance must have a UID, and that UID must
                                    // still be in pendingUids. A missing UID throws a
                                    // PIMException. A UID that is not pending throws
                                    // DuplicateEntryException, and the record is dropped with only
                                    // a warning. The UID is removed from pendingUids after use, so
                                    // a second exception with the same UID counts as a duplicate.
                                    if (event.isException()) {
                                        // store the item ref by uid so that the exceptions can be attached later
                                        String uid=null;
                                        if (pimItem.countValues(Event.UID)>0) {
                                            uid=pimItem.getString(Event.UID, 0);
                                        }                                    
                                        if (uid==null)                                                                                                                                                            
                                            throw new PIMException(Translations.getString(64) + " " + event.getSubject()); 
                                        
                                        if (!pendingUids.contains(uid)) {                                              
                                            throw new DuplicateEntryException( Translations.getFormatted(4, event.getSubject())); 
                                        }
                                        
                                        contactMap.put(uid, event.getItemRef());                                            
                                        pendingUids.removeElement(uid);
                                        
                                    } 
                                    
                                    PimItemStore.getInstance().removeCategory(event,sTimezoneData);
                                }
                                // If the item was not newly added to the device, set the Id for the item from the key map
                                if (record.getState() != 1) {
                                    item.setEntryId(entryId);
                                }
                            }

                            // Set the data of the record to the new client entity which will be sent to the server
                            record.setData(item);
                        }
                    }
                }
            }
            catch(DuplicateEntryException e) {
                Log.warn(e.getMessage());
                changes.removeElementAt(i);
            }
            catch (Throwable t) {
                t.printStackTrace();

                // Catch all exceptions and simply remove the change record so it is not sent to the server
                Log.errorWithCause("PIMSyncHandler::prepareClientChangesForSync", t);
                changes.removeElementAt(i);
            }
            finally {
                // Runs for every record, including skipped and removed ones, so progress counts
                // all records taken from the window.
                reportProgress();
            }
        }
        // Only the records that survived preparation remain here. processResults reads them for
        // deletions.
        pendingItems = changes;
    }

    /**
     * Stores the key pairs returned by the server and removes the client keys of
     * the items that were deleted on the device.
     * 
     * @throws SyncException
     */
    public final void processResults() throws SyncException {
        Trace method = new Trace();
        if (fetchRequest == null)
            throw new IllegalStateException("currentResponse is null calling postProcessClientChanges.");

        // First store the key pairs returned by the server
        SyncState2 state = fetchRequest;

        // Each server response pair is written to the key map. The first store failure aborts the
        // whole result step with a SyncException.
        if (state.responses.size()>0) {
            Hashtable syncResponses = state.responses;
            Enumeration responseKeys = syncResponses.keys();

            while (responseKeys.hasMoreElements()) {
                String key = (String) responseKeys.nextElement();
                String value = (String) syncResponses.get(key);
                try {
                    context.putPair(value, key);
                }
                catch (StoreException e) {
                    String[] args = new String[] {key, value};                    
                    throw new SyncException(Translations.getWithArgs(0, args) + "\r\n" + e.getMessage(), false);
                }
            }
        }
        // Remove the client keys of the records deleted on the device
        if (this.pendingItems!=null && this.pendingItems.size()>0) {
            Enumeration elems=pendingItems.elements();
            while (elems.hasMoreElements()) {
                ChangeRecord record=(ChangeRecord)elems.nextElement();
                // Only deleted records (state 2) lose their client key, and only after the server
                // responses are stored.
                if (record.getState()==2) {
                    try {
                        context.removeClientKey(record.getRecordId());
                    } catch (StoreException e) {
                        String text = record.toString();
                        
                        throw new SyncException(Translations.getFormatted(5, text) + "\r\n" + e.getMessage(), false);
                    }
                }
            }            
        }
    }

    public final void finish() {
        Trace method = new Trace();
        
        if (fetchRequest == null)
            throw new IllegalStateException("currentResponses is null calling postProcessServerResponse");
        
        boolean includeCategories=false;
        if (this.collectionMetaData.getType()==1) {
            includeCategories=store.includeContactCategories;
        }
        
        listStore.recordUpdatedUids(clientIds,includeCategories);
        
        // The collection is not done while the server reports more items or while local pending
        // changes remain, including records added back by addEntityToStore or updateEntity.
        done = fetchRequest.moreAvailable;
        
        if (pendingChanges!=null) {
            done |= pendingChanges.size()>0;
        }
        
    
        // The new sync key is saved only after the store has finished the sync with the collected
        // client ids.
        collectionMetaData.setSyncKey(fetchRequest.syncKey);
    }

    public final void startRequest() throws SyncException {
        Trace method = new Trace();
        // The initial capacity is never larger than windowSize, even when the expected count is
        // bigger.
        clientIds = new Vector(Math.min(itemCount, store.windowSize));
        super.startRequest();
    }
    
    /**
    * This method will add a new item to the PIMList it is responsible for, if an
    * item with that server id does not already exist on the device.
    * 
    * It will run reportProgress regardless of success
    * 
    * @param serverId The id of the entities in server terms (and therefore which
    * is located on the key map)
    * @param data The actual data in the server response
    */
   public final void addItem(String serverId, WbxmlParser data) {
       try {
           // If the keyMap contains the server id, the item exists on the
           // client and is updated instead
           if (StringUtil3.isBlank(serverId) || StringUtil3.isBlank(context.getServerValue(serverId))) {
               currentEntity.parseResponse(data);
               
               if (currentEntity instanceof Event2) {                  
                   ((Event2)currentEntity).setOrganizerEmail(store.emailAddress);
               }
               
               currentEntity.setEntryId(serverId);
            
               if (currentEntity instanceof Event2) {
                   // Only events allowed by the device constraints are synced
                   boolean syncable=ChangeSyncer.getInstance().isSyncable( (Event2)currentEntity );                   
                   if (syncable) {
                       // The event is cloned before it is stored because currentEntity is reset in
                       // finally and reused for the next server item.
                       currentEntity=PimItemStore.getInstance().cloneItem((Event2)currentEntity);
                       addEntityToStore(currentEntity);
                   }
                   else {
                       Log.trace("Did not sync event to device due to device constraints");
                   }
                   
               }
               else {                 
                   addEntityToStore(currentEntity);
               }                                       
           } else {
               updateItem(serverId,data);
           }
       } catch (StoreException e) {
           String[] args=new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)};
           throw new SyncException(Translations.getWithArgs(1, args)+"\n\r"+e.getMessage(), false);
       } catch (ContactWriteException e) {
           String[] args=new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)};
           Log.warn(Translations.getWithArgs(1, args)+"\n\r"+e.getMessage());
           return;
       } catch (Exception e) {
            // A duplicate is turned into a SyncException carrying the duplicateAddressException
            // code, so the caller can tell it apart from other failures.
            if (isDuplicateException(e)) {
                int code=MessageCodes.duplicateAddressException.intValue();
                throw new SyncException(Translations.getString(78),false, code);
            }
            String[] args=new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)};
            throw new SyncException(Translations.getWithArgs(1,args)+"\n\r"+e.getMessage() + " " + e.getClass().getName(), false);
            
        } finally {
           // Resets the shared parser entity on every path, so data from one server item cannot
           // leak into the next.
           currentEntity.reset();
           reportProgress();
       }
   }
   
   /**
    * This method will update the item with the given server id on the device, or
    * add it if the key map holds no client id for it.
    * 
    * It will run reportProgress regardless of success
    * 
    * @param serverId The id of the entities in server terms (and therefore which
    * is located on the key map)
    * @param data The actual data in the server response
    */
   public final void updateItem(String serverId, WbxmlParser data) {
       Trace method = new Trace();
       try {
           // If the keyMap does not contain the server id, the item is added instead
           if (StringUtil3.isBlank(context.getServerValue(serverId))) {
               addItem(serverId, data);
               return;
           }

           currentEntity.parseResponse(data);
           if (currentEntity instanceof Event2) {                  
               ((Event2)currentEntity).setOrganizerEmail(store.emailAddress);
           }
                                                 
           currentEntity.setEntryId(serverId);
            
           PimItemHandler entity = currentEntity;
           // Events that no longer pass the device constraints are deleted from the device instead
           // of being updated.
           if (entity instanceof Event2) {
               boolean syncable = ChangeSyncer.getInstance().isSyncable((Event2) entity);
               if (!StringUtil3.isBlank(context.getServerValue(serverId))) {
                   if (syncable) {
                       updateEntity(PimItemStore.getInstance().cloneItem((Event2) entity));
                   } else {
                       // Events no longer allowed on the device are removed
                       deleteItem(serverId);
                   }
               } else if (syncable) {
                   addEntityToStore(entity);
               }
           } else {
               updateEntity(entity);
           }
        
       }
       catch (StoreException e) {
           String[] args = new String[] { serverId,StringUtil3.getCollectionTypeName(collectionMetaData) };
           throw new SyncException(Translations.getWithArgs(2, args)+"\n\r"+e.getMessage(), false);
       }
       catch (ContactWriteException e) {
           String[] args = new String[] { serverId,StringUtil3.getCollectionTypeName(collectionMetaData) };
           Log.warn(Translations.getWithArgs(2, args)+"\n\r"+e.getMessage());
           return;
       }
       catch (Exception e) {
            if (isDuplicateException(e)) {
                int code=MessageCodes.duplicateAddressException.intValue();
                throw new SyncException(Translations.getString(78),false, code);
            }
            String[] args=new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)};
            throw new SyncException(Translations.getWithArgs(2, args)+"\n\r"+e.getMessage() + " " + e.getClass().getName(), false);
        } finally {
           currentEntity.reset();
           reportProgress();
       }
   }
   
    
    /**
    * This method will delete an entity with the provided server id
    * 
    * @param serverId The server side id to delete
    */
   public final void deleteItem(String serverId) {
       Trace method = new Trace();
       try {
           String clientId;
           // A server id without a client key means the item is not on the device, and the delete
           // is ignored. Progress is still reported in finally.
           if (StringUtil3.isBlank(clientId = context.getServerValue(serverId))) {
               // If there are no key maps with the serverId, the item is not on the client, and the delete request can be ignored
               return;
           } else {
               try {
                   // Exception entities are removed before the master event. A failure there is
                   // only logged, so the master is still deleted and its server key removed.
                   removeExceptions(clientId);
               } catch (Exception e) {
                   Log.error("Failed to remove exceptions to entity with client id "+clientId);
               }
               listStore.deleteItem(clientId);
               context.removeServerKey(serverId);
           }
       } catch (StoreException e) {
           String text = StringUtil3.getCollectionTypeName(collectionMetaData);
           throw new SyncException(Translations.getFormatted(6, text) + "\n\r" + e.getMessage(), false);
       }  catch (PIMException e) {
           String text = StringUtil3.getCollectionTypeName(collectionMetaData);
           throw new SyncException(Translations.getFormatted(6, text) + "\n\r" + e.getMessage(), false);
       } finally {
           reportProgress();
       }
   }
   
   private ContactConverter loadContact( PIMItem item, String serverId) throws IOException, PIMException {
       Trace method = new Trace();
       
       ContactConverter contact;
       
       // Without ItemOperations the contact comes from the local store. With it, the full contact
       // is fetched from the server. If the fetch fails, the local item is used and pending values
       // are not applied.
       if (!channel.getServerInfo().hasCommand("ItemOperations")) { 
           contact = (ContactConverter)listStore.readItem(item);
           contact.uid=serverId;
       } else {
           contact = new ContactConverter();
           
           // Fetch the complete contact from the server
           try {
               MailboxCommand command = new MailboxCommand(collectionMetaData.getCollectionId(),serverId,1,contact,false);
               ItemOperationsCommand cmd = new ItemOperationsCommand(command);
               channel.send(cmd);
           }
           catch (Throwable t) {
               t.printStackTrace();
               Log.warnWithCause("Fetching complete contact data", t);
               contact.addItem(pimList,item);
               contact.uid=serverId;
               return contact;
           }
       }
       
       contact.applyPending();
       contact.addItem(pimList,item);
       return contact;
   }
    
    
    /**
     * Adds the pim entity to the device.
     * @param pimEntity
     * @return String The pimEntity.getEntryId() in client id terms, or null on failure
     */
    private String addEntityToStore(PimItemHandler pimEntity) {
        String clientEntryId=null;
        try {
            if (pimEntity instanceof Event2) {
                PimItemStore pimStore = PimItemStore.getInstance();
                pimEntity=pimStore.addCategory((Event2) pimEntity, channel.account.extraData);
            } else if (pimEntity instanceof ContactConverter ) {
                // A contact with whitespace only in both value 3 and value 5 is skipped and never
                // stored. Null is returned as for a failure.
                if (StringUtil3.isWhitespaceOnly( ((ContactConverter)pimEntity).getValue(3)) && StringUtil3.isWhitespaceOnly(((ContactConverter)pimEntity).getValue(5))) {
                    // Skip contact without values for either field
                    return null;
                }                 
            }
            
            String serverId=pimEntity.getEntryId();
            
            Log.trace("Syncing added PIM entity with server id "+serverId);
            
            // A blank client id from saveItem is treated as a failed add. Nothing is recorded for
            // it.
            if (StringUtil3.isWhitespaceOnly(clientEntryId = listStore.saveItem(pimEntity))) {
                Log.error("Failed to add entity "+ serverId +" to store");
            } else {
                // add-exception events must be uniqued by RecurrenceId + Uid
                
                if (pimEntity instanceof Event2 && ((Event2) pimEntity).isException()) {
                    Event2 event=(Event2) pimEntity;
                    String uid=event.getUidValue();
                    String id;
                    
                    String serverUKey="";
                    // The key joins recurrence id and UID. For example, recurrence id "20240101"
                    // and uid "abc" give "20240101abc". Without both parts no key is stored.
                    if (!StringUtil3.isWhitespaceOnly(id = event.getRecurrenceId()) && !StringUtil3.isWhitespaceOnly(uid)) {
                        serverUKey=id+uid;
                    }
                    if (uidMap!=null && !StringUtil3.isBlank(serverUKey))
                        uidMap.put(serverUKey, ((Event2)pimEntity).getItemRef());
                }
                            
                
                // A null server id marks an exception entity created on the device while it was
                // split from a recurring event. Unless it is a deleted exception, it is queued as
                // a new record (state 1) so the server learns about it. It gets no key pair yet.
                if (serverId==null) {  // this pimEntity represents an add exception which was not previously existing on the server
                    Log.trace("PIM entity with client id "+clientEntryId+" created on client to represent an exception");
                    if (!((Event2) pimEntity).isDeletedException()) {
                        
                    
                        // Add the record to the pending changes so the change can be sent to the server
                        ChangeRecord record = new ChangeRecord();
                        record.setState(1);
                        record.setRecordId(clientEntryId);
                        record.setData(pimEntity);
                        pendingChanges.addElement(record);
                    }
                    clientIds.addElement(clientEntryId);
                    
                } else {                
                    // When exceptions were created, the master is queued again as a change (state
                    // 0) and saved once more so that it holds the new exception ids.
                    if (createExceptionEntities(pimEntity)) {                    
                        
                        if (!((Event2) pimEntity).isDeletedException()) {
                            
                            
                            Log.trace("Entity with server id " + serverId + " was updated and must be sent back to the server.");
                            ChangeRecord record = new ChangeRecord();
                            record.setState(0);// To be sent back as a change due to exceptions
                            record.setRecordId(clientEntryId);
                            record.setData(pimEntity);
                            pendingChanges.addElement(record);
                        }
                        // Save the exception ids now referenced by the entity
                        listStore.updateItem(pimEntity, clientEntryId);
                    }
                    
                    clientIds.addElement(clientEntryId);
                    
                    // Pairs the new client id with the server id so that later changes and deletes
                    // can find it.
                    context.putPair(serverId, clientEntryId);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.error("Unexpected error syncing new item '"+pimEntity.toString()+"'  for " + collectionMetaData.getName()+".\n\r"+t.getMessage());
            return null;
        }
        return clientEntryId;
    }


    /**
     * Updates a PIM Entity on the device.
     * @param pimEntity
     */
    private void updateEntity(PimItemHandler pimEntity) {
        Trace method = new Trace();
        
        try {
            if (pimEntity instanceof Event2) {
                PimItemStore pimStore = PimItemStore.getInstance();
                pimEntity=pimStore.addCategory((Event2) pimEntity, channel.account.extraData);
            } else if (pimEntity instanceof ContactConverter ) {
                if (StringUtil3.isWhitespaceOnly( ((ContactConverter)pimEntity).getValue(3)) && StringUtil3.isWhitespaceOnly(((ContactConverter)pimEntity).getValue(5)))
                return;
            }
            
            String serverId=pimEntity.getEntryId();
            
            Log.trace("Syncing modified PIM entity with server id "+ serverId);
        
            String clientId;
            if (StringUtil3.isWhitespaceOnly(clientId = context.getServerValue(serverId))) {
                Log.error("Failed to update entity "+ serverId +" in store");
                return;
            } else {
                // Old exception entities are removed first, because createExceptionEntities adds
                // them again from the server data.
                removeExceptions(clientId);
                // If the device item cannot be updated, the stale key is dropped and the entity is
                // added as a new item.
                if (!listStore.updateItem(pimEntity, clientId)) {
                    Log.trace("Unable to update store with modified entity with client id "+clientId );
                    context.removeServerKey(serverId);
                    addEntityToStore(pimEntity);
                } else {
                
                    Log.trace("Adding record to update for modified entity with uid "+clientId);
                    
                    if (createExceptionEntities(pimEntity)) {                        
                        if (!((Event2) pimEntity).isDeletedException()) {
                            Log.trace("Entity with server id " + serverId + " + was updated and must be sent back to the server.");
                            ChangeRecord record = new ChangeRecord();
                            record.setState(0); // To be sent back as a change due to exceptions
                            record.setRecordId(clientId);
                            record.setData(pimEntity);
                            pendingChanges.addElement(record);
                        }
                        
                        ((Event2)pimEntity).setDirty(true);
                        
                        // Save the exception ids now referenced by the entity
                        listStore.updateItem(pimEntity, clientId);
                    } 
                    
                    clientIds.addElement(clientId);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.error("Unexpected error syncing modified item '"+pimEntity.toString()+"'  for " + collectionMetaData.getName() + ".\n\r"+t.getMessage());
        }
    }
    
    /**
     * Adds the pending exceptions of a recurring event to the device as separate entities
     * and stores their client ids on the event.
     *
     * @return true if the event had pending exceptions
     */
    private boolean createExceptionEntities(PimItemHandler entity) throws ContactWriteException {
        Trace method = new Trace();
        
        if (!(entity instanceof Event2)) 
            return false;                        
            
        Event2 recurringEvent=(Event2)entity;
            
        Vector pendingException;
        try {
            pendingException=recurringEvent.getPendingExceptions();
        } catch (Exception e) {
            throw new ContactWriteException(Translations.getString(54), e);
        }
        
        // Returns false when there are no pending exceptions, so callers do not queue the event
        // again.
        if (pendingException.size() <=0)
            return false;
        
        // Add the new exceptions to the client
        String uid;        
        Vector clientIds=new Vector();
        // Always takes index 0 and then removes it, so the pending exceptions vector is empty
        // afterwards. Failed adds (null ids) are left out of the id list.
        while (pendingException.size() > 0) {

            try {
                uid=(String) addEntityToStore((PimItemHandler) pendingException.elementAt(0));
                    if (uid!=null)
                    clientIds.addElement(uid); // Track ids for the recurring master event
            }
            catch (Exception e1) {
                throw new ContactWriteException(Translations.getString(52), e1);
            }
            pendingException.removeElementAt(0);
        }
                
        
        // Add the new client id references to the exception attribute of the event
        recurringEvent.setExceptionIds(clientIds);
        
        return true;
    }

    /**
    * Removes the entities representing the exceptions of a recurring event,
    * along with their client keys.
    *
    * @param msgId The client id of the recurring event
    * @throws IOException
    */
    private void removeExceptions(String msgId) throws IOException, StoreException {
        Trace method = new Trace();
        
        if (!(pimList instanceof EventList))
            return;
            
        Event2 pevent = new Event2(getTzHelper());
        // Loading the extra fields adds the exception ids to the instance data
        listStore.loadExtraFields(pevent, msgId);
        // After loadExtraFields this entry holds the client ids of the event's exception entities,
        // or null when there are none.
        Vector exceptions=(Vector)pevent.values.get(4098);
        
        if (exceptions==null)
            exceptions=new Vector();
        
        Enumeration items=exceptions.elements();
        
        String id;
        
        if (exceptions==null)
            return;
            
        while (items.hasMoreElements()) {
            // Null ids are skipped. A delete failure is only logged, and the client key is removed
            // either way.
            if ( (id=(String)items.nextElement())!=null) {
                try {
                    listStore.deleteItem(id);
                } catch (PIMException e) {
                    Log.error("Error removing item representing exception with client UID "+id);
                }                                    
                context.removeClientKey(id);
            }        
        }
        
        pevent.setExceptionIds(null);
    }
    
    protected final Vector collectItems() {
        return pendingChanges;
    }
    
    /**
     * Restores the change records persisted by a previous sync and prepends them
     * to the pending changes.
     */
    public final void onResume() {
        
        // UID field of the items in the list
        int comparatorType;
        
        // The comparator type picks the UID field used to order the items, and it depends on the
        // list type.
        if (pimList instanceof ContactList)
            comparatorType=117;
        else
            comparatorType=108;
        
        try {
            PersistSyncContext values = PersistSyncContext.getInstance();
            values.init();
            
            if (values.hasNoValues())
                return;
            
            Vector partialRecords=(Vector)values.getValue((byte) 1);
            
            // The persisted records are removed before they are restored, so a failure during
            // restore cannot make them load again on the next resume.
            values.removeValue((byte) 1);
    
            if (partialRecords!=null && partialRecords.size()>0) {
                
                PimListStore store = new PimListStore(tzHelper,pimList, true, new Date());
                Vector pimItems;
                try {
                    Enumeration items = pimList.items();
                    PimItemComparator comparator = new PimItemComparator(store, comparatorType);
                    pimItems = PimListStore.filterVector(items, comparator);
                } catch (IllegalArgumentException e) {
                    if (pimList instanceof EventList) {
                        throw new SyncException( Translations.getString(66),true);
                    } else {
                        throw new SyncException( Translations.getString(66),true);
                    }
                } catch (PIMException e) {
                    throw new SyncException( Translations.getString(66),true);
                }
               
                for (int i = 0; i < partialRecords.size(); i++) {
                    try {
                        ChangeRecord item = (ChangeRecord) partialRecords.elementAt(i);
    
                        if (item.getState() == 0 || item.getState() == 1) {
                            // The stored sequence is an index into the filtered, ordered item
                            // list. It must match the order used when the records were persisted.
                            PIMItem pim = (PIMItem) pimItems.elementAt(((ChangeRecord) item).getSequence());
                            item.setData(pim);
                        } else if (item.getState() == 2) {
                            item.setData(context.getClientValue(item.getRecordId()));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.errorWithCause("PIMSyncHandler::restorePreviousState", t);
                        // A record that cannot be restored is dropped, and i is decremented so the
                        // next element is not skipped.
                        partialRecords.removeElementAt(i);
                        i--;
                    }
                }
    
                // Restored records are put in front of the new changes so they are sent first.
                pendingChanges = prependItems(pendingChanges, partialRecords);
            }
        } finally {
            // The persisted context is always reset, even when the restore throws.
            PersistSyncContext.reset();
        }
    }
    
}
