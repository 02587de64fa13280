// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
    void removeContact(Contact contact) throws PIMException;
}
