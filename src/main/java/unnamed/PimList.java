package unnamed;

import com.melreno.mail.Folder;
import com.melreno.marja.services.data.Collection;

import java.util.Vector;

/**
 * Editable copy of a Collection in a MutableConfig; remembers whether it was changed. It is itself
 * a Collection, so the Config methods a MutableConfig inherits read it as one.
 */
public class PimList extends Collection {
    private boolean modified;

    public PimList(Collection collection) {
        // The fields are taken from a copy of the given collection rather than from that
        // collection itself.
        Collection copy = (Collection) collection.copy();
        this.name = copy.name;
        this.enabled = copy.enabled;
        this.type = copy.type;
        this.accountId = copy.accountId;
        this.syncState = copy.syncState;
        this.folders = copy.folders;
        this.hidden = copy.hidden;
        this.pinned = copy.pinned;
    }

    public PimList(PimList setting) {
        // The Collection constructor starts with modified false, so the flag is carried over
        // afterwards.
        this((Collection) setting);
        this.modified = setting.modified;
    }

    public final boolean isModified() {
        return modified;
    }

    public final Collection toCollection() {
        return (Collection) copy();
    }

    public final void setEnabled(boolean enabled) {
        // Like every setter here, this marks the list modified only on a real change. Setting the
        // value it already holds leaves isModified false.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            modified = true;
        }
    }

    /** The sync window; the Collection keeps it in accountId. */
    public final int getFilterType() {
        return accountId;
    }

    public final void setFilterType(int filterType) {
        if (accountId != filterType) {
            accountId = filterType;
            modified = true;
        }
    }

    /** The body format; the Collection keeps it in syncState. */
    public final void setBodyType(int bodyType) {
        if (syncState != bodyType) {
            syncState = bodyType;
            modified = true;
        }
    }

    /** Whether server data replaces the device's; the Collection keeps it in pinned. */
    public final void setOverwrite(boolean overwrite) {
        if (pinned != overwrite) {
            pinned = overwrite;
            modified = true;
        }
    }

    public final Vector getFolders() {
        return copyFolders();
    }

    public final boolean contains(Folder folder) {
        return containsFolder(folder);
    }

    /**
     * A folder that containsFolder already finds is not added again, and the list is not marked
     * modified.
     */
    public final void add(Folder folder) {
        if (!contains(folder)) {
            folders.addElement(folder);
            modified = true;
        }
    }

    public final void remove(Folder folder) {
        // removeElement matches with equals and drops only the first match. The list counts as
        // modified only if something was removed.
        if (folders.removeElement(folder)) {
            modified = true;
        }
    }
}
