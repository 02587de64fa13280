package unnamed;

import java.util.Date;

/**
 * The header row of a group in a GroupedList: shows the group's key, a day as a date in the
 * pattern set for all headers.
 */
public final class ObjectField extends TextItem
{
    /**
     * Shared by every header. Set it before headers get their values, since setValue reads it each
     * time.
     */
    private static String datePattern;

    public ObjectField()
    {
        super(null, null);
    }

    public static void setDatePattern(String pattern)
    {
        datePattern = pattern;
    }

    public final void setValue(Object key)
    {
        // Only Date keys go through the pattern; any other key shows String.valueOf, so a null key
        // shows as "null".
        setText(key instanceof Date ? DateFormatter.format((Date) key, datePattern) : String.valueOf(key));
    }
}
