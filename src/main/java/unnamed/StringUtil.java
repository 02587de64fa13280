package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.Attachment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.bouncycastle.crypto.digests.SHA1Digest;

public final class StringUtil {

    /** A B-tree store for the given name, with large data pages when asked for. */
    public static BTreeObjectStore openStore(String name, boolean largeData) {
        return largeData ? new BTreeObjectStore(name, 512, 10 * 1024) : new BTreeObjectStore(name);
    }

    /** Base64 of the SHA-1 digest of the bytes of the text. */
    public static String base64Sha1(String text) {
        SHA1Digest digest = new SHA1Digest();
        byte[] in = text.getBytes();
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Base64.encode(out);
    }

    /** The elements the filter accepts, in their order. */
    public static Vector filter(Vector items, ItemFilter filter) {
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
            String boundary = "=_NextPart_" + System.currentTimeMillis();
            Vector attachments = message.getAttachments();
            StringBuffer head = new StringBuffer("From: ").append(from);
            appendAddresses(head, "\r\nTo: ", message.getRecipients(0));
            appendAddresses(head, "\r\nCc: ", message.getRecipients(1));
            appendAddresses(head, "\r\nBcc: ", message.getRecipients(2));
            head.append("\r\nSubject: ").append(QuotedPrintableEncoder.encodeText(message.getSubject(), 9));
            head.append("\r\nMIME-Version: 1.0\r\n");
            if (attachments.size() > 0) {
                head.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--").append(boundary).append("\r\n");
            }
            head.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n");
            head.append(QuotedPrintableEncoder.encodeBody(message.getBody()));
            os.write(head.toString().getBytes("UTF-8"));
            for (Enumeration e = attachments.elements(); e.hasMoreElements();) {
                Attachment attachment = (Attachment) e.nextElement();
                os.write(new StringBuffer("\r\n--").append(boundary).append("\r\nContent-Type: ").append(attachment.getContentType())
                        .append("; name=\"").append(attachment.getName()).append("\"\r\nContent-Transfer-Encoding: ").append(attachment.getTransferEncoding())
                        .append("\r\nContent-Disposition: attachment; filename=\"").append(attachment.getName()).append("\"\r\n\r\n").toString().getBytes("UTF-8"));
                attachment.writeTo(os);
            }
            if (attachments.size() > 0) {
                os.write(("\r\n--" + boundary + "--\r\n").getBytes());
            }
            file.close();
            return file;
        } catch (IOException e) {
            Log.errorWithCause("Building outgoing message", e);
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
        int limit = firstWidth;
        int length = text.length();
        while (start < length && out.size() < maxLines) {
            int end = start;
            int lastSpace = -1;
            while (end < length && font.substringWidth(text, start, end + 1 - start) <= limit) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < length && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            String line = text.substring(start, end);
            out.add(line, font.stringWidth(line));
            start = end;
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
            limit = width;
        }
    }

    /** Shortens line index of lines (keeping at least its first keep characters) so that it fits width with the ellipsis appended. */
    public static void truncate(Font font, int width, String ellipsis, int keep, int index, StringIntList lines) {
        String line = (String) lines.toArray()[index];
        int end = line.length();
        String shortened;
        do {
            shortened = new StringBuffer(line.substring(0, end)).append(ellipsis).toString();
        } while (font.stringWidth(shortened) > width && --end >= keep);
        lines.set(index, shortened, font.stringWidth(shortened));
    }

    /** The parts of the text between the separators. */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Scales the alpha of each target pixel by the alpha of the mask pixel at the same place. */
    public static void applyMask(Bitmap target, Bitmap mask) {
        int[] pixels = target.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int alpha = (pixels[i] >>> 24) * (mask.pixels[i] >>> 24) / 255;
            pixels[i] = (pixels[i] & 0xFFFFFF) | (alpha << 24);
        }
    }
}
