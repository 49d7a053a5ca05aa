package com.teltario.service.cloudstorage.googleDrive;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDriveService extends CloudHandler {

	private static Messenger mGoogleDriveServiceMessenger;
	private Handler mCloudStorageHandler;
	private Context mContext;
	/**
	 * 300000 * 60 = 18,000,000 ms, which is 5 hours. The product fits in an int, so it does not
	 * overflow before widening to long.
	 */
	private static long EXPIRE_TIME = 300000 * 60;
	private Intent fakeActivityIntent;
	private Messenger fakeActivityMessenger;
	private boolean hasSendAuthMsg;

	private class GetStorageUsageAsyncTask extends CloudTask {

		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Object doInBackground(Object... params) {

			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetStorageUsageAsyncTask", true);

			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();

			Object eObject = getStorageUsage(msgObj, replyTo);

			return eObject;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetStorageUsageAsyncTask", true);

			super.onPostExecute(result);

			if (result != null) {
				if (result instanceof UserRecoverableAuthIOException) {

					if (fakeActivityIntent == null) {
						fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
					}
					UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
					Intent intent = e.getIntent();

					// A live messenger means the authentication activity is already running. It
					// gets the consent intent via message 1005. Otherwise the activity is started
					// fresh, with the intent as an extra.
					if (fakeActivityMessenger != null) {
						fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(fakeActivityIntent);

						Message msg = Message.obtain(null, 1005);
						Bundle bundle = new Bundle();
						bundle.putParcelable("auth_intent", intent);
						msg.setData(bundle);
						try {
							fakeActivityMessenger.send(msg);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					} else {
						fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						fakeActivityIntent.putExtra("auth_intent", intent);
						mContext.startActivity(fakeActivityIntent);
					}
				}
			}
		}
	}

	private class GetFileUriAsyncTask extends CloudTask {

		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Object doInBackground(Object... params) {

			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFileUriAsyncTask", true);

			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();

			Object eObject = getFileUri(msgObj, replyTo);

			return eObject;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFileUriAsyncTask", true);

			super.onPostExecute(result);

			if (result != null) {
				if (result instanceof UserRecoverableAuthIOException) {

					if (fakeActivityIntent == null) {
						fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
					}
					UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
					Intent intent = e.getIntent();

					if (fakeActivityMessenger != null) {
						fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(fakeActivityIntent);

						Message msg = Message.obtain(null, 1005);
						Bundle bundle = new Bundle();
						bundle.putParcelable("auth_intent", intent);
						msg.setData(bundle);
						try {
							fakeActivityMessenger.send(msg);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					} else {
						fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						fakeActivityIntent.putExtra("auth_intent", intent);
						mContext.startActivity(fakeActivityIntent);
					}
				}
			}
		}
	}

	private class GetIsTokenInvalidateAsyncTask extends CloudTask {

		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... params) {

			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetIsTokenInvalidateAsyncTask", true);

			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();

			getIsTokenInvalidate(msgObj, replyTo);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}

	private class Folder {
		private String folderId;
		private String parentId;

		public Folder(String fId, String pId) {
			folderId = fId;
			parentId = pId;
		}

		public String getFolderId() {
			return folderId;
		}

		/**
		 * parentId must be non-null, or this throws.
		 */
		public boolean isParentIdEqual(String pid) {
			return parentId.equals(pid);
		}
	}

	/**
	 * Holds one account's requests until one of them proves the account is authorized. Requests
	 * run one at a time on a single-thread executor. On the first success, the rest are handed to
	 * the common queues.
	 */
	private class PreTaskManager {

		private String mAccountName;
		private ArrayList<CloudTask> mTaskList;
		private boolean mHasAuthority;
		private boolean mIsWaitingAuthResult;
		private boolean mHasRunningTask;

		private ExecutorService sPreExecutorService = Executors.newFixedThreadPool(1);

		public PreTaskManager(String accountName) {
			mAccountName = accountName;
			mTaskList = new ArrayList<>();
			mHasAuthority = false;
			mIsWaitingAuthResult = false;
			mHasRunningTask = false;
		}

		public void addTask(CloudTask task) {

			MyLog.d("GoogleDriveService", "-------------ADD TASK----------------", true);
			MyLog.d("GoogleDriveService", "account name: " + mAccountName, true);
			mTaskList.add(task);

			// While consent is pending, new tasks are only queued. Folder and search tasks also
			// bring the authentication screen back up.
			if (mIsWaitingAuthResult) {
				MyLog.d("GoogleDriveService", "will judge...", true);
				judgeIsNeedToShowAuthActivity(task);
			} else {
				if (!mHasRunningTask) {
					MyLog.d("GoogleDriveService", "will new task...", true);
					notifyPreTaskListChanged();
				}
			}
			MyLog.d("GoogleDriveService", "task num: " + mTaskList.size(), true);
		}

		private void judgeIsNeedToShowAuthActivity(CloudTask task) {
			if (task instanceof GetFolderAsyncTask || task instanceof SearchAllMediaFileAsyncTask) {
				if (fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(fakeActivityIntent);
			}
		}

		public ArrayList<CloudTask> getTaskList() {
			return mTaskList;
		}

		public void setHasAuth(boolean hasAuth) {
			mHasAuthority = hasAuth;
		}

		public boolean getHasAuth() {
			return mHasAuthority;
		}

		/**
		 * Returns the first not-yet-started task in insertion order. Finished and running tasks
		 * are skipped, so a task that ended with -1 is not retried here.
		 */
		private CloudTask getPendingTask() {
			if (mTaskList != null) {
				for (CloudTask task : mTaskList) {
					if (task.getStatus() == AsyncTask.Status.PENDING) {
						return task;
					}
				}
			}
			return null;
		}

		/**
		 * Cancels only when the task was actually in the list and is still running.
		 */
		private void removeTask(CloudTask task) {
			if (mTaskList.remove(task)) {
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
			}
		}

		private void notifyPreTaskListChanged() {

			CloudTask task = getPendingTask();

			if (task != null) {
				task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
					@Override
					public void onTaskFinsh(int taskResult) {
						// 1 means success, -1 means consent is required, and 0 means any other
						// failure.
						if (taskResult == 1) {

							// set hasAuthority true
							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " is success which means that the account has authorization, so, remove current task"
									+ " and move other tasks to CommonTaskList", true);
							// The succeeded task is removed before the dispatch loop so that it is
							// not queued a second time.
							removeTask(task);
							// run other tasks
							for (CloudTask tempTask : mTaskList) {
								// Thumbnail and URI requests are re-split per file rather than
								// queued as one task.
								if (tempTask instanceof GetFileThumbnailAsyncTask) {
									splitTask(tempTask.getMsgObj(), tempTask.getReplyToMessenger());
								} else if (tempTask instanceof GetFileUriAsyncTask) {
									splitUrlTask(tempTask.getMsgObj(), tempTask.getReplyToMessenger());
								} else {
									addCommonTask(tempTask);
								}
							}
							mTaskList.clear();
							MyLog.d("GoogleDriveService", "set mHasAuthority of account: " + mAccountName + " to true", true);
							mHasAuthority = true;
							mIsWaitingAuthResult = false;

						} else if (taskResult == -1) {

							// waitting for authority result for account
							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " throw UserRecoverableAuthIOException which means that the account" + " don't have authorization"
									+ ", so, we will wait for result of authorization page", true);
							// The task stays in the list while waiting. Later tasks are held until
							// a result arrives.
							mIsWaitingAuthResult = true;
						} else if (taskResult == 0) {

							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " don't throw UserRecoverableAuthIOException,"
									+ " but the result is not success too, so, we will run the next task ", true);
							mIsWaitingAuthResult = false;
							removeTask(task);

							// If authority was already established, the remaining tasks go
							// straight to the common queues. Otherwise the next pending task is
							// tried as the probe.
							if (mHasAuthority) {
								for (CloudTask tempTask : mTaskList) {
									if (tempTask instanceof GetFileThumbnailAsyncTask) {
										splitTask(tempTask.getMsgObj(), tempTask.getReplyToMessenger());
									} else if (tempTask instanceof GetFileUriAsyncTask) {
										splitUrlTask(tempTask.getMsgObj(), tempTask.getReplyToMessenger());
									} else {
										addCommonTask(tempTask);
									}
								}
								mTaskList.clear();
							} else {
								notifyPreTaskListChanged();
							}
						}
						mHasRunningTask = false;
					}
				});
				// The flag is set before execution so that an addTask arriving meanwhile does not
				// start a second probe.
				mHasRunningTask = true;
				task.executeOnExecutor(sPreExecutorService);
			}
		}
	}

	/**
	 * Returns null if an error reply was already sent, the UserRecoverableAuthIOException if
	 * consent is needed (no reply sent), or otherwise a Boolean that is true only when errMsg is
	 * 0.
	 */
	private Object getStorageUsage(MsgObj msgObj, Messenger replyToMessenger) {

		short result = -1;
		int errMsg = 0;

		MsgObj.StorageObj storageObj = msgObj.getStorageObj();
		String accountName = storageObj.getStorageName();
		Drive service = createGoogleDriveDevice(accountName);
		if (service == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 103, 999);
			return null;
		}

		try {
			About about = service.about().get().execute();
			MyLog.d("GoogleDriveService", "Total quota : " + Formatter.formatFileSize(mContext, about.getQuotaBytesTotal()) + " , Used quota : "
					+ Formatter.formatFileSize(mContext, about.getQuotaBytesUsed()));
			long totalQuota = 0;
			// A null quota or usage value is reported as 0.
			if (about.getQuotaBytesTotal() != null) {
				totalQuota = about.getQuotaBytesTotal();
			}

			storageObj.setStorageQuota(totalQuota);

			long used = 0;
			if (about.getQuotaBytesUsed() != null) {
				used = about.getQuotaBytesUsed();
			}
			storageObj.setStorageQuotaUsed(used);

			result = 1;

		} catch (UserRecoverableAuthIOException e) {
			return e;
		} catch (GoogleJsonResponseException e) {

			GoogleJsonError error = e.getDetails();
			if (error != null) {
				int errCode = error.getCode();
				String errMsgString = error.getMessage();
				MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
				errMsg = parseErrMsg(errCode, errMsgString);
			} else {
				errMsg = 999;
			}

		} catch (HttpResponseException e) {

			int errCode = e.getStatusCode();
			String errMsgString = e.getMessage();
			MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);

			errMsg = 999;

		} catch (IOException e) {

			e.printStackTrace();
			errMsg = 206;

		} catch (Exception e) {

			MyLog.e("GoogleDriveService", e.toString());
			e.printStackTrace();

			errMsg = 999;

		}

		msgObj.setResultCode(result);
		msgObj.setErrMsg(errMsg);

		Message returnMsg = Message.obtain(null, 103, msgObj);
		returnMsg.replyTo = replyToMessenger;

		MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
		MyLog.d("GoogleDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
		// on result cb
		mCloudStorageHandler.sendMessage(returnMsg);

		if (errMsg == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends one 126 reply per file. The returned Boolean reflects only the last file processed. An
	 * authorization exception returns at once, and files after it get no reply.
	 */
	private Object getFileUri(MsgObj msgObj, Messenger replyToMessenger) {

		int errMsg = 0;

		MsgObj.FileObj[] files = msgObj.getFileObjFiles();

		if ((files == null) || (files.length == 0)) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 5);
			return null;
		}

		String accountName = msgObj.getStorageObj().getStorageName();
		Drive service = createGoogleDriveDevice(accountName);
		if (service == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyToMessenger, 126, 999);
			return null;
		}

		for (int i = 0; i < files.length; i++) {
			short result = -1;
			errMsg = 0;
			MsgObj.FileObj fileObj = files[i];

			// A missing entry or id gets its own error 5 reply, and the loop moves on to the next
			// file.
			if ((fileObj == null) || (fileObj.getFileId() == null)) {
				MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
				msgObj.setFileObjPath(fileObj);
				sendErrMsg(msgObj, replyToMessenger, 126, 5);
				continue;
			}

			final String fileId = fileObj.getFileId();
			final MsgObj returnMsgObj = new MsgObj(msgObj.getStorageObj());
			returnMsgObj.setMsgId(msgObj.getMsgId());

			try {

				File file = service.files().get(fileId).execute();

				String sourceUrl = file.getDownloadUrl();
				String thumbnailUrl = file.getThumbnailLink();

				fileObj.setSourceUri(sourceUrl);
				fileObj.setThumbnailUri(thumbnailUrl);

				// The link is treated as valid for EXPIRE_TIME from now, for example now + 5
				// hours.
				fileObj.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

				Log.d("GoogleDriveService", "EXPIRES TIME: " + fileObj.getUrlExpiresIn());

				result = 1;

				// The 1004 authorization-success message goes out once per service instance, on
				// the first file that resolves.
				if ((result == 1) && !hasSendAuthMsg) {
					hasSendAuthMsg = true;
					Message msg = Message.obtain(null, 1004);

					Bundle bundle = new Bundle();
					bundle.putSerializable("auth_result", 1);

					bundle.putSerializable("account_name", msgObj.getStorageObj().getStorageName());
					msg.setData(bundle);
					try {
						mGoogleDriveServiceMessenger.send(msg);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}

			} catch (UserRecoverableAuthIOException e) {
				return e;
			} catch (GoogleJsonResponseException e) {

				MyLog.e("GoogleDriveService", e.toString());

				GoogleJsonError error = e.getDetails();
				if (error != null) {
					int errCode = error.getCode();
					String errMsgString = error.getMessage();
					MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
					errMsg = parseErrMsg(errCode, errMsgString);
				} else {
					errMsg = 999;
				}

			} catch (HttpResponseException e) {

				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);

				errMsg = 999;

			} catch (IOException e) {

				e.printStackTrace();
				errMsg = 206;

			} catch (Exception e) {

				MyLog.e("GoogleDriveService", e.toString());
				e.printStackTrace();

				errMsg = 999;
			}

			returnMsgObj.setResultCode(result);
			returnMsgObj.setErrMsg(errMsg);
			returnMsgObj.setFileObjPath(fileObj);

			Message returnMsg = Message.obtain(null, 126, returnMsgObj);
			returnMsg.replyTo = replyToMessenger;

			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + returnMsgObj.getErrMsg() + " ---------", true);
			// on result cb
			mCloudStorageHandler.sendMessage(returnMsg);
		}

		if (errMsg == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes no network call. It always replies 127 with error 202.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyToMessenger) {

		MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
		MyLog.d("GoogleDriveService", "---------\terrMsg: 202 ---------", true);

		sendErrMsg(msgObj, replyToMessenger, 127, 202);
	}

	/**
	 * Builds a new client on every call, with the full Drive scope and the given account selected.
	 * No request is made until execute.
	 */
	private Drive createGoogleDriveDevice(String accountName) {

		GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2(mContext,
				Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
		MyLog.d("GoogleDriveService", "credential_n.getScope()=" + credential_n.getScope());
		credential_n.setSelectedAccountName(accountName);
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		Drive service_n = new Drive.Builder(transport, jsonFactory, credential_n).build();

		return service_n;
	}
}
