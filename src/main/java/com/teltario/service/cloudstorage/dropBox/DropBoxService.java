/*
 * Runs Dropbox file operations for a shared cloud-storage handler. Each incoming Message is
 * matched on its what code, and its MsgObj and reply Messenger are wrapped in a CloudTask subclass
 * that is queued through the CloudHandler base class. A task's doInBackground calls one private
 * worker. The worker turns the account stored on the request into a token pair, builds its own
 * Dropbox session, makes the API calls and reports by posting Messages to mCloudStorageHandler,
 * with replyTo copied onto each one. Listings and searches are cut into pages of at most PAGE_SIZE
 * entries, each sent as its own message with a page number and end-page flag. Dropbox failures are
 * caught and become an error code plus result -1 on the MsgObj.
 */
package com.teltario.service.cloudstorage.dropBox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler subclass whose constructor is private, so getInstance is the only way to create it.
 */
public class DropBoxService extends CloudHandler {
	/**
	 * Shared by every request: createDropBoxTokenPair overwrites APP_KEY and APP_SECRET with one
	 * of two key pairs, depending on whether the account is a JSON String or a TokenPair. Each
	 * worker reads them right after that call to build its AppKeyPair, so the token-pair call must
	 * come first.
	 */
	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Access type passed to every AndroidAuthSession the workers build.
	 */
	public final static  Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * Set by the first getInstance call and never reset in this class.
	 */
	static private DropBoxService mDropBoxService;
	/**
	 * Target of every reply and error Message; workers post here rather than answering replyTo
	 * directly, and copy replyTo onto each Message.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Used only to format quota sizes for the log in getStorageUsage.
	 */
	private Context mContext;
    private static final String TAG = "DropBoxService"; 
    /**
     * Extension lists for searchAllMediaFile, picked by argument 101, 102 or 103 for these three
     * arrays in order; each extension is sent as its own search query from the root.
     */
    final static String[] FILE_EXT_MUSIC = {
        ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr", ".flac"
    };
    final static String[] FILE_EXT_IMAGE = {
        ".jpg", ".gif", ".png", ".jpeg", ".bmp"
    };
    final static String[] FILE_EXT_VIDEO = {
        ".avi", ".mp4", ".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd",
        ".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv"
    }; 
    /**
     * Most entries per reply message in the paged listings; for example, 1203 entries go out as
     * pages of 500, 500 and 203, numbered 1 to 3.
     */
    private final int PAGE_SIZE = 500;
    /**
     * Milliseconds added to the current time to stamp a media link's expiry in getFileUri;
     * 12600000 ms is 3.5 hours.
     */
    private final long EXPIRES_TIME = 12600000L;
	
	/**
	 * Runs on the given looper; handler receives every result this service posts.
	 */
	private DropBoxService(Context context, Handler handler, Looper looper) {
		super(looper);
		mCloudStorageHandler = handler;
		mContext = context;
		setCloudType(3);
	}
	
	/**
	 * Creates the instance only when none exists; after that the arguments are ignored, so a later
	 * caller with a different handler or looper still gets the first instance.
	 */
	static public DropBoxService getInstance(Context context, Handler handler, Looper looper){
		if (mDropBoxService == null) {
			mDropBoxService = new DropBoxService(context, handler, looper);
		}
		return mDropBoxService;
	}
	
	/**
	 * Does no network work itself: each recognised what code builds the matching task from
	 * msg.obj, cast to MsgObj, and msg.replyTo, then queues it with addCommonTask. Codes 9 and 26
	 * go through splitTask and splitUrlTask so multi-file requests become one task per file, and
	 * any other code is passed to CloudHandler.
	 */
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 6:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_FOLDER_LIST", true);
					
				GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(getFolderAsyncTask);
				break;
			}
				
			case 8:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_FILE_INFO", true);
					
				GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(getFileInfoAsyncTask);
				break;
			}
				
			case 9: {
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_FILE_THUMBNAIL", true);
				
				// Thumbnail requests can name several files, so splitTask chooses between a single
				// task and a batch instead of queueing directly.
				splitTask(msg.obj,msg.replyTo);
				break;	
			}
				
			case 12:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
					
				CopyUpdateAsyncTask copyAsyncTask = new CopyUpdateAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(copyAsyncTask);
				break;
			}
				
			case 14:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_CREATE_FOLDER", true);
					
				CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(createFolderAsyncTask);
				break;
			}
				
			case 15:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_DELETE_FILES", true);
					
				DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(deleteFilesAsyncTask);
				break;	
			}
				
			case 16:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_RENAME_FILE", true);
					
				RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(renameFileAsyncTask);
				break;
			}
				
			case 17:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_STORAGE_USAGE", true);
					
				GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(getStorageUsageAsyncTask);
				break;
			}
				
			case 18:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_SEARCH_FILES", true);
					
				SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj,msg.replyTo);
				addCommonTask(searchFileAsyncTask);
				break;
			}
			
			case 24:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
					
				SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(searchAllMediaFileAsyncTask);
				break;
			}
				
			case 26:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_FILE_URI", true);
					
				splitUrlTask(msg.obj,msg.replyTo);
				break;
			}
			case 30:{
				MyLog.d(TAG, "DropBoxService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
					
				GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj)msg.obj,msg.replyTo);
				addCommonTask(getIsTokenInvalidateAsyncTask);
				break;
			}
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	/**
	 * Folder listing task; one request can produce several page messages from getFolderList.
	 */
	private class GetFolderAsyncTask extends CloudTask{

		public GetFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetFolderAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			getFolderList(msgObj,replyMessenger);
			
			return null;
		}

		/**
		 * Logs the end and defers to CloudTask's onPostExecute; every task class here ends the
		 * same way.
		 */
		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetFolderAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task for a single entry's metadata through getFileInfo.
	 */
	private class GetFileInfoAsyncTask extends CloudTask{

		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetFileInfoAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			getFileInfo(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Thumbnail task; splitTask gives each instance one file when a request names several.
	 */
	private class GetFileThumbnailAsyncTask extends CloudTask{

		public GetFileThumbnailAsyncTask(MsgObj msgObj,
				Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetFileThumbnailAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			// When getIsDuplicateTask reports true, the task answers at once with reply 107 and
			// error 8 and makes no Dropbox call.
			boolean isDuplicateTask = getIsDuplicateTask();
			
			if(isDuplicateTask){
				sendErrMsg(msgObj,replyMessenger,
						107,
						8);
			}else{
				getFileThumbnail(msgObj,replyMessenger);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Copy-or-move task; copyFilesUpdateToRemote sends a progress message per file and then a
	 * final message.
	 */
	private class CopyUpdateAsyncTask extends CloudTask{

		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start CopyUpdateAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			copyFilesUpdateToRemote(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that creates the folder named by the first files entry.
	 */
	private class CreateFolderAsyncTask extends CloudTask{

		public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start CreateFolderAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			createFolder(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end CreateFolderAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that deletes every listed path in order.
	 */
	private class DeleteFilesAsyncTask extends CloudTask{

		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start DeleteFilesAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			deleteFiles(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that renames one entry by moving it on the server.
	 */
	private class RenameFileAsyncTask extends CloudTask{

		public RenameFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start RenameFileAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			renameFile(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end RenameFileAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task for a pattern search under one folder, replied in pages.
	 */
	private class SearchFileAsyncTask extends CloudTask{

		public SearchFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start SearchFileAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			searchFile(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end SearchFileAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that searches the whole account for one media kind, replied in pages across several
	 * extensions.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask{

		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start SearchAllMediaFileAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			searchAllMediaFile(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that reads total and used quota for the account.
	 */
	private class GetStorageUsageAsyncTask extends CloudTask{

		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetStorageUsageAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			getStorageUsage(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Link task; splitUrlTask gives each instance a one-element files array.
	 */
	private class GetFileUriAsyncTask extends CloudTask{

		public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetFileUriAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			getFileUri(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetFileUriAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Task that checks whether the stored token is still accepted.
	 */
	private class GetIsTokenInvalidateAsyncTask extends CloudTask{
		
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyToMessenger) {
			super(msgObj, replyToMessenger);
		}

		@Override
		protected Void doInBackground(Object... agrs) {
			MyLog.d(TAG, "DropBoxService : start GetIsTokenInvalidateAsyncTask", true);
			
			MsgObj msgObj = getMsgObj();
			Messenger replyMessenger = getReplyToMessenger();
			
			getIsTokenInvalidate(msgObj,replyMessenger);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object rObj) {
			MyLog.d(TAG, "DropBoxService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(rObj);
		}
	}
	
	/**
	 * Expands a thumbnail request into tasks. A set path wins over the files array, and a one-file
	 * request is queued unchanged. n files become n tasks, each with a new MsgObj holding one file
	 * as its path plus the original storage object, argument, message id and thumbnail type.
	 */
	private void splitTask(Object o, Messenger replyTo){
		MsgObj msgObj = (MsgObj) o;
		MsgObj.FileObj path = msgObj.getFileObjPath();
		MsgObj.FileObj[] files = null;
		
		if(path != null){
			files = new MsgObj.FileObj[] {path};
		}else{
			files = msgObj.getFileObjFiles();
		}
		
		// With nothing to fetch, the request is answered at once with reply 107 and error 5, and
		// no task is queued.
		if(files == null || files.length == 0){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					107,
					5);
			return;
		}
		
		if(1 == files.length){
			GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = 
					new GetFileThumbnailAsyncTask(msgObj,replyTo);
			addThumbnailTask(getFileThumbnailAsyncTask);
				
		}else{
			CloudTask cloudTask = null;
			List<CloudTask> cloudTaskList = new ArrayList<CloudTask>();
			MsgObj newMsgObj = null;
			
			for(int i = 0; i< files.length;++i){
				newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				// Reads getFileObjFiles directly; this branch runs only when path was null, so
				// that array is the same one as files.
				newMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
				newMsgObj.setMsgId(msgObj.getMsgId());
				newMsgObj.setThumbnailType(msgObj.getThumbnailType());
				cloudTask = new GetFileThumbnailAsyncTask(newMsgObj,replyTo);
				cloudTaskList.add(cloudTask);
			}
			
			// The whole batch goes to addThumbnailTask in one call, while splitUrlTask adds its
			// tasks one at a time.
			addThumbnailTask(cloudTaskList);
		}		
	}
	
	/**
	 * Same split for link requests, but only the files array is read. Each per-file MsgObj keeps
	 * its file inside a one-element files array, not as its path, because getFileUri reads
	 * getFileObjFiles. The thumbnail type is not copied here.
	 */
	private void splitUrlTask(Object o, Messenger replyTo){
		MsgObj msgObj = (MsgObj) o;
		MsgObj.FileObj[] files = msgObj.getFileObjFiles();
		
		if(files == null || files.length == 0){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					126,
					5);
			return;
		}
		
		if(1 == files.length){
			GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj,replyTo);
			addUrlTask(getFileUriAsyncTask);
				
		}else{
			CloudTask cloudTask = null;
			MsgObj newMsgObj = null;
			
			for(int i = 0; i< files.length;++i){
				newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				newMsgObj.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
				newMsgObj.setMsgId(msgObj.getMsgId());
				cloudTask = new GetFileUriAsyncTask(newMsgObj,replyTo);
				addUrlTask(cloudTask);
			}
		}
					
	}
	
	/**
	 * Returns {key, secret} for the request's account, or null, which every worker answers with
	 * error 4. A String account is parsed as JSON, and each token field is read only if present,
	 * so a missing field leaves null in its slot; malformed JSON returns null. A null account
	 * returns null. Any other account is cast to TokenPair.
	 */
	private String[] createDropBoxTokenPair(Object account){
		String key = null;
		String secrect = null;
		String[] keys = null;

		if(null != account){
			if(account instanceof String){
				String accountInString = (String)account;
				try {
					JSONObject jsonObject =  new JSONObject(accountInString);
					
					if(jsonObject.has("ASUS_DROPBOX_TOKEN_KEY")){
						 key = (String) jsonObject
								.get("ASUS_DROPBOX_TOKEN_KEY");
					}
					if(jsonObject.has("ASUS_DROPBOX_TOKEN_SECRET")){
						secrect = (String) jsonObject
								.get("ASUS_DROPBOX_TOKEN_SECRET");
					}
					
					// Setting the static app keys before returning is what makes the AppKeyPair
					// the caller builds next match this kind of account.
					APP_KEY = "YOUR_DROPBOX_APP_KEY";
					APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
					keys = new String[] {key,secrect};
					return keys;
				} catch (JSONException e) {
					e.printStackTrace();
					MyLog.d(TAG, "key null");
					return null;
				}
			
			}else{		
				// TokenPair accounts are paired with the second set of app keys, assigned just
				// below.
				TokenPair kp = (TokenPair) account;		
				APP_KEY = "YOUR_DROPBOX_ALT_APP_KEY";
				APP_SECRET = "YOUR_DROPBOX_ALT_APP_SECRET";
				keys = new String[] {kp.key,kp.secret};
				return keys;
			}
		}

		return null;
	}

	
	/**
	 * Maps the HTTP status in DropboxServerException.error to this service's error code; any
	 * status not listed, such as 409, stays 999. For example, 502 falls through the empty 500 and
	 * 502 cases to 205, and 403 shares code 5 with 400.
	 */
	private int parseErrMsg(int errCode){
		int errMsg = 999;
		
		switch(errCode){
			case 400:
				errMsg = 5;
				break;
			case 401:
				//invalid or expired Token
				errMsg = 2;
				break;
			case 403:
				//This request is forbidden
				errMsg = 5;
				break;
			case 404:
				//resource not found
				errMsg = 201;
				break;
			case 405:
				//Request method not expected
				errMsg = 202;
				break;	
			case 406:
				//there are too many file entries to return
				errMsg = 203;
				break;
			case 415:
				//request entity not supported
				errMsg = 204;
				break;
			case 500:
				//server error
			case 502:
				//server down
			case 503:
				//rate limiting
				errMsg = 205;
				break;
			case 507:
				//user over quota
				errMsg = 3;
				break;
		}

		return errMsg;	
	}

	
	/**
	 * Marks msgObj itself as failed, with result -1 and the given error code, and posts it with
	 * msg as the what code and replyTo attached. The caller's object is sent as is, so the
	 * per-file loops can post the same MsgObj more than once.
	 */
	private void sendErrMsg(MsgObj msgObj,Messenger replyTo, int msg, int errMsg){
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);
		
		Message message = Message.obtain(null, msg, msgObj);
		message.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(message);
	}
	
	/**
	 * Lists one folder and sends its children in pages of PAGE_SIZE, each page in a fresh MsgObj
	 * with the request's path, id, page number and end-page flag. A non-empty listing ends with
	 * its last page. An empty folder or a caught failure instead sends the request's own MsgObj
	 * once as the final end page, with result 1 for empty and -1 when the metadata call failed.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		// The token check comes before any session exists, so this branch has nothing to shut
		// down.
		if(tokenPairKey == null){	
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					104,
					4);
		}else{			
			// Each request builds its own session from the static app keys, just set by
			// createDropBoxTokenPair, and the account's token. Every worker repeats this and calls
			// shutdownHttpClient when it finishes.
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
			
			List<DropboxAPI.Entry> files = null;
			DropboxAPI.Entry metadata = null;
			DropboxAPI.Entry entry = null;
			MsgObj.FileObj[] fileObj = null;
			int pageNum = 0;
			int getCount = 0;
			int nextCount = 0;
			boolean isMoreData = true;
			short result = -1;
			
			MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
			if(fileObjPath == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						104,
						5);
				return;
			}
			
			String path = fileObjPath.getFullPath();
			if(path == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						104,
						5);
				return;
			}
			
			try{
				// list=true fetches the folder entry together with its children, which arrive in
				// metadata.contents.
				metadata = api.metadata(path, 0, null, true, null);
				files = metadata.contents;
				
				// Set before paging, so an empty folder still reports success in the final message
				// below.
				result = 1;
				
				if(files != null && files.size() > 0){
					MyLog.d(TAG, "total size: " + files.size());
					do {
						MyLog.d(TAG, "offset: " + getCount);
						Message message = null;
						MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
						newMsgObj.setFileObjPath(msgObj.getFileObjPath());
						newMsgObj.setMsgId(msgObj.getMsgId());
						
						// Page size is the remaining count capped at PAGE_SIZE: with 1203 entries
						// and getCount 1000, 203 remain, so nextCount is 203.
						nextCount = files.size() - getCount > PAGE_SIZE ? PAGE_SIZE : files.size() - getCount;
						MyLog.d(TAG, "page size: " + nextCount);
						
						fileObj = new MsgObj.FileObj[nextCount];
						long modifyTime = 0;
						long createTime = 0;
						
						for(int i=0; i < nextCount; ++i){
							entry = files.get(i + getCount);
							boolean isDir = entry.isDir;
							
							// Timestamps are parsed by RESTUtility.parseDate into epoch
							// milliseconds. A missing modified time gives 0, and folders always
							// get creation time 0 because clientMtime is read only for files.
							if(entry.modified != null){
								modifyTime = RESTUtility.parseDate(entry.modified).getTime();
							}else{
								modifyTime = 0;
							}
							
							if(!isDir && entry.clientMtime != null){
								createTime = RESTUtility.parseDate(entry.clientMtime).getTime();
							}else{
								createTime = 0;
							}
							
							
							// Folders get the permission string DWR and files get -WR. The full
							// path doubles as the file id, and the parent path as the parent id.
							fileObj[i] = new MsgObj.FileObj(entry.fileName(),entry.parentPath(),isDir,
									entry.bytes, modifyTime, 
									isDir ? "DWR" : "-WR",false);
							
							fileObj[i].setHasThumbnail(entry.thumbExists);
							fileObj[i].setCreateTime(createTime);
							fileObj[i].setParentId(entry.parentPath()); 
							fileObj[i].setFileId(fileObj[i].getFullPath()); 
							fileObj[i].setMimeType(entry.mimeType);
						}
						
						// Advances by a full page even after a short last page, so isMoreData
						// turns false once getCount reaches or passes the size. For example, 500
						// entries give one page, getCount 500, and end page true.
						getCount += PAGE_SIZE;
						newMsgObj.setPageNum(++pageNum);//setPageNum
						isMoreData = files.size() - getCount > 0 ? true : false;
						newMsgObj.setEndPage(!isMoreData);//setIsEndPage
						newMsgObj.setFileObjFiles(fileObj);

						newMsgObj.setResultCode(result);
						message = Message.obtain(null, 104, newMsgObj);
						message.replyTo = replyTo;
						
						MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
						MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
						MyLog.d(TAG, "---------	page Number: "+newMsgObj.getPageNum()+" ---------", true);
						MyLog.d(TAG, "---------	is end page: "+newMsgObj.getEndPage()+" ---------", true);

						mCloudStorageHandler.sendMessage(message);
					
					}while (isMoreData);
					// The paged path returns here, so the single message after the try is sent
					// only for an empty folder or a caught exception.
					session.shutdownHttpClient();
					return;
                }
			}catch (DropboxServerException e) {
				e.printStackTrace();
				// Server errors map through parseErrMsg; unlinked, IO and other Dropbox failures
				// get the fixed codes 208, 206 and 999.
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }
			msgObj.setResultCode(result);
			// Page numbering continues after pages already posted; it is 1 for an empty folder, or
			// 2 if one page went out before an exception.
			msgObj.setPageNum(++pageNum);
			msgObj.setEndPage(true);
			
			Message message = Message.obtain(null, 104, msgObj);
			message.replyTo = replyTo;
			
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
			MyLog.d(TAG, "---------	page Number: "+msgObj.getPageNum()+" ---------", true);
			MyLog.d(TAG, "---------	is end page: "+msgObj.getEndPage()+" ---------", true);
			
			mCloudStorageHandler.sendMessage(message);
				
			session.shutdownHttpClient();
		}
	}
	
	/**
	 * Fetches one path's metadata without its children and returns it as the request's path
	 * FileObj, with the parent folder's name added. The reply is sent from finally, so success and
	 * every caught failure each produce one message with code 106.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					106,
					4);
		}else{		
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			DropboxAPI.Entry entry = null;
			MsgObj.FileObj fileObj = null;
			short result = -1;
			
			MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
			if(fileObjPath == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						106,
						5);
				return;
			}
			
			String path = fileObjPath.getFullPath();
			if(path == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						106,
						5);
				return;
			}
			
			try{
				// A file limit of 1 with list=false asks only for the entry itself.
				entry = api.metadata(path, 1, null, false, null);
				
				if(entry != null){
					result = 1;
					
					boolean isDir = entry.isDir;
					long modifyTime = 0;
					
					if(entry.modified != null){
						modifyTime = RESTUtility.parseDate(entry.modified).getTime();
					}else{
						modifyTime = 0;
					}
					
					long createTime = 0;
					if(!isDir && entry.clientMtime != null){
						createTime = RESTUtility.parseDate(entry.clientMtime).getTime();
					}else{
						createTime = 0;
					}
					
					fileObj = new MsgObj.FileObj(entry.fileName(),entry.parentPath(),isDir,
							entry.bytes, modifyTime, 
							isDir ? "DWR" : "-WR",false);
					
					fileObj.setHasThumbnail(entry.thumbExists);
					fileObj.setCreateTime(createTime);
					fileObj.setParentId(entry.parentPath()); 
					fileObj.setFileId(fileObj.getFullPath());  
					
					// The parent name is the last non-empty segment of the parent path:
					// "/docs/pics/" split with limit -1 gives ["", "docs", "pics", ""], so index
					// length-2 is "pics". The root keeps "/".
					String parentPath = entry.parentPath();
					if(parentPath != null){
						if(parentPath.equals("/")){
							fileObj.setParentName("/");
						}else{
							String[] info = parentPath.split("/", -1);//do not discard trailing null string. ex. "/a/" = ["","a",""]
							if(info != null && info.length != 0){
								fileObj.setParentName(info[info.length-2]);
							}else{
								fileObj.setParentName(null);
							}
						}
					}
					// Replaces the request's path object with the newly built one, so the reply
					// carries server data rather than what the caller sent.
					msgObj.setFileObjPath(fileObj);
				}
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
				e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }finally{		
				msgObj.setResultCode(result);
				
				Message message = Message.obtain(null, 106, msgObj);
				message.replyTo = replyTo;
				
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_INFO", true);
				MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
				
				mCloudStorageHandler.sendMessage(message);
				
				session.shutdownHttpClient();
			}
		}
	}
	
	/**
	 * Downloads a JPEG thumbnail for each file and sends one reply with code 107 per file, each in
	 * a new MsgObj carrying the argument, id and thumbnail type. A null file or a null full path
	 * gets an error reply on the request's own MsgObj, pointed at that entry, and the loop goes on
	 * to the next file.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					107,
					4);
		}else{			
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);

			// The size comes from the argument string; a null, one-character or unrecognised value
			// keeps the 64x64 icon default.
			DropboxAPI.ThumbSize thumbSize = DropboxAPI.ThumbSize.ICON_64x64;
			String tSize = msgObj.getArgument();
			if(tSize != null && tSize.length() > 1){
				if(tSize.equals("BESTFIT_1024x768")){
					thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;
				}else if(tSize.equals("BESTFIT_320x240")){
					thumbSize = DropboxAPI.ThumbSize.BESTFIT_320x240;
				}else if(tSize.equals("BESTFIT_480x320")){
					thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320;
				}else if(tSize.equals("BESTFIT_640x480")){
					thumbSize = DropboxAPI.ThumbSize.BESTFIT_640x480;
				}else if(tSize.equals("BESTFIT_960x640")){
					thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640;
				}else if(tSize.equals("ICON_128x128")){
					thumbSize = DropboxAPI.ThumbSize.ICON_128x128;
				}else if(tSize.equals("ICON_256x256")){
					thumbSize = DropboxAPI.ThumbSize.ICON_256x256;
				}else if(tSize.equals("ICON_32x32")){
					thumbSize = DropboxAPI.ThumbSize.ICON_32x32;
				}else if(tSize.equals("ICON_64x64")){
					thumbSize = DropboxAPI.ThumbSize.ICON_64x64;
				}
			}
			
			MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
				
			MsgObj.FileObj[] fileObj = null;
			
			// As in splitTask, a set path takes precedence over the files array.
			if(fileObjPath != null){
				fileObj = new MsgObj.FileObj[] {fileObjPath};
			}else{
				fileObj = msgObj.getFileObjFiles();
			}
			
			if(fileObj == null || fileObj.length == 0){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						107,
						5);
				return;
			}
			
			int filesSize = fileObj.length;
			
			for(int i = 0; i < filesSize; ++i){
				short result = -1;
				if(fileObj[i] == null || fileObj[i].getFullPath() == null){
					MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
					MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			
					msgObj.setFileObjPath(fileObj[i]);
					sendErrMsg(msgObj,replyTo,
							107,
							5);
					continue;
				}
				
				// The reply carries the object returned by FileObj.clone, with its id set to its
				// full path and its parent id set to its parent path.
				MsgObj.FileObj newfileObj = MsgObj.FileObj.clone(fileObj[i]);
				newfileObj.setFileId(newfileObj.getFullPath()); 
				newfileObj.setParentId(newfileObj.getFileParentPath());
				
				String path = newfileObj.getFullPath();
				Bitmap bitmap = null;
				Message message = null;
				MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
				newMsgObj.setArgument(msgObj.getArgument());
				newMsgObj.setMsgId(msgObj.getMsgId());
				newMsgObj.setThumbnailType(msgObj.getThumbnailType());
				
				try{	
					
					// The thumbnail is buffered fully in memory and then decoded. If decoding
					// yields null, the reply still has result 1, only without a thumbnail.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					api.getThumbnail(path, out, thumbSize, DropboxAPI.ThumbFormat.JPEG, null);
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
					
					if(bitmap != null){
						MyLog.d(TAG, newfileObj.getFileName() 
								+ " - setThumbnail : " 
								+ bitmap.getWidth()+" x "+bitmap.getHeight());
						newfileObj.setThumbnail(bitmap);
					}else{	
						MyLog.d(TAG, "bitmap is null");
					}
					
					result = 1;
				}catch (DropboxServerException e) {
					e.printStackTrace();
					newMsgObj.setErrMsg((parseErrMsg(e.error)));
	            } catch (DropboxUnlinkedException e) {
	            	e.printStackTrace();
					newMsgObj.setErrMsg((208));
	            } catch (DropboxIOException e) {
	            	e.printStackTrace();
					newMsgObj.setErrMsg((206));
				}catch (DropboxException e) {
					e.printStackTrace();
					newMsgObj.setErrMsg((999));
				} catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.toString());	
					newMsgObj.setErrMsg((999));
	            }finally{
				    // Runs whether or not the download worked, so every valid file gets one reply,
				    // which carries its error code if it failed.
				    newMsgObj.setFileObjPath(newfileObj);
					newMsgObj.setResultCode(result);		
					message = Message.obtain(null, 107, newMsgObj);
					message.replyTo = replyTo;
					
					MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
					MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
					
					mCloudStorageHandler.sendMessage(message);
				}
			}
			session.shutdownHttpClient();
		}
	}
	
	/**
	 * Copies each listed file into the target folder named by the path object when the argument is
	 * "0", and moves it otherwise, one server call per file. After each file it posts a progress
	 * reply in a fresh MsgObj with result 2. finally then posts the request's MsgObj with result 1
	 * if every file succeeded, or -1 with an error code. A failure stops the loop; files handled
	 * before it stay copied or moved.
	 */
	private void copyFilesUpdateToRemote(MsgObj msgObj, Messenger replyTo){		
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					110,
					4);
		}else{			
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			short result = -1;
			MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();				
	        MsgObj.FileObj targetfile = msgObj.getFileObjPath();
	        
			if(targetfile == null || copyFileObj == null || copyFileObj.length == 0){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						110,
						5);
				return;
			}
	       
	        String targetFolder = targetfile.getFullPath();     
	        // Only the first file's parent path is read: its length is the prefix cut from each
	        // source path, and the rest is joined onto the target folder after a slash.
	        String srcDst = copyFileObj[0].getFileParentPath();//Ex: [/fff/hhh/me.txt] parent is [/fff/hhh]
	                   
			if(targetFolder == null || srcDst == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						110,
						5);
				return;
			}
			
			Message message = null;        
			try{	 
				for(int i = 0; i < copyFileObj.length; ++i){
					
					MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
					newMsgObj.setArgument(msgObj.getArgument());  
					newMsgObj.setFileObjFiles(msgObj.getFileObjFiles()); 
					newMsgObj.setFileObjPath(msgObj.getFileObjPath());
					newMsgObj.setMsgId(msgObj.getMsgId());
					
					String copyFilePath = copyFileObj[i].getFullPath(); //Ex: [/fff/hhh/me.txt]
						// A null argument throws here and is reported through the generic catch as
						// 999.
						if(msgObj.getArgument().equals("0")){
						api.copy(copyFilePath, 
									targetFolder + "/" + copyFilePath.substring(srcDst.length()));
						}else{//move
							api.move(copyFilePath, 
									targetFolder + "/" + copyFilePath.substring(srcDst.length()));
						}
					newMsgObj.setResultCode(2);
					// Progress counts files, not bytes: the third of five files reports 3 of 5.
					newMsgObj.setCopyProgress(i+1, copyFileObj.length);
					message = Message.obtain(null, 110, newMsgObj);
					message.replyTo = replyTo;
							
					MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
					MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
					MyLog.d(TAG, "---------	update copy progress ---------", true);
					MyLog.d(TAG, "---------	copy size: "+newMsgObj.getCopySize()
							+" total size: "+newMsgObj.getCopyTotalSize()+" ---------", true);
						
					mCloudStorageHandler.sendMessage(message);
				}
				// Reached only when every copy or move in the loop returned normally.
				result = 1;
            	
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
	        } catch (DropboxUnlinkedException e) {
	        	e.printStackTrace();
				msgObj.setErrMsg((208));
	        } catch (DropboxIOException e) {
	        	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
	        }finally{		
	        	msgObj.setResultCode(result);
        		message = Message.obtain(null, 110, msgObj);
            	message.replyTo = replyTo;
        		
    			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
    			MyLog.d(TAG, "---------	copy finishes ---------", true);
	            		
	         	mCloudStorageHandler.sendMessage(message);
	         	
				session.shutdownHttpClient();
	        }
		}
	}
	
	/**
	 * Creates the folder at the full path of the first files entry; later entries are ignored. On
	 * success the reply's files array becomes a one-element array built from the server's entry.
	 * Reply 111 is sent from finally.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					111,
					4);
		}else{			
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			DropboxAPI.Entry entry = null;
			MsgObj.FileObj fileObj = null;
			MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
			short result = -1;
			
			if(fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						111,
						5);
				return;
			}
			
			fileObj = fileObjs[0];
			String path = fileObj.getFullPath();
			if(path == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						111,
						5);
				return;
			}
			
			try{
				
				entry = api.createFolder(path);
				
				if(entry != null){
					result = 1;

					boolean isDir = entry.isDir;
					long modifyTime = 0;
					
					if(entry.modified != null){
						modifyTime = RESTUtility.parseDate(entry.modified).getTime();
					}else{
						modifyTime = 0;
					}
					
					fileObj = new MsgObj.FileObj(entry.fileName(),entry.parentPath(),isDir,
														entry.bytes, modifyTime, 
														isDir ? "DWR" : "-WR",
																false);
					fileObj.setHasThumbnail(entry.thumbExists);
					msgObj.setFileObjFiles(new MsgObj.FileObj[]{fileObj});
				}
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }finally{		
				msgObj.setResultCode(result);
				
				Message message = 
						Message.obtain(null, 111, msgObj);
				message.replyTo = replyTo;
				
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);

				mCloudStorageHandler.sendMessage(message);
				
				session.shutdownHttpClient();
			}
		}
	}
	
	/**
	 * Deletes each listed path in order, one call each. A null entry or null path stops the loop
	 * with an error reply (112, error 5), and earlier files in the list are already deleted by
	 * then. Otherwise one final reply reports result 1, or -1 with the mapped error of the first
	 * failed delete; no later files are tried after a failure.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					112,
					4);
		}else{			
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			short result = -1;
			MsgObj.FileObj[] deleteFileObj = msgObj.getFileObjFiles();
			String path = null;
			
			if(deleteFileObj == null || deleteFileObj.length == 0){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						112,
						5);
				return;
			}
			
			try{
				for(MsgObj.FileObj fileObj : deleteFileObj){
					if(fileObj == null || fileObj.getFullPath() == null){
						MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
						MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
				
						sendErrMsg(msgObj,replyTo,
								112,
								5);
						return;
					}
					
					path = fileObj.getFullPath();
					MyLog.d(TAG, "delete file : "+ path);
					api.delete(path);

				}
				result = 1;
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }
			msgObj.setResultCode(result);	
							
			Message message = Message.obtain(null, 112, msgObj);
			message.replyTo = replyTo;

			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);

			mCloudStorageHandler.sendMessage(message);
			
			session.shutdownHttpClient();
		}
	}
	
	/**
	 * Renames by moving the path object's file to the full path of the first files entry. Result
	 * is 1 only when the entry the server returns has exactly the requested path, and then the
	 * files array becomes that entry. Otherwise the reply has -1, with no error code unless an
	 * exception set one.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					113,
					4);
		}else{			
			
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
				
			short result = -1;
			DropboxAPI.Entry entry = null;
			MsgObj.FileObj renameFile = msgObj.getFileObjPath();
			MsgObj.FileObj[] newFileObj = msgObj.getFileObjFiles();
			String newPath = null;
			String renameFilePath = null;
				
			if(renameFile == null || newFileObj == null 
					|| newFileObj.length == 0 || newFileObj[0] == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						113,
						5);
				return;
			}
			
			newPath = newFileObj[0].getFullPath();
			renameFilePath = renameFile.getFullPath();
			
			if(newPath == null || renameFilePath == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						113,
						5);
				return;
			}
				
			try{
				MyLog.d(TAG, "rename : "+renameFilePath + " - > " + newPath);
				
				entry = api.move(renameFilePath, newPath);
				
				if(entry.path.equals(newPath)){
					result = 1;

					boolean isDir = entry.isDir;
					long modifyTime = 0;
										
					if(entry.modified != null){
						modifyTime = RESTUtility.parseDate(entry.modified).getTime();
					}else{
						modifyTime = 0;
					}
					
					long createTime = 0;
					if(!isDir && entry.clientMtime != null){
						createTime = RESTUtility.parseDate(entry.clientMtime).getTime();
					}else{
						createTime = 0;
					}

					MsgObj.FileObj fileObj =new MsgObj.FileObj(entry.fileName(),entry.parentPath(),isDir,
							entry.bytes, modifyTime, 
							isDir ? "DWR" : "-WR",false);
					fileObj.setHasThumbnail(entry.thumbExists);
					fileObj.setCreateTime(createTime);
					msgObj.setFileObjFiles(new MsgObj.FileObj[]{fileObj});
				}
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }finally{		
				msgObj.setResultCode(result);
				
				Message message = Message.obtain(null, 113, msgObj);
				message.replyTo = replyTo;

				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
	
				mCloudStorageHandler.sendMessage(message);
				
				session.shutdownHttpClient();
			} 
		}
	}
	
	/**
	 * Searches below the path object's folder for the argument string and sends matches in pages
	 * with code 115, the same way as getFolderList. With matches, the last page carries the end
	 * flag and nothing else is sent. The request's own MsgObj is posted as a closing end page only
	 * when nothing matched (result 1, files null) or the search failed (result -1).
	 */
	private void searchFile(MsgObj msgObj, Messenger replyTo){		
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					115,
					4);
		}else{
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			DropboxAPI.Entry entry = null;
			int pageNum = 0;
			int getCount = 0;
			int nextCount = 0;
			boolean isMoreData = true;
			short result = -1;
			boolean isNoDate = false;
			
			MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
			if(fileObjPath == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						115,
						5);
				return;
			}
			
			String path = fileObjPath.getFullPath();
			String searchPattern = msgObj.getArgument();
			if(path == null || searchPattern == null){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						115,
						5);
				return;
			}
		
			try{	
				Message message = null;
				
				// Integer.MAX_VALUE as the limit asks for every match in one call, and false
				// leaves out deleted entries.
				List<DropboxAPI.Entry> files = api.search(path,searchPattern, Integer.MAX_VALUE, false);	
				if(files.size() > 0){	
					do {
						MyLog.d(TAG, "offset: " + getCount);
						message = null;
						// Reset for each page, so an exception while building a page leaves -1,
						// and finally sends the error message.
						result = -1;
						
						MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
						newMsgObj.setArgument(msgObj.getArgument());
						newMsgObj.setFileObjPath(msgObj.getFileObjPath());
						newMsgObj.setMsgId(msgObj.getMsgId());
						nextCount = files.size() - getCount > PAGE_SIZE ? PAGE_SIZE : files.size() - getCount;
						MyLog.d(TAG, "page size: " + nextCount);
						
						MsgObj.FileObj[] newFileObj = new MsgObj.FileObj[nextCount];
						long modifyTime = 0;
						long createTime = 0;
						boolean isDir = false;
						
						for(int i=0; i < nextCount; ++i){
							entry = files.get(i + getCount);
							isDir = entry.isDir;
							modifyTime = 0;
							createTime = 0;
							
							if(entry.modified != null){
								modifyTime = RESTUtility.parseDate(entry.modified).getTime();
							}
							
							if(!isDir && entry.clientMtime != null){
								createTime = RESTUtility.parseDate(entry.clientMtime).getTime();
							}
							
							newFileObj[i] = new MsgObj.FileObj(entry.fileName(),entry.parentPath(),isDir,
									entry.bytes, modifyTime, 
									isDir ? "DWR" : "-WR",false);
							newFileObj[i].setHasThumbnail(entry.thumbExists);
							newFileObj[i].setCreateTime(createTime);
							newFileObj[i].setParentId(entry.parentPath());
							newFileObj[i].setFileId(newFileObj[i].getFullPath()); 
						}
						newMsgObj.setFileObjFiles(newFileObj);
						
						result = 1;
						newMsgObj.setResultCode(result);
						newMsgObj.setPageNum(++pageNum);//setPageNum
						
						getCount += PAGE_SIZE;	
						isMoreData = files.size() - getCount > 0 ? true : false;		
						newMsgObj.setEndPage(!isMoreData);//setIsEndPage
						
						message = Message.obtain(null, 115, newMsgObj);
						message.replyTo = replyTo;

						MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
		    			MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
		    			MyLog.d(TAG, "---------	page Number: "+newMsgObj.getPageNum()+" ---------", true);
		    			MyLog.d(TAG, "---------	is end page: "+newMsgObj.getEndPage()+" ---------", true);

						mCloudStorageHandler.sendMessage(message);
						
					}while(isMoreData);
				}else{
				    isNoDate = true;
					msgObj.setFileObjFiles(null);
				}
				result = 1;
				
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }finally{
				// isNoDate marks the empty-result case, the only success that still needs this
				// closing message.
				if(isNoDate || result == -1){
					msgObj.setResultCode(result);
					msgObj.setPageNum(++pageNum);//setPageNum
					msgObj.setEndPage(true);//setIsEndPage

					Message message = Message.obtain(null, 115, msgObj);
					message.replyTo = replyTo;

					MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
	    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
	    			MyLog.d(TAG, "---------	page Number: "+msgObj.getPageNum()+" ---------", true);
	    			MyLog.d(TAG, "---------	is end page: "+msgObj.getEndPage()+" ---------", true);

					mCloudStorageHandler.sendMessage(message);
				}
				
				session.shutdownHttpClient();
			}
		}	
	}
	
	/**
	 * Finds every file of one media kind by running one search from the root for each extension in
	 * the chosen list, and sends results in pages with code 119. Page numbers run on across
	 * extensions, and only the last page of the last extension has the end flag. Each result is
	 * tagged with its parent folder's name and last-modified time, fetched once per parent path
	 * and cached for the rest of the request.
	 */
	private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo){	
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					119,
					4);
		}else{
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			DropboxAPI.Entry entry = null;
			short result = -1;
			
			// Integer.valueOf runs outside any try, so a null or non-numeric argument throws out
			// of the task with no reply sent.
			int fileType = Integer.valueOf(msgObj.getArgument());
			
			String[] FILE_EXT = null;
			switch(fileType){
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
					
			// Any argument other than 101, 102 or 103 is answered with reply 119 and error 5.
			if(FILE_EXT == null ){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						119,
						5);
				return;
			}
			
			int pageNum = 0;
			int getCount = 0;
			int nextCount = 0;
			boolean isMoreData = true;
			Message message = null;
			// Maps a parent path to {name, last-modified millis}. It is shared by all extensions,
			// so a folder holding both .mp3 and .ogg files is looked up once.
			HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
        	
			for(int j = 0; j < FILE_EXT.length; j++){
				MyLog.d(TAG, "start---j: "+j);
				
				// Counts the parent lookups this extension caused; it is used only in the log.
				int tempnum = 0;
				getCount = 0;
				nextCount = 0;
				isMoreData = true;
				result = -1;
				try{
					List<DropboxAPI.Entry> files = api.search("/",FILE_EXT[j], Integer.MAX_VALUE, false);
					
					if(files != null && files.size() > 0){	
						MyLog.d(TAG, "size: " + files.size());
						do {
							MyLog.d(TAG, "offset: " + getCount);
							message = null;
							result = -1;
							
							MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
							newMsgObj.setArgument(msgObj.getArgument());
							newMsgObj.setMsgId(msgObj.getMsgId());
							
							nextCount = files.size() - getCount > PAGE_SIZE ? PAGE_SIZE : files.size() - getCount;
							MyLog.d(TAG, "page size: " + nextCount);
							
							MsgObj.FileObj[] newFileObj = new MsgObj.FileObj[nextCount];
							long modifyTime = 0;
							long createTime = 0;
							boolean isDir = false;
							for(int i=0; i < nextCount; ++i){
								entry = files.get(i + getCount);
								isDir = entry.isDir;
								modifyTime = 0;
								createTime = 0;
								
								if(entry.modified != null){
									modifyTime = RESTUtility.parseDate(entry.modified).getTime();
								}
									
								if(!isDir && entry.clientMtime != null){
									createTime = RESTUtility.parseDate(entry.clientMtime).getTime();
								}

								newFileObj[i] = new MsgObj.FileObj(entry.fileName(), entry.parentPath(), isDir,
										entry.bytes, modifyTime, 
										isDir ? "DWR" : "-WR", false);
								newFileObj[i].setHasThumbnail(entry.thumbExists);
								newFileObj[i].setCreateTime(createTime);
								newFileObj[i].setParentId(entry.parentPath());
								newFileObj[i].setFileId(newFileObj[i].getFullPath());  
								newFileObj[i].setMimeType(entry.mimeType);
								
								Log.d(TAG, "NAME:\ufffd\ufffd"+entry.fileName()+"; mimeType: "+entry.mimeType);
								
					        	String parentPath = entry.parentPath();
				        		if(parentPath != null){
				        			// A cache miss costs one extra metadata call; a hit reuses the
				        			// stored name and time.
				        			Object[] parentInfo = parentInfoHashMap.get(parentPath);
				        			if(parentInfo == null){//not cached yet
									    tempnum++;
				        				try {
											String parentName = null;
				        					if(parentPath.equals("/")){
					        					parentName = "/";
					        				}else{
					        					String[] info = parentPath.split("/",-1);//do not discard trailing null string. ex. "/a/" = ["","a",""]
					        					if(info != null && info.length != 0){
					        						parentName = info[info.length-2];//0 1 2  length = 3
					        					}
					        				}
					        				
					        				// The metadata call uses the parent path without its
					        				// trailing slash, so "/music/live/" becomes
					        				// "/music/live"; the root stays "/".
					        				String querryString = parentPath;
					        				if(!querryString.equals("/")){
					        					querryString = querryString.substring(0, querryString.length() - 1);
					        				}
					        				DropboxAPI.Entry folderEntry = api.metadata(querryString, 1, null, false, null);
					        				long parentLastModified = 0;
					        				if(folderEntry.modified != null){
					        					parentLastModified = RESTUtility.parseDate(folderEntry.modified).getTime();
					        				}
					        				
											parentInfo = new Object[2];
											parentInfo[0] = parentName;
											parentInfo[1] = parentLastModified;
		        							parentInfoHashMap.put(parentPath, parentInfo);
										}catch (DropboxServerException e) {
											throw e;
						                } catch (DropboxUnlinkedException e) {
						                	throw e;
						                } catch (DropboxIOException e) {
						                	throw e;
						                }catch (DropboxException e) {
											throw e;
						                } catch (Exception e) {
											throw e;
						                }
				        			}
				        			if(parentInfo != null){
				        				newFileObj[i].setParentName((String)parentInfo[0]);
				        				newFileObj[i].setParentLastModified((Long)parentInfo[1]);
				        				newFileObj[i].setParentCreateTime(0);
				        			}
				        		}		
							}		
							newMsgObj.setFileObjFiles(newFileObj);
							
							newMsgObj.setPageNum(++pageNum);//setPageNum
							getCount += PAGE_SIZE;
							isMoreData = files.size() - getCount > 0 ? true : false;
							// The end flag is set only when this extension has no more pages and
							// it is the last extension. With three extensions, the final page for
							// j=0 is sent with false and the final page for j=2 with true.
							newMsgObj.setEndPage(isMoreData || (j != FILE_EXT.length - 1) ? false : true);//setIsEndPage
							
							result = 1;
							newMsgObj.setResultCode(result);
							message = Message.obtain(null, 119, newMsgObj);
							message.replyTo = replyTo;

							MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
		        			MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
		        			MyLog.d(TAG, "---------	page Number: "+newMsgObj.getPageNum()+" ---------", true);
		        			MyLog.d(TAG, "---------	is end page: "+newMsgObj.getEndPage()+" ---------", true);

							mCloudStorageHandler.sendMessage(message);
						}while(isMoreData);
					}else{
						// An extension with no matches sends nothing unless it is the last one,
						// which then sends an empty end page so the stream of pages still closes.
						MyLog.d(TAG, "size: 0");
						result = 1;
						if(j == FILE_EXT.length - 1){
							MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
							newMsgObj.setArgument(msgObj.getArgument());
							newMsgObj.setMsgId(msgObj.getMsgId());
							newMsgObj.setPageNum(++pageNum);//setPageNum
							newMsgObj.setEndPage(true);;//setIsEndPage
							newMsgObj.setResultCode(result);
							message = Message.obtain(null, 119, newMsgObj);
							message.replyTo = replyTo;

							MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
		        			MyLog.d(TAG, "---------	errMsg: "+newMsgObj.getErrMsg()+" ---------", true);
		        			MyLog.d(TAG, "---------	page Number: "+newMsgObj.getPageNum()+" ---------", true);
		        			MyLog.d(TAG, "---------	is end page: "+newMsgObj.getEndPage()+" ---------", true);
		        			
							mCloudStorageHandler.sendMessage(message);
						}
					}
					result = 1;
					
				}catch (DropboxServerException e) {
					e.printStackTrace();
					msgObj.setErrMsg((parseErrMsg(e.error)));
	            } catch (DropboxUnlinkedException e) {
	            	e.printStackTrace();
					msgObj.setErrMsg((208));
	            } catch (DropboxIOException e) {
					e.printStackTrace();
					msgObj.setErrMsg((206));
				}catch (DropboxException e) {
	                e.printStackTrace();
					msgObj.setErrMsg((999));
				} catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.toString());	
					msgObj.setErrMsg((999));
	            }finally{		
	            	// result stays -1 only when this extension's search, or one of its pages,
	            	// threw.
	            	if(result == -1){
	            		msgObj.setEndPage(true);//setIsEndPage
	            		msgObj.setPageNum(++pageNum);
	    				msgObj.setResultCode(result);
	            		message = 
	            				Message.obtain(null, 119, msgObj);
	            		message.replyTo = replyTo;

	            		MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
	        			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
	        			MyLog.d(TAG, "---------	page Number: "+msgObj.getPageNum()+" ---------", true);
	        			MyLog.d(TAG, "---------	is end page: "+msgObj.getEndPage()+" ---------", true);
	        			
						mCloudStorageHandler.sendMessage(message);
						// a failed extension ends the whole request
						return;
	            	}
	            }
				MyLog.d(TAG, "tempnum: "+tempnum);
				MyLog.d(TAG, "end---j: "+j);
			}
		
			session.shutdownHttpClient();
		}	
	}
	
	/**
	 * Reads the account quota with one accountInfo call and stores the total (quota) and used
	 * (quotaNormal) values on the request's storage object, then replies with 103 from finally.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					103,
					4);
		}else{		
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			short result = -1;
			
			try{
				DropboxAPI.Account account = api.accountInfo();

				MyLog.d(TAG, "Total quota : " 
						+ Formatter.formatFileSize(mContext, account.quota) 
						+ " , Used quota : " 
						+ Formatter.formatFileSize(mContext, account.quotaNormal));
				// The values are written to the shared storage object, not to a new MsgObj, so the
				// reply carries them through getStorageObj.
				msgObj.getStorageObj().setStorageQuota(account.quota);
				msgObj.getStorageObj().setStorageQuotaUsed(account.quotaNormal);
				
				result = 1;
			}catch (DropboxServerException e) {
				e.printStackTrace();
				msgObj.setErrMsg((parseErrMsg(e.error)));
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			} catch (Exception e) {
				MyLog.d(TAG, "Exception: " + e.toString());	
				msgObj.setErrMsg((999));
            }finally{
				msgObj.setResultCode(result);
				
				Message message = 
						Message.obtain(null, 103, msgObj);
				message.replyTo = replyTo;

				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
    			
				mCloudStorageHandler.sendMessage(message);
				
				session.shutdownHttpClient();
			}
		}
	}
	
	/**
	 * Requests a media link for each file and sends one reply with code 126 per file, in a new
	 * MsgObj that carries the file as its path. The request's own FileObj is updated in place:
	 * source URI and expiry on success, null and 0 on failure, plus id and parent id. Null entries
	 * get error 5 on the request's MsgObj and are skipped.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					126,
					4);
		}else{		
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			DropboxAPI.DropboxLink dropboxLink;
			MsgObj.FileObj[] files = msgObj.getFileObjFiles();
			
			if(files == null || files.length == 0){
				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
		
				sendErrMsg(msgObj,replyTo,
						126,
						5);
				return;
			}
			
			int filesSize = files.length;
			String path = null;
			for(int i = 0; i < filesSize; ++i){
				short result = -1;
				MsgObj.FileObj file = files[i];
				
				if(file == null || file.getFullPath() == null){
					MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
					MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
			
					msgObj.setFileObjPath(file);
					sendErrMsg(msgObj,replyTo,
							126,
							5);
					continue;
				}
				
				path = file.getFullPath();
				MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
				responseMsgObj.setMsgId(msgObj.getMsgId());
		
				try{
					// The second argument, true, requests the link over HTTPS.
					dropboxLink = api.media(path, true);
					
					if(dropboxLink != null){	
						file.setSourceUri(dropboxLink.url);
						result = 1;
						// Expiry is local time plus EXPIRES_TIME, so a request made at time t gets
						// t plus 3.5 hours.
						file.setUrlExpiresIn(System.currentTimeMillis() + EXPIRES_TIME);
						Log.d(TAG, "EXPIRES TIME: " + file.getUrlExpiresIn());
					}else{
						file.setSourceUri(null);
						file.setUrlExpiresIn(0);
						MyLog.d(TAG, "url is null");
					}

				}catch (DropboxServerException e) {
					e.printStackTrace();
					responseMsgObj.setErrMsg((parseErrMsg(e.error)));
	            } catch (DropboxUnlinkedException e) {
	            	e.printStackTrace();
					responseMsgObj.setErrMsg((208));
	            } catch (DropboxIOException e) {
	            	e.printStackTrace();
					responseMsgObj.setErrMsg((206));
				}catch (DropboxException e) {
	                e.printStackTrace();
					responseMsgObj.setErrMsg((999));
				} catch (Exception e) {
					MyLog.d(TAG, "Exception: " + e.toString());	
					responseMsgObj.setErrMsg((999));
	            }
            	responseMsgObj.setResultCode(result);
            	
    			// Success sets the error code to 0 explicitly; failure clears the link fields set
    			// in the try.
    			if(result == 1){
    				responseMsgObj.setErrMsg((0));
    			}else{//failed
    				file.setSourceUri(null);
					file.setUrlExpiresIn(0);
    			}
				
    			file.setFileId(file.getFullPath()); 
				file.setParentId(file.getFileParentPath());
				responseMsgObj.setFileObjPath(file);
				
				Message message = 
						Message.obtain(null, 126, responseMsgObj);
				message.replyTo = replyTo;

				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_FILE_URI", true);
    			MyLog.d(TAG, "---------	errMsg: "+responseMsgObj.getErrMsg()+" ---------", true);
    			
				mCloudStorageHandler.sendMessage(message);
			}
			
			session.shutdownHttpClient();
		}
	}
	
	/**
	 * Checks the stored token with one accountInfo call. A 401 from the server counts as a
	 * finished check: result 1 with the token marked invalid. Any other server error gives result
	 * -1 with its mapped code. The flag is written to the storage object, and reply 127 is sent
	 * from finally for every caught case.
	 */
	private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo){
		String[] tokenPairKey = createDropBoxTokenPair(msgObj.getStorageObj().getAccount());
		
		if(tokenPairKey == null){
			MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
	
			sendErrMsg(msgObj,replyTo,
					127,
					4);
		}else{		
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AccessTokenPair accessToken = 
					  new AccessTokenPair(tokenPairKey[0], tokenPairKey[1]);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);		
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);		
			
			boolean isTokenInvalidate = false;
			short result = -1;
			
			try{
				api.accountInfo();
				
				result = 1;
			}catch (DropboxServerException e) {
				e.printStackTrace();
				// A rejected token is the answer being asked for, not a failure of the check, so
				// result stays 1.
				if(e.error == 401){
					//invalid or expired Token
					isTokenInvalidate = true;
					result = 1;
				}else{
					isTokenInvalidate = false;
					result = -1;
					msgObj.setErrMsg((parseErrMsg(e.error)));
				}
            } catch (DropboxUnlinkedException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((208));
            } catch (DropboxIOException e) {
            	e.printStackTrace();
				msgObj.setErrMsg((206));
			}catch (DropboxException e) {
                e.printStackTrace();
				msgObj.setErrMsg((999));
			}finally{		
				msgObj.setResultCode(result);
				// Unlinked and IO failures leave the flag false and result -1, with their fixed
				// error codes.
				msgObj.getStorageObj().setIsTokenInvalidate(isTokenInvalidate);
				
				Message message = 
						Message.obtain(null, 127, msgObj);
				message.replyTo = replyTo;

				MyLog.d(TAG, "DropBoxService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
    			MyLog.d(TAG, "---------	errMsg: "+msgObj.getErrMsg()+" ---------", true);
    			
				mCloudStorageHandler.sendMessage(message);	
			}
		}
	
	}
	
}
