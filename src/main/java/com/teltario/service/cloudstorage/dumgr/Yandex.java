/*
 * Queues and runs transfers between the device and a Yandex Disk account through the Yandex Disk
 * WebDAV client, one transfer at a time. upload and download validate a request and expand it on
 * mAddTaskExecutor into a group of per-item task infos. The group is written to two SQLite tables
 * and appended to mTaskInfoGroupsList, and the head group's current task becomes mCurTask. Each
 * transfer step is an AsyncTask on the single-threaded mIOTaskExecutor; its onPostExecute advances
 * to the next task, moves on to the next group or records an error. Status changes go through
 * YandexIOTask.setStatus, which persists them and notifies clients, and initDb reloads persisted
 * groups so unfinished work survives a restart.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FileNotModifiedException;
import com.yandex.disk.client.exceptions.FileTooBigServerException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.RequestInterruptedException;
import com.yandex.disk.client.exceptions.ServerException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavIOException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavSharingForbiddenException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden CloudBase methods are the entry points. Everything else runs from them or from
 * AsyncTask callbacks, and those callbacks all share mTaskInfoGroupsList and mCurTask.
 */
public class Yandex extends CloudBase {

	private final static String TAG = "Yandex.java";
	/**
	 * Debug logging is gated on the shared flag, so the many verbose blocks below do nothing when
	 * it is off.
	 */
	private final static boolean DBG = MgrLog.DBG;
	
	/**
	 * Created once in initDb. Every database helper here checks it for null and silently does
	 * nothing before initDb has run.
	 */
	private DBProvider mDBProvider;
	
	/**
	 * The task whose transfer is running, paused or failed. The start paths here always take it
	 * from the head group of mTaskInfoGroupsList, and it becomes null when the queue empties.
	 */
	private YandexIOTask mCurTask;
	
	private Context mContext = null;
	
	/**
	 * Queue of groups in arrival order, and index 0 is the group being worked on. A newly added
	 * group only starts at once when this list was empty before it was added.
	 */
	private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
	
	/**
	 * Single thread for request expansion, the initial database load and every database write.
	 * Writes queued for one task therefore apply in the order they were submitted.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Single thread for transfer bodies, so at most one upload, download, hash check, move or copy
	 * runs its doInBackground at a time.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Remote root path. A folder created directly under it gets its name appended without an extra
	 * slash.
	 */
	private static final String ROOT = "/";
   	/**
   	 * Page size for remote folder listings in childList. A page holding exactly this many items
   	 * moves the read offset forward by 200 for the next page.
   	 */
   	private static final int ITEMS_PER_REQUEST = 200;
   	
	/**
	 * Message ids of download requests cancelled before their group started. download() checks it
	 * before and after expanding files, and removes the id once the request has been answered.
	 */
	private volatile ArrayList<String> canceList = new ArrayList<String>();
   	
    public Yandex () {
       
    	super(false, false);
    }
    
    @Override
    public int getCloudType() {
        // Constant passed into every YandexTaskInfo and YandexTaskInfoGroup created here as their
        // cloud type.
        return 9;
    }
    
