package unnamed;

import com.melreno.mail.Folder;
import com.melreno.marja.services.data.Collection;

import java.util.Vector;

/**
 * Editable copy of a Collection in a MutableConfig; remembers whether it was changed.
 */
public class PimList {
    private final Collection collection;
    private boolean modified;

    public PimList(Collection collection) {
        this.collection = (Collection) collection.copy();
    }

    public PimList(PimList setting) {
        this.collection = (Collection) setting.collection.copy();
        this.modified = setting.modified;
    }

    public final boolean isModified() {
        return modified;
    }

    public final int getType() {
        return collection.type;
    }

    public final Collection toCollection() {
        return (Collection) collection.copy();
    }

    public final boolean isEnabled() {
        return collection.enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (collection.enabled != enabled) {
            collection.enabled = enabled;
            modified = true;
        }
    }

    /** The sync window; the Collection keeps it in accountId. */
    public final int getFilterType() {
        return collection.accountId;
    }

    public final void setFilterType(int filterType) {
        if (collection.accountId != filterType) {
            collection.accountId = filterType;
            modified = true;
        }
    }

    /** The body format; the Collection keeps it in syncState. */
    public final void setBodyType(int bodyType) {
        if (collection.syncState != bodyType) {
            collection.syncState = bodyType;
            modified = true;
        }
    }

    /** Whether server data replaces the device's; the Collection keeps it in pinned. */
    public final void setOverwrite(boolean overwrite) {
        if (collection.pinned != overwrite) {
            collection.pinned = overwrite;
            modified = true;
        }
    }

    public final Vector getFolders() {
        return collection.copyFolders();
    }

    public final boolean contains(Folder folder) {
        return collection.containsFolder(folder);
    }

    public final void add(Folder folder) {
        if (!contains(folder)) {
            collection.folders.addElement(folder);
            modified = true;
        }
    }

    public final void remove(Folder folder) {
        if (collection.folders.removeElement(folder)) {
            modified = true;
        }
    }
}
