/*
 * Holds one recorded event: an int type, a name, a value, an optional extra string and a vector of
 * Parameter attributes. The local timestamp and time-zone offset are taken when the event is
 * built. The initial attributes come from a Hashtable, and more can be added later through
 * addAttribute.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

class Event4
{
	private int type;
    private String name;
    private String value;
    long timestamp;
    int timezoneOffset;
    private Vector attributes;
    private String extra;
    
    static String unfinishedSessionKey = "unfinishedSession";
    static String flagKey = "F";
    static String sessionStartKey = "sessionStart";
    static String pendingSessionKey = "unfinishedSession";
    static String pendingFlagKey = "F";
    
    Event4(final int type, final String s, final String value, final Hashtable hashtable) {
        this.type = type;
        this.name = s;
        this.value = value;
        attributes = new Vector();
        final TimeZone default1;
        // Raw offset in whole minutes, without daylight saving; for +5:30 this is 330, stored
        // below as 5 * 100 + 30 = 530.
        final int n = (default1 = TimeZone.getDefault()).getRawOffset() / 60000;
        // Offset in HHMM form
        timezoneOffset = n / 60 * 100 + n % 60;
        // The offset in minutes times 60,000 ms shifts the full offset, so 120 becomes 7,200,000 ms,
        // which is 2 h.
        timestamp = System.currentTimeMillis() + n * 60 * 1000;
        // Each key must be a String. Every entry becomes one Parameter, in the Hashtable's
        // enumeration order, which is not defined; a null or empty table leaves the vector empty.
        if (hashtable != null && hashtable.size() > 0) {
            final Enumeration<String> keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String s2 = (String)keys.nextElement();
                final Parameter parameter = new Parameter(s2, hashtable.get(s2));
                attributes.addElement(parameter);
            }
        }
    }
    
    final int getType() {
        return type;
    }
    
    final String getName() {
        return name;
    }
    
    final String getValue() {
        return value;
    }
    
    final long getTimestamp() {
        return timestamp;
    }
    
    final int getTimezoneOffset() {
        return timezoneOffset;
    }
    
    final String getExtra() {
        return extra;
    }
    
    final void setExtra(final String extra) {
        this.extra = extra;
    }
    
    final Vector getAttributes() {
        return attributes;
    }
    
    final void addAttribute(final Parameter parameter) {
        attributes.addElement(parameter);
    }
}
