/*
 * Gathers the fixed values the dumgr package shares: status, type and notification codes, keys for
 * per-transfer values, broadcast action strings, and the layouts of a cache table plus a task
 * table and a task-group table for each of eight storage types. Each layout has three parts: one
 * string per column name, a String array listing those names in order, and one int per name giving
 * its position in that array. Those int positions stay correct only while they agree with the
 * array order, and every array here agrees with its constants. Everything is static and final,
 * with no methods or state to set up.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * Every member is a public static final field, so callers read the values by name without creating
 * an instance.
 */
public class ConstantValue {
    /**
     * One hundredth as a fraction. On the 0 to MAX_VALUE_FOR_PROGRESS scale of 100 it equals one
     * unit, since 0.01 × 100 = 1.
     */
    public static final double PROGRESS_STEP = 0.01;
    /**
     * 512 × 1024 = 524288. LARGE_FILE_SIZE below is forty times this value, because 20971520 /
     * 524288 = 40.
     */
    public static final int PROGRESS_SIZE_STEP = 512 * 1024;

    /**
     * Keys for the values that describe one transfer. They mix camelCase ("fileName", "taskId",
     * "groupId") and snake_case ("app_name", "file_counter"). A key matches only its exact string,
     * so a writer and a reader must both use the constant rather than a retyped literal.
     */
    public static final String THREAD_TYPE = "type";
    public static final String THREAD_FILE_NAME = "fileName";
    public static final String THREAD_STATUS = "status";
    public static final String THREAD_PROGRESS = "progress";
    public static final String THREAD_SPEED = "speed";
    public static final String THREAD_TASK_ID = "taskId";
    public static final String THREAD_GROUP_ID = "groupId";
    public static final String THREAD_APP_NAME = "app_name";
    /**
     * The stored key mixes both styles in one string, with a capital B in "notificationBar", and
     * case counts in the match.
     */
    public static final String THREAD_IS_SHOW_NOTIFICATIONBAR = "is_show_notificationBar";
    public static final String THREAD_DESCRIPTION = "description";
    public static final String THREAD_FILE_COUNTER = "file_counter";
    public static final String THREAD_CURRENT_FILE = "current_file";
    /**
     * THREAD_TASK_TYPE is "tasktype" with no separator, while THREAD_TYPE is "type". They are two
     * distinct keys, and one can't stand in for the other.
     */
    public static final String THREAD_TASK_TYPE = "tasktype";
    /**
     * Its string, "last_modify_date", is the same as CACHE_LAST_MODIFY_DATE. The two are separate
     * declarations, so changing one leaves the other as it is.
     */
    public static final String THREAD_LAST_MODIFY_DATE = "last_modify_date";

    /**
     * Integer top of the progress scale. A fraction such as 0.37 becomes 37 when multiplied by it,
     * and the result stays between 0 and 100 only while the fraction stays between 0 and 1.
     */
    public static final int MAX_VALUE_FOR_PROGRESS = 100;
    public static final int UPDATE_GAP = 1000;

    /**
     * Status codes run 0 to 7 with no gaps and no repeats, so each value names exactly one state,
     * and a new state needs a value outside 0 to 7 to stay distinct. The pause code is spelled
     * STATUS_PUASE and must be referenced by that name.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_CANCEL = 2;
    public static final int STATUS_PUASE = 3;
    public static final int STATUS_RESUME = 4;
    public static final int STATUS_STOP = 5;
    public static final int STATUS_ERROR = 6;
    /**
     * At 7, STATUS_ADD_TASK is the highest code. It shares one int space with the states above, so
     * any switch over status values sees it alongside them.
     */
    public static final int STATUS_ADD_TASK = 7;

    /**
     * Holds 100, the same number as MAX_VALUE_FOR_PROGRESS, but it is a separate constant, so
     * changing one leaves the other unchanged.
     */
    public static final int MAX_TRY_COUNTER = 100;
    /**
     * CACHE_INDEX is declared apart from the other CACHE_ column strings, yet it is the eighth
     * entry of mCols_Cache, at INDEX_CACHE_INDEX = 7. Renaming or moving it must keep that place
     * in the array.
     */
    public static final String CACHE_INDEX = "_index";

    /**
     * Storage type codes. TYPE_DEFAULT is -1 and the providers take 2 through 9, so 0 and 1 belong
     * to no type here. Any range check for a known provider, 2 to 9, holds only while new types
     * are added above 9.
     */
    public static final int TYPE_DEFAULT = -1;
    /**
     * 0x2 through 0x9 are plain 2 to 9. The hex form does not make them bit flags: they overlap
     * when combined, since 0x2 | 0x4 = 0x6, which is TYPE_HOMECLOUD_STORAGE.
     */
    public static final int TYPE_GOOGLE_DRIVE_STORAGE = 0x2;
    public static final int TYPE_DROPBOX_STORAGE = 0x3;
    public static final int TYPE_SKYDRIVE_STORAGE = 0x4;
    public static final int TYPE_ASUSWEBSTORAGE_STORAGE = 0x5;
    public static final int TYPE_HOMECLOUD_STORAGE = 0x6;
    public static final int TYPE_BAIDUPCS_STORAGE = 0x7;
    public static final int TYPE_AUCLOUD_STORAGE = 0x8;
    public static final int TYPE_YANDEX_STORAGE = 0x9;

    /**
     * Notification ids run 1050 to 1057 in the same order as the type codes 2 to 9, so each id
     * equals its type plus 1048. For example, TYPE_DROPBOX_STORAGE is 3 and
     * NOTIFICATION_DROPBOX_STORAGE is 3 + 1048 = 1051. A new type would need 1058 to keep that
     * offset.
     */
    public static final int NOTIFICATION_GOOGLE_DRIVE_STORAGE = 1050;
    public static final int NOTIFICATION_DROPBOX_STORAGE = 1051;
    public static final int NOTIFICATION_SKYDRIVE_STORAGE = 1052;
    public static final int NOTIFICATION_ASUSWEBSTORAGE_STORAGE = 1053;
    public static final int NOTIFICATION_HOMECLOUD_STORAGE = 1054;
    public static final int NOTIFICATION_BAIDUPCS_STORAGE = 1055;
    public static final int NOTIFICATION_AUCLOUD_STORAGE = 1056;
    public static final int NOTIFICATION_YANDEX_STORAGE = 1057;
    /**
     * Name of the cache table. It is separate from the per-provider task tables below, and its
     * columns are the CACHE_ strings that follow, listed in mCols_Cache.
     */
    public static final String CACHE_TABLE = "download_and_upload_cache_table";

    /**
     * For each CACHE_ constant, the string rather than the Java name is the column name that gets
     * matched. So CACHE_COPY_SUCCESS addresses a column called "success", and CACHE_FILE_MD5 one
     * called "file_md5".
     */
    public static final String CACHE_ID = "_id";
    public static final String CACHE_URL_SRC = "url_src";
    public static final String CACHE_FILE_PATH = "file_path";
    public static final String CACHE_FILE_SIZE = "file_size";
    public static final String CACHE_REQUEST_COUNTER = "request_counter";
    public static final String CACHE_LAST_MODIFY_DATE = "last_modify_date";
    public static final String CACHE_STORAGE_TYPE = "storage_type";
    public static final String CACHE_COPY_SUCCESS = "success";
    public static final String CACHE_FILE_NAME = "file_name";
    public static final String CACHE_DEST_PATH = "dest_path";
    public static final String CACHE_FILE_MD5 = "file_md5";

