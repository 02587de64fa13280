/*
 * Stand-in mail-sync server for tries and tests (host side, not part of the app): one WBXML
 * element with its own WBXML 1.3 codec and the text form used for contacts and events on disk.
 */
package mailserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** A WBXML element: tag = page << 8 | token; a value element has text, a container has kids. */
final class Node {
    final int tag;
    String text;
    final List<Node> kids = new ArrayList<Node>();

    Node(int tag) {
        this.tag = tag;
    }

    Node add(int tag) {
        Node n = new Node(tag);
        kids.add(n);
        return n;
    }

    Node add(int tag, Object text) {
        Node n = add(tag);
        n.text = String.valueOf(text);
        return n;
    }

    Node child(int tag) {
        for (Node k : kids) {
            if (k.tag == tag) return k;
        }
        return null;
    }

    List<Node> all(int tag) {
        List<Node> r = new ArrayList<Node>();
        for (Node k : kids) {
            if (k.tag == tag) r.add(k);
        }
        return r;
    }

    /** Text of the first child with this tag, or null. */
    String val(int tag) {
        Node n = child(tag);
        return n == null ? null : n.text == null ? "" : n.text;
    }

    // ---- WBXML ----

    static Node decode(InputStream in) throws IOException {
        in.read();
        if (mb(in) == 0) mb(in);
        // The charset number in the header is read and discarded, and strings are always decoded
        // as UTF-8, although WBXML lets the header name another charset.
        mb(in);
        in.skip(mb(in));
        Node root = new Node(-1);
        Deque<Node> open = new ArrayDeque<Node>();
        open.push(root);
        int page = 0;
        for (int b; (b = in.read()) != -1;) {
            if (b == 0) {
                page = in.read();
            } else if (b == 1) {
                if (open.size() > 1) open.pop();
            } else if (b == 3 || b == 0xC3) {
                String s = b == 3 ? string(in) : new String(bytes(in, mb(in)), StandardCharsets.UTF_8);
                open.peek().text = open.peek().text == null ? s : open.peek().text + s;
            } else {
                Node n = open.peek().add(page << 8 | (b & 0x3f));
                // Attribute bytes are read only to move past them and are not stored on the node,
                // unlike a full WBXML parser, which keeps the attributes.
                if ((b & 0x80) != 0) skipAttributes(in);
                if ((b & 0x40) != 0) open.push(n);
            }
        }
        return root.kids.isEmpty() ? null : root.kids.get(0);
    }

