package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private static final String TAG = "DropBox.java";
	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Holds the msgIds of cancelled requests. It is read on the executor thread and entries are
	 * removed in onPostExecute.
	 */
	private volatile ArrayList<String> canceList = new ArrayList<String>();
	private DropBoxIOTask mCurTask;
	private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * A task group that also carries the token string it was created with.
	 */
	final class DropboxTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public DropboxTaskInfoGroup(Context context, String uuid, String token) {
			super(context, DropBox.this.getCloudType(), uuid);
			this.token = token;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}

	@Override
	void download(final Context context, Message msg) {
		Log.d(TAG, "download");

		final Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		String tokenInfo;

		// Check if the incoming MsgObj object is valid
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		// Check if the token is valid
		if (msgObj.getStorageObj().getAccount() == null ||
				!(msgObj.getStorageObj().getAccount() instanceof String)) {
			Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		} else {
			tokenInfo = (String)msgObj.getStorageObj().getAccount();
		}
		
		final String tokenString = tokenInfo;
		// A null result means the token string couldn't be split. Otherwise tokens[0] and
		// tokens[1] form the access token pair.
		final String[] tokens = createDropBoxTokenPair(tokenInfo);
		if (tokens == null) {
			Log.e(TAG, "tokens == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}

		// Check if the file object is valid
		if (msgObj.getFileObjFiles() == null || 
				msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}

		// Check the path where the file should be placed is valid
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		} 

		// Check the storage name is valid
		if (msgObj.getStorageObj().getStorageName() == null || 
				msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || " +
					"msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
			private volatile String msgId;
			private int errorCode;
			private String errorString;

			// Expands the requested files into download tasks and stores them
			@Override
			protected DropboxTaskInfoGroup doInBackground(Void... params) {
				msgId = msgObj.getMsgId();
				// Checked before the network work and again after it, so a cancel that arrives
				// during expansion still stops the group from being written. A null or empty msgId
				// can never be cancelled.
				if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.d(TAG, "cancel task!!");
					return null;
				}
				
				DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

				if(DBG)	Log.d(TAG, "download appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()+", isShowNotification:"+msgObj.isShowNotificationBar());
				AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
				DropboxAPI<AndroidAuthSession> DBApi = new DropboxAPI<AndroidAuthSession>(session);

				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				String targetFolder = copyDir.getFullPath();
				long totalFileSize = 0;
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(DBApi, copyFileObj, "", newGroup);
					if (DBG)	Log.d(TAG, "download taskInfoList.size():"+taskInfoList.size());
					for (DropBoxTaskInfo taskInfo : taskInfoList) {
						String dstPath = taskInfo.getDstPath();
						// Every expanded destination must stay inside the chosen folder. A
						// relative path that escapes it throws, which the generic catch turns into
						// error 999, and then no task of the request is stored.
						if (!isPathInsideFolder(targetFolder, targetFolder + dstPath)) {
							throw new IOException("Invalid destination path: " + dstPath);
						}
						taskInfo.setDstPath(targetFolder + dstPath);
						// The temporary file sits next to its destination, with ".tmp" appended.
						taskInfo.setTmpPath(copyDir.getFullPath() + dstPath + ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(copyFileObj);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						totalFileSize += taskInfo.getSize();
					}
				} catch (DropboxServerException e) {
					Log.e(TAG, e.toString());
					errorCode = transformErrorCode(e.error);
					Log.e(TAG, "DropboxServerException e.error:" + e.error
							+ " errorCode:" + errorCode);
					errorString = e.getMessage();
					return null;
				} catch (DropboxUnlinkedException e) {
					Log.e(TAG, e.toString());
					errorCode = 208;
					errorString = e.getMessage();
					return null;
				} catch (DropboxIOException e) {
					Log.e(TAG, e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				} finally {
					// Runs on every exit from the try, including the early returns in the catch
					// blocks, so the session's HTTP client never outlives the expansion.
					session.shutdownHttpClient();
				}

				Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount()); 
				if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e(TAG, "11 cancel task!!");
					return null;
				}

				// An expansion that yields no files returns null with errorCode still 0.
				if (newGroup.getCount() > 0) {
					// Check if the external storage is removed
					if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
						Log.e(TAG,"download, external sdcard is Removed!");
						return null;
					}

					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					// Tasks are written before their group row.
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final DropboxTaskInfoGroup result) {
				if (result == null) {
					// Both branches clear the msgId from canceList and report the stored errorCode
					// and errorString.
					if(isRemovedByErrorCode(errorCode) == 2){
						if (DBG)	Log.d(TAG,"download, result is null ConstantValue.REFRESH_TOKEN");
						if (msgId != null && msgId.length() > 0
								&& canceList.contains(msgId)) {
							if (DBG)	Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0,
								errorCode, errorString);
					} else {
						if (DBG)	Log.d(TAG,"download, result is null");
						if (msgId != null && msgId.length() > 0
								&& canceList.contains(msgId)) {
							if (DBG)	Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0,
								errorCode, errorString);
					}
				} else if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999,"account is removed");
				} else if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					if(DBG)	Log.d(TAG, "onPostExecute cancel task!!");
					canceList.remove(msgId);
			
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});

					sendOnAddTaskError(msgObj, replyto,
							0, errorCode, errorString);
				} else {
					// Only the first queued group starts right away. Later groups wait in the
					// list, and their first task is reported with state 7. The list is only
					// touched here, in onPostExecute.
					boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false; 
					Log.d(TAG, "download bShouldRun:"+bShouldRun);
					mTaskInfoGroupsList.add(result);
					if(DBG)	Log.d(TAG, "download mTaskInfoGroupsList.size(): "+mTaskInfoGroupsList.size());

					if (bShouldRun) {
						mCurTask = new DropBoxIOTask(context,
								(DropBoxTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);

						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask);
						} else {
							mCurTask.setStatus(3, true);
						}
					} else {
						Log.d(TAG, "download add new task");
						sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);

						// A new request also restarts the current task if it ended in error.
						if (mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask);
						} else if (mCurTask != null
								&& mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		};
		// The single-thread executor handles add requests one at a time in arrival order. The
		// removal Runnables below are queued behind any pending add work on the same thread.
		addTask.executeOnExecutor(mAddTaskExecutor);
	}
		

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are gone before
	 * comparing. The separator is appended so that a sibling sharing the prefix is rejected: with
	 * folder "/sdcard/Down", "/sdcard/Download/a" fails because it doesn't start with
	 * "/sdcard/Down/". If either path can't be resolved, the path counts as outside.
	 */
	private static boolean isPathInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false only when an account of this type has exactly this name. A null or empty name,
	 * no accounts of the type, or no match all count as removed.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName){
		if (accountName == null || accountName.length() == 0)
			return true;
		
		AccountManager mAccountManager = AccountManager.get(context);
		final Account[] dropboxAccount = mAccountManager.getAccountsByType("com.dropbox.android.account");
		
		if (dropboxAccount.length != 0) {
			if (DBG)
				Log.d(TAG, "isLoginAccountRemoved dropboxAccount");
			for (int i = 0; i < dropboxAccount.length; i++) {
				if (accountName.equals(dropboxAccount[i].name)){
					if (DBG)
						Log.d(TAG, "accountName.equals(dropboxAccount[i].name)");
					return false;
				}
					
			}
		} else {
			if (DBG)
				Log.d(TAG, "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
			return true;
		}
		
		
		return true;
	}

}
