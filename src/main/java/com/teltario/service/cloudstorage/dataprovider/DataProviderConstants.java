/*
 * Holds the shared keys, codes and addresses for the cloud data provider: intent actions, extras
 * and command strings for the token helper service, account type and auth token type pairs,
 * request and response message codes, Bundle keys, pool size, cache paths, file name affixes and
 * media suffix lists, and content URIs built from one authority. Every member is a constant nested
 * in an interface, so each field is implicitly public, static and final, even where those
 * modifiers are left off.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.net.Uri;
import android.os.Environment;

public class DataProviderConstants {

    /**
     * DataProviderManager binds to the service action TOKEN_HELPER_SERVICE_ACTION and limits the
     * intent to the package INENT_TOKEN_HELPER_PACKAGE; the other strings here are extras keys and
     * command values.
     */
    public interface AsusAccountType {
        public static final String INENT_ACTION_TOKEN_HELPER = "com.teltario.service.tokenhelper";
        public static final String INENT_TOKEN_HELPER_PACKAGE = "com.teltario.service.AccountAuthenticator";
        public static final String TOKEN_HELPER_SERVICE_ACTION = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";
        /**
         * KEY_TOKEN_ACTION_COMMAND and TOKEN_ACTION_COMMAND hold the same string, so either name
         * reads and writes the same extra.
         */
        public static final String KEY_TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
        public static final String KEY_TOKEN_ACTION_RESULT = "KEY_TOKEN_ACTION_RESULT";
        public static final String KEY_MSG_WHAT = "asus_account_msg_what";
        public static final String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";
        public static final String TOKEN_ACTION_LOGIN = "token_action_login";
        public static final String TOKEN_ACTION_INVALIDATE = "token_action_invalidate";
        public static final String TOKEN_ACTION_REFRESH = "token_action_refresh";
        public static final String TOKEN_ACTION_GET = "token_action_get";
        public static final String TOKEN_ACTION_ISLOGIN = "token_action_is_login";
        public static final String TOKEN_ACTION_COMMAND = "TOKEN_ACTION_COMMAND";
        public static final String TOKEN_ACTION_RESULT_CANCEL = "token_action_result_cancel";
    }

    /**
     * Constants come in account type and auth token type pairs. HOMECLOUD_ACCOUNTTYPE_ and
     * ASUSWEBSTORAGE_ACCOUNTTYPE_ are the same string, so those two share one account type and
     * differ only in their auth token types, the .aae and .aws endings.
     */
    public interface AccountType {
        public static final String HOMECLOUD_AUTHTOKENTYPE = "com.teltario.asusservice.aae";
        public static final String HOMECLOUD_ACCOUNTTYPE_ = "com.teltario.account.asusservice";
        public static final String GOOGLEDRIVER_AUTHTOKENTYPE = "oauth2: https://www.googleapis.com/auth/drive";
        public static final String GOOGLEDRIVER_ACCOUNTTYPE_ = "com.google";
        public static final String ASUSWEBSTORAGE_AUTHTOKENTYPE = "com.teltario.asusservice.aws";
        public static final String ASUSWEBSTORAGE_ACCOUNTTYPE_ = "com.teltario.account.asusservice";
        public static final String DROPBOX_AUTHTOKENTYPE = "com.teltario.service.authentication.dbx";
        public static final String DROPBOX_ACCOUNTTYPE_ = "com.dropbox.android.account";
        public static final String ASUS_BAIDU_ACCOUNT_TYPE = "com.teltario.account.baidupcs";
        public static final String ASUS_BAIDU_AUTHTOKEN_TYPE = "com.teltario.service.authentication.bd";
        public static final String SKYDRIVER_AUTHTOKENTYPE = "com.teltario.service.authentication.sd";
        public static final String SKYDRIVER_ACCOUNTTYPE_ = "com.teltario.account.skydriver";
        public static final String AUCLOUD_AUTHTOKEN_TYPE = "com.teltario.service.authentication.auc";
        public static final String AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";
    }

    /**
     * Each request code in the 100xx run has a response code of the matching name exactly 10000
     * higher. For example, MSG_APP_REQUEST_URI 10014 pairs with MSG_CFS_PROVIDER_RESPONE_URI
     * 20014. The 101 to 103 codes sit below both runs, so they cannot clash with them.
     */
    public interface Command {
        public static final int MSG_APP_REQUEST_IMG = 10001;
        public static final int MSG_APP_REQUEST_VIDEO = 10002;
        public static final int MSG_APP_REQUEST_MUSIC = 10003;
        public static final int MSG_APP_REQUEST_ALL = 10004;
        public static final int MSG_APP_REQUEST_ACCOUT_ISLOGIN = 10005;
        public static final int MSG_APP_REQUEST_ACCOUT_LOGIN = 10006;
        public static final int MSG_APP_REQUEST_HC_GETDEVICELIST = 10007;
        public static final int MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID = 10008;
        public static final int MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID = 10009;
        public static final int MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID = 10010;
        public static final int MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID = 10011;
        public static final int MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID = 10012;
        public static final int MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID = 10013;
        public static final int MSG_APP_REQUEST_URI = 10014;
        public static final int MSG_APP_REQUEST_DOWNLOAD_RAWFILE_VIA_FILEID = 10015;
        public static final int MSG_APP_REQUEST_AUCLOUD_FILE_SIZE = 10016;
        public static final int MSG_APP_REQUEST_AUTOSYNC_STATE = 10017;
        /**
         * 11001 lies outside the 10001 to 10017 run and has no 2xxxx partner defined here; adding
         * 10000 to it gives 21001, which matches no constant.
         */
        public static final int MSG_APP_REQUEST_TRIGGER_DB_AUTOTEST = 11001;

        public static final int MSG_CFS_PROVIDER_RESPONE_IMG = 20001;
        public static final int MSG_CFS_PROVIDER_RESPONE_VIDEO = 20002;
        public static final int MSG_CFS_PROVIDER_RESPONE_MUSIC = 20003;
        public static final int MSG_CFS_PROVIDER_RESPONE_ALL = 20004;
        public static final int MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN = 20005;
        public static final int MSG_CFS_PROVIDER_RESPONE_ACCOUT_LOGIN = 20006;
        public static final int MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST = 20007;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID = 20008;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID = 20009;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID = 20010;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID = 20011;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID = 20012;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID = 20013;
        public static final int MSG_CFS_PROVIDER_RESPONE_URI = 20014;
        public static final int MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_RAWFILE_VIA_FILEID = 20015;
        public static final int MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE = 20016;
        public static final int MSG_CFS_PROVIDER_RESPONE_AUTOSYNC_STATE = 20017;

        public static final int MSG_GET_TOCKEN_FINISHED = 101;
        public static final int MSG_GET_TOCKEN_FINISHED_NULL = 102;
        public static final int MSG_THREAD_EXIT = 103;
    }

    public interface CommandArgs {
        public static final String KEY_INTENT = "cloud_type_key";
        public static final String KEY_ACCOUNT_NAME = "accountname";
        public static final String KEY_ACCOUNT_TYPE = "accountType";
        public static final String KEY_ACCOUNT_TOKEN_TYPE = "authTokenType";
        public static final String KEY_ACCOUNT_ISLOGIN = "accountIsLoginKey";
        public static final String KEY_DEVICE_ID_LIST = "homedeviceidlist";
        public static final String KEY_DEVICE_NAME_LIST = "homedevicenamelist";
        public static final String KEY_MEDIA_REQUEST_MODEL = "requestdmodel";
        /**
         * KEY_MEDIA_FOLDER_ID and KEY_MEDIA_FILE_IDS are the same string. A Bundle value put under
         * one name replaces the value under the other, so one Bundle can carry only one of the
         * two.
         */
        public static final String KEY_MEDIA_FOLDER_ID = "mediafileids";
        public static final String KEY_MEDIA_FILE_IDS = "mediafileids";
        public static final String KEY_MEDIA_RESPONCE_MODEL = "responsemodel";
        public static final String KEY_DEVIDE_ID = "homecloudid";
    }

    public interface CommonConstants {
        /**
         * The fixed pool size. DataProviderManager also starts its free-slot counter at this
         * value, so its scheduling loop starts at most this many tasks before one reports
         * finishing.
         */
        public static final int MAX_THREADPOOL_NUM_ = 5;
        static final String SERVICE_PACKAGE_NAME = "com.teltario.service.cloudstorage";
        static final String SERVICE_CLASS_NAME = "com.teltario.service.cloudstorage.CloudStorageService";
        /**
         * Read once, when this interface is first initialized, from the platform's primary
         * external storage directory. A later storage change is not reflected here or in
         * DOWNLOAD_FILE_DIR, which is built from this value.
         */
        static final String SD_DIR = Environment.getExternalStorageDirectory()
                .toString();

        /**
         * Built once from SD_DIR. With SD_DIR "/storage/emulated/0" this gives
         * "/storage/emulated/0/Android/data/com.teltario.service.cloudstorage/cache/DataProvider".
         */
        static final String DOWNLOAD_FILE_DIR = String.format(
                "%s/Android/data/%s/cache/DataProvider", SD_DIR,
                SERVICE_PACKAGE_NAME);

        static final int REFRESH_TOKEN_TIMES = 1;

        static final String SAVED_FOLDER_NAME = "/clouds";

        static final String DOWNLOAD_FILE_PX = "AsusDP_";

        static final String DOWNLOAD_FILE_EX = ".cloud";

        public static final String AUTHORITY = "com.teltario.service.cloudstorage.dataprovider";

        public static final int BATCH_WRITEFILE_NUM = 10;

        /**
         * All entries in the three suffix lists are lower-case and start with the dot, and no
         * suffix appears in two lists. Note that .3gp is a video suffix while .3gpp is a music
         * suffix.
         */
        public static final String[] imgSuffixn = { ".jpg", ".jpeg", ".png",
                ".gif", ".bmp", ".tif", ".tiff", ".mpo", ".jps" };;

        public static final String[] videoSuffixn = { ".mp4", ".avi", ".3gp",
                ".m4v", ".flv", ".wmv", ".3g2", ".rmvb" };;

        public static final String[] musicSuffixn = { ".mp3", ".wma", ".m4a",
                ".aac", ".ogg", ".amr", ".mid", ".midi", ".wav", ".wave",
                ".3gpp" };
                
        /**
         * Command kinds are numbered 0 to 6 with no gaps.
         */
        public interface DiffCmds {
            public static final int GETALBUMLIST = 0;
            public static final int SEARCH = 1;
            public static final int DWONLOAD = 2;
            public static final int GETDEVICELIST = 3;
            public static final int GETURI = 4;
            public static final int DOWNLOADRAWFILE = 5;
            public static final int GETFILESIZE = 6;
        }

        /**
         * Each non-zero value is its own bit, so kinds can be combined with OR and tested with
         * AND: IMAGE | MUSIC gives 5, and 5 & VIDEO is 0. UNKNOWN, 0, stands for the empty set.
         */
        public interface MimeTypes {
            public static final int UNKNOWN = 0;
            public static final int IMAGE = 1;
            public static final int VIDEO = 2;
            public static final int MUSIC = 4;
        }

        /**
         * Four outcomes stand in place of a boolean, so a caller can tell a missing value (NULL)
         * and a thrown exception (EXCEPTION) apart from FALSE.
         */
        public interface ReturnValue {
            public static final int FALSE = 0;
            public static final int TRUE = 1;
            public static final int NULL = 2;
            public static final int EXCEPTION = 3;
        }
    }

    public interface ContentUri {
        public static final Uri FOLDER_LIST = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY + "/folder");
        public static final Uri FILE_LIST = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY + "/file");
        public static final Uri FILES_IMAGE = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/file_image");
        public static final Uri FILES_VIDEO = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/file_video");
        public static final Uri FILES_MUSIC = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/file_music");

        public static final Uri FILES_UNDER_FOLDER = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/filesunderfolder");
        public static final Uri INTERNAL_FILES = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/fileinternal");

        public static final Uri TEMP_FOLDER = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY
                + "/tmpfolder");
        public static final Uri TEMP_FILE = Uri.parse("content://"
                + DataProviderConstants.CommonConstants.AUTHORITY + "/tmpfile");
    }
}
