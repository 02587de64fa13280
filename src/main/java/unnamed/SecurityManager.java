package unnamed;

import com.melreno.airsync.security.SecurityConfig;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Handles security settings, password management, and auto-wipe functionality.
 *
 */
public final class SecurityManager {

	/** Instance variable to be used to access the settings */
	private static SecurityManager instance = null;

	static {
		/** Create the instance */
		instance = new SecurityManager();

		/** Retrieve the commons parameters */
		loadConfig();

		/** Set the encrypted state config value on ByteCipher */
		ByteCipher.setEnabled(instance.config.encrypted);
	}

	/** Configuration information */
	private SecurityConfig config = null;

	/**
	 * Any read failure leaves config null and falls back to defaults below, so config is never
	 * null after this. It must run after instance is created in the static block.
	 */
	private static void loadConfig() {
		NamedObjectStore store = null;
		try {
			store = new NamedObjectStore("SecurityConfig", true);

			// if what was above created the database then we have no config
			if(store.recordStore.getNumRecords() > 0) {
				// Opening with true may create an empty store, so config is only read when a
				// record exists.
				instance.config = (SecurityConfig)store.getObject("config");
			}
		} catch(IllegalArgumentException e) {
			// ignored
		} catch(CipherException e) {
			Log.error("SecurityManager::loadConfig decryption error: " + e.getMessage());
		} catch (Exception e) {
			Log.errorWithCause("SecurityConfig::loadConfig", e);
		} finally {
			if(store!=null) {
				store.close();
			}
		}
		if(instance.config==null) {
			instance.config = new SecurityConfig();
		}
	}

	private SecurityManager() {
	}

	/**
	 *
	 * @return the single instance
	 */
	public static SecurityManager getInstance() {
		return instance;
	}

	/**
	 * The first save inserts the record and later saves overwrite it. Errors are logged and not
	 * rethrown, so callers cannot tell that a save failed.
	 */
	private void saveConfig() {
		NamedObjectStore store = null;
		try {
			store = new NamedObjectStore("SecurityConfig", true);
			// if what was above created the database then we have no config
			if(store.recordStore.getNumRecords() > 0) {
				store.setObject("config",config);
			} else {
				store.putObject(config,"config");
			}
		} catch (RecordStoreFullException e){
			Log.errorWithCause("SecurityManager::saveConfig", e);
		} catch(IllegalArgumentException e) {
			Log.errorWithCause("SecurityManager::saveConfig", e);
		} catch (RecordStoreException e) {
			Log.errorWithCause("SecurityManager::saveConfig", e);
		} catch (SerializationException e) {
			Log.errorWithCause("SecurityManager::saveConfig", e);
		} catch (CryptoException e) {
			Log.errorWithCause("SecurityManager::saveConfig encryption error:", e);
		} finally {
			if(store!=null) {
				store.close();
			}
		}
	}

	/**
	 * Checks to see if the timeout has been exceeded
	 * @param timeoutMillis the elapsed time to compare against the timeout setting
	 * @throws ErrorCodesException if the timeout has been exceeded
	 */
	public final synchronized void checkTimeout(long timeoutMillis) throws ErrorCodesException {
		// A wipeTimestamp of 0 turns this check off.
		if(config.wipeTimestamp == 0) {
			return;
		}

		// Throws code 4 once the given value exceeds the configured wipeTimestamp, both in
		// milliseconds.
		if(config.wipeTimestamp < timeoutMillis) { // has timeout has occurred
			throw new ErrorCodesException(Translations.getString(96), 4);
		} 
	}
	
	/**
	 * Returns the elapsed time tracked by DeviceInfo.
	 */
	public final synchronized long getLockoutState() {		
		return DeviceInfo.getElapsedTime();
	}

	/**
	 * Resets the lockout timer.
	 */
	private synchronized void resetLockout() {
		DeviceInfo.resetTimer();
	}

	/**
	 * Returns a new Deadline object bound to this manager.
	 * @param currentLockoutState the lockout state value
	 * @param timeoutLimit the timeout limit
	 */
	public final Deadline newSession(long currentLockoutState, long timeoutLimit) {
		return new Deadline(this,currentLockoutState,timeoutLimit);
	}

