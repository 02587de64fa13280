/*
 * Keeps persistent settings in MIDP record stores, with a separate named store for each kind of
 * setting, and offers typed getters and setters over them. Most accessors open their store, read
 * or write the first record (or every record for the settings list and app info), and close the
 * store in a finally block, so no store stays open between calls. Values in the settings list
 * saved by saveSettings take precedence over the single-value stores for anonymity, location,
 * bundle size and cache size. Record store failures are logged and rethrown as the unchecked
 * ProtocolException through sneakyThrow, and empty stores yield fixed defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Settings class saves and loads various settings to and from the mobile device.
 */
public final class Settings {
    /**
     * Names of the record stores this class uses. createRecordStores walks this array, while the
     * accessors below pass the same names as literals, so renaming a store means changing both
     * places.
     */
    private static final String settingKeys[] = {"NACLogging", "NACOptInOptOut", "NACMinBundleSize", "NACMaxCacheSize", "NACAnonymous", "NACUUID", "NACOPTOUTSTATE", "NACSettings", "NACLocation", "NACAppInfo", "NACLoggingFrequency"};
    /**
     * Converts the expirationDelta setting, which is counted in minutes, to milliseconds in
     * isCssExpired.
     */
    private static long millisPerMinute = 60000L;

    /**
     * Makes sure every store in settingKeys exists by opening each one with creation enabled and
     * then closing them all. All stores are opened before any is closed, and the elapsed time is
     * logged at debug level.
     */
    static void createRecordStores() {
        long l = System.currentTimeMillis();
        Logger2.logDebug("Creating record stores for settings");
        RecordStore stores[] = new RecordStore[settingKeys.length];
        for (int i = 0; i < settingKeys.length; i++) {
            stores[i] = Settings.openStore(settingKeys[i]);
        }

        for (int i = 0; i < stores.length; i++) {
            closeStore(stores[i]);
        }
        Logger2.logDebug((new StringBuffer()).append("Done creating Settings Recordstores in :").append((System.currentTimeMillis() - l)).append(" millis").toString());
    }

