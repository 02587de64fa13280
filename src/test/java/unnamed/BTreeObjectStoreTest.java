/*
 * Exercises BTreeObjectStore on the emulator's record stores. A bulk load large enough to split
 * pages is checked after a reopen, by prefix listing, by ordered enumeration and after deletes. A
 * two-key case checks a prefix match on a leaf's last key, and a batch whose commit must fail
 * checks that the failure is reported.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.rms.RecordStore;

public class BTreeObjectStoreTest
{
    /**
     * The store needs the emulator's RecordStore implementation, so the emulator starts once
     * before any test.
     */
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Emulator.start();
    }

    /**
     * Adding 10000 gives five digits for every index up to 89999, so string order matches numeric
     * order: key(7) is "k10007" and sorts before key(12), "k10012".
     */
    private static String key(int i)
    {
        return "k" + (10000 + i);
    }

    /** Enough entries to split leaf and index pages; all survive a reopen, enumerate in order and delete. */
    @Test
    public void putGetEnumerateDeleteAcrossPageSplits() throws Exception
    {
        int n = 1500;
        BTreeObjectStore store = new BTreeObjectStore("BTreeTest");
        store.open(true);
        // Because 7 and 1500 share no factor, i*7%n visits each index 0..1499 exactly once, in
        // scattered order (i=1 gives 7, i=215 gives 5), so the keys arrive unsorted.
        for(int i = 0; i < n; i++)
            store.add(("value of " + i).getBytes(), key(i * 7 % n));
        store.close();

        store = new BTreeObjectStore("BTreeTest");
        store.open(false);
        assertEquals(n, store.getNumRecords());
        for(int i = 0; i < n; i++)
            assertEquals("value of " + i, new String(store.getRecord(key(i * 7 % n))));

        // The prefix "k101" matches exactly key(100) through key(199), the hundred keys checked
        // below.
        Enumeration names = store.getRecordNamesWithPrefix("k101");
        for(int i = 100; i < 200; i++)
        {
            assertTrue(names.hasMoreElements());
            assertEquals(key(i), ((BTreeEntry)names.nextElement()).key);
        }
        assertFalse(names.hasMoreElements());

        // Removes the even indexes. The 750 keys left must enumerate as key(1), key(3) and so on,
        // which is key(2*count+1).
        for(int i = 0; i < n; i += 2)
            store.remove(key(i));
        int count = 0;
        for(Enumeration e = store.getAllRecordNames(); e.hasMoreElements(); count++)
            assertEquals(key(2 * count + 1), e.nextElement());
        assertEquals(n / 2, count);
        assertNull(store.getRecord(key(0)));
        store.destroy();
    }

    /** A prefix whose only match is the last key of its leaf still lists that key. */
    @Test
    public void prefixListsTheLastKeyOfALeaf() throws Exception
    {
        BTreeObjectStore store = new BTreeObjectStore("BTreePrefixTest");
        store.open(true);
        store.add("Alice".getBytes(), "alice@example.com");
        store.add("Bob".getBytes(), "bob@example.com");
        Enumeration names = store.getRecordNamesWithPrefix("b");
        assertTrue(names.hasMoreElements());
        assertEquals("bob@example.com", ((BTreeEntry)names.nextElement()).key);
        assertFalse(names.hasMoreElements());
        store.destroy();
    }

    /** A batch whose commit fails reports it to the caller instead of passing for saved. */
    @Test
    public void failedBatchCommitIsReported() throws Exception
    {
        BTreeObjectStore store = new BTreeObjectStore("BTreeCommitTest");
        store.open(true);
        store.beginUpdate();
        store.add("Alice".getBytes(), "alice@example.com");
        // While the batch is still open, opens and closes every record store whose name begins
        // with the store's name, before the commit is attempted.
        String[] names = RecordStore.listRecordStores();
        for(int i = 0; i < names.length; i++)
            if(names[i].startsWith("BTreeCommitTest"))
                RecordStore.openRecordStore(names[i], false).closeRecordStore();
        try
        {
            store.endUpdate();
            fail("the failed commit passed for saved");
        }
        catch(Exception e)
        {
            // fail throws AssertionError, which is an Error, so this catch does not swallow it;
            // only a StoreException passes.
            assertTrue(e instanceof StoreException);
        }
    }
}
