/*
 * Forwards every broadcast it receives to CloudStorageService as a start request with action
 * android.intent.action.AUTO_SYNC, without reading anything from the incoming intent.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.service.cloudstorage.CloudStorageService;

public class AUAutoSyncReceiver extends BroadcastReceiver {

	public AUAutoSyncReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, CloudStorageService.class);
		service.setAction("android.intent.action.AUTO_SYNC");
		context.startService(service);
	}
}
