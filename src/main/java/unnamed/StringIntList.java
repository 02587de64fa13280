/*
 * Keeps the strings in a Vector and their ints in a parallel array that grows on demand. A string
 * and its int share an index, so each method keeps both in step.
 */
package unnamed;

import java.util.Vector;

/**
 * A list of strings, each with an int (the text lines of an item with their widths).
 */
public final class StringIntList
{
    private final Vector strings = new Vector();
    private int[] values = new int[4];

    public final void add(String string, int value)
    {
        // Doubles the array when it is full: the fifth add grows it from 4 to 8.
        if (strings.size() == values.length)
        {
            int[] grown = new int[values.length * 2];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[strings.size()] = value;
        strings.addElement(string);
    }

    public final void set(int index, String string, int value)
    {
        strings.setElementAt(string, index);
        values[index] = value;
    }

    public final void removeAt(int index)
    {
        strings.removeElementAt(index);
        // Runs after the Vector removal, so size() is already the new size: removing index 0 of 3
        // copies values 1..2 to 0..1.
        System.arraycopy(values, index + 1, values, index, strings.size() - index);
    }

    public final void clear()
    {
        // Old ints stay in the array, but they lie past size() and later adds overwrite them.
        strings.removeAllElements();
    }

    public final int size()
    {
        return strings.size();
    }

    public final Object[] toArray()
    {
        Object[] array = new Object[strings.size()];
        strings.copyInto(array);
        return array;
    }

    public final String getLine(int index)
    {
        return (String) strings.elementAt(index);
    }

    public final int getInt(int index)
    {
        return values[index];
    }

    public final int getMaxValue()
    {
        int max = 0;
        for (int i = 0; i < strings.size(); i++)
            if (values[i] > max)
                max = values[i];
        return max;
    }
}
