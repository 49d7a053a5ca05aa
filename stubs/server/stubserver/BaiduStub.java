/*
 * Stand-in for the Baidu PCS REST API v2.0 servers (pcs.baidu.com, c.pcs.baidu.com for uploads,
 * d.pcs.baidu.com for downloads): answers the requests that the com.baidu.pcs stand-in SDK,
 * BaiduPcsService and dumgr.BaiDuPCS make, on real files kept under StubServer.folder("baidu")
 * (server path "/apps/asus/a.txt" is the file apps/asus/a.txt there). Only the access token given
 * to start() is accepted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Answers each call from the real files under the baidu folder and stores nothing else, so ctime
 * and mtime both come from the last-modified time and fs_id from a hash of the path, and every
 * call needs the access_token query parameter.
 */
public final class BaiduStub implements HttpHandler {
    public static final long QUOTA = 5L * 1024 * 1024 * 1024;
    /** Uploads that sent the whole file (method=upload). */
    public static final AtomicInteger uploads = new AtomicInteger();
    private static final Map<String, String> MEDIA = Map.of(
            "image", "jpg|jpeg|png|gif|bmp", "audio", "mp3|wav|wma|aac|m4a|ogg|flac", "video", "mp4|avi|mkv|3gp|mov|wmv");
    private static String token;
    private static File root;

