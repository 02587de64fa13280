// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Serializable, which the JSR-75 RepeatRule does not, and lacks its dates,
 * removeExceptDate and equals methods.
 */
public class RepeatRule implements java.io.Serializable {
    // Fields: END holds a date, all others hold ints.
    public static final int FREQUENCY = 0, DAY_IN_MONTH = 1, DAY_IN_WEEK = 2, MONTH_IN_YEAR = 8,
            WEEK_IN_MONTH = 16, COUNT = 32, END = 64, INTERVAL = 128;

    // FREQUENCY values.
    public static final int DAILY = 16, WEEKLY = 17, MONTHLY = 18, YEARLY = 19;

    // WEEK_IN_MONTH values.
    public static final int FIRST = 0x1, SECOND = 0x2, THIRD = 0x4, FOURTH = 0x8, FIFTH = 0x10, LAST = 0x20;

    // DAY_IN_WEEK values.
    public static final int SATURDAY = 0x400, FRIDAY = 0x800, THURSDAY = 0x1000, WEDNESDAY = 0x2000,
            TUESDAY = 0x4000, MONDAY = 0x8000, SUNDAY = 0x10000;

    // MONTH_IN_YEAR values.
    public static final int JANUARY = 0x20000, FEBRUARY = 0x40000, MARCH = 0x80000, APRIL = 0x100000,
            MAY = 0x200000, JUNE = 0x400000, JULY = 0x800000, AUGUST = 0x1000000, SEPTEMBER = 0x2000000,
            OCTOBER = 0x4000000, NOVEMBER = 0x8000000, DECEMBER = 0x10000000;

    private final Vector fields = new Vector();        // Integer field ids, in the order first set
    private final Hashtable values = new Hashtable();  // Integer field id -> Integer or Long
    private final Vector exceptDates = new Vector();   // Long

    public RepeatRule() {
    }

    public int[] getFields() {
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) fields.elementAt(i)).intValue();
        }
        return result;
    }

    public int getInt(int field) { return ((Integer) get(field, false)).intValue(); }
    public void setInt(int field, int value) { put(field, false, new Integer(value)); }
    public long getDate(int field) { return ((Long) get(field, true)).longValue(); }
    public void setDate(int field, long value) { put(field, true, new Long(value)); }

    public void addExceptDate(long value) {
        Long date = new Long(value);
        if (!exceptDates.contains(date)) {
            exceptDates.addElement(date);
        }
    }

    /** Enumerates the exception dates as java.util.Date objects. */
    public Enumeration getExceptDates() {
        Vector dates = new Vector();
        for (int i = 0; i < exceptDates.size(); i++) {
            dates.addElement(new Date(((Long) exceptDates.elementAt(i)).longValue()));
        }
        return dates.elements();
    }

    private static Integer check(int field, boolean date) {
        // DAY_IN_YEAR, an int field of JSR-75, is neither defined nor accepted here.
        boolean isInt = field == FREQUENCY || field == DAY_IN_MONTH || field == DAY_IN_WEEK
                || field == MONTH_IN_YEAR || field == WEEK_IN_MONTH || field == COUNT || field == INTERVAL;
        if (date ? field != END : !isInt) {
            throw new IllegalArgumentException("Invalid " + (date ? "date" : "int") + " field " + field);
        }
        return new Integer(field);
    }

    private Object get(int field, boolean date) {
        Object value = values.get(check(field, date));
        if (value == null) {
            // A field with no value throws IllegalArgumentException here, where JSR-75 getInt and
            // getDate throw FieldEmptyException.
            throw new IllegalArgumentException("Field " + field + " has no value");
        }
        return value;
    }

    private void put(int field, boolean date, Object value) {
        Integer key = check(field, date);
        if (!fields.contains(key)) {
            fields.addElement(key);
        }
        values.put(key, value);
    }
}
