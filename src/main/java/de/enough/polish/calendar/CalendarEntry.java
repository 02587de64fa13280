package de.enough.polish.calendar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import unnamed.DateTime;
import unnamed.ObjectSerializer;
import unnamed.Persistable;

/**
 * <p><em>CalendarEntry</em> represents an event or task related entry,
 *     optionally with a {@link CalendarAlarm} and an {@link EventRepeatRule}.
 * </p>
 */
public class CalendarEntry implements Persistable {
    /** the calendar entry's start date */
    private DateTime startTime;
    /** the calendar entry's end date */
    private DateTime endTime;
    /** whether the event takes the whole day or not */
    private boolean allDay;
    /** the event's priority */
    private int priority;
    /** the rule by which the event repeats itself */
    private EventRepeatRule repeatRule;
    /** the events alarm */
    private CalendarAlarm alarm;
    /** the category this entry belongs to */
    private CalendarCategory category;
    /** optional sequence number */
    private int sequence;
    /** optional flags with application specific meaning */
    private int flags;
    /** an optional location */
    private String location;
    /** an optional status indicator */
    private int status;
    /** sth. like the title or a very brief description */
    private String summary;
    /** special properties may be held in a hash table */
    private Hashtable properties;
    /** longer description, added to detailed information */
    private String description;
    /** should be added at the end of a detail description */
    private String note;
    /** an url that shows additional information */
    private String url;
    /** contact information like a telephone number or a contact name */
    private String contact;
    /** a revision number */
    private int revision;
    /** a unique id */
    private String uid;
    /** a name */
    private String title;
    /** an organizer */
    private String organizer;
    /** the time-zone of the event */
    private TimeZone timeZone;

    /**
     * Get the category that is associated with this event.
     *
     * @return the category
     */
    public final CalendarCategory getCategory() {
        return this.category;
    }

    /**
     * Provide the start date of the entry.
     *
     * @return the start date for the event as a {@link DateTime} instance.
     */
    public final DateTime getStartTime() {
        return startTime;
    }

    /**
     * Provide the location.
     *
     * @return the location
     */
    public final String getLocation() {
        return this.location;
    }

