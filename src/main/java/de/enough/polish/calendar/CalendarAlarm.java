/*
 * Saves and restores an alarm's sound, snooze text and note as a binary record: a version int of
 * 100, then for each string a presence flag followed by the UTF text when the flag is true. read
 * accepts only version 100 and consumes the fields in the order write emits them.
 */
package de.enough.polish.calendar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Persistable;

/**
 * CalendarAlarm defines an alarm attached to a calendar entry.
 */
public class CalendarAlarm implements Persistable {
    private String sound;
    private String snoozeText;
    private String note;

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#write(java.io.DataOutputStream)
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(100);

        out.writeBoolean(this.sound != null);
        if (this.sound != null) {
            out.writeUTF(this.sound);
        }

        out.writeBoolean(this.snoozeText != null);
        if (this.snoozeText != null) {
            out.writeUTF(this.snoozeText);
        }

        out.writeBoolean(this.note != null);
        if (this.note != null) {
            out.writeUTF(this.note);
        }
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#read(java.io.DataInputStream)
     */
    public final void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version == 100) {
            // A false flag skips the field without assigning null, so absent values keep whatever
            // they held before read was called.
            if (in.readBoolean()) {
                this.sound = in.readUTF();
            }

            if (in.readBoolean()) {
                this.snoozeText = in.readUTF();
            }

            if (in.readBoolean()) {
                this.note = in.readUTF();
            }
        } else {
            // Thrown before any field is read, which leaves this alarm unchanged.
            throw new IOException("unknown version " + version);
        }
    }
}
