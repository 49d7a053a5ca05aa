/*
 * Makes HttpURLConnection results look like Apache HttpResponse objects. execute opens a
 * connection, records it in mConnections, writes any body, then copies the status, headers and a
 * streaming entity into a BasicHttpResponse. The entity reads straight from the live connection,
 * so its content must be consumed before shutDown disconnects everything recorded.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * One operation's HTTP requests: callers send one or more requests, read the response entity,
 * and then call shutDown(), which closes every connection the operation opened. The requests go
 * through HttpURLConnection (the platform's own HTTPS stack) and come back as HttpResponse; a
 * POST body is sent as UTF-8 text unless the headers give another Content-Type.
 */
public class HttpOperation {
    /**
     * Every connection that execute opened, kept until shutDown; it is guarded by its own lock so
     * that shutDown and execute can run on different threads.
     */
    private final List<HttpURLConnection> mConnections = new ArrayList<HttpURLConnection>();

    public HttpResponse doGet(String url) throws Exception {
        return doGet(url, null);
    }

    public HttpResponse doGet(String url, Map<String, String> headers) throws Exception {
        return execute(url, null, headers);
    }

    public HttpResponse doPost(String url, String body) throws Exception {
        return doPost(url, body, null);
    }

    public HttpResponse doPost(String url, String body, Map<String, String> headers) throws Exception {
        return execute(url, body, headers);
    }

    private HttpResponse execute(String url, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Recorded before any network I/O, so shutDown also disconnects a connection whose request
        // later throws.
        synchronized (mConnections) {
            mConnections.add(conn);
        }
        // A null body means GET, and a non-null one, even an empty one, means POST.
        conn.setRequestMethod(body == null ? "GET" : "POST");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            // Caller headers are applied first, so a Content-Type they give is kept and only a
            // missing one defaults to UTF-8 text.
            if (conn.getRequestProperty("Content-Type") == null) {
                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            }
            // setDoOutput must come before getOutputStream, which otherwise refuses to open a
            // body.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // The null-keyed entry holds the status line, not a header, so it is skipped; each
            // value of a repeated header becomes a header of its own.
            for (String value : header.getKey() == null ? new ArrayList<String>() : header.getValue()) {
                response.addHeader(header.getKey(), value);
            }
        }
        // For status 400 and up the body comes from the error stream, which can be null when there
        // is no body; an empty stream then takes its place, so readers never get null content.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(in != null ? in : new ByteArrayInputStream(new byte[0]));
        // getContentLengthLong gives -1 when the length is unknown, and the entity keeps that -1.
        entity.setContentLength(conn.getContentLengthLong());
        entity.setContentType(conn.getContentType());
        response.setEntity(entity);
        return response;
    }

    /**
     * Clears the list after disconnecting, so the same object can serve another operation.
     */
    public void shutDown() {
        synchronized (mConnections) {
            for (HttpURLConnection conn : mConnections) {
                conn.disconnect();
            }
            mConnections.clear();
        }
    }
}
