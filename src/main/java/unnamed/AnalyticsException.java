/*
 * Checked exception that the analytics calls throw on invalid arguments, a wrong session order or
 * failed storage.
 */
package unnamed;

public final class AnalyticsException extends Exception {	
	
	AnalyticsException(String message) {
		super(message);
	}
	
	AnalyticsException(String message, Throwable vCause) {
		super(message);		
	}
}
