/*
 * Fetches the user's device list from the device manager, converts each device into a storage
 * entry on the task's MsgObj, and posts the result to the remote storage service handler as a
 * message of response type 120, carrying the caller's messenger as replyTo. Failures are recorded
 * as an error code with result code -1, and a cancelled task sends error 6004 instead of the
 * normal reply.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcDevice;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.util.ArrayList;

public class GetDeviceList extends UserTasks {
	private static final String TAG = "GetDeviceList.java";
	private static final boolean DBG = true;
	
	public GetDeviceList(UserContext usercontext, MsgObj msgobj,
			Messenger replyto) {
		super(usercontext, msgobj, replyto);
	}

	@Override
	int getResponseType() {
		return 120;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Log.d(TAG, "run " + TAG);
		int errCode = 0;
		ArrayList<HcDevice> outList = new ArrayList<HcDevice>();
		try {
			// outList is filled in place; when this throws, parse is skipped and no storages are
			// set.
			getUserContext().getDeviceMananger().getHcDeviceList(outList);
			MsgObj.StorageObj[] storages = parse(outList);
			getMsgObj().setStorageObjs(storages);
		} catch (HcOperationException e) {
			e.printStackTrace();
			// A 206 is remapped to 6005, the same mapping Download uses.
			if(e.getErrCode() == 206)
				errCode = 6005;
			else
				errCode = e.getErrCode();
		}

		if (isCancelled()) {
			sendErrorMessage(6004);
		} else {
			// Result code 1 marks success and -1 failure; the error code is stored either way.
			if (errCode == 0) {
				getMsgObj().setErrMsg(errCode);
				getMsgObj().setResultCode(1);
			} else {
				getMsgObj().setErrMsg(errCode);
				getMsgObj().setResultCode(-1);
			}
			Message response = Message.obtain(null,
					this.getResponseType(), getMsgObj());
			response.replyTo = getReplyToMessenger();
			getUserContext().getmRemoteStorageServiceHandler().sendMessage(response);
		}

		return errCode;
	}

	/**
	 * Produces one StorageObj per device in list order, each typed 6 with the user's id and empty
	 * strings, then given the device's id, status and name; an empty list gives an empty array.
	 */
	private MsgObj.StorageObj[] parse(ArrayList<HcDevice> HcDevices) {
		MsgObj.StorageObj[] storages = new MsgObj.StorageObj[HcDevices.size()];
		int i = 0;
		for (HcDevice mHcDevice : HcDevices) {
			MsgObj.StorageObj tmpStorageObj = new MsgObj.StorageObj(
					6,
					getUserContext().getUserId(), "", "");
			tmpStorageObj.setDeviceId(mHcDevice.getID());
			if (DBG) {
				Log.d(TAG,"in GetDeviceList parse,mHcDevice.getID()="
						+ mHcDevice.getID());
			}
			tmpStorageObj.setState(mHcDevice.getStatus());
			tmpStorageObj.setStorageName(mHcDevice.getName());

			storages[i++] = tmpStorageObj;
		}
		return storages;
	}

}
