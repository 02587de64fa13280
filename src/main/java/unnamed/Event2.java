/*
 * Converts one calendar event between three forms: the WBXML of a sync exchange, a device PIM
 * Event, and a saved state blob. All three pass through the values table. parseResponse and
 * addItem fill the table, writeTo2 and updateItem read it, and writeState and readState save and
 * restore it whole. Recurrence and exceptions are kept outside the table, as a RecurrenceRule and
 * a Vector of Appointment. getPendingExceptions turns each changed exception into an Event2 of its
 * own, marked so that shouldSkip keeps it out of direct sync.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.j2me.common.collections.IntHashtable;
import com.melreno.mail.Address;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

/**
 * Handle Event <-> WBXML transformation. The event's values are kept under their calendar tag ids
 * (code page 4); they are also the state kept with the device item.
 */
public final class Event2 extends PimItemHandler {

    /** Key of the client ids of the items made for the exceptions of a recurring event. */
    private static final int EXCEPTION_IDS = 4098;
    /** Key marking an item made for one exception of a recurring event. */
    private static final int IS_EXCEPTION = 4097;

    public boolean syncEventAttendees;
    /** Attendees are sent to the server only when set (or syncEventAttendees). */
    public boolean eventFlag;
    /**
     * meetingRequest is the third switch that lets writeTo2 send the attendee list.
     */
    public boolean meetingRequest;
    public String eventId;
    /**
     * Null means a one-off event; updateItem then clears the device item's repeat rule.
     */
    public RecurrenceRule recurrence;
    /** Exceptions of a recurring event, as Appointment */
    public Vector appointments;
    public final TimeZoneRepository timeZones;
    /**
     * Maps a tag id to a String for plain values, and to a Vector for categories, attendee emails,
     * attendee names and the exception id list.
     */
    IntHashtable values;
    /**
     * Built on the first call to getPendingExceptions and kept until reset.
     */
    private Vector pendingExceptions;
    /**
     * The device item last written or read, set at the end of updateItem and of addItem.
     */
    private PIMItem itemRef;
    private String accountEmail;

    public Event2(TimeZoneRepository timeZones) {
        this.timeZones = timeZones;
        this.reset();
    }

    final public void reset() {
        // Drops everything parsed or read, including the cached exceptions, but keeps the time
        // zone repository, the account address and the three sync switches.
        this.eventId = null;
        this.values = new IntHashtable();
        this.recurrence = null;
        this.appointments = null;
        this.pendingExceptions = null;
        this.itemRef = null;
    }

    /** A copy sharing this event's values, recurrence and exceptions, which reset() leaves alone. */
    Event2 copy() {
        Event2 e = new Event2(timeZones);
        // The copy shares the table object itself, so a put on either event changes both until one
        // of them is reset.
        e.values = values;
        e.recurrence = recurrence;
        e.appointments = appointments;
        e.eventId = eventId;
        e.accountEmail = accountEmail;
        e.syncEventAttendees = syncEventAttendees;
        e.eventFlag = eventFlag;
        e.meetingRequest = meetingRequest;
        return e;
    }

    final public String getEntryId() {
        return eventId;
    }

    final public void setEntryId(String entryId) {
        this.eventId = entryId;
    }

    public final void setSourceId(String sourceUid) {
    }

    /** An absent tag reads as "". */
    private String get(int tag) {
        Object value = values.get(tag);
        // Non-String values, such as the category Vector, also read as an empty string.
        return value instanceof String ? (String) value : "";
    }

    private void put(int tag, String value) {
        // A null value removes the tag, so a later get returns an empty string rather than the old
        // value.
        if (value == null) {
            values.remove(tag);
        } else {
            values.put(tag, value);
        }
    }

