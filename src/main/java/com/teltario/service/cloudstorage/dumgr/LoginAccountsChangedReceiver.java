/*
 * Forwards the platform's changed-login-accounts broadcast to the cloud storage service as an
 * explicit start command carrying a removal command string; other actions start nothing, though
 * the intent is built first.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;

public class LoginAccountsChangedReceiver extends BroadcastReceiver {
	private static final boolean DBG = MgrLog.DBG;
	private static final String TAG = "LoginAccountsChangedReceiver.java";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DBG){
			Log.d(TAG, "onReceive action = " + action);
		}
		Intent intentToCloudStorage = new Intent();
		// An explicit package-and-class target makes startService reach exactly this service.
		intentToCloudStorage.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
		if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)){
			if (DBG){
				Log.d(TAG, "onReceive android.accounts.LOGIN_ACCOUNTS_CHANGED");
			}
			// Only the command string is sent; no account details travel with it.
			intentToCloudStorage.putExtra("data_key_command", "command_remove_login_account");
			context.startService(intentToCloudStorage);
		}
	}

}
