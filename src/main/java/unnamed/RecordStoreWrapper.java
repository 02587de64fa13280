/*
 * Wraps a MIDP RecordStore and translates record ids by idOffset: ids passed in have the offset
 * added, ids returned have it subtracted, and enumerations are wrapped in OffsetRecordEnumeration
 * with the same offset. Working instances come from open, which opens or creates the named store
 * and sets the offset to 0. An instance made with the no-argument constructor has a null store,
 * and closeRecordStore reports such a wrapper as not open. Deleting and listing stores go straight
 * to RecordStore by name.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper {
   private String name;
   private RecordStore store;
   private int idOffset;
   private String lastName;

   public RecordStoreWrapper() {
      this.store = null;
      // Before open the offset is -1; open replaces it with 0.
      this.idOffset = -1;
   }

   public final int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
      // The returned id has the offset removed, so it is in the same form that getRecord and
      // setRecord accept.
      return this.store.addRecord(data, 0, numBytes) - this.idOffset;
   }

   public final void closeRecordStore() throws RecordStoreException {
      if(this.store == null) {

         throw new RecordStoreNotOpenException();
      } else {
         try {
            this.store.closeRecordStore();
         } finally {
            this.store = null;
            this.lastName = "";
         }

      }
   }

   public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {
      RecordStore.deleteRecordStore(recordStoreName);
   }

   public final RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
      return new OffsetRecordEnumeration(this.store.enumerateRecords(null, null, false), this.idOffset);
   }

   public final long getLastModified() throws RecordStoreNotOpenException {
      return this.store.getLastModified();
   }

   public final String getName() {
      return this.name;
   }

   public final int getNumRecords() throws RecordStoreNotOpenException {
      return this.store.getNumRecords();
   }

   public final byte[] getRecord(int recordId) throws RecordStoreException {
      return this.store.getRecord(recordId + this.idOffset);
   }

   public final int getRecordSize(int recordId) throws RecordStoreException {
      return this.store.getRecordSize(recordId + this.idOffset);
   }

   public final int getSize() throws RecordStoreNotOpenException {
      return this.store.getSize();
   }

   public final int getSizeAvailable() throws RecordStoreNotOpenException {
      return this.store.getSizeAvailable();
   }

   public static String[] listRecordStores() {
      return RecordStore.listRecordStores();
   }

   public static RecordStoreWrapper open(String recordStoreName, boolean createIfNecessary) throws RecordStoreException {
      RecordStoreWrapper store = new RecordStoreWrapper();
      // Authmode 0 is RecordStore.AUTHMODE_PRIVATE and the store is writable; with
      // createIfNecessary false, a missing store raises RecordStoreNotFoundException.
      store.store = RecordStore.openRecordStore(recordStoreName, createIfNecessary, 0, true);
      store.name = recordStoreName;
      store.lastName = recordStoreName;
      // With an offset of 0, ids pass through unchanged in both directions.
      store.idOffset = 0;
      return store;
   }

   public final void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
      this.store.setRecord(recordId + this.idOffset, newData, 0, numBytes);
   }
}
