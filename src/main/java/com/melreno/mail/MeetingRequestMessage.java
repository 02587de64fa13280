package com.melreno.mail;

import com.melreno.j2me.common.collections.ByteHashtable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import unnamed.DateFormatter;
import unnamed.DateUtils;
import unnamed.MailMessage;
import unnamed.Log;
import unnamed.BinaryStreamable;
import unnamed.PlainTextFormatter;
import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil3;
import unnamed.Translations;
import unnamed.ValueException;

/**
 * A single meeting request
 */
public class MeetingRequestMessage
implements BinaryStreamable
{
	/**
	 * Every attribute lives in this table under a byte key; getters and buildRequestBody must use
	 * the same keys as the setters.
	 */
	private ByteHashtable properties;


	/** List of attendees */
	private Vector attendees;
	
	/** HTML body built for the meeting request */
	private String htmlBody;
	
	/** notes portion of the message body */
	private String notes;


	// SEMANTIC =================================================================


	/**
	 * Construct.
	 */
	public MeetingRequestMessage()
	{
        attendees = new Vector();
        htmlBody = "";
        notes = "";
        properties = new ByteHashtable();
	}


	/**
	 * Sets the reminder flag.
	 *
	 * @param reminder <code>true</code> if a reminder is set otherwise <code>false</code>
	 */
	public final void setReminder(boolean reminder)
	{
	    properties.put((byte) 1, new Boolean(reminder));
	}


	/**
	 * Gets the start time for the meeting.
	 *
	 * @return a String representing the formatted date/time
	 */
	public final String getStartTime()
	{
	    return (String) properties.get((byte) 2);
	}


	/**
	 * Sets the start time for the meeting.
	 *
	 * @param startTime a formatted date/time
	 */
	public final void setStartTime(String startTime)
	{
	    properties.put((byte) 2, startTime);
	}


	/**
	 * Gets the end time for the meeting.
	 *
	 * @return a String representing the formatted date/time
	 */
	public final String getEndTime()
	{
	    return (String) properties.get((byte) 3);
	}


	/**
	 * Sets the end time for the meeting.
	 *
	 * @param endTime a formatted date/time
	 */
	public final void setEndTime(String endTime)
	{
	    properties.put((byte) 3, endTime);
	}


	/**
	 * Gets the timestamp of the meeting.
	 *
	 * @return a String representing the formatted date/time
	 */
	public final String getTimestamp()
	{
	    return (String) properties.get((byte) 4);
	}


	/**
	 * Sets the timestamp of the meeting.
	 *
	 * @param timestamp a formatted date/time
	 */
	public final void setTimestamp(String timestamp)
	{
	    properties.put((byte) 4, timestamp);
	}


	/**
	 * Gets the meeting type.
	 *
	 * @return an int representing the meeting type
	 */
	private int getMeetingType()
	{
	    // Throws if the meeting type was never set, because the lookup returns null before
	    // unboxing.
	    return ((Integer) properties.get((byte) 5)).intValue();
	}


	/**
	 * Sets the meeting type.
	 *
	 * @param meetingType the meeting type
	 */
    public final void setMeetingType(int meetingType)
	{
        properties.put((byte) 5, new Integer(meetingType));
	}


    /**
     * Gets the location of the meeting.
     *
     * @return a String representing the location
     */
    public final String getLocation()
    {
        // A missing or blank location comes back as an empty string, never null.
        String location = (String) properties.get((byte) 6);

        if (StringUtil3.isBlank(location))
        {
        	location = "";
        }

        return location;
    }


    /**
     * Sets the location of the meeting.
     *
     * @param location a String representing the location
     */
    public final void setLocation(String location)
    {
        properties.put((byte) 6, location);
    }


    /**
     * Gets the organizer.
     *
     * @return a String representing the name or email address of the organizer
     */
    private String getOrganizer()
    {
        String organizer = (String) properties.get((byte) 7);

        if (StringUtil3.isBlank(organizer))
        {
        	organizer = "";
        }

        return organizer;
    }


    /**
     * Sets the organizer
     *
     * @param organizer a String representing the name or email address of the organizer
     */
    public final void setOrganizer(String organizer)
    {
        properties.put((byte) 7, organizer);
    }


    /**
     * Sets the last modified date.
     *
     * @param date the last modified date
     */
    public final void setLastModified(Date date)
    {
        properties.put((byte) 8, date);
    }


    /**
     * Gets the number of minutes for reminders.
     *
     * @return an int representing the number of minutes for reminders
     */
    public final int getReminderMinutes()
    {
    	// Throws if reminder minutes were never set; ICALAttachment calls this for replies without
    	// checking.
    	return ((Integer) properties.get((byte) 9)).intValue();
    }


    /**
     * Sets the number of minutes for reminders.
     *
     * @param reminderMinute the number of minutes for reminders
     */
    public final void setReminderMinutes(int reminderMinute)
    {
        properties.put((byte) 9, new Integer(reminderMinute));
    }


    /**
     * Sets the all-day flag.
     *
     * @param allDay <code>true</code> if all-day is set otherwise <code>false</code>
     */
    public final void setAllDay(boolean allDay)
    {
        properties.put((byte) 10, new Boolean(allDay));
    }


    /**
     * Sets the response type.
     *
     * @param responseType the response type
     */
    public final void setResponseType(int responseType)
    {
        properties.put((byte) 11, new Integer(responseType));
    }


    /**
     * Sets the status code.
     *
     * @param statusCode the status code
     */
    public final void setStatusCode(int statusCode)
    {
        properties.put((byte) 12, new Integer(statusCode));
    }


    /**
     * Sets the unique id.
     *
     * @param id the unique id
     */
    public final void setUid(String id)
    {
        properties.put((byte) 13, id);
    }


    /**
     * Gets the categories.
     *
     * @return a String representing the categories
     */
    public final String getCategories()
    {
        String categories = (String) properties.get((byte) 14);

        if (StringUtil3.isBlank(categories))
        {
        	categories = "";
        }

        return categories;
    }


    /**
     * Sets the categories.
     *
     * @param categories the categories
     */
    public final void setCategories(String categories)
    {
        properties.put((byte) 14, categories);
    }


    /**
     * Sets the meeting requested flag.
     *
     * @param meetingRequested <code>true</code> if a meeting is requested otherwise <code>false</code>
     */
    public final void setMeetingRequested(Boolean meetingRequested)
    {
        properties.put((byte) 24, meetingRequested);
    }


    /**
     * Gets the notes portion of the meeting.
     *
     * @return a String representing the notes
     */
    public final String getNotes()
    {
        return notes;
    }


    /**
     * Sets the sensitivity.
     *
     * @param sensitivity the sensitivity
     */
    public final void setSensitivity(int sensitivity)
    {
        properties.put((byte) 16, new Integer(sensitivity));
    }


    /**
     * Sets the importance.
     *
     * @param importance the importance
     */
    public final void setImportance(int importance)
    {
        properties.put((byte) 17, new Integer(importance));
    }


    /**
     * Sets the priority level.
     *
     * @param priorityLevel the priority level
     */
    public final void setPriorityLevel(int priorityLevel)
    {
        properties.put((byte) 18, new Integer(priorityLevel));
    }


    /**
     * Sets the sequence.
     *
     * @param sequence the sequence
     */
    public final void setSequence(int sequence)
    {
        properties.put((byte) 19, new Integer(sequence));
    }


    /**
     * Sets the calendar type.
     *
     * @param calendarType the calendar type
     */
    public final void setCalendarType(int calendarType)
    {
        properties.put((byte) 20, new Integer(calendarType));
    }


    /**
     * Sets the recurrence type.
     *
     * @param reccuranceType the recurrence type
     */
    public final void setRecurrenceType(int reccuranceType)
    {
        properties.put((byte) 21, new Integer(reccuranceType));
    }


    /**
     * Sets the color.
     *
     * @param color the color
     */
    public final void setColor(int color)
    {
        properties.put((byte) 22, new Integer(color));
    }


    public final String getUid()
    {
        return (String) properties.get((byte) 13);
    }


    /** The recurrence id of the occurrence as a compact UTC stamp, "" for a whole series. */
    public final String getKeyPart()
    {
        Date recurrenceId = (Date) properties.get((byte) 8);
        return recurrenceId == null ? "" : DateUtils.toUtcStamp(recurrenceId);
    }


    public final String getSecretPart()
    {
        return getUid();
    }


    public final void setTimeZone(String timeZone)
    {
        properties.put((byte) 25, timeZone);
    }


    public final void setOccurrences(int occurrences)
    {
        properties.put((byte) 26, new Integer(occurrences));
    }


    public final void setInterval(int interval)
    {
        properties.put((byte) 27, new Integer(interval));
    }


    public final void setDayOfWeek(int dayOfWeek)
    {
        properties.put((byte) 28, new Integer(dayOfWeek));
    }


    public final void setDayOfMonth(int dayOfMonth)
    {
        properties.put((byte) 29, new Integer(dayOfMonth));
    }


    public final void setWeekOfMonth(int weekOfMonth)
    {
        properties.put((byte) 30, new Integer(weekOfMonth));
    }


    public final void setMonthOfYear(int monthOfYear)
    {
        properties.put((byte) 31, new Integer(monthOfYear));
    }


    public final void setInvalid(Boolean invalid)
    {
        properties.put((byte) 32, invalid);
    }


    // BEHAVIOR =================================================================


    /**
     * Gets a string representation for sending as a meeting request.
     *
     * @return a string representation in HTML format
     */
    public final String buildRequestBody(MailMessage messageObj)
    {
        StringBuffer body = new StringBuffer();

        try
        {
            body.append(Translations.getString(489)
                + "\r\n\r\n");

            // Missing boolean flags count as false.
            Boolean b = (Boolean) properties.get((byte) 24);
            boolean meetingRequested = b != null ? b.booleanValue() : false;

            if (meetingRequested)
            {
                body
                    .append(
                        Translations.getString(488)
                        + "\r\n\r\n");
            }

            // The meeting type must be set before this call, or the unboxing throws a
            // NullPointerException that no catch here handles.
            if (getMeetingType() == 1)
            {
                body.append(Translations.getString(491) + "\r\n\r\n");
            }
            else if (getMeetingType() == 2)
            {
                body.append(Translations.getString(492) + "\r\n\r\n");
            }

            body.append(Translations.getString(214) + " "
                + messageObj.getSubject() + "\r\n");

            b = (Boolean) properties.get((byte) 1);
            boolean reminder = b != null ? b.booleanValue() : false;

            if (reminder)
            {
                body.append(Translations.getString(487) + "\r\n");
            }

            // A null start or end time makes parsing throw IllegalArgumentException, which is
            // rethrown with context; a ValueException is only logged and leaves the body cut
            // short.
            Date dateTemp = DateUtils.parseDate(getStartTime());
            body.append(
                Translations.getString(212) + " "
                + DateFormatter.format(dateTemp, "MM/dd HH:mm") + "\r\n");

            dateTemp = DateUtils.parseDate(getEndTime());
            body.append(
                Translations.getString(174) + " "
                + DateFormatter.format(dateTemp, "MM/dd HH:mm") + "\r\n");

            if (!StringUtil3.isBlank(getLocation()))
            {
                body.append(Translations.getString(175) + " "
                    + getLocation() + "\r\n");
            }

            if (!StringUtil3.isBlank(getOrganizer()))
            {
                body.append(Translations.getString(178) + " "
                    + getOrganizer() + "\r\n\r\n");
            }

            String msgBody = messageObj.getBody();

            if (!StringUtil3.isBlank(msgBody))
            {
                // Text after the delimiter is taken as notes and turned into plain text; without
                // the delimiter the whole body becomes notes unchanged, and a blank body leaves
                // notes as they were.
                int index = msgBody.indexOf("*~*~*~*~*~*~*~*~*~*");

                if (index != -1)
                {
                    // skip past the 19 character delimiter
                    index += 19;

                    // Convert notes from HTML to plain text
                    try
                    {
                        notes = msgBody.substring(index);
                        notes = notes.trim();
                        
                        notes = StringUtil3.htmlToText(notes);

                        // The notes heading is added only when the delimiter was found.
                        body.append(Translations.getString(177) + " \r\n" + notes + "\r\n");
                    }
                    catch (Throwable t)
                    {
                        Log.errorWithCause("Failed to convert notes from HTML to plain text", t);
                        notes = "";
                    }
                }
                else
                {
                    notes = msgBody;
                }
            }

            b = (Boolean) properties.get ((byte) 10);
            boolean allDay = b != null ? b.booleanValue() : false;

            if (allDay)
            {
                body.append(
                    "\r\n" + Translations.getString(490));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException(
                "Start or end time may not be null in constructMeetingBody " + e);
        }
        catch (ValueException e)
        {
            Log.errorWithCause("Parsing date in constructMeetingBody", e);
        }
        
        try
        {
            // The plain-text body is turned into HTML and cached in htmlBody, which is what gets
            // persisted; if the conversion fails it becomes empty.
            htmlBody = new PlainTextFormatter(body.toString()).toHtml();
        }
        catch (Throwable t)
        {
            Log.errorWithCause("Failed to convert meeting notes from plain text to HTML", t);
            htmlBody = "";
        }

        return htmlBody;
    }


    /**
     * Gets a string representation for sending as a response to a meeting request.
     *
     * @return a string representation
     */
    public final String buildResponseBody(MailMessage messageObj)
    {
        StringBuffer body = new StringBuffer();

        try
        {
            body.append(Translations.getString(495)
                + "\r\n\r\n");

            body.append(messageObj.getSubject() + "\r\n");

            Date dateTemp = DateUtils.parseDate(getStartTime());
            body.append(
                Translations
                .getString(212)
                + " "
                + DateFormatter
                .format(dateTemp, "MM/dd HH:mm") + "\r\n");

            if (!StringUtil3.isBlank(getLocation()))
            {
                body.append(
                    Translations.getString(175) + " "
                    + getLocation() + "\r\n");
            }

            // Message types 7, 10, 8 and 9 each add their own closing line; only type 7 puts a
            // line break before it.
            if (messageObj.getMessageType() == 7)
            {
                body.append("\r\n " + Translations.getString(494));
            }
            else if (messageObj.getMessageType() == 10)
            {
                body.append(Translations.getString(496));
            }
            else if (messageObj.getMessageType() == 8)
            {
                body.append(Translations.getString(493));
            }
            else if (messageObj.getMessageType() == 9)
            {
                body.append(Translations.getString(497));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException(
                "getStartTime may not be null or empty in constructMeetingResponse " + e);
        }
        catch (ValueException e)
        {
            Log.errorWithCause(
                "Parsing getStartTime in constructMeetingResponse: "
                + getStartTime(), e);
        }

        return body.toString();
    }


    // Persistable implementation ===============================================


    /**
     * {@inheritDoc}
     */
    public final void readFields(DataInputStream in, int version)
    throws IOException, SerializationException
    {
        // Only attendees, properties and htmlBody are stored; notes is not, so it is empty after
        // loading until buildRequestBody runs again.
        attendees = Serializer.readVector(in);
        properties = (ByteHashtable) Serializer.readObject(in);
        htmlBody = in.readUTF();
    }


    /**
     * {@inheritDoc}
     */
    public final void writeFields(DataOutputStream out)
    throws IOException, SerializationException
    {
        Serializer.writeVector(attendees, out);
        Serializer.writeObject(properties, out);
        out.writeUTF(htmlBody);
    }
}
