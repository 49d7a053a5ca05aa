/*
 * Stand-in for the Google Drive v2 API on www.googleapis.com: files list/get/insert/patch/copy/trash, children,
 * about and resumable uploads, and the download and thumbnail links it hands out, which point back at it (a
 * thumbnail is the image itself). Metadata is kept in memory; each file's content is a real file, named by its id,
 * under StubServer.folder("gdrive"). Only bearer tokens given to grant() are accepted.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers Drive v2 calls from in-memory metadata maps plus one content file per id. handle() first
 * requires a bearer token passed to grant(), then takes the verb from X-HTTP-Method-Override when
 * that header is present. It routes by path while holding the class lock, so requests are served
 * one at a time. Every file is returned through show(), which adds fileSize and the links only
 * when a content file exists. A resumable upload appends chunks to a part file named by its
 * session id. When the length reaches X-Upload-Content-Length, the part file is renamed to a newly
 * inserted id. start() must run before put(), content() or any request, since it sets root. IDS is
 * never reset, so ids keep counting across restarts.
 */
public final class GoogleDriveStub implements HttpHandler {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final long QUOTA = 15L << 30;
    private static final String FILES = "https://www.googleapis.com/drive/v2/files/";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=";
    /** When a chunk arrives at this offset, it is refused once with 503, as if the link dropped. */
    public static volatile long failChunkAt = -1;
    public static final AtomicInteger uploadsOpened = new AtomicInteger();

    private static final Gson GSON = new Gson();
    private static final Pattern CLAUSE = Pattern.compile(
            "trashed = (true|false)|starred = true|sharedWithMe|'(.*)' in parents|mimeType = '(.*)'|title contains '(.*)'");
    private static final Map<String, Map<String, Object>> META = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>(); // metadata + "size"
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static File root;

    /** Registers the stand-in and clears the drive down to its root folder, "root". */
    public static synchronized void start() throws Exception {
        StubServer.register(new GoogleDriveStub(), "www.googleapis.com");
        root = StubServer.folder("gdrive");
        META.clear();
        TOKENS.clear();
        META.put("root", file("root", "My Drive", FOLDER, null));
    }

    /** Accepts this access token from now on. */
    public static void grant(String token) {
        TOKENS.add(token);
    }

    /** Adds a file (content non-null) or a folder under the parent, and returns its id. */
    public static String put(String parent, String title, String mime, byte[] content) throws IOException {
        String id = "f" + IDS.incrementAndGet();
        Map<String, Object> f = file(id, title, mime, parent);
        if (content != null) {
            Files.write(new File(root, id).toPath(), content);
        }
        META.put(id, f);
        return id;
    }

    /** The id of the untrashed child with this title, or null. */
    public static String child(String parent, String title) {
        for (Map<String, Object> f : META.values()) {
            if (title.equals(f.get("title")) && parentId(f).equals(parent) && !trashed(f)) {
                return (String) f.get("id");
            }
        }
        return null;
    }

    public static byte[] content(String id) throws IOException {
        return Files.readAllBytes(new File(root, id).toPath());
    }

    public static boolean trashed(Map<String, Object> f) {
        return Boolean.TRUE.equals(((Map<?, ?>) f.get("labels")).get("trashed"));
    }

    public static Map<String, Object> meta(String id) {
        return META.get(id);
    }

