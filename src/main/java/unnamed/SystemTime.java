package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents a SYSTEMTIME structure.
 */
public final class SystemTime {

    /** the year */
    short year;

    /** the month (January = 1, February = 2, and so forth) */
    short month;

    /** the weekday (Sunday = 0, Monday = 1, and so forth) */
    short dayOfWeek;

    /**
     * the day of this month, <code>5</code> indicates the last week
     * of this month
     */
    short day;

    /** the hour, in 24 hour format */
    short hour;

    /** the minute */
    short minute;

    /** the second */
    short second;

    /** the milli second */
    short millisecond;

    /** create a SystemTime object holding the current date and time */
    public SystemTime() {
        // Calendar months are 0-based and Sunday is 1, while this struct uses 1-based months and
        // Sunday as 0.
        Calendar c = Calendar.getInstance();
        year = (short) c.get(Calendar.YEAR);
        month = (short) (c.get(Calendar.MONTH) + 1);
        dayOfWeek = (short) (c.get(Calendar.DAY_OF_WEEK) - 1);
        day = (short) c.get(Calendar.DAY_OF_MONTH);
        hour = (short) c.get(Calendar.HOUR_OF_DAY);
        minute = (short) c.get(Calendar.MINUTE);
        second = (short) c.get(Calendar.SECOND);
        millisecond = (short) c.get(Calendar.MILLISECOND);
    }

    /**
     * Create an object from the byte-array
     * Bytes are 16 bytes long and as follows:
     * <ul>
     * <li>0-2 Year</li>
     * <li>2-4 Month</li>
     * <li>4-6 DayOfWeek</li>
     * <li>6-8 Day</li>
     * <li>8-10 Hour</li>
     * <li>10-12 Minute</li>
     * <li>12-14 Second</li>
     * <li>14-16 MilliSeconds</li>
     * </ul>
     * @param b an array of bytes with the above layout
     */
    public SystemTime(byte[] b) {
        // 0-2
        year = DateUtils.readShort(b, 0);

        // 2-4
        month = DateUtils.readShort(b, 2);

        // 4-6
        dayOfWeek =  DateUtils.readShort(b, 4);

        // 6-8
        day =  DateUtils.readShort(b, 6);

        // 8-10
        hour =  DateUtils.readShort(b, 8);

        // 10-12
        minute =  DateUtils.readShort(b, 10);

        // 12-14
        second =  DateUtils.readShort(b, 12);

        // 14-16
        millisecond =  DateUtils.readShort(b, 14);
        // Month 0 marks an unused struct. Validation is skipped and the other fields are kept
        // exactly as read.
        if(month == 0) {
            return;
        }
        // Any other out-of-range field throws IllegalArgumentException.
        if(!isValid()) {
            throw new IllegalArgumentException("SystemTime object not valid.");
        }
    }

    /**
     * Follows the same month-0 rule as the byte constructor. dayOfWeek is never checked here.
     */
    public SystemTime(
            short year,
            short month,
            short dayOfWeek,
            short day,
            short hour,
            short minute,
            short second,
            short millisecond) {
        super();
        this.year = year;
        this.month = month;
        this.dayOfWeek = dayOfWeek;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
        if(month == 0) {
            return;
        }
        if(!isValid()) {
            throw new IllegalArgumentException("SystemTime object not valid.");
        }
    }

    /**
     * Checks if this is a valid <code>SystemTime</code> struct
     * - can handle the 5th week.
     * @return <code>true</code> if this SystemTime object
     * contains valid data
     */
    private boolean isValid() {
        // Week numbers 1–5 used by DST rules pass here as ordinary day-of-month values.
        // Milliseconds 0–1000 are accepted, both ends included.
        if(!DateUtils.isValidDate(day, month, year)) {
            return false;
        } else if(hour < 0 || hour > 23) {
            return false;
        } else if(minute < 0 || minute > 59) {
            return false;
        } else if(second < 0 || second > 59) {
            return false;
        } else {
            return (millisecond >= 0 && millisecond <= 1000);
        }
    }


    /**
     * @param o an object to compare
     * @return <code>true</code> if and only if the argument is
     * a <code>SystemTime</code> object whose fields all
     * equal those of this one
     */
    public final boolean equals(Object o) {
        // All eight fields are compared, including dayOfWeek, so the same date with another
        // weekday is not equal.
        if(!(o instanceof SystemTime))
            return false;
        if(day != ((SystemTime) o).day) {
            return false;
        } else if(dayOfWeek != ((SystemTime) o).dayOfWeek) {
            return false;
        } else if(hour != ((SystemTime) o).hour) {
            return false;
        } else if(millisecond != ((SystemTime) o).millisecond) {
            return false;
        } else if(minute != ((SystemTime) o).minute) {
            return false;
        } else if(month != ((SystemTime) o).month) {
            return false;
        } else if(second != ((SystemTime) o).second) {
            return false;
        } else {
            return year == ((SystemTime) o).year;
        }
    }

    /**
     * Uses the same eight fields as equals; the int arithmetic can wrap, which only affects the
     * hash value.
     */
    public final int hashCode() {
        return ((((((year * 31 + month) * 31 + dayOfWeek) * 31 + day) * 31
                + hour) * 31 + minute) * 31 + second) * 31 + millisecond;
    }
}