    /** Registers the stand-in, accepts the given access token and returns the app folder /apps/asus. */
    public static File start(String accessToken) throws Exception {
        StubServer.register(new BaiduStub(), "pcs.baidu.com", "c.pcs.baidu.com", "d.pcs.baidu.com");
        token = accessToken;
        root = StubServer.folder("baidu");
        File app = new File(root, "apps/asus");
        app.mkdirs();
        return app;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        if (!token.equals(p.get("access_token"))) {
            error(ex, 401, 110, "Access token invalid or no longer valid");
            return;
        }
        String api = ex.getRequestURI().getPath().replaceFirst("^/rest/2.0/pcs/", "");
        String method = api + ":" + p.get("method");
        File f = file(p.get("path"));
        switch (method) {
            case "quota:info": {
                JSONObject o = new JSONObject();
                o.put("quota", QUOTA);
                o.put("used", StubServer.bytes(root));
                json(ex, o);
                return;
            }
            case "file:list":
            case "file:meta":
            case "file:download":
            case "thumbnail:generate":
                if (!f.exists()) {
                    error(ex, 404, 31066, "file does not exist");
                } else if (method.equals("file:meta")) {
                    json(ex, list(Arrays.asList(f)));
                } else if (method.equals("file:list")) {
                    // Children are sorted by name only, and all of them are returned: the by and
                    // limit parameters that the real PCS list call honours are ignored here.
                    List<File> children = new ArrayList<>(Arrays.asList(f.listFiles()));
                    children.sort(Comparator.comparing(File::getName));
                    if ("desc".equals(p.get("order"))) {
                        java.util.Collections.reverse(children);
                    }
                    json(ex, list(children));
                } else if (method.equals("file:download")) {
                    download(ex, f);
                } else {
                    thumbnail(ex, f, Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height")));
                }
                return;
            case "file:search": {
                List<File> hits = new ArrayList<>();
                find(f, "1".equals(p.get("re")), name -> name.toLowerCase(Locale.US).contains(p.get("wd").toLowerCase(Locale.US)), hits);
                json(ex, list(hits));
                return;
            }
            case "stream:list": {
                List<File> hits = new ArrayList<>();
                String ext = MEDIA.get(p.get("type"));
                find(file("/apps/asus"), true, name -> ext != null && name.toLowerCase(Locale.US).matches(".*\\.(" + ext + ")"), hits);
                int start = Integer.parseInt(p.getOrDefault("start", "0"));
                int limit = Integer.parseInt(p.getOrDefault("limit", "1000"));
                JSONObject o = list(hits.subList(Math.min(start, hits.size()), Math.min(start + limit, hits.size())));
                o.put("total", hits.size());
                o.put("start", start);
                o.put("limit", limit);
                json(ex, o);
                return;
            }
            case "file:mkdir":
                if (f.exists()) {
                    error(ex, 400, 31061, "file already exists");
                    return;
                }
                f.mkdirs();
                json(ex, entry(f));
                return;
            case "file:upload": {
                uploads.incrementAndGet();
                if (f.exists() && !"overwrite".equals(p.get("ondup"))) {
                    error(ex, 400, 31061, "file already exists");
                    return;
                }
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] data = part(StubServer.body(ex), type.substring(type.indexOf("boundary=") + 9));
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), data);
                json(ex, entry(f));
                return;
            }
            case "file:rapidupload": {
                File same = null;
                List<File> all = new ArrayList<>();
                find(root, true, name -> true, all);
                for (File c : all) {
                    if (c.isFile() && c.length() == Long.parseLong(p.get("content-length"))
                            && md5(c).equals(p.get("content-md5"))) {
                        same = c;
                    }
                }
                if (same == null) {
                    error(ex, 404, 31079, "file md5 not found, you can use upload API to upload the whole file.");
                } else if (f.exists()) {
                    error(ex, 400, 31061, "file already exists");
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(same.toPath(), f.toPath());
                    json(ex, entry(f));
                }
                return;
            }
            case "file:copy":
            case "file:move":
            case "file:delete":
                batch(ex, p.get("method"), (JSONArray) ((JSONObject) JSONValue.parse(p.get("param"))).get("list"));
                return;
            default:
                error(ex, 400, 31023, "param error: unknown method " + method);
        }
    }

    private static void batch(HttpExchange ex, String method, JSONArray list) throws IOException {
        JSONArray done = new JSONArray();
        for (Object o : list) {
            JSONObject item = (JSONObject) o;
            File from = file((String) item.get(method.equals("delete") ? "path" : "from"));
            if (!from.exists()) {
                error(ex, 404, 31066, "file does not exist");
                return;
            }
            if (method.equals("delete")) {
                StubServer.deleteTree(from);
                continue;
            }
            File to = file((String) item.get("to"));
            if (to.exists()) {
                error(ex, 400, 31061, "file already exists");
                return;
            }
            to.getParentFile().mkdirs();
            if (method.equals("move")) {
                Files.move(from.toPath(), to.toPath());
            } else {
                StubServer.copyTree(from, to);
            }
            JSONObject d = new JSONObject();
            d.put("from", item.get("from"));
            d.put("to", item.get("to"));
            done.add(d);
        }
        JSONObject answer = new JSONObject();
        if (!method.equals("delete")) {
            JSONObject extra = new JSONObject();
            extra.put("list", done);
            answer.put("extra", extra);
        }
        json(ex, answer);
    }

    private static void download(HttpExchange ex, File f) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        // Only the start of a Range header is read, so "bytes=10-19" still returns everything from
        // byte 10 to the end with status 206, whereas an HTTP server would honour the end bound.
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.find()) {
            int from = (int) Math.min(Long.parseLong(m.group(1)), data.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            StubServer.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
        } else {
            StubServer.send(ex, 200, "application/octet-stream", data);
        }
    }

    private static void thumbnail(HttpExchange ex, File f, int w, int h) throws IOException {
        BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
        if (image == null) {
            error(ex, 400, 31023, "param error: not an image");
            return;
        }
        double scale = Math.min(1.0, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
        int tw = Math.max(1, (int) (image.getWidth() * scale));
        int th = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(tw, th, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        StubServer.send(ex, 200, "image/jpeg", out.toByteArray());
    }

    /** The content of the first part of a multipart/form-data body. */
    private static byte[] part(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }

    private static File file(String path) {
        return new File(root, path == null ? "" : path);
    }

    private static JSONObject list(List<File> files) {
        JSONArray a = new JSONArray();
        for (File f : files) {
            a.add(entry(f));
        }
        JSONObject o = new JSONObject();
        o.put("list", a);
        return o;
    }

    private static JSONObject entry(File f) {
        JSONObject e = new JSONObject();
        String path = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        e.put("fs_id", (long) path.hashCode() & 0xffffffffL);
        e.put("path", path);
        e.put("ctime", f.lastModified() / 1000);
        e.put("mtime", f.lastModified() / 1000);
        e.put("size", f.isFile() ? f.length() : 0L);
        e.put("isdir", f.isDirectory() ? 1 : 0);
        if (f.isFile()) {
            e.put("md5", md5(f));
        }
        return e;
    }

    private static void find(File dir, boolean deep, java.util.function.Predicate<String> match, List<File> hits) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File c : children) {
            if (match.test(c.getName())) {
                hits.add(c);
            }
            if (deep && c.isDirectory()) {
                find(c, true, match, hits);
            }
        }
    }

    private static String md5(File f) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        o.put("request_id", System.nanoTime());
        StubServer.sendText(ex, 200, "application/json", o.toJSONString());
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JSONObject o = new JSONObject();
        o.put("error_code", code);
        o.put("error_msg", message);
        o.put("request_id", System.nanoTime());
        StubServer.sendText(ex, status, "application/json", o.toJSONString());
    }
}
