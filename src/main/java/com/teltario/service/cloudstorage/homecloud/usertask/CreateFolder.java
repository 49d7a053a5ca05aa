/*
 * Creates one folder on the home cloud service as a background task. It fetches the connection's
 * API config and builds a create request from the message's parent entry id and first file name,
 * stamped with the current GMT time, then runs it. The service status is converted to a local
 * error code. The exit block at the end turns that code, or a cancel, into an error or callback
 * message and returns the code.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.Calendar;
import java.util.TimeZone;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FolderCreateHelper;

/*
 * Function: Create a folder under the parent entry of the request.
 */
public class CreateFolder extends UserConnectionTask {
	/**
	 * Gates most debug log lines; the status-specific logs in the switch below are written
	 * regardless.
	 */
	private static final boolean DBG = true;
	private static final String tag = "CreateFolder.java";
	private static final String IS_GROUP_AWARE = "1";
	
	
	
	/**
	 * Not changed in this class; its value 1 is what a successful, uncancelled create reports
	 * through the callback.
	 */
	short resultCode = 1;
	/**
	 * Holds the new folder's id once the converted status is 0; stays 0 otherwise.
	 */
	long folderId = 0;

	public CreateFolder(UserContext usercontext, MsgObj mMsgObj,
			Messenger mMessenger, HcConnection mHcConnection) {
		super(usercontext, mMsgObj, mMessenger, mHcConnection);
		
	}

	@Override
	int getResponseType() {
		return 111;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (DBG) Log.d(tag, "run CreateFolder.java");
		
		int errCode;

		try {
			//Cfg for this connection
			ApiConfig tAC = getHcConnection().getApiConfig(false);
		    
			// Without a config no request can be made, so the task returns 6005 at once without
			// reaching the exit block; a cancel is still reported to the caller as 6004.
			if(null == tAC) {
				if(this.isCancelled()) {
					sendErrorMessage(6004);
				} else{
					sendErrorMessage(6005);
				}
				return 6005;
			}
			
			// Expects at least one file object; only the first one's name is used, and the folder
			// goes under the entry id of the message path.
			String parentEntryId = getMsgObj().getFileObjPath().getFileId();
			String folderName = getMsgObj().getFileObjFiles()[0].getFileName();
			String creationtime, lastaccesstime, lastwritetime = "";
		
			// All three timestamps share one value in whole seconds since the epoch; for example
			// 12345678 ms gives 12345, producing <creationtime>12345</creationtime> and the two
			// matching tags.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			long time = cal.getTimeInMillis() / 1000;
			creationtime = "<creationtime>" + time + "</creationtime>";
			lastaccesstime = "<lastaccesstime>" + time + "</lastaccesstime>";        
			lastwritetime = "<lastwritetime>" + time + "</lastwritetime>";
			
			String folderAttribute = creationtime + lastaccesstime + lastwritetime;
			FolderCreateHelper helper = new FolderCreateHelper(parentEntryId, folderName, folderAttribute, IS_GROUP_AWARE);
			
			FolderCreateResponse result;
			try {
				result  = (FolderCreateResponse)helper.process(tAC);
				
				// The switch below matches raw service statuses and only logs, so the outcome
				// rests on the converted code alone.
				errCode = HcAwsErrorCoverter.converter(result.getStatus());
				switch(result.getStatus()) {
					case 2:
							Log.d(tag, "delete file but we get the msg: Authenticatioin Fail");
							break;
					
					case 3:
							Log.d(tag, "delete file but we get the msg: Payload is not valid");
							break;
					case 200:
							Log.d(tag, "delete file but we get the msg: Access Deny");
							break;
					
					case 214:
							Log.d(tag, "delete file but we get the msg: Folder Not Found");
							break;
					
					case 211:
							Log.d(tag, "delete file but we get the msg: Name can not be empty");
							break;
					
					case 213:
							Log.d(tag, "delete file but we get the msg: Name is too long");
							break;
					
					case 218:
							Log.d(tag, "delete file but we get the msg: Parent is not existed");
							break;
						
				    default:
				    		break;
				}
				
				if(errCode == 0) {
					folderId = result.getId();
				}
			} catch (APIException e) {
				// A failure inside the API call becomes the generic code 999.
				errCode = 999;
			}
			
		} catch (HcOperationException e) {
			// 206 is reported the same way as a missing config, as 6005; other operation codes
			// pass through unchanged.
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
		
		if(DBG) Log.d(tag, "errCode="+errCode+",resultCode="+resultCode);
		
		// A cancel overrides any result: the caller gets 6004 whether the create failed or
		// succeeded, while the returned value is still errCode.
		if(errCode != 0) {
			if(this.isCancelled()) {
				sendErrorMessage(6004);
			}else {
				sendErrorMessage(errCode);
			}
		}
		else{
			if(this.isCancelled()) {
				sendErrorMessage(6004);
			} else {				
				sendCallbackMessage(resultCode);
			}
		}
		
		return errCode;
		
	}
}
