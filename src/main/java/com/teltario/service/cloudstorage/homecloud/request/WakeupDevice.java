/*
 * Asks the device manager, via /aae/wakeupdevice, to wake another device, and parses the reply
 * into a WakeupDeviceResult. The two shorter constructors take the caller's customer id, ticket
 * and device id from UserContext and chain to the full constructor. That constructor builds the
 * XML body and then records the ids it used, which the getters read back. onReceiveResponse
 * rejects any non-2xx reply with an IOException and otherwise hands the body to
 * WakeupDeviceResult.parse.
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

public class WakeupDevice extends HcAaeRequest<WakeupDeviceResult> {

    private static final String TAG = "WakeupDevice";
    private static final String REQUEST_PATH = "/aae/wakeupdevice";

    private static final boolean DBG = true;
    
    /**
     * Assigned only in the full constructor, after super returns, and never reassigned; they
     * mirror the values placed in the body.
     */
    private String mCusId;
	private String mDeviceTicket;
	private String mDeviceId;
	private String mToDeviceId;
    
    public String getCusId() {
		return mCusId;
	}


	public String getDeviceTicket() {
		return mDeviceTicket;
	}


	public String getDeviceId() {
		return mDeviceId;
	}


    public String getToDeviceId() {
		return mToDeviceId;
	}


	/**
	 * Uses context.getDeviceManagerUrl() as given, with the request path appended.
	 */
	public WakeupDevice(UserContext context, String aTodeviceid) throws HcOperationException {
        this(context, context.getDeviceManagerUrl(), context.getCusId(), context.getDeviceTicket(), context.getDeviceId(), aTodeviceid);
    }
    
    public WakeupDevice(UserContext context, String aDeviceManagerURL, String aCusId, String aDeviceTicket, String aDeviceId, String aTodeviceid) throws HcOperationException {
        super(context, aDeviceManagerURL + REQUEST_PATH,
                createRequestbody(aCusId, aDeviceTicket, aDeviceId, aTodeviceid));
        
        mCusId = aCusId;
        mDeviceTicket = aDeviceTicket;
        mDeviceId = aDeviceId;
        mToDeviceId = aTodeviceid;
    }
    
    public WakeupDevice(UserContext context, String url, String aTodeviceid) throws HcOperationException {
        this(context, "https://" + url, context.getCusId(), context.getDeviceTicket(), context.getDeviceId(), aTodeviceid);
    }

    /**
     * Static so it can run inside the super(...) call. Arguments follow template order (cusid,
     * deviceid, deviceticket, todeviceid), not parameter order, where the ticket comes before the
     * device id. Swapping them would put the ticket into <deviceid>. A null value appears as the
     * literal text "null".
     */
    private static HttpEntity createRequestbody(String aCusId, String aDeviceTicket, String aDeviceId, String aTodeviceId)
            throws HcOperationException {

        StringEntity requestBody;
        final String TEMPLATE = 
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
                        "<wakeupdevice >\n" +
                        "  <cusid>%s</cusid>\n" +
                        "  <deviceid>%s</deviceid>\n" +
                        "  <deviceticket>%s</deviceticket>\n" +
                        "  <todeviceid>%s</todeviceid>\n" +
                        "</wakeupdevice >\n";
                
        try {
            String requestBodyString = String.format(
                    TEMPLATE,
                    xmlText(aCusId),
                    xmlText(aDeviceId),
                    xmlText(aDeviceTicket),
                    xmlText(aTodeviceId)
                    );
            
            requestBody = new StringEntity(requestBodyString,
                    "UTF-8");
        } catch (UnsupportedCharsetException e) {
            // A charset the runtime does not recognise becomes HcOperationException code 6002.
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
    protected WakeupDeviceResult onReceiveResponse(HttpResponse response)
            throws IOException {

        WakeupDeviceResult result = null;
        HttpEntity entity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();

        // Read before the status check so a failed call reports the server's text as the
        // IOException message.
        String responseBody = EntityUtils.toString(entity);
        if (DBG) Log.d(TAG, "responseBody=" + responseBody);
        // Only 200–299 count as success: 204 / 100 = 2 passes, but 404 / 100 = 4 throws.
        boolean successfulResponse = statusLine.getStatusCode() / 100 == 2;
        
        if (!successfulResponse) {
            Log.e(TAG, "getStatusCode() = " + statusLine.getStatusCode());
            
            throw new IOException(responseBody);
        }
        // A 2xx reply can still report failure; parse reads the service's own status element from
        // the XML.
        result = WakeupDeviceResult.parse(responseBody);

        return result;
    }
}
