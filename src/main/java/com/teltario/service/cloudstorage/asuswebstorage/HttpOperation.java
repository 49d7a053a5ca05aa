package com.teltario.service.cloudstorage.asuswebstorage;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * One HTTP client per operation: callers send one or more requests, read the response entity,
 * and then call shutDown(), which closes the client and every stream it opened.
 */
public class HttpOperation {
    private final CloseableHttpClient mClient = HttpClients.createSystem();

    public HttpResponse doGet(String url) throws Exception {
        return doGet(url, null);
    }

    public HttpResponse doGet(String url, Map<String, String> headers) throws Exception {
        return execute(new HttpGet(url), headers);
    }

    public HttpResponse doPost(String url, String body) throws Exception {
        return doPost(url, body, null);
    }

    public HttpResponse doPost(String url, String body, Map<String, String> headers) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, "UTF-8"));
        return execute(post, headers);
    }

    private HttpResponse execute(HttpUriRequest request, Map<String, String> headers) throws Exception {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        return mClient.execute(request);
    }

    public void shutDown() {
        try {
            mClient.close();
        } catch (Exception e) {
        }
    }
}
