package com.melreno.marja.services.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import unnamed.BinaryStreamable;
import unnamed.Environment;
import unnamed.VersionedDataReader;

/**
 * Holds sync timing. Intervals are in minutes for peak and off-peak periods, plus a weekday
 * bitfield and a daily window. An interval of 0 turns sync off. A value of -1 has a separate
 * meaning at each use below.
 */
public class SyncSchedule implements BinaryStreamable {

    private int peakSync;
    private int peakDaysOfWeek;
    private int peakStart;
    private int peakEnd;
    private int offPeakSync;
    /**
     * Minutes between syncs after PIM changes. 0 means never, and -1 means a back-off scaled by
     * the number of changes.
     */
    private int pimPeakChangeCheck;
    private int pimOffPeakChangeCheck;
    private int roaming;

    /**
     * Sets the peak times sync interval (minutes)
     */
    public final void setPeakSync(int minutes) {
        this.peakSync = minutes;
    }

    /**
     * Return the peak times sync interval (minutes)
     */
    public final int getPeakSync() {
        return this.peakSync;
    }

    /**
     * Sets the peak days of the week indicator (bitfield)
     */
    public final void setPeakDaysOfWeek(int daysOfWeek) {
        this.peakDaysOfWeek = daysOfWeek;
    }

    /**
     * Return the peak days of the week indicator (bitfield)
     */
    public final int getPeakDaysOfWeek() {
        return this.peakDaysOfWeek;
    }

    /**
     * Sets the peak time start (minutes from midnight)
     */
    public final void setPeakStart(int minutesFromMidnight) {
        this.peakStart = minutesFromMidnight;
    }

    /**
     * Return the peak time start (minutes from midnight)
     */
    public final int getPeakStart() {
        return this.peakStart;
    }

    /**
     * Sets the peak time end (minutes from midnight)
     */
    public final void setPeakEnd(int minutesFromMidnight) {
        this.peakEnd = minutesFromMidnight;
    }

    /**
     * Return the peak time end (minutes from midnight)
     */
    public final int getPeakEnd() {
        return this.peakEnd;
    }

    /**
     * Sets the off peak times sync interval (minutes)
     */
    public final void setOffPeakSync(int minutes) {
        this.offPeakSync = minutes;
    }

    /**
     * Return the off peak times sync interval (minutes)
     */
    public final int getOffPeakSync() {
        return this.offPeakSync;
    }

    /** No roaming setting - does not sync when roaming. */
    public static final int ROAMING_NONE = 0x00;
    /** Roaming disabled - does not sync when roaming. */
    public static final int ROAMING_DISABLED = 0x01;
    /** Roaming enabled - syncs when roaming. */
    public static final int ROAMING_ENABLED = 0x02;

    /**
     * Sets whether sync is disabled in roaming (ROAMING_DISABLED) or enabled in roaming
     * (ROAMING_ENABLED)
     */
    public final void setRoaming(int value) {
        if (value != ROAMING_ENABLED && value != ROAMING_DISABLED && value != ROAMING_NONE) {
            throw new IllegalArgumentException("value is not a valid ROAMING constant");
        }
        this.roaming = value;
    }

    public final int getRoaming() {
        return this.roaming;
    }

    /**
     * Checks whether the given timestamp falls within the user's defined peak time.
     *
     * @param timestamp The timestamp to check for.
     * @return True if peak time.
     */
    private boolean matchesPeakTime(Date timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        // Bit 0x01 is Monday, up to 0x40 for Sunday. For example, 31 covers Monday to Friday.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.MONDAY:
            if ((this.peakDaysOfWeek & 0x01) != 0x01) {
                return false;
            }
            break;
        case Calendar.TUESDAY:
            if ((this.peakDaysOfWeek & 0x02) != 0x02) {
                return false;
            }
            break;
        case Calendar.WEDNESDAY:
            if ((this.peakDaysOfWeek & 0x04) != 0x04) {
                return false;
            }
            break;
        case Calendar.THURSDAY:
            if ((this.peakDaysOfWeek & 0x08) != 0x08) {
                return false;
            }
            break;
        case Calendar.FRIDAY:
            if ((this.peakDaysOfWeek & 0x10) != 0x10) {
                return false;
            }
            break;
        case Calendar.SATURDAY:
            if ((this.peakDaysOfWeek & 0x20) != 0x20) {
                return false;
            }
            break;
        case Calendar.SUNDAY:
            if ((this.peakDaysOfWeek & 0x40) != 0x40) {
                return false;
            }
            break;
        default:
            return false;
        }

