package unnamed;

import com.melreno.j2me.common.collections.ByteHashtable;
import com.melreno.mail.Address;
import com.melreno.mail.Attachment;
import com.melreno.mail.Folder;
import com.melreno.mail.ICALAttachment;
import com.melreno.mail.MeetingRequestMessage;
import com.melreno.mail.Message;
import com.melreno.mail.MessageFull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Mail message whose metadata lives in a byte-keyed property table and whose body and attachments
 * are held in fields, with a versioned stream format.
 */
public class MailMessage extends Message {

    /**
     * This is the folder this message is in.
     */

    public Folder folder;


    // Storage for Message Metadata.
    // Property keys: 1 subject, 2 from, 3 reply-to, 4 sent date,
    // 5 received date, 6 flags, 7 to, 8 cc, 9 bcc, 10 status,
    // 11 display state, 12 priority.
    
    private ByteHashtable properties;           // Addresses, dates, flags, etc. 


    public short messageType;


    // Storage for Message Content

    private String body;

    public Vector attachments = new Vector();


    // Storage for meetings

    // A reference to a meeting request exists if this message is a
    // meeting request or a meeting response or meeting cancellation.
    public MeetingRequestMessage meetingRequest;


    // Id of this message within its folder.

    public int messageId = -1;
    
    // Set whenever the message content or metadata changes.
    private boolean modified;
    private boolean partial;
    public int bodyType;
    
    /**
     * constructor
     */

    public MailMessage ()
    {
        this(null);
    } // MailMessage

    public MailMessage (Folder folder)
    {
        this.folder = folder;
        this.properties = new ByteHashtable();
        // Key 6 starts as 0 and keys 7, 8 and 9 start as empty Vectors, so the flag and recipient
        // methods can cast and use them without null checks.
        this.properties.put((byte) 6, new Integer(0));
        this.properties.put((byte) 7, new Vector());
        this.properties.put((byte) 8, new Vector());
        this.properties.put((byte) 9, new Vector());
        this.messageType = 0;
    } // MailMessage


    /**
     * Get the UID for this message.
     *
     * @return The UID for this message.
     */

    public final int getUid ()
    {
        return this.messageId;
    } // getUid

    /**
     * Sets the id of the message
     * @param messageId id of the message
     */
    
    public final void setMessageId (int messageId) {
    	this.messageId = messageId;
    }

    /**
     * This method returns the subject of this Message.
     *
     * @return The String subject.
     */

    public final String getSubject ()
    {
        return (String)this.properties.get((byte) 1);
    } // getSubject

    /** 
     * Sets the Subject attribute of the Message object
     *
     * @param subject The new Subject value
     */

    public final void setSubject (String subject)
    {
        if (subject == null)
        {
            subject = "";
        }

        this.properties.put((byte) 1, subject);
        this.modified = true;
    } // setSubject

    /**
     * Get the sender's address.
     *
     * @return The sender's Address.
     */

    public final Address getFrom ()
    {
        return (Address)this.properties.get((byte) 2);
    } // getFrom

    /**
     * Set the Sender's address.
     *
     * @param sender The Sender's address.
     */

    public final void setSender (Address sender)
    {
        this.properties.put((byte) 2, sender);
        this.modified = true;
    } // setSender

    /**
     * Add a message recipient of the specified type.
     *
     * @param type The recipient's type.
     * @param recipient The Recipient's Address.
     */

    public final void addRecipient (
        int type,
        Address recipient
        )
    {
        // A single recipient is wrapped in a one-element Vector so the type check and modified
        // marking stay in one place.
        Vector vec = new Vector(1);
        vec.addElement(recipient);
        addRecipients(type, vec);
    } // addRecipient

    /**
     * Add a list of recipients of a specified type.
     *
     * @param type The recipients' type.
     * @param recipients The list of recipients.
     */

