/*
 * A checked exception holding only its message, and no cause.
 */
package unnamed;

public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }
}
