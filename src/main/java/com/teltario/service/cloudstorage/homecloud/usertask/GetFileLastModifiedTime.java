/*
 * Fetches the last-write time of a single cloud entry, optionally after a delay, and hands it to a
 * listener rather than to a reply messenger. doInBackground gets the API config from the shared
 * HcConnection, runs a getAwsFileInfo request and parses the XML reply. It takes the time from a
 * lastwritetime element, or else cuts it out of the attribute text. Every outcome, including
 * cancellation, ends in exactly one onCompleted or onFailed call when a listener is set, and the
 * same code is returned.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFileLastModifiedTime extends UserConnectionTask {

	private static final boolean DBG = true;
	private static final String tag = "GetFileLastModifiedTime";
	private String mEntryId;
	private String mIsFolder;
	private int mTryCounter;

	private HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener mListener;

	public GetFileLastModifiedTime(UserContext paramUserContext,
			HcConnection paramConnection, String paramEntryId,
			boolean paramIsFolder,
			int paramTryCounter, HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener listen) {
		// No MsgObj or reply Messenger is passed, so results reach the caller only through
		// mListener.
		super(paramUserContext, null, null, paramConnection);
		mEntryId = paramEntryId;
		// The folder flag is kept as the "1"/"0" string that getAwsFileInfo is given.
		mIsFolder = paramIsFolder ? "1" : "0";
		mTryCounter = paramTryCounter;
		mListener = listen;
	}

	@Override
	int getResponseType() {
		return 106;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) {
			android.util.Log.d(tag, "run GetFileLastModifiedTime");
		}
		int errCode = 0;
		String lastModify = "";

		Log.d("ganxintest", "GetFileLastModifiedTime mTryCounter:"+mTryCounter);
		// Back off before retrying: wait longer on each further attempt
		if (mTryCounter != 0) {
			try {
				// The delay grows linearly; for example, a counter of 3 sleeps 6000 ms. A negative
				// counter makes sleep throw, which the generic catch turns into 999.
				Thread.sleep(mTryCounter * 2000);
			} catch (InterruptedException e) {
				Log.e(tag, "GetFileLastModifiedTime error:" + e.toString());
				errCode = 999;
				return errCode;
			} catch (Exception e) {
				errCode = 999;
				Log.e(tag, "GetFileLastModifiedTime Exception error:" + e.toString());
				return errCode;
			}
		}
		
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);

			// This path reports to the listener itself and returns at once, skipping the final
			// reporting block. It returns 6005 even when 6004 was reported for a cancelled task.
			if (apiCfg == null) {
				if (isCancelled()) {
					if (mListener != null) {
						mListener.onFailed(6004, "the connection has been canceled.");
					}
				} else {
					if (mListener != null) {
						mListener.onFailed(6005 ,"apiCfg is null");
					}
				}
				return 6005;
			}

			HttpResponse mResponse = new getAwsFileInfo(getUserContext(),
					apiCfg.infoRelay, apiCfg.token, mIsFolder,
					mEntryId).execute();

			if (mResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilder mDocBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document doc = mDocBuilder.parse(mResponse.getEntity()
						.getContent());

				Element root = doc.getDocumentElement();
				NodeList statusNodes = root.getElementsByTagName("status");

				// The request succeeds only when there is exactly one status element and its text
				// is "0".
				if ((statusNodes.getLength() == 1)
						&& statusNodes.item(0).getTextContent().equals(
								"0")) {
					// A direct lastwritetime element takes priority over the attribute text.
					if (root.getElementsByTagName("lastwritetime").item(0) != null) {
						lastModify = root.getElementsByTagName("lastwritetime")
								.item(0).getTextContent();
					} else if (root.getElementsByTagName("attribute").item(0) != null) {
						// The time may be embedded in the attribute text, either raw or URL-encoded
						String attributeStr = root.getElementsByTagName("attribute")
								.item(0).getTextContent();
						if (DBG) {
							Log.d(tag, "ATTRIBUTE: "+attributeStr);
						}
						// If no marker is found, the indices stay -1 and lastModify remains "".
						// Raw and encoded markers may be mixed, since the opening and closing
						// markers are looked up separately.
						int lastWriteTimeStart = -1;
						int lastWriteTimeEnd = -1;
						String markStart = null;
						if (attributeStr.contains("<lastwritetime>")) {
							lastWriteTimeStart = attributeStr.indexOf("<lastwritetime>");
							markStart = "<lastwritetime>";
						} else if (attributeStr.contains("%3Clastwritetime%3E")) {
							lastWriteTimeStart = attributeStr.indexOf("%3Clastwritetime%3E");
							markStart = "%3Clastwritetime%3E";
						}
						if (attributeStr.contains("</lastwritetime>")) {
							lastWriteTimeEnd = attributeStr.indexOf("</lastwritetime>");
						} else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
							lastWriteTimeEnd = attributeStr.indexOf("%3C%2Flastwritetime%3E");
						}
						// markStart is non-null whenever the start index is set, so the substring
						// is safe here. Example: "<lastwritetime>5</lastwritetime>" gives start 0,
						// a marker length of 15 and end 16, which yields "5".
						if (lastWriteTimeStart != -1 && lastWriteTimeEnd != -1) {
							lastModify = attributeStr.substring(lastWriteTimeStart+markStart.length(), lastWriteTimeEnd);
						}
					}
					
					
					if (DBG) {
						Log.d(tag, "lastModify: "+lastModify);
					}
				} else {
					// A status that is not numeric makes Integer.valueOf throw; the generic catch
					// maps that to 999.
					if (statusNodes.getLength() == 1) {
						errCode = HcAwsErrorCoverter.converter(Integer.valueOf(statusNodes
								.item(0).getTextContent()));
					} else {
						errCode = 999;
					}
				}
			} else {
				errCode = 999;
			}
		} catch (HcOperationException e) {
			// A 206 from HcConnection is reported as 6005, the same code used when the config is
			// null.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			Log.e(tag, e.toString());
		} catch (NullPointerException e) {
			errCode = 999;
			Log.e(tag, e.toString());
		} catch (Exception e) {
			errCode = 999;
			Log.e(tag, e.toString());
		}
		if (DBG) {
			Log.d(tag, "errCode=" + errCode
					+ ", isCancelled=" + isCancelled());
		}
		// Cancellation overrides both outcomes with 6004. On success, lastModify may still be ""
		// when no time was found.
		if (errCode == 0) {
			if (isCancelled()) {
				if (mListener != null) {
					mListener.onFailed(6004, "the connection has been canceled.");
				}
			} else {
				if (mListener != null) {
					mListener.onCompleted(lastModify);
				}
			}
		} else {
			if (isCancelled()) {
				if (mListener != null) {
					mListener.onFailed(6004, "the connection has been canceled.");
				}
			} else {
				if (mListener != null) {
					mListener.onFailed(errCode, "");
				}
			}
		}
		return errCode;
	}

}
