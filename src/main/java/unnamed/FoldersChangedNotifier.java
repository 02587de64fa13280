package unnamed;

import java.util.Enumeration;

/**
 * Background task that tells the folder listeners of a collection that its folder list changed.
 */
final class FoldersChangedNotifier implements Task {
	private final SyncCollection collection;

	FoldersChangedNotifier(SyncCollection collection) {
		this.collection = collection;
	}

	public final void run(Attributes context) {
		// The mail collection has no single folder, and a FolderEvent needs one.
		if (collection.getFolder() == null) {
			return;
		}
		// Each listener gets its own try, so one that throws stops neither the others nor the
		// task.
		Enumeration listeners = collection.collectionList.elements();
		while (listeners.hasMoreElements()) {
			try {
				((FolderListener) listeners.nextElement()).folderChanged(collection.getFolder(), true, false);
			} catch (Exception e) {
				Log.errorWithCause("Error notifying listener of changed folders", e);
			}
		}
	}
}