    /**
     * Column order for the cache table, twelve names. The INDEX_ and IDNEX_ constants below are
     * positions in this array: mCols_Cache[INDEX_CACHE_FILE_NAME] is mCols_Cache[9], "file_name".
     * Inserting a name anywhere but the end shifts every later position, and the int constants
     * would no longer agree.
     */
    public static final String[] mCols_Cache = { CACHE_ID, CACHE_URL_SRC, CACHE_FILE_PATH, CACHE_FILE_SIZE,
            CACHE_REQUEST_COUNTER, CACHE_LAST_MODIFY_DATE, CACHE_STORAGE_TYPE, CACHE_INDEX, CACHE_COPY_SUCCESS,
            CACHE_FILE_NAME, CACHE_DEST_PATH, CACHE_FILE_MD5 };

    /**
     * Three positions here use the IDNEX_ prefix (ID, URL_SRC, REQUEST_COUNTER) and the rest use
     * INDEX_, so a search for INDEX_CACHE_ alone finds nine of the twelve. Together the values 0
     * to 11 cover every array slot exactly once.
     */
    public static final int IDNEX_CACHE_ID = 0;
    public static final int IDNEX_CACHE_URL_SRC = 1;
    public static final int INDEX_CACHE_FILE_PATH = 2;
    public static final int INDEX_CACHE_FILE_SIZE = 3;
    public static final int IDNEX_CACHE_REQUEST_COUNTER = 4;
    public static final int INDEX_CACHE_LAST_MODIFY_DATE = 5;
    public static final int INDEX_CACHE_STORAGE_TYPE = 6;
    public static final int INDEX_CACHE_INDEX = 7;
    public static final int INDEX_CACHE_COPY_SUCCESS = 8;
    public static final int INDEX_CACHE_FILE_NAME = 9;
    public static final int INDEX_CACHE_DEST_PATH = 10;
    /**
     * The MD5 position is named INDEX_CACHE_CACHE_FILE_MD5, with CACHE doubled. Its value, 11, is
     * the last slot of the twelve-entry array.
     */
    public static final int INDEX_CACHE_CACHE_FILE_MD5 = 11;

    // google drive
    public static final String GOOGLEDRIVE_TABLE = "googledrive_resume_table";
    /**
     * Every table in this class names its first column "_id", and many other strings repeat across
     * providers ("task_state", "file_size"). A column string alone therefore does not say which
     * table it belongs to; the table name does.
     */
    public static final String GOOGLEDRIVE_ID = "_id";
    public static final String GOOGLEDRIVE_TASK_ID = "task_id";
    /**
     * SKYDIRVE_TASK_UUID is declared among the Google Drive names, but it is used by
     * COLS_SKYDIRVE_TASK at position INDEX_SKYDIRVE_TASK_UUID = 1 and has no place in
     * COLS_GOOGLEDRIVE.
     */
    public static final String SKYDIRVE_TASK_UUID = "task_uuid";
    public static final String GOOGLEDRIVE_TASK_STATE = "task_state";
    public static final String GOOGLEDRIVE_TASK_TYPE = "task_type";
    public static final String GOOGLEDRIVE_DIRECTORY = "directory";
    /**
     * The column string is "file_scr_path", spelled the same way in the Dropbox, Yandex, Aucloud
     * and Baidu task tables. Skydrive, Asuswebstorage and Homecloud use "task_file_scr_path". Code
     * must use the constant or that exact spelling.
     */
    public static final String GOOGLEDRIVE_FILE_SRC_PATH = "file_scr_path";
    public static final String GOOGLEDRIVE_FILE_TMP_PATH = "file_tmp_path";
    public static final String GOOGLEDRIVE_FILE_PARENT_PATH = "file_parent_path";
    public static final String GOOGLEDRIVE_FILE_DST_PATH = "file_dst_path";
    public static final String GOOGLEDRIVE_FILE_SIZE = "file_size";
    public static final String GOOGLEDRIVE_FILE_NAME = "file_name";
    public static final String GOOGLEDRIVE_FILE_ID = "file_id";
    public static final String GOOGLEDRIVE_TASK_GROUP_UUID = "task_group_uuid";
    public static final String GOOGLEDRIVE_TASK_MSG_ID = "task_msg_id";
    public static final String GOOGLEDRIVE_TASK_PROGRESS = "task_progress";
    /**
     * The GROUP_ names from here down to the account name belong to the task-group table. They
     * appear only in COLS_GOOGLEDRIVE_TASK_GROUP, not in COLS_GOOGLEDRIVE, even though they are
     * declared inside the task block.
     */
    public static final String GOOGLEDRIVE_GROUP_UUID = "group_uuid";
    public static final String GOOGLEDRIVE_GROUP_TOKEN = "group_token";
    public static final String GOOGLEDRIVE_GROUP_FILE_SIZE = "group_file_size";
    public static final String GOOGLEDRIVE_GROUP_APP_NAME = "group_app_name";
    public static final String GOOGLEDRIVE_GROUP_APP_TYPE = "group_app_type";
    public static final String GOOGLEDRIVE_GROUP_ACCOUNT_NAME = "group_account_name";
    /**
     * Although it is declared after the group names, the upload URL string is the last entry of
     * COLS_GOOGLEDRIVE, at position 15.
     */
    public static final String GOOGLEDRIVE_TASK_UPLOAD_URL = "task_upload_url";

    /**
     * Positions 0 to 15 in COLS_GOOGLEDRIVE, one per entry and in the array's exact order. For
     * example, INDEX_GOOGLEDRIVE_FILE_NAME = 10 selects "file_name".
     */
    public static final int INDEX_GOOGLEDRIVE_ID = 0;
    public static final int INDEX_GOOGLEDRIVE_TASK_ID = 1;
    public static final int INDEX_GOOGLEDRIVE_TASK_STATE = 2;
    public static final int INDEX_GOOGLEDRIVE_TASK_TYPE = 3;
    public static final int INDEX_GOOGLEDRIVE_DIRECTORY = 4;
    public static final int INDEX_GOOGLEDRIVE_FILE_SRC_PATH = 5;
    public static final int INDEX_GOOGLEDRIVE_FILE_TMP_PATH = 6;
    public static final int INDEX_GOOGLEDRIVE_FILE_PARENT_PATH = 7;
    public static final int INDEX_GOOGLEDRIVE_FILE_DST_PATH = 8;
    public static final int INDEX_GOOGLEDRIVE_FILE_SIZE = 9;
    public static final int INDEX_GOOGLEDRIVE_FILE_NAME = 10;
    public static final int INDEX_GOOGLEDRIVE_FILE_ID = 11;
    public static final int INDEX_GOOGLEDRIVE_TASK_GROUP_UUID = 12;
    public static final int INDEX_GOOGLEDRIVE_TASK_MSG_ID = 13;
    public static final int INDEX_GOOGLEDRIVE_TASK_PROGRESS = 14;
    public static final int INDEX_GOOGLEDRIVE_TASK_UPLOAD_URL = 15;

    /**
     * Sixteen task columns. COLS_BAIDUPCS starts with the same sixteen strings in the same order
     * and adds "file_md5". COLS_DROPBOX matches for the first fifteen and then differs.
     */
    public static final String[] COLS_GOOGLEDRIVE = { GOOGLEDRIVE_ID, GOOGLEDRIVE_TASK_ID, GOOGLEDRIVE_TASK_STATE,
            GOOGLEDRIVE_TASK_TYPE, GOOGLEDRIVE_DIRECTORY, GOOGLEDRIVE_FILE_SRC_PATH, GOOGLEDRIVE_FILE_TMP_PATH,
            GOOGLEDRIVE_FILE_PARENT_PATH, GOOGLEDRIVE_FILE_DST_PATH, GOOGLEDRIVE_FILE_SIZE, GOOGLEDRIVE_FILE_NAME,
            GOOGLEDRIVE_FILE_ID, GOOGLEDRIVE_TASK_GROUP_UUID, GOOGLEDRIVE_TASK_MSG_ID, GOOGLEDRIVE_TASK_PROGRESS,
            GOOGLEDRIVE_TASK_UPLOAD_URL };

