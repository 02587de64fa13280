package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DateUtils {

    /** Opens a file connection for reading and writing. */
    public static Connection open(String url) throws IOException {
        return Connector.open(url, Connector.READ_WRITE);
    }

    /** Creates the directory (url ending in "/") unless it exists. */
    public static void createDirectory(String url) throws IOException {
        FileConnection fc = (FileConnection) open(url);
        try {
            if (!fc.exists()) {
                fc.mkdir();
            }
        } finally {
            fc.close();
        }
    }

    /** Deletes the file or directory, with a directory's contents first when recursive. */
    public static void deleteFile(String url, boolean recursive) throws IOException {
        // A directory URL must end in "/" so that appending a child's name forms the child's URL.
        FileConnection fc = (FileConnection) open(url);
        try {
            if (recursive && fc.exists() && fc.isDirectory()) {
                // Passing true lists hidden files as well. Subdirectory names end in "/", so the
                // recursion forms their URLs correctly.
                for (Enumeration e = fc.list("*", true); e.hasMoreElements();) {
                    deleteFile(url + e.nextElement(), true);
                }
            }
            // Checked again so that a file that is already missing is not an error.
            if (fc.exists()) {
                fc.delete();
            }
        } finally {
            fc.close();
        }
    }

    /** EAS compact UTC form, yyyyMMddTHHmmssZ. */
    public static String toUtcStamp(Date date) {
        // T and Z are not pattern letters and are copied, giving 8 digits, T, 6 digits and Z.
        return DateFormatter.format(date, "yyyyMMddTHHmmssZ", TimeZone.getTimeZone("GMT"));
    }

    /** Reads a UTC stamp in the compact form (yyyyMMddTHHmmssZ) or the ISO form (yyyy-MM-ddTHH:mm:ss.fffZ). */
    public static Date parseDate(String stamp) throws ValueException {
        try {
            // The character after the four-digit year tells the forms apart: '-' means ISO.
            boolean iso = stamp.charAt(4) == '-';
            // Start offsets of year, month, day, hour, minute and second in each form.
            int[] at = iso ? new int[] {0, 5, 8, 11, 14, 17} : new int[] {0, 4, 6, 9, 11, 13};
            // The ISO fraction is read as exactly three digits after the '.' at index 19; the
            // compact form always gives 0 ms.
            int ms = iso && stamp.length() > 20 && stamp.charAt(19) == '.' ? Integer.parseInt(stamp.substring(20, 23)) : 0;
            return new Date(toEpochMillis(Integer.parseInt(stamp.substring(at[0], at[0] + 4)),
                    Integer.parseInt(stamp.substring(at[1], at[1] + 2)) - 1, Integer.parseInt(stamp.substring(at[2], at[2] + 2)),
                    Integer.parseInt(stamp.substring(at[3], at[3] + 2)), Integer.parseInt(stamp.substring(at[4], at[4] + 2)),
                    Integer.parseInt(stamp.substring(at[5], at[5] + 2)), ms));
        } catch (RuntimeException e) {
            throw new ValueException("Invalid date", stamp);
        }
    }

    /** Milliseconds since 1970 of the UTC time; month counts from 0. */
    public static long toEpochMillis(int year, int month, int day, int hour, int minute, int second, int millis) {
        // GMT makes the fields count as UTC whatever the device's zone is.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // Every field down to milliseconds is set, so nothing of the current time is left in the
        // result.
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime().getTime();
    }

    public static boolean differ(boolean a, boolean b) {
        return a != b;
    }

    /** The little-endian int at the offset. */
    public static int readInt(byte[] b, int offset) {
        // The & 0xff masks stop sign extension: bytes 01 02 00 00 give 0x0201 = 513, and FF FF FF
        // FF gives -1.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    /** The little-endian short at the offset. */
    public static short readShort(byte[] b, int offset) {
        return (short) ((b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8);
    }

    /** The UTF-16LE character at the offset. */
    public static char readChar(byte[] b, int offset) {
        return (char) readShort(b, offset);
    }

    /** The remainder of a by b, never negative. */
    public static int mod(int a, int b) {
        int r = a % b;
        // mod(-1, 7) is 6 where -1 % 7 is -1. A b of 0 throws ArithmeticException.
        return r < 0 ? r + b : r;
    }

    /** Whether the day exists in the month (1 to 12) of the year. */
    public static boolean isValidDate(int day, int month, int year) {
        // Gregorian rule: years divisible by 4 are leap, except centuries not divisible by 400.
        int[] days = {31, year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        return month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1];
    }

    /** The nearest whole number, halves rounded up. */
    public static long round(double value) {
        // 2.5 gives 3 and -2.5 gives -2, because floor rounds toward negative infinity.
        return (long) Math.floor(value + 0.5);
    }
}
