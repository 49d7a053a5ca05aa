/*
 * Sends a profile update for this device to /aae/updateprofile and returns the server's raw reply
 * text. A constructor builds the XML body once and passes URL and body to HcAaeRequest. The body
 * uses the customer id, device id and ticket from UserContext plus the caller's NAT type.
 * onReceiveResponse then yields either the body string or an IOException.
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

public class UpdateProfile extends HcAaeRequest<String> {
	private static final String TAG = "UpdateProfile";
	private static final String REQUEST_PATH = "/aae/updateprofile";

	private static final boolean DBG = true;
	
	public UpdateProfile(UserContext context, String type)
			throws HcOperationException {
		super(context, context.getDeviceManagerUrl() + REQUEST_PATH,
				createRequestbody(context, type));
	}
	
	public UpdateProfile(UserContext context, String url, String type)
			throws HcOperationException {
		super(context, "https://" + url + REQUEST_PATH,
				createRequestbody(context, type));
	}
	

	/**
	 * Static because it runs inside the super(...) argument list, before the instance exists. A
	 * null value skips escaping, and String.format writes the text "null" in its place. The NAT
	 * type sits in a small JSON object inside <devicenat>, and <devicestatus> is fixed at 2.
	 */
	private static HttpEntity createRequestbody(UserContext context, String type)
			throws HcOperationException {

		StringEntity requestBody;
		final String TEMPLATE = 
				"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
						"<updateprofile>\n" +
						  "  <cusid>%s</cusid>\n" +
						  "  <deviceid>%s</deviceid>\n" +
						  "  <deviceticket>%s</deviceticket>\n" +
						  "    <profile> \n" +
						  "        <devicenat>{ \"nattype\" : \"%s\"}</devicenat> \n" +
						  "        <devicestatus>2</devicestatus> \n"+
						  "    </profile> \n" +
						"</updateprofile>\n";
				
		try {
			String requestBodyString = String.format(
					TEMPLATE,
					xmlText(context.getCusId()),
					xmlText(context.getDeviceId()),
					xmlText(context.getDeviceTicket()),
					xmlText(type)
					);
			
			requestBody = new StringEntity(requestBodyString,
					"UTF-8");
		} catch (UnsupportedCharsetException e) {
			// A charset name the runtime does not recognise is reported as HcOperationException
			// code 6002.
			throw new HcOperationException(
					6002,
					"function is unsupported on the device.");
		}
		return requestBody;
	}
	
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	@Override
    protected String onReceiveResponse(HttpResponse response)
            throws IOException {

		String result = null;
        HttpEntity entity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();

        
        // Reading the body before checking the status lets a failed call carry the server's text
        // as the exception message.
        result = EntityUtils.toString(entity);
        if (DBG) Log.d(TAG, "responseBody=" + result);
        
        // Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 / 100 = 3
        // fails.
        boolean successfulResponse = statusLine.getStatusCode() / 100 == 2;
        
        if (!successfulResponse) {
        	Log.e(TAG, "getStatusCode() = " + statusLine.getStatusCode());
        	
        	throw new IOException(result);
        }

        return result;
    }
}
