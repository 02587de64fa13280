/*
 * Holds one session's identity fields, device info and timestamp, plus two Vectors: session
 * parameters and recorded entries. The copy constructor carries over identity, and matches
 * compares the identity fields of two records.
 */
package unnamed;

import java.util.Vector;

class SessionRecord {
    String label;
    String appId;
    String appVersion;
    String locale;
    ClientInfo info;
    long timestamp;

    Vector params = new Vector();
    Vector entries = new Vector();
    boolean valid = true;
    private boolean active = true;

    SessionRecord() {
    }

    /**
     * Copies identity and shares the params Vector with the source, but starts with a fresh empty
     * entries Vector and valid set to true.
     */
    SessionRecord(SessionRecord copy) {
        this.label = copy.label;
        this.appId = copy.appId;
        this.appVersion = copy.appVersion;
        this.locale = copy.locale;
        this.active = copy.active;
        this.info = copy.info;
        this.timestamp = copy.timestamp;
        this.params = copy.params;
    }

    /**
     * Two records are equal when the three device info fields, locale, app version and app id all
     * match; label, timestamp and params are ignored. Any exception, such as one from a null
     * field, makes the result false.
     */
    final boolean matches(SessionRecord session) {
        if (session == null) {
            return false;
        }

        try {
            if (info.first.equals(session.info.first) &&
                info.second.equals(session.info.second) &&
                info.third.equals(session.info.third) &&
                locale.equals(session.locale) &&
                appVersion.equals(session.appVersion) &&
                appId.equals(session.appId)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
