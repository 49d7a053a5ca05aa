/*
 * Stands in for the Yandex Disk client's com.yandex.disk.client.TransportClient (not served): the
 * calls the app makes, done over WebDAV on https://webdav.yandex.ru with the OAuth token, on
 * httpclient 4.5 (which, unlike HttpURLConnection, sends PROPFIND, MKCOL, MOVE and COPY).
 */
package com.yandex.disk.client;

import android.content.Context;

import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every public call builds a WebDAV request on an absolute https URI made by uri(), which splits
 * any "?query" off the path and percent-encodes the rest. It then passes the request to execute(),
 * which adds the OAuth header, returns any status below 300 and closes and throws on the others. A
 * status equal to the caller's "duplicate" value (405 for makeFolder, none elsewhere) becomes
 * DuplicateFolderException. PROPFIND answers are read whole into a namespace-aware DOM by
 * multistatus(). propfind() turns each DAV:response into a ListItem for the handler, and getList
 * repeats it with the offset raised by itemsPerPage until a page takes fewer than itemsPerPage
 * items. Transfers run through copy() in 64 KiB blocks and check hasCancelled before each write. A
 * cancelled download throws CancelledDownloadException. A cancelled upload aborts the entity with
 * an IOException that uploadFile turns into CancelledUploadingException. The connection pool
 * registers only the "https" scheme.
 */
public class TransportClient {
    private static final String HOST = "webdav.yandex.ru";
    private static final String QUOTA = "<propfind xmlns=\"DAV:\"><prop><quota-available-bytes/><quota-used-bytes/></prop></propfind>";

    /*
     * TLS through the platform's own socket factory: httpclient's SSLConnectionSocketFactory can't
     * load on Android, whose framework carries older classes of its package (org.apache.http.conn.ssl).
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            if (local != null) {
                socket.bind(local);
            }
            socket.connect(remote, timeout);
            return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    };

    private final CloseableHttpClient client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create().register("https", TLS).build())).build();
    private final Credentials credentials;

    private TransportClient(Credentials credentials) {
        this.credentials = credentials;
    }

    public static TransportClient getInstance(Context context, Credentials credentials) {
        return new TransportClient(credentials);
    }

    public static TransportClient getUploadInstance(Context context, Credentials credentials) {
        return new TransportClient(credentials);
    }

    public static void shutdown(TransportClient client) {
        if (client != null) {
            client.shutdown();
        }
    }

    public void shutdown() {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    public static String makePreviewPath(String path, int width, int height) {
        return path + "?preview&size=" + width + "x" + height;
    }

    /** Lists the folder in pages of itemsPerPage; each page starts with the folder itself. */
    public void getList(String path, int itemsPerPage, ListParsingHandler handler) throws IOException, WebdavException {
        int offset = 0;
        int taken;
        do {
            taken = propfind(path + "?offset=" + offset + "&amount=" + itemsPerPage, "1", handler);
            offset += itemsPerPage;
        } while (taken == itemsPerPage);
    }

    public void getFileInfo(String path, ListParsingHandler handler) throws IOException, WebdavException {
        propfind(path, "0", handler);
    }

    public byte[] downloadPreview(String path) throws IOException, WebdavException {
        try (CloseableHttpResponse response = execute(RequestBuilder.get(uri(path)), 0)) {
            return EntityUtils.toByteArray(response.getEntity());
        }
    }

    public void downloadFile(String path, File saveTo, ProgressListener listener) throws IOException, WebdavException {
        try (CloseableHttpResponse response = execute(RequestBuilder.get(uri(path)), 0);
             InputStream in = response.getEntity().getContent();
             OutputStream out = new FileOutputStream(saveTo)) {
            long total = response.getEntity().getContentLength();
            if (!copy(in, out, total, listener)) {
                throw new CancelledDownloadException();
            }
        }
    }

    /** Puts the local file into the remote folder dir, under its own name. */
    public void uploadFile(String src, String dir, final ProgressListener listener) throws IOException, WebdavException {
        final File file = new File(src);
        final boolean[] cancelled = {false};
        HttpEntity entity = new AbstractHttpEntity() {
            public boolean isRepeatable() {
                return false;
            }

            public long getContentLength() {
                return file.length();
            }

            public InputStream getContent() throws IOException {
                return new FileInputStream(file);
            }

            public void writeTo(OutputStream out) throws IOException {
                try (InputStream in = getContent()) {
                    if (!copy(in, out, file.length(), listener)) {
                        cancelled[0] = true;
                        throw new IOException("cancelled");
                    }
                }
            }

            public boolean isStreaming() {
                return false;
            }
        };
        String to = (dir.endsWith("/") ? dir : dir + "/") + file.getName();
        try {
            execute(RequestBuilder.put(uri(to)).setEntity(entity), 0).close();
        } catch (IOException e) {
            if (cancelled[0]) {
                throw new CancelledUploadingException();
            }
            throw e;
        }
    }

