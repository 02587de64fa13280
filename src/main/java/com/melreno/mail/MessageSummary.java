/*
 * Keeps a compact copy of a mail message and streams it in a versioned binary form. The copy holds
 * the sender, the first recipient, a subject cut to 50 characters, the date, flags and whether
 * there are attachments. The MailMessage constructor builds that copy, while the no-argument
 * constructor followed by readFields restores one that writeFields wrote. setFlag and setFlags
 * mark the summary as modified for isModified; setFlagBits does not.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import unnamed.MailMessage;
import unnamed.BinaryStreamable;
import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil3;

public class MessageSummary extends Message
    implements BinaryStreamable
{

    /**
     * Starts with uid -1, status 5, an empty sender and no recipients until readFields fills them.
     */
    public MessageSummary()
    {
        uid = -1;
        status = 5;
        sender = new Address();
        recipients = new Vector();
    }

    /**
     * Each kept address holds only one of its display name or email. A non-blank display name wins
     * and the email is set to empty; otherwise the email is kept, cut to 50 characters, with an
     * empty display name. With no sender the result is a blank Address. The recipients vector
     * always ends up with exactly one entry, which is blank when the message has no recipients.
     */
    public MessageSummary(MailMessage mailmessage)
    {
        super();
        uid = -1;
        status = 5;
        Address address1 = mailmessage.getFrom();
        Address address = new Address();
        if(address1 != null)
        {
            String s;
            if(!StringUtil3.isBlank(s = address1.getDisplayName()))
            {
                address.setDisplayName(StringUtil3.truncate(s, 50));
                address.setEmail("");
            } else
            {
                address.setEmail(StringUtil3.truncate(address1.getEmail(), 50));
                address.setDisplayName("");
            }
        }
        Address address2 = new Address();
        if(mailmessage.getRecipients().size() > 0)
        {
            Address address4;
            String s1;
            if(!StringUtil3.isBlank(s1 = (address4 = (Address)mailmessage.getRecipients().elementAt(0)).getDisplayName()))
            {
                address2.setDisplayName(StringUtil3.truncate(s1, 50));
                address2.setEmail("");
            } else
            {
                address2.setEmail(StringUtil3.truncate(address4.getEmail(), 50));
                address2.setDisplayName("");
            }
        }
        sender = address;
        recipients = new Vector();
        recipients.addElement(address2);
        subject = StringUtil3.truncate(mailmessage.getSubject(), 50);
        // flagBits is the field getFlagBits and setFlagBits use, and isFlagSet and setFlag test
        // and change it as bits.
        flagBits = mailmessage.getFlagBits();
        date = mailmessage.getDate();
        uid = mailmessage.getUid();
        status = mailmessage.getStatus();
        messageType = mailmessage.getMessageType();
        super.flags = mailmessage.getFlags();
        // folderId holds the message's priority, and getPriority returns it.
        folderId = mailmessage.getPriority();
        // Only the count of attachments matters here, so two attachments give true and none gives
        // false.
        hasAttachments = mailmessage.getAttachments().size() > 0;
    }

    public final Address getFrom()
    {
        return sender;
    }

    public final Vector getRecipients()
    {
        return recipients;
    }

    public final boolean hasAttachments()
    {
        return hasAttachments;
    }

    public final boolean isFlagSet(int i)
    {
        // The result is true only when the AND of flagBits and the mask is positive; for example,
        // flagBits 0x6 with mask 0x2 gives 2, so true.
        if((flagBits & i) > 0)
            return true;
        else
            return false;
    }

    public final void setFlag(int i, boolean flag)
    {
        // Setting ORs the mask in. Clearing ANDs with 0xffff XOR mask, which also drops any bits
        // above the low 16; for example, flagBits 0x3 cleared with mask 0x1 ANDs with 0xfffe and
        // gives 0x2.
        if(flag)
            flagBits |= i;
        else
            flagBits &= 0xffff ^ i;
        dirty = true;
    }

    public final int getFlagBits()
    {
        return flagBits;
    }

    public final void setFlagBits(int i)
    {
        // Unlike setFlag, this does not set dirty.
        flagBits = i;
    }

    public final String getSubject()
    {
        return subject;
    }

    public final Date getSentDate()
    {
        return date;
    }

    public final Date getReceivedDate()
    {
        // Sent and received dates both come from the single stored date.
        return date;
    }

    public final int getUid()
    {
        return uid;
    }

    public final boolean isModified()
    {
        return dirty;
    }

    public final int getStatus()
    {
        return status;
    }

    public final short getMessageType()
    {
        return messageType;
    }

    // super.flags (the message flags) is inherited from Message
    public final void setFlags(short value)
    {
        super.flags = value;
        dirty = true;
    }

    public final int getPriority()
    {
        return folderId;
    }

    /**
     * Two objects are equal when they have the same uid, whatever the type of the other Message.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Message))
            return false;
        Message message = (Message)obj;
        if(uid == message.getUid())
            return true;
        if(uid == -1)
            message.getUid();
        return false;
    }

    // Fields added in later storage versions are only read when present
    public final void readFields(DataInputStream datainputstream, int i)
        throws IOException, SerializationException
    {
        // Fields are read in the order writeFields writes them; each version check stops before fields
        // the stored version lacks.
        uid = datainputstream.readInt();
        sender = new Address();
        sender.readFields(datainputstream, i);
        flagBits = datainputstream.readInt();
        subject = datainputstream.readUTF();
        date = new Date(datainputstream.readLong());
        // Streams older than version 6 end after the date, so status keeps the value its
        // constructor set.
        if(i < 6)
            return;
        status = datainputstream.readInt();
        // For versions below 402 the status just read is replaced by 6.
        if(i < 402)
            status = 6;
        if(i < 499)
            return;
        messageType = datainputstream.readShort();
        // Versions 499 to 503 get an empty recipient vector, since they carry no recipients.
        recipients = new Vector();
        if(i < 504)
            return;
        recipients = Serializer.readVector(datainputstream);
        if(i < 510)
            return;
        super.flags = datainputstream.readShort();
        if(i < 517)
            return;
        folderId = datainputstream.readInt();
        // Only version 727 and later carry the attachment flag.
        if(i < 727)
        {
            return;
        } else
        {
            hasAttachments = datainputstream.readBoolean();
            return;
        }
    }

    /**
     * Always writes every field, so a later readFields must pass a version of at least 727 to
     * consume it all.
     */
    public final void writeFields(DataOutputStream dataoutputstream)
        throws IOException, SerializationException
    {
        dataoutputstream.writeInt(uid);
        sender.writeFields(dataoutputstream);
        dataoutputstream.writeInt(flagBits);
        dataoutputstream.writeUTF(subject);
        dataoutputstream.writeLong(date.getTime());
        dataoutputstream.writeInt(status);
        dataoutputstream.writeShort(messageType);
        Serializer.writeVector(recipients, dataoutputstream);
        dataoutputstream.writeShort(super.flags);
        dataoutputstream.writeInt(folderId);
        dataoutputstream.writeBoolean(hasAttachments);
    }

    public String toString()
    {
        return subject;
    }

    private int uid;
    private Address sender;
    private String subject;
    private Date date;
    private boolean dirty;
    private Vector recipients;
    private int status;
    private short messageType;
    private int flagBits;
    private boolean hasAttachments;
}