    /**
     * GOOGLEDRIVE_GROUP_ID is declared here with the group table name, while the other six group
     * strings come from the task block above.
     */
    public static final String GOOGLEDRIVE_TASK_GROUP_TABLE = "google_task_group_table";
    public static final String GOOGLEDRIVE_GROUP_ID = "_id";

    /**
     * Positions 0 to 6 in COLS_GOOGLEDRIVE_TASK_GROUP. Every provider's group array here holds the
     * same seven strings in the same order, so each provider's INDEX_..._GROUP_ set carries these
     * same seven numbers.
     */
    public static final int INDEX_GOOGLEDRIVE_GROUP_ID = 0;
    public static final int INDEX_GOOGLEDRIVE_GROUP_UUID = 1;
    public static final int INDEX_GOOGLEDRIVE_GROUP_TOKEN = 2;
    public static final int INDEX_GOOGLEDRIVE_GROUP_FILE_SIZE = 3;
    public static final int INDEX_GOOGLEDRIVE_GROUP_APP_NAME = 4;
    public static final int INDEX_GOOGLEDRIVE_GROUP_APP_TYPE = 5;
    public static final int INDEX_GOOGLEDRIVE_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_GOOGLEDRIVE_TASK_GROUP = { GOOGLEDRIVE_GROUP_ID, GOOGLEDRIVE_GROUP_UUID,
            GOOGLEDRIVE_GROUP_TOKEN, GOOGLEDRIVE_GROUP_FILE_SIZE, GOOGLEDRIVE_GROUP_APP_NAME,
            GOOGLEDRIVE_GROUP_APP_TYPE, GOOGLEDRIVE_GROUP_ACCOUNT_NAME };

    // dropbox
    public static final String DROPBOX_TABLE = "dropbox_resume_table";
    /**
     * The Dropbox task columns match the Google Drive strings up to "task_progress". After that
     * they add "task_uploadid" and "task_offset" instead of an upload URL.
     */
    public static final String DROPBOX_ID = "_id";
    public static final String DROPBOX_TASK_ID = "task_id";
    public static final String DROPBOX_TASK_STATE = "task_state";
    public static final String DROPBOX_TASK_TYPE = "task_type";
    public static final String DROPBOX_DIRECTORY = "directory";
    public static final String DROPBOX_FILE_SRC_PATH = "file_scr_path";
    public static final String DROPBOX_FILE_TMP_PATH = "file_tmp_path";
    public static final String DROPBOX_FILE_PARENT_PATH = "file_parent_path";
    public static final String DROPBOX_FILE_DST_PATH = "file_dst_path";
    public static final String DROPBOX_FILE_SIZE = "file_size";
    public static final String DROPBOX_FILE_NAME = "file_name";
    public static final String DROPBOX_FILE_ID = "file_id";
    public static final String DROPBOX_TASK_GROUP_UUID = "task_group_uuid";
    public static final String DROPBOX_TASK_MSG_ID = "task_msg_id";
    public static final String DROPBOX_TASK_PROGRESS = "task_progress";
    /**
     * The offset string is declared before the upload id, but COLS_DROPBOX lists the upload id
     * first. Array order decides the positions, which is why INDEX_DROPBOX_TASK_UPLOAD_ID is 15
     * and INDEX_DROPBOX_TASK_OFFSET is 16.
     */
    public static final String DROPBOX_TASK_OFFSET = "task_offset";
    public static final String DROPBOX_TASK_UPLOADID = "task_uploadid";

    public static final int INDEX_DROPBOX_ID = 0;
    public static final int INDEX_DROPBOX_TASK_ID = 1;
    public static final int INDEX_DROPBOX_TASK_STATE = 2;
    public static final int INDEX_DROPBOX_TASK_TYPE = 3;
    public static final int INDEX_DROPBOX_DIRECTORY = 4;
    public static final int INDEX_DROPBOX_FILE_SRC_PATH = 5;
    public static final int INDEX_DROPBOX_FILE_TMP_PATH = 6;
    public static final int INDEX_DROPBOX_FILE_PARENT_PATH = 7;
    public static final int INDEX_DROPBOX_FILE_DST_PATH = 8;
    public static final int INDEX_DROPBOX_FILE_SIZE = 9;
    public static final int INDEX_DROPBOX_FILE_NAME = 10;
    public static final int INDEX_DROPBOX_FILE_ID = 11;
    public static final int INDEX_DROPBOX_TASK_GROUP_UUID = 12;
    public static final int INDEX_DROPBOX_TASK_MSG_ID = 13;
    public static final int INDEX_DROPBOX_TASK_PROGRESS = 14;
    /**
     * The position constant is spelled TASK_UPLOAD_ID with an underscore, while the string
     * constant is DROPBOX_TASK_UPLOADID and its value is "task_uploadid".
     */
    public static final int INDEX_DROPBOX_TASK_UPLOAD_ID = 15;
    public static final int INDEX_DROPBOX_TASK_OFFSET = 16;

    /**
     * Seventeen names, positions 0 to 16. A row read with INDEX_DROPBOX_TASK_OFFSET must come from
     * this exact array, because a different array order would put another column in slot 16.
     */
    public static final String[] COLS_DROPBOX = { DROPBOX_ID, DROPBOX_TASK_ID, DROPBOX_TASK_STATE, DROPBOX_TASK_TYPE,
            DROPBOX_DIRECTORY, DROPBOX_FILE_SRC_PATH, DROPBOX_FILE_TMP_PATH, DROPBOX_FILE_PARENT_PATH,
            DROPBOX_FILE_DST_PATH, DROPBOX_FILE_SIZE, DROPBOX_FILE_NAME, DROPBOX_FILE_ID, DROPBOX_TASK_GROUP_UUID,
            DROPBOX_TASK_MSG_ID, DROPBOX_TASK_PROGRESS, DROPBOX_TASK_UPLOADID, DROPBOX_TASK_OFFSET };

    /**
     * Unlike Google Drive, Dropbox declares all seven group strings in a block of their own. Their
     * values are the same as every other group table's.
     */
    public static final String DROPBOX_TASK_GROUP_TABLE = "dropbox_task_group_table";
    public static final String DROPBOX_GROUP_ID = "_id";
    public static final String DROPBOX_GROUP_UUID = "group_uuid";
    public static final String DROPBOX_GROUP_TOKEN = "group_token";
    public static final String DROPBOX_GROUP_FILE_SIZE = "group_file_size";
    public static final String DROPBOX_GROUP_APP_NAME = "group_app_name";
    public static final String DROPBOX_GROUP_APP_TYPE = "group_app_type";
    public static final String DROPBOX_GROUP_ACCOUNT_NAME = "group_account_name";

    public static final int INDEX_DROPBOX_GROUP_ID = 0;
    public static final int INDEX_DROPBOX_GROUP_UUID = 1;
    public static final int INDEX_DROPBOX_GROUP_TOKEN = 2;
    public static final int INDEX_DROPBOX_GROUP_FILE_SIZE = 3;
    public static final int INDEX_DROPBOX_GROUP_APP_NAME = 4;
    public static final int INDEX_DROPBOX_GROUP_APP_TYPE = 5;
    public static final int INDEX_DROPBOX_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_DROPBOX_TASK_GROUP = { DROPBOX_GROUP_ID, DROPBOX_GROUP_UUID,
            DROPBOX_GROUP_TOKEN, DROPBOX_GROUP_FILE_SIZE, DROPBOX_GROUP_APP_NAME, DROPBOX_GROUP_APP_TYPE,
            DROPBOX_GROUP_ACCOUNT_NAME };

