/*
 * Serves Google Drive requests that arrive as Android Messages: each becomes a CloudTask that
 * calls the Drive files and about endpoints and posts its results to the cloud storage handler,
 * page by page where a listing is long. handleMessage keys each file request by account name.
 * Until an account is known to be authorized, its tasks wait in a PreTaskManager. That manager
 * runs one task at a time as a probe on its own single-thread executor and releases the rest to
 * the shared queues once a probe succeeds. When a task meets a UserRecoverableAuthIOException, its
 * onPostExecute starts GoogleDriveAuthentication, and the outcome comes back as an
 * AUTH_RESPONSE_RESULT that processTaskList uses to run or fail the queued tasks. Most workers
 * return a Boolean for a reported result, the auth exception when access must be granted, or null
 * when they rejected the input after sending an error.
 */
package com.teltario.service.cloudstorage.googleDrive;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.HashMap;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.os.RemoteException;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.File.ImageMediaMetadata.Location;
import com.google.api.services.drive.model.FileList;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.ParentReference;
import java.util.Arrays;
import com.google.api.services.drive.model.Permission;
import java.util.Iterator;
import android.os.AsyncTask;
import android.text.format.Formatter;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.About;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drive-backed CloudHandler. Replies go to mCloudStorageHandler as Messages with the requester's
 * Messenger attached. Error code 5 marks missing input, 2 auth, 206 an IOException and 999
 * anything else.
 *
 * Each Drive request runs in its own CloudTask. The task hands the work to a method of this
 * service. Every task except copy-update also checks the result: if it is a
 * UserRecoverableAuthIOException, the task brings up GoogleDriveAuthentication with the intent
 * that asks the user for access.
 */
public class GoogleDriveService extends CloudHandler {

	/**
	 * Log tag used by the nested tasks; the worker methods pass the same text as a literal instead
	 * of this constant.
	 */
	private static final String TAG = "GoogleDriveService";
	 /**
	  * Singleton built by the first getInstance call; every later call returns it unchanged.
	  */
	 private static GoogleDriveService mGoogleDriveService;
	 /**
	  * Messenger wrapping the singleton handler. Messages sent through it, including the once-only
	  * 1004 notice the workers post after their first success, are delivered to handleMessage on
	  * the service's looper.
	  */
	 private static Messenger mGoogleDriveServiceMessenger;
	 
	 /**
	  * Runs getIsTokenInvalidate with the message and reply messenger given at construction. Any
	  * reply is sent from there, and onPostExecute always receives null.
	  *
	  * AsyncTask for getting token invalidate status
	  */
	 private class GetIsTokenInvalidateAsyncTask extends CloudTask{

			public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
				super(msgObj, replyToMessenger);			
			}
			
			@Override
			protected Void doInBackground(Object... params) {
				MyLog.d(TAG, "GoogleDriveService : start GetIsTokenInvalidateAsyncTask", true);
				MsgObj msgObj = getMsgObj();
				Messenger replyTo = getReplyToMessenger();
				getIsTokenInvalidate(msgObj, replyTo);
				return null;
			}
			
