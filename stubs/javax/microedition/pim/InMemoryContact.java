// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

final class InMemoryContact extends InMemoryItem implements Contact {
    InMemoryContact(InMemoryList list) { super(list); }
}
