package unnamed;

/**
 * Unchecked, so callers need not declare it; thrown when an operation arrives in the wrong state.
 */
public final class IllegalStateCryptoException extends CryptoRuntimeException {
	/**
	 * create an IllegalStateCryptoException without a message.
	 */
	public IllegalStateCryptoException() {
	}

	/**
	 * create an IllegalStateCryptoException with a message.
	 * 
	 * @param message
	 *            the message to be carried with the exception.
	 */
	public IllegalStateCryptoException(String message) {
		super(message);
	}
}
