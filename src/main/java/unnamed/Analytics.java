/*
 * Static front end for session-based usage analytics: callers open a session, log events against
 * it and close it, while MessageQueue persists the events and DataSender threads upload them.
 * startSession, stopSession and logEventWithParams each consult Settings.isLoggingEnabled, and
 * startSession also applies a pending opt-in/opt-out choice and a frequency cap that can mark the
 * new session as not logged. The static flags networkEnabled, dataPending and configured, together
 * with lock, are shared with DataSender, which reads them to decide whether an upload runs.
 * startSession must come first: while logging is on, logEventWithParams and stopSession throw when
 * no session is open.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Analytics {
	
	/**
	 * Endpoint that fetchConfiguration requests to download the client configuration.
	 */
	private static String analyticsUrl = "https://iaa.ccs.nokia.com/nac/analyticsEnabler?";
	/**
	 * Set only by enableNetwork; DataSender uploads nothing until it is true.
	 */
	static boolean networkEnabled = false;
	/**
	 * Set by startSession and by stopSession on a normal close, and cleared by DataSender when it
	 * begins sending, so it forces one upload even below the minimum bundle size.
	 */
	static boolean dataPending = false;
	/**
	 * Set true once startSession has saved the app info; DataSender then overwrites it with the
	 * result of updateConfiguration.
	 */
	static boolean configured = false;
	static MessageQueue eventStore = MessageQueue.getInstance();
	/**
	 * Held by DataSender for the whole upload, so the threads that startSending creates run their
	 * uploads one at a time.
	 */
	static Object lock = new Object();
	/**
	 * Null while no session is open; a non-null value makes a second startSession throw.
	 */
	private static SessionRecord currentSession = null;
	/** Version of the app, from MIDlet-Version. */
	static String versionName;

	/**
	 * Steps run in a fixed order: validate the arguments, create the record stores if they are
	 * missing, save the app info, set configured, reject an already open session, mark any
	 * leftover ongoing session as unfinished, then build and store the new session. Because
	 * configured is set and the app info is saved before the duplicate check, a rejected second
	 * call has still rewritten them.
	 */
	public static void startSession(String screenName, String appKey, String appVersion) throws AnalyticsException {	
		Logger2.logInfo("Starting session. screen: " + screenName);
		Hashtable param = new Hashtable();
		if(isBlank(screenName)) {
			throw new AnalyticsException("Invalid screen name!");
		}
		if(isBlank(appKey)) {
			throw new AnalyticsException("Invalid application key!");
		}
		if(isBlank(appVersion)) {	
			throw new AnalyticsException("Invalid application version!");
		}		
		
		if(!eventStore.storesExist()) {
			Logger2.logInfo("Initializing RMS");
			try {
				SessionCache.initializeStores();
			} catch (SessionException se) {
				Logger2.logError(se.getMessage(), se);
				throw new AnalyticsException("Error initializing recorstores!");
			}
		}
		try {
			Logger2.logInfo("Storing application info");
			Settings.saveAppInfo(appKey, appVersion);			
		} catch (ProtocolException pe) {			
			throw new AnalyticsException("Error saving application info");
		}
		configured = true;
		
		if(currentSession != null) {
			throw new AnalyticsException("Session is already opened!");			
		}		
		try {
			// A stored ongoing session means the previous run never reached stopSession; it gets
			// an unfinished-session event under its own label before currentSession is replaced
			// below.
			currentSession = eventStore.getOngoingSession();
			if (currentSession != null) {				
				Logger2.logInfo("UNFINISHED session detected");
				Event4 ev = new Event4(EventType.TYPE_NINE.getType(), Event4.unfinishedSessionKey, Event4.flagKey, null);
				eventStore.saveEvent(ev, currentSession.label);				
			}
		} catch (SessionException se) {			
			Logger2.logError(se.getMessage(), se);
			throw new AnalyticsException("Error starting session!");
		}
		
		currentSession = new SessionRecord();
		currentSession.appId = appKey;
		currentSession.appVersion = appVersion;
		if(!isBlank(null)) {
			currentSession.locale = null;
		} else {
			currentSession.locale = "null";
		}
		
		// Client identity combines the stored uuid, the platform system property and the operator
		// codes built by getOperatorCodes.
		currentSession.info = new ClientInfo(Settings.getUuid(), 
				System.getProperty("microedition.platform"),					
				getOperatorCodes());		
		try {
			Event4 event;
			NamedEntry namedEntry;
			// With logging off, a pending opt-in/opt-out choice is still recorded: a session
			// holding a start event and the choice event is stored, then the choice and the
			// session markers are cleared. Without a pending choice, nothing is stored.
			if (!Settings.isLoggingEnabled()) {
				namedEntry = Settings.loadOptInOptOut();
				if (namedEntry != null) {
					eventStore.saveSession(currentSession);
					event = new Event4(EventType.TYPE_EIGHT.getType(), 
							Event4.sessionStartKey,
							screenName,					
							param);
					eventStore.saveEvent(event, currentSession.label);
					eventStore.saveEvent(
							new Event4(((Integer) namedEntry.value).intValue(),
									namedEntry.name,
									namedEntry.name, null), currentSession.label);
					Settings.deleteOptInOptOut();
					eventStore.clearCurrentSession();
					eventStore.clearOngoingSession();
				}
			} else {
				// With logging on, the session is stored first, and a pending choice is recorded
				// in place of the start event.
				eventStore.saveSession(currentSession);				
				namedEntry = Settings.loadOptInOptOut();
				if (namedEntry != null) {
					eventStore.saveEvent(
							new Event4(((Integer) namedEntry.value).intValue(),
									namedEntry.name,
									namedEntry.name, param), currentSession.label);
					Settings.deleteOptInOptOut();
				} else {
					event = new Event4(EventType.TYPE_EIGHT.getType(), 
							Event4.sessionStartKey,
							screenName,					
							param);
					eventStore.saveEvent(event, currentSession.label);
					
					int frequencyCap = Settings.getLoggingFrequency();								
					long currentTs = System.currentTimeMillis()/1000L;		
					// The session is logged only when the current Unix second is a multiple of the
					// cap: with a cap of 4, second 1000 logs and second 1001 sets valid to false.
					// A cap of 1 logs every session.
					if (currentTs%frequencyCap != 0) {
						//do not log current session
						currentSession.valid = false;
						Logger2.logInfo("Session events will not be logged");
					} else {
						//log events for current session
						Logger2.logInfo("Session events will be logged");
					}
				}
			}
		} catch (SessionException se) {
			Logger2.logError(se.getMessage(), se);
			throw new AnalyticsException("Error starting session!");
		} catch (ProtocolException pe) {
			Logger2.logError(pe.getMessage(), pe);
			throw new AnalyticsException(pe.getMessage(), pe);
		}		
		// Requests an upload of whatever is stored; the sender still checks the network and
		// configuration flags.
		dataPending = true;
		startSending();
		Logger2.logInfo("Session started:" + appKey);
	}
	
	public static void stopSession(String screenName, CloseReason closeReason) throws AnalyticsException {	
		Logger2.logInfo("Stopping session. screen: " + screenName);
		if(isBlank(screenName)) {
			throw new AnalyticsException("Invalid screen name!");
		}
		
		try {
			// With logging off, the session is dropped locally and nothing is written or sent.
			if(!Settings.isLoggingEnabled()) {
				Logger2.logInfo("Logging is disabled.");
				if(currentSession != null) {
					currentSession = null;
				}				
				return;
			}
		} catch(ProtocolException pe) {				
			Logger2.logError(pe.getMessage(), pe);
			throw new AnalyticsException(pe.getMessage(), pe);
		}
		if(currentSession == null) {
			Logger2.logInfo("No current session available");
			throw new AnalyticsException("No opened session!");
		}
		
		try {
			// The close event is written only while an ongoing session record exists, and it
			// carries the reason's message.
			if(eventStore.getOngoingSession() != null) {
				Event4 ev = new Event4(EventType.TYPE_NINE.getType(), closeReason.getMessage(), screenName, null);
				eventStore.saveEvent(ev, currentSession.label);
				eventStore.clearOngoingSession();
			}				
		} catch (SessionException se) {
			Logger2.logError(se.getMessage(), se);
			throw new AnalyticsException("Error closing session!");
		}		
		currentSession = null;
		// Only a normal close triggers an upload; for any other reason the data waits for the next
		// trigger.
		if(closeReason == CloseReason.SESSION_CLOSE) {			
			dataPending = true;				
			startSending();
		}
		
		Logger2.logInfo("Stopped session. screen: " + screenName + ", reason: " + closeReason.getMessage());		
	}	
	
	public static void logEvent(String screenName, String detail, EventType type) throws AnalyticsException {		
		logEventWithParams(screenName, detail, type, null);
	}
	
	public static void logEventWithParams(String screenName, String detail, EventType type, Hashtable params) throws AnalyticsException {
		Logger2.logInfo("Logging event: " + detail);
		if(isBlank(screenName)) {
			throw new AnalyticsException("Invalid screen name!");
		}
		try {
			// With logging off, a sender thread is still started, but nothing is saved and no
			// exception is thrown.
			if(!Settings.isLoggingEnabled()) {
				Logger2.logInfo("Logging is disabled.");
				startSending();			
				return;
			}
		} catch(ProtocolException pe) {				
			Logger2.logError(pe.getMessage(), pe);
			throw new AnalyticsException(pe.getMessage(), pe);
		}
		if(currentSession == null) {
			Logger2.logInfo("No current session available");
			throw new AnalyticsException("A session should be created before logging events.");
		}	
		// A session that the frequency cap rejected drops its events quietly instead of throwing.
		if (currentSession.valid) {
			try {				
				Event4 event = new Event4(type.getType(), detail, screenName, params);				
				eventStore.saveEvent(event, currentSession.label);
			} catch (SessionException se) {
				Logger2.logError(se.getMessage(), se);
				throw new AnalyticsException("Error saving event!");
			}
			startSending();		
			Logger2.logInfo("Logged event:" + detail + " screen: " + screenName);
		} else {
			Logger2.logInfo("No event logged due to event logging frequency setting");
		}
	}
	
	/**
	 * Logs an event for the app; a failure of the analytics is only written to the debug log.
	 */
	public static void report(String screenName, String detail, EventType type, Hashtable params) {
		try {
			logEventWithParams(screenName, detail, type, params);
		} catch (AnalyticsException e) {
			Log.debugWithCause("Analytics event not logged: " + detail, e);
		}
	}

	public static void setAnonymous(boolean anonymous) throws AnalyticsException {		
		try {			
			Logger2.logInfo("Setting annonymous: " + false);
			Settings.setAnonymous(false);
		} catch(ProtocolException pe) {				
			Logger2.logError(pe.getMessage(), pe);
			throw new AnalyticsException(pe.getMessage(), pe);
		}
	}
	
	/**
	 * Starts a sender right away so that data already stored can go out.
	 */
	public static void enableNetwork() {
		Logger2.logInfo("Network enabled.");
		networkEnabled = true;		
		startSending();
	}		
	
	/**
	 * Each call starts a new thread; DataSender's lock keeps their uploads apart.
	 */
	private static void startSending() {
		Thread deliveryThread = new Thread(new DataSender());
		deliveryThread.start();
	}
	
	/**
	 * The JSON is URL-encoded and sent as an "e=" form field to the
	 * configured server URL.
	 */
	static void sendData(Vector data) throws SerializationException, SendException {
		// data is one batch of matching sessions, as DataSender passes it.
		JsonObject json = JsonEncoder.buildReport(data);
		String decodedMsg = json.toString();
		Logger2.logDebug("Decoded JSON: " + decodedMsg);
		decodedMsg = StringUtil3.urlEncode(decodedMsg);
		decodedMsg = "e=" + decodedMsg;
		Logger2.logDebug("JSON: " + decodedMsg);
		HttpClient.post(Settings.getLastServer(), decodedMsg.getBytes(), true);
	}
	
	/**
	 * Returns an empty vector for an error response, null if any exception occurs, and otherwise
	 * one TypedEntry for each key read from the logging, storage and server groups that are
	 * present.
	 */
	static Vector fetchConfiguration() {
		try {
			Logger2.logInfo("HTTP: Getting CSS Configuration");
			String response = HttpClient.request(analyticsUrl);
			Vector parameters = new Vector();
			JsonObject logging, storage, serverSettings, configError;				
			Logger2.logDebug("HTTP RESPONSE: " + response);
			
			JsonResult result = JsonParser.parse(response);
			
			JsonObject config = (JsonObject) result.value;
			if (config != null) {
				if ((configError = (JsonObject) config.getRaw("error")) != null) {								
					Logger2.logInfo("Received error response: " + 
							configError.getString("code") + ", " + 
							configError.getString("message"));
					return parameters;
				}
				if ((logging = (JsonObject) config.getRaw("logging")) != null) {
					parameters.addElement(new TypedEntry("disableLocation",
							logging.getString("disableLocation"), TypedEntry.TYPE_THIRD));
					parameters.addElement(new TypedEntry("alwaysAnonymous",
							logging.getString("alwaysAnonymous"), TypedEntry.TYPE_THIRD));
					parameters.addElement(new TypedEntry("frequencyCapping",
							logging.getString("frequencyCapping"), TypedEntry.TYPE_THIRD));
					parameters.addElement(new TypedEntry("type",
							logging.getString("type"), TypedEntry.TYPE_THIRD));
				}
				//storage configuration
				if ((storage = (JsonObject) config.getRaw("storage")) != null) {
					parameters.addElement(new TypedEntry("minBundleSize",
							storage.getString("minBundleSize"), TypedEntry.TYPE_THIRD));
					parameters.addElement(new TypedEntry("minSendingInterval",
							storage.getString("minSendingInterval"), TypedEntry.TYPE_THIRD));
					parameters.addElement(new TypedEntry("maxCacheSize",
							storage.getString("maxCacheSize"), TypedEntry.TYPE_THIRD));
				}
				//server configuration
				if ((serverSettings = (JsonObject) config.getRaw("server")) != null) {
					parameters.addElement(new TypedEntry("version", serverSettings.getString("version"), 0));
					parameters.addElement(new TypedEntry("expirationDelta",
							serverSettings.getString("expiration"), TypedEntry.TYPE_FIRST));
					// Records when this configuration was fetched, in milliseconds.
					parameters.addElement(new TypedEntry("date_saved", String.valueOf(System
							.currentTimeMillis()), TypedEntry.TYPE_FIRST));
					// last_server is added only when the response gives a non-blank uri.
					if(!StringUtil4.isBlank(serverSettings.getString("uri"))) {						
						parameters.addElement(new TypedEntry("last_server", serverSettings
								.getString("uri"), TypedEntry.TYPE_SECOND));
					}
				}										
			}
			return parameters;
		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Any exception from saving turns into false, which DataSender stores in configured.
	 */
	static boolean updateConfiguration(Vector parameters) {
		boolean result = true;
		Logger2.logInfo("Updating client configuration");
		try {
			Settings.saveSettings(parameters);
		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			result = false;
		}
		return result;		
	}
	
	/**
	 * @return true if value is null or contains spaces only, false otherwise
	 */
	private static boolean isBlank(String value) {
		if (value == null)
			return true;
		// trim strips every character up to and including the space character, so a value made
		// only of tabs also counts as blank.
		if (value.trim().length() == 0)
			return true;
		return false;
	}	
	
	/**
	 * Collects the default network code plus each SIM code that differs from it, and returns at
	 * most the first two joined by a comma, or the string "null". Default "01", SIM1 "01", SIM2
	 * "05" gives "01,05". Default null with SIM1 "02" and SIM2 "03" gives "02,03". If all three
	 * differ, the second SIM's code is dropped.
	 */
	private static String getOperatorCodes() {
		Vector operatorCode = new Vector();
		String mnc1, mnc2, mnc;
		// Got MNC for default WAN SIM.
		mnc = System.getProperty("com.nokia.mid.mnc");
		if(mnc != null)
			operatorCode.addElement(mnc);
		// Got MNC for SIM 1 in 2 SIM phones.
		mnc1 = System.getProperty("com.nokia.multisim.mnc.sim1");
		if(mnc1 != null && !mnc1.equals(mnc))
			operatorCode.addElement(mnc1);
		// Got MNC for SIM 2 in 2 SIM phones.
		mnc2 = System.getProperty("com.nokia.multisim.mnc.sim2");
		if(mnc2 != null && !mnc2.equals(mnc))
			operatorCode.addElement(mnc2);
		
		return operatorCode.size() > 0 ? 
				(operatorCode.size() == 1 ? (String)operatorCode.elementAt(0): 
					((String)operatorCode.elementAt(0) + "," + 
							(String)operatorCode.elementAt(1))): "null";
	}
}
