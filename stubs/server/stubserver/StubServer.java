/*
 * Stand-in for the cloud servers that can't be reached from here: one HTTPS server on
 * 127.0.0.1:443 that hands each request to the handler registered for its Host header. The
 * cloud host names resolve to 127.0.0.1 through the hosts file that the build gives the test JVM,
 * and the server's key pair (made at build time) is the JVM's trust store. Each cloud's handler
 * keeps real files under its own folder of a temporary directory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one shared HTTPS server on the first register() call and maps each host name to its
 * handler. A later register() for the same host replaces the earlier handler. dispatch() strips
 * any port from the Host header and answers 404 when no handler is registered for that host. If a
 * handler throws, dispatch() answers 500 with the exception text, and it always closes the
 * exchange. params() reads the body of a form post, so a later body() call on the same exchange
 * finds the stream already consumed.
 */
public final class StubServer {
    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static File root;

    private StubServer() {
    }

    /** Starts the server once per JVM and registers the handler for the given host names. */
    public static synchronized void register(HttpHandler handler, String... hosts) throws Exception {
        if (server == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            root = Files.createTempDirectory("stub-clouds").toFile();
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        for (String host : hosts) {
            HANDLERS.put(host, handler);
        }
    }

    /** The folder that keeps one cloud's files. */
    public static File folder(String cloud) {
        File folder = new File(root, cloud);
        folder.mkdirs();
        return folder;
    }

    /** The bytes of a file, or of all the files under a folder. */
    public static long bytes(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            return f.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += bytes(child);
        }
        return sum;
    }

    /** Copies a file, or a folder with all under it, replacing the files that are there. */
    public static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes a file, or a folder with all under it. */
    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        f.delete();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = HANDLERS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** Parameters of the query string and, for a form post, of the body. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