    // skydrive
    public static final String SKYDIRVE_TASK_TABLE = "skydrive_task_table";
    /**
     * Skydrive's column strings carry a "task_" prefix, as in "task_directory" where Google Drive
     * has "directory". Asuswebstorage and Homecloud follow the same prefixed style.
     */
    public static final String SKYDIRVE_TASK_GROUP_TABLE = "skydrive_task_group_table";

    /**
     * Here SKYDIRVE_TASK_ID is "_id" at position 0, whereas other providers use TASK_ID for
     * "task_id" at position 1. In the Skydrive array, position 1 is held by "task_uuid".
     */
    public static final String SKYDIRVE_TASK_ID = "_id";
    public static final String SKYDIRVE_TASK_STATE = "task_state";
    public static final String SKYDIRVE_TASK_TYPE = "task_type";
    public static final String SKYDIRVE_TASK_DIRECTORY = "task_directory";
    public static final String SKYDIRVE_TASK_FILE_SRC_PATH = "task_file_scr_path";
    public static final String SKYDIRVE_TASK_FILE_TMP_PATH = "task_file_tmp_path";
    public static final String SKYDIRVE_TASK_FILE_PARENT_PATH = "task_file_parent_path";
    public static final String SKYDIRVE_TASK_FILE_DST_PATH = "task_file_dst_path";
    public static final String SKYDIRVE_TASK_FILE_SIZE = "task_file_size";
    public static final String SKYDIRVE_TASK_FILE_NAME = "task_file_name";
    public static final String SKYDIRVE_TASK_FILE_ID = "task_file_id";
    /**
     * These three strings, "task_group_uuid", "task_msg_id" and "task_progress", are the same as
     * in the unprefixed tables because they already begin with "task_".
     */
    public static final String SKYDIRVE_TASK_GROUP_UUID = "task_group_uuid";
    public static final String SKYDIRVE_TASK_MSG_ID = "task_msg_id";
    public static final String SKYDIRVE_TASK_PROGRESS = "task_progress";

    /**
     * Positions 0 to 14 follow COLS_SKYDIRVE_TASK exactly. This table has fifteen columns and no
     * upload URL, offset or checksum.
     */
    public static final int INDEX_SKYDIRVE_TASK_ID = 0;
    public static final int INDEX_SKYDIRVE_TASK_UUID = 1;
    public static final int INDEX_SKYDIRVE_TASK_STATE = 2;
    public static final int INDEX_SKYDIRVE_TASK_TYPE = 3;
    public static final int INDEX_SKYDIRVE_TASK_DIRECTORY = 4;
    public static final int INDEX_SKYDIRVE_TASK_FILE_SRC_PATH = 5;
    public static final int INDEX_SKYDIRVE_TASK_FILE_TMP_PATH = 6;
    public static final int INDEX_SKYDIRVE_TASK_FILE_PARENT_PATH = 7;
    public static final int INDEX_SKYDIRVE_TASK_FILE_DST_PATH = 8;
    public static final int INDEX_SKYDIRVE_TASK_FILE_SIZE = 9;
    public static final int INDEX_SKYDIRVE_TASK_FILE_NAME = 10;
    public static final int INDEX_SKYDIRVE_TASK_FILE_ID = 11;
    public static final int INDEX_SKYDIRVE_TASK_GROUP_UUID = 12;
    public static final int INDEX_SKYDIRVE_TASK_MSG_ID = 13;
    public static final int INDEX_SKYDIRVE_TASK_PROGRESS = 14;

    public static final String[] COLS_SKYDIRVE_TASK = { SKYDIRVE_TASK_ID, SKYDIRVE_TASK_UUID, SKYDIRVE_TASK_STATE,
            SKYDIRVE_TASK_TYPE, SKYDIRVE_TASK_DIRECTORY, SKYDIRVE_TASK_FILE_SRC_PATH, SKYDIRVE_TASK_FILE_TMP_PATH,
            SKYDIRVE_TASK_FILE_PARENT_PATH, SKYDIRVE_TASK_FILE_DST_PATH, SKYDIRVE_TASK_FILE_SIZE,
            SKYDIRVE_TASK_FILE_NAME, SKYDIRVE_TASK_FILE_ID, SKYDIRVE_TASK_GROUP_UUID, SKYDIRVE_TASK_MSG_ID,
            SKYDIRVE_TASK_PROGRESS };

    public static final String SKYDIRVE_GROUP_ID = "_id";
    public static final String SKYDIRVE_GROUP_UUID = "group_uuid";
    public static final String SKYDIRVE_GROUP_TOKEN = "group_token";
    public static final String SKYDIRVE_GROUP_FILE_SIZE = "group_file_size";
    public static final String SKYDIRVE_GROUP_APP_NAME = "group_app_name";
    public static final String SKYDIRVE_GROUP_APP_TYPE = "group_app_type";
    public static final String SKYDIRVE_GROUP_ACCOUNT_NAME = "group_account_name";

    public static final int INDEX_SKYDIRVE_GROUP_ID = 0;
    public static final int INDEX_SKYDIRVE_GROUP_UUID = 1;
    public static final int INDEX_SKYDIRVE_GROUP_TOKEN = 2;
    public static final int INDEX_SKYDIRVE_GROUP_FILE_SIZE = 3;
    public static final int INDEX_SKYDIRVE_GROUP_APP_NAME = 4;
    public static final int INDEX_SKYDIRVE_GROUP_APP_TYPE = 5;
    public static final int INDEX_SKYDIRVE_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_SKYDIRVE_TASK_GROUP = { SKYDIRVE_GROUP_ID, SKYDIRVE_GROUP_UUID,
            SKYDIRVE_GROUP_TOKEN, SKYDIRVE_GROUP_FILE_SIZE, SKYDIRVE_GROUP_APP_NAME, SKYDIRVE_GROUP_APP_TYPE,
            SKYDIRVE_GROUP_ACCOUNT_NAME };

    /**
     * Each of these two values is its own constant name in lower case. Like the other keys, they
     * match only on the exact string.
     */
    public static final String COMMAND_REMOVE_LOGIN_ACCOUNT = "command_remove_login_account";
    public static final String DATA_KEY_COMMAND = "data_key_command";

    // account types
    public static final String ASUS_SERVICE_ACCOUNT_TYPE = "com.teltario.account.asusservice";
    /**
     * Account types are compared as whole strings. The Skydrive one ends in "skydriver" and the
     * Yandex one in "ydcloud", so the suffixes do not follow the constant names and must be copied
     * exactly. No Homecloud account type is declared.
     */
    public static final String ASUS_SKYDRIVE_ACCOUNT_TYPE = "com.teltario.account.skydriver";
    /**
     * "com.google" is the Android account type for Google accounts. It lies outside the
     * "com.teltario.account" namespace that most of the other account types use.
     */
    public static final String ASUS_GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * The Dropbox account type also lies outside the "com.teltario.account" namespace, so five of
     * these seven strings share that prefix.
     */
    public static final String ASUS_DROPBOX_ACCOUNT_TYPE = "com.dropbox.android.account";
    public static final String ASUS_BAIDU_ACCOUNT_TYPE = "com.teltario.account.baidupcs";
    public static final String ASUS_AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";
    public static final String ASUS_YANDEX_ACCOUNT_TYPE = "com.teltario.account.ydcloud";

    // asuswebstorage
    public static final String ASUSWEBSTORAGE_TASK_TABLE = "asuswebstorage_task_table";
    /**
     * Asuswebstorage follows the prefixed style of Skydrive, but its TASK_ID is "task_id" at
     * position 1, as in the unprefixed tables. It adds attribute, checksum and translation-id
     * columns at positions 15 to 17.
     */
    public static final String ASUSWEBSTORAGE_TASK_GROUP_TABLE = "asuswebstorage_task_group_table";

