// Stands in for the Live SDK's LiveConnectClient (com.microsoft.live): calls on the Live REST API
// at https://apis.live.net/v5.0/ (or an absolute URL), sending the session's access token as a
// bearer token unless the session has expired and could not be refreshed.
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {
    static final String API_URI = "https://apis.live.net/v5.0/";

    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveOperation get(String path) throws LiveOperationException {
        return execute(new HttpGet(url(path)), null);
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        return execute(new HttpDelete(url(path)), null);
    }

    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        return execute(new HttpPost(url(path)), body);
    }

    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        return execute(new HttpPut(url(path)), body);
    }

    public LiveOperation copy(String path, String destination) throws LiveOperationException {
        return execute(new Request("COPY", url(path)), destination(destination));
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return execute(new Request("MOVE", url(path)), destination(destination));
    }

    public LiveDownloadOperation download(String path) throws LiveOperationException {
        return download(path, 0);
    }

    /** Downloads from the given byte offset on. */
    public LiveDownloadOperation download(String path, long offset) throws LiveOperationException {
        HttpGet get = new HttpGet(url(path));
        if (offset > 0) {
            get.setHeader("Range", "bytes=" + offset + "-");
        }
        final HttpClient client = newHttpClient();
        try {
            HttpResponse response = client.execute(authorize(get));
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() >= 400) {
                String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                client.getConnectionManager().shutdown();
                throw new LiveOperationException(body);
            }
            InputStream in = new FilterInputStream(entity.getContent()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    client.getConnectionManager().shutdown();
                }
            };
            return new LiveDownloadOperation(in, entity.getContentLength());
        } catch (IOException e) {
            throw new LiveOperationException("download failed", e);
        }
    }

    /**
     * Uploads the file as name into the folder at path on the executor; the listener hears the
     * progress and the outcome. A cancelled upload reports nothing more.
     */
    public LiveOperation uploadAsync(String path, String name, final File file, OverwriteOption overwrite,
            final LiveUploadOperationListener listener, Object userState, ExecutorService executor) {
        // userState is ignored and the operation keeps no user state, unlike the Live SDK, whose
        // LiveOperation hands it back through getUserState.
        final LiveOperation operation = new LiveOperation(null);
        final HttpPut put = new HttpPut(url(path + "/files/" + name.replace(" ", "%20")) + "?overwrite=" + overwrite.query);
        put.setEntity(new AbstractHttpEntity() {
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
                int total = (int) file.length();
                int sent = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1 && !operation.cancelled; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        listener.onUploadProgress(total, total - sent, operation);
                    }
                }
            }

            public boolean isStreaming() {
                return false;
            }
        });
        operation.request = put;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send(put, operation);
                } catch (LiveOperationException e) {
                    if (!operation.cancelled) {
                        listener.onUploadFailed(e, operation);
                    }
                    return;
                }
                if (operation.cancelled) {
                    return;
                }
                JSONObject error = operation.result.optJSONObject("error");
                if (error != null) {
                    listener.onUploadFailed(new LiveOperationException(error.optString("message")), operation);
                } else {
                    listener.onUploadCompleted(operation);
                }
            }
        });
        return operation;
    }

    private LiveOperation execute(HttpRequestBase request, JSONObject body) throws LiveOperationException {
        if (body != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        return send(request, new LiveOperation(null));
    }

    /** Sends the request; the answer's JSON, an error object included, becomes the result (none: empty). */
    private LiveOperation send(HttpRequestBase request, LiveOperation operation) throws LiveOperationException {
        HttpClient client = newHttpClient();
        try {
            HttpResponse response = client.execute(authorize(request));
            HttpEntity entity = response.getEntity();
            String text = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            operation.result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            return operation;
        } catch (IOException e) {
            throw new LiveOperationException("request failed", e);
        } catch (JSONException e) {
            throw new LiveOperationException("the answer is not JSON", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /** A client whose https scheme takes the platform's SSLSocketFactory, as Android's own HttpClient does. */
    @SuppressWarnings("deprecation")
    static HttpClient newHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new DefaultHttpClient(new BasicClientConnectionManager(registry));
    }

    private HttpRequestBase authorize(HttpRequestBase request) {
        if (session.willExpireInSecs(30)) {
            session.refresh();
        }
        if (!session.willExpireInSecs(3)) {
            request.setHeader("Authorization", "bearer " + session.getAccessToken());
        }
        return request;
    }

    private static String url(String path) {
        String url = path.startsWith("http") ? path : API_URI + (path.startsWith("/") ? path.substring(1) : path);
        return url.replace(" ", "%20");
    }

    private static JSONObject destination(String destination) throws LiveOperationException {
        try {
            return new JSONObject().put("destination", destination);
        } catch (JSONException e) {
            throw new LiveOperationException("bad destination", e);
        }
    }

    /** A request with a body under another method name (COPY, MOVE). */
    private static class Request extends HttpEntityEnclosingRequestBase {
        private final String method;

        Request(String method, String url) {
            this.method = method;
            setURI(java.net.URI.create(url));
        }

        @Override
        public String getMethod() {
            return method;
        }
    }
}
