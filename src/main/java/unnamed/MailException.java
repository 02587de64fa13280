/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package unnamed;

public final class MailException extends Exception {

    public MailException(String msg) {
        super(msg);
    }
}