    public static final String ASUSWEBSTORAGE_ID = "_id";
    public static final String ASUSWEBSTORAGE_TASK_ID = "task_id";
    public static final String ASUSWEBSTORAGE_TASK_STATE = "task_state";
    public static final String ASUSWEBSTORAGE_TASK_TYPE = "task_type";
    public static final String ASUSWEBSTORAGE_TASK_DIRECTORY = "task_directory";
    public static final String ASUSWEBSTORAGE_TASK_FILE_SRC_PATH = "task_file_scr_path";
    public static final String ASUSWEBSTORAGE_TASK_FILE_TMP_PATH = "task_file_tmp_path";
    public static final String ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH = "task_file_parent_path";
    public static final String ASUSWEBSTORAGE_TASK_FILE_DST_PATH = "task_file_dst_path";
    public static final String ASUSWEBSTORAGE_TASK_FILE_SIZE = "task_file_size";
    public static final String ASUSWEBSTORAGE_TASK_FILE_NAME = "task_file_name";
    public static final String ASUSWEBSTORAGE_TASK_FILE_ID = "task_file_id";
    public static final String ASUSWEBSTORAGE_TASK_GROUP_UUID = "task_group_uuid";
    public static final String ASUSWEBSTORAGE_TASK_MSG_ID = "task_msg_id";
    public static final String ASUSWEBSTORAGE_TASK_PROGRESS = "task_progress";
    public static final String ASUSWEBSTORAGE_TASK_ATTRIBUTE = "task_attribute";
    /**
     * The checksum and translation-id strings, "file_check_sum" and "translation_id", have no
     * "task_" prefix, unlike the columns before them. Homecloud uses the same two strings.
     */
    public static final String ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM = "file_check_sum";
    public static final String ASUSWEBSTORAGE_TASK_TRANSLATION_ID = "translation_id";

    /**
     * Positions 0 to 17 follow COLS_ASUSWEBSTORAGE_TASK exactly, eighteen columns in all.
     */
    public static final int INDEX_ASUSWEBSTORAGE_ID = 0;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_ID = 1;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_STATE = 2;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_TYPE = 3;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_DIRECTORY = 4;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_SRC_PATH = 5;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_TMP_PATH = 6;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH = 7;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_DST_PATH = 8;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_SIZE = 9;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_NAME = 10;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_ID = 11;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_GROUP_UUID = 12;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_MSG_ID = 13;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_PROGRESS = 14;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_ATTRIBUTE = 15;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM = 16;
    public static final int INDEX_ASUSWEBSTORAGE_TASK_TRANSLATION_ID = 17;

    public static final String[] COLS_ASUSWEBSTORAGE_TASK = { ASUSWEBSTORAGE_ID, ASUSWEBSTORAGE_TASK_ID,
            ASUSWEBSTORAGE_TASK_STATE, ASUSWEBSTORAGE_TASK_TYPE, ASUSWEBSTORAGE_TASK_DIRECTORY,
            ASUSWEBSTORAGE_TASK_FILE_SRC_PATH, ASUSWEBSTORAGE_TASK_FILE_TMP_PATH, ASUSWEBSTORAGE_TASK_FILE_PARENT_PATH,
            ASUSWEBSTORAGE_TASK_FILE_DST_PATH, ASUSWEBSTORAGE_TASK_FILE_SIZE, ASUSWEBSTORAGE_TASK_FILE_NAME,
            ASUSWEBSTORAGE_TASK_FILE_ID, ASUSWEBSTORAGE_TASK_GROUP_UUID, ASUSWEBSTORAGE_TASK_MSG_ID,
            ASUSWEBSTORAGE_TASK_PROGRESS, ASUSWEBSTORAGE_TASK_ATTRIBUTE, ASUSWEBSTORAGE_TASK_FILE_CHECK_SUM,
            ASUSWEBSTORAGE_TASK_TRANSLATION_ID };

    public static final String ASUSWEBSTORAGE_GROUP_ID = "_id";
    public static final String ASUSWEBSTORAGE_GROUP_UUID = "group_uuid";
    public static final String ASUSWEBSTORAGE_GROUP_TOKEN = "group_token";
    public static final String ASUSWEBSTORAGE_GROUP_FILE_SIZE = "group_file_size";
    public static final String ASUSWEBSTORAGE_GROUP_APP_NAME = "group_app_name";
    public static final String ASUSWEBSTORAGE_GROUP_APP_TYPE = "group_app_type";
    public static final String ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME = "group_account_name";

    public static final int INDEX_ASUSWEBSTORAGE_GROUP_ID = 0;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_UUID = 1;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_TOKEN = 2;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_FILE_SIZE = 3;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_APP_NAME = 4;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_APP_TYPE = 5;
    public static final int INDEX_ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_ASUSWEBSTORAGE_TASK_GROUP = { ASUSWEBSTORAGE_GROUP_ID, ASUSWEBSTORAGE_GROUP_UUID,
            ASUSWEBSTORAGE_GROUP_TOKEN, ASUSWEBSTORAGE_GROUP_FILE_SIZE, ASUSWEBSTORAGE_GROUP_APP_NAME,
            ASUSWEBSTORAGE_GROUP_APP_TYPE, ASUSWEBSTORAGE_GROUP_ACCOUNT_NAME };

    /**
     * Every action is the prefix "com.teltario.service.cloudstorage.dumgr.notificationactivity."
     * followed by a suffix. A sender and a receiver match only on the whole string, including
     * case, as in "getUnFinishTask".
     */
    public static final String BROADCAST_ACTION_COMPLETE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete";
    public static final String BROADCAST_ACTION_CANCEL = "com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel";
    public static final String BROADCAST_ACTION_PAUSE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.pause";
    public static final String BROADCAST_ACTION_RESUME = "com.teltario.service.cloudstorage.dumgr.notificationactivity.resume";
    public static final String BROADCAST_ACTION_UPDATE_PROGRESS = "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress";
    public static final String BROADCAST_ACTION_BEGIN = "com.teltario.service.cloudstorage.dumgr.notificationactivity.begin";
    public static final String BROADCAST_ACTION_STOP = "com.teltario.service.cloudstorage.dumgr.notificationactivity.stop";
    /**
     * The request action and the response action below share the suffix "UnFinishTask" and differ
     * only in the word before it, "get" or "response".
     */
    public static final String BROADCAST_ACTION_GET_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask";
    public static final String BROADCAST_ACTION_RESPONSE_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask";

    /**
     * Codes 0 and 1 here also belong to CREATE_NOTIFICATION and UPDATE_NOTIFICATION, and to
     * REMOVE_TASK and CONTINUE_TASK, so each number means something only within its own group.
     */
    public static final int HANDLER_UPDATE_PROGRESS = 0;
    public static final int HANDLER_RESPONSE_UNFINISH_TASK = 1;

    public static final int CREATE_NOTIFICATION = 0;
    public static final int UPDATE_NOTIFICATION = 1;
    public static final int CANCEL_NOTIFICATION = 2;
    public static final int ERROR_NOTIFICATION = 3;

    /**
     * CONTINUE_TASK is 1 and REFRESH_TOKEN is 2, while REMOVE_TASK takes 0 and is declared last.
     * An int field that is never assigned holds 0, which equals REMOVE_TASK here and STATUS_NONE
     * above.
     */
    public static final int CONTINUE_TASK = 1;
    public static final int REFRESH_TOKEN = 2;
    public static final int REMOVE_TASK = 0;

