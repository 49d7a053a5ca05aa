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

public class GoogleDriveService extends CloudHandler {

	private static final String TAG = "GoogleDriveService";
	 private static GoogleDriveService mGoogleDriveService;
	 private static Messenger mGoogleDriveServiceMessenger;
	 
	 /**
	  * Runs getIsTokenInvalidate with the message and reply messenger given at construction. Any
	  * reply is sent from there, and onPostExecute always receives null.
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
	 */
	private static long EXPIRE_TIME = 1000 * 60 * 60 * 5;

    /**
     * MIME types, not file extensions, grouped by media kind. FILE_EXT_IMAGE and FILE_EXT_VIDEO
     * below follow the same pattern.
     */
    static final String[] FILE_EXT_MUSIC = new String[] {
        "audio/mpeg", "audio/midi", "audio/xmf", "audio/vorbis",
        "audio/x-wav", "audio/flac", "application/x-flac"
    };
    static final String[] FILE_EXT_IMAGE = new String[] {
        "image/gif", "image/png", "image/jpeg", "image/bmp"
    };
    static final String[] FILE_EXT_VIDEO = new String[] {
        "video/x-msvideo", "video/mp4", "video/mpeg", "video/m4v",
        "video/quicktime", "video/x-matroska", "video/vcd", "video/svcd",
        "video/x-pn-realaudio", "video/divx", "video/x-ms-wmv","video/3gpp", "video/flv"
    };
	private Context mContext;
	private final int PAGE_SIZE = 200;
	
	private Intent fakeActivityIntent = null;
	private Messenger fakeActivityMessenger = null;
		
	private Handler mCloudStorageHandler;
	
	/**
	 * Keyed by account name. Each entry holds the tasks that arrived while that account was
	 * waiting for an authorization result.
	 */
	private HashMap<String, PreTaskManager> taskMGHaspMap = new HashMap<String, GoogleDriveService.PreTaskManager>();
	
	private boolean hasSendAuthMsg = false;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private GoogleDriveService(Context context, Handler cloudStorageHandler, Looper looper){		
		super(looper);
		mContext = context;
		mCloudStorageHandler = cloudStorageHandler;
		setCloudType(2);
		// Sets a process-wide system property, so HTTP keep-alive is turned off for every
		// HttpURLConnection in this process, not only Google Drive calls.
		System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Lazily created singleton. The context, handler and looper are used only on the first call,
	 * and later calls return the existing instance and ignore their arguments.
	 */
	public static GoogleDriveService getInstance(Context context, Handler cloudStorageHandler, Looper looper){
		if (mGoogleDriveService == null)
			mGoogleDriveService = new GoogleDriveService(context, cloudStorageHandler, looper);
		
		// The Messenger wraps the singleton Handler, so messages sent to it are handled on the
		// looper passed at first creation.
		if (mGoogleDriveServiceMessenger == null)
			mGoogleDriveServiceMessenger = new Messenger(mGoogleDriveService);
		
		return mGoogleDriveService;
	}
	
	/**
	 * Returns null until getInstance has been called at least once.
	 */
	public static Messenger getMessenger() {
		return mGoogleDriveServiceMessenger;
	}

	// Runs the tasks queued for an account once it is authorized (result == 1),
	// otherwise answers each queued task with a login error.
	private void processTaskList(String account, int result){
		MyLog.d(TAG, "account: " + account + "; result: " + result, true);
		// If the account has no entry, the call does nothing: no task runs, no reply is sent and
		// no flag changes.
		if (taskMGHaspMap.containsKey(account)){
			PreTaskManager preTaskManager = taskMGHaspMap.get(account);
			if (preTaskManager != null && preTaskManager.getTaskList() != null){
				MyLog.d(TAG, "preTaskManager is not null, " + preTaskManager.getTaskList().size(), true);
				if (result == 1){				
					int i = 1;
					for (CloudTask task : preTaskManager.getTaskList()) {
						MyLog.d(TAG, "i: " + i, true);
							if (task instanceof GetFolderAsyncTask){
								// Only the first queued task (i == 1) is replaced by a fresh
								// instance built from the same message and reply messenger. Every
								// later task of the same type is queued as the original object.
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
								// Thumbnail and URI requests are not queued whole. Their message
								// is split again through splitTask or splitUrlTask, which queue
								// the actual work.
								MsgObj msgObj = task.getMsgObj();
								Messenger replyTo = task.getReplyToMessenger();
								splitTask(msgObj, replyTo);
							}else if (task instanceof GetFileUriAsyncTask){
								MsgObj msgObj = task.getMsgObj();
								Messenger replyTo = task.getReplyToMessenger();
								splitUrlTask(msgObj, replyTo);
							}
						// The counter advances for every task, including thumbnail and URI tasks.
						// If one of those comes first, no other task in the list is rebuilt.
						i++;						
					}
					// Set only after every queued task has been handed on. A failed result leaves
					// the flag as it was.
					preTaskManager.setHasAuth(true);
				}else{
                    for (CloudTask task : preTaskManager.getTaskList()){
                    	
                    	if (task instanceof GetFolderAsyncTask){
                    		// Each error reply gets a new MsgObj copying only storage, files,
                    		// path, argument, message id and thumbnail type. The first error code
                    		// depends on the task type and the second is always 108. A task of any
                    		// type not listed here gets no reply.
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
				MyLog.d(TAG, "clear task list", true);
				// Runs in both the authorized and the failed branch, so each queued task is
				// dispatched or answered exactly once. A later call for the same account finds an
				// empty list.
				preTaskManager.getTaskList().clear();					
			}
			// Resets the waiting flag whenever a manager exists, even if its task list was null
			// and nothing was dispatched.
			if (preTaskManager != null)
				preTaskManager.mIsWaitingAuthResult = false;
		}
	}
}