    public final void addRecipients (int type, Vector recipients)
    {
        Vector v = null;

        switch (type)
        {
        // Type 0 maps to key 7 (to), 1 to key 8 (cc), 2 to key 9 (bcc); any other type throws.
        case 0:
            v = (Vector)this.properties.get((byte) 7);
            break;

        case 1:
            v = (Vector)this.properties.get((byte) 8);
            break;

        case 2:
            v = (Vector)this.properties.get((byte) 9);
            break;

        default:
            throw new IllegalArgumentException(
                type+" is not a valid recipient type, must be one of "+
                "Message.RecipientType"
                );

        } // switch

        // The recipients argument is read, not stored, so later changes to the caller's Vector do
        // not reach this message.
        if (v != null)
        {
            Enumeration e = recipients.elements();
            while (e.hasMoreElements())
            {
                v.addElement(e.nextElement());
            } // while

            this.modified = true;
        } // if
    } // addRecipients

    /**
     * Return an array of all the recipients of this Message. The Vector may be empty.
     *
     * @return The list of recipients; may be empty.
     */

    public final Vector getAllRecipients ()
    {
        Vector to = (Vector)this.properties.get((byte) 7);
        Vector cc = (Vector)this.properties.get((byte) 8);
        Vector bcc = (Vector)this.properties.get((byte) 9);

        // The result is sized up front and ordered to, then cc, then bcc; it is a new Vector, so
        // changing it leaves the stored lists alone.
        int size = (to.size() + cc.size() + bcc.size());
        Vector v = new Vector(size);

        Enumeration e = to.elements();
        while (e.hasMoreElements())
        {
            v.addElement(e.nextElement());
        } // while

        e = cc.elements();
        while (e.hasMoreElements())
        {
            v.addElement(e.nextElement());
        } // while

        e = bcc.elements();
        while (e.hasMoreElements())
        {
            v.addElement(e.nextElement());
        } // while

        return v;
    } // getAllRecipients

    /**
     * Return the "to" recipients of this Message.
     *
     * @return The list of recipients.
     */

    public final Vector getRecipients ()
    {
        return getRecipients(0);
    } // getRecipients

    /**
     * Return the recipients of the specified type.
     *
     * @param type The recipient's type.
     * @return The list of recipients.
     */

    public final Vector getRecipients (int type)
    {
        // The stored Vector itself is returned, so callers that change it change this message
        // without setting modified.
        Vector result = null;

        switch (type)
        {
        case 0:
            result = (Vector)this.properties.get((byte) 7);
            break;

        case 1:
            result = (Vector)this.properties.get((byte) 8);
            break;

        case 2:
            result = (Vector)this.properties.get((byte) 9);
            break;

        default:
            throw new IllegalArgumentException(
                type+" is not a valid recipient type, must be one of "+
                "Message.RecipientType"
                );

        } // switch

        return result;
    } // getRecipients

    /**
     * Remove all recipients of the specified type.
     *
     * @param type The recipients' type.
     */

    public final void clearRecipients (int type)
    {
        Vector v = null;

        switch (type)
        {
        case 0:
            v = (Vector)this.properties.get((byte) 7);
            break;

        case 1:
            v = (Vector)this.properties.get((byte) 8);
            break;

        case 2:
            v = (Vector)this.properties.get((byte) 9);
            break;

        default:
            throw new IllegalArgumentException(
                type+" is not a valid recipient type, must be one of "+
                "Message.RecipientType"
                );

        } // switch

        if (v != null)
        {
            v.removeAllElements();
            this.modified = true;
        } // if
    } // clearRecipients

    /**
     * An empty list counts as valid, so a message with no recipients at all passes.
     */
    public final boolean hasValidRecipients ()
    {
        if (!allAddressesValid(getRecipients(0)))
        {
            return false;
        } // if

        if (!allAddressesValid(getRecipients(1)))
        {
            return false;
        } // if

        if (!allAddressesValid(getRecipients(2)))
        {
            return false;
        } // if

        return true;
    } // hasValidRecipients

    private static boolean allAddressesValid (Vector recipients)
    {
        int size = recipients.size();
        for (int i = 0; i < size; i++)
        {
            Address r = (Address)recipients.elementAt(i);
            // A null element in a recipient list throws NullPointerException here.
            if (!r.isValid())
            {
                return false;
            } // if
        } // for

        return true;
    } // allAddressesValid

