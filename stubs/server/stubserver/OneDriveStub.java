/*
 * Stand-in for the Live REST API of OneDrive (apis.live.net/v5.0) and its OAuth token endpoint
 * (login.live.com): answers the requests that the replacement Live SDK makes for SkyDriveService and
 * dumgr.SkyDrive, on real files kept under StubServer.folder("onedrive"). An object's id is its type
 * and its path in that folder; only the tokens given to start() are accepted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves Live v5.0 calls on the real files under root. serve() handles the token endpoint before
 * any bearer check. For other requests it URL-decodes the path segments and maps "me/skydrive" to
 * root. Otherwise the first segment is an id that file() turns back into a path, and the next
 * segment picks the call. object() builds every JSON reply from the file itself: the type comes
 * from the extension, and the width and height are read from the image. start() must run first,
 * since it sets root and the tokens.
 */
public final class OneDriveStub implements HttpHandler {
    public static final long QUOTA = 5L * 1024 * 1024 * 1024;
    private static final String API = "https://apis.live.net/v5.0/";
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "wav", "ogg", "flac", "amr");
    private static final List<String> VIDEO = Arrays.asList("mp4", "avi", "mov", "mkv", "3gp", "wmv");
    private static volatile String accessToken;
    private static volatile String refreshToken;
    private static File root;

    /** Registers the stand-in; it accepts the access token, and renews it for the refresh token. */
    public static File start(String access, String refresh) throws Exception {
        StubServer.register(new OneDriveStub(), "apis.live.net", "login.live.com");
        accessToken = access;
        refreshToken = refresh;
        root = StubServer.folder("onedrive");
        return root;
    }

    /** The id the stand-in gives the file or folder at this path under its folder ("" is the root). */
    public static String id(String path, boolean folder) {
        // Because an id is the encoded path, renaming or moving an item changes its id, whereas
        // Live ids stay the same across a rename or a move.
        return (folder ? "folder." : "file.") + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("/" + path).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = StubServer.params(ex);
        if (ex.getRequestURI().getPath().equals("/oauth20_token.srf")) {
            // client_id is never checked, and the same access token is returned again, whereas
            // login.live.com requires the client id and issues a new access token.
            if (!"refresh_token".equals(p.get("grant_type")) || refreshToken == null || !refreshToken.equals(p.get("refresh_token"))) {
                StubServer.sendText(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            reply(ex, 200, new JSONObject().put("access_token", accessToken).put("token_type", "bearer")
                    .put("expires_in", 3600).put("refresh_token", refreshToken));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            error(ex, 401, "request_token_missing", "The request requires an access token.");
            return;
        }
        if (!auth.equalsIgnoreCase("bearer " + accessToken)) {
            error(ex, 401, "request_token_invalid", "The access token isn't valid.");
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().replaceFirst("^/v5.0/", "").split("/")) {
            parts.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        boolean home = parts.size() > 1 && parts.get(0).equals("me") && parts.get(1).equals("skydrive");
        File f = file(home ? "me/skydrive" : parts.get(0));
        parts = parts.subList(home ? 2 : 1, parts.size());
        if (f == null || !f.exists()) {
            error(ex, 404, "resource_not_found", "The resource couldn't be found.");
            return;
        }
        String call = parts.isEmpty() ? "" : parts.get(0);
        String method = ex.getRequestMethod();
        if (method.equals("GET")) {
            get(ex, f, call, p);
        } else if (method.equals("PUT") && call.equals("files")) {
            upload(ex, f, parts.get(1), p.get("overwrite"));
        } else if (method.equals("DELETE")) {
            StubServer.deleteTree(f);
            StubServer.send(ex, 204, null, new byte[0]);
        } else {
            // POST makes a folder, PUT renames, COPY copies a file and MOVE moves into "destination"
            JSONObject body = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            File folder = method.equals("POST") ? f : method.equals("PUT") ? f.getParentFile() : file(body.optString("destination"));
            File target = new File(folder, method.equals("POST") || method.equals("PUT") ? body.optString("name") : f.getName());
            boolean done = false;
            if (target.exists()) {
                error(ex, 400, "resource_already_exists", "The resource already exists.");
                return;
            } else if (method.equals("POST")) {
                done = target.mkdir();
            } else if (method.equals("COPY")) {
                done = f.isFile() && Files.copy(f.toPath(), target.toPath()).toFile().exists();
            } else if (!f.equals(root) && (method.equals("PUT") || method.equals("MOVE"))) {
                done = f.renameTo(target);
            }
            if (done) {
                reply(ex, method.equals("PUT") ? 200 : 201, object(target));
            } else {
                error(ex, 400, "request_parameter_invalid", "The request can't be done on this resource.");
            }
        }
    }

    private void get(HttpExchange ex, File f, String call, Map<String, String> p) throws IOException, JSONException {
        switch (call) {
            case "":
                reply(ex, 200, object(f));
                return;
            case "content":
            case "picture": {
                long from = 0;
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    // Only the start of the Range header is used, and the rest of the file is
                    // sent. For "picture", the type parameter is ignored and the full image comes
                    // back, whereas Live returns a scaled image for each type.
                    from = Long.parseLong(range.replaceAll("[^0-9-]", "").split("-")[0]);
                }
                byte[] data = new byte[(int) (f.length() - from)];
                try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                    in.seek(from);
                    in.readFully(data);
                }
                StubServer.send(ex, range == null ? 200 : 206, "application/octet-stream", data);
                return;
            }
            case "quota":
                reply(ex, 200, new JSONObject().put("quota", QUOTA).put("available", QUOTA - StubServer.bytes(root)));
                return;
        }
        List<File> found = new ArrayList<>();
        if (call.equals("files")) {
            File[] children = f.listFiles();
            Arrays.sort(children);
            found.addAll(Arrays.asList(children));
        } else if (call.equals("search")) {
            walk(root, p.get("q").toLowerCase(Locale.US), found);
        } else if (call.equals("recent_docs")) {
            walk(root, "", found);
            found.removeIf(File::isDirectory);
            found.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
        // "shared": nothing on the stand-in is shared with the user
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "500"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            data.put(object(found.get(i)));
        }
        // The paging object is always empty, so no "next" link is given even when offset plus
        // limit leaves items out, whereas Live adds one in that case.
        reply(ex, 200, new JSONObject().put("data", data).put("paging", new JSONObject()));
    }

    private void upload(HttpExchange ex, File folder, String name, String overwrite) throws IOException, JSONException {
        File target = new File(folder, name);
        if (target.exists() && "false".equalsIgnoreCase(overwrite)) {
            error(ex, 400, "resource_already_exists", "The resource already exists.");
            return;
        }
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.substring(base.length());
        for (int n = 1; target.exists() && "ChooseNewName".equalsIgnoreCase(overwrite); n++) {
            target = new File(folder, base + " (" + n + ")" + ext);
        }
        Files.write(target.toPath(), StubServer.body(ex));
        reply(ex, 201, object(target));
    }

    /** The file of an id, or of "me/skydrive"; null for an id that isn't one. */
    private static File file(String id) {
        if (id.equals("me/skydrive")) {
            return root;
        }
        int dot = id.indexOf('.');
        try {
            String path = dot < 0 ? null : new String(Base64.getUrlDecoder().decode(id.substring(dot + 1)), StandardCharsets.UTF_8);
            return path == null ? null : path.equals("/") ? root : new File(root, path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject object(File f) throws IOException, JSONException {
        String path = root.toPath().relativize(f.toPath()).toString();
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = f.isDirectory() ? "folder" : PHOTO.contains(ext) ? "photo" : AUDIO.contains(ext) ? "audio"
                : VIDEO.contains(ext) ? "video" : "file";
        String id = id(path, f.isDirectory());
        BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        JSONObject o = new JSONObject().put("id", id).put("name", f.equals(root) ? "SkyDrive" : f.getName())
                .put("type", type).put("size", StubServer.bytes(f))
                .put("created_time", date(attrs.creationTime().toMillis())).put("updated_time", date(f.lastModified()));
        if (!f.equals(root)) {
            o.put("parent_id", id(root.toPath().relativize(f.getParentFile().toPath()).toString(), true));
        }
        if (f.isFile()) {
            o.put("source", API + id + "/content");
        }
        if (type.equals("photo")) {
            o.put("picture", API + id + "/picture");
            JSONArray images = new JSONArray();
            for (String size : new String[] {"normal", "album", "thumbnail", "full"}) {
                images.put(new JSONObject().put("type", size).put("source", API + id + "/picture?type=" + size));
            }
            o.put("images", images);
            BufferedImage image = ImageIO.read(f);
            if (image != null) {
                o.put("width", image.getWidth()).put("height", image.getHeight());
            }
        }
        return o;
    }

    private static void walk(File folder, String q, List<File> found) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File c : children) {
            if (c.getName().toLowerCase(Locale.US).contains(q)) {
                found.add(c);
            }
            if (c.isDirectory()) {
                walk(c, q, found);
            }
        }
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException, JSONException {
        reply(ex, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        StubServer.sendText(ex, status, "application/json", body.toString());
    }
}