    /**
     * Sets the category
     *
     * @param cat the CalendarCategory to use
     */
    public final void setCategory(CalendarCategory cat) {
        this.category = cat;
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#write(java.io.DataOutputStream)
     */
    public final void write(DataOutputStream out) throws IOException {
        // Writes format 103. Every field below must stay in the order read() consumes.
        out.writeInt( 103 );
        out.writeBoolean( this.startTime != null );
        if ( this.startTime != null ) {
            this.startTime.write( out );
        }
        out.writeBoolean(this.endTime != null );
        if ( this.endTime != null ) {
            this.endTime.write( out );
        }
        out.writeBoolean( this.allDay );
        out.writeInt( this.priority );

        out.writeInt( this.sequence );
        out.writeInt( this.flags );

        out.writeBoolean( this.location != null );
        if ( this.location != null ) {
            out.writeUTF( this.location );
        }
        out.writeInt( this.status );
        out.writeBoolean( this.summary != null );
        if ( this.summary != null ) {
            out.writeUTF( this.summary );
        }

        out.writeBoolean( this.properties != null );
        if ( this.properties != null ) {
            ObjectSerializer.write( this.properties, out );
        }

        out.writeBoolean( this.description != null );
        if ( this.description != null ) {
            out.writeUTF( this.description );
        }
        out.writeBoolean( this.note != null );
        if ( this.note != null ) {
            out.writeUTF( this.note );
        }

        out.writeBoolean( this.url != null );
        if ( this.url != null ) {
            out.writeUTF( this.url );
        }
        out.writeBoolean( this.contact != null );
        if ( this.contact != null ) {
            out.writeUTF( this.contact );
        }
        out.writeInt( this.revision );

        out.writeBoolean( this.uid != null );
        if ( this.uid != null ) {
            out.writeUTF( this.uid );
        }
        out.writeBoolean( this.title != null );
        if ( this.title != null ) {
            out.writeUTF( this.title );
        }
        out.writeBoolean( this.organizer != null );
        if ( this.organizer != null ) {
            out.writeUTF( this.organizer );
        }

        // Category and alarm each write their own version number first. The category's parent is
        // not stored, so a category read back has none.
        out.writeBoolean( this.category != null );
        if ( this.category != null ) {
            this.category.write( out );
        }

        out.writeBoolean( this.alarm != null );
        if ( this.alarm != null ) {
            this.alarm.write( out );
        }

        out.writeBoolean( this.repeatRule != null );
        if ( this.repeatRule != null ) {
            this.repeatRule.write( out );
        }

        // Only the zone ID is stored; read() looks the zone up again by that ID.
        out.writeBoolean( this.timeZone != null );
        if ( this.timeZone != null ) {
            out.writeUTF( this.timeZone.getID() );
        }
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#read(java.io.DataInputStream)
     */
    public final void read(DataInputStream in) throws IOException {

        int version = in.readInt();
        // Versions above 103 are rejected. Versions below 100 take no version-specific branch, so
        // they are read with the 103 layout.
        if ( version <= 103 ) {
            // Version 100 stored raw epoch milliseconds with -1 for absent. They are converted
            // with the device's default time zone.
            if ( version == 100 ) {
                long timeInMillis = in.readLong();
                if ( timeInMillis != -1 ) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime( new Date(timeInMillis) );
                    this.startTime = new DateTime( cal );
                }
                timeInMillis = in.readLong();
                if ( timeInMillis != -1 ) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime( new Date(timeInMillis) );
                    this.endTime = new DateTime( cal );
                }
            } else {
                boolean hasStartTime = in.readBoolean();
                if ( hasStartTime ) {
                    this.startTime = new DateTime( in );
                }
                boolean hasEndTime = in.readBoolean();
                if ( hasEndTime ) {
                    this.endTime = new DateTime( in);
                }
            }

            // Only version 101 has these. Reading them keeps the later fields aligned.
            if ( version == 101 ) {
                // three obsolete long values
                in.readLong();
                in.readLong();
                in.readLong();
            }
            this.allDay = in.readBoolean();
            this.priority= in.readInt();

            this.sequence = in.readInt();
            this.flags = in.readInt();

            if ( in.readBoolean() ) {
                this.location = in.readUTF();
            }

            this.status = in.readInt();

            if ( in.readBoolean() ) {
                this.summary = in.readUTF();
            }

            if ( in.readBoolean() ) {
                this.properties = (Hashtable) ObjectSerializer.read(in);
            }

            if ( in.readBoolean() ) {
                this.description = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.note = in.readUTF();
            }

            if ( in.readBoolean() ) {
                this.url = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.contact = in.readUTF();
            }

            // Version 102 has an optional string where the other versions have revision, so for
            // 102 revision keeps its current value.
            if ( version == 102 ) {
                // obsolete optional string
                if ( in.readBoolean() ) {
                    in.readUTF();
                }
            } else {
                this.revision = in.readInt();
            }

            if ( in.readBoolean() ) {
                this.uid = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.title = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.organizer = in.readUTF();
            }

            // The category is read in place, and its parent stays null.
            if ( in.readBoolean() ) {
                this.category = new CalendarCategory();
                this.category.read( in );
            }
            if ( in.readBoolean() ) {
                this.alarm = new CalendarAlarm();
                this.alarm.read( in );
            }
            if ( in.readBoolean() ) {
                this.repeatRule = new EventRepeatRule();
                this.repeatRule.read( in );
            }
            if ( in.readBoolean() ) {
                this.timeZone = TimeZone.getTimeZone( in.readUTF() );
            }
        } else {
            throw new IOException( "unknown version " + version );
        }
    }

}