    /** 
     * Get the reply-to address for this message.
     *
     * @return The Address that messages are to be addressed to if the user hits "reply"
     */
    
    public final Address getReplyTo ()
    {
        return (Address)this.properties.get((byte) 3);
    } // getReplyTo

    /** 
     * Returns the Send Date attribute of the Message object.
     *
     * @return The SentDate value
     */
    
    public final Date getSentDate ()
    {
        return (Date)this.properties.get((byte) 4);
    } // getSentDate

    public final void setSentDate (Date date)
    {
        this.properties.put((byte) 4, date);
        this.modified = true;
    } // setSentDate

    /**
     * This attribute indicates when the Message was received.
     *
     * @return The Date when the Message was received.
     */
    
    public final Date getReceivedDate ()
    {
        return (Date)this.properties.get((byte) 5);
    } // getReceivedDate

    public final void setReceivedDate (Date date)
    {
        this.properties.put((byte) 5, date);
        this.modified = true;
    } // setReceivedDate

    public final boolean isFlagSet (int mask)
    {
        // Unboxing throws NullPointerException if a deserialized property table has no key 6.
        int flags = (Integer)this.properties.get((byte) 6);
        // Any shared bit counts; "> 0" fails when bit 31 is the only one shared, as the result is
        // then negative.
        if ((flags & mask) > 0)
        {
            return true;
        } // if

        return false;
    } // isFlagSet

    public final void setFlag (int mask, boolean toggle)
    {
        int flags = (Integer)this.properties.get((byte) 6);
        if (toggle)
        {
            flags |= mask;
        }
        else
        {
            // XOR with 0xFFFF clears the mask bits but also clears bits 16 to 31; for example
            // flags 0x10001 with mask 1 becomes 0.
            flags &= (mask ^ 0xFFFF);
        } // if

        this.properties.put((byte) 6, new Integer(flags));
        this.modified = true;
    } // setFlag

    /**
     * Returns the flag bits stored under property key 6, which the
     * flag methods test and set.
     *
     * @return The stored value.
     */
    public final int getFlagBits ()
    {
        // This reads the same key 6 as the flag methods, so setFlagBits overwrites every flag.
        return (Integer)this.properties.get((byte) 6);
    } // getFlagBits

    public final void setFlagBits (int flagBits)
    {
        // Unlike the other setters this does not mark the message modified.
        this.properties.put((byte) 6, new Integer(flagBits));
    } // setFlagBits


    public final void addAttachment (Attachment attachment)
    {
        this.attachments.addElement(attachment);
        this.modified = true;
    } // addAttachment

    public final void addAttachments (Vector attachments)
    {
        for (int i=0, size=attachments.size();i < size;i++)
        {
            // Attachments already held, by equals, are skipped, so repeating a call adds nothing;
            // only additions mark the message modified.
            if (!this.attachments.contains(attachments.elementAt(i)))
            {
                this.attachments.addElement(attachments.elementAt(i));
                this.modified = true;
            } // if
        } // for

    } // addAttachments

    public final Vector getAttachments ()
    {
        return this.attachments;
    } // getAttachments

    public final void removeNonIcalAttachments ()
    {
        // The index only advances when nothing was removed, because removal shifts the next
        // element into the current slot.
        int idx = 0;
        while (idx < this.attachments.size())
        {
            if (!(this.attachments.elementAt(idx) instanceof ICALAttachment))
            {
                this.attachments.removeElementAt(idx);
            }
            else
            {
                idx++;
            } // if
        } // while

    } // removeNonIcalAttachments

	public final Folder getFolder ()
	{
	    return this.folder;
	} // getFolder
	
	public final void setFolder (Folder folder)
	{
	    this.folder = folder;
	} // setFolder
	
	public final String getBody ()
	{
	    return this.body;
	} // getBody
	
	public final void setBody (String body)
	{
	    this.body = body;
	    this.modified = true;
	} // setBody

    public final void setPartial (boolean partial)
    {
        this.partial = partial;
        this.modified = true;
    } // setPartial

