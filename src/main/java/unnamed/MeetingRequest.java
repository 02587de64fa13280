/*
 * Parses a meeting-request element from WBXML into an IntHashtable keyed by small integers, with
 * the RecurrenceRule held separately. parse maps each recognised tag to a key, storing text for
 * most and a Boolean for keys 1 and 10. Categories come from parseCategories and recurrence from
 * RecurrenceRule.parseLegacyRecurrence. The getters and setters share the same map, and getString
 * turns missing keys into empty strings.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.j2me.common.collections.IntHashtable;

import java.util.Vector;

public final class MeetingRequest extends SyncItem {
    /**
     * Entry id set through setEntryId; it is separate from property 14, which getId returns.
     */
    private String requestId = "";
    /**
     * Values are Strings except under keys 1 and 10, which hold Booleans. reset swaps in a fresh
     * map, which drops every property but leaves requestId and recurrence as they are.
     */
    private IntHashtable properties;
    RecurrenceRule recurrence;

    public MeetingRequest() {
        reset();
    }

    public final void reset() {
        properties = new IntHashtable();
    }

    public final String getEntryId() {
        return requestId;
    }

    public final void setEntryId(String s) {
        requestId = s;
    }

    public String getString(int s) {
        // A key never stored gives "". After parse, key 1 or 10 holds a Boolean, and reading it
        // here throws ClassCastException.
        String result = (String)properties.get(s);
        if (result == null) {
            result = "";
        }
        return result;
    }

    private static String parseCategories(WbxmlParser parser) {
        Vector result = new Vector();
        // Collects the text of each tag-540 child until the element closes. No children gives "";
        // otherwise joinEscaped uses ',' as separator and backslash as escape.
        int i = parser.getDepth();

        while (parser.readNext()) {
            if (parser.nodeType == 3 && i == parser.getDepth()) {
                break;
            } else if (i > parser.getDepth()) {
                break;
            } else if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {
                case 540:
                    parser.readNext();
                    result.addElement(parser.text);
                    continue;
                default:
                    continue;
                }
            }
        }

        if (result.size() == 0) {
            return "";
        } else {
            return StringUtil3.joinEscaped(result, ',', '\\');
        }
    }

    public final Boolean getAllDay() {
        // Null when no tag-538 element was parsed, since nothing was stored under key 1.
        return (Boolean)properties.get(1);
    }

    public final void setLocation(String location) {
        properties.put(2, location);
    }

    public final void setOrganizer(String organizer) {
        properties.put(4, organizer);
    }

    public final Boolean getResponseRequested() {
        return (Boolean)properties.get(10);
    }

    public final void setTimeZone(String timeZone) {
        properties.put(13, timeZone);
    }

    public final String getId() {
        return getString(14);
    }

    public static MeetingRequest parse(WbxmlParser parser) {
        MeetingRequest meetingRequest = new MeetingRequest();
        int depth = parser.getDepth();

        while (parser.readNext()) {
            if (parser.nodeType == 3 && depth == parser.getDepth()) {
                break;
            } else if (depth > parser.getDepth()) {
                break;
            } else if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {
                case 538:
                    // Each case first calls readNext to reach the element's text or first child,
                    // then stores under its key; for example, tag 541 puts its text under key 3.
                    parser.readNext();
                    // True only for the exact text "1".
                    meetingRequest.properties.put(1, new Boolean(parser.text.equals("1")));
                    continue;
                case 540:
                    parser.readNext();
                    // Tag 540 is read here and also as each child inside parseCategories, which
                    // measures its depth after this readNext.
                    meetingRequest.properties.put(15, parseCategories(parser));
                    continue;
                case 541:
                    parser.readNext();
                    meetingRequest.properties.put(3, parser.text);
                    continue;
                case 542:
                    parser.readNext();
                    meetingRequest.setOrganizer(parser.text);
                    continue;
                case 543:
                    parser.readNext();
                    meetingRequest.properties.put(5, parser.text);
                    continue;
                case 545:
                    parser.readNext();
                    meetingRequest.properties.put(6, parser.text);
                    continue;
                case 547:
                    parser.readNext();
                    meetingRequest.properties.put(7, parser.text);
                    continue;
                case 548:
                    parser.readNext();
                    meetingRequest.properties.put(8, parser.text);
                    continue;
                case 549:
                    parser.readNext();
                    meetingRequest.properties.put(9, parser.text);
                    continue;
                case 550:
                    parser.readNext();
                    meetingRequest.properties.put(10, new Boolean(parser.text.equals("1")));
                    continue;
                case 551:
                    parser.readNext();
                    // A later tag-551 element replaces the recurrence from an earlier one.
                    RecurrenceRule tempR = RecurrenceRule.parseLegacyRecurrence(parser);
                    meetingRequest.recurrence = tempR;
                    continue;
                case 561:
                    parser.readNext();
                    meetingRequest.setLocation(parser.text);
                    continue;
                case 562:
                    parser.readNext();
                    meetingRequest.properties.put(11, parser.text);
                    continue;
                case 563:
                    parser.readNext();
                    meetingRequest.setTimeZone(parser.text);
                    continue;
                case 564:
                    parser.readNext();
                    meetingRequest.properties.put(14, parser.text);
                    continue;
                case 1037:
                    parser.readNext();
                    meetingRequest.properties.put(12, parser.text);
                    continue;
                default:
                    continue;
                }
            }
        }

        return meetingRequest;
    }

    public final void setSourceId(String s) {
    }

    public final void writeTo2(WbxmlWriter writer, ServerInfo serverInfo) {
    }

    public final String toString() {
        // With requestId "r1" and no key 14, the result is "Meeting Request ID: r1, ID: ".
        StringBuffer buffer = new StringBuffer("Meeting Request ID: ");
        String request = buffer.append(requestId).append(", ID: ").append(getString(14)).toString();
        return request;
    }

    public final void parseResponse(WbxmlParser parser) {
    }
}
