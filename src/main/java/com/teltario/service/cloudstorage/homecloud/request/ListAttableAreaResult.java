/*
 * Turns a response body into a result that holds a list of attachable areas. parse gets a DOM
 * document from XmlResponseHandler and reads its status element. Only status 0 makes a successful
 * result, which parseAttachableAreaList then fills. Any other status makes an unsuccessful result
 * with an empty list. A null document makes parse return the shared FAILED instance.
 * getAttachableAreas hands out a new array built from the list.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListAttableAreaResult extends HcRequestResult {
	private static final String TAG = "ListAttableAreaResult";
	private static final boolean DBG = true;

	/**
	 * Shared instance with status 999, returned by parse whenever no document could be built.
	 * parse never fills its list, so it always reports no areas.
	 */
	public final static ListAttableAreaResult FAILED = new ListAttableAreaResult(
			999, false);

	private ArrayList<AttachableArea> mAttachableAreas = new ArrayList<AttachableArea>();


	private ListAttableAreaResult(int statusCode, boolean bResult) {
		super(statusCode, bResult);
	}

	/**
	 * The array is sized to the list, so a result with no parsed areas gives a zero-length array
	 * rather than null.
	 */
	public AttachableArea[] getAttachableAreas() {
		AttachableArea[] ret = new AttachableArea[mAttachableAreas.size()];
		mAttachableAreas.toArray(ret);
		return ret;
	}

	// Status code
	private final static String ELEMENT_STATUS = "status";

	// AttachableArea info
	private static final String ELEMENT_OWNER_USERID = "owneruserid";
	private static final String ELEMENT_AREA_GUID = "areaguid";
	private static final String ELEMENT_ATTACHABLE_AREA_NAME = "attachablareaname";
	private static final String ELEMENT_ATTACHABLE_AREA = "attachablearea";
	private static final String ELEMENT_ATTACHABLE_AREA_ID = "attachableareaid";
	private static final String ELEMENT_DEVICE_MANAGER_HOST = "devicemanagerhost";
	private static final String ELEMENT_ACCESSCODE = "accesscode";

	/**
	 * Parse response body XML to ListAttableAreaResult object
	 */
	public static ListAttableAreaResult parse(String stringResponse)
			throws IOException {
		if (DBG) {
			Log.d(TAG, "responseBody = " + stringResponse);
		}

		ListAttableAreaResult ret = null;
		Document document = XmlResponseHandler.INSTANCE
				.handleResponse(stringResponse);
		if (document != null) {
			int status = -1;
			// A missing status element or non-numeric text such as "ok" ends in an IOException, so
			// a result is never built from an unreadable status.
			try {

				String statusString = XmlResponseHandler.INSTANCE
						.getStringElement(document, ELEMENT_STATUS);
				status = Integer.parseInt(statusString);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				throw new IOException(e.getLocalizedMessage());
			}
			if (DBG) {
				Log.d(TAG, "status = " + status);
			}

			// For example, status 5 gives a result carrying 5, marked unsuccessful, with an empty
			// list.
			if (status == 0) {
				ret = new ListAttableAreaResult(status, true);
				ret.parseAttachableAreaList(document);

			} else {
				ret = new ListAttableAreaResult(status, false);
			}
		} else {
			ret = FAILED;
		}
		return ret;
	}

	private void parseAttachableAreaList(Document doc) {
		// Clearing first makes the list reflect only this document.
		mAttachableAreas.clear();

		NodeList nodes = XmlResponseHandler.INSTANCE.getElementsByTag(doc,
				ELEMENT_ATTACHABLE_AREA);
		// Each attachablearea element is one candidate area, and its child elements are matched by
		// exact, case-sensitive name.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node profileNode = nodes.item(i);
			NodeList profileChilds = profileNode.getChildNodes();

			String strOwnerId = null;
			String strAreaGuId = null;
			String strAreaName = null;
			String strAreaId = null;
			String strDeviceManageHost = null;
			String strAccessCode = null;
			for (int j = 0; j < profileChilds.getLength(); j++) {
				Node node = profileChilds.item(j);
				// Nodes without a first child are skipped, which drops text nodes between elements
				// and empty elements such as <areaguid/>, leaving that value null. If a name
				// repeats, the later value overwrites the earlier one.
				if (node.getFirstChild() != null) {
					String name = node.getNodeName();
					String value = node.getTextContent();

					if (DBG) {
						Log.d(TAG, "[name]= " + name + " [value]= " + value);
					}
					if (name.equals(ELEMENT_OWNER_USERID)) {
						strOwnerId = value;
					} else if (name.equals(ELEMENT_AREA_GUID)) {
						strAreaGuId = value;
					} else if (name.equals(ELEMENT_ATTACHABLE_AREA_NAME)) {
						strAreaName = value;
					} else if (name.equals(ELEMENT_ATTACHABLE_AREA_ID)) {
						strAreaId = value;
					} else if (name.equals(ELEMENT_DEVICE_MANAGER_HOST)) {
						strDeviceManageHost = value;
					} else if(name.equals(ELEMENT_ACCESSCODE)) {
						strAccessCode = value;
					}
				}

			}
			// An area is kept only when its access code, area id and area guid are all non-empty.
			// Owner, name and host may stay null. An element that has an id and a guid but no
			// accesscode is dropped without notice.
			if( strAccessCode != null && strAccessCode.length() > 0 &&
				strAreaId != null && strAreaId.length() > 0 &&
				strAreaGuId != null && strAreaGuId.length() > 0 ) {

				AttachableArea.Builder areaBuilder = new AttachableArea.Builder(strAreaId, strAreaGuId, strAccessCode);
				areaBuilder.ownerUserId(strOwnerId);
				areaBuilder.name(strAreaName);
				areaBuilder.deviceManagerHost(strDeviceManageHost);
				mAttachableAreas.add(areaBuilder.build());
			}
		}

	}

}
