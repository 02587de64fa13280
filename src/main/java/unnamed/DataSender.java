/*
 * Background upload task started by each Analytics.startSending. While it holds Analytics.lock, it
 * checks whether an upload is due and allowed, refreshes the configuration if it has expired, and
 * then sends the stored sessions in batches of mutually matching records, deleting each batch's
 * events and sessions afterwards. Any exception is logged and ends the run.
 */
package unnamed;

import java.util.Vector;

final class DataSender implements Runnable {
	
	public final void run() {
		try {
			synchronized (Analytics.lock) {
				// An upload is due when the stored count reaches the minimum bundle size, an
				// opt-out is pending, or dataPending is set; in every case the network must be
				// enabled and a configuration saved.
				if ((Analytics.eventStore.logout() >= Settings
						.getMinBundleSize()
						|| Settings.getOptOutState() || Analytics.dataPending)
						&& Analytics.networkEnabled && Analytics.configured) {
					boolean sendingPossible = true;
					String batteryLevel;
					// The level is the integer before "%", so "80%" gives 80. A value with no "%"
					// or a leading "%" counts as unavailable, and non-numeric digits throw into
					// the outer catch.
					if((batteryLevel = System.getProperty("com.nokia.mid.batterylevel"))!=null && (batteryLevel.indexOf("%")>0)) {						
						int value = Integer.parseInt(batteryLevel.substring(0,batteryLevel.indexOf("%")));
						Logger2.logDebug("Battery Level: " + value);
						if(value<10) {
							sendingPossible = false;
						}
					} else {
						Logger2.logDebug("Battery Level: N/A");
					}
					if(sendingPossible) {
						// A refetched configuration decides configured, so a failed save blocks
						// the send below.
						if (Settings.isCssExpired()) {
							Vector parameters = Analytics.fetchConfiguration();
							Analytics.configured = Analytics.updateConfiguration(parameters);
						}			
						if (Analytics.configured && Settings.getLastServer() != null) {
							// Cleared before sending, so a startSession or close during the upload
							// sets it again and triggers another run.
							Analytics.dataPending = false;
							Logger2.logInfo("Preparing data");
							Vector sessions = Analytics.eventStore.fetchInfo(), nonMatching;
							// Each pass sends the sessions that match the first remaining one and
							// carries the others over. For A, B, A' where A matches A', the first
							// pass sends A and A' and the second sends B. The loop ends when
							// nothing is carried over.
							do {
								nonMatching = new Vector();
								if (sessions.size() > 0) {
									Vector matching = new Vector();
									SessionRecord auxSession = (SessionRecord) sessions.elementAt(0);
									for (int i = 0; i < sessions.size(); i++) {
										SessionRecord session = (SessionRecord) sessions.elementAt(i);
										if (auxSession.matches(session)) {
											matching.addElement(session);
										} else {
											nonMatching.addElement(session);
										}
									}
									try {
										Analytics.sendData(matching);
									} catch (Exception e) {
										Logger2.logError("Error sending reporting data.", e);
									}
									SessionRecord session;
									Vector events;
									Event4 event;
									Logger2.logInfo("Cleaning session data.");
									for (int i = 0; i < matching.size(); i++) {
										session = (SessionRecord) matching.elementAt(i);
										events = session.entries;
										for (int j = 0; j < events.size(); j++) {
											event = (Event4) events.elementAt(j);
											Analytics.eventStore.removeEvent(event);
										}
										Analytics.eventStore.removeSession(session);
									}
									// A pending opt-out counts as delivered once a batch has been
									// processed.
									if (Settings.getOptOutState()) {
										Settings.setOptOutState(false);
									}
								}
								sessions = nonMatching;							
							} while (nonMatching.size() > 0);
							Logger2.logInfo("DONE");
						} else {
							Logger2.logInfo("Cannot send data. No valid configuration.");
						}
					}
				}				
			}
		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
		}
	}	
}
