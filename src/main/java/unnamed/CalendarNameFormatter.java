/*
 * Turns a Calendar's current day of week or month into a display name from Translations, with one
 * fixed string id per value. A value that matches no Calendar constant raises
 * IllegalArgumentException instead of returning null.
 */
package unnamed;

import java.util.Calendar;

public final class CalendarNameFormatter implements Formatter
{
   public final String getDayName(final Calendar cal)
   {
      // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so a standard Calendar always lands on
      // one of the seven cases.
      final int day = cal.get(Calendar.DAY_OF_WEEK);
      switch (day)
      {
         case Calendar.SUNDAY:
            return Translations.getString(782);
         case Calendar.MONDAY:
            return Translations.getString(780);
         case Calendar.TUESDAY:
            return Translations.getString(784);
         case Calendar.WEDNESDAY:
            return Translations.getString(785);
         case Calendar.THURSDAY:
            return Translations.getString(783);
         case Calendar.FRIDAY:
            return Translations.getString(779);
         case Calendar.SATURDAY:
            return Translations.getString(781);
         // Only a day value outside 1..7 gets here, and the value is included in the message.
         default:
            throw new IllegalArgumentException(
               "date has invalid day of week: " + day);
      }
   }

   public final String getMonthName(final Calendar cal)
   {
      // MONTH is zero-based: a calendar set to March yields 2 and picks the MARCH case, and
      // December yields 11.
      final int mon = cal.get(Calendar.MONTH);
      switch (mon)
      {
         case Calendar.JANUARY:
            return Translations.getString(589);
         case Calendar.FEBRUARY:
            return Translations.getString(588);
         case Calendar.MARCH:
            return Translations.getString(592);
         case Calendar.APRIL:
            return Translations.getString(585);
         case Calendar.MAY:
            return Translations.getString(593);
         case Calendar.JUNE:
            return Translations.getString(591);
         case Calendar.JULY:
            return Translations.getString(590);
         case Calendar.AUGUST:
            return Translations.getString(586);
         case Calendar.SEPTEMBER:
            return Translations.getString(596);
         case Calendar.OCTOBER:
            return Translations.getString(595);
         case Calendar.NOVEMBER:
            return Translations.getString(594);
         case Calendar.DECEMBER:
            return Translations.getString(587);
         // Any month without a case ends here, such as Calendar.UNDECIMBER (12), which some lunar
         // calendars use.
         default:
            throw new IllegalArgumentException(
               "date has invalid month: " + mon);
      }
   }
}
