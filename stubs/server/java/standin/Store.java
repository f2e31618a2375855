/*
 * Stand-in for the app's server (data side), written for this project's tests and tries; it is not
 * the real server. It keeps the users, the kinds with their fields and the app version read from
 * data.xml, and in memory the items, their revisions and their files as the app sends them.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Store {

    /** A user of data.xml. admin "1" may edit every item; mode "1" sees only own items. */
    public static class User {
        public String userid, loginid, account, password, username, admin, mode;
    }

    /** A stored file of an item; name is unique on the whole server. */
    public static class FileEntry {
        public int id, orderno;
        public String name, type, title, datetime, setdatetime, updatetime;
        public byte[] bytes;

        FileEntry copy() {
            FileEntry f = new FileEntry();
            f.id = id; f.orderno = orderno; f.name = name; f.type = type; f.title = title;
            f.datetime = datetime; f.setdatetime = setdatetime; f.updatetime = updatetime; f.bytes = bytes;
            return f;
        }
    }

    /** An item (report). history holds the older versions kept by revision_add, newest first. */
    public static class Item {
        public int id, itemkind;
        public String sendid = "", title = "", comment = "", keyword = "", datetime = "", updatetime = "",
                setdatetime = "", createloginid = "", entyloginid = "", createuserid = "", edituserid = "";
        public float lat, lon, alt, ortx, orty, ortz;
        public List<FileEntry> files = new ArrayList<>();
        public List<Item> history = new ArrayList<>();

        Item copy() {
            Item c = new Item();
            c.id = id; c.itemkind = itemkind; c.sendid = sendid; c.title = title; c.comment = comment;
            c.keyword = keyword; c.datetime = datetime; c.updatetime = updatetime; c.setdatetime = setdatetime;
            c.createloginid = createloginid; c.entyloginid = entyloginid; c.createuserid = createuserid;
            c.edituserid = edituserid; c.lat = lat; c.lon = lon; c.alt = alt; c.ortx = ortx; c.orty = orty;
            c.ortz = ortz; c.files = new ArrayList<>(files);
            return c;
        }

        /** The first picture, by orderno, or null. */
        public FileEntry firstPicture() {
            for (FileEntry f : files) {
                if (f.type.equals("jpg") || f.type.equals("jpeg")) {
                    return f;
                }
            }
            return null;
        }
    }

    /** A file list announced by fileinfo_update, waiting for its uploads and its commit. */
    private static class Pending {
        int itemId;
        List<Object> list = new ArrayList<>();
        Map<Integer, String[]> uploadNames = new HashMap<>();
        Map<Integer, byte[]> uploads = new HashMap<>();
    }

    final int appVersion;
    final String apkPath;
    final Element kinds;
    final List<User> users = new ArrayList<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextItemId = 1, nextFileId = 1, nextFileKey = 1;

    /** Reads data.xml: the system property standin.data, else stubs/server/data.xml, else the classpath. */
    static Store load() throws Exception {
        String path = System.getProperty("standin.data", "stubs/server/data.xml");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc;
        if (new File(path).isFile()) {
            doc = f.newDocumentBuilder().parse(new File(path));
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/data.xml")) {
                if (in == null) {
                    throw new IllegalStateException("data.xml not found at " + new File(path).getAbsolutePath());
                }
                doc = f.newDocumentBuilder().parse(in);
            }
        }
        return new Store(doc.getDocumentElement());
    }

    private Store(Element root) {
        Element app = (Element) root.getElementsByTagName("app").item(0);
        appVersion = Integer.parseInt(app.getAttribute("version"));
        apkPath = app.getAttribute("apk");
        kinds = (Element) root.getElementsByTagName("itemkinds").item(0);
        NodeList us = root.getElementsByTagName("user");
        for (int i = 0; i < us.getLength(); i++) {
            Element e = (Element) us.item(i);
            User u = new User();
            u.userid = e.getAttribute("userid"); u.loginid = e.getAttribute("loginid");
            u.account = e.getAttribute("account"); u.password = e.getAttribute("password");
            u.username = e.getAttribute("username"); u.admin = e.getAttribute("admin"); u.mode = e.getAttribute("mode");
            users.add(u);
        }
        Element seeds = (Element) root.getElementsByTagName("items").item(0);
        NodeList is = seeds == null ? null : seeds.getElementsByTagName("item");
        for (int i = 0; is != null && i < is.getLength(); i++) {
            Element e = (Element) is.item(i);
            Map<String, String> p = new HashMap<>();
            for (int a = 0; a < e.getAttributes().getLength(); a++) {
                p.put(e.getAttributes().item(a).getNodeName(), e.getAttributes().item(a).getNodeValue());
            }
            Item it = new Item();
            it.id = nextItemId++;
            it.createuserid = p.getOrDefault("createuserid", "");
            User owner = userById(it.createuserid);
            it.createloginid = owner == null ? "" : owner.loginid;
            apply(it, p, owner);
            it.datetime = p.getOrDefault("datetime", now());
            it.updatetime = p.getOrDefault("updatetime", it.datetime);
            items.put(it.id, it);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public synchronized User login(String account, String password) {
        for (User u : users) {
            if (u.account.equals(account) && u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userById(String userid) {
        for (User u : users) {
            if (u.userid.equals(userid)) {
                return u;
            }
        }
        return null;
    }

    /** A snapshot of the current items, by id. */
    public synchronized List<Item> items() {
        return new ArrayList<>(items.values());
    }

    public synchronized Item item(int id) {
        return items.get(id);
    }

    /** The stored bytes of a file by its stored name, or null. */
    public synchronized byte[] fileBytes(String name) {
        for (Item it : items.values()) {
            for (FileEntry f : it.files) {
                if (f.name.equals(name)) {
                    return f.bytes;
                }
            }
        }
        return null;
    }

    static boolean canSee(Item it, User u) {
        return !"1".equals(u.mode) || it.createuserid.equals(u.userid);
    }

    static boolean canEdit(Item it, User u) {
        return "1".equals(u.admin) || it.createuserid.equals(u.userid);
    }

    /** E8: the matching items, newest first; total[0] is the count before paging. */
    public synchronized List<Item> query(Map<String, String> p, User u, int[] total) {
        String[] keys = p.getOrDefault("key", "").trim().toLowerCase().split("[\\s\u3000]+");
        Set<Integer> kinds = new HashSet<>();
        for (String k : p.getOrDefault("kind", "").split("¶")) {
            if (!k.trim().isEmpty()) {
                kinds.add(toInt(k, -1));
            }
        }
        String owner = "2".equals(p.get("div")) ? p.get("createuserid") : null;
        boolean near = p.containsKey("flt") && p.containsKey("lat") && p.containsKey("lon");
        List<Item> hits = new ArrayList<>();
        for (Item it : items.values()) {
            String text = (it.title + "\n" + it.comment + "\n" + it.keyword).toLowerCase();
            boolean ok = canSee(it, u) && (kinds.isEmpty() || kinds.contains(it.itemkind))
                    && (owner == null || owner.equals(it.createuserid));
            for (String k : keys) {
                ok &= text.contains(k);
            }
            if (ok && near) {
                ok = metres(toFloat(p.get("lat")), toFloat(p.get("lon")), it.lat, it.lon) <= toFloat(p.get("flt"));
            }
            if (ok) {
                hits.add(it);
            }
        }
        hits.sort(Comparator.comparingInt((Item it) -> it.id).reversed());
        total[0] = hits.size();
        int top = Math.min(Math.max(toInt(p.get("top"), 0), 0), hits.size());
        int cnt = toInt(p.get("cnt"), 0);
        return hits.subList(top, cnt > 0 ? Math.min(hits.size(), top + cnt) : hits.size());
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * E11: add, revision_add, revision_update, delete. Returns the item id, or an error text
     * starting with "!".
     */
    public synchronized String save(String mode, Map<String, String> p, User u) {
        if (mode.equals("add")) {
            Item it = new Item();
            it.id = nextItemId++;
            it.sendid = p.getOrDefault("sendid", "");
            it.createuserid = u.userid;
            it.createloginid = u.loginid;
            apply(it, p, u);
            String dt = p.getOrDefault("datetime", "");
            it.datetime = dt.isEmpty() ? now() : dt;
            it.setdatetime = p.getOrDefault("setdatetime", "");
            it.updatetime = it.datetime;
            items.put(it.id, it);
            return String.valueOf(it.id);
        }
        Item it = items.get(toInt(p.get("id"), toInt(p.get("itemid"), 0)));
        if (it == null) {
            return "!no such item";
        }
        if (!canEdit(it, u)) {
            return "!not allowed";
        }
        switch (mode) {
            case "revision_add":
                Item old = it.copy();
                old.history = new ArrayList<>();
                it.history.add(0, old);
                apply(it, p, u);
                it.updatetime = now();
                return String.valueOf(it.id);
            case "revision_update":
                apply(it, p, u);
                it.updatetime = now();
                return String.valueOf(it.id);
            case "delete":
                items.remove(it.id);
                return String.valueOf(it.id);
            default:
                return "!unknown mode " + mode;
        }
    }

    private static void apply(Item it, Map<String, String> p, User editor) {
        it.title = p.getOrDefault("title", it.title);
        it.comment = p.getOrDefault("comment", it.comment);
        it.keyword = p.getOrDefault("keyword", it.keyword);
        it.itemkind = toInt(p.get("itemkind"), it.itemkind);
        it.lat = toFloat(p.getOrDefault("lat", "" + it.lat));
        it.lon = toFloat(p.getOrDefault("lon", "" + it.lon));
        it.alt = toFloat(p.getOrDefault("alt", "" + it.alt));
        it.ortx = toFloat(p.getOrDefault("ortx", "" + it.ortx));
        it.orty = toFloat(p.getOrDefault("orty", "" + it.orty));
        it.ortz = toFloat(p.getOrDefault("ortz", "" + it.ortz));
        if (editor != null) {
            it.edituserid = editor.userid;
            it.entyloginid = editor.loginid;
        }
    }

    /** E12: keeps the announced file list; returns the filekey, or an error text starting with "!". */
    public synchronized String fileInfo(Map<String, Object> info, Map<String, String> p, User u) {
        Item it = items.get(toInt(str(info.get("itemid")), toInt(p.get("itemid"), toInt(p.get("id"), 0))));
        if (it == null) {
            return "!no such item";
        }
        if (!canEdit(it, u)) {
            return "!not allowed";
        }
        Pending pe = new Pending();
        pe.itemId = it.id;
        if (info.get("filelist") instanceof List) {
            pe.list.addAll((List<?>) info.get("filelist"));
        }
        int key = nextFileKey++;
        pending.put(key, pe);
        return String.valueOf(key);
    }

    synchronized int pendingItem(String fileKey) {
        Pending pe = pending.get(toInt(fileKey, -1));
        return pe == null ? 0 : pe.itemId;
    }

    /** E13: one upload (or title change) for (filekey, orderno). Returns the item id or "!error". */
    public synchronized String fileUpdate(String fileKey, int orderno, String title, String fileName, byte[] bytes) {
        Pending pe = pending.get(toInt(fileKey, -1));
        if (pe == null) {
            return "!no such filekey";
        }
        pe.uploadNames.put(orderno, new String[] {title, fileName});
        if (bytes != null) {
            pe.uploads.put(orderno, bytes);
        }
        return String.valueOf(pe.itemId);
    }

    /** E14: applies the file list of the filekey; files not listed are removed. */
    public synchronized boolean fileCommit(String fileKey) {
        Pending pe = pending.remove(toInt(fileKey, -1));
        Item it = pe == null ? null : items.get(pe.itemId);
        if (it == null) {
            return false;
        }
        String now = now();
        List<FileEntry> next = new ArrayList<>();
        for (Object o : pe.list) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<?, ?> e = (Map<?, ?>) o;
            int orderno = toInt(str(e.get("orderno")), 0);
            byte[] bytes = pe.uploads.get(orderno);
            String[] up = pe.uploadNames.get(orderno);
            FileEntry f;
            if ("add".equals(e.get("mode"))) {
                if (bytes == null) {
                    continue;
                }
                f = new FileEntry();
                f.datetime = now;
                f.setdatetime = now;
            } else {
                FileEntry old = null;
                for (FileEntry x : it.files) {
                    if (String.valueOf(x.id).equals(str(e.get("fileid")))) {
                        old = x;
                    }
                }
                if (old == null) {
                    continue;
                }
                f = old.copy();
            }
            if (bytes != null) {
                f.id = nextFileId++;
                f.name = f.id + "_" + safeName(up[1]);
                f.type = extension(f.name);
                f.bytes = bytes;
            }
            f.orderno = orderno;
            f.title = e.get("title") != null ? str(e.get("title")) : up != null ? up[0] : "";
            f.updatetime = now;
            next.add(f);
        }
        next.sort(Comparator.comparingInt((FileEntry x) -> x.orderno));
        it.files = next;
        return true;
    }

    static String safeName(String name) {
        String n = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "file" : n;
    }

    static String extension(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static float toFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    // --- a tiny JSON reader for the fileinfo parameter: objects become Maps, arrays Lists,
    // and every scalar its text (numbers too), null stays null.

    static Object json(String s) {
        int[] i = {0};
        return value(s, i);
    }

    private static Object value(String s, int[] i) {
        skip(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            skip(s, i);
            if (s.charAt(i[0]) == (obj ? '}' : ']')) {
                i[0]++;
            } else {
                while (true) {
                    if (obj) {
                        skip(s, i);
                        String k = (String) value(s, i);
                        skip(s, i);
                        i[0]++; // ':'
                        m.put(k, value(s, i));
                    } else {
                        l.add(value(s, i));
                    }
                    skip(s, i);
                    if (s.charAt(i[0]++) != ',') {
                        break;
                    }
                }
            }
            return obj ? m : l;
        }
        StringBuilder b = new StringBuilder();
        if (c == '"') {
            for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
                char d = s.charAt(i[0]);
                if (d == '\\') {
                    d = s.charAt(++i[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
                        i[0] += 4;
                    } else {
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                }
                b.append(d);
            }
            i[0]++;
            return b.toString();
        }
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) {
            b.append(s.charAt(i[0]++));
        }
        return b.toString().equals("null") ? null : b.toString();
    }

    private static void skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) {
            i[0]++;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonObject(String s) {
        try {
            Object o = json(s == null ? "" : s);
            return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }
}
