package unnamed;

import com.melreno.mail.Folder;

/** An event related to a folder */
public final class FolderEvent implements Event3 {
	/** The folder related to the event */
	public Folder folder;
	/** True if the user should be made aware of this event */
	boolean notify;

	/** Create a folder event
	 * 
	 * @param folder the folder the event is related to
	 * @param notify whether we want to notify the user of this event */
	public FolderEvent(Folder folder, boolean notify) {
		// The folder is read without a null check by AlertPlayer.handle, so it should not be null
		// there.
		this.folder = folder;
		this.notify = notify;
	}
}
