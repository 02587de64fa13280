/*
 * Holds the credentials editor state and drives the connection check. Setters write into the
 * shared CredentialsSettings. validateAndConnect checks those fields and starts a server info
 * operation. ConnectionCallback later writes connected, retrying or the error back here and clears
 * task. Observers are notified after validation, at start, on completion and when errors are
 * cleared. Subclasses decide what happens on a connection error, on retry and when finished.
 * getErrorMessage turns the stored error into a translated message.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.pki.CertificateException;

/**
 * The view model for the credentials editor.
 * Can be derived from to specialize for a specific account type.
 */
public abstract class CredentialsView extends ObserverList {

	public CredentialsSettings settings = new CredentialsSettings(this);
	public final CredentialsSettings getSettings() {
		return settings;
	}

	/**
	 * Set only by ConnectionCallback when the operation returns a non-null result; nothing shown
	 * here resets it.
	 */
	boolean connected;
	protected boolean retrying;
	boolean hasError;
	Throwable error;
	public RouteRequest successTarget;
	public RouteRequest failureTarget;
	/**
	 * Non-null from the start of a connection attempt until ConnectionCallback clears it.
	 */
	protected AsyncOperation task;

	/** Property var holding validation failure message. */
	ValidationException validationError;
	/** Property var should we show the validation failed message. */
	boolean hasValidationError;
	String title;
	/**
	 * Six flags, so valid indices are 0 to 5 for setFlag and getFlag.
	 */
	final boolean[] flags = new boolean[6];

	/**
	 * Validates the entered credentials and, if they are valid, starts the
	 * connection attempt.
	 */
	public void validateAndConnect() {
		// Blank-field errors are collected into one exception, so the user sees all of them at
		// once.
		try {
			CredentialsSettings settings = this.settings;
			ValidationException ex = new ValidationException("");

			if (StringUtil3.isWhitespaceOnly(settings.email)) {
				ex.addError(Translations.getString(140), Translations.getString(39));
			}

			if (StringUtil3.isWhitespaceOnly(settings.password)) {
				ex.addError(Translations.getString(259), Translations.getString(41));
			}

			if (StringUtil3.isWhitespaceOnly(settings.username)) {
				ex.addError(Translations.getString(268), Translations.getString(43));
			} else {
				
				// a username without a domain part needs the domain field
				if (settings.username.indexOf("@") == -1) {
					// Example: username "jdoe" with a blank domain is an error. "jdoe@corp" needs
					// no domain, because getDomain derives "corp" when domain is null.
					if (StringUtil3.isWhitespaceOnly(settings.domain)) {
						ex.addError(Translations.getString(139), Translations.getString(40));
					}
				}
			}

			if (StringUtil3.isWhitespaceOnly(settings.serverHost)) {
				ex.addError(Translations.getString(261), Translations.getString(42));
			}

			try {
				settings.validateEmail();
			} catch (ValidationException vx) {
				ex.mergeFrom(vx);
				// Email format problems are merged with the blank-field errors and thrown
				// together. The error count check below is reached only when the email is well
				// formed.
				throw ex;
			}

			if (ex.getErrorCount() != 0) {
				throw ex;
			}

			this.clearValidationError();
		} catch (ValidationException vx) {
			// On any validation failure no operation starts, and observers are told so the message
			// can be shown.
			this.setValidationError(vx);
			notifyObservers();
			return;
		}

		// Update model state
		this.error = null;

		// perform the connection attempt...
		RequestContext task = new RequestContext();
		// getDomain falls back to the text after '@' in the username only when domain is null, not
		// when it is empty.
		task.handler = new ServerInfoOperation(this.settings.getEmail(), this.settings.getUsername(), this.settings.getDomain(), this.settings.getPassword(), this.settings.getServerHost(), this.settings.isSecure());
		// The listener is attached before start, so it is in place when the operation completes.
		task.handler.addListener(new ConnectionCallback(this, task));
		task.handler.setUseEventThread(false);
		// 60000 ms, a 60-second limit for the connection attempt.
		task.handler.startWithTimeout(60000L);
		// Kept so cancelTask and getTask can reach the running operation.
		this.task = task.handler;
		notifyObservers();
	}

	protected abstract void onConnectionError();

