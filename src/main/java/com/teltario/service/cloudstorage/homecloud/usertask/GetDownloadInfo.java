/*
 * Turns a set of requested files and folders into one flat list of entries with relative paths and
 * reports it to a listener. doInBackground gets the connection's API configuration and calls the
 * public expandFiles. That method browses each distinct parent folder of the requested entries,
 * keeps the listed entries that match the request, and passes them to the private expandFiles. The
 * private overload walks folders depth first, uses childList to read each folder's contents, and
 * appends every entry to the shared result field. Each browse overwrites the folder fields on
 * apiCfg, so afterwards they describe the last folder visited.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;

public class GetDownloadInfo extends UserConnectionTask {
	private static final boolean DBG = true;
	private String TAG;
	
	MsgObj msgObj;
	ApiConfig apiCfg;
	
	/**
	 * The private expandFiles fills this list and returns it as the final answer; every level of
	 * its recursion appends to this same instance.
	 */
	ArrayList<FsInfo> result =new ArrayList<FsInfo>();
	private HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener mListener;
	
	public GetDownloadInfo(UserContext usercontext, HcConnection mConnection, MsgObj obj, HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener listener) {
		super(usercontext, null, null, mConnection);
		
		TAG = "GetDownloadInfo.java";
		
		mListener = listener;
		msgObj = obj;
		
		result.clear();
	}
	
	@Override
	int getResponseType() {
		// The base class is given null instead of a messenger and results go to mListener, so this
		// returns -1.
		return -1;
	}
	
	/**
	 * Returns the flattened entry list, or null when the sync-folder lookup fails. A failed folder
	 * browse is only logged, and that parent's entries are left out. apiCfg is changed along the
	 * way: currentFolderId, parentFolderId and parentName end up holding values from the last
	 * browse.
	 */
	public ArrayList<FsInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj) throws IOException{
		if (DBG) Log.d(TAG, "expandFiles ...");
		
		List<FsInfo> tmpList = new LinkedList<FsInfo>();

		if(DBG)Log.d(TAG,"ganxin expandFiles apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId+" apiCfg.currentFolderId:"+apiCfg.currentFolderId);
		// Collect the distinct parent folders; entries without a parent share one placeholder key
		ArrayList<String> parentIdList = new ArrayList<String>();
		// Example: two files under folder A and one with no parent give parentIdList [A,
		// parentIdIsNull]; the contains checks keep each key once.
		for(MsgObj.FileObj copyDir:copyFileObj){
			if (copyDir.getParentId() == null) {
				if (!parentIdList.contains("parentIdIsNull")) {
					parentIdList.add("parentIdIsNull");
				}
			} else {
				String parentId = copyDir.getParentId();
				if (!parentIdList.contains(parentId)) {
					parentIdList.add(parentId);
				}
			}
		} 
		if (DBG) Log.d(TAG, "expandFiles parentIdList.size: " + parentIdList.size());
		int size = parentIdList.size();
		for (int i = 0; i < size; i++) {
			// The placeholder needs a real folder id. When apiCfg has none, it is fetched from the
			// server and stored only in currentFolderId, while mySyncFolderId stays unset, so the
			// next null-parent placeholder fetches it again.
			if (parentIdList.get(i).equals("parentIdIsNull") && (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length()==0)) {
				GetMySyncFolderHelper mySyncFolder = new GetMySyncFolderHelper();

				try {
					GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) mySyncFolder.process(apiCfg);
					if (rsp.getStatus() != 0) {
						int errcode = rsp.getStatus();
						if (DBG) Log.d(TAG, "ganxin call getFolderList function and the response error code: " + errcode);
						// Any failure in this lookup ends the whole expansion with null, including
						// parents that were already browsed.
						return null;
					} else {
						apiCfg.currentFolderId = rsp.getId();
						if (DBG) Log.d(TAG,"ganxin GetMySyncFolderHelper apiCfg.mySyncFolderId:" + apiCfg.mySyncFolderId + " apiCfg.currentFolderId:" + apiCfg.currentFolderId);
						
					}
				} catch (APIException e) {
					int errcode = e.status;
					if (DBG) Log.e(TAG, "expandFiles APIException, the response error code: " + errcode);
					return null;
				} catch (Exception e) {
					int errcode = 999;
					if (DBG) Log.e(TAG, "expandFiles Exception, the response error code: " + errcode);
					return null;
				}
			}else{
				// The placeholder maps to the stored sync folder id; any other key is used as the
				// folder id itself.
				apiCfg.currentFolderId = parentIdList.get(i).equals("parentIdIsNull") ? apiCfg.mySyncFolderId : parentIdList.get(i);
			}
			
			if (DBG) Log.d(TAG, "ExpandHomeCloudFilesInfo file id: " + apiCfg.currentFolderId);
			
			BrowseFolderHelper fbHelp = new BrowseFolderHelper(apiCfg.currentFolderId,1,0,0,0);
			
			try {
				BrowseFolderResponse fbRsp= (BrowseFolderResponse)fbHelp.process(apiCfg);
				if(fbRsp.getStatus()!=0){
					int errcode = fbRsp.getStatus();
					if (DBG) Log.d(TAG, " expandFiles function and the response error code: " + errcode);
				}else{
					if (DBG) Log.d(TAG, " expandFiles  fbRsp.getTotalcount():"+fbRsp.getTotalcount());
					
					// These are recorded on apiCfg, and the next browse, including those in
					// childList, overwrites them.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					if (DBG) Log.d(TAG, " expandFiles  apiCfg.parentName:"+apiCfg.parentName+" apiCfg.parentFolderId:"+apiCfg.parentFolderId );
					
					// Folders are added before files, so tmpList holds each parent's folders and
					// then its files, one parent after another.
					if(fbRsp.getTotalcount() > 0){					
						Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
						while(foIter.hasNext()){
							B_FolderInfo fo = foIter.next();
							tmpList.add(new FsInfo(fo));
							if (DBG) Log.d(TAG, " foIter  fo.display:"+fo.getDisplay()+" tmpList.size():"+tmpList.size()+" fileid:"+fo.getId());
						}
						Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
						while(fiIter.hasNext()){
							B_FileInfo fi = fiIter.next();
							tmpList.add(new FsInfo(fi));
							if (DBG) Log.d(TAG, " fiIter  fi.display:"+fi.getDisplay() +" tmpList.size():"+tmpList.size()+" fileid:"+fi.getId());
						}					
					}				
				}
			} catch (APIException e) {
				int errcode = e.status;
				e.printStackTrace();
				if (DBG) Log.e(TAG, " APIException, the response error code: " + errcode);
			} catch(Exception e){
				int errcode = 999;
				e.printStackTrace();
				if (DBG) Log.e(TAG, "Exception, the response error code: " + errcode);
			}
		}
	
		 // Keep only the listed entries that match a requested file of the same kind, without duplicates
		 ArrayList<FsInfo> fsInfos = new  ArrayList<FsInfo>();
		 for (int i = 0; i < tmpList.size(); i++) {
			 for (MsgObj.FileObj copyDir:copyFileObj) {
				 // An entry matches when its id equals the requested file id and its kind agrees:
				 // entryType 1 for a directory request, 0 for a file. Example: a request for
				 // folder X with isDirectory true matches only a listed entry with id X and
				 // entryType 1.
				 if(((copyDir.getIsDirectory()&&tmpList.get(i).entryType==1) || (!copyDir.getIsDirectory()&&tmpList.get(i).entryType==0)) && tmpList.get(i).entryId.equals(copyDir.getFileId())){
					 boolean isAdd=true;
					 // Scans what has already been kept, so an id that is requested twice, or
					 // listed under two browsed parents, is added only once.
					 for(int k=0;k< fsInfos.size();k++){
						 if(fsInfos.get(k).entryId.equals(copyDir.getFileId())){
							isAdd=false;
							break;
						 } 
					 }
					 if(isAdd)
						 fsInfos.add(tmpList.get(i));
					 if (DBG) Log.d(TAG, "ganxin fsInfos add display:" + tmpList.get(i).display+" isAdd:"+isAdd);
				 }
			 }
		 }
		
		 // The base path is taken from the parent field of the first listed entry, or stays empty
		 // when nothing was listed.
		 String parentPath = "";
		 if (tmpList != null && tmpList.size() > 0 && tmpList.get(0).parent!=null) {
			 parentPath = tmpList.get(0).parent;
	     }
		
		 ArrayList<FsInfo> list =expandFiles(apiCfg,fsInfos,parentPath);
		return list;
	}
	
	/**
	 * Appends each entry to result with its parent field set to its path, then recurses into
	 * folders. Example: with parentPath "" and separator "/", folder "Docs" containing "a.txt"
	 * gives "/Docs" and then "/Docs/a.txt". The method returns the shared result, so the recursive
	 * call's return value can be ignored.
	 */
	private ArrayList<FsInfo> expandFiles(ApiConfig apiCfg, ArrayList<FsInfo> fsInfos, String parentPath)throws IOException{
		if (fsInfos != null && fsInfos.size() > 0) {
			for (FsInfo file : fsInfos) {
				String path = parentPath +File.separator + file.display;
				boolean isDirectory = false;
				if(file.entryType==1)
					isDirectory = true;
				else
					isDirectory = false;

				if (DBG) Log.d(TAG, "expandFiles path: " + path);
				if (DBG) Log.d(TAG, "expandFiles isDirectory: " + isDirectory);
				// The entry's parent field now holds its own full path, which is also the base
				// path for its children.
				file.parent = path;
				result.add(file);
				
				if (isDirectory) {
					// Depth first: a folder's whole subtree is appended right after the folder and
					// before its later siblings, with one browse request per folder.
					expandFiles(apiCfg,childList(apiCfg, file.entryId), path);
				}
			}	
		}		
		return result;
	}
	
	/**
	 * Lists one folder's direct children, folders before files. Errors are only logged, so a
	 * folder that cannot be browsed comes back with no entries or with only those read before the
	 * error.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String fileID)throws IOException{
		// This local list is distinct from the field of the same name.
		ArrayList<FsInfo> result = new ArrayList<FsInfo>();
		
		BrowseFolderHelper fbHelp = new BrowseFolderHelper(fileID,1,0,0,0);
		
		try {
			BrowseFolderResponse fbRsp= (BrowseFolderResponse)fbHelp.process(apiCfg);
			if(fbRsp.getStatus()!=0){
				int errcode = fbRsp.getStatus();
				if (DBG) Log.e(TAG, "childList call expandFiles function and the response error code: " + errcode);
			}else{
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				
				if(fbRsp.getTotalcount() > 0){					
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while(foIter.hasNext()){
						B_FolderInfo fo = foIter.next();
						result.add(new FsInfo(fo));
					}
					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while(fiIter.hasNext()){
						B_FileInfo fi = fiIter.next();
						result.add(new FsInfo(fi));
					}					
				}				
			}
		} catch (APIException e) {
			int errcode = e.status;
			if (DBG) Log.e(TAG, "childList call getFolderList function and the response error code: " + errcode);
		} catch (Exception e) {
			int errcode = 999;
			if (DBG) Log.e(TAG, "childList call getFolderList function and the response error code: " + errcode);
		}
		return result;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(TAG, "run" + TAG);
		int errCode = 0;
		ArrayList<FsInfo> taskInfoList = null;

		try {
			apiCfg = getHcConnection().getApiConfig(false);
			if (apiCfg == null) {
				if (isCancelled()) {
					if(mListener!=null)
						mListener.onFailed(6004, "the connection has been canceled.");
				} else {
					if(mListener!=null)
						mListener.onFailed(6005,"apiCfg is null");
				}
				// Returns 6005 even when the cancel branch reported 6004.
				return 6005;
			}else{
				taskInfoList = expandFiles(apiCfg, msgObj.getFileObjFiles());
				// A failed sync-folder lookup gives no list, and is reported as an error.
				if (taskInfoList == null)
					errCode = 999;
			}
		} catch (HcOperationException e) {
			// Code 206 from the connection is reported as 6005, the same code used for a missing
			// configuration.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else {
				errCode = e.getErrCode();
			}
			if (DBG) Log.e(TAG, e.toString());
		} catch (NullPointerException e) {
			errCode = 999;
			if (DBG) Log.e(TAG, e.toString());
		} catch (Exception e) {
			errCode = 999;
			if (DBG) Log.e(TAG, e.toString());
		}

		if (DBG) Log.d(TAG, "errCode=" + errCode+ ", isCancelled=" + isCancelled());

		if (errCode == 0) {
			if (isCancelled()) {
				if(mListener!=null)
					mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener!=null)
					mListener.onCompleted(taskInfoList);
			}
		} else {
			if (isCancelled()) {
				if(mListener!=null)
					mListener.onFailed(6004, "the connection has been canceled.");
			} else {
				if(mListener!=null)
					mListener.onFailed(errCode, "");
			}
		}
		return errCode;
	}

}
