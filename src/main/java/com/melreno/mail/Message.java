package com.melreno.mail;

import java.util.Date;
import java.util.Vector;

import unnamed.BinaryStreamable;

/**
 * Abstract Message
 */
public abstract class Message
implements BinaryStreamable
{

    /* PROTECTED DATA MEMBERS *************************************************/

	/** Message flags. */
	protected short flags;

	/** Id of the folder in which this message lives. */
	protected int folderId = 1;

    /**
     * Returns the type of message.
     *
     * @return type of message
     */
    public abstract short getMessageType();

    /**
     * Returns the from address of this message.
     *
     * @return from address
     */
    public abstract Address getFrom();

    /**
     * Returns the recipent list for this message.
     *
     * @return recipient list
     */
    public abstract Vector getRecipients();

    /**
     * Retrieves the status of the specified flag for this message.
     *
     * @param flag the flag
     * @return <code>true</code> if the specified flag is set, otherwise <code>false</code>
     */
    public abstract boolean isFlagSet(int flag);

    /**
     * Sets the specified flag on this Message.
     *
     * @param flag the flag
     * @param set the state you want to set the flag
     */
    public abstract void setFlag(int flag, boolean set);

    /**
     * Gets the flag bits of this message, the bits that isFlagSet and setFlag test and set.
     *
     * @return flag bits of message
     */
    public abstract int getFlagBits();

    /**
     * Sets the flag bits of the message
     *
     * @param flagBits flag bits of message
     */
    public abstract void setFlagBits(int flagBits);

    /**
     * Gets the subject of this message.
     *
     * @return subject of this message
     */
    public abstract String getSubject();

    /**
     * Returns the date when this message was sent.
     *
     * @return date sent
     */
    public abstract Date getSentDate();

    /**
     * Returns the date when this message was received.
     *
     * @return date received
     */
    public abstract Date getReceivedDate();

    /**
     * Returns the priority.
     *
     * @return priority of message
     */
    public abstract int getPriority();

    /**
     * Returns the flags.
     *
     * @return flags for message
     */
    public final short getFlags()
    {
        return flags;
    }

    /**
     * Sets flags for message
     *
     * @param flags flags for message
     */
    public void setFlags(short flags) {
        this.flags = flags;
    }

    /**
     * Returns a date of this message depending on its status.
     * <br/>If the message is a sent message, a sent date will be returned
     * <br/>else received date will be returned
     *
     * @return date of message depending on the message status
     */
    public final Date getDate()
    {
        Date date = null;

        // Status 6 uses the sent date; every other status uses the received date.
        if (getStatus() == 6)
        {
            date = getSentDate();
        }
        else
        {
            date = getReceivedDate();
        }

        return date;
    }


    /**
     * Returns a uid for this message.
     *
     * @return UID
     */
    public abstract int getUid();

    /**
     * Returns a flag to indicate if the message has been modified.
     *
     * @return <code>true</code> if the message has been modified; otherwise <code>false</code>
     */
    public abstract boolean isModified();

    /**
     * Returns a status of this message.
     *
     * @return status of message
     */
    public abstract int getStatus();
}
