/*
 * Shared constant tables for a cloud-storage service: integer message codes for the handlers that
 * pass requests and responses between the app, the service and remote clients, plus media and file
 * type codes, extension lists, thumbnail size names, error and result codes, and string arguments
 * for copy and list requests. There is no logic here; every member is a static field grouped in a
 * nested class, and callers pick the group that matches the handler or request they deal with. The
 * same number recurs across groups with unrelated meanings, so a value only makes sense together
 * with the group it came from.
 */
package com.teltario.service.cloudstorage.common;

public class HandlerCommand {

    /**
     * Bundle key for a message object; the sender and the receiver must use this exact string, or
     * the lookup on the receiving side finds nothing.
     */
    public static final String BUNDLE_KEY_MSGOBJ = "bundle_key_msgobj";

    /**
     * ALL is its own code and not a combination of the others: OR-ing MUSIC, IMAGE and VIDEO (101,
     * 102, 103) gives 103, which is just VIDEO, so "all media" must be passed as 104 explicitly.
     */
    public static class MediaType {

    	public static final int MUSIC = 101;
        public static final int IMAGE = 102;
        public static final int VIDEO = 103;
        public static final int ALL = 104;
    }

    public static class FileType {
        /**
         * FOLDER and FILE are the consecutive values 0xc9 and 0xca; 0xc9 is also
         * ErrMsg.PATH_NOT_FOUND, so a file-type code and an error code cannot be told apart by
         * value alone.
         */
        public static final int FOLDER = 0xc9;
        public static final int FILE = 0xca;
    }

    public static class FileExt {
        /**
         * Each list is one lowercase, space-separated string, so a plain substring test is loose:
         * "mp" matches inside "mp4", "mpeg" and "mpg", and an upper-case extension such as "JPG"
         * matches nothing unless the caller lowercases it first.
         */
        public static final String IMAGE = "jpg gif png jpeg bmp";
        public static final String VIDEO = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
        public static final String MUSIC = "mp3 m4a mid xmf ogg wav amr flac";
    }
    
    /**
     * Size names embed their pixel dimensions; the ICON sizes are square, while the BESTFIT names
     * give a width and height the image is fitted within.
     */
    public static class DropBoxThumbnailSize {
    	public static final String ICON_32x32 = "ICON_32x32";
    	public static final String ICON_64x64 = "ICON_64x64";
    	public static final String ICON_128x128 = "ICON_128x128";
    	public static final String ICON_256x256 = "ICON_256x256";
    	public static final String BESTFIT_320x240 = "BESTFIT_320x240";
    	public static final String BESTFIT_480x320 = "BESTFIT_480x320";
    	public static final String BESTFIT_640x480 = "BESTFIT_640x480";
    	public static final String BESTFIT_960x640 = "BESTFIT_960x640";
    	public static final String BESTFIT_1024x768 = "BESTFIT_1024x768";
    }
    
    /**
     * These names also carry their dimensions, all of them square, from 96x96 up to 2048x2048.
     */
    public static class SkyDriveThumbnailSize {
    	public static final String SMALL_96x96 = "SMALL_96x96";
    	public static final String ALBUM_176x176 = "ALBUM_176x176";
    	public static final String NORMAL_800x800 = "NORMAL_800x800";
    	public static final String FULL_2048x2048 = "FULL_2048x2048";
    }
    
    /**
     * Unlike the other two size groups, these are lowercase words with no dimensions in them.
     */
    public static class AuCloudThumbnailSize {
    	public static final String SMALL = "small";
    	public static final String LARGE = "large";
    	public static final String MEDIUM = "media item";
    }

    public static class ErrMsg {
    	/**
    	 * Error codes mix short and int declarations; the int ones (6002 to 6990, 8001, 8002) all
    	 * fit in a short's range, but because they are declared int, storing one in a short
    	 * variable needs an explicit cast.
    	 */
    	public static final short NONE = 0;
    	public static final short FUNCTION_NOT_SUPPORT = 1;
    	public static final short AUTHENTICATION_FAIL = 2;
    	public static final short INSUFFICIENT_STORAGE = 3;    	
		public static final short PATH_NOT_FOUND = 0xc9;
		public static final short FOLDER_NOT_EXIST = 0x67;
		public static final short FILE_NOT_EXIST = 0x68;
		public static final short HAVE_SAME_NAME_FILE = 0x69;
		public static final short NAME_IS_TOO_LONG = 0x6a;
		public static final short NAME_IS_NULL = 0x6b;
        public static final short ACCESS_DENY = 0x6c;
		public static final short GENERAL_ERR = 0x3e7;
    	/**
    	 * These small values (4 to 8) sit between the 0 to 3 codes above and the 0x67-and-up
    	 * codes, so no two short codes in this group share a value.
    	 */
    	public static final short TOKEN_IS_INVALIDATE = 0x0004;
    	public static final short UNSUPPORT_CLOUD_TYPE = 0x0006;
    	public static final short MSGOBJ_IS_NULL = 0x0007;
        public static final short DUPLICATE_TASK = 0x0008;
        
