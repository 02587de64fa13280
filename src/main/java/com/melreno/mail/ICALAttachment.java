/*
 * Builds an iCalendar VCALENDAR text for a meeting request (method 0) or a reply (method 1),
 * caches it in content, and writes it Base64-encoded to a stream. Before writeTo, the setters must
 * supply the MIDlet for the PRODID line. A request also needs the organizer name and email and the
 * MessageInfo holding the meeting data. A reply needs the organizer fields, the MailMessage
 * carrying the original request, a reply status and usually the uid. Only fileName, content,
 * replyStatus, uid and method are persisted, so the other fields must be set again after
 * readFields.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.Base64;
import unnamed.DateFormatter;
import unnamed.DateUtils;
import unnamed.Log;
import unnamed.MailMessage;
import unnamed.MessageInfo;
import unnamed.BinaryStreamable;
import unnamed.StringUtil3;
import unnamed.WordDigest;

/**
 * Class that represents an ICAL attachment.
 */
public class ICALAttachment
    extends Attachment
    implements BinaryStreamable
{
	
    /** iCAL Content. */
    private String content = "";

    /** file name. */
    private String fileName = "meeting.ics";

    /** reply status. */
    private short replyStatus;

    /** MIDlet. */
    private MIDlet midlet;

    /** organizer name. */
    private String organizerName;

    /** organizer email. */
    private String organizerEmail;

    /** uid. */
    private String uid = "";

    /** request or reply. */
    private short method;

    /** meeting request message. */
    private MessageInfo meetingRequestMessage;

    /** used only for replies. */
    private MailMessage meetingRequest;


    /**
     * Constructor.
     */
    public ICALAttachment()
    {
        // nothing to do
    }


    /**
     * Constructor.
     *
     * @param method REQUEST or REPLY
     */
    public ICALAttachment(short method)
    {
        // 0 selects the request branch of writeTo and 1 the reply branch; any other value makes
        // writeTo write nothing. The no-argument constructor leaves method at 0.
        this.method = method;
    }


    /**
     * Writes an attachment to the given output stream.
     *
     * @param out {@link java.io.OutputStream OutputStream}
     */
    public final void writeTo(OutputStream out)
    {
        try
        {
            switch (method)
            {
            case 0:
                StringBuffer request = new StringBuffer();

                request.append("BEGIN:VCALENDAR");
                request.append("\r\nVERSION:2.0");
                request.append("\r\nCALSCALE:GREGORIAN");
                request.append("\r\nMETHOD:REQUEST");
                // midlet must be set before writeTo, or this line throws. A missing app property
                // is concatenated as the text "null".
                request.append("\r\nPRODID:" + midlet.getAppProperty("MIDlet-Name")
                    + ", version:" + midlet.getAppProperty("MIDlet-Version")
                    + ", Copyright:" + midlet.getAppProperty("MIDlet-Vendor"));
                request.append("\r\nBEGIN:VEVENT");
                request.append("\r\nORGANIZER;CN=\""
                    + organizerName + "\":mailto:" + organizerEmail);

                // Each address list maps to one attendee role: to addresses become required
                // participants, cc addresses optional participants, and bcc addresses
                // non-participant resources.
                appendAttendees(request, meetingRequestMessage.toAddresses,
                    (byte) 0);
                appendAttendees(request, meetingRequestMessage.ccAddresses,
                    (byte) 1);
                appendAttendees(request, meetingRequestMessage.bccAddresses,
                    (byte) 2);

                request.append("\r\nDTSTAMP:" + DateUtils.toUtcStamp(new Date()));
                // DTSTART comes from dateSent and DTEND from dateReceived of the MessageInfo, both
                // formatted in GMT.
                request
                    .append(
                        "\r\nDTSTART:"
                        + DateFormatter
                        .format(
                        meetingRequestMessage.dateSent,
                        "yyyyMMddTHHmmssZ",
                        TimeZone.getTimeZone("GMT")));
                request
                    .append(
                        "\r\nDTEND:"
                        + DateFormatter
                        .format(
                        meetingRequestMessage.dateReceived,
                        "yyyyMMddTHHmmssZ",
                        TimeZone.getTimeZone("GMT")));

                // SUMMARY is taken from the from field, DESCRIPTION from body and LOCATION from
                // subject.
                request.append("\r\nSUMMARY:" + meetingRequestMessage.from);
                request.append("\r\nDESCRIPTION:" + meetingRequestMessage.body);
                request.append("\r\nLOCATION:" + meetingRequestMessage.subject);

                // UID is the hex digest of the message's folder string
                WordDigest digester = new WordDigest();
                // getBytes uses the platform default charset, so the same folder string always
                // yields the same UID. The 16-byte digest becomes 32 uppercase hex characters.
                byte[] buf = meetingRequestMessage.folder.getBytes();
                digester.update(buf, 0, buf.length);
                byte[] digest = new byte[16];
                digester.doFinal(digest, 0);
                request.append("\r\nUID:" + StringUtil3.toHex(digest).toUpperCase());

                // The deleted flag selects the event class: true gives PRIVATE, false gives
                // PUBLIC.
                if (meetingRequestMessage.deleted)
                {
                    request.append("\r\nCLASS:PRIVATE");
                }
                else
                {
                    request.append("\r\nCLASS:PUBLIC");
                }

                // Only a positive priority adds an alarm, triggered that many minutes before the
                // start. For example, a priority of 15 gives TRIGGER:-PT15M.
                if (meetingRequestMessage.priority > 0)
                {
                    request.append("\r\nBEGIN:VALARM");
                    request.append("\r\nACTION:DISPLAY");
                    request
                        .append(
                        "\r\nTRIGGER:-PT"
                        + meetingRequestMessage.priority
                        + "M");
                    request.append("\r\nX-WR-ALARMUID:");
                    request.append("\r\nEND:VALARM");
                }

                request.append("\r\nEND:VEVENT");
                request.append("\r\nEND:VCALENDAR");
                content = request.toString();

                // The text is encoded as UTF-8 and then Base64, which matches the BASE64 value
                // returned by getTransferEncoding.
                out.write(Base64.encode(content.getBytes("utf-8")).getBytes());
                break;
                
                
            case 1:
                
                StringBuffer reply = new StringBuffer();

                reply.append("BEGIN:VCALENDAR");
                reply.append("\r\nVERSION:2.0");
                reply.append("\r\nCALSCALE:GREGORIAN");
                reply.append("\r\nMETHOD:REPLY");
                reply.append("\r\nPRODID:" + midlet.getAppProperty("MIDlet-Name")
                    + ", version:" + midlet.getAppProperty("MIDlet-Version")
                    + ", Copyright:" + midlet.getAppProperty("MIDlet-Vendor"));
                reply.append("\r\nBEGIN:VEVENT");

                //attendee            
                reply.append("\r\nATTENDEE;CN=\"" + organizerName + "\";");
                reply.append("CUTYPE=INDIVIDUAL;");
                // A replyStatus of 1 gives ACCEPTED, 2 gives TENTATIVE and 3 gives DECLINED. Any
                // other value, including an unset 0, also falls through to DECLINED.
                switch (replyStatus)
                {
                case 1:
                    reply.append("PARTSTAT=ACCEPTED");
                    break;
                case 2:
                    reply.append("PARTSTAT=TENTATIVE");
                    break;
                case 3:
                    reply.append("PARTSTAT=DECLINED");
                    break;
                default:
                    // should never be default.
                    reply.append("PARTSTAT=DECLINED");
                    break;
                }
                // The CRLF followed by a space folds the ATTENDEE property onto a continuation
                // line, as iCalendar line folding allows.
                reply.append(";\r\n ROLE=REQ-PARTICIPANT:mailto:"
                    + organizerEmail);

                // meetingRequest itself must be non-null, because both branches call it. When its
                // inner request is null, only the ATTENDEE line is written inside VEVENT.
                if (meetingRequest.getMeetingRequest() != null)
                {
                    reply.append("\r\nDESCRIPTION:"
                        + meetingRequest.getMeetingRequest().getNotes());

                    reply.append("\r\nDTEND:"
                        + DateUtils
                        .toUtcStamp(DateUtils.parseDate(meetingRequest.getMeetingRequest().getEndTime())));
                    // DTSTAMP and LAST-MODIFIED are both derived from the same stored timestamp
                    // string.
                    reply.append("\r\nDTSTAMP:"
                        + DateUtils
                        .toUtcStamp(DateUtils.parseDate(meetingRequest.getMeetingRequest().getTimestamp())));
                    reply.append("\r\nDTSTART:"
                        + DateUtils
                        .toUtcStamp(DateUtils.parseDate(meetingRequest.getMeetingRequest().getStartTime())));
                    reply.append("\r\nLAST-MODIFIED:"
                        + DateUtils
                        .toUtcStamp(DateUtils.parseDate(meetingRequest.getMeetingRequest().getTimestamp())));

                    reply.append("\r\nLOCATION:"
                        + meetingRequest.getMeetingRequest().getLocation());
                    reply.append("\r\nORGANIZER;CN=\""
                        + meetingRequest.getFrom().getDisplayName()
                        + "\":mailto:" + meetingRequest.getFrom().getEmail());

                    reply.append("\r\nSUMMARY:"
                        + meetingRequest.getSubject());
                    // The uid defaults to "", so this line can be written with an empty value.
                    reply.append("\r\nUID:" + uid);

                    // The stored value is integer-divided by 60 before it is written. For example,
                    // 900 gives TRIGGER:-PT15M, and any value from 1 to 59 gives -PT0M.
                    if (meetingRequest.getMeetingRequest().getReminderMinutes() != 0)
                    {
                        // only add if !=0
                        int reminderMins = meetingRequest.getMeetingRequest()
                            .getReminderMinutes() / 60;

                        reply.append("\r\nBEGIN:VALARM");
                        reply.append("\r\nACTION:DISPLAY");
                        reply.append("\r\nTRIGGER:-PT" + reminderMins + "M");
                        reply.append("\r\nX-WR-ALARMUID:");
                        reply.append("\r\nEND:VALARM");
                    }
                }
                else
                {
                    Log.error("Couldn't create ICALAttachment as meeting request "
                        + "was null for: " + meetingRequest.getUid());
                }

                reply.append("\r\nEND:VEVENT");
                reply.append("\r\nEND:VCALENDAR");
                content = reply.toString();

                out.write(Base64.encode(content.getBytes("utf-8")).getBytes());
                break;
                
            // Nothing is written for an unknown method, and content keeps its earlier value.
            default:
                break;
            }
        }
        catch (Throwable t)
        {
            // pass checked exceptions on unchanged without declaring them
            throw rethrow(t);
        }
    }


    /**
     * Appends to a string buffer the attendees of the given list type of
     * the meeting.
     *
     * @param sb the string buffer to append to
     * @param list the list of attendees
     * @param listType the type of list
     */
    private static void appendAttendees(StringBuffer sb, Vector list, byte listType)
    {
        // Each Address in the list becomes one ATTENDEE line, with its email used as both CN and
        // the mailto target. An empty list appends nothing.
        for (Enumeration e = list.elements(); e.hasMoreElements();)
        {
            Address attendee = (Address) e.nextElement();
            sb.append("\r\nATTENDEE;");
            sb.append("CN=\"");
            sb.append(attendee.getEmail());
            sb.append("\"");

            // A listType other than 0, 1 or 2 writes no ROLE or CUTYPE parameters.
            switch (listType)
            {
            case 0:
                sb.append(";ROLE=REQ-PARTICIPANT");
                sb.append(";CUTYPE=INDIVIDUAL");
                break;
            case 1:
                sb.append(";ROLE=OPT-PARTICIPANT");
                sb.append(";CUTYPE=INDIVIDUAL");
                break;
            case 2:
                sb.append(";ROLE=NON-PARTICIPANT");
                sb.append(";CUTYPE=RESOURCE");
                break;
            }

            // Every attendee, whatever its list, is marked as awaiting a response and asked to
            // reply.
            sb.append(";PARTSTAT=NEEDS-ACTION");
            sb.append(";RSVP=TRUE:mailto:");
            sb.append(attendee.getEmail());
        }
    }


    /**
     * Sets the reply status.
     *
     * @param replyStatus (accept, decline, tentative)
     */
    public final void setReplyStatus(short replyStatus)
    {
        this.replyStatus = replyStatus;
    }


    /**
     * @return Returns the meetingRequest.
     */
    public final MailMessage getMeetingRequest()
    {
        return meetingRequest;
    }


    /**
     * @param meetingRequest
     *            The meetingRequest to set.
     */
    public final void setMeetingRequest(MailMessage meetingRequest)
    {
        this.meetingRequest = meetingRequest;
    }


    /**
     * Sets the message object which contains all of the data for
     * the meeting request.
     *
     * @param messageInfo the meeting request data
     */
    public final void setMeetingRequestMessage(MessageInfo messageInfo)
    {
        this.meetingRequestMessage = messageInfo;
    }


    /**
     * Sets the organizer's full name to be used in the vcalendar.
     *
     * @param organizerName full name of the organizer.
     */
    public final void setOrganizerName(String organizerName)
    {
        this.organizerName = organizerName;
    }


    /**
     * Sets the organizer's email address.
     *
     * @param organizerEmail the organizer's email address
     */
    public final void setOrganizerEmail(String organizerEmail)
    {
        this.organizerEmail = organizerEmail;
    }


    /**
     * @return Returns the uid.
     */
    public final String getUid()
    {
        return uid;
    }


    /**
     * @param uid
     *            The uid to set.
     */
    public final void setUid(String uid)
    {
        // A null uid is ignored and the previous value is kept, so the UID line never contains
        // "null".
        if (uid != null)
        {
            this.uid = uid;
        }
    }


    /**
     * Gets the content type of this attachment.
     *
     * @return a string representing the content type
     */
    public final String getContentType()
    {
        return "text/calendar";
    }


    /**
     * Gets the content encoding of this attachment.
     *
     * @return a string representing the content encoding
     */
    public final String getTransferEncoding()
    {
        return "BASE64";
    }


    /**
     * Gets the file name of this attachment.
     *
     * @return a string representing the file name
     */
    public final String getName()
    {
        // fileName starts as meeting.ics and changes only through readFields.
        return fileName;
    }


    /**
     * Sets the MIDlet whose properties are used for the PRODID line.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }


    /**
     * Gets the type of method this ICAL is (ie. request or reply).
     */
    public final short getMethod() {
        return method;
    }


    // Persistable implementation ===============================================


    /**
     * {@inheritDoc}
     */
    public final void readFields(DataInputStream in, int version)
    throws IOException
    {
        fileName = in.readUTF();
        content = in.readUTF();
        replyStatus = in.readShort();

        // Data older than version 616 holds only the first three fields, so uid keeps its default.
        if (version < 616)
        {
            return;
        }

        uid = in.readUTF();

        // Data older than version 700 has no method, so method keeps the value the constructor
        // gave it.
        if (version < 700)
        {
            return;
        }

        method = in.readShort();
    }


    /**
     * {@inheritDoc}
     */
    public final void writeFields(DataOutputStream out)
    throws IOException
    {
        out.writeUTF(fileName);
        out.writeUTF(content);
        out.writeShort(replyStatus);
        // All five fields are always written, so stored data must be read back with a version of
        // 700 or above for every field to be consumed.
        out.writeUTF(uid);
        out.writeShort(method);
    }


    /**
     * The unchecked cast to T lets checked exceptions such as IOException propagate unwrapped. The
     * RuntimeException return type lets callers write throw rethrow(t), although the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