    private static Map<String, Object> file(String id, String title, String mime, String parent) {
        Map<String, Object> f = new LinkedHashMap<>();
        String now = now();
        f.put("kind", "drive#file");
        f.put("id", id);
        f.put("title", title);
        f.put("mimeType", mime);
        f.put("createdDate", now);
        f.put("modifiedDate", now);
        f.put("labels", new LinkedHashMap<>(Map.of("trashed", false, "starred", false)));
        f.put("userPermission", Map.of("role", "owner"));
        f.put("parents", parent == null ? new ArrayList<>() : List.of(Map.of("id", parent, "isRoot", "root".equals(parent))));
        return f;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String parentId(Map<String, Object> f) {
        List<?> parents = (List<?>) f.get("parents");
        return parents == null || parents.isEmpty() ? "" : String.valueOf(((Map<?, ?>) parents.get(0)).get("id"));
    }

    /** The file as the API shows it: with size and links for content files. */
    private static Map<String, Object> show(Map<String, Object> f) {
        Map<String, Object> out = new LinkedHashMap<>(f);
        File data = new File(root, (String) f.get("id"));
        if (!FOLDER.equals(f.get("mimeType")) && data.isFile()) {
            out.put("fileSize", String.valueOf(data.length()));
            out.put("downloadUrl", FILES + f.get("id") + "?alt=media");
            if (String.valueOf(f.get("mimeType")).startsWith("image/")) {
                out.put("thumbnailLink", FILES + f.get("id") + "?alt=media&thumbnail=true");
            }
        }
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !TOKENS.contains(auth.substring(7))) {
            error(ex, 401, "Invalid Credentials");
            return;
        }
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method == null ? ex.getRequestMethod() : method;
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(ex);
        synchronized (GoogleDriveStub.class) {
            if (path.equals("/upload/drive/v2/files")) {
                upload(ex, method, params);
            } else if (path.equals("/drive/v2/about")) {
                long used = 0;
                for (String id : META.keySet()) {
                    used += new File(root, id).length();
                }
                json(ex, 200, Map.of("kind", "drive#about", "quotaBytesTotal", String.valueOf(QUOTA),
                        "quotaBytesUsed", String.valueOf(used)));
            } else if (path.equals("/drive/v2/files")) {
                if (method.equals("POST")) {
                    // insert() keeps only title, mimeType and the first parent from the body and
                    // drops every other field, whereas Drive stores the rest of the metadata
                    // given.
                    Map<String, Object> f = insert(body(ex));
                    if (f != null && !FOLDER.equals(f.get("mimeType"))) {
                        Files.write(new File(root, (String) f.get("id")).toPath(), new byte[0]);
                    }
                    created(ex, f);
                } else {
                    list(ex, params);
                }
            } else if (!path.startsWith("/drive/v2/files/")) {
                error(ex, 404, "Not Found");
            } else {
                String[] parts = path.substring("/drive/v2/files/".length()).split("/");
                Map<String, Object> f = META.get(parts[0]);
                if (f == null) {
                    error(ex, 404, "File not found: " + parts[0]);
                } else if (parts.length > 1 && parts[1].equals("children")) {
                    List<Object> items = new ArrayList<>();
                    for (Map<String, Object> c : META.values()) {
                        if (parentId(c).equals(parts[0])) {
                            items.add(Map.of("kind", "drive#childReference", "id", c.get("id")));
                        }
                    }
                    json(ex, 200, Map.of("kind", "drive#childList", "items", items));
                } else if (parts.length > 1 && parts[1].equals("trash")) {
                    ((Map<String, Object>) f.get("labels")).put("trashed", true);
                    json(ex, 200, show(f));
                } else if (parts.length > 1 && parts[1].equals("copy")) {
                    Map<String, Object> body = body(ex);
                    Map<String, Object> copy = new LinkedHashMap<>(f);
                    copy.putAll(body);
                    copy = insert(copy);
                    if (copy != null && new File(root, parts[0]).isFile()) {
                        Files.copy(new File(root, parts[0]).toPath(), new File(root, (String) copy.get("id")).toPath());
                    }
                    created(ex, copy);
                } else if (method.equals("PATCH")) {
                    f.putAll(body(ex));
                    f.put("modifiedDate", now());
                    json(ex, 200, show(f));
                } else if ("media".equals(params.get("alt"))) {
                    media(ex, new File(root, parts[0]));
                } else {
                    json(ex, 200, show(f));
                }
            }
        }
    }

    /** A new file from the metadata given, under its first parent; null when that parent is missing. */
    private static Map<String, Object> insert(Map<String, Object> body) {
        String parent = parentId(body);
        if (!META.containsKey(parent)) {
            return null;
        }
        String id = "f" + IDS.incrementAndGet();
        Map<String, Object> f = file(id, (String) body.get("title"), (String) body.get("mimeType"), parent);
        META.put(id, f);
        return f;
    }

    private static void created(HttpExchange ex, Map<String, Object> f) throws IOException {
        if (f == null) {
            error(ex, 404, "Parent not found");
        } else {
            json(ex, 200, show(f));
        }
    }

