/*
 * Stand-in for the AuCloud photo API at au-cloud-api.auone.jp: answers the v1/v2
 * "service?method=auone.photoapi.*" GETs, the form POSTs and the multipart media upload that
 * auCloud.AuCloudClient and dumgr.AuCloud make, on real files under StubServer.folder("aucloud"):
 * media/<title> holds each media item (its id is its title, percent-encoded so that it stays ASCII
 * as the service's ids are), and albums/<id> is a text file whose
 * first line is the album title and whose other lines are the ids of its media. Only the access
 * token given to start() is accepted; any other is answered with service code 201. No frame of a
 * video can be drawn here, so a video's thumbnail is a plain image of the asked size.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle() wraps serve(), which gathers the query parameters together with any form fields into
 * one map. For multipart bodies, upload() also writes the media file and marks an incomplete
 * upload as an unknown method. serve() then switches on the method name with the "auone.photoapi."
 * prefix removed. Lists are cut by page(), which takes per_page and a page counted from 1, and
 * sets has_next_page. people.getPhotos and people.getVideos force 100 per page and first wait up
 * to 30 seconds on albumListAnswered. start() leaves that latch open,
 * holdSearchAllUntilAlbumListAnswered() closes it, and album.getMedia releases it. Failures still
 * go out as HTTP 200 with stat "fail" and a code, while media.download answers multipart/mixed
 * through download(). All state is static, so start() must run before any request, and a later
 * call replaces the token, the latch and the folders.
 */
public final class AuCloudStub implements HttpHandler {
    public static final long QUOTA = 5L * 1024 * 1024 * 1024;
    private static final String BOUNDARY = "__boundary_au_smart_cloud__";
    private static final int PEOPLE_PAGE = 100;
    private static String token;
    private static File media;
    private static File albums;
    /** Released when an album's media are asked for; the search-all waits for it while held. */
    private static volatile CountDownLatch albumListAnswered;

    /** Registers the stand-in, accepts the given access token, and returns the folder it keeps. */
    /**
     * Holds the search-all (people.getPhotos and getVideos) until an album's media are asked for,
     * which the data provider does only once it has the album list's answer.
     */
    public static void holdSearchAllUntilAlbumListAnswered() {
        albumListAnswered = new CountDownLatch(1);
    }

