/*
 * Sync-engine state that drains a stored queue of outgoing draft messages. nextState opens the
 * store if needed and takes messages one at a time. It reports attachment usage and sends each
 * message by its display state through the engine's email sync. It moves to the synchronizing
 * state once the queue is empty, and to the error or paused state on failure. A sent message is
 * removed from the store and reported to listeners through messageAdded; a failed one is given
 * status 4, saved back and reported through messageRemoved. addMessage, updateMessage and
 * removeMessage edit the queue from outside, and close stops further sending.
 */
package unnamed;

import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Message;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class OutboxState extends SyncState
{
	// Instance data
	private Vector listeners = new Vector();
	/**
	 * Set only by close; once true, nextState returns null without touching the store.
	 */
	private boolean closed;
	/**
	 * Package-visible; nextState reads its opened flag to decide whether to retry opening it.
	 */
	MessageTransportStore store;
	/**
	 * Read and written only through the static isSending and setSending accessors at the end of
	 * the class.
	 */
	private boolean sending;

	/**
	 * Opening the store here may fail; the failure is only logged, and nextState retries the open
	 * before sending.
	 */
	public OutboxState(SyncEngineContext game)
	{
		super(game);
		this.closed = false;
		this.sending = false;
		this.store = new MessageTransportStore(this);
		try
		{
			this.store.open();
			
			return;
		}
		catch (StoreException e)
		{
			Log.errorWithCause("Opening outgoing message store", e);
			
			return;
		}
		catch (SerializationException e)
		{
			Log.errorWithCause("Opening outgoing message store", e);
		}
	}

	public final int getType()
	{
		return 8;
	}

	/**
	 * Sends queued messages until the queue empties or one fails, and returns the state to run
	 * next; each exit path below picks a different state.
	 */
	public final SyncState nextState()
	{
		new Trace();

		if (this.closed)
		{
			return null;
		}
		else
		{
			try
			{
				// A failed open here ends the run in the error state, with translated text 508
				// followed by the exception as its message.
				if (!this.store.opened)
				{
					try
					{
						this.store.open();
					}
					catch (StoreException e)
					{
						Log.errorWithCause("Opening outgoing message store", e);
						game.getErrorState().setMessage(Translations.getString(508) + " " + e);
						
						return game.getErrorState();
					}
					catch (SerializationException e)
					{
						Log.errorWithCause("Opening outgoing message store", e);
						game.getErrorState().setMessage(Translations.getString(508) + " " + e);
						
						return game.getErrorState();
					}
				}
				game.setStatus(Translations.getString(538));

				while (true)
				{
					DraftMessage message;

					try
					{
						// A null from the store means nothing is left to send, so control goes
						// back to the synchronizing state.
						if ((message = this.store.nextMessage()) == null)
						{
							return game.getSynchronizingState();
						}
					}
					catch (StoreException e)
					{
						Log.errorWithCause("Retrieving outgoing message", e);
						game.getErrorState().setException(e);
						return game.getErrorState();
					}

					// One usage report per attachment; Direction is always set, while Extension is
					// added only when the name yields a non-whitespace extension, though the debug
					// line prints the extension either way.
					Enumeration enumeration = message.getAttachments().elements();

					while (enumeration.hasMoreElements())
					{
						Attachment attachment = (Attachment) enumeration.nextElement();
						String extension;
						Hashtable hashtable = new Hashtable();
						hashtable.put("Direction: ", "Upload");
						if (!StringUtil3.isWhitespaceOnly(extension = StringUtil.getExtension(attachment.getName())))
						{
							hashtable.put("Extension: ", extension);
						}

						Log.debug(new StringBuffer("NAC MFE_ATTACHMENTS Upload ").append(extension).toString());
						EventType eventType = EventType.USAGE;
						Analytics.report("None", "MFE_ATTACHMENTS", eventType, hashtable);
					}

					int displayState = message.getDisplayState();

					try
					{
						Log.info(Translations.getWithArgs(12,
								new String[] { message.toString(), String.valueOf(displayState) }));
						boolean sent = true;
						// The message's display state picks the send call: 0, 3 and 4 go through
						// sendMessage, 1 through smartReply and 2 through smartForward.
						switch (displayState)
						{
						case 0:
							sent = game.getEmailSync().sendMessage((MailMessage) message);
							break;
						case 1:
							sent = game.getEmailSync().smartReply(message);
							break;
						case 2:
							sent = game.getEmailSync().smartForward(message);
							break;
						case 3:
							Log.debug("NAC MEETING_REQUEST");
							EventType eventType1 = EventType.USAGE;
							Analytics.report("None", "MEETING_REQUEST", eventType1, null);
							sent = game.getEmailSync().sendMessage((MailMessage) message);
							break;
						// Handled the same way as 3, with the same event name.
						case 4:
							Log.debug("NAC MEETING_REQUEST");
							EventType eventType2 = EventType.USAGE;
							Analytics.report("None", "MEETING_REQUEST", eventType2, null);
							sent = game.getEmailSync().sendMessage((MailMessage) message);
							break;
						// sent stays true here, so a message with an unknown display state is
						// still marked status 1, removed and reported to listeners as completed.
						default:
							Log.debug("Unknown compose method, dropping message");
						}
						// A send that reports false failed, and is kept as a failed message below.
						if (!sent)
						{
							throw new SyncException(Translations.getString(541) + ' ' + message.getSubject(), true);
						}

						message.setStatus(1);

						// A failed removal is only logged; the message is still reported as sent.
						try
						{
							this.store.removeMessage(message);
						}
						catch (SyncException e)
						{
							Log.errorWithCause("Removing sent message from store", e);
						}

						Log.info(Translations.getFormatted(81, message.getSubject()));
						this.notifySendCompleted(message);
					}
					catch (GenericSyncException e)
					{
						Log.errorWithCause("Attempting to send message: " + message.toString(), e);
						game.getErrorState().setException(e);
						
						return game.getErrorState();
					}
					catch (SyncException e)
					{
						message.setStatus(4);

						try
						{
							this.store.updateMessage(message);
						}
						catch (SyncException updateError)
						{
							Log.errorWithCause(new StringBuffer("Error updating message status for ")
									.append(message.getUid()).toString(), updateError);
						}

						this.notifySendFailed((Message) message);
						if (e.isTemporary())
						{
							Log.debugWithCause("Temporary Exception during MessageTransportState", e);
							
							return game.getSynchronizingState();
						}

						Log.errorWithCause("Unexpected exception running MessageTransportState, dropping message",
								e);
						game.getErrorState().setException(e);
						
						return game.getErrorState();
					}
					catch (NetworkException e)
					{
						Log.errorWithCause(
								new StringBuffer("Network error attempting to send message: ").append(message.toString())
										.toString(),
								e);
						if (!e.isTemporary())
						{
							Log.trace("Moving to error state.");
							game.getErrorState().setMessage(e.getMessage());
							
							return game.getErrorState();
						}

						Log.trace("Moving to waiting for networkstate.");
						
						return game.getPausedState();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						Log.errorWithCause("Attempting to send message: " + message.toString(), t);
						if (t instanceof Exception)
						{
							game.getErrorState().setException((Exception) t);
						}
						else
						{
							game.getErrorState().setMessage(t.toString());
						}

						message.setStatus(4);

						try
						{
							this.store.updateMessage(message);
						}
						catch (SyncException updateError)
						{
							Log.errorWithCause(new StringBuffer("Error updating status for outgoing message ")
									.append(message.getUid()).toString(), updateError);
						}

						this.notifySendFailed((Message) message);
						
						return game.getErrorState();
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				Log.errorWithCause("Unexpected exception running MessageTransportState.", t);
				if (t instanceof Exception)
				{
					game.getErrorState().setException((Exception) t);
				}
				else
				{
					game.getErrorState().setMessage(t.toString());
				}

				return game.getErrorState();
			}
		}
	}

	/**
	 * Queues a new message: it stamps the current date and status 2, and gives a message with a
	 * negative uid a fresh id. If the store rejects it, listeners get messageRemoved.
	 */
	public final void addMessage(DraftMessage message)
	{
		message.setReceivedDate(new Date());
		message.setStatus(2);
		if (message.getUid() < 0)
		{
			message.setMessageId(FolderMessageStore.nextUid());
		}

		try
		{
			this.store.addMessage(message);
		}
		catch (SyncException e)
		{
			Log.errorWithCause("Adding outgoing message '" + message.getSubject() + "' to store", e);
			this.notifySendFailed((Message) message);
		}
	}

	/**
	 * Same date and status stamping as addMessage, but no id is assigned.
	 */
	public final void updateMessage(DraftMessage message)
	{
		message.setReceivedDate(new Date());
		message.setStatus(2);

		try
		{
			this.store.updateMessage(message);
		}
		catch (SyncException e)
		{
			Log.errorWithCause("Updating outgoing message '" + message.getSubject() + "' to store", e);
			this.notifySendFailed((Message) message);
		}
	}

	/**
	 * Filters a snapshot of every stored message down to the ones QueuedMessageFilter accepts.
	 */
	public final Vector getQueuedMessages()
	{
		return StringUtil.filter(this.store.getAllMessages(), new QueuedMessageFilter(this, (byte) 0));
	}

	public final void removeMessage(DraftMessage message)
	{
		try
		{
			this.store.removeMessage(message);
		}
		catch (SyncException e)
		{
			Log.errorWithCause("Removing message from transport queue", e);
		}
	}

	/**
	 * Does nothing; this state keeps no paused work to pick up again.
	 */
	public final void resume()
	{
	}

	/**
	 * The store is closed and the state marked closed, so nextState then
	 * returns null.
	 */
	public final void close()
	{
			this.store.close();

		this.closed = true;
	}

	/**
	 * Duplicates are skipped by the contains check, which compares with equals.
	 */
	public final void addListener(MessageListener listener)
	{
		if (!this.listeners.contains(listener))
		{
			this.listeners.addElement(listener);
		}
	}

	/**
	 * Calls messageAdded on each listener in the order they were added; a listener that throws is
	 * logged, and the rest are still called.
	 */
	private void notifySendCompleted(Message resultMessage)
	{
		Enumeration enumeration = this.listeners.elements();

		while (enumeration.hasMoreElements())
		{
			MessageListener listener = (MessageListener) enumeration.nextElement();

			try
			{
				listener.messageAdded(resultMessage);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				Log.errorWithCause("Exception notifying listeners send completed", t);
			}
		}
	}

	/**
	 * Mirror of notifySendCompleted, but calls messageRemoved.
	 */
	private void notifySendFailed(Message resultMessage)
	{
		Enumeration enumeration = this.listeners.elements();

		while (enumeration.hasMoreElements())
		{
			MessageListener listener = (MessageListener) enumeration.nextElement();

			try
			{
				listener.messageRemoved(resultMessage);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				Log.errorWithCause("Exception notifying listeners send failed", t);
			}
		}
	}

	static boolean isSending(OutboxState outboxState)
	{
		return outboxState.sending;
	}

	/**
	 * Returns the value just assigned.
	 */
	static boolean setSending(OutboxState outboxState, boolean sending)
	{
		return outboxState.sending = sending;
	}
}
