/*
 * Checked exception that HttpClient throws when a send fails.
 */
package unnamed;

final class SendException extends Exception
{
    SendException(final String s) {
        super(s);
    }
    
    SendException(final String s, final Throwable cause) {
        super(s);
    }
}