        public static final int HOMECLOUD_OFFLINE = 6990;

        public static final int ACCOUNT_ERROR = 6010;
        public static final int FILE_NAME_ERROR = 6009;
        public static final int INVALID_ARGUMENT_ERROR = 6007;
        public static final int GENERATE_CHECKSUM_ERROR = 6006;
        public static final int TUNNEL_CONNECTION_ERROR = 6005;
        public static final int CANCELED_CONNECTION = 6004;
        public static final int CLIENT_PROTOCOL_EXCEPTION = 6003;
        public static final int UNSUPPORTED_ENCODINGEXCEPTION = 6002;
        
        public static final int ASUSACCOUNTHELPER_MSERVICE_NULL = 8001;
        public static final int ASUSACCOUNTHELPER_EXCEPTION = 8002;
        public static final int BEYOND_SINGLE_FILESIZE_LIMITED = 6013;
        public static final int PASSWORD_INVALID = 6012;
        public static final int READ_ONLY = 6011;
        public static final short METHOD_NOT_ALLOWED = 0x00ca;
        public static final short REQUEST_EXCEED_LIMIT = 0x012d;
        public static final short TRANSFER_EXCEED_LIMIT = 0x012e;
        public static final short SERVER_ERROR = 0x00cd;
        public static final short INVALIDATE_APP_KEY = 0x00d1;
        public static final short BAD_REQUEST = 0x0005;
        
        public static final short NOT_ACCEPTABLE = 0x00cb;
        public static final short IO_EXCEPTION = 0x00ce;
        public static final short UNSUPPORED_MEDIA = 0x00cc;
        public static final short UNLINK_EXCEPTION = 0x00d0;
    }
    
    public static class CopyArgument {
    	/**
    	 * Copy and move are strings "0" and "1", not ints, so receivers must compare them with
    	 * equals rather than ==.
    	 */
    	public static final String Copy = "0";
    	public static final String Move = "1";
    }
    
    public static class ListArgument {
    	/**
    	 * List modes are also string digits, "0" to "4"; like CopyArgument they are compared as
    	 * text, not as numbers.
    	 */
    	public static final String FolderList = "0";
    	public static final String StartedList = "1";
    	public static final String TrashCan = "2";
    	public static final String ShareWithMe = "3";
    	public static final String Recent = "4";
    }
    
    public static class ResultCode {
    	/**
    	 * 0xffff is the int 65535; the cast keeps only the low 16 bits, so ERROR holds -1 as a
    	 * short, below NONE (0) and SUCCESS (1).
    	 */
    	public static final short ERROR = (short)0xffff;
    	public static final short NONE = 0;
        public static final short SUCCESS = 1;
        public static final short UPDATE_COPY_PROGRESS = 2;
        public static final short WARNING_COPY_FOLDER = 3;
        public static final short COPY_COMPLETE_CUT_FAIL = 4;
        public static final short DONE = 5;
        
        
        /**
         * These int results (801 to 803) lie well clear of the short codes 0 to 5 above, so both
         * kinds can share one result variable without clashing.
         */
        public static final int ACCOUNTNAMEERROR = 801;
        public static final int OTHER = 802;
        public static final int USERCANCEL = 803;
    }
    
    public static class CloudStorageServiceHandlerMsg {
        /**
         * Requests sent to the service are numbered 0 to 29, and the replies sent back from the
         * cloud side start at 103, so request and reply codes in this group never overlap.
         */
        public static final int MSG_APP_REGISTER_CLIENT = 0;
        public static final int MSG_APP_UNREGISTER_CLIENT = 1; 
        public static final int MSG_APP_START_DISCOVER_SERVICE = 2;
        public static final int MSG_APP_STOP_DISCOVER_SERVICE = 3;

        public static final int MSG_APP_CONNECT_DEVICE = 4;
        public static final int MSG_APP_CANCEL_CONNECT_DEVICE = 5;
        public static final int MSG_APP_DISCONNECT_DEVICE = 6;
        public static final int MSG_APP_UPDATE_DEVICE = 7;

        public static final int MSG_APP_REQUEST_FOLDER_LIST = 8;
        public static final int MSG_APP_REQUEST_PARENT_FOLDER_LIST = 9;
        public static final int MSG_APP_REQUEST_FILE_INFO = 10;
        public static final int MSG_APP_REQUEST_FILE_THUMBNAIL = 11;