    public void makeFolder(String path) throws IOException, WebdavException {
        execute(RequestBuilder.create("MKCOL").setUri(uri(path)), 405).close();
    }

    public void delete(String path) throws IOException, WebdavException {
        execute(RequestBuilder.delete(uri(path)), 0).close();
    }

    public void move(String from, String to) throws IOException, WebdavException {
        execute(RequestBuilder.create("MOVE").setUri(uri(from)).setHeader("Destination", uri(to).toString()), 0).close();
    }

    public void copy(String from, String to) throws IOException, WebdavException {
        execute(RequestBuilder.create("COPY").setUri(uri(from)).setHeader("Destination", uri(to).toString()), 0).close();
    }

    /** The space left and used, in bytes, under the keys "available" and "used". */
    public JSONObject getStorageUsage() throws IOException, WebdavException {
        Element root = multistatus(RequestBuilder.create("PROPFIND").setUri(uri("/")).setHeader("Depth", "0")
                .setEntity(new StringEntity(QUOTA, "UTF-8")));
        Map<String, Long> usage = new HashMap<String, Long>();
        usage.put("available", Long.parseLong(text(root, "quota-available-bytes").trim()));
        usage.put("used", Long.parseLong(text(root, "quota-used-bytes").trim()));
        return new JSONObject(usage);
    }

    /** Hands each entry of a PROPFIND answer to the handler; returns the count it took. */
    private int propfind(String path, String depth, ListParsingHandler handler) throws IOException, WebdavException {
        NodeList responses = multistatus(RequestBuilder.create("PROPFIND").setUri(uri(path)).setHeader("Depth", depth))
                .getElementsByTagNameNS("DAV:", "response");
        int taken = 0;
        for (int i = 0; i < responses.getLength(); i++) {
            Element e = (Element) responses.item(i);
            boolean collection = e.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
            String length = text(e, "getcontentlength");
            String created = text(e, "creationdate");
            String modified = text(e, "getlastmodified");
            ListItem item = new ListItem(text(e, "displayname"), URI.create(text(e, "href")).getPath(), collection,
                    text(e, "getcontenttype"), created == null ? 0 : Instant.parse(created).getEpochSecond(),
                    modified == null ? 0 : ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(),
                    length == null ? 0 : Long.parseLong(length));
            if (handler.handleItem(item)) {
                taken++;
            }
        }
        handler.onPageFinished(taken);
        return taken;
    }

    private Element multistatus(RequestBuilder request) throws IOException, WebdavException {
        try (CloseableHttpResponse response = execute(request, 0)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())))
                    .getDocumentElement();
        } catch (IOException | WebdavException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS("DAV:", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static URI uri(String path) throws IOException {
        int query = path.indexOf('?');
        try {
            return URI.create(new URI("https", HOST, query < 0 ? path : path.substring(0, query),
                    query < 0 ? null : path.substring(query + 1), null).toASCIIString());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Copies in to out, telling the listener; returns false if the listener cancelled. */
    private static boolean copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (listener.hasCancelled()) {
                return false;
            }
            out.write(buffer, 0, n);
            done += n;
            listener.updateProgress(done, total);
        }
        return true;
    }

    /** Sends the request with the token; an error status (duplicate: the one meaning "exists") is thrown. */
    private CloseableHttpResponse execute(RequestBuilder request, int duplicate) throws IOException, WebdavException {
        CloseableHttpResponse response = client.execute(request.setHeader("Authorization", "OAuth " + credentials.token).build());
        int status = response.getStatusLine().getStatusCode();
        if (status < 300) {
            return response;
        }
        String message = status + " " + response.getStatusLine().getReasonPhrase();
        response.close();
        if (status == duplicate) {
            throw new DuplicateFolderException(message);
        }
        switch (status) {
            case 401:
                throw new WebdavNotAuthorizedException(message);
            case 403:
                throw new WebdavForbiddenException(message);
            case 404:
                throw new WebdavFileNotFoundException(message);
            case 409:
                throw new IntermediateFolderNotExistException(message);
            case 415:
                throw new UnsupportedMediaTypeException(message);
            case 503:
                throw new ServiceUnavailableWebdavException(message);
            case 507:
                throw new InsufficientStorageException(message);
            default:
                throw status >= 500 ? new ServerWebdavException(message) : new UnknownServerWebdavException(message);
        }
    }
}
