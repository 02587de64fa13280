// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// Unchecked, as in JSR-75. The in-memory lists put no limit on values, so it is never thrown.
package javax.microedition.pim;

/**
 * Has no message constructor. JSR-75's also takes a detail message.
 */
public class FieldFullException extends RuntimeException {
}
