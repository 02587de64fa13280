package unnamed;

/**
 * Holds a sequence number
 */
final class SequenceCounter {

	/**
	 * Current sequence number.
	 */
	int sequence;

	/**
	 * Create a SequenceCounter with sequence begining at 1
	 */
	public SequenceCounter() {
		// Numbering starts at 1.
		sequence = 1;
	}
}