	/**
	 * Applies the given policy to the settings. Throws an ErrorCodesException listing
	 * the settings that could not be applied.
	 * @param policy The ListState object that should be used to modify the settings.
	 */
	public final synchronized void updatePolicy(ListState policy) throws ErrorCodesException {
		// Every entry is applied even when it gets a code. The config is saved before the codes
		// are thrown, so all changes persist. Codes are only thrown when PimGuard reports PIM
		// available.
		if(policy==null) throw new NullPointerException("policy argument null in SecurityManager::updatePolicy");

		Vector unsupported = new Vector();

		for (Enumeration e = policy.items.elements(); e.hasMoreElements(); ) {
			ListEntry entry = (ListEntry)e.nextElement();
			switch(entry.index) {
				case 1:
					BooleanListEntry boolItem = (BooleanListEntry)entry;
					if (boolItem.enabled) {
						config.locked = true;
					} else {
						config.locked = false;
					}

					// The locked flag stays set even when code 0 is recorded.
					if (config.locked && !config.wipeEnabled) {
						unsupported.addElement(new Integer(0));
					}
					break;
				case 2:
					boolItem = (BooleanListEntry)entry;
					if (boolItem.enabled) {
						config.requirePassword = true;
					} else {
						config.requirePassword = false;
					}

					// allowSimple is set by setPassword and updatePassword from the current
					// password's complexity.
					if (config.requirePassword && !config.allowSimple) {
						unsupported.addElement(new Integer(9));
					}
					break;
				case 3:
					IntListEntry intItem = (IntListEntry)entry;
					if (intItem.count > 0) {
						// maxAttempts is the minimum length checked in validateNewPassword; a
						// count of 0 or less becomes 1.
						config.maxAttempts = intItem.count;
					} else {
						config.maxAttempts = 1;
					}
					break;
				case 4:
					intItem = (IntListEntry)entry;
					if (intItem.count > 0 && intItem.count < 9999) {
						// Seconds to milliseconds: 300 gives 300000. Counts outside 1..9998 clear
						// the limit.
						config.resetTimestamp = ((long)intItem.count)*1000;
					} else {
						config.resetTimestamp = 0;
					}
					if (config.resetTimestamp != 0) {
						// wipeTimestamp is lowered to the new maximum and never raised: 600000
						// with a maximum of 300000 becomes 300000.
						if (config.wipeTimestamp == 0) {
							config.wipeTimestamp = config.resetTimestamp;
						} else {
							config.wipeTimestamp = Math.min(config.wipeTimestamp,
															config.resetTimestamp);
						}
					}
					break;
				case 5:
					intItem = (IntListEntry)entry;
					if (intItem.count > 0) {
						config.passwordAge = intItem.count;
					} else {
						config.passwordAge = 0;
					}
					if (config.passwordAge != 0 &&
						config.idleTimeout >= config.passwordAge) {
						unsupported.addElement(new Integer(1));
					}
					break;
				case 6:
					intItem = (IntListEntry)entry;
					if (intItem.count > 0) {
						long days = intItem.count;
						// Computed in long: 30 days is 2592000000 ms, which would overflow an int.
						config.lockTimeout = days * 24 * 60 * 60 * 1000;
						// Checked against the new lockTimeout, so code 5 means the password is
						// already past the new limit.
						if (isAutoLockExpired()) {
							unsupported.addElement(new Integer(5));
						}
					} else {
						config.lockTimeout = 0;
					}
					break;
				case 7:
					intItem = (IntListEntry)entry;
					if (intItem.count > 0) {
						config.failedAttempts = intItem.count;
					} else {
						config.failedAttempts = 0;
					}

					// The oldest hashes are at index 0. With 5 stored and a count of 3, the two
					// oldest are dropped; at least one is always kept.
					int maxHistory = config.failedAttempts == 0 ? 1 : config.failedAttempts;
					while (config.history.size() > maxHistory) {
						config.history.removeElementAt(0);
					}
					break;
				case 8:
					boolItem = (BooleanListEntry)entry;

					// ByteCipher itself is not switched here. Code 11 is recorded when turning
					// encryption off while it is on, and code 10 for the reverse.
					config.encrypted = boolItem.enabled;
					if(config.encrypted != ByteCipher.isEnabled()) {
						// See if it was set to encrypted
						if(ByteCipher.isEnabled()) {
							unsupported.addElement(new Integer(11));
						} else {
							unsupported.addElement(new Integer(10));
						}
					}
					break;
				default:
					break;
			}
		}
		saveConfig();

		if (PimGuard.isPimAvailable() && unsupported.size() > 0) {
			int[] codes = new int[unsupported.size()];
			int i = 0;
			for (Enumeration e = unsupported.elements(); e.hasMoreElements(); ) {
				codes[i++] = ((Integer)e.nextElement()).intValue();
			}
			throw new ErrorCodesException(Translations.getString(95), codes);
		}
	}

