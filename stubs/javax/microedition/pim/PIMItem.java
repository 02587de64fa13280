// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

/**
 * Declares only part of JSR-75's PIMItem: unlike the real interface, it has no addBoolean,
 * setBoolean, setInt, setStringArray, getFields, isModified or maxCategories.
 */
public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;
    int ATTR_NONE = 0;

    PIMList getPIMList();
    void commit() throws PIMException;
    int countValues(int field);
    int getAttributes(int field, int index);
    void removeValue(int field, int index);
    String getString(int field, int index);
    void addString(int field, int attributes, String value);
    void setString(int field, int index, int attributes, String value);
    String[] getStringArray(int field, int index);
    void addStringArray(int field, int attributes, String[] value);
    byte[] getBinary(int field, int index);
    void addBinary(int field, int attributes, byte[] value, int offset, int length);
    void setBinary(int field, int index, int attributes, byte[] value, int offset, int length);
    long getDate(int field, int index);
    void addDate(int field, int attributes, long value);
    void setDate(int field, int index, int attributes, long value);
    int getInt(int field, int index);
    void addInt(int field, int attributes, int value);
    boolean getBoolean(int field, int index);
    String[] getCategories();
    void addToCategory(String category) throws PIMException;
    void removeFromCategory(String category);
}
