package unnamed;

/**
 * Contains two independently settable key-value pairs and an integer index. Keys and values are truncated to a maximum length.
 * Accessor methods return string arrays of the keys and values. The extras[] array is a parallel data array of extra values.
 */
public final class TwoSlotStringStore {
    /**
     * Slots stay null until set. The getters return these arrays themselves, so writes through
     * them change the store without truncation.
     */
    private String[] keys = new String[2];
    private String[] values = new String[2];
    private String[] extras = new String[2];
    private int index = 0;
    /**
     * One static limit for keys and values in both slots, shared by all instances. A 35-character
     * key keeps its first 30 characters.
     */
    private static int maxLength = 30;

    /**
     * setPrimary Sets values of the primary (first) key-value pair.
     * 
     * @param newkey
     *            The new key, enforced length maximum
     * @param newvalue
     *            The new value, enforced length maximum
     * @param newextra
     *            The new extra value
     */
    public void setPrimary(String newkey, String newvalue, String newextra) {
        keys[0] = truncateKey(newkey);
        values[0] = truncateValue(newvalue);
        // Extras are stored untruncated and may be null. A null key or value throws when it is
        // truncated.
        extras[0] = newextra;
    }

    /**
     * setSecondary Sets values of the secondary (second) key-value pair.
     * 
     * @param newkey
     *            The new key, enforced length maximum
     * @param newvalue
     *            The new value, enforced length maximum
     * @param newextra
     *            The new extra value
     */
    public void setSecondary(String newkey, String newvalue, String newextra) {
        keys[1] = truncateKey(newkey);
        values[1] = truncateValue(newvalue);
        extras[1] = newextra;
    }

    /**
     * Truncates keys if they are longer than the max key length.
     * 
     * @param key
     *            The key to check and truncate as necessary.
     */
    private static String truncateKey(String key) {
        if (key.length() > maxLength) {
            return key.substring(0, maxLength);
        } else {
            return key;
        }
    }

    /**
     * Truncates any values that are longer than the max value length.
     * 
     * @param value
     *            The value to check/truncate as necessary.
     */
    private static String truncateValue(String value) {
        if (value.length() > maxLength) {
            return value.substring(0, maxLength);
        } else {
            return value;
        }
    }

    /**
     * setIndex Simple setter for the integer index value.
     * 
     * @param newindex
     *            The new index to set
     */
    public void setIndex(int newindex) {
        // Not range-checked and not tied to either slot.
        index = newindex;
    }

    /**
     * getKeys Returns the entire string array of keys. Primary is in slot 0 and secondary in slot 1.
     * 
     * @return The entire string array of keys
     */
    public String[] getKeys() {
        return keys;
    }

    /**
     * getValues Returns the entire string array of values. Corresponding values match corresponding keys by the slot index as above.
     * 
     * @return The entire string array of values
     */
    public String[] getValues() {
        return values;
    }

    /**
     * getExtras Returns the entire string array of extra values. Corresponding values match corresponding keys by the slot index as above.
     * 
     * @return The entire string array of extras.
     */
    public String[] getExtras() {
        return extras;
    }

    /**
     * getIndex Returns the current integer index.
     * 
     * @return Returns the current integer index.
     */
    public int getIndex() {
        return index;
    }

}
