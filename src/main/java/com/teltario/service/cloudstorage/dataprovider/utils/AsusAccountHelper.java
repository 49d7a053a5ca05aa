/*
 * Binds to an account-helper service found by action and package, passes login, token and callback
 * requests to it over its binder interface, and reports each outcome as a small int code.
 * onActivityCreated must run first. The binding completes later in mConnection, which stores the
 * proxy in the static mService shared by every instance and releases mServiceCDownLatch. Request
 * methods that pass mCallback return 1 once the request is handed over, and the answer arrives
 * later in mCallback, which flattens it into a Bundle for HandleTokenRequest. onDestroy releases
 * the binding.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AsusAccountHelper {
	private String TAG = "AsusAccountHelper";

	/**
	 * Static, so one binding serves every instance. It stays null until the first connection and
	 * is reset to null on disconnect, and while it is null the request methods return 2.
	 */
	public static IAsusAccountHelper mService;
	/**
	 * Counted down on the first connection. A CountDownLatch cannot be reset, so after that, await
	 * returns at once even if the service has since disconnected and mService is null again.
	 */
	public static CountDownLatch mServiceCDownLatch = new CountDownLatch(1);
	protected Context mContext;

	public AsusAccountHelper(Context ctx) {
		mContext = ctx;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// asInterface turns the raw binder into a typed proxy for the remote service.
			mService = IAsusAccountHelper.Stub.asInterface(service);
			mServiceCDownLatch.countDown();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * For a screen that uses this helper: binds the account helper service, as the data provider
	 * does; onDestroy unbinds it.
	 */
	public void onActivityCreated() {
		// setPackage limits resolution of the action to one package, which makes the intent
		// explicit for bindService.
		Intent intent = new Intent(DataProviderConstants.AsusAccountType.TOKEN_HELPER_SERVICE_ACTION);
		intent.setPackage(DataProviderConstants.AsusAccountType.INENT_TOKEN_HELPER_PACKAGE);
		// BIND_AUTO_CREATE starts the service if needed. The call returns before
		// onServiceConnected runs, so requests made right after it still see a null mService.
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void onDestroy() {
		// Must follow an earlier onActivityCreated on this instance, because unbindService rejects
		// a connection that was never bound.
		mContext.unbindService(mConnection);
	}

	// Return codes: 1 = request sent / success, 2 = service or callback unavailable, 3 = remote exception
	public int login(String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "login:mService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "login:mCallback is null");
			} else {
				mService.login(accountType, authTokenType, mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			ret = 3;
		}
		return ret;
	}

	// Returns 1 if logged in, 0 if not, 2 if the service is unavailable, 3 on remote exception
	public int isLogin(String accountType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "isLogin:mService is null...");
				ret = 2;
			} else {
				// A synchronous call: unlike the callback methods, its answer is in the return
				// value, so true gives 1 and false gives 0.
				boolean bLogin = mService.isLogin(accountType);
				ret = bLogin ? 1 : 0;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	public int getAuthToken(String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "getAuthToken:mService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "mCallback is null");
			} else {
				mService.getAuthToken(accountType, authTokenType, mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	public int getAuthTokenByName(String accountName, String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "getAuthTokenByName:mService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "mCallback is null");
			} else {
				mService.getAuthTokenByName(accountName, accountType, authTokenType, mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	public int invalidateAuthToken(String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "invalidateAuthToken:mService is null...");
				ret = 2;
			} else {
				// No callback is passed here, so only the service is checked before the call.
				mService.invalidateAuthToken(accountType, authTokenType);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	public int refreshAuthToken(String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "refreshAuthToken:mService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "mCallback is null");
			} else {
				mService.refreshAuthToken(accountType, authTokenType, mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	public int refreshAuthTokenByName(String accountName, String accountType, String authTokenType) {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "refreshAuthTokenByNamemService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "mCallback is null");
			} else {
				mService.refreshAuthTokenByName(accountName, accountType, authTokenType, mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	/**
	 * Hands this instance's mCallback to the service's removeCallback and uses the same codes as
	 * the other callback methods: 2 when the service or callback is missing, 3 on RemoteException.
	 */
	public int removeCallback() {
		int ret = 2;
		try {
			if (mService == null) {
				Log.d(TAG, "removeCallback:mService is null...");
			} else if (mCallback == null) {
				Log.w(TAG, "mCallback is null");
			} else {
				mService.removeCallback(mCallback);
				ret = 1;
			}
		} catch (RemoteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "RemoteException:" + ex.getMessage());
			ret = 3;
		}
		return ret;
	}

	/**
	 * Empty hook that a subclass overrides to receive each token result as a Bundle of string
	 * entries.
	 */
	protected void HandleTokenRequest(Bundle bundle) {

	}

	/**
	 * When the service calls onTokenResult from another process, it runs on a binder thread, not
	 * on the main thread.
	 */
	private IAsusAccountCallback mCallback = new IAsusAccountCallback.Stub() {

		@Override
		public void onTokenResult(Map result) throws RemoteException {
			Bundle bundleResult = new Bundle();
			Set keys = result.keySet();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				Object obj = i.next();
				// Both key and value go through toString, so every entry is stored as a string; a
				// null value in the map throws NullPointerException here.
				bundleResult.putString(obj.toString(), result.get(obj).toString());
			}
			HandleTokenRequest(bundleResult);
		}
	};

}