	/**
	 * Computes the hash of the salt from config followed by the password.
	 * @param password The password to be added to the hash.
	 * @return A byte array containing the hash result.
	 */
	private byte[] hashPassword(String password) {
		StringBuffer buffer = new StringBuffer();
		// The salt is prepended, and getBytes uses the platform default encoding, so the same
		// password can hash differently under another encoding.
		buffer.append(config.salt);
		buffer.append(password);

		WordDigest digest = new WordDigest();

		byte[] passBytes = buffer.toString().getBytes();
		digest.update(passBytes, 0, passBytes.length);

		byte[] hashed = new byte[16];
		digest.doFinal(hashed,0);

		return hashed;
	}

	public final boolean isPasswordRequired() {
		return config.locked;
	}

	/** Checks to see if normal autolock/wipe is active */
	public final boolean isAutoLockEnabled() {
		return config.wipeEnabled;
    }

	/** Retrieve the last set autolock number of minutes, this should only
	 * ever be used for display */
    public final int getAutoLockMinutes() {
		// Milliseconds to whole minutes, truncated: 90000 gives 1.
		return (int)(config.wipeTimestamp/60/1000);
	}

	/** Retrieve the last set of max autolock minutes. This should only be used for display */
	public final int getMaxAutoLockMinutes() {
		return (int)(config.resetTimestamp/60/1000);
	}

	/**
	 * Get the maximum allowed consecutive failed passwords before wipe
	 * @return The number of failed passwords
	 */
	public final int getMaxFailedAttempts() {
		// Returns passwordAge, the limit validatePassword compares the idleTimeout counter
		// against.
		return config.passwordAge;
	}

	/**
	 * Get the number of stored password hashes
	 * @return The number of previous passwords remembered
	 */
	public final int getPasswordHistoryCount() {
		return config.history.size();
	}

	/**
	 * Get the minimum password length
	 * @return The minimum password length
	 */
	public final int getMinPasswordLength() {
		// Returns maxAttempts, the length validateNewPassword requires.
		return config.maxAttempts;
	}

	/**
	 * Returns the number of consecutive failed password attempts
	 * @return The number of consecutive failed password attempts
	 */
	public final int getFailedAttempts() {
		// Returns idleTimeout, raised on each counted failed attempt and reset to 0 on success.
		return config.idleTimeout;
	}

	/**
	 * Returns whether the auto lock is expired or not
	 * @return boolean
	 */
	public final boolean isAutoLockExpired() {
		if(!isAutoLockEnabled()) {
			return false;
		}
		long remaining = getPasswordTimeRemaining();
		// Only a remaining time of exactly 0 counts as expired; -1 (no limit) does not.
		if(remaining == 0) return true;
		return false;
	}

