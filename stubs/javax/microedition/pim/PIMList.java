// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Lacks some JSR-75 PIMList methods, such as getCategories and itemsByCategory.
 */
public interface PIMList {
    String getName();
    void close() throws PIMException;
    Enumeration items() throws PIMException;
    Enumeration items(PIMItem matchingItem) throws PIMException;
    Enumeration items(String matchingValue) throws PIMException;
    boolean isCategory(String category) throws PIMException;
    void addCategory(String category) throws PIMException;
    boolean isSupportedField(int field);
    int[] getSupportedFields();
    boolean isSupportedAttribute(int field, int attribute);
    int getFieldDataType(int field);
    int stringArraySize(int stringArrayField);
}
