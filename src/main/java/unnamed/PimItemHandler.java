/*
 * Base for sync items backed by PIM entries. Subclasses must add and update items in a PIMList,
 * and may override the empty state persistence, sync-support and added-item hooks. toMidnight maps
 * a date to a midnight instant in GMT.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public abstract class PimItemHandler extends SyncItem {
    public abstract void updateItem(PIMList list, PIMItem item);

    public abstract void addItem(PIMList list, PIMItem item);

    public boolean supportsSync() {
        return false;
    }

    public void writeState(DataOutputStream output) {
    }

    public void readState(DataInputStream input) throws IOException {
    }

    public void onItemAdded(PIMList list, PIMItem item) {
    }

    /**
     * A non-null zone is tried first, then the default zone, each only when the date falls exactly
     * on its local midnight. Example: for a zone two hours ahead of GMT, local midnight is 22:00
     * GMT the day before, and adding the 7,200,000 ms offset gives 00:00 GMT.
     */
    public static Date toMidnight(TimeZone timeZone, Date date) {
        Date resultDate;
        Calendar cal;
        if (timeZone != null) {
            cal = Calendar.getInstance(timeZone);
            cal.setTime(date);
            if (cal.get(Calendar.HOUR_OF_DAY) == 0 &&
                    cal.get(Calendar.MINUTE) == 0 &&
                    cal.get(Calendar.SECOND) == 0) {
                int offset = timeZone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.MILLISECOND));
                return new Date(date.getTime() + offset);
            }
        }

        timeZone = TimeZone.getDefault();
        cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 &&
                cal.get(Calendar.MINUTE) == 0 &&
                cal.get(Calendar.SECOND) == 0) {
            int offset = timeZone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.MILLISECOND));
            return new Date(date.getTime() + offset);
        } else {
            // Otherwise the date is rounded in GMT to the nearest midnight. 13:30 GMT moves a day
            // ahead and truncates to the next midnight; 11:59 truncates to the same day's
            // midnight.
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(date);
            if (cal.get(Calendar.HOUR_OF_DAY) >= 12) {
                cal.setTime(new Date(date.getTime() + 86400000L));
            }

            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            resultDate = cal.getTime();
        }
        return resultDate;
    }
}
