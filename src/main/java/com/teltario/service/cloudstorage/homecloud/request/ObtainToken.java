/*
 * Prepares the obtaintoken request for HcAwsRequest. createUrl forms an https URL from the
 * redirect server, and createRequestbody builds an XML body carrying the user id, the access code
 * and the isverbos flag. The constructor keeps the ids for the getters. onReceiveResponse rejects
 * any reply outside 2xx and hands the body to ObtainTokenResult.parse.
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

public class ObtainToken extends HcAwsRequest<ObtainTokenResult> {

	private static final String TAG = "ObtainToken";
	private static final boolean DBG = true;

	private String mUserId;

	public String getUserId() {
		return mUserId;
	}

	private String mAccessCode;

	public String getAccessCode() {
		return mAccessCode;
	}

	private String mDeviceId;

	public String getDeviceId() {
		return mDeviceId;
	}

	public ObtainToken(UserContext userContext, String userid,
			String deviceid, String redirectserver, String accesscode)
			throws HcOperationException {

		// deviceid appears in neither the URL nor the body. It is only stored for getDeviceId.
		super(userContext, createUrl(redirectserver),
				createRequestbody(userid, accesscode));
		mUserId = userid;
		mDeviceId = deviceid;
		mAccessCode = accesscode;
	}

	@Override
	protected ObtainTokenResult onReceiveResponse(HttpResponse response)
			throws IOException {
		HttpEntity entity = response.getEntity();
		StatusLine status = response.getStatusLine();
		String stringResponse = EntityUtils.toString(entity);

		// Integer division makes any 2xx code a success, so 200/100 is 2 while 401/100 is 4.
		boolean isSuccess = status.getStatusCode() / 100 == 2;

		if (!isSuccess) {
			Log.e(TAG, "getStatusCode() = " + status.getStatusCode());
			// The response body becomes the exception message, so the server's error text reaches
			// the caller.
			throw new IOException(stringResponse);
		}

		return ObtainTokenResult.parse(stringResponse);
	}

	/**
	 * This value fills the isverbos element of every body this class builds.
	 */
	private static final String isverbos = "1";

	private static HttpEntity createRequestbody(String userid,
			String accesscode) throws HcOperationException {
		try {
			final String bodyFormat = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
					+ "<obtaintoken>\n"
					+ "  <userid>%s</userid>\n"
					+ "  <accesscode>%s</accesscode>\n"
					+ "  <isverbos>%s</isverbos>\n" + "</obtaintoken>\n";

			String requestBody = String.format(bodyFormat, userid, accesscode,
					isverbos);

			return new StringEntity(requestBody, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			// UnsupportedCharsetException is mapped to HcOperationException, the only checked type
			// the constructor declares.
			throw new HcOperationException(6002,
					"function is unsupported on the device.");
		}
	}

	/**
	 * form the http request url
	 */
	protected static String createUrl(String host) {
		Log.d(TAG,"createUrl host="+host);
		return "https://" + host + "/sg/member/obtaintoken/";

	}

}
