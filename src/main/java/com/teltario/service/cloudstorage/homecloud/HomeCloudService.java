/*
 * Receives request messages on a singleton Android Handler and turns each one into a task on the
 * current user context's task manager, or into an immediate error reply. handleMessage switches on
 * msg.what and passes the MsgObj and reply Messenger to one request method. Each request method
 * checks the required fields and calls HomeCloudManager.init with the storage name (used as user
 * id) and the account. It then looks up an HcConnection for the device id, builds the task with
 * the reply Messenger and retry flag, and queues it. Failed checks go back through
 * mCloudStorageHandler via sendErrMsg, and all methods share the one HomeCloudManager and its user
 * context.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.CopyFilesUpdateRemote;
import com.teltario.service.cloudstorage.homecloud.usertask.CreateFolder;
import com.teltario.service.cloudstorage.homecloud.usertask.DeleteFile;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDeviceList;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileSourceURI;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFolderList;
import com.teltario.service.cloudstorage.homecloud.usertask.RenameFile;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

public class HomeCloudService extends CloudHandler {
	private static final String TAG = "HomeCloudService";

	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static HomeCloudService mHomeCloudService = null;

	/**
	 * Gates only the entry logs of the request methods; the logs in handleMessage are written
	 * regardless of this flag.
	 */
	private boolean DBG = true;

	/**
	 * Wraps this handler, so anything sent through this Messenger is delivered to handleMessage on
	 * the looper given to the constructor.
	 */
	public Messenger mHomeCloudMessenger = new Messenger(this);
	/**
	 * Overwritten by every handled request; the request methods take the message object as a
	 * parameter that hides this field, so they do not read it.
	 */
	private MsgObj msgObj;
	/**
	 * Receives replies for requests and all error replies built by sendErrMsg; each message
	 * carries the caller's replyTo Messenger for routing.
	 */
	private Handler mCloudStorageHandler;
	private HomeCloudManager mHomeCloudManager;

	/**
	 * The first caller's handler and looper are kept for the singleton's lifetime.
	 */
	private HomeCloudService(Handler mHandler, Looper looper) {
		super(looper);
		mCloudStorageHandler = mHandler;
		setCloudType(6);
		mHomeCloudManager = HomeCloudManager.getInstance();
	}

	/**
	 * Arguments are used only when no instance exists yet; later calls return the existing
	 * instance and ignore what they pass.
	 */
	public static HomeCloudService getInstance(Handler mHandler, Looper looper) {
		if (mHomeCloudService == null) {
			mHomeCloudService = new HomeCloudService(mHandler, looper);
		}
		return mHomeCloudService;
	}

	@Override
	public void handleMessage(Message msg) {
		// While HcConstants.isEnable() is false every message is dropped with no reply, including
		// codes that would otherwise go to the superclass.
		if (!HcConstants.isEnable())
			return;
		switch (msg.what) {
		case 6:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FOLDER_LIST");
			msgObj = (MsgObj) msg.obj;
			getFolderList(msgObj, msg.replyTo);
			break;
		case 8:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_INFO");
			msgObj = (MsgObj) msg.obj;
			getFileInfo(msgObj, msg.replyTo);
			break;
		case 9:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_FILE_THUMBNAIL");
			msgObj = (MsgObj) msg.obj;
			getFileThumbnail(msgObj, msg.replyTo);
			break;
		// Codes 10 and 11 are only logged: no task is queued and no reply is sent.
		case 10:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_TO_REMOTE");
			break;
		case 11:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_FROM_REMOTE");
			break;
		case 12:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_COPY_FILE_UPDATE_REMOTE");
			msgObj = (MsgObj) msg.obj;
			copyFilesUpdateRemote(msgObj, msg.replyTo);
			break;
		case 14:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_CREATE_FOLDER");
			msgObj = (MsgObj) msg.obj;
			createFolder(msgObj, msg.replyTo);
			break;
		case 15:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_DELETE_FILES");
			msgObj = (MsgObj) msg.obj;
			deleteFiles(msgObj, msg.replyTo);
			break;
		case 16:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_RENAME_FILE");
			msgObj = (MsgObj) msg.obj;
			renameFile(msgObj, msg.replyTo);
			break;
		// Both codes run the same search path.
		case 18:
		case 24:
			Log.d(TAG,
					"handleMessage RemoteClientServiceHandlerMsg.MSG_REQUEST_SEARCH_ALL_MEDIA_FILES");
			msgObj = (MsgObj) msg.obj;
			searchFile(msgObj, msg.replyTo);
			break;
		// Codes 21 to 26 are dispatched without a log line at this level.
		case 21:
			msgObj = (MsgObj) msg.obj;
			getDeviceList(msgObj, msg.replyTo);
			break;
		case 22:
			msgObj = (MsgObj) msg.obj;
			closeConnection(msgObj);
			break;
		case 23:
			msgObj = (MsgObj) msg.obj;
			exit(msgObj);
			break;
		case 25:
			msgObj = (MsgObj) msg.obj;
			getDeviceConnectionCount(msgObj, msg.replyTo);
			break;
		case 26:
			msgObj = (MsgObj) msg.obj;
			getFileUri(msgObj, msg.replyTo);
			break;
		// Unhandled codes are passed to CloudHandler.
		default:
			super.handleMessage(msg);
			break;
		}
	}

	/**
	 * Replies with code 125 and result code 1 whenever the storage name is present, even when no
	 * matching user context exists. In that case both counts stay 0, so a request for user "b"
	 * while the context belongs to "a" gets success with max 0 and connected 0.
	 */
	private void getDeviceConnectionCount(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getDeviceConnectionCount...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getStorageName()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			/* set connection count info into msgObj */
			int maxConnectionCount = 0;
			int connectedCount = 0;
			if (mHomeCloudManager.getUserContext() != null
					&& mUserId.equals(mHomeCloudManager.getUserContext()
							.getUserId())) {
				maxConnectionCount = TunnelConnectionManager.INSTANTCE
						.getMaxAvailableConnectionCount();
				connectedCount = mHomeCloudManager.getUserContext()
						.getConnectionManager().getConnectionCount();
			}
			short resultCode = 1;
			msgObj.setResultCode(resultCode);
			msgObj.getStorageObj().setMaxConnection(maxConnectionCount);
			msgObj.getStorageObj().setConnectedCount(connectedCount);
			Message msgService = Message.obtain(null, 125, msgObj);
			msgService.replyTo = replyTo;
			mCloudStorageHandler.sendMessage(msgService);
		} else {
			// A missing message object, storage object or storage name gives reply 125 with result
			// -1 and error 5.
			sendErrMsg(msgObj, replyTo, 125, 5);
		}
	}

	/**
	 * Checks the single-sign-on flag of the app token before queuing GetDeviceList. A flag of "0"
	 * is answered at once with result -1 and error 2 so the caller can refresh the token. When
	 * init returns false nothing is queued and no reply is sent.
	 */
	private void getDeviceList(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getDeviceList ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String account = msgObj.getStorageObj().getAccount().toString();
			UserTasks mGetDeviceListTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				Log.d(TAG,
						"getDeviceList UserID="
								+ mHomeCloudManager.getUserContext().getUserId());
				String ssoflag = mHomeCloudManager.getUserContext()
						.getAppToken().getSsoflag();
				Log.d(TAG, "getDeviceList ssoflag=" + ssoflag);
				// Written with the literal first so a null flag counts as "not 0" instead of
				// throwing.
				if ("0".equals(ssoflag)) {
					Log.e(TAG,
							"getDeviceList ssoflag=0, and need to refresh token!");
					/* respond service mgr to refresh token */
					msgObj.setResultCode(-1);
					msgObj.setErrMsg(2);
					Message msgToService = Message.obtain(null, 120, msgObj);
					msgToService.replyTo = replyTo;
					// This reply goes to the user context's remote storage service handler, not to
					// mCloudStorageHandler like the other replies.
					getUserContext().getmRemoteStorageServiceHandler()
							.sendMessage(msgToService);
				} else {
					mGetDeviceListTask = new GetDeviceList(
							mHomeCloudManager.getUserContext(), msgObj, replyTo);
					mHomeCloudManager.getUserContext().getTaskMananger()
							.addTask(mGetDeviceListTask);
				}
			}
		} else {
			sendErrMsg(msgObj, replyTo, 120, 5);
		}

	}

	/**
	 * Sends no reply in any case, and unlike exit it does not compare the storage name with the
	 * context's user id. An empty device id or a missing user context leaves all connections
	 * untouched.
	 */
	private void closeConnection(MsgObj msgObj) {
		if (DBG)
			Log.d(TAG, "closeConnection ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& msgObj.getStorageObj().getDeviceId().length() > 0) {
			if (mHomeCloudManager.getUserContext() != null) {
				mHomeCloudManager.getUserContext().getConnectionManager()
						.closeConnection(msgObj.getStorageObj().getDeviceId());
			}
		}
	}

	/**
	 * Acts only when the storage name matches the current context's user id; otherwise the call
	 * does nothing and sends no reply.
	 */
	private void exit(MsgObj msgObj) {
		if (DBG)
			Log.d(TAG, "exit ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getStorageName()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			if (mHomeCloudManager.getUserContext() != null
					&& mUserId
							.equals(mHomeCloudManager.getUserContext().getUserId())) {
				// Order matters: the user context and the shared tunnel manager are shut down
				// while still reachable, and only then is the reference cleared.
				mHomeCloudManager.getUserContext().exit();
				TunnelConnectionManager.INSTANTCE.exit();
				mHomeCloudManager.setUserContext(null);
			}
		}
	}

	/**
	 * Sets the pattern for the device requests below. It needs a non-empty device id besides
	 * account and storage name, and copies the request's retry flag onto the task before queuing
	 * it.
	 */
	private void searchFile(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "searchFile ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			SearchFile mSearchFileTask = null;
			// When init returns false the request is dropped with no task and no reply.
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mSearchFileTask = new SearchFile(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				mSearchFileTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mSearchFileTask);
			}
		} else {
			// The error reply reuses code 115 with error 5; the following methods follow the same
			// shape with their own reply codes.
			sendErrMsg(msgObj, replyTo, 115, 5);
		}
	}

	/**
	 * Same checks as searchFile; rejected requests are answered with code 113.
	 */
	private void renameFile(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "renameFile ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			RenameFile mRenameFileTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mRenameFileTask = new RenameFile(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				mRenameFileTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mRenameFileTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 113, 5);
		}
	}

	/**
	 * Same checks as searchFile; rejected requests are answered with code 112.
	 */
	private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "deleteFiles ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			DeleteFile mDeleteFileTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mDeleteFileTask = new DeleteFile(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				mDeleteFileTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mDeleteFileTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 112, 5);
		}
	}

	/**
	 * Same checks as searchFile; rejected requests are answered with code 111.
	 */
	private void createFolder(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "createFolder ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			CreateFolder mCreateFolderTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mCreateFolderTask = new CreateFolder(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				mCreateFolderTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mCreateFolderTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 111, 5);
		}
	}

	/**
	 * Same checks as searchFile; rejected requests are answered with code 110.
	 */
	private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "copyFilesUpdateRemote ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			CopyFilesUpdateRemote mCopyUpdateRemoteTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mCopyUpdateRemoteTask = new CopyFilesUpdateRemote(
						mHomeCloudManager.getUserContext(), msgObj, replyTo,
						hcConnection);
				mCopyUpdateRemoteTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mCopyUpdateRemoteTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 110, 5);
		}
	}

	/**
	 * Queues one thumbnail task per requested file. A single path in the request takes priority
	 * over the files array.
	 */
	private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getFileThumbnail ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			GetFileThumnail mGetFileThumnailTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				MsgObj.FileObj file = msgObj.getFileObjPath();
				MsgObj.FileObj[] files;
				if (file != null)
					files = new MsgObj.FileObj[] { file };
				else
					files = msgObj.getFileObjFiles();
				// Neither a path nor a non-empty array gives reply 107 with error 5, the same
				// reply used for failed field checks.
				if (null == files || 0 == files.length) {
					Log.e(TAG,
							"getFileThumbnail null == files || 0 == files.length");
					sendErrMsg(msgObj, replyTo, 107, 5);
				} else if (1 == files.length) {
					mGetFileThumnailTask = new GetFileThumnail(mHomeCloudManager
							.getUserContext(), msgObj, replyTo, hcConnection);
					mGetFileThumnailTask.retry = msgObj.getIsRetry();
					mGetFileThumnailTask.isInsert = true;
					mHomeCloudManager.getUserContext().getTaskMananger()
							.addTask(mGetFileThumnailTask);
				} else {
					// one task per file, each with its own copy of the request
					MsgObj myMsgobj = null;
					// This branch is reached only when no single path was set, so files is the
					// same array read again here by index. Three files give three tasks, each with
					// its own MsgObj carrying that file as its path.
					for (int i = 0; i < files.length; i++) {
						// Only the storage object, argument, path, message id and thumbnail type
						// are carried over; the per-file requests get no retry flag of their own,
						// as it is read from the original request instead.
						myMsgobj = new MsgObj(msgObj.getStorageObj());
						myMsgobj.setArgument(msgObj.getArgument());
						myMsgobj.setFileObjPath(msgObj.getFileObjFiles()[i]);
						myMsgobj.setMsgId(msgObj.getMsgId());
						myMsgobj.setThumbnailType(msgObj.getThumbnailType());
						mGetFileThumnailTask = new GetFileThumnail(
								mHomeCloudManager.getUserContext(), myMsgobj,
								replyTo, hcConnection);
						mGetFileThumnailTask.retry = msgObj.getIsRetry();
						mHomeCloudManager.getUserContext().getTaskMananger()
								.addTask(mGetFileThumnailTask);
					}
				}

			}
		} else {
			sendErrMsg(msgObj, replyTo, 107, 5);
		}
	}

	/**
	 * Same checks as searchFile; rejected requests are answered with code 104.
	 */
	private void getFolderList(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getFolderList ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			GetFolderList mGetFolderListTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mGetFolderListTask = new GetFolderList(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				mGetFolderListTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mGetFolderListTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 104, 5);
		}
	}

	/**
	 * Also requires a file path. The task receives only that FileObj, not the whole request, and
	 * rejected requests are answered with code 106.
	 */
	private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getFileInfo ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& null != msgObj.getFileObjPath()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			MsgObj.FileObj fileObj = msgObj.getFileObjPath();
			GetFileInfo mGetFileInfoTask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mGetFileInfoTask = new GetFileInfo(mHomeCloudManager
						.getUserContext(), fileObj, replyTo, hcConnection);
				mGetFileInfoTask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mGetFileInfoTask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 106, 5);
		}
	}

	/**
	 * Same checks as searchFile with an extra debug log of the retry flag; rejected requests are
	 * answered with code 126.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo) {
		if (DBG)
			Log.d(TAG, "getFileUri ...");
		if (null != msgObj && null != msgObj.getStorageObj()
				&& null != msgObj.getStorageObj().getAccount()
				&& null != msgObj.getStorageObj().getStorageName()
				&& null != msgObj.getStorageObj().getDeviceId()
				&& 0 != msgObj.getStorageObj().getDeviceId().length()) {
			String mUserId = msgObj.getStorageObj().getStorageName();
			String mDeviceId = msgObj.getStorageObj().getDeviceId();
			String account = msgObj.getStorageObj().getAccount().toString();
			GetFileSourceURI mGetFileSourceURITask = null;
			if (mHomeCloudManager.init(mUserId, account, mCloudStorageHandler)) {
				HcConnection hcConnection = mHomeCloudManager.getUserContext()
						.getConnectionManager().getHcConnection(mDeviceId);
				mGetFileSourceURITask = new GetFileSourceURI(mHomeCloudManager
						.getUserContext(), msgObj, replyTo, hcConnection);
				if (DBG)
					Log.d(TAG,
							"getFileUri ... retry = " + msgObj.getIsRetry());
				mGetFileSourceURITask.retry = msgObj.getIsRetry();
				mHomeCloudManager.getUserContext().getTaskMananger()
						.addTask(mGetFileSourceURITask);
			}
		} else {
			sendErrMsg(msgObj, replyTo, 126, 5);
		}
	}

	/**
	 * Marks the request as failed by setting result code -1 and the given error code. It then
	 * posts the request to mCloudStorageHandler under the given message code, keeping replyTo so
	 * the reply can be routed back.
	 */
	private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msg, int errMsg) {
		msgObj.setResultCode(-1);
		msgObj.setErrMsg(errMsg);
		Message msgService = Message.obtain(null, msg, msgObj);
		msgService.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(msgService);
	}

	/**
	 * Can be null, for example after exit has cleared the context; getDeviceList calls it only
	 * after init has succeeded.
	 */
	public UserContext getUserContext() {
		return mHomeCloudManager.getUserContext();
	}

}
