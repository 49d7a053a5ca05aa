/*
 * Built once per sign-in, it holds the credentials and a replaceable app token, and it creates the
 * task, connection and device managers, each handed this context. Ticket, device and URL getters
 * read through the current app token, so a setAppToken call changes what they return. Network
 * checks ask the system ConnectivityManager on every call, and exit shuts the three managers down.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * State of the signed-in user: credentials from the app token, the reply handler, and the task,
 * connection and device managers that work for this user.
 */
public class UserContext {
	private final Context mAppContext;
	private final String mUserId;
	private final String mPassword;
	private AppToken mAppToken;
	private String mToken;
	private Handler mRemoteStorageServiceHandler;
	private final ITaskMananger mTaskManager;
	private final IConnectionManager mConnectionManager;
	private final IDeviceManager mDeviceManager;

	/**
	 * The credentials and token are assigned before the managers are built, so they are already
	 * set when each manager receives this.
	 */
	public UserContext(Context context, String userId, String password, AppToken appToken) {
		mAppContext = context;
		mUserId = userId;
		mPassword = password;
		mAppToken = appToken;
		mTaskManager = new UserTaskManager(this);
		mConnectionManager = new UserConnectionManager(this);
		mDeviceManager = new UserDeviceMananger(this);
	}

	public Context getAppContext() { return mAppContext; }

	public String getUserId() { return mUserId; }

	public String getPassword() { return mPassword; }

	public AppToken getAppToken() { return mAppToken; }

	public void setAppToken(AppToken appToken) { mAppToken = appToken; }

	/** The raw token string the client sent. */
	public String getToken() { return mToken; }

	public void setToken(String token) { mToken = token; }

	/**
	 * Null until set through setmRemoteStorageServiceMessenger.
	 */
	public Handler getmRemoteStorageServiceHandler() { return mRemoteStorageServiceHandler; }

	public void setmRemoteStorageServiceMessenger(Handler handler) { mRemoteStorageServiceHandler = handler; }

	public ITaskMananger getTaskMananger() { return mTaskManager; }

	public IConnectionManager getConnectionManager() { return mConnectionManager; }

	public IDeviceManager getDeviceMananger() { return mDeviceManager; }

	/**
	 * These getters delegate to the current app token, so they reflect a replacement made through
	 * setAppToken.
	 */
	public String getCusId() { return mAppToken.getCusId(); }

	/** This phone's own device id. */
	public String getDeviceId() { return mAppToken.getDeviceId(); }

	public String getDeviceTicket() { return mAppToken.getDeviceTicket(); }

	public String getUserTicket() { return mAppToken.getUserTicket(); }

	/** The server area URL of the app token, scheme included. */
	public String getDeviceManagerUrl() { return mAppToken.getServerAreaURL(); }

	public boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Null info means there is no active network, which counts as disconnected.
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only the active network is checked, so a connected Wi-Fi that is not the active network
		// reports false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** Stops the user's tasks and connections and drops the cached devices. */
	public void exit() {
		// Order: tasks first, then connections, then the device cache.
		mTaskManager.exit();
		mConnectionManager.exit();
		mDeviceManager.exit();
	}
}
