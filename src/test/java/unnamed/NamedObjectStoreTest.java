/*
 * Tests NamedObjectStore against the emulator's record stores. Each test writes through the store
 * and closes it, then opens the same record store directly to read or overwrite record 1, then
 * reopens the store by name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class NamedObjectStoreTest
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        // RecordStore works only once the emulator is up, and it keeps records in memory for the
        // life of the JVM.
        Emulator.start();
    }

    /** A secure store keeps its records encrypted and gives the objects back after a reopen. */
    @Test
    public void encryptedRoundTrip() throws Exception
    {
        Vector value = new Vector();
        value.addElement("confidential text");
        value.addElement(new Integer(42));
        Hashtable table = new Hashtable();
        table.put("key", value);
        NamedObjectStore store = new NamedObjectStore("SecureTest", true);
        store.setObject("data", table);
        store.close();

        // The store is closed first, and its single record is id 1 in a new store, so it can be
        // read raw here.
        RecordStore rs = RecordStore.openRecordStore("SecureTest", false);
        byte[] raw = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, raw[0]);
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain
        // text.
        assertFalse(new String(raw, "ISO-8859-1").indexOf("confidential") >= 0);

        store = new NamedObjectStore("SecureTest", true);
        // Hashtable and Vector compare their entries, so this checks the decoded contents rather
        // than identity.
        assertEquals(table, store.getObject("data"));
        store.close();
    }

    /** A record that does not decode is reported as SerializationException. */
    @Test
    public void corruptedRecordGivesSerializationException() throws Exception
    {
        NamedObjectStore store = new NamedObjectStore("CorruptTest");
        store.setObject("data", "text");
        store.close();
        RecordStore rs = RecordStore.openRecordStore("CorruptTest", false);
        // Overwrites the record with two bytes that the store cannot decode.
        rs.setRecord(1, new byte[] {0, 99}, 0, 2);
        rs.closeRecordStore();

        store = new NamedObjectStore("CorruptTest");
        try
        {
            store.getObject("data");
            fail("corrupted record was read");
        }
        catch(SerializationException expected)
        {
        }
        finally
        {
            store.close();
        }
    }
}