	/**
	 * Only records the id; groups already in the queue are not touched. The pending download
	 * request finds the id in its doInBackground or onPostExecute.
	 */
	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d(TAG, "addCancelList msgId:" + msgId);
		canceList.add(msgId);
	}
	
	/**
	 * Compares msgId only with the current task of each group and returns the first match, or
	 * null. upload and download give every task of a request the same msgId, and readTaskFromDB
	 * restores it, so checking one task per group is enough.
	 */
	@Override
	TaskInfo getTaskId(Context context, String msgId) {
		if (mTaskInfoGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" +
						mTaskInfoGroupsList.size() + " msgId:" + msgId);
			}
			
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				YandexTaskInfoGroup curTaskInfoGroup =
						mTaskInfoGroupsList.get(i);

				YandexTaskInfo taskInfo = 
						(YandexTaskInfo) curTaskInfoGroup.currentTask();
				
				if (DBG) {
					Log.d(TAG, "getTaskId fileName:" + taskInfo.fileName +
						" curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				}
				
				if (DBG) {
					Log.d(TAG, "msgId:" + taskInfo.msgId + " " +
							"taskId:" + taskInfo.taskId);
				}
				
				if (msgId.equals(taskInfo.msgId)) {
					return taskInfo;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sends one unfinished-task callback per queued group, in queue order. Each carries the
	 * group's current task and its last recorded progress in bytes.
	 */
	@Override
	void onGetUnfinishTask(Context context) {
		if (mTaskInfoGroupsList != null) {
			if (DBG) {
				Log.d(TAG, "onGetUnfinishTask " +
						"mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
			}
			
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				YandexTaskInfoGroup curTaskInfoGroup =
						mTaskInfoGroupsList.get(i);
				
				YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)
						curTaskInfoGroup.currentTask();
				
				if (DBG) {
					Log.d(TAG, "onGetUnfinishTask " +
						"mCurTaskInfo.fileName:" + mCurTaskInfo.fileName +
						" curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				}

				sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
			}
		}
	}
	
	/**
	 * Refreshes the notification only for mCurTask. Nothing is sent while the queue is idle.
	 */
	@Override
	void onUpdateNotificationBar(Context context) {
		if (mCurTask != null) {
			if (DBG) {
				Log.d(TAG, "onUpdateNotificationBar");
			}
			sendOnResponseUpdateNotificationBar(
					mCurTask.taskInfo, mCurTask.taskInfo.progress);
		}
	}
	
	/**
	 * The first call creates the database helper and loads the persisted groups in the background.
	 * Later calls only re-send the paused state of the current task, so a client that attaches
	 * again still sees it.
	 */
	@Override
	void initDb(final Context context, Handler cfsMessenger) {
		Log.d(TAG, "initDb");
		mContext = context;
		
		if (mDBProvider != null) {
			if (DBG) {
				Log.d(TAG, "mDBProvider != null && " +
						"mCurTask=" + mCurTask);
			}
			// setStatus re-sends the callback even when the status is already 3, so this call
			// re-announces the pause rather than changing it.
			if (mCurTask != null && mCurTask.taskInfo.status == 3) {
				if (DBG) {
					Log.d(TAG, "initDb 11111");
				}
				mCurTask.setStatus(3, true);
			}
			return;
		}
		
		mDBProvider = new DBProvider(context);
		
		// Runs on mAddTaskExecutor, after any database work already queued there. onPostExecute
		// then merges the result into the queue on the callback thread.
		AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>> initTask =
			new AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>>()
				{
				@Override
				protected ArrayList<YandexTaskInfoGroup> doInBackground(Void... params) {
					return readTaskGroupFromDB(context);
				}
				
				@Override
				protected void onPostExecute(ArrayList<YandexTaskInfoGroup> result) {
					if (result != null && result.size() > 0) {
						Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" +
								mTaskInfoGroupsList.size());
						boolean bShouldRun = false;
						if (mTaskInfoGroupsList.size() == 0) {
							// there was no task in the list, after add, we should run
							bShouldRun = true;
						}
						
						// Restored groups go after any groups that were added while the read was
						// still in flight.
						mTaskInfoGroupsList.addAll(result);
						
						// Removes restored groups whose account is no longer on the device before
						// anything is started from them.
						cancelAllTaskByLoginAccount(context);
						
						Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" +
								mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
						
						// Checked again because cancelAllTaskByLoginAccount may just have emptied
						// the list.
						if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
							YandexTaskInfoGroup curTaskInfoGroup =
									mTaskInfoGroupsList.get(0);
							
							mCurTask = new YandexIOTask(context, (YandexTaskInfo)
									curTaskInfoGroup.currentTask());

							Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName +
								" mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + 
								" mCurTask.isPause():" + mCurTask.isPause());
							
							// A task restored with status 3 stays paused; calling setStatus with
							// the same 3 only re-sends the paused callback.
							if (!mCurTask.isPause()) {
								executeTask(mCurTask);
							} else {
								Log.d(TAG, "initDb 1111111");
								mCurTask.setStatus(3, true);
							}
						} else if (mCurTask != null && mCurTask.taskInfo.isError()) {
							Log.d(TAG, "initDb 22222");
							executeTask(mCurTask);
						} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							Log.d(TAG, "initDb 33333");
							mCurTask.setStatus(3, true);
						}
					}
				}
			};
			
		initTask.executeOnExecutor(mAddTaskExecutor);
	}
	
	
	/**
	 * Validates the request and builds one upload group from the local files on mAddTaskExecutor.
	 * The group is persisted and queued, and it starts at once only if the queue was empty. Every
	 * failure is answered through sendOnAddTaskError, and then nothing is queued.
	 */
	@Override
	void upload(final Context context, final Message msg) {
		Log.d(TAG, "upload");
		mContext = context;
		
		Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		// Needs the class loader set on the line above, or unparcelling MsgObj from the bundle
		// cannot resolve the class.
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
			return;
		}
		
		// yandex need tokens
		final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
		
		// A missing account object, a non-JSON account object or one without a token ends the
		// request here.
		if (token == null) {
			Log.e(TAG, "token == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
			return;
		}
		
		// The checks run in this order and stop at the first failure, each answering with its own
		// code and message.
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
			
			return;
		}
		
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null ||
				msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || " +
					"msgObj.getStorageObj().getStorageName().length() == 0");
			
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			
			return;
		}

		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask =
			new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
				@Override
				protected YandexTaskInfoGroup doInBackground(Void... params) {
					// Each request gets a fresh group id. The token is stored with the group, so
					// restored tasks can still authenticate after a restart.
					YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(
							context, TaskInfoGroup.createGroupId(), token);
					
					newGroup.setAppName(msgObj.getAppName());
					newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
					newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
					newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
					
					if (DBG) {
						Log.d(TAG, "upload appName:" + msgObj.getAppName() +
								", appType:" + newGroup.getAppType() + ", isShowNotification:" +
								msgObj.isShowNotificationBar());
					}

					MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
					MsgObj.FileObj targetfile = msgObj.getFileObjPath();

					final String topDstDir = targetfile.getFileId();
					final String msgId = msgObj.getMsgId();
					// Flattens the selection into files and folders. totalSize from the same call
					// later becomes the group's total size.
					FileUtility.ExpandFilesInfo expandFilesInfo =
						FileUtility.expandFiles(copyFileObj);

					// Items whose parent equals this path are the user's own selections and upload
					// straight into the chosen remote folder. Nested items only get a destination
					// when their parent folder has been created (see updateDirectory).
					String topFileParentPath =
						expandFilesInfo.expandfiles.get(0).getParent();

					Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);

					for (File file : expandFilesInfo.expandfiles) {
						// Task type 1 is the type executeTask dispatches to executeUploadTask.
						YandexTaskInfo taskInfo =
							new YandexTaskInfo(1, newGroup);
						taskInfo.setFileName(file.getName());
						taskInfo.setSrcPath(file.getAbsolutePath());
						taskInfo.setDirectory(file.isDirectory());
						taskInfo.setParentPath(file.getParent());
						taskInfo.setMsgObj(msgObj);
						taskInfo.setCopyDir(targetfile);							
						taskInfo.setCopyfile(copyFileObj);
						taskInfo.setMsgId(msgId);
						taskInfo.setReplyto(replyto);
						if (DBG) {
							Log.d(TAG, "upload taskInfo.getPath():" + file.getPath() + " " +
									"getAbsolutePath:" + file.getAbsolutePath());
						}
						if (DBG) {
							Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath()	+
								" topFileParentPath:" + topFileParentPath);
						}

						// Example: selecting /sdcard/Pics/a.jpg and /sdcard/Pics/Trip gives
						// topFileParentPath /sdcard/Pics. a.jpg and Trip get topDstDir, while
						// /sdcard/Pics/Trip/b.jpg keeps a null destination for now.
						if (taskInfo.getParentPath().equals(topFileParentPath)) {
							taskInfo.setDstPath(topDstDir);
						}
						
						// Directories keep the default size, so only file bytes are recorded as
						// sizes.
						if (!file.isDirectory()) {
							taskInfo.setSize(file.length());
						}
						
						if (DBG) {
							Log.d(TAG, "upload file.getName():" + file.getName() +
								" isdir:" + file.isDirectory() +
								" taskInfo.getDstPath():" + taskInfo.getDstPath());
						}
						
						// Upload tasks record the app cache directory as their temporary path; the
						// upload itself reads straight from srcPath.
						taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
						newGroup.addTask(taskInfo);
					}
					
					if (newGroup.getCount() > 0) {
						// Only the first item's source path is tested for a removed card.
						if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
							Log.e(TAG, "upload, external sdcard is Removed!");
							return null;
						}
						
						newGroup.moveToFrist();
						newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);

						// Task rows are written before the group row, and both writes happen on
						// this executor thread.
						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);
					} else {
						newGroup = null;
					}

					return newGroup;
				}

				@Override
				protected void onPostExecute(final YandexTaskInfoGroup result) {
					// A null result covers both an empty selection and a removed card, and both
					// get the same error reply.
					if (result == null) {
						Log.e(TAG, "upload, result is null");
						
						sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
					} else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						
						sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
					} else {
						Log.d(TAG, "upload, result.size():" + result.getCount());

						boolean bShouldRun = false;
						if (mTaskInfoGroupsList.size() == 0) {
							// there was no task in the list, after add, we should run
							bShouldRun = true;
						}
						
						Log.d(TAG, "upload bShouldRun:" + bShouldRun);
						
						mTaskInfoGroupsList.add(result);
						// Only a group added to an empty queue is started here. Later groups wait
						// for removeGroupAndStartNewOne.
						if (bShouldRun) {
							mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
							
							Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
							
							if (!mCurTask.isPause())
								executeUploadTask(mCurTask);
							else {
								mCurTask.setStatus(3, true);
							}
						} else {
							Log.d(TAG, "upload add new task");
							
							// A group added behind others is only announced, with state 7 for its
							// first task. The running transfer is left alone unless it had failed
							// or is paused.
							sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(), 7);
							if (mCurTask != null && mCurTask.taskInfo.isError()) {
								executeTask(mCurTask);
							} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
								mCurTask.setStatus(3, true);
							}
						}
					}
				}
			};
			
		addTask.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * Uploads one task: a folder task creates the remote folder, and a file task streams srcPath
	 * to dstPath. Problems found before the network call end the whole group. Failures during the
	 * call are mapped to error codes, which decide whether the group is dropped.
	 */
	private void executeUploadTask(final YandexIOTask task) {
		final String desPath = task.taskInfo.getDstPath();
		Log.d(TAG, "executeUploadTask desPath:" + desPath +
			" getSrcPath:" + task.taskInfo.getSrcPath() +
			",fileName:" + task.taskInfo.getFileName());
		
		final File file = new File(task.taskInfo.getSrcPath());
		// A missing source, or one shorter than the progress already recorded, cannot be
		// continued. The task then fails with code 104 and its group is removed.
		if (file == null || !file.exists() || file.length()< task.taskInfo.progress) { // Error
		    Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
		    Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
		    Log.e(TAG, "  status = " + task.taskInfo.getStatus());
		    Log.e(TAG, "  desPath= " + desPath);
		    Log.e(TAG, "  file.exists() = " + file.exists());
			Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
			
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}

		// Status 2 is reported to the client without being stored on the task, and then the group
		// is dropped.
		if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
			Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		}

		// Marks the task as started before the background work is queued.
		task.setStatus(1, true);
		task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
			// Byte count at the last progress report, used to throttle the reports.
			private long lastProcess = 0;
			private volatile int errorCode;
			private volatile String errorString;
			
			// Remote path of the folder a folder task creates. onPostExecute reads it to give the
			// folder's children their destination.
			private volatile String folderId;

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean retvalue = false;
				TransportClient client = null;
				try {
					Log.d(TAG, "task.getGroup().getAccountName():" +
						task.getGroup().getAccountName() + ", " +
						"task.getGroupToken():" + task.getGroupToken());

					// The group's account name and stored token authenticate every request this
					// task makes.
					Credentials credentials = new Credentials(
							task.getGroup().getAccountName(), task.getGroupToken());

					client = TransportClient.getUploadInstance(mContext, credentials);
					
					if (task.taskInfo.isDirectory()) {
						// Example: dstPath / and name Trip give /Trip; dstPath /Trip and name Day1
						// give /Trip/Day1.
						if (task.taskInfo.getDstPath().equals(ROOT)) {
							folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
							Log.d(TAG, "is root folderId:" + folderId);
						} else {
							folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
							Log.d(TAG, "is other folderId:" + folderId);
						}

						client.makeFolder(folderId);
						retvalue = true;
					} else {
						try {
							// default trust managers
							SSLContext sc = SSLContext.getInstance("SSL");
							sc.init(null, null, new SecureRandom());
						} catch (Exception e) {
							throw new IOException(e);
						}
						
						// Blocks until the upload ends. hasCancelled returns true once the task is
						// paused or cancelled, which is how the client is told to stop.
						client.uploadFile(task.taskInfo.getSrcPath(), task.taskInfo.getDstPath(),
								new ProgressListener() {
									@Override
									public boolean hasCancelled() {
										boolean bcancel = false;
										if (task.isCancel() || task.isPause()) {
											Log.d(TAG, "executeUploadTask hasCancelled");
											bcancel = true;
										}
										return bcancel;
									}

									@Override
									public void updateProgress(final long curProcess, final long total) {
										if (DBG) {
											Log.d(TAG, "executeUploadTask curProcess:" + curProcess +
												", total:" + total);
										}
										// Progress is stored on every callback, so a pause can
										// persist the latest byte count. Clients are only told
										// when the gain is large enough.
										task.taskInfo.progress = curProcess;

										// Reports once the gain since the last report exceeds 1%
										// of the total or 512 KiB, whichever is smaller. Example:
										// for 10 MiB, 1% is 104,858 bytes, so a report comes about
										// every 100 KiB. For 100 MiB, 1% is 1,048,576, so the
										// 524,288-byte rule fires first.
										if (curProcess - lastProcess > (total * 0.01) || (curProcess
												- lastProcess > 512 * 1024)) {
											sendOnTaskProcess(task.taskInfo, total,	curProcess);
											lastProcess = curProcess;
										}
									}
								});
						retvalue = true;
					}
				} catch (CancelledUploadingException e) {
					Log.d(TAG, "CancelledUploadingException:" + e.toString());
					retvalue = false;
					errorCode = transformErrorCode(e);
				} catch (IOException e) {
					Log.d(TAG, "IOException:" + e.toString());
					retvalue = false;
					errorCode = 206;
				} catch (WebdavException e) {
					Log.d(TAG, "WebdavException:" + e.toString());
					// A folder that already exists counts as success, so running a group again
					// does not fail on folders it made before.
					if (e instanceof DuplicateFolderException) {
						retvalue = true;
					} else {
						retvalue = false;
						errorCode = transformErrorCode(e);
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception:" + e.toString());
					retvalue = false;
					errorCode = 999;
				} finally {
					// Releases the client on success and on failure alike.
					TransportClient.shutdown(client);
				}

				return retvalue;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
					Log.d(TAG, "  result:" + result);
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d(TAG, "  errorCode   = " + errorCode);
					Log.d(TAG, "  errorString = " + errorString);
					Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");
				}
				// Clears the handle, so a later cancel or pause does not try to stop an operation
				// that has finished.
				task.uploadOperation = null;
				
				// A pause or cancel during the upload has already set the status, and nothing here
				// overrides it.
				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (result) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					// Must run before startNewTask, so the children of this folder have a
					// destination when they start.
					if (task.taskInfo.isDirectory)
						updateDirectory(task,folderId);
					startNewTask(task);
				} else {
					// Codes classified as 0 or 2 drop the whole group and move on. Any other code
					// leaves the failed task as mCurTask, where a later request, initDb or a
					// network reconnect can run it again.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else if(isRemovedByErrorCode(errorCode) == 2) {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else {
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
					}
				}
			}
		};
		
		task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Advances within the task's group. When the group has no tasks left, the group is removed and
	 * the next group is started.
	 */
	private void startNewTask(YandexIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new YandexIOTask(task.context, (YandexTaskInfo) nextTaskInfo);

			executeTask(mCurTask);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Removes a group from the queue and deletes its rows on the database thread, without touching
	 * mCurTask. Callers that remove the running group start a replacement themselves.
	 */
	private void removeGroup(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "----- [removeGroup] start ------");
			Log.d(TAG, "  group.getId() = " + group.getUuid());
		}
		mTaskInfoGroupsList.remove(group);
		
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		
		if (DBG) {
			Log.d(TAG, "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
			Log.d(TAG, "----- [removeGroup] end ------");
		}
	}
	
	/**
	 * Removes a group and starts the head of the queue. Example: in queue [A,B] with A running,
	 * removing A makes B's current task mCurTask, and it runs unless it is paused. With an empty
	 * queue mCurTask becomes null.
	 */
	private void removeGroupAndStartNewOne(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
			Log.d(TAG, "  group.getId() = " + group.getUuid());
		}
		mTaskInfoGroupsList.remove(group);
		
		mAddTaskExecutor.execute(new Runnable() {
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		
		if (DBG) {
			Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());
		}
		// Stops the old task only when it belongs to this group and that group's current task
		// ended in error.
		if (mCurTask != null && 
			mCurTask.getGroup().getUuid().equals(group.getUuid()) && 
			group.currentTask().isError()) {
			if (DBG) {
				Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
			}
			mCurTask.cancel();
		}

		if (DBG) {
			Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
		}
		if (mTaskInfoGroupsList.size() > 0) {
			YandexTaskInfoGroup newGroup = 
					mTaskInfoGroupsList.get(0);
			mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());

			if (DBG) {
				Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
			}
			if (DBG) {
				Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
			}
			// A paused head group still becomes mCurTask but is not started; resume starts it.
			if (!mCurTask.isPause())
				executeTask(mCurTask);
		} else {
			mCurTask = null;
		}
		
		if (DBG) {
			Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
		}
	}
	
	/**
	 * After a folder upload, every later task whose local parent is this folder gets the new
	 * remote folder path as its destination, both in memory and in the database. Only tasks after
	 * the current progress index are scanned, since upload children are expected after their
	 * folder.
	 */
	private void updateDirectory( YandexIOTask task, final String fileId) {
		
		if (DBG) {
			Log.d(TAG, "updateDirectory fileId:" + fileId +
					" task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
		}
		
		for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
			final YandexTaskInfo item = (YandexTaskInfo) task.getGroup().getChildAt(i);
			if (DBG) {
				Log.d(TAG, "item.taskInfo.getParentPath():" + item.getParentPath() +
					" getFileName:" + item.getFileName());
			}

			// Compares local paths: a child's parentPath is File.getParent of its source, which
			// equals the folder's srcPath.
			if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
				if (DBG) {
					Log.d(TAG, "updateDirectory  task.taskInfo.getFileName():" +
						task.taskInfo.getFileName());
				}
				item.setDstPath(fileId);
				item.setFileId(fileId);

				// Persisted on the database thread, so a restart keeps the new destination.
				mAddTaskExecutor.execute(new Runnable() {
					public void run() {
						updateTaskDstPath(item, fileId);
					}
				});
			}
		}
	}
	
    /**
     * Updates one row by task_id. If no row changes, this is only logged.
     */
    private void updateTaskDstPath(final YandexTaskInfo item, String dstPath) {
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = { item.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("file_dst_path", dstPath);

			int d = mDBProvider.update("yandex_resume_table",
					values, selection, selectionArgs);

			if (d == 0) {
				Log.e(TAG, "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
			}
		}
	}
    
	/**
	 * Dispatches by task type: 1 runs an upload and 0 a download with no message object. Any other
	 * type does nothing.
	 */
	private void executeTask(YandexIOTask task) {
		if (DBG) {
			Log.d(TAG, "----- [executeTask] start ------");
			Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.d(TAG, "  status = " + task.taskInfo.getStatus());
			Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
			Log.d(TAG, "----- [executeTask] end ------");
		}
		
		if (task.taskInfo.getTaskType() == 1) {
			executeUploadTask(task);
		} else if (task.taskInfo.getTaskType() == 0) {
			executeDownLoadTask(task, null);
		}
	}
	
	/**
	 * Builds download tasks for the remote selection. Each selected id is looked up first, and one
	 * failed lookup returns null for the whole request. The items found are then walked depth
	 * first.
	 */
	public ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, MsgObj.FileObj[] copyFileObj, String parentPath, YandexTaskInfoGroup group)
			throws Exception {
		if (DBG) {
			Log.d(TAG, "expandFiles");
		}

		ArrayList<YandexTaskInfo> taskInfos = new ArrayList<YandexTaskInfo>();
		ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();

		for (MsgObj.FileObj fileObj : copyFileObj) {
			MsgObj.FileObj rootList = getFileInfo(fileObj.getFileId(), credentials);
			
			if (rootList == null)
				return null;

			files.add(rootList);
		}
	    taskInfos = expandFiles(credentials, files, taskInfos, parentPath, group);

		return taskInfos;
	}

	/**
	 * Each item's task is added before recursing into it, so a folder's task always comes before
	 * the tasks of its contents.
	 */
	private ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, ArrayList<MsgObj.FileObj> files, 
			ArrayList<YandexTaskInfo> taskInfos, String parentPath, YandexTaskInfoGroup group) throws Exception {
		if (DBG) {
			Log.d(TAG, "ArrayList<YandexTaskInfo> expandFiles");
		}

		if (files != null && files.size() > 0) {
			if (DBG) {
				Log.d(TAG, "files.size():" + files.size());
			}
			for (MsgObj.FileObj file : files) {
				// create File destpath
				String destPath = parentPath + "/" + (file.getFileName());
				if (DBG) {
					Log.d(TAG, "fileInfo.getLastModified()=" + file.getLastModified());
					Log.d(TAG, "fileInfo.getFileName()=" + file.getFileName());
					Log.d(TAG, "fileInfo.getFileId()=" + file.getFileId());
					Log.d(TAG, "destPath=" + destPath);
					Log.d(TAG, "fileInfo.getIsDirectory()" + file.getIsDirectory());
					Log.d(TAG, "fileInfo.getFileSize()=" + file.getFileSize());
				}

				YandexTaskInfo newTaskInfo = new YandexTaskInfo(0, group);
				newTaskInfo.setLastModifidTime(""+file.getLastModified());
				newTaskInfo.setFileName(file.getFileName());
				newTaskInfo.setFileId(file.getFileId());
				newTaskInfo.setDstPath(destPath);
				newTaskInfo.setDirectory(file.getIsDirectory());
				// For downloads the source is the remote full path, which is also stored as the
				// file id.
				newTaskInfo.setSrcPath(file.getFileId());
				newTaskInfo.setSize((long) file.getFileSize());
				taskInfos.add(newTaskInfo);

				// childList logs listing errors and returns what it has, so a folder that cannot
				// be listed adds only its own task.
				if (file.getIsDirectory()) {
					expandFiles(credentials, childList(file.getFileId(), credentials), taskInfos, destPath, group);
				}
			}
		} else {
			Log.e(TAG, "files == null || && files.size() = 0");
		}

		return taskInfos;
	}
	
	/**
	 * Fetches metadata for one remote path and converts it to a FileObj. Any client error is
	 * logged and yields null.
	 */
	private MsgObj.FileObj getFileInfo(String path, Credentials credentials) {
		if (DBG) {
			Log.d(TAG, "getFileInfo");
		}
		final List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
		MsgObj.FileObj returnFileObj = null;
        TransportClient client = null;
        try {
        	client = TransportClient.getInstance(mContext, credentials);
            client.getFileInfo(path, new ListParsingHandler() {
            	private ListItem listitme;
            	
            	@Override
            	public boolean handleItem(ListItem item) {
            		// Only the last item handled is kept, and onPageFinished builds the result
            		// from it.
            		this.listitme = item;
            		return true;
            	}

            	@Override
            	public void onPageFinished(int itemsOnPage) {
                    if (DBG) {
                        Log.d(TAG, "item: " + this.listitme.toString());
                    }
                    String nameString = this.listitme.getDisplayName();
                    String fullPathString = this.listitme.getFullPath();
                    boolean isDirectory = this.listitme.isCollection();
                    String mimeType = this.listitme.getContentType();

                    String str;
                    if (fullPathString != null) {
                        String[] split = fullPathString.split("/", -1);
                        if ((split == null) || (split.length == 0))
                            str = null;
                    	else {
                    		str = split[(-1 + split.length)];
                    		int j = fullPathString.lastIndexOf(str);
                    		str = fullPathString.substring(0, j);
                    	}
                	} else {
                		str = null;
                	}
                    // Creation time is scaled by 1000, while the modification time and size are
                    // used as the client returns them.
                    long createTime = this.listitme.getEtime()*1000L;
                    long modifyTime = this.listitme.getLastUpdated();
                    long size = this.listitme.getContentLength();
                    
                    MsgObj.FileObj newFileObj = 
                		new MsgObj.FileObj(nameString, str, isDirectory, size, modifyTime, isDirectory ? "DWR" : "-WR" , false);
                    newFileObj.setFileId(fullPathString);
                    newFileObj.setCreateTime(createTime);
                    newFileObj.setMimeType(mimeType);
                    fileObjList.add(newFileObj);
            	}                    	
            });
        } catch (WebdavException e) {
			Log.e(TAG, "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
			Log.e(TAG, "IOException e.toString():" + e.toString());
        } catch (Exception e) {
			Log.e(TAG, "Exception e.toString():" + e.toString());
        } finally {
        	TransportClient.shutdown(client);
        }

        // fileObjList is only filled when a page finishes, so an error before that returns null.
        if (fileObjList != null && fileObjList.size() > 0) {
        	if (DBG) {
        		Log.d(TAG, "fileObjList.size():" + fileObjList.size());
        	}
        	returnFileObj = fileObjList.get(0);
        }
        
        return returnFileObj;
	}
    
	/**
	 * Lists the direct children of a remote folder page by page and converts each one to a
	 * FileObj. Errors are logged, and whatever was converted so far is returned.
	 */
	private ArrayList<MsgObj.FileObj> childList(String dir, Credentials credentials) {
		if (DBG) {
			Log.d(TAG, "GetFolderList");
		}

		final List<ListItem> fileItemList = new ArrayList<ListItem>();
		final ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        TransportClient client = null;
        try {
        	client = TransportClient.getInstance(mContext, credentials);
            client.getList(dir, ITEMS_PER_REQUEST, new ListParsingHandler() {
            	
            	// The first item delivered on every page is dropped and never added to
            	// fileItemList.
            	boolean ignoreFirstItem = true;
            	int offset = 0;
            	
               @Override
				public boolean handleItem(ListItem item) {
                    if (this.ignoreFirstItem) {
                        this.ignoreFirstItem = false;
                        return false;
                    }
                    fileItemList.add(item);
                    return true;
                }

                @Override
				public void onPageFinished(int itemsOnPage) {
					// Set again, so the next page also drops its first item.
					this.ignoreFirstItem = true;

					 // Converts this page's items from fileItemList starting at offset, treating
					 // itemsOnPage as the number of items kept for this page.
					 for (int i = 0; i < itemsOnPage; i++) {
	                     ListItem item = fileItemList.get(this.offset + i);
	                     String nameString = item.getDisplayName();
	                     String fullPathString = item.getFullPath();
	                     boolean isDirectory = item.isCollection();
	                     String mimeType = item.getContentType();

	                     String str;
	                     if (fullPathString != null) {
	                         String[] split = fullPathString.split("/", -1);
	                         if ((split == null) || (split.length == 0))
	                             str = null;
	                     	 else {
	                     		str = split[(-1 + split.length)];
	                     		int j = fullPathString.lastIndexOf(str);
	                     		str = fullPathString.substring(0, j);
	                     	}
	                 	} else {
	                 		str = null;
	                 	}
	                     long createTime = item.getEtime()*1000L;
	                     long modifyTime = item.getLastUpdated();
	                     long size = item.getContentLength();
	                     
	                     MsgObj.FileObj newFileObj = 
	                 		new MsgObj.FileObj(nameString, str, isDirectory, size, modifyTime, isDirectory ? "DWR" : "-WR" , false);
	                     newFileObj.setFileId(fullPathString);
	                     newFileObj.setCreateTime(createTime);
	                     newFileObj.setMimeType(mimeType);
	                     fileObjs.add(newFileObj);
					 }

                     // offset only moves on after a full page. Example: with 450 children the
                     // pages hold 200, 200 and 50, read from offsets 0, 200 and 400.
                     if (itemsOnPage == ITEMS_PER_REQUEST)
                         this.offset = (ITEMS_PER_REQUEST + this.offset);
                 }
             });
             
        } catch (WebdavException e) {
			Log.e(TAG, "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
			Log.e(TAG, "IOException e.toString():" + e.toString());
        } catch (Exception e) {
			Log.e(TAG, "Exception e.toString():" + e.toString());
        }finally {
        	TransportClient.shutdown(client);
        }

        
        return fileObjs;
	}
	
	/**
	 * Probes the target by creating a probe folder inside it and checking canWrite; the probe is
	 * deleted again afterwards. A probe that already exists is only checked, and any exception
	 * counts as not writable.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean isWritable = false;

		try {
			if (DBG) {
				Log.d(TAG, "download fullPath:" + fullPath);
			}
			String path = fullPath + File.separator + "probe";
			if (DBG) {
				Log.d(TAG, "download path:" + path);
			}
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				if (file.canWrite()) {
					if (DBG) {
						Log.d(TAG, "download file.canWrite()");
					}
					file.delete();
				} else {
					Log.e(TAG, "download file.canWrite():" + file.canWrite());
					return isWritable;
				}
			} else {
				if (!file.canWrite()) {
					Log.e(TAG, "111 download file.canWrite():" + file.canWrite());
					return isWritable;
				}
			}
			isWritable = true;
		} catch (Exception e) {
			Log.e(TAG, "download exception");
		}

		return isWritable;
	}
	
	/**
	 * Resolves .. and symbolic links in both paths, then checks the prefix. Example: folder
	 * /sdcard/Download and path /sdcard/Download/../x give /sdcard/x, so the result is false. The
	 * added separator keeps /sdcard/Download2/a from matching /sdcard/Download.
	 */
	private boolean isPathInFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}
	
	/**
	 * Every code not listed, such as 206 or 999, gives 1. The callers drop the group for both 0
	 * and 2 and differ only in handling the temp file.
	 */
	private int isRemovedByErrorCode(int errorCode) {
		Log.d(TAG, "isRemovedByErrorCode errorCode:" + errorCode);

		// 0:remove, 1:not remove, 2:login invalid
		int retCode = 1;
		switch (errorCode) {
		case 2:
			retCode = 2;
			break;
		case 5:
			retCode = 0;
			break;
		case 201:
			retCode = 0;
			break;
		case 209:
			retCode = 0;
			break;
		}

		return retCode;
	}
	
	/**
	 * Reads the token from an account object that is a JSON string. Example: {"token":"t1"} yields
	 * t1. A non-string object, invalid JSON or a missing key yields null.
	 */
	private String createYandexTokens(Object account) {
		if (account == null) {
			return null;
		}
		
		String token = null;
		
		if (account instanceof String) {
			JSONObject  jsonAcc = null;
			try {
				jsonAcc = new JSONObject((String)account);
				if (jsonAcc.has("token"))
					token = (String) jsonAcc.get("token");
				
			} catch (JSONException e) {
				Log.d(TAG, e.toString());
				e.printStackTrace();
			}
		}
		
		return token;
	}
	
	/**
	 * Counterpart of upload for remote-to-local transfers. It validates the request, expands the
	 * remote selection on mAddTaskExecutor, rejects names that would land outside the target
	 * folder, and persists and queues the group. Cancellation by message id is checked at several
	 * points before the group starts.
	 */
	@Override
	void download(final Context context, final Message msg) {
		Log.d(TAG, "download");
		mContext = context;
		
		// get msgObj
		Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}
		
		// yandex need tokens
		final String token = createYandexTokens(msgObj.getStorageObj().getAccount());
		
		if (token == null) {
			Log.e(TAG, "token == null");
			
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}
		
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			
			return;
		}
		
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null ||
				msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || " +
					"msgObj.getStorageObj().getStorageName().length() == 0");
			
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			
			return;
		}

		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask =
			new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
				// Written on the background thread and read in onPostExecute. When no step sets
				// them, the error reply carries 0 and null.
				private volatile int errorCode;
				private volatile String errorString;
				private volatile String msgId;

				@Override
				protected YandexTaskInfoGroup doInBackground(Void... params) {
					msgId = msgObj.getMsgId();
					// A request cancelled before it started is dropped without any remote call.
					if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
						Log.e(TAG, "cancel task!!");
						return null;
					}
					
					if (DBG) {
						Log.d(TAG, "download(), start at = " + System.currentTimeMillis());
					}
					YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(
							context, TaskInfoGroup.createGroupId(), token);
					
					newGroup.setAppName(msgObj.getAppName());
					newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
					newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
					newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
					
					if (DBG) {
						Log.d(TAG, "download appName:" + msgObj.getAppName() +
							", appType:" + newGroup.getAppType() + ", isShowNotification:" +
							msgObj.isShowNotificationBar());
					}
					

					final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
					final MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

					final String targetFolder = copyDir.getFullPath();
					long totalFileSize = 0;

					// The local folder is probed before any network call. An unwritable target
					// ends the request with the default error values.
					if (!isFolderWritable(copyDir.getFullPath())) {
						Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
						return null;
					}
					
					try {
						Credentials credentials = new Credentials(
								msgObj.getStorageObj().getStorageName(), token);
						
						// Passing "" makes every destination start with /, ready to be appended to
						// the target folder.
						ArrayList<YandexTaskInfo> taskInfoList =
							expandFiles(credentials, copyFileObj, "", newGroup);

						// A null list means a selected item could not be looked up. No task is
						// added, and the empty group leads to the error reply.
						if (taskInfoList != null) {
							for (YandexTaskInfo taskInfo : taskInfoList) {
								String dstPath = taskInfo.getDstPath();
								// Both the final file and its .tmp sibling must resolve inside the
								// target folder, so a remote name such as ../x is refused. One bad
								// name rejects the whole request.
								if (!isPathInFolder(targetFolder, targetFolder + dstPath) ||
										!isPathInFolder(copyDir.getFullPath(),
												copyDir.getFullPath() + dstPath + ".tmp")) {
									Log.e(TAG, "download, invalid file name: " + taskInfo.getFileName());
									errorCode = 999;
									errorString = "Invalid file name";
									return null;
								}
								taskInfo.setDstPath(targetFolder + dstPath);
								taskInfo.setTmpPath(copyDir.getFullPath() + dstPath +
										".tmp");
								taskInfo.setReplyto(replyto);
								taskInfo.setCopyDir(copyDir);
								taskInfo.setCopyfile(copyFileObj);
								taskInfo.setMsgId(msgId);
								taskInfo.setMsgObj(msgObj);
								newGroup.addTask(taskInfo);
								// Folder tasks add whatever size the listing reported for them.
								totalFileSize += taskInfo.getSize();
							}
						}
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						errorCode = 206;
						errorString = e.getMessage();
						return null;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						return null;
					}
					
					Log.d(TAG, "download(), " +
							"newGroup.getCount() = " + newGroup.getCount());
					// Checked again because expansion can take long and a cancel may arrive in the
					// meantime.
					if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
						Log.e(TAG, "11 cancel task!!");
						return null;
					}
					
					if (newGroup.getCount() > 0) {
						// Only the first task's local destination is tested for a removed card.
						if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
							Log.e(TAG, "download, external sdcard is Removed!");
							return null;
						}
						
						newGroup.moveToFrist();
						newGroup.setTotalFileSize(totalFileSize);
						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);
					} else {
						newGroup = null;
					}
					
					return newGroup;
				}

				@Override
				protected void onPostExecute(final YandexTaskInfoGroup result) {
					if (result == null) {
						Log.e(TAG, "download, result is null");
						// The id is removed so the list does not keep ids that have already been
						// handled.
						if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
							if (DBG) {
								Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
							}
							canceList.remove(msgId);
						}
						
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
					} else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
					} else if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
						if (DBG) {
							Log.d(TAG, "onPostExecute cancel task!!");
						}
						canceList.remove(msgId);
						
						mAddTaskExecutor.execute(new Runnable() {
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						
						sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
					} else {
						boolean bShouldRun = false;
						if (mTaskInfoGroupsList.size() == 0) {
							// there was no task in the list, after add, we should run
							bShouldRun = true;
						}
						
						Log.d(TAG, "download bShouldRun:" + bShouldRun);
						
						mTaskInfoGroupsList.add(result);
						if (bShouldRun) {
							mCurTask = new YandexIOTask(
									context, (YandexTaskInfo) result.currentTask());
							Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
							
							if (!mCurTask.isPause()) {
								// Passes msgObj here, while restarts through executeTask pass
								// null.
								executeDownLoadTask(mCurTask, msgObj);
							} else {
								mCurTask.setStatus(3, true);
							}
						} else {
							Log.d(TAG, "download add new task");
							
							sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(), 7);
							if (mCurTask != null && mCurTask.taskInfo.isError()) {
								executeTask(mCurTask);
							} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
								mCurTask.setStatus(3, true);
							}
						}
					}
				}
			};
			
		addTask.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * An empty name counts as removed. Otherwise the result depends only on whether any account of
	 * the queried type exists on the device.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {
		if (accountName == null || accountName.length() == 0) {
			return true;
		}

		boolean bRemoved = false;

		Account[] yandexAccountList = AccountManager.get(context)
				.getAccountsByType("com.teltario.account.ydcloud");

		if (yandexAccountList.length == 0) {
			bRemoved = true;
			if (DBG) {
				Log.d(TAG, "isLoginAccountRemoved " +
					"yandexAccountList.length == 0 remove Yandex data!");
			}
		} else {
			if (DBG) {
				Log.d(TAG, "isLoginAccountRemoved YandexAccountList");
			}
		}

		return bRemoved;
	}
	
	/**
	 * Starts one download task; folder tasks are completed locally by creating the folder. File
	 * tasks first look for a cached copy of the same remote file and last-modified time: small
	 * hits are copied, large hits are verified by digest, and misses are fetched from the network.
	 */
	private void executeDownLoadTask(final YandexIOTask task, final MsgObj msgObj) {
		String path = task.taskInfo.getDstPath();
		if (DBG) {
			Log.d(TAG, "executeDownLoadTask DstPath : " + path);
		}
		if (DBG) {
			Log.d(TAG, "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
		}
		
		// A task without a local destination fails with code 104, and its group is dropped.
		if (path != null && path.length() != 0) {
			if (isExternalSdcardRemoved(task.context, path)) {
				Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			
			File file = new File(path);
			String parentPath = file.getParent();
			File parentFile = new File(parentPath);
			// Parents are created first, so a task can write even if no earlier task created its
			// folder.
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			if (task.taskInfo.isDirectory()) {
				if (DBG) {
					Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  file.exists() = " + file.exists());
			    	Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
				}

				if (!file.exists()) {
					file.mkdir();
				}

				// Status 5 is the success status, and startNewTask then moves on without any
				// network call.
				task.setStatus(5, true);
				startNewTask(task);
				return;
			}

			if (DBG) {
				Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
		    	Log.d(TAG, "  srcPath = " + task.taskInfo.getSrcPath());
				Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
				Log.d(TAG, "  status = " + task.taskInfo.getStatus());
		    	Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
			}

			task.setStatus(1, true);

			// check cache firstly
			if (!task.isCancel() && !task.isPause()) {
				// The cache is looked up by remote path, remote last-modified time and storage
				// type.
				CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
						task.taskInfo.getSrcPath(), task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType());

				if (cacheData == null) {
					Log.d(TAG, "cacheData == null, begin to download");
					executeDownloadFile(task, msgObj);
				} else {
					if (DBG) {
						Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
				    	Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
				    	Log.d(TAG, "  status = " + task.taskInfo.getStatus());
				    	Log.d(TAG, "  cachePath = " + cacheData.cachePath);
						Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
						Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
					}
					// Above 20 MiB (20,971,520 bytes) the cached file is hashed before it is
					// reused. At or below that size only its existence is checked.
					if (task.taskInfo.size > 20 * 1024 * 1024) {
						executeDownLoad(task, msgObj, cacheData);
					} else {
						if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 &&
								new File(cacheData.cachePath).exists()) {
							// Marks the task as served from cache; pause clears this flag on the
							// replacement copy.
							task.taskInfo.cached = true;
							executeCopyTask(task, cacheData.cachePath);
						} else { // cached file missing
							executeDownloadFile(task, msgObj);
						}
					}
				}
			}
		} else { // Error
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Checks a large cached file on the IO thread. It computes the file's SHA-512 digest in 256
	 * KiB reads and compares the hex string with the digest stored in the cache entry. A match
	 * copies from the cache; a mismatch, a missing file or a read error downloads instead.
	 */
	private void executeDownLoad(final YandexIOTask task, final MsgObj msgObj, final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String md5 = null;

				if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 &&
						new File(cacheData.cachePath).exists()) {
					Log.d(TAG, "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

					MessageDigest md;
					DigestInputStream dis = null;
					try {
						md = MessageDigest.getInstance("SHA-512");
						dis = new DigestInputStream(new FileInputStream(new File(
								cacheData.cachePath)), md);

						byte[] buff = new byte[256 * 1024];
						while (dis.read(buff) > 0) {
							// Stops reading once cancelled. A cancelled AsyncTask gets onCancelled
							// instead of onPostExecute, so the partial digest is never used.
							if (isCancelled())
								break;
						}

						byte[] checksum = dis.getMessageDigest().digest();
						md5 = byteArrayToHex(checksum);
						if (DBG) {
							Log.d(TAG, "md5:" + md5);
						}
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, e.toString());
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					} finally {
						try {
							dis.close();
						} catch (Exception e) {
						}
					}
					// A missing or empty stored digest never matches, so such entries are always
					// downloaded again.
					if (cacheData.md5 != null && cacheData.md5.length() > 0
							&& cacheData.md5.equals(md5)) {
						return true;
					}
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (DBG) {
					Log.d(TAG, "executeDownLoad result:" + result);
				}
				task.executeDownloadOperation = null;
				// Does nothing if the task was paused or cancelled while hashing.
				if (!task.isCancel() && !task.isPause()) {
					if (result) {
						executeCopyTask(task, cacheData.cachePath);
					} else {
						executeDownloadFile(task, msgObj);
					}
				}
			}
		};

		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Downloads one remote file into a temporary file on the IO thread, then hands it to
	 * executeMoveTask. On failure, codes classified as 0 or 2 end the group. Other codes are
	 * retried through resume while the network is up, up to 100 times.
	 */
	private void executeDownloadFile(final YandexIOTask task,  final MsgObj msgObj) {

		File tmpfile = new File(task.taskInfo.getTmpPath());
		// A fresh task (progress 0) never reuses an existing temp file, and the name is bumped
		// until it is free. A task with progress keeps its recorded temp path.
		while (task.taskInfo.getProgress() == 0 && tmpfile.exists()) {
			tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile
					.getAbsolutePath()));
		}
		final File constTmpFile = tmpfile;
		task.taskInfo.setTmpPath(tmpfile.getAbsolutePath());

		if (DBG) {
			Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d(TAG, "  size = " + task.taskInfo.getSize());
			Log.d(TAG, "  status = " + task.taskInfo.getStatus());
			Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d(TAG, "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
	    	Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}

		Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
		task.downloadOperation = 
			new AsyncTask<Void, Long, Boolean>() {
			private long curProcess = 0;
			private long lastProcess = 0;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean retvalue = false;
				TransportClient client = null;
				try {
					Credentials credentials = new Credentials(
							task.getGroup().getAccountName(), task.getGroupToken());
					client = TransportClient.getInstance(mContext, credentials);
					client.downloadFile(task.taskInfo.getSrcPath(), constTmpFile,
							new ProgressListener() {
								@Override
								public boolean hasCancelled() {
									boolean bcancel = false;
									if (task.isCancel() || task.isPause()) {
										Log.d(TAG, "executeDownloadFile hasCancelled");
										bcancel = true;
									}
									return bcancel;
								}

								@Override
								public void updateProgress(final long curProcess, final long total) {
									if (DBG) {
										Log.d(TAG, "executeDownloadFile curProcess:" +
											curProcess + ", total:" + total);
									}
									// Stored on every callback, so a pause persists the latest
									// byte count through updateTaskStatus.
									task.taskInfo.progress = curProcess;

									// Same throttle as the upload listener: a report after a gain
									// of 1% of the total or 512 KiB, whichever is smaller.
									if (curProcess - lastProcess > (total * 0.01)
											|| (curProcess - lastProcess > 512 * 1024)) {
										sendOnTaskProcess(task.taskInfo, total, curProcess);
										lastProcess = curProcess;
									}
								}
							});
					
					retvalue = true;
 				} catch (IOException e) {
					Log.e(TAG, "IOException e.toString():" + e.toString());
					retvalue = false;
					errorCode = 206;
				} catch (WebdavException e) {
					Log.e(TAG, "WebdavException e.toString():" + e.toString());
					retvalue = false;
					errorCode = transformErrorCode(e);
				} catch (Exception e) {
					Log.e(TAG, "Exception e.toString():" + e.toString());
					retvalue = false;
					errorCode = 999;
				} finally {
					// Closes the client whether or not the transfer finished.
					if (client != null)
						client.shutdown();
				}

				return retvalue;
			}

			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}
				curProcess = values[0];

				if (DBG) {
					Log.d(TAG, "executeDownloadFile curProcess:" + curProcess +
						" values[1]:" + values[1]);
				}
				task.taskInfo.progress = curProcess;
				mCurTask.taskInfo.progress = curProcess;

				if (curProcess - lastProcess > (values[1] * 0.01)
						|| (curProcess - lastProcess > 512 * 1024)) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onCancelled() {
				Log.d(TAG, "downloadOperation onCancelled");
			    
			    task.taskInfo.setTryCounter(0);
				super.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG, "downloadOperation onPostExecute result:" +
					result);
				if (DBG) {
					Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
					Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted end ------");
				}
				task.downloadOperation = null;
				// Pause or cancel has already set the status, so nothing more happens.
				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (result) {
					// A success clears the retry count.
					task.taskInfo.setTryCounter(0);
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

					File file = new File(task.taskInfo.getDstPath());
					String parentPath = file.getParent();
					File parentFile = new File(parentPath);
					// The destination folder may have been removed during the download, so it is
					// created again before the move.
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					executeMoveTask(task, constTmpFile, file);
				} else {					
					// For code 0 the partial temp file is deleted before the group is dropped.
					if (isRemovedByErrorCode(errorCode) == 0) {
						task.taskInfo.setTryCounter(0);
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						
						File file = new File(task.taskInfo.getTmpPath());
						boolean isSuccess = file.delete();
						if (DBG) {
							Log.d(TAG, "isSuccess:" + isSuccess);
						}
						
						removeGroupAndStartNewOne(task.getGroup());
					} else if(isRemovedByErrorCode(errorCode) == 2) {
						task.taskInfo.setTryCounter(0);
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);
						removeGroupAndStartNewOne(task.getGroup());
					} else {
						// Retry path. Example: after the third failure tryCounter is 3; with a
						// network the status becomes 6 without a callback, and resume with
						// mCurTask's id restarts it through executeTask. The 101st failure, or any
						// failure while offline, reports status 6 to clients instead.
						task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
						if (DBG) {
							Log.d(TAG, "downloadOperation tryCounter:" +
								task.taskInfo.tryCounter + 
								" mCurTask.taskInfo.taskId:" +
								mCurTask.taskInfo.taskId);
						}
						
						if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
						} else {
							task.setStatus(6, false);
							resume(mCurTask.taskInfo.taskId);
						}
					}
				}
			}
		};

		task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * Moves the finished temp file to its final path without overwriting. An existing name is
	 * bumped until it is free, the matching entry of the request's file list gets the new name,
	 * and a failed rename falls back to copyFile. Success records the file in the download cache
	 * and starts the next task.
	 */
	private void executeMoveTask(final YandexIOTask task, final File oriFile, final File dstFile) {
		AsyncTask<File, Void, Boolean> moveOperation = new AsyncTask<File, Void, Boolean>() {
			private File destFile;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected Boolean doInBackground(File... params) {
				boolean retvalue = false;
				
				destFile = params[0];
				if (destFile.exists()) {
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while (destFile.exists()) {
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}
					
					Log.d(TAG, "executeMoveTask destFile.getName():" +
							destFile.getName());
					
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					
					if (copyFileObj != null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							// Entries are matched by file id, so the client's file list shows the
							// name actually used.
							if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) {
									Log.d(TAG, "executeMoveTask equals");
								}
								fileObj.setFileName(destFile.getName());
							}
						}
						
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}
				
				// Set before the move, so later steps and the cache entry use the final path.
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				
				// renameTo can fail, for example across file systems, which is why copyFile is
				// tried next.
				boolean renameSuccess = oriFile.renameTo(destFile);
				if (DBG) {
					Log.d(TAG, "executeMoveTask renameSuccess:" + 
						renameSuccess);
				}
				if (!renameSuccess) {
					boolean copySuccess = copyFile(oriFile, destFile);
					if (copySuccess) {
						retvalue = true;
					} else {
						retvalue = false;
						errorCode = 206;
						errorString = "copy error!";
					}
				} else {
					retvalue = true;
				}
					
				return retvalue;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
					if (destFile != null) {
						Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
					}
					Log.d(TAG, "  errorCode   = " + errorCode);
					Log.d(TAG, "  errorString = " + errorString);
					Log.d(TAG, "  task.isCancel():" +
						task.isCancel() + " task.isPause():" +
						task.isPause());
				    Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
				}

				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (DBG) {
					Log.d(TAG, "executeMoveTask result:" + result);
				}
				if (result) {
				    // Cached under the final local path, keyed by the remote path, size and
				    // last-modified time. The file name passed is still the one from before the
				    // change below.
				    DownloadAndUploadCache.getCacheInstance()
                            .saveFileToCache(task.taskInfo.getDstPath(),
                                             task.taskInfo.getTaskId(),
                                             task.taskInfo.getSrcPath(),
                                             task.taskInfo.getSize(),
                                             task.taskInfo.getLastModifidTime(),
                                             task.taskInfo.getStorageType(),
                                             task.taskInfo.getFileName());

				    // Only now does the task take the possibly bumped name.
				    task.taskInfo.setFileName(destFile.getName());
					task.setStatus(5, true);
					
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					
					task.setStatus(6, true);
				}
			}
		};
		
		moveOperation.executeOnExecutor(mIOTaskExecutor, dstFile);
	}
	
	/**
	 * Copies a cached file to the task's destination on the IO thread. It checks free space, picks
	 * a name that does not overwrite, and reports byte progress. Success finishes the task and
	 * starts the next one.
	 */
	private void executeCopyTask(final YandexIOTask task, final String cachePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private long curProcess = 0;
			private long lastProcess = 0;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				File srcFile = new File(cachePath);
				File dstFile = new File(task.taskInfo.getDstPath());
				
				long size = 0;
				if (srcFile != null) {
					// >> 10 turns bytes into whole KiB, so 5,000,000 bytes gives 4882. The
					// comparison needs getAvailSpace to report in the same unit.
					size = srcFile.length() >> 10;
				}

				if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e(TAG, "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}
				
				// file name exists
				if (dstFile.exists()) {
					// Same non-overwriting bump as in executeMoveTask, including renaming the
					// matching entry of the request's file list.
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					
					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}
					
					Log.d(TAG, "executeMoveTask dstFile.getName():" +
							dstFile.getName());
					
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					
					if (copyFileObj != null) {
						for (MsgObj.FileObj fileObj : copyFileObj) {
							if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) {
									Log.d(TAG, "executeMoveTask equals");
								}
								fileObj.setFileName(dstFile.getName());
							}
						}
						
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}

				// Unlike the move path, the destination and file name are updated before the copy
				// starts.
				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				task.taskInfo.setFileName(dstFile.getName());
				
				boolean renameSuccess = false;
				if (DBG) {
					Log.d(TAG, "executeCopyTask renameSuccess:" + 
						renameSuccess);
				}
				if (renameSuccess) {
					result = true;
				} else {
					BufferedInputStream inBuff = null;
					BufferedOutputStream outBuff = null;
					try {
						inBuff = new BufferedInputStream(new FileInputStream(srcFile));
						outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));

						byte[] b = new byte[4096];
						long len = 0;
						int temp = 0;
						long total = srcFile.length();

						// Streams in 4 KiB blocks and publishes progress after each one.
						// Cancelling stops the loop, and onCancelled then runs instead of
						// onPostExecute.
						while ((temp = inBuff.read(b)) != -1) {
							if (isCancelled()) {
								break;
							}
							outBuff.write(b, 0, temp);
							len += temp;

							publishProgress(len, total);
						}

						// Flushed before success is reported; close in finally follows, and its
						// errors are ignored.
						outBuff.flush();
						
						result = true;
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.toString());
						result = false;
						errorCode = 104;
						errorString = e.getMessage();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						result = false;
						errorCode = 206;
						errorString = e.getMessage();
					} catch (Exception e) {
						// Other exceptions set a code and message, while result stays false as it
						// was initialised.
						Log.e(TAG, e.toString());
						errorCode = 999;
						errorString = e.getMessage();
					} finally {
						try {
							if (inBuff != null)
								inBuff.close();
						} catch (Exception e) {}
						
						try {
							if (outBuff != null)
								outBuff.close();
						} catch (Exception e) {}
					}
				}

				return result;
			}

			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}
				curProcess = values[0];

				if (DBG) {
					Log.d(TAG, "executeCopyTask curProcess:" + curProcess +
						" values[1]:" + values[1]);
				}
				task.taskInfo.progress = curProcess;

				// Same throttle as the transfers: a report after a gain of 1% of the total or 512
				// KiB, whichever is smaller.
				if (curProcess - lastProcess > (values[1] * 0.01)
						|| (curProcess - lastProcess > 512 * 1024)) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
					Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
					Log.d(TAG, "  status = " + task.taskInfo.getStatus());
					Log.d(TAG, "  cachePath = " + cachePath);
					Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
				    Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
				}
				task.copyOperation = null;
				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (result) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);

					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					
					task.setStatus(6, true);
				}
			}
		};

		task.copyOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
    /**
     * Restarts the current task when connectivity returns, if it is neither cancelled, paused nor
     * running, with the retry count reset.
     */
    @Override
    void onNetworkConnection() {
		if (mCurTask != null
				&& !mCurTask.isCancel()
				&& !mCurTask.isPause()
				&& !mCurTask.isRunning()) {
			mCurTask.taskInfo.setTryCounter(0);
			executeTask(mCurTask);
		}
	}
	
	/**
	 * Drops queued groups whose account is gone. With no account of the type at all, every group
	 * is dropped and mCurTask is only cancelled, not replaced. Otherwise only groups whose account
	 * name is missing are dropped, and the next group starts if the running one was among them.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		Log.d(TAG, "cancelAllTaskByLoginAccount");
		Account[] yandexAccount = AccountManager.get(context)
				.getAccountsByType("com.teltario.account.ydcloud");
		
		if (yandexAccount.length == 0) {
			if (DBG) {
				Log.d(TAG, "cancelAllTaskByLoginAccount " +
					"yandexAccountList.length == 0 remove yandex data!");
			}
			// cancels all task
			if (mTaskInfoGroupsList.size() > 0) {
				if (mCurTask != null) {
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						// A download's temp file is deleted, since the group will not continue.
						File file = new File(mCurTask.taskInfo.getTmpPath());
						boolean isSuccess = file.delete();
						if (DBG) {
							Log.d(TAG, "isSuccess:" + isSuccess);
						}
					}
				}

				// i-- makes up for removeGroup shifting the list. Example: in [A,B], A is removed
				// at i 0, i becomes -1 and then 0 again, which now holds B.
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					YandexTaskInfoGroup curGroup = 
							mTaskInfoGroupsList.get(i);
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					i--;
				}
			}
		} else {
			boolean isStartNewTask = false;
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				YandexTaskInfoGroup curGroup = 
						mTaskInfoGroupsList.get(i);
				String accountName = curGroup.getAccountName();
				
				if (!isContainsAccountName(yandexAccount, accountName)) {
					if (DBG) {
						Log.d(TAG, "cancelAllTaskByLoginAccount " +
							"not contains, begin to remove " + accountName);
					}
					
					if (mCurTask != null && 
						mCurTask.getGroup().getAccountName().equals(accountName)) {
						if (DBG) {
							Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
						}
						isStartNewTask = true;
						
						mCurTask.cancel();
						
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) {
								Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
					}

					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					i--;
				} else {
					if (DBG) {
						Log.d(TAG, "cancelAllTaskByLoginAccount " + 
							"contains accountName:" + accountName);
					}
				}
			}

			if (isStartNewTask) {
				if (mTaskInfoGroupsList.size() > 0) {
					YandexTaskInfoGroup newGroup = 
							mTaskInfoGroupsList.get(0);
					mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
					if (!mCurTask.isPause()) {
						executeTask(mCurTask);
					}
				} else {
					mCurTask = null;
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive comparison with each Account.name, returning on the first match.
	 */
	private boolean isContainsAccountName(Account[] account, String accountName) {
		boolean bcontains = false;
		
		for (int i = 0; i < account.length; i++) {
			if (accountName.equals(account[i].name)) {
				bcontains = true;
				return bcontains;
			}
		}
		
		return bcontains;
	}
	
	/**
	 * Drops every group whose local side is on a removed card: the destination for downloads (type
	 * 0) and the source for uploads. If the running group was dropped, the new head starts unless
	 * it is paused; otherwise the current task carries on.
	 */
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
		
		if (DBG) {
			Log.d(TAG, "----- [onSdcardRemoved] start ------");
			Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}
		
		boolean isStartNewTask = false;
		if (mTaskInfoGroupsList.size() > 0) {
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				YandexTaskInfoGroup curGroup = 
						mTaskInfoGroupsList.get(i);
				
				String destPath;
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}
				if (isRemoveGroup(mRemovedSdcardList, destPath)) {
					if (DBG) {
						Log.d(TAG, "onSdcardRemoved contains, " + 
								"begin to remove curGroup.getUuid():" + curGroup.getUuid());
					}
					
					if (mCurTask != null && 
						mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
						if (DBG) {
							Log.d(TAG, "onSdcardRemoved remove mCurTask");
						}
						
						isStartNewTask = true;
						
						mCurTask.cancel();
						
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) {
								Log.d(TAG, "isSuccess:" + isSuccess);
							}
						}
					}

					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					i--;
				} else {
					if (DBG) {
						Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
					}
				}
			}
		}
		
		if (DBG) {
			Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
					" isStartNewTask:" + isStartNewTask);
		}
		if (mTaskInfoGroupsList.size() > 0) {
			if (isStartNewTask) {
				YandexTaskInfoGroup newGroup = 
						mTaskInfoGroupsList.get(0);
				mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
				
				if (DBG) {
					Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
				}
				if (DBG) {
					Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
				}
				if (!mCurTask.isPause()) {
					executeTask(mCurTask);
				}
			} else {
				if (DBG) {
					Log.d(TAG, "don't need to start new task!");
				}
			}
		} else {
			mCurTask = null;
		}
		
		if (DBG) {
			Log.d(TAG, "----- [onSdcardRemoved] end ------");
		}
	}
	
	/**
	 * Finds the group that holds taskId at any position, reports status 2 for that task and drops
	 * the whole group. For the running group the task is cancelled, a download's temp file is
	 * deleted and the next group is started. Any other group is simply removed.
	 */
	@Override
	void cancel(String taskId) {
		if (DBG) {
			Log.d(TAG, "----- [cancel] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}
		
		if (mTaskInfoGroupsList.size() > 0) {
			if (taskId != null && taskId.length() > 0) {
				TaskInfoGroup curGroup;
				boolean bFound = false;
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					curGroup = mTaskInfoGroupsList.get(i);
					for (int j = 0; j < curGroup.getCount(); j++) {
						if (DBG) {
							Log.d(TAG, "taskId=" + taskId +
								" curGroup.getCount():" + curGroup.getCount()	+
								" curGroup.getUuid:" + curGroup.getUuid());
						}
						if (DBG) {
							Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() +
								" name:" + curGroup.getChildAt(j).getFileName());
						}
						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							if (DBG) {
								Log.d(TAG, "cancel notify cancel action");
							}
							sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
							bFound = true;
							break;
						}
					}

					if (bFound) {
						if (DBG) {
							Log.d(TAG, "  bFound == true " +
								"mCurTask.getGroup().getUuid():" +
								mCurTask.getGroup().getUuid());
						}
						
						if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
							if (DBG) {
								Log.d(TAG, "cancel removeGroupAndStartNewOne");
							}
							if (mCurTask != null) {
								mCurTask.cancel();
								if (mCurTask.taskInfo.getTaskType() == 0) {
									File file = new File(mCurTask.taskInfo.getTmpPath());
									boolean isSuccess = file.delete();
									if (DBG) {
										Log.d(TAG, "isSuccess:" + isSuccess);
									}
								}
							}
							removeGroupAndStartNewOne((YandexTaskInfoGroup)curGroup);
						} else {
							if (DBG) {
								Log.d(TAG, "cancel removeGroup");
							}
							removeGroup((YandexTaskInfoGroup)curGroup);
						}
						
						// Only the first group holding the id is handled.
						break;
					} else {
						if (DBG) {
							Log.d(TAG, "  bFound == false");
						}
					}
				}
			}
		}
		
		if (DBG) {
			Log.d(TAG, "----- [cancel] end ------");
		}
    }
	
	/**
	 * Pauses mCurTask when the id is its own. For any other id, the current task of the group
	 * holding it is set to status 3 without a callback, so it stays paused when the group reaches
	 * the head.
	 */
	@Override
	void pause(String taskId) {
		if (DBG) {
			Log.d(TAG, "----- [pause] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}

		// Pause the current task if the taskId matches it
		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
			if (DBG) {
				Log.d(TAG, " @@ found @@ ");
			}
			mCurTask.pause();

			// For download tasks, replace the task with a fresh copy that is not marked as cached
			if (mCurTask.isDownLoadTask()) {
				// The clone shares the group and referenced objects with the original. It replaces
				// the entry at the group's progress index, which is the paused task's slot.
				YandexTaskInfo taskInfo = (YandexTaskInfo) mCurTask.taskInfo.clone();
				taskInfo.cached = false;
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);

				// The old wrapper keeps the original task info, whose status 3 makes its pending
				// callbacks return early.
				mCurTask = new YandexIOTask(mCurTask.context, taskInfo);
			}
		} else { // Otherwise mark the group holding the task as paused

			if (mTaskInfoGroupsList.size() > 0) {
				if (taskId != null && taskId.length() > 0) {
					TaskInfoGroup curGroup;
					boolean bFound = false;
					for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
						bFound = false;
						curGroup = mTaskInfoGroupsList.get(i);
						for (int j = 0; j < curGroup.getCount(); j++) {
							if (DBG) {
								Log.d(TAG, "taskId=" + taskId +
									" curGroup.getCount():" + curGroup.getCount()	+
									" curGroup.getUuid:" + curGroup.getUuid());
							}
							if (DBG) {
								Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() +
									" name:" + curGroup.getChildAt(j).getFileName());
							}
							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}

						if (bFound) {
							if (DBG) {
								Log.d(TAG, " bFound == true " +
									"mCurTask.getGroup().getUuid():" +
									mCurTask.getGroup().getUuid());
							}
							YandexIOTask task = new YandexIOTask(
									curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
							// With sendCallback false the status is stored and persisted, but
							// clients are not told. The task paused is the group's current task,
							// which need not be the one with the given id.
							task.setStatus(3, false);
							
							break;
						} else {
							if (DBG) {
								Log.d(TAG, "  bFound == false  @@ not found @@ ");
							}
						}
					}
				}
			}
		}
		
		if (DBG) {
			Log.d(TAG, "----- [pause] end ------");
		}
	}
	
	/**
	 * Restarts mCurTask when the id is its own and it is neither cancelled nor running. For
	 * another id, the current task of the group holding it gets status 4 without a callback, which
	 * clears a pause so it can run when its group reaches the head.
	 */
	@Override
	void resume(String taskId) {
		if (DBG) {
			Log.d(TAG, "----- [resume] start ------");
			Log.d(TAG, "  taskId = " + taskId);
			if (mCurTask != null) {
				Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d(TAG, "  mCurTask = null");
			}
		}
		
		// Resume the current task if the taskId matches it
		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel()
				&& !mCurTask.isRunning()) {
			mCurTask.resume();
			executeTask(mCurTask);
		} else { // Otherwise mark the group holding the task as resumed
			if (mTaskInfoGroupsList.size() > 0) {
				if (taskId != null && taskId.length() > 0) {
					TaskInfoGroup curGroup;
					boolean bFound = false;
					for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
						bFound = false;
						curGroup = mTaskInfoGroupsList.get(i);
						for (int j = 0; j < curGroup.getCount(); j++) {
							if (DBG) {
								Log.d(TAG, "taskId=" + taskId +
									" curGroup.getCount():" + curGroup.getCount()	+
									" curGroup.getUuid:" + curGroup.getUuid());
							}
							if (DBG) {
								Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() +
									" name:" + curGroup.getChildAt(j).getFileName());
							}
							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}

						if (bFound) {
							if (DBG) {
								Log.d(TAG, " bFound == true " +
									"mCurTask.getGroup().getUuid():" +
									mCurTask.getGroup().getUuid());
							}
							YandexIOTask task = new YandexIOTask(
									curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());

							task.setStatus(4, false);

							break;
						} else {
							if (DBG) {
								Log.d(TAG, "  bFound == false  @@ not found @@ ");
							}
						}
					}
				}
			}
		}
		
		if (DBG) {
			Log.d(TAG, "----- [resume] end ------");
		}
	}
	
	/**
	 * Writes the task's status as it is when this runs; newStatus is only logged. For statuses 6
	 * and 3, progress and the upload url are stored too, so a failed or paused task keeps its byte
	 * count after a restart.
	 */
	private void updateTaskStatus(final YandexIOTask task, int newStatus) {

		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = { task.taskInfo.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);

			if (DBG) {
				Log.d(TAG, "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
			}
			
			if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
				if (DBG) {
					Log.d(TAG, "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
				}
				values.put("task_progress", task.taskInfo.progress);
				values.put("task_upload_url", task.taskInfo.uploadUrl);
			}

			int d = mDBProvider.update(
					"yandex_resume_table", values, selection, selectionArgs);

			if (d == 0) {
				Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}
	
	/**
	 * Inserts or updates the group row keyed by its uuid; failures are only logged.
	 */
	private void writeGroupToDB(YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d(TAG, "---- writeGroupToDB() start ----");
		}

		if (mDBProvider != null) {
			// check to see if exists
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			Cursor cur = mDBProvider
					.query("yandex_task_group_table",
							ConstantValue.COLS_YANDEX_TASK_GROUP, selection,
							selectionArgs, null, null, null);

			boolean hasExit = false;
			if (cur != null) {
				// Any row with this uuid means the row is updated instead of inserted.
				if (cur.moveToNext()) {
					hasExit = true;
				}

				if (cur != null) {
					cur.close();
				}
			}

			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			// This stored value is what readTaskGroupFromDB reads back as the group's total size.
			values.put("group_file_size", group.getTotalFileSize(false));
			values.put("group_app_name", group.getAppName());
			values.put("group_app_type", group.getAppType());
			values.put("group_account_name", group.getAccountName());

			if (DBG) {
				Log.d(TAG, "  group.getId()    =" + group.getUuid());
			}
			if (DBG) {
				Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
			}
			if (DBG) {
				Log.d(TAG, "  group.getAppName() =" + group.getAppName());
			}
			if (DBG) {
				Log.d(TAG, "  group.getAppType() =" + group.getAppType());
			}
			if (!hasExit) {
				long ret = mDBProvider.insert(
						"yandex_task_group_table", values);
				if (ret < 0) { // Error
					Log.e(TAG, "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				int d = mDBProvider.update(
						"yandex_task_group_table", values,
						selection, selectionArgs);
				if (d == 0) {
					Log.e(TAG, "writeGroupToDB, update db fail");
					return;
				}
			}
		}

		if (DBG) {
			Log.d(TAG, "---- writeGroupToDB() end ----");
		}
	}
	
	/**
	 * Inserts one row per task, in group order, through one writable database handle. The first
	 * failed insert stops the loop, and earlier rows stay in place.
	 */
	private void writeTaskToDB(YandexTaskInfoGroup group) {
		if (mDBProvider != null) {
			
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			for (int i = 0; i < group.getCount(); i++) {
				YandexTaskInfo taskInfo = (YandexTaskInfo) group.getChildAt(i);
				ContentValues values = new ContentValues();
				values.put("task_id", taskInfo.taskId);
				values.put("task_state", taskInfo.status);
				values.put("task_type", taskInfo.taskType);
				values.put("directory",
						taskInfo.isDirectory ? 1 : 0);
				values.put("file_scr_path", taskInfo.srcPath);
				values.put("file_tmp_path", taskInfo.tmpPath);
				values.put("file_parent_path", taskInfo.parentPath);
				values.put("file_size", taskInfo.size);
				values.put("file_name", taskInfo.fileName);
				values.put("file_id", taskInfo.fileId);
				values.put("task_group_uuid", taskInfo.getGroup().getUuid());
				values.put("task_msg_id", taskInfo.msgId);
				values.put("task_progress", taskInfo.progress);
				values.put("task_upload_url", taskInfo.uploadUrl);
				values.put("file_dst_path", taskInfo.dstPath);

				long ret = mDBProvider.insert(db, "yandex_resume_table",
						values);

				if (ret < 0) { // Error
					Log.e(TAG, "insert db fail");
					return;
				}
			}
		}
	}
	
	/**
	 * Used for groups whose uuid may be empty, which a delete by uuid would not find.
	 */
	private void removeGroupFomeDbByID(int id) {
		if (DBG) {
			Log.d(TAG, "removeGroupFomeDbByID for " + id);
		}
		if (mDBProvider != null) {
			String selection = "(_id = ?)";
			String[] selectionArgs = { "" + id };
			int lines = mDBProvider.delete(
					"yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
			}
		}
	}
	
	private void removeGroupFomeDbByUUID(String groupId) {
		if (DBG) {
			Log.d(TAG, "removeGroupFomeDbByUUID for " + groupId);
		}
		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { groupId };
			int lines = mDBProvider.delete(
					"yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
			}
		}
	}
	
	/**
	 * Deletes every task row of a group. It is paired with removeGroupFomeDbByUUID wherever a
	 * group is dropped.
	 */
	private void removeTaskByGroupUUId(String groupId) {
		if (DBG) {
			Log.d(TAG, "removeTaskByGroupId for " + groupId);
		}
		if (mDBProvider != null) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = { groupId };
			int lines = mDBProvider.delete(
					"yandex_resume_table", selection, selectionArgs);
			if (DBG) {
				Log.d(TAG, "removeTaskByGroupId lines = " + lines);
			}
		}
	}
	
	/**
	 * Rebuilds groups from the group table, reading columns by position: 0 id, 1 uuid, 2 token, 3
	 * total size, 4 app name, 5 app type, 6 account name. Groups lacking a uuid or token, or left
	 * with no tasks, are deleted from both tables and not returned.
	 */
	private ArrayList<YandexTaskInfoGroup> readTaskGroupFromDB(Context context) {
		ArrayList<YandexTaskInfoGroup> taskInfoGroups = new ArrayList<YandexTaskInfoGroup>();
		if (mDBProvider != null) {
			Cursor cur = mDBProvider.query(
							"yandex_task_group_table",
							ConstantValue.COLS_YANDEX_TASK_GROUP, null, null,
							null, null, null);
			ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					int id = cur.getInt(0);
					String uuid = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					String accountName = cur.getString(6);

					if (uuid == null || uuid.length() == 0 || 
						token == null || token.length() == 0) {
						Log.e(TAG, "readTaskGroupFromDB(), " +
								"invalid group");
						invalidGroupIds.add(id);
						invalidGroupsUUIDs.add(uuid);
						continue;
					}

					YandexTaskInfoGroup newGroup =
							new YandexTaskInfoGroup(context, uuid, token);
					newGroup.setTotalFileSize(totalFileSize);
					newGroup.setAppName(appName);
					newGroup.setAppType(appType);
					newGroup.setAccountName(accountName);

					// Fills in the group's tasks. A cancelled task empties the group, which then
					// counts as invalid below.
					readTaskFromDB(newGroup);
					
					if (newGroup.getCount() > 0) {
						taskInfoGroups.add(newGroup);
					} else {
						invalidGroupIds.add(id);
						invalidGroupsUUIDs.add(uuid);
						Log.e(TAG, "readTaskGroupFromDB(), " +
								"newGroup.getCount() <= 0");
					}
				}
			}

			if (cur != null) {
				cur.close();
			}
			
			if (DBG) {
				Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " +
						invalidGroupIds.size());
			}
			
			// remove the invalid group info from db
			if (invalidGroupIds.size() > 0) {
				int id;
				String uuid;
				
				for (int i = 0; i < invalidGroupIds.size(); i++) {
					id = invalidGroupIds.get(i);
					uuid = invalidGroupsUUIDs.get(i);
					if (DBG) {
						Log.d(TAG, "invalidGroup " + i + " " +
								"id=" + id + " uuid=" + uuid);
					}

					// Deleted by row id because the uuid may be empty. Task rows are deleted only
					// when there is a uuid to match.
					removeGroupFomeDbByID(id);

					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}

		return taskInfoGroups;
	}
	
	/**
	 * Restores a group's tasks in cursor row order and recomputes its progress. Example: rows with
	 * statuses 5, 5 and 1, where the first is a folder and the second a 1,000-byte file, give
	 * progressIndex 2 and progressSize 1,000.
	 */
	private void readTaskFromDB(YandexTaskInfoGroup group) {
		if (mDBProvider != null) {
			if (group == null || group.getUuid() == null
					|| group.getUuid().length() <= 0) {
				return;
			}

			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			Cursor cur = mDBProvider
					.query("yandex_resume_table",
							ConstantValue.COLS_YANDEX, selection,
							selectionArgs, null, null, null);

			if (cur != null) {
				int progressIndex = 0;
				long progressSize = 0;

				while (cur.moveToNext()) {
					// Columns by position: 1 id, 2 status, 3 type, 4 directory flag, 5 to 8
					// source, temp, parent and destination paths, then size, name, file id,
					// message id, progress and upload url.
					int tasktype = cur.getInt(3);
					YandexTaskInfo taskInfo =
							new YandexTaskInfo(tasktype, group);
					taskInfo.taskId = cur.getString(1);
					taskInfo.status = cur.getInt(2);
					taskInfo.isDirectory = cur.getInt(4) == 0 ? false : true;
					taskInfo.srcPath = cur.getString(5);
					taskInfo.tmpPath = cur.getString(6);
					taskInfo.parentPath = cur.getString(7);
					taskInfo.dstPath = cur.getString(8);
					taskInfo.size = cur.getLong(9);
					taskInfo.fileName = cur.getString(10);
					taskInfo.fileId = cur.getString(11);
					taskInfo.msgId = cur.getString(13);
					taskInfo.progress = cur.getLong(14);
					taskInfo.uploadUrl = cur.getString(15);
					
					if (DBG) {
						Log.d(TAG, "----- [readTaskFromDB]  start ------");
				    	Log.d(TAG, "  fileName = " + taskInfo.getFileName());
				    	Log.d(TAG, "  status = " + taskInfo.getStatus());
				    	Log.d(TAG, "----- [readTaskFromDB]  end ------");
				    }
					
					// drop the whole group if a task is canceled
					if (taskInfo.status == 2) {
						if (DBG) {
							Log.w(TAG, "group is canceled");
						}
						
						// removeAll leaves the group empty, so the caller deletes it from both
						// tables.
						group.removeAll();
						
						return;
					}
					
					// Only tasks with status 5 count toward progress, and folders add nothing to
					// the byte total.
					if (taskInfo.status == 5) {
						progressIndex++;
						
						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}

					group.addTask(taskInfo);
				}
				
				// An empty group keeps its default progress values.
				if (group.getCount() > 0) {
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}
				
				if (DBG) {
					Log.d(TAG, "readTaskFromDB(), progressIndex=" +
							group.getProgressIndex() + " " +
							"ProgressSize=" + group.getProgressSize());
				}
			}

			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Maps a client exception to an error code through an ordered instanceof chain, where the
	 * first matching type wins. Types without a code of their own, such as the cancellation,
	 * duplicate-folder and sharing exceptions, keep 999, as do null and any unlisted type.
	 */
	private int transformErrorCode(Exception ex) {
		int retCode = 999;
		
		if (ex == null) {
			return retCode;
		}
		
		if (ex instanceof CancelledDownloadException) {
			Log.e(TAG, "transformErrorCode CancelledDownloadException");	
		} else if (ex instanceof CancelledPropfindException) {
			Log.e(TAG, "transformErrorCode CancelledPropfindException");	
		} else if (ex instanceof CancelledUploadingException) {
			Log.e(TAG, "transformErrorCode CancelledUploadingException");	
		} else if (ex instanceof DownloadNoSpaceAvailableException) {
			Log.e(TAG, "transformErrorCode DownloadNoSpaceAvailableException");
			retCode = 3;
		} else if (ex instanceof DownloadNoSpaceAvailableException) {
			Log.e(TAG, "transformErrorCode DownloadNoSpaceAvailableException");
			retCode = 3;
		} else if (ex instanceof DuplicateFolderException) {
			Log.e(TAG, "transformErrorCode DuplicateFolderException");	
		} else if (ex instanceof FileNotModifiedException) {
			Log.e(TAG, "transformErrorCode FileNotModifiedException");
		} else if (ex instanceof FilesLimitExceededServerException) {
			Log.e(TAG, "transformErrorCode FilesLimitExceededServerException");	
			retCode = 301;
		} else if (ex instanceof FileTooBigServerException) {
			Log.e(TAG, "transformErrorCode FileTooBigServerException");	
			retCode = 301;
		} else if (ex instanceof InsufficientStorageException) {
			Log.e(TAG, "transformErrorCode InsufficientStorageException");
			retCode = 3;
		} else if (ex instanceof IntermediateFolderNotExistException) {
			Log.e(TAG, "transformErrorCode IntermediateFolderNotExistException");
			retCode = 103;
		} else if (ex instanceof PreconditionFailedException) {
			Log.e(TAG, "transformErrorCode PreconditionFailedException");
			retCode = 5;
		} else if (ex instanceof RangeNotSatisfiableException) {
			Log.e(TAG, "transformErrorCode RangeNotSatisfiableException");	
			retCode = 5;
		} else if (ex instanceof RemoteFileNotFoundException) {
			Log.e(TAG, "transformErrorCode RemoteFileNotFoundException");
			retCode = 104;
		} else if (ex instanceof RequestInterruptedException) {
			Log.e(TAG, "transformErrorCode RequestInterruptedException");	
		} else if (ex instanceof ServerException) {
			Log.e(TAG, "transformErrorCode ServerException");	
			retCode = 205;
		} else if (ex instanceof ServerWebdavException) {
			Log.e(TAG, "transformErrorCode ServerWebdavException");	
			retCode = 205;
		} else if (ex instanceof ServiceUnavailableWebdavException) {
			Log.e(TAG, "transformErrorCode ServiceUnavailableWebdavException");
			retCode = 205;
		} else if (ex instanceof SharingException) {
			Log.e(TAG, "transformErrorCode SharingException");	
		} else if (ex instanceof UnknownServerWebdavException) {
			Log.e(TAG, "transformErrorCode UnknownServerWebdavException");
			retCode = 205;
		} else if (ex instanceof UnsupportedMediaTypeException) {
			Log.e(TAG, "transformErrorCode UnsupportedMediaTypeException");	
			retCode = 204;
		} else if (ex instanceof WebdavClientInitException) {
			Log.e(TAG, "transformErrorCode WebdavClientInitException");	
			retCode = 203;
		} else if (ex instanceof WebdavFileNotFoundException) {
			Log.e(TAG, "transformErrorCode WebdavFileNotFoundException");	
			retCode = 104;
		} else if (ex instanceof WebdavForbiddenException) {
			Log.e(TAG, "transformErrorCode WebdavForbiddenException");
			retCode = 203;
		} else if (ex instanceof WebdavInvalidUserException) {
			Log.e(TAG, "transformErrorCode WebdavInvalidUserException");
			// Invalid-user and not-authorized both map to 2, which isRemovedByErrorCode treats as
			// an invalid login.
			retCode = 2;
		} else if (ex instanceof WebdavIOException) {
			Log.e(TAG, "transformErrorCode WebdavIOException");	
			retCode = 206;
		} else if (ex instanceof WebdavNotAuthorizedException) {
			Log.e(TAG, "transformErrorCode WebdavNotAuthorizedException");
			retCode = 2;
		} else if (ex instanceof WebdavSharingForbiddenException) {
			Log.e(TAG, "transformErrorCode WebdavSharingForbiddenException");
		} else if (ex instanceof WebdavUserNotInitialized) {
			Log.e(TAG, "transformErrorCode WebdavUserNotInitialized");
			retCode = 203;
		}  
		
		return retCode;
	}
    
	/**
	 * Binds a task info to a context and holds the handles of its AsyncTasks, so cancel and pause
	 * can stop them. Several wrappers can exist for one task info, and the status lives on the
	 * task info, not on the wrapper.
	 */
	class YandexIOTask {
		Context context;
		YandexTaskInfo taskInfo;
		
		AsyncTask<Void, Long, Boolean> uploadOperation; 
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> executeDownloadOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		
		YandexIOTask(Context context, YandexTaskInfo taskInfo) {
			this.context = context;
			this.taskInfo = taskInfo;
		}
		
		public YandexTaskInfoGroup getGroup() {
			return (YandexTaskInfoGroup) taskInfo.getGroup();
		}
		
		public String getGroupToken() {
			return getGroup().getToken();
		}
		
		public int getGroopProgressIndex() {
			return getGroup().getProgressIndex();
		}
		
		public long getGroupProcessSize() {
			return getGroup().getProgressSize();
		}
		
		/**
		 * Cancelled is final: once the status is 2 nothing changes. A new status is stored,
		 * persisted on the database thread and, if asked, sent to clients. An unchanged status 3
		 * only re-sends the callback, which initDb and the add paths use to announce a pause
		 * again.
		 */
		void setStatus(final int newState, boolean sendCallback) {
			if (DBG) {
		    	Log.d(TAG, "----- [YandexIOTask] setStatus start ------");
		    	Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
		    	Log.d(TAG, "  last status = " + taskInfo.getStatus());
		    	Log.d(TAG, "  new  status = " + newState);
		    	Log.d(TAG, "----- [YandexIOTask] setStatus end ------");
			}
			if (isCancel()) { // Don't update the cancel status
				return;
			}
			
			if (taskInfo.getStatus() != newState) {
				taskInfo.setStatus(newState);
				// The Runnable reads the task's status when it runs, so if the status changes
				// again first, the newer value is stored.
				mAddTaskExecutor.execute(new Runnable() {
				    public void run() {
				    	updateTaskStatus(YandexIOTask.this, newState);
				    }
				});

				if (sendCallback) {
					sendOnTaskStateChanged(taskInfo, newState);
				}
			} else if (taskInfo.getStatus() == 3){
				if (sendCallback) {
					sendOnTaskStateChanged(taskInfo, newState);
				}
			}
			
		}
		
		boolean isCancel() {
			return (taskInfo.getStatus() == 2) ;
		}
		
		boolean isPause() {
			return (taskInfo.getStatus() == 3) ;
		}
		
		boolean isRunning() {
			return taskInfo.isRunning();
		}
		
		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}
		
		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}
		
		/**
		 * Stops whichever operations a running task has, chosen by its type, then sets status 2
		 * with a callback even when nothing was running.
		 */
		void cancel() {
			if (DBG) {
		    	Log.d(TAG, "----- [YandexIOTask] cancel start ------");
		    	Log.d(TAG, "  fileName = " + taskInfo.getFileName());
		    	Log.d(TAG, "  status = " + taskInfo.getStatus());
		    	Log.d(TAG, "  isRunning() = " + isRunning());
		    	Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
		    	Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
		    	Log.d(TAG, "----- [YandexIOTask] cancel end ------");
		    }
			// If it's in running status, cancel operation correctly
			if (isRunning()) {
				// A cancelled AsyncTask gets onCancelled rather than onPostExecute, so the status
				// set below is the one that stays.
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
			    }
		    }
			
			setStatus(2, true);			
		}
		
		/**
		 * Like cancel, but also acts on status 0, and sets status 3 only inside that branch. A
		 * task in any other state is left unchanged.
		 */
		void pause() {
			if (DBG) {
		    	Log.d(TAG, "----- [YandexIOTask] pause start ------");
		    	Log.d(TAG, "  fileName = " + taskInfo.getFileName());
		    	Log.d(TAG, "  status = " + taskInfo.getStatus());
		    	Log.d(TAG, "  progress = " + taskInfo.getProgress());
		    	Log.d(TAG, "  isRunning() = " + isRunning());
		    	Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
		    	Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
		    	Log.d(TAG, "----- [YandexIOTask] pause end ------");
		    }
			// If it's in running status, cancel operation correctly
			if (isRunning() || taskInfo.getStatus() == 0) {
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
			    }
				
				setStatus(3, true);
			}
		}
		
		/**
		 * Sets status 4 unless the task is cancelled. It starts no work; callers do that through
		 * executeTask.
		 */
		void resume() {
			if (DBG) {
		    	Log.d(TAG, "----- [YandexIOTask] resume start ------");
		    	Log.d(TAG, "  fileName = " + taskInfo.getFileName());
		    	Log.d(TAG, "  status = " + taskInfo.getStatus());
		    	Log.d(TAG, "  isRunning() = " + isRunning());
		    	Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
		    	Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
		    	Log.d(TAG, "----- [YandexIOTask] resume end ------");
		    }
			if (!isCancel()) {
				setStatus(4, true);
		    }
		}
	}
	
	/**
	 * Task info with a remote file id and the local parent path that upload uses to link children
	 * to their folder. It also holds a cache flag and an upload url persisted with the progress.
	 */
	final class YandexTaskInfo extends TaskInfo implements Cloneable {

		private String parentPath = null;
		private String fileId = null;
		private boolean cached = false;
		private String uploadUrl = null;

		public YandexTaskInfo(int taskType, TaskInfoGroup group) {
			super(taskType, Yandex.this.getCloudType(), group);
		}

		@Override
		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public String getFileId() {
			return fileId;
		}
		public void setFileId(String fileId) {
			this.fileId = fileId;
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}
		
		/**
		 * Copies field by field and shares the same group and referenced objects, such as msgObj
		 * and the copyfile array, so changes to those objects show in both copies.
		 */
		@Override
		protected Object clone() {
			YandexTaskInfo newTaskInfo =
				new YandexTaskInfo(getTaskType(), getGroup());
			
			newTaskInfo.taskId = taskId;
			newTaskInfo.fileName = fileName;
			newTaskInfo.srcPath = srcPath;
			newTaskInfo.tmpPath = tmpPath;
			newTaskInfo.dstPath = dstPath;
			newTaskInfo.progress = progress;
			newTaskInfo.size = size;
			newTaskInfo.isDirectory = isDirectory;
			newTaskInfo.lastModifidTime = lastModifidTime;
			newTaskInfo.status = status;
			newTaskInfo.errorMsg = errorMsg;
			newTaskInfo.parentPath = parentPath;
			newTaskInfo.fileId = fileId;
			newTaskInfo.cached = cached;
			newTaskInfo.msgObj = msgObj;
			newTaskInfo.replyto = replyto; 
			newTaskInfo.copyDir = copyDir; 
			newTaskInfo.copyfile = copyfile;
			newTaskInfo.msgId = msgId;
			newTaskInfo.uploadUrl = uploadUrl;
			
			return newTaskInfo;
		}
	}
	
	/**
	 * Group carrying the access token all of its tasks use. The token is stored in the group row,
	 * and restored groups without one are discarded.
	 */
	final class YandexTaskInfoGroup extends TaskInfoGroup {

		private String token = null;
		public YandexTaskInfoGroup (
				Context context, String groupId, String token) {
			super (context, Yandex.this.getCloudType(), groupId);
			this.token = token;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}

}
