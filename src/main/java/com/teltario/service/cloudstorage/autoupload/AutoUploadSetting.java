/*
 * Preference screen for home-cloud auto upload. It binds to AutoUploadService in onCreate, fills
 * the enable, network-mode and size-limit rows once the connection arrives, and writes user
 * choices back through the same service object. The sync-folder state lives in the
 * "AutoUploadPreferences" shared preferences. The enable box shows as checked only when the
 * service reports homecloud enabled and "hc_sync_folder" is true. The account name and token come
 * from the fragment arguments in onResume and are forwarded to AutoUploadSetSyncFolder whenever
 * the folder picker is opened, and onDestroy releases the binding.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

public class AutoUploadSetting extends PreferenceFragment
  implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
  private static final boolean DBG = true;
  private static String tag = "AutoUploadSetting.java";
  Preference accountNamePreference = null;
  /**
   * Null until onServiceConnected runs, and null again after a disconnect or onDestroy; the uses
   * below check for null because clicks and onResume can happen before the bind completes.
   */
  private AutoUploadService mAutoUploadService;
  /**
   * Holds the result of bindService, so onDestroy unbinds only when the bind call returned true.
   */
  private boolean mBound = false;
    private ServiceConnection mAUserviceConn  = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast assumes the returned binder is AutoUploadService.LocalBinder.
        mAutoUploadService = ((AutoUploadService.LocalBinder)service).getService();
      if (mAutoUploadService != null)
      {
        // Without a sync folder, the checkbox is cleared and the service is also told that
        // homecloud is disabled, so the screen and the service agree.
        if (AutoUploadSetting.this.mSharedPreferences.getBoolean("hc_sync_folder", false))
        {
          Log.d(AutoUploadSetting.tag, "in onResume,set enable auto upload.");
          AutoUploadSetting.this.setEnable(mAutoUploadService.getEnable("homecloud"));
        }else{
          AutoUploadSetting.this.setEnable(false);
          mAutoUploadService.setEnable(false,"homecloud");
        }
        AutoUploadSetting.this.setWifiOnly(mAutoUploadService.getWifiOnly());
        // The summary shows either the limit text with AUTOUPLOAD_LIMITED (e.g. the limit label
        // followed by " 30MB") or the no-limit text; onPreferenceClick later compares this summary
        // to pick the dialog's preselected item.
        if (mAutoUploadService.getUploadLimitedStatus())
          AutoUploadSetting.this.uploadSizeLimitedPreference.setSummary(AutoUploadSetting.this.getResources().getString(R.string.autouplimit) + " " + ConstantValues.AUTOUPLOAD_LIMITED + "MB");
        else
          AutoUploadSetting.this.uploadSizeLimitedPreference.setSummary(R.string.autoupnolimit);
        Log.d(AutoUploadSetting.tag, "in onServiceConnected,bind mAutoUploadService sucess!");
      }else{
        Log.e(AutoUploadSetting.tag, "in onServiceConnected,bind mAutoUploadService fail!");
      }
      // Runs even when the service is null; it shows the saved folder name, or the default summary
      // string when none has been saved.
      AutoUploadSetting.this.setSyncFolderPreference.setSummary(AutoUploadSetting.this.mSharedPreferences.getString("hc_sync_folder_name", AutoUploadSetting.this.getResources().getString(R.string.autoupsetsummary)));
    }

    public void onServiceDisconnected(ComponentName name){
        mAutoUploadService = null;
      Log.d(AutoUploadSetting.tag, "in onServiceDisconnected,bind mAutoUploadService fail!");
    }
  };
  CheckBoxPreference enablePreference = null;
  String accountName = null;
  SharedPreferences mSharedPreferences;
  Preference setSyncFolderPreference = null;
  String token = null;
  Preference uploadSizeLimitedPreference = null;
  Preference wifionlyPreference = null;

  /**
   * Refreshes only when arguments were supplied. If the service has not connected yet, the refresh
   * is skipped, and onServiceConnected fills the same rows later.
   */
  public void onResume()
  {
    Log.d(tag, "AutoUploadSetting,on Resume!");
    if (getArguments() != null)
    {
      accountName = getArguments().getString("userid");
      token = getArguments().getString("token");
      setAccountName(accountName);
      if (mAutoUploadService != null)
      {
        // Same rule as in onServiceConnected, but nothing is written back: the box is checked only
        // if the service reports enabled and the sync-folder flag is set.
        if (mAutoUploadService.getEnable("homecloud"))
        {
          if (mSharedPreferences.getBoolean("hc_sync_folder", false))
            setEnable(true);
          else
            setEnable(false);
        }
        else{
          setEnable(false);
        }
          setWifiOnly(mAutoUploadService.getWifiOnly());
          setSyncFolderPreference.setSummary(mSharedPreferences.getString("hc_sync_folder_name", getResources().getString(R.string.autoupsetsummary)));
      }else{
        Log.e(tag, "in onResume,mAutoUploadService is dead.");
      }
    }
    super.onResume();
  }
  

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d(tag, "in onCreate!");
    // The rows are looked up by key from this XML; the cast and the listener calls below assume
    // that every key exists there.
    addPreferencesFromResource(R.xml.autopuloadsetting);
    this.accountNamePreference = findPreference("autoup_userid");
    this.enablePreference = ((CheckBoxPreference)findPreference("autoup_enable"));
    this.wifionlyPreference = findPreference("autoup_network_mode");
    this.setSyncFolderPreference = findPreference("autoup_set_folder");
    this.uploadSizeLimitedPreference = findPreference("autoup_limit");
    this.accountNamePreference.setOnPreferenceClickListener(this);
    this.enablePreference.setOnPreferenceClickListener(this);
    this.wifionlyPreference.setOnPreferenceClickListener(this);
    this.setSyncFolderPreference.setOnPreferenceClickListener(this);
    this.uploadSizeLimitedPreference.setOnPreferenceClickListener(this);
    Intent intent = new Intent();
    String packageName = CloudStorageService.PACKAGE_NAME;
    intent.setClassName(packageName, "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
    // The connection callback reads these preferences, so they are loaded here next to the bind.
    this.mSharedPreferences = getActivity().getSharedPreferences("AutoUploadPreferences", 0);
    mBound = getActivity().bindService(intent, this.mAUserviceConn, 1);
  }

  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    String key = preference.getKey();
    String message = "in onPreferenceChange,key=" + key;
    Log.d(tag,   message);
    return true;
  }

  public boolean onPreferenceClick(Preference preference)
  {
    String key = preference.getKey();
    String message = "in onPreferenceClick,key=" + key;
    Log.d(tag, message);
    // Toggle logic: a homecloud-enabled service is switched off. Otherwise it is switched on only
    // if a sync folder is set, and if no folder is set the picker is opened. When the service is
    // null and a folder is set, nothing happens.
    if (key.equals("autoup_enable"))
    {
      if ((mAutoUploadService != null) && (mAutoUploadService.getEnable("homecloud")))
      {
        if (mAutoUploadService != null)
        {
            mAutoUploadService.setEnable(false,"homecloud");
        }
      }
      else if (this.mSharedPreferences.getBoolean("hc_sync_folder", false))
      {
        if (mAutoUploadService != null)
        {
          mAutoUploadService.setEnable(true,"homecloud");
        }
      }
        else{
        // Enabling needs a sync folder: open the folder picker first
        Toast.makeText(getActivity(), R.string.autoupsetsyncfoldertoast, 1).show();
        Bundle setFolderArg = new Bundle();
        setFolderArg.putString("userid", accountName);
        setFolderArg.putString("token", token);
        // Unlike the plain folder-picker launch further down, this launch adds setenable true.
        setFolderArg.putBoolean("setenable", true);
        Intent intent = new Intent(getActivity(), AutoUploadSetSyncFolder.class);
        // A fresh action string built from the current time keeps each launch intent from matching
        // an earlier one under Intent.filterEquals.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.setFlags(276856832);
        intent.putExtras(setFolderArg);
        startActivity(intent);
      }
    }
    if (key.equals("autoup_network_mode")){
        final Preference tmp = preference;
        int lastChoice;
       // The current summary decides the preselected radio item: 1 if it reads the Wi-Fi-and-3G
       // text, otherwise 0. This matches the order of the items array below.
       if (preference.getSummary().equals(getResources().getString(R.string.wifi3g)))
      {
        lastChoice = 1;
      }
        else{
          lastChoice = 0;
      }
      AlertDialog.Builder networkModeDialog = new AlertDialog.Builder(getActivity())
        .setTitle(getResources().getString(R.string.autoupnetworkmode))
          .setSingleChoiceItems(new String[] { getResources().getString(R.string.wifionly), getResources().getString(R.string.wifi3g) }, lastChoice, new DialogInterface.OnClickListener()
        {
          // which is the index of the tapped item. The summary is updated even when the service is
          // null, but in that case the choice is not saved.
          public void onClick(DialogInterface dialog, int which)
          {
            if (which == 0)
            {
              tmp.setSummary(getResources().getString(R.string.wifionly));
              if (mAutoUploadService != null){
                mAutoUploadService.setWifiOnly(true);
              }
            }
            else
            {
              tmp.setSummary(getResources().getString(R.string.wifi3g));
              if (mAutoUploadService != null)
                mAutoUploadService.setWifiOnly(false);
            }
            dialog.dismiss();
          }
        });
      String cancelStr = this.getResources().getString(R.string.cancle);
      // With a null listener, Cancel just closes the dialog and changes nothing.
      DialogInterface.OnClickListener cancelListener = null;
      AlertDialog networkModeDialogOk = networkModeDialog.setNegativeButton(cancelStr, cancelListener).create();
      networkModeDialogOk.show();
    }
    if (key.equals("autoup_set_folder"))
    {
      Bundle setFolderArg = new Bundle();
      setFolderArg.putString("userid", accountName);
      setFolderArg.putString("token", token);
      Intent intent = new Intent(getActivity(), AutoUploadSetSyncFolder.class);
      intent.setAction(String.valueOf(System.currentTimeMillis()));
      intent.setFlags(276856832);
      intent.putExtras(setFolderArg);
      startActivity(intent);
    }
    // Copied into a final local so the anonymous listener below can update the tapped row.
    final Preference tmp = preference;
      if (key.equals("autoup_limit"))
    {
      int lastChoice;
        // The no-limit text preselects index 1; any other summary, including the limit text,
        // preselects 0.
        if (preference.getSummary().equals(getResources().getString(R.string.autoupnolimit)))
      {
        lastChoice = 1;
      }
        else{
            lastChoice = 0;
        }
    AlertDialog.Builder builderDialog =  new AlertDialog.Builder(getActivity())
        .setTitle(getResources().getString(R.string.autoupsyncdata))
        .setSingleChoiceItems(new String[] { getResources().getString(R.string.autouplimit) + " " + ConstantValues.AUTOUPLOAD_LIMITED + "MB", getResources().getString(R.string.autoupnolimit) }, lastChoice, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Index 0 saves the limited status and shows, for example, the limit label plus " 30MB"
        // with the default AUTOUPLOAD_LIMITED; index 1 saves unlimited and shows the no-limit
        // text.
        if (which == 0)
        {
          tmp.setSummary(getResources().getString(R.string.autouplimit) + " " + ConstantValues.AUTOUPLOAD_LIMITED + "MB");
          if (mAutoUploadService != null)
            mAutoUploadService.saveUploadLimitedStatus(true);
        }
        else
        {
          tmp.setSummary(getResources().getString(R.string.autoupnolimit));
          if (mAutoUploadService != null){
            mAutoUploadService.saveUploadLimitedStatus(false);
          }
        }
        dialog.dismiss();
      }
        });
        String cancelStr = this.getResources().getString(R.string.cancle);
        DialogInterface.OnClickListener cancelListener = null;
        AlertDialog setLimitDialog = builderDialog.setNegativeButton(cancelStr, cancelListener).create();
        setLimitDialog.show();
    }
    // Returns true for every key, so every click counts as handled.
    return true;
  }
  /**
   * Sets the row title from the accountName field, which onResume assigns from the same argument
   * just before calling this.
   */
  private void setAccountName(String userid)
  {
    if (this.accountNamePreference==null)
    {
        Log.d(tag, "in setAccountName,accountNamePreference is null.");
    }
    else
    {
      this.accountNamePreference.setTitle(this.accountName);
    }
  }
  /**
   * Changes only the checkbox on screen; the service's stored state is set separately by the
   * callers.
   */
  public void setEnable(boolean ischecked)
  {
    String message = "in setEnable,set " + ischecked;
    Log.d(tag, message);
    this.enablePreference.setChecked(ischecked);
  }

  /**
   * Both branches set the same title and differ only in the summary, which the network-mode dialog
   * later reads to preselect its choice.
   */
  public void setWifiOnly(boolean iswifionly)
  {
    if (iswifionly)
    {
      this.wifionlyPreference.setTitle(R.string.autoupnetworkmode);
      this.wifionlyPreference.setSummary(R.string.wifionly);
    }
    else
    {
      this.wifionlyPreference.setTitle(R.string.autoupnetworkmode);
      this.wifionlyPreference.setSummary(R.string.wifi3g);
    }
  }
    
    @Override
    public void onDestroy()
    {
        // Unbinds only when bindService returned true, then clears the flag so a second onDestroy
        // cannot unbind again.
        if(mBound){
            getActivity().unbindService(mAUserviceConn);
            mBound = false;
        }
        mAutoUploadService = null;
        super.onDestroy();
    }
}
