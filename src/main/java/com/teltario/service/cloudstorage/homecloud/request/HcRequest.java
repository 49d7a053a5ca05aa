/*
 * A subclass supplies the URL and an optional body through a constructor and implements
 * onReceiveResponse. execute builds the request, sends it on the held client and hands the raw
 * response to that hook. Any IOException, from sending or from the hook, becomes an
 * HcOperationException with code 206, so a hook can report a bad reply by throwing IOException.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP call of the home cloud. By default it POSTs the body given to the constructor; GET
 * requests override createHttpRequest. A network failure is reported as HcOperationException
 * with code 206.
 */
public abstract class HcRequest<T> {
	/**
	 * Used for both the connect timeout and the socket-read timeout of clients built here.
	 */
	private static final int TIMEOUT_IN_MS = 30000;

	private final HttpClient mHttpClient;
	private final String mUrl;
	private final HttpEntity mBody;

	public HcRequest(UserContext context, String url) {
		this(null, context, url, null);
	}

	public HcRequest(HttpClient client, UserContext context, String url) {
		this(client, context, url, null);
	}

	protected HcRequest(HttpClient client, UserContext context, String url, HttpEntity body) {
		// A client the caller passes is used as given, with its own timeouts; a new one is built
		// only when none is passed.
		mHttpClient = client != null ? client : newHttpClient();
		mUrl = url;
		mBody = body;
	}

	private static HttpClient newHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_IN_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_IN_MS);
		return new DefaultHttpClient(params);
	}

	public String getURL() {
		return mUrl;
	}

	public String getMethod() {
		return HttpPost.METHOD_NAME;
	}

	protected HttpUriRequest createHttpRequest() throws HcOperationException {
		HttpPost httpRequest = new HttpPost(getURL());
		// A null body gives a POST with no entity.
		httpRequest.setEntity(mBody);
		return httpRequest;
	}

	protected abstract T onReceiveResponse(HttpResponse response) throws IOException;

	public T execute() throws HcOperationException {
		// Built outside the try, so an HcOperationException thrown by an override reaches the
		// caller with its own code rather than 206.
		HttpUriRequest httpRequest = createHttpRequest();
		try {
			return onReceiveResponse(mHttpClient.execute(httpRequest));
		} catch (IOException e) {
			throw new HcOperationException(206, e.getMessage(), e);
		}
	}

	/**
	 * Callers pass a flag of their own (a login, an upload); the request runs as execute() does.
	 */
	public T execute(boolean flag) throws HcOperationException {
		return execute();
	}
}
