/*
 * Renames one remote file or folder. It takes the entry id and directory flag from the MsgObj path
 * and the new name from the first file entry, then calls the matching rename helper. On success it
 * writes the new name into the MsgObj path. One reply is sent, replaced by 6004 if the task was
 * cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.FileRenameHelper;
import net.obmevia.aws.api.helper.FolderRenameHelper;

public class RenameFile extends UserConnectionTask {
	private final static String tag = "RenameFile.java";
	private static final boolean DBG = true;
	/**
	 * Passed as the last argument to both rename helpers.
	 */
	private static final String IS_GROUP_AWARE = "1";

	short resultCode = 1;

	public RenameFile(UserContext usercontext, MsgObj msgobj, Messenger replyto, HcConnection connection) {
		super(usercontext, msgobj, replyto, connection);
		
	}

	@Override
	int getResponseType() {
		// Message code stamped on every reply this task sends.
		return 113;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG)
			Log.d(tag, "run " + tag);
		int errCode;

		ApiConfig apiCfg;
		
		boolean isDirectory;
		try {
			apiCfg = this.getHcConnection().getApiConfig(false);

			// A missing config replies and returns 6005 at once, bypassing the shared reply block
			// at the end.
			if (apiCfg == null) {
				if (isCancelled())
					sendErrorMessage(6004);
				else
					sendErrorMessage(6005);
				return 6005;
			}
String srcEntryId = getMsgObj().getFileObjPath().getFileId();
// Only the first file entry is read; its name becomes the new name.
String destFileName = getMsgObj().getFileObjFiles()[0].getFileName();
	isDirectory = getMsgObj().getFileObjPath().getIsDirectory();
	if (DBG)
		Log.d(tag, "renameFile entryId: " + srcEntryId + " folderName: " + destFileName + " isDirectory: " + isDirectory);
BaseHelper helper;
// The directory flag from the request path picks the folder helper or the file helper; both take
// the same arguments.
if(isDirectory) helper = new FolderRenameHelper(srcEntryId, false, true, destFileName, IS_GROUP_AWARE);
else helper= new FileRenameHelper(srcEntryId, false, true, destFileName, IS_GROUP_AWARE);

	ApiResponse response = null;
	try {
		response = helper.process(apiCfg);
		// The API status is mapped through HcAwsErrorCoverter, and zero means success.
		errCode = HcAwsErrorCoverter.converter(response.getStatus());
	} catch (APIException e) {
		// An API failure uses 6005, the same code as a missing config, which makes
		// UserTasks.onPostExecute report false to its listener.
		errCode = 6005;
	}
	
	if( errCode == 0 ){
		resultCode = 1;
	
			// The new name is written back so the success reply carries it.
			getMsgObj().getFileObjPath().setFileName(destFileName);
		
	}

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
		}
		
		if( errCode == 0 ){
			if( isCancelled() ){
				sendErrorMessage( 6004 );
			}else{
				sendCallbackMessage(resultCode);
			}
		}else{
			if( isCancelled() ){
				sendErrorMessage( 6004 );
			}else{
				sendErrorMessage(errCode);
			}
		}
		return errCode;
	}

}
