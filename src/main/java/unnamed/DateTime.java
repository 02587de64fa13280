/*
 * Holds the calendar fields of a Calendar with its time zone id, and writes and reads them as a
 * versioned record of eight ints and a UTF string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A point in time kept as its calendar fields and time zone id, as calendar entries store it.
 */
public class DateTime implements Persistable {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millisecond;
    private String timeZoneId;

    public DateTime(Calendar cal) {
        this.year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January is stored as 0.
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        this.hour = cal.get(Calendar.HOUR_OF_DAY);
        this.minute = cal.get(Calendar.MINUTE);
        this.second = cal.get(Calendar.SECOND);
        this.millisecond = cal.get(Calendar.MILLISECOND);
        this.timeZoneId = cal.getTimeZone().getID();
    }

    public DateTime(DataInputStream in) throws IOException {
        read(in);
    }

    public void write(DataOutputStream out) throws IOException {
        // The version tag 100 comes first and read rejects any other, so the field order here and
        // in read must change together.
        out.writeInt(100);
        out.writeInt(this.year);
        out.writeInt(this.month);
        out.writeInt(this.day);
        out.writeInt(this.hour);
        out.writeInt(this.minute);
        out.writeInt(this.second);
        out.writeInt(this.millisecond);
        out.writeUTF(this.timeZoneId);
    }

    public void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        // A record with another version fails with IOException before any field is overwritten.
        if (version != 100) {
            throw new IOException("unknown version " + version);
        }
        this.year = in.readInt();
        this.month = in.readInt();
        this.day = in.readInt();
        this.hour = in.readInt();
        this.minute = in.readInt();
        this.second = in.readInt();
        this.millisecond = in.readInt();
        this.timeZoneId = in.readUTF();
    }
}
