/*
 * Turns the XML reply of a wakeup call into a result holding the service status, a success flag,
 * an error description and the server time. parse is the only way to create one, since the
 * constructor is private.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;

public class WakeupDeviceResult extends HcRequestResult {

	private static final String ELEMENT_STATUS = "status";
	private static final String ELEMENT_ERROR_DESC = "errordesc";
	private static final String ELEMENT_TIME = "time";
	

	private String mErrorDesc;

    private String mTime;
    
    public String getErrorDesc() {
		return mErrorDesc;
	}

	public String getServerTime() {
		return mTime;
	}

	private WakeupDeviceResult(int status, boolean success) {
        super(status, success);
    }

    /**
     * When the handler returns no document, the result gets status 10 and failure, with error
     * description and time left null. Otherwise status 0 means success and any other number
     * failure. A missing or non-numeric status element is rethrown as IOException with the
     * original message.
     */
    public static WakeupDeviceResult parse(String result) throws IOException {
        int status;
        
        WakeupDeviceResult hcResult = null;
        Document document = XmlResponseHandler.INSTANCE.handleResponse(result);

        if (document != null) {
            try {
                status = Integer.parseInt(XmlResponseHandler.INSTANCE
                        .getStringElement(document, ELEMENT_STATUS));
            } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }

            if (status == 0) {
                hcResult = new WakeupDeviceResult(status, true);
            } else {
            	hcResult = new WakeupDeviceResult(status, false);
            }
        } else {
        	hcResult = new WakeupDeviceResult(10, false);
        }

        // errordesc and time are read whenever a document exists, whatever the status.
        if (hcResult != null && document != null) {
        	hcResult.mErrorDesc =  XmlResponseHandler.INSTANCE
                    .getStringElement(document, ELEMENT_ERROR_DESC);
        	
        	hcResult.mTime =  XmlResponseHandler.INSTANCE
                    .getStringElement(document, ELEMENT_TIME);
        }

        return hcResult;
    }
}
