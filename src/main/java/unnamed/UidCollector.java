/*
 * Appends reported uids as Integers to the vector the caller supplies.
 */
package unnamed;

import java.util.Vector;

public class UidCollector {

    Vector uids;

    public void add(int uid) {

        uids.addElement(new Integer(uid));
    }


    public UidCollector(FolderMessageStore store, Vector uids) {

        this.uids = uids;
    }
}
