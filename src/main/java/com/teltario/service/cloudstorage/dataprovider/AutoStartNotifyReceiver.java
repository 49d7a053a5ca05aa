/*
 * On any broadcast, reads an int flag from private preferences: 1 schedules a repeating daily
 * alarm that broadcasts to AUAutoSyncReceiver, and any other value cancels that alarm. setTimer
 * and stopTimer build an equal PendingIntent (same target component, request code 0), so the
 * cancel matches the alarm that was set. Calling setTimer again replaces the existing alarm rather
 * than adding a second one.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class AutoStartNotifyReceiver extends BroadcastReceiver {

	private final String BOOT_COMPLETED_ACTION = Intent.ACTION_BOOT_COMPLETED;
	/**
	 * The same string serves as both the preferences file name and the key inside it.
	 */
	private final String AUTO_SYNC_STATE_PERF = "auto sync state perference";

	public AutoStartNotifyReceiver() {
	}

	/**
	 * Starts or stops the daily auto sync timer depending on the saved auto sync state.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

	    Log.d("Robin", "received BOOT_COMPLETED_ACTION, and start timer.");
		SharedPreferences settings = context.getSharedPreferences(
				AUTO_SYNC_STATE_PERF, Context.MODE_PRIVATE);
		// A missing key defaults to 0, so the timer is stopped until 1 has been stored.
		int readedSetting = settings.getInt(AUTO_SYNC_STATE_PERF, 0);

		if (readedSetting == 1) {
			setTimer(context);
		} else {
			stopTimer(context);
		}
	}
	
	/*
	 * Set daily timer to start auto sync task.
	 */
    public void setTimer(Context context) {
	    Log.d("Robin", "start auto sync timer");
        Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance(); 
        // Only the hour and minute change; seconds and milliseconds keep the current time's
        // values. If 01:00 today has already passed, the first trigger is in the past, and
        // AlarmManager fires it at once.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        // The interval is 1000*60*60*24 = 86,400,000 ms, one day. RTC does not wake a sleeping
        // device.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000*60*60*24, pending); // set daily task.
	}
	
	/*
	 * stop auto sync, cancel daily timer
	 */
	public void stopTimer(Context context) {
	    Log.d("Robin", "stop auto sync timer");
        Intent myIntent = new Intent(context, AUAutoSyncReceiver.class);
        // This must equal the PendingIntent from setTimer for cancel to remove that alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
	}
}