    public final boolean isPartial ()
    {
        return this.partial;
    } // isPartial
	
    /**
	 * Returns if Message has been modified
	 * @return <code>true</code> if was modified, otherwise <code>false</code>
	 */

	public final boolean isModified ()
	{
	    return this.modified;
	} // isModified

	/**
	 * Clears the modified state.
	 */
	
	public final void clearModified (boolean update)
	{
	    // The update argument is not used.
	    this.modified = false;
	} // clearModified

    public final void setStatus (int status)
    {
        this.properties.put((byte) 10, new Integer(status));
        this.modified = true;
    } // setStatus

    public final int getStatus ()
    {
        Integer i = (Integer)this.properties.get((byte) 10);
        if (i == null)
        {
            // With no status stored the default is 5.
            return 5;
        }
        else
        {
            return i;
        } // if
    } // getStatus

    public final void setDisplayState (int displayState)
    {
        this.properties.put((byte) 11,  new Integer(displayState));
        this.modified = true;
    } // setDisplayState

    public final int getDisplayState ()
    {
        Integer i = (Integer)this.properties.get((byte) 11);
        if (i == null)
        {
            // With no display state stored the default is -1.
            return -1;
        }
        else
        {
            return i;
        } // if
    } // getDisplayState

	public final void setPriority (int priority)
	{
	    this.properties.put((byte) 12, new Integer(priority));
	    this.modified = true;
	} // setPriority

	public final int getPriority ()
	{
	    Integer i = (Integer)this.properties.get((byte) 12);
	    if (i == null)
        {
	        // With no priority stored the default is 1.
	        return 1;
	    }
        else
        {
	        return i;
	    } // if
	} // getPriority

	public final void setMessageClass (String messageClass)
	{
	    // Determine the messageType

	    if (StringUtil3.isBlank(messageClass))
	    {
	        // A blank class is treated as type 1 without touching meetingRequest.
	        Log.trace("Empty message class defaulting to NOTE.");
	        this.messageType = 1;
	        return;
	    } // if

	    boolean isMeetingMessage = false;
	    // Matching is case-insensitive; some classes match by prefix and others must match
	    // exactly.
	    String mc = messageClass.toLowerCase();
	    if (mc.startsWith("ipm.note"))
	    {
    	    this.messageType = 1;
    	}
    	else if (mc.equals("ipm.notification.meeting"))
       	{
    	    this.messageType = 5;
    	    isMeetingMessage = true;
    	}
    	else if (mc.equals("ipm.schedule.meeting.request"))
       	{
    	    this.messageType = 6;
    	    isMeetingMessage = true;
    	}
    	else if (mc.equals("ipm.schedule.meeting.canceled"))
       	{
    	    this.messageType = 7;
    	    isMeetingMessage = true;
    	}
    	else if (mc.startsWith("ipm.schedule.meeting.resp.pos"))
       	{
    	    this.messageType = 8;
    	    isMeetingMessage = true;
    	}
    	else if (mc.startsWith("ipm.schedule.meeting.resp.tent"))
       	{
    	    this.messageType = 9;
    	    isMeetingMessage = true;
       	}
    	else if (mc.startsWith("ipm.schedule.meeting.resp.neg"))
       	{
    	    this.messageType = 10;
    	    isMeetingMessage = true;
    	}
    	else if (mc.equals("ipm.schedule.meeting.notification.forward"))
       	{
    	    this.messageType = 11;
    	    isMeetingMessage = true;
    	}
    	else if (mc.startsWith("report.ipm"))
       	{
    	    this.messageType = 12;
       	}
    	else
       	{
    	    Log.trace("Unknown message class: "+mc);
    	    this.messageType = 1;
       	} // if

	    // Non-meeting types drop any meeting reference; meeting types keep an existing one and
	    // only create one when absent.
	    if (!isMeetingMessage)
	    {
	        this.meetingRequest = null;
	    }
	    else
	    {
	        if (this.meetingRequest == null)
	        {
	            this.meetingRequest = new MeetingRequestMessage();
	        } // if
	    } // if

	} // setMessageClass

