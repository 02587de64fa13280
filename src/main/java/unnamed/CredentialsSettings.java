package unnamed;

/**
 * Mutable public state for the credentials editor
 */
public final class CredentialsSettings  {

	
	
	/**
	 * The owner argument is not kept.
	 */
	public CredentialsSettings(CredentialsView model) {
	}

	public String email;
	String domain;
	public String username;
	public String password;
	public String serverHost;
	public boolean secure = true;

	
	
	/** @return String */
	public final String getEmail() {
		return this.email;
	}

	/** @return String */
	public final String getPassword() {
		return this.password;
	}

	/** @return the domain, or the part of the username after '@' when none is set */
	public final String getDomain() {
		// An explicit domain wins; otherwise "bob@corp" gives "corp", while "bob@" or "bob" gives
		// null.
		if ((this.domain == null) && (this.username != null)) {
			return (this.username.indexOf("@") != -1) &&
				(this.username.indexOf("@") != (this.username
					.length() - 1)) ? this.username.substring(this
						.username.indexOf("@") + 1) : null;
		} else {
			return this.domain;
		}
	}

	/** @return String */
	public final String getUsername() {
		return this.username;
	}

	/** @return String */
	public final String getServerHost() {
		return this.serverHost;
	}

	/** @return boolean */
	public final boolean isSecure() {
		return this.secure;
	}

	/**
	 * Fills in the server host from a URL when no host is set yet; secure
	 * schemes turn on the secure flag.
	 * 
	 * @param value
	 *            String
	 */
	public final void setServerHostFromUrl(String value) {
		// An existing host is kept; only a blank host is filled from the URL.
		if (StringUtil3.isBlank(this.serverHost)) {
			try {
				Url url = Url.parse(value);

				this.serverHost = url.host;
				// Any other scheme turns secure off, even though it is on by default.
				this.secure = ("https".equals(url.scheme) || "ssl".equals(
					url.scheme) || "tls"
					.equals(url.scheme));
			} catch (Exception x) {
				// If the value does not parse, the raw value is stored as the host.
				this.serverHost = value;
			}
		}
	}

	/**
	 * Checks that the e-mail address holds exactly one '@' with text on both sides.
	 */
	public final void validateEmail() throws ValidationException {
		ValidationException ex = new ValidationException("");
		String problem = null;
		// Precondition: email must not be null.
		int c = this.email.indexOf('@');

		if (c == -1) {
			problem = Translations.getString(35);
		} else {
			if (this.email.indexOf('@', c + 1) != -1) {
				problem = Translations.getString(51);
			} else {
				if (c == 0) {
					problem = Translations.getString(33);
				} else {
					if (c == (this.email.length() - 1)) {
						problem = Translations.getString(34);
					}
				}
			}
		}

		if (problem != null) {
			// Only the first problem found is reported, e.g. "a@b@" reports the two-'@' problem,
			// not the trailing '@'.
			ex.addWarning(Translations.getString(140), problem);
			throw ex;
		}
	}
}