        // Minutes since local midnight, e.g. 09:30 gives 570. The window is half-open: with
        // 480..1020, 08:00 is peak and 17:00 is not. A window whose start is not before its end
        // matches no minute, so it cannot cross midnight.
        int nextDayT = cal.get(Calendar.HOUR_OF_DAY) * 60;
        nextDayT += cal.get(Calendar.MINUTE);

        if (this.peakStart <= nextDayT && nextDayT < this.peakEnd) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compute the number of milliseconds remaining until the next required synchronization
     * attempt, based on the user's settings and whether the sync is currently in peak time or
     * off-peak time.
     *
     * @param lastSyncTime The last known full sync time.
     * @return Number of milliseconds until sync is due (a value of zero means sync is required
     *         now), or -1 if no synchronization should be attempted for whatever reason.
     */
    public final long computeSyncDelay(Date lastSyncTime) {
        long delay;

        Date timestamp = new Date();
        if (this.matchesPeakTime(timestamp)) {
            delay = this.peakSync * 60000L;
        } else {
            delay = this.offPeakSync * 60000L;
        }

        // A zero interval means no sync. An interval of -1 (-60000 ms) also means no sync, except
        // on multi-SIM devices, where any nonzero interval, -1 included, is raised to at least 30
        // minutes (1800000 ms).
        if (delay == 0) {
            return -1;
        } else if (delay == -60000 && !isMultiSim()) {
            return -1;
        } else if (isMultiSim()) {
            delay = Math.max(delay, 30 * 60000);
        }

        if (Environment.getInstance().getConnectionType() == "Roaming"
                && this.roaming != ROAMING_ENABLED) {
            return -1;
        }

        // Time left in the interval. Example: a 60-minute interval with the last sync 45 minutes
        // ago gives 900000 ms; an overdue sync gives 0. lastSyncTime is first dereferenced here,
        // so earlier -1 returns never touch it.
        long res = delay - (new Date().getTime() - lastSyncTime.getTime());

        if (res > 0) {
            return res;
        } else {
            return 0;
        }
    }

