/*
 * Builds a tree of mail folders from the AirSync folder list held in a FolderStore and answers
 * lookups by folder type. loadFolders keys a FolderHolder for each ASFolder by server id, then
 * hangs each visible folder under its parent's pendingItems in case-insensitive name order, adding
 * a synthetic Outbox at the root when none was listed. Each load also records the inbox, calendar
 * and contacts folders (types 2, 8, 9), which getFolderByType serves without reloading. No tree is
 * kept, so listFolders and toString rebuild it on every call.
 */
package unnamed;

import com.melreno.airsync.api.objects.ASFolder;
import com.melreno.mail.Folder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FolderList {
	private FolderStore store = null;
	private Folder inboxFolder = null;
	private Folder contactsFolder = null;
	private Folder calendarFolder = null;

	public FolderList(final FolderStore store) {
		if(store==null) {
			throw new NullPointerException("store may not be null in FolderList::ctor");
		}
		this.store = store;
	}

	private FolderHolder loadFolders(final boolean systemFolders) throws StoreException, SerializationException {
		FolderHolder tree;
		(tree = new FolderHolder()).folder = new Folder();
		final Vector folders = this.store.getFolders();
		final Hashtable hashed_folders = new Hashtable((int)((double)folders.size()*1.3d));
		boolean outbox_present = false;
		for(final Enumeration items = folders.elements(); items.hasMoreElements();) {
			final ASFolder asFolder = (ASFolder)items.nextElement();
			// With systemFolders false, rejected folders are neither hashed nor recorded, so they
			// cannot serve as parents either.
			if((!systemFolders)&&(FolderList.isSkippedFolder(asFolder))) {
				continue;
			}
			final FolderHolder holder = new FolderHolder();
			holder.folder.name = asFolder.getDisplayName();
			holder.folder.code = asFolder.getServerId();
			holder.folder.type = asFolder.getType();
			if(holder.folder.type==6) {
				outbox_present = true;
			} else if(holder.folder.type==2) {
				this.inboxFolder = holder.folder;
			} else if(holder.folder.type==8) {
				this.calendarFolder = holder.folder;
			} else if(holder.folder.type==9) {
				this.contactsFolder = holder.folder;
			}
			hashed_folders.put(holder.folder.code,holder);
		}
		// attach every visible folder below its parent, or below the root when the parent is unknown
		for(final Enumeration items = folders.elements(); items.hasMoreElements();) {
			final ASFolder asFolder = (ASFolder)items.nextElement();
			if(!FolderList.isSkippedFolder(asFolder)) {
				final FolderHolder holder = (FolderHolder)hashed_folders.get(asFolder.getServerId());
				// A parent id missing from the map, as for a top-level folder, sends the folder to
				// the root.
				final FolderHolder parent = (FolderHolder)hashed_folders.get(asFolder.getParentId());
				if(parent==null) {
					FolderList.insertSorted(tree.pendingItems,holder);
				} else {
					FolderList.insertSorted(parent.pendingItems,holder);
				}
			}
		}
		if(outbox_present==false) {
			final FolderHolder outbox = new FolderHolder();
			outbox.folder.name = "Outbox";
			outbox.folder.code = "ASMobileOutbox";
			outbox.folder.type = 6;
			FolderList.insertSorted(tree.pendingItems,outbox);
		}
		this.store.getSyncKey();
		return tree;
	}

	/**
	 * Only types 2, 3, 4, 5, 6 and 12 appear in the tree; every other type is skipped.
	 */
	private static boolean isSkippedFolder(final ASFolder asFolder) {
		switch(asFolder.getType()) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 12: {
				return(false);
			}
			default: {
				return(true);
			}
		}
	}

	/**
	 * Walks past every entry whose lowercased name sorts at or before the new one, so equal names
	 * go after existing ones; inserting Drafts into alpha, Inbox, zeta finds drafts after alpha
	 * but before inbox and lands at index 1.
	 */
	private static void insertSorted(final Vector tree,final FolderHolder folder) {
		if(tree.size()==0) {
			tree.addElement(folder);
		} else {
			int index = 0;
			final String insert = folder.folder.name.toLowerCase();
			int it = 0;
			while((it<tree.size())&&(insert.compareTo(((FolderHolder)tree.elementAt(it)).folder.name.toLowerCase())>=0)) {
				++index;
				++it;
			}
			tree.insertElementAt(folder,index);
		}
	}

	/**
	 * Types 2, 8 and 9 come from the fields a load sets, reloading only while the field is null,
	 * and stay null if the store has no such folder; any other type forces a fresh load and checks
	 * only the root's direct children, returning the first match or null.
	 */
	public final Folder getFolderByType(final int folderType) throws StoreException, SerializationException {
		Folder retval = null;
		if(folderType==2) {
			if(this.inboxFolder==null) {
				this.loadFolders(true);
			}
			retval = this.inboxFolder;
		} else if(folderType==8) {
			if(this.calendarFolder==null) {
				this.loadFolders(true);
			}
			retval = this.calendarFolder;
		} else if(folderType==9) {
			if(this.contactsFolder==null) {
				this.loadFolders(true);
			}
			retval = this.contactsFolder;
		} else {
			final FolderHolder root = this.loadFolders(true);
			Folder folder;
			for(final Enumeration items = root.pendingItems.elements(); items.hasMoreElements();) {
				if((folder = ((FolderHolder)items.nextElement()).folder).type==folderType) {
					retval = folder;
					break;
				}
			}
		}
		return(retval);
	}

	public final FolderHolder listFolders() throws StoreException, SerializationException {
		return(this.loadFolders(false));
	}

	public final boolean deleteFolder(final Folder folder) throws StoreException {
		final ASFolder asFolder;
		(asFolder = new ASFolder()).setServerId(folder.code);
		return(this.store.hasFolder(asFolder));
	}

	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		String retval;
		try {
			FolderHolder root;
			Folder folder;
			// Lists only top-level folders as name:code followed by a comma and space; any load
			// failure returns the exception text instead.
			for(final Enumeration folders = (root = this.loadFolders(true)).pendingItems.elements(); folders.hasMoreElements();) {
				buffer.append(new StringBuffer().append((folder = ((FolderHolder)folders.nextElement()).folder).name).append(":").append(folder.code).append(", ").toString());
			}
			retval = buffer.toString();
		} catch(Exception e) {
			retval = e.toString();
		}
		return(retval);
	}
}