        public static final int MSG_APP_REQUEST_COPY_FILE_TO_REMOTE = 12;
        public static final int MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE = 13;
        public static final int MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE = 14;
        public static final int MSG_APP_COPY_FILE_CANCEL = 15;

        public static final int MSG_APP_REQUEST_CREATE_FOLDER = 16;
        public static final int MSG_APP_REQUEST_DELETE_FILES = 17;
        public static final int MSG_APP_REQUEST_RENAME_FILE = 18;

        public static final int MSG_APP_REQUEST_STORAGE_USAGE = 19;
        public static final int MSG_APP_REQUEST_SEARCH_FILES = 20;

        public static final int MSG_APP_REQUEST_GET_DEVICE_LIST = 21;

        public static final int MSG_APP_REQUEST_CLOSE_CONNECTION = 22;
        public static final int MSG_APP_REQUEST_EXIT = 23;

        public static final int MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;

        public static final int MSG_APP_REQUEST_CONNECTION_COUNT = 25;

        public static final int MSG_APP_REQUEST_FILE_URI = 26;

        public static final int MSG_APP_REQUEST_COPY_FILE_REMOTE_OTHER_REMOTE = 27;

        public static final int MSG_APP_REQUEST_IS_TOKEN_INVALIDATE = 28;

        public static final int MSG_APP_REQUEST_ALL_ALBUM = 29;
        
        public static final int MSG_CLOUD_RESPONE_STORAGE_USAGE = 103;
        public static final int MSG_CLOUD_RESPONE_FOLDER_LIST = 104;
        public static final int MSG_CLOUD_RESPONE_PARENT_FOLDER_LIST = 105;
        public static final int MSG_CLOUD_RESPONE_FILE_INFO = 106;
        public static final int MSG_CLOUD_RESPONE_FILE_THUMBNAIL = 107;
        public static final int MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD = 108;
        public static final int MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD = 109;
        public static final int MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD = 110;
        public static final int MSG_CLOUD_RESPONE_CREATE_FOLDER = 111;
        public static final int MSG_CLOUD_RESPONE_DELETE_FILES = 112;
        public static final int MSG_CLOUD_RESPONE_RENAME_FILE = 113;
        public static final int MSG_CLOUD_RESPONE_SEARCH_FILES = 115;

        public static final int MSG_CLOUD_RESPONE_GET_DEVICE_LIST = 120;
        public static final int MSG_CLOUD_RESPONE_CLOSE_CONNECTION = 121;

        public static final int MSG_CLOUD_RESPONE_USER_ATTAIN_MAX = 122;
        public static final int MSG_CLOUD_RESPONE_USER_RELOGIN = 123;
        public static final int MSG_CLOUD_RESPONE_CONNECTION_ERROR = 124;

        public static final int MSG_CLOUD_RESPONE_CONNECTION_COUNT = 125;
        public static final int MSG_CLOUD_RESPONE_FILE_URI = 126;
        public static final int MSG_CLOUD_RESPONE_COPY_FILE_CLOUD_OTHER_CLOUD = 126;

        public static final int MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES = 119;
        public static final int MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE = 127;

        public static final int MSG_CLOUD_RESPONE_ALL_ALBUM = 129;

        public static final String DATA_KEY_COMMAND = "data_key_command";
        public static final String COMMAND_REMOVE_LOGIN_ACCOUNT = "command_remove_login_account";
        public static final int MSG_CANCEL_ALL_TASK_BY_LOGIN_ACCOUNT = 128;
        
        
    }

    /**
     * Application handler codes restart at 0, overlapping the other message groups, so a receiver
     * must know which group a message belongs to before reading its number.
     */
    public static class ApplicationHandlerMsg {
        public static final int MSG_STORAGE_CHANGE = 0;
        public static final int MSG_DISCOVERY_SERVICE_STOPED = 1;
        public static final int MSG_RESPONE_FOLDER_LIST = 2;  
        public static final int MSG_RESPONE_PARENT_FOLDER_LIST = 3;
        public static final int MSG_RESPONE_FILE_INFO = 4;
        public static final int MSG_RESPONE_FILE_THUMBNAIL = 5;
        public static final int MSG_RESPONE_COPY_FILE_TO_REMOTE = 6;  
        public static final int MSG_RESPONE_COPY_FILE_FROM_REMOTE = 7;
        public static final int MSG_RESPONE_COPY_FILE_UPDATE_REMOTE = 8;
        public static final int MSG_RESPONE_CREATE_FOLDER = 9;
        public static final int MSG_RESPONE_DELETE_FILES = 10;      
        public static final int MSG_RESPONE_RENAME_FILE = 11; 
        public static final int MSG_RESPONE_STORAGE_USAGE = 12;
        public static final int MSG_RESPONE_SEARCH_FILES = 13;
        public static final int MSG_RESPONE_COPY_FILE_REMOTE_OTHER_REMOTE = 14;
    }
    
