package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.Attachment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

import org.bouncycastle.crypto.digests.SHA1Digest;

public final class StringUtil {

    /** A B-tree store for the given name, with large data pages when asked for. */
    public static BTreeObjectStore openStore(String name, boolean largeData) {
        // Both kinds are opened by the name alone; largeData only picks the constructor.
        return largeData ? new BTreeObjectStore(name, 512, 10 * 1024) : new BTreeObjectStore(name);
    }

    /** Base64 of the SHA-1 digest of the bytes of the text. */
    public static String base64Sha1(String text) {
        SHA1Digest digest = new SHA1Digest();
        // getBytes uses the platform's default encoding, so non-ASCII text gives a digest that
        // depends on it.
        byte[] in = text.getBytes();
        digest.update(in, 0, in.length);
        // SHA-1 gives 20 bytes.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Base64.encode(out);
    }

    /** The elements the filter accepts, in their order. */
    public static Vector filter(Vector items, ItemFilter filter) {
        // A new vector; items is left unchanged.
        Vector accepted = new Vector();
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Object item = e.nextElement();
            if (filter.accepts(item)) {
                accepted.addElement(item);
            }
        }
        return accepted;
    }

    /** The message as RFC 822 / MIME text in a new temp file; null when it could not be written. */
    public static TempFile createTempFile(MailMessage message, String from) {
        TempFile file = new TempFile();
        try {
            OutputStream os = file.openOutputStream();
            // The time keeps the boundary distinct per message; it must not occur in the text or
            // attachments.
            String boundary = "=_NextPart_" + System.currentTimeMillis();
            Vector attachments = message.getAttachments();
            StringBuffer head = new StringBuffer("From: ").append(from);
            // Recipient lists 0, 1 and 2 become To, Cc and Bcc; an empty list writes no header
            // line.
            appendAddresses(head, "\r\nTo: ", message.getRecipients(0));
            appendAddresses(head, "\r\nCc: ", message.getRecipients(1));
            appendAddresses(head, "\r\nBcc: ", message.getRecipients(2));
            head.append("\r\nSubject: ").append(QuotedPrintableEncoder.encodeText(message.getSubject(), 9));
            head.append("\r\nMIME-Version: 1.0\r\n");
            // With attachments the text is the first part of a multipart/mixed body; without them
            // it is the whole body and no boundary is written.
            if (attachments.size() > 0) {
                head.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--").append(boundary).append("\r\n");
            }
            head.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n");
            head.append(QuotedPrintableEncoder.encodeBody(message.getBody()));
            // Headers and text go out as UTF-8 in one write.
            os.write(head.toString().getBytes("UTF-8"));
            for (Enumeration e = attachments.elements(); e.hasMoreElements();) {
                Attachment attachment = (Attachment) e.nextElement();
                os.write(new StringBuffer("\r\n--").append(boundary).append("\r\nContent-Type: ").append(attachment.getContentType())
                        .append("; name=\"").append(attachment.getName()).append("\"\r\nContent-Transfer-Encoding: ").append(attachment.getTransferEncoding())
                        .append("\r\nContent-Disposition: attachment; filename=\"").append(attachment.getName()).append("\"\r\n\r\n").toString().getBytes("UTF-8"));
                attachment.writeTo(os);
            }
            if (attachments.size() > 0) {
                // The closing delimiter is ASCII, so the default encoding writes the same bytes.
                os.write(("\r\n--" + boundary + "--\r\n").getBytes());
            }
            // Closed and handed over only after the last write succeeded.
            file.close();
            return file;
        } catch (IOException e) {
            Log.errorWithCause("Building outgoing message", e);
            // A half-written file is removed rather than returned.
            file.destroy();
            return null;
        }
    }

    private static void appendAddresses(StringBuffer head, String field, Vector addresses) {
        for (int i = 0; i < addresses.size(); i++) {
            head.append(i == 0 ? field : ", ").append(((Address) addresses.elementAt(i)).toString());
        }
    }

    /** Wraps the text at spaces into lines no wider than the widths given (the first line's may differ), adding them to out until it holds maxLines. */
    public static void wrap(String text, Font font, int firstWidth, int width, StringIntList out, int maxLines, int start) {
        // Only the first line uses firstWidth; limit switches to width at the end of each pass.
        int limit = firstWidth;
        int length = text.length();
        // Stops once out holds maxLines lines, counting lines it held before; the rest of the text
        // is dropped.
        while (start < length && out.size() < maxLines) {
            int end = start;
            int lastSpace = -1;
            // Grows the line while one more character still fits, noting the last space.
            while (end < length && font.substringWidth(text, start, end + 1 - start) <= limit) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Breaks at the last space when text follows; a space at start does not count. With
            // "aa bb" and room for 4 characters, the line is "aa" and the next "bb". If not one
            // character fits, one is taken anyway so the loop always advances.
            if (end < length && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            String line = text.substring(start, end);
            out.add(line, font.stringWidth(line));
            start = end;
            // Spaces at the break are dropped, so no line starts with one.
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
            limit = width;
        }
    }

    /** Shortens line index of lines (keeping at least its first keep characters) so that it fits width with the ellipsis appended. */
    public static void truncate(Font font, int width, String ellipsis, int keep, int index, StringIntList lines) {
        String line = lines.getLine(index);
        int end = line.length();
        String shortened;
        // The ellipsis is added even when the whole line already fits.
        do {
            shortened = new StringBuffer(line.substring(0, end)).append(ellipsis).toString();
        } while (font.stringWidth(shortened) > width && --end >= keep);
        lines.set(index, shortened, font.stringWidth(shortened));
    }

    /** The parts of the text between the separators; none for a blank text. */
    public static String[] split(String text, char separator) {
        Vector parts = StringUtil3.splitToVector(text, separator);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Scales the alpha of each target pixel by the alpha of the mask pixel at the same place. */
    public static void applyMask(Bitmap target, Bitmap mask) {
        int[] pixels = target.pixels;
        for (int i = 0; i < pixels.length; i++) {
            // mask must have at least as many pixels as target. Alpha 128 under mask alpha 128
            // gives 128*128/255 = 64; mask alpha 255 keeps it, 0 clears it.
            int alpha = (pixels[i] >>> 24) * (mask.pixels[i] >>> 24) / 255;
            // The colour bytes stay; only the top byte changes.
            pixels[i] = (pixels[i] & 0xFFFFFF) | (alpha << 24);
        }
    }

    /** The same day at 00:00 local time. */
    public static Date truncateToDay(Date date) {
        // The default time zone decides where the day starts.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The part of a file name after its last dot, or "" when it has none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz"; "name." gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** The shared decorations of the stylesheet: a white fill and a one-pixel black line. */
    public static void initialize() {
        // All sprite sets hold the same SolidFill and all tile sets the same LineBorder.
        Theme.spriteSetA = Theme.spriteSetB = Theme.spriteSetC = Theme.spriteSetD = Theme.spriteSetE = Theme.spriteSetF = Theme.spriteSetG = Theme.spriteSetH = Theme.spriteSetI = Theme.spriteSetJ = Theme.spriteSetK = Theme.spriteSetL = Theme.spriteSetM = new SolidFill(0xFFFFFF);
        Theme.tileSetA = Theme.tileSetB = Theme.tileSetC = Theme.tileSetD = Theme.tileSetE = Theme.tileSetF = new LineBorder(0, 1);
    }

    /**
     * The stylesheet in its plainest form: every style is black text on the white fill, with the
     * blank placeholder for each icon the screens read from their style.
     */
    public static void initializeStyles() {
        short[] icons = {32712, 32713, 32714, 32715, 32716, 32718, 32719, 32720, 32722, 32723, 32724, 32728,
            32729, 32730, 32732, 32733, 32734, 32735, 32736, 32739, 32740, 32741, 32744};
        Object[] paths = new Object[icons.length];
        for (int i = 0; i < paths.length; i++) {
            // Only icon 32716 gets "/contact.png"; paths[i] is the image for icons[i].
            paths[i] = icons[i] == 32716 ? "/contact.png" : "/icon.png";
        }
        PropertyMap plain = new PropertyMap("plain", 0, Theme.spriteSetA, null, icons, paths);
        // unread message rows are drawn in bold
        plain.put(32727, "bold");
        Theme.registry.put("defaultcontainer", plain);
        // Every panel and dialog style is the one map, so a put on plain shows in all of them.
        Theme.panel1 = Theme.panel2 = Theme.panel3 = Theme.panel4 = Theme.panel5 = Theme.panel6 = Theme.panel7 = Theme.panel8 =
        Theme.panel9 = Theme.panel10 = Theme.panel11 = Theme.panel12 = Theme.panel13 = Theme.panel14 = Theme.panel15 = Theme.panel16 =
        Theme.panel17 = Theme.panel18 = Theme.panel19 = Theme.panel20 = Theme.panel21 = Theme.panel22 = Theme.panel23 = Theme.panel24 =
        Theme.panel25 = Theme.panel26 = Theme.panel27 = Theme.panel28 = Theme.panel29 = Theme.panel30 = Theme.panel31 = Theme.panel32 =
        Theme.panel33 = Theme.panel34 = Theme.panel35 = Theme.panel36 = Theme.panel37 = Theme.panel38 = Theme.panel39 = Theme.panel40 =
        Theme.panel41 = Theme.panel42 = Theme.panel43 = Theme.panel44 = Theme.panel45 = Theme.panel46 = Theme.panel47 = Theme.panel48 =
        Theme.panel49 = Theme.panel50 = Theme.panel51 = Theme.panel52 = Theme.panel53 = Theme.panel54 = Theme.panel55 = Theme.panel56 =
        Theme.panel57 = Theme.panel58 = Theme.panel59 = Theme.panel60 = Theme.panel61 = Theme.panel62 = Theme.panel63 = Theme.panel64 =
        Theme.panel65 = Theme.panel66 = Theme.panel67 = Theme.panel68 = Theme.panel69 = Theme.panel70 = Theme.panel71 = Theme.panel72 =
        Theme.panel73 = Theme.panel74 = Theme.panel75 = Theme.panel76 = Theme.panel77 = Theme.panel78 = Theme.panel79 = Theme.panel80 =
        Theme.panel81 = Theme.panel82 = Theme.panel83 = Theme.panel84 = Theme.panel85 = Theme.panel86 = Theme.panel87 = Theme.panel88 =
        Theme.panel89 = Theme.panel90 = Theme.panel91 = Theme.panel92 = Theme.panel93 = Theme.panel94 = Theme.panel95 = Theme.panel96 =
        Theme.panel97 = Theme.panel98 = Theme.panel99 = Theme.panel100 = Theme.panel101 = Theme.panel102 = Theme.panel103 = Theme.panel104 =
        Theme.panel105 = Theme.panel106 = Theme.panel107 = Theme.panel108 = Theme.panel109 = Theme.panel110 = Theme.panel111 = Theme.panel112 =
        Theme.panel113 = Theme.panel114 = Theme.panel115 = Theme.panel116 = Theme.panel117 = Theme.panel118 = Theme.panel119 = Theme.panel120 =
        Theme.panel121 = Theme.panel122 = Theme.panel123 = Theme.panel124 = Theme.panel125 = Theme.panel126 = Theme.panel127 = Theme.panel128 =
        Theme.panel129 = Theme.panel130 = Theme.panel131 = Theme.panel132 = Theme.panel133 = Theme.panel134 = Theme.panel135 = Theme.panel136 =
        Theme.panel137 = Theme.panel138 = Theme.panel139 = Theme.panel140 = Theme.panel141 = Theme.panel142 = Theme.panel143 = Theme.panel144 =
        Theme.panel145 = Theme.panel146 = Theme.panel147 = Theme.panel148 = Theme.panel149 = Theme.panel150 = Theme.panel151 = Theme.panel152 =
        Theme.panel153 = Theme.panel154 = Theme.panel155 = Theme.panel156 = Theme.panel157 = Theme.panel158 = Theme.panel159 = Theme.panel160 =
        Theme.panel161 = Theme.panel162 = Theme.panel163 = Theme.panel164 = Theme.panel165 = Theme.panel166 = Theme.panel167 = Theme.panel168 =
        Theme.panel169 = Theme.panel170 = Theme.panel171 = Theme.panel172 = Theme.panel173 = Theme.panel174 = Theme.panel175 = Theme.panel176 =
        Theme.panel177 = Theme.panel178 = Theme.DIALOG = Theme.DIALOG_TITLE = Theme.DIALOG_CONTENT = Theme.DIALOG_BUTTON_BAR = Theme.DIALOG_BUTTON = Theme.DIALOG_INPUT =
            plain;
    }

    /** A file URL for a path; a path already given as a URL is kept. */
    public static String toFileUrl(String path) {
        return path.startsWith("file:") ? path : "file:///" + path;
    }

    public static boolean hasFlag(int flags, int flag) {
        // True when any bit of flag is set, so a mask of several bits needs only one of them.
        return (flags & flag) != 0;
    }

    /** The path with a trailing "/"; null gives "". */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // FileConnection directory URLs end in "/": "root/dir" gives "root/dir/".
        return path.endsWith("/") ? path : path + "/";
    }

    /** Makes sure the directory exists and can be written to. */
    public static void validatePath(String path) throws IOException {
        // made through a connection of its own: the one that made the directory does not see it
        DateUtils.createDirectory(normalizePath(path));
        // Closed in the finally even when the check throws.
        FileConnection fc = (FileConnection) DateUtils.open(normalizePath(path));
        try {
            if (!fc.isDirectory() || !fc.canWrite()) {
                throw new IOException("Path is not a writable directory: " + path);
            }
        } finally {
            fc.close();
        }
    }

    /** Sorts the vector in place by the comparator and returns it. */
    public static Vector sort(Vector items, ObjectComparator comparator) {
        for (int i = 1; i < items.size(); i++) {
            Object item = items.elementAt(i);
            int j = i;
            // Insertion sort: elements move only past strictly greater ones, so equal elements
            // keep their order. Quadratic in the worst case.
            for (; j > 0 && comparator.compare(items.elementAt(j - 1), item) > 0; j--) {
                items.setElementAt(items.elementAt(j - 1), j);
            }
            items.setElementAt(item, j);
        }
        return items;
    }

    /** The first contact whose given and family name and organisation equal the non-null arguments, ignoring case. */
    public static Contact findContact(ContactList list, String first, String last, String company) throws PIMException {
        for (Enumeration e = list.items(); e.hasMoreElements();) {
            Contact contact = (Contact) e.nextElement();
            // A contact without a name gets an all-null array, which matches only null arguments.
            String[] name = contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];
            String org = contact.countValues(Contact.ORG) > 0 ? contact.getString(Contact.ORG, 0) : null;
            if (matches(first, name[Contact.NAME_GIVEN]) && matches(last, name[Contact.NAME_FAMILY]) && matches(company, org)) {
                return contact;
            }
        }
        return null;
    }

    private static boolean matches(String wanted, String value) {
        // A null wanted matches anything; a null value matches only a null wanted. Both sides are
        // lower-cased, so case is ignored.
        return wanted == null || (value != null && wanted.toLowerCase().equals(value.toLowerCase()));
    }

    /** A phone number as the device keeps it: trimmed, without spaces, '-', '.', '(' and ')'; "" for null. */
    public static String normalize(String number) {
        StringBuffer out = new StringBuffer();
        String trimmed = number == null ? "" : number.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // E.g. "(555) 123-4567" gives "5551234567"; '+' and digits are kept.
            if ("-.() ".indexOf(c) == -1) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Resizes the source pixels (sourceWidth by sourceHeight) into target (width by height), nearest pixel. */
    public static void scale(int[] source, int width, int height, int sourceWidth, int sourceHeight, int[] target) {
        for (int y = 0; y < height; y++) {
            // Integer division picks the lower source pixel: 4 wide to 2 wide takes source columns
            // 0 and 2. target must hold width*height values.
            int row = (y * sourceHeight / height) * sourceWidth;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * sourceWidth / width];
            }
        }
    }

    /**
     * The shortcut code of a key, for the digit keys the command labels name ("[0]", "[1]", "[4]",
     * "[6]", "[7]", "[9]"); 0 (no shortcut) for any other key.
     */
    public static int keyToCode(int keyCode) {
        // Compared with characters because the MIDP number key codes equal the codes of '0' to
        // '9'.
        switch (keyCode) {
        case '0': return 6;
        case '1': return 5;
        case '4': return 17;
        case '6': return 19;
        case '7': return 7;
        case '9': return 11;
        default: return 0;
        }
    }

    /** A file name as a file URL segment: characters outside letters, digits and -_.!~*'() are %-escaped (UTF-8). */
    public static String encodeFileName(String name) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = name.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masked to 0..255 so bytes above 127 are not negative.
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.!~*'()".indexOf(b) >= 0) {
                    out.append((char) b);
                } else {
                    // Two upper-case hex digits per byte, e.g. a space gives "%20".
                    out.append('%').append(Integer.toHexString(b >> 4).toUpperCase()).append(Integer.toHexString(b & 0xF).toUpperCase());
                }
            }
        } catch (IOException e) {
            // Reached only when UTF-8 is unsupported; the name is then returned unescaped.
            return name;
        }
        return out.toString();
    }
}