    // yandex
    public static final String YANDEX_TABLE = "yandex_resume_table";
    /**
     * COLS_YANDEX holds the same sixteen strings in the same order as COLS_GOOGLEDRIVE, but each
     * array initializer creates its own array. A change to one layout is not seen in the other.
     */
    public static final String YANDEX_ID = "_id";
    public static final String YANDEX_TASK_ID = "task_id";
    public static final String YANDEX_TASK_STATE = "task_state";
    public static final String YANDEX_TASK_TYPE = "task_type";
    public static final String YANDEX_DIRECTORY = "directory";
    public static final String YANDEX_FILE_SRC_PATH = "file_scr_path";
    public static final String YANDEX_FILE_TMP_PATH = "file_tmp_path";
    public static final String YANDEX_FILE_PARENT_PATH = "file_parent_path";
    public static final String YANDEX_FILE_DST_PATH = "file_dst_path";
    public static final String YANDEX_FILE_SIZE = "file_size";
    public static final String YANDEX_FILE_NAME = "file_name";
    public static final String YANDEX_FILE_ID = "file_id";
    public static final String YANDEX_TASK_GROUP_UUID = "task_group_uuid";
    public static final String YANDEX_TASK_MSG_ID = "task_msg_id";
    public static final String YANDEX_TASK_PROGRESS = "task_progress";
    /**
     * As with Google Drive, the GROUP_ strings declared in this task block appear only in
     * COLS_YANDEX_TASK_GROUP, not in COLS_YANDEX.
     */
    public static final String YANDEX_GROUP_UUID = "group_uuid";
    public static final String YANDEX_GROUP_TOKEN = "group_token";
    public static final String YANDEX_GROUP_FILE_SIZE = "group_file_size";
    public static final String YANDEX_GROUP_APP_NAME = "group_app_name";
    public static final String YANDEX_GROUP_APP_TYPE = "group_app_type";
    public static final String YANDEX_GROUP_ACCOUNT_NAME = "group_account_name";
    public static final String YANDEX_TASK_UPLOAD_URL = "task_upload_url";

    public static final int INDEX_YANDEX_ID = 0;
    public static final int INDEX_YANDEX_TASK_ID = 1;
    public static final int INDEX_YANDEX_TASK_STATE = 2;
    public static final int INDEX_YANDEX_TASK_TYPE = 3;
    public static final int INDEX_YANDEX_DIRECTORY = 4;
    public static final int INDEX_YANDEX_FILE_SRC_PATH = 5;
    public static final int INDEX_YANDEX_FILE_TMP_PATH = 6;
    public static final int INDEX_YANDEX_FILE_PARENT_PATH = 7;
    public static final int INDEX_YANDEX_FILE_DST_PATH = 8;
    public static final int INDEX_YANDEX_FILE_SIZE = 9;
    public static final int INDEX_YANDEX_FILE_NAME = 10;
    public static final int INDEX_YANDEX_FILE_ID = 11;
    public static final int INDEX_YANDEX_TASK_GROUP_UUID = 12;
    public static final int INDEX_YANDEX_TASK_MSG_ID = 13;
    public static final int INDEX_YANDEX_TASK_PROGRESS = 14;
    public static final int INDEX_YANDEX_TASK_UPLOAD_URL = 15;

    public static final String[] COLS_YANDEX = { YANDEX_ID, YANDEX_TASK_ID, YANDEX_TASK_STATE, YANDEX_TASK_TYPE,
            YANDEX_DIRECTORY, YANDEX_FILE_SRC_PATH, YANDEX_FILE_TMP_PATH, YANDEX_FILE_PARENT_PATH,
            YANDEX_FILE_DST_PATH, YANDEX_FILE_SIZE, YANDEX_FILE_NAME, YANDEX_FILE_ID, YANDEX_TASK_GROUP_UUID,
            YANDEX_TASK_MSG_ID, YANDEX_TASK_PROGRESS, YANDEX_TASK_UPLOAD_URL };

    public static final String YANDEX_TASK_GROUP_TABLE = "yandex_task_group_table";
    public static final String YANDEX_GROUP_ID = "_id";
    public static final int INDEX_YANDEX_GROUP_ID = 0;
    public static final int INDEX_YANDEX_GROUP_UUID = 1;
    public static final int INDEX_YANDEX_GROUP_TOKEN = 2;
    public static final int INDEX_YANDEX_GROUP_FILE_SIZE = 3;
    public static final int INDEX_YANDEX_GROUP_APP_NAME = 4;
    public static final int INDEX_YANDEX_GROUP_APP_TYPE = 5;
    public static final int INDEX_YANDEX_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_YANDEX_TASK_GROUP = { YANDEX_GROUP_ID, YANDEX_GROUP_UUID, YANDEX_GROUP_TOKEN,
            YANDEX_GROUP_FILE_SIZE, YANDEX_GROUP_APP_NAME, YANDEX_GROUP_APP_TYPE, YANDEX_GROUP_ACCOUNT_NAME };

    // aucloud
    public static final String AUCLOUD_TABLE = "aucloud_resume_table";
    /**
     * Aucloud's task table uses the same sixteen column strings, in the same order, as
     * COLS_GOOGLEDRIVE and COLS_YANDEX. Its INDEX_AUCLOUD_ positions therefore carry the same
     * numbers, for example INDEX_AUCLOUD_TASK_UPLOAD_URL = 15.
     */
    public static final String AUCLOUD_ID = "_id";
    public static final String AUCLOUD_TASK_ID = "task_id";
    public static final String AUCLOUD_TASK_STATE = "task_state";
    public static final String AUCLOUD_TASK_TYPE = "task_type";
    public static final String AUCLOUD_DIRECTORY = "directory";
    public static final String AUCLOUD_FILE_SRC_PATH = "file_scr_path";
    public static final String AUCLOUD_FILE_TMP_PATH = "file_tmp_path";
    public static final String AUCLOUD_FILE_PARENT_PATH = "file_parent_path";
    public static final String AUCLOUD_FILE_DST_PATH = "file_dst_path";
    public static final String AUCLOUD_FILE_SIZE = "file_size";
    public static final String AUCLOUD_FILE_NAME = "file_name";
    public static final String AUCLOUD_FILE_ID = "file_id";
    public static final String AUCLOUD_TASK_GROUP_UUID = "task_group_uuid";
    public static final String AUCLOUD_TASK_MSG_ID = "task_msg_id";
    public static final String AUCLOUD_TASK_PROGRESS = "task_progress";
    public static final String AUCLOUD_GROUP_UUID = "group_uuid";
    public static final String AUCLOUD_GROUP_TOKEN = "group_token";
    public static final String AUCLOUD_GROUP_FILE_SIZE = "group_file_size";
    public static final String AUCLOUD_GROUP_APP_NAME = "group_app_name";
    public static final String AUCLOUD_GROUP_APP_TYPE = "group_app_type";
    public static final String AUCLOUD_GROUP_ACCOUNT_NAME = "group_account_name";
    public static final String AUCLOUD_TASK_UPLOAD_URL = "task_upload_url";

    public static final int INDEX_AUCLOUD_ID = 0;
    public static final int INDEX_AUCLOUD_TASK_ID = 1;
    public static final int INDEX_AUCLOUD_TASK_STATE = 2;
    public static final int INDEX_AUCLOUD_TASK_TYPE = 3;
    public static final int INDEX_AUCLOUD_DIRECTORY = 4;
    public static final int INDEX_AUCLOUD_FILE_SRC_PATH = 5;
    public static final int INDEX_AUCLOUD_FILE_TMP_PATH = 6;
    public static final int INDEX_AUCLOUD_FILE_PARENT_PATH = 7;
    public static final int INDEX_AUCLOUD_FILE_DST_PATH = 8;
    public static final int INDEX_AUCLOUD_FILE_SIZE = 9;
    public static final int INDEX_AUCLOUD_FILE_NAME = 10;
    public static final int INDEX_AUCLOUD_FILE_ID = 11;
    public static final int INDEX_AUCLOUD_TASK_GROUP_UUID = 12;
    public static final int INDEX_AUCLOUD_TASK_MSG_ID = 13;
    public static final int INDEX_AUCLOUD_TASK_PROGRESS = 14;
    public static final int INDEX_AUCLOUD_TASK_UPLOAD_URL = 15;

