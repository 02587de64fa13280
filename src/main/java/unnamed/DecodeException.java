/*
 * Checked exception with no fields and only the default constructor, so callers must catch or
 * declare it.
 */
package unnamed;

public final class DecodeException extends Exception {
}
