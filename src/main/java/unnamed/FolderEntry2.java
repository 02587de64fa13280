package unnamed;

/**
 * Wraps FolderHolder nodes with selection metadata. Used by FolderBrowserView.
 */
public final class FolderEntry2
{
    /** Folder node. */
    FolderHolder node;
    /** Extra flag for marking this node when one of its children is selected. */
    boolean marked = false;
    /** Parent wrapper */
    FolderEntry2 parent;
    private PimList collection;

    public FolderEntry2(FolderHolder node, PimList collection)
    {
        this.node = node;
        this.collection = collection;
    }

    /** Inbox (2), drafts (3) and outbox (6) are always selected. */
    public final boolean isSpecialFolder() {
        // These types count as selected no matter what the collection holds, and they cannot be
        // unselected.
        return (this.node.folder.type == 2 ||
                this.node.folder.type == 3 ||
                this.node.folder.type == 6);
    }

    public final boolean isSelected()
    {
        if (this.collection == null) {
            // A missing collection makes reading the selection throw, while setSelected just
            // returns.
            throw new IllegalStateException("Collection is required before item can be used");
        }

        return this.isSpecialFolder() || this.collection.contains(this.node.folder);
    }

    public final void setSelected(boolean selected)
    {
        if (this.collection == null) {
            return;
        }

        if (this.isSpecialFolder()) {
            return;
        }

        // Only changes the collection when the state changes, so a folder is never added twice.
        if (selected == this.collection.contains(this.node.folder)) {
            return;
        }

        if (selected) {
            this.collection.add(this.node.folder);
        } else {
            this.collection.remove(this.node.folder);
        }
    }

    /**
     * Marks this folder and its parents to indicate that they contain a selected folder.
     * @param mark - not used; the path is always marked
     */
    public final void markPath(boolean mark)
    {
        FolderEntry2 item = this;
        // Marks this entry and every ancestor, up to an entry with no parent.
        do {
            item.marked = true;
        } while ((item = item.parent) != null);
    }
}
