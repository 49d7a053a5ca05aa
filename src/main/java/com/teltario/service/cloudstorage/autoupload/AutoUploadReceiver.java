/*
 * Turns incoming broadcasts into commands for the auto-upload service. Each branch fills one
 * explicit intent aimed at AutoUploadService with a "data_key_command" extra, usually adds a
 * "cloudtype" extra, and then starts the service. A setting change turns a cloud on or off. An
 * account change requests account removal when no account of a type remains. A new camera picture
 * or video queues an upload for each cloud whose system setting reads "1". Shared preferences are
 * read only to check whether a sync folder has been chosen.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import java.io.File;

public class AutoUploadReceiver extends BroadcastReceiver
{
  private static final boolean DBG = true;
  private static final String TAG = "AutoUploadReceiver.java";
  /**
   * Reassigned at the start of every onReceive, and only the setting-change branch reads it.
   */
  private SharedPreferences mSharedPreferences;

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    this.mSharedPreferences = context.getSharedPreferences("AutoUploadPreferences", 0);
    String actionMessage = "action = " + action;
    Log.d("AutoUploadReceiver.java", actionMessage);
    // One intent is built and reused by whichever branch runs; its component is fixed before the
    // action is checked, so every start targets AutoUploadService.
    Intent serviceIntent = new Intent();
    String packageName = CloudStorageService.PACKAGE_NAME;
    serviceIntent.setClassName(packageName, "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
    if ("com.teltario.autoupload.SETTING_CHANGED".equals(action))
    {
      // The home-cloud extra is checked first, and -1 means it was absent; only then is the
      // au-cloud extra read, so a broadcast carrying both acts on the home cloud alone. Example:
      // homebox 0 sends turn_off for homecloud, while a missing homebox with aucloud 1 sends
      // turn_on for aucloud.
      int value = intent.getIntExtra("setting_autoupload_homebox", -1);
      String valueMessage = "ACTION_AUTOUPLOAD_SETTING_CHANGED value " + value;
      Log.d("AutoUploadReceiver.java", valueMessage);
      if (value == 0)
      {
        serviceIntent.putExtra("data_key_command", "command_turn_off");
        serviceIntent.putExtra("cloudtype", "homecloud");
        context.startService(serviceIntent);
      }
      else if (value == 1)
      {
        // An empty name, which is the default when the key was never written, means no folder has
        // been chosen.
        String syncFolderName = this.mSharedPreferences.getString("hc_sync_folder_name", "");
        if (syncFolderName.equals(""))
        {
          // No sync folder chosen yet: ask the user to pick one first
          Toast.makeText(context, R.string.autoupsetsyncfoldertoast, 1).show();
          Intent setFolderIntent = new Intent(context, AutoUploadSetSyncFolder.class);
          setFolderIntent.addFlags(1342177280);
          context.startActivity(setFolderIntent);
        }
        else
        {
          serviceIntent.putExtra("data_key_command", "command_turn_on");
        }
        context.startService(serviceIntent);
      }
      else if (value == -1)
      {
        value = intent.getIntExtra("setting_autoupload_aucloud", -1);
        if (value == 0)
        {
          serviceIntent.putExtra("data_key_command", "command_turn_off");
          serviceIntent.putExtra("cloudtype", "aucloud");
          context.startService(serviceIntent);
        }
        else if (value == 1)
        {
          serviceIntent.putExtra("data_key_command", "command_turn_on");
          serviceIntent.putExtra("cloudtype", "aucloud");
          context.startService(serviceIntent);
        }
      }
    }
    else if ((!"android.hardware.action.NEW_PICTURE".equals(action)) && (!"android.hardware.action.NEW_VIDEO".equals(action)))
    {
      if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action))
      {
        // Removal is requested only when no account of a type is left, so a change that still
        // leaves accounts of both types starts nothing. The two checks run independently: if both
        // types are gone, the service is started twice, and the second start sets cloudtype to
        // aucloud.
        Account[] homeCloudAccounts = AccountManager.get(context).getAccountsByType("com.teltario.account.asusservice");
        Account[] auCloudAccounts = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
        if (homeCloudAccounts.length == 0)
        {
          Log.d("AutoUploadReceiver.java", "in removeAccoutReceiever,HomeCloud Account has changed!");
          serviceIntent.putExtra("data_key_command", "command_remove_account");
          serviceIntent.putExtra("cloudtype", "homecloud");
          context.startService(serviceIntent);
        }
        if (auCloudAccounts.length == 0)
        {
          Log.d("AutoUploadReceiver.java", "in removeAccoutReceiever,AuCloud Account has changed!");
          serviceIntent.putExtra("data_key_command", "command_remove_account");
          serviceIntent.putExtra("cloudtype", "aucloud");
          context.startService(serviceIntent);
        }
      }
    }
    else
    {
      // The upload switches are read from system settings rather than from the broadcast. A cloud
      // counts as on only when its stored string is exactly "1"; null or any other value skips
      // that cloud.
      ContentResolver cr = context.getContentResolver();
      String homeCloudSetting = Settings.System.getString(cr, "setting_autoupload_homebox");
      String auCloudSetting = Settings.System.getString(cr, "setting_autoupload_aucloud");
      if ((homeCloudSetting != null) && (homeCloudSetting.equals("1")))
      {
        String urlMessage = "HC Camera.ACTION_NEW_PICTURE url  = " + intent.getData().toString();
        Log.d("AutoUploadReceiver.java", urlMessage);
        String pathMessage = "HC Camera.ACTION_NEW_PICTURE path = " + new File(intent.getData().toString()).getAbsolutePath();
        Log.d("AutoUploadReceiver.java", pathMessage);
        serviceIntent.putExtra("data_key_command", "command_add_task");
        serviceIntent.putExtra("cloudtype", "homecloud");
        Uri data = intent.getData();
        // The media URI carried by the camera broadcast is passed on to the service as the intent
        // data, alongside the add-task command.
        serviceIntent.setData(data);
        context.startService(serviceIntent);
      }
      // This early return stands in for an if block. When both clouds are on, the service is
      // started twice, first with cloudtype homecloud and then with aucloud.
      if ((auCloudSetting == null) || (!auCloudSetting.equals("1")))
        return;
      String urlMessage = "AU Camera.ACTION_NEW_PICTURE url  = " + intent.getData().toString();
      Log.d("AutoUploadReceiver.java", urlMessage);
      String pathMessage = "AU Camera.ACTION_NEW_PICTURE path = " + new File(intent.getData().toString()).getAbsolutePath();
      Log.d("AutoUploadReceiver.java", pathMessage);
      serviceIntent.putExtra("data_key_command", "command_add_task");
      serviceIntent.putExtra("cloudtype", "aucloud");
      Uri data = intent.getData();
      serviceIntent.setData(data);
      context.startService(serviceIntent);
    }
  }
}
