package unnamed;

import com.melreno.mail.Folder;

import java.util.Enumeration;

/**
 * List of the messages in the drafts folder.
 */
public final class DraftsFolderList extends AllMessagesList
{
	public DraftsFolderList(MailManager app)
	{
		super(app);
		// Loads the drafts immediately, so the list is filled before the first resume.
		onReset();
	}

	/**
	 * @return the messages of the drafts folder.
	 */
	protected final Enumeration fetchMessages()
	{
		return this.account.getAllSummaries(Folder.MOBILE_DRAFTS).elements();
	}

	protected final boolean showsSender()
	{
	  // This list always reports false.
	  return false;
	}
}
