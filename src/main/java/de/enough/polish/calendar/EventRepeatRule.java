package de.enough.polish.calendar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.DateTime;
import unnamed.Persistable;

/**
 * <p><em>EventRepeatRule</em> tells how a {@link CalendarEntry} repeats: every interval
 *     units of the given frequency, optionally until an end date.
 * </p>
 */
public class EventRepeatRule implements Persistable {
    /** the repeat unit, one of the javax.microedition.pim.RepeatRule frequencies */
    private int frequency;
    /** repeat every interval units */
    private int interval = 1;
    /** the last date the entry repeats on, or null */
    private DateTime until;

    /**
     * Layout 100: frequency, interval, then until behind a presence flag.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(100);
        out.writeInt(this.frequency);
        out.writeInt(this.interval);
        out.writeBoolean(this.until != null);
        if (this.until != null) {
            this.until.write(out);
        }
    }

    public final void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version is rejected before a field changes.
        if (version != 100) {
            throw new IOException("unknown version " + version);
        }
        this.frequency = in.readInt();
        // The stored interval replaces the default of 1, even when it is 0.
        this.interval = in.readInt();
        // A false flag leaves until as it was.
        if (in.readBoolean()) {
            this.until = new DateTime(in);
        }
    }
}
