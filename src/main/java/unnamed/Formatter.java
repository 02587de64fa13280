package unnamed;

import java.util.Calendar;

/**
 * Translated names of calendar days and months.
 */
public interface Formatter
{
   /**
    * Names come from the given calendar's day and month respectively.
    */
   String getDayName(Calendar cal);

   String getMonthName(Calendar cal);
}
