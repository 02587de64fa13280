/*
 * Stand-in mail-sync server for tries and tests (host side, not part of the app): one user's data
 * under DATA/<address>/. Each directory is a folder; in mail folders every file is an RFC 822
 * message, in Contacts and Calendar (and folders below them) every file is an item in Node's text
 * form. Folder and item ids, read and flag state are kept by the server in DATA/.state (MailServer).
 */
package mailserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mailbox {
    /** Top-level folders every user has, with their folder types. */
    static final String[] SPECIAL = {"Inbox", "Drafts", "Deleted Items", "Sent Items", "Outbox", "Calendar", "Contacts"};
    static final int[] SPECIAL_TYPES = {2, 3, 4, 5, 6, 8, 9};
    static final int APPDATA = 0x1D;
    private static final Map<String, Mime> PARSED = new HashMap<String, Mime>();
    private static int sequence;

    static final class Folder {
        String id, parent, name;
        int type;
        File dir;

        /** 'm' mail, 'c' contacts, 'e' calendar. */
        char kind() {
            return type == 8 || type == 13 ? 'e' : type == 9 || type == 14 ? 'c' : 'm';
        }

        int[] pages() {
            return kind() == 'c' ? new int[] {17, 1, 12} : new int[] {4, 17};
        }
    }

    final String address, password, name;
    final File dir;
    private final Map<String, String> ids = new HashMap<String, String>();
    private final Map<String, String> paths = new HashMap<String, String>();
    /** Relative file path to {read, flag status}. */
    private final Map<String, String[]> flags = new HashMap<String, String[]>();
    private int next;

    Mailbox(File data, String address, String password, String name) {
        this.address = address;
        this.password = password;
        this.name = name;
        this.dir = new File(data, address);
        for (String s : SPECIAL) new File(dir, s).mkdirs();
    }

    /** Folder and item ids and read and flag state, as the server keeps them across restarts. */
    Object[] state() {
        return new Object[] {ids, paths, flags, next};
    }

    @SuppressWarnings("unchecked")
    void restore(Object[] state) {
        ids.putAll((Map<String, String>) state[0]);
        paths.putAll((Map<String, String>) state[1]);
        flags.putAll((Map<String, String[]>) state[2]);
        next = (Integer) state[3];
    }

    List<Folder> folders() {
        List<Folder> r = new ArrayList<Folder>();
        scan(dir, "0", 0, r);
        return r;
    }

    private void scan(File d, String parent, int parentType, List<Folder> r) {
        File[] subs = d.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        Arrays.sort(subs);
        for (File s : subs) {
            Folder f = new Folder();
            f.dir = s;
            f.id = id(s, null);
            f.parent = parent;
            f.name = s.getName();
            int special = Arrays.asList(SPECIAL).indexOf(f.name);
            f.type = parentType == 0 ? (special < 0 ? 12 : SPECIAL_TYPES[special])
                : parentType == 8 || parentType == 13 ? 13 : parentType == 9 || parentType == 14 ? 14 : 12;
            r.add(f);
            scan(s, f.id, f.type, r);
        }
    }

    Folder folder(String id) {
        for (Folder f : folders()) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    Folder folderOfType(int type) {
        for (Folder f : folders()) {
            if (f.type == type) return f;
        }
        return null;
    }

    /** Items of a folder by server id ("folderId:n"), in file name order. */
    Map<String, File> items(Folder f) {
        Map<String, File> r = new LinkedHashMap<String, File>();
        File[] files = f.dir.listFiles(x -> x.isFile() && !x.getName().startsWith("."));
        Arrays.sort(files);
        for (File x : files) r.put(id(x, f.id), x);
        return r;
    }

    private String id(File f, String folderId) {
        String rel = rel(f), id = ids.get(rel);
        if (id == null) {
            id = folderId == null ? String.valueOf(++next) : folderId + ":" + ++next;
            ids.put(rel, id);
            paths.put(id, rel);
        }
        return id;
    }

    private String rel(File f) {
        return dir.toPath().relativize(f.toPath()).toString();
    }

    /** The item's file, or null when gone. */
    File file(String serverId) {
        int colon = serverId.indexOf(':');
        Folder folder = paths.containsKey(serverId) || colon < 0 ? null : folder(serverId.substring(0, colon));
        if (folder != null) items(folder);
        String rel = paths.get(serverId);
        File f = rel == null ? null : new File(dir, rel);
        return f != null && f.isFile() ? f : null;
    }

    /** Changes whenever the file or its read/flag state changes. */
    String signature(File f) {
        return f.lastModified() + "/" + f.length() + "/" + read(f) + "/" + flag(f);
    }

    boolean read(File f) {
        String[] s = flags.get(rel(f));
        return s != null && s[0].equals("1");
    }

    String flag(File f) {
        String[] s = flags.get(rel(f));
        return s == null ? "" : s[1];
    }

    void setState(File f, boolean read, String flag) {
        flags.put(rel(f), new String[] {read ? "1" : "0", flag});
    }

    static synchronized Mime mime(File f) throws IOException {
        String key = f.getPath() + "/" + f.lastModified() + "/" + f.length();
        Mime m = PARSED.get(key);
        if (m == null) PARSED.put(key, m = new Mime(new String(Files.readAllBytes(f.toPath()), Mime.RAW)));
        return m;
    }

    Date date(File f) throws IOException {
        Date d = mime(f).date();
        return d != null ? d : new Date(f.lastModified());
    }

    /** Writes a new file into the folder and returns its server id. */
    String create(Folder f, byte[] content, boolean read) throws IOException {
        File file;
        synchronized (Mailbox.class) {
            file = new File(f.dir, System.currentTimeMillis() + "-" + ++sequence + (f.kind() == 'm' ? ".eml" : ".txt"));
        }
        Files.write(file.toPath(), content);
        setState(file, read, "");
        return id(file, f.id);
    }

    /** A contact or event as an ApplicationData element. */
    Node item(Folder f, File file) throws IOException {
        return Node.fromText(APPDATA, new String(Files.readAllBytes(file.toPath()), "UTF-8"), f.pages());
    }

    void write(Folder f, File file, Node data) throws IOException {
        Files.write(file.toPath(), data.toText(f.pages()).getBytes("UTF-8"));
    }

    /** Moves the file into another folder, keeping its state; returns the new server id. */
    String move(File file, Folder to) throws IOException {
        File target = new File(to.dir, file.getName());
        if (target.exists()) target = new File(to.dir, System.nanoTime() + "-" + file.getName());
        String[] state = flags.remove(rel(file));
        Files.move(file.toPath(), target.toPath());
        if (state != null) flags.put(rel(target), state);
        return id(target, to.id);
    }

    /** Mail goes to Deleted Items unless asked otherwise or already there; other items are removed. */
    void delete(Folder f, File file, boolean toTrash) throws IOException {
        if (f.kind() == 'm' && toTrash && f.type != 4) {
            move(file, folderOfType(4));
        } else {
            flags.remove(rel(file));
            Files.delete(file.toPath());
        }
    }
}
