/*
 * Stand-in mail-sync server for tries and tests (host side, not part of the app): reads RFC 822
 * messages and their MIME parts. Text is kept as ISO-8859-1 strings so bytes pass through intact.
 */
package mailserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One message or MIME part: headers (lower-case names, unfolded), raw body and sub-parts. */
final class Mime {
    static final Charset RAW = StandardCharsets.ISO_8859_1;
    private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=\\s*");
    private static final Pattern ADDRESS = Pattern.compile("[\\w.+'-]+@[\\w-]+(\\.[\\w-]+)*");

    final String raw, head, body;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    final List<Mime> parts = new ArrayList<Mime>();

    Mime(String raw) {
        this.raw = raw;
        int end = raw.indexOf("\r\n\r\n"), skip = 4, lf = raw.indexOf("\n\n");
        if (end < 0 || lf >= 0 && lf < end) {
            end = lf;
            skip = 2;
        }
        if (end < 0) {
            end = raw.length();
            skip = 0;
        }
        head = raw.substring(0, end);
        body = raw.substring(end + skip);
        for (String line : head.split("\r?\n(?![ \t])")) {
            int c = line.indexOf(':');
            String name = c > 0 ? line.substring(0, c).trim().toLowerCase(Locale.ROOT) : null;
            if (name != null && !headers.containsKey(name)) headers.put(name, line.substring(c + 1).replaceAll("\r?\n[ \t]+", " ").trim());
        }
        String boundary = param("content-type", "boundary");
        if (type().startsWith("multipart/") && boundary != null) {
            String delim = "--" + boundary;
            int pos = body.startsWith(delim) ? 0 : body.indexOf("\n" + delim) + 1;
            while (pos > 0 || pos == 0 && body.startsWith(delim)) {
                int start = body.indexOf('\n', pos);
                if (body.startsWith(delim + "--", pos) || start < 0) break;
                int next = body.indexOf("\n" + delim, start);
                String part = body.substring(start + 1, next < 0 ? body.length() : next);
                parts.add(new Mime(part.endsWith("\r") ? part.substring(0, part.length() - 1) : part));
                pos = next < 0 ? -1 : next + 1;
            }
        }
    }

    /** Decoded header value, or null. */
    String header(String name) {
        String v = headers.get(name);
        return v == null ? null : words(v);
    }

    String type() {
        String t = headers.get("content-type");
        return t == null ? "text/plain" : t.replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
    }

    String param(String header, String name) {
        String h = headers.get(header);
        Matcher m = h == null ? null : Pattern.compile("(?i);\\s*" + name + "\\*?=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(h);
        return m == null || !m.find() ? null : words(m.group(2) != null ? m.group(2) : m.group(1));
    }

    /** Body bytes after undoing the transfer encoding. */
    byte[] decoded() {
        String cte = String.valueOf(headers.get("content-transfer-encoding")).toLowerCase(Locale.ROOT);
        if (cte.contains("base64")) return Base64.getMimeDecoder().decode(body.replaceAll("[^A-Za-z0-9+/=]", ""));
        if (!cte.contains("quoted-printable")) return body.getBytes(RAW);
        return qp(body, false);
    }

    String text() {
        String cs = param("content-type", "charset");
        try {
            return new String(decoded(), cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs));
        } catch (RuntimeException e) {
            return new String(decoded(), StandardCharsets.UTF_8);
        }
    }

    String filename() {
        String f = param("content-disposition", "filename");
        return f != null ? f : param("content-type", "name");
    }

    boolean isAttachment() {
        return parts.isEmpty() && (filename() != null || String.valueOf(headers.get("content-disposition")).toLowerCase(Locale.ROOT).startsWith("attachment")
            || !type().startsWith("text/") && !type().startsWith("multipart/"));
    }

    /** Leaf parts in order; a message/rfc822 part counts as one leaf. */
    List<Mime> leaves() {
        List<Mime> r = new ArrayList<Mime>();
        if (parts.isEmpty()) r.add(this);
        for (Mime p : parts) r.addAll(p.leaves());
        return r;
    }

    List<Mime> attachments() {
        List<Mime> r = new ArrayList<Mime>();
        for (Mime p : leaves()) {
            if (p.isAttachment()) r.add(p);
        }
        return r;
    }

    /** First inline (not attached) leaf of the given type, or null. */
    Mime inline(String type) {
        for (Mime p : leaves()) {
            if (!p.isAttachment() && p.type().equals(type)) return p;
        }
        return null;
    }

    Date date() {
        try {
            String d = headers.get("date").replaceAll("^\\s*[A-Za-z]+,\\s*", "").replaceAll("\\s*\\(.*\\)\\s*$", "");
            return new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).parse(d);
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-cased addresses in the given headers, in order, without repeats. */
    Set<String> addresses(String... names) {
        Set<String> r = new LinkedHashSet<String>();
        for (String n : names) {
            Matcher m = ADDRESS.matcher(String.valueOf(header(n)));
            while (m.find()) r.add(m.group().toLowerCase(Locale.ROOT));
        }
        return r;
    }

    /** The header's addresses as the app reads them, comma-separated: "Name" <address>, or the address where it has no name;
     *  with names, the names alone (the address where none), separated by "; ". */
    String named(String header, boolean names) {
        String v = String.valueOf(header(header));
        Matcher m = ADDRESS.matcher(v);
        StringBuilder r = new StringBuilder();
        for (int from = 0; m.find(); from = m.end()) {
            String n = v.substring(from, m.start()).replaceAll("^[\\s>,;\"]+|[\\s<\"]+$", "");
            r.append(r.length() == 0 ? "" : names ? "; " : ", ").append(n.isEmpty() ? m.group() : names ? n : "\"" + n + "\" <" + m.group() + ">");
        }
        return r.toString();
    }

    static String rfc822Date(Date d) {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(d);
    }

    /** Decodes RFC 2047 encoded words. */
    static String words(String s) {
        Matcher m = WORD.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement;
            try {
                byte[] b = m.group(2).equalsIgnoreCase("B") ? Base64.getDecoder().decode(m.group(3)) : qp(m.group(3), true);
                replacement = new String(b, Charset.forName(m.group(1).replaceAll("\\*.*", "")));
            } catch (RuntimeException e) {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(sb).toString();
    }

    private static byte[] qp(String s, boolean underscores) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && s.startsWith("\r\n", i + 1)) {
                i += 2;
            } else if (c == '=' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                i++;
            } else if (c == '=' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                o.write(underscores && c == '_' ? ' ' : c);
            }
        }
        return o.toByteArray();
    }
}