    /**
     * Remote client codes do not follow the app request codes at a fixed offset: from
     * START_DISCOVER_SERVICE through SEARCH_FILES they are 2 lower (app 2 becomes 0, app 20
     * becomes 18); from GET_DEVICE_LIST through COPY_FILE_REMOTE_TO_OTHER_REMOTE they are equal
     * (21 to 27); and IS_TOKEN_INVALIDATE and ALL_ALBUM are 2 higher (app 28 and 29 become 30 and
     * 31).
     */
    public static class RemoteClientServiceHandlerMsg {
        public static final int MSG_START_DISCOVER_SERVICE = 0;
        public static final int MSG_STOP_DISCOVER_SERVICE = 1;

        public static final int MSG_CONNECT_DEVICE = 2;
        public static final int MSG_CANCEL_CONNECT_DEVICE = 3;
        public static final int MSG_DISCONNECT_DEVICE = 4;
        public static final int MSG_UPDATE_DEVICE = 5;

        public static final int MSG_REQUEST_FOLDER_LIST = 6;
        public static final int MSG_REQUEST_PARENT_FOLDER_LIST = 7;
        public static final int MSG_REQUEST_FILE_INFO = 8;
        public static final int MSG_REQUEST_FILE_THUMBNAIL = 9;

        public static final int MSG_REQUEST_COPY_FILE_TO_REMOTE = 10;
        public static final int MSG_REQUEST_COPY_FILE_FROM_REMOTE = 11;
        public static final int MSG_REQUEST_COPY_FILE_UPDATE_REMOTE = 12;
        public static final int MSG_COPY_FILE_CANCEL = 13;

        public static final int MSG_REQUEST_CREATE_FOLDER = 14;
        public static final int MSG_REQUEST_DELETE_FILES = 15;
        public static final int MSG_REQUEST_RENAME_FILE = 16;

        public static final int MSG_REQUEST_STORAGE_USAGE = 17;
        public static final int MSG_REQUEST_SEARCH_FILES = 18;
        /**
         * The two LATER codes take 19 and 20, which is why the remote numbering catches up with
         * the app numbering at GET_DEVICE_LIST (21 in both).
         */
        public static final int MSG_REQUEST_FOLDER_LIST_LATER = 19;
        public static final int MSG_REQUEST_STORAGE_USAGE_LATER = 20;

        public static final int MSG_REQUEST_GET_DEVICE_LIST = 21;
        public static final int MSG_REQUEST_CLOSE_CONNECTION = 22;
        public static final int MSG_REQUEST_EXIT = 23;
        public static final int MSG_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;

        public static final int MSG_REQUEST_CONNECTION_COUNT = 25;

        public static final int MSG_REQUEST_FILE_URI = 26;

        public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE = 27;
        /**
         * The two sub-step codes 28 and 29 take the slots after the remote-to-remote copy request,
         * which pushes IS_TOKEN_INVALIDATE to 30 and ALL_ALBUM to 31.
         */
        public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_COPY_LOCAL_TO_REMOTE = 28;
        public static final int MSG_REQUEST_COPY_FILE_REMOTE_TO_OTHER_REMOTE_CUT_SOURCE_REMOTE = 29;

        public static final int MSG_REQUEST_IS_TOKEN_INVALIDATE = 30;

        public static final int MSG_REQUEST_ALL_ALBUM = 31;
        
        /**
         * 1001 sits far above the request codes 0 to 31 in this group, so the authentication
         * callback can never be mistaken for a request.
         */
        public static final int AUTHEN_CALLBACK_MSG = 1001;
    }
    
    public static class RemoteToOtherArgument {
    	/**
    	 * -1 marks the state before either step has finished, kept apart from the positive stage
    	 * values 1 and 2.
    	 */
    	public static final int InitValue = -1;
    	public static final int DownLoadOver = 1;
    	public static final int UploadOverNeedCut = 2;
    }
 
    public static class CopyTypeArgument {
    	/**
    	 * -1 marks no copy type chosen yet, distinct from the positive kinds CLOUD_TO_CLOUD (1)
    	 * and SAMB_TO_CLOUD (2).
    	 */
    	public static int INIT_VALUE = -1;
    	public static int CLOUD_TO_CLOUD = 1;
        public static int SAMB_TO_CLOUD = 2;
    }
}
