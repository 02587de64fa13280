/*
 * Holds a named, typed group of Folder objects for an account id, with enabled, hidden and pinned
 * flags and a sync state, and streams it as binary. containsFolder, copyFolders and copy lock the
 * folders Vector itself, and copy and copyFolders build new Vectors that hold the same Folder
 * references. writeFields always emits the newest layout. readFields takes a version number and
 * stops early for older streams, leaving the trailing flags unchanged.
 */
package com.melreno.marja.services.data;

import com.melreno.mail.Folder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.BinaryStreamable;
import unnamed.SerializationException;
import unnamed.Serializer;

public class Collection implements BinaryStreamable {

    public String name;
    public boolean enabled;
    public int type;
    public int accountId;
    public int syncState;
    /**
     * Serves as the lock for the folder methods below. equals reads it without locking and casts
     * every element of the other collection's Vector to Folder.
     */
    public Vector folders;
    public boolean hidden = false;
    public boolean pinned = false;

    /**
     * Leaves name and folders null. readFields must run before equals or any folder method, because
     * those dereference both.
     */
    public Collection() {
    }

    public Collection(String name, int type, boolean enabled, int accountId,
            int sync, boolean hidden, boolean pinned) {
        this.name = name;
        this.enabled = enabled;
        this.type = type;
        this.accountId = accountId;
        // the sync argument is not used; a new collection always starts at state 0
        this.syncState = 0;

        this.folders = new Vector();

        this.hidden = hidden;
        this.pinned = pinned;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final int getAccountId() {
        return accountId;
    }

    public final int getSyncState() {
        return syncState;
    }

    public final boolean containsFolder(Folder c) {
        synchronized (folders) {
            return folders.contains(c);
        }
    }

    /**
     * The result is a new Vector, so adding to it or removing from it leaves this collection's
     * list unchanged, but the Folder objects themselves are shared.
     */
    public final Vector copyFolders() {
        synchronized (folders) {
            Vector c = new Vector(folders.size());
            for (Enumeration e = folders.elements(); e.hasMoreElements();) {
                c.addElement(e.nextElement());
            }

            return c;
        }
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean isPinned() {
        return this.pinned;
    }

    /**
     * The copy is filled field by field. Its folders Vector is rebuilt under the lock, so the
     * copy's list is independent, while the name and the Folder objects are shared.
     */
    public final Object copy() {
        Collection o = new Collection();
        o.name = this.name;
        o.enabled = this.enabled;
        o.type = this.type;
        o.accountId = this.accountId;
        o.hidden = this.hidden;
        o.pinned = this.pinned;
        o.syncState = this.syncState;

        synchronized (folders) {
            o.folders = new Vector(folders.size());
            for (Enumeration e = folders.elements(); e.hasMoreElements();) {
                o.folders.addElement(e.nextElement());
            }

        }
        return o;
    }

    /**
     * Two collections match only when every scalar field and the name are equal, the folder lists
     * have the same size, and each of the other's folders is contained in this one, so folder
     * order is ignored.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Collection)) {
            return false;
        }

        Collection other = (Collection) o;

        if (other.syncState != this.syncState) {
            return false;
        }

        if (other.type != this.type) {
            return false;
        }

        if (other.hidden != this.hidden) {
            return false;
        }

        if (other.pinned != this.pinned) {
            return false;
        }

        if (other.accountId != this.accountId) {
            return false;
        }

        // A null name on the other collection throws NullPointerException here, while a null name
        // on this one only yields false.
        if (!other.name.equals(this.name)) {
            return false;
        }

        if (other.folders.size() != this.folders.size()) {
            return false;
        }

        int count = other.folders.size();

        for (int i = 0; i < count; i++) {
            Folder z = (Folder) other.folders.elementAt(i);
            if (!this.folders.contains(z)) {
                return false;
            }
        }

        if (other.enabled != this.enabled) {
            return false;
        }

        return true;
    }

    /**
     * For example, verNo 11042 reads the six base fields and pinned, then returns; a verNo of
     * 11044 or higher also reads hidden.
     */
    public final void readFields(DataInputStream in, int verNo)
            throws IOException, SerializationException {
        // Fields are read in the order writeFields writes them.
        this.name = in.readUTF();
        this.enabled = in.readBoolean();
        this.type = in.readInt();
        this.accountId = in.readInt();
        this.folders = Serializer.readVector(in);
        this.syncState = in.readInt();

        // Streams older than 11041 end here, leaving pinned and hidden at their current values,
        // which are false on a freshly constructed instance.
        if (verNo < 11041) {
            return;
        }

        this.pinned = in.readBoolean();

        // Streams older than 11044 end here and leave hidden unchanged.
        if (verNo < 11044) {
            return;
        }

        this.hidden = in.readBoolean();
    }

    /**
     * pinned and hidden are always appended, so only a readFields call with a verNo of at least
     * 11044 consumes the whole record.
     */
    public final void writeFields(DataOutputStream out) throws IOException, SerializationException {
        out.writeUTF(this.name);
        out.writeBoolean(this.enabled);
        out.writeInt(this.type);
        out.writeInt(this.accountId);
        Serializer.writeVector(this.folders, out);
        out.writeInt(this.syncState);
        out.writeBoolean(this.pinned);
        out.writeBoolean(this.hidden);
    }
}