	/**
	 * Checks to see if the password is going to expire soon.
	 * @param now unused
	 * @return If expires in less than a week, return true else false
	 */
	public final boolean isPasswordExpiringSoon(long now) {
		boolean ret = false;
		long remaining = getPasswordTimeRemaining();
		// An already expired password (0 remaining) also counts as expiring soon.
		if(remaining != -1) {
			if(remaining < (1000L * 60 * 60 * 24 * 7)) {	//if we need to notify
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Determines if today's expiration policy check on the password needs to be done
	 * by looking at timestamps. Always returns true if the daily check has never been run.
	 * @return boolean
	 */
	public final boolean isDailyCheckDue() {
		long now = System.currentTimeMillis();
		// Go ahead and run the daily check if the last time we checked was > 24 hours ago.
		if( (now - config.expiryTime) >= 1000l*60*60*24) {
			return true;
		}
		return false;
	}

	/**
	 * Get the amount of time remaining before expiration.
	 * @return The number of milliseconds before expiration, or -1 if there is no limit.
	 */
	public final long getPasswordTimeRemaining() {
		if(config.lockTimeout == 0) {
			return -1;
		}
		// Clamped at 0 once past: lastAccessTime 1000, lockTimeout 5000 and now 7000 give 0.
		return Math.max(0L,(config.lastAccessTime+config.lockTimeout)-System.currentTimeMillis());
	}

	/**
	 * Records this as the expiry date check
	 */
	public final void recordDailyCheck() {
		config.expiryTime = System.currentTimeMillis();
		saveConfig();
	}

	/**
	 * Checks a password and then updates the failed attempts
	 * appropriatly if required
	 * @param password An already extracted password
	 * @param save Whether the attempt should be counted and saved
	 * @return True if the password is correct else false.
	 * @exception ErrorCodesException
	 */
	public final synchronized boolean validatePassword(String password, boolean save) throws ErrorCodesException {
		if(password==null) throw new NullPointerException("password is null in SecurityManager::validatePassword");
		// Without a stored hash there is nothing to compare against, so code 0 is thrown.
		if(config.history.size()==0) throw new ErrorCodesException(Translations.getString(97), 0);
		byte[] passHash = hashPassword(password);
		// Compare to the newest item in the history
		boolean matched = PimListStore.equalBytes(passHash, (byte[])config.history.lastElement());
		// True when the password did not match. A failed attempt is counted and saved before code
		// 1 can be thrown.
		if(!matched!=false && save) {
			config.idleTimeout = config.idleTimeout+1;
			saveConfig();
			if(PimGuard.isPimAvailable()) {
				if(config.passwordAge != 0 && config.idleTimeout >= config.passwordAge) {
					throw new ErrorCodesException(Translations.getString(103), 1);
				}
			}
		} else if(save) {
			config.idleTimeout = 0;
			// A counted success resets both the failure counter and the DeviceInfo timer.
			DeviceInfo.resetTimer();
			saveConfig();
		}
		if(matched) {
			Log.debug("Password matches");
		} else {
			Log.debug("Password does not match");
		}
		return matched;
	}

	/**
	 * Returns whether the string contains at least one digit and one letter.
	 * @param candidatePass the password to check
	 */
	private static boolean containsDigitAndLetter(String candidatePass) {

			// Only ASCII digits and letters count; other characters satisfy neither test.
			boolean containsDigit = false;
			String DIGITS = "0123456789";
			char[] digits = new char[DIGITS.length()];
			DIGITS.getChars(0, DIGITS.length(), digits, 0);

			for (int i = 0; i < digits.length; i++)
			{
					if(candidatePass.indexOf(digits[i]) >= 0)
					{
					containsDigit = true;
					break;
					}

			}

			boolean containsLetter = false;
			String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			char[] letters = new char[LETTERS.length()];
			LETTERS.getChars(0, LETTERS.length(), letters, 0);

			for (int i = 0; i < letters.length; i++)
			{
					if(candidatePass.indexOf(letters[i]) >= 0)
					{
					containsLetter = true;
					break;
					}

			}

			if( !containsDigit || !containsLetter )
			{
					return false;
			} else
			{
					return true;
			}
	}

	/**
	 * Checks a new password and returns the hashed form
	 *
	 * @param password the candidate password
	 * @exception ErrorCodesException with the reason why the password is not acceptable
	 * @return The hashed password.
	 */
	public final synchronized byte[] validateNewPassword(String password) throws ErrorCodesException {
		if(password==null) throw new NullPointerException("password is null in SecurityManager::validatePasswordCandidate");
		byte[] passHash = hashPassword(password);
		// Checks whether the password is at least long as min required
		if(password.length() < config.maxAttempts) {
				throw new ErrorCodesException(Translations.getString(102), 3);
		}
		// Checks if the password must be complex
		if(config.requirePassword && (!containsDigitAndLetter(password)) ) {
				throw new ErrorCodesException(Translations.getString(101), 9);
		}
		if(config.failedAttempts != 0) {
			// Otherwise we should make sure we aren't using a revision
			for (int i=0, n=config.history.size(); i < n; i++ ) {
				byte[] oldHash = (byte[])config.history.elementAt(i);
				// If they have PIM and it equals
				if (PimGuard.isPimAvailable() && PimListStore.equalBytes(passHash, oldHash)) {
					throw new ErrorCodesException(Translations.getString(99), 6);
				}
			}
		}
		Log.debug("New Password set.");
		return passHash;
	}

	/**
	 * Set the password, this should be used when a password does not exist yet
	 * in config
	 * @param password the password to use
	 * @throws ErrorCodesException if the password is not accepted, see
	 * ErrorCodeException for more details
	 */
	public final synchronized void setPassword(String password) throws ErrorCodesException {
		// Appends without trimming the history, unlike updatePassword.
		byte[] passHash = validateNewPassword(password);
		config.history.addElement(passHash);
		// Update the last access time
		config.lastAccessTime = new Date().getTime();
		config.idleTimeout = 0;

		// Feeds the code 9 check in updatePolicy.
		config.allowSimple = containsDigitAndLetter(password);

		saveConfig();
	}

	/**
	 * Update the password, this should be used when changing an already
	 * existing password.
	 * @param oldPassword the password currently being used
	 * @param newPassword the new password.
	 * @throws ErrorCodesException if the password is not accepted, see
	 * ErrorCodeException for more details
	 */
	public final synchronized void updatePassword(String oldPassword, String newPassword) throws ErrorCodesException {
		if(oldPassword==null) throw new NullPointerException("Old password is null in SecurityManager::updatePassword");
		// save is false so a wrong old password does not raise the failure counter; code 7 is
		// thrown instead.
		if(!validatePassword(oldPassword, false)) {
			throw new ErrorCodesException(Translations.getString(100), 7);
		}

		byte[] passHash = validateNewPassword(newPassword);

		int maxHistory = config.failedAttempts == 0 ? 1 : config.failedAttempts;
		// Uses >= to leave room for the new hash. With maxHistory 1, only the new hash remains.
		while(config.history.size() >= maxHistory) {
			config.history.removeElementAt(0);
		}
		config.history.addElement(passHash);

		// Update the last access time
		config.lastAccessTime = new Date().getTime();
		config.idleTimeout = 0;

		config.allowSimple = containsDigitAndLetter(newPassword);

		saveConfig();
	}

	/**
	 * Sets the autolock value.
	 * @param enable auto lock enabled or not
	 * @param minutes if enable is true, then the number of minutes it is to be set to
	 * @throws ErrorCodesException whatever the reason
	 */
	public final synchronized void setAutoLock(boolean enable, int minutes) throws ErrorCodesException {
		Vector unsupported = new Vector();

		// Adjust the settings
		if ( PimGuard.isPimAvailable() ) {
			// With PIM, turning auto-lock off while locked records code 0 and leaves wipeEnabled
			// unchanged.
			if(config.locked && !enable) {
				unsupported.addElement(new Integer(0));
			} else {
				config.wipeEnabled = enable;
			}
		} else	{
			config.wipeEnabled = enable;
		}


		// Now check the new timeout wipe period
		long timeout = 0;	// What is the actual timeout value
		// Do we still have wipe enabled
		if(enable) {
			// Minutes to milliseconds in long: 15 gives 900000.
			timeout = ((long)minutes)*60*1000;
		}
		// If they have the PIM check the timeout against the policy maximum,
		// otherwise just update the value
		if ( PimGuard.isPimAvailable() ) {
			// Now check the actual timeout thing
			if(config.resetTimestamp != 0 && config.locked) {
				// The policy maximum only applies while locked with resetTimestamp set. A timeout
				// of 0 or above the maximum records code 8 and leaves wipeTimestamp unchanged.
				if(timeout == 0) {
					unsupported.addElement(new Integer(8));
				} else if(timeout > config.resetTimestamp) {
					unsupported.addElement(new Integer(8));
				} else {
					config.wipeTimestamp = timeout;
				}
			} else {
				config.wipeTimestamp = timeout;
			}
		} else {
			config.wipeTimestamp = timeout;
		}


		// Reset the lockout state
		resetLockout();

		// Throwing here skips saveConfig below, so changes made above stay in memory only.
		if(PimGuard.isPimAvailable() && unsupported.size() > 0) {
			int[] codes = new int[unsupported.size()];
			int i = 0;
			for(Enumeration e = unsupported.elements(); e.hasMoreElements(); ) {
				codes[i++] = ((Integer)e.nextElement()).intValue();
			}
			throw new ErrorCodesException(Translations.getString(98), codes);
		} else if(!enable) {
			// Otherwise we should reset the timings to disable autolock
			config.lastAccessTime = 0;
			// Disabling also clears every stored hash, so validatePassword then throws code 0
			// until a password is set.
			config.idleTimeout = 0;
			config.expiryTime = 0;
			// Otherwise we should clear everything out
			config.history.removeAllElements();
		}
		saveConfig();
	}

	/**
	 * Determines whether complex passwords (alphanumeric) are required.
	 * @return whether complex passwords are required.
	 */
	public final boolean isComplexityRequired() {
		return config.requirePassword;
	}
}
