/*
 * Stand-in for the Yandex Disk WebDAV server (webdav.yandex.ru): PROPFIND (paged listing, file
 * info, quota), GET (file or scaled preview), PUT, MKCOL, MOVE, COPY and DELETE on real files
 * under StubServer.folder("yandex"). Requests must carry "Authorization: OAuth <token>" with the
 * token a test has set.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers each request from the local folder in one pass through the checks below, and accepts
 * only an "OAuth" Authorization header, whereas the Yandex Disk WebDAV server also takes Basic
 * authentication with the account login and a password.
 */
public class YandexStub implements HttpHandler {
    /**
     * This is a fixed 10 GiB for every token, while the real server reports each account's own
     * quota, so the free space reported here is always 10 GiB minus the bytes the folder holds.
     */
    public static final long QUOTA = 10L << 30;
    public static volatile String token;

    public static File root() throws Exception {
        StubServer.register(new YandexStub(), "webdav.yandex.ru");
        return StubServer.folder("yandex");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(StubServer.folder("yandex"), path);
        String method = exchange.getRequestMethod();
        byte[] body = StubServer.body(exchange);
        if (token == null || !("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.send(exchange, 401, null, new byte[0]);
        } else if (method.equals("PROPFIND") && new String(body).contains("quota")) {
            long used = StubServer.bytes(StubServer.folder("yandex"));
            multistatus(exchange, "<d:response><d:href>/</d:href><d:propstat><d:prop><d:quota-available-bytes>"
                    + (QUOTA - used) + "</d:quota-available-bytes><d:quota-used-bytes>" + used
                    + "</d:quota-used-bytes></d:prop></d:propstat></d:response>");
        } else if (method.equals("MKCOL")) {
            StubServer.send(exchange, file.exists() ? 405 : file.mkdir() ? 201 : 409, null, new byte[0]);
        } else if (method.equals("PUT")) {
            if (!file.getParentFile().isDirectory()) {
                StubServer.send(exchange, 409, null, new byte[0]);
            } else {
                Files.write(file.toPath(), body);
                StubServer.send(exchange, 201, null, new byte[0]);
            }
        } else if (!file.exists()) {
            StubServer.send(exchange, 404, null, new byte[0]);
        } else if (method.equals("PROPFIND")) {
            List<File> files = new ArrayList<>();
            files.add(file);
            if ("1".equals(exchange.getRequestHeaders().getFirst("Depth")) && file.isDirectory()) {
                Map<String, String> params = StubServer.params(exchange);
                File[] children = file.listFiles();
                Arrays.sort(children);
                int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                int amount = Integer.parseInt(params.getOrDefault("amount", "" + children.length));
                files.addAll(Arrays.asList(children).subList(Math.min(offset, children.length),
                        Math.min(offset + amount, children.length)));
            }
            StringBuilder xml = new StringBuilder();
            for (File f : files) {
                xml.append(entry(f, f == file ? path : (path.endsWith("/") ? path : path + "/") + f.getName()));
            }
            multistatus(exchange, xml.toString());
        } else if (method.equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            byte[] data = Files.readAllBytes(file.toPath());
            if (query != null && query.startsWith("preview")) {
                String[] size = StubServer.params(exchange).get("size").split("x");
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    StubServer.send(exchange, 415, null, new byte[0]);
                    return;
                }
                BufferedImage preview = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_RGB);
                preview.createGraphics().drawImage(image, 0, 0, preview.getWidth(), preview.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(preview, "png", out);
                data = out.toByteArray();
            }
            StubServer.send(exchange, 200, "application/octet-stream", data);
        } else if (method.equals("DELETE")) {
            StubServer.deleteTree(file);
            StubServer.send(exchange, 204, null, new byte[0]);
        } else if (method.equals("MOVE") || method.equals("COPY")) {
            File to = new File(StubServer.folder("yandex"),
                    URI.create(exchange.getRequestHeaders().getFirst("Destination")).getPath());
            if (!to.getParentFile().isDirectory() || to.equals(file)) {
                StubServer.send(exchange, to.equals(file) ? 403 : 409, null, new byte[0]);
                return;
            }
            StubServer.deleteTree(to);
            if (method.equals("MOVE")) {
                Files.move(file.toPath(), to.toPath());
            } else {
                StubServer.copyTree(file, to);
            }
            StubServer.send(exchange, 201, null, new byte[0]);
        } else {
            StubServer.send(exchange, 405, null, new byte[0]);
        }
    }

    private static String entry(File f, String path) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        String type = URLConnection.guessContentTypeFromName(f.getName());
        String href;
        try {
            href = new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return "<d:response><d:href>" + href
                + "</d:href><d:propstat><d:prop><d:displayname>"
                + f.getName().replace("&", "&amp;").replace("<", "&lt;") + "</d:displayname>"
                + (f.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>"
                : "<d:resourcetype/><d:getcontentlength>" + f.length() + "</d:getcontentlength><d:getcontenttype>"
                + (type == null ? "application/octet-stream" : type) + "</d:getcontenttype>")
                + "<d:creationdate>" + attrs.creationTime().toInstant() + "</d:creationdate><d:getlastmodified>"
                + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC))
                + "</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
    }

    private static void multistatus(HttpExchange exchange, String responses) throws IOException {
        StubServer.sendText(exchange, 207, "application/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">" + responses + "</d:multistatus>");
    }
}
