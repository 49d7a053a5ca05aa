/*
 * Deletes each entry listed in the message on the home cloud service, in array order, as a
 * background task. For each entry it records the entry on the shared API config and picks a file
 * or folder remove request by its directory flag. It then converts the service status to a local
 * code. An API failure on one entry does not stop the loop, but an operation or null failure ends
 * it. The exit block then sends an error or the success callback, and a cancel is reported as 6004
 * instead.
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

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRemoveHelper;
import net.obmevia.aws.api.helper.FolderRemoveHelper;

/*
 * Function: Delete Files
 */
public class DeleteFile extends UserConnectionTask{
	private static final String tag = "DeleteFile.java";
	private static final boolean DBG = true;
	private static final String IS_GROUP_AWARE = "1";
	/**
	 * Not changed in this class; 1 is what a fully successful, uncancelled delete reports through
	 * the callback.
	 */
	short resultCode = 1;

	public DeleteFile(UserContext usercontext, MsgObj mMsgObj,
			Messenger mMessenger, HcConnection mHcConnection) {
		super(usercontext, mMsgObj, mMessenger, mHcConnection);
	}

	@Override
	int getResponseType() {
		return 112;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(tag, "run DeleteFile.java");
		
		MsgObj.FileObj[] fileObjs = getMsgObj().getFileObjFiles();
		
		FsInfo[] files_src;
		String path_into;
		String entryId_into;
		String display_into;
		boolean isdir_into;
		
		int errCode;
		
		// One slot per requested entry; with an empty request the loop never runs, errCode stays 0
		// and the success callback is sent.
		files_src = new FsInfo[fileObjs.length];
		
		
		try {
			errCode = 0;
			ApiConfig tAC = getHcConnection().getApiConfig(false);
		    
			// With no config the task returns 6005 immediately and skips the loop and exit block;
			// a cancel is reported as 6004, otherwise 6005.
			if(null == tAC) {
				if(this.isCancelled()) {
					sendErrorMessage(6004);
				} else{
					sendErrorMessage(6005);
				}
				return 6005;
			}
			
			
			BaseHelper helper;
			// Each pass sets errCode, but the first failure is kept and reaches the caller,
			// and a failed entry does not stop the loop.
			for(int i = 0 ; i < files_src.length ; ++i){
				
				path_into = fileObjs[i].getFullPath();
				display_into = fileObjs[i].getFileName();
				entryId_into = fileObjs[i].getFileId();
				isdir_into = fileObjs[i].getIsDirectory();
				
				if (DBG) Log.d(tag, "call deleteFiles path: "+path_into+" display: "+display_into+" entryId: "+entryId_into+" isDirectory: "+isdir_into);
				
				// Shifts the config's current folder into its parent slots before pointing it at
				// this entry, so the config carries state across passes: the second entry's parent
				// becomes the first entry's id and name.
				tAC.parentFolderId = tAC.currentFolderId;
				tAC.parentName = tAC.folderName;
				tAC.currentFolderId = entryId_into;
				tAC.folderName = display_into;
				
				if (DBG) Log.d(tag, "call deleteFiles parentName: "+tAC.folderName+" parentFolderId: "+tAC.currentFolderId);
				
				files_src[i] = null;
				
				// entry type 1 is a folder, 0 is a file
				if(isdir_into) {
					files_src[i] = new FsInfo(1, display_into);
				} else {
					files_src[i] = new FsInfo(0, display_into);
				}
				
				files_src[i].entryId = entryId_into;
				
				helper = null;
				if(files_src[i].entryType == 0) {
					helper = new FileRemoveHelper(files_src[i].entryId, IS_GROUP_AWARE);
				} else if (files_src[i].entryType == 1) {
					helper = new FolderRemoveHelper(files_src[i].entryId, IS_GROUP_AWARE);
				} else {
					Log.w(tag, "delete file but we get the entry type is invalid");
				}
				
				// Example: entries whose statuses convert to 0, 219 and 200 leave errCode at 219
				// after the second pass, and it stays 219 through the third.
				int prevErr = errCode;
				try {
					errCode = HcAwsErrorCoverter.converter(helper.process(tAC).getStatus());
				} catch (APIException e) {
					errCode = 999;
				}
				
				// Unlike the create task, this switch matches the converted code rather than the
				// raw status, and it only logs.
				switch(errCode) {
					case 2:
							Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");
							break;
					case 200:
							Log.d(tag, "delete file but we get the msg: Access Deny");
							break;
					case 219:
							Log.d(tag, "delete file but we get the msg: File Not Found");
							break;
					
					case 218:
							Log.d(tag, "delete file but we get the msg: Folder Not Found");
							break;
				    default:
				    		break;
				}
				Log.d(tag, "delete file type: "+files_src[i].entryType+" get the response: "+errCode);
				if (prevErr != 0) errCode = prevErr;
				
				// After the loop the message path refers to the last entry processed.
				getMsgObj().setFileObjPath(fileObjs[i]);
				
			}
			
		} catch (HcOperationException e) {
			
			// An operation failure abandons the remaining entries and replaces any code collected
			// so far; 206 is reported as 6005.
			if (e.getErrCode() == 206) {
				errCode = 6005;
			} else{
				errCode = e.getErrCode();
			}
			
			e.printStackTrace();
			
		} catch (NullPointerException e) {
			// A null dereference anywhere in the loop also abandons the remaining entries and
			// reports 999.
			errCode = 999;
			e.printStackTrace();
		}
		
		if(DBG) Log.d(tag, "errCode="+errCode+",resultCode="+resultCode);
		
		// A cancel hides both success and failure behind 6004, while the returned value stays
		// errCode.
		if(errCode == 0) {
			if(this.isCancelled()) {
				sendErrorMessage(6004);
			} else {				
				sendCallbackMessage(resultCode);
			}
		} else {
			if(this.isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendErrorMessage(errCode);
			}
		}
		
		return errCode;
		
	}

}