    public String getSubject() { return get(1062); }
    public void setSubject(String subject) { put(1062, subject); }
    public String getStartTime() { return get(1063); }
    public void setStartTime(String time) { put(1063, time); }
    public String getEndTime() { return get(1042); }
    public void setEndTime(String time) { put(1042, time); }
    public String getTimeZoneName() { return get(1029); }
    public void setTimeZone(String timeZoneInfo) { put(1029, timeZoneInfo); }
    public String getUidValue() { return get(1064); }
    public String getRecurrenceId() { return get(1046); }
    public void setOrganizer(String email) { put(1049, email); }
    public void setBody(String body) { put(1035, body); }
    public void setDirty(boolean dirty) { }
    public PIMItem getItemRef() { return itemRef; }

    /** The account's own address: an event organized by someone else is not editable. */
    public void setOrganizerEmail(String email) { this.accountEmail = email; }

    public boolean isEditable() {
        String organizer = get(1049);
        // A blank organizer counts as the account's own event, and the match ignores case. With no
        // account address set, only an event without an organizer is editable.
        return StringUtil3.isBlank(organizer) || organizer.equalsIgnoreCase(accountEmail);
    }

    // Meeting request form: the sent and received dates are the meeting's start and end.
    public void setSyncMethod(int method) { put(1048, String.valueOf(method)); }
    public void setRead(boolean allDay) { put(1030, allDay ? "1" : "0"); }
    public void setSentDate(String start) { put(1063, start); }
    public void setReceivedDate(String end) { put(1042, end); }
    public void setSize(int reminder) { put(1060, String.valueOf(reminder)); }
    public void setPriority(String sensitivity) { put(1061, sensitivity); }
    public void setStatus(int busyStatus) { put(1037, String.valueOf(busyStatus)); }

    /**
     * The marker is the mere presence of IS_EXCEPTION, whatever its value; getPendingExceptions
     * puts it.
     */
    public boolean isException() { return values.containsKey(IS_EXCEPTION); }
    /**
     * A deleted exception also needs tag 1045 set to exactly "1".
     */
    public boolean isDeletedException() { return isException() && "1".equals(get(1045)); }

    /** Items made for exceptions are synced through their recurring event. */
    public boolean shouldSkip() { return isException(); }

    public Vector getCategories() {
        // Null until categories are parsed from a reply or read from a device item.
        return (Vector) values.get(1038);
    }

    public void setExceptionIds(Vector clientIds) {
        if (clientIds == null) {
            values.remove(EXCEPTION_IDS);
        } else {
            values.put(EXCEPTION_IDS, clientIds);
        }
    }