    /** Header 1.3, public id 1, UTF-8, no string table; value elements as STR_I, no OPAQUE. */
    byte[] encode() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(3);
        o.write(1);
        o.write(106);
        o.write(0);
        write(o, new int[1]);
        return o.toByteArray();
    }

    private void write(ByteArrayOutputStream o, int[] page) {
        if (tag >> 8 != page[0]) {
            o.write(0);
            o.write(page[0] = tag >> 8);
        }
        boolean content = text != null || !kids.isEmpty();
        o.write(tag & 0x3f | (content ? 0x40 : 0));
        if (!content) return;
        if (text != null) {
            // NUL characters are dropped from the text because an inline STR_I string ends at the
            // first NUL, so the decoded text can differ from the node's text.
            byte[] b = text.replace("\0", "").getBytes(StandardCharsets.UTF_8);
            o.write(3);
            o.write(b, 0, b.length);
            o.write(0);
        }
        for (Node k : kids) k.write(o, page);
        o.write(1);
    }

    private static int mb(InputStream in) throws IOException {
        int v = 0, b;
        do {
            if ((b = in.read()) < 0) throw new IOException("truncated WBXML");
            v = v << 7 | b & 0x7f;
        } while ((b & 0x80) != 0);
        return v;
    }

    private static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0, r; i < n; i += r) {
            if ((r = in.read(b, i, n - i)) < 0) throw new IOException("truncated WBXML");
        }
        return b;
    }

    private static String string(InputStream in) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int b; (b = in.read()) > 0;) s.write(b);
        return new String(s.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void skipAttributes(InputStream in) throws IOException {
        for (int b; (b = in.read()) > 1 || b == 0;) {
            if (b == 0) in.read();
            else if (b == 3) string(in);
            else if (b == 0xC3) bytes(in, mb(in));
        }
    }

    // ---- text form: "Name: value" lines, children indented by two spaces ----

    /** Element names from token 5 on, for the pages items on disk use ("-" = unused token). */
    private static final String[][] NAMES = new String[18][];
    static {
        NAMES[1] = ("Anniversary AssistantName AssistantPhoneNumber Birthday Body BodySize BodyTruncated"
            + " Business2PhoneNumber BusinessAddressCity BusinessAddressCountry BusinessAddressPostalCode"
            + " BusinessAddressState BusinessAddressStreet BusinessFaxNumber BusinessPhoneNumber CarPhoneNumber"
            + " Categories Category Children Child CompanyName Department Email1Address Email2Address Email3Address"
            + " FileAs FirstName Home2PhoneNumber HomeAddressCity HomeAddressCountry HomeAddressPostalCode"
            + " HomeAddressState HomeAddressStreet HomeFaxNumber HomePhoneNumber JobTitle LastName MiddleName"
            + " MobilePhoneNumber OfficeLocation OtherAddressCity OtherAddressCountry OtherAddressPostalCode"
            + " OtherAddressState OtherAddressStreet PagerNumber RadioPhoneNumber Spouse Suffix Title WebPage"
            + " YomiCompanyName YomiFirstName YomiLastName CompressedRTF Picture Alias WeightedRank").split(" ");
        NAMES[4] = ("Timezone AllDayEvent Attendees Attendee Email Name Body BodyTruncated BusyStatus Categories"
            + " Category CompressedRTF DtStamp EndTime Exception Exceptions Deleted ExceptionStartTime Location"
            + " MeetingStatus OrganizerEmail OrganizerName Recurrence Type Until Occurrences Interval DayOfWeek"
            + " DayOfMonth WeekOfMonth MonthOfYear Reminder Sensitivity Subject StartTime UID AttendeeStatus"
            + " AttendeeType - - - - - - - - DisallowNewTimeProposal ResponseRequested AppointmentReplyTime"
            + " ResponseType CalendarType IsLeapMonth").split(" ");
        NAMES[12] = ("CustomerId GovernmentId IMAddress IMAddress2 IMAddress3 ManagerName CompanyMainPhone"
            + " AccountName NickName MMS").split(" ");
        NAMES[17] = ("BodyPreference Type TruncationSize AllOrNone - Body Data EstimatedDataSize Truncated"
            + " Attachments Attachment DisplayName FileReference Method ContentId ContentLocation IsInline"
            + " NativeBodyType ContentType").split(" ");
    }

    /** Name of a tag; written "page.Name" when the pages' order would read it as another tag, "page.#token" when unnamed. */
    static String name(int tag, int[] pages) {
        String[] list = NAMES[tag >> 8];
        int i = (tag & 0x3f) - 5;
        if (list == null || i < 0 || i >= list.length || list[i].equals("-")) return (tag >> 8) + ".#" + (tag & 0x3f);
        return tag(list[i], pages) == tag ? list[i] : (tag >> 8) + "." + list[i];
    }

    static int tag(String name, int[] pages) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            int page = Integer.parseInt(name.substring(0, dot));
            name = name.substring(dot + 1);
            if (name.startsWith("#")) return page << 8 | Integer.parseInt(name.substring(1));
            pages = new int[] {page};
        }
        for (int p : pages) {
            int i = Arrays.asList(NAMES[p]).indexOf(name);
            if (i >= 0) return p << 8 | i + 5;
        }
        throw new IllegalArgumentException("unknown element " + name);
    }

    String toText(int[] pages) {
        StringBuilder sb = new StringBuilder();
        toText(sb, "", pages);
        return sb.toString();
    }

    private void toText(StringBuilder sb, String indent, int[] pages) {
        for (Node k : kids) {
            sb.append(indent).append(name(k.tag, pages)).append(':');
            if (k.text != null) sb.append(' ').append(k.text.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n"));
            sb.append('\n');
            k.toText(sb, indent + "  ", pages);
        }
    }

    /** Reads the text form into the children of a new element with the given tag. */
    static Node fromText(int tag, String text, int[] pages) {
        Node root = new Node(tag);
        List<Node> nodes = new ArrayList<Node>();
        List<Integer> indents = new ArrayList<Integer>();
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int indent = line.indexOf(t.charAt(0)), colon = t.indexOf(':');
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                nodes.remove(nodes.size() - 1);
            }
            Node parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
            parent.text = null;
            Node n = parent.add(tag(colon < 0 ? t : t.substring(0, colon).trim(), pages),
                colon < 0 ? "" : unescape(t.substring(colon + 1).trim()));
            nodes.add(n);
            indents.add(indent);
        }
        return root;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
            sb.append(c);
        }
        return sb.toString();
    }
}
