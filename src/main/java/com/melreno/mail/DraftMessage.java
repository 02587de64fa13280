/*
 * Builds outgoing drafts, either new or from an existing message: plain messages, replies,
 * forwards, meeting invitations and responses to meeting requests, each factory setting a display
 * state. Replies, forwards and responses go through the private constructor, which copies a quoted
 * header block of the original into headers and seeds the body with the signature and a separator.
 * Serialisation appends uid, headers, folder2 and version after the superclass fields. setUid
 * makes sure an ICALAttachment carries a uid before leaving it as the only attachment.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.DateFormatter;
import unnamed.BinaryStreamable;
import unnamed.MailMessage;
import unnamed.MessageInfo;
import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil3;
import unnamed.Translations;
import unnamed.WordDigest;

public class DraftMessage extends MailMessage implements BinaryStreamable
{
   /**
    * Taken from the original message id when built from an existing message; drafts from the
    * public constructor keep 0 until read.
    */
   public int uid;
   /**
    * Quoted header block of the original message, kept apart from the body; empty for new drafts.
    */
   public String headers;
   public Folder folder2;
   /**
    * Written on every save but read only from data newer than 406, so older records keep 1.
    */
   private int version = 1;
   /**
    * Meeting-request parts copied by the private constructor and combined by getDecryptedKey.
    */
   private String secretPart = "";
   private String keyPart = "";
   private String calendarId;
   
   public DraftMessage()
   {
      super();
      headers = "";
      folder2 = new Folder();
   }
   
   /**
    * Sets no display state; every factory that calls it sets one afterwards.
    */
   private DraftMessage(MailMessage message, String signature)
   {
      uid = message.messageId;
      folder2 = message.folder;      

      if (message.meetingRequest != null)
      {
         secretPart = message.meetingRequest.getSecretPart();
         keyPart = message.meetingRequest.getKeyPart();
      }
      
      // Each header line is a translated label, a space and a value from the original, joined with
      // CRLF, after two blank lines and a heading line.
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n\r\n");
      sb.append(Translations.getString(506));
      sb.append("\r\n");

      sb.append(Translations.getString(146) + " ");
      sb.append(message.getFrom().toString());
      sb.append("\r\n");
      
      sb.append(Translations.getString(152) + " ");
      sb.append(DateFormatter.format(message.getSentDate(), "dd MMM yyyy HH:mm"));
      sb.append("\r\n");
      
      sb.append(Translations.getString(156) + " ");
      Vector recipList = message.getRecipients(0);
      
      int recipSize = recipList.size();
      
      // Recipients are joined with ", " and no trailing comma: three give "a, b, c", and none
      // leave the label followed only by CRLF.
      if (recipSize > 0)
      {
         int lastElement = recipSize-1;
         
         for (int i = 0; i < lastElement; i++)
         {
            sb.append(recipList.elementAt(i).toString());
            sb.append(", ");
         }
         
         sb.append(recipList.elementAt(lastElement).toString());
      }
      
      sb.append("\r\n");
      
      sb.append(Translations.getString(153) + " ");
      sb.append(message.getSubject());
      sb.append("\r\n\r\n");
      
      headers = sb.toString();
      
      if (!StringUtil3.isBlank(signature))
         setBody("\r\n\r\n" + signature + "\r\n\r\n" + getSeparator());
      else
         setBody("\r\n\r\n" + getSeparator());
   }      
   
   // NOP if address not contained within list
   private static void removeAddress(Vector vec, Address address)
   {
      Enumeration vecEnum = vec.elements();
      Address enumAddress;
      
      while (vecEnum.hasMoreElements())
      {
         enumAddress = (Address)vecEnum.nextElement();
         
         // Equality is a case-insensitive email match; only the first match is removed, and
         // returning at once avoids continuing the enumeration over a Vector that just changed.
         if (enumAddress.equals(address))
         {
            vec.removeElement(enumAddress);
            return;
         }
      }         
   }
   
   public static DraftMessage newPlainMessage(String subject, String body, String signature)
   {
      DraftMessage message = new DraftMessage();   
      message.setSubject(subject);
      
      if (!StringUtil3.isBlank(signature))
         message.setBody(body + "\r\n\r\n" + signature); 
      else 
         message.setBody(body);
      
      message.setDisplayState(0);
      return message;
   }
   
   public static DraftMessage createReply(
         MailMessage message,
         boolean all,
         String signature,
         String userEmail)
   {   
      DraftMessage reply = new DraftMessage(message, signature);
   
      // The sender is removed from the copied lists because it is added to list 0 below for every
      // reply, whether all or not.
      if (all)
      {
         Address from = message.getFrom();
         Address user = new Address(userEmail, "");
         
         // put all of original To recipients into To field, except for current user and original sender themself
         Vector vec = message.getRecipients(0);
         DraftMessage.removeAddress(vec, from);
         DraftMessage.removeAddress(vec, user);
         reply.addRecipients(0, vec);
   
         // put all of original CC recipients into CC field, except for current user and sender
         vec = message.getRecipients(1);
         DraftMessage.removeAddress(vec, from);
         DraftMessage.removeAddress(vec, user);
         reply.addRecipients(1, vec);
      }
      
      // put original author of the email into the To field
      reply.addRecipient(0, message.getFrom());
      
      String subject;
      
      // The subject is upper-cased before comparing with the translated prefix, so an existing
      // prefix is recognised in any case only when that prefix text is itself upper case;
      // otherwise the prefix and a space are put in front.
      if (!(subject = message.getSubject()).toUpperCase().startsWith(
            Translations.getString(155)))
      {
         subject = Translations.getString(155) + " " + subject;
      }
      
      reply.setSubject(subject);
      reply.setDisplayState(1);
      return reply;
   }
   
   public static DraftMessage createForward(MailMessage message, String signature)
   {
      DraftMessage forward = new DraftMessage(message, signature);
      
      String subject;
      
      if (!(subject = message.getSubject()).toUpperCase().startsWith(
            Translations.getString(154)))
      {
         subject = Translations.getString(154) + " " + subject;
      } 
      
      forward.setSubject(subject);
      forward.setDisplayState(2);
      return forward;
   }
   
   public static DraftMessage createICalMessage(
         MessageInfo message,
         String fromEmail,
         String fromDisplayName,
         String signature,
         MIDlet midlet)
   {
      DraftMessage draft = new DraftMessage();
      // The MessageInfo's folder field is reused as the calendar id returned by getCalendarId.
      draft.calendarId = message.folder;
      
      draft.addRecipients(0, message.toAddresses);
      draft.addRecipients(1, message.ccAddresses);
      draft.addRecipients(2, message.bccAddresses);      
      
      // A meeting's MessageInfo carries its title in from and its location in subject.
      draft.setSubject(message.from);
      
      StringBuffer buffer = new StringBuffer();
      
      // When the read flag is set, a starred translated line heads the body.
      if (message.read)
      {
         buffer.append("**");
         buffer.append(Translations.getString(487));
         buffer.append("**");         
         buffer.append("\r\n");
      }
            
      // Dates are written with their own toString, unlike the formatted sent date the private
      // constructor uses.
      buffer.append(Translations.getString(212) + " ");
      buffer.append(message.dateSent.toString());
      buffer.append("\r\n");
      
      buffer.append(Translations.getString(174) + " ");
      buffer.append(message.dateReceived.toString());
      buffer.append("\r\n");
      
      buffer.append(Translations.getString(175) + " ");
      buffer.append(message.subject);
      buffer.append("\r\n\r\n*~*~*~*~*~*~*~*~*~*");
      
      if (!StringUtil3.isBlank(message.body))
         buffer.append("\r\n\r\n" + message.body);
      
      if (!StringUtil3.isBlank(signature))
         buffer.append("\r\n\r\n" + signature);
      
      draft.setBody(buffer.toString());
      
      // The attachment is built with type 0 and the whole MessageInfo, whereas createRsvp uses
      // type 1 with the original message.
      ICALAttachment attachment = new ICALAttachment((short) 0);
      attachment.setMeetingRequestMessage(message);
      attachment.setOrganizerEmail(fromEmail);
      attachment.setOrganizerName(fromDisplayName);
      attachment.setMidlet(midlet);
      draft.addAttachment(attachment);
      
      draft.setDisplayState(4);
      
      return draft;
   }
   
   public static DraftMessage createRsvp(
         MailMessage message,
         short rsvpType,
         String fromEmail,
         String fromName, 
         String signature,
         Object midlet)   
   {
	   // midlet is typed Object but must be a MIDlet; anything else, including null, throws
	   // IllegalArgumentException before any work.
	   if (!(midlet instanceof MIDlet))
		   throw new IllegalArgumentException("Owner must be of type MIDlet");
	   
      DraftMessage rsvp = new DraftMessage(message, signature);
      
      rsvp.addRecipient(0, message.getFrom());
      rsvp.setSubject(message.getSubject());
      // The body seeded by the constructor is discarded; the body is rebuilt below from the
      // response text and signature.
      rsvp.setBody("");
      
      StringBuffer buffer = new StringBuffer();
      
      // rsvpType 1 gives message type 8 and 3 gives 10; every other value, not just 2, falls
      // through to type 9.
      if (rsvpType == 1)
      {
         rsvp.messageType = 8;
         rsvp.setSubject(Translations.getString(170) + " " + message.getSubject());
         buffer.append(Translations.getString(493));
      }
      else if (rsvpType == 3)
      {
         rsvp.messageType = 10;
         rsvp.setSubject(Translations.getString(172) + " " + message.getSubject());
         buffer.append(Translations.getString(496));
      }
      else
      {
         rsvp.messageType = 9;
         rsvp.setSubject(Translations.getString(213) + " " + message.getSubject());
         buffer.append(Translations.getString(497));
      }
      
      if (!StringUtil3.isBlank(signature))
         buffer.append("\r\n\r\n" + signature);
      
      rsvp.setBody(buffer.toString());
      
      ICALAttachment attachment = new ICALAttachment((short) 1);
      attachment.setReplyStatus(rsvpType);
      attachment.setMeetingRequest(message);
      attachment.setOrganizerEmail(fromEmail);
      attachment.setOrganizerName(fromName);
      attachment.setMidlet((MIDlet)midlet);
      // message.meetingRequest must be non-null here, since its uid is copied into the attachment.
      attachment.setUid(message.meetingRequest.getUid());
      rsvp.addAttachment(attachment);

      rsvp.setDisplayState(3);
      
      return rsvp;
   }
   
   /**
    * The separator is a CRLF and a translated line, placed at the end of reply and forward bodies.
    */
   private static String getSeparator()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n");
      sb.append(Translations.getString(505));
      return sb.toString();
   }

   public final void readFields(DataInputStream reader, int dataVersion)
         throws IOException, SerializationException
   {
      // Superclass fields come first, matching the write order in writeFields.
      super.readFields(reader, dataVersion);
      
      uid = reader.readInt();
      headers = reader.readUTF();
      folder2 = (Folder)Serializer.readObject(reader);
      
      // Records at or below data version 406 carry no version int; writeFields always writes one,
      // so its output must be read with a version above 406.
      if (dataVersion > 406)
         version = reader.readInt();
   }
   
   public final void writeFields(DataOutputStream writer)
         throws IOException, SerializationException
   {
      super.writeFields(writer);
      
      writer.writeInt(uid);
      writer.writeUTF(headers);
      Serializer.writeObject(folder2, writer);
      writer.writeInt(version);
   }
   
   /**
    * Returns "" if either part is blank; otherwise the key part (the occurrence's recurrence id)
    * followed by the secret part (the meeting uid), the key the calendar sync files exceptions by.
    */
   public final String getDecryptedKey()
   {
      if (StringUtil3.isBlank(keyPart) || StringUtil3.isBlank(secretPart))
      {
         return "";
      }
      else
      {
         try
         {
            return new StringBuffer().append(keyPart).append(secretPart).toString();
         }
         catch (Exception e)
         {
            return "";
         }
      }
   }
   
   public final String getCalendarId()
   {
      return calendarId;
   }
   
   public final void setUid(String uid)
   {
      if (StringUtil3.isWhitespaceOnly(uid)) 
      {
         // no UID given: derive one from a digest of the current time and a random number
         Random random = new Random();
         WordDigest digest = new WordDigest();
         // The seed is the current time in milliseconds followed by a random int, both as decimal
         // text; the 16-byte digest is then hex-encoded in upper case.
         byte[] b = new StringBuffer().append(String.valueOf(System.currentTimeMillis())).append(String.valueOf(random.nextInt())).toString().getBytes();
         digest.update(b, 0, b.length);
         byte[] digbytes = new byte[16];
         digest.doFinal(digbytes, 0);
         uid = StringUtil3.toHex(digbytes).toUpperCase();
      }
      
      Attachment attachment = null;
      Enumeration vecEnum = attachments.elements();
      
      // If there is no ICALAttachment, attachment ends up as the last element, and the method
      // returns below.
      while (vecEnum.hasMoreElements())
      {
         attachment = (Attachment)vecEnum.nextElement();
         
         if (attachment instanceof ICALAttachment)
            break;
      }
      
      // Returns when there are no attachments or none of them is an ICALAttachment.
      if (!(attachment instanceof ICALAttachment))
         return;
      
      ICALAttachment ical = (ICALAttachment)attachment;
      
      // A uid already on the attachment is kept; the argument or generated value is used only when
      // it is blank.
      if (StringUtil3.isBlank(ical.getUid()))
         ical.setUid(uid);
      
      // All other attachments are dropped, leaving the ICALAttachment alone, and saveCopy is set
      // on the superclass.
      this.attachments.removeAllElements();
      addAttachment(ical);
      super.saveCopy = true;
   }
}