    /** Sets the attendees from a Vector of Address. */
    public void setAttendees(Vector attendees) {
        // The two vectors stay index-aligned: a missing display name becomes "", so names never
        // falls short of emails.
        Vector emails = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < attendees.size(); i++) {
            Address a = (Address) attendees.elementAt(i);
            emails.addElement(a.getEmail());
            names.addElement(a.getDisplayName() == null ? "" : a.getDisplayName());
        }
        values.put(1033, emails);
        values.put(1034, names);
    }

    /** Adds the addresses not yet among the attendees. */
    public static void addAttendees(Vector addresses, Vector attendees) {
        // Null addresses add nothing; contains uses the elements' equals, so an address already
        // present by that test is skipped.
        for (int i = 0; addresses != null && i < addresses.size(); i++) {
            if (!attendees.contains(addresses.elementAt(i))) {
                attendees.addElement(addresses.elementAt(i));
            }
        }
    }

    /** The zone of the event's time zone info, or the device's. */
    private TimeZone getTimeZone() {
        TimeZone tz = null;
        // A blank tag 1029 and a zone the repository cannot resolve both fall back to the device
        // default.
        if (!StringUtil3.isBlank(getTimeZoneName())) {
            tz = timeZones.getTimeZoneFromInfo(getTimeZoneName());
        }
        return tz == null ? TimeZone.getDefault() : tz;
    }

    final public void parseResponse(WbxmlParser parser) {
        // Parsing always starts from an empty event, so tags missing from this reply do not carry
        // over from an earlier one.
        this.reset();
        int level = parser.getDepth();
        // Reads until a type 3 node at the starting depth, or until the depth drops below it, so
        // only this element's content is seen; only type 1 nodes are handled.
        while (parser.readNext() && !(parser.getNodeType() == 3 && level == parser.getDepth())
                && level <= parser.getDepth()) {
            if (parser.getNodeType() != 1) {
                continue;
            }
            int tag = parser.getFullTagId();
            switch (tag) {
            case 1031:
                parseAttendees(parser);
                break;
            case 1038:
                Vector categories = new Vector();
                int depth = parser.getDepth();
                while (parser.readNext() && depth <= parser.getDepth() && !(parser.getNodeType() == 3 && depth == parser.getDepth())) {
                    // An empty category element adds nothing, and the table entry is replaced even
                    // when no category is found.
                    if (parser.getNodeType() == 1 && parser.getFullTagId() == 1039 && !parser.isEmpty()) {
                        parser.readNext();
                        categories.addElement(parser.getText());
                    }
                }
                values.put(1038, categories);
                break;
            case 1044:
                appointments = Appointment.parseAppointments(parser);
                break;
            case 1051:
                recurrence = RecurrenceRule.parseRecurrenceBlock(parser);
                break;
            case 4362:
                // Tag 4362 wraps the body, and parseFlagValue's result is stored under the body
                // tag 1035.
                if (!parser.isEmpty()) {
                    put(1035, parseFlagValue(parser));
                }
                break;
            default:
                // Plain values: time zone, all day, body, busy status, dates, location, meeting
                // status, organizer, reminder, sensitivity, subject, UID
                if (tag >= 1029 && tag <= 1066 && !parser.isEmpty()) {
                    parser.readNext();
                    put(tag, parser.getText());
                }
                break;
            }
        }
    }

    private void parseAttendees(WbxmlParser parser) {
        Vector emails = new Vector();
        Vector names = new Vector();
        int depth = parser.getDepth();
        while (parser.readNext() && depth <= parser.getDepth() && !(parser.getNodeType() == 3 && depth == parser.getDepth())) {
            // Each 1032 element opens a new "" slot in both lists, and the 1033 or 1034 text that
            // follows fills the last slot. Such text arriving before any 1032 is dropped by the
            // size check.
            if (parser.getNodeType() == 1 && parser.getFullTagId() == 1032) {
                emails.addElement("");
                names.addElement("");
            } else if (parser.getNodeType() == 1 && !parser.isEmpty() && emails.size() > 0
                    && (parser.getFullTagId() == 1033 || parser.getFullTagId() == 1034)) {
                Vector v = parser.getFullTagId() == 1033 ? emails : names;
                parser.readNext();
                v.setElementAt(parser.getText(), v.size() - 1);
            }
        }
        // Parsed attendee lists replace any earlier ones, even when empty.
        values.put(1033, emails);
        values.put(1034, names);
    }

    final public void writeTo2(WbxmlWriter writer, ServerInfo serverInfo) throws IOException {
        writer.writeStartTag(29);
        writer.writeAttributeIfPresent(1029, get(1029));
        writer.writeAttributeIfPresent(1030, get(1030));
        // Protocol version 1 writes the body as a plain tag. Later versions wrap a non-blank body
        // in 4362, with 4358 set to "1" and the text under 4363.
        if (serverInfo.protocolVersion == 1) {
            writer.writeAttributeIfPresent(1035, get(1035));
        } else if (!StringUtil3.isBlank(get(1035))) {
            writer.writeStartTag(4362);
            writer.writeAttribute(4358, "1");
            writer.writeAttribute(4363, get(1035));
            writer.writeEndTag();
        }
        writer.writeAttributeIfPresent(1037, get(1037));
        writer.writeAttributeIfPresent(1050, get(1050));
        writer.writeAttributeIfPresent(1049, get(1049));
        writer.writeAttributeIfPresent(1041, get(1041));
        writer.writeAttributeIfPresent(1042, get(1042));
        writer.writeAttributeIfPresent(1047, get(1047));
        writer.writeAttributeIfPresent(1060, get(1060));
        writer.writeAttributeIfPresent(1061, get(1061));
        writer.writeAttributeIfPresent(1062, get(1062));
        writer.writeAttributeIfPresent(1063, get(1063));
        writer.writeAttributeIfPresent(1064, get(1064));
        writer.writeAttributeIfPresent(1048, get(1048));
        Vector emails = (Vector) values.get(1033);
        // names is read by the same index, so it must be at least as long as emails; setAttendees
        // and parseAttendees keep the two lists equal by adding in pairs.
        if ((syncEventAttendees || eventFlag || meetingRequest) && emails != null && emails.size() > 0) {
            Vector names = (Vector) values.get(1034);
            writer.writeStartTag(1031);
            for (int i = 0; i < emails.size(); i++) {
                writer.writeStartTag(1032);
                writer.writeAttribute(1033, (String) emails.elementAt(i));
                writer.writeAttribute(1034, (String) names.elementAt(i));
                writer.writeEndTag();
            }
            writer.writeEndTag();
        }
        Vector categories = getCategories();
        if (categories != null && categories.size() > 0) {
            writer.writeStartTag(1038);
            for (int i = 0; i < categories.size(); i++) {
                writer.writeAttribute(1039, (String) categories.elementAt(i));
            }
            writer.writeEndTag();
        }
        if (recurrence != null) {
            writer.writeStartTag(1051);
            writer.writeIntAttribute(1052, recurrence.recurrenceType);
            writer.writeAttributeIfPresent(1053, recurrence.endDate);
            // Occurrences, Interval, DayOfWeek, DayOfMonth, WeekOfMonth, MonthOfYear when set
            int[] rule = { recurrence.count, recurrence.interval, recurrence.daysOfWeek,
                    recurrence.dayOfMonth, recurrence.weekOfMonth, recurrence.monthOfYear };
            // Tags follow the array's order, so count goes under 1054 and monthOfYear under 1059;
            // an interval of 2 goes out as 1055 with 2, and zero or negative entries are left out.
            for (int i = 0; i < rule.length; i++) {
                if (rule[i] > 0) {
                    writer.writeIntAttribute(1054 + i, rule[i]);
                }
            }
            writer.writeEndTag();
        }
        if (appointments != null && appointments.size() > 0) {
            writer.writeStartTag(1044);
            for (int i = 0; i < appointments.size(); i++) {
                Appointment a = (Appointment) appointments.elementAt(i);
                writer.writeStartTag(1043);
                // A deleted exception sends only its deleted flag and its start time.
                writer.writeAttribute(1045, a.deleted ? "1" : "0");
                writer.writeAttribute(1046, a.startTime);
                if (!a.deleted) {
                    // the Appointment fields as in getPendingExceptions
                    writer.writeAttribute(1030, a.allDay ? "1" : "0");
                    writer.writeAttributeIfPresent(1063, a.subject);
                    writer.writeAttributeIfPresent(1042, a.uid);
                    writer.writeAttributeIfPresent(1062, a.location);
                    writer.writeAttributeIfPresent(1047, a.description);
                    writer.writeAttributeIfPresent(1060, a.endTime);
                }
                writer.writeEndTag();
            }
            writer.writeEndTag();
        }
        writer.writeEndTag();
    }

    /** Writes the event onto a device item; the repeat rule leaves out every exception's date. */
    final public void updateItem(PIMList list, PIMItem item) {
        Event event = (Event) item;
        // All-day means exactly the string "1"; any other value, or none, means a timed event.
        boolean allDay = "1".equals(get(1030));
        TimeZone tz = getTimeZone();
        try {
            // Each setter clears the field before writing, so a value removed on the server is
            // also removed on the device; fields the list does not support are left untouched.
            setString(list, item, 107, getSubject());
            setString(list, item, 103, get(1047));
            setString(list, item, 104, get(1035));
            setDate(list, item, Event.START, getStartTime(), allDay, tz);
            setDate(list, item, 102, getEndTime(), allDay, tz);
            // Reminder minutes become seconds on the device: 15 becomes 900, and addItem divides
            // by 60 to get 15 back.
            PimUtil.clearValues(item, 100);
            if (!StringUtil3.isBlank(get(1060)) && list.isSupportedField(100)) {
                item.addInt(100, PIMItem.ATTR_NONE, Integer.parseInt(get(1060)) * 60);
            }
            PimUtil.clearValues(item, 101);
            if (!StringUtil3.isBlank(get(1061)) && list.isSupportedField(101)) {
                // sensitivity 0 normal, 1 personal, 2 private, 3 confidential
                int sensitivity = Integer.parseInt(get(1061));
                // 0 becomes 202, 3 becomes 200 and any other level becomes 201; addItem reads 201
                // back as 2.
                item.addInt(101, PIMItem.ATTR_NONE, sensitivity == 0 ? 202 : sensitivity == 3 ? 200 : 201);
            }
            if (recurrence != null) {
                RepeatRule rule = new RepeatRule();
                recurrence.applyToRepeatRule(rule, appointments, tz, allDay);
                event.setRepeat(rule);
            } else {
                event.setRepeat(null);
            }
        } catch (ValueException ex) {
            // A bad time string stops the write as a ContactWriteException, after the fields above
            // it have already been set.
            throw new ContactWriteException("Event times could not be parsed.", ex);
        }
        // Recorded only after a successful write.
        itemRef = item;
    }

    private static void setString(PIMList list, PIMItem item, int field, String value) {
        if (list.isSupportedField(field)) {
            PimUtil.clearValues(item, field);
            if (!StringUtil3.isBlank(value)) {
                item.addString(field, PIMItem.ATTR_NONE, value);
            }
        }
    }

    private static void setDate(PIMList list, PIMItem item, int field, String value, boolean allDay, TimeZone tz) throws ValueException {
        if (list.isSupportedField(field)) {
            PimUtil.clearValues(item, field);
            if (!StringUtil3.isBlank(value)) {
                Date date = DateUtils.parseDate(value);
                if (allDay) {
                    // All-day dates pass through toMidnight with the event's zone before they are
                    // stored.
                    date = toMidnight(tz, date);
                }
                item.addDate(field, PIMItem.ATTR_NONE, date.getTime());
            }
        }
    }

    /** Reads a device item over the values kept with it. */
    final public void addItem(PIMList list, PIMItem item) {
        // Only fields the device has overwrite the values; the rest, such as attendees and the
        // time zone tag, stay as restored from the saved state.
        Event event = (Event) item;
        if (list.isSupportedField(107)) {
            put(1062, readString(item, 107));
        }
        if (list.isSupportedField(103)) {
            put(1047, readString(item, 103));
        }
        if (list.isSupportedField(104)) {
            put(1035, readString(item, 104));
        }
        if (item.countValues(Event.START) > 0) {
            // Device dates are turned into compact UTC stamps, the form parseDate reads back.
            put(1063, DateUtils.toUtcStamp(new Date(item.getDate(Event.START, 0))));
        }
        if (item.countValues(102) > 0) {
            put(1042, DateUtils.toUtcStamp(new Date(item.getDate(102, 0))));
        }
        if (item.countValues(100) > 0) {
            put(1060, String.valueOf(item.getInt(100, 0) / 60));
        }
        if (item.countValues(101) > 0) {
            int c = item.getInt(101, 0);
            put(1061, c == 202 ? "0" : c == 200 ? "3" : "2");
        }
        // The UID is taken from the device only when none is kept yet.
        if (StringUtil3.isBlank(getUidValue()) && item.countValues(Event.UID) > 0) {
            put(1064, item.getString(Event.UID, 0));
        }
        // Tag 1041 is stamped with the current time on every read.
        put(1041, DateUtils.toUtcStamp(new Date()));
        String[] cats = item.getCategories();
        Vector categories = new Vector();
        for (int i = 0; i < cats.length; i++) {
            categories.addElement(cats[i]);
        }
        values.put(1038, categories);
        RepeatRule rule = event.getRepeat();
        // A rule with no fields counts as no repeat, and recurrence and appointments are then left
        // as they were.
        if (rule != null && rule.getFields().length > 0) {
            boolean allDay = "1".equals(get(1030));
            // getRawOffset leaves out daylight saving, so the zone's standard offset is passed.
            recurrence = RecurrenceRule.fromRepeatRule(rule, event, allDay, getTimeZone().getRawOffset());
            appointments = Appointment.fromDates(rule.getExceptDates(), false, 0);
        }
        itemRef = item;
    }

    private static String readString(PIMItem item, int field) {
        return item.countValues(field) > 0 ? item.getString(field, 0) : null;
    }

    /**
     * Makes an event for each changed (not deleted) exception of a recurring event: the event's
     * values with the exception's own; handed out once.
     */
    public Vector getPendingExceptions() {
        // Built once; later calls return the same vector until reset clears it.
        if (pendingExceptions == null) {
            pendingExceptions = new Vector();
            for (int i = 0; appointments != null && i < appointments.size(); i++) {
                Appointment a = (Appointment) appointments.elementAt(i);
                if (a.deleted) {
                    continue;
                }
                Event2 e = new Event2(timeZones);
                IntegerEnumeration keys = values.keyEnumeration();
                while (keys.hasMoreElements()) {
                    int key = keys.nextInt();
                    // Every tag is copied except the exception id list, so an exception never
                    // carries the ids of the other exceptions.
                    if (key != EXCEPTION_IDS) {
                        // Values are shared by reference, so Vector values such as categories are
                        // the same objects in the event and in each of its exceptions.
                        e.values.put(key, values.get(key));
                    }
                }
                e.put(IS_EXCEPTION, "1");
                e.put(1046, a.startTime);
                e.put(1030, a.allDay ? "1" : "0");
                // Appointment keeps start time in subject, end time in uid, subject in location,
                // location in description and reminder in endTime.
                e.setStartTime(a.subject);
                e.setEndTime(a.uid);
                // A blank exception field leaves the event's subject, description or reminder in
                // place.
                if (!StringUtil3.isBlank(a.location)) {
                    e.setSubject(a.location);
                }
                if (!StringUtil3.isBlank(a.description)) {
                    e.put(1047, a.description);
                }
                if (!StringUtil3.isBlank(a.endTime)) {
                    e.put(1060, a.endTime);
                }
                // Only syncEventAttendees is passed on; eventFlag and meetingRequest stay false on
                // each exception.
                e.syncEventAttendees = syncEventAttendees;
                pendingExceptions.addElement(e);
            }
        }
        return pendingExceptions;
    }

    final public boolean supportsSync() {
        return true;
    }

    /** Keeps the values the device item cannot hold. */
    final public void writeState(DataOutputStream out) {
        try {
            // The whole table is saved, including the exception ids and the IS_EXCEPTION marker.
            Serializer.writeObject(this.values, out);
        } catch (SerializationException ex) {
            // A serialization failure surfaces as an unchecked ContactWriteException.
            throw new ContactWriteException("Event state could not be written.", ex);
        }
    }

    final public void readState(DataInputStream in) throws IOException {
        // Replaces the whole table with the saved one, so the stream must hold what writeState
        // wrote.
        this.values = (IntHashtable) ObjectSerializer.read(in);
    }

    /** The values kept with the device item stand until the device's own are read over them. */
    final public void applyPending() {
        // Only guards against a null table; otherwise the kept values are left as they are.
        if (this.values == null) {
            this.values = new IntHashtable();
        }
    }

    final public String toString() {
        return "Event ID: " + eventId + ", Subject: " + getSubject();
    }

}
