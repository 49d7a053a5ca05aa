/*
 * The constructor builds the XML sign-in body up front and targets the device manager URL plus
 * /aae/listattachablearea; the inherited execute POSTs it. onReceiveResponse turns a 2xx reply
 * into a ListAttableAreaResult and anything else into an IOException, which execute reports as
 * code 206.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Lists the areas (devices) the user may attach to, signing in with the user's id and password
 * at the device manager URL of the user context.
 */
public class ListAttableArea extends HcAaeRequest<ListAttableAreaResult> {

	private static final String TAG = "ListAttableArea";
	private static final String REQUEST_PATH = "/aae/listattachablearea";

	public ListAttableArea(UserContext userContext) throws HcOperationException {
		super(userContext, userContext.getDeviceManagerUrl() + REQUEST_PATH,
				createRequestbody(userContext.getUserId(), userContext.getPassword()));
	}

	private static String xmlText(String value) {
		// Escapes markup characters, so a password such as a<b&c is sent as a&lt;b&amp;c and
		// cannot break the XML.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private static HttpEntity createRequestbody(String userId, String password)
			throws HcOperationException {
		try {
			final String bodyFormat = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
					+ "<listattachablearea>\n"
					+ "  <userid>%s</userid>\n"
					+ "  <password>%s</password>\n"
					+ "</listattachablearea>\n";

			String requestBody = String.format(bodyFormat, xmlText(userId), xmlText(password));

			return new StringEntity(requestBody, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			// A missing UTF-8 charset is reported as 6002 instead of escaping as an unchecked
			// exception.
			throw new HcOperationException(6002,
					"function is unsupported on the device.");
		}
	}

	@Override
	protected ListAttableAreaResult onReceiveResponse(HttpResponse response)
			throws IOException {
		HttpEntity entity = response.getEntity();
		StatusLine status = response.getStatusLine();
		// The body is read before the status check so that the text of an error reply becomes the
		// IOException message.
		String stringResponse = EntityUtils.toString(entity);

		// Integer division groups status codes by hundred: 200 and 204 give 2 and pass, while 401
		// gives 4 and fails.
		if (status.getStatusCode() / 100 != 2) {
			Log.e(TAG, "getStatusCode() = " + status.getStatusCode());
			throw new IOException(stringResponse);
		}

		return ListAttableAreaResult.parse(stringResponse);
	}
}
