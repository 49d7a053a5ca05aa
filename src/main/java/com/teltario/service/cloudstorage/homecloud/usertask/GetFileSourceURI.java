/*
 * Resolves a source URI for every file listed in the task's MsgObj and replies through the
 * Messenger-based send methods of UserConnectionTask. For each file it runs a getAwsFileInfo
 * request only to check the status. It then asks HcConnection for the download URL, stores it on
 * the FileObj and writes the FileObj back into the MsgObj. A single callback with resultCode or a
 * single error code is sent after all files are processed.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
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

public class GetFileSourceURI extends UserConnectionTask {

	private static final boolean DBG = true;
	private static final String tag = "GetFileSourceURI.java";

	/**
	 * This value is not changed within this class and is sent as the success callback value.
	 */
	short resultCode = 1;
	private MsgObj.FileObj[] files;

	public GetFileSourceURI(UserContext paramUserContext,
			MsgObj paramMsgObj, Messenger paramReplyTo,
			HcConnection paramConnection) {
		super(paramUserContext, paramMsgObj, paramReplyTo, paramConnection);
	}

	@Override
	int getResponseType() {
		return 126;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) {
			android.util.Log.d(tag, "run GetFileSourceURI.java");
		}
		int errCode = 0;
		try {
			ApiConfig apiCfg = getHcConnection().getApiConfig(false);

			// The early return sends 6004 or 6005 but always returns 6005.
			if (apiCfg == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
				} else {
					sendErrorMessage(6005);
				}
				return 6005;
			}

			files = this.getMsgObj()
					.getFileObjFiles();
			if (DBG) {
				android.util.Log.d(tag, "in first try");
			}
			try {

				// A null files array throws here and is caught by the inner handler as 999.
				int count = files.length;
				// A failure on one file does not stop the loop, and a later success does not clear
				// errCode. With three files where only the second fails, the second file's error
				// is reported.
				for (int i = 0; i < count; i++) {
					String entryId = files[i].getFileId();
					String isFolder;
					if (files[i].getIsDirectory())
						isFolder = "1";
					else
						isFolder = "0";
					HttpResponse mResponse = new getAwsFileInfo(
							getUserContext(), apiCfg.infoRelay, apiCfg.token,
							isFolder, entryId).execute();
					if (DBG) {
						android.util.Log.d(tag, "in second try");
					}

					if (mResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						DocumentBuilder mDocBuilder = DocumentBuilderFactory
								.newInstance().newDocumentBuilder();
						Document doc = mDocBuilder.parse(mResponse.getEntity()
								.getContent());

						Element root = doc.getDocumentElement();
						if (DBG) {
							android.util.Log.d(tag, "doc: "
									+ root.getTextContent());
						}
						NodeList statusNodes = root
								.getElementsByTagName("status");

						if ((statusNodes.getLength() == 1)
								&& statusNodes.item(0).getTextContent()
										.equals("0")) {
							// The URL comes from HcConnection, not from the response body. The
							// response is only used for its status.
							String sourceUrl = getHcConnection()
									.getDownloadUrl(entryId);
							if (DBG) {
								android.util.Log
										.d(tag, "GET FILE INFO: entryId="
												+ entryId + ",sourceUrl: "
												+ sourceUrl);
							}

							MsgObj.FileObj file = files[i];
							file.setSourceUri(sourceUrl);
							this.getMsgObj()
									.setFileObjPath(
											file);
						} else {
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
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				errCode = 999;
				 android.util.Log.d(tag, "HttpOperation error.");
			}
		} catch (HcOperationException e) {
			 // A 206 from the config lookup is reported as 6005, the same code used when the
			 // config is null.
			 if (e.getErrCode() == 206) {
				errCode = 6005;
			 } else {
				errCode = e.getErrCode();
			 }
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		}

		if (DBG) {
			android.util.Log.d(tag, "errCode=" + errCode
					+ ",resultCode=" + resultCode);
		}
		// Cancellation overrides both success and failure with 6004.
		if (errCode == 0) {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		} else {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}

}
