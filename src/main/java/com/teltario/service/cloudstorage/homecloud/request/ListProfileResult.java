/*
 * Parses a listprofile response into a list of device nodes plus two document-level strings. parse
 * reads the status element, and only status 0 runs parseProfileList. Any other status gives an
 * unsuccessful result with no devices. Without a document, each call returns a new unsuccessful
 * result with status 10. Whenever a document exists, the device ticket expiry time and the server
 * time are read afterwards, whatever the status was.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListProfileResult extends HcRequestResult {
	private static final String TAG = "ListProfileResult";
	private static final boolean DBG = true;

	/**
	 * Filled only by parseProfileList, so it stays empty for any status other than 0.
	 */
	private ArrayList<DeviceNode> mDeviceNodes = new ArrayList<DeviceNode>();
	/**
	 * Raw element text that is never parsed. It stays null when no document was built.
	 */
	private String mDeviceTicketExpireTime;
	private String mTime;

	/**
	 * Returns a new array sized to the list, which has zero length when no profile qualified.
	 */
	public DeviceNode[] getDeviceNodes() {
		DeviceNode[] ret = new DeviceNode[mDeviceNodes.size()];
		mDeviceNodes.toArray(ret);
		return ret;
	}

	public String getDeviceTicketExpireTime() {
		return mDeviceTicketExpireTime;
	}

	public String getServerTime() {
		return mTime;
	}

	private ListProfileResult(int statusCode, boolean bResult) {
		super(statusCode, bResult);
	}

	// Status code
	private final static String ELEMENT_STATUS = "status";
	// profile info
	private static final String ELEMENT_PROFILE = "profile";
	private static final String ELEMENT_DEVICE_ID = "deviceid";
	private static final String ELEMENT_DEVICE_STATUS = "devicestatus";
	private static final String ELEMENT_DEVICE_NAME = "devicename";
	private static final String ELEMENT_DEVICE_SERVICE = "deviceservice";
	private static final String ELEMENT_DEVICE_NAT = "devicenat";
	private static final String ELEMENT_DEVICE_DESC = "devicedesc";
	private static final String ELEMENT_DEVICE_IP = "deviceip";
	private static final String ELEMENT_DEVICE_TICKET_EXPIRETIME = "deviceticketexpiretime";
	private static final String ELEMENT_TIME = "time";

	/**
	 * Parse response body XML to ListProfileResult object
	 */
	public static ListProfileResult parse(String stringResponse)
			throws IOException {
		if (DBG) {
			Log.d(TAG, "responseBody = " + stringResponse);
		}

		ListProfileResult ret = null;
		Document document = XmlResponseHandler.INSTANCE
				.handleResponse(stringResponse);
		if (document != null) {
			int status = -1;
			try {

				String statusString = XmlResponseHandler.INSTANCE
						.getStringElement(document, ELEMENT_STATUS);
				status = Integer.parseInt(statusString);
			} catch (Exception e) {
				// Any failure reading or converting the status, such as a missing element or
				// non-numeric text, is rethrown as an IOException.
				Log.e(TAG, e.toString());
				throw new IOException(e.getLocalizedMessage());
			}
			if (DBG) {
				Log.d(TAG, "status = " + status);
			}

			// For example, status 3 gives a result carrying 3, marked unsuccessful, with no device
			// nodes.
			if (status == 0) {
				ret = new ListProfileResult(status, true);
				ret.parseProfileList(document);

			} else {
				ret = new ListProfileResult(status, false);
			}
		} else {
			// A new object is made on each call, and its two time strings stay null because the
			// block below needs a document.
			ret = new ListProfileResult(10, false);
		}

		// ret is non-null on every path that reaches here, so this runs for every parsed document,
		// including ones with a non-zero status.
		if( ret != null && document != null ) {
			ret.mDeviceTicketExpireTime = XmlResponseHandler.INSTANCE.getStringElement(document, ELEMENT_DEVICE_TICKET_EXPIRETIME);
			ret.mTime = XmlResponseHandler.INSTANCE.getStringElement(document, ELEMENT_TIME);
		}
		return ret;
	}

	private void parseProfileList(Document doc) {
		// Clearing first makes the list reflect only this document.
		mDeviceNodes.clear();
		NodeList nodes = XmlResponseHandler.INSTANCE.getElementsByTag(doc,
				ELEMENT_PROFILE);
		// Each profile element yields one DeviceNode candidate built from its child elements.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node profileNode = nodes.item(i);
			NodeList profileChilds = profileNode.getChildNodes();

			DeviceNode newDeviceNode = new DeviceNode();
			for (int j = 0; j < profileChilds.getLength(); j++) {
				Node node = profileChilds.item(j);
				// Text nodes between elements and empty elements have no first child and are
				// skipped.
				if (node.getFirstChild() != null) {
					String name = node.getNodeName();
					String value = node.getTextContent();
					if(DBG)
					{
						Log.d(TAG,"name = "+name);
						Log.d(TAG,"value = "+value);
					}
					// Names match case-insensitively, so "DeviceID" matches deviceid. Each matched
					// child is passed to the DeviceNode adder for that field, and unknown names
					// are ignored.
					if (name.equalsIgnoreCase(ELEMENT_DEVICE_ID)) {
						newDeviceNode.addID(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_STATUS)) {
						newDeviceNode.addStatus(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_NAME)) {
						newDeviceNode.addName(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_SERVICE)) {
						newDeviceNode.addService(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_NAT)) {
						newDeviceNode.addNat(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_DESC)) {
						newDeviceNode.addDesc(value);
					} else if (name.equalsIgnoreCase(ELEMENT_DEVICE_IP)) {
						newDeviceNode.addIp(value);
					}
				}

			}
			// A profile is kept only when its device id is non-empty, so a profile without
			// deviceid is dropped silently.
			if(newDeviceNode.getID() != null && newDeviceNode.getID().length() > 0 ) {
				mDeviceNodes.add(newDeviceNode);
			}
		}

	}

}
