/*
 * Converts a recurrence pattern between three forms: the child elements of a WBXML recurrence
 * element, JSR 75 RepeatRule objects, and this class's numeric fields, which use small codes for
 * the type, a seven-bit day mask, and 1-based week and month numbers. The two parse methods and
 * fromRepeatRule each build a new instance. applyToRepeatRule writes an instance into a RepeatRule
 * together with the start dates of its exception appointments. Private helpers translate days and
 * week positions between the field codes and RepeatRule constants, and the getters expose the
 * fields that are not public.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.RepeatRule;

public final class RecurrenceRule
{
    // Properties
    // Recurrence type: 0 daily, 1 weekly, 2 monthly, 3 monthly on a weekday, 5 yearly, 6 yearly on a weekday
    public int recurrenceType = 0;
    /**
     * Spacing between repeats. applyToRepeatRule writes it only when above 1, and fromRepeatRule
     * stores -1 when a non-yearly RepeatRule carries no interval.
     */
    public int interval = 0;
    /**
     * Total number of occurrences; 0 means no count is written to the RepeatRule.
     */
    public int count = 0;
    // Day mask: 1 Sunday, 2 Monday, 4 Tuesday, 8 Wednesday, 16 Thursday, 32 Friday, 64 Saturday
    public int daysOfWeek = 0;
    /**
     * Day of the month, used by types 2 and 5.
     */
    public int dayOfMonth = 0;
    /**
     * 1 to 5 for types 3 and 6. When read from a RepeatRule, 5 stands for both the fifth and the
     * last week.
     */
    int weekOfMonth = 0;
    /**
     * 1 to 12. applyToRepeatRule writes it only for type 6.
     */
    int monthOfYear = 0;
    /**
     * Empty means no end date; otherwise text in the form DateUtils.parseDate reads back.
     */
    public String endDate = "";
    
    // End of properties
    
    
    public static RecurrenceRule parseRecurrenceBlock(WbxmlParser incomingData)
    {
        // Every field missing from the block keeps its default: type 0, zero numbers and an empty
        // end date.
        RecurrenceRule data = new RecurrenceRule();
        
        // Depth of the enclosing recurrence element. The loop stops at that element's closing tag,
        // or once the parser has climbed above it, so the caller resumes right after the block.
        int depth = incomingData.getDepth();
        while (incomingData.readNext()) {
            // Node type 3 closes a tag, 1 opens one
            if (incomingData.nodeType == 3 && depth == incomingData.getDepth() || depth > incomingData.getDepth()) {
                break;
            }
            if (incomingData.nodeType == 1) {
                switch (incomingData.getFullTagId())
                {
                    case 1052: {
                        // Moves to the text node holding the element's value. Integer.parseInt
                        // throws NumberFormatException when that text is not a number, which ends
                        // the whole parse. Tags not listed fall through the switch untouched.
                        incomingData.readNext();
                        data.recurrenceType = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1053: {
                        incomingData.readNext();
                        data.endDate = incomingData.text;
                        break;
                    }
                    case 1054: {
                        incomingData.readNext();
                        data.count = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1055: {
                        incomingData.readNext();
                        data.interval = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1056: {
                        incomingData.readNext();
                        data.daysOfWeek = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1057: {
                        incomingData.readNext();
                        data.dayOfMonth = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1058: {
                        incomingData.readNext();
                        data.weekOfMonth = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 1059: {
                        incomingData.readNext();
                        data.monthOfYear = Integer.parseInt(incomingData.text);
                        break;
                    }
                }
            }
        }
        return data;
    }
    
    // Same as parseRecurrenceBlock, but for the tags of another code page
    public static RecurrenceRule parseLegacyRecurrence(WbxmlParser incomingData)
    {
        // Same loop and defaults as parseRecurrenceBlock. Tags 553 to 560 map one to one, in the
        // same field order, onto that method's 1052 to 1059.
        RecurrenceRule data = new RecurrenceRule();
        
        int depth = incomingData.getDepth();
        while (incomingData.readNext()) {
            if (incomingData.nodeType == 3 && depth == incomingData.getDepth() || depth > incomingData.getDepth()) {
                break;
            }
            if (incomingData.nodeType == 1) {
                switch (incomingData.getFullTagId())
                {
                    case 553: {
                        incomingData.readNext();
                        data.recurrenceType = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 554: {
                        incomingData.readNext();
                        data.endDate = incomingData.text;
                        break;
                    }
                    case 555: {
                        incomingData.readNext();
                        data.count = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 556: {
                        incomingData.readNext();
                        data.interval = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 557: {
                        incomingData.readNext();
                        data.daysOfWeek = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 558: {
                        incomingData.readNext();
                        data.dayOfMonth = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 559: {
                        incomingData.readNext();
                        data.weekOfMonth = Integer.parseInt(incomingData.text);
                        break;
                    }
                    case 560: {
                        incomingData.readNext();
                        data.monthOfYear = Integer.parseInt(incomingData.text);
                        break;
                    }
                }
            }
        }
        return data;
    }
    
    /**
     * For all-day events, timeZoneOffset is subtracted from the start and end times before they
     * become dates. A frequency other than daily, weekly, monthly or yearly, or none at all,
     * leaves type 0.
     */
    public static RecurrenceRule fromRepeatRule(RepeatRule rule, Event event, boolean allDay, int timeZoneOffset) {
        RecurrenceRule result = new RecurrenceRule();

        // -1 marks a field the RepeatRule does not carry; only the fields listed by getFields are
        // read.
        long endDate = -1;
        int pattern = -1;
        int interval = -1;
        int dayInWeek = -1;
        int weekInMonth = -1;
        int dateInMonth = -1;
        int monthInYear = -1;

        int[] simpleFields = rule.getFields();
        for (int fieldKey : simpleFields) {
            switch (fieldKey) {
                case RepeatRule.END:
                    endDate = rule.getDate(RepeatRule.END);
                    break;
                case RepeatRule.FREQUENCY:
                    pattern = rule.getInt(RepeatRule.FREQUENCY);
                    break;
                case RepeatRule.INTERVAL:
                    interval = rule.getInt(RepeatRule.INTERVAL);
                    break;
                case RepeatRule.DAY_IN_WEEK:
                    dayInWeek = rule.getInt(RepeatRule.DAY_IN_WEEK);
                    break;
                case RepeatRule.WEEK_IN_MONTH:
                    weekInMonth = rule.getInt(RepeatRule.WEEK_IN_MONTH);
                    break;
                case RepeatRule.DAY_IN_MONTH:
                    dateInMonth = rule.getInt(RepeatRule.DAY_IN_MONTH);
                    break;
                case RepeatRule.MONTH_IN_YEAR:
                    monthInYear = rule.getInt(RepeatRule.MONTH_IN_YEAR);
                    break;
            }
        }

        switch (pattern) {
            case RepeatRule.DAILY:
                result.recurrenceType = 0;
                break;
            case RepeatRule.WEEKLY:
                result.recurrenceType = 1;
                int days = 0;
                // Each RepeatRule day constant maps to its own bit, so for example MONDAY and
                // FRIDAY give days 2 | 32 = 34.
                if ((dayInWeek & RepeatRule.SUNDAY) == RepeatRule.SUNDAY) {
                    days |= 1;
                }
                if ((dayInWeek & RepeatRule.MONDAY) == RepeatRule.MONDAY) {
                    days |= 2;
                }
                if ((dayInWeek & RepeatRule.TUESDAY) == RepeatRule.TUESDAY) {
                    days |= 4;
                }
                if ((dayInWeek & RepeatRule.WEDNESDAY) == RepeatRule.WEDNESDAY) {
                    days |= 8;
                }
                if ((dayInWeek & RepeatRule.THURSDAY) == RepeatRule.THURSDAY) {
                    days |= 16;
                }
                if ((dayInWeek & RepeatRule.FRIDAY) == RepeatRule.FRIDAY) {
                    days |= 32;
                }
                if ((dayInWeek & RepeatRule.SATURDAY) == RepeatRule.SATURDAY) {
                    days |= 64;
                }
                // A rule without days repeats on the event's own day: the mask stays empty, as
                // applyToRepeatRule writes such a rule.
                result.daysOfWeek = dayInWeek == -1 ? 0 : days;
                break;
            case RepeatRule.MONTHLY:
                // A day-of-month value wins; otherwise the rule is read as a weekday plus a week
                // position. decodeDayMask knows only single days, so a mask such as MONDAY |
                // TUESDAY becomes -1. toWeekOfMonth turns a missing week (-1) into 1 after
                // logging.
                if (dateInMonth != -1) {
                    result.recurrenceType = 2;
                    result.dayOfMonth = dateInMonth;
                } else {
                    result.recurrenceType = 3;
                    result.weekOfMonth = toWeekOfMonth(weekInMonth);
                    result.daysOfWeek = decodeDayMask(dayInWeek);
                }
                break;
            case RepeatRule.YEARLY:
                // Without a month, the rule becomes a fixed yearly date taken from the event's
                // first start value, read in the default time zone. Calendar.MONTH counts from 0,
                // so a March start gives 2 + 1 = 3.
                if (monthInYear == -1) {
                    result.recurrenceType = 5;
                    Calendar calendar = Calendar.getInstance();
                    long baseDate = event.getDate(Event.START, 0);
                    if(allDay)
                    {
                        baseDate -= timeZoneOffset;
                    }
                    Date javaDate = new Date(baseDate);
                    calendar.setTime(javaDate);
                    result.monthOfYear = calendar.get(Calendar.MONTH) + 1;
                    result.dayOfMonth = calendar.get(Calendar.DATE);
                } else {
                    // A day-of-month value marks a fixed date, as in the monthly case; otherwise
                    // the rule is read as the nth weekday of the month.
                    result.recurrenceType = dateInMonth != -1 ? 5 : 6;
                    // A month value outside the twelve constants leaves monthOfYear at 0.
                    switch (monthInYear) {
                        case RepeatRule.JANUARY:
                            result.monthOfYear = 1;
                            break;
                        case RepeatRule.FEBRUARY:
                            result.monthOfYear = 2;
                            break;
                        case RepeatRule.MARCH:
                            result.monthOfYear = 3;
                            break;
                        case RepeatRule.APRIL:
                            result.monthOfYear = 4;
                            break;
                        case RepeatRule.MAY:
                            result.monthOfYear = 5;
                            break;
                        case RepeatRule.JUNE:
                            result.monthOfYear = 6;
                            break;
                        case RepeatRule.JULY:
                            result.monthOfYear = 7;
                            break;
                        case RepeatRule.AUGUST:
                            result.monthOfYear = 8;
                            break;
                        case RepeatRule.SEPTEMBER:
                            result.monthOfYear = 9;
                            break;
                        case RepeatRule.OCTOBER:
                            result.monthOfYear = 10;
                            break;
                        case RepeatRule.NOVEMBER:
                            result.monthOfYear = 11;
                            break;
                        case RepeatRule.DECEMBER:
                            result.monthOfYear = 12;
                            break;
                    }

                    if (dateInMonth != -1) {
                        result.dayOfMonth = dateInMonth;
                    } else {
                        result.weekOfMonth = toWeekOfMonth(weekInMonth);
                        result.daysOfWeek = decodeDayMask(dayInWeek);
                    }
                }
                break;
        }

        // Yearly rules keep interval 0. Other patterns copy the value as is, including -1 when the
        // RepeatRule has none.
        if(pattern != RepeatRule.YEARLY) {
            result.interval = interval;
        }

        // For all-day events the end is shifted like the yearly start, then formatted by
        // DateUtils.toUtcStamp into the text applyToRepeatRule parses.
        if(endDate != -1) {
            Date date;
            if(allDay)
            {
                date = new Date(endDate - timeZoneOffset);
            }
            else
            {
                date = new Date(endDate);
            }
            String parsedDate = DateUtils.toUtcStamp(date);
            result.endDate = parsedDate;
        }

        return result;
    }
            
    
    /**
     * Writes this rule into repeatRule. tz is applied to the end date and exception dates only
     * when it is non-null and adjustEventTimes is true. Throws ContactWriteException for a daily
     * rule limited to some weekdays with an interval above 1.
     */
    public final void applyToRepeatRule(RepeatRule repeatRule, Vector exceptions, TimeZone tz, boolean adjustEventTimes) throws ContactWriteException {
        // Type 0 becomes DAILY only when no day or all seven days (1+2+4+8+16+32+64 = 127) are
        // set. A partial mask is written as WEEKLY on those days, where an interval would count
        // weeks instead of days, hence the exception for an interval above 1. encodeDayMask turns
        // masks other than single days, 62 or 65 into -1.
        switch (recurrenceType) {
            case 0:
                if (daysOfWeek == 0 || daysOfWeek == 127) {
                    repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.DAILY);
                } else {
                    if (interval > 1) {
                        throw new ContactWriteException(Translations.getString(68));
                    }
                    repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
                    repeatRule.setInt(RepeatRule.DAY_IN_WEEK, encodeDayMask(daysOfWeek));
                }
                break;

            case 1:
                repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
                // Maps each bit separately, so any combination of days survives, unlike
                // encodeDayMask. An empty mask writes no DAY_IN_WEEK.
                int bbDayInWeek = 0;
                if ((daysOfWeek & 1) == 1) {
                    bbDayInWeek |= RepeatRule.SUNDAY;
                }
                if ((daysOfWeek & 2) == 2) {
                    bbDayInWeek |= RepeatRule.MONDAY;
                }
                if ((daysOfWeek & 4) == 4) {
                    bbDayInWeek |= RepeatRule.TUESDAY;
                }
                if ((daysOfWeek & 8) == 8) {
                    bbDayInWeek |= RepeatRule.WEDNESDAY;
                }
                if ((daysOfWeek & 16) == 16) {
                    bbDayInWeek |= RepeatRule.THURSDAY;
                }
                if ((daysOfWeek & 32) == 32) {
                    bbDayInWeek |= RepeatRule.FRIDAY;
                }
                if ((daysOfWeek & 64) == 64) {
                    bbDayInWeek |= RepeatRule.SATURDAY;
                }

                if(bbDayInWeek != 0) {
                    repeatRule.setInt(RepeatRule.DAY_IN_WEEK, bbDayInWeek);
                }

                break;

            case 2:
                repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);
                // dayOfMonth is written as stored, with no range check.
                repeatRule.setInt(RepeatRule.DAY_IN_MONTH, dayOfMonth);
                break;

            case 3:
                repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);

                if (daysOfWeek == 127) { // Every day of the week: use the day of the month, 31 for the last week
                    repeatRule.setInt(RepeatRule.DAY_IN_MONTH, (weekOfMonth == 5 ? 31 : weekOfMonth));
                } else {
                    repeatRule.setInt(RepeatRule.DAY_IN_WEEK, encodeDayMask(daysOfWeek));
                    // toBBWeekInMonth turns 5 into FIFTH, and any value outside 1 to 5 into FIRST
                    // after logging.
                    repeatRule.setInt(RepeatRule.WEEK_IN_MONTH, toBBWeekInMonth(weekOfMonth));
                }
                break;

            case 5:
                // Only the frequency is written; monthOfYear and dayOfMonth are not set for type
                // 5.
                repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);
                break;

            case 6:
                repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);
                // Stays 0 when monthOfYear is outside 1 to 12.
                int month = 0;
                switch (monthOfYear) {
                    case 1:
                        month = RepeatRule.JANUARY;
                        break;
                    case 2:
                        month = RepeatRule.FEBRUARY;
                        break;
                    case 3:
                        month = RepeatRule.MARCH;
                        break;
                    case 4:
                        month = RepeatRule.APRIL;
                        break;
                    case 5:
                        month = RepeatRule.MAY;
                        break;
                    case 6:
                        month = RepeatRule.JUNE;
                        break;
                    case 7:
                        month = RepeatRule.JULY;
                        break;
                    case 8:
                        month = RepeatRule.AUGUST;
                        break;
                    case 9:
                        month = RepeatRule.SEPTEMBER;
                        break;
                    case 10:
                        month = RepeatRule.OCTOBER;
                        break;
                    case 11:
                        month = RepeatRule.NOVEMBER;
                        break;
                    case 12:
                        month = RepeatRule.DECEMBER;
                        break;
                }
                repeatRule.setInt(RepeatRule.MONTH_IN_YEAR, month);
                
                if (daysOfWeek == 127) { // Every day of the week: use the day of the month, 31 for the last week
                    repeatRule.setInt(RepeatRule.DAY_IN_MONTH, (weekOfMonth == 5 ? 31 : weekOfMonth));
                } else {
                    repeatRule.setInt(RepeatRule.DAY_IN_WEEK, encodeDayMask(daysOfWeek));
                    repeatRule.setInt(RepeatRule.WEEK_IN_MONTH, toBBWeekInMonth(weekOfMonth));
                }
                break;
        }
        
        // Values of 0, 1 or -1 leave INTERVAL unset.
        if (interval > 1) {
            repeatRule.setInt(RepeatRule.INTERVAL,interval);
        }
        // Exceptions are subtracted from the count: a count of 10 with 3 exception entries writes
        // COUNT 7.
        if(count > 0) {
            int occurrences = count;
            if(exceptions != null && exceptions.size() > 0)
            {
                occurrences -= exceptions.size();
            }
            repeatRule.setInt(RepeatRule.COUNT, occurrences);
        }
        // With tz set and adjustEventTimes true, the parsed date is first moved by
        // Event2.toMidnight. A parse failure is only logged and leaves END unset.
        if(!StringUtil3.isBlank(endDate)) {
            try {
                Date date = DateUtils.parseDate(endDate);
                if (tz != null && adjustEventTimes) {
                    date = Event2.toMidnight(tz, date);
                }
                repeatRule.setDate(RepeatRule.END, date.getTime());
            } catch (ValueException e) {
                Log.error("Recursion rule end time could not be parsed");
            }
        }
        // Every element must be an Appointment. A different element throws
        // IllegalArgumentException after frequency, count and end are already on repeatRule, and
        // after earlier exception dates were added. Start times that fail to parse are logged and
        // skipped.
        if(exceptions != null && exceptions.size() > 0) {
            int occurrences = exceptions.size();
            if(occurrences != 0) {
                for (int i = 0; i < exceptions.size(); i++) {
                    Object o = exceptions.elementAt(i);
                    if (!(o instanceof Appointment)) {
                        throw new IllegalArgumentException("Element not of type ASEventException: " + o.getClass().getName());
                    }
                    Appointment exception = (Appointment) o;
                    try {
                        Date date = DateUtils.parseDate(exception.startTime);
                        if (tz != null && adjustEventTimes) {
                            date = Event2.toMidnight(tz, date);
                        }
                        repeatRule.addExceptDate(date.getTime());
                    } catch (ValueException e) {
                        Log.error("Exception start time could not be parsed");
                    }
                }
            }
        }
    }
    

    /**
     * Accepts only a single day bit, 62 (Monday to Friday) or 65 (Saturday and Sunday). Any other
     * mask, including 0 or 127, returns -1.
     */
    private static int encodeDayMask(int daysOfWeek) {
        int bbDaysOfWeek=-1;
        if (daysOfWeek == 2) {
            bbDaysOfWeek = RepeatRule.MONDAY;
        }
        else if (daysOfWeek == 4) {
            bbDaysOfWeek = RepeatRule.TUESDAY;
        }
        else if (daysOfWeek == 8) {
            bbDaysOfWeek = RepeatRule.WEDNESDAY;
        }
        else if (daysOfWeek == 16) {
            bbDaysOfWeek = RepeatRule.THURSDAY;
        }
        else if (daysOfWeek == 32) {
            bbDaysOfWeek = RepeatRule.FRIDAY;
        }
        else if (daysOfWeek == 64) {
            bbDaysOfWeek = RepeatRule.SATURDAY;
        }
        else if (daysOfWeek == 1) {
            bbDaysOfWeek = RepeatRule.SUNDAY;
        }
        else if (daysOfWeek == 62) { // Monday to Friday
            bbDaysOfWeek = RepeatRule.MONDAY | RepeatRule.TUESDAY | RepeatRule.WEDNESDAY | RepeatRule.THURSDAY | RepeatRule.FRIDAY;
        }
        else if (daysOfWeek == 65) { // Saturday and Sunday
            bbDaysOfWeek = RepeatRule.SATURDAY | RepeatRule.SUNDAY;
        }
        return bbDaysOfWeek;
    }

    /**
     * Reverse of encodeDayMask for single days only; a combined value or -1 returns -1.
     */
    private static int decodeDayMask(int bbDaysOfWeek) {
        int daysOfWeek = -1;
        switch (bbDaysOfWeek) {
            case RepeatRule.SATURDAY:
                daysOfWeek = 64;
                break;
            case RepeatRule.FRIDAY:
                daysOfWeek = 32;
                break;
            case RepeatRule.THURSDAY:
                daysOfWeek = 16;
                break;
            case RepeatRule.WEDNESDAY:
                daysOfWeek = 8;
                break;
            case RepeatRule.TUESDAY:
                daysOfWeek = 4;
                break;
            case RepeatRule.MONDAY:
                daysOfWeek = 2;
                break;
            case RepeatRule.SUNDAY:
                daysOfWeek = 1;
                break;
        }
        return daysOfWeek;
    }

    /**
     * FIFTH and LAST both become 5, and toBBWeekInMonth later turns 5 into FIFTH. Anything else,
     * including -1 for an absent field, logs an error and becomes 1.
     */
    private static int toWeekOfMonth(int weekInMonth) {
        int weekOfMonth = -1;
        switch (weekInMonth) {
            case RepeatRule.FIRST:
                weekOfMonth = 1;
                break;
            case RepeatRule.SECOND:
                weekOfMonth = 2;
                break;
            case RepeatRule.THIRD:
                weekOfMonth = 3;
                break;
            case RepeatRule.FOURTH:
                weekOfMonth = 4;
                break;
            case RepeatRule.FIFTH:
                weekOfMonth = 5;
                break;
            case RepeatRule.LAST:
                weekOfMonth = 5;
                break;
            default:
                Log.error("Unexpected weekInMonth "+weekInMonth+" converting to weekOfMonth");
                weekOfMonth = 1;
                break;
        }
        return weekOfMonth;
    }
    
    private static int toBBWeekInMonth(int weekOfMonth) {
        int bbWeekInMonth = -1;
        switch (weekOfMonth) {
            case 1:
                bbWeekInMonth = RepeatRule.FIRST;
                break;
            case 2:
                bbWeekInMonth = RepeatRule.SECOND;
                break;
            case 3:
                bbWeekInMonth = RepeatRule.THIRD;
                break;
            case 4:
                bbWeekInMonth = RepeatRule.FOURTH;
                break;
            case 5:
                bbWeekInMonth = RepeatRule.FIFTH;
                break;
            default:
                Log.error("Unexpected weekOfMonth "+weekOfMonth+" converting to BBWeekInMonth");
                bbWeekInMonth = RepeatRule.FIRST;
                break;
        }
        return bbWeekInMonth;
    }

    // Getters

    public final int getRecurrenceType() {
        return recurrenceType;
    }

    public final int getDayOfMonth() {
        return dayOfMonth;
    }

    /**
     * weekOfMonth and monthOfYear are package-private, so code outside the package reads them
     * through these getters.
     */
    public final int getWeekOfMonth() {
        return weekOfMonth;
    }

    public final int getMonthOfYear() {
        return monthOfYear;
    }

}
