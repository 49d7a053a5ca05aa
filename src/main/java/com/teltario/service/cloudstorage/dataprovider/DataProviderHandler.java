/*
 * Runs on the task's handler thread and turns app requests (codes 10001 to 10017) into messages
 * for a remote storage service, then turns that service's replies (codes 104 to 129) into database
 * writes and a response back to the app. Each request handler copies account and command fields
 * into members, picks a follow-up step in mDiffCmd and asks the account helper for a token. The
 * helper's callback runs doInvokeAccountManagerFinished, which either answers a login query or
 * calls doGetTokenFinished to send the chosen storage request. Replies arrive as MsgObj parcels
 * under "bundle_key_msgobj"; results go out as a ResponseModel through sendResponseMessage, or,
 * for searches, to every messenger registered under mCmdTag through sendListResponsMessage.
 * Per-request state lives in instance fields, while the static endFlagCount and refreshTokenIndex
 * are shared by every instance, and any response sent with a true flag also destroys the task.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.database.DBAutoTester;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.DebugModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResultModel;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataProviderHandler extends Handler {
	
	private String LOG_TAG = "DataProviderHandler";
	/**
	 * Every outgoing message goes through this messenger: storage requests in SendMsgToCFS and app
	 * responses in sendResponseMessage and sendListResponsMessage, which put the app's messenger
	 * in replyTo instead of sending to it directly.
	 */
	private Messenger mRemoteStorageServiceMessenger = null;
	/**
	 * Reply target of the current request, set in setAppMessenger; sendResponseMessage uses it as
	 * replyTo and doGetTokenFinished registers it with DataProviderManager under mCmdTag.
	 */
	private Messenger mAppMessenger = null;
	/**
	 * Placed in replyTo of every storage request SendMsgToCFS sends.
	 */
	private Messenger mDataProviderMessenger = null;
	
	/**
	 * Auth token passed in every StorageObj; it comes from the request model first and is replaced
	 * by the "authtoken" value when the account callback reaches doGetTokenFinished.
	 */
	private Object mToken = null;
	/**
	 * Derived from account type and token type by DataProviderUtils.getNeededCloudType, -1 until a
	 * request sets it; the code branches on the values 2, 6 and 8.
	 */
	private int mCloudType = -1;
	private String mAccountName = null;
	private String mAccountType = null;
	private String mAuthTokenType = null;
	private AsusAccountHelper mAsusAccountHelper;
	private RequestModel mRequestModel;
	private ResponseModel mResponseModel;
	/**
	 * Copied from "key_fresh_token" in each account callback; a token refresh is tried only when
	 * it equals "false" (ignoring case) and refreshTokenIndex is still below 1.
	 */
	private String mkeyRefreshToken = "";
	/**
	 * Sent as the argument of the device-list request in doGetTokenFinished step 3.
	 */
	private String mIsShowDialog = "1";
	// avoid to refresh the token
	private static int refreshTokenIndex = 0;
	
	/**
	 * Last auto-sync state written by setAutoSyncState or read by getAutoSyncState; -1 until
	 * either runs.
	 */
	private int mAutosyncState = -1; 
	/**
	 * This one string serves both as the preferences file name and as the int key inside it.
	 */
	private final String AUTO_SYNC_STATE_PERF = "auto sync state perference";
	/**
	 * Preferences file where doGetTokenFinished stores the cloud type 8 token under "MyAUToken".
	 */
	private final String AUTO_SYNC_TOKEN_PERF = "auto sync token perference";	
	/**
	 * Counts thumbnail or URI replies for the current batch; GetThumbnailMsg and GetUriMsg reset
	 * it to 0, and when it equals mMediaFileIds.size() the final result-5 response is sent.
	 */
	private int fileIndex = 0;

	/**
	 * Holds one page of search results; doResponseSearch clears it before filling it from each new
	 * reply.
	 */
	private List<MsgObj.FileObj> mReceivedFileList = new ArrayList<MsgObj.FileObj>();
	/**
	 * FileModels updated from replies and waiting for WriteFileInfoToDb; every caller clears it
	 * right after the write.
	 */
	private List<FileModel> mBatchFileModelsList = new ArrayList<FileModel>();
	private List<FileModel> mNeedGetFileModels = new ArrayList<FileModel>();
	/**
	 * Files targeted by the current thumbnail, URI or file-size request; GetFileObjFromList
	 * matches reply file ids against this list, and its size is the number of replies the batch
	 * waits for.
	 */
	private List<FileModel> mMediaFileIds = new ArrayList<FileModel>();
	/**
	 * Mime type derived from the command code by getMimeTypeFomeCmdType; stored in AccountModel
	 * and, except for cloud type 8, in every FileModel written from a search.
	 */
	private int mMimeType = -1;
	/**
	 * Caps reBindAsusAccount at three bind attempts; mRebindServiceTime is only ever incremented,
	 * so the cap holds for the life of this handler.
	 */
	private final int REBIND_SERVICE_TIMES = 3;
	private int mRebindServiceTime = 0;

	/**
	 * Request code of the current command; getRespondCmdType maps it to the response code, and
	 * sendResponseMessage leaves account fields alone when it is 10006.
	 */
	private int mCmdType = -1;
	/**
	 * Selects the step doGetTokenFinished runs once a token arrives: 0 album list plus media
	 * search, 1 media search, 2 thumbnails, 3 device list, 4 source URIs, 5 raw-file copy, 6 file
	 * size.
	 */
	private int mDiffCmd = -1;
	/**
	 * Device id attached to StorageObj only when the cloud type is 6.
	 */
	private String mHCDeviceID = "";

	/**
	 * Result code sent to the app: 1 success, -1 error detailed by mErrMsg, 5 when a batch
	 * finishes or has no files, 801 account-name mismatch, 802 unexpected service result, 803
	 * login cancelled.
	 */
	private int mResultcode = 0;
	/**
	 * Error code from the service, or 8001/8002 from ProcessReturnValue; it is the key used to
	 * look up resultText in ResultModel.sHashMapResult.
	 */
	private int mErrMsg = 0;
	/**
	 * True only while a 10006 login runs; it makes a successful token callback send the login
	 * answer instead of running the mDiffCmd step.
	 */
	private boolean mLogin = false;
	/**
	 * Owner of the handler thread; destroy() delegates to it.
	 */
	private DataProviderTask mProviderTask;
	
	private ContentResolver contenResolver = null;
	private Context mContext = null;
	/**
	 * Files resolved from the request's id list for the raw-file copy in GetRawFileMsg.
	 */
	private List<FileModel> mFileIdList = new ArrayList<FileModel>();
	/**
	 * Target directory and app package name passed with the raw-file copy request.
	 */
	private String mDownLoadPath = "";
	private String mAppName="";

	/**
	 * Key of the form "what*cloudType*accountName", built in doAPPRequestInfo; for request 10001,
	 * cloud type 8 and account "a" it is "10001*8*a". A true return from
	 * DataProviderManager.addCmdTag makes this handler destroy itself, and sendListResponsMessage
	 * answers every messenger listed under the key before removing it.
	 */
	private String mCmdTag = "";
	/**
	 * Number of end pages still expected before the list response is sent; 1 by default, set to
	 * album count + 1 by doResponseGetAlbumList, decremented by each end page in doResponseSearch
	 * and reset to 1 after each list response.
	 */
	public static int endFlagCount = 1;

	private boolean isBusy =false;
	
   	/**
   	 * Time stamps recorded when requests start and when searches or token callbacks finish;
   	 * nothing in this class reads them.
   	 */
   	private long tmBegin = 0;
	private long tmEnd = 0;
	
	/**
	 * Binds the handler to the task's HandlerThread looper, so handleMessage, and with it every
	 * request and reply path, runs on that thread rather than on the sender's.
	 */
	public DataProviderHandler(
			Messenger remoteStorageServiceMessenger,
			ContentResolver crv,
			Context ct,
			DataProviderTask task) {
		super(task.getHandlerThread().getLooper());
		mRemoteStorageServiceMessenger = remoteStorageServiceMessenger;
		
		contenResolver = crv;
		mContext = ct;
		mProviderTask = task;
	}
	
	/**
	 * Must be called before the first request, since it creates the account helper every request
	 * path uses; resetting the static refreshTokenIndex restores the single token-refresh
	 * allowance for all handlers.
	 */
	public void setAppMessenger(Messenger replyto, Messenger dataProviderMessenger){
		mAppMessenger = replyto;
		mDataProviderMessenger = dataProviderMessenger;
		mAsusAccountHelper = new MyAsusAccountHelper(mContext);
		refreshTokenIndex = 0;
	}

    /**
     * Set by doAPPRequestInfo from DataProviderHelper.isFirstTimeFetch; doResponseSearch inserts
     * folders and files when true and updates them against the page flag when false.
     */
    private boolean isFirstTime = false;
	
	@Override
	public void handleMessage(Message msg) {
		Log.d(LOG_TAG, "handleMessage " + msg.what + " " + DebugModel.sHashMapMsg.get(msg.what));

		// Waits up to 5 seconds on the account helper's static latch; the await result is ignored,
		// so after a timeout or an interrupt the message is still dispatched.
		try {
			AsusAccountHelper.mServiceCDownLatch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			Log.d(LOG_TAG, "AsusAccountHelper.mServiceCDownLatch.await InterruptedException:" + e1.getMessage());
			e1.printStackTrace();
		}
		switch (msg.what) {
			// Code 101 is accepted and ignored.
			case 101:
			break;

			// Code 103 ends the task without sending any response.
			case 103:
				destroy();
			break;

			case 104:
				doResponseSearch(msg);
			break;

			case 106:
				doResponseGetAucloudFileSize(msg);
			break;
			
			case 107:
				doResposeGetThumbnail(msg);
			break;

			case 109:
				doResponseDownLoadRawFiles(msg);
			break;

			// Code 119 records the end time, then is handled exactly like a 104 search page.
			case 119:
				tmEnd = Calendar.getInstance().getTimeInMillis();
				doResponseSearch(msg);
			break;

			case 120:
				doResponseGetDeviceList(msg);
			break;
				
			case 126:
				doResponseGetUri(msg);
			break;

			case 129:
				doResponseGetAlbumList(msg);
			break;

			case 10001:
			case 10002:
			case 10003:
			case 10007:
				doAPPRequestInfo(msg);
			break;

			case 10005:
			case 10006:
				doRequestLogin(msg);
			break;

			case 10008:
			case 10009:
			case 10010:
			case 10014:
				doRequestDownLoadMediaViaFileID(msg);
			break;

			case 10011:
			case 10012:
			case 10013:
				doRequestDownLoadMediaViaFolderID(msg);
			break;

			case 10015:
			doRequestDownLoadRawFileViaFileID(msg);
			break;

            case 10016:
            	doRequestGetAucloudFileSize(msg);
			break;
			case 10017:
				doRequestAutosyncState(msg);
				break;
			// Code 11001 runs the database self-test; any exception is printed and the handler
			// keeps running.
			case 11001:
				try {
					DBAutoTester dbTester = new DBAutoTester(mContext);
					dbTester.test();
				} catch (Exception e) {
					e.printStackTrace();
				}

			break;
			// Unknown codes fall through to the default Handler behaviour.
			default:
				super.handleMessage(msg);
			break;
		}
	}

	private void destroy() {
		if (mProviderTask != null) {
			Log.d(LOG_TAG,"Task destroy...");
			mProviderTask.destroy();
		}
	}

	/**
	 * Entered from MyAsusAccountHelper.HandleTokenRequest with the account service's bundle. For
	 * "token_action_get", a null result means success and leads to the login answer or
	 * doGetTokenFinished, and a cancel result sends 803; for "token_action_is_login" the flag
	 * becomes 1 or 0 in the response. Any other command or result sends nothing.
	 */
	private void doInvokeAccountManagerFinished(Bundle bnd){
		// Check whether an error occured during login
		String command = bnd.getString("TOKEN_ACTION_COMMAND");
		String result = bnd.getString("KEY_TOKEN_ACTION_RESULT");
		String accountName = bnd.getString("authAccount");
		mkeyRefreshToken = bnd.getString("key_fresh_token");

		if("token_action_get".equalsIgnoreCase(command)){
			if(result == null){
				if (mLogin) {
					Log.d(LOG_TAG,"login success...");
					mResultcode = 1;
					mResponseModel = new ResponseModel();
					mResponseModel.accountType = mAccountType;
					mResponseModel.authTokenType = mAuthTokenType;
					mResponseModel.accountName = accountName;
					sendResponseMessage(true);
				}else{
					tmEnd = Calendar.getInstance().getTimeInMillis();
					// Cloud type 2 requires the account returned by the callback to match the
					// requested one ignoring case; otherwise result 801 ends the task without
					// running the mDiffCmd step.
					if (mCloudType == 2) {
						if (accountName.equalsIgnoreCase(mAccountName)) {
							doGetTokenFinished(bnd);
						}else{
							Log.d(LOG_TAG,"account name is not matching: "+accountName+"(login)  "+mAccountName+"(needed)");
							mResponseModel = new ResponseModel();
							mResultcode = 801;
							sendResponseMessage(true);
						}
					}else{
						doGetTokenFinished(bnd);
					}
				}
			}else if(result.equalsIgnoreCase("token_action_result_cancel")){
				Log.d(LOG_TAG,"login canceled");
				mResultcode = 803;
				mResponseModel = new ResponseModel();
				sendResponseMessage(true);
			}
		}else if("token_action_is_login".equalsIgnoreCase(command)) {
			boolean isLogin = bnd.getBoolean("token_action_is_login");
			mResponseModel = new ResponseModel();
			mResponseModel.isLogin = (isLogin ? 1 : 0);
			sendResponseMessage(true);
		}

	}

	private void doGetTokenFinished(Bundle data) {
		// The token from the callback replaces whatever token the request carried.
		mToken = data.getString("authtoken");
		if (mCloudType == 8) {
			// For cloud type 8 the token is stored as Gson JSON, so a string token is saved with
			// its surrounding quotes; commit() writes synchronously on the handler thread.
			SharedPreferences mPrefs = mContext.getSharedPreferences(AUTO_SYNC_TOKEN_PERF, 0);
			SharedPreferences.Editor prefsEditor = mPrefs.edit();
			Gson gson = new Gson();
			String json = gson.toJson(mToken);
			prefsEditor.putString("MyAUToken", json);
			prefsEditor.commit();
		}
		switch (mDiffCmd) {
			case 0:{
				// Registers this handler's app messenger under the command tag; when the tag is
				// already in use the handler destroys itself without sending a request or a
				// response.
				isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
				if (isBusy) {
					Log.d(LOG_TAG,"hashmap has cmdtag,destroy...");
					destroy();
					return;
				}
				
				if (mCloudType == 8) {
					// Album-list request (code 29) goes first; its reply in doResponseGetAlbumList
					// sends one request per album and sets endFlagCount so the list response waits
					// for those pages as well as this search.
					Message msgAu = Message.obtain(null, 29);
					MsgObj.StorageObj storageObjAu = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
					MsgObj msgObjAu = AuCloudMsgObjHelper.createGetAllAlbumMsgObj(storageObjAu);
					SendMsgToCFS(msgAu, msgObjAu);

					MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
					if (mCloudType == 6) {
						storageObj.setDeviceId(mHCDeviceID);
					}
					// Media search request (code 24) for the media type derived from the command
					// code; its pages come back through doResponseSearch.
					Message message = Message.obtain(null, 24);
					int mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
					MsgObj msgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);
					tmBegin = Calendar.getInstance().getTimeInMillis();
					SendMsgToCFS(message, msgObj);
				}
			}break;
			// Plain media search: same busy check and request as step 0 without the album list, so
			// endFlagCount stays 1 and the first end page triggers the response.
			case 1:{
				Log.d(LOG_TAG, "excute SEARCH command...");
				isBusy = DataProviderManager.addCmdTag(mCmdTag, mAppMessenger);
				if (isBusy) {
					Log.d(LOG_TAG,"hashmap has cmdtag,destroy...");
					destroy();
					return;
				}
				MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
				if (mCloudType == 6) {
					storageObj.setDeviceId(mHCDeviceID);
				}

				Message message = Message.obtain(null, 24);
				int mediaType = DataProviderCloudHelper.getMediaType(mCmdType);
				MsgObj msgObj = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mCloudType, storageObj, mediaType);
				tmBegin = Calendar.getInstance().getTimeInMillis();
				SendMsgToCFS(message, msgObj);
			}break;
			case 2:{
				Log.d(LOG_TAG, "excute DWONLOAD command...");
				// Sends one thumbnail request covering every file in mMediaFileIds.
				GetThumbnailMsg(mMediaFileIds);
			}break;
			case 3:{
				Log.d(LOG_TAG, "excute GETDEVICELIST command...");
				// Device-list request (code 21) with mIsShowDialog as its argument; the reply is
				// handled by doResponseGetDeviceList.
				Message message = Message.obtain(null, 21);
				MsgObj.StorageObj sObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
				MsgObj deviceListMsgObj = new MsgObj(sObj);
				deviceListMsgObj.setArgument(mIsShowDialog);
				SendMsgToCFS(message, deviceListMsgObj);
			}break;
			case 4:{
				Log.d(LOG_TAG, "excute GETURI command...");
				GetUriMsg(mMediaFileIds);
			}break;
			case 5:{
				Log.d(LOG_TAG, "excute DOWNLOADRAWFILE command...");
				GetRawFileMsg();
			}break;
			case 6:{
				Log.d(LOG_TAG, "excute GETFILESIZE command...");
				getFileSize();
			}break;
			default:

			break;
		}
	}

	/**
	 * Asks the manager to bind the account service again and waits up to one second on the latch;
	 * after three attempts it does nothing, and callers go on to use the helper either way.
	 */
	private void reBindAsusAccount() {
		if(mRebindServiceTime < REBIND_SERVICE_TIMES){
			CloudStorageService.mDataProviderManager.onBindService();		
			Log.d(LOG_TAG,"AsusAccount may be killed, so we bind it another once");
			try {
				AsusAccountHelper.mServiceCDownLatch.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.d(LOG_TAG,"AsusAccountHelper.mServiceCDownLatch.await InterruptedException:"+e.getMessage());
				e.printStackTrace();
			}
			mRebindServiceTime ++;
		}
	}
	
	/**
	 * 10005 asks whether the account is logged in: a return of 1 or 0 is sent straight back with
	 * result 1, any other value goes through ProcessReturnValue. 10006 starts a login; when the
	 * helper returns 1 nothing is sent here, and the answer comes later through
	 * doInvokeAccountManagerFinished with mLogin set.
	 */
	private void doRequestLogin(Message msg) {
		mCmdType = msg.what;
		
		mRequestModel = getRequestModel(msg);
		
		mAccountName = mRequestModel.accountName;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		
		// Unlike the other requests, login does not read a token from the request model.
		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
		
		mLogin = false;

		switch (mCmdType) {
		case 10005:
				if(AsusAccountHelper.mService == null){
					reBindAsusAccount();
				}
				int isLogin = mAsusAccountHelper.isLogin(mAccountType);
                if (isLogin == 1
                        || isLogin == 0) {
					mResultcode = 1;
					mResponseModel = new ResponseModel();
					mResponseModel.isLogin = isLogin;
					sendResponseMessage(true);
				}else{
					ProcessReturnValue(isLogin);
				}
			break;
		case 10006:
				if(AsusAccountHelper.mService == null){
					reBindAsusAccount();
				}
				mLogin = true;
				isLogin = mAsusAccountHelper.login(mAccountType, mAuthTokenType);
				if (isLogin != 1) {
					ProcessReturnValue(isLogin);
				}
			break;
		default:
		break;
		}
	}

	private void doAPPRequestInfo(Message msg) {
		mCmdType = msg.what;
		mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
		mRequestModel = getRequestModel(msg);
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		mToken = mRequestModel.token;
		mAccountName = mRequestModel.accountName;
		mHCDeviceID = mRequestModel.deviceID;
		mLogin = false;

		// A 10002 request uses up the single refresh allowance: after setAppMessenger resets
		// refreshTokenIndex to 0, a 10002 makes it 1, so a later error 2 on that search skips
		// refreshAuthToken and just sends the error.
		if (msg.what == 10002) {
			refreshTokenIndex ++;
		}

		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

		AccountModel accountModel = new AccountModel();
		accountModel.AccountName = mAccountName;
		accountModel.UserId = mAccountName;
		accountModel.CloudType = mCloudType;
		accountModel.MimeType = mMimeType;
        // Checked before the token is fetched; the result decides insert versus update for every
        // page of this search.
        isFirstTime = DataProviderHelper.isFirstTimeFetch(contenResolver, accountModel);

		// 10007 becomes a device-list step, 10002 for cloud type 8 becomes the album-plus-search
		// step, and every other code here becomes the plain search step.
		if (msg.what == 10007) {
			mDiffCmd = 3;
		} else if (mCloudType == 8 && msg.what == 10002) {
			mDiffCmd = 0;
		}else{
			mDiffCmd = 1;
		}
		tmBegin = Calendar.getInstance().getTimeInMillis();
		mCmdTag = msg.what+"*"+mCloudType+"*"+mAccountName;
		// Only starts the token fetch; the search or device-list request is sent from
		// doGetTokenFinished once the token callback arrives.
		InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);	
	}

	/**
	 * Resolves the requested ids to cloud file records, then fetches a token; doGetTokenFinished
	 * step 5 sends the copy request with the download path and package name.
	 */
	private void doRequestDownLoadRawFileViaFileID(Message msg) {
		mRequestModel = getRequestModel(msg);
		mCmdType = msg.what;
		mHCDeviceID = mRequestModel.deviceID;
		mAccountName = mRequestModel.accountName;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		mToken = mRequestModel.token;
		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

		mLogin = false;
		
		Log.d(LOG_TAG, "AccountName:" + mAccountName);
		mDiffCmd = 5;
		mFileIdList = DataProviderHelper.getFileCloudInfoList(contenResolver, mRequestModel.fileIdList);
		mDownLoadPath = mRequestModel.downloadPath;
		mAppName = mRequestModel.packageName;
		InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
	}

	/**
	 * 10014 fetches source URIs (step 4) for the files returned by getFilesToDownloadSourceUri;
	 * 10008 to 10010 fetch thumbnails (step 2) for the files kept by filterDownloadThumbnails.
	 * When no file is left, result 5 is sent and the task ends without a token request.
	 */
	private void doRequestDownLoadMediaViaFileID(Message msg) {
		mRequestModel = getRequestModel(msg);
		mCmdType = msg.what;
		mHCDeviceID = mRequestModel.deviceID;
		mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
		mAccountName = mRequestModel.accountName;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		mToken = mRequestModel.token;
		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

		mLogin = false;

		Log.d(LOG_TAG, "AccountName:" + mAccountName);

		if(10014 == msg.what){
			mDiffCmd = 4;
		}else{
			mDiffCmd = 2;
		}

		if(10014 == msg.what){
			mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, mRequestModel.fileIdList);
		}else{
			mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, mRequestModel.fileIdList);
		}
		Log.d(LOG_TAG, "doDownLoadMediaViaFileID files size "+mRequestModel.fileIdList.size());
		if ((mMediaFileIds == null) || (mMediaFileIds.size() == 0)) {
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
			return;
		}
		
		InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
	}

	/**
	 * Looks up the requested files and, if any remain, fetches a token so doGetTokenFinished step
	 * 6 can request the size of the first one; with none it answers result 5 at once.
	 */
	private void doRequestGetAucloudFileSize(Message msg) {
		mRequestModel = getRequestModel(msg);
		mCmdType = msg.what;
		mHCDeviceID = mRequestModel.deviceID;
		mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
		mAccountName = mRequestModel.accountName;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);

		mLogin = false;

		mDiffCmd = 6;

		mMediaFileIds = DataProviderHelper.getFilesToDownloadSourceUri(contenResolver, mRequestModel.fileIdList);
		if ((mMediaFileIds == null) || (mMediaFileIds.size() == 0)) {
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
			return;
		}

		InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
	}
	/**
	 * Only cloud type 8 gets a reply, always carrying result code 5; for any other cloud type this
	 * request sends nothing and the task stays alive.
	 */
	private void doRequestAutosyncState(Message msg) {
		mRequestModel = getRequestModel(msg);
		mCmdType = msg.what;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		int autosync_request = -1;
		mCloudType = DataProviderUtils.getNeededCloudType(mAccountType, mAuthTokenType);
		if (mCloudType == 8) {
			if (autosync_request == 0) {
				mAutosyncState = getAutoSyncState();
			}else{
				setAutoSyncState(-2);
			}
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
		}
	}
	/**
	 * Saves the state, then state 1 schedules the daily auto-sync alarm and every other value
	 * cancels it.
	 */
	private void setAutoSyncState(int state){
		mAutosyncState = state;
		SharedPreferences sharedPref = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF,Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putInt(AUTO_SYNC_STATE_PERF, state);
    	editor.commit();
    	//set a real timer 
    	if (state == 1) {
    		setTimer(mContext);
    	}else{
    		//cancel the timer
    		stopTimer(mContext);
    	}

	}
	/**
	 * Schedules a repeating RTC alarm that broadcasts to AUAutoSyncReceiver every INTERVAL_DAY.
	 * Only hour and minute are set, so seconds and milliseconds keep their current values: at
	 * 14:23:45 the first trigger is 01:00:45 today. RTC alarms do not wake a sleeping device.
	 */
	public void setTimer(Context context) {
		Log.d("Dave","start auto sync timer");
	    Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Calendar calendar = Calendar.getInstance();  
	    calendar.set(Calendar.HOUR_OF_DAY, 1);  
	    calendar.set(Calendar.MINUTE, 0);  

	    alarmManager.setRepeating(AlarmManager.RTC,
        calendar.getTimeInMillis()
        ,AlarmManager.INTERVAL_DAY , 
        pendingIntent);  
	}

	/**
	 * Builds the same intent and request code 0 as setTimer, so the PendingIntent matches the
	 * scheduled one and cancel removes that alarm.
	 */
	public void stopTimer(Context context) {
		Log.d("Dave","stop auto sync timer");
	    Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);  
	}

	/**
	 * Returns 0 when no state has been saved yet.
	 */
	private int getAutoSyncState(){
	     SharedPreferences settings = mContext.getSharedPreferences(AUTO_SYNC_STATE_PERF, 0);
	     int autosyncState = settings.getInt(AUTO_SYNC_STATE_PERF, 0);
	     return autosyncState;
	}
	
	/**
	 * Like the file-id path but selects the thumbnails to fetch from every file in the requested
	 * folder, filtered by mime type and cloud type, always as step 2.
	 */
	private void doRequestDownLoadMediaViaFolderID(Message msg) {
		mRequestModel = getRequestModel(msg);
		mCmdType = msg.what;
		mDiffCmd = 2;
		mMimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(msg.what);
		mHCDeviceID = mRequestModel.deviceID;
		mAccountName = mRequestModel.accountName;
		mAccountType = mRequestModel.accountType;
		mAuthTokenType = mRequestModel.authTokenType;
		mToken = mRequestModel.token;
		mCloudType = DataProviderUtils
				.getNeededCloudType(mAccountType, mAuthTokenType);
		
		mLogin = false;
		
		Log.d(LOG_TAG, "AccountName:" + mAccountName);
		
		AccountModel accountModel = new AccountModel();
		accountModel.MimeType = mMimeType;
		accountModel.CloudType = mCloudType;
		mMediaFileIds = DataProviderHelper.filterDownloadThumbnails(contenResolver, mRequestModel.folderID, accountModel);
		Log.d(LOG_TAG, "doDownLoadMediaViaFolderID files size : "+mMediaFileIds.size());
		if ((mMediaFileIds == null) || (mMediaFileIds.size() == 0)) {
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
			return;
		}
		
		InvokeAccountManager(mAccountType, mAccountName, mAuthTokenType);
	}
	
	/**
	 * Result 1 turns each returned storage into parallel id, name and state lists, which are empty
	 * when no storages are returned. Result -1 with error 2 tries a single token refresh, any
	 * other -1 sends the error, and any other result sends 802.
	 */
	private void doResponseGetDeviceList(Message msg) {
		
		Bundle data = msg.getData();
		mResponseModel = new ResponseModel();

		// The class loader must be set before getParcelable so the MsgObj parcel can be rebuilt
		// from the remote message.
		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		mResultcode = (short)msgObj.getResultCode();
		ArrayList<String> tmpDeviceId = new ArrayList<String>();
		ArrayList<String> tmpDeviceName = new ArrayList<String>();
		ArrayList<Integer> tmpDeviceState = new ArrayList<Integer>();

		if (mResultcode == 1) {
			MsgObj.StorageObj[] storages = msgObj.getStorageObjs();
			if (storages != null) {
				for(int i = 0; i < storages.length; i++) {
					tmpDeviceId.add(storages[i].getDeviceId());
					tmpDeviceName.add(storages[i].getStorageName());
					tmpDeviceState.add(storages[i].getState());
				}
			}
			mResponseModel.deviceIDList = tmpDeviceId;
			mResponseModel.deviceNameList = tmpDeviceName;
			mResponseModel.deviceStateList = tmpDeviceState;
			sendResponseMessage(true);
			
		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get device ids response ERROR:" + mErrMsg);
			if (mErrMsg == 2) {//need to refresh the account token
				// When refreshAuthToken returns 1 nothing is sent from here and the task stays
				// alive; a failed return ends it through ProcessReturnValue.
				if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
					Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
					if (AsusAccountHelper.mService == null) {
						reBindAsusAccount();
					}
					int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
					if (rToken != 1) {
						ProcessReturnValue(rToken);
					}
				}else{
					mResponseModel = new ResponseModel();
					sendResponseMessage(true);
				}
				refreshTokenIndex++;
			}else{
				mResponseModel = new ResponseModel();
				sendResponseMessage(true);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get Uri response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendResponseMessage(true);
		}
	}
	
	/**
	 * Only result codes 1 and -1 send a response, and both end the task; any other code sends
	 * nothing.
	 */
	private void doResponseDownLoadRawFiles(Message msg) {
		Bundle data = msg.getData();
		mResponseModel = new ResponseModel();

		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		mResultcode = (short)msgObj.getResultCode();
		if (mResultcode == 1) {
			sendResponseMessage(true);
		} else if (mResultcode == -1) {
			sendResponseMessage(true);
		}

	}
	
	/**
	 * Handles the size of the single file getFileSize asked for: on success the size is written to
	 * the database and result 5 ends the task. Errors either stop with result 5 or send the error
	 * without destroying the task, after at most one token refresh.
	 */
	private void doResponseGetAucloudFileSize(Message msg) {
		Bundle data = msg.getData();

		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		mResultcode = (short)msgObj.getResultCode();
		if (mResultcode == 1) {
			MsgObj.FileObj fileObj = AuCloudMsgObjHelper.getGetFileInfoResponse(msgObj);
			fileObj.getFileSize();
			FileModel fModel = GetFileObjFromList(fileObj);
			AddToBatchListForFileSize(fModel,fileObj);
			WriteFileInfoToDb(mBatchFileModelsList,msg.what);
			mBatchFileModelsList.clear();
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);

		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "update file size response ERROR:" + mErrMsg);
			// These stop codes are checked before error 2, so for cloud type 6 errors 6005, 5 and
			// 206, and for other types errors 4 and 5, end the task with result 5.
			if (mCloudType == 6) {
				if ((mErrMsg == 6005)
						|| (mErrMsg == 5)
						|| (mErrMsg == 206)) {
					Log.d(LOG_TAG,"occur error:"+mErrMsg+"and stop updating file size...");
					mResponseModel = new ResponseModel();
					mResultcode = 5;
					sendResponseMessage(true);
					return;
				}
			}else{
				if ((mErrMsg == 4)
						|| (mErrMsg == 5)) {
					Log.d("cccc", "occur error:"+mErrMsg+"and stop updating file size......");
					Log.d(LOG_TAG,"occur error:"+mErrMsg+"and updating file size......");
					mResponseModel = new ResponseModel();
					mResultcode = 5;
					sendResponseMessage(true);
					return;
				}
			}
			if (mErrMsg == 2) {
				if (mCloudType == 2) {
					mResponseModel = new ResponseModel();
					sendResponseMessage(false);
				}else{
					if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
						Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
						if (AsusAccountHelper.mService == null) {
							reBindAsusAccount();
						}
						int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
						if (rToken != 1) {
							ProcessReturnValue(rToken);
						}
					}else{
						mResponseModel = new ResponseModel();
						sendResponseMessage(false);
					}
					refreshTokenIndex++;
				}
			}else{
				mResponseModel = new ResponseModel();
				sendResponseMessage(false);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "update file size response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendResponseMessage(false);
		}	
	}
	
	/**
	 * Handles one page of a media search. Each page is written to the folder and file tables at
	 * once, and the list response is held back until endFlagCount reaches 0: with three albums it
	 * starts at 4 (three album pages plus the all-media search), and the fourth end page handled
	 * here brings it to 0.
	 */
	private void doResponseSearch(Message msg) {
		Log.d(LOG_TAG, "isFirstTimeFetch:"+String.valueOf(isFirstTime));
		Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		int pageNum = msgObj.getPageNum();
		boolean isEnd = msgObj.getEndPage();
		Log.d(LOG_TAG, "isEnd:"+String.valueOf(isEnd));
		Log.d("CYQ","*********************************");
        Log.d("CYQ","PageNum:"+String.valueOf(pageNum)+"isEnd:"+String.valueOf(isEnd));
		mReceivedFileList.clear();
        DataProviderHelper.PageFlag pageFlag;
        // The page flag tells the database helper whether this is the last page (End) or one of
        // several (Updating).
        if (isEnd) {
			pageFlag = DataProviderHelper.PageFlag.End;
		}else{
			pageFlag = DataProviderHelper.PageFlag.Updating;
        }
        Log.d(LOG_TAG, "pageFlag:"+pageFlag);
		mResultcode = msgObj.getResultCode();
		if (mResultcode == 1) {
			
			MsgObj.FileObj[] files = DataProviderCloudHelper.getSearchFileResponse(mCloudType, msgObj);
			if (files != null) {
				for(MsgObj.FileObj fObj:files){
					Log.d("LC", fObj.getFileId());
					Log.d("CYQ", "parentName:"+fObj.getParentName());
				    Log.d("CYQ", "parentId:"+fObj.getParentId());
				    Log.d("CYQ", "parentLastmodifytime:"+fObj.getParentLastModified());
				    Log.d("CYQ", "parentCreatetime:"+fObj.getParentCreateTime());
				    Log.d("CYQ", "sourceUri:"+fObj.getSourceUri());
				    Log.d("CYQ", "thumbnail:"+fObj.getThumbnailUri());
				}
				Log.d(LOG_TAG, "receive file num :"+String.valueOf(files.length));
				mReceivedFileList.addAll(Arrays.asList(files));
			}
			if (isEnd) {
				endFlagCount --;
			}
			// A first fetch inserts rows and builds a response on every page; a later fetch
			// updates rows and builds a response only on an end page, so earlier pages reach
			// sendListResponsMessage with no model and only clean up.
			if (isFirstTime) {
				// Folders are written before files, and GetParentFolderList fills missing cloud
				// type 8 parents in the same objects FileterFileTable reads next.
				List<MsgObj.FileObj> folderList = GetParentFolderList(mReceivedFileList, mCloudType);
				WriteFolderInfoToDb(folderList, isFirstTime, pageFlag);
		        FileterFileTable(mReceivedFileList, isFirstTime, pageFlag);
		        mReceivedFileList.clear();
				mResponseModel = new ResponseModel();
				mResponseModel.isFirstRequest = isFirstTime ? 1
                        : 0;
				if (isEnd) {
					Log.d("cccc", "isFirstTime...");
				}
			}else{
				List<MsgObj.FileObj> folderList = GetParentFolderList(mReceivedFileList, mCloudType);
				WriteFolderInfoToDb(folderList, false, pageFlag);
		        FileterFileTable(mReceivedFileList, false, pageFlag);
				if (isEnd) {
					mResponseModel = new ResponseModel();
				}
			}
			
			if (endFlagCount <= 0) {
				sendListResponsMessage(true);
			}
		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "search response ERROR:" + mErrMsg);
			// Errors 2 and 4 lead to a single token refresh unless the cloud type is 2; after a
			// refresh attempt the error is still sent to listeners, but with false so this handler
			// is not destroyed.
			if ((mErrMsg == 2)||(mErrMsg == 4)) {
			    if (mCloudType == 2) {
                    mResponseModel = new ResponseModel();
                    sendListResponsMessage(true);
                }
                else {
				if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
					Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
					if (AsusAccountHelper.mService == null) {
						reBindAsusAccount();
					}
					int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
					if (rToken != 1) {
						ProcessReturnValue(rToken);
					}
					mResponseModel = new ResponseModel();
					sendListResponsMessage(false);

				}else{
					mResponseModel = new ResponseModel();
					sendListResponsMessage(true);
				}
				refreshTokenIndex++;
				}
			}else{
				mResponseModel = new ResponseModel();
				sendListResponsMessage(true);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get search response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendListResponsMessage(true);
		}
	}

	/**
	 * Sends one media-in-album request (code 8) per returned album and sends nothing to the app on
	 * success; the pages of those requests are counted through endFlagCount.
	 */
	private void doResponseGetAlbumList(Message msg){
		Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");
		msgObj.getPageNum();
		boolean isEnd = msgObj.getEndPage();
		DataProviderHelper.PageFlag pageFlag;
		if (isEnd) {
			pageFlag = DataProviderHelper.PageFlag.End;
		}else{
			pageFlag = DataProviderHelper.PageFlag.Updating;
		}
		Log.d(LOG_TAG, "pageFlag:"+pageFlag);
		mResultcode = msgObj.getResultCode();
		if (mResultcode == 1) {
			MsgObj.FileObj[] files = AuCloudMsgObjHelper.getGetAllAlbumResponse(msgObj);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					MsgObj.FileObj file = files[i];
					String fileId = file.getFileId();
					String fileName = file.getFileName();
					String coverId = file.getCoverId();
					MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
					Message message = Message.obtain(null, 8);
					msgObj = AuCloudMsgObjHelper.createGetMediaInAlbumMsgObj(storageObj,fileId, fileName, coverId);
					SendMsgToCFS(message, msgObj);

				}
				// For 3 albums this becomes 4: three album searches plus the all-media search sent
				// in doGetTokenFinished step 0. When no album array is returned the count is left
				// unchanged.
				DataProviderHandler.endFlagCount = files.length + 1;
				
			}

		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "search response ERROR:" + mErrMsg);
			if (mErrMsg == 2) {
				if (mCloudType == 2) {
					mResponseModel = new ResponseModel();
					sendListResponsMessage(true);
				}else{
					if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
						Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
						if (AsusAccountHelper.mService == null) {
							reBindAsusAccount();
						}
						int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
						if (rToken != 1) {
							ProcessReturnValue(rToken);
						}
					}else{
						mResponseModel = new ResponseModel();
						sendListResponsMessage(true);
					}
					refreshTokenIndex++;
				}
			}else{
				mResponseModel = new ResponseModel();
				sendListResponsMessage(true);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get search response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendListResponsMessage(true);
		}
	}
	
	/**
	 * Handles one reply of a thumbnail batch. Each reply increments fileIndex; a returned bitmap
	 * is saved under the download directory's "clouds" folder and its relative path is written to
	 * the matching file row at once. When fileIndex reaches the batch size, result 5 ends the
	 * task.
	 */
	private void doResposeGetThumbnail(Message msg) {
		
		Log.d(LOG_TAG, "DataProviderHandler: MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
		
		Bundle data = msg.getData();

		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		mResultcode = msgObj.getResultCode();
		fileIndex ++;
		Log.d(LOG_TAG, "fileIndex:***"+fileIndex+"***");
		if (mResultcode == 1) {
			MsgObj.FileObj fileThumbnailObj = msgObj.getFileObjPath();
			Bitmap bm = fileThumbnailObj.getThumbnail();
			FileModel fObj = GetFileObjFromList(fileThumbnailObj);
			File tempFile = null;
			if (bm != null) {
				Log.d(LOG_TAG, "responsed bitmap size:"+bm.getWidth()+"x"+bm.getHeight());
				try {
					File tempDir = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR+"/clouds"); 
				    if(!tempDir.exists()){  
				    	tempDir.mkdirs();  
				    }  
				    // The file name comes from getMD5ThumbnailFullName of the file id, account
				    // name and cloud type, so the same file under the same account maps to the
				    // same thumbnail file.
				    tempFile = new File(tempDir, DataProviderUtils.getMD5ThumbnailFullName(fileThumbnailObj.getFileId(),mAccountName,mCloudType));
					DataProviderUtils.saveBitmaoToFile(bm, tempFile);
				} catch (Exception e) {
					Log.w(LOG_TAG, e.getMessage());
				}
			}
			// No bitmap, or a failed save, gives an empty name, which makes
			// AddToBatchListForThumbnail skip the file, so its row keeps its old thumbnail.
			String tempFileName = tempFile==null?"":tempFile.getName();
			AddToBatchListForThumbnail(fObj,tempFileName);
			WriteFileInfoToDb(mBatchFileModelsList,msg.what);
			mBatchFileModelsList.clear();
		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get Thumbnail response ERROR:" + mErrMsg);
			if (mCloudType == 6) {
				if ((mErrMsg == 6005)
						|| (mErrMsg == 5)
						|| (mErrMsg == 206)) {
					Log.d(LOG_TAG,"occur error:"+mErrMsg+"and stop receive thumbnail...");
					mResponseModel = new ResponseModel();
					mResultcode = 5;
					sendResponseMessage(true);
					return;
				}
			}else{
				if ((mErrMsg == 4)
						|| (mErrMsg == 5)) {
					Log.d("cccc", "occur error:"+mErrMsg+"and stop receive thumbnail...");
					Log.d(LOG_TAG,"occur error:"+mErrMsg+"and stop receive thumbnail...");
					mResponseModel = new ResponseModel();
					mResultcode = 5;
					sendResponseMessage(true);
					return;
				}
			}
			if (mErrMsg == 2) {
				if (mCloudType == 2) {
					mResponseModel = new ResponseModel();
					sendResponseMessage(false);
				}else{
					if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
						Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
						if (AsusAccountHelper.mService == null) {
							reBindAsusAccount();
						}
						int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
						if (rToken != 1) {
							ProcessReturnValue(rToken);
						}
					}else{
						mResponseModel = new ResponseModel();
						sendResponseMessage(false);
					}
					refreshTokenIndex++;
				}
			}else{
				mResponseModel = new ResponseModel();
				sendResponseMessage(false);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get Thumbnail response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendResponseMessage(false);
		}
		
		// With 3 requested files, the third reply, whatever its result, makes fileIndex 3 and
		// sends the final result-5 response; error responses sent earlier with false do not stop
		// this count.
		if (fileIndex == mMediaFileIds.size()) {
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
		}
	}
	
	
	/**
	 * Handles one reply of a URI batch. Unlike thumbnails, successful URIs are only collected and
	 * are written together with code 126 when fileIndex reaches the batch size; a cloud type 6
	 * error writes what was collected so far and ends the task.
	 */
	private void doResponseGetUri(Message msg) {
		fileIndex ++;
		Bundle data = msg.getData();

		data.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

		mResultcode = msgObj.getResultCode();
		
		Log.d(LOG_TAG, "fileIndex:***"+fileIndex+"***");
		if (mResultcode == 1) {
			
			MsgObj.FileObj fileUriObj = msgObj.getFileObjPath();
			Log.d(LOG_TAG,"reposed uri:"+fileUriObj.getSourceUri());
			FileModel fModel = GetFileObjFromList(fileUriObj);
			AddToBatchListForUri(fModel,fileUriObj);
		} else if (mResultcode == -1) {
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get Uri response ERROR:" + mErrMsg);
			if (mCloudType == 6) {
				Log.d(LOG_TAG,"homecloud get uri error,stop and sendResponseMessage...");
				WriteFileInfoToDb(mBatchFileModelsList, msg.what);
				mBatchFileModelsList.clear();
				mResponseModel = new ResponseModel();
				mResultcode = 5;
				sendResponseMessage(true);
				return;
			}
			if (mErrMsg == 2) {
				if (mCloudType == 2) {
					mResponseModel = new ResponseModel();
					sendResponseMessage(false);
				}else{
					if (refreshTokenIndex < 1 && mkeyRefreshToken.equalsIgnoreCase("false")) {
						Log.d(LOG_TAG,"refreshAuthToken:"+refreshTokenIndex);
						int rToken = mAsusAccountHelper.refreshAuthToken(mAccountType, mAuthTokenType);
						if (rToken != 1) {
							ProcessReturnValue(rToken);
						}
					}else{
						mResponseModel = new ResponseModel();
						sendResponseMessage(false);
					}
					refreshTokenIndex++;
				}
			}else{
				mResponseModel = new ResponseModel();
				sendResponseMessage(false);
			}
		} else {
			mResultcode = 802;
			mErrMsg = msgObj.getErrMsg();
			Log.d(LOG_TAG, "get Uri response FAIL:ResultCode--"
					+ msgObj.getResultCode() + "ErrMsg--" + msgObj.getErrMsg());
			mResponseModel = new ResponseModel();
			sendResponseMessage(false);
		}

		if (fileIndex == mMediaFileIds.size()) {
			Log.d(LOG_TAG,"response uri done...");
			WriteFileInfoToDb(mBatchFileModelsList, msg.what);
			mBatchFileModelsList.clear();
			mResponseModel = new ResponseModel();
			mResultcode = 5;
			sendResponseMessage(true);
		}
	}
	
	/**
	 * Reads the app's RequestModel from the "requestdmodel" key; the class loader must be set
	 * first so the parcel can be rebuilt.
	 */
	private RequestModel getRequestModel(Message msg) {
		Bundle data = msg.getData();
		data.setClassLoader(RequestModel.class.getClassLoader());
		RequestModel request = (RequestModel) data.getParcelable("requestdmodel");
		return request;
	}
	
	/**
	 * Ends a search. With no response model it only resets endFlagCount, removes the command tag
	 * and optionally destroys the task. Otherwise it sends the same bundle once per messenger
	 * registered under mCmdTag, each as replyTo on a message routed through the storage service
	 * messenger, then does the same cleanup.
	 */
	private void sendListResponsMessage(boolean tag) {
		Log.d(LOG_TAG, "sendListResponsMessage...");
		if (mResponseModel == null) {
			DataProviderHandler.endFlagCount = 1;
			DataProviderManager.removeCmdTag(mCmdTag);
			if (tag) {
				destroy();
			}
			
		}else{
			List<Messenger> messengerlist = DataProviderManager.getMessengers(mCmdTag);
			if (messengerlist != null&&messengerlist.size()!=0) {
				Log.d("cccc","messengerlist length:"+messengerlist.size());
				Bundle bd = new Bundle();
				mResponseModel.accountName = mAccountName;
				mResponseModel.accountType = mAccountType;
				mResponseModel.authTokenType = mAuthTokenType;
				mResponseModel.resultCode = mResultcode;
				mResponseModel.ErrMsg = mErrMsg;
				// For -1 the text is looked up by error code, falling back to the number itself;
				// for every other result it is looked up by result code and may be null.
				if (mResultcode == -1) {
					String text = ResultModel.sHashMapResult.get(mErrMsg);
					if (text == null) {
						text = String.valueOf(mErrMsg);
					}
					mResponseModel.resultText = text;
				}else{
					mResponseModel.resultText = ResultModel.sHashMapResult.get(mResultcode);
				}
				bd.putParcelable("responsemodel", mResponseModel);
				int respondCmdType = DataProviderCloudHelper.getRespondCmdType(mCmdType);
				Message message;
				Messenger messenger = mRemoteStorageServiceMessenger;
				int len = messengerlist.size();
				for (int i = 0;i < len;i++) {
					message = Message.obtain(null, respondCmdType);
					if (messenger != null) {
						message.replyTo = messengerlist.get(i);
						message.setData(bd);
				
						try {
							// A null messenger in the list stops the loop, skips the remaining
							// listeners and does the same cleanup before returning.
							if (message.replyTo == null) {
								DataProviderHandler.endFlagCount = 1;
								DataProviderManager.removeCmdTag(mCmdTag);
								if (tag) {
									destroy();
								}
								return;
							}
							messenger.send(message);
						} catch (RemoteException e) {
							Log.d(LOG_TAG, "sendListResponsMessage RemoteException: "+e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}else{
				Log.d(LOG_TAG,"messenger list is null...");
			}
			DataProviderHandler.endFlagCount = 1;
			DataProviderManager.removeCmdTag(mCmdTag);
			
			if (tag) {
				destroy();
			}
		}
	}
	
	/**
	 * Sends one response to the app messenger through the storage service messenger;
	 * mResponseModel must be set before this is called. The flag decides whether the task is
	 * destroyed afterwards.
	 */
	private void sendResponseMessage(boolean tag) {
		Log.d(LOG_TAG, "sendResponseMessage...");
		Bundle bd = new Bundle();

		// For 10006 the account fields are left as doInvokeAccountManagerFinished filled them,
		// which keeps the account name returned by the login.
		if (mCmdType != 10006) {
			mResponseModel.accountName = mAccountName;
			mResponseModel.accountType = mAccountType;
			mResponseModel.authTokenType = mAuthTokenType;
		}
		mResponseModel.resultCode = mResultcode;
		mResponseModel.ErrMsg = mErrMsg;
		// The text always comes from mErrMsg, even on success; for mErrMsg 0 with no map entry it
		// becomes "0".
		String text = ResultModel.sHashMapResult.get(mErrMsg);
		if (text == null) {
			text = String.valueOf(mErrMsg);
		}
		mResponseModel.resultText = text;
		bd.putParcelable("responsemodel", mResponseModel);

		int respondCmdType = DataProviderCloudHelper.getRespondCmdType(mCmdType);

		Message message;
		Messenger messenger = mRemoteStorageServiceMessenger;

		message = Message.obtain(null, respondCmdType);

		if (messenger != null) {
			message.replyTo = mAppMessenger;
			message.setData(bd);
			
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				Log.d(LOG_TAG, "sendResponseMessage RemoteException: "+e.getMessage());
				e.printStackTrace();
			}
		}
		if (tag) {
			destroy();
		}
	}
	/**
	 * The reply code picks the column to update: 106 sizes, 107 thumbnail paths, 126 URIs; other
	 * codes and empty lists write nothing, and exceptions are only logged.
	 */
	private void WriteFileInfoToDb(List<FileModel> fileModels,int what){
		if ((fileModels == null) || (fileModels.size() == 0)){
	        	return;
	    }
		Log.d("cccc","WriteFileInfoToDb...");
		for (FileModel fileModel:fileModels) {
			Log.d("cccc", "update file size: "+fileModel.size+"---"+fileModel.cloud_id);
		}
		try {
			switch (what) {
			case 106:
				DataProviderHelper.updateFileSizes(contenResolver,fileModels);
				break;
			case 107:
				DataProviderHelper.updateThumbnails(contenResolver, fileModels);
				break;
			case 126:		
				DataProviderHelper.updateSourceUris(contenResolver, fileModels);
				break;
			default:
				break;
		}
	} catch (Exception e) {
		Log.w(LOG_TAG, String.valueOf(e.getMessage()));
        }
	}
	
	/**
	 * Converts the deduplicated parent folders into FolderModels and inserts or updates them. An
	 * empty page still calls the helper with a null list, so the update path also receives the
	 * page flag for that page.
	 */
	private void WriteFolderInfoToDb(List<MsgObj.FileObj> fileObjList,boolean isFirstTime, DataProviderHelper.PageFlag pageFlag){
		if ((fileObjList == null) || (fileObjList.size() == 0)){
			AccountModel accountModel = new AccountModel();
			accountModel.CloudType = mCloudType;
			accountModel.UserId = mAccountName;
			accountModel.AccountName = mAccountName;
			accountModel.MimeType = mMimeType;
			try {
				if (isFirstTime) {
					DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, null, accountModel);
					return;
				}else{
					DataProviderHelper.updateFolders(contenResolver, null, accountModel, pageFlag);
					return;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			return;
		}
		
		List<FolderModel> foldeModels = new ArrayList<FolderModel>();
		for (MsgObj.FileObj fileObj:fileObjList) {
			FolderModel folderModel = new FolderModel();
			folderModel.cloud_id = fileObj.getFileId();
			folderModel.name = fileObj.getFileName();
			// Every folder gets the same local path, the download directory's "clouds" folder.
			folderModel.path = DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR+"/clouds";
			folderModel.cloud_type = mCloudType;
			folderModel.createtime = fileObj.getParentCreateTime();
			folderModel.lastmodifytime = fileObj.getParentLastModified();
            folderModel.cover_cloud_id = fileObj.getCoverId();
			foldeModels.add(folderModel);
		}
		AccountModel accountModel = new AccountModel();
		accountModel.CloudType = mCloudType;
		accountModel.UserId = mAccountName;
		accountModel.AccountName = mAccountName;
		accountModel.MimeType = mMimeType;
		try {
			if (isFirstTime) {
				DataProviderHelper.insertFoldersFromFirstFetch(contenResolver, foldeModels, accountModel);
			}else{
				DataProviderHelper.updateFolders(contenResolver, foldeModels, accountModel, pageFlag);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	/**
	 * Requests the info of the first file in mMediaFileIds only (code 10); an empty list would
	 * send an empty id.
	 */
	private void getFileSize(){
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
		String requestFileId = "";
		if (mMediaFileIds.size() > 0) {
			requestFileId = mMediaFileIds.get(0).cloud_id;
		}

		Message  message = Message.obtain(null, 10);
		MsgObj msgObj = AuCloudMsgObjHelper.createGetFileInfoMsgObj(storageObj, requestFileId);
		SendMsgToCFS(message,msgObj);
	}
	/**
	 * Sends one URI request (code 26) for the whole list and resets fileIndex so doResponseGetUri
	 * counts this batch from zero.
	 */
	private void GetUriMsg(List<FileModel> fileModels){
		if ((fileModels == null) || (fileModels.size() == 0)){
			return;
		}
		fileIndex = 0;
		//create message's msgobj
		int len = fileModels.size();
		Message  msg = Message.obtain(null, 26);
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
		if (mCloudType == 6) {
			storageObj.setDeviceId(mHCDeviceID);
		}
		MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
		for (int i = 0; i < len; i++) {
			MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType, fileModels.get(i));
			listFileObjs[i] = fileObj;
		}
		MsgObj mObj = DataProviderCloudHelper.createGetFileUriMsgObj(mCloudType, storageObj, listFileObjs);
		SendMsgToCFS(msg, mObj);
	}
	/**
	 * Sends one copy request (code 13) for every resolved file, with the download path and package
	 * name; an empty list sends nothing and no response.
	 */
	private void GetRawFileMsg(){
		if ((mFileIdList == null) || (mFileIdList.size() == 0)){
			return;
		}
		//create message's msgobj
		int len = mFileIdList.size();
		Message  msg = Message.obtain(null, 13);
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
		if (mCloudType == 6) {
			storageObj.setDeviceId(mHCDeviceID);
		}

		MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
		for (int i = 0; i < len; i++) {
			Log.d(LOG_TAG, "File cloud id:"+mFileIdList.get(i).cloud_id);
			MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetRawFile(mCloudType, mFileIdList.get(i));
			listFileObjs[i] = fileObj;
		}
		MsgObj mObj = DataProviderCloudHelper.createCopyFromCloudMsgObj(mCloudType, storageObj, listFileObjs, mDownLoadPath, mAppName);
		SendMsgToCFS(msg, mObj);
	}
	/**
	 * Sends one thumbnail request (code 11) covering every file and resets fileIndex;
	 * doResposeGetThumbnail then expects one reply per file.
	 */
	private void GetThumbnailMsg(List<FileModel> fileModels){
		if ((fileModels == null) || (fileModels.size() == 0)){
			return;
		}

		fileIndex = 0;
		
		int len = fileModels.size();
		Message  msg = Message.obtain(null, 11);
		MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mAccountName, mToken);
		if (mCloudType == 6) {
			storageObj.setDeviceId(mHCDeviceID);
		}
		MsgObj.FileObj[] listFileObjs = new MsgObj.FileObj[len];
		for (int i = 0; i < len; i++) {
			MsgObj.FileObj fileObj = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mCloudType, fileModels.get(i));
			listFileObjs[i] = fileObj;
		}


		for(MsgObj.FileObj fileObj:listFileObjs){
			Log.d("cccc", "request fileid: "+fileObj.getFileId());
		}

		//create message's msgobj
		MsgObj mObj = DataProviderCloudHelper.createGetMutipleThumbnailMsgObj(mCloudType, storageObj, listFileObjs);
		SendMsgToCFS(msg, mObj);
	}
	
	/**
	 * A reply whose file id is not in mMediaFileIds yields a null model and is dropped.
	 */
	private void AddToBatchListForUri(FileModel fileModel,MsgObj.FileObj fileObj){
		if ((fileModel != null)&&(fileObj != null)) {
			fileModel.thumbnail_uri = fileObj.getThumbnailUri();
			fileModel.rawfile_uri = fileObj.getSourceUri();
			fileModel.url_expired_time = fileObj.getUrlExpiresIn();
			mBatchFileModelsList.add(fileModel);
		}
	}
	/**
	 * Stores the path relative to the download directory, "/clouds/<name>", matching where
	 * doResposeGetThumbnail saved the bitmap.
	 */
	private void AddToBatchListForThumbnail(FileModel fileObj,String filename){
		if ((fileObj != null)&&(filename != "")){
			Log.d("cccc","AddToBatchListForThumbnail...");
			fileObj.thumbnail = "/clouds"+"/"+filename;
			mBatchFileModelsList.add(fileObj);
		}
	}
	
	private void AddToBatchListForFileSize(FileModel fileModel,MsgObj.FileObj fileObj){
		if ((fileModel != null)&&(fileObj != null)) {
			fileModel.size = fileObj.getFileSize();
			mBatchFileModelsList.add(fileModel);
		}
	}
	// maps a mime type string to 1 (image), 2 (video) or 0 (other)
    private int convertMimeType(String mimeTypeString) {
        // Matching is by substring, so "image/jpeg" gives 1, "video/mp4" gives 2 and "audio/mpeg"
        // gives 0.
        if(mimeTypeString.contains("image")) {
            return 1;
        }
        else if(mimeTypeString.contains("video")) {
            return 2;
        }
        else {
            return 0;
        }
    }
	/**
	 * Maps each received file to a FileModel, taking image size, camera and location data when
	 * present, and inserts them on a first fetch or updates them against the page flag otherwise.
	 * Returns the helper's result, or -1 when the helper throws a RemoteException or
	 * OperationApplicationException.
	 */
	private int FileterFileTable(List<MsgObj.FileObj> listfiFileObjs,boolean isFirstTime, DataProviderHelper.PageFlag pageFlag)
	{
		List<FileModel> listFileModels = new ArrayList<FileModel>();
		for (MsgObj.FileObj fileObj : listfiFileObjs) {
			FileModel fm = new FileModel();
			fm.cloud_id = fileObj.getFileId();
            fm.folder_cloud_id = fileObj.getParentId();
            fm.lastmodifytime = fileObj.getLastModified();
			fm.name = fileObj.getFileName();
			fm.createtime = fileObj.getCreateTime();
			// Cloud type 8 results mix media kinds, so each file's own mime string decides its
			// type; for other clouds the type comes from the request.
			if (mCloudType == 8) {
			    fm.mimetype = convertMimeType(fileObj.getMimeType());
            }
			else {
			    fm.mimetype = mMimeType;
            }
			fm.mimetype_detail = fileObj.getMimeType();

			fm.thumbnail_uri = fileObj.getThumbnailUri();
			fm.url_expired_time = fileObj.getUrlExpiresIn();
			fm.rawfile_uri = fileObj.getSourceUri();
			fm.size = fileObj.getFileSize();
			MsgObj.ImageObj imgObj = fileObj.getImage();
			if (imgObj != null) {
				fm.rawFile_Height = imgObj.getHeight();
				fm.rawFile_Width = imgObj.getWidth();
				fm.camera_make = imgObj.getCameraMake();
				fm.camera_model = imgObj.getCameraModel();
				fm.location_latitude = imgObj.getLocationLatitude();
				fm.location_altitude = imgObj.getLocationAltitude();
				fm.location_longitude = imgObj.getLocationLongitude();
			}
			listFileModels.add(fm);
		}
		AccountModel accountModel = new AccountModel();
		accountModel.AccountName = mAccountName;
		accountModel.UserId = mAccountName;
		accountModel.MimeType = mMimeType;
		accountModel.CloudType = mCloudType;
		try {
			if (isFirstTime) {
				return DataProviderHelper.insertFilesFromFirstFetch(contenResolver, listFileModels, accountModel);
			}else{
				return DataProviderHelper.updateFiles(contenResolver, listFileModels, accountModel,pageFlag);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Builds one folder object per distinct parent id, keeping the first name seen; files with
	 * parents A, A, B give two folders, A and B, in HashMap order. For cloud type 8 it fills
	 * missing parent ids and names in the input objects themselves, so later readers of the same
	 * list see them too. Returns null for an empty or null list.
	 */
	private List<MsgObj.FileObj> GetParentFolderList(List<MsgObj.FileObj> fileObjs,int cloudtype){
		if ((fileObjs == null) || (fileObjs.size() == 0)){
			return null;
		}
		
		List<MsgObj.FileObj> listFileObjs = new ArrayList<MsgObj.FileObj>();
		HashMap<String,String> hashMapStrings = new HashMap<String, String>();
		Iterator<MsgObj.FileObj> fileObjIterator = fileObjs.iterator();

		while (fileObjIterator.hasNext()) {
			MsgObj.FileObj fileObj = fileObjIterator.next();
			Log.d("HASHMAP",fileObj.getParentId()+":"+fileObj.getParentName());
			if (cloudtype == 8&&fileObj.getParentId()==null) {
				fileObj.setParentId("-100");
			}
			if (cloudtype == 8&&fileObj.getParentName()==null) {
				fileObj.setParentName("all photos");
			}
			if (!hashMapStrings.containsKey(fileObj.getParentId())) {
				hashMapStrings.put(fileObj.getParentId(), fileObj.getParentName());
			}
		}
		
        long creatTime = 0;
        long lastModifyTime = 0;
		for (Object folderIdObject : hashMapStrings.keySet()) {
			MsgObj.FileObj fObj = new MsgObj.FileObj("", "", true, 0.0, 0L, "", true);
			String temp = folderIdObject.toString();

			fileObjIterator = fileObjs.iterator();
			while (fileObjIterator.hasNext()) {
				MsgObj.FileObj fileObj = fileObjIterator.next();
				// Creation and modification times come from the first file whose parent id matches
				// ignoring case.
				if (temp.equalsIgnoreCase(fileObj.getParentId())) {
                    creatTime = fileObj.getParentCreateTime();
					lastModifyTime = fileObj.getParentLastModified();

					break;
				}
			}
			fObj.setFileId(temp);
			fObj.setFileName(hashMapStrings.get(temp));
            fObj.setParentCreateTime(creatTime);
			fObj.setParentLastModified(lastModifyTime);
			listFileObjs.add(fObj);
        }
		
		return listFileObjs;
	}
	
	/**
	 * Linear search of mMediaFileIds by cloud id ignoring case; returns null when the reply's file
	 * is not in the current batch.
	 */
	private FileModel GetFileObjFromList(MsgObj.FileObj sfile){
		if (sfile != null) {
			Log.d(LOG_TAG, "mFileId:"+sfile.getFileId());
			int len = mMediaFileIds.size();
			for (int i = 0; i < len; i++) {
				FileModel tfile = mMediaFileIds.get(i);
				if (tfile.cloud_id.equalsIgnoreCase(sfile.getFileId())) {
					return tfile;
				}	
			}
		}
		return null;
	}
	
	/**
	 * Fetches a token by account name when one is given, else for the account type alone. A return
	 * of 1 means the result arrives later through HandleTokenRequest; any other value sends an
	 * error and ends the task. A null token type does nothing and sends no response.
	 */
	private void InvokeAccountManager(String accountType, String accountName, String accountTokenType) {
		Log.d(LOG_TAG, "CloudType:" + mCloudType + " InvokeAccountManager...");

		if (accountTokenType != null) {
			if (accountName != null && !accountName.isEmpty()){
				if (AsusAccountHelper.mService == null) {
					reBindAsusAccount();
				}
				int gTokenByName = mAsusAccountHelper.getAuthTokenByName(accountName, accountType, accountTokenType);
				if (gTokenByName != 1) {
					ProcessReturnValue(gTokenByName);
				}
			}else{
				if (AsusAccountHelper.mService == null) {
					reBindAsusAccount();
				}
				int gToken = mAsusAccountHelper.getAuthToken(accountType, accountTokenType);
				if (gToken != 1) {
					ProcessReturnValue(gToken);
				}
				Log.d(LOG_TAG, "account name null use getAuthToken...");
			}
		}
	}
	
	
	/**
	 * Wraps the MsgObj under "bundle_key_msgobj" and sends it to the storage service; with no
	 * service messenger the request is only logged and no reply will come.
	 */
	private void SendMsgToCFS(Message message,MsgObj msgObj){
		
		Log.d(LOG_TAG, "SendMsgToCFS...");
		Messenger messenger = mRemoteStorageServiceMessenger;
		
		if (messenger != null) {
			Bundle mData = new Bundle();
			mData.putParcelable("bundle_key_msgobj", msgObj);
			message.replyTo = mDataProviderMessenger;
			message.setData(mData);
			
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				Log.d(LOG_TAG, "SendMsgToCFS RemoteException: "+e.getMessage());
				e.printStackTrace();
			}
		}else{
			Log.w(LOG_TAG,"DataProvider: mRemoteStorageServiceMessenger is null");
		}
	}
	
	/**
	 * Turns a failed helper return into an error response and ends the task: 2 becomes 8001, 3
	 * becomes 8002, and any other value keeps the previous mErrMsg.
	 */
	private void ProcessReturnValue(int returnValue){
		mResultcode = -1;
		mResponseModel = new ResponseModel();
		switch (returnValue){
			case 2:
				mErrMsg = 8001;
				break;
			case 3:
				mErrMsg = 8002;
				break;
			default:
				break;
		}
		sendResponseMessage(true);
	}
	/**
	 * Receives the account service's token results for this handler; removeCallback() is called
	 * first, and a failed removal sends an error, yet the bundle is still passed to
	 * doInvokeAccountManagerFinished.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper {
		public MyAsusAccountHelper(Context context) {
			super(context);
		}

		@Override
		protected void HandleTokenRequest(Bundle bnd) {
			int rvalue = DataProviderHandler.this.mAsusAccountHelper.removeCallback();
			if (rvalue != 1) {
				DataProviderHandler.this.ProcessReturnValue(rvalue);
			}
			DataProviderHandler.this.doInvokeAccountManagerFinished(bnd);
			
		}
		
	}
}
