/*
 * Reacts to any broadcast it receives by starting a service inside this app's own package with a
 * fixed update-accounts action; the incoming intent's contents are never read.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountsChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "AccountsChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentUpdateAccounts = new Intent("android.intent.action.UPADTE_ACCOUNTS");
        intentUpdateAccounts.setPackage(context.getPackageName());
        context.startService(intentUpdateAccounts);
    }

}