    /**
     * Checks whether sync is disabled according to the users settings
     *
     * @return True if synchronization has been disabled according to the user's settings.
     */
    public final boolean isSyncDisabled() {
        // Only blocked roaming or a zero interval counts here. A -1 interval and multi-SIM devices
        // are not considered, unlike in computeSyncDelay.
        if (Environment.getInstance().getConnectionType() == "Roaming"
                && this.roaming != ROAMING_ENABLED) {
            return true;
        }

        Date timestamp = new Date();
        long delay;

        if (this.matchesPeakTime(timestamp)) {
            delay = this.peakSync * 60000L;
        } else {
            delay = this.offPeakSync * 60000L;
        }

        if (delay == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether a regular sync is due, based on the user's settings.
     *
     * @param lastSyncTime The last known full sync time.
     * @return True if a regular synchronization attempt would be due.
     */
    public final boolean isSyncDue(Date lastSyncTime) {
        // Both -1 (no sync) and any positive delay count as not due.
        long nextSync = computeSyncDelay(lastSyncTime);

        if (0 == nextSync) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether sync should take place after a PIM change occurred, based on by the user's
     * settings and the given number of changes.
     *
     * @param lastPartialSync The last known partial synchronization timestamp.
     * @param numChanges the number of PIM changes since last sync
     * @return whether a sync should take place
     */
    public final boolean shouldSyncAfterChange(Date lastPartialSync, long numChanges) {
        Date timestamp = new Date(System.currentTimeMillis());

        long delay;

        // Peak and off-peak use separate PIM settings. 0 never syncs, -1 applies the change-count
        // back-off, and any other value is a fixed minimum gap in minutes.
        if (this.matchesPeakTime(timestamp)) {
            if (this.pimPeakChangeCheck == 0) {
                return false;
            } else if (this.pimPeakChangeCheck == -1) {
                // With zero or fewer counted changes, the back-off is skipped and sync is allowed
                // at once.
                if (numChanges <= 0) {
                    return true;
                }

                return isBackoffElapsed(numChanges, lastPartialSync, 200, 10 * 60 * 1000,
                        6 * 60 * 60 * 1000);
            }

            delay = this.pimPeakChangeCheck * 60000L;
        } else {
            if (this.pimOffPeakChangeCheck == 0) {
                return false;
            } else if (this.pimOffPeakChangeCheck == -1) {
                if (numChanges <= 0) {
                    return true;
                }

                return isBackoffElapsed(numChanges, lastPartialSync, 200, 10 * 60 * 1000,
                        6 * 60 * 60 * 1000);
            }

            delay = this.pimOffPeakChangeCheck * 60000L;
        }

        // The fixed gap is inclusive: exactly delay ms since the last partial sync already
        // qualifies. The back-off test is strict.
        if (new Date().getTime() - lastPartialSync.getTime() >= delay) {
            return true;
        }

        return false;
    }

    /**
     * Waits interval ms per change, clamped to [minLen, maxLen]. With 200 ms, 10 min and 6 h: 10
     * changes give 2000 ms, which is raised to 600000; 5000 changes give 1000000, about 16.7 min;
     * 200000 changes give 40000000, which is capped at 21600000.
     */
    private static boolean isBackoffElapsed(long numChanges, Date lastPartialSync, long interval,
            long minLen, long maxLen) {
        long delay = numChanges * interval;
        delay = Math.max(delay, minLen);
        delay = Math.min(delay, maxLen);

        if (new Date().getTime() - lastPartialSync.getTime() > delay) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the synchronization is disabled based on the user's settings
     *
     * @param timestamp Point in time to check.
     * @return Whether sync is disabled based on the user's settings
     */
    public final boolean isSyncDisabledFor(Date timestamp) {
        if (Environment.getInstance().getConnectionType() == "Roaming"
                && this.roaming != ROAMING_ENABLED) {
            return true;
        }

        // Multi-SIM devices are never reported as disabled here.
        if (isMultiSim()) {
            return false;
        }

        // Only -1 counts as disabled in this method; a zero interval does not.
        if (this.matchesPeakTime(timestamp)) {
            if (this.peakSync == -1) {
                return true;
            }
            return false;
        } else {
            if (this.offPeakSync == -1) {
                return true;
            }
            return false;
        }
    }

    /**
     * Checks whether the device reports an IMSI for one of its SIM slots.
     */
    private static boolean isMultiSim() {
        if (System.getProperty("com.nokia.multisim.imsi.sim1") == null
                && System.getProperty("com.nokia.multisim.imsi.sim2") == null) {
            return false;
        }
        return true;
    }

    /**
     * 480 and 1020 are 08:00 and 17:00. These values equal the first arguments readFields passes,
     * apart from peakSync on multi-SIM devices.
     */
    public final void reset() {
        this.offPeakSync = 60;
        // Monday to Friday
        this.peakDaysOfWeek = 31;
        this.peakEnd = 1020;
        this.peakStart = 480;
        if (isMultiSim()) {
            this.peakSync = 30;
        } else {
            this.peakSync = -1;
        }
        this.pimPeakChangeCheck = -1;
        this.pimOffPeakChangeCheck = 360;
        this.roaming = ROAMING_NONE;
    }

    public final Object copy() {
        SyncSchedule o = new SyncSchedule();
        o.offPeakSync = this.offPeakSync;
        o.peakDaysOfWeek = this.peakDaysOfWeek;
        o.peakEnd = this.peakEnd;
        o.peakStart = this.peakStart;
        o.peakSync = this.peakSync;
        o.pimPeakChangeCheck = this.pimPeakChangeCheck;
        o.pimOffPeakChangeCheck = this.pimOffPeakChangeCheck;
        o.roaming = this.roaming;

        return o;
    }

    /**
     * Built from toString, which lists exactly the fields equals compares, so equal schedules hash
     * alike. A field added to equals must also go into toString.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SyncSchedule)) {
            return false;
        }

        SyncSchedule other = (SyncSchedule) obj;

        if (this.offPeakSync != other.offPeakSync) {
            return false;
        }

        if (this.peakDaysOfWeek != other.peakDaysOfWeek) {
            return false;
        }

        if (this.peakEnd != other.peakEnd) {
            return false;
        }

        if (this.peakStart != other.peakStart) {
            return false;
        }

        if (this.peakSync != other.peakSync) {
            return false;
        }

        if (this.pimPeakChangeCheck != other.pimPeakChangeCheck) {
            return false;
        }

        if (this.pimOffPeakChangeCheck != other.pimOffPeakChangeCheck) {
            return false;
        }

        if (this.roaming != other.roaming) {
            return false;
        }

        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("offPeakSync: ");
        b.append(this.offPeakSync);
        b.append(", ");

        b.append("peakDaysOfWeek: ");
        b.append(this.peakDaysOfWeek);
        b.append(", ");

        b.append("peakEnd: ");
        b.append(this.peakEnd);
        b.append(", ");

        b.append("peakStart: ");
        b.append(this.peakStart);
        b.append(", ");

        b.append("peakSync: ");
        b.append(this.peakSync);
        b.append(", ");

        b.append("pimPeakChangeCheck: ");
        b.append(this.pimPeakChangeCheck);
        b.append(", ");

        b.append("pimOffPeakChangeCheck: ");
        b.append(this.pimOffPeakChangeCheck);
        b.append(", ");

        b.append("roaming: ");
        b.append(this.roaming);

        return b.toString();
    }

    public final void readFields(DataInputStream in, int verNo) throws IOException {
        VersionedDataReader reader = new VersionedDataReader(in, verNo);
        // The boolean is read and discarded so the fields after it stay aligned. writeFields emits
        // nothing for it.
        reader.readVersionedBoolean(true, 200, 201);
        // Each first argument equals the value reset() assigns to that field.
        this.offPeakSync = reader.readVersionedInt(60, 200, Integer.MAX_VALUE);
        this.peakDaysOfWeek = reader.readVersionedInt(31, 200, Integer.MAX_VALUE);
        this.peakEnd = reader.readVersionedInt(1020, 200, Integer.MAX_VALUE);
        this.peakStart = reader.readVersionedInt(480, 200, Integer.MAX_VALUE);
        this.peakSync = reader.readVersionedInt(-1, 200, Integer.MAX_VALUE);

        this.pimPeakChangeCheck = reader.readVersionedInt(-1, 200, Integer.MAX_VALUE);
        this.pimOffPeakChangeCheck = reader.readVersionedInt(360, 703, Integer.MAX_VALUE);
        this.roaming = reader.readVersionedInt(ROAMING_NONE, 1021, Integer.MAX_VALUE);
    }

    public final void writeFields(DataOutputStream out) throws IOException {
        // The order must match readFields.
        out.writeInt(this.offPeakSync);
        out.writeInt(this.peakDaysOfWeek);
        out.writeInt(this.peakEnd);
        out.writeInt(this.peakStart);
        out.writeInt(this.peakSync);
        out.writeInt(this.pimPeakChangeCheck);
        out.writeInt(this.pimOffPeakChangeCheck);
        out.writeInt(this.roaming);
    }
}