    /**
     * Deletes every record but keeps the store itself; the caller owns the open store and closes
     * it. The enumeration is created without keepUpdated, so deleting records while walking it
     * does not disturb the id sequence. Any failure is logged and rethrown as ProtocolException.
     */
    private static void clearRecords(RecordStore recordStore) {
        try {
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage()));
        }
    }

    private static RecordStore openStore(String recordStoreName) {
        try {
            // The true flag creates the store when it is absent, so opening does not fail just
            // because nothing was saved yet. A RecordStoreException becomes a ProtocolException
            // that names the store.
            return RecordStore.openRecordStore(recordStoreName, true);
        } catch (RecordStoreException recordStoreException) {
            throw sneakyThrow(new ProtocolException((new StringBuffer()).append("Could not open RecordStore: ").append(recordStoreName).toString()));
        }
    }

    /**
     * Callers run this from finally blocks. A close failure therefore replaces whatever value the
     * try block returned or whatever it threw.
     */
    private static void closeStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {
            throw sneakyThrow(new ProtocolException("Could not close RecordStore"));
        }
    }

    /**
     * Logging is on unless a false flag is stored, and nothing in this class writes NACLogging.
     */
    static boolean isLoggingEnabled() {
        return loadBoolean("NACLogging", true);
    }

    /**
     * Stores the opt-out state as a one-byte boolean record. getOptOutState reads false when
     * nothing has been stored.
     */
    static void setOptOutState(boolean flag) {
        saveBoolean(flag, "NACOPTOUTSTATE");
    }

    static boolean getOptOutState() {
        return loadBoolean("NACOPTOUTSTATE", false);
    }

    /**
     * Reads only the first record, laid out as an int followed by a UTF string, and returns it as
     * an entry whose value is an Integer. An empty store gives null. Nothing in this class writes
     * this store, so its layout must match whatever code fills it.
     */
    static NamedEntry loadOptInOptOut() {
        RecordStore recordStore = openStore("NACOptInOptOut");
        try {
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                byte recordBuff[] = recordEnumeration.nextRecord();
                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(recordBuff);
                DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
                int value = dataInputStream.readInt();
                String name = dataInputStream.readUTF();
                NamedEntry namedEntry = new NamedEntry(name, new Integer(value));
                NamedEntry namedEntry1 = namedEntry;
                return namedEntry1;
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
        return null;
    }

    /**
     * Removes only the first record the enumeration yields, and any further records stay.
     */
    static void deleteOptInOptOut() {
        RecordStore recordStore = openStore("NACOptInOptOut");
        try {
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                int recordId = recordEnumeration.nextRecordId();
                recordStore.deleteRecord(recordId);
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Resolution order is a parsable minBundleSize in the saved settings list, then an int stored
     * in NACMinBundleSize, then 20. Because -1 means "not found", a listed value of -1 falls
     * through to the stored value.
     */
    static int getMinBundleSize() {
        int minBundleSize;
        if ((minBundleSize = loadMinBundleSize()) != -1) {
            return minBundleSize;
        }

        return loadInt("NACMinBundleSize", 20);
    }

    /**
     * Uses the same order as getMinBundleSize: the maxCacheSize entry in the list, then the
     * NACMaxCacheSize store, then 25.
     */
    static int getMaxCacheSize() {
        int maxCacheSize;
        if ((maxCacheSize = loadMaxCacheSize()) != -1) {
            return maxCacheSize;
        }
        return loadInt("NACMaxCacheSize", 25);
    }

    /**
     * isAnonymous consults this stored flag only when the settings list does not force anonymity.
     */
    static void setAnonymous(boolean flag) {
        saveBoolean(flag, "NACAnonymous");
    }

    static boolean isAnonymous() {
        Vector vector = loadSettings();
        boolean r = false;

        // An alwaysAnonymous entry whose value is "1" or "true" forces anonymity. Any other value,
        // such as "false" or "yes", defers to the stored flag, which defaults to true when unset,
        // so the settings list can turn anonymity on but never off.
        for (int i = 0; i < vector.size(); i++) {
            NamedEntry namedType = (TypedEntry) vector.elementAt(i);
            if (namedType.name.equals("alwaysAnonymous") && ("1".equals(namedType.value) || "true".equals(namedType.value))) {
                r = true;
                break;
            }
        }

        if (r) {
            return r;
        } else {
            return loadBoolean("NACAnonymous", true);
        }
    }

    public static int getLocationMode() {
        Vector vector = loadSettings();
        boolean r = false;

        // A disableLocation entry of "1" or "true" returns LocationMode.OFF's mode whatever is
        // stored. Otherwise the stored NACLocation int is returned, or 0 when the store is empty.
        for (int i = 0; i < vector.size(); i++) {
            TypedEntry namedType = (TypedEntry) vector.elementAt(i);
            if (((NamedEntry) namedType).name.equals("disableLocation")
                    && ("1".equals(namedType.value) || "true".equals(namedType.value))) {
                r = true;
                break;
            }
        }

        if (r) {
            return LocationMode.OFF.getMode();
        } else {
            return loadInt("NACLocation", 0);
        }
    }

    /**
     * Returns the stored int, or 1 when the store has no records.
     */
    static int getLoggingFrequency() {
        return loadInt("NACLoggingFrequency", 1);
    }

    /**
     * Replaces the whole store with exactly two records, appKey and then appVersion, each
     * serialized by serializePair. Clearing happens first, so a failure while adding leaves fewer
     * records or none. A null argument makes writeUTF throw, which surfaces as ProtocolException.
     */
    static void saveAppInfo(String appKey, String appVer) {
        RecordStore recordStore = openStore("NACAppInfo");
        try {
            clearRecords(recordStore);
            NamedEntry namedEntry = new NamedEntry("appKey", appKey);
            NamedEntry namedEntry1 = new NamedEntry("appVersion", appVer);
            byte toBytes[] = serializePair(namedEntry);
            recordStore.addRecord(toBytes, 0, toBytes.length);
            byte otherBytes[] = serializePair(namedEntry1);
            recordStore.addRecord(otherBytes, 0, otherBytes.length);
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Scans the records in enumeration order, reads a name and a value from each, and returns the
     * value of the first record whose name equals key. With no match, including an empty store, it
     * returns the four-character string "null" rather than a null reference. For example, after
     * saveAppInfo("k1", "2.0"), getAppInfo("appVersion") returns "2.0".
     */
    public static String getAppInfo(String key) {
        RecordStore recordStore = openStore("NACAppInfo");
        try {
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            NamedEntry namedEntry;
            do {
                if (!recordEnumeration.hasNextElement()) {
                    return "null";
                }
                int recordId = recordEnumeration.nextRecordId();
                byte record[] = recordStore.getRecord(recordId);
                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
                String name = dataInputStream.readUTF();
                String value = dataInputStream.readUTF();
                namedEntry = new NamedEntry(name, value);
            } while (!namedEntry.name.equals(key));
            return (String) namedEntry.value;
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage()));
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Writes the flag as a single byte. It overwrites the first existing record, or adds one when
     * the store is empty, so each boolean store holds one record.
     */
    private static void saveBoolean(boolean flag, String recordStoreName) {
        RecordStore recordStore = openStore(recordStoreName);
        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
            dataOutputStream.writeBoolean(flag);
            byte recordBuff[] = arrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuff, 0, recordBuff.length);
            } else {
                recordStore.addRecord(recordBuff, 0, recordBuff.length);
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns the leading boolean of the first record, or the given default when the store has no
     * records. The finally block closes the store even on the early return.
     */
    private static boolean loadBoolean(String recordStoreName, boolean flag) {
        RecordStore recordStore = openStore(recordStoreName);
        try {
            if (recordStore != null && recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                byte buff[] = recordEnumeration.nextRecord();
                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(buff);
                DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
                return dataInputStream.readBoolean();
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
        return flag;
    }

    /**
     * Reads the leading four-byte int of the first record, or returns the default when the store
     * is empty. A record shorter than four bytes throws EOFException, which is rethrown as
     * ProtocolException.
     */
    private static int loadInt(String recordStoreName, int i) {
        RecordStore recordStore = openStore(recordStoreName);
        try {
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                byte buff[] = recordEnumeration.nextRecord();
                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(buff);
                DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
                return dataInputStream.readInt();
            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage(), exception));
        } finally {
            closeStore(recordStore);
        }
        return i;
    }

    /**
     * Returns the stored id when one can be loaded. Otherwise it derives an id from
     * generateDeviceId, hashes it with StringUtil.base64Sha1, and tries to persist it. Load and
     * save failures are only logged, not thrown. If saving fails, the next call generates an id
     * again, and on the random path that id differs.
     */
    static String getUuid() {
        String uuid = null;
        try {
            uuid = loadUuid();
        } catch (ProtocolException protocolException) {
            Logger2.logError("There was an error while loading the UUID", protocolException);
        }
        if (uuid == null) {
            uuid = StringUtil.base64Sha1(Settings.generateDeviceId());
            try {
                String old = uuid;
                RecordStore recordStore = openStore("NACUUID");
                try {
                    // The id is stored as raw bytes in the platform default encoding, which
                    // matches how loadUuid rebuilds it with new String.
                    byte buff[] = old.getBytes();
                    if (recordStore.getNumRecords() > 0) {
                        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                        int recordId = recordEnumeration.nextRecordId();
                        recordStore.setRecord(recordId, buff, 0, buff.length);
                    } else {
                        recordStore.addRecord(buff, 0, buff.length);
                    }

                } catch (RecordStoreException recordStoreException) {
                    Logger2.logError(recordStoreException.getMessage(), recordStoreException);
                    throw new ProtocolException("Could not save UUID", recordStoreException);
                } finally {
                    closeStore(recordStore);
                }
            } catch (ProtocolException protocolException) {
                Logger2.logError("There was an error while saving the UUID", protocolException);
            }
        }
        return uuid;
    }

    /**
     * Returns the first record decoded as a string in the default encoding, or null when the store
     * is empty.
     */
    private static String loadUuid() throws ProtocolException {
        RecordStore recordStore = openStore("NACUUID");
        try {
            if (recordStore != null && recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                String uuid = new String(recordEnumeration.nextRecord());
                return uuid;
            }
        } catch (RecordStoreException recordStoreException1) {
            Logger2.logError(recordStoreException1.getMessage(), recordStoreException1);
            throw new ProtocolException("Could not load UUID", recordStoreException1);
        } finally {
            closeStore(recordStore);
        }

        return null;
    }

    /**
     * Reads the device identifier property only when isAnonymous returns false. Since isAnonymous
     * defaults to true, that needs a stored false flag and no forcing entry in the settings list.
     * If the property is absent, anonymity holds, or the anonymity check fails with
     * ProtocolException, it builds a string from the current time followed by three values from a
     * time-seeded Random.
     */
    private static String generateDeviceId() {
        String ret = null;

        try {
            if (!Settings.isAnonymous()) {
                ret = System.getProperty("com.nokia.mid.imei");
            }
        } catch (Exception exception) {
            // only the settings errors are logged here, anything else goes on
            if (!(exception instanceof ProtocolException)) {
                throw sneakyThrow(exception);
            }
            Logger2.logError("There was an error while loading the Anonymous state", exception);
        }
        if (ret == null) {
            Random random = new Random(System.currentTimeMillis());
            ret = (new StringBuffer()).append(System.currentTimeMillis()).append(random.nextLong()).append(random.nextInt()).append(random.nextLong()).toString();
        }
        return ret;
    }

    /**
     * Reads each record as a UTF name, a UTF value and an int type into a TypedEntry. Without a
     * comparator, the enumeration order need not match the order of insertion. An empty store
     * gives an empty Vector, and a malformed record raises ProtocolException.
     */
    private static Vector loadSettings() {
        RecordStore recordStore = openStore("NACSettings");
        Vector vector = new Vector();
        try {
            if (recordStore.getNumRecords() > 0) {
                for (RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false); recordEnumeration.hasNextElement(); ) {
                    int recordId = recordEnumeration.nextRecordId();
                    byte buff[] = recordStore.getRecord(recordId);
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(buff);
                    DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
                    String entryname = dataInputStream.readUTF();
                    String entryvalue = dataInputStream.readUTF();
                    int type = dataInputStream.readInt();
                    vector.addElement(new TypedEntry(entryname, entryvalue, type));
                }

            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage()));
        } finally {
            closeStore(recordStore);
        }
        return vector;
    }

    /**
     * Replaces the settings list. A null vector is ignored, and an empty vector also leaves the
     * existing records untouched, because clearing happens only when at least one entry is
     * present. Every value is cast to String before writing, so a non-String value fails after the
     * old records may already have been cleared.
     */
    static void saveSettings(Vector vector) {
        if (vector == null) {
            Logger2.logDebug("CSS Configuration is null");
            return;
        }
        Logger2.logDebug("Saving CSS Configuration");
        RecordStore recordStore = openStore("NACSettings");
        try {
            if (vector != null && vector.size() > 0) {
                clearRecords(recordStore);
                for (int i = 0; i < vector.size(); i++) {
                    TypedEntry typedEntry = (TypedEntry) vector.elementAt(i);
                    Logger2.logDebug((new StringBuffer()).append("Saving settings: ").append(typedEntry.name).append(" : ").append(typedEntry.value).toString());
                    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
                    dataOutputStream.writeUTF(typedEntry.name);
                    dataOutputStream.writeUTF((String) typedEntry.value);
                    dataOutputStream.writeInt(typedEntry.getType());
                    byte buff[] = arrayOutputStream.toByteArray();
                    recordStore.addRecord(buff, 0, buff.length);
                }

            }
        } catch (Exception exception) {
            Logger2.logError(exception.getMessage(), exception);
            throw sneakyThrow(new ProtocolException(exception.getMessage()));
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns the value of the first last_server entry, or null when the list has none.
     */
    static String getLastServer() {
        Vector vector = loadSettings();
        for (int i = 0; i < vector.size(); i++) {
            NamedEntry namedEntry = (TypedEntry) vector.elementAt(i);
            if (namedEntry.name.equals("last_server")) {
                return (String) namedEntry.value;
            }
        }

        return null;
    }

    /**
     * Returns the first minBundleSize entry whose value parses as an int. Entries that fail to
     * parse are skipped silently, and -1 means none was found.
     */
    private static int loadMinBundleSize() {
        Vector vector = loadSettings();
        for (int i = 0; i < vector.size(); i++) {
            NamedEntry namedEntry = (TypedEntry) vector.elementAt(i);
            if (namedEntry.name.equals("minBundleSize")) {
                try {
                    int minBundleSize = Integer.parseInt((String) namedEntry.value);
                    return minBundleSize;
                } catch (Exception exception) {
                }
            }
        }

        return -1;
    }

    /**
     * Works like loadMinBundleSize but for maxCacheSize entries, again using -1 when none parses.
     */
    private static int loadMaxCacheSize() {
        Vector vector = loadSettings();
        for (int i = 0; i < vector.size(); i++) {
            NamedEntry namedEntry = (TypedEntry) vector.elementAt(i);
            if (namedEntry.name.equals("maxCacheSize")) {
                try {
                    int maxCacheSize = Integer.parseInt((String) namedEntry.value);
                    return maxCacheSize;
                } catch (Exception exception) {
                }
            }
        }
        return -1;
    }

    /**
     * The CSS counts as fresh only when expirationDelta (in minutes) and date_saved (in
     * milliseconds) are both present and nonzero, and the current time is before date_saved +
     * expirationDelta * 60000. For example, date_saved 1,000,000 and expirationDelta 5 give an
     * expiry of 1,300,000, so a check at 1,200,000 returns false. Missing values, zeros or an
     * empty list count as expired. A non-numeric value throws NumberFormatException, which is not
     * caught here.
     */
    static boolean isCssExpired() {
        Vector vector = loadSettings();
        long expirationDelta = 0L;
        long date_saved = 0L;
        if (vector.size() > 0) {
            // When a name appears more than once, the later entry overwrites the value taken from
            // the earlier one.
            for (int j = 0; j < vector.size(); j++) {
                if (((TypedEntry) vector.elementAt(j)).name.equals("expirationDelta")) {
                    expirationDelta = Long.parseLong((String) ((TypedEntry) vector.elementAt(j)).value);
                } else if (((TypedEntry) vector.elementAt(j)).name.equals("date_saved")) {
                    date_saved = Long.parseLong((String) ((TypedEntry) vector.elementAt(j)).value);
                }
            }

            if (expirationDelta != 0L && date_saved != 0L) {
                if (System.currentTimeMillis() < date_saved + millisPerMinute * expirationDelta) {
                    Logger2.logInfo((new StringBuffer()).append("CSS is still valid for ").append((date_saved + millisPerMinute * expirationDelta - System.currentTimeMillis()) / millisPerMinute).append(" milliseconds").toString());
                    return false;
                }
            }
        }
        Logger2.logDebug("CSS is expired or not available");
        return true;
    }

    /**
     * Encodes the name and the String value as two UTF strings, the layout getAppInfo reads back.
     * Unlike settings-list records, it writes no type int.
     */
    private static byte[] serializePair(NamedEntry namedEntry) throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
        dataOutputStream.writeUTF(namedEntry.name);
        dataOutputStream.writeUTF((String) namedEntry.value);
        byte buff[] = arrayOutputStream.toByteArray();
        return buff;
    }

    /**
     * Throws the given exception without the calling method having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so any Throwable, checked or not,
        // is thrown as it is. The declared RuntimeException is never returned; it only lets
        // callers write "throw sneakyThrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }

}
