/*
 * Prepares the listprofile request for HcAaeRequest. The constructors build the target URL either
 * from the user context's device manager URL or from a bare host over https. createRequestbody
 * builds an XML body holding the user context's cusid and tickets plus the friend and device ids.
 * onReceiveResponse reads the reply body, rejects any status outside 2xx, and passes the text to
 * ListProfileResult.parse.
 */
package com.teltario.service.cloudstorage.homecloud.request;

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

public class ListProfile extends HcAaeRequest<ListProfileResult> {

	private static final String TAG = "ListProfile";
	private static final boolean DBG = true;

	private static final String REQUEST_PATH = "/aae/listprofile";
	private String mFriendId;
	private String mDeviceId;

	public String getFriendId() {
		return mFriendId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Search Device & Datas
	 */
	public ListProfile(UserContext userContext, String friendId, String deviceId)
			throws HcOperationException {
		// The body is built by a static call inside the super arguments, because nothing may run
		// before super. The friend and device fields are set only afterwards.
		super(userContext, userContext.getDeviceManagerUrl() + REQUEST_PATH,
				createRequestbody(userContext, friendId, deviceId));
		mFriendId = friendId;
		mDeviceId = deviceId;
	}

	/**
	 * search my devices
	 */
	public ListProfile(UserContext userContext) throws HcOperationException {
		// Empty ids produce empty friendid and deviceid elements in the body.
		this(userContext, "", "");
	}

	/**
	 * ListProfile on the given host
	 */
	public ListProfile(UserContext userContext, String host, String friendId,
			String deviceId) throws HcOperationException {

		super(userContext, "https://" + host + REQUEST_PATH,
				createRequestbody(userContext, friendId, deviceId));
		mFriendId = friendId;
		mDeviceId = deviceId;
	}

	/**
	 * ListProfile on the given host
	 */
	public ListProfile(UserContext userContext, String host)
			throws HcOperationException {
		this(userContext, host, "", "");
	}

	private static HttpEntity createRequestbody(UserContext userContext,
			String friendId, String deviceId) throws HcOperationException {
		try {
			final String bodyFormat = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
					+ "<listprofile>\n"
					+ "  <cusid>%s</cusid>\n"
					+ "  <userticket>%s</userticket>\n"
					+ "  <deviceticket>%s</deviceticket>\n"
					+ "  <friendid>%s</friendid>\n"
					+ "  <deviceid>%s</deviceid>\n"
					+ "</listprofile>\n";

			// Arguments fill the five %s slots in order. String.format writes a null argument as
			// the text null.
			String requestBody = String.format(bodyFormat,
					userContext.getCusId(), userContext.getUserTicket(),
					userContext.getDeviceTicket(), friendId, deviceId);

			// The entity is encoded as UTF-8, matching the encoding the XML prolog declares.
			return new StringEntity(requestBody, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			// Maps the charset exception to HcOperationException, the only checked type
			// the constructors declare.
			throw new HcOperationException(6002,
					"function is unsupported on the device.");
		}
	}

	@Override
	protected ListProfileResult onReceiveResponse(HttpResponse response)
			throws IOException {
		HttpEntity entity = response.getEntity();
		StatusLine status = response.getStatusLine();
		// The body is read before the status check so that its text can travel inside the
		// IOException on failure.
		String stringResponse = EntityUtils.toString(entity);

		// Integer division treats every code from 200 to 299 as success: 204/100 is 2, while
		// 302/100 is 3 and fails.
		boolean isSuccess = status.getStatusCode() / 100 == 2;
		if (!isSuccess) {
			Log.e(TAG, "getStatusCode() = " + status.getStatusCode());
			throw new IOException(stringResponse);
		}

		return ListProfileResult.parse(stringResponse);

	}

}
