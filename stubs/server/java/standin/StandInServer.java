/*
 * Stand-in for the app's server and for the licence server, written for this project's tests and
 * tries; it is not the real server. HTTP side: multipart/form-data POSTs routed on the last path
 * segment under any app path (auth, getitemkind, getitems, itemmgr2, getfile, with or without
 * ".php"), GETs of the kind-icon zip and of the APK named by the version check, the session
 * cookie, and the licence endpoint (.../activation.php), which always refuses.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each request on the pool's threads through handle: a GET is served only for the icon zip
 * or APK path named in the store, and a POST is parsed as multipart, counted and its parameters
 * kept for tests before it is routed. A login adds a random token to the sessions map and sends it
 * as the cookie; the four data endpoints look that cookie up and answer a session error without
 * it, so login must come first. The kinds XML and icon zip are built once at construction, and any
 * exception becomes a 500 with the exception text.
 */
public class StandInServer {

    /** Name of the one session cookie that login sets. */
    public static final String COOKIE = "STANDINSESSION";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final Color[] PALETTE = {new Color(0x1E88E5), new Color(0xE53935), new Color(0x43A047),
        new Color(0xFB8C00), new Color(0x8E24AA)};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Store store;
    private final Map<String, Store.User> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    private final String kindsXml;
    private final byte[] iconZip;

