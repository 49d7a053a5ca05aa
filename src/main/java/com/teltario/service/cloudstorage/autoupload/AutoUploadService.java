/*
 * Queues local files for upload to two cloud back ends, a home cloud tied to a chosen sync or
 * share folder and AuCloud, and hands each upload to a separately bound CloudStorageService over a
 * Messenger. Intents to onStartCommand switch uploading on or off, add tasks or clear an account,
 * and addShareTask, addSyncTask and addTask turn a path or content Uri into UploadTask entries.
 * startTask sends the head of a queue only when a token, a usable network and the messenger are
 * all present, and mHcCurUploadTask and mAuCurUploadTask keep at most one upload per back end in
 * flight. Tokens arrive asynchronously in run(), which stores them and calls startTask, and
 * replies arrive in HomeCloudHandler, which drops the finished task and calls startTask again.
 * Home cloud tasks are also written through DbManager and reloaded in onCreate, while AuCloud
 * tasks live only in memory.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.AppToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoUploadService extends Service implements
		AccountManagerCallback<Bundle> {

	/**
	 * Because this is true, every `if (DBG)` logging block runs.
	 */
	public static final boolean DBG = true;
	public static final String TAG = "AutoUploadService";
	private LocalBinder mBinder = new LocalBinder();
	/**
	 * The same fixed message id goes on every upload request and every remove request this service
	 * sends.
	 */
	private static String taskMsgId = "893ac714-3549-4887-89e7-290d5577e605";
	/**
	 * Static handle to the latest instance, set in onCreate and onStartCommand. HomeCloudHandler
	 * uses it for checkAccountUseful and as the Toast context.
	 */
	private static AutoUploadService context = null;
	// for homebox
	private AccountManager mAccountManager;
	/**
	 * Holds the "wifionly" flag, the saved sync folder fields and the upload-limited flag.
	 * cleanAccountInfo wipes all of them for the home cloud.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Persistent store for home cloud tasks. onCreate reads it, addTask writes to it, and a
	 * successful reply removes the finished row.
	 */
	private DbManager mDbManager;
	/**
	 * Restored from preferences in onCreate. Its owner id chooses which account's token
	 * refreshToken requests and which token run() accepts.
	 */
	private HcFolder mCurSyncFolder;
	/**
	 * Set only by setShareFolder and never written to preferences, so it is null after every
	 * restart.
	 */
	private HcFolder mCurShareFolder;
	/**
	 * FIFO queue of home cloud uploads, of which startTask always takes index 0. It is non-null
	 * once onCreate has run.
	 */
	private ArrayList<UploadTask> mHcTasksList;
	/**
	 * Null or empty means no usable token, and startTask returns before sending any home cloud
	 * upload.
	 */
	private String mHcTokenString = null;
	/**
	 * Set while an AccountManager token request is outstanding so refreshToken does not start a
	 * second one. run() clears it.
	 */
	private boolean mHcIsGettingToken = false;
	private Account mHcCurAccount = null;
	private Messenger mCfsMessenger = null;
	private Messenger mMainMessenger = null;
	/**
	 * Upload sent to the cloud storage service and not yet answered. While it is non-null,
	 * startTask sends no other home cloud upload.
	 */
	private UploadTask mHcCurUploadTask = null;
	private HomeCloudHandler mHomeCloudHandler;
	/**
	 * currentUploadSize counts tasks added since the last reset and currentFinishSize counts
	 * successes. notifycationStatus resets both.
	 */
	private int currentUploadSize = 0;
	private int currentFinishSize = 0;
	// for autoload
	private ArrayList<UploadTask> mAuTasksList;// list for AuCloud
	private String mAuTokenString = null;// token for AuCloud
	private boolean mAuIsGettingToken = false; // true if begin to refresh token
												// for AuCloud
	private Account mAuCurAccount = null;// current account for AuCloud
	private UploadTask mAuCurUploadTask = null;
	/**
	 * Single-threaded, so temp-file deletion and each addSyncTask background step run one at a
	 * time, in the order they were submitted.
	 */
	private ExecutorService mIOTaskExecutor;
	/**
	 * Cache subfolder that holds copies of content Uris which have no direct file path. It is
	 * deleted on destroy.
	 */
	private File tempDir;

	/**
	 * Handler message that stops the service. arg1 carries the startId to pass to stopSelf.
	 */
	private int MSG_DESTROYSERVICE = 10000;

	/**
	 * Static, with a weak reference, so queued messages do not keep the service alive. onDestroy
	 * calls setService(null), and any message that arrives after that is ignored.
	 */
	static class HomeCloudHandler extends Handler {

		WeakReference<AutoUploadService> mService;

		HomeCloudHandler(AutoUploadService service) {
			setService(service);
		}

		public void setService(AutoUploadService service) {
			if (service == null) {
				mService = null;
			} else {
				mService = new WeakReference<AutoUploadService>(service);
			}

		}

		@Override
		public void handleMessage(Message msg) {

			if (mService == null) {
				return;
			}

			AutoUploadService service = mService.get();
			if (service == null) {
				return;
			}

			// response to a copy-file-to-cloud request
			if (msg.what == 108) {
				if (DBG)
					Log.d(TAG,
							"in HomeCloudHandler,get MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD!");
				// Unpacks the reply's MsgObj from the Bundle, with the class loader set first.
				MsgObj msgObj = service.getMsgObj(msg);

				if (msgObj == null) {
					Log.d(TAG, "....MsgObj is null do nothing....");
				} else if (msgObj.getStorageObj().getStorageType() == 8) {
					if ((service.mAuCurUploadTask != null)
							&& (context
									.checkAccountUseful("aucloud"))) {
						int resultCode = msgObj.getResultCode();
						if (DBG)
							Log.d(TAG, "-----  handleMessage " + "start-----");
						if (DBG)
							Log.d(TAG, "resultCode is success : "
									+ (resultCode == 1));
						if (DBG)
							Log.d(TAG, "ErrMsg = " + msgObj.getErrMsg());
						if (DBG)
							Log.d(TAG, "-----  handleMessage " + "end  -----");

						// Result code 1 is success: the head task leaves the queue, the finish
						// count goes up, and startTask sends the next one.
						if (resultCode == 1) {

							Toast.makeText(context,
									R.string.share_sucess,
									Toast.LENGTH_LONG).show();

							service.mAuTasksList.remove(service.mAuCurUploadTask);
							service.mAuCurUploadTask = null;
							service.currentFinishSize = service.currentFinishSize + 1;
							if (DBG) {

								Log.d(TAG, "currentFinishSize="
										+ service.currentFinishSize
										+ ",currentUploadSize="
										+ service.currentUploadSize);
							}
							service.notifycationStatus(service.currentUploadSize,
									service.currentFinishSize);
							service.startTask();

						} else if (resultCode == -1) {

							// An error value of 2 with a cached token makes the token invalid in
							// AccountManager, then forces a new request. When run() receives the
							// new token it calls startTask.
							if ((msgObj.getErrMsg() == 2)
									&& (service.mAuTokenString != null)) {
								if (DBG)
									Log.d(TAG,
											"handleMessage"
													+ ", ....invalidateAuthToken....");
								service.mAccountManager
										.invalidateAuthToken(
												"com.teltario.account.aucloud",
												service.mAuTokenString);
								service.mAuTokenString = null;
								service.refreshToken("aucloud", true);
							}

							// A failed task is removed, not retried, so the queue always moves on.
							if (service.mAuCurUploadTask != null) {
								service.mAuTasksList.remove(service.mAuCurUploadTask);
								service.mAuCurUploadTask = null;

							}

							// Passing -1 resets the finish count to 0 and the upload count to the
							// number of tasks still queued.
							service.notifycationStatus(-1, 0);
						}

					}
				} else {
					// Replies for any other storage type belong to the home cloud upload in
					// flight. With nothing in flight, there is nothing to match.
					UploadTask uploadTask = service.mHcCurUploadTask;
					if (uploadTask == null) {
						if (DBG)
							Log.d(TAG, "uploadTask == null");

						return;
					}
					boolean isShare = uploadTask.isShare();
					HcFolder hcFolder;
					// Picks the folder the task should belong to now, so the check below notices
					// if setSyncFolder or setShareFolder replaced that folder mid-upload.
					if (isShare) {
						hcFolder = service.mCurShareFolder;
					} else {
						hcFolder = service.mCurSyncFolder;
					}

					if ((service.mHcCurUploadTask != null)
							&& (context
									.checkAccountUseful("homecloud"))
							&& (service.mHcCurUploadTask.getHcFolder()
									.equals(hcFolder))) {

						int resultCode = msgObj.getResultCode();
						if (DBG)
							Log.d(TAG, "-----  handleMessage " + "start-----");
						if (DBG)
							Log.d(TAG, "resultCode is success : "
									+ (resultCode == 1));
						if (DBG)
							Log.d(TAG, "ErrMsg = " + msgObj.getErrMsg());
						if (DBG)
							Log.d(TAG, "-----  handleMessage " + "end  -----");

						if (resultCode == 1) {

							if (DBG)
								Log.d(TAG, "uploadTask.isShare():"
										+ uploadTask.isShare());

							if (isShare) {
								Toast.makeText(context,
										R.string.share_sucess,
										Toast.LENGTH_LONG).show();
							}

							// On success the row leaves DbManager too, so onCreate will not reload
							// it after a restart.
							service.mDbManager.removeTask(service.mHcCurUploadTask);
							service.mHcTasksList
									.remove(service.mHcCurUploadTask);
							service.mHcCurUploadTask = null;
							service.currentFinishSize = service.currentFinishSize + 1;
							if (DBG) {

								Log.d(TAG, "currentFinishSize="
										+ service.currentFinishSize
										+ ",currentUploadSize="
										+ service.currentUploadSize);
							}
							service.notifycationStatus(service.currentUploadSize,
									service.currentFinishSize);
							service.startTask();

						} else if (resultCode == -1) {

							// Same token handling as the AuCloud branch, but against the home
							// cloud account type.
							if ((msgObj.getErrMsg() == 2)
									&& (service.mHcTokenString != null)) {
								if (DBG)
									Log.d(TAG,
											"handleMessage"
													+ ", ....invalidateAuthToken....");
								service.mAccountManager
										.invalidateAuthToken(
												"com.teltario.account.asusservice",
												service.mHcTokenString);
								service.mHcTokenString = null;
								service.refreshToken("homecloud", true);
							}

							// Only the in-memory entry is removed here. Unlike the success path,
							// mDbManager.removeTask is not called.
							if (service.mHcCurUploadTask != null) {
								service.mHcTasksList.remove(service.mHcCurUploadTask);
								service.mHcCurUploadTask = null;

							}

							service.notifycationStatus(-1, 0);
						}
					} else if ((service.mHcCurUploadTask != null)
							&& (!service.mHcCurUploadTask.getHcFolder().equals(
									hcFolder))) {
						Log.d(TAG,
								"....Sync Folder has been changed!Remove task!!!....");
						service.mHcCurUploadTask = null;
						service.startTask();
						service.sendRemoveTaskMessage(msgObj);
					}
				}
			} else if (msg.what == service.MSG_DESTROYSERVICE) {
				// stopSelf(int) stops the service only if arg1 is still the most recent startId,
				// so a later start request keeps it running.
				service.stopSelf(msg.arg1);
			} else {
				super.handleMessage(msg);
			}

		}

	}

	/**
	 * Links this service to CloudStorageService. Every upload and remove request depends on
	 * mCfsMessenger, which is non-null only between these two callbacks.
	 */
	private ServiceConnection mCfsConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (DBG)
				Log.d(TAG, "on CFS Service Disconnected");
			mCfsMessenger = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			if (DBG)
				Log.d(TAG, "on CFS Service Connected");
			// Once connected, tokens are requested and any queued tasks are started, since earlier
			// startTask calls returned while the messenger was null.
			mCfsMessenger = new Messenger(service);
			excuteRefreshToken();
			if (((mHcTasksList != null) && (mHcTasksList.size() != 0))
					|| ((mAuTasksList != null) && (mAuTasksList.size() != 0))) {
				startTask();
			}
		}

	};

	/**
	 * Requests a token, without forcing, for each cloud type that has at least one account on the
	 * device.
	 */
	private void excuteRefreshToken() {

		Account[] accountList;
		// for AUcloud
		accountList = AccountManager.get(this).getAccountsByType(
				"com.teltario.account.aucloud");
		if (DBG)
			Log.d(TAG, "ConstantValues.CLOUD_TYPE_AU accountList.length:"
					+ accountList.length);
		if (accountList.length != 0) {
			refreshToken("aucloud", false);
		}

		accountList = AccountManager.get(this).getAccountsByType(
				"com.teltario.account.asusservice");
		if (DBG)
			Log.d(TAG, "ConstantValues.CLOUD_TYPE_HC accountList.length:"
					+ accountList.length);
		if (accountList.length != 0) {
			refreshToken("homecloud", false);
		}
	}

	/**
	 * Refreshes a token only when the type has an account and a Wi-Fi or mobile network is
	 * connected.
	 */
	private void checkAndRefreshToken(String cloudType) {
		if (checkAccountUseful(cloudType)) {
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if ((wifiNetInfo != null) && wifiNetInfo.isConnected()
					|| (mobNetInfo != null) && (mobNetInfo.isConnected())) {
				if (DBG)
					Log.d(TAG, "Network is connected");
				refreshToken(cloudType, false);

				if ((mAuTasksList.size() != 0) || (mHcTasksList.size() != 0)) {
					notifycationStatus(
							mAuTasksList.size() + mHcTasksList.size(), 0);
				}

			}
		}
	}

	/**
	 * Runs on every connectivity broadcast, so a returning network triggers a token refresh for
	 * each cloud type that has an account.
	 */
	private void excuteCheck() {
		Account[] accountList;
		// for AUcloud
		accountList = AccountManager.get(this).getAccountsByType(
				"com.teltario.account.aucloud");
		if (DBG)
			Log.d(TAG, "ConstantValues.CLOUD_TYPE_AU accountList.length:"
					+ accountList.length);
		if (accountList.length != 0) {
			checkAndRefreshToken("aucloud");
		}

		accountList = AccountManager.get(this).getAccountsByType(
				"com.teltario.account.asusservice");
		if (DBG)
			Log.d(TAG, "ConstantValues.CLOUD_TYPE_HC accountList.length:"
					+ accountList.length);
		if (accountList.length != 0) {
			checkAndRefreshToken("homecloud");
		}
	}

	/**
	 * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mConnectionReceiver onReceive()");
			excuteCheck();
		}

	};

	private MsgObj getMsgObj(Message msg) {
		// get MsgObj from the message data
		Bundle data = msg.getData();
		// The Bundle needs MsgObj's class loader to unmarshal the custom Parcelable. Without it,
		// getParcelable cannot find the class.
		data.setClassLoader(MsgObj.class.getClassLoader());// important!!!
		return data.getParcelable("bundle_key_msgobj");
	}

	private void deleteAllTempFile() {
		if (DBG) {
			Log.d(TAG, "deleteAllTempFile");
		}
		// Runs on the IO executor, after any addSyncTask copies already queued there.
		mIOTaskExecutor.execute(new DeleteAllTempFile());
	}

	private class DeleteAllTempFile implements Runnable {
		public DeleteAllTempFile() {

		}

		@Override
		public void run() {
			if (DBG) {
				Log.d(TAG, "DeleteAllTempFile run");
			}
			delete(tempDir);
		}

	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that still has children. The
	 * passed directory itself is removed last, which is why onCreate and getFilePath recreate
	 * tempDir.
	 */
	private void delete(File file) {
		if (file == null || !file.exists()) {
			return;
		}

		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Asks the cloud storage service to drop the task named by msgObj. Nothing is sent if the
	 * messenger or msgObj is null.
	 */
	private void sendRemoveTaskMessage(MsgObj msgObj) {

		if (DBG) {
			Log.d(TAG, " ---- sendRemoveTaskMessage " + "start ----");
			Log.d(TAG, "   mCfsMessenger=" + mCfsMessenger);
			Log.d(TAG, "   msgObj=" + msgObj);
			Log.d(TAG, " ---- sendRemoveTaskMessage " + "end ----");
		}

		if ((mCfsMessenger != null) && (msgObj != null)) {
			// request to remove the task
			Message msg = Message.obtain(null, 15);

			// set MsgObj<<start>>
			Bundle data = new Bundle();
			data.putParcelable("bundle_key_msgobj", msgObj);
			msg.setData(data);
			// set MsgObj<<end>>

			msg.replyTo = mMainMessenger;
			try {
				mCfsMessenger.send(msg);
			} catch (RemoteException e) {

				if (msgObj.getStorageObj().getStorageType() == 8) {
					mAuCurUploadTask = null;
				} else {
					mHcCurUploadTask = null;
				}

				mCfsMessenger = null;
				unbindService(mCfsConnection);
				Intent startService = new Intent();
				startService
						.setClassName(CloudStorageService.PACKAGE_NAME,
								CloudStorageService.class.getName());

				bindService(startService, mCfsConnection, BIND_AUTO_CREATE);

				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Order matters here: the handler and messenger exist before the bind so replies have a
	 * target, preferences load before readSyncFolder, and mAuTasksList exists before the sizes are
	 * summed.
	 */
	@Override
	public void onCreate() {
		if (DBG)
			Log.d(TAG, "onCreate()");
		super.onCreate();

		context = this;

		mHomeCloudHandler = new HomeCloudHandler(this);
		mMainMessenger = new Messenger(mHomeCloudHandler);
		mAccountManager = AccountManager.get(this);
		mSharedPreferences = getSharedPreferences(
				"AutoUploadPreferences", 0);
		mDbManager = new DbManager(this);

		mCurSyncFolder = readSyncFolder();
		mAuTasksList = new ArrayList<UploadTask>();
		if (DBG) {
			Log.d(TAG, "onCreate(), mCurSyncFolder =" + mCurSyncFolder);
		}
		if (mCurSyncFolder != null) {
			// Saved home cloud tasks are reloaded only when a valid sync folder was saved.
			// Otherwise the queue starts empty.
			mHcTasksList = mDbManager.readHcUploadTasks(mCurSyncFolder);
			currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
			// Forced, so any cached token state is discarded and a fresh request starts for the
			// saved folder's owner.
			refreshToken("homecloud", true);
		} else {
			mHcTasksList = new ArrayList<UploadTask>();
		}
		String path = getCacheDir().getAbsolutePath() + File.separator
				+ ConstantValues.AUTO_UPLOAD_CACHE;
		tempDir = new File(path);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		Intent startService = new Intent();
		startService.setClassName(CloudStorageService.PACKAGE_NAME,
				CloudStorageService.class.getName());

		try {
			// BIND_AUTO_CREATE starts CloudStorageService if needed. Uploads cannot begin until
			// onServiceConnected fires.
			bindService(startService, mCfsConnection, BIND_AUTO_CREATE);
		} catch (Exception e) {
			
			e.printStackTrace();
	
		}

		IntentFilter networkIntentFilter = new IntentFilter();
		networkIntentFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			registerReceiver(mConnectionReceiver, networkIntentFilter);
		} catch (Exception e) {
			
			e.printStackTrace();
	
		}
		IntentFilter cameraIntentFilter = new IntentFilter();

		cameraIntentFilter.addAction("android.hardware.action.NEW_PICTURE");
		cameraIntentFilter.addAction("android.hardware.action.NEW_VIDEO");
		// Created last in onCreate. deleteAllTempFile and addSyncTask both depend on it.
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Starts an asynchronous AuthenticatorToken request whose result goes to run(). Because the
	 * callback handler is null, AccountManager calls back on the main thread. A forced call clears
	 * the cached token and the in-progress flag first, so a new request always starts.
	 */
	private void refreshToken(String cloudtype, boolean bForced) {
		if (DBG) {
			Log.d(TAG, "-------  " + "refreshToken start -------");
			Log.d(TAG, "   mCloudType = " + cloudtype);
			Log.d(TAG, "   bForced = " + bForced);
			Log.d(TAG, "   mHcIsGettingToken = " + mHcIsGettingToken);
			Log.d(TAG, "   mAuIsGettingToken = " + mAuIsGettingToken);
			Log.d(TAG, "-------  " + "refreshToken end   -------");
		}

		if (bForced) {
			if (cloudtype.equals("aucloud")) {
				mAuIsGettingToken = false;
				mAuTokenString = null;
			} else {
				mHcIsGettingToken = false;
				mHcTokenString = null;
			}
		}

		if (cloudtype != null) {
			
			if (cloudtype.equals("homecloud")) {
				// Without force, nothing happens while a request is pending or a token is cached.
				if ((mHcIsGettingToken == false) && (mHcTokenString == null)) {
					// The owner id comes from the sync folder first and the share folder second,
					// and it picks which account's token to request.
					String ownerId = null;
					if (mCurSyncFolder != null) {
						ownerId = mCurSyncFolder.getOwnerId();
						if (DBG) {
							Log.d(TAG, "mCurSyncFolder ownerId:" + ownerId);
						}
					} else if (mCurShareFolder != null) {
						ownerId = mCurShareFolder.getOwnerId();
						if (DBG) {
							Log.d(TAG, "mCurShareFolder ownerId:" + ownerId);
						}
					}
					mHcIsGettingToken = true;
					mHcTokenString = null;
					mHcCurAccount = null;

					Account[] accounts = mAccountManager
							.getAccountsByType("com.teltario.account.asusservice");
					if (DBG)
						Log.d(TAG, "refreshToken()" + " accounts.length:"
								+ accounts.length);
					if ((accounts == null) || (accounts.length == 0)) {
						Log.e(TAG, "refreshToken()" + ", no account logined");
					} else {
						for (Account account : accounts) {
							// With an owner id, only the account whose name equals it is asked for
							// a token, and the loop stops at the first match.
							if ((ownerId != null) && (ownerId.length() != 0)) {
								if (account.name.equals(ownerId)) {
									if (DBG) {
										Log.d(TAG, "refreshToken()"
												+ ", start to get token");
									}
									mHcCurAccount = account;

									mAccountManager.getAuthToken(
											mHcCurAccount,
											"com.teltario.asusservice.aae",
											null, false, // no login activity
											this, null);
									break;
								}
							} else {
								if (DBG) {
									Log.d(TAG, "ownerId == null"
											+ " refreshToken()"
											+ ", start to get token");
								}
								mHcCurAccount = account;

								mAccountManager.getAuthToken(
										mHcCurAccount,
										"com.teltario.asusservice.aae",
										null, false, // no login activity
										this, null);
							}
						}
					}
				}
			} else if (cloudtype.equals("aucloud")) {
				if ((mAuIsGettingToken == false) && (mAuTokenString == null)) {
					if (DBG) {
						Log.d(TAG,
								"refreshToken()"
										+ ", start to refreshToken for AuCloud");
					}
					mAuIsGettingToken = true;
					mAuTokenString = null;
					mAuCurAccount = null;

					Account[] accounts = mAccountManager
							.getAccountsByType("com.teltario.account.aucloud");
					if ((accounts == null) || (accounts.length == 0)) {
						Log.e(TAG, "refreshToken()" + ", no account logined");
					} else {
						// A token is requested for each AuCloud account, and mAuCurAccount ends up
						// holding the last one.
						for (Account account : accounts) {
							if (DBG) {
								Log.d(TAG,
										"refreshToken()"
												+ ", find au account and start to get token");
							}
							mAuCurAccount = account;

							mAccountManager
									.getAuthToken(
											mAuCurAccount,
											"com.teltario.service.authentication.auc",
											null, false, // no login activity
											this, null);
						}
					}
				}
			}
		}
	}

	/**
	 * True only when there is an active network and it is connected.
	 */
	public boolean isNetworkConnected() {

		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Looks only at the Wi-Fi network. startTask and addTask use this when the Wi-Fi-only
	 * preference is set.
	 */
	public boolean isWifiConnected() {

		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWiFiNetworkInfo != null) {
			return mWiFiNetworkInfo.isConnected();
		}
		return false;
	}

	public boolean isMobileConnected() {

		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobileNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mMobileNetworkInfo != null) {
			return mMobileNetworkInfo.isConnected();
		}
		return false;
	}

	/**
	 * mCfsMessenger must be non-null. startTask checks this before calling. replyTo routes the
	 * answer to HomeCloudHandler.
	 */
	private void sendUploadMessage(MsgObj msgObj) {

		// request to copy the file to the cloud
		Message msg = Message.obtain(null, 12);

		// set MsgObj<<start>>
		Bundle data = new Bundle();
		data.putParcelable("bundle_key_msgobj", msgObj);
		msg.setData(data);
		// set MsgObj<<end>>

		msg.replyTo = mMainMessenger;
		try {
			mCfsMessenger.send(msg);
		} catch (RemoteException e) {

			if (msgObj.getStorageObj().getStorageType() == 8) {
				mAuCurUploadTask = null;
			} else {
				mHcCurUploadTask = null;
			}

			mCfsMessenger = null;
			unbindService(mCfsConnection);
			Intent startService = new Intent();
			startService.setClassName(CloudStorageService.PACKAGE_NAME,
					CloudStorageService.class.getName());

			bindService(startService, mCfsConnection, BIND_AUTO_CREATE);

			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Sends at most one new upload per back end, taking the head of each queue. It runs after new
	 * tasks, new tokens, a successful reply, a reconnect and settings changes.
	 */
	private void startTask() {
		if (DBG) {
			Log.d(TAG, "-------  " + "startTask start -------");
			Log.d(TAG, "   getWifiOnly()    = " + getWifiOnly());
			Log.d(TAG, "   isWifiConnected() = " + isWifiConnected());
			Log.d(TAG, "   isNetworkConnected()= " + isNetworkConnected());
			Log.d(TAG, "   mCfsMessenger    = " + mCfsMessenger);
			Log.d(TAG, "   mHcCurUploadTask     = " + mHcCurUploadTask);
			Log.d(TAG, "   mAuCurUploadTask     = " + mAuCurUploadTask);
			Log.d(TAG, "   mHcTasksList.size()     = " + mHcTasksList.size());
			Log.d(TAG, "   mAuTasksList.size()     = " + mAuTasksList.size());
			Log.d(TAG, "-------  " + "startTask end   -------");
		}

		// With Wi-Fi-only set (the default), only Wi-Fi counts. Otherwise any connected active
		// network does.
		if ((getWifiOnly() && !isWifiConnected())
				|| ((getWifiOnly() == false) && (isNetworkConnected() == false))) {
			return;
		}

		if (mCfsMessenger == null) {
			return;
		}

		if ((mHcTasksList.size() == 0) && (mAuTasksList.size() == 0)) {
			return;
		}

		// Home cloud tasks with no sync or share folder, and no AuCloud tasks, leave nothing to
		// send.
		if ((mHcTasksList.size() > 0) && (mAuTasksList.size() == 0)
				&& (mCurSyncFolder == null) && (mCurShareFolder == null)) {
			return;
		}

		// A parsed but expired home cloud token forces a refresh. The call continues only if
		// AuCloud tasks could still go out.
		AppToken appToken = AppToken.parse(mHcTokenString);
		if ((appToken != null) && (appToken.isValid() == false)) {
			Log.e(TAG, "startTask()" + ", mHcTokenString is invalid");
			refreshToken("homecloud", true);

			if (mAuTasksList.size() == 0) {
				return;
			}
		}

		MsgObj msgObj;
		UploadTask taskItem;

		// Each pass tries the home cloud head, then the AuCloud head. continue skips a task whose
		// file is gone or unreadable. For example, with AuCloud tasks [gone.jpg, b.jpg] and no
		// home cloud tasks, the first pass drops gone.jpg and the second sends b.jpg.
		do {
			if (DBG) {
				Log.d(TAG, "start to excute duty!");
			}

			if ((mHcTasksList.size() > 0) && (mHcCurUploadTask == null)) {
				taskItem = mHcTasksList.get(0);
				if (DBG) {
					Log.d(TAG, "!taskItem.isShare():" + !taskItem.isShare());
				}
				// Share tasks upload even when home cloud auto upload is switched off. Other tasks
				// need the setting on.
				if (taskItem.isShare() || (getEnable("homecloud"))) {
					if ((mHcTokenString == null)
							|| (mHcTokenString.length() == 0)) {
						if (DBG) {
							Log.d(TAG,
									"mHcTokenString == null || mHcTokenString.length() == 0");
						}
						return;
					}

					// Begin to upload
					File taskFile = new File(taskItem.getFilePath());
					if (DBG) {
						Log.d(TAG, "   " + "Do HomeCloud Upload now!");
						Log.d(TAG, "   " + "in start task,file path="
								+ taskItem.getFilePath());
						Log.d(TAG, "   " + "taskFile.exists()    = "
								+ taskFile.exists());
						Log.d(TAG, "   " + "taskFile.isDirectory() = "
								+ taskFile.isDirectory());
					}

					// A missing file or a directory is dropped from the queue without being
					// uploaded.
					if (!taskFile.exists() || taskFile.isDirectory()) {

						// Auto upload should delete task which not has file.
						mHcTasksList.remove(0);
					} else {

						if (DBG)
							Log.d(TAG, "start upload " + taskItem.getFilePath());
						mHcCurUploadTask = taskItem;
						MsgObj.StorageObj storageObj = new MsgObj.StorageObj(
								6, mHcCurUploadTask.getHcFolder()
										.getOwnerId(), mHcTokenString);
						storageObj.setDeviceId(mHcCurUploadTask.getHcFolder()
								.getDeviceId());
						if (DBG) {
							Log.d(TAG, "in startTask,userid="
									+ mHcCurUploadTask.getHcFolder().getOwnerId());

						}
						storageObj.setStorageName(mHcCurUploadTask.getHcFolder()
								.getOwnerId());

						// The byte count reported by available() on a fresh stream is sent as the
						// file size.
						double fileSize = 0;
						try {
							FileInputStream fileInputStream = new FileInputStream(
									taskFile);
							fileSize = fileInputStream.available();
							fileInputStream.close();
						} catch (IOException e) {
							Log.e(TAG, e.toString());
							mHcCurUploadTask = null;
							mHcTasksList.remove(0);
							// On a read error the task is dropped. With no AuCloud tasks the loop
							// retries the next home cloud head, otherwise control falls through to
							// the AuCloud part.
							if (mAuTasksList.size() == 0) {
								continue;
							}
						}

						if (mHcCurUploadTask != null) {
							MsgObj.FileObj taskFileObj = new MsgObj.FileObj(
									taskFile.getName(), taskFile.getParent(), false,
									fileSize, taskFile.lastModified(), "", false);

							// HomeCloud is special
							msgObj = AWSMsgObjHelper.createCopyToCloudMsgObj(
									storageObj, mHcCurUploadTask.getHcFolder()
											.getFolderId(), new MsgObj.FileObj[] { taskFileObj });

							if ((msgObj != null) && (storageObj != null)) {
								msgObj.setMsgId(taskMsgId);
								msgObj.setAppName( getString(R.string.local));
								sendUploadMessage(msgObj);
							}
						}

						// After a home cloud send, the call ends unless AuCloud tasks remain, in
						// which case one AuCloud upload may go out in the same call.
						if (mAuTasksList.size() == 0) {
							return;
						}
					}
				} else {
					// do nothing
					return;
				}
			}

			if (mAuTasksList.size() <= 0) {
				return;
			}
			taskItem = mAuTasksList.get(0);

			if (taskItem.isShare() || (getEnable("aucloud"))) {
				// Only one AuCloud upload at a time. While one is pending the call simply returns.
				if (mAuCurUploadTask == null) {
					// Begin to upload
					File taskFile = new File(taskItem.getFilePath());
					if (DBG) {
						Log.d(TAG, "   " + "Do AuCloud Upload now!");
						Log.d(TAG, "   " + "in start task,file path="
								+ taskItem.getFilePath());
						Log.d(TAG, "   " + "taskFile.exists()    = "
								+ taskFile.exists());
						Log.d(TAG, "   " + "taskFile.isDirectory() = "
								+ taskFile.isDirectory());
					}
					if (!taskFile.exists() || taskFile.isDirectory()) {
						mAuTasksList.remove(0);
						continue;
					}

					if (DBG)
						Log.d(TAG, "start upload " + taskItem.getFilePath());
					// The task is not marked in flight until a token exists, so a later token
					// arrival can start it.
					if ((mAuTokenString == null)
							|| (mAuTokenString.length() == 0)) {
						return;
					}
					mAuCurUploadTask = taskItem;
					MsgObj.StorageObj storageObj = new MsgObj.StorageObj(
							8, "auCloud", mAuTokenString);

					double fileSize = 0;
					try {
						FileInputStream fileInputStream = new FileInputStream(
								taskFile);
						fileSize = fileInputStream.available();
						fileInputStream.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						mAuCurUploadTask = null;
						mAuTasksList.remove(0);
						continue;
					}

					if (mAuCurUploadTask == null) {
						return;
					}

					MsgObj.FileObj taskFileObj = new MsgObj.FileObj(
							taskFile.getName(), taskFile.getParent(), false,
							fileSize, taskFile.lastModified(), "", false);

					// AuCloud is special, there is no "parent folder id" for
					// it.
					msgObj = AWSMsgObjHelper.createCopyToCloudMsgObj(
							storageObj, "", new MsgObj.FileObj[] { taskFileObj });
					if ((msgObj == null) || (storageObj == null)) {
						return;
					}
					msgObj.setMsgId(taskMsgId);
					// AuCloud requests use the literal "Local", while home cloud requests use the
					// R.string.local resource.
					msgObj.setAppName("Local");
					sendUploadMessage(msgObj);
					// One AuCloud send ends the loop.
					break;
				}
				return;
			} else {
				// do nothing
				return;
			}

		} while ((mAuTasksList.size() > 0) || (mHcTasksList.size() > 0));
	}

	/**
	 * Temp-file deletion is queued before teardown. Unbinding and unregistering throw
	 * IllegalArgumentException if they never succeeded, and those exceptions are caught.
	 */
	@Override
	public void onDestroy() {
		if (DBG)
			Log.d(TAG, "onDestroy()");
		deleteAllTempFile();
		try {
			unbindService(mCfsConnection);
		} catch (IllegalArgumentException e){
			e.printStackTrace();
	
		}

		if (mConnectionReceiver != null) {
			try {
				unregisterReceiver(mConnectionReceiver);

			} catch (IllegalArgumentException e){
				e.printStackTrace();
		
			}
		}

		// Detaches the handler so replies that arrive after destruction are ignored.
		mHomeCloudHandler.setService(null);

		super.onDestroy();
	}

	/**
	 * AccountManager callback for getAuthToken and updateCredentials. Both in-progress flags are
	 * cleared whichever type answered, so a later refreshToken for either type may start a new
	 * request.
	 */
	@Override
	public void run(AccountManagerFuture<Bundle> result) {
		Log.d(TAG, "AccountManagerCallback.run(), refresh token end");
		if (DBG)
			Log.d(TAG,
					"AccountManagerCallback.run()" + ", in MainThread = "
							+ (Looper.getMainLooper() == Looper.myLooper()));
		try {
			mHcIsGettingToken = false;
			mAuIsGettingToken = false;
			Bundle bundle = result.getResult();
			String accountName;
			if (bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
				accountName = bundle
						.getString(AccountManager.KEY_ACCOUNT_NAME);
				Log.i(TAG, "AccountManagerCallback.run()" + ", account name ="
						+ accountName);

				// An account named "auCloud" is routed to the AuCloud token. Any other name must
				// equal the sync or share folder's owner id, or the result is ignored as belonging
				// to another account.
				if (!accountName.equals("auCloud")) {
					String ownerId = null;
					if (mCurSyncFolder != null) {
						ownerId = mCurSyncFolder.getOwnerId();
					} else if (mCurShareFolder != null) {
						ownerId = mCurShareFolder.getOwnerId();
					}
					if (!accountName.equals(ownerId)) {
						Log.w(TAG, "AccountManagerCallback.run()"
								+ ", account changed");
						return;
					}
				} else {
					if (DBG)
						Log.d(TAG,
								"AccountManagerCallback.run()"
										+ ",login auCloud account.");
				}

			} else {
				Log.e(TAG, "AccountManagerCallback.run()"
						+ ", no account name");
				return;
			}

			// A token is stored for its type, and startTask runs at once to send any waiting task.
			if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				if (!accountName.equals("")) {

					// for auCloud
					if (accountName.equals("auCloud")) {
						mAuTokenString = bundle
								.getString(AccountManager.KEY_AUTHTOKEN);
						if (DBG)
							Log.d(TAG,
									"AccountManagerCallback.run(), "
											+ "mAuTokenString received");
						startTask();
					} else {
						// for homecloud
						mHcTokenString = bundle
								.getString(AccountManager.KEY_AUTHTOKEN);

						if (DBG)
							Log.d(TAG, "AccountManagerCallback.run(), "
									+ "mHcTokenString received");
						startTask();
					}
				}

				return;

			} else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
				Intent intent = (Intent) bundle
						.getParcelable(AccountManager.KEY_INTENT);
				Log.i(TAG, "AccountManagerCallback.run()"
						+ ", has Intent: " + intent.toString());
				if (intent != null) {
					// User input required
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				return;
			} else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
				// The error code is compared, as text, against
				// ConstantValues.SERVER_STATUS_AUTH_FAILED. On a match, updateCredentials is
				// called with this callback, so its result comes back through run().
				int errorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE);

				Log.e(TAG, "AccountManagerCallback.run()"
						+ " , error!!! errorcode = " + errorCode);

				String strError = String.valueOf(errorCode);
				if (((true == strError
						.equalsIgnoreCase(ConstantValues.SERVER_STATUS_AUTH_FAILED))
						&& !accountName.equals(""))) {
					if (accountName
							.equals("auCloud")) {
						mAccountManager.updateCredentials(mAuCurAccount,
								"com.teltario.service.authentication.auc",
								null, null, this, null);
					} else {
						mAccountManager.updateCredentials(mHcCurAccount,
								"com.teltario.asusservice.aae",
								null, null, this, null);
					}
				}
			}

		} catch (OperationCanceledException e) {
			Log.e(TAG, "OperationCanceledException:" + e.toString());
		} catch (AuthenticatorException e) {
			Log.e(TAG, "AuthenticatorException:" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
		}
	}

	/**
	 * Share paths are already file paths. Home cloud share tasks also need a share folder set,
	 * otherwise the path is dropped.
	 */
	private void addShareTask(String path, String cloudType) {

		if (DBG) {
			Log.d(TAG, "executeAddTask" + " path:" + path + ", cloudType:"
					+ cloudType);
		}

		if (cloudType.equals("homecloud")) {
			if ((path != null) && (mCurShareFolder != null)) {
				addTask(mCurShareFolder, path, cloudType, true);
			}
		} else {
			if (path != null) {
				addTask(null, path, cloudType, true);
			}
		}
	}

	/**
	 * Copies the content Uri into tmpfile and returns its absolute path, or null if the stream
	 * cannot be opened or the copy fails. do/while(false) lets a failure break out with result
	 * still null.
	 */
	private String getFilePath(Uri contentUri, File tmpfile) {
		String result = null;
		InputStream is = null;

		BufferedOutputStream bos = null;

		try {
			do {
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}

				// Never overwrites. An existing name is replaced by FileUtility's next available
				// name until one is free.
				while (tmpfile.exists()) {
					tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
				}
				if (DBG) {
					Log.d(TAG, "getFilePath tmpfile:" + tmpfile.getAbsolutePath());
				}
				is = getContentResolver().openInputStream(contentUri);
				if (is == null) {
					if (DBG) {
						Log.e(TAG, "is == null");
					}
					break;
				}
				bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
				// Copies in 1 MiB chunks. The finally block closes both streams on every path.
				byte[] buf = new byte[1024 * 1024];
				int len;

				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();
				result = tmpfile.getAbsolutePath();
			} while (false);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "getFilePath FileNotFoundException:" + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "getFilePath Exception:" + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {

				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {

				}
			}
		}
		return result;
	}

	/**
	 * Canonical paths resolve "..", so a name like "../x" lands outside and returns false. The
	 * trailing separator keeps a sibling such as "cache/autoupload2" from matching the prefix
	 * "cache/autoupload".
	 */
	private boolean isInsideTempDir(File file) {
		try {
			String base = tempDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.e(TAG, "isInsideTempDir IOException:" + e.toString());
			return false;
		}
	}

	/**
	 * Resolves the Uri to a local path on mIOTaskExecutor. onPostExecute then runs on the main
	 * thread and hands the path, possibly null, to addTask, which returns on null.
	 */
	private void addSyncTask(final Uri contentUri, final String cloudType) {
		Log.d(TAG, "addSyncTask" + " contentUri:" + contentUri);

		AsyncTask<Void, Long, String> task = new AsyncTask<Void, Long, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				if (contentUri.toString().startsWith("file://")) {
					result = contentUri.getPath();
				}
				// shared blob: copy it into a temp file
				else if (contentUri.toString().startsWith(
						"content://mobisocial.osm")) {
					String fileName = contentUri.toString().replace(
							"content://mobisocial.osm/blobs/", "");
					int index = fileName.indexOf("?localOnly=");
					if (index != -1) {
						fileName = fileName.substring(0, index);
					}
					if (DBG) {
						Log.d(TAG, "addSyncTask fileName:" + fileName);
					}
					File tmpfile = new File(tempDir.getAbsolutePath()
							+ File.separator + fileName + ".jpg");

					if (isInsideTempDir(tmpfile)) {
						result = getFilePath(contentUri, tmpfile);
					}
				}
				// downloaded document: copy it into a temp file with its display name
				else if (contentUri
						.toString()
						.startsWith(
								"content://com.android.providers.downloads.documents")) {
					String fileName = null;

					Cursor cursor = null;
					try {
						if (!tempDir.exists()) {
							tempDir.mkdirs();
						}
						cursor = getContentResolver().query(contentUri, null, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							fileName = cursor.getString(cursor
									.getColumnIndex(MediaColumns.DISPLAY_NAME));
						}

						if (DBG) {
							Log.d(TAG, "addSyncTask file Name:" + fileName);
						}
						if (fileName == null || fileName.length() == 0) {
							result = null;
						} else {
							File tmpfile = new File(tempDir.getAbsolutePath()
									+ File.separator + fileName);
							if (isInsideTempDir(tmpfile)) {
								result = getFilePath(contentUri, tmpfile);
							} else {
								result = null;
							}
						}

					} catch (Exception e) {
						Log.e(TAG, "addSyncTask Exception:" + e.toString());
						result = null;
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				else {

					Cursor cursor = null;
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						cursor = getContentResolver().query(contentUri, proj,
								null, null, null);
						if (cursor != null) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if (cursor.moveToFirst()) {
								result = cursor.getString(column_index);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "addSyncTask 11 Exception:" + e.toString());
						result = contentUri.getPath();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (DBG) {
					Log.d(TAG, "addSyncTask" + " result:" + result
							+ ", cloudType:" + cloudType);
				}

				if (cloudType.equals("homecloud")) {
					if ((contentUri != null) && (mCurSyncFolder != null)) {
						addTask(mCurSyncFolder, result, cloudType, false);
					}
				} else {
					if (contentUri != null) {
						addTask(null, result, cloudType, false);
					}
				}
			}
		};

		task.executeOnExecutor(mIOTaskExecutor, new Void[] {});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the static handle current even if onStartCommand arrives on a new instance.
		context = this;

		if (intent != null) {
			String command = intent
					.getStringExtra("data_key_command");
			String cloudType = intent.getStringExtra("cloudtype");
			// Without a cloud type, nothing is done and the service stops itself 2000 ms later,
			// unless a newer start request has arrived by then.
			if (cloudType == null) {
				// no cloud type given: stop the service shortly
				Message msg = mHomeCloudHandler.obtainMessage(
						MSG_DESTROYSERVICE, startId, 0);
				mHomeCloudHandler.sendMessageDelayed(msg, 2000);

				return super.onStartCommand(intent, flags, startId);

			}
			if (DBG) {
				Log.d(TAG, "onStartCommand command = " + command);
			}
			if ((command != null) && (command.length() > 0)) {
				if (command.equals("command_turn_on")) {
					if (DBG) {
						Log.d(TAG, "onStartCommand(), command turn on for "
								+ cloudType);
					}
					setEnable(true, cloudType);
				} else if (command.equals("command_turn_off")) {
					if (DBG) {
						Log.d(TAG, "onStartCommand(), command turn off for "
								+ cloudType);
					}
					setEnable(false, cloudType);
					// Turning off stops the service at once, whatever is still queued.
					stopSelf();

				} else if (command.equals("command_add_task")) {
					String appType = intent
							.getStringExtra("app_type");
					if (DBG) {
						Log.d(TAG, "onStartCommand" + " appType:" + appType);
					}
					if ((appType != null) && (appType.length() != 0)
							&& (appType.equals("share"))) {
						// Share requests carry a list of ready file paths in "real_path". Any
						// other request resolves the intent's data Uri.
						ArrayList<String> realPathList = intent
								.getStringArrayListExtra("real_path");
						for (String path : realPathList) {
							addShareTask(path, cloudType);
						}
					} else {
						Uri uri = intent.getData();
						addSyncTask(uri, cloudType);
					}
				} else if (command.equals("command_remove_account")) {
					Log.d(TAG, "onStartCommand(),remove account!");
					// After the account is cleared, the same delayed, startId-checked stop is
					// scheduled.
					cleanAccountInfo(cloudType);
					Message msg = mHomeCloudHandler.obtainMessage(
							MSG_DESTROYSERVICE, startId, 0);
					mHomeCloudHandler.sendMessageDelayed(msg, 2000);
					return super.onStartCommand(intent, flags, startId);
				}
			}
		} else {
			if (DBG) {
				Log.d(TAG, "onStartCommand" + ", intent is null");
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Adds one task, or a whole folder's worth, to the queue for cloudType, then calls startTask.
	 * Nothing is queued without an account, a path or the required network, so offline requests
	 * are lost rather than deferred.
	 */
	private void addTask(HcFolder curFolder, String file_path, String cloudType,
			boolean isShare) {
		if (DBG) {
			Log.d(TAG, "addTask" + " isShare:" + isShare
					+ ", checkAccountUseful(mCloudType):"
					+ checkAccountUseful(cloudType) + ", file_path:"
					+ file_path);
		}
		if (!checkAccountUseful(cloudType) || (file_path == null)) {
			return;
		}

		if ((getWifiOnly() && !isWifiConnected())
				|| ((getWifiOnly() == false) && (isNetworkConnected() == false))) {
			return;
		}
		File file = new File(file_path);
		if (file.getParentFile() == null) {
			return;
		}
		UploadTask newTask = null;
		if (DBG)
			Log.d(TAG, "folder name =" + file.getParentFile().getName()
					+ ",folder path=" + file.getPath());

		if (cloudType.equals("homecloud")) {
			if (DBG) {
				Log.d(TAG, "in addTask,add homecloud task. isShare:" + isShare);
			}
			// A path containing "Camera" whose parent folder is not itself named "Camera" queues
			// every file in that parent folder. For example, .../DCIM/Camera/2019/a.jpg queues all
			// files in 2019, skipping paths already queued.
			if (file.getPath().contains("Camera")
					&& !file.getParentFile().getName().equals("Camera")) {

				File[] files = file.getParentFile().listFiles();
				for (int i = 0; i < files.length; i++) {
					if (DBG)
						Log.d(TAG, "file =" + files[i].getPath());
					boolean isExist = false;
					for (UploadTask taskItem : mHcTasksList) {
						if ((taskItem.getFilePath().equals(files[i].getPath()))
								&& (taskItem.getCloudType().equals(
										"homecloud"))) {
							Log.w(TAG, "task is exist for HomeCloud!!!");
							isExist = true;
						}
					}
					if (isExist) {
						continue;
					}

					newTask = new UploadTask(curFolder, files[i].getPath(),
							"homecloud");

					newTask.setShare(isShare);
					mHcTasksList.add(newTask);
					mDbManager.addTask(curFolder, files[i].getPath());
					// Without force this starts at most one token request, however many files are
					// added.
					refreshToken("homecloud", false);
					currentUploadSize = currentUploadSize + 1;
				}
				notifycationStatus(currentUploadSize, currentFinishSize);
			} else {
				if (DBG)
					Log.d(TAG, "in single upload,mHcTasksList size="
							+ mHcTasksList.size());
				for (UploadTask taskItem : mHcTasksList) {
					// Duplicates are matched by path alone, and the first match ends the call.
					if (taskItem.getFilePath().equals(file_path)) {
						Log.w(TAG, "task is exist for HomeCloud!!!");
						return;
					}
				}
				newTask = new UploadTask(curFolder, file_path,
						"homecloud");

				newTask.setShare(isShare);
				mHcTasksList.add(newTask);
				mDbManager.addTask(curFolder, file_path);
				refreshToken("homecloud", false);
				currentUploadSize = currentUploadSize + 1;
				notifycationStatus(currentUploadSize, currentFinishSize);
			}

		} else {
			if (DBG) {
				Log.d(TAG, "in addTask,add aucloud task.");
			}
			if (file.getPath().contains("Camera")
					&& !file.getParentFile().getName().equals("Camera")) {
				File[] files = file.getParentFile().listFiles();
				for (int i = 0; i < files.length; i++) {
					if (DBG)
						Log.d(TAG, "file =" + files[i].getPath());
					boolean isExist = false;
					for (UploadTask taskItem : mAuTasksList) {
						if ((taskItem.getFilePath().equals(files[i].getPath()))
								&& (taskItem.getCloudType()
										.equals("aucloud"))) {
							Log.w(TAG, "task is exist for AuCloud!!!");
							isExist = true;
						}
					}
					if (isExist) {
						continue;
					}
					newTask = new UploadTask(curFolder, files[i].getPath(),
							"aucloud");

					// AuCloud tasks are not written to DbManager, so they do not survive a
					// restart.
					mAuTasksList.add(newTask);
					refreshToken("aucloud", false);
					currentUploadSize = currentUploadSize + 1;
				}
				notifycationStatus(currentUploadSize, currentFinishSize);
			} else {
				for (UploadTask taskItem : mAuTasksList) {
					if ((taskItem.getFilePath().equals(file_path))
							&& (taskItem.getCloudType().equals("aucloud"))) {
						Log.w(TAG, "task is exist for AuCloud!!!");
						return;
					}
				}

				newTask = new UploadTask(curFolder, file_path,
						"aucloud");

				mAuTasksList.add(newTask);
				refreshToken("aucloud", false);
				currentUploadSize = currentUploadSize + 1;
				notifycationStatus(currentUploadSize, currentFinishSize);
			}
		}

		startTask();
	}

	/**
	 * True while an upload of that type is in flight. Any type other than "homecloud" is checked
	 * against the AuCloud slot.
	 */
	private boolean isCurrentTaskRunning(String cloudtype) {

		boolean result = true;
		if (cloudtype.equals("homecloud")) {
			if (mHcCurUploadTask == null) {
				result = false;
			}
		} else {
			if (mAuCurUploadTask == null) {
				result = false;
			}
		}
		return result;

	}

	/**
	 * Asks the cloud storage service to drop the in-flight upload, then empties the whole
	 * in-memory queue for that type. The current-task field stays set, and DbManager is not
	 * touched.
	 */
	private void cancelTask(String cloudtype) {

		MsgObj.StorageObj storageObj;
		MsgObj msgObj;
		if (cloudtype.equals("homecloud")) {
			if (mHcCurUploadTask != null) {
				storageObj = new MsgObj.StorageObj(
						6, mHcCurUploadTask
								.getHcFolder().getOwnerId(), mHcTokenString);
				storageObj.setDeviceId(mHcCurUploadTask.getHcFolder()
						.getDeviceId());
				msgObj = new MsgObj(storageObj);
				msgObj.setMsgId(taskMsgId);
				sendRemoveTaskMessage(msgObj);
			} else {
				Log.d(TAG,
						"in cancleTask,cancle task fail mHcCurUploadTask is null.");
			}

			mHcTasksList.clear();
		} else {

			if (mAuCurUploadTask != null) {
				// Only the storage type and token identify the AuCloud task here. The storage name
				// is empty, unlike the "auCloud" used for uploads.
				storageObj = new MsgObj.StorageObj(8, "",
						mAuTokenString);
				msgObj = new MsgObj(storageObj);
				msgObj.setMsgId(taskMsgId);
				sendRemoveTaskMessage(msgObj);
			} else {
				Log.d(TAG,
						"in cancleTask,cancle task fail mAuCurUploadTask is null.");
			}

			mAuTasksList.clear();

		}
	}

	/**
	 * Returned by onBind, so clients in the same process can call the public getters and setters
	 * directly.
	 */
	public class LocalBinder extends Binder {

		public AutoUploadService getService() {
			return AutoUploadService.this;
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Reads the per-type Settings.System value, where only "1" means enabled. A null type is
	 * treated as "homecloud", and an unknown type returns false.
	 */
	public boolean getEnable(String cloudType) {
		String enableString = null;
		if (cloudType == null) {
			cloudType = "homecloud";
		}
		if (cloudType.equals("aucloud")) {
			enableString = Settings.System.getString(getContentResolver(),
					"setting_autoupload_aucloud");
		} else if (cloudType.equals("homecloud")) {
			enableString = Settings.System.getString(getContentResolver(),
					"setting_autoupload_homebox");
		}

		return ((enableString != null) && (enableString.equals("1")));
	}

	/**
	 * Writes only when the value changes, and returns true exactly then. Enabling also requests a
	 * token and tries to send queued work.
	 */
	public boolean setEnable(boolean isEnable, String cloudType) {
		boolean result = false;
		boolean lastSettings = getEnable(cloudType);

		if (DBG) {
			Log.d(TAG, "setEnable " + ", isEnable=" + isEnable
					+ " lastSettings=" + lastSettings + " for " + cloudType);
		}

		if (isEnable != lastSettings) {
			String isenableString = isEnable ? "1" : "0";
			if (DBG)
				Log.d(TAG, "isenableString=" + isenableString);
			if (cloudType.equals("aucloud")) {
				Settings.System.putString(getContentResolver(),
						"setting_autoupload_aucloud", isenableString);
			} else if (cloudType.equals("homecloud")) {
				Settings.System.putString(getContentResolver(),
						"setting_autoupload_homebox", isenableString);
			}

			if (isEnable) {
				refreshToken(cloudType, false);
				startTask();
			}

			result = true;
		}
		return result;
	}

	public boolean getWifiOnly() {
		// Defaults to true, so uploads wait for Wi-Fi until the user turns this off.
		return mSharedPreferences.getBoolean("wifionly", true);
	}

	/**
	 * Returns true only when the stored value changed. commit() writes synchronously, so the
	 * following checks see the new value.
	 */
	public boolean setWifiOnly(boolean wifiOnly) {
		boolean result = false;

		Log.d(TAG, "try to set WiFi Only to " + wifiOnly);

		boolean lastSettings = getWifiOnly();

		if (wifiOnly != lastSettings) {

			Log.d(TAG, "really set WiFi Only to " + wifiOnly);

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean("wifionly", wifiOnly);
			editor.commit();

			// Switching to Wi-Fi-only with no Wi-Fi cancels the running home cloud upload and
			// clears its queue. Any other change retries token and upload.
			if (isCurrentTaskRunning("homecloud") && wifiOnly && !isWifiConnected()) {

				cancelTask(mHcCurUploadTask.getCloudType());

			} else {
				refreshToken("homecloud", false);
				startTask();
			}

			result = true;
		}
		return result;
	}

	public HcFolder getSyncFolder() {
		return mCurSyncFolder;
	}

	public HcFolder getShareFolder() {
		return mCurShareFolder;
	}

	/**
	 * Returns false for a null, invalid or unchanged folder. Otherwise the folder is saved and, if
	 * it replaces an earlier one, all saved and queued home cloud tasks are discarded.
	 */
	public boolean setSyncFolder(HcFolder syncFolder) {
		boolean result = true;
		HcFolder lastSettings = getSyncFolder();
		if (DBG) {
			Log.d(TAG, " ----------- setSyncFoldor " + "start -----------");
			Log.d(TAG, "    syncFolder = " + syncFolder);
			Log.d(TAG, "    syncFolder.isValid() = " + syncFolder.isValid());
			Log.d(TAG, "    lastSettings = " + lastSettings);
			if (lastSettings != null) {
				Log.d(TAG,
						"    !lastSettings.equals(syncFolder) = "
								+ !lastSettings.equals(syncFolder));
			}
			Log.d(TAG, " ----------- setSyncFoldor " + "end -----------");
		}

		if ((syncFolder == null) || (!syncFolder.isValid())
				|| ((lastSettings != null) && (lastSettings.equals(syncFolder)))) {
			return false;
		}

		saveSyncFolder(syncFolder);
		mCurSyncFolder = syncFolder;

		if (lastSettings != null) {
			Log.d(TAG,
					"clean all task, because the folder has been changed");
			mDbManager.cleanAll();
			mHcTasksList.clear();
		}

		// The same owner keeps the current token state. A new owner, or a first folder, forces a
		// fresh request, since the token is per account.
		if ((lastSettings != null)
				&& syncFolder.getOwnerId().equals(lastSettings.getOwnerId())) {
			refreshToken("homecloud", false);
		} else {
			refreshToken("homecloud", true);
		}

		startTask();

		return result;
	}

	/**
	 * Same checks and task clearing as setSyncFolder, but the share folder is held only in memory.
	 */
	public boolean setShareFolder(HcFolder shareFolder) {
		boolean result = true;
		HcFolder lastSettings = getShareFolder();

		if (DBG) {
			Log.d(TAG,
					" ----------- setShareFoldor " + "start -----------");
			Log.d(TAG, "    shareFolder = " + shareFolder);
			Log.d(TAG, "    hcFolder.isValid() = " + shareFolder.isValid());
			Log.d(TAG, "    lastSettings = " + lastSettings);
			if (lastSettings != null) {
				Log.d(TAG,
						"    !lastSettings.equals(shareFolder) = "
								+ !lastSettings.equals(shareFolder));
			}
			Log.d(TAG, " ----------- setShareFoldor " + "end -----------");
		}

		if ((shareFolder == null)
				|| (!shareFolder.isValid())
				|| ((lastSettings != null) && (lastSettings.equals(shareFolder)))) {
			return false;
		}
		mCurShareFolder = shareFolder;
		if (lastSettings != null) {
			Log.d(TAG,
					"clean all task, because the folder has been changed");
			mDbManager.cleanAll();

			mHcTasksList.clear();
		}

		if ((lastSettings != null)
				&& shareFolder.getOwnerId().equals(lastSettings.getOwnerId())) {
			refreshToken("homecloud", false);
		} else {
			refreshToken("homecloud", true);
		}
		startTask();
		return result;
	}

	public HcFolder readSyncFolder() {

		// "hc_sync_folder" marks a complete saved set. A set that reads back invalid gives null,
		// the same as no folder.
		boolean isContainValues = mSharedPreferences.getBoolean(
				"hc_sync_folder", false);
		if (isContainValues) {

			String userId = mSharedPreferences.getString(
					"hc_sync_ownerId", "");
			String deviceId = mSharedPreferences.getString(
					"hc_sync_device_id", "");
			String deviceName = mSharedPreferences.getString(
					"hc_sync_device_name", "");
			String folderId = mSharedPreferences.getString(
					"hc_sync_folder_id", "");
			String folderName = mSharedPreferences.getString(
					"hc_sync_folder_name", "");
			HcFolder folder = new HcFolder(userId, deviceId, deviceName,
					folderId, folderName);
			if (folder.isValid()) {
				return folder;
			}
		}
		return null;
	}

	private void saveSyncFolder(HcFolder syncFolder) {

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("hc_sync_ownerId", syncFolder.getOwnerId());
		editor.putString("hc_sync_device_id", syncFolder.getDeviceId());
		editor.putString("hc_sync_device_name",
				syncFolder.getDeviceName());
		editor.putString("hc_sync_folder_id", syncFolder.getFolderId());
		editor.putString("hc_sync_folder_name", syncFolder.getFolderName());
		// The marker goes into the same commit as the fields, so readSyncFolder never sees the
		// marker without them.
		editor.putBoolean("hc_sync_folder", true);
		editor.commit();
	}

	/**
	 * Only manages the progress counters. With total 3 and finished 3, both reset to 0. With total
	 * -1, finished becomes 0 and the total becomes the number of tasks still queued.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	private void notifycationStatus(int totalsize, int finshsize) {

		if (totalsize != -1) {
			if (totalsize == finshsize) {
				currentFinishSize = 0;
				currentUploadSize = 0;
			}

		} else {
			currentFinishSize = 0;
			currentUploadSize = mHcTasksList.size() + mAuTasksList.size();
		}

	}

	/**
	 * Stored synchronously with commit(). getUploadLimitedStatus returns false until it is set.
	 */
	public void saveUploadLimitedStatus(boolean havelimited) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("hc_upload_limited", havelimited);
		editor.commit();
	}

	public boolean getUploadLimitedStatus() {
		return mSharedPreferences.getBoolean("hc_upload_limited",
				false);
	}

	/**
	 * Acts only when the account for that type was used by this instance. The home cloud branch
	 * clears every preference, including the Wi-Fi-only flag and saved folder, switches the
	 * setting off, cancels the queue and empties DbManager. Both branches call finish() on
	 * AutoUpdateSetting.instance when it is set.
	 */
	public void cleanAccountInfo(String cloudtype) {

		if (cloudtype.equals("aucloud")) {
			if (mAuCurAccount != null) {
				if (mAuCurUploadTask != null) {
					cancelTask(mAuCurUploadTask.getCloudType());
				}

				mAuCurAccount = null;
				mCurSyncFolder = null;
				mCurShareFolder = null;
				currentFinishSize = 0;
				currentUploadSize = 0;
				if (AutoUpdateSetting.instance != null) {
					AutoUpdateSetting.instance.finish();
				}
			}
		} else if (cloudtype.equals("homecloud")) {
			if (mHcCurAccount != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.clear();
				editor.commit();
				setEnable(false, "homecloud");

				if (mHcCurUploadTask != null) {
					cancelTask(mHcCurUploadTask.getCloudType());
				}

				mHcCurAccount = null;
				mCurSyncFolder = null;
				mCurShareFolder = null;
				currentFinishSize = 0;
				currentUploadSize = 0;
				mDbManager.cleanAll();
				if (AutoUpdateSetting.instance != null) {
					AutoUpdateSetting.instance.finish();
				}
			}
		}
	}

	/**
	 * True when an account of the given type exists. A non-null type other than the two known ones
	 * also returns true, and null returns false.
	 */
	public boolean checkAccountUseful(String cloudtype) {

		boolean result = false;

		if (cloudtype != null) {
			if (cloudtype.equals("aucloud")) {
				if (DBG)
					Log.d(TAG, "ConstantValues.CLOUD_TYPE_AU");

				Account[] accountList = AccountManager.get(this)
						.getAccountsByType("com.teltario.account.aucloud");
				if (accountList.length == 0) {
					return result;
				}

			} else if (cloudtype.equals("homecloud")) {
				if (DBG)
					Log.d(TAG, "ConstantValues.CLOUD_TYPE_HC");

				Account[] accountList = AccountManager.get(this)
						.getAccountsByType(
								"com.teltario.account.asusservice");

				if (accountList.length == 0) {
					return result;
				}
			}

			result = true;
		}

		return result;
	}
}
