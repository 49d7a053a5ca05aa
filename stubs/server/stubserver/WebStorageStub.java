/*
 * Stand-in for the web storage's XML API (cloud type 5) on the four hosts that the account JSON
 * names (webRelay, infoRelay, searchServer, serviceGateway; test names below). It answers the
 * requests that the type-5 handler, the net.obmevia helpers and the type-5 transfer class make, on
 * real files under StubServer.folder("webstorage"), which is the account's MySyncFolder. Entries
 * get numeric ids on first sight and keep them when renamed or moved. Only the token given to
 * start() is accepted, and a request that names a user must name the one given there; any other is
 * answered with HTTP 403.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WebStorageStub implements HttpHandler {
    public static final String WEB_RELAY = "webrelay.webstorage.test";
    public static final String INFO_RELAY = "inforelay.webstorage.test";
    public static final String SEARCH_SERVER = "search.webstorage.test";
    public static final String SERVICE_GATEWAY = "gateway.webstorage.test";
    public static final long QUOTA_MB = 1024;
    private static final long MB = 1024 * 1024;
    /** The longest side of a resized photo for each size format; 0 keeps the photo's size. */
    private static final int[] PHOTO_SIDES = { 0, 100, 50, 640, 150 };
    private static final Map<Long, File> ENTRIES = new HashMap<>();
    private static final Map<String, String[]> UPLOADS = new HashMap<>();
    private static long nextId = 101;
    private static String token;
    private static String user;
    private static File root;
    private static File uploads;

    /** Registers the stand-in, accepts the given user and token, and returns the MySyncFolder it keeps. */
    public static File start(String userId, String accountToken) throws Exception {
        StubServer.register(new WebStorageStub(), WEB_RELAY, INFO_RELAY, SEARCH_SERVER, SERVICE_GATEWAY);
        token = accountToken;
        user = userId;
        root = StubServer.folder("webstorage");
        uploads = StubServer.folder("webstorage-uploads");
        synchronized (ENTRIES) {
            ENTRIES.put(100L, root);
        }
        return root;
    }

    /** The id of an entry. */
    public static String id(File f) {
        synchronized (ENTRIES) {
            for (Map.Entry<Long, File> e : ENTRIES.entrySet()) {
                if (e.getValue().equals(f)) {
                    return String.valueOf(e.getKey());
                }
            }
            ENTRIES.put(nextId, f);
            return String.valueOf(nextId++);
        }
    }

    private static File entry(String id) {
        synchronized (ENTRIES) {
            File f = id == null || !id.matches("\\d+") ? null : ENTRIES.get(Long.parseLong(id));
            return f != null && f.exists() ? f : null;
        }
    }

    /** Keeps the ids of an entry and of everything in it when it moves from one path to another. */
    private static void relocate(File from, File to) {
        synchronized (ENTRIES) {
            String prefix = from.getPath() + File.separator;
            for (Map.Entry<Long, File> e : ENTRIES.entrySet()) {
                String path = e.getValue().getPath();
                if (path.equals(from.getPath())) {
                    e.setValue(to);
                } else if (path.startsWith(prefix)) {
                    e.setValue(new File(to, path.substring(prefix.length())));
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String want = path.startsWith("/webrelay/") ? WEB_RELAY : path.startsWith("/search/") ? SEARCH_SERVER
                : path.startsWith("/member/") ? SERVICE_GATEWAY : INFO_RELAY;
        if (!host.equals(want)) {
            StubServer.sendText(ex, 404, "text/plain", path + " is not served by " + host);
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Element xml = null;
        String tk = q.get("tk");
        if (path.startsWith("/webrelay/directdownload/") || path.startsWith("/webrelay/getresizedphoto/")) {
            tk = path.split("/")[3];
        } else if (!path.startsWith("/webrelay/")) {
            byte[] body = StubServer.body(ex);
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getDocumentElement();
            if (tk == null) {
                tk = text(xml, "token");
            }
        }
        String uid = xml == null ? null : text(xml, "userid");
        if (!token.equals(tk) || uid != null && !uid.isEmpty() && !uid.equals(user)) {
            StubServer.sendText(ex, 403, "text/plain", "invalid token or user");
            return;
        }
        String op = path.replaceFirst("^/\\w+/(\\w+)/.*$", "$1");
        switch (path.replaceFirst("^(/\\w+/\\w+/).*$", "$1")) {
        case "/folder/getmysyncfolder/":
            ok(ex, op, "<id>100</id>");
            break;
        case "/inforelay/browsefolder/":
            browse(ex, xml);
            break;
        case "/fsentry/getentryinfo/":
            entryInfo(ex, xml);
            break;
        case "/folder/create/":
            create(ex, xml);
            break;
        case "/folder/remove/":
        case "/file/remove/":
        case "/folder/rename/":
        case "/file/rename/":
        case "/folder/move/":
        case "/file/move/":
            change(ex, path.startsWith("/folder/"), op, xml);
            break;
        case "/file/copy/":
            copy(ex, xml);
            break;
        case "/search/sqlquery/":
            search(ex, xml);
            break;
        case "/member/getinfo/":
            long used = (StubServer.bytes(root) + MB - 1) / MB;
            ok(ex, op, "<usedcapacity>" + used + "</usedcapacity><freecapacity>" + (QUOTA_MB - used)
                    + "</freecapacity>");
            break;
        case "/webrelay/directdownload/":
            download(ex, q);
            break;
        case "/webrelay/getresizedphoto/":
            photo(ex, ex.getRequestURI().getRawPath());
            break;
        case "/webrelay/initbinaryupload/":
        case "/webrelay/resumebinaryupload/":
        case "/webrelay/finishbinaryupload/":
            upload(ex, op, q);
            break;
        default:
            StubServer.sendText(ex, 404, "text/plain", "no such api " + path);
        }
    }

    private static void browse(HttpExchange ex, Element xml) throws Exception {
        File folder = entry(text(xml, "folderid"));
        if (folder == null || !folder.isDirectory()) {
            status(ex, "browse", 218);
            return;
        }
        List<File> all = children(folder);
        int pageSize = Integer.parseInt(text(xml, "pagesize"));
        int page = Math.max(1, Integer.parseInt(text(xml, "page")));
        List<File> shown = pageSize == 0 ? all
                : all.subList(Math.min(all.size(), (page - 1) * pageSize), Math.min(all.size(), page * pageSize));
        StringBuilder out = new StringBuilder();
        out.append("<parent>").append(folder.equals(root) ? "0" : id(folder.getParentFile())).append("</parent>");
        out.append("<rawfoldername>").append(folder.equals(root) ? "MySyncFolder" : escape(folder.getName()))
                .append("</rawfoldername><totalcount>").append(all.size()).append("</totalcount>");
        for (File f : shown) {
            String tag = f.isDirectory() ? "folder" : "file";
            out.append('<').append(tag).append("><id>").append(id(f)).append("</id><display>")
                    .append(b64(f.getName())).append("</display>")
                    .append(f.isDirectory() ? "" : "<size>" + f.length() + "</size>")
                    .append(attribute(f)).append("</").append(tag).append('>');
        }
        ok(ex, "browse", out.toString());
    }

    private static void entryInfo(HttpExchange ex, Element xml) throws Exception {
        File f = entry(text(xml, "entryid"));
        if (f == null) {
            status(ex, "getentryinfo", "1".equals(text(xml, "isfolder")) ? 218 : 219);
            return;
        }
        StringBuilder out = new StringBuilder();
        out.append("<isfolder>").append(f.isDirectory() ? 1 : 0).append("</isfolder><display>").append(b64(f.getName()))
                .append("</display><parent>").append(f.equals(root) ? "0" : id(f.getParentFile())).append("</parent>")
                .append(attribute(f));
        if (!f.isDirectory()) {
            out.append("<mimetype>").append(mimeType(f)).append("</mimetype><filesize>").append(f.length())
                    .append("</filesize>");
        }
        ok(ex, "getentryinfo", out.toString());
    }

    private static void create(HttpExchange ex, Element xml) throws Exception {
        File parent = entry(text(xml, "parent"));
        if (parent == null || !parent.isDirectory()) {
            status(ex, "create", 218);
            return;
        }
        File folder = new File(parent, unb64(text(xml, "display")));
        if (folder.exists()) {
            status(ex, "create", 214);
            return;
        }
        folder.mkdir();
        ok(ex, "create", "<id>" + id(folder) + "</id>");
    }

    /** remove, rename or move of one folder or file. */
    private static void change(HttpExchange ex, boolean folder, String op, Element xml) throws Exception {
        File f = entry(text(xml, "id"));
        if (f == null || f.isDirectory() != folder) {
            status(ex, op, folder ? 218 : 219);
            return;
        }
        if (op.equals("remove")) {
            StubServer.deleteTree(f);
            ok(ex, op, "");
            return;
        }
        File to;
        if (op.equals("rename")) {
            to = new File(f.getParentFile(), unb64(text(xml, "display")));
        } else {
            File parent = entry(text(xml, "parent"));
            if (parent == null || !parent.isDirectory()) {
                status(ex, op, 218);
                return;
            }
            to = new File(parent, f.getName());
        }
        if (to.exists()) {
            status(ex, op, 214);
            return;
        }
        Files.move(f.toPath(), to.toPath());
        relocate(f, to);
        ok(ex, op, "");
    }

    private static void copy(HttpExchange ex, Element xml) throws Exception {
        File parent = entry(text(xml, "parent"));
        if (parent == null || !parent.isDirectory()) {
            status(ex, "copy", 218);
            return;
        }
        NodeList ids = xml.getElementsByTagName("fileid");
        for (int i = 0; i < ids.getLength(); i++) {
            File f = entry(ids.item(i).getTextContent());
            if (f == null || f.isDirectory()) {
                status(ex, "copy", 219);
                return;
            }
            File to = new File(parent, f.getName());
            if (to.exists()) {
                status(ex, "copy", 214);
                return;
            }
            Files.copy(f.toPath(), to.toPath());
        }
        ok(ex, "copy", "");
    }

    /**
     * Entries under ancestorid of the kind asked (1 folders, 2 files) whose names match keyword as a
     * LIKE pattern anywhere in the name, and, when ext lists any, end with one of its extensions.
     */
    private static void search(HttpExchange ex, Element xml) throws Exception {
        File ancestor = entry(text(xml, "ancestorid"));
        if (ancestor == null) {
            status(ex, "sqlquery", 218);
            return;
        }
        boolean folders = "1".equals(text(xml, "kind"));
        String keyword = text(xml, "keyword") == null ? "" : text(xml, "keyword");
        Pattern like = Pattern.compile(".*" + Pattern.quote(keyword).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")
                + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        String ext = text(xml, "ext") == null ? "" : text(xml, "ext").trim();
        List<String> exts = ext.isEmpty() ? null : Arrays.asList(ext.toLowerCase().split("\\s+"));
        List<File> found = new ArrayList<>();
        walk(ancestor, found);
        found.removeIf(f -> f.isDirectory() != folders || !like.matcher(f.getName()).matches()
                || exts != null && !exts.contains(f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase()));
        int offset = Integer.parseInt(text(xml, "offset"));
        int pageSize = Integer.parseInt(text(xml, "pagesize"));
        StringBuilder out = new StringBuilder("<total>" + found.size() + "</total>");
        for (File f : found.subList(Math.min(offset, found.size()), Math.min(offset + pageSize, found.size()))) {
            out.append("<entry><id>").append(id(f)).append("</id><rawentryname>").append(escape(f.getName()))
                    .append("</rawentryname><parent>").append(id(f.getParentFile())).append("</parent><size>")
                    .append(f.isDirectory() ? 0 : f.length()).append("</size>").append(attribute(f))
                    .append("<kind>").append(f.isDirectory() ? 1 : 2).append("</kind></entry>");
        }
        ok(ex, "sqlquery", out.toString());
    }

    private static void download(HttpExchange ex, Map<String, String> q) throws Exception {
        File f = entry(q.get("fi"));
        if (f == null || f.isDirectory()) {
            StubServer.sendText(ex, 404, "text/plain", "no file " + q.get("fi"));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            StubServer.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
        } else {
            StubServer.send(ex, 200, "application/octet-stream", data);
        }
    }

    /** A JPEG of the photo named by "pfd=<id>,st=<format>" in Base64, scaled to the format. */
    private static void photo(HttpExchange ex, String path) throws Exception {
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8)
                .replaceFirst("\\.jpg$", "");
        Map<String, String> params = new HashMap<>();
        for (String pair : unb64(name).split(",")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        File f = entry(params.get("pfd"));
        BufferedImage img = f == null || f.isDirectory() ? null : ImageIO.read(f);
        if (img == null) {
            StubServer.sendText(ex, 404, "text/plain", "no photo " + params.get("pfd"));
            return;
        }
        int side = PHOTO_SIDES[Integer.parseInt(params.get("st"))];
        double scale = side == 0 ? 1 : Math.min(1, side / (double) Math.max(img.getWidth(), img.getHeight()));
        int w = (int) Math.round(img.getWidth() * scale);
        int h = (int) Math.round(img.getHeight() * scale);
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", jpeg);
        StubServer.send(ex, 200, "image/jpeg", jpeg.toByteArray());
    }

    /**
     * initbinaryupload opens a transaction (or reopens the one named by tx) for na into folder pa;
     * resumebinaryupload appends its body; finishbinaryupload puts the file in place when it holds
     * all fs bytes.
     */
    private static void upload(HttpExchange ex, String op, Map<String, String> q) throws Exception {
        String[] tx;
        synchronized (UPLOADS) {
            tx = UPLOADS.get(String.valueOf(q.get("tx")));
        }
        if (op.equals("initbinaryupload")) {
            File parent = entry(q.get("pa"));
            if (parent == null || !parent.isDirectory()) {
                status(ex, op, 218);
                return;
            }
            if (tx == null) {
                tx = new String[] { UUID.randomUUID().toString(), q.get("pa"), unb64(q.get("na")), q.get("fs") };
                synchronized (UPLOADS) {
                    UPLOADS.put(tx[0], tx);
                }
            }
            ok(ex, op, "<transactionid>" + tx[0] + "</transactionid><offset>" + new File(uploads, tx[0]).length()
                    + "</offset>");
            return;
        }
        if (tx == null) {
            status(ex, op, 219);
            return;
        }
        File part = new File(uploads, tx[0]);
        if (op.equals("resumebinaryupload")) {
            try (OutputStream out = new FileOutputStream(part, true)) {
                ex.getRequestBody().transferTo(out);
            }
            ok(ex, op, "");
            return;
        }
        File parent = entry(tx[1]);
        if (parent == null || part.length() != Long.parseLong(tx[3])) {
            status(ex, op, parent == null ? 218 : 219);
            return;
        }
        File to = new File(parent, tx[2]);
        Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        synchronized (UPLOADS) {
            UPLOADS.remove(tx[0]);
        }
        ok(ex, op, "<fileid>" + id(to) + "</fileid>");
    }

    private static void ok(HttpExchange ex, String op, String body) throws IOException {
        StubServer.sendText(ex, 200, "text/xml", "<" + op + "><status>0</status>" + body + "</" + op + ">");
    }

    private static void status(HttpExchange ex, String op, int status) throws IOException {
        StubServer.sendText(ex, 200, "text/xml", "<" + op + "><status>" + status + "</status></" + op + ">");
    }

    private static String attribute(File f) {
        long t = f.lastModified() / 1000;
        return "<attribute><creationtime>" + t + "</creationtime><lastaccesstime>" + t
                + "</lastaccesstime><lastwritetime>" + t + "</lastwritetime></attribute>";
    }

    private static String mimeType(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private static List<File> children(File folder) {
        List<File> list = new ArrayList<>(Arrays.asList(folder.listFiles()));
        list.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareTo(b.getName()));
        return list;
    }

    private static void walk(File folder, List<File> into) {
        for (File f : children(folder)) {
            into.add(f);
            if (f.isDirectory()) {
                walk(f, into);
            }
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
