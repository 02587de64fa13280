package unnamed;

// This Class inherits from RuntimeException and is the general
// exception class that is thrown by session management.
// 

final class SessionException extends RuntimeException {

   
/**
  * Constructor
  *
  * @param s : The error message
 */
SessionException(String s) {
	// Both constructors keep only the message.
	super(s);
}
	
/**
 * Constructor
 *
 * @param s : The error message
 * @param cause : The exception object that caused the session exception (not kept)
 */
SessionException(String s, Throwable cause) {

	// The cause is not passed to super, so getCause returns null and the original stack trace is
	// lost.
	super(s);

 }
}