			@Override
			protected void onPostExecute(Object v){
				MyLog.d(TAG, "GoogleDriveService : end GetIsTokenInvalidateAsyncTask", true);
				super.onPostExecute(v);
			}

		}
	 
		/**
		 * Unlike the token task, this one returns the result of copyFilesUpdateRemote, and the
		 * base onPostExecute receives that object.
		 *
		 * AsyncTask for copy and update file
		 *
		 * Unlike the other tasks, this one does not start the authentication activity when the result
		 * is a UserRecoverableAuthIOException; only the base onPostExecute runs.
		 */
		private class CopyUpdateAsyncTask extends CloudTask{

			public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
				super(msgObj, replyTo);
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				 MyLog.d(TAG, "GoogleDriveService : start CopyUpdateAsyncTask", true);
				 MsgObj msgObj = getMsgObj();
				 Messenger replyTo = getReplyToMessenger();
				 // copyFilesUpdateRemote turns an auth failure into error 2 and returns a Boolean
				 // or null, so the object returned here is never the auth exception.
				 Object eObject = copyFilesUpdateRemote(msgObj, replyTo);		
				 return eObject;
			}
			
			@Override
			protected void onPostExecute(Object v){
				MyLog.d(TAG, "GoogleDriveService : end CopyUpdateAsyncTask", true);
			    super.onPostExecute(v);
			}
		}
	 
	 
	/**
	 * Milliseconds: 1000 * 60 * 60 * 5 = 18,000,000, which is five hours.
	 *
	 * 300 * 60 * 1000 = 18,000,000 ms.
	 *
	 * Lifetime given to download and thumbnail URLs: 1000 * 60 * 60 * 5 = 18,000,000 ms, which is
	 * five hours.
	 *
	 * Validity period of the download and thumbnail links handed out
	 *
	 * 300000 * 60 = 18,000,000 ms, which is 5 hours. The product fits in an int, so it does not
	 * overflow before widening to long.
	 */
	//300 minutes
	// Google Drive expired time
	// 5 hours
	// 5 hours (unit: ms)
	private static long EXPIRE_TIME = 1000 * 60 * 60 * 5;

    /**
     * MIME type strings that searchAllMediaFile queries when its argument is 101. It runs one
     * paged list query per entry, in this order, and the order decides the order of the result
     * pages.
     */
    static final String[] FILE_EXT_MUSIC = new String[] {
        "audio/mpeg", "audio/midi", "audio/xmf", "audio/vorbis",
        "audio/x-wav", "audio/flac", "application/x-flac"
    };
    /**
     * MIME type strings for argument 102. The four entries mean four separate queries, and their
     * pages are numbered in one running sequence.
     */
    static final String[] FILE_EXT_IMAGE = new String[] {
        "image/gif", "image/png", "image/jpeg", "image/bmp"
    };
    /**
     * MIME type strings for argument 103. With thirteen entries a video search issues at least
     * thirteen list requests, plus one get per distinct parent folder.
     */
    static final String[] FILE_EXT_VIDEO = new String[] {
        "video/x-msvideo", "video/mp4", "video/mpeg", "video/m4v",
        "video/quicktime", "video/x-matroska", "video/vcd", "video/svcd",
        "video/x-pn-realaudio", "video/divx", "video/x-ms-wmv","video/3gpp", "video/flv"
    };
	/**
	 * Context used to build OAuth credentials, to start the authentication activity and to format
	 * quota sizes for the log.
	 */
	private Context mContext;
	/**
	 * Maximum items asked for per Drive list request. A folder with 450 children would arrive as
	 * three replies of up to 200, 200 and 50 items, each posted separately.
	 */
	private final int PAGE_SIZE = 200;
	
	/**
	 * Shared intent for GoogleDriveAuthentication, created lazily by whichever task or
	 * PreTaskManager needs it first. The same object is reused, so an auth_intent extra put on it
	 * stays for every later start.
	 */
	private Intent fakeActivityIntent = null;
	/**
	 * Messenger of the authentication activity while it is alive. AUTH_RESPONSE_MESSENGER sets it
	 * and AUTH_RESPONSE_ACTIVITY_DESTROY clears it. While it is set, tasks send the auth intent to
	 * it as message 1005 instead of restarting the activity with an extra.
	 */
	private Messenger fakeActivityMessenger = null;
		
	/**
	 * Receives every reply this service produces. Each Message carries the requester's Messenger
	 * in replyTo so this handler can route the answer back.
	 */
	private Handler mCloudStorageHandler;
	
	/* for pre-check whether a storage has authorization to connect to server */
	private HashMap<String, PreTaskManager> taskMGHaspMap = new HashMap<String, GoogleDriveService.PreTaskManager>();
	
	/**
	 * Set by the first successful Drive call of any worker, for any account. After that no worker
	 * posts the 1004 auth notice again, and no code in this class sets it back to false.
	 */
	private boolean hasSendAuthMsg = false;
	
	/**
	 * Private so that instances come only from getInstance. setCloudType(2) records this handler's
	 * cloud type in CloudHandler.
	 */
	private GoogleDriveService(Context context, Handler cloudStorageHandler, Looper looper){		
		super(looper);
		mContext = context;
		mCloudStorageHandler = cloudStorageHandler;
		setCloudType(2);
		// http.keepAlive is a JVM-wide system property, so HTTP connection reuse through
		// HttpURLConnection is turned off for the whole process, not only for Drive calls.
		System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Builds the singleton lazily. The context, handler and looper of the first call stay in use;
	 * arguments of later calls are ignored.
	 */
	public static GoogleDriveService getInstance(Context context, Handler cloudStorageHandler, Looper looper){
		if (mGoogleDriveService == null)
			mGoogleDriveService = new GoogleDriveService(context, cloudStorageHandler, looper);
		
		// The Messenger is created right after the instance and wraps it, so anything sent through
		// getMessenger() lands in handleMessage.
		if (mGoogleDriveServiceMessenger == null)
			mGoogleDriveServiceMessenger = new Messenger(mGoogleDriveService);
		
		return mGoogleDriveService;
	}
	
	/**
	 * Returns null until getInstance has run once.
	 */
	public static Messenger getMessenger() {
		return mGoogleDriveServiceMessenger;
	}

	// Runs the tasks queued for an account once it is authorized (result == 1),
	// otherwise answers each queued task with a login error.
	private void processTaskList(String account, int result){
		MyLog.d(TAG, "account: " + account + "; result: " + result, true);
		// A result for an account that never queued anything is only logged; no manager is created
		// for it.
		if (taskMGHaspMap.containsKey(account)){
			PreTaskManager preTaskManager = taskMGHaspMap.get(account);
			if (preTaskManager != null && preTaskManager.getTaskList() != null){
				MyLog.d(TAG, "preTaskManager is not null, " + preTaskManager.getTaskList().size(), true);
				// Success path: each queued task goes to the shared queues. The first entry is
				// normally the one PreTaskManager started as its probe, so it may already have
				// executed. An AsyncTask instance can run only once, so that entry is replaced by
				// a new task with the same MsgObj and Messenger. Later entries never started and
				// are queued as they are.
				if (result == 1){				
					int i = 1;
					for (CloudTask task : preTaskManager.getTaskList()) {
						MyLog.d(TAG, "i: " + i, true);
							// The same rebuild-first-entry rule repeats for each task type below,
							// keyed by the concrete class so the copy has the right
							// doInBackground.
							if (task instanceof GetFolderAsyncTask){
								if (i == 1){
									GetFolderAsyncTask folderTask = new GetFolderAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(folderTask);
								}	
								else{
									addCommonTask(task);
								}	
								
							}else if (task instanceof GetFileInfoAsyncTask){
								if (i == 1){
									GetFileInfoAsyncTask infoTask = new GetFileInfoAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(infoTask);
								}	
								else{
									addCommonTask(task);
								}	
								
							}else if (task instanceof CopyUpdateAsyncTask){
								if (i == 1){
									CopyUpdateAsyncTask updateTask = new CopyUpdateAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(updateTask);
								}
									
								else{
									addCommonTask(task);
								}							
							}else if (task instanceof CreateFolderAsyncTask){
								if (i == 1){
									CreateFolderAsyncTask folderTask = new CreateFolderAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(folderTask);
								}
								else{
									addCommonTask(task);
								}							
							}else if (task instanceof DeleteFilesAsyncTask){
								if (i == 1){
									DeleteFilesAsyncTask deleteTask = new DeleteFilesAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(deleteTask);
								}	
								else{
									addCommonTask(task);
								}						
							}else if (task instanceof RenameFileAsyncTask){
								if (i == 1){
									RenameFileAsyncTask renameTask = new RenameFileAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(renameTask);
								}	
								else{
									addCommonTask(task);
								}							
							}else if (task instanceof SearchFileAsyncTask){
								if (i == 1){
									SearchFileAsyncTask searchTask = new SearchFileAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(searchTask);
								}
									
								else{
									addCommonTask(task);
								}    								
							}else if (task instanceof SearchAllMediaFileAsyncTask){
								if (i == 1){
									SearchAllMediaFileAsyncTask searchAllTask = new SearchAllMediaFileAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(searchAllTask);
								}
								else{
									addCommonTask(task);
								}								
							}else if (task instanceof GetStorageUsageAsyncTask){
								if (i == 1){
									GetStorageUsageAsyncTask usageTask = new GetStorageUsageAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(usageTask);
								}
									
								else{
									addCommonTask(task);
								}								
							}else if (task instanceof GetIsTokenInvalidateAsyncTask){
								if (i == 1){
									GetIsTokenInvalidateAsyncTask invalidateTask = new GetIsTokenInvalidateAsyncTask(task.getMsgObj(),
											task.getReplyToMessenger());
									addCommonTask(invalidateTask);
								}
									
								else{
									addCommonTask(task);
								}								
							}else if (task instanceof GetFileThumbnailAsyncTask){
								MsgObj msgObj = task.getMsgObj();
								Messenger replyTo = task.getReplyToMessenger();
								splitTask(msgObj, replyTo);
							}else if (task instanceof GetFileUriAsyncTask){
								MsgObj msgObj = task.getMsgObj();
								Messenger replyTo = task.getReplyToMessenger();
								splitUrlTask(msgObj, replyTo);
							}
						// The counter advances for every entry, including thumbnail and URI ones,
						// so only the list's first element gets the rebuild treatment.
						i++;						
					}
					// From here on handleMessage sends this account's requests straight to the
					// shared queues instead of the manager.
					preTaskManager.setHasAuth(true);
				}else{
                    // Any other result means the user declined or authorization failed, and each
                    // queued request receives error 108 on its own reply code, e.g. 104 for a
                    // folder list or 113 for a rename. A fresh MsgObj copies storage, files, path,
                    // argument, id and thumbnail type, so sendErrMsg writes its failure fields
                    // into the copy and not into the MsgObj the task holds.
                    for (CloudTask task : preTaskManager.getTaskList()){
                    	
                    	if (task instanceof GetFolderAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 104, 108);
							
                    	}else if (task instanceof GetFileInfoAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
                    		msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
                    		msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
                    		msgObj.setArgument(task.getMsgObj().getArgument());
                    		msgObj.setMsgId(task.getMsgObj().getMsgId());
                    		msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
                    		Messenger replyTo = task.getReplyToMessenger();
                    		sendErrMsg(msgObj, replyTo, 106, 108);
                    	}else if (task instanceof CopyUpdateAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 110, 108);
                    	}else if (task instanceof CreateFolderAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyToMessenger = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyToMessenger, 111, 108);
                    	}else if (task instanceof DeleteFilesAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 112, 108);
                    	}else if (task instanceof RenameFileAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 113, 108);
                    	}else if (task instanceof SearchFileAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 115, 108);
                    	}else if (task instanceof SearchAllMediaFileAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 119, 108);
                    	}else if (task instanceof GetStorageUsageAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 103, 108);
                    	}else if (task instanceof GetIsTokenInvalidateAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 127, 108);
                    	}else if (task instanceof GetFileThumbnailAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 107, 108);
                    	}else if (task instanceof GetFileUriAsyncTask){
                    		MsgObj msgObj = new MsgObj(task.getMsgObj().getStorageObj());
							msgObj.setFileObjFiles(task.getMsgObj().getFileObjFiles());
							msgObj.setFileObjPath(task.getMsgObj().getFileObjPath());
							msgObj.setArgument(task.getMsgObj().getArgument());
							msgObj.setMsgId(task.getMsgObj().getMsgId());
							msgObj.setThumbnailType(task.getMsgObj().getThumbnailType());
							Messenger replyTo = task.getReplyToMessenger();
							sendErrMsg(msgObj, replyTo, 126, 108);
							
                    	}
                    }
				}
				// Both branches empty the list, so a second AUTH_RESPONSE_RESULT for the same
				// account has nothing left to replay or fail.
				MyLog.d(TAG, "clear task list", true);
				preTaskManager.getTaskList().clear();					
			}
			// Clearing the wait flag lets the next addTask start a new probe instead of only
			// reopening the authentication activity.
			if (preTaskManager != null)
				preTaskManager.mIsWaitingAuthResult = false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {

		// File requests carry a MsgObj whose storage name is the account key. The AUTH_RESPONSE
		// messages carry their data in a Bundle; when msg.obj is null, accountName stays null and
		// those cases ignore it.
		MsgObj msgObj = (MsgObj) msg.obj;
		String accountName = null;
		if (msgObj != null) {
			accountName = msgObj.getStorageObj().getStorageName();
		}
		// The file request codes 6, 8, 9, 12, 14 to 18, 24, 26 and 30 share one routing rule per
		// account. An account known to be authorized goes straight to addCommonTask, or to the
		// split helpers for 9 and 26. A known but unconfirmed account has the task queued in its
		// PreTaskManager. An unknown account gets a new manager, whose first addTask starts the
		// task as the authorization probe.
		switch (msg.what) {
		case 6:
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_REQUEST_FOLDER_LIST", true);
			GetFolderAsyncTask getFolderTak = new GetFolderAsyncTask(
					(MsgObj) msg.obj, msg.replyTo);
			// Example: the first folder request for an account takes the else branch and runs as
			// the probe. A second request arriving while it runs is queued behind it, and once the
			// probe succeeds the manager hands it to addCommonTask.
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
				// The manager is put in the map only after addTask has already started the probe;
				// both happen on this handler's thread, so no other request sees the account in
				// between.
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
			// When authorized, a thumbnail request is not wrapped in a task: splitTask fans a
			// multi-file request out into one task per file. Only the queued form needs a task
			// object, because the manager stores tasks.
			if (taskMGHaspMap.containsKey(accountName)) {
				PreTaskManager taskMG = taskMGHaspMap.get(accountName);
				boolean hasAuth = taskMG.getHasAuth();
				if (hasAuth) {
					MyLog.d("GoogleDriveService", "sure the account: " + accountName
							+ " has authorization", true);
					// msg.obj is passed as the raw Object; splitTask does the MsgObj cast itself.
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
			// URI requests follow the thumbnail pattern: splitUrlTask does the fan-out when access
			// is confirmed, and a GetFileUriAsyncTask wrapper is built only for the queue.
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
		case GoogleDriveUtils.AUTH_RESPONSE_MESSENGER: // receive the messenger of the authorization activity
			Bundle data = msg.getData();
			// Kept so that later auth failures can be forwarded to the activity that is already
			// open, by message 1005, instead of starting it again.
			fakeActivityMessenger = (Messenger) data
					.getParcelable("messenger");
			Log.d("GoogleDriveService", "GET FAKE ACTIVITY MESSENGER");
			break;
		case GoogleDriveUtils.AUTH_RESPONSE_ACTIVITY_DESTROY:
			// With the messenger gone, the next auth failure starts the activity afresh and passes
			// the auth intent as an extra.
			fakeActivityMessenger = null;
			break;
		case GoogleDriveUtils.AUTH_RESPONSE_RESULT: // authorization result for an account
			Bundle dataBundle = msg.getData();
			// auth_result 1 means access was granted. processTaskList treats any other value as
			// failure and answers every queued request with error 108.
			int result = (Integer) dataBundle
					.getSerializable("auth_result");
			String returnAccountName = (String) dataBundle
					.getSerializable("account_name");
			MyLog.d("GoogleDriveService", "RESULT: " + result, true);
			MyLog.d("GoogleDriveService", "account: " + returnAccountName, true);
			// The account name in the Bundle, not msg.obj, picks the manager to release or fail.
			processTaskList(returnAccountName, result);
			break;
		case GoogleDriveUtils.AUTH_RESPONSE_HAS_AUTH: // account already authorized: run its pending tasks
			Bundle dataBundle_ = msg.getData();
			int result_ = (Integer) dataBundle_
					.getSerializable("auth_result");
			String returnAccountName_ = (String) dataBundle_
					.getSerializable("account_name");
			MyLog.d("GoogleDriveService", "RESULT: " + result_, true);
			MyLog.d("GoogleDriveService", "account: " + returnAccountName_, true);
			// Unlike processTaskList, only PENDING tasks are dispatched here. A probe that already
			// ran or is still running stays in the list untouched.
			if (taskMGHaspMap.containsKey(returnAccountName_)) {
				PreTaskManager taskMG = taskMGHaspMap.get(returnAccountName_);
				if (taskMG != null) {
					taskMG.setHasAuth(true); // set has auth to true
					if (taskMG.getTaskList() != null) {
						CloudTask tempTask;
						// getPendingTask returns the first PENDING task and removeTask drops it
						// without cancelling, since it never started. Each pass removes one task,
						// so the loop ends when none is pending.
						while (taskMG.getPendingTask() != null) {
							tempTask = taskMG.getPendingTask();
							// The thumbnail and URI entries go through the split helpers, as in
							// processTaskList, so multi-file requests are fanned out per file.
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
			// Codes not handled here are passed to CloudHandler's own handleMessage.
			super.handleMessage(msg);
		}
	}

    /**
     * Turns one thumbnail request into queued thumbnail tasks. A single file, given either as the
     * path or as a one-element files array, keeps the original MsgObj. With n files it builds n
     * MsgObjs, each carrying one file as the path plus the request's argument, id and thumbnail
     * type, and queues them together through the list overload of addThumbnailTask.
     */
    private void splitTask(Object msg, Messenger replyTo) {
        final MsgObj inMsg = (MsgObj) msg;
        FileObj[] mFileObjs = null;

        // A set path takes priority over the files array, so a request carrying both yields a
        // single thumbnail for the path.
        FileObj singleFileObj = inMsg.getFileObjPath();
        if (singleFileObj != null) {
            mFileObjs = new FileObj[] { singleFileObj };
        } else {
            mFileObjs = inMsg.getFileObjFiles();
        }

        // Empty input is answered at once with error 5 on reply 107 and nothing is queued.
        if (mFileObjs == null || mFileObjs.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 107,
                    5);
        } else {
            GetFileThumbnailAsyncTask thumbnailTask = null;
            // One file means one task with the original MsgObj; getFileThumbnail reads the path or
            // the files array, so either shape works unchanged.
            if (1 == mFileObjs.length) {
                thumbnailTask = new GetFileThumbnailAsyncTask(inMsg, replyTo);
                addThumbnailTask(thumbnailTask);
            } else {
                List<CloudTask> tasklist = new ArrayList<CloudTask>();
                // Indexing getFileObjFiles is valid here, because more than one element is only
                // possible when the path was null and mFileObjs is that array. Example: three
                // files give three tasks whose replies all share the request's msgId.
                for (int i = 0; i < mFileObjs.length; i++) {
                    MsgObj msgTask = new MsgObj(inMsg.getStorageObj());
                    msgTask.setArgument(inMsg.getArgument());
                    msgTask.setFileObjPath(inMsg.getFileObjFiles()[i]);
                    msgTask.setMsgId(inMsg.getMsgId());
                    msgTask.setThumbnailType(inMsg.getThumbnailType());
                    thumbnailTask = new GetFileThumbnailAsyncTask(msgTask, replyTo);
                    tasklist.add(thumbnailTask);
                }
                addThumbnailTask(tasklist);
            }
        }
    }

    /**
     * Same fan-out for URI requests, but only the files array is read. Each per-file MsgObj
     * carries its file as a one-element files array, the shape getFileUri iterates. Tasks are
     * queued one by one through addUrlTask, and the thumbnail type is not copied.
     */
    private void splitUrlTask(Object msg, Messenger replyTo) {
        final MsgObj inMsg = (MsgObj) msg;
        FileObj[] mFileObjs = inMsg.getFileObjFiles();

        if (mFileObjs == null || mFileObjs.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 126,
                    5);
        } else {
            GetFileUriAsyncTask uriTask = null;
            // A single-file request is queued with its MsgObj as received.
            if (1 == mFileObjs.length) {
                uriTask = new GetFileUriAsyncTask(inMsg, replyTo);
                addUrlTask(uriTask);
            } else {
                for (int i = 0; i < mFileObjs.length; i++) {
                    MsgObj msgTask = new MsgObj(inMsg.getStorageObj());
                    msgTask.setArgument(inMsg.getArgument());
                    // Wrapping the file in a one-element array keeps getFileUri's loop unchanged
                    // for split requests.
                    msgTask.setFileObjFiles(new FileObj[] { inMsg.getFileObjFiles()[i] });
                    msgTask.setMsgId(inMsg.getMsgId());
                    uriTask = new GetFileUriAsyncTask(msgTask, replyTo);
                    addUrlTask(uriTask);
                }
            }
        }
    }

    /**
     * Maps a Drive JSON error code to this service's codes: 400 gives 5, 401 gives 2, 404 gives
     * 201, and anything else, e.g. 403 or 500, gives 999. The message text is not consulted.
     */
    private int parseErrMsg(int errCode, String errMsg) {
        int errCode4Cloud = 999;
        switch (errCode) {
            case 400:
                errCode4Cloud = 5;
                break;
            case 401:
                errCode4Cloud = 2;
                break;
            case 404:
                errCode4Cloud = 201;
                break;
        }

        return errCode4Cloud;
    }

    /**
     * Marks inMsg as failed (result -1) with the given error and posts it as message msgId. The
     * caller's own MsgObj is sent, so its result and error fields are overwritten.
     */
    private void sendErrMsg(MsgObj inMsg, Messenger replyTo, int msgId, int errMsg) {
        inMsg.setResultCode(-1);
        inMsg.setErrMsg(errMsg);
        Message message = Message.obtain(null, msgId, inMsg);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Paged form for listings whose receiver expects page fields. Callers pass page 1 and end page
     * true, so a listing that fails before its first page still closes the stream.
     */
    private void sendErrMsg(MsgObj inMsg, Messenger replyTo, int msgId, int errMsg, int pageNum,
            boolean endPage) {
        inMsg.setResultCode(-1);
        inMsg.setErrMsg(errMsg);
        inMsg.setPageNum(pageNum);
        inMsg.setEndPage(endPage);
        Message message = Message.obtain(null, msgId, inMsg);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Lists one folder, or a filtered view, and streams it to reply 104 page by page. The path
     * names the folder, and the argument picks the view: '0' or null for the folder's children,
     * '1' starred, '2' trash, '3' shared with me. Returns null after an input error, the auth
     * exception when access must be granted, otherwise true if every page was read and false if a
     * page failed, which also ends the stream.
     */
    private Object getFolderList(MsgObj inMsg, Messenger replyTo) {
        FileObj item = inMsg.getFileObjPath();
        if (item == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    5);
            return null;
        }

        // Drive addresses folders by id, so a path FileObj without an id cannot be listed and is
        // rejected with error 5.
        String folderId = item.getFileId();
        // parent folder is null
        if (folderId == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    5);
            return null;

        }

        // Only the children view has a single known parent. Both parentPath and each child's
        // parentId are therefore filled for '0' alone, while the other views span items from many
        // folders.
        String listFilter = "0";
        if (inMsg.getArgument() != null) {
            listFilter = inMsg.getArgument();            
        }

        String parentPath = null;
        // The requested folder's full path becomes the parent path of every child in view '0'; for
        // the other views it stays null.
        if ("0".equals(listFilter)) {
            parentPath = inMsg.getFileObjPath().getFullPath();
        }

        String accountName = inMsg.getStorageObj().getStorageName();         

        Drive mGoogleDrive = createGoogleDriveDevice(accountName);
        if (null == mGoogleDrive) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 999
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    999);
            return null;
        }

        int errMsg = 0;
        FileList files = null;
        // Default query for view '0': non-trashed items whose parents include the folder id. Views
        // 1 to 3 replace it and do not use the folder id, although the checks above still required
        // one.
        String q = "trashed = false and '" + folderId + "' in parents";
        if ("3".equals(listFilter)) {
            q = "trashed = false and sharedWithMe";
        } else if ("2".equals(listFilter)) {
            q = "trashed = true";
        } else if ("1".equals(listFilter)) {
            q = "trashed = false and starred = true";
        }

        MyLog.d("GoogleDriveService", "query= " + q);

        Drive.Files.List query = null;
        FileObj[] fileObjs = null;
        try {
            // list() and setQ only build the request; nothing is sent until execute runs in the
            // loop below.
            query = mGoogleDrive.files().list().setQ(q);
            query.setMaxResults(PAGE_SIZE);                
        } catch (UserRecoverableAuthIOException e) {
            MyLog.e("GoogleDriveService", e.toString());
            errMsg = 2;
        } catch (GoogleJsonResponseException e) {
            MyLog.e("GoogleDriveService", e.toString());
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errReason = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                        + errReason);
                errMsg = parseErrMsg(errCode, errReason);

            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {
            MyLog.e("GoogleDriveService", e.toString());
            int errCode = e.getStatusCode();
            String errReason = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
            errMsg = 999;
        } catch (IOException e) {
            MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 206;
        }
        // An error while preparing the request is still answered in paged form, page 1 with end
        // page set, matching the shape of the page replies.
        if (errMsg != 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + errMsg + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104, errMsg, 1, true);
            return null;
        }

        // true while another page is still to be requested
        boolean isAllFineshed = false;
        int pageCount = 0;
        // Each iteration executes the list request once, turns the page into FileObjs and posts
        // one 104 reply. The token from the response is fed back into the same request object, so
        // the next execute fetches the following page.
        do {
            // By default assume the success call.
            errMsg = 0;
            int resultCode = -1;
            isAllFineshed = false;

            // A fresh MsgObj per page means each posted Message owns its object; reusing one would
            // change replies already handed to the handler.
            final MsgObj msgListFile = new MsgObj(inMsg.getStorageObj());
            msgListFile.setFileObjPath(item);
            msgListFile.setMsgId(inMsg.getMsgId());
            try {
                files = query.execute();

                // A non-empty next-page token means another page exists. A missing or empty token
                // makes this page the last one.
                if (files.getNextPageToken() != null && files.getNextPageToken().length() > 0) {
                    isAllFineshed = true;
                }

                // A page with no items leaves the files array unset, so the receiver gets a page
                // without files rather than an empty array.
                if (files.getItems() != null && files.getItems().size() > 0) {
                    fileObjs = new FileObj[files.getItems().size()];
                    MyLog.d("GoogleDriveService", "resulte.size: " + files.getItems().size());
                    for (int i = 0; i < files.getItems().size(); i++) {
                        Boolean isDirectory = false;
                        com.google.api.services.drive.model.File file = files.getItems().get(i);
                        isDirectory = GoogleFileUtility.isGoogleDirectory(file);                       
                        long fileSize = 0;
                        if (file.getFileSize() == null) {
                            fileSize = 0;
                        } else {
                            fileSize = file.getFileSize();
                        }

                        long time = 0;
                        DateTime fileTime = file.getModifiedDate();
                        if (fileTime != null) {
                            time = fileTime.getValue();
                        }

                        // Directories get the permission string 'DWR' and files '-WR'. A missing
                        // size or modified date becomes 0, so an entry without a date sorts as the
                        // epoch.
                        FileObj tmp = new FileObj(file.getTitle(), parentPath, isDirectory,
                                fileSize, time, isDirectory ? "DWR" : "-WR", false);
                        tmp.setFileId(file.getId());                        
                        // The parent id is filled only for the children view; items in the
                        // starred, trash or shared views can sit in any folder.
                        if ("0".equals(listFilter)) {
                            tmp.setParentId(folderId);
                        }

                        // Only the presence of a thumbnail link is recorded here. getFileThumbnail
                        // reads the link again from Drive when a thumbnail is requested.
                        tmp.setHasThumbnail(file.getThumbnailLink() != null);
                        tmp.setMimeType(file.getMimeType());

                        long createTime = 0;
                        DateTime createdTime = file.getCreatedDate();
                        if (createdTime != null) {
                            createTime = createdTime.getValue();
                        }
                        tmp.setCreateTime(createTime);

                        // Image metadata is copied when Drive returns it. A missing width or
                        // height becomes 0, camera make and model are copied even when null, and
                        // each coordinate is set only when present.
                        com.google.api.services.drive.model.File.ImageMediaMetadata imageMD = file
                                .getImageMediaMetadata();
                        if (imageMD != null) {
                            int height = 0, width = 0;
                            if (imageMD.getHeight() != null) {
                                height = imageMD.getHeight();
                            }

                            if (imageMD.getWidth() != null) {
                                width = imageMD.getWidth();
                            }

                            ImageObj imageObj = new ImageObj(width, height);
                            String cameraMake = imageMD.getCameraMake();
                            String cameraModel = imageMD.getCameraModel();
                            imageObj.setCameraMake(cameraMake);
                            imageObj.setCameraModel(cameraModel);

                            Location location = imageMD.getLocation();
                            if (location != null) {
                                Double latitude = location.getLatitude();
                                if (latitude != null) {
                                    imageObj.setLocationLatitude(latitude);
                                }

                                Double longitude = location.getLongitude();
                                if (longitude != null) {
                                    imageObj.setLocationLongitude(longitude);
                                }

                                Double altitude = location.getAltitude();
                                if (altitude != null) {
                                    imageObj.setLocationAltitude(altitude);
                                }
                            }                                

                            tmp.setImage(imageObj);
                        }


                        fileObjs[i] = tmp;
                    }
                    msgListFile.setFileObjFiles(fileObjs);
                }
                // Must run before the next execute. Without it the request keeps its old token and
                // the loop would fetch the same page again.
                query.setPageToken(files.getNextPageToken());
                resultCode = 1;
                // The first success of any worker posts message 1004, with auth_result 1 and this
                // account, to the service's own Messenger. hasSendAuthMsg limits this to once per
                // service instance.
                if ((resultCode == 1) && !hasSendAuthMsg) {
                    hasSendAuthMsg = true;
                    // MSG_AUTH_PROCESS_RESULT
                    Message authMsg = Message.obtain(null, 1004);
                    Bundle data = new Bundle();
                    data.putSerializable("auth_result", resultCode);
                    data.putSerializable("account_name", accountName);                     

                    authMsg.setData(data); 
                    try {
                        mGoogleDriveServiceMessenger.send(authMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                MyLog.e("GoogleDriveService", e.toString());
                // An auth failure returns the exception without posting this page, so the receiver
                // gets no 104 for it. Pages already posted stay posted, and GetFolderAsyncTask
                // then opens the authentication activity.
                return e;
            } catch (GoogleJsonResponseException e) {
                MyLog.e("GoogleDriveService", e.toString());
                GoogleJsonError error = e.getDetails();
                if (error != null) {
                    int errCode = error.getCode();
                    String errReason = error.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                            + errReason);
                    errMsg = parseErrMsg(errCode, errReason);

                } else {
                    errMsg = 999;
                }
            } catch (HttpResponseException e) {
                MyLog.e("GoogleDriveService", e.toString());
                int errCode = e.getStatusCode();
                String errReason = e.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
                errMsg = 999;
            } catch (IOException e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 206;
            } catch (Exception e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
            }
            // Any failure clears the more-pages flag, so the error reply is marked as the end page
            // and the loop stops. Example: page 1 succeeds with a token and page 2 throws an
            // IOException; the replies are page 1 (not end), then page 2 with error 206, result -1
            // and end page set.
            if (resultCode != 1) {
                isAllFineshed = false;
            }
            pageCount++;
            // set the page number
            msgListFile.setPageNum(pageCount);
            // The end-page flag is the inverse of the more-pages flag, so the receiver can stop
            // waiting once it sees true.
            msgListFile.setEndPage(!isAllFineshed);
            msgListFile.setResultCode(resultCode);
            msgListFile.setErrMsg(errMsg);

            final Message message = Message.obtain(null, 104, msgListFile);
            message.replyTo = replyTo;

            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + msgListFile.getErrMsg() + " ---------",
                    true);
            MyLog.d("GoogleDriveService", "---------\t" + "page Number: " + msgListFile.getPageNum() + " ---------",
                    true);
            MyLog.d("GoogleDriveService", "---------\t" + "is end page: " + msgListFile.getEndPage() + " ---------",
                    true);
            mCloudStorageHandler.sendMessage(message);
        } while (isAllFineshed);

        return errMsg == 0;
    }

    /**
     * Reads one file's metadata and replies once on 106 with the caller's MsgObj, whose path is
     * replaced by a FileObj describing the file. That FileObj also carries the download and
     * thumbnail links stamped to expire EXPIRE_TIME from now, plus the first parent's id and
     * title, which cost a second get request.
     */
    private Object getFileInfo(MsgObj inMsg, Messenger replyTo) {
        int resultCode = -1;

        FileObj item = inMsg.getFileObjPath();
        if (item == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    5);
            return null;
        }

        // The file is fetched by id; a path without one is rejected with error 5 before any client
        // is built.
        String itemId = item.getFileId();
        if (itemId == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    5);
            return null;
        }

        String accountName = inMsg.getStorageObj().getStorageName();         
        Drive mGoogleDrive = createGoogleDriveDevice(accountName);
        if (null == mGoogleDrive) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 999
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    999);
            return null;
        }

        int errMsg = 0;

        try {
            com.google.api.services.drive.model.File file = mGoogleDrive.files().get(itemId)
                    .execute();

            FileObj target = null;
            // Either link may be null when Drive omits it; both are stored on the result
            // unchanged.
            String downloadlink = file.getDownloadUrl();
            String thumbnaillink = file.getThumbnailLink();            
            Boolean isDirectory = GoogleFileUtility.isGoogleDirectory(file);             

            long fileSize = 0;
            if (file.getFileSize() == null) {
                fileSize = 0;
            } else {
                fileSize = file.getFileSize();
            }
            long time = 0;
            DateTime fileTime = file.getModifiedDate();
            if (fileTime != null) {
                time = fileTime.getValue();
            }
            // The parent path is taken from the request's FileObj, because Drive items have ids
            // and titles but no paths.
            target = new FileObj(file.getTitle(), item.getFileParentPath(), isDirectory, fileSize,
                    time, isDirectory ? "DWR" : "-WR", false);
            target.setFileId(file.getId());
            target.setHasThumbnail(file.getThumbnailLink() != null);
            target.setSourceUri(downloadlink);
            target.setThumbnailUri(thumbnaillink);
            // Example: fetched at 1,000,000 ms, the links are marked valid until 19,000,000 ms.
            target.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
            Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

            // Only the first parent is looked up. A failure in this second request is caught below
            // like any other and discards the result already built, since the path is replaced
            // only after this step.
            if (file.getParents() != null && file.getParents().size() > 0) {
                String parentID = file.getParents().get(0).getId();
                File parenFile = mGoogleDrive.files().get(parentID).execute();
                String parentName = parenFile.getTitle();                
                target.setParentId(parentID);
                target.setParentName(parentName);
            }

            com.google.api.services.drive.model.File.ImageMediaMetadata imageMD = file
                    .getImageMediaMetadata();

            if (imageMD != null) {
                int height = 0, width = 0;
                if (imageMD.getHeight() != null) {
                    height = imageMD.getHeight();
                }

                if (imageMD.getWidth() != null) {
                    width = imageMD.getWidth();
                }

                ImageObj imageObj = new ImageObj(width, height);
                String cameraMake = imageMD.getCameraMake();
                String cameraModel = imageMD.getCameraModel();
                imageObj.setCameraMake(cameraMake);
                imageObj.setCameraModel(cameraModel);

                Location location = imageMD.getLocation();
                if (location != null) {
                    Double latitude = location.getLatitude();
                    if (latitude != null) {
                        imageObj.setLocationLatitude(latitude);
                    }

                    Double longitude = location.getLongitude();
                    if (longitude != null) {
                        imageObj.setLocationLongitude(longitude);
                    }

                    Double altitude = location.getAltitude();
                    if (altitude != null) {
                        imageObj.setLocationAltitude(altitude);
                    }
                }  

                target.setImage(imageObj);
            }

            long createTime = 0;
            DateTime createdTime = file.getCreatedDate();
            if (createdTime != null) {
                createTime = createdTime.getValue();
            }
            target.setCreateTime(createTime);

            inMsg.setFileObjPath(target);
            resultCode = 1;
        } catch (UserRecoverableAuthIOException e) {
            // Returned before any 106 reply is posted; GetFileInfoAsyncTask then opens the
            // authentication activity.
            return e;
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errReason = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                        + errReason);
                errMsg = parseErrMsg(errCode, errReason);

            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {            
            int errCode = e.getStatusCode();
            String errReason = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
            errMsg = 999;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
            MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }

        // On failure resultCode stays -1 and the path still holds the request's own FileObj.
        inMsg.setResultCode(resultCode);
        inMsg.setErrMsg(errMsg);
        Message message = Message.obtain(null, 106, inMsg);
        message.replyTo = replyTo;

        MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
        MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + inMsg.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(message);        
        return errMsg == 0;
    }

	/**
	 * Fetches a bitmap for each requested file and posts one 107 reply per file, each carrying a
	 * clone of the FileObj with the thumbnail set. Every file takes two requests: a metadata get
	 * for the thumbnail link, then a GET of that link through the Drive client's request factory,
	 * so the same credential signs both.
	 */
	private Object getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
		int errMsg = 0;
		MsgObj.FileObj pathFile = msgObj.getFileObjPath();
		MsgObj.FileObj[] files;
		// Accepts the same two input shapes as splitTask, so a queued multi-file probe is served
		// here in one pass.
		if (pathFile != null) {
			files = new MsgObj.FileObj[1];
			files[0] = pathFile;
		} else {
			files = msgObj.getFileObjFiles();
		}

		if (null == files || 0 == files.length) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return null;
		}

		Drive service = createGoogleDriveDevice(msgObj.getStorageObj()
				.getStorageName());
		if (null == service) {
			// Send Failure Message
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 999);
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			short msgWhat = 107;
			errMsg = 0;
			short resultCode = -1;

			// An entry without an id is reported with error 5 on the original MsgObj, whose path
			// is set to that entry, and the loop moves on to the next file.
			if (null == files[i] || null == files[i].getFileId()) {
				MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
				msgObj.setFileObjPath(files[i]);
				sendErrMsg(msgObj, replyTo, 107, 5);
				continue;
			}

			MsgObj.FileObj file = MsgObj.FileObj.clone(files[i]);
			String fileId = file.getFileId();

			MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
			newMsgObj.setMsgId(msgObj.getMsgId());
			newMsgObj.setThumbnailType(msgObj.getThumbnailType());

			Bitmap thumbnail = null;

			try {
				// The link is read from Drive for each file rather than from the FileObj's stored
				// thumbnail URI, so its expiry does not matter here.
				String thumbnailLink = service.files().get(fileId).execute().getThumbnailLink();
				if (thumbnailLink != null) {
					HttpResponse resp = service
							.getRequestFactory()
							.buildGetRequest(
									new GenericUrl(thumbnailLink))
							.execute();
					// Bytes that BitmapFactory cannot decode give a null bitmap and error 999,
					// with result -1.
					thumbnail = BitmapFactory.decodeStream(resp
							.getContent());
					if (thumbnail != null) {
						MyLog.d("GoogleDriveService", file.getFileName() + " - setThumbnail : " + thumbnail.getWidth() + " x " + thumbnail.getHeight(), true);
						file.setThumbnail(thumbnail);
						resultCode = 1;
					} else {
						errMsg = 999; // server error
					}
				} else {
					// A file with no thumbnail link counts as success: the reply has result 1 and
					// a FileObj without a bitmap.
					MyLog.d("GoogleDriveService", "SOURCE IS NULL");
					resultCode = 1;
				}

				if (resultCode == 1) {
					if (!hasSendAuthMsg) {
						hasSendAuthMsg = true;

						Message authMsg = Message.obtain(null, 1004);
						Bundle b = new Bundle();

						b.putSerializable("auth_result", 1);
						b.putSerializable("account_name",
								msgObj.getStorageObj().getStorageName());

						authMsg.setData(b);

						try {
							mGoogleDriveServiceMessenger.send(authMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (UserRecoverableAuthIOException e) {
				// the caller handles the authorization request
				return e;

			} catch (GoogleJsonResponseException e) {
				// try google json error first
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
				// then try http response error
				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
				errMsg = 999;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errMsg = 206;
			} catch (Exception e) {
				MyLog.e("GoogleDriveService", e.toString());
				e.printStackTrace();
				errMsg = 999;
			}

			newMsgObj.setResultCode(resultCode);
			newMsgObj.setErrMsg(errMsg);
			newMsgObj.setFileObjPath(file);

			Message newMsg = Message.obtain(null, msgWhat, newMsgObj);
			newMsg.replyTo = replyTo;

			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);

			mCloudStorageHandler.sendMessage(newMsg);
		}
		// Only the last file's code decides the return value; errors on earlier files were already
		// posted in their own replies.
		return errMsg == 0;
	}

	/**
	 * Moves or copies the files in the files array into the folder given by the path. Progress is
	 * posted on reply 110 with result code 2, and a closing 110 follows with result 1 or -1.
	 * Argument '1' re-parents each file and counts progress in files; any other argument copies a
	 * tree expanded by GoogleFileUtility and counts progress in bytes. Auth failures become error
	 * 2 rather than a returned exception.
	 */
	private Object copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		short newMsgWhat = 110;
		short resultCode = -1;
		int errMsg = 0;

		String argument = msgObj.getArgument();
		MsgObj.FileObj copyDirObj = msgObj.getFileObjPath(); // dir
		MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles(); // ori

		// All four inputs are required; a null argument fails here even though only the value '1'
		// is tested later.
		if (copyDirObj == null || copyFileObj == null || copyFileObj.length == 0 || argument == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 5);
			return null;
		}

		// The target folder is addressed by id, so a path without one fails before any Drive
		// client is built.
		String parentIdTo = copyDirObj.getFileId();
		if (parentIdTo == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 5);
			return null;
		}

		Drive service = createGoogleDriveDevice(msgObj.getStorageObj()
				.getStorageName());

		if (null == service) {
			// Send Failure Message
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 999);
			return null;
		}

		try {
			MsgObj newMsgObj;

			// argument "1": re-parent each file into the target folder;
			// otherwise copy the expanded file tree
			if (argument.equals("1")) {
				// Move branch: one patch per file, in array order, each followed by its own
				// progress reply.
				for (int i = 0; i < copyFileObj.length; i++) {

					MsgObj.FileObj file = copyFileObj[i];
					String fileId = file.getFileId();

					// A file without an id stops the move here. Files before it have already been
					// moved and their progress posted; the closing reply then carries error 5.
					if (fileId == null) {
						errMsg = 5;
						break;
					}

					newMsgObj = new MsgObj(msgObj.getStorageObj());
					newMsgObj.setArgument(msgObj.getArgument());
					// Each progress reply carries the full request (files, path, argument and id)
					// together with the progress pair.
					newMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					newMsgObj.setFileObjPath(msgObj.getFileObjPath());
					newMsgObj.setMsgId(msgObj.getMsgId());

					File copiedFile;
					File parent = new File();
					// Patching parents with a one-element list replaces all of the file's parents,
					// so the file leaves its old folders instead of gaining a second one.
					// setFields('parents') limits the response to that field.
					parent.setParents(Arrays
							.asList(new ParentReference().setId(parentIdTo)));


					copiedFile = service.files().patch(fileId, parent).setFields("parents").execute();

					newMsgObj.setResultCode(2);
					// Progress counts files: the third of five files reports 3 of 5.
					newMsgObj.setCopyProgress(i + 1, copyFileObj.length);

					Message newMsg = Message.obtain(null, newMsgWhat,
							newMsgObj);
					newMsg.replyTo = replyTo;

					MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
					MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tupdate copy progress ---------", true);
					MyLog.d("GoogleDriveService", "---------\tcopy size: " + newMsgObj.getCopySize() + " total size: " + newMsgObj.getCopyTotalSize() + " ---------", true);

					mCloudStorageHandler.sendMessage(newMsg);
				}
			} else {
				double sizeCount = 0;
				// 1. expand copyFiles
				GoogleFileUtility.ExpandGoogleFilesInfo expandFilesInfo = GoogleFileUtility.expandFiles(service, copyFileObj);

				// Maps a path in the expanded tree to the Drive id created for it, with '/'
				// standing for the target folder. Example: for the entries '/A' and '/A/b.jpg',
				// '/A' resolves its parent '/' to the target, folder A is inserted and its id
				// stored under '/A', and b.jpg is then copied into that id. Each directory
				// therefore has to appear in the list before its contents.
				HashMap<String, String> parentsMap = new HashMap<String, String>();
				parentsMap.put("/", parentIdTo);
				// 2. create mirror directory in targetPath
				// 3. sync the files to cloud

				for (int i = 0; i < expandFilesInfo.files.size(); i++) {

					newMsgObj = new MsgObj(msgObj.getStorageObj());
					newMsgObj.setArgument(msgObj.getArgument());
					newMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					newMsgObj.setFileObjPath(msgObj.getFileObjPath());
					newMsgObj.setMsgId(msgObj.getMsgId());

					GoogleFileUtility.CopyFile file = expandFilesInfo.files.get(i);

					// java.io.File is used only to split the path into its parent and name;
					// nothing touches the local disk.
					java.io.File path = new java.io.File(file.mPath);

					if (file.mIsDirectory) {

						// A directory's parent path is looked up in the map, which only works when
						// that parent was created earlier in the list.
						String parentId = parentsMap.get(path.getParent());
						File folder = new File();
						folder.setTitle(path.getName());
						folder.setMimeType("application/vnd.google-apps.folder");
						folder.setParents(Arrays.asList(new ParentReference()
								.setId(parentId)));
						File destFolder = service.files().insert(folder)
								.execute();
						if (destFolder != null) {
							parentsMap.put(file.mPath,
									destFolder.getId());
						} else {
							MyLog.w("GoogleDriveService", "Error : can't insert Folder");
							// Throwing a plain Exception ends the whole copy with error 999.
							// Folders and files already created stay on Drive.
							throw new Exception("Error : can't insert Folder");
						}
					} else {
						String parentId = parentsMap.get(path.getParent());
						// Files check the lookup explicitly and abort the copy with error 999 when
						// their parent folder was never created.
						if (parentId == null) {
							MyLog.w("GoogleDriveService", "Error : can't get ParentId");
							throw new Exception("Error : can't get ParentId");
						}
						File fileDrive = new File();
						fileDrive.setParents(Arrays
								.asList(new ParentReference()
										.setId(parentId)));
						fileDrive.setTitle(path.getName());
						// Drive copies the source file server-side into the new parent, keeping
						// the name from the path; no file bytes pass through the device.
						fileDrive = service.files().copy(file.mFileId, fileDrive).execute();
						// Progress is reported in bytes against expandFilesInfo.totalSize. A null
						// file size adds nothing to the count.
						if (fileDrive.getFileSize() != null) {
							sizeCount += fileDrive.getFileSize();
						}

						newMsgObj.setResultCode(2);
						// Example: with totalSize 10 MB, after copying a 3 MB file and then a 2 MB
						// file the reports read 3 MB and then 5 MB of 10 MB. Directory entries
						// post no progress.
						newMsgObj.setCopyProgress(sizeCount,
								expandFilesInfo.totalSize);
						Message newMsg = Message.obtain(null, newMsgWhat,
								newMsgObj);
						newMsg.replyTo = replyTo;

						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tupdate copy progress ---------", true);
						MyLog.d("GoogleDriveService", "---------\tcopy size: " + newMsgObj.getCopySize() + " total size: " + newMsgObj.getCopyTotalSize() + " ---------", true);

						mCloudStorageHandler.sendMessage(newMsg);
					}
				}
			}

			// a file without id stops the copy as invalid input
			if (errMsg == 0) {
				resultCode = 1;
			}

		} catch (UserRecoverableAuthIOException e) {
			// Auth failures are reported as error 2 in the closing reply. This method never
			// returns the exception, which is why CopyUpdateAsyncTask has no activity handoff.
			errMsg = 2;
		} catch (GoogleJsonResponseException e) {
			// try google json error first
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
			// then try http response error
			int errCode = e.getStatusCode();
			String errMsgString = e.getMessage();
			MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
			errMsg = 999;
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = 206;
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = 999;
		} finally {
			// The finally posts the closing 110 on every path out of the try, reusing the
			// request's MsgObj. Its return decides the result: true only when no error code was
			// set.
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(errMsg);

			Message newMsg = Message.obtain(null,
					newMsgWhat, msgObj);
			newMsg.replyTo = replyTo;

			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			MyLog.d("GoogleDriveService", "---------\tcopy finishes ---------", true);

			mCloudStorageHandler.sendMessage(newMsg);
			return errMsg == 0;
		}
	}

    /**
     * Pairs a folder id with its first parent id, so getFolderId can walk the folder tree in
     * memory after a single listing.
     */
    private class Folder{
        private String folderId;
        private String parentId;
        public Folder(String fId,String pId){
            folderId = fId;
            parentId = pId;
        }
        
        public String getFolderId(){
            return folderId;
        }
        
        public boolean isParentIdEqual(String pid){
            return parentId.equals(pid);
        }
    }
    
    /**
     * Creates one folder inside the folder given by the path, named by the first entry of the
     * files array. It replies on 111 with the files array replaced by a FileObj for the new
     * folder, carrying the id Drive assigned.
     */
    private Object createFolder(MsgObj msgObj, Messenger replyTo) {       
        short resultCode = -1;
        int errMsg = 0;
        
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] folderObjs = msgObj.getFileObjFiles();
        if(fileObj == null || folderObjs ==null || folderObjs.length==0 || folderObjs[0]==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return null;
        }
        
        // Only the first entry's name is used; any further entries in the array are ignored.
        String folderName = folderObjs[0].getFileName();
        String targetFolderId = fileObj.getFileId();
        if(folderName==null||targetFolderId==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return null;           
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 999 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 999);
            return null;        
        }
        
        try {
            File content = new File();
            content.setTitle(folderName);
            // The folder MIME type is what makes Drive create a folder rather than an empty file.
            content.setMimeType("application/vnd.google-apps.folder");
            content.setParents(Arrays.asList(new ParentReference().setId(targetFolderId)));
            File file = msDrive.files().insert(content).execute();
            boolean isDirectory = GoogleFileUtility.isGoogleDirectory(file);
            long size = file.getFileSize() == null? 0:file.getFileSize();
            long modifyTimelong = 0;
            DateTime modifyTime = file.getModifiedDate();
            if(modifyTime!=null){
                modifyTimelong = modifyTime.getValue();
            }
            // The new entry takes its parent path from the request's path FileObj, and its id,
            // title, size and date from Drive's answer.
            MsgObj.FileObj newfile = new MsgObj.FileObj(
                    file.getTitle(),fileObj.getFileParentPath(),isDirectory,size,
                    modifyTimelong, isDirectory ? "DWR" : "-WR", false);
            newfile.setFileId(file.getId());
            newfile.setHasThumbnail(file.getThumbnailLink()!=null);
            // The reply's files array, which carried the requested name, now carries the created
            // folder, so the receiver reads the new id from the same field.
            msgObj.setFileObjFiles(new MsgObj.FileObj[]{newfile});
            if (file != null) {
                resultCode = 1;
            } else {
                errMsg = 999;
            }
        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 111, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService","GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
        MyLog.d("GoogleDriveService","---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;
    }
    
    /**
     * Moves each listed file to the Drive trash, in order, then replies once on 112. The files are
     * not deleted for good: views filtering on trashed = false stop showing them, while view '2'
     * of getFolderList still lists them.
     */
    private Object deleteFiles(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        MsgObj.FileObj[] deleteFileObj = msgObj.getFileObjFiles();
        if (deleteFileObj == null || deleteFileObj.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return null;
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d("GoogleDriveService","---------"+"\terrMsg: 999 ---------",true);
            sendErrMsg(msgObj, replyTo, 112, 999);
            return null;          
        }
        
        try {
            for (MsgObj.FileObj fileObj : deleteFileObj) {
                // A null entry or missing id stops the loop after the earlier files were already
                // trashed; the error 5 reply does not say which files were done.
                if (fileObj == null || fileObj.getFileId() == null) {
                	MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d("GoogleDriveService","---------"+"\terrMsg: 5 ---------",true);
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    return null;
                }             
                // An exception on any file also leaves the earlier ones trashed and skips the
                // rest; the reply carries one mapped error for the whole request.
                msDrive.files().trash(fileObj.getFileId()).execute();
            }
            resultCode = 1;
           
        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 112, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
        MyLog.d("GoogleDriveService", "---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;
        
    }
    
    /**
     * Renames the file given by the path to the name held by the first entry of the files array,
     * by patching only the title. It replies on 113 with the path replaced by a FileObj built from
     * Drive's answer.
     */
    private Object renameFile(MsgObj msgObj, Messenger replyTo) {       
        short resultCode = -1;
        int errMsg = 0;
        
        MsgObj.FileObj renameFile = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        
        if(renameFile==null||files==null||files.length==0||files[0]==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService","---------"+"\terrMsg: 5 ---------",true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return null;
        }
  
        // The new name travels in the files array and the target in the path, the same layout
        // createFolder uses.
        String newName = files[0].getFileName();
        String renameFileId = renameFile.getFileId();
        
        if (newName == null ||renameFileId==null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return null;       
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
        	MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 999 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 999);
            return null;       
        }
        
        try {
            File file = new File();
            file.setTitle(newName);
            File newFile = msDrive.files().patch(renameFileId, file).execute();
            // Success is judged by the title Drive returns; a different title counts as error 999
            // and leaves the path unchanged.
            if (newFile.getTitle().equals(newName)) {
            	resultCode = 1;
                boolean isDirectory = GoogleFileUtility.isGoogleDirectory(newFile);
                long size = newFile.getFileSize() == null? 0:newFile.getFileSize();
                long modifyTimelong = 0;
                DateTime modifyTime = newFile.getModifiedDate();
                if(modifyTime!=null){
                    modifyTimelong = modifyTime.getValue();
                }
                // The name comes from the patch body, which equals newName at this point; size,
                // dates and id come from Drive's answer.
                MsgObj.FileObj nfile = new MsgObj.FileObj(
                        file.getTitle(),renameFile.getFileParentPath(),isDirectory,size,
                        modifyTimelong, isDirectory ? "DWR" : "-WR", false);
                
                nfile.setFileId(newFile.getId());
                nfile.setHasThumbnail(newFile.getThumbnailLink()!=null);
                long createTimelong = 0;
                DateTime createTime = newFile.getCreatedDate();
                if(createTime!=null){
                    createTimelong = createTime.getValue();
                }
                nfile.setCreateTime(createTimelong);


                msgObj.setFileObjPath(nfile);
            } else {
                errMsg = 999;
            }

        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 113, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
        MyLog.d("GoogleDriveService", "---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;

    }
    
    // Collects into childfolderIdGroup the ids of all owned folders below rootId.
    private void searchChildFolder(Drive drive, String rootId, ArrayList<String> childfolderIdGroup) throws Exception{
        int errMsg=0;
        String errMsgString=null;
        Drive.Files.List request = null;
        // The query covers every non-trashed folder in the drive, not only those under rootId. The
        // tree is rebuilt locally from parent links instead of issuing one query per level.
        String qStrFolders = "trashed = false and mimeType = 'application/vnd.google-apps.folder'";
        
        try{
            request = drive.files().list().setQ(qStrFolders);
            // Pages of at most PAGE_SIZE folders; the loop below follows page tokens until none is
            // left.
            request.setMaxResults(PAGE_SIZE);
        }catch(UserRecoverableAuthIOException ex){
            errMsg = 2;
        }catch(GoogleJsonResponseException ex){
            GoogleJsonError error = ex.getDetails();
            if(error !=null){
                int errCode = error.getCode();
                errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        }catch(HttpResponseException ex){
            int errCode = ex.getStatusCode();
            errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
            errMsg = 999;
        }catch(IOException ex){
            ex.printStackTrace();
            errMsg = 206;
        } finally{
            // Errors are rethrown as a plain Exception whose message is the numeric code, e.g.
            // '206', which searchFileInAnyFolder parses back with Integer.valueOf.
            if(errMsg != 0){
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }
        }
        
        List<Folder> folderIdGroup = new ArrayList<Folder>();
        boolean havePage;
        do{
            FileList resulte = null;
            havePage = false;
            try{
                // Any failure inside the page loop throws at once and discards the pages already
                // read.
                resulte = request.execute();
                if(resulte.getNextPageToken()!=null && resulte.getNextPageToken().length()>0)
                    havePage=true;
                if(resulte.getItems()!=null&&resulte.getItems().size()>0){
                    MyLog.d("GoogleDriveService", "resulte.size: "+resulte.getItems().size());
                    for (int i = 0; i < resulte.getItems().size(); i++) {
                        File file = resulte.getItems().get(i);
                        Permission p = file.getUserPermission();
                        String role = null;
                        if (p != null)
                            role = p.getRole();
                        // Only folders the user owns that have a parent are kept, and only their
                        // first parent is recorded. A folder reachable only through a second
                        // parent link, or one owned by someone else, is not added to the searched
                        // set.
                        if (role != null && role.equals("owner")
                                && file.getParents() != null
                                && file.getParents().size() > 0) {
                            
                            String parentId = file.getParents().get(0).getId();
                            folderIdGroup.add(new Folder(file.getId(),parentId));
                        }
                    }
                }

                // Advancing the token before the next execute keeps the loop from requesting the
                // same page again.
                request.setPageToken(resulte.getNextPageToken());
            }catch(UserRecoverableAuthIOException ex){
                errMsg = 2;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(GoogleJsonResponseException ex){
                GoogleJsonError error = ex.getDetails();
                if(error !=null){
                    int errCode = error.getCode();
                    errMsgString = error.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                    errMsg = parseErrMsg(errCode, errMsgString);
                } else {
                    errMsg = 999;
                }
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(HttpResponseException ex){
                int errCode = ex.getStatusCode();
                errMsgString = ex.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                errMsg = 999;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(IOException ex){
                ex.printStackTrace();
                errMsg = 206;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
                throw new Exception(String.valueOf(errMsg));
            }catch(Exception e){
            	MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
                throw new Exception(String.valueOf(errMsg));
            }
        }while (havePage);
        // The walk starts only after every page is read, because a child folder can appear on an
        // earlier page than its parent.
        getFolderId(childfolderIdGroup, rootId, folderIdGroup);
    }
    
    // Walks the parent links recursively, adding every descendant of rootId.
    private void getFolderId(ArrayList<String> childfolderIdGroup, String rootId, List<Folder> folderIdGroup){
        // Example: with A under root, B under A and C under X, a call for root adds A, recurses
        // into A and adds B; C is never reached. Each level rescans the whole list, so the cost
        // grows with depth times the number of folders.
        for(int i =0;i<folderIdGroup.size();i++){
            Folder curFolder = folderIdGroup.get(i);
            if(curFolder.isParentIdEqual(rootId)){
                childfolderIdGroup.add(curFolder.getFolderId());
                getFolderId(childfolderIdGroup, curFolder.getFolderId(), folderIdGroup);
            }
        }
    }

	/**
	 * Searches for files within a folder and its child folders.
	 * @return true if all pages were read, false if a page failed, null on an early error
	 */
	private Object searchFileInAnyFolder(MsgObj msgObj, Messenger replyMessenger) {
		int errMsg = 0;
		String keyword = null;
		String fileId = null;
		String accountName = null;
		Drive drive = null;
		ArrayList<String> folderIdGroup;
		Drive.Files.List request = null;

		keyword = msgObj.getArgument();

		// The argument is the title fragment and the path names the folder to search; both are
		// required.
		if (keyword == null || msgObj.getFileObjPath() == null) {
			errMsg = 5;
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		fileId = msgObj.getFileObjPath().getFileId();
		accountName = msgObj.getStorageObj().getStorageName();
		drive = createGoogleDriveDevice(accountName);

		/* Check Drive device */
		if (drive == null) {
			errMsg = 999;
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		// The searched set starts with the folder itself, so its direct children match too, and
		// the subtree ids are appended after it.
		folderIdGroup = new ArrayList<String>();
		folderIdGroup.add(fileId);
		errMsg = 0;
		try {
			// Throws on any listing error, so a search never runs against a partial folder set.
			searchChildFolder(drive, fileId, folderIdGroup);
		} catch (Exception e) {
			MyLog.d("GoogleDriveService", "SEARCH CHILD FOLDER THROW EXCEPTION: " + e.getMessage());
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + e.getMessage() + " ---------", true);
			// The child folder search reports its error code as the exception message
			errMsg = Integer.valueOf(e.getMessage());

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		int childFolderNum = folderIdGroup.size();
		MyLog.d("GoogleDriveService", "childFolderNum: " + childFolderNum);

		// Escape the keyword so it stays inside the quoted query literal
		String escapedKeyword = keyword.replace("\\", "\\\\").replace("'", "\\'");
		String query = "trashed = false";
		// Drive matches 'title contains' across the whole drive; the results are filtered below to
		// files whose parent is in the collected set.
		query = query + " and title contains '" + escapedKeyword + "'";
		try {
			request = drive.files().list().setQ(query);
	        request.setMaxResults(PAGE_SIZE);
		} catch (UserRecoverableAuthIOException e) {
			errMsg = 2;
		} catch (GoogleJsonResponseException e) {
			GoogleJsonError errInfo = e.getDetails();
			int errCode;
			String errMsgString;
			if (errInfo != null) {
				errCode = errInfo.getCode();
				errMsgString = errInfo.getMessage();
				MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				errMsg = parseErrMsg(errCode, errMsgString);
			} else {
				errMsg = 999;
			}
		} catch (HttpResponseException e) {
			int errCode = e.getStatusCode();
			String errMsgString = e.getMessage();
			MyLog.d("GoogleDriveService", "HttpResponseException, errCode: "
					+ errCode + "; errMsg: " + errMsgString);
			errMsg = 999;
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = 206;
		} finally {
			// Returning from the finally ends the method whenever preparing the request failed,
			// with the error posted as page 1 and end page.
			if (errMsg != 0) {
				MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);
				sendErrMsg(msgObj, replyMessenger, 115,
						errMsg, 1, true);
				return null;
			}
		}

		int page = 0;
		boolean hasNextPage = false;
		do {
			errMsg = 0;
			hasNextPage = false;
			short resultCode = -1;
			// Each pass builds its own reply object carrying the keyword and request id.
			MsgObj returnObj = new MsgObj(msgObj.getStorageObj());
			returnObj.setArgument(msgObj.getArgument());
			returnObj.setMsgId(msgObj.getMsgId());
			try {
				FileList result = request.execute();
				if (result.getNextPageToken() != null
					&& result.getNextPageToken().length() > 0) {
					hasNextPage = true;
				}

				MyLog.d("GoogleDriveService", "resulte.size: " + result.getItems().size());

				if (result.getItems() != null && result.getItems().size() > 0) {
					ArrayList<MsgObj.FileObj> filelist = new ArrayList<MsgObj.FileObj>();

					String parentFileIdFromGroup, parentId;
					Iterator<String> folderIdIterator;
					boolean isFileUnderFolder = false;
					for (int i = 0; i < result.getItems().size(); i++) {
						File file = (File) result.getItems().get(i);
						parentId = null;
						if (file.getParents() != null && file.getParents().size() > 0) {
							parentId = file.getParents().get(0).getId();
						}

						// Check the file is under one of the searched folders
						isFileUnderFolder = false;
						// Linear scan of the id list for each result, and only the file's first
						// parent is compared. A file whose first parent lies outside the subtree
						// is dropped even if another parent is inside it.
						folderIdIterator = folderIdGroup.iterator();
						while (folderIdIterator.hasNext()) {
							parentFileIdFromGroup = folderIdIterator.next();
							if (parentId != null && parentFileIdFromGroup.equals(parentId)) {
								isFileUnderFolder = true;
								break;
							}
						}

						if (isFileUnderFolder) {
							boolean isFolder = GoogleFileUtility.isGoogleDirectory(file);
							String filePermissions = isFolder ?
									"DWR" : "-WR";
							long fileSize = file.getFileSize() == null ?
									0 : file.getFileSize();
							String sourceUrl = file.getDownloadUrl();
							String thumbnailUrl = file.getThumbnailLink();
							long modifyTime = 0;
							DateTime modifiedDate = file.getModifiedDate();
							if (modifiedDate != null) {
								modifyTime = modifiedDate.getValue();
							}
							MsgObj.FileObj mf = new MsgObj.FileObj(file.getTitle(), null,
									isFolder, fileSize, modifyTime, filePermissions, false);
							mf.setFileId(file.getId());
							mf.setHasThumbnail(file.getThumbnailLink() != null);
							mf.setSourceUri(sourceUrl);
							mf.setThumbnailUri(thumbnailUrl);
							mf.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

							Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

							// Extract media meta data if exist
							File.ImageMediaMetadata meta = file.getImageMediaMetadata();
							if (meta != null) {
								int height = 0;
								int width = 0;
								if (meta.getHeight() != null) {
									height = meta.getHeight();
								}
								if (meta.getWidth() != null) {
									width = meta.getWidth();
								}

								MsgObj.ImageObj image = new MsgObj.ImageObj(width, height);
								String cameraMake = meta.getCameraMake();
								String cameraModel = meta.getCameraModel();
								image.setCameraMake(cameraMake);
								image.setCameraModel(cameraModel);

								File.ImageMediaMetadata.Location map = meta.getLocation();
								if (map != null) {
									Double latitude = map.getLatitude();
									if (latitude != null)
										image.setLocationLatitude(latitude);
									Double longitude = map.getLongitude();
									if (longitude != null)
										image.setLocationLongitude(longitude);
									Double altitude = map.getAltitude();
									if (altitude != null)
										image.setLocationAltitude(altitude);
								}

								mf.setImage(image);
							}

							long createTime = 0;
							DateTime createdDate = file.getCreatedDate();
							if (createdDate != null) {
								createTime = createdDate.getValue();
							}
							mf.setCreateTime(createTime);

							filelist.add(mf);
						}
					}
					if (filelist.size() > 0) {
						MsgObj.FileObj[] tempArray = filelist
								.toArray(new MsgObj.FileObj[filelist.size()]);
						returnObj.setFileObjFiles(tempArray);
					}
				}
				request.setPageToken(result.getNextPageToken());
				resultCode = 1;
				// Report the successful authorization once
				if (resultCode == 1 && !hasSendAuthMsg) {
					hasSendAuthMsg = true;
					Message authMsg = Message.obtain(null, 1004);
					Bundle bundle = new Bundle();
					bundle.putSerializable("auth_result", 1);
					bundle.putSerializable("account_name", msgObj.getStorageObj().getStorageName());
					authMsg.setData(bundle);
					try {
						mGoogleDriveServiceMessenger.send(authMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} catch (UserRecoverableAuthIOException e) {
				// An auth failure here is reported as error 2 on a page reply instead of being
				// returned, so this search never opens the authentication activity.
				errMsg = 2;
			} catch (GoogleJsonResponseException e) {
				GoogleJsonError errInfo = e.getDetails();
				int errCode;
				String errMsgString;
				if (errInfo != null) {
					errCode = errInfo.getCode();
					errMsgString = errInfo.getMessage();
					MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: "
							+ errCode + "; errMsg: " + errMsgString);
					errMsg = parseErrMsg(errCode, errMsgString);
				} else {
					errMsg = 999;
				}
			} catch (HttpResponseException e) {
				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				MyLog.d("GoogleDriveService", "HttpResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				errMsg = 999;
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = 206;
			} catch (Exception e) {
				MyLog.e("GoogleDriveService", e.toString());
				e.printStackTrace();
				errMsg = 999;
			} finally {
				// A page is posted only when it has matches or is the last one. Middle pages
				// without matches are dropped, and page numbers count posted pages only. An error
				// thrown by execute leaves hasNextPage false, so the error goes out as the end
				// page. Example: three result pages with matches only on page 2 give two replies,
				// numbered 1 and 2, the second marked end.
				returnObj.setEndPage(!hasNextPage);
				if (returnObj.getEndPage() || returnObj.getFileObjFiles() != null) {
					returnObj.setPageNum(++page);
					returnObj.setResultCode(resultCode);
					returnObj.setErrMsg(errMsg);
					Message returnMsg = Message.obtain(null, 115, returnObj);
					returnMsg.replyTo = replyMessenger;

					MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
					MyLog.d("GoogleDriveService", "---------\terrMsg: " + returnObj.getErrMsg() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tpage Number: " + returnObj.getPageNum() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tis end page: " + returnObj.getEndPage() + " ---------", true);
					mCloudStorageHandler.sendMessage(returnMsg);
				}
			}
		} while (hasNextPage);

		return errMsg == 0 ? true : false;
	}

    /**
     * Whole-drive title search used when the path id is 'root'. It does not check that a match
     * lies under root: it keeps any file the user owns that has a parent, and posts every page on
     * 115. Returns the auth exception from a page request, null after an input error, otherwise
     * whether the last page succeeded.
     */
    private Object searchFileInRootFolder(MsgObj obj, Messenger replyTo) {
        String name = obj.getArgument();
        if (name == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            final int errMsg = 5;
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            this.sendErrMsg(obj, replyTo, 115, errMsg);
            return null;
        }

        Drive service = this.createGoogleDriveDevice(obj.getStorageObj().getStorageName());
        if (service == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            final int errMsg = 999;
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            this.sendErrMsg(obj, replyTo, 115, errMsg);
            return null;
        }

        int errMsg = 0;

        // Escape backslashes and single quotes so the name stays inside the query literal
        String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
        String query = "trashed = false and title contains '" + escapedName + "'";
        Drive.Files.List request = null;
        try {
            request = service.files().list().setQ(query);
            request.setMaxResults(PAGE_SIZE);
        } catch (UserRecoverableAuthIOException userRecoverableEx) {
            errMsg = 2;
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError details = e.getDetails();
            if (details != null) {
                int errCode = details.getCode();
                String errString = details.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errString);
                errMsg = this.parseErrMsg(errCode, errString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {
            int errCode = e.getStatusCode();
            String errString = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errString);
            errMsg = 999;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = 206;
        }

        if (errMsg != 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            this.sendErrMsg(obj, replyTo, 115, errMsg, 1, true);
            return null;
        }

        // Handle next page
        int pageNum = 0;
        boolean hasMorePage = false;

        do {
            short resultCode = -1;
            errMsg = 0; //reset error msg
            MsgObj pageMsgObj = new MsgObj(obj.getStorageObj());
            pageMsgObj.setArgument(obj.getArgument());
            pageMsgObj.setMsgId(obj.getMsgId());

            try {
                // Unlike the folder-scoped search, every page is posted here, even one where
                // nothing was kept.
                FileList resulte = request.execute();

                if (resulte.getNextPageToken() != null && resulte.getNextPageToken().length() > 0) {
                    hasMorePage = true;
                } else {
                    hasMorePage = false;
                }

                MyLog.d("GoogleDriveService", "resulte.size: " + resulte.getItems().size());

                // A page with no items leaves pageMsgObj's file list unset.
                if (resulte.getItems() != null && resulte.getItems().size() > 0) {
                    List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
                    for (int i = 0; i < resulte.getItems().size(); i++) {

                        File file = resulte.getItems().get(i);
                        Permission userPermission = file.getUserPermission();
                        String role = null;

                        if (userPermission != null) {
                            role = userPermission.getRole();
                        }
                        // Owned files with a parent are kept. Anything else, such as items only
                        // shared with the user, is just logged and left out of the page.
                        if ((role != null && role.equals("owner"))
                                && (file.getParents() != null && file.getParents().size() > 0)) {
                            boolean isDir = GoogleFileUtility.isGoogleDirectory(file);

                            long fileSize = file.getFileSize() == null ? 0 : file.getFileSize();
                            String downloadUrl = file.getDownloadUrl();
                            String iconLink = file.getThumbnailLink();

                            String parentId = file.getParents().get(0).getId();

                            long lastModifyTime = 0;
                            DateTime lastModifyDateTime = file.getModifiedDate();
                            if (lastModifyDateTime != null) {
                                lastModifyTime = lastModifyDateTime.getValue();
                            }

                            MsgObj.FileObj addfile = new MsgObj.FileObj(
                                    file.getTitle(),
                                    null,
                                    isDir,
                                    fileSize,
                                    lastModifyTime,
                                    (isDir ? "DWR" : "-WR"),
                                    false
                            );
                            addfile.setFileId(file.getId());
                            addfile.setHasThumbnail(file.getThumbnailLink() != null);
                            addfile.setParentId(parentId);
                            addfile.setSourceUri(downloadUrl);
                            addfile.setThumbnailUri(iconLink);
                            addfile.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

                            MyLog.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

                            long createTime = 0;
                            DateTime createDateTime = file.getCreatedDate();
                            if (createDateTime != null) {
                                createTime = createDateTime.getValue();
                            }
                            addfile.setCreateTime(createTime);

                            files.add(addfile);
                        } else {
                            MyLog.d("GoogleDriveService", "this file is shared with me, NAME:" + file.getTitle() + "; ID: " + file.getId());
                        }
                    }
                    int itemSize = files.size();
                    if (itemSize > 0) {
                        MsgObj.FileObj[] returnfiles = files.toArray(new MsgObj.FileObj[itemSize]);
                        pageMsgObj.setFileObjFiles(returnfiles);
                    } else {
                        // An empty kept list is sent as a null files array, the same as a page
                        // with no items at all.
                        pageMsgObj.setFileObjFiles(null);
                    }
                }

                request.setPageToken(resulte.getNextPageToken());
                resultCode = 1;

                if (resultCode == 1 && !hasSendAuthMsg) {
                    hasSendAuthMsg = true;

                    Message msg = Message.obtain(null, 1004);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_result", 1);
                    bundle.putSerializable("account_name", obj.getStorageObj().getStorageName());
                    msg.setData(bundle);

                    try {
                        mGoogleDriveServiceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UserRecoverableAuthIOException userRecoverableEx) {
                // Here the auth failure is returned, and SearchFileAsyncTask opens the
                // authentication activity; pages already posted stay posted.
                return userRecoverableEx;
            } catch (GoogleJsonResponseException e) {
                GoogleJsonError details = e.getDetails();
                if (details != null) {
                    int errCode = details.getCode();
                    String errString = details.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errString);
                    errMsg = this.parseErrMsg(errCode, errString);
                } else {
                    errMsg = 999;
                }
            } catch (HttpResponseException e) {
                int errCode = e.getStatusCode();
                String errString = e.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errString);
                errMsg = 999;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = 206;
            } catch (Exception e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
            }

            // A failed page ends the loop and is posted as the end page with result -1.
            if (resultCode != 1) {
                hasMorePage = false;
            }
            pageMsgObj.setPageNum(++pageNum);
            pageMsgObj.setEndPage(!hasMorePage);
            pageMsgObj.setResultCode(resultCode);
            pageMsgObj.setErrMsg(errMsg);

            Message msg = Message.obtain(null, 115, pageMsgObj);
            msg.replyTo = replyTo;

            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ pageMsgObj.getErrMsg() + " ---------", true);
            MyLog.d("GoogleDriveService", "---------\tpage Number: "+ pageMsgObj.getPageNum() + " ---------", true);
            MyLog.d("GoogleDriveService", "---------\tis end page: "+ pageMsgObj.getEndPage() + " ---------", true);

            mCloudStorageHandler.sendMessage(msg);
        } while (hasMorePage); // end of do-while loop

        return errMsg == 0;
    }

	/**
	 * Finds every owned media file of one kind across the drive by querying each MIME type of the
	 * chosen list in turn and streaming the results on reply 119. Page numbers run on across MIME
	 * types. Each result carries its parent folder's name and dates, and the end-page flag is set
	 * only on the last MIME type's last page or on an error.
	 */
	private Object searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
		String type = msgObj.getArgument();
		if (type == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 5);
			return null;
		}
		String[] FILE_EXT = null;
		// 101 selects the audio list, 102 images and 103 video; any other number leaves FILE_EXT
		// null and fails with error 5.
		switch (Integer.valueOf(type)) {
		case 101:
			FILE_EXT = FILE_EXT_MUSIC;
			break;
		case 102:
			FILE_EXT = FILE_EXT_IMAGE;
			break;
		case 103:
			FILE_EXT = FILE_EXT_VIDEO;
			break;
		}
		if (FILE_EXT == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 5);
			return null;
		}
		
		String query;
		
		int errMsg = 0; // error message
		int pageNumber = 0;

		Drive service = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
		if (service != null) {
			// Parent folder details keyed by parent id, stored as name, last modified and create
			// time. One get request fills each distinct parent, and the cache lives for the whole
			// search across all MIME types. Example: 50 photos in 2 folders cost 2 extra requests.
			HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
			for (int j = 0; j < FILE_EXT.length; j++) {
				MyLog.d("GoogleDriveService", "J num: " + j + "; content: "
						+ FILE_EXT[j]);
				
				errMsg = 0; // error message 
				query = "mimeType = '" + FILE_EXT[j] + "'";
				query = "trashed = false and " + query; // need to add this line, otherwise will also query the trashed items
							
				Drive.Files.List request = null;
				try {
					request = service.files().list()
							.setQ(query);
				} catch (UserRecoverableAuthIOException e) {
					errMsg = 2;
				} catch (GoogleJsonResponseException e) {
					GoogleJsonError error = e.getDetails();
					if (error != null) {
						int errCode = error.getCode();
						String errMsgText = error.getMessage();
						MyLog.d("GoogleDriveService",
								"GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
						errMsg = parseErrMsg(errCode, errMsgText);
					} else {
						errMsg = 999;
					}
				} catch (HttpResponseException e) {
					int errCode = e.getStatusCode();
					String errMsgText = e.getMessage();
					MyLog.d("GoogleDriveService",
							"HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
					errMsg = 999;
				} catch (IOException e) {
					errMsg = 206;
					e.printStackTrace();
				}
				finally{
					// A failure while preparing any MIME type's query ends the whole search with
					// an error page numbered after the pages already sent.
					if(errMsg != 0){
						pageNumber++;
						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);
						sendErrMsg(msgObj, replyTo, 119, errMsg, pageNumber, true);
						return null;
					}
				}
				
				// request is set here, because the finally above has already returned whenever
				// preparation failed.
				request.setMaxResults(PAGE_SIZE);
				short resultCode = -1;
				boolean retrieveFolderData = false;
				boolean noMoreData = false;
				int folderNum = 0;
				// Inner loop: one pass per page of the current MIME type, with the result code,
				// error and flags reset on each pass.
				do {
					MyLog.d("GoogleDriveService", "start---j: " + j);
					noMoreData = false;
					retrieveFolderData = false;
					resultCode = -1;
					errMsg = 0;
					MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
					responseMsgObj.setArgument(msgObj.getArgument());
					responseMsgObj.setMsgId(msgObj.getMsgId());
					folderNum = 0;
					try {
						FileList files = request
								.execute();
						// retrieveFolderData means another page of this MIME type exists; it
						// drives the inner do-while.
						if (files != null && files.getNextPageToken() != null) {
							retrieveFolderData = files.getNextPageToken().length() > 0;
						} else {
							retrieveFolderData = false;
						}
						MyLog.d("GoogleDriveService",
								"size: "
										+ files.getItems().size());
						if (files.getItems() != null && files.getItems().size() > 0) {	
							List<MsgObj.FileObj> filedata = new ArrayList<MsgObj.FileObj>();					
							for (int i = 0; i < files.getItems().size(); i++) {
								long fileSize;
								String id = null;
								boolean isFolder = false;
								File mFile = (File) files.getItems().get(i);
								Permission perm = mFile.getUserPermission();
								String role = null;
								if (perm != null) {
									role = perm.getRole();
								}
								// only files owned by the user and having a parent folder
								if(role != null && role.equals("owner") && mFile.getParents() != null && mFile.getParents().size() > 0) {
									isFolder = GoogleFileUtility.isGoogleDirectory(mFile);
									id = mFile.getId();
									fileSize = (mFile.getFileSize() == null) ? 0 : mFile.getFileSize();
									String sourceUri = mFile.getDownloadUrl();
									String thumbnailUri = mFile.getThumbnailLink();
									String parentId = mFile.getParents().get(0).getId();
									DateTime date = mFile.getModifiedDate();
									long lastModified = 0;
									if (date != null)
										lastModified = date.getValue();								
	
									String permission = (isFolder) ? "DWR" : "-WR";
	
									MsgObj.FileObj addfile = new MsgObj.FileObj(mFile.getTitle(), null, isFolder, fileSize, lastModified, permission, false);
									addfile.setFileId(id);
									addfile.setHasThumbnail(mFile.getThumbnailLink() != null);
									addfile.setParentId(parentId);
									addfile.setSourceUri(sourceUri);
									addfile.setThumbnailUri(thumbnailUri);
									addfile.setUrlExpiresIn(System.currentTimeMillis()+EXPIRE_TIME);
									Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis()+EXPIRE_TIME));
									addfile.setMimeType(mFile
											.getMimeType());
									File.ImageMediaMetadata metaData = mFile
											.getImageMediaMetadata();								
									if (metaData != null) {
										int imgHeight = 0;
										int imgWidth = 0;
										if (metaData.getHeight() != null)
											imgHeight = metaData.getHeight();
										if (metaData.getWidth() != null)
											imgWidth = metaData.getWidth();
										MsgObj.ImageObj imageObj = new MsgObj.ImageObj(imgWidth, imgHeight);
	
										String cameraMake = metaData.getCameraMake();
										String cameraModel = metaData.getCameraModel();
	
										imageObj.setCameraMake(cameraMake);
										imageObj.setCameraModel(cameraModel);
	
										File.ImageMediaMetadata.Location location = metaData
												.getLocation();
										if (location != null) {
											Double locationLatitude = location
													.getLatitude();
											if (locationLatitude != null)
												imageObj.setLocationLatitude(locationLatitude);
	
											Double locationLongitude = location
													.getLongitude();
											if (locationLongitude != null)
												imageObj.setLocationLongitude(locationLongitude);
	
											Double locationAltitude = location
													.getAltitude();
											if (locationAltitude != null)
												imageObj.setLocationAltitude(locationAltitude);
	
										}
										addfile.setImage(imageObj);
									}
									long createTime = 0;
									DateTime crDate = mFile.getCreatedDate();
									if (crDate != null)
										createTime = crDate.getValue();
									addfile.setCreateTime(createTime);
	
									// parent folder info is cached per parent id
									Object[] info = parentInfoHashMap.get(parentId);
									// A failure fetching a parent is rethrown to the outer
									// catches, so the whole page fails, is posted as the end page,
									// and the search stops.
									if (info == null) {
										try {
											folderNum++;
											File folder = service.files()
													.get(parentId)
													.execute();
											String folderName = folder.getTitle();
											long lastModifiedParent = 0;
											DateTime lm = folder
													.getModifiedDate();
											if (lm != null)
												lastModifiedParent = lm
														.getValue();
											long createTimeParent = 0;
											DateTime crp = folder.getCreatedDate();
											if (crp != null)
												createTimeParent = crp.getValue();
	
											info = new Object[] {
													folderName,
													lastModifiedParent,
													createTimeParent };
											parentInfoHashMap.put(parentId, info);
										} catch (IOException e) {
											MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!IOException!!!!!!!!!!!!!!!!!!!!!!!!"+e.getMessage());
											throw e;
										} catch (Exception e) {
											MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!Exception!!!!!!!!!!!!!!!!!!!!!!!!"+e.getMessage());
											throw e;
										}
									}
									// info is set at this point in every case, from the cache or
									// the fetch above, because a failed fetch has already thrown.
									if (info != null) {
										addfile.setParentName((String) info[0]);
										addfile.setParentLastModified(((Long) info[1])
												.longValue());
										addfile.setParentCreateTime(((Long) info[2])
												.longValue());
										
									}
									else
									{
										MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!INFO IS NULL!!!!!!!!!!!!!!!!!!!!!!!!");
									}
									filedata.add(addfile);
								}
							}
							
							int resultCount = filedata.size();
							if (resultCount > 0) {
								MsgObj.FileObj[] data = filedata.toArray(new MsgObj.FileObj[resultCount]);
								responseMsgObj.setFileObjFiles(data);
							} else {
								MyLog.d("GoogleDriveService", "size: 0");
								// noMoreData marks a page with nothing kept, either because it was
								// empty or because no item was owned with a parent.
								noMoreData = true;
							}
						} else {
							MyLog.d("GoogleDriveService", "size: 0");
							noMoreData = true;
						}
						resultCode = 1;
						request.setPageToken(files
								.getNextPageToken());

						// report the authorized account once
						if (resultCode == 1) {
							if (hasSendAuthMsg == false) {
								hasSendAuthMsg = true;
								Message authrizeMsg = Message.obtain(null,
										1004);
								Bundle bundleAuthData = new Bundle();
								bundleAuthData.putSerializable(
										"auth_result",
										1);
								bundleAuthData
										.putSerializable(
												"account_name",
												msgObj.getStorageObj().getStorageName());
								authrizeMsg.setData(bundleAuthData);
								try {
									mGoogleDriveServiceMessenger.send(authrizeMsg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}catch(UserRecoverableAuthIOException re){
						MyLog.d("GoogleDriveService", re.toString());
						return re;
					} catch (GoogleJsonResponseException e) {
						MyLog.d("GoogleDriveService", e.toString());
						GoogleJsonError error = e.getDetails();
						if (error != null) {
							int errCode = error.getCode();
							String errMsgText = error.getMessage();
							MyLog.d("GoogleDriveService",
									"GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
							errMsg = parseErrMsg(errCode, errMsgText);
						} else {
							errMsg = 999;
						}
					} catch (HttpResponseException e) {
						MyLog.d("GoogleDriveService", e.toString());
						int errCode = e.getStatusCode();
						String errMsgText = e.getMessage();
						MyLog.d("GoogleDriveService",
								"HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
						errMsg = 999;
					} catch (IOException e) {
						MyLog.d("GoogleDriveService", e.toString());
						errMsg = 206;
						e.printStackTrace();
					} catch (Exception e){
						MyLog.e("GoogleDriveService", e.toString());
						e.printStackTrace();
						errMsg = 999;
					}
					// empty pages are skipped except for the last mime type
					if(!noMoreData || j == FILE_EXT.length - 1)
					{
						MyLog.d("GoogleDriveService", "TEMPNUM: "+folderNum);
						pageNumber++;
						responseMsgObj.setPageNum(pageNumber);
						// Example for images (four MIME types): gif gives one page with files, png
						// nothing, jpeg two pages, bmp nothing. The replies are pages 1, 2 and 3
						// with end false, then bmp's empty page 4 with end true, because an empty
						// page of the last type is still sent.
						if(resultCode == -1 || ((j == FILE_EXT.length - 1) && !retrieveFolderData))
							responseMsgObj.setEndPage(true);
						else
							responseMsgObj.setEndPage(false);

						responseMsgObj.setErrMsg(errMsg);
						responseMsgObj.setResultCode(resultCode);
						Message msg = Message
								.obtain(null,
										119,
										responseMsgObj);
						msg.replyTo = replyTo;
						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", true);
						mCloudStorageHandler.sendMessage(msg);
					}
					// A failed page has already been posted as the end page, so the search stops
					// here and returns null.
					if(resultCode == -1)
						return null;
					MyLog.d("GoogleDriveService", "end---j: " + j);
				} while (retrieveFolderData);
			}
		} else {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 999);
			return null;
		}
		return (errMsg == 0);
	}

	/**
	 * Runs getStorageUsage and, when it returns the auth exception, hands the auth intent to the
	 * authentication activity.
	 */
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

					// The intent is built once and kept in the service field, shared by every task
					// and every PreTaskManager.
					if (fakeActivityIntent == null) {
						fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
					}
					UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
					Intent intent = e.getIntent();

					// If the activity has registered its messenger, it is brought forward and
					// handed the auth intent in message 1005. NEW_TASK is needed because mContext
					// may not be an Activity.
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
						// Otherwise CLEAR_TASK with NEW_TASK clears any existing task of the
						// activity before starting it, and the auth intent rides along as the
						// auth_intent extra.
						fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						fakeActivityIntent.putExtra("auth_intent", intent);
						mContext.startActivity(fakeActivityIntent);
					}
				}
			}
		}
	}

	/**
	 * Runs getFileUri either for a request splitUrlTask has cut down to one file, or for the whole
	 * multi-file request when the task was queued as a probe.
	 */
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

			// Only the auth exception triggers the handoff; a Boolean or null result needs nothing
			// more here, since getFileUri has already posted its replies.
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

	/**
	 * Holds one account's requests until the account is known to be authorized. The first task
	 * added runs as a probe on a private single-thread executor. Its outcome, delivered through
	 * the CloudTask completion listener, either releases the queue, leaves it waiting for the
	 * authentication result, or moves on to probe with the next pending task.
	 */
	private class PreTaskManager {

		private String mAccountName;
		private ArrayList<CloudTask> mTaskList;
		/**
		 * Set once a probe succeeds or an auth result or has-auth message arrives; handleMessage
		 * then bypasses the queue for this account.
		 */
		private boolean mHasAuthority;
		/**
		 * True while the account waits on the authentication activity. New tasks are then only
		 * queued, and folder or media requests reopen the activity.
		 */
		private boolean mIsWaitingAuthResult;
		/**
		 * True while a probe runs, so addTask does not start a second one.
		 */
		private boolean mHasRunningTask;

		/**
		 * Each account gets its own executor, so probes for different accounts can run side by
		 * side while one account's probes run one at a time.
		 */
		private ExecutorService sPreExecutorService = Executors.newFixedThreadPool(1);

		public PreTaskManager(String accountName) {
			mAccountName = accountName;
			mTaskList = new ArrayList<>();
			mHasAuthority = false;
			mIsWaitingAuthResult = false;
			mHasRunningTask = false;
		}

		/**
		 * Appends the task, then either reopens the authentication activity when a result is
		 * awaited, or starts a probe when none is running.
		 */
		public void addTask(CloudTask task) {

			MyLog.d("GoogleDriveService", "-------------ADD TASK----------------", true);
			MyLog.d("GoogleDriveService", "account name: " + mAccountName, true);
			mTaskList.add(task);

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

		/**
		 * Only folder listings and media searches reopen the activity. It is started with NEW_TASK
		 * and no new auth intent, only whatever extras the shared intent already holds.
		 */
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
		 * First task in list order whose AsyncTask status is PENDING, meaning it was never
		 * executed; running and finished tasks are passed over.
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
		 * Only a task actually found in the list is affected: a running one is cancelled with
		 * interruption, a pending one is just dropped.
		 */
		private void removeTask(CloudTask task) {
			if (mTaskList.remove(task)) {
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
			}
		}

		/**
		 * Starts the first pending task as a probe. The listener reads taskResult 1 as success, -1
		 * as a need for authorization and 0 as a failure unrelated to authorization.
		 */
		private void notifyPreTaskListChanged() {

			CloudTask task = getPendingTask();

			if (task != null) {
				// The listener is attached before execution, so it is in place when the probe
				// finishes.
				task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
					@Override
					public void onTaskFinsh(int taskResult) {
						// Success proves access: the probe leaves the list and every remaining
						// task goes to the shared queues, thumbnail and URI requests through the
						// split helpers.
						if (taskResult == 1) {

							// set hasAuthority true
							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " is success which means that the account has authorization, so, remove current task"
									+ " and move other tasks to CommonTaskList", true);
							removeTask(task);
							// run other tasks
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
							MyLog.d("GoogleDriveService", "set mHasAuthority of account: " + mAccountName + " to true", true);
							mHasAuthority = true;
							mIsWaitingAuthResult = false;

						} else if (taskResult == -1) {

							// waitting for authority result for account
							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " throw UserRecoverableAuthIOException which means that the account" + " don't have authorization"
									+ ", so, we will wait for result of authorization page", true);
							// The probe stays in the list; processTaskList later replays it as a
							// fresh copy or fails it once the authentication result arrives.
							mIsWaitingAuthResult = true;
						} else if (taskResult == 0) {

							MyLog.d("GoogleDriveService", "the request about account: " + mAccountName + " don't throw UserRecoverableAuthIOException,"
									+ " but the result is not success too, so, we will run the next task ", true);
							mIsWaitingAuthResult = false;
							removeTask(task);

							// After a non-auth failure the queue is released if access was already
							// proven; otherwise the next pending task becomes the probe, so one
							// bad request does not block the others. Example: a rename with a bad
							// id finishes with 0, and the queued folder list then runs as the next
							// probe.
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
				mHasRunningTask = true;
				// executeOnExecutor with the account's own executor, not the AsyncTask default, so
				// this probe does not wait behind other accounts' work.
				task.executeOnExecutor(sPreExecutorService);
			}
		}
	}

	/**
	 * Reads the quota totals from the Drive about resource into the request's StorageObj and
	 * replies on 103 with the same MsgObj. Missing totals become 0, and the result stays -1 on any
	 * error.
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
			// One about request gives both numbers; no per-file listing is needed.
			About about = service.about().get().execute();
			MyLog.d("GoogleDriveService", "Total quota : " + Formatter.formatFileSize(mContext, about.getQuotaBytesTotal()) + " , Used quota : "
					+ Formatter.formatFileSize(mContext, about.getQuotaBytesUsed()));
			long totalQuota = 0;
			// Each total is checked for null before unboxing, so a missing value is stored as 0
			// rather than failing.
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
	 * Resolves the download and thumbnail links for each file in the files array and posts one 126
	 * reply per file. The returned flag reflects the last file only. An auth failure on any file
	 * returns the exception at once, and the remaining files get no reply.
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

		// Each file gets its own result and error code, reset at the top of every pass.
		for (int i = 0; i < files.length; i++) {
			short result = -1;
			errMsg = 0;
			MsgObj.FileObj fileObj = files[i];

			// An entry without an id is reported with error 5 on the original MsgObj, with that
			// entry as its path, and the loop continues with the next file.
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

				// The links and their expiry are written into the caller's FileObj from the array,
				// and the reply then carries that same object as its path.
				fileObj.setSourceUri(sourceUrl);
				fileObj.setThumbnailUri(thumbnailUrl);

				fileObj.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

				Log.d("GoogleDriveService", "EXPIRES TIME: " + fileObj.getUrlExpiresIn());

				result = 1;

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
				// Returning here skips the replies for this file and every later one;
				// GetFileUriAsyncTask then opens the authentication activity.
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
	 * Does not contact Drive: every call answers 127 with result -1 and error 202.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyToMessenger) {

		MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
		MyLog.d("GoogleDriveService", "---------\terrMsg: 202 ---------", true);

		sendErrMsg(msgObj, replyToMessenger, 127, 202);
	}

	/**
	 * Builds a new Drive client for the account on every call, with an OAuth2 credential for the
	 * full drive scope. The credential obtains its token when a request runs, which is where
	 * UserRecoverableAuthIOException arises. Nothing is cached, so each worker pays the setup cost
	 * again.
	 */
	private Drive createGoogleDriveDevice(String accountName) {

		GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2(mContext,
				Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
		MyLog.d("GoogleDriveService", "credential_n.getScope()=" + credential_n.getScope());
		// The account name picks which signed-in account's token the credential requests.
		credential_n.setSelectedAccountName(accountName);
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		Drive service_n = new Drive.Builder(transport, jsonFactory, credential_n).build();

		return service_n;
	}

	/**
	 * Runs getFileThumbnail for one split request, or for the whole request when the task was
	 * queued as a probe.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask {
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFileThumbnailAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			
			// A task the base class flags as a duplicate is answered with error 8 on 107 and does
			// no Drive work.
			if(super.getIsDuplicateTask()) {
				sendErrMsg(msgObj, replyTo, 107, 8);
				return null;
			}
			return GoogleDriveService.this.getFileThumbnail(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// A known activity messenger means the activity is alive: it is brought forward
				// and handed the auth intent in message 1005 rather than restarted.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	
	/**
	 * Runs getFileInfo; the auth exception it may return triggers the same activity handoff as the
	 * other tasks.
	 */
	private class GetFileInfoAsyncTask extends CloudTask {

		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFileInfoAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.getFileInfo(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// With a registered messenger the auth intent travels by message 1005; the intent
				// extra is used only when the activity has to be started from scratch.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	
	/**
	 * Runs getFolderList. When the auth exception comes back, some pages may already have been
	 * posted, because the exception can come from any page request.
	 */
	private class GetFolderAsyncTask extends CloudTask {
		public GetFolderAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFolderAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return getFolderList(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// The activity is started first and then sent message 1005; both go to the
				// messenger it registered earlier through AUTH_RESPONSE_MESSENGER.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}

	/**
	 * Runs createFolder; a returned auth exception means no 111 reply was posted for this request.
	 */
	private class CreateFolderAsyncTask extends CloudTask {
		
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start CreateFolderAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.createFolder(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// Same handoff as the other tasks: message 1005 to a live activity, or a fresh
				// start with the auth_intent extra.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Runs deleteFiles. The auth exception can arrive after some files were already trashed, and
	 * no 112 reply follows it.
	 */
	private class DeleteFilesAsyncTask extends CloudTask {
		
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start DeleteFilesAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.deleteFiles(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// The fresh-start path puts the auth intent on the shared intent, where it stays
				// for any later start by another task.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Runs renameFile; a returned auth exception means the title was not patched and no 113 reply
	 * was posted.
	 */
	private class RenameFileAsyncTask extends CloudTask {
		
		public RenameFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start RenameFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.renameFile(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// A messenger set means the activity is alive, so it gets the intent by message
				// instead of being restarted with CLEAR_TASK.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Chooses between the two search methods by the id of the path FileObj.
	 */
	private class SearchFileAsyncTask extends CloudTask {
		
		public SearchFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start SearchFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			Object obj = null;
			// 'root' routes to the whole-drive search that filters by ownership; any other id, or
			// no path, routes to the search limited to that folder's subtree. Only the root search
			// can return the auth exception handled below.
			if(msgObj.getFileObjPath() != null && msgObj.getFileObjPath().getFileId().equals("root")) {
				obj =  GoogleDriveService.this.searchFileInRootFolder(msgObj, replyTo);
			} else {
				obj =  GoogleDriveService.this.searchFileInAnyFolder(msgObj, replyTo);
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Runs searchAllMediaFile, which returns the auth exception from a page request after any
	 * earlier pages were posted.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask {
		
		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start SearchAllMediaFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			
			return GoogleDriveService.this.searchAllMediaFile(msgObj, replyTo);
			
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				// The handoff is the same as in the other tasks; for a media search, a later
				// queued folder or media request also reopens the activity through
				// judgeIsNeedToShowAuthActivity while the account waits.
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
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
