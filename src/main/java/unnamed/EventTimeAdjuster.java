/*
 * Rewrites calendar events and meeting requests by adjusting their stored stamps. cloneItem copies
 * an event and turns a positive recurrence count into an until stamp, found by stepping forward
 * from the end time. It marks the copy dirty when it had a count, appointments or categories, and
 * shifts its times by the zone's daylight offset when the start falls in standard time.
 * convertFrom and removeCategory apply that offset with opposite signs when the stored start and
 * the present moment lie on different sides of a daylight change. All shifts go through addMinutes
 * and the two UTC formatters.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class EventTimeAdjuster extends PimItemStore
{
    /**
     * Returns a copy of the event in which a positive recurrence count is replaced by an until
     * stamp, computed from the end time.
     */
    public final Event2 cloneItem(final Event2 meeting) {
        final Event2 event2 = meeting.copy();
        final RecurrenceRule recurrence = event2.recurrence;
        // Only a positive count is converted: the count is zeroed and endDate set, so the rule
        // ends by date instead. Types 3 and 6 throw IllegalArgumentException, which the
        // ValueException handler does not catch, so it leaves cloneItem. Other unlisted types keep
        // their count.
        if (recurrence != null && recurrence.count > 0) {
            try {
                final int count = recurrence.count;
                if (count <= 0) {
                    throw new IllegalArgumentException(new StringBuffer("Can not convert count to end date for count of ").append(count).toString());
                }
                switch (recurrence.recurrenceType) {
                    case 0: {
                        // Daily: each of the count - 1 later occurrences comes interval days after
                        // the previous one, counted from the end time. For count 4 and interval 2
                        // the until stamp is the end time plus 6 days.
                        long time = DateUtils.parseDate(event2.getEndTime()).getTime();
                        for (int i = count - 1; i > 0; --i) {
                            time += recurrence.interval * 86400000L;
                        }
                        recurrence.count = 0;
                        recurrence.endDate = DateUtils.toUtcStamp(new Date(time));
                        break;
                    }
                    case 1: {
                        long time = DateUtils.parseDate(event2.getEndTime()).getTime();
                        // Weekly: walks forward one day at a time from the end time. Each day
                        // whose weekday bit is set uses up one remaining occurrence, with bit 0
                        // for Sunday through bit 6 for Saturday, and the stamp is the day the last
                        // one lands on.
                        final Calendar calendar = getEventCalendar(event2);
                        int remaining = count - 1;
                        int daysOfWeek = recurrence.daysOfWeek;
                        // With no bits set the rule repeats on the event's own day, as the device's
                        // weekly repeat rule without days does.
                        if ((daysOfWeek & 0x7F) == 0) {
                            calendar.setTime(new Date(time));
                            daysOfWeek = 1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1);
                        }
                        // For count 3, interval 1 and bits Monday and Wednesday (2 | 8), with the
                        // event ending on a Monday: Wednesday takes one occurrence and the next
                        // Monday takes the other. The until stamp is therefore one week after the
                        // end.
                        while (remaining > 0) {
                            time += 86400000L;
                            calendar.setTime(new Date(time));
                            // skip the weeks between recurrences when a new week starts
                            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && recurrence.interval > 1) {
                                time += (recurrence.interval - 1) * 604800000L;
                            }
                            // Each Sunday reached jumps interval - 1 whole weeks, and the calendar
                            // is reset after the jump so the weekday test reads the new date.
                            calendar.setTime(new Date(time));
                            boolean matches;
                            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                                case 1:
                                    matches = (daysOfWeek & 1) == 1;
                                    break;
                                case 2:
                                    matches = (daysOfWeek & 2) == 2;
                                    break;
                                case 3:
                                    matches = (daysOfWeek & 4) == 4;
                                    break;
                                case 4:
                                    matches = (daysOfWeek & 8) == 8;
                                    break;
                                case 5:
                                    matches = (daysOfWeek & 0x10) == 16;
                                    break;
                                case 6:
                                    matches = (daysOfWeek & 0x20) == 32;
                                    break;
                                case 7:
                                    matches = (daysOfWeek & 0x40) == 64;
                                    break;
                                default:
                                    matches = false;
                                    break;
                            }
                            if (matches) {
                                --remaining;
                            }
                        }
                        recurrence.count = 0;
                        recurrence.endDate = DateUtils.toUtcStamp(new Date(time));
                        break;
                    }
                    case 2: {
                        final Calendar calendar = getEventCalendar(event2);
                        calendar.setTime(DateUtils.parseDate(event2.getEndTime()));
                        // Monthly by date: day 1 is set before stepping so that changing the month
                        // on the lenient default Calendar cannot roll a day such as the 31st into
                        // the following month.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        for (int i = count - 1; i > 0; --i) {
                            // Advances interval months for each occurrence, carrying December (11)
                            // into January of the next year by hand.
                            for (int j = 0; j < recurrence.interval; ++j) {
                                if (calendar.get(Calendar.MONTH) == 11) {
                                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                                    calendar.set(Calendar.MONTH, 0);
                                }
                                else {
                                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                                }
                            }
                        }
                        // Clamps the rule's day to the target month's length, so a dayOfMonth of
                        // 31 reached in a February of a common year gives the 28th. The time of
                        // day is kept from the end time.
                        final int days = daysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(days, recurrence.dayOfMonth));
                        recurrence.count = 0;
                        recurrence.endDate = DateUtils.toUtcStamp(calendar.getTime());
                        break;
                    }
                    case 3:
                        throw new IllegalArgumentException("Can not convert count to end date for monthly by day recurrence type");
                    case 5: {
                        final Calendar calendar = getEventCalendar(event2);
                        calendar.setTime(DateUtils.parseDate(event2.getEndTime()));
                        // Yearly: adds interval years count - 1 times within the end time's month,
                        // then clamps the day as above. A 29 February rule that lands in a common
                        // year ends on the 28th.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        for (int i = count - 1; i > 0; --i) {
                            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + recurrence.interval);
                        }
                        final int days = daysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(days, recurrence.dayOfMonth));
                        recurrence.count = 0;
                        recurrence.endDate = DateUtils.toUtcStamp(calendar.getTime());
                        break;
                    }
                    case 6:
                        throw new IllegalArgumentException("Can not convert count to end date for monthly by day recurrence type");
                    default:
                        break;
                }
            }
            catch (ValueException ex) {
                // A malformed end time is only logged: the count stays as it was, but the event is
                // still marked dirty below.
                Log.errorWithCause("Cannot convert count to end date for event " + event2.eventId, ex);
            }
            event2.setDirty(true);
        }
        // Appointments or categories also mark the copy dirty, even when there is no recurrence
        // change.
        final Vector appointments = event2.appointments;
        if (appointments != null && appointments.size() > 0) {
            event2.setDirty(true);
        }
        final Vector categories = event2.getCategories();
        if (categories != null && categories.size() > 0) {
            event2.setDirty(true);
        }
        // Looks up zone data for the configured zone id in the event's own zone table, falling
        // back to the table's entry for UTC.
        final Config config = ServiceLocator.getSettingsStore().getConfig();
        final String s = config.getTimeZoneId();
        String tzName = event2.timeZones.getTimeZoneInfo(s);
        if (tzName == null) {
            tzName = event2.timeZones.getTimeZoneInfo("UTC");
        }
        final TimeZoneInformation timeZoneInformation = new TimeZoneInformation(tzName);
        try {
            // Only when the start lies in standard time are start and end shifted by -dstOffset
            // minutes. Each non-deleted appointment is then checked against its own subject stamp
            // and shifted the same way. All results are written as compact UTC stamps.
            if (timeZoneInformation.isStandardTime(DateUtils.parseDate(event2.getStartTime()))) {
                event2.setStartTime(this.formatUtcStamp(event2.getStartTime(), -timeZoneInformation.dstOffset));
                event2.setEndTime(this.formatUtcStamp(event2.getEndTime(), -timeZoneInformation.dstOffset));
                if (event2.appointments != null) {
                    for (int i = 0; i < event2.appointments.size(); ++i) {
                        final Appointment appointment = (Appointment)event2.appointments.elementAt(i);
                        if (!appointment.deleted && timeZoneInformation.isStandardTime(DateUtils.parseDate(appointment.subject))) {
                            appointment.subject = this.formatUtcStamp(appointment.subject, -timeZoneInformation.dstOffset);
                            appointment.uid = this.formatUtcStamp(appointment.uid, -timeZoneInformation.dstOffset);
                        }
                    }
                }
            }
        }
        catch (IllegalArgumentException ex2) {
            Log.error(new StringBuffer("Event ").append(event2.toString()).append(" has null or empty start or end time.").toString());
            ex2.printStackTrace();
        }
        catch (ValueException ex3) {
            Log.error(new StringBuffer("Event ").append(event2.toString()).append(" has improperly formatted start or end time.").toString());
            ex3.printStackTrace();
        }
        return event2;
    }
    
    /**
     * Shifts the stamps read from fields 2 and 4 when DateUtils.differ compares the standard-time
     * flags of stamp 2 and of now and returns true. The shift is +dstOffset minutes when now is
     * standard time and -dstOffset otherwise. Results go to setLocation and setOrganizer as UTC
     * stamps with milliseconds, and the same object is returned.
     */
    public final MeetingRequest convertFrom(final MeetingRequest meetingRequest) {
        final TimeZoneInformation timeZoneInformation = new TimeZoneInformation(meetingRequest.getString(13));
        try {
            if (DateUtils.differ(timeZoneInformation.isStandardTime(DateUtils.parseDate(meetingRequest.getString(2))), timeZoneInformation.isStandardTime(new Date()))) {
                final int n = timeZoneInformation.isStandardTime(new Date()) ? 1 : -1;
                meetingRequest.setLocation(this.formatIsoStamp(meetingRequest.getString(2), n * timeZoneInformation.dstOffset));
                meetingRequest.setOrganizer(this.formatIsoStamp(meetingRequest.getString(4), n * timeZoneInformation.dstOffset));
            }
        }
        catch (IllegalArgumentException ex) {
            Log.error(new StringBuffer("Event ").append(meetingRequest.toString()).append(" has null or empty start or end time.").toString());
            ex.printStackTrace();
        }
        catch (ValueException ex2) {
            Log.error(new StringBuffer("Event ").append(meetingRequest.toString()).append(" has improperly formatted start or end time.").toString());
            ex2.printStackTrace();
        }
        return meetingRequest;
    }
    
    /**
     * Shifts an event's start and end in place when its start and the present moment differ in
     * standard time. The sign is the opposite of convertFrom: -dstOffset when now is standard
     * time. Non-deleted appointments move too, but only those whose own stamp is in standard time.
     */
    public final void removeCategory(final Event2 event2, final String s) {
        final TimeZoneInformation timeZoneInformation = new TimeZoneInformation(s);
        try {
            if (DateUtils.differ(timeZoneInformation.isStandardTime(DateUtils.parseDate(event2.getStartTime())), timeZoneInformation.isStandardTime(new Date()))) {
                final int n = timeZoneInformation.isStandardTime(new Date()) ? -1 : 1;
                event2.setStartTime(this.formatUtcStamp(event2.getStartTime(), n * timeZoneInformation.dstOffset));
                event2.setEndTime(this.formatUtcStamp(event2.getEndTime(), n * timeZoneInformation.dstOffset));
                if (event2.appointments != null) {
                    for (int i = 0; i < event2.appointments.size(); ++i) {
                        final Appointment appointment = (Appointment)event2.appointments.elementAt(i);
                        if (appointment.deleted) {
                            continue;
                        }
                        if (timeZoneInformation.isStandardTime(DateUtils.parseDate(appointment.subject))) {
                            appointment.subject = this.formatUtcStamp(appointment.subject, n * timeZoneInformation.dstOffset);
                            appointment.uid = this.formatUtcStamp(appointment.uid, n * timeZoneInformation.dstOffset);
                        }
                    }
                }
            }
        }
        catch (IllegalArgumentException ex) {
            Log.error(new StringBuffer("Event ").append(event2.toString()).append(" has null or empty start or end time.").toString());
            ex.printStackTrace();
        }
        catch (ValueException ex2) {
            Log.error(new StringBuffer("Event ").append(event2.toString()).append(" has improperly formatted start or end time.").toString());
            ex2.printStackTrace();
        }
    }
    
    /**
     * Parses s, shifts it by n minutes and formats it in UTC with the compact pattern. A parse
     * failure reaches the callers' handlers as ValueException.
     */
    private String formatUtcStamp(final String s, final int n) throws ValueException {
        final Date addMinutes = addMinutes(n, DateUtils.parseDate(s));
        return DateFormatter.format(addMinutes, "yyyyMMddTHHmmssZ", TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Same as formatUtcStamp but uses the extended pattern, which carries milliseconds.
     */
    private String formatIsoStamp(final String s, final int n) throws ValueException {
        final Date addMinutes = addMinutes(n, DateUtils.parseDate(s));
        return DateFormatter.format(addMinutes, "yyyy-MM-ddTHH:mm:ss.fffZ", TimeZone.getTimeZone("UTC"));
    }
    
    private static Date addMinutes(final int n, final Date date) {
        // n counts minutes at 60000 ms each, so n = 60 moves the date by one hour.
        return new Date(date.getTime() + n * 60000);
    }
    
    /**
     * Puts the event's subject in place of "%1" in the template s through StringUtil3.replaceAll,
     * using an empty string when the subject is whitespace only, and stores the result as the new
     * subject. Read-only events and whitespace-only templates are returned unchanged.
     */
    public final Event2 addCategory(final Event2 event2, final String s) {
        if (!event2.isEditable()) {
            return event2;
        }
        if (StringUtil3.isWhitespaceOnly(s)) {
            return event2;
        }
        String s2;
        if (StringUtil3.isWhitespaceOnly(s2 = event2.getSubject())) {
            s2 = "";
        }
        event2.setSubject(StringUtil3.replaceAll(s, "%1", s2));
        return event2;
    }
    
    /**
     * Returns a calendar in the event's named zone when the zone table resolves that name, and in
     * the default zone otherwise. The weekly and monthly steps read weekdays and months through
     * it.
     */
    private static Calendar getEventCalendar(final Event2 event2) {
        final TimeZone lookupTimeZone = event2.timeZones.getTimeZoneFromInfo(event2.getTimeZoneName());
        if (lookupTimeZone == null) {
            return Calendar.getInstance();
        }
        return Calendar.getInstance(lookupTimeZone);
    }
    
    /**
     * n2 is a 0-based Calendar month. February follows the Gregorian rule: 2000 gives 29, 1900
     * gives 28 and 2024 gives 29.
     */
    private static int daysInMonth(final int n, final int n2) {
        switch (n2) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11: {
                return 31;
            }
            case 3:
            case 5:
            case 8:
            case 10: {
                return 30;
            }
            default: {
                if (n % 400 == 0) {
                    return 29;
                }
                if (n % 100 == 0) {
                    return 28;
                }
                if (n % 4 == 0) {
                    return 29;
                }
                return 28;
            }
        }
    }
}
