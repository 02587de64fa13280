/*
 * Stand-in mail-sync server for tries and tests (host side, not part of the app): a small
 * ActiveSync-style server over plain HTTP and WBXML, on 127.0.0.1 only, answering the commands the
 * app sends. Data directory:
 *   users.txt              "address password [display name]" per line
 *   directory.txt          optional search directory, tab-separated:
 *                          address, display name, phone, office, title, company, mobile phone
 *   <address>/<folder>/... Inbox, Drafts, Deleted Items, Sent Items, Outbox, Calendar, Contacts
 *                          (made if missing) and any other directories as user folders; RFC 822
 *                          files in mail folders, "Name: value" item files in Contacts/Calendar.
 *   <name>.jad             application descriptors, served as they are when /<name>.jad is asked for
 *                          (the app's update check reads update.jad)
 *   .state                 written by the server after each request: the devices' sync keys and what
 *                          they were sent, folder and item ids, read and flag state; read on start
 * Start: java mailserver.MailServer --port 8080 --data DIR; in tests new MailServer(0, dir).start().
 */
package mailserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server: {@code new MailServer(port, dataDir).start()}, {@link #getPort()}, {@link #getUrl()}, {@link #stop()}. */
public final class MailServer {
    // AirSync (page 0)
    static final int SYNC = 0x05, RESPONSES = 0x06, ADD = 0x07, CHANGE = 0x08, DELETE = 0x09, FETCH = 0x0A,
        SYNC_KEY = 0x0B, CLIENT_ID = 0x0C, SERVER_ID = 0x0D, STATUS = 0x0E, COLLECTION = 0x0F, CLASS = 0x10,
        COLLECTION_ID = 0x12, GET_CHANGES = 0x13, MORE = 0x14, WINDOW = 0x15, COMMANDS = 0x16, OPTIONS = 0x17,
        FILTER = 0x18, TRUNCATION = 0x19, COLLECTIONS = 0x1C, APPDATA = 0x1D, DELETES_AS_MOVES = 0x1E,
        MIME_SUPPORT = 0x22, MIME_TRUNCATION = 0x23;
    // Email (page 2)
    static final int E_ATTACHMENT = 0x205, E_ATTACHMENTS = 0x206, E_ATT_NAME = 0x207, E_ATT_SIZE = 0x208,
        E_ATT_METHOD = 0x20A, E_BODY = 0x20C, E_BODY_SIZE = 0x20D, E_BODY_TRUNCATED = 0x20E, E_DATE = 0x20F,
        E_DISPLAY_NAME = 0x210, E_DISPLAY_TO = 0x211, E_IMPORTANCE = 0x212, E_CLASS = 0x213, E_SUBJECT = 0x214,
        E_READ = 0x215, E_TO = 0x216, E_CC = 0x217, E_FROM = 0x218, E_REPLY_TO = 0x219, E_MEETING = 0x222,
        E_MIME_DATA = 0x236, E_MIME_TRUNCATED = 0x237, E_MIME_SIZE = 0x238, E_CPID = 0x239, E_FLAG = 0x23A,
        E_FLAG_STATUS = 0x23B, E_CONTENT_CLASS = 0x23C, E_FLAG_TYPE = 0x23D;
    // AirSyncBase (page 17)
    static final int B_PREFERENCE = 0x1105, B_TYPE = 0x1106, B_TRUNCATION = 0x1107, B_BODY = 0x110A, B_DATA = 0x110B,
        B_SIZE = 0x110C, B_TRUNCATED = 0x110D, B_ATTACHMENTS = 0x110E, B_ATTACHMENT = 0x110F, B_NAME = 0x1110,
        B_REFERENCE = 0x1111, B_METHOD = 0x1112;
    // FolderHierarchy (7), GetItemEstimate (6), MoveItems (5), MeetingResponse (8), Search (15), GAL (16), Settings (18)
    static final int F_NAME = 0x707, F_ID = 0x708, F_PARENT = 0x709, F_TYPE = 0x70A, F_STATUS = 0x70C,
        F_CHANGES = 0x70E, F_ADD = 0x70F, F_DELETE = 0x710, F_UPDATE = 0x711, F_KEY = 0x712, F_SYNC = 0x716, F_COUNT = 0x717;
    static final int G_ESTIMATE_CMD = 0x605, G_COLLECTIONS = 0x607, G_COLLECTION = 0x608, G_CLASS = 0x609,
        G_ID = 0x60A, G_ESTIMATE = 0x60C, G_RESPONSE = 0x60D, G_STATUS = 0x60E;
    static final int M_MOVE_ITEMS = 0x505, M_MOVE = 0x506, M_SRC = 0x507, M_SRC_FOLDER = 0x508, M_DST_FOLDER = 0x509,
        M_RESPONSE = 0x50A, M_STATUS = 0x50B, M_DST = 0x50C;
    static final int R_CALENDAR_ID = 0x805, R_MEETING_RESPONSE = 0x807, R_REQUEST_ID = 0x808, R_REQUEST = 0x809,
        R_RESULT = 0x80A, R_STATUS = 0x80B, R_USER_RESPONSE = 0x80C;
    static final int S_SEARCH = 0xF05, S_STORE = 0xF07, S_NAME = 0xF08, S_QUERY = 0xF09, S_OPTIONS = 0xF0A,
        S_RANGE = 0xF0B, S_STATUS = 0xF0C, S_RESPONSE = 0xF0D, S_RESULT = 0xF0E, S_PROPERTIES = 0xF0F, S_TOTAL = 0xF10;
    static final int GAL_DISPLAY_NAME = 0x1005;
    static final int T_SETTINGS = 0x1205, T_STATUS = 0x1206, T_GET = 0x1207, T_DEVICE = 0x1216, T_USER = 0x121D,
        T_ADDRESSES = 0x121E, T_SMTP = 0x121F;

    /**
     * Only these commands are served; Ping, Provision, ItemOperations and the folder create,
     * delete and update commands, which ActiveSync servers also take, fall to the 501 branch of
     * handle.
     */
    static final String COMMANDS_SERVED = "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,"
        + "GetItemEstimate,MoveItems,MeetingResponse,Search,Settings";
    static final String WBXML = "application/vnd.ms-sync.wbxml";
    /** Days kept per email filter type; 0 = all. */
    static final int[] FILTER_DAYS = {0, 1, 3, 7, 14, 30, 90, 180};
    static final int[] TRUNCATION_SIZES = {0, 512, 1024, 2048, 5120, 10240, 20480, 51200, 102400, -1};
    static final int[] MIME_TRUNCATION_SIZES = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400, -1};
    /** A UTC TIME_ZONE_INFORMATION block, base64. */
    static final String UTC = Base64.getEncoder().encodeToString(new byte[172]);

    /** What one device last got for one collection (or the folder list): ids and their signatures. */
    static final class State implements Serializable {
        int key, prevKey = -1, filter, window = 100, trunc = -1, bodyType = 1;
        boolean v12 = true, mime;
        Map<String, String> known = new HashMap<String, String>(), prevKnown;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final File data;
    private final int requestedPort;
    private final Map<String, Mailbox> users = new LinkedHashMap<String, Mailbox>();
    private final Map<String, State> states = new HashMap<String, State>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket socket;

    /** Port 0 picks a free port. */
    public MailServer(int port, File dataDir) {
        this.requestedPort = port;
        this.data = dataDir;
    }

    public synchronized MailServer start() throws IOException {
        for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length >= 2 && !f[0].startsWith("#")) {
                String address = f[0].toLowerCase(Locale.ROOT);
                users.put(address, new Mailbox(data, address, f[1], f.length > 2 ? f[2] : address));
            }
        }
        if (new File(data, ".state").isFile()) load();
        socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    open.add(s);
                    new Thread(() -> serve(s), "mailserver-connection").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "mailserver");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The ActiveSync URL, as autodiscovery gives it. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/Microsoft-Server-ActiveSync";
    }

    public void stop() throws IOException {
        socket.close();
        synchronized (open) {
            for (Socket s : open) s.close();
        }
    }

    /** Keeps the sync states and each user's ids and read and flag state in DATA/.state. */
    private void save() throws IOException {
        Map<String, Object[]> boxes = new HashMap<String, Object[]>();
        for (Mailbox m : users.values()) boxes.put(m.address, m.state());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(data, ".state").toPath()))) {
            out.writeObject(states);
            out.writeObject(boxes);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(new File(data, ".state").toPath()))) {
            states.putAll((Map<String, State>) in.readObject());
            for (Map.Entry<String, Object[]> e : ((Map<String, Object[]>) in.readObject()).entrySet()) {
                if (users.containsKey(e.getKey())) users.get(e.getKey()).restore(e.getValue());
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** Arguments: --port N --data DIR (also accepted as one space-separated argument). */
    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<String>(Arrays.asList(String.join(" ", args).trim().split("\\s+")));
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 8080;
        File dir = new File(a.contains("--data") ? a.get(a.indexOf("--data") + 1) : "data");
        MailServer server = new MailServer(port, dir).start();
        System.out.println("mailserver: " + server.getUrl() + " serving " + dir.getAbsolutePath() + " for " + server.users.keySet());
        Thread.currentThread().join();
    }

    // ---- HTTP/1.1 with keep-alive ----

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line; (line = line(in)) != null;) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> h = new HashMap<String, String>();
                for (String l; (l = line(in)) != null && !l.isEmpty();) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(Mime.RAW));
                    out.flush();
                }
                byte[] body = body(in, h);
                Reply r;
                try {
                    synchronized (this) {
                        r = handle(request[0], request.length > 1 ? request[1] : "/", h, body);
                        save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.code).append(r.code == 200 ? " OK" : r.code == 401 ? " Unauthorized" : " Error").append("\r\n");
                if (r.type != null) r.headers.put("Content-Type", r.type);
                r.headers.put("Content-Length", String.valueOf(r.body.length));
                for (Map.Entry<String, String> e : r.headers.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                out.write(sb.append("\r\n").toString().getBytes(Mime.RAW));
                out.write(r.body);
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection"))) break;
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') sb.append((char) b);
        if (b == -1 && sb.length() == 0) return null;
        return sb.toString().replaceAll("\r$", "");
    }

    private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (String.valueOf(h.get("transfer-encoding")).toLowerCase(Locale.ROOT).contains("chunked")) {
            for (int n; (n = Integer.parseInt(line(in).replaceAll(";.*", "").trim(), 16)) > 0; line(in)) copy(in, o, n);
            while (!line(in).isEmpty()) {
                // trailers
            }
        } else if (h.containsKey("content-length")) {
            copy(in, o, Integer.parseInt(h.get("content-length")));
        }
        return o.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream o, int n) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; n > 0; n -= r) {
            if ((r = in.read(buf, 0, Math.min(n, buf.length))) < 0) throw new IOException("body cut short");
            o.write(buf, 0, r);
        }
    }

    // ---- dispatch ----

    private Reply handle(String method, String target, Map<String, String> h, byte[] body) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) p.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
        }
        // Autodiscover is answered before and without any credential check, where ActiveSync
        // servers answer it only after authentication.
        if (path.toLowerCase(Locale.ROOT).endsWith("/autodiscover/autodiscover.xml")) return autodiscover(h.get("host"), body);
        File jad = new File(data, path.substring(path.lastIndexOf('/') + 1));
        if (path.endsWith(".jad") && jad.isFile()) return new Reply(200, "text/vnd.sun.j2me.app-descriptor", Files.readAllBytes(jad.toPath()));
        Mailbox u = auth(h.get("authorization"));
        if (u == null) {
            Reply r = new Reply(401, "text/plain", "Unauthorized".getBytes(Mime.RAW));
            r.headers.put("WWW-Authenticate", "Basic realm=\"mailserver\"");
            return r;
        }
        if (method.equals("OPTIONS")) {
            Reply r = new Reply(200, null, new byte[0]);
            r.headers.put("Allow", "OPTIONS,POST");
            r.headers.put("MS-Server-ActiveSync", "8.1");
            r.headers.put("MS-ASProtocolVersions", "2.5,12.0,12.1");
            r.headers.put("MS-ASProtocolCommands", COMMANDS_SERVED);
            return r;
        }
        String cmd = String.valueOf(p.get("Cmd")), device = u.address + "/" + p.get("DeviceId") + "/";
        if (cmd.equals("GetAttachment")) return attachment(u, p.get("AttachmentName"));
        if (cmd.equals("SendMail") || cmd.equals("SmartReply") || cmd.equals("SmartForward")) {
            if (!cmd.equals("SendMail")) body = smart(u, body, p.get("ItemId"), cmd.equals("SmartForward"));
            submit(u, body, "T".equals(p.get("SaveInSent")));
            return new Reply(200, null, new byte[0]);
        }
        Node req = body.length == 0 ? new Node(0) : Node.decode(new ByteArrayInputStream(body));
        Node r;
        switch (cmd) {
            case "FolderSync": r = folderSync(u, device, req); break;
            case "Sync": r = sync(u, device, req); break;
            case "GetItemEstimate": r = estimate(u, device, req); break;
            case "MoveItems": r = moveItems(u, device, req); break;
            case "MeetingResponse": r = meetingResponse(u, req); break;
            case "Search": r = search(req); break;
            case "Settings": r = settings(u, req); break;
            default: return new Reply(501, "text/plain", ("Unknown command " + cmd).getBytes(Mime.RAW));
        }
        return new Reply(200, WBXML, r.encode());
    }

    /** Basic auth; the user may be the address, its local part, or either after "DOMAIN\". */
    private Mailbox auth(String header) {
        try {
            String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            String user = up.substring(0, up.indexOf(':')).toLowerCase(Locale.ROOT), password = up.substring(up.indexOf(':') + 1);
            user = user.substring(user.lastIndexOf('\\') + 1);
            for (Mailbox m : users.values()) {
                if ((m.address.equals(user) || m.address.startsWith(user + "@")) && m.password.equals(password)) return m;
            }
        } catch (RuntimeException e) {
            // no or malformed credentials
        }
        return null;
    }

    private Reply autodiscover(String host, byte[] body) {
        Matcher m = Pattern.compile("<EMailAddress>([^<]*)</EMailAddress>").matcher(new String(body, StandardCharsets.UTF_8));
        String email = m.find() ? m.group(1).trim() : "";
        Mailbox u = users.get(email.toLowerCase(Locale.ROOT));
        String url = "http://" + (host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", "")) + ":" + getPort() + "/Microsoft-Server-ActiveSync";
        String action = u == null
            ? "<Error><Status>1</Status><Message>The email address can't be found.</Message><DebugData>MailUser</DebugData></Error>"
            : "<Settings><Server><Type>MobileSync</Type><Url>" + url + "</Url><Name>" + url + "</Name></Server></Settings>";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
            + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
            + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\">"
            + "<Culture>en:en</Culture><User>" + (u == null ? "" : "<DisplayName>" + u.name + "</DisplayName>")
            + "<EMailAddress>" + email + "</EMailAddress></User><Action>" + action + "</Action></Response></Autodiscover>";
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- sync keys ----

    /** The client's view for its key: the current one, or the previous one on a retry; null for an unknown key. */
    private static Map<String, String> base(State st, String key) {
        if (st == null) return null;
        if (key.equals(String.valueOf(st.key))) return st.known;
        return key.equals(String.valueOf(st.prevKey)) ? st.prevKnown : null;
    }

    private static void advance(State st, String key, Map<String, String> base, Map<String, String> now) {
        st.prevKey = Integer.parseInt(key);
        st.prevKnown = base;
        st.known = now;
        st.key++;
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    // ---- FolderSync ----

    private Node folderSync(Mailbox u, String device, Node req) {
        Node r = new Node(F_SYNC);
        String key = String.valueOf(req.val(F_KEY));
        if (key.equals("0")) states.put(device + "folders", new State());
        State st = states.get(device + "folders");
        Map<String, String> base = base(st, key), now = new HashMap<String, String>();
        if (base == null) {
            r.add(F_STATUS, 9);
            return r;
        }
        Node changes = new Node(F_CHANGES);
        for (Mailbox.Folder f : u.folders()) {
            String sig = f.parent + "/" + f.name + "/" + f.type;
            now.put(f.id, sig);
            if (!sig.equals(base.get(f.id))) {
                Node a = changes.add(base.containsKey(f.id) ? F_UPDATE : F_ADD);
                a.add(F_ID, f.id);
                a.add(F_PARENT, f.parent);
                a.add(F_NAME, f.name);
                a.add(F_TYPE, f.type);
            }
        }
        for (String id : base.keySet()) {
            if (!now.containsKey(id)) changes.add(F_DELETE).add(F_ID, id);
        }
        advance(st, key, base, now);
        r.add(F_STATUS, 1);
        r.add(F_KEY, st.key);
        Node count = new Node(F_COUNT);
        count.text = String.valueOf(changes.kids.size());
        changes.kids.add(0, count);
        r.kids.add(changes);
        return r;
    }

    // ---- Sync ----

    private Node sync(Mailbox u, String device, Node req) throws IOException {
        Node r = new Node(SYNC), collections = r.add(COLLECTIONS);
        Node in = req.child(COLLECTIONS);
        for (Node c : in == null ? new ArrayList<Node>() : in.all(COLLECTION)) collections.kids.add(syncCollection(u, device, c));
        return r;
    }

    private Node syncCollection(Mailbox u, String device, Node c) throws IOException {
        String id = c.val(COLLECTION_ID), key = String.valueOf(c.val(SYNC_KEY));
        Node out = new Node(COLLECTION);
        if (c.val(CLASS) != null) out.add(CLASS, c.val(CLASS));
        Node keyNode = out.add(SYNC_KEY, key);
        out.add(COLLECTION_ID, id);
        Mailbox.Folder f = u.folder(id);
        if (f != null && key.equals("0")) states.put(device + id, new State());
        State st = states.get(device + id);
        Map<String, String> base = f == null ? null : base(st, key);
        if (base == null) {
            keyNode.text = "0";
            out.add(STATUS, f == null ? 8 : 3);
            return out;
        }
        Map<String, String> known = new HashMap<String, String>(base);
        options(st, c);
        Node responses = new Node(RESPONSES), commands = new Node(COMMANDS), in = c.child(COMMANDS);
        boolean more = false, trash = !"0".equals(c.val(DELETES_AS_MOVES));
        if (!key.equals("0") && in != null) {
            for (Node cmd : in.kids) clientCommand(u, f, st, cmd, known, responses, trash);
        }
        if (!key.equals("0") && c.child(GET_CHANGES) != null && !"0".equals(c.val(GET_CHANGES))) {
            Map<String, String> now = current(u, f, st.filter);
            List<String> ops = diff(known, now);
            int n = Math.min(ops.size(), st.window);
            for (String op : ops.subList(0, n)) {
                String sid = op.substring(1);
                if (op.charAt(0) == 'D') {
                    commands.add(DELETE).add(SERVER_ID, sid);
                    known.remove(sid);
                } else {
                    Node a = commands.add(op.charAt(0) == 'A' ? ADD : CHANGE);
                    a.add(SERVER_ID, sid);
                    a.kids.add(data(u, f, sid, st, op.charAt(0) == 'C', false));
                    known.put(sid, now.get(sid));
                }
            }
            more = ops.size() > n;
        }
        advance(st, key, base, known);
        keyNode.text = String.valueOf(st.key);
        out.add(STATUS, 1);
        if (!commands.kids.isEmpty()) out.kids.add(commands);
        if (!responses.kids.isEmpty()) out.kids.add(responses);
        if (more) out.add(MORE);
        return out;
    }

    /** Window size, filter and body options as the request gives them; kept for later requests. */
    private static void options(State st, Node c) {
        if (c.val(WINDOW) != null) st.window = Math.max(1, Math.min(512, num(c.val(WINDOW), 100)));
        Node o = c.child(OPTIONS);
        if (o == null) return;
        st.filter = num(o.val(FILTER), st.filter);
        Node pref = o.child(B_PREFERENCE);
        st.v12 = pref != null;
        if (pref != null) {
            st.bodyType = num(pref.val(B_TYPE), 1);
            st.trunc = num(pref.val(B_TRUNCATION), -1);
        } else {
            st.mime = num(o.val(MIME_SUPPORT), 0) > 0;
            int t = num(o.val(st.mime ? MIME_TRUNCATION : TRUNCATION), -1);
            int[] sizes = st.mime ? MIME_TRUNCATION_SIZES : TRUNCATION_SIZES;
            st.trunc = t < 0 ? -1 : sizes[Math.min(t, sizes.length - 1)];
        }
    }

    /** Server ids and signatures of a folder's items, newest mail first, within the email filter. */
    private Map<String, String> current(Mailbox u, Mailbox.Folder f, int filter) throws IOException {
        List<Map.Entry<String, File>> items = new ArrayList<Map.Entry<String, File>>(u.items(f).entrySet());
        Map<String, String> r = new LinkedHashMap<String, String>();
        // Only mail folders are limited by the filter; calendar collections get every item here,
        // though ActiveSync filter types also bound calendar items to a past period.
        if (f.kind() != 'm') {
            for (Map.Entry<String, File> e : items) r.put(e.getKey(), u.signature(e.getValue()));
            return r;
        }
        final Map<File, Date> dates = new HashMap<File, Date>();
        for (Map.Entry<String, File> e : items) dates.put(e.getValue(), u.date(e.getValue()));
        items.sort((a, b) -> dates.get(b.getValue()).compareTo(dates.get(a.getValue())));
        long days = filter > 0 && filter < FILTER_DAYS.length ? FILTER_DAYS[filter] : 0;
        for (Map.Entry<String, File> e : items) {
            if (days == 0 || dates.get(e.getValue()).getTime() >= System.currentTimeMillis() - days * 86400000L) r.put(e.getKey(), u.signature(e.getValue()));
        }
        return r;
    }

    /** "D", "C" or "A" plus server id for what the client lacks: deletes, then changes, then adds. */
    private static List<String> diff(Map<String, String> known, Map<String, String> now) {
        List<String> ops = new ArrayList<String>(), adds = new ArrayList<String>();
        for (String sid : known.keySet()) {
            if (!now.containsKey(sid)) ops.add("D" + sid);
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!known.containsKey(e.getKey())) adds.add("A" + e.getKey());
            else if (!e.getValue().equals(known.get(e.getKey()))) ops.add("C" + e.getKey());
        }
        ops.addAll(adds);
        return ops;
    }

    private void clientCommand(Mailbox u, Mailbox.Folder f, State st, Node cmd, Map<String, String> known, Node responses, boolean trash)
            throws IOException {
        String sid = cmd.val(SERVER_ID);
        Node data = cmd.child(APPDATA);
        File file = sid == null || !sid.startsWith(f.id + ":") ? null : u.file(sid);
        if (cmd.tag == ADD) {
            Node r = responses.add(ADD);
            r.add(CLIENT_ID, cmd.val(CLIENT_ID));
            if (data == null || f.kind() == 'm') {
                r.add(STATUS, 6);
                return;
            }
            String created = u.create(f, data.toText(f.pages()).getBytes(StandardCharsets.UTF_8), true);
            r.add(SERVER_ID, created);
            r.add(STATUS, 1);
            known.put(created, u.signature(u.file(created)));
        } else if (cmd.tag == CHANGE) {
            if (file == null || data == null) {
                Node r = responses.add(CHANGE);
                r.add(SERVER_ID, sid);
                r.add(STATUS, 8);
                return;
            }
            if (f.kind() != 'm') {
                u.write(f, file, data);
            } else {
                Node flag = data.child(E_FLAG);
                u.setState(file, data.val(E_READ) == null ? u.read(file) : "1".equals(data.val(E_READ)),
                    flag == null ? u.flag(file) : String.valueOf(flag.val(E_FLAG_STATUS)).replace("null", ""));
            }
            known.put(sid, u.signature(file));
        } else if (cmd.tag == DELETE) {
            if (file != null) u.delete(f, file, trash);
            known.remove(sid);
        } else if (cmd.tag == FETCH) {
            Node r = responses.add(FETCH);
            r.add(SERVER_ID, sid);
            r.add(STATUS, file == null ? 8 : 1);
            if (file != null) r.kids.add(data(u, f, sid, st, false, true));
        }
    }

    // ---- item data ----

    private Node data(Mailbox u, Mailbox.Folder f, String sid, State st, boolean change, boolean full) throws IOException {
        File file = u.file(sid);
        if (f.kind() != 'm') {
            Node d = u.item(f, file);
            body(d, st, full, f.kind());
            return d;
        }
        Node d = new Node(APPDATA);
        Mime m = Mailbox.mime(file);
        if (!change) {
            String[] names = {"to", "cc", "from", "subject", "reply-to"};
            int[] tags = {E_TO, E_CC, E_FROM, E_SUBJECT, E_REPLY_TO};
            for (int i = 0; i < tags.length; i++) {
                if (m.header(names[i]) != null || tags[i] == E_SUBJECT) d.add(tags[i], tags[i] != E_SUBJECT ? m.named(names[i], false)
                    : String.valueOf(m.header(names[i])).replace("null", ""));
            }
            d.add(E_DATE, iso(u.date(file)));
            if (m.header("to") != null) d.add(E_DISPLAY_TO, m.named("to", true));
            String importance = String.valueOf(m.header("importance")) + m.header("x-priority");
            d.add(E_IMPORTANCE, importance.matches("(?is)high.*|null[12].*") ? 2 : importance.matches("(?is)low.*|null[45].*") ? 0 : 1);
        }
        d.add(E_READ, u.read(file) ? 1 : 0);
        if (!change) {
            mailBody(d, m, st, full);
            attachments(d, m, sid, st.v12);
            Map<String, String> ev = invitation(m);
            d.add(E_CLASS, ev != null ? "IPM.Schedule.Meeting.Request" : "IPM.Note");
            if (ev != null) meeting(d.add(E_MEETING), ev);
            d.add(E_CPID, 65001);
            d.add(E_CONTENT_CLASS, "urn:content-classes:message");
        }
        if (st.v12 && u.flag(file).matches("0*[1-9]\\d*")) {
            Node flag = d.add(E_FLAG);
            flag.add(E_FLAG_STATUS, u.flag(file));
            flag.add(E_FLAG_TYPE, "for follow-up");
        } else if (st.v12 && change) {
            d.add(E_FLAG);
        }
        return d;
    }

    private static void mailBody(Node d, Mime m, State st, boolean full) {
        int trunc = full ? -1 : st.trunc;
        if (!st.v12 && st.mime) {
            String raw = new String(m.raw.getBytes(Mime.RAW), StandardCharsets.UTF_8);
            String cut = cut(raw, trunc);
            d.add(E_MIME_TRUNCATED, cut.length() < raw.length() ? 1 : 0);
            d.add(E_MIME_SIZE, m.raw.length());
            d.add(E_MIME_DATA, cut);
            return;
        }
        Mime html = m.inline("text/html");
        StringBuilder plain = new StringBuilder();
        for (Mime p : m.leaves()) {
            if (!p.isAttachment() && p.type().equals("text/plain")) plain.append(plain.length() > 0 ? "\r\n" : "").append(p.text());
        }
        // A BodyPreference of type 3 (RTF) or 4 (MIME) still gets plain text, labelled type 1,
        // here; ActiveSync defines those types as RTF and the full MIME message.
        boolean asHtml = st.v12 && st.bodyType == 2 && html != null;
        String text = asHtml ? html.text() : plain.length() > 0 || html == null ? plain.toString()
            : html.text().replaceAll("(?s)<(style|script).*?</\\1>|<[^>]*>", "").replace("&nbsp;", " ");
        String cut = cut(text, trunc);
        int size = text.getBytes(StandardCharsets.UTF_8).length;
        if (st.v12) {
            Node b = d.add(B_BODY);
            b.add(B_TYPE, asHtml ? 2 : 1);
            b.add(B_SIZE, size);
            b.add(B_TRUNCATED, cut.length() < text.length() ? 1 : 0);
            b.add(B_DATA, cut);
        } else {
            d.add(E_BODY, cut);
            d.add(E_BODY_SIZE, size);
            d.add(E_BODY_TRUNCATED, cut.length() < text.length() ? 1 : 0);
        }
    }

    /** At most max UTF-8 bytes of s (all of it for max < 0). */
    private static String cut(String s, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return max < 0 || b.length <= max ? s : new String(Arrays.copyOf(b, max), StandardCharsets.UTF_8).replaceAll("\uFFFD$", "");
    }

    private static void attachments(Node d, Mime m, String sid, boolean v12) {
        List<Mime> list = m.attachments();
        Node all = list.isEmpty() ? null : d.add(v12 ? B_ATTACHMENTS : E_ATTACHMENTS);
        for (int i = 0; i < list.size(); i++) {
            Mime a = list.get(i);
            String name = a.filename() != null ? a.filename() : "attachment" + (i + 1) + (a.type().equals("message/rfc822") ? ".eml" : "");
            int size = a.type().equals("message/rfc822") ? a.body.length() : a.decoded().length;
            Node x = all.add(v12 ? B_ATTACHMENT : E_ATTACHMENT);
            x.add(v12 ? B_NAME : E_DISPLAY_NAME, name);
            x.add(v12 ? B_REFERENCE : E_ATT_NAME, sid + ":" + i);
            x.add(v12 ? B_METHOD : E_ATT_METHOD, 1);
            x.add(v12 ? B_SIZE : E_ATT_SIZE, size);
        }
    }

    /** Contact and event bodies in the form the request asked for: AirSyncBase or the page's own Body. */
    private static void body(Node d, State st, boolean full, char kind) {
        for (int i = 0; i < d.kids.size(); i++) {
            Node k = d.kids.get(i);
            if (k.tag != 0x109 && k.tag != 0x40B && k.tag != B_BODY) continue;
            String text = String.valueOf(k.tag == B_BODY && k.text == null ? k.val(B_DATA) : k.text).replace("null", "");
            String cut = cut(text, full ? -1 : st.trunc);
            Node b = new Node(st.v12 ? B_BODY : kind == 'c' ? 0x109 : 0x40B);
            d.kids.set(i, b);
            if (st.v12) {
                b.add(B_TYPE, 1);
                b.add(B_SIZE, text.getBytes(StandardCharsets.UTF_8).length);
                b.add(B_TRUNCATED, cut.length() < text.length() ? 1 : 0);
                b.add(B_DATA, cut);
            } else {
                b.text = cut;
                Node truncated = new Node(kind == 'c' ? 0x10B : 0x40C);
                truncated.text = cut.length() < text.length() ? "1" : "0";
                d.kids.add(i + 1, truncated);
            }
            return;
        }
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // ---- meetings ----

    /** The first event of a text/calendar part with METHOD:REQUEST, as property name to value (and "NAME;" to its parameters). */
    private static Map<String, String> invitation(Mime m) {
        for (Mime p : m.leaves()) {
            if (!p.type().equals("text/calendar")) continue;
            Map<String, String> ev = new HashMap<String, String>();
            boolean inEvent = false;
            for (String line : p.text().replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) inEvent = true;
                if (line.equalsIgnoreCase("END:VEVENT")) break;
                int c = line.indexOf(':');
                String name = c < 0 ? "" : line.substring(0, c).replaceAll(";.*", "").toUpperCase(Locale.ROOT);
                if (c > 0 && (inEvent || name.equals("METHOD")) && !ev.containsKey(name)) {
                    ev.put(name, line.substring(c + 1).trim());
                    ev.put(name + ";", line.substring(0, c));
                }
            }
            return "REQUEST".equalsIgnoreCase(ev.get("METHOD")) && ev.containsKey("DTSTART") ? ev : null;
        }
        return null;
    }

    /** iCalendar time to the compact UTC form; floating and zoned times are taken as UTC. */
    private static String compact(String v) {
        v = String.valueOf(v).trim();
        if (v.length() == 8) v += "T000000";
        return v.endsWith("Z") ? v : v + "Z";
    }

    private static String isoOf(String compact) {
        return compact.substring(0, 4) + "-" + compact.substring(4, 6) + "-" + compact.substring(6, 11) + ":"
            + compact.substring(11, 13) + ":" + compact.substring(13, 15) + ".000Z";
    }

    private static String organizer(Map<String, String> ev) {
        return String.valueOf(ev.get("ORGANIZER")).replaceAll("(?i)^mailto:", "").replace("null", "");
    }

    private static void meeting(Node r, Map<String, String> ev) {
        String start = compact(ev.get("DTSTART")), end = ev.containsKey("DTEND") ? compact(ev.get("DTEND")) : start;
        r.add(0x21A, ev.get("DTSTART").trim().length() == 8 ? 1 : 0);
        r.add(0x231, isoOf(start));
        r.add(0x21D, isoOf(ev.containsKey("DTSTAMP") ? compact(ev.get("DTSTAMP")) : start));
        r.add(0x21E, isoOf(end));
        r.add(0x21F, 0);
        r.add(0x221, String.valueOf(ev.get("LOCATION")).replace("null", ""));
        r.add(0x223, organizer(ev));
        r.add(0x226, 1);
        r.add(0x232, 0);
        r.add(0x220, 2);
        r.add(0x233, UTC);
        r.add(0x234, Base64.getEncoder().encodeToString(String.valueOf(ev.get("UID")).getBytes(StandardCharsets.UTF_8)));
    }

    /** Accept (1), tentative (2) or decline (3) a meeting request in the mailbox: records the answer (the calendar
     *  item unless declined, the request removed); the reply to the organizer is the client's to send. */
    private Node meetingResponse(Mailbox u, Node req) throws IOException {
        Node r = new Node(R_MEETING_RESPONSE);
        for (Node q : req.all(R_REQUEST)) {
            String sid = q.val(R_REQUEST_ID);
            int answer = num(q.val(R_USER_RESPONSE), 0);
            File file = sid == null ? null : u.file(sid);
            Map<String, String> ev = file == null ? null : invitation(Mailbox.mime(file));
            Node res = r.add(R_RESULT);
            res.add(R_REQUEST_ID, sid);
            if (ev == null || answer < 1 || answer > 3) {
                res.add(R_STATUS, 2);
                continue;
            }
            res.add(R_STATUS, 1);
            String summary = String.valueOf(ev.get("SUMMARY")).replace("null", "");
            if (answer != 3) {
                Matcher cn = Pattern.compile("(?i);CN=\"?([^\";:]*)").matcher(ev.get("ORGANIZER;") == null ? "" : ev.get("ORGANIZER;"));
                String event = "Timezone: " + UTC + "\nAllDayEvent: " + (ev.get("DTSTART").trim().length() == 8 ? 1 : 0)
                    + "\nDtStamp: " + compact(ev.containsKey("DTSTAMP") ? ev.get("DTSTAMP") : ev.get("DTSTART"))
                    + "\nStartTime: " + compact(ev.get("DTSTART")) + "\nEndTime: " + compact(ev.containsKey("DTEND") ? ev.get("DTEND") : ev.get("DTSTART"))
                    + "\nSubject: " + summary + "\nLocation: " + String.valueOf(ev.get("LOCATION")).replace("null", "")
                    + "\nUID: " + ev.get("UID") + "\nOrganizerName: " + (cn.find() ? cn.group(1) : organizer(ev))
                    + "\nOrganizerEmail: " + organizer(ev) + "\nBusyStatus: " + (answer == 1 ? 2 : 1) + "\nMeetingStatus: 3\nSensitivity: 0\n";
                res.add(R_CALENDAR_ID, u.create(u.folderOfType(8), event.getBytes(StandardCharsets.UTF_8), true));
            }
            u.delete(u.folder(sid.substring(0, sid.indexOf(':'))), file, true);
        }
        return r;
    }

    // ---- other commands ----

    private Node estimate(Mailbox u, String device, Node req) throws IOException {
        Node r = new Node(G_ESTIMATE_CMD), in = req.child(G_COLLECTIONS);
        for (Node c : in == null ? new ArrayList<Node>() : in.all(G_COLLECTION)) {
            String id = c.val(G_ID), key = String.valueOf(c.val(SYNC_KEY));
            Mailbox.Folder f = u.folder(id);
            Node opt = c.child(OPTIONS), res = r.add(G_RESPONSE);
            Map<String, String> base = key.equals("0") ? new HashMap<String, String>() : base(states.get(device + id), key);
            res.add(G_STATUS, f == null ? 2 : base == null ? 4 : 1);
            Node col = res.add(G_COLLECTION);
            if (c.val(G_CLASS) != null) col.add(G_CLASS, c.val(G_CLASS));
            col.add(G_ID, id);
            if (f != null && base != null) {
                int filter = num(c.val(FILTER) != null ? c.val(FILTER) : opt != null ? opt.val(FILTER) : null, 0);
                col.add(G_ESTIMATE, diff(base, current(u, f, filter)).size());
            }
        }
        return r;
    }

    private Node moveItems(Mailbox u, String device, Node req) throws IOException {
        Node r = new Node(M_MOVE_ITEMS);
        for (Node m : req.all(M_MOVE)) {
            String sid = m.val(M_SRC);
            Node res = r.add(M_RESPONSE);
            res.add(M_SRC, sid);
            File file = sid == null ? null : u.file(sid);
            Mailbox.Folder src = u.folder(m.val(M_SRC_FOLDER)), dst = u.folder(m.val(M_DST_FOLDER));
            if (file == null || src == null || !sid.startsWith(src.id + ":")) {
                res.add(M_STATUS, 1);
            } else if (dst == null || dst.kind() != src.kind() || dst == src) {
                res.add(M_STATUS, dst != null && dst.id.equals(src.id) ? 4 : 2);
            } else {
                String moved = u.move(file, dst);
                res.add(M_STATUS, 3);
                res.add(M_DST, moved);
                // this device already has the move: no delete or add for it on its next syncs
                if (states.containsKey(device + src.id)) states.get(device + src.id).known.remove(sid);
                if (states.containsKey(device + dst.id)) states.get(device + dst.id).known.put(moved, u.signature(u.file(moved)));
            }
        }
        return r;
    }

    /**
     * Only UserInformation and DeviceInformation get an answer; a request for another setting,
     * such as Oof or DevicePassword, is ignored and leaves no element or status of its own in the
     * reply.
     */
    private Node settings(Mailbox u, Node req) {
        Node r = new Node(T_SETTINGS);
        r.add(T_STATUS, 1);
        if (req.child(T_USER) != null) {
            Node info = r.add(T_USER);
            info.add(T_STATUS, 1);
            info.add(T_GET).add(T_ADDRESSES).add(T_SMTP, u.address);
        }
        if (req.child(T_DEVICE) != null) r.add(T_DEVICE).add(T_STATUS, 1);
        return r;
    }

    /** Search of the directory (directory.txt plus the users) by the start of a name, word or address. */
    private Node search(Node req) throws IOException {
        Node store = req.child(S_STORE), r = new Node(S_SEARCH);
        r.add(S_STATUS, 1);
        Node res = r.add(S_RESPONSE).add(S_STORE);
        // Only the GAL store is searched; a Mailbox store query, which ActiveSync servers from
        // protocol 12.0 on also run, gets status 3 here.
        if (store == null || !"GAL".equalsIgnoreCase(store.val(S_NAME))) {
            res.add(S_STATUS, 3);
            return r;
        }
        String query = String.valueOf(store.val(S_QUERY)).trim().toLowerCase(Locale.ROOT);
        Map<String, String[]> entries = new LinkedHashMap<String, String[]>();
        File dir = new File(data, "directory.txt");
        for (String line : dir.isFile() ? Files.readAllLines(dir.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            String[] e = Arrays.copyOf(line.split("\t"), 7);
            if (!line.trim().isEmpty() && !line.startsWith("#")) entries.put(e[0].trim().toLowerCase(Locale.ROOT), e);
        }
        for (Mailbox m : users.values()) {
            if (!entries.containsKey(m.address)) entries.put(m.address, Arrays.copyOf(new String[] {m.address, m.name}, 7));
        }
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] e : entries.values()) {
            String words = (" " + e[1] + " " + e[0].replaceAll("@.*", "") + " " + e[0]).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && (" " + words).replaceAll("[^\\p{L}\\p{N}@.]+", " ").contains(" " + query)) hits.add(e);
        }
        String[] range = String.valueOf(store.child(S_OPTIONS) == null ? null : store.child(S_OPTIONS).val(S_RANGE)).split("-");
        int from = num(range[0], 0), to = Math.min(hits.size() - 1, range.length > 1 ? num(range[1], 99) : 99);
        res.add(S_STATUS, 1);
        for (int i = from; i <= to; i++) {
            String[] e = hits.get(i);
            String name = e[1] == null ? e[0] : e[1].trim();
            int space = name.lastIndexOf(' ');
            String[] values = {name, e[2], e[3], e[4], e[5], e[0].replaceAll("@.*", ""), space < 0 ? name : name.substring(0, space),
                space < 0 ? "" : name.substring(space + 1), null, e[6], e[0]};
            Node p = res.add(S_RESULT).add(S_PROPERTIES);
            for (int t = 0; t < values.length; t++) {
                if (values[t] != null && !values[t].trim().isEmpty()) p.add(GAL_DISPLAY_NAME + t, values[t].trim());
            }
        }
        if (from <= to) res.add(S_RANGE, from + "-" + to);
        res.add(S_TOTAL, hits.size());
        return r;
    }

    private Reply attachment(Mailbox u, String name) {
        int c = name == null ? -1 : name.lastIndexOf(':');
        try {
            Mime a = Mailbox.mime(u.file(name.substring(0, c))).attachments().get(Integer.parseInt(name.substring(c + 1)));
            return new Reply(200, a.type(), a.type().equals("message/rfc822") ? a.body.getBytes(Mime.RAW) : a.decoded());
        } catch (Exception e) {
            return new Reply(500, "text/plain", ("No attachment " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- sending ----

    /** Delivers to local recipients' inboxes (without Bcc) and, if asked, to the sender's Sent Items. */
    private void submit(Mailbox from, byte[] message, boolean saveInSent) throws IOException {
        String raw = new String(message, Mime.RAW);
        Mime m = new Mime(raw);
        if (!m.headers.containsKey("date")) raw = "Date: " + Mime.rfc822Date(new Date()) + "\r\n" + raw;
        if (!m.headers.containsKey("from")) raw = "From: " + from.address + "\r\n" + raw;
        Mime full = new Mime(raw);
        String withoutBcc = full.head.replaceAll("(?im)^bcc:.*(\\r?\\n[ \\t].*)*(\\r?\\n|$)", "") + raw.substring(full.head.length());
        for (String to : full.addresses("to", "cc", "bcc")) {
            // Recipients without a mailbox in users.txt are skipped, with no relaying and no
            // bounce, so mail to outside addresses survives only as the Sent Items copy when one
            // is asked for.
            Mailbox r = users.get(to);
            if (r != null) r.create(r.folderOfType(2), withoutBcc.getBytes(Mime.RAW), false);
        }
        if (saveInSent) from.create(from.folderOfType(5), raw.getBytes(Mime.RAW), true);
    }

    /** The client's reply or forward with the original: quoted text for a reply, attached message for a forward. */
    private static byte[] smart(Mailbox u, byte[] message, String itemId, boolean forward) throws IOException {
        File original = itemId == null ? null : u.file(itemId);
        if (original == null) return message;
        Mime m = new Mime(new String(message, Mime.RAW)), o = Mailbox.mime(original);
        StringBuilder head = new StringBuilder(), inner = new StringBuilder();
        for (String line : m.head.split("\r?\n(?![ \t])")) {
            boolean content = line.toLowerCase(Locale.ROOT).matches("(?s)(content-[a-z-]+|mime-version):.*");
            (content ? inner : head).append(line).append("\r\n");
        }
        String b = "=_part_" + System.nanoTime();
        head.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(b).append("\"\r\n\r\n--").append(b)
            .append("\r\n").append(inner.toString().replaceAll("(?im)^mime-version:.*\r\n", "")).append("\r\n").append(m.body).append("\r\n--").append(b).append("\r\n");
        if (forward) {
            head.append("Content-Type: message/rfc822\r\nContent-Disposition: attachment; filename=\"forwarded.eml\"\r\n\r\n").append(o.raw);
        } else {
            Mime text = o.inline("text/plain");
            String quoted = "-----Original Message-----\r\nFrom: " + o.header("from") + "\r\nSent: " + o.header("date")
                + "\r\nSubject: " + o.header("subject") + "\r\n\r\n" + (text == null ? "" : text.text());
            head.append("Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
                .append(new String(quoted.getBytes(StandardCharsets.UTF_8), Mime.RAW));
        }
        return head.append("\r\n--").append(b).append("--\r\n").toString().getBytes(Mime.RAW);
    }
}
