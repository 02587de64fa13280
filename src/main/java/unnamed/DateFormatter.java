/*
 * Turns a date into text by pattern. format scans the pattern in runs of one repeated character
 * and appends each run's field from a Calendar in the chosen zone, or copies the run when its
 * character names no field.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a date by a pattern: y, M, d, H, m, s and f (milliseconds) give numbers padded to the
 * run's length, MMM and E the names of the registered Formatter; other characters are copied.
 */
public final class DateFormatter {

    public static String format(Date date, String pattern) {
        return format(date, pattern, TimeZone.getDefault());
    }

    public static String format(Date date, String pattern, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(date);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // Example: "HH:mm:ss" at 9 h 5 min 7 s splits into the runs HH, :, mm, :, ss and gives
        // 09:05:07.
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int n = 1;
            while (i + n < pattern.length() && pattern.charAt(i + n) == c) {
                n++;
            }
            i += n;
            switch (c) {
            case 'y':
                // A run of exactly two y gives the last two digits, so the year 2005 prints as 05;
                // a run of any other length prints the whole year.
                append(sb, n == 2 ? cal.get(Calendar.YEAR) % 100 : cal.get(Calendar.YEAR), n);
                break;
            case 'M':
                // Three or more M give one month name, whatever the run length; Calendar.MONTH
                // counts from 0, hence the +1.
                if (n >= 3) {
                    sb.append(((Formatter) ServiceLocator.lookup(Formatter.class)).getMonthName(cal));
                } else {
                    append(sb, cal.get(Calendar.MONTH) + 1, n);
                }
                break;
            case 'E':
                // The day name is appended once, for a run of E of any length.
                sb.append(((Formatter) ServiceLocator.lookup(Formatter.class)).getDayName(cal));
                break;
            case 'd':
                append(sb, cal.get(Calendar.DAY_OF_MONTH), n);
                break;
            case 'H':
                append(sb, cal.get(Calendar.HOUR_OF_DAY), n);
                break;
            case 'm':
                append(sb, cal.get(Calendar.MINUTE), n);
                break;
            case 's':
                append(sb, cal.get(Calendar.SECOND), n);
                break;
            case 'f':
                append(sb, cal.get(Calendar.MILLISECOND), n);
                break;
            default:
                // Letters that name no field are copied too, as many times as the run is long;
                // there is no quoting.
                for (; n > 0; n--) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    private static void append(StringBuffer sb, int value, int width) {
        String digits = String.valueOf(value);
        // Pads with zeros up to width but never cuts: 7 with width 3 gives 007, and 2024 with
        // width 2 stays 2024.
        for (int k = digits.length(); k < width; k++) {
            sb.append('0');
        }
        sb.append(digits);
    }
}
