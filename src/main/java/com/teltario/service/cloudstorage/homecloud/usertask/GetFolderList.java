/*
 * Lists the entries of a remote folder named in the MsgObj and replies through the user context's
 * service handler. The path "/" is answered locally with two fixed folder entries (sync folder and
 * team folder); the sync folder id is fetched and cached on the ApiConfig first if it is missing.
 * Any other path is paged through the browse API 200 entries at a time, with one reply per page
 * and the end-page flag set on the last. sendFolderListMsg turns entries into MsgObj.FileObj
 * records and uses getSyncFolderTime as a timestamp fallback. Failures record a code, throw
 * ArgumentErrorException, and leave the error reply to the block at the end of doInBackground.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFolderList extends UserConnectionTask {

	private static final boolean DBG = true;
	private String tag = "GetFolderList.java";
	/**
	 * Passed to the browse helper only when positive, so -1 leaves the helper's own order in
	 * place.
	 */
	private int sortBy = -1;
	private int sortByDesc = -1;
	/**
	 * Kept in a field because sendFolderListMsg and getSyncFolderTime read it after doInBackground
	 * loads it.
	 */
	ApiConfig apiCfg;
	/**
	 * Result code put on every success callback; sendFolderListMsg sets it back to 1 before each
	 * page reply.
	 */
	short resultCode = 1;

	public GetFolderList(UserContext usercontext, MsgObj msgobj,
			Messenger replyto, HcConnection connection) {
		super(usercontext, msgobj, replyto, connection);
	}

	@Override
	int getResponseType() {
		// Message code stamped on every reply this task sends through sendErrorMessage and
		// sendCallbackMessage.
		return 104;
	}

	@Override
	protected Integer doInBackground(Object... params) {

		// get the parameter from msgObj
		if (DBG)
			Log.d(tag, "run " + tag);
		// Defaults the end-page flag to true; each page reply from sendFolderListMsg then sets it
		// for that page.
		getMsgObj().setEndPage(true);

		String path = getMsgObj().getFileObjPath().getFullPath();
		String display = getMsgObj().getFileObjPath().getFileName();

		String entryId = getMsgObj().getFileObjPath().getFileId();

		// The listed folder's own full path is passed on as the parent path of every entry sent
		// back.
		String parentPath = getMsgObj().getFileObjPath().getFullPath();
		if (DBG) {
			Log.d(tag, "path=" + path);
			Log.d(tag, "display=" + display);
			Log.d(tag, "entryId=" + entryId);
			Log.d(tag, "parentPath=" + parentPath);
		}

		List<FsInfo> tmpList = new LinkedList<FsInfo>();
		// Zero means success; any other value is sent as an error by the block after the try
		// unless the task is cancelled.
		int errCode = 0;
		try {
			apiCfg = this.getHcConnection().getApiConfig(false);
			// With no config the code is 6005 and the thrown exception goes straight to the empty
			// catch, so the final block sends error 6005, or 6004 if cancelled.
			if (apiCfg == null) {
				errCode = 6005;
				throw new ArgumentErrorException("error");
			}
			// A root path ("/" or "root") with a null or blank sync folder id triggers one lookup,
			// so the root listing has an id to show.
			if( (path.equals("/") || path.equals("root")) && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length()==0)){
				if (DBG)
					Log.d(tag, "in apiCfg.mySyncFolderId == null.");
				GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();
				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
					// A non-zero status is mapped through HcAwsErrorCoverter; sendFolderListMsg
					// with a non-zero code only records it on the MsgObj and sends nothing, so the
					// error reply comes from the final block.
					if( rsp.getStatus() != 0 ){
						errCode = HcAwsErrorCoverter.converter(rsp.getStatus());
						if (DBG)
							Log.d(tag, "call getFolderList function and the response error code: " + errCode);
						sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true) ;
						throw new ArgumentErrorException("error");
					}
					// Cached on the config, so later root requests skip the lookup while it stays
					// set.
					apiCfg.mySyncFolderId = rsp.getId();
					if (DBG)
						Log.d(tag, "apiCfg.mySyncFolderId="+apiCfg.mySyncFolderId);
				} catch (APIException e) {
					errCode = 6005;
					if (DBG)
						Log.d(tag, "call getFolderList function and the response error code: " + errCode);
					sendFolderListMsg(tmpList, errCode, parentPath, apiCfg.currentFolderId, true) ;
					throw new ArgumentErrorException("error");
				}
				
				
			}
			if (DBG)
				Log.d(tag, "apicfg1="+apiCfg.toString());

			BrowseFolderResponse fbRsp;

			// Only "/" takes this branch; a "root" path falls through to the browse loop with a
			// null folder id.
			if (path.equals("/")) {
				List<FsInfo> tmpList1 = new LinkedList<FsInfo>();
				FsInfo fo1 = new FsInfo();
				fo1.display = "MySyncFolder";
				fo1.entryId = apiCfg.mySyncFolderId;
				// Entry type 1 marks a directory in sendFolderListMsg.
				fo1.entryType = 1;
				tmpList1.add(fo1);

				FsInfo fo2 = new FsInfo();
				fo2.display = "FamilyFolder";
				fo2.entryId = apiCfg.teamFolderId;
				fo2.entryType = 1;
				tmpList1.add(fo2);
				
				// Sent as a complete, single-page listing, and the early return skips the final
				// reply block.
				sendFolderListMsg(tmpList1, errCode, parentPath, entryId, true);
				return errCode;
			} else {
				apiCfg.parentFolderId = apiCfg.currentFolderId;
				apiCfg.parentName = apiCfg.folderName;
				// An id of "root" is passed to the browse helper as a null folder id.
				if( entryId.equals("root") ){
					entryId = null;
				}
				apiCfg.currentFolderId = entryId;
				apiCfg.folderName = display;
				if (DBG)
					Log.d(tag, "syncfolder=" + apiCfg.mySyncFolderId + ",current="
							+ apiCfg.currentFolderId + ",family="
							+ apiCfg.teamFolderId );
				if (DBG)
					Log.d(tag, "apicfg2="+apiCfg.toString());

			}

			// Pages are numbered from 1, and each holds at most 200 entries.
			int PAGE_SIZE = 200;
			int pagenum = 1;
			boolean isendpage = false;
			do {
				if (DBG)
					Log.d(tag,"====================================pagenum="+pagenum + "===============================");
				List<FsInfo> tmpList1 = new LinkedList<FsInfo>();
				// A new helper is built for each page, with the same folder id and the next page
				// number.
				BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, PAGE_SIZE, pagenum);
				if( sortBy > 0 )
					fbHelp.setSort(sortBy);
				if( sortByDesc > 0 )
					fbHelp.setSortByDesc(sortByDesc);
				try {
					fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
					if( fbRsp.getStatus() != 0 ){
						errCode = HcAwsErrorCoverter.converter(fbRsp.getStatus());
						if (DBG)
							Log.d(tag, "call getFolderList function and the response error code: " + errCode);
						sendFolderListMsg(tmpList1, errCode, parentPath, apiCfg.currentFolderId, true);
						throw new ArgumentErrorException("error");
					}
					
					// The parent id and raw folder name from the response replace the values set
					// before the loop.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if (DBG)
						Log.d(tag, "parentFolderId="+apiCfg.parentFolderId+",parentName="+apiCfg.parentName);
	
					if (DBG)
						Log.d(tag, "fbRsp.getTotalcount()=" + fbRsp.getTotalcount());
					// Folders are added before files, and the page size is checked against the
					// total count, not the page length.
					if (fbRsp.getTotalcount() > 0) {
						
						Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
						while (foIter.hasNext()) {
							B_FolderInfo fo = foIter.next();
							tmpList1.add(new FsInfo(fo));
						}
						Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
						while (fiIter.hasNext()) {
							B_FileInfo fi = fiIter.next();
							tmpList1.add(new FsInfo(fi));
						}
						
						// Example with a total count of 450: page 1 (450 > 200) and page 2 (450 >
						// 400) continue, and page 3 (450 <= 600) ends, so three replies are sent.
						if (fbRsp.getTotalcount() <= pagenum * PAGE_SIZE) {
							if (DBG)
								Log.d(tag, "pagenum= " + pagenum + " is the last page.");
							isendpage = true;
						}
					} else {
						// An empty folder produces one empty reply marked as the end page.
						isendpage = true;
					}
				} catch (APIException e) {
					// An API exception is reported as 999 here, unlike the 6005 used for the sync
					// folder lookup.
					errCode = 999;
					if (DBG)
						Log.d(tag, "call getFolderList function and the response error code: " + errCode);
					sendFolderListMsg(tmpList1, errCode, parentPath, apiCfg.currentFolderId, true);
					throw new ArgumentErrorException("error");
				}
				
				// Each page is a separate reply. Returning after the end page means success sends
				// no extra callback from the final block.
				sendFolderListMsg(tmpList1, errCode, parentPath, apiCfg.currentFolderId, isendpage);
				if (isendpage)
					return errCode;
				
				pagenum += 1;
			} while (!isendpage);

		} catch (HcOperationException e) {
			// Code 206 from the connection is reported as 6005; other codes pass through
			// unchanged.
			if (e.getErrCode() == 206)
				errCode = 6005;
			else
				errCode = e.getErrCode();
			e.printStackTrace();
		} catch (NullPointerException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (ArithmeticException e) {
			errCode = 999;
			e.printStackTrace();
		} catch (ArgumentErrorException e) {

		}

		if (DBG)
			Log.d(tag, "errCode=" + errCode + ",resultCode=" + resultCode);
		// Cancellation overrides either outcome with 6004. The end-page flag is forced true, so
		// this reply always closes the listing.
		if( errCode == 0 ){
			if (isCancelled()) {
				getMsgObj().setEndPage(true);
				sendErrorMessage(6004);
			} else {
				getMsgObj().setEndPage(true);
				sendCallbackMessage(resultCode);
			}
		}else{
			if (isCancelled()) {
				getMsgObj().setEndPage(true);
				sendErrorMessage(6004);
			} else {
				getMsgObj().setEndPage(true);
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}

	/**
	 * Internal signal used to leave the try early; it carries no code, and doInBackground catches
	 * it without action.
	 */
	private class ArgumentErrorException extends Exception {

		private static final long serialVersionUID = 60021215L;

		public ArgumentErrorException(String message) {
			super(message);
		}

	}

	/**
	 * With a zero code, each entry is converted, stored on the MsgObj and sent as one callback
	 * (6004 if cancelled). With a non-zero code, only the code is recorded on the MsgObj and
	 * nothing is sent.
	 */
	private void sendFolderListMsg( List<FsInfo> fsInfos, Integer errcode, String parentPath, String folderId, boolean endPage ) {
		if (DBG)
			Log.d(tag, "sendFolderList errcode=" + errcode);
		MsgObj.FileObj[] files = new MsgObj.FileObj[fsInfos.size()];
		if (errcode.intValue() == 0) {
			for (int i = 0; i < files.length; i++) {
				boolean isDirectory;
				// Entry type 1 is a directory; any other value is treated as a file.
				if (fsInfos.get(i).entryType == 1)
					isDirectory = true;
				else
					isDirectory = false;
				if (DBG)
					Log.d(tag, "sendFolderList MsgisDirectory=" + isDirectory);
				double size = 0d;
				// A directory's size stays 0.
				if (!isDirectory) {
					size = fsInfos.get(i).size;
				}
				long modifyTime = 0;
				// prefer last write time, then creation time, then last access time
				if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastwritetime()!=null && fsInfos.get(i).attribute.getLastwritetime().trim().length() > 0 ){
					// Timestamps are decimal seconds and are scaled to milliseconds, so "12.5"
					// becomes 12500.
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getLastwritetime())*1000);
					
				}else if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getCreationtime()!=null && fsInfos.get(i).attribute.getCreationtime().trim().length() > 0 ){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getCreationtime())*1000);
					
				}else if( fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastaccesstime()!=null && fsInfos.get(i).attribute.getLastaccesstime().trim().length() > 0 ){
					modifyTime = (long)(Double.valueOf(fsInfos.get(i).attribute.getLastaccesstime())*1000);
					
				}
				// With no usable timestamp (or one that parses to 0), a network request for the
				// sync folder's creation time is made for that entry.
				if( modifyTime == 0 ){
					modifyTime = getSyncFolderTime(apiCfg);
					if (DBG)
						Log.d(tag, "have no time,new modifyTime="+modifyTime);
				}else{
					if (DBG)
						Log.d(tag, "have time,modifyTime="+modifyTime);
				}
				// Directories get the permission string "DWR" and files get "-WR".
				files[i] = new MsgObj.FileObj(fsInfos.get(i).display, parentPath,
						isDirectory, size, modifyTime, isDirectory ? "DWR" : "-WR", false);
				if (DBG)
					Log.d(tag, "GetFolderList: files.display "
							+ fsInfos.get(i).display + ",entryid="
							+ fsInfos.get(i).entryId+",createTime="+modifyTime);

				// Each entry carries its own id and the id of the listed folder as its parent.
				files[i].setFileId(fsInfos.get(i).entryId);
				files[i].setParentId(folderId);
				
			}
			resultCode = 1;
			getMsgObj().setFileObjFiles(files);
			// The request path's file id is set to the listed folder id, so the reply identifies
			// which folder the page belongs to.
			getMsgObj().getFileObjPath().setFileId(folderId);
			getMsgObj().setEndPage(endPage);
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		} else {
			// Records the error only; the caller's final block sends it.
			getMsgObj().setErrMsg(errcode);
		}
	}
	
    /**
     * Requests the sync folder's info (folder flag "1") and reads a creation time from the XML
     * reply in seconds, returned as milliseconds. Any failure leaves the time null, which becomes
     * 0.
     */
    private long getSyncFolderTime(ApiConfig apicfg) {

        String createTime = null;
        try {
            String entryId = apicfg.mySyncFolderId;
            String isFolder = "1";
            Log.d(tag, "in first try");
            getAwsFileInfo getfileinfo = new getAwsFileInfo(this.getUserContext(), apicfg.infoRelay, apicfg.token,isFolder,entryId);
            HttpResponse processResponse = getfileinfo.execute();
            Log.d(tag, "in second try"); 

            if (processResponse.getStatusLine().getStatusCode() == 200) {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out of the server response
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // The fallback if the parser rejects either feature: entity references are
                    // left unexpanded.
                    dbf.setExpandEntityReferences(false);
                }
                DocumentBuilder mDocBuilder = dbf.newDocumentBuilder();
                Document doc = mDocBuilder.parse(processResponse.getEntity().getContent());
                Element root = doc.getDocumentElement();
                Log.d(tag, "doc: " + root.getTextContent());
                // The first choice is a creationtime element anywhere under the document root.
                if (root.getElementsByTagName("creationtime").item(0) != null) {
                    createTime =root.getElementsByTagName("creationtime").item(0).getTextContent();
                    
                } else { // creation time embedded in the attribute text

                    // Otherwise the value is cut from the text of the first attribute element. If
                    // there is no such element, item(0) is null and the NullPointerException is
                    // caught below.
                    String attributeStr = root.getElementsByTagName("attribute")
                            .item(0).getTextContent();
                    Log.d(tag, "ATTRIBUTE: " + attributeStr);
                    int i = -1, j = -1;
                    String temp = null;
                    // temp holds the opening tag that was found, so i + temp.length() is where the
                    // value starts. For "<creationtime>12.5</creationtime>", i=0, the tag length
                    // is 14 and j=18, which gives "12.5".
                    if (attributeStr.contains("<creationtime>")) {
                        i = attributeStr.indexOf("<creationtime>");
                        temp = "<creationtime>";
                    } else if (attributeStr.contains("%3Ccreationtime%3E")) {
                        i = attributeStr.indexOf("%3Ccreationtime%3E");
                        temp = "%3Ccreationtime%3E";
                    }

                    if (attributeStr.contains("</creationtime>")) {
                        j = attributeStr.indexOf("</creationtime>");
                    } else if (attributeStr
                            .contains("%3C%2Fcreationtime%3E")) {
                        j = attributeStr.indexOf("%3C%2Fcreationtime%3E");
                    }

                    // Both tags must be found; a plain opening tag with an encoded closing tag, or
                    // the reverse, is also accepted.
                    if (i != -1 && j != -1)
                        createTime = attributeStr.substring(i + temp.length(), j);
                }

                Log.d(tag, "createTime: " + createTime);
            } 
        } catch (HcOperationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "HttpOperation error.");

        }

        // No creation time makes the result 0.
        if (createTime == null) {
        	createTime = "0";
        }

		// Runs outside the try. The value is seconds, possibly fractional and padded with
		// whitespace; other text makes Double.valueOf throw NumberFormatException.
		return (long)(Double.valueOf(createTime.trim())*1000);

    }

}
