/*
 * Mutable snapshot of sync state, progress, last sync time and connection message, with value
 * equality across all eight fields. Setters reject null messages with IllegalArgumentException, so
 * the message fields never hold null; stateException may be null.
 */
package unnamed;

import java.util.Date;

public final class SyncStatus {
    /**
     * Shared marker for never synced: time 0, returned as lastSyncTime until a non-negative time
     * is set.
     */
    public static final Date EPOCH = new Date(0);
    private int state = 0;
    private String stateMessage = "Unknown state";
    private Exception stateException = null;
    // negative progress signifies no progress available
    private int progress = -1;
    private int progressMax = 100;
    // Must not be null
    private String progressMessage = "";
    private Date lastSyncTime = EPOCH;
    // Must not be null
    private String connectionMessage = "";

    /**
     * Throws on a null message before changing any field, so a rejected call leaves the status
     * unchanged.
     */
    public void setState(int state, String stateMessage,
                         Exception stateException) {
        if (stateMessage == null)
            throw new IllegalArgumentException();
        this.state = state;
        this.stateMessage = stateMessage;
        this.stateException = stateException;
    }

    public int getState() {
        return state;
    }

    public String getStateMessage() {
        return this.stateMessage;
    }

    public Exception getStateException() {
        return this.stateException;
    }

    /**
     * No range check: progress may exceed progressMax, and a negative progress makes hasProgress
     * false.
     */
    public void setProgress(int progress, int progressMax,
                            String progressMessage) {
        if (progressMessage == null)
            throw new IllegalArgumentException();
        this.progressMax = progressMax;
        this.progress = progress;
        this.progressMessage = progressMessage;
    }

    public boolean hasProgress() {
        return this.progress >= 0;
    }

    public String getProgressMessage() {
        return this.progressMessage;
    }

    public int getProgressMax() {
        return this.progressMax;
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Negative times map to the shared EPOCH instance, while 0 gives a new Date equal to it; since
     * every path stores a Date, lastSyncTime is never null.
     */
    public void setLastSyncTime(long syncTime) {
        if (syncTime < 0)
            this.lastSyncTime = EPOCH;
        else
            this.lastSyncTime = new Date(syncTime);
    }

    public Date getLastSyncTime() {
        return this.lastSyncTime;
    }

    public void setConnectionMessage(String connectionMessage) {
        if (connectionMessage == null)
            throw new IllegalArgumentException();
        this.connectionMessage = connectionMessage;
    }

    public String getConnectionMessage() {
        return this.connectionMessage;
    }

    /**
     * Compares every field, including progressMax, which toString leaves out; Dates compare by
     * time and exceptions through their own equals, which for Throwable is identity unless
     * overridden.
     */
    public boolean equals(Object other) {
        if (other == null || !(other instanceof SyncStatus))
            return false;
        SyncStatus ost = (SyncStatus) other;
        if (this.state != ost.state)
            return false;
        if (differs(this.stateMessage, ost.stateMessage))
            return false;
        if (differs(this.stateException, ost.stateException))
            return false;
        if (this.progress != ost.progress)
            return false;
        if (this.progressMax != ost.progressMax)
            return false;
        if (differs(this.progressMessage, ost.progressMessage))
            return false;
        if (!this.lastSyncTime.equals(ost.lastSyncTime))
            return false;
        if (differs(this.connectionMessage, ost.connectionMessage))
            return false;
        return true;
    }

    /**
     * Null-safe inequality: two nulls are equal, one null differs, otherwise equals decides.
     */
    private static boolean differs(Object a, Object b) {
        if (a == null) {
            if (b == null)
                return false;
            return true;
        } else {
            if (b == null)
                return true;
            if (!a.equals(b))
                return true;
        }
        return false;
    }

    /**
     * progressMax is not printed, so two statuses that differ only there print alike.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("State: " + state + ", ");
        sb.append("StateMessage: " + stateMessage + ", ");
        sb.append("StateException: " + stateException + ", ");
        sb.append("Progress: " + progress + ", ");
        sb.append("ProgressMessage: " + progressMessage + ", ");
        sb.append("LastSyncTime: " + lastSyncTime + ", ");
        sb.append("ConnectionMessage: " + connectionMessage);
        return sb.toString();
    }
}
