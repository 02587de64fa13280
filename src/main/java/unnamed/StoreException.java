/*
 * A checked exception holding only its message, and no cause.
 */
package unnamed;

public class StoreException extends Exception {

    public StoreException(String message) {
        super(message);
    }
}