    public static final String[] COLS_AUCLOUD = { AUCLOUD_ID, AUCLOUD_TASK_ID, AUCLOUD_TASK_STATE, AUCLOUD_TASK_TYPE,
            AUCLOUD_DIRECTORY, AUCLOUD_FILE_SRC_PATH, AUCLOUD_FILE_TMP_PATH, AUCLOUD_FILE_PARENT_PATH,
            AUCLOUD_FILE_DST_PATH, AUCLOUD_FILE_SIZE, AUCLOUD_FILE_NAME, AUCLOUD_FILE_ID, AUCLOUD_TASK_GROUP_UUID,
            AUCLOUD_TASK_MSG_ID, AUCLOUD_TASK_PROGRESS, AUCLOUD_TASK_UPLOAD_URL };

    public static final String AUCLOUD_TASK_GROUP_TABLE = "aucloud_task_group_table";
    public static final String AUCLOUD_GROUP_ID = "_id";
    public static final int INDEX_AUCLOUD_GROUP_ID = 0;
    public static final int INDEX_AUCLOUD_GROUP_UUID = 1;
    public static final int INDEX_AUCLOUD_GROUP_TOKEN = 2;
    public static final int INDEX_AUCLOUD_GROUP_FILE_SIZE = 3;
    public static final int INDEX_AUCLOUD_GROUP_APP_NAME = 4;
    public static final int INDEX_AUCLOUD_GROUP_APP_TYPE = 5;
    public static final int INDEX_AUCLOUD_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_AUCLOUD_TASK_GROUP = { AUCLOUD_GROUP_ID, AUCLOUD_GROUP_UUID,
            AUCLOUD_GROUP_TOKEN, AUCLOUD_GROUP_FILE_SIZE, AUCLOUD_GROUP_APP_NAME, AUCLOUD_GROUP_APP_TYPE,
            AUCLOUD_GROUP_ACCOUNT_NAME };

    // baidu pcs
    public static final String BAIDUPCS_TABLE = "baidupcs_resume_table";

    /**
     * Baidu's task columns are the Google Drive set plus "file_md5" at position 16.
     * BAIDUPCS_FILE_MD5 has the same string as CACHE_FILE_MD5, but the cache table keeps it at
     * position 11.
     */
    public static final String BAIDUPCS_ID = "_id";

    public static final String BAIDUPCS_TASK_ID = "task_id";
    public static final String BAIDUPCS_TASK_STATE = "task_state";
    public static final String BAIDUPCS_TASK_TYPE = "task_type";
    public static final String BAIDUPCS_DIRECTORY = "directory";
    public static final String BAIDUPCS_FILE_SRC_PATH = "file_scr_path";
    public static final String BAIDUPCS_FILE_TMP_PATH = "file_tmp_path";
    public static final String BAIDUPCS_FILE_PARENT_PATH = "file_parent_path";
    public static final String BAIDUPCS_FILE_DST_PATH = "file_dst_path";
    public static final String BAIDUPCS_FILE_SIZE = "file_size";
    public static final String BAIDUPCS_FILE_NAME = "file_name";
    public static final String BAIDUPCS_FILE_ID = "file_id";
    public static final String BAIDUPCS_TASK_GROUP_UUID = "task_group_uuid";
    public static final String BAIDUPCS_TASK_MSG_ID = "task_msg_id";
    public static final String BAIDUPCS_TASK_PROGRESS = "task_progress";
    public static final String BAIDUPCS_GROUP_UUID = "group_uuid";
    public static final String BAIDUPCS_GROUP_TOKEN = "group_token";
    public static final String BAIDUPCS_GROUP_FILE_SIZE = "group_file_size";
    public static final String BAIDUPCS_GROUP_APP_NAME = "group_app_name";
    public static final String BAIDUPCS_GROUP_APP_TYPE = "group_app_type";
    public static final String BAIDUPCS_GROUP_ACCOUNT_NAME = "group_account_name";
    public static final String BAIDUPCS_TASK_UPLOAD_URL = "task_upload_url";
    public static final String BAIDUPCS_FILE_MD5 = "file_md5";

    public static final int INDEX_BAIDUPCS_ID = 0;
    public static final int INDEX_BAIDUPCS_TASK_ID = 1;
    public static final int INDEX_BAIDUPCS_TASK_STATE = 2;
    public static final int INDEX_BAIDUPCS_TASK_TYPE = 3;
    public static final int INDEX_BAIDUPCS_DIRECTORY = 4;
    public static final int INDEX_BAIDUPCS_FILE_SRC_PATH = 5;
    public static final int INDEX_BAIDUPCS_FILE_TMP_PATH = 6;
    public static final int INDEX_BAIDUPCS_FILE_PARENT_PATH = 7;
    public static final int INDEX_BAIDUPCS_FILE_DST_PATH = 8;
    public static final int INDEX_BAIDUPCS_FILE_SIZE = 9;
    public static final int INDEX_BAIDUPCS_FILE_NAME = 10;
    public static final int INDEX_BAIDUPCS_FILE_ID = 11;
    public static final int INDEX_BAIDUPCS_TASK_GROUP_UUID = 12;
    public static final int INDEX_BAIDUPCS_TASK_MSG_ID = 13;
    public static final int INDEX_BAIDUPCS_TASK_PROGRESS = 14;
    public static final int INDEX_BAIDUPCS_TASK_UPLOAD_URL = 15;
    public static final int INDEX_BAIDUPCS_FILE_MD5 = 16;

    /**
     * Seventeen names. A row read with INDEX_BAIDUPCS_FILE_MD5 needs this array, because
     * COLS_GOOGLEDRIVE has only sixteen entries and index 16 lies past its end.
     */
    public static final String[] COLS_BAIDUPCS = { BAIDUPCS_ID, BAIDUPCS_TASK_ID, BAIDUPCS_TASK_STATE,
            BAIDUPCS_TASK_TYPE, BAIDUPCS_DIRECTORY, BAIDUPCS_FILE_SRC_PATH, BAIDUPCS_FILE_TMP_PATH,
            BAIDUPCS_FILE_PARENT_PATH, BAIDUPCS_FILE_DST_PATH, BAIDUPCS_FILE_SIZE, BAIDUPCS_FILE_NAME,
            BAIDUPCS_FILE_ID, BAIDUPCS_TASK_GROUP_UUID, BAIDUPCS_TASK_MSG_ID, BAIDUPCS_TASK_PROGRESS,
            BAIDUPCS_TASK_UPLOAD_URL, BAIDUPCS_FILE_MD5 };

    public static final String BAIDUPCS_TASK_GROUP_TABLE = "baidupcs_task_group_table";
    public static final String BAIDUPCS_GROUP_ID = "_id";
    public static final int INDEX_BAIDUPCS_GROUP_ID = 0;
    public static final int INDEX_BAIDUPCS_GROUP_UUID = 1;
    public static final int INDEX_BAIDUPCS_GROUP_TOKEN = 2;
    public static final int INDEX_BAIDUPCS_GROUP_FILE_SIZE = 3;
    public static final int INDEX_BAIDUPCS_GROUP_APP_NAME = 4;
    public static final int INDEX_BAIDUPCS_GROUP_APP_TYPE = 5;
    public static final int INDEX_BAIDUPCS_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_BAIDUPCS_TASK_GROUP = { BAIDUPCS_GROUP_ID, BAIDUPCS_GROUP_UUID,
            BAIDUPCS_GROUP_TOKEN, BAIDUPCS_GROUP_FILE_SIZE, BAIDUPCS_GROUP_APP_NAME, BAIDUPCS_GROUP_APP_TYPE,
            BAIDUPCS_GROUP_ACCOUNT_NAME };

