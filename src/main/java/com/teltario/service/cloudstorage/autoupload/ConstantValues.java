/*
 * Shared keys and values for auto upload. They cover the command and cloud-type strings that
 * AutoUploadReceiver puts on service intents, the preference keys of the "AutoUploadPreferences"
 * file, and the name, version and column layout of the upload table that DbHelper creates. The
 * receiver, the settings screen and DbHelper spell several of these strings out literally instead
 * of referring to them here, so any changed value must be changed there as well.
 */
package com.teltario.service.cloudstorage.autoupload;

public class ConstantValues
{
  public static final String ACCOUNT_PWD_MD5 = "ACCOUNT_PWD_MD5_PLACEHOLDER";
  public static final int ACCOUT_LIST_DIALOG_FOR_SHARE = 24580;
  public static final int ACCOUT_LIST_DIALOG_FOR_SYNC = 24579;
  public static final int ACCOUT_LIST_DIALOG_FOR_UPDATE_SETTING = 24578;
  public static final String ACTION_AUTOUPLOAD_SETTING_CHANGED = "com.teltario.autoupload.SETTING_CHANGED";
  public static final String APP_TYPE = "app_type";
  public static final String ASUS_SERVICE_ACCOUNT_TYPE = "com.teltario.account.asusservice";
  /**
   * Not final. AutoUploadSetting shows it followed by "MB" (for example 30MB), so a change at
   * runtime appears in the next summary it builds.
   */
  public static int AUTOUPLOAD_LIMITED = 30;
  public static final String AUTOUPLOAD_TASKMSGID = "893ac714-3549-4887-89e7-290d5577e605";
  /**
   * Extra key on service intents; its value is CLOUD_TYPE_AU or CLOUD_TYPE_HC.
   */
  public static final String CLOUD_TYPE = "cloudtype";
  public static final String CLOUD_TYPE_AU = "aucloud";
  public static final String CLOUD_TYPE_HC = "homecloud";
  public static final String COMMAND_ADD_TASK = "command_add_task";
  public static final String COMMAND_REMOVE_ACCOUNT = "command_remove_account";
  public static final String COMMAND_TURN_OFF = "command_turn_off";
  public static final String COMMAND_TURN_ON = "command_turn_on";
  public static String AUTO_UPLOAD_CACHE = "AutoUploadCache";
  /**
   * DbHelper passes this name and version literally to SQLiteOpenHelper; changing the version
   * makes DbHelper drop and recreate the upload table, which loses the stored rows.
   */
  public static final String DATABASE_NAME = "autouploud_db";
  public static final int DATABASE_VERSION = 1;
  /**
   * Extra key whose value is one of the four COMMAND_ strings above.
   */
  public static final String DATA_KEY_COMMAND = "data_key_command";
  public static final boolean DBG = true;
  public static final boolean DEFAULT_ENABEL = false;
  public static final boolean DEFAULT_WIFIONLY = true;
  public static final String DOWNLOADS_CONTENT = "content://downloads/public_downloads";
  public static final String DOWNLOADS_DATA_COLUMN = "_data";


    /**
     * Used both as broadcast extra keys and as Settings.System names; in the system settings the
     * value "1" means uploads are on for that cloud.
     */
    public static final String EXTRA_AUCLOUD = "setting_autoupload_aucloud";
  public static final String EXTRA_HOMEBOX = "setting_autoupload_homebox";
  public static final String HC_DEST_PATH = "dest_path";
  public static final String HC_DEVICE_ID = "device_id";
  public static final String HC_FILE_PATH = "file_path";
  public static final String HC_UPLOAD_ID = "_id";
  public static final String HC_UPLOAD_TABLE = "hc_upload_table";
  public static final String HC_USER_ID = "user_id";
  /**
   * Positions within COLS_HC_UPLOAD. Each index must match the slot filled in the static block;
   * for example, IDNEX_HC_DEST_PATH 4 is dest_path.
   */
  public static final int IDNEX_HC_DEST_PATH = 4;
  public static final int IDNEX_HC_UPLOAD_ID = 0;
  public static final int IDNEX_HC_USER_ID = 1;
  public static final int INDEX_HC_DEVICE_ID = 2;
  public static final int INDEX_HC_FILE_PATH = 3;
  public static String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";
  public static final String KEY_TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
  public static final String PREFERENCE_KEY_HC_LIMITED = "hc_upload_limited";
  public static final String PREFERENCE_KEY_HC_SYNC_DEVICEID = "hc_sync_device_id";
  public static final String PREFERENCE_KEY_HC_SYNC_DEVICENAME = "hc_sync_device_name";
  /**
   * Boolean flag checked before home-cloud upload may be enabled; the folder-name key holds the
   * text shown as the folder row's summary.
   */
  public static final String PREFERENCE_KEY_HC_SYNC_FOLDER = "hc_sync_folder";
  public static final String PREFERENCE_KEY_HC_SYNC_FOLDERID = "hc_sync_folder_id";
  public static final String PREFERENCE_KEY_HC_SYNC_FOLDERNAME = "hc_sync_folder_name";
  public static final String PREFERENCE_KEY_HC_SYNC_OWNERID = "hc_sync_ownerId";
  public static final String PREFERENCE_KEY_WIFIONLY = "wifionly";
  public static String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME = "share_history_folder_name";
  public static String PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID = "share_history_device_id";
  public static String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT = "share_history_folder_count";
  public static String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID = "share_history_folder_id";
  public static final String PREFERENCE_NAME = "AutoUploadPreferences";

  public static final String REAL_PATH = "real_path";
  public static String SERVER_STATUS_AUTH_FAILED = "1";
  public static String SHARE_HISTORY_FOLDER_PREFERENCES = "share_history_folder_preferences";
  public static final String SHARE = "share";
  public static final String TOKEN_ACTION_GET = "token_action_get";
  public static final String TOKEN_ACTION_ISLOGIN = "token_action_is_login";
  public static final String TOKEN_HELPER_SERVICE_ACTION = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";
  public static final String TOKEN_TYPE_AAE = "com.teltario.asusservice.aae";
  public static final int TYPE_AUCLOUD_STORAGE = 8;
  /**
   * Filled in the static block in column order, so the INDEX and IDNEX constants above point at
   * the matching names.
   */
  public static final String[] COLS_HC_UPLOAD = new String[5];
    static{
        COLS_HC_UPLOAD[0] = ConstantValues.HC_UPLOAD_ID;
        COLS_HC_UPLOAD[1] = ConstantValues.HC_USER_ID;
        COLS_HC_UPLOAD[2] = ConstantValues.HC_DEVICE_ID;
        COLS_HC_UPLOAD[3] = ConstantValues.HC_FILE_PATH;
        COLS_HC_UPLOAD[4] = ConstantValues.HC_DEST_PATH;
    }
  
}
