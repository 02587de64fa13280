package unnamed;

import java.util.Date;

/**
 * The timezone information structure is used by some clients to
 * identify and interpret specific times in the calendar.
*/
public final class TimeZoneInformation {

    /**
     * The bias in minutes from the GMT time.
     */
    private int bias;

    /**
     * The SYSTEMTIME definition for the date this time zone changes
     * from daylight saving time to standard time.
     */
    private SystemTime standardDate;

    /**
     * The SYSTEMTIME definition for the date this time zone changes
     * from standard time to daylight saving time.
     */
    private SystemTime daylightDate;

    /**
     * The offset in minutes
     */
    public int dstOffset;

    /**
     * Expects Base64 that decodes to exactly 172 bytes; any other length throws
     * IllegalArgumentException.
     */
    public TimeZoneInformation(String base64) {

        byte[] data = Base64.decode(base64);

        /* TIMEZONEINFORMATION structure is 172 bytes long <P>
            LONG Bias;  <BR>
            WCHAR StandardName[ 32 ];  <BR>
            SYSTEMTIME StandardDate; <BR>
            LONG StandardBias; <BR>
            WCHAR DaylightName[ 32 ]; <BR>
            SYSTEMTIME DaylightDate; <BR>
            LONG DaylightBias; <BR>
         */
        if(data.length != 172) {
            throw new IllegalArgumentException ("Tried initializing TimeZoneInformation Object"
                    + "with an invalid Base64-encoded String");
        }


        // Offsets follow the layout above: bias 0, StandardName 4, StandardDate 68, StandardBias
        // 84 (not read), DaylightName 88, DaylightDate 152, DaylightBias 168.
        this.bias = DateUtils.readInt(data, 0);

        // The names are read but not kept.
        TimeZoneInformation.readStandardName(data).trim();
        // An out-of-range transition rule throws IllegalArgumentException here, but a zero month
        // is accepted.
        this.standardDate = TimeZoneInformation.readStandardDate(data);
        TimeZoneInformation.readDaylightName(data).trim();
        this.daylightDate = TimeZoneInformation.readDaylightDate(data);

        // dstOffset comes from DaylightBias.
        this.dstOffset = DateUtils.readInt(data, 168);
    }

    private static SystemTime readDaylightDate(byte[] data) {
        byte[] daylightDate = new byte[16];
        for (int i = 152; i < 168; i++) {
            daylightDate[i - 152] = data[i];
        }
        return new SystemTime(daylightDate);
    }

    private static String readDaylightName(byte[] data){

        char[] daylightbuf = new char[32];
        int offset = 88;
        // Reads 32 two-byte chars with no end marker, so padding stays in the string.
        for (int i = offset; i < offset + 64; i+=2) {
            daylightbuf[(i - offset) / 2] = DateUtils.readChar(data, i);
        }
        return new String (daylightbuf);
    }

    private static SystemTime readStandardDate(byte[] data) {
        byte[] standardDate = new byte[16];
        for (int i = 68; i < 84; i++) {
            standardDate[i - 68] = data[i];
        }
        return new SystemTime(standardDate);
    }

    private static String readStandardName(byte[] data) {

        char[] standardbuf = new char[32];
        int offset = 4;
        for (int i = offset; i < offset + 64; i+=2) {
            standardbuf[(i - offset) / 2] = DateUtils.readChar(data, i);
        }

        return new String (standardbuf);
    }

    /**
     * Can handle the 5th week.
     * @return <code>true</code> if and only if <code>t</code> is in daylight
     * saving time;
     * <code>false</code> otherwise
     */
    public final boolean isStandardTime(Date t) {
        long time = t.getTime();

        // A zone with no DST rule always gives false.
        if(!supportsDst()) {
            return false;
        }
        // Estimates the year from days since the epoch at 365.25 days a year: 20000 days gives
        // 1970 + 54 = 2024.
        int numDays = (int) (time / 86400000 + 0.25);
        int y = 1970 + (int)(numDays / 365.25);

        long daylight = toMillis(computeDstRule(daylightDate, y));
        // Shifts the standard transition by dstOffset minutes, so -60 moves it 3,600,000 ms
        // earlier.
        long standard = toMillis(computeDstRule(standardDate, y)) + dstOffset * 60000;
        // Gives true inside the daylight period. When the daylight transition comes later in the
        // year than the standard one, that period spans the year end, so the test is inverted.
        if(daylight > standard) {
            if(time < daylight && time > standard)
                return false;
            else
               return true;
        } else {
            if(time >= daylight && time <= standard)
                  return true;
        }
        return false;
    }

    /**
     * Passes month - 1 and adds bias in minutes, so a bias of 300 adds 18,000,000 ms.
     */
    private long toMillis(SystemTime t) {
        long millis = DateUtils.toEpochMillis(t.year, t.month - 1, t.day, t.hour, t.minute, t.second,
                t.millisecond);
        return millis + bias * 60000;
    }

    /**
     * Resolves the rule's week and weekday to a concrete day of the given year.
     */
    private SystemTime computeDstRule(SystemTime st, int y) {
        if(!supportsDst()) {
            throw new IllegalArgumentException("Time zone does not support DST.");
        }
        int m = st.month;
        int adjustedYear = y;
        if(m == 1 || m == 2) {
           adjustedYear--;
        }
        // Counts months from March as month 1, with January and February as months 11 and 12 of
        // the previous year: 3 maps to 1, 1 to 11, 2 to 12.
        m = (m + 9) % 12 + 1;
        int a = adjustedYear % 100;
        int b = adjustedYear / 100;

        int c = (int) (2.6 * m - 0.2) + 1 + a + (int) (a * 0.25) + (int) (b * 0.25) - 2 * b;
        // c becomes the weekday of the 1st (Sunday = 0), then the days from the 1st to the first
        // wanted weekday. A Friday 1st with a Sunday rule gives 2, so week 2 is day 1 + 7 + 2 =
        // 10.
        c = DateUtils.mod(st.dayOfWeek - DateUtils.mod(c, 7), 7);

        // Week 5 means the last such weekday: day c + 29 if the month has it, otherwise c + 22.
        if(st.day == 5) {
           if(DateUtils.isValidDate(c + 29, st.month, y)) {
              c += 29;
           } else {
              c += 22;
           }
        } else {
           c = 1 + (st.day - 1) * 7 + c;
        }
        return new SystemTime((short) y, st.month, st.dayOfWeek, (short) c,
                st.hour, st.minute, st.second, st.millisecond);
    }

    /**
     * @return <code>true</code> if and only if this time zone supports
     * daylight saving time
     */
    private boolean supportsDst() {
        // A zero standard-date month means there is no DST rule, which matches the month-0 case
        // SystemTime accepts.
        return (standardDate.month != 0);
    }

}