    // common
    public static final String DATABASE_NAME = "download_db_9";
    /**
     * DATABASE_NAME carries the same 9 as DATABASE_VERSION, but they are separate literals.
     * Raising the version alone leaves the name "download_db_9".
     */
    public static final int DATABASE_VERSION = 9;

    /**
     * App type codes run from -1 to 2. APP_TYPE_NONE has the same value, -1, as TYPE_DEFAULT, and
     * APP_TYPE_AUTO_UPLOAD the same value, 2, as TYPE_GOOGLE_DRIVE_STORAGE, so the two families
     * can't be told apart by value alone.
     */
    public static final int APP_TYPE_NONE = -1;
    public static final int APP_TYPE_DEFAULT = 0;
    public static final int APP_TYPE_FILEMANAGER = 1;
    public static final int APP_TYPE_AUTO_UPLOAD = 2;

    /**
     * 20 × 1024 × 1024 = 20971520, which fits in an int. Comparing a long with it widens the int,
     * so that comparison does not overflow.
     */
    public static final int LARGE_FILE_SIZE = 20 * 1024 * 1024;

    // homecloud
    public static final String HOMECLOUD_TASK_TABLE = "homecloud_task_table";
    /**
     * Homecloud uses the prefixed style of Asuswebstorage plus one more column, "task_device_id",
     * at position 16. That moves the checksum to 17 and the translation id to 18.
     */
    public static final String HOMECLOUD_TASK_GROUP_TABLE = "homecloud_task_group_table";

    public static final String HOMECLOUD_ID = "_id";
    public static final String HOMECLOUD_TASK_ID = "task_id";
    public static final String HOMECLOUD_TASK_STATE = "task_state";
    public static final String HOMECLOUD_TASK_TYPE = "task_type";
    public static final String HOMECLOUD_TASK_DIRECTORY = "task_directory";
    public static final String HOMECLOUD_TASK_FILE_SRC_PATH = "task_file_scr_path";
    public static final String HOMECLOUD_TASK_FILE_TMP_PATH = "task_file_tmp_path";
    public static final String HOMECLOUD_TASK_FILE_PARENT_PATH = "task_file_parent_path";
    public static final String HOMECLOUD_TASK_FILE_DST_PATH = "task_file_dst_path";
    public static final String HOMECLOUD_TASK_FILE_SIZE = "task_file_size";
    public static final String HOMECLOUD_TASK_FILE_NAME = "task_file_name";
    public static final String HOMECLOUD_TASK_FILE_ID = "task_file_id";
    public static final String HOMECLOUD_TASK_GROUP_UUID = "task_group_uuid";
    public static final String HOMECLOUD_TASK_MSG_ID = "task_msg_id";
    public static final String HOMECLOUD_TASK_PROGRESS = "task_progress";
    public static final String HOMECLOUD_TASK_ATTRIBUTE = "task_attribute";
    public static final String HOMECLOUD_TASK_DEVICE_ID = "task_device_id";
    public static final String HOMECLOUD_TASK_FILE_CHECK_SUM = "file_check_sum";
    public static final String HOMECLOUD_TASK_TRANSLATION_ID = "translation_id";

    /**
     * Positions 0 to 18 follow COLS_HOMECLOUD_TASK exactly. The checksum and translation-id
     * columns share their strings with Asuswebstorage but sit one slot later here: 17 and 18
     * instead of 16 and 17.
     */
    public static final int INDEX_HOMECLOUD_ID = 0;
    public static final int INDEX_HOMECLOUD_TASK_ID = 1;
    public static final int INDEX_HOMECLOUD_TASK_STATE = 2;
    public static final int INDEX_HOMECLOUD_TASK_TYPE = 3;
    public static final int INDEX_HOMECLOUD_TASK_DIRECTORY = 4;
    public static final int INDEX_HOMECLOUD_TASK_FILE_SRC_PATH = 5;
    public static final int INDEX_HOMECLOUD_TASK_FILE_TMP_PATH = 6;
    public static final int INDEX_HOMECLOUD_TASK_FILE_PARENT_PATH = 7;
    public static final int INDEX_HOMECLOUD_TASK_FILE_DST_PATH = 8;
    public static final int INDEX_HOMECLOUD_TASK_FILE_SIZE = 9;
    public static final int INDEX_HOMECLOUD_TASK_FILE_NAME = 10;
    public static final int INDEX_HOMECLOUD_TASK_FILE_ID = 11;
    public static final int INDEX_HOMECLOUD_TASK_GROUP_UUID = 12;
    public static final int INDEX_HOMECLOUD_TASK_MSG_ID = 13;
    public static final int INDEX_HOMECLOUD_TASK_PROGRESS = 14;
    public static final int INDEX_HOMECLOUD_TASK_ATTRIBUTE = 15;
    public static final int INDEX_HOMECLOUD_TASK_DEVICE_ID = 16;
    public static final int INDEX_HOMECLOUD_TASK_FILE_CHECK_SUM = 17;
    public static final int INDEX_HOMECLOUD_TASK_TRANSLATION_ID = 18;

    /**
     * Nineteen names, the longest layout in this class. Adding a column before the last entry
     * would shift every INDEX_HOMECLOUD_TASK_ value after it.
     */
    public static final String[] COLS_HOMECLOUD_TASK = { HOMECLOUD_ID, HOMECLOUD_TASK_ID, HOMECLOUD_TASK_STATE,
            HOMECLOUD_TASK_TYPE, HOMECLOUD_TASK_DIRECTORY, HOMECLOUD_TASK_FILE_SRC_PATH, HOMECLOUD_TASK_FILE_TMP_PATH,
            HOMECLOUD_TASK_FILE_PARENT_PATH, HOMECLOUD_TASK_FILE_DST_PATH, HOMECLOUD_TASK_FILE_SIZE,
            HOMECLOUD_TASK_FILE_NAME, HOMECLOUD_TASK_FILE_ID, HOMECLOUD_TASK_GROUP_UUID, HOMECLOUD_TASK_MSG_ID,
            HOMECLOUD_TASK_PROGRESS, HOMECLOUD_TASK_ATTRIBUTE, HOMECLOUD_TASK_DEVICE_ID,
            HOMECLOUD_TASK_FILE_CHECK_SUM, HOMECLOUD_TASK_TRANSLATION_ID };

    public static final String HOMECLOUD_GROUP_ID = "_id";
    public static final String HOMECLOUD_GROUP_UUID = "group_uuid";
    public static final String HOMECLOUD_GROUP_TOKEN = "group_token";
    public static final String HOMECLOUD_GROUP_FILE_SIZE = "group_file_size";
    public static final String HOMECLOUD_GROUP_APP_NAME = "group_app_name";
    public static final String HOMECLOUD_GROUP_APP_TYPE = "group_app_type";
    public static final String HOMECLOUD_GROUP_ACCOUNT_NAME = "group_account_name";

    public static final int INDEX_HOMECLOUD_GROUP_ID = 0;
    public static final int INDEX_HOMECLOUD_GROUP_UUID = 1;
    public static final int INDEX_HOMECLOUD_GROUP_TOKEN = 2;
    public static final int INDEX_HOMECLOUD_GROUP_FILE_SIZE = 3;
    public static final int INDEX_HOMECLOUD_GROUP_APP_NAME = 4;
    public static final int INDEX_HOMECLOUD_GROUP_APP_TYPE = 5;
    public static final int INDEX_HOMECLOUD_GROUP_ACCOUNT_NAME = 6;

    public static final String[] COLS_HOMECLOUD_TASK_GROUP = { HOMECLOUD_GROUP_ID, HOMECLOUD_GROUP_UUID,
            HOMECLOUD_GROUP_TOKEN, HOMECLOUD_GROUP_FILE_SIZE, HOMECLOUD_GROUP_APP_NAME, HOMECLOUD_GROUP_APP_TYPE,
            HOMECLOUD_GROUP_ACCOUNT_NAME };

}
