package unnamed;

// Reason why a session has been closed.
// 

public final class CloseReason {

	/**
	 * Only SESSION_CLOSE is reachable; the instance built in the static block is not stored
	 * anywhere.
	 */
	public static final CloseReason SESSION_CLOSE = new CloseReason(0, "sessionClose");

	static {
		new CloseReason(1, "appClose");
	}

	private String message;

	/**
	 * 
	 * Constructor
	 *
	 * @param closeType : The type of the close reason (not stored).
	 * @param message : The close reason message.
	 */
	private CloseReason(int closeType, String message) {
		super();
		this.message = message;
	}

	final String getMessage() {
		return message;
	}
}