    private static void list(HttpExchange ex, Map<String, String> params) throws IOException {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> f : META.values()) {
            boolean match = !f.get("id").equals("root");
            // Only the clauses in CLAUSE, joined by " and ", are understood here, and anything
            // else gives 400, whereas Drive also accepts "or", "not" and many more fields. For
            // example, "'f1' in parents and trashed = false" keeps the untrashed children of f1.
            for (String clause : params.getOrDefault("q", "").split(" and ")) {
                Matcher m = CLAUSE.matcher(clause);
                if (!m.matches()) {
                    error(ex, 400, "Invalid Value");
                    return;
                }
                Map<?, ?> labels = (Map<?, ?>) f.get("labels");
                match &= m.group(1) != null ? labels.get("trashed").equals(Boolean.valueOf(m.group(1)))
                        : clause.startsWith("starred") ? Boolean.TRUE.equals(labels.get("starred"))
                        : clause.equals("sharedWithMe") ? Boolean.TRUE.equals(f.get("sharedWithMe"))
                        : m.group(2) != null ? parentId(f).equals(m.group(2))
                        : m.group(3) != null ? m.group(3).equals(f.get("mimeType"))
                        : String.valueOf(f.get("title")).toLowerCase(Locale.ROOT)
                                .contains(m.group(4).replace("\\'", "'").replace("\\\\", "\\").toLowerCase(Locale.ROOT));
            }
            if (match) {
                hits.add(show(f));
            }
        }
        hits.sort(Comparator.comparing(f -> String.valueOf(f.get("title"))));
        int from = Integer.parseInt(params.getOrDefault("pageToken", "0"));
        int to = Math.min(hits.size(), from + Integer.parseInt(params.getOrDefault("maxResults", "100")));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("kind", "drive#fileList");
        page.put("items", hits.subList(from, to));
        if (to < hits.size()) {
            page.put("nextPageToken", String.valueOf(to));
        }
        json(ex, 200, page);
    }

    /** Resumable upload: a POST opens a session, PUTs append chunks ("Content-Range: bytes a-b/total"). */
    private static void upload(HttpExchange ex, String method, Map<String, String> params) throws IOException {
        if (method.equals("POST")) {
            Map<String, Object> session = body(ex);
            if (!META.containsKey(parentId(session))) {
                error(ex, 404, "Parent not found");
                return;
            }
            String sid = "u" + uploadsOpened.incrementAndGet();
            session.put("size", Long.valueOf(ex.getRequestHeaders().getFirst("X-Upload-Content-Length")));
            SESSIONS.put(sid, session);
            new File(root, sid).delete();
            ex.getResponseHeaders().set("Location", UPLOAD + sid);
            StubServer.send(ex, 200, null, new byte[0]);
            return;
        }
        String sid = params.get("upload_id");
        Map<String, Object> session = SESSIONS.get(String.valueOf(sid));
        if (session == null) {
            error(ex, 404, "No upload session " + sid);
            return;
        }
        File part = new File(root, sid);
        Matcher range = Pattern.compile("bytes (\\d+)-\\d+/\\d+").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        byte[] chunk = StubServer.body(ex);
        if (range.matches()) {
            long at = Long.parseLong(range.group(1));
            if (at == failChunkAt) {
                failChunkAt = -1;
                error(ex, 503, "Backend Error");
                return;
            }
            if (at != part.length()) {
                error(ex, 400, "Chunk at " + at + ", expected " + part.length());
                return;
            }
            try (OutputStream out = new FileOutputStream(part, true)) {
                out.write(chunk);
            }
        }
        if (part.length() < (Long) session.get("size")) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            StubServer.send(ex, 308, null, new byte[0]);
            return;
        }
        SESSIONS.remove(sid);
        Map<String, Object> f = insert(session);
        part.renameTo(new File(root, (String) f.get("id")));
        json(ex, 200, show(f));
    }

    /** The content, or from the offset of a "Range: bytes=n-" header. */
    private static void media(HttpExchange ex, File data) throws IOException {
        byte[] bytes = Files.readAllBytes(data.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of the Range header is read, and the whole rest of the file is sent,
        // whereas Drive sends just the bytes between the start and the end that were asked for.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        byte[] out = new byte[bytes.length - from];
        System.arraycopy(bytes, from, out, 0, out.length);
        StubServer.send(ex, from > 0 ? 206 : 200, "application/octet-stream", out);
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] bytes = StubServer.body(ex);
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        Map<String, Object> map = GSON.fromJson(new String(bytes, "UTF-8"), Map.class);
        return map == null ? new LinkedHashMap<>() : map;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        StubServer.sendText(ex, status, "application/json; charset=UTF-8", GSON.toJson(body));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, Map.of("error", Map.of("code", code, "message", message,
                "errors", List.of(Map.of("domain", "global", "message", message)))));
    }
}
