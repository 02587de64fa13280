/*
 * Stores objects as records in one store at a time: writes serialize and then encrypt with the
 * compressed flag, and reads decrypt and then deserialize. open switches to another store by
 * closing the current one first. destroy closes the store, pauses and deletes it by the last
 * opened name.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper2 {
    private RecordStoreWrapper recordStore;
    private String storeName;
    private boolean storeOpen;
    boolean compressed;

    RecordStoreWrapper2() {
        this.compressed = false;
        this.storeOpen = false;
    }

    public RecordStoreWrapper2(final String s) throws RecordStoreException {
        this(s, false);
    }

    public RecordStoreWrapper2(final String s, final boolean b) throws RecordStoreException {
        this.compressed = false;
        this.compressed = b;
        this.storeOpen = false;
        if (s == null) {
            throw new NullPointerException("Message store name cannot be null");
        }
        this.open(s);
    }

    /**
     * Returns false without reopening when the store with that name is already open, and true
     * after opening a new one.
     */
    public final boolean open(final String s) throws RecordStoreException {
        new Trace();
        if (this.storeOpen) {
            if (this.recordStore.getName().equals(s)) {
                return false;
            }
            this.recordStore.closeRecordStore();
        }
        this.recordStore = RecordStoreWrapper.open(s, true);
        this.storeOpen = true;
        this.storeName = s;
        return true;
    }

    public final void close() {
        new Trace();
        if (this.recordStore == null) {
            return;
        }
        try {
            // A close failure is ignored and storeOpen then stays true.
            this.recordStore.closeRecordStore();
            this.storeOpen = false;
        } catch (RecordStoreException ex) {
        }
    }

    public final int addObject(final Object o) throws CryptoException, SerializationException, RecordStoreException {
        final byte[] encode = Serializer.encrypt(Serializer.serialize(o), this.compressed);
        return this.recordStore.addRecord(encode, 0, encode.length);
    }

    public final void setObject(final int n, final Object o) throws CryptoException, SerializationException, RecordStoreException {
        final byte[] serialize;
        final byte[] encode = Serializer.encrypt((serialize = Serializer.serialize(o)), this.compressed);
        this.recordStore.setRecord(n, encode, 0, encode.length);
    }

    public final Object getObject(final int n) throws CryptoException, SerializationException, RecordStoreException {
        final byte[] record;
        // A null record reads as a null object.
        if ((record = this.recordStore.getRecord(n)) == null) {
            return null;
        }
        final byte[] decode;
        try {
            decode = Serializer.decrypt(record);
            return Serializer.deserialize(decode);
        } catch (SerializationException ex) {
            // Logs the failing record id, then rethrows so the caller still sees the error.
            Log.debug(new StringBuffer("Deserializing problem: ").append(n).toString());
            throw ex;
        }
    }

    public final void destroy() throws RecordStoreException {
        new Trace();
        this.close();
        final String storeName = this.storeName;
        new Trace();
        try {
            // An interrupt ends the 500 ms pause early and deletion goes ahead.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
        RecordStoreWrapper.deleteRecordStore(storeName);
        Log.debug(new StringBuffer("deleteRecordStore ").append(storeName).toString());
    }

    /**
     * Returns 0, after logging, when the store is not open.
     */
    public final int getNumRecords() {
        int numRecords = 0;
        try {
            numRecords = this.recordStore.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            Log.errorWithCause("Attempt to call RecordStore.getNumRecords when store was closed", ex);
        }
        return numRecords;
    }

    public final RecordEnumWrapper enumerateRecords() throws RecordStoreNotOpenException {
        return new RecordEnumWrapper(this.recordStore.enumerateRecords(null, null, false));
    }
}