	public final short getMessageType ()
	{
	    return this.messageType;
	} // getMessageType

	public final void setFlags (short flags)
	{
	    this.flags = flags;
	    this.modified = true;
	} // setFlags

	public boolean saveCopy = true;

	public final boolean isSaveCopy ()
	{
	    return this.saveCopy;
	} // isSaveCopy

	public final void setSaveCopy (boolean saveCopy)
	{
	    this.saveCopy = saveCopy;
	} // setSaveCopy

	public final MeetingRequestMessage getMeetingRequest ()
	{
	    return this.meetingRequest;
	} // getMeetingRequest

    public int importance = 1;


	/**
	 * Reads this message from the stream written with the given version.
	 */
	
	public void readFields (DataInputStream in, int version)
	throws IOException, SerializationException
	{
		// Read order must match writeFields exactly; each version check returns early where older
		// streams ended, leaving later fields at their current values.
		this.messageId = in.readInt();
	
	    this.properties = (ByteHashtable)Serializer.readObject(in);
	
	    // Streams before version 402 stored no status, so status 6 is set; this also marks the
	    // message modified.
	    if (version < 402)
        {
	        setStatus(6);
	    } // if
	
	    this.partial = in.readBoolean();
	
	    // From version 704 the body sits in a content record; earlier streams hold a plain UTF
	    // string.
	    if (version >= 704)
        {
	        MessageFull.MessageContentStorage mmd = new MessageFull.MessageContentStorage(this);
	        mmd.readFields(in, version);
	        this.body = mmd.getText();
	    }
        else
        {
	        this.body = in.readUTF();
	    } // if
	
	    if (version < 100)
        {
	        return;
	    } // if
	
		this.attachments = Serializer.readVector(in);

	    if (version < 500)
        {
	        return;
	    } // if
	
	    this.meetingRequest = (MeetingRequestMessage)Serializer.readObject(in);
	
	    this.messageType = in.readShort();
	    
	    if (version < 504)
        {
	        return;
	    } // if
	
	    this.importance = in.readByte();
	    
	    if (version < 510)
        {
	        return;
	    } // if
	    
		this.flags = in.readShort();
	    
	    if (version >= 514 && version < 520)
        {
	        // Field present only in these versions; its value is discarded.
	        in.readBoolean();
	    } // if
	
	    if (version < 517)
        {
	    	return;
	    } // if
	
	    this.folderId = in.readInt();
	
	    if (version < 600)
        {
	        return;
	    } // if
	
	    // setStatus marks the message modified, so a freshly read message reports modified from
	    // version 600 on.
	    setStatus(in.readInt());
	
	    if (version < 700)
        {
	        return;
	    } // if
	
	    this.saveCopy = in.readBoolean();
	} // readFields
	
	/**
	 * Writes this message to the stream.
	 */
	
	public void writeFields (DataOutputStream out)
	throws IOException, SerializationException
	{
		// Always writes the newest layout; field order here is the read order of readFields for
		// the latest version.
		out.writeInt(this.messageId);
	
	    Serializer.writeObject(this.properties, out);
	
	    out.writeBoolean(this.partial);
	
	    // A null body is stored back as an empty string, so serializing alters the object.
	    if (this.body == null)
	    {
	        this.body = "";
	    } // if
	
	    MessageFull.MessageContentStorage mmd = new MessageFull.MessageContentStorage(this, this.body);
	    mmd.writeFields(out);
	
	    Serializer.writeVector(this.attachments, out);
	
	    Serializer.writeObject(this.meetingRequest, out);
	
	    out.writeShort(this.messageType);
	    // writeByte keeps only the low 8 bits of importance.
	    out.writeByte(this.importance);
	    out.writeShort(this.flags);
	    
	    out.writeInt(this.folderId);
	    
	    out.writeInt(getStatus());
	    
	    out.writeBoolean(this.saveCopy);
	} // writeFields

    public String toString ()
    {
        // May return null when no subject was set.
        return getSubject();
	} // toString

} // MailMessage
