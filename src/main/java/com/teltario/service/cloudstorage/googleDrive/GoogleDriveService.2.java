package com.teltario.service.cloudstorage.googleDrive;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.HashMap;

public class GoogleDriveService extends CloudHandler {

	/* for pre-check whether a storage has authorization to connect to server */
	private HashMap<String, PreTaskManager> taskMGHaspMap;
	private Messenger fakeActivityMessenger;

	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {

		MsgObj msgObj = (MsgObj) msg.obj;
		String accountName = null;
		if (msgObj != null) {
			accountName = msgObj.getStorageObj().getStorageName();
		}
		switch (msg.what) {
		case 6:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_FOLDER_LIST", true);
			GetFolderAsyncTask getFolderTak = new GetFolderAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(getFolderTak);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(getFolderTak);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(getFolderTak);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 8:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_FILE_INFO", true);
			GetFileInfoAsyncTask getFileInfo = new GetFileInfoAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(getFileInfo);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(getFileInfo);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(getFileInfo);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 9:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					splitTask(msg.obj, msg.replyTo);
				} else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
							(MsgObj) msg.obj, msg.replyTo);
					taskMG.addTask(getFileThumbnailAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
						(MsgObj) msg.obj, msg.replyTo);
				taskMG.addTask(getFileThumbnailAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 14:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_CREATE_FOLDER", true);
			CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(createFolderAsyncTask);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(createFolderAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(createFolderAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 15:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_DELETE_FILES", true);
			DeleteFilesAsyncTask deleteFileTak = new DeleteFilesAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(deleteFileTak);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(deleteFileTak);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(deleteFileTak);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 16:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_RENAME_FILE", true);
			RenameFileAsyncTask renameFileTak = new RenameFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(renameFileTak);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(renameFileTak);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(renameFileTak);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 17:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			GetStorageUsageAsyncTask getStorageUsageTak = new GetStorageUsageAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(getStorageUsageTak);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(getStorageUsageTak);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(getStorageUsageTak);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 12:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(copyUpdateAsyncTask);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(copyUpdateAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(copyUpdateAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 30:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			GetIsTokenInvalidateAsyncTask getIsTokenInvalidateTak = new GetIsTokenInvalidateAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(getIsTokenInvalidateTak);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(getIsTokenInvalidateTak);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(getIsTokenInvalidateTak);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 18:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_SEARCH_FILES", true);
			SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(searchFileAsyncTask);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(searchFileAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(searchFileAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 24:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					addCommonTask(searchAllMediaFileAsyncTask);
				}
				else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					taskMG.addTask(searchAllMediaFileAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				taskMG.addTask(searchAllMediaFileAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 26:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_FILE_URI", true);
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					splitUrlTask(msg.obj, msg.replyTo);
				} else {
					MyLog.d("GoogleDriveService", "not sure whether the account: " + accountName
							+ " has authorization", true);
					GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(
							(MsgObj) msg.obj, msg.replyTo);
					taskMG.addTask(getFileUriAsyncTask);
				}
			} else {
				MyLog.d("GoogleDriveService", "initialize account: " + accountName, true);
				PreTaskManager taskMG = new PreTaskManager(accountName);
				GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(
						(MsgObj) msg.obj, msg.replyTo);
				taskMG.addTask(getFileUriAsyncTask);
				taskMGHaspMap.put(accountName, taskMG);
			}
			break;
		case 1001: // receive the messenger of the authorization activity
			Bundle data = msg.getData();
			fakeActivityMessenger = (Messenger) data
					.getParcelable("messenger");
			Log.d("GoogleDriveService", "GET FAKE ACTIVITY MESSENGER");
			break;
		case 1003:
			fakeActivityMessenger = null;
			break;
		case 1002: // authorization result for an account
			Bundle dataBundle = msg.getData();
			int result = (Integer) dataBundle
					.getSerializable("auth_result");
			String returnAccountName = (String) dataBundle
					.getSerializable("account_name");
			MyLog.d("GoogleDriveService", "RESULT: " + result, true);
			MyLog.d("GoogleDriveService", "account: " + returnAccountName, true);
			processTaskList(returnAccountName, result);
			break;
		case 1004: // account already authorized: run its pending tasks
			Bundle dataBundle_ = msg.getData();
			int result_ = (Integer) dataBundle_
					.getSerializable("auth_result");
			String returnAccountName_ = (String) dataBundle_
					.getSerializable("account_name");
			MyLog.d("GoogleDriveService", "RESULT: " + result_, true);
			MyLog.d("GoogleDriveService", "account: " + returnAccountName_, true);
			if (taskMGHaspMap.containsKey(returnAccountName_)) {
				PreTaskManager taskMG = taskMGHaspMap.get(returnAccountName_);
				if (taskMG != null) {
					taskMG.setHasAuth(true); // set has auth to true
					if (taskMG.getTaskList() != null) {
						CloudTask tempTask;
						while (taskMG.getPendingTask() != null) {
							tempTask = taskMG.getPendingTask();
							if (tempTask instanceof GetFileThumbnailAsyncTask) {
								splitTask(tempTask.getMsgObj(),
										tempTask.getReplyToMessenger());
							} else if (tempTask instanceof GetFileUriAsyncTask) {
								splitUrlTask(tempTask.getMsgObj(),
										tempTask.getReplyToMessenger());
							} else {
								addCommonTask(tempTask);
							}
							taskMG.removeTask(tempTask);
						}
					}
				}
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}

	/**
	 * AsyncTask for copy and update file
	 */
	private class CopyUpdateAsyncTask extends CloudTask {
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			Object eObject = copyFilesUpdateRemote(msgObj, replyToMessenger);
			return eObject;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}

	/**
	 * AsyncTask for getting token invalidate status
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask {
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetIsTokenInvalidateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyToMessenger = getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyToMessenger);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}

	
}
