/*
 * Stand-in for the Dropbox v1 API servers (api.dropbox.com and api-content.dropbox.com): answers
 * the requests that the dropbox-client SDK and dumgr.DropBox make, on real files kept under
 * StubServer.folder("dropbox"). Only the access token given to start() is accepted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONValue;

public final class DropboxStub implements HttpHandler {
    public static final long QUOTA = 2L * 1024 * 1024 * 1024;
    /** When a chunk arrives at this offset, it is refused once with 503, as if the link dropped. */
    public static volatile long failChunkAt = -1;
    public static final AtomicInteger uploadsOpened = new AtomicInteger();

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\".*oauth_signature=\"[^&\"]*&([^\"]*)\"");
    private static final Map<String, Object[]> UPLOADS = new ConcurrentHashMap<>(); // id -> {File, offset}
    private static String key;
    private static String secret;
    private static File root;

    /** Registers the stand-in and accepts the given access token pair. */
    public static File start(String tokenKey, String tokenSecret) throws Exception {
        StubServer.register(new DropboxStub(), "api.dropbox.com", "api-content.dropbox.com");
        key = tokenKey;
        secret = tokenSecret;
        root = StubServer.folder("dropbox");
        return root;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = TOKEN.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        // Only the token key and the part of the PLAINTEXT signature after '&' are checked; the
        // consumer key and consumer secret, which the real service verifies, are ignored.
        if (!m.find() || !m.group(1).equals(key) || !m.group(2).equals(secret)) {
            error(ex, 401, "Unauthorized");
            return;
        }
        String uri = ex.getRequestURI().getPath();
        Map<String, String> p = StubServer.params(ex);
        String[] parts = uri.split("/", 4); // "", "1", call, rest
        String op = parts[2];
        String path = parts.length > 3 ? ("/" + parts[3]).replaceFirst("^/dropbox", "") : "";
        switch (op) {
            case "account": {
                Map<String, Object> quota = new LinkedHashMap<>();
                quota.put("quota", QUOTA);
                quota.put("normal", StubServer.bytes(root));
                quota.put("shared", 0L);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("display_name", key);
                info.put("uid", (long) key.hashCode());
                info.put("country", "US");
                info.put("quota_info", quota);
                json(ex, 200, info);
                return;
            }
            case "metadata": {
                File f = file(path);
                if (!f.exists()) {
                    error(ex, 404, "Path '" + path + "' not found");
                    return;
                }
                json(ex, 200, entry(f, !"false".equals(p.get("list"))));
                return;
            }
            case "search": {
                List<Object> hits = new ArrayList<>();
                // Every match in the whole subtree is returned; the real search call's file_limit
                // parameter is not applied.
                search(file(path), p.get("query").toLowerCase(Locale.US).split(" "), hits);
                json(ex, 200, hits);
                return;
            }
            case "media": {
                File f = file(path);
                if (!f.isFile()) {
                    error(ex, 404, "Path '" + path + "' not found");
                    return;
                }
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("url", "https://api-content.dropbox.com/1/files/dropbox" + path);
                link.put("expires", date(System.currentTimeMillis() + 4 * 3600 * 1000L));
                json(ex, 200, link);
                return;
            }
            case "fileops":
                fileop(ex, path, p);
                return;
            case "files": {
                File f = file(path);
                if (!f.isFile()) {
                    error(ex, 404, "File not found");
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                String range = ex.getRequestHeaders().getFirst("Range");
                // Only the start of the Range header is used, and no Content-Range header is set
                // on the 206 answer, unlike an HTTP server, which honours the end bound and
                // reports the range.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                ex.getResponseHeaders().set("X-Dropbox-Metadata", JSONValue.toJSONString(entry(f, false)));
                StubServer.send(ex, range == null ? 200 : 206, "application/octet-stream",
                        java.util.Arrays.copyOfRange(data, Math.min(from, data.length), data.length));
                return;
            }
            case "files_put":
                json(ex, 200, entry(store(StubServer.body(ex), null, path, p), false));
                return;
            case "chunked_upload":
                chunk(ex, p);
                return;
            case "commit_chunked_upload": {
                Object[] upload = UPLOADS.remove(String.valueOf(p.get("upload_id")));
                if (upload == null) {
                    error(ex, 400, "Invalid upload_id");
                    return;
                }
                json(ex, 200, entry(store(null, (File) upload[0], path, p), false));
                return;
            }
            case "thumbnails":
                thumbnail(ex, file(path), p.get("size"));
                return;
            default:
                error(ex, 404, "Unknown call " + uri);
        }
    }

    private static void fileop(HttpExchange ex, String op, Map<String, String> p) throws IOException {
        // The root parameter, which the real fileops calls require, is never read here; paths are
        // always taken relative to the dropbox folder.
        File to = file(op.endsWith("copy") || op.endsWith("move") ? p.get("to_path") : p.get("path"));
        File from = file(String.valueOf(p.get("from_path")));
        if (op.endsWith("delete")) {
            if (!to.exists()) {
                error(ex, 404, "Path not found");
                return;
            }
            Map<String, Object> gone = entry(to, false);
            StubServer.deleteTree(to);
            gone.put("is_deleted", true);
            json(ex, 200, gone);
            return;
        }
        if (to.exists()) {
            error(ex, 403, "A file already exists at the path");
            return;
        }
        if (!op.endsWith("create_folder") && !from.exists()) {
            error(ex, 404, "Path not found");
            return;
        }
        to.getParentFile().mkdirs();
        if (op.endsWith("create_folder")) {
            to.mkdir();
        } else if (op.endsWith("move")) {
            Files.move(from.toPath(), to.toPath());
        } else {
            StubServer.copyTree(from, to);
        }
        json(ex, 200, entry(to, false));
    }

    private static void chunk(HttpExchange ex, Map<String, String> p) throws IOException {
        byte[] data = StubServer.body(ex);
        String id = p.get("upload_id");
        long offset = p.containsKey("offset") ? Long.parseLong(p.get("offset")) : 0;
        Object[] upload = id == null ? null : UPLOADS.get(id);
        if (id == null) {
            id = Long.toHexString(System.nanoTime());
            upload = new Object[] {File.createTempFile("chunks", null), 0L};
            UPLOADS.put(id, upload);
            uploadsOpened.incrementAndGet();
        } else if (upload == null) {
            error(ex, 404, "Unknown upload_id");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("upload_id", id);
        answer.put("offset", upload[1]);
        if (offset != (Long) upload[1]) {
            answer.put("error", "Submitted input out of alignment");
            json(ex, 400, answer);
            return;
        }
        if (offset == failChunkAt) {
            failChunkAt = -1;
            error(ex, 503, "Service unavailable");
            return;
        }
        try (FileOutputStream out = new FileOutputStream((File) upload[0], true)) {
            out.write(data);
        }
        upload[1] = offset + data.length;
        answer.put("offset", upload[1]);
        answer.put("expires", date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        json(ex, 200, answer);
    }

    /** Stores data (or moves a finished upload) at path; without overwrite a taken name becomes "name (1).ext". */
    private static File store(byte[] data, File from, String path, Map<String, String> p) throws IOException {
        File f = file(path);
        String name = f.getName();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; f.exists() && !"true".equals(p.get("overwrite")); i++) {
            f = new File(f.getParentFile(), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        f.getParentFile().mkdirs();
        if (from != null) {
            Files.move(from.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(f.toPath(), data);
        }
        return f;
    }

    private static void thumbnail(HttpExchange ex, File f, String size) throws IOException {
        BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
        if (image == null) {
            error(ex, f.isFile() ? 415 : 404, "Image not found");
            return;
        }
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(size);
        // Only small, medium, large and a WxH form are understood; the real size names s, m, l and
        // xl all fall back to 256 here, and the output is always JPEG whatever format is asked
        // for.
        int w = "small".equals(size) ? 32 : "medium".equals(size) ? 64 : "large".equals(size) ? 128 : 256;
        int h = w;
        if (m.find()) {
            w = Integer.parseInt(m.group(1));
            h = Integer.parseInt(m.group(2));
        }
        double scale = Math.min(1.0, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
        int tw = Math.max(1, (int) (image.getWidth() * scale));
        int th = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(tw, th, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        ex.getResponseHeaders().set("X-Dropbox-Metadata", JSONValue.toJSONString(entry(f, false)));
        StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static File file(String path) {
        return new File(root, path == null ? "" : path);
    }

    private static Map<String, Object> entry(File f, boolean list) {
        String path = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        Map<String, Object> e = new LinkedHashMap<>();
        long bytes = f.isFile() ? f.length() : 0L;
        e.put("size", bytes + " bytes");
        e.put("bytes", bytes);
        e.put("path", path);
        e.put("is_dir", f.isDirectory());
        e.put("rev", Long.toHexString(f.lastModified()));
        e.put("modified", date(f.lastModified()));
        e.put("root", "dropbox");
        if (f.isFile()) {
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            e.put("client_mtime", date(f.lastModified()));
            e.put("mime_type", mime == null ? "application/octet-stream" : mime);
            e.put("thumb_exists", mime != null && mime.startsWith("image/"));
        } else {
            e.put("thumb_exists", false);
            if (list) {
                List<Object> contents = new ArrayList<>();
                for (File child : f.listFiles()) {
                    contents.add(entry(child, false));
                }
                e.put("contents", contents);
            }
        }
        return e;
    }

    private static void search(File dir, String[] terms, List<Object> hits) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            boolean match = true;
            for (String term : terms) {
                match &= child.getName().toLowerCase(Locale.US).contains(term);
            }
            if (match) {
                hits.add(entry(child, false));
            }
            search(child, terms, hits);
        }
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        StubServer.sendText(ex, status, "application/json", JSONValue.toJSONString(body));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        json(ex, status, body);
    }
}
