/*
 * Checked exception for JSON errors; JsonObject.setValue throws it for a null key.
 */
package unnamed;

final class JsonException extends Exception
{
    JsonException(final String s) {
        super(s);
    }
}