	/**
	 * @return the message describing the last connection error
	 */
	public final String getErrorMessage() {
		// Types are tested in order and the first match wins. Missing connections and
		// NetworkException share message 25.
		if (this.error instanceof ConnectionNotFoundException) {
			return Translations.getString(25);
		}
		if (this.error instanceof GenericSyncException) {
			return Translations.getString(21);
		}
		if (this.error instanceof SyncCollectionException) {
			return Translations.getString(22);
		}

		if (this.error instanceof CertificateException) {
			CertificateException cx = (CertificateException) this.error;

			// Reason codes are grouped: 3, 6 and 12 share one message. 4, 8 and 14 are also
			// reported to analytics as an untrusted certificate. 7 has its own message, and any
			// other reason gets a generic one.
			switch (cx.getReason()) {
			case 3:
			case 6:
			case 12:
				return Translations.getString(17);
			case 4:
			case 8:
			case 14:
				Hashtable<Object, Object> certProps = new Hashtable<Object , Object>();
				// The domain reported may be derived from the username when no domain is set.
				certProps.put("domain name", settings.getDomain());
				certProps.put("server hostname",settings.serverHost);
				Analytics.report("CredentialsView", "SSL Certificate Untrusted",EventType.certificateUntrusted, certProps);
				return Translations.getString(20);
			case 7:
				return Translations.getString(18);
			default:
				return Translations.getString(19);
			}
		}

		if (this.error instanceof SyncCollectionException) {
			return Translations.getString(24);
		}
		if (this.error instanceof PoolException) {
			return Translations.getString(32);
		}
		if (this.error instanceof NetworkException) {
			return Translations.getString(25);
		}
		// Fallback for any other error, including a null error.
		return Translations.getString(23);
	}

	public final void retryConnection() {
		// Cleared before the subclass hook, so onRetry starts with retrying false.
		this.retrying = false;
		this.onRetry();
	}

	protected abstract void onRetry();

	public abstract void onFinished();

	/**
	 * @param field
	 *            flag index
	 * @param value
	 *            boolean
	 */
	public final void setFlag(int field, boolean value) {
		try {
			// An index outside 0 to 5, such as 6, becomes IllegalArgumentException "field 6
			// undefined"; the same applies in getFlag.
			this.flags[field] = value;
		} catch (ArrayIndexOutOfBoundsException ixx) {
			throw new IllegalArgumentException("field " + field + " undefined");
		}
	}

	/**
	 * @param field
	 *            flag index
	 * @return boolean
	 */
	public final boolean getFlag(int field) {
		try {
			return this.flags[field];
		} catch (ArrayIndexOutOfBoundsException ixx) {
			throw new IllegalArgumentException("field " + field + " undefined");
		}
	}

	/**
	 * These setters write directly into the shared settings object and notify no observers.
	 */
	public final void setEmail(String value) {
		CredentialsSettings mutableCredentials = this.settings;
		mutableCredentials.email = value;
	}

	public final void setUsername(String value) {
		CredentialsSettings mutableCredentials = this.settings;
		mutableCredentials.username = value;
	}

	public final void setDomain(String value) {
		CredentialsSettings mutableCredentials = this.settings;
		mutableCredentials.domain = value;
	}

	public final void setServerHost(String value) {
		CredentialsSettings mutableCredentials = this.settings;
		mutableCredentials.serverHost = value;
	}

	public final void setSecure(boolean value) {
		CredentialsSettings mutableCredentials = this.settings;
		mutableCredentials.secure = value;
	}

	public final void cancelTask() {
		// Does nothing when no attempt has started or the callback has already cleared task.
		if (this.task != null) {
			this.task.cancel();
		}
	}

	public final void setSuccessTarget(RouteRequest value) {
		this.successTarget = value;
	}

	/** @param value Throwable */
	protected final void setError(Throwable value) {
		// network errors are replaced by their cause, if any
		if (value instanceof NetworkException) {
			// Keeping the cause lets getErrorMessage match, for example, a certificate error
			// carried inside a network error.
			NetworkException nx = (NetworkException) value;

			if (nx.getCause() != null) {
				this.error = nx.getCause();
			} else {
				this.error = nx;
			}
		} else {
			this.error = value;
		}

		// Set on every path, including a null value.
		this.hasError = true;
	}

	public final void setFailureTarget(RouteRequest value) {
		this.failureTarget = value;
	}

	/**
	 * Property method setTitle.
	 * 
	 * @param value
	 *            String
	 */
	public final void setTitle(String value) {
		// A null title is stored as "", so title is never null after this call.
		if (value == null) {
			value = "";
		}
		title = value;
	}

	/**
	 * @return AsyncOperation
	 */
	public final AsyncOperation getTask() {
		return this.task;
	}

	/**
	 * Property method setValidationError.
	 * 
	 * @param value
	 *            ValidationException
	 */
	public final void setValidationError(ValidationException value) {
		this.validationError = value;
		// Does not notify; validateAndConnect notifies right after calling this.
		this.hasValidationError = true;
	}

	public final void clearValidationError() {
		this.hasValidationError = false;
		this.validationError = null;
		notifyObservers();
	}

	public final void clearError() {
		this.hasError = false;
		this.error = null;
		notifyObservers();
	}
}