    private StandInServer(int port, Store store) throws IOException {
        this.store = store;
        kindsXml = kindsXml();
        iconZip = iconZip();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Binds 127.0.0.1:port (0 picks a free port), reads data.xml and starts serving. */
    public static StandInServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Store store;
        try {
            store = Store.load();
        } catch (Exception e) {
            throw new IOException("cannot read data.xml: " + e.getMessage(), e);
        }
        StandInServer s = new StandInServer(port, store);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    /** Ends every session: the next cookie'd call is answered {@code <error msg="session"/>}. */
    public void expireSessions() {
        sessions.clear();
    }

    /**
     * Requests seen for a key: the endpoint ("auth", "getitemkind", "getitems", "itemmgr2",
     * "getfile", "activation", "iconzip", "apk"), or endpoint/mode ("itemmgr2/add",
     * "activation/delete", "auth/versioncheck", "auth/login").
     */
    public int requestCount(String key) {
        return counts.getOrDefault(key, 0);
    }

    /** The text parameters of the last request to an endpoint (the upload as "upfile" = its file name). */
    public Map<String, String> lastParams(String endpoint) {
        return lastParams.get(endpoint);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8765"));
        StandInServer s = start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/<appPath>/ (any app path)");
    }

    // --- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.php$", "");
            if (ex.getRequestMethod().equals("GET")) {
                String res = store.kinds.getAttribute("resourcefile");
                if (!res.isEmpty() && path.endsWith("/" + res)) {
                    count("iconzip", null);
                    reply(ex, 200, "application/zip", iconZip);
                } else if (!store.apkPath.isEmpty() && path.endsWith("/" + store.apkPath)) {
                    count("apk", null);
                    reply(ex, 200, "application/vnd.android.package-archive", zip(new HashMap<>()));
                } else {
                    reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            byte[][] upload = new byte[1][];
            parseMultipart(ex, p, upload);
            String mode = name.equals("auth") ? (p.containsKey("versioncheck") ? "versioncheck" : "login") : p.get("mode");
            count(name, mode);
            lastParams.put(name, p);
            if (name.equals("activation")) {
                // The licence stand-in never grants: no unlockkey, never "success".
                xml(ex, "<result msg=\"refused\"/>");
                return;
            }
            if (name.equals("auth")) {
                auth(ex, p);
                return;
            }
            if (!List.of("getitemkind", "getitems", "itemmgr2", "getfile").contains(name)) {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Store.User u = sessions.get(cookie(ex));
            if (u == null) {
                xml(ex, "<error msg=\"session\"/>");
            } else if (name.equals("getitemkind")) {
                xml(ex, kindsXml);
            } else if (name.equals("getitems")) {
                getItems(ex, p, u);
            } else if (name.equals("itemmgr2")) {
                itemMgr(ex, p, upload[0], u);
            } else {
                getFile(ex, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void count(String name, String mode) {
        counts.merge(name, 1, Integer::sum);
        if (mode != null) {
            counts.merge(name + "/" + mode, 1, Integer::sum);
        }
    }

    private static String cookie(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : h == null ? new String[0] : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                return kv[1];
            }
        }
        return "";
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/xml; charset=UTF-8", (XML + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Text parts into p (UTF-8); the "upfile" part's bytes into upload[0] and its name into p. */
    private static void parseMultipart(HttpExchange ex, Map<String, String> p, byte[][] upload) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += body[start] == '\r' ? 2 : 1;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            int end = next - (body[next - 1] == '\n' ? (body[next - 2] == '\r' ? 2 : 1) : 0);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                byte[] value = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                if (fm.find()) {
                    p.put(nm.group(1), fm.group(1));
                    upload[0] = value;
                } else {
                    p.put(nm.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // --- endpoints

    private void auth(HttpExchange ex, Map<String, String> p) throws IOException {
        if (p.containsKey("versioncheck")) {
            String url = "";
            if (!store.apkPath.isEmpty() && store.appVersion > Store.toInt(p.get("version"), 0)) {
                url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + store.apkPath;
            }
            xml(ex, "<appinfo path=\"" + esc(url) + "\"/>");
            return;
        }
        Store.User u = store.login(p.getOrDefault("useraccount", ""), p.getOrDefault("password", ""));
        if (u == null) {
            xml(ex, "<result msg=\"ng\"/>");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        xml(ex, "<item userid=\"" + esc(u.userid) + "\" loginid=\"" + esc(u.loginid) + "\" admin=\"" + esc(u.admin)
                + "\" username=\"" + esc(u.username) + "\" mode=\"" + esc(u.mode) + "\"/>");
    }

    private String kindsXml() {
        Element k = store.kinds;
        StringBuilder b = new StringBuilder("<itemkinds");
        attrs(b, k, "resourcedate", "resourcefile", "labelname");
        b.append(">\n");
        NodeList kinds = k.getElementsByTagName("kind");
        for (int i = 0; i < kinds.getLength(); i++) {
            Element kind = (Element) kinds.item(i);
            b.append(" <kind");
            attrs(b, kind, "kindid", "title", "orderno", "labelname");
            b.append(">\n");
            NodeList fields = kind.getElementsByTagName("item");
            for (int j = 0; j < fields.getLength(); j++) {
                Element f = (Element) fields.item(j);
                f.setAttribute("itemkind", kind.getAttribute("kindid"));
                b.append("  <item");
                attrs(b, f, "id", "itemkind", "title", "comment", "orderno", "datakind", "max", "min", "decimaldigits",
                        "selectlist", "selectno", "unit", "def", "blankcheck", "multiline", "iconlist");
                b.append("/>\n");
            }
            b.append(" </kind>\n");
        }
        return b.append("</itemkinds>").toString();
    }

    private static void attrs(StringBuilder b, Element e, String... names) {
        for (String n : names) {
            b.append(' ').append(n).append("=\"").append(esc(e.getAttribute(n))).append('"');
        }
    }

    private void getItems(HttpExchange ex, Map<String, String> p, Store.User u) throws IOException {
        StringBuilder b = new StringBuilder();
        int[] total = new int[1];
        synchronized (store) {
            List<Store.Item> list = new ArrayList<>();
            if (p.containsKey("id")) {
                Store.Item it = store.item(Store.toInt(p.get("id"), 0));
                if (it != null && Store.canSee(it, u)) {
                    list.add(it);
                    if ("1".equals(p.get("rev_flg"))) {
                        list.addAll(it.history);
                    }
                }
                total[0] = list.size();
            } else {
                list = store.query(p, u, total);
            }
            for (Store.Item it : list) {
                itemXml(b, it, u);
            }
        }
        xml(ex, "<items all=\"" + total[0] + "\">\n" + b + "</items>");
    }

    private void itemXml(StringBuilder b, Store.Item it, Store.User u) {
        Store.FileEntry pic = it.firstPicture();
        Store.User cu = store.userById(it.createuserid), eu = store.userById(it.edituserid);
        b.append(" <item id=\"").append(it.id).append("\" sendid=\"").append(esc(it.sendid))
                .append("\" filetype=\"").append(pic == null ? "" : pic.type)
                .append("\" filesize=\"").append(pic == null ? 0 : pic.bytes.length)
                .append("\" filename=\"").append(pic == null ? "" : esc(pic.orderno + "/" + pic.name))
                .append("\" datetime=\"").append(esc(it.datetime)).append("\" updatetime=\"").append(esc(it.updatetime))
                .append("\" title=\"").append(esc(it.title)).append("\" comment=\"").append(esc(it.comment))
                .append("\" keyword=\"").append(esc(it.keyword)).append("\" lat=\"").append(it.lat)
                .append("\" lon=\"").append(it.lon).append("\" alt=\"").append(it.alt).append("\" ortx=\"").append(it.ortx)
                .append("\" orty=\"").append(it.orty).append("\" ortz=\"").append(it.ortz)
                .append("\" createloginid=\"").append(esc(it.createloginid)).append("\" entyloginid=\"")
                .append(esc(it.entyloginid)).append("\" createuserid=\"").append(esc(it.createuserid))
                .append("\" ac=\"").append(Store.canEdit(it, u) ? "rw" : "r").append("\" itemkind=\"").append(it.itemkind)
                .append("\" edituserid=\"").append(esc(it.edituserid))
                .append("\" createuser=\"").append(cu == null ? "" : esc(cu.username))
                .append("\" edituser=\"").append(eu == null ? "" : esc(eu.username)).append("\">\n");
        for (Store.FileEntry f : it.files) {
            b.append("  <file id=\"").append(f.id).append("\" orderno=\"").append(f.orderno)
                    .append("\" filename=\"").append(esc(f.name)).append("\" filetype=\"").append(esc(f.type))
                    .append("\" filesize=\"").append(f.bytes.length).append("\" title=\"").append(esc(f.title))
                    .append("\" datetime=\"").append(esc(f.datetime)).append("\" setdatetime=\"").append(esc(f.setdatetime))
                    .append("\" updatetime=\"").append(esc(f.updatetime)).append("\"/>\n");
        }
        b.append(" </item>\n");
    }

    private void itemMgr(HttpExchange ex, Map<String, String> p, byte[] upload, Store.User u) throws IOException {
        String mode = p.getOrDefault("mode", "");
        Map<String, Object> info = Store.jsonObject(p.get("fileinfo"));
        String r;
        switch (mode) {
            case "fileinfo_update":
                r = store.fileInfo(info, p, u);
                if (!r.startsWith("!")) {
                    xml(ex, "<item id=\"" + store.pendingItem(r) + "\" filekey=\"" + r + "\"/>");
                    return;
                }
                break;
            case "file_update":
                r = store.fileUpdate(Store.str(info.get("filekey")), Store.toInt(p.get("orderno"), 0),
                        p.getOrDefault("title", ""), p.get("upfile"), upload);
                break;
            case "file_commit":
                boolean ok = store.fileCommit(Store.str(info.get("filekey")));
                xml(ex, ok ? "<result code=\"0\" msg=\"ok\"/>" : "<result code=\"-2\" msg=\"no such filekey\"/>");
                return;
            default:
                r = store.save(mode, p, u);
        }
        xml(ex, r.startsWith("!") ? "<result msg=\"" + esc(r.substring(1)) + "\"/>" : "<item id=\"" + r + "\"/>");
    }

    private void getFile(HttpExchange ex, Map<String, String> p) throws IOException {
        String name = p.getOrDefault("filename", "");
        boolean small = name.startsWith("s_") && store.fileBytes(name) == null;
        byte[] bytes = store.fileBytes(small ? name.substring(2) : name);
        if (bytes == null) {
            reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, small ? "image/jpeg" : "application/octet-stream", small ? thumbnail(bytes) : bytes);
    }

    // --- pictures

    /** A JPEG at most 160 px wide or high, or the bytes as they are when they are no picture. */
    static byte[] thumbnail(byte[] bytes) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) {
                return bytes;
            }
            double s = Math.min(1.0, 160.0 / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, "jpg", out) ? out.toByteArray() : bytes;
        } catch (Exception e) {
            return bytes;
        }
    }

    /** icon<kindid>.png (a circle) per kind and one shape per iconlist name, in the kind's colour. */
    private byte[] iconZip() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        NodeList kinds = store.kinds.getElementsByTagName("kind");
        for (int i = 0; i < kinds.getLength(); i++) {
            Element kind = (Element) kinds.item(i);
            Color c = kind.hasAttribute("color") ? Color.decode(kind.getAttribute("color")) : PALETTE[i % PALETTE.length];
            files.put("icon" + kind.getAttribute("kindid") + ".png", png(c, 0));
            NodeList fields = kind.getElementsByTagName("item");
            for (int j = 0; j < fields.getLength(); j++) {
                String[] icons = ((Element) fields.item(j)).getAttribute("iconlist").split("¶");
                for (int n = 0; n < icons.length; n++) {
                    if (!icons[n].isEmpty()) {
                        files.put(icons[n], png(c, n + 1));
                    }
                }
            }
        }
        return zip(files);
    }

    private static byte[] png(Color c, int shape) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape s;
        switch (shape % 4) {
            case 0: s = new Ellipse2D.Double(2, 2, 28, 28); break;
            case 1: s = new Rectangle2D.Double(3, 3, 26, 26); break;
            case 2: s = new Polygon(new int[] {16, 30, 2}, new int[] {2, 29, 29}, 3); break;
            default: s = new Polygon(new int[] {16, 30, 16, 2}, new int[] {1, 16, 31, 16}, 4);
        }
        g.setColor(c);
        g.fill(s);
        g.setColor(c.darker().darker());
        g.setStroke(new BasicStroke(2f));
        g.draw(s);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append("&#9;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
