// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

final class InMemoryContactList extends InMemoryList implements ContactList {
    private static final int[] FIELDS = {
        Contact.ADDR, Contact.BIRTHDAY, Contact.CLASS, Contact.EMAIL, Contact.FORMATTED_ADDR,
        Contact.FORMATTED_NAME, Contact.NAME, Contact.NICKNAME, Contact.NOTE, Contact.ORG,
        Contact.PHOTO, Contact.PHOTO_URL, Contact.PUBLIC_KEY, Contact.PUBLIC_KEY_STRING,
        Contact.REVISION, Contact.TEL, Contact.TITLE, Contact.UID, Contact.URL };
    private static final int[] TYPES = {
        PIMItem.STRING_ARRAY, PIMItem.DATE, PIMItem.INT, PIMItem.STRING, PIMItem.STRING,
        PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING,
        PIMItem.BINARY, PIMItem.STRING, PIMItem.BINARY, PIMItem.STRING,
        PIMItem.DATE, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING };
    // The JSR-75 contact attributes ASST (1) to WORK (512), plus two device-specific TEL
    // attributes the project probes for.
    private static final int STANDARD_ATTRIBUTES = 1023;
    private static final int EXTENDED_TEL_ATTRIBUTES = 16777216 | 33554432;

    InMemoryContactList(InMemoryPIM.Store store) { super(store, FIELDS, TYPES, Contact.UID); }

    InMemoryItem newItem() { return new InMemoryContact(this); }

    int supportedAttributes(int field) {
        switch (field) {
            case Contact.TEL:
                return STANDARD_ATTRIBUTES | EXTENDED_TEL_ATTRIBUTES;
            case Contact.ADDR:
            case Contact.EMAIL:
                return STANDARD_ATTRIBUTES;
            default:
                return 0;
        }
    }

    public int stringArraySize(int field) {
        if (field == Contact.NAME) {
            return 5;
        }
        if (field == Contact.ADDR) {
            return 7;
        }
        return super.stringArraySize(field);
    }

    public Contact createContact() { return new InMemoryContact(this); }
    public void removeContact(Contact contact) throws PIMException { remove(contact); }
}