    public static File start(String accessToken) throws Exception {
        StubServer.register(new AuCloudStub(), "au-cloud-api.auone.jp");
        token = accessToken;
        albumListAnswered = new CountDownLatch(0);
        File root = StubServer.folder("aucloud");
        media = new File(root, "media");
        albums = new File(root, "albums");
        media.mkdirs();
        albums.mkdirs();
        return root;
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
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            fail(ex, 201, "invalid token");
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = StubServer.params(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            if (type.startsWith("multipart/form-data")) {
                p.putAll(upload(StubServer.body(ex), type.substring(type.indexOf("boundary=") + 9)));
            } else {
                for (String pair : new String(StubServer.body(ex), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    p.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String method = String.valueOf(p.get("method")).replace("auone.photoapi.", "");
        File m = new File(media, String.valueOf(p.get("media_id")));
        File a = new File(albums, String.valueOf(p.get("album_id")));
        JSONObject r = new JSONObject();
        switch (method) {
            case "album.getList": {
                List<JSONObject> list = new ArrayList<>();
                for (File f : sorted(albums)) {
                    List<String> lines = Files.readAllLines(f.toPath());
                    list.add(entry(f, lines.get(0)).put("album_media_id", lines.size() > 1 ? lines.get(1) : ""));
                }
                page(r, "album", list, p);
                break;
            }
            case "album.getMedia":
            case "media.search": {
                List<JSONObject> list = new ArrayList<>();
                String title = String.valueOf(p.get("media_title")).toLowerCase(Locale.US);
                if (method.startsWith("album")) {
                    if (!a.isFile()) {
                        fail(ex, 1001, "no such album");
                        return;
                    }
                    albumListAnswered.countDown();
                    List<String> lines = Files.readAllLines(a.toPath());
                    for (String id : lines.subList(1, lines.size())) {
                        list.add(entry(new File(media, id), id));
                    }
                } else {
                    for (File f : sorted(media)) {
                        if (f.getName().toLowerCase(Locale.US).contains(title)) {
                            list.add(entry(f, f.getName()));
                        }
                    }
                }
                page(r, "media", list, p);
                break;
            }
            case "people.getPhotos":
            case "people.getVideos": {
                albumListAnswered.await(30, TimeUnit.SECONDS);
                String kind = method.endsWith("Photos") ? "photo" : "video";
                List<JSONObject> list = new ArrayList<>();
                for (File f : sorted(media)) {
                    if (mime(f).startsWith(kind.equals("photo") ? "image/" : "video/")) {
                        list.add(entry(f, f.getName()));
                    }
                }
                p.put("per_page", String.valueOf(PEOPLE_PAGE));
                page(r, kind, list, p);
                break;
            }
            case "media.getInfo":
            case "media.getExif": {
                if (!m.isFile()) {
                    fail(ex, 1001, "no such media");
                    return;
                }
                JSONObject e = entry(m, m.getName());
                if (method.endsWith("Exif")) {
                    BufferedImage img = ImageIO.read(m);
                    e.put("base_exif_info", new JSONObject().put("mime_type", mime(m)).put("media_orientation", "1")
                            .put("width", img == null ? "" : "" + img.getWidth()).put("height", img == null ? "" : "" + img.getHeight()));
                }
                r.put("media_list_count", 1).put("has_next_page", 0).put("media_list", new JSONArray().put(e));
                break;
            }
            case "media.download":
                download(ex, m, p.get("thumb_size"));
                return;
            case "people.getUploadStatus": {
                long used = 0;
                for (File f : sorted(media)) {
                    used += f.length();
                }
                r.put("max_bytes", QUOTA).put("used_bytes", used);
                break;
            }
            case "album.create": {
                File f = new File(albums, "album" + (sorted(albums).size() + 1));
                for (int i = 1; f.exists(); i++) {
                    f = new File(albums, f.getName() + "_" + i);
                }
                Files.write(f.toPath(), List.of(p.get("album_name")));
                r.put("album", entry(f, p.get("album_name")));
                break;
            }
            case "album.delete":
            case "album.addMedia":
            case "album.removeMedia": {
                if (!a.isFile() || (!method.equals("album.delete") && !m.isFile())) {
                    fail(ex, 1001, "no such album or media");
                    return;
                }
                List<String> lines = new ArrayList<>(Files.readAllLines(a.toPath()));
                lines.remove(m.getName());
                if (method.equals("album.addMedia")) {
                    lines.add(m.getName());
                }
                if (method.equals("album.delete")) {
                    Files.delete(a.toPath());
                } else {
                    Files.write(a.toPath(), lines);
                }
                break;
            }
            case "media.upload":
                r.put("media", entry(new File(media, p.get("media_title")), p.get("media_title")));
                break;
            default:
                fail(ex, 1001, "unknown method " + method);
                return;
        }
        StubServer.sendText(ex, 200, "application/json", new JSONObject().put("stat", "ok").put("response", r).toString());
    }

    private static void fail(HttpExchange ex, int code, String message) throws Exception {
        StubServer.sendText(ex, 200, "application/json",
                new JSONObject().put("stat", "fail").put("code", code).put("message", message).toString());
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(null);
        return list;
    }

    private static String mime(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private static JSONObject entry(File f, String title) throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
        return new JSONObject().put("id", URLEncoder.encode(f.getName(), StandardCharsets.UTF_8)).put("title", title).put("media_data_file_name", f.getName())
                .put("create_date", date).put("update_date", date);
    }

    /** One page of the list, by per_page and page (from 1), as <kind>_list, its count and has_next_page. */
    private static void page(JSONObject r, String kind, List<JSONObject> list, Map<String, String> p) throws Exception {
        int per = Integer.parseInt(p.getOrDefault("per_page", "100"));
        int from = Math.min(list.size(), (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * per);
        List<JSONObject> page = list.subList(from, Math.min(list.size(), from + per));
        r.put(kind + "_list_count", page.size()).put(kind + "_list", new JSONArray(page))
                .put("has_next_page", from + per < list.size() ? 1 : 0);
    }

    /** The media, or a JPEG thumbnail of it, as a multipart/mixed answer: its info in JSON, then the data. */
    private static void download(HttpExchange ex, File m, String thumbSize) throws Exception {
        if (!m.isFile()) {
            fail(ex, 1001, "no such media");
            return;
        }
        byte[] data = Files.readAllBytes(m.toPath());
        String type = mime(m);
        if (thumbSize != null) {
            int side = "small".equals(thumbSize) ? 160 : "medium".equals(thumbSize) ? 640 : 0;
            BufferedImage img = side == 0 ? null
                    : type.startsWith("video/") ? new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB) : ImageIO.read(m);
            if (img == null) {
                fail(ex, 1001, "no thumbnail " + thumbSize);
                return;
            }
            double scale = Math.min(1.0, (double) side / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * scale));
            int h = Math.max(1, (int) (img.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", jpeg);
            data = jpeg.toByteArray();
            type = "image/jpeg";
        }
        String json = new JSONObject().put("stat", "ok").put("response", new JSONObject().put("media_list_count", 1)
                .put("media_list", new JSONArray().put(entry(m, m.getName())))).toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json\r\nContent-Length:" + json.length() + "\r\n\r\n"
                + json + "\r\n--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\n"
                + "Content-Length:" + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        StubServer.send(ex, 200, "multipart/mixed; boundary=" + BOUNDARY, out.toByteArray());
    }

    /** Reads the fields of a multipart/form-data upload and keeps its media_data as media/<media_title>. */
    private static Map<String, String> upload(byte[] body, String boundary) throws Exception {
        Map<String, String> fields = new java.util.HashMap<>();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = null;
        for (int at = find(body, mark, 0); at >= 0; ) {
            int head = at + mark.length + 2;
            int next = find(body, mark, head);
            int split = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (next < 0 || split < 0) {
                break;
            }
            String headers = new String(body, head, split - head, StandardCharsets.ISO_8859_1);
            byte[] value = Arrays.copyOfRange(body, split + 4, next - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (name.equals("media_data")) {
                data = value;
            } else {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (data != null && fields.containsKey("media_title")) {
            Files.write(new File(media, fields.get("media_title")).toPath(), data);
        } else {
            fields.put("method", "incomplete upload");
        }
        return fields;
    }

    private static int find(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
