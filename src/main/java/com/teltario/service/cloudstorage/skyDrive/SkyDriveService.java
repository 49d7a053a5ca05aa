/*
 * Runs cloud storage requests against a SkyDrive account through the Live Connect SDK. A single
 * shared instance receives request messages, wraps each one in a CloudTask subclass and queues it
 * with its base class. Each task calls one private method, which rebuilds a session from the
 * tokens stored in the account field, makes one or more REST calls and posts its replies to the
 * callback handler with the requester's Messenger as replyTo. JSON error codes become integers
 * through parseErrMsg, and result codes are 1 for success, -1 for failure and 2 for a copy
 * progress step. Folder listings and searches page through results 200 at a time and send one
 * reply per page, carrying a page number and an end flag.
 */
package com.teltario.service.cloudstorage.skyDrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.AudioObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile.Location;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFileUtility.ExpandSkyDriveFilesInfo;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CloudHandler and receives requests through handleMessage, which only queues work. The
 * blocking network calls run from the doInBackground methods of the task classes at the bottom,
 * which addCommonTask, addThumbnailTask and addUrlTask in the base class take.
 */
public class SkyDriveService extends CloudHandler{
	/**
	 * Log tag for every Log and MyLog call in this class.
	 */
	private static final String TAG = "SkyDriveService";
	
	/**
	 * Application id passed to every LiveAuthClient constructed in this class.
	 */
	public static final String CLIENT_ID = "000000004C100817";
	
	/**
	 * Shared instance that getInstance creates lazily. Because the field is static, it keeps the
	 * first context and callback handler it was given.
	 */
	private static SkyDriveService mSkyDriveService;  	
	/**
	 * Used to construct each LiveAuthClient and to format byte counts in the storage usage log.
	 */
	private Context mContext;
	/**
	 * Receives every reply. Each operation posts its results here with the requester's Messenger
	 * attached as replyTo, rather than sending to that Messenger directly.
	 */
	private Handler mCloudStorageHandler;
	/**
	 * Scope list set on each freshly built session. Every operation applies the same list,
	 * whatever the request is.
	 */
	public static final String[] SCOPES = new String[] {
        "wl.signin",
        "wl.basic",
        "wl.offline_access",
        "wl.skydrive_update",
        "wl.contacts_create"
    };
	
	// validity of the returned source/thumbnail urls: 55 min
	private static final long EXPIRE_TIME = 3300000;
	
	/**
	 * Used in place of the id "root" by the folder list, file info, copy, create folder and file
	 * uri operations. It is also the base of both search paths.
	 */
	private static final String HOME_FOLDER = "me/skydrive";

	/**
	 * Serves two purposes: it is the limit sent with each list or search request, and it is the
	 * end-of-data test. A page holding exactly this many items is taken to have a successor. So a
	 * last page of exactly 200 items costs one more request, which comes back empty.
	 */
	private final int PAGE_SIZE = 200;

	// Music File Extensions
	static final String[] FILE_EXT_MUSIC = {
		".mp3", ".m4a", ".mid", ".xmf", ".ogg",
		".wav", ".amr", ".flac",
	};

	// Image File Extensions
	static final String[] FILE_EXT_IMAGE = {
		".jpg", ".gif", ".png", ".jpeg", ".bmp",
	};

	// Video File Extenstion
	static final String[] FILE_EXT_VIDEO = {
		".avi", ".mp4", ".mpeg", ".mpg",
		".m4v", ".mov", ".mkv", ".vob",
		".vcd", ".svcd", ".rm", ".rmvb",
		".divx",".wmv", ".3gp", ".3gpp",
		".flv",
	};

	/**
	 * Private, so instances come only from getInstance. It stores the context and reply handler
	 * and passes the looper and cloud type 4 to the base class.
	 */
	private SkyDriveService(Context context, Handler callback, Looper looper){
		super(looper);
		mContext = context;
		mCloudStorageHandler = callback;
		setCloudType(4);
	}
	
	/**
	 * Creates the instance on the first call only. Later calls return that same object and ignore
	 * their arguments, so a different context, callback or looper passed later has no effect.
	 */
	public static SkyDriveService getInstance(Context context, Handler callback, Looper looper){
        if(mSkyDriveService == null)
        {
        	mSkyDriveService = new SkyDriveService(context, callback, looper);
        }
        return mSkyDriveService;
	}

	/* SkyDrive specific message contains. */
    @SuppressLint("NewApi") @Override
    public void handleMessage(Message msg) {
        // Maps request codes to operations; the log line in each case names the request. Most
        // cases wrap the message object and its replyTo in a task and queue it with addCommonTask.
        // Thumbnail and uri requests are first split per file and go to their own queues.
        switch(msg.what){
        case 6:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FOLDER_LIST", true);
        	// The cast assumes msg.obj is a MsgObj. The same assumption holds for every case
        	// below.
        	GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(getFolderAsyncTask);
        	break;
        	
        case 8:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_INFO", true);
			GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(getFileInfoAsyncTask);
        	break;
        	
        case 9:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
        	// Thumbnail work goes through splitTask and addThumbnailTask, not the common queue.
        	splitTask(msg.obj, msg.replyTo);
        	break;
        	
        case 26:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_FILE_URI", true);
        	// Uri work goes through splitUrlTask and addUrlTask, not the common queue.
        	splitUrlTask(msg.obj, msg.replyTo);
        	break;
        	
        case 12:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
        	CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(copyUpdateAsyncTask);
        	break;
        	
        case 14:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_CREATE_FOLDER", true);
        	CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(createFolderAsyncTask);
        	break;
        	
        case 15:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_DELETE_FILES", true);
			DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(deleteFilesAsyncTask);
        	break;
        	
        case 16:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_RENAME_FILE", true);
        	RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(renameFileAsyncTask);
        	break;
        	
        case 17:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(getStorageUsageAsyncTask);
        	break;
        	
        case 18:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_SEARCH_FILES", true);
        	SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(searchFileAsyncTask);
        	break;
        	
        case 24:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
        	SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(searchAllMediaFileAsyncTask);
        	break;
        	
        case 30:
			MyLog.d(TAG, "SkyDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
        	GetIsTokenInvalidateAsyncTask getIsTokenInvalidateAsyncTask = new GetIsTokenInvalidateAsyncTask((MsgObj)msg.obj, msg.replyTo);
        	addCommonTask(getIsTokenInvalidateAsyncTask);
        	break;
        	
        default:
        	// Any other request code is left to CloudHandler's own handling.
        	super.handleMessage(msg);
			break;
        }
    }

    /**
     * Queues thumbnail work. A request with a set path entry, or with a files array of one entry,
     * becomes a single task. A files array with several entries becomes one task per file, and the
     * tasks are queued together as a list. An empty request is answered at once with error 5 on
     * reply code 107.
     */
    private void splitTask(Object object, Messenger replyTo){
    	MsgObj msgObj = (MsgObj)object;
    	
    	FileObj[] files;
    	// A set path entry takes priority over the files array, so the array is read only when the
    	// path entry is null.
    	if(msgObj.getFileObjPath() != null){
        	files = new FileObj[]{
        			msgObj.getFileObjPath()
			};
    	}else{
    		files = msgObj.getFileObjFiles();
    	}
    	
    	// The error is sent on the request object itself through sendErrMsg, and nothing is
    	// queued.
    	if(files == null || files.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, 107, 5);
    		return;
    	}
    	    	
    	// With one file, the original message object is queued unchanged.
    	if(1 == files.length){
    		GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObj, replyTo);
    		addThumbnailTask(getFileThumbnailAsyncTask);
    	}else{
    		List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();
    		
    		// one task per file
    		for(int i = 0; i < files.length; i++){
    			// Each split copy carries the request's storage, argument, message id and
    			// thumbnail type, with a single file as its path entry. getFileThumbnail therefore
    			// sees one file per task.
    			MsgObj msgObjSplit = new MsgObj(msgObj.getStorageObj());
    			msgObjSplit.setArgument(msgObj.getArgument());
    			msgObjSplit.setFileObjPath(msgObj.getFileObjFiles()[i]);
    			msgObjSplit.setMsgId(msgObj.getMsgId());
    			msgObjSplit.setThumbnailType(msgObj.getThumbnailType());
    			GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(msgObjSplit, replyTo);
    			tasklistCloudTasks.add(getFileThumbnailAsyncTask);
    		}
    		// The whole list is handed over in one call, whereas splitUrlTask queues its tasks one
    		// at a time.
    		addThumbnailTask(tasklistCloudTasks);
    	}
    }
    
    /**
     * Splits uri requests like splitTask does, with three differences. Only the files array is
     * read, the empty case replies on code 126, and each split request keeps its file in a
     * one-element files array because getFileUri reads that array rather than the path entry.
     */
    private void splitUrlTask(Object object, Messenger replyTo){
    	MsgObj msgObj = (MsgObj)object;
    	MsgObj.FileObj[] files = msgObj.getFileObjFiles();
    	
    	if(files == null || files.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, 126, 5);
    		return;
    	}
    	    	
    	if(1 == files.length){
    		GetFileUriAsyncTask getFileUrlAsyncTask = new GetFileUriAsyncTask(msgObj, replyTo);
    		addUrlTask(getFileUrlAsyncTask);
    	}else{
    		for(int i = 0; i < files.length; i++){
    			MsgObj msgObjSplit = new MsgObj(msgObj.getStorageObj());
    			msgObjSplit.setArgument(msgObj.getArgument());
    			// Wraps the single file in a new one-element array, so each task works on exactly
    			// one entry of the caller's array.
    			msgObjSplit.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
    			msgObjSplit.setMsgId(msgObj.getMsgId());
    			GetFileUriAsyncTask getFileUrlAsyncTask = new GetFileUriAsyncTask(msgObjSplit, replyTo);
    			addUrlTask(getFileUrlAsyncTask);
    		}
    	}
    }
    
    /**
     * Turns the account value into the three session values the operations need: index 0 is the
     * access token string, index 1 the expiry Date and index 2 the refresh token string. A String
     * is parsed as JSON, and an Object[] is returned as it is. Null, a JSON syntax error or a
     * missing key all give null, which every caller reports as error 4.
     */
    private Object[] createSkyDriveTokens(Object object){
		Object[] tokens = null;
		if(object == null){
			tokens=null;
		}else if(object instanceof String){
			JSONObject o1;
			try {
				o1 = new JSONObject((String)object);

				String accesstoken = null;

				if(o1.has("ASUS_SKYDRIVER_TOKEN"))
					accesstoken = (String) o1.get("ASUS_SKYDRIVER_TOKEN");
				Date expires = null;
				
				if(o1.has("ASUS_SKYDRIVER_EXPIRES_IN")){
					String expiresinmillsecond = (String) o1.get("ASUS_SKYDRIVER_EXPIRES_IN");
					// The expiry is stored as a decimal string of epoch milliseconds and becomes a
					// Date at that instant.
					expires = new Date(Long.valueOf(expiresinmillsecond));
				}
				String refreshToken = null;
				if(o1.has("ASUS_SKYDRIVER_REFRESH_TOKEN"))
					refreshToken = (String) o1.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
				
				// All three values must be present. A partial set is treated the same as no tokens
				// at all.
				if(accesstoken!=null && expires!=null && refreshToken!=null){
					tokens = new Object[]{
							accesstoken,
							expires,
							refreshToken
					};
				}else{
					tokens=null;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				tokens=null;
			}
		}else{
			// Any other non-null value must already be an Object[] in the same three-slot order,
			// because callers cast slots 0 and 2 to String and slot 1 to Date.
			tokens = (Object[])object;
		}
		
		return tokens;
    }
    
    /**
     * Marks the given message object failed with the given error and posts it under msgWhat. It
     * changes and sends the caller's own object, so whatever fields that object already holds,
     * such as its files, go back with the reply.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgWhat, int errMsg){
		msgObj.setResultCode(-1);
		
		msgObj.setErrMsg(errMsg);
		Message message = Message.obtain(null, msgWhat , msgObj);
		message.replyTo = replyTo;
		mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Translates an error code string from a Live response into the integer reported to clients.
     * Null means no error and gives 0. Six known strings map to 5, 201, 2, 105 or 5. Anything else
     * gives 999, including the exception names the operations use as error text.
     */
    public static int parseErrMsg(String err_msg){
    	if(err_msg == null){
    		return 0;
    	}else{
    		if(err_msg.equals("request_url_invalid")){
    			return 5;
    		}else if(err_msg.equals("resource_not_found")){
    			return 201;
    		}else if(err_msg.equals("request_token_missing")){
    			return 2;
    		}else if(err_msg.equals("resource_already_exists")){
    			return 105;
    		}else if(err_msg.equals("request_parameter_invalid") || 
    				err_msg.equals("Input parameter 'path' is invalid. 'path' cannot be null.")){
    			return 5;
    		}else{
	    		return 999;
    		}
    	}
    }
    
    /**
     * Lists a folder page by page and sends one reply per page on code 104. The checks run in
     * order: tokens (error 4), then the path entry (error 5), then its file id (error 5). The
     * argument chooses what is listed under the folder id: "3" gives shared items and "4" recent
     * documents. Anything else, including null or empty, which become "0", gives the plain files
     * list.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo){
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, 104, 4);
    		return;
    	}

		FileObj fileObj = msgObj.getFileObjPath();
		if(fileObj == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, 104, 5);
    		return;
		}
    		
		
	    // Every operation builds its session this way: a new auth client, the fixed scopes, then
	    // the stored access token, expiry and refresh token, in the slot order
	    // createSkyDriveTokens fixes. A new client is created on every call.
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	// A single client serves every page of the listing.
    	LiveConnectClient liveClient = new LiveConnectClient(session);
    	
    	
    	String source;
    	if(msgObj.getArgument() == null || msgObj.getArgument().equals("")){
    		source = "0";
    	}else{	
    		source = msgObj.getArgument();
    	}
    	
    	int page_number = 0;
    	boolean hasMorePage = false;
    	// The requested folder's full path becomes the parent path of every listed entry.
    	String parentPath = fileObj.getFullPath();
    	String path = fileObj.getFileId();
    	if(path == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, 104, 5);
    		return;
    	}
    	
    	MyLog.d(TAG,"FOLDER ID: " + path);
    	
    	boolean isHomeFolder = false;
    	// The id "root" is replaced by the home path. isHomeFolder records that the folder's real
    	// id still has to be taken from the results.
    	if("root".equals(path)){
    		isHomeFolder = true;
    		path = HOME_FOLDER;
    	}
    	// For example, folder id "abc" with argument "3" lists "abc/shared", and with no argument
    	// it lists "abc/files".
    	String listPath = path + "/files";
    	if("3".equals(source)){
            listPath = path + "/shared";
    	}else if("4".equals(source)){
            listPath = path + "/recent_docs";
    	}  		
    	
    	// Offset of the next page. It grows by PAGE_SIZE after every request, whether the request
    	// succeeded or failed.
    	int skip = 0;
    	
    	do{
    		// Reset before each request, so a page that fails before reading its data ends the
    		// loop.
    		hasMorePage = false;
			short result_code = -1;
			String errMsgStr = null;
			int msgWhat = 104;
			// Each page gets a fresh reply object. The path entry set on it is the request's own
			// object, so any change made to it below also changes the request and every later
			// page.
			MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
			msgObjReturn.setMsgId(msgObj.getMsgId());
			
			msgObjReturn.setFileObjPath(msgObj.getFileObjPath());
			
			
			String newPath = listPath;
			
			// For example, the third page requests listPath + "?limit=200&offset=400".
			newPath += "?limit=" + PAGE_SIZE + "&offset=" + skip;
			
			try {
				LiveOperation operation = liveClient.get(newPath);
				JSONObject result = operation.getResult();
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String errorMessage = error.optString("message");
					String errorCode = error.optString("code");
					errMsgStr = errorCode;
					result_code = -1;
					MyLog.w(TAG, errorCode + ": " + errorMessage);
				} else {
					JSONArray data = result.optJSONArray("data");	
					
					if(data != null){
						// Exactly 200 items means another page is requested. For 450 items the
						// pages hold 200, 200 and 50 and are sent as pages 1, 2 and 3, with the
						// end flag only on page 3. For 400 items a third, empty page carries the
						// end flag and no files.
						hasMorePage = (data.length() == PAGE_SIZE);
					}
					
					if (data != null && data.length() > 0) {		
						MyLog.d(TAG,"data.length(): " + data.length());
						FileObj[] folderList = new FileObj[data.length()];
						for (int i = 0; i < data.length(); i++) {
							
							SkyDriveFile obj = SkyDriveFile.create(data
									.optJSONObject(i));
							
							boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(obj);

							String last_modify_date = obj.getUpdatedTime();
							
							// The Z in the pattern reads a numeric offset such as +0000. Text it
							// cannot read throws ParseException, which fails the whole page rather
							// than just this item.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date date;
							long lastModified = 0;
							
							date = simpleDateFormat.parse(last_modify_date);
							lastModified = date == null ? 0 : date.getTime();
							
							String createdTime = obj.getCreatedTime();
							
							// Folders get the permission string "DWR" and files get "-WR". The
							// last argument is always false here.
							folderList[i] = new FileObj(obj.getName(),
									parentPath, isFolder,
									obj.getSize(),
									lastModified,
									isFolder ? "DWR" : "-WR",
									false);
							folderList[i].setFileId(obj.getId());
							folderList[i].setParentId(obj.getParentId());
							// the real id of the home folder is the parent id of its children
							if(isHomeFolder) {
								// Cleared after the first item, so the real id is taken only once,
								// from the first entry's parent id, and written into the shared
								// path entry.
								isHomeFolder = false;
								msgObjReturn.getFileObjPath().setFileId(obj.getParentId());
							}
							// The thumbnail flag depends only on whether a thumbnail source
							// exists, not on which preview uri is chosen below.
							boolean hasThumbnail = SkyDriveFileUtility.getThumbnailSource(obj) != null;
							folderList[i].setHasThumbnail(hasThumbnail);
							
							String thumbnailUri;
							// Photos use the normal-size source as their preview uri. Every other
							// type uses the item's thumbnail url.
							if(obj.getType().equals("photo")){
								thumbnailUri = SkyDriveFileUtility.getNormalSource(obj);
							}else{
								thumbnailUri = obj.getThumbnailUrl();
    						}
							folderList[i].setThumbnailUri(thumbnailUri);
							
							if(obj.getType().equals("photo")){
								ImageObj imageObj = new ImageObj(obj.getWidth(), obj.getHeight());
    							imageObj.setCameraMake(obj.getCameraMake());
								imageObj.setCameraModel(obj.getCameraModel());
								// Location fields are copied only when the raw JSON item has a
								// location object, and obj.getLocation() is read only in that
								// case.
								JSONObject location = data
                                        .optJSONObject(i).optJSONObject("location");
                                if (location != null) {
                                    Location location2 = obj.getLocation();
                                    imageObj.setLocationAltitude(location2.getAltitude());
                                    imageObj.setLocationLatitude(location2.getLatitude());
                                    imageObj.setLocationLongitude(location2.getLongitude());
                                }
                                folderList[i].setImage(imageObj);
                            }else if(obj.getType().equals("audio")){
                            	AudioObj audioObj = new AudioObj(obj.getTitle(),obj.getAlbum(),obj.getArtist(),obj.getDuration());
                                folderList[i].setAudio(audioObj);
                            }
							// The created time uses the same formatter, so a parse failure here
							// also fails the page.
							Date createDate = simpleDateFormat.parse(createdTime);
                            long createTime = createDate == null ? 0 : createDate.getTime();
                            folderList[i].setCreateTime(createTime);
                            // The mime type comes from the file name's extension through
                            // FileUtility, not from the server response.
                            String mimeType = FileUtility.getMimeType(obj.getName());
                            folderList[i].setMimeType(mimeType);
                            Log.d(TAG, "name: "+obj.getName() +"; mimetype: "+ FileUtility.getMimeType(obj.getName()));
                        }
                        // A page with no items leaves the files array unset on its reply.
                        msgObjReturn.setFileObjFiles(folderList);
                    }
                    // An empty or missing data array still counts as success.
                    result_code = 1;
                }
            } catch (LiveOperationException liveOperationException) {
            	MyLog.d(TAG, "LiveOperationException: " + liveOperationException.getMessage());
            	liveOperationException.printStackTrace();
            	errMsgStr = "LiveOperationException";
            	result_code = -1;
			} catch (ParseException parseException) {
				MyLog.d(TAG, "ParseException: " + parseException.getMessage());
				parseException.printStackTrace();
				errMsgStr = "ParseException";
				result_code = -1;
			}catch (Exception exception) {
				MyLog.d(TAG, "exception: " + exception.getMessage());
				exception.printStackTrace();
				errMsgStr = "Exception";
				result_code = -1;
            } finally {
            	
            	// Page numbers count from 1 and include failed pages.
            	page_number += 1;
            	msgObjReturn.setPageNum(page_number);
            	// The end-page flag is the inverse of hasMorePage. A failed page has hasMorePage
            	// false, so it is both marked last and stops the loop.
            	if(!hasMorePage){
            		msgObjReturn.setEndPage(true);
            	}else{
            		msgObjReturn.setEndPage(false);
            	}

        		// On success errMsgStr is still null, and parseErrMsg turns that into 0.
        		msgObjReturn.setErrMsg(parseErrMsg(errMsgStr));
        		
        		msgObjReturn.setResultCode(result_code);
    			Message message = Message.obtain(null, msgWhat , msgObjReturn);
    			message.replyTo = replyTo;
    			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
    			MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
    			MyLog.d(TAG, "---------\tpage Number: " + msgObjReturn.getPageNum() + " ---------", true);
    			MyLog.d(TAG, "---------\tis end page: " + msgObjReturn.getEndPage() + " ---------", true);
    			// Sent from finally, so every request produces exactly one reply whatever its
    			// outcome. A failure therefore sends a last page marked as the end.
    			mCloudStorageHandler.sendMessage(message);
            }
    		skip += PAGE_SIZE;
    	}while(hasMorePage);

    }
    
    /**
     * Fetches one item's metadata and replies once on code 106 with the request object, whose path
     * entry is replaced by a new FileObj built from the response. Besides the fields the listing
     * fills, it sets the download source uri, a url expiry of now plus EXPIRE_TIME and the parent
     * folder's name, which comes from a second request on the parent id.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 106;
    	short result_code = -1;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}

		FileObj fileObj = msgObj.getFileObjPath();
		if(fileObj == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
		}
    		
		
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	String parentPath = fileObj.getFullPath();
    	String path = fileObj.getFileId();
    	if(path == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	// "root" is requested as the home path, and the reply then carries the home folder's real
    	// id from the response.
    	if("root".equals(path)){
    		path = HOME_FOLDER;
    	}
		try {
	    	LiveConnectClient liveClient = new LiveConnectClient(session);
			LiveOperation operation = liveClient.get(path);
			JSONObject result = operation.getResult();
			if (result.has("error")) {
				JSONObject error = result.optJSONObject("error");
				String errorMessage = error.optString("message");
				String errorCode = error.optString("code");
				errMsgStr = errorCode;
				result_code = -1;
				MyLog.w(TAG, errorCode + ": " + errorMessage);
			} else {
				SkyDriveFile obj = SkyDriveFile.create(result);
				
				boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(obj);

				String last_modify_date = obj.getUpdatedTime();
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date date;
				long lastModified = 0;
				
				date = simpleDateFormat.parse(last_modify_date);
				lastModified = date == null ? 0 : date.getTime();
				
				String createdTime = obj.getCreatedTime();
				
				FileObj folder = new FileObj(obj.getName(),
						parentPath, isFolder,
						obj.getSize(),
						lastModified,
						isFolder ? "DWR" : "-WR",
						false);
				folder.setFileId(obj.getId());
				folder.setParentId(obj.getParentId());
				boolean hasThumbnail = SkyDriveFileUtility.getThumbnailSource(obj) != null;
				folder.setHasThumbnail(hasThumbnail);
    			// The source uri is filled only here and in getFileUri. The listing does not fetch
    			// it.
    			folder.setSourceUri(obj.getSource());

				String thumbnailUri;
				if(obj.getType().equals("photo")){
					thumbnailUri = SkyDriveFileUtility.getNormalSource(obj);
				}else{
					thumbnailUri = obj.getThumbnailUrl();
				}
    			folder.setThumbnailUri(thumbnailUri);
    			// At a current time of t ms the expiry is t + 3,300,000, which is 55 minutes
    			// later.
    			folder.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
    			Log.d(TAG, "EXPIRE_TIME: "+System.currentTimeMillis()+EXPIRE_TIME);
    			
    			if(obj.getType().equals("photo")){
    				ImageObj imageObj = new ImageObj(obj.getWidth(), obj.getHeight());
    				imageObj.setCameraMake(obj.getCameraMake());
    				imageObj.setCameraModel(obj.getCameraModel());
    				JSONObject location = result.optJSONObject("location");
                    if (location != null) {
                        Location location2 = obj.getLocation();
                        imageObj.setLocationAltitude(location2.getAltitude());
                        imageObj.setLocationLatitude(location2.getLatitude());
                        imageObj.setLocationLongitude(location2.getLongitude());
                    }
                    folder.setImage(imageObj);
				}else if(obj.getType().equals("audio")){
                    AudioObj audioObj = new AudioObj(obj.getTitle(),obj.getAlbum(),obj.getArtist(),obj.getDuration());
                    folder.setAudio(audioObj);
                }	
				
				Date createDate = simpleDateFormat.parse(createdTime);
				long createTime = createDate == null ? 0 : createDate.getTime();
    			folder.setCreateTime(createTime);
                // The parent lookup is a second round trip. An error response there is only logged
                // and leaves the parent name unset, but an exception from it fails the whole
                // request.
                JSONObject result3 = liveClient.get(obj.getParentId()).getResult();
                if (result3.has("error")) 
                	MyLog.d(TAG, "error when get parent name");
                else 
                	folder.setParentName(result3.optString("name"));
				// The reply no longer holds the FileObj the caller sent, only the one built from
				// the response.
				msgObj.setFileObjPath(folder);
    			result_code = 1;
			}
		} catch (LiveOperationException liveException) {
			MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
			liveException.printStackTrace();
			errMsgStr = "LiveOperationException";
			result_code = -1;
		} catch (ParseException parseException) {
			MyLog.d(TAG, "ParseException: " + parseException.getMessage());
			parseException.printStackTrace();
			errMsgStr = "ParseException";
			result_code = -1;
		}catch (Exception exception) {
			MyLog.d(TAG, "Exception: " + exception.getMessage());
			exception.printStackTrace();
			errMsgStr = "Exception";
			result_code = -1;
		} finally {
			// Runs on every path after the checks, so the request object is always sent back
			// exactly once.
			msgObj.setResultCode(result_code);
			msgObj.setErrMsg(parseErrMsg(errMsgStr));
			Message message = Message.obtain(null, msgWhat, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_INFO", true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(message);
		}
    }
    
    /**
     * Downloads a preview bitmap for each file in the request and replies once per file on code
     * 107. For photos the argument chooses the image size, and other types use their thumbnail
     * url. The session is rebuilt as in getFolderList before anything else is checked.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo){
        final int msgWhat = 107;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}

    	
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	// Argument naming the wanted photo size. Only the three exact names below choose a size;
    	// null, a single character or any other text falls back to the thumbnail source.
    	String sizeString = msgObj.getArgument();

        MyLog.d(TAG,"sizeString: " + sizeString);
    	
    	FileObj[] filesobj;
    	// As in splitTask, a set path entry wins over the files array, so after splitting there is
    	// one entry to handle.
    	if(msgObj.getFileObjPath() != null){
        	filesobj = new FileObj[]{
			    msgObj.getFileObjPath()
    		};
    	}else{
    		filesobj = msgObj.getFileObjFiles();
    	}
    	
    	if(filesobj == null || filesobj.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
    	LiveConnectClient liveClient = new LiveConnectClient(session);
    	for(int i = 0, num = filesobj.length; i < num; i++){
			short err_code = -1;
			String errMsgStr = null;
    		
    		// A missing entry or id is answered with error 5 on the request object, with that
    		// entry as its path. The loop then goes on to the next file.
    		if(filesobj[i] == null || filesobj[i].getFileId() == null){
        		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
    			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    			msgObj.setFileObjPath(filesobj[i]);
        		sendErrMsg(msgObj, replyTo, msgWhat, 5);
        		continue;
        	}
    		// The bitmap is set on the object that FileObj.clone returns, and that object, not the
    		// request's entry, is placed in the reply.
    		FileObj fileobj = FileObj.clone(filesobj[i]);
        	String path = fileobj.getFileId();
    		
			try {
				
				// The file id is used directly as the request path. Unlike the other operations,
				// "root" is not replaced here.
				LiveOperation operation = liveClient.get(path);

    			JSONObject result = operation.getResult();
    			
    			if (result.has("error")) 
    			{
    				JSONObject error = result.optJSONObject("error");
    				String errorMessage = error.optString("message");
    				String errorCode = error.optString("code");
    				errMsgStr = errorCode;
    				MyLog.w(TAG, errorCode + ": " + errorMessage);
                }
    			else 
    			{
    				String thumbnailUrl;
    				SkyDriveFile obj = SkyDriveFile.create(operation.getResult());
    				
    				if(obj.getType().equals("photo")){
    					if(sizeString != null && sizeString.length() > 1){
    						if(sizeString.equals("FULL_2048x2048")){
    							thumbnailUrl = SkyDriveFileUtility.getFullSource(obj);
    						}else if(sizeString.equals("NORMAL_800x800")){
    							thumbnailUrl = SkyDriveFileUtility.getNormalSource(obj);
    						}else if(sizeString.equals("ALBUM_176x176")){
    							thumbnailUrl = SkyDriveFileUtility.getAlbumSource(obj);
    						}else{
    							thumbnailUrl = SkyDriveFileUtility.getThumbnailSource(obj);
    						}
    					}else{
    						thumbnailUrl = SkyDriveFileUtility.getThumbnailSource(obj);
    					}
    				}else{
						thumbnailUrl = obj.getThumbnailUrl();
    				}
    				
    				// A missing url, or the literal text "null", counts as success with no bitmap,
    				// so files without previews still get a success reply.
    				if(thumbnailUrl != null && !thumbnailUrl.equals("null")){
    					LiveDownloadOperation operation_bm = liveClient.download(thumbnailUrl);
    					// The downloaded stream is decoded in one call. A null bitmap, for example
    					// from data that is not an image, gives result -1 and error 999 through
    					// the unrecognised error text.
    					Bitmap bitmap = BitmapFactory.decodeStream(operation_bm.getStream());
    					if(bitmap != null){
    						MyLog.d(TAG, obj.getName() + " - setThumbnail : " + bitmap.getWidth() + " x "
    								+ bitmap.getHeight());
            				fileobj.setThumbnail(bitmap);
							err_code = 1;
    					}else{
    						errMsgStr = "can't get bitmap";
    					}
    				}else{
    					err_code = 1;
    				}
                }
			} catch (LiveOperationException liveException) {
				MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
				liveException.printStackTrace();
    			errMsgStr = "LiveOperationException";
			} catch (Exception exception) {
				MyLog.d(TAG, "Exception: " + exception.getMessage());
				exception.printStackTrace();
				errMsgStr = "Exception";
			} finally {
				// Built in finally, so every file that passed the null checks gets exactly one
				// reply, carrying the request's storage, argument and thumbnail type with the
				// cloned file as its path.
				MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
				msgObjReturn.setArgument(msgObj.getArgument());
				msgObjReturn.setThumbnailType(msgObj.getThumbnailType());
				msgObjReturn.setFileObjPath(fileobj);
				
				msgObjReturn.setResultCode(err_code);
    			msgObjReturn.setErrMsg(parseErrMsg(errMsgStr));
    			Message message = Message.obtain(null, msgWhat, msgObjReturn);
    			message.replyTo = replyTo;
    			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
    			MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
    			mCloudStorageHandler.sendMessage(message);
			}
    	}
    	
    }
    
    /**
     * Moves or copies the listed items into the folder given by the path entry and reports on code
     * 110. After each step it sends a progress reply with result 2. A failure sends a reply with
     * -1 and ends the operation. When every step has succeeded it sends a final reply with result
     * 1.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 110;
    	short result_code = -1;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
    	FileObj mFileObjDir = msgObj.getFileObjPath();
    	FileObj[] mFileObjFiles = msgObj.getFileObjFiles();
    	
    	if(mFileObjDir == null || mFileObjFiles == null || mFileObjFiles.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	// "1": move the files, otherwise copy them
    	String arg = msgObj.getArgument();
        String targetPath = mFileObjDir.getFileId();
        // Both the target id and the argument are required. A null argument gives error 5 rather
        // than defaulting to copy.
        if(targetPath == null || arg == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
        }

        MyLog.d(TAG,"target folder id: " + targetPath);
        
    	if("root".equals(targetPath)){
    		targetPath = HOME_FOLDER;
    	}
        
        LiveConnectClient liveClient = new LiveConnectClient(session);
        // Move branch: each item takes one move call, and progress counts items. Moving 3 items
        // sends progress 1/3, 2/3 and 3/3, followed by the final result.
        if(arg.equals("1")){
        		LiveOperation operation;
				for(int iCopyFile = 0, nCopyFileSize = mFileObjFiles.length; iCopyFile < nCopyFileSize; iCopyFile++){
					String source_dir_id = mFileObjFiles[iCopyFile].getFileId();			
					
					// A missing id stops the loop with error 5 on the request object. Items
					// already moved stay moved.
					if(source_dir_id == null){
						MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
						MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
						sendErrMsg(msgObj, replyTo, msgWhat, 5);
						return;
					}
					
					// Each reply is a fresh object echoing the request's files, path, argument and
					// message id.
					MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
            		msgObjReturn.setFileObjFiles(msgObj.getFileObjFiles());
                	msgObjReturn.setFileObjPath(msgObj.getFileObjPath());
               	 	msgObjReturn.setArgument(msgObj.getArgument());
    				msgObjReturn.setMsgId(msgObj.getMsgId());
					
					short err_code = -1;
					String errMsgStrReturn = null;
					
					try {
						MyLog.d(TAG,"Befor move---target folder id: " + targetPath);
						operation = liveClient.move(source_dir_id, targetPath);
						JSONObject result = operation.getResult();
						if (result.has("error")) {
							JSONObject error = result.optJSONObject("error");
		            		String errorMessage = error.optString("message");
		            		String errorCode = error.optString("code");
		            		MyLog.w(TAG, errorCode + ": " + errorMessage);
		            		err_code = -1;
		            		errMsgStrReturn = errorCode;
		            	} else {
		            		err_code = 1;
		            	}
					} catch (LiveOperationException liveException) {
						MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
						liveException.printStackTrace();
						err_code = -1;
	            		errMsgStrReturn = "LiveOperationException";
					} catch (Exception exception) {
						MyLog.d(TAG, "Exception: " + exception.getMessage());
						exception.printStackTrace();
	            		err_code = -1;
	            		errMsgStrReturn = "Exception";
					} finally {
						
						// Success is reported as result 2 with the item count as progress. A
						// failure keeps -1 and its mapped error.
						if(err_code == 1){
		            		msgObjReturn.setResultCode(2);
							msgObjReturn.setCopyProgress(iCopyFile + 1, nCopyFileSize);
						}else{
							msgObjReturn.setResultCode(err_code);
	        			}
		        		msgObjReturn.setErrMsg(parseErrMsg(errMsgStrReturn));
						Message message = Message.obtain(null, msgWhat, msgObjReturn);
						message.replyTo = replyTo;
						MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
						MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
						if(msgObjReturn.getResultCode() == 2){
							MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
							MyLog.d(TAG, "---------\tcopy size: " + msgObjReturn.getCopySize() + 
									" total size: " + msgObjReturn.getCopyTotalSize() + " ---------", true);
						}else{
							MyLog.d(TAG, "---------\tcopy finishes ---------", true);
						}
						mCloudStorageHandler.sendMessage(message);
						
						// Returning from inside finally ends the whole operation after the failure
						// reply, so no final reply follows.
						if(err_code == -1)
							return;
					}
        		}
				
				// progress messages carry no final result, so send an extra message to notify it
				MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
        		msgObjReturn.setFileObjFiles(msgObj.getFileObjFiles());
            	msgObjReturn.setFileObjPath(msgObj.getFileObjPath());
           	 	msgObjReturn.setArgument(msgObj.getArgument());
				msgObjReturn.setMsgId(msgObj.getMsgId());
				
        		// No error is set on this final object. It only signals completion.
        		msgObjReturn.setResultCode(1);

				Message message = Message.obtain(null, msgWhat , msgObjReturn);
				message.replyTo = replyTo;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
				MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
				MyLog.d(TAG, "---------\tcopy finishes ---------", true);
				mCloudStorageHandler.sendMessage(message);
            	
				
        }else{
        		
		    	// Copy branch: SkyDriveFileUtility.expandFiles turns the selection into a flat
		    	// list of CopyFile entries plus a total byte size. Any failure there is reported
		    	// once, with the request object, and nothing is copied.
		    	ExpandSkyDriveFilesInfo expandSkyDriveFilesInfo = null;
		    	try {
		    		expandSkyDriveFilesInfo = SkyDriveFileUtility.expandFiles(liveClient, mFileObjFiles);
		    		result_code = 1;
		    	} catch (LiveOperationException liveException) {
		    		MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
		    		liveException.printStackTrace();
		    		errMsgStr = "LiveOperationException";
		    		result_code = -1;
				} catch (IOException ioException) {
		    		MyLog.d(TAG, "IOException: " + ioException.getMessage());
					ioException.printStackTrace();
		    		errMsgStr = "IOException";
		    		result_code = -1;
				} catch (JSONException jsonException) {
		    		MyLog.d(TAG, "JSONException: " + jsonException.getMessage());
					jsonException.printStackTrace();
		    		errMsgStr = "JSONException";
		    		result_code = -1;
				} catch (Exception exception) {
		    		MyLog.d(TAG, "Exception: " + exception.getMessage());
					exception.printStackTrace();
		    		errMsgStr = "Exception";
		    		result_code = -1;
				}
		    	
		    	if(result_code == -1){
		    		msgObj.setResultCode(result_code);
		    		msgObj.setErrMsg(parseErrMsg(errMsgStr));
		    		Message message = Message.obtain(null, msgWhat , msgObj);
		    		message.replyTo = replyTo;
		    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
		    		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
		    		mCloudStorageHandler.sendMessage(message);
		    		return;
		    	}
		    	
		    	// Total bytes, used as the denominator of the progress reported after each entry.
		    	long copyToatalSize = (long) expandSkyDriveFilesInfo.totalSize;
		    	FileObj[] filesobj = new FileObj[expandSkyDriveFilesInfo.files.size()];
		    	
		    	MyLog.d(TAG, "expandSkyDriveFilesInfo size : " + expandSkyDriveFilesInfo.files.size());
		    	
		    	// source folder id -> id of the folder created for it in the target
		    	HashMap<String, String> idsMap = new HashMap<String, String>();
		    	// Bytes counted so far across all entries. It only ever grows.
		    	long copySize = 0;
		    	
		    	for(int i = 0, num = expandSkyDriveFilesInfo.files.size(); i < num; i++){
		    		short err_code = -1;
		    		String msgstr = null;
		    		
		    		MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
		    		msgObjReturn.setFileObjFiles(msgObj.getFileObjFiles());
		        	msgObjReturn.setFileObjPath(msgObj.getFileObjPath());
		       	 	msgObjReturn.setArgument(msgObj.getArgument());
					msgObjReturn.setMsgId(msgObj.getMsgId());

		            LiveOperation operation;
		    		try {
		    			SkyDriveFileUtility.CopyFile copyFile = expandSkyDriveFilesInfo.files.get(i);

						MyLog.d(TAG, "-------CofyFiles: ----------"+i);
						MyLog.d(TAG, "name: "+copyFile.mFileName);
						MyLog.d(TAG, "mParentId: "+copyFile.mParentId);
						
						// Folders are not copied as such. A folder of the same name is created
						// under its mapped parent with a POST, and the new folder's id is stored
						// so the entry's children land inside it.
						if(copyFile.mIsDirectory == true){

		        			JSONObject jsonObject = new JSONObject();
		                    jsonObject.put("name", copyFile.mFileName);
		                    // The lookup relies on each folder coming before its children in the
		                    // list. An entry whose parent was not created in this run, such as a
		                    // top-level item, goes into the target folder itself.
		                    String _targetPath = idsMap.get(copyFile.mParentId); 
		                    if(_targetPath == null){
		                        _targetPath = targetPath;
		                    }
		                    operation = liveClient.post(_targetPath, jsonObject);
		                    JSONObject result = operation.getResult();
		                    if (result.has("error")) {
		                    		JSONObject error = result.optJSONObject("error");
		                    		String errorMessage = error.optString("message");
		                    		String errorCode = error.optString("code");
		                    		MyLog.w(TAG, errorCode + ": " + errorMessage);
		                    		err_code = -1;
		                    		msgstr = errorCode;
		                    }
		                    else {
		                    		err_code = 1;
		                        // Maps the source folder's id to the id of its new copy, which the
		                        // folder's later children look up through their mParentId.
		                        idsMap.put(copyFile.mFileId, result.optString("id"));
		                    }
						}
						else
						{
	                		String _targetPath = idsMap.get(copyFile.mParentId); 
	                    if(_targetPath == null){
	                        _targetPath = targetPath;
	                    }
	                    // Files are copied with the client's copy call into the mapped folder, or
	                    // into the target folder when no mapping exists.
	                    operation = liveClient.copy(copyFile.mFileId, _targetPath);
	                    JSONObject result = operation.getResult();
	                    if (result.has("error")) {
	                    		JSONObject error = result.optJSONObject("error");
	                    		String errorMessage = error.optString("message");
	                    		String errorCode = error.optString("code");
	                    		MyLog.w(TAG, errorCode + ": " + errorMessage);
	                    		err_code = -1;
	                    		msgstr = errorCode;
	                    }
	                    else {
	                    		err_code = 1;
	                    }
						}

						// Progress is cumulative and counted in bytes. Entries of 100 and 300
						// bytes with a total of 400 report 100/400 and then 400/400. The size is
						// added even when the response held an error, since that branch does not
						// throw.
						copySize += copyFile.mSize;
						
						msgObjReturn.setCopyProgress(copySize, copyToatalSize);
					} catch (LiveOperationException liveException) {
						MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
						liveException.printStackTrace();
						err_code = -1;
						msgstr = "LiveOperationException";
					} catch (JSONException exception) {
						MyLog.d(TAG, "JSONException: " + exception.getMessage());
						exception.printStackTrace();
						err_code = -1;
						msgstr = "JSONException";
					} catch (Exception exception) {
						MyLog.d(TAG, "Exception: " + exception.getMessage());
						exception.printStackTrace();
						err_code = -1;
						msgstr = "Exception";
					} finally {
						
						// As in the move branch, a success becomes result 2 and a failure keeps
						// -1.
						if(err_code == 1){
		            		msgObjReturn.setResultCode(2);
						}else{
							msgObjReturn.setResultCode(err_code);
	        			}
		        		msgObjReturn.setErrMsg(parseErrMsg(msgstr));
						Message message = Message.obtain(null, msgWhat, msgObjReturn);
						message.replyTo = replyTo;
						MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
						MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
						if(msgObjReturn.getResultCode() == 2){
							MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
							MyLog.d(TAG, "---------\tcopy size: " + msgObjReturn.getCopySize() + 
									" total size: " + msgObjReturn.getCopyTotalSize() + " ---------", true);
						}else{
							MyLog.d(TAG, "---------\tcopy finishes ---------", true);
						}
						mCloudStorageHandler.sendMessage(message);
						
						// As in the move branch, returning here skips the final reply after a
						// failure.
						if(err_code == -1)
							return;
						
					}
				}
	    		
	    		// progress messages carry no final result, so send an extra message to notify it
				MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
            	msgObjReturn.setFileObjFiles(msgObj.getFileObjFiles());
            	msgObjReturn.setFileObjPath(msgObj.getFileObjPath());
           	 	msgObjReturn.setArgument(msgObj.getArgument());
				msgObjReturn.setMsgId(msgObj.getMsgId());
				
            	msgObjReturn.setResultCode(1);

    			Message message = Message.obtain(null, msgWhat , msgObjReturn);
    			message.replyTo = replyTo;
    			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
    			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
    			MyLog.d(TAG, "---------\tcopy finishes ---------", true);
    			mCloudStorageHandler.sendMessage(message);
        }
    }
    
    /**
     * Creates a folder, named by the first files entry, inside the folder whose id is in the path
     * entry, then replies with the request object on code 111.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 111;
    	short result_code = -1;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
    	FileObj mFileObjDir = msgObj.getFileObjPath();
    	FileObj[] mFileObjFiles = msgObj.getFileObjFiles();

    	
    	// The name is taken from the first files entry only. Any further entries are ignored.
    	if(mFileObjDir == null || mFileObjFiles == null || mFileObjFiles.length == 0 || mFileObjFiles[0] == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
		
    	String path = mFileObjDir.getFileId();
    	String folder_name = mFileObjFiles[0].getFileName();
        if(path == null || folder_name == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
        }
    	if("root".equals(path)){
    		path = HOME_FOLDER;
    	}

		try {

        	LiveConnectClient liveClient = new LiveConnectClient(session);
        	JSONObject jsonObject = new JSONObject();
            // The POST body holds just the name, for example {"name":"Photos"}.
            jsonObject.put("name", folder_name);
            LiveOperation operation = liveClient.post(path, jsonObject);
            
            JSONObject result = operation.getResult();
            if (result.has("error")) {
            		JSONObject error = result.optJSONObject("error");
            		String errorMessage = error.optString("message");
            		String errorCode = error.optString("code");
            		MyLog.w(TAG, errorCode + ": " + errorMessage);
            		result_code = -1;
            		errMsgStr = errorCode;
            	} else {
            		result_code = 1;
            		// On success the new entry's parent id is set to the id as sent. For the home
            		// folder it therefore stays "root" rather than the path used for the request.
            		msgObj.getFileObjFiles()[0].setParentId(mFileObjDir.getFileId());
            	}
		} catch (JSONException jsonException) {
			MyLog.d(TAG, "JSONException: " + jsonException.getMessage());
			jsonException.printStackTrace();
			result_code = -1;
			errMsgStr = "JSONException";
		} catch (LiveOperationException liveException) {
			MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
			liveException.printStackTrace();
			result_code = -1;
			errMsgStr = "LiveOperationException";
		}  catch (Exception exception) {
			MyLog.d(TAG, "Exception: " + exception.getMessage());
			exception.printStackTrace();
			result_code = -1;
			errMsgStr = "Exception";
		} finally {
			msgObj.setResultCode(result_code);
			msgObj.setErrMsg(parseErrMsg(errMsgStr));
			Message message = Message.obtain(null, msgWhat, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(message);
		}
    }
    
    /**
     * Deletes each listed item in turn and sends one reply on code 112 with the request object.
     * The loop stops at the first error response, and items deleted before it stay deleted.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 112;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
    	FileObj[] mFileObjFiles = msgObj.getFileObjFiles();
    	
    	if(mFileObjFiles == null || mFileObjFiles.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	// Starts at -1, so a request that fails on its first item reports failure.
    	short result_code = -1;
    	
		try {
        	LiveConnectClient liveClient = new LiveConnectClient(session);
        	for(FileObj del_file : mFileObjFiles){

        		// A missing entry or id ends the request with error 5. Earlier items are already
        		// deleted, and only this error reply is sent.
        		if(del_file == null || del_file.getFileId() == null){
            		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
					MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            		sendErrMsg(msgObj, replyTo, msgWhat, 5);
            		return;
            	}

        		String path = del_file.getFileId();
				LiveOperation operation = liveClient.delete(path); 
                JSONObject result = operation.getResult();
                if (result.has("error")) {
                		JSONObject error = result.optJSONObject("error");
                		String errorMessage = error.optString("message");
                		String errorCode = error.optString("code");
                		MyLog.w(TAG, errorCode + ": " + errorMessage);
                		errMsgStr = errorCode;
                		result_code = -1;
                		break;
                } else {
                		result_code = 1;
                }
        	}
		} catch (LiveOperationException liveException) {
			MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
			liveException.printStackTrace();
			errMsgStr = "LiveOperationException";
		}  catch (Exception exception) {
			MyLog.d(TAG, "Exception: " + exception.getMessage());
			exception.printStackTrace();
			errMsgStr = "Exception";
		}
		msgObj.setResultCode(result_code);
		msgObj.setErrMsg(parseErrMsg(errMsgStr));
		Message message = Message.obtain(null, msgWhat, msgObj);
		message.replyTo = replyTo;
		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
		MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
		mCloudStorageHandler.sendMessage(message);
    }
    
    /**
     * Renames the item in the path entry to the name of the first files entry using a PUT of
     * {"name": ...}. It then replaces the path entry with a FileObj built from the updated item
     * and its parent's name and replies on code 113.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 113;
    	short result_code = -1;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
    	FileObj mFileObjRename = msgObj.getFileObjPath();
    	FileObj[] mFileObjFiles = msgObj.getFileObjFiles();
    	if(mFileObjRename == null || mFileObjFiles == null || mFileObjFiles.length == 0 || mFileObjFiles[0] == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	String new_name = mFileObjFiles[0].getFileName();
		String path = mFileObjRename.getFileId();
		if(path == null || new_name == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
		}
		
		try {
        	LiveConnectClient liveClient = new LiveConnectClient(session);
        	
        	JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", new_name);
            LiveOperation operation = liveClient.put(path, jsonObject);
            
            JSONObject result = operation.getResult();
            if (result.has("error")) {
            	JSONObject error = result.optJSONObject("error");
            	String errorMessage = error.optString("message");
            	String errorCode = error.optString("code");
            	MyLog.w(TAG, errorCode + ": " + errorMessage);
            	result_code = -1;
            	errMsgStr = errorCode;
            }
            else {
            	SkyDriveFile obj = SkyDriveFile.create(result);
    			
				boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(obj);

				String last_modify_date = obj.getUpdatedTime();
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date;
				long lastModified = 0;
				
				date = simpleDateFormat.parse(last_modify_date);
				lastModified = date == null ? 0 : date.getTime();
				
				String createdTime = obj.getCreatedTime();

				// The parent path is left empty. Only the parent's name is filled in, by the
				// lookup below.
				FileObj folder = new FileObj(obj.getName(),	"", isFolder,
						obj.getSize(),	lastModified,
						isFolder ? "DWR" : "-WR",false);
    			folder.setFileId(obj.getId());
    			folder.setParentId(obj.getParentId());
    			boolean hasThumbnail = SkyDriveFileUtility.getThumbnailSource(obj) != null;
    			folder.setHasThumbnail(hasThumbnail);
    			folder.setSourceUri(obj.getSource());

    			// Unlike the listing, photos here keep the plain thumbnail url, and only width and
    			// height are copied into the image info.
    			folder.setThumbnailUri(obj.getThumbnailUrl());
    			if(obj.getType().equals("photo")){
    				ImageObj imageObj = new ImageObj(obj.getWidth(), obj.getHeight());
    				folder.setImage(imageObj);
    			}else if(obj.getType().equals("audio")){
    				AudioObj audioObj = new AudioObj(obj.getTitle(),obj.getAlbum(),obj.getArtist(),obj.getDuration());
    				folder.setAudio(audioObj);
    			}
    			
				Date createDate = simpleDateFormat.parse(createdTime);
				long createTime = createDate == null ? 0 : createDate.getTime();
    			folder.setCreateTime(createTime);

			    // Extra request for the parent's name. An error response is only logged, and the
			    // rename still succeeds.
			    JSONObject result3 = liveClient.get(obj.getParentId()).getResult();
			    if (result3.has("error")) 
			    	MyLog.d(TAG, "error when get parent name");
			    else 
			    	folder.setParentName(result3.optString("name"));
    			result_code = 1;
    			msgObj.setFileObjPath(folder);
            }

		} catch (LiveOperationException liveException) {
			MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
			liveException.printStackTrace();
			result_code = -1;
			errMsgStr = "LiveOperationException";
		} catch (JSONException jsonException) {
			MyLog.d(TAG, "JSONException: " + jsonException.getMessage());
			jsonException.printStackTrace();
			result_code = -1;
			errMsgStr = "JSONException";
		} catch (ParseException parseException) {
			MyLog.d(TAG, "ParseException: " + parseException.getMessage());
			parseException.printStackTrace();
			result_code = -1;
			errMsgStr = "ParseException";
		}  catch (Exception exception) {
			MyLog.d(TAG, "Exception: " + exception.getMessage());
			exception.printStackTrace();
			result_code = -1;
			errMsgStr = "Exception";
		} finally {
			msgObj.setResultCode(result_code);
			msgObj.setErrMsg(parseErrMsg(errMsgStr));
			Message message = Message.obtain(null, msgWhat, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(message);
		}
    }
    
    /**
     * Searches the whole drive for the argument text and pages through the results as
     * getFolderList does. It sends one reply per page on code 115, with the page number and end
     * flag.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 115;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
    	String keyword = msgObj.getArgument();
    	// Only null is rejected; an empty keyword is sent as it is.
    	if(keyword == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	int page_number = 0;
    	
    	boolean hasMorePage = false;
    	int skip = 0;
    	
    	LiveConnectClient liveClient = new LiveConnectClient(session);
    	
    	// The offset is left open at the end of the path, so each page just appends its skip.
    	// Uri.encode escapes the keyword, so "a b" becomes "a%20b".
    	String path = HOME_FOLDER + "/search?q=" + Uri.encode(keyword) + "&limit=" + PAGE_SIZE + "&offset=";
    	
    	do{
    		hasMorePage = false;
			short err_code = -1;
			String errMsgStr = null;
			MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
			// Each page reply echoes the keyword as its argument along with the message id.
			msgObjReturn.setArgument(keyword);
			msgObjReturn.setMsgId(msgObj.getMsgId());
			try {
	    		
				LiveOperation operation;
				
				operation = liveClient.get(path + skip);
				
	    		JSONObject result = operation.getResult();
	    		if (result.has("error")) {
	    			JSONObject error = result.optJSONObject("error");
	    			String errorMessage = error.optString("message");
	               	String errorCode = error.optString("code");
	               	MyLog.w(TAG, errorCode + ": " + errorMessage);
	            	err_code = -1;
	               	errMsgStr = errorCode;
	            }else {
	            	JSONArray data = result.optJSONArray("data");	
	            	
	            	// Same end test as the listing: exactly 200 results means another page is
	            	// requested.
	            	hasMorePage = (data != null && data.length() == PAGE_SIZE);
	            	
					if (data != null && data.length() > 0) {		
						FileObj[] folderList = new FileObj[data.length()];
						
						for (int i = 0; i < data.length(); i++) {
							
							SkyDriveFile obj = SkyDriveFile.create(data
									.optJSONObject(i));
							
							boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(obj);

							String last_modify_date = obj.getUpdatedTime();
							
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date date;
							long lastModified = 0;
							
							date = simpleDateFormat.parse(last_modify_date);
							lastModified = date == null ? 0 : date.getTime();
							
							String createdTime = obj.getCreatedTime();
							
							// Search results get an empty parent path and no mime type.
							folderList[i] = new FileObj(obj.getName(),
									"", isFolder,
									obj.getSize(),
									lastModified,
									isFolder ? "DWR" : "-WR",
									false);
			    			folderList[i].setFileId(obj.getId());
			    			folderList[i].setParentId(obj.getParentId());
			    			boolean hasThumbnail = SkyDriveFileUtility.getThumbnailSource(obj) != null;
			    			folderList[i].setHasThumbnail(hasThumbnail);

			    			// Photos keep the plain thumbnail url here, as in renameFile.
			    			folderList[i].setThumbnailUri(obj.getThumbnailUrl());
			    			if(obj.getType().equals("photo")){
			    				ImageObj imageObj = new ImageObj(obj.getWidth(), obj.getHeight());
			    				imageObj.setCameraMake(obj.getCameraMake());
			    				imageObj.setCameraModel(obj.getCameraModel());
			    				JSONObject location = data
                                        .optJSONObject(i).optJSONObject("location");
                                if (location != null) {
                                    Location location2 = obj.getLocation();
                                    imageObj.setLocationAltitude(location2.getAltitude());
                                    imageObj.setLocationLatitude(location2.getLatitude());
                                    imageObj.setLocationLongitude(location2.getLongitude());
                                }
                                folderList[i].setImage(imageObj);
			    			}else if(obj.getType().equals("audio")){
			    				AudioObj audioObj = new AudioObj(obj.getTitle(),obj.getAlbum(),obj.getArtist(),obj.getDuration());
			    				folderList[i].setAudio(audioObj);
			    			}
			    			
							Date createDate = simpleDateFormat.parse(createdTime);
							long createTime = createDate == null ? 0 : createDate.getTime();
			    			folderList[i].setCreateTime(createTime);
							
		                    // Set on every pass of the loop. It is the same array each time and is
		                    // complete once the loop ends.
		                    msgObjReturn.setFileObjFiles(folderList);
		                }
	            	}
					
	            	err_code = 1;
	            }
            } catch (LiveOperationException liveException){
            	MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
            	liveException.printStackTrace();
    			errMsgStr = "LiveOperationException";
    		}catch (ParseException parseException) {
    			MyLog.d(TAG, "ParseException: " + parseException.getMessage());
    			parseException.printStackTrace();
    			errMsgStr = "ParseException";
    		} catch (Exception exception) {
    			MyLog.d(TAG, "Exception: " + exception.getMessage());
    			exception.printStackTrace();
    			errMsgStr = "Exception";
	        } finally {
				page_number += 1;
				msgObjReturn.setPageNum(page_number);
				// The end flag is the inverse of hasMorePage, as in the folder listing.
				if(!hasMorePage){
	            		msgObjReturn.setEndPage(true);
	            	}else{
	            		msgObjReturn.setEndPage(false);
	            }
	        		
				msgObjReturn.setErrMsg(parseErrMsg(errMsgStr));
				
				msgObjReturn.setResultCode(err_code);
				Message message = Message.obtain(null, msgWhat , msgObjReturn);
				message.replyTo = replyTo;
				MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
				MyLog.d(TAG, "---------\tpage Number: " + msgObjReturn.getPageNum() + " ---------", true);
				MyLog.d(TAG, "---------\tis end page: " + msgObjReturn.getEndPage() + " ---------", true);
				mCloudStorageHandler.sendMessage(message);
	            
				
	        }
    		// The offset moves on even after a failed page, but by then hasMorePage is false and
    		// the loop ends.
    		skip += PAGE_SIZE;
    	}while(hasMorePage);

    }
    
    /**
     * Collects all music, image or video files by running one search per file extension of the
     * chosen group and paging through each search, with one reply per page on code 119. Page
     * numbers continue across extensions, and the end flag is set only on an error or on the last
     * page of the last extension. Each item also gets its parent folder's name and times, fetched
     * once per parent id and cached for the whole request.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 119;	

    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	

    	int page_number = 0;
    	
    	boolean is_temp_empty = false;
    	boolean hasMorePage = false;
    	
    	LiveConnectClient liveClient = new LiveConnectClient(session);
    	
    	// The argument must be a decimal number. 101, 102 and 103 pick an extension group, and any
    	// other number gets error 5.
    	int mediaType = Integer.valueOf(msgObj.getArgument());
    	// For example, the first image request is "me/skydrive/search?limit=200&q=.jpg&offset=0".
    	// The extension itself is the search text.
    	String path = HOME_FOLDER + "/search?limit=" + PAGE_SIZE + "&q=";
    	
    	String[] FILE_EXT = null;
        switch (mediaType) {
            case 101: // music
                FILE_EXT = FILE_EXT_MUSIC;
                break;
            case 102: // image
                FILE_EXT = FILE_EXT_IMAGE;
                break;
            case 103: // video
                FILE_EXT = FILE_EXT_VIDEO;
                break;
            default:
                break;
        }
    	
    	if(FILE_EXT == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}
    	
    	// cache of parent folder info (name, modified time, created time) by parent id
    	HashMap<String,Object[]> parentInfoHashMap = new HashMap<String,Object[]>();
    	
    	// Extensions are searched in array order, each one starting from offset 0.
    	for(int i = 0; i < FILE_EXT.length; i++){
    		String pathj = path + FILE_EXT[i];
	    	int skip = 0;
	    	
	    	do{
	    		MyLog.d(TAG, "start---j: " + i);
	    		// Reset before each request, so a page that fails is neither treated as empty nor
	    		// followed by another page.
	    		is_temp_empty = false;
	    		hasMorePage = false;
				short err_code = -1;
				String errMsgStr = null;
				MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
				msgObjReturn.setArgument(msgObj.getArgument());
				msgObjReturn.setMsgId(msgObj.getMsgId());
				// Counts the parent lookups made for this page. It is only logged.
				int TEMPNUM = 0;
				try {
		    		
					LiveOperation operation;
					
					String newPath = pathj + "&offset=" + skip;
					
					MyLog.d(TAG, "j: "+i + "; searchPathForPage: " + newPath);
					
					operation = liveClient.get(newPath);
					
		    		JSONObject result = operation.getResult();
		    		if (result.has("error")) {
		    			JSONObject error = result.optJSONObject("error");
		    			String errorMessage = error.optString("message");
		               	String errorCode = error.optString("code");
		               	MyLog.w(TAG, errorCode + ": " + errorMessage);
		            	err_code = -1;
		               	errMsgStr = errorCode;
		            }else {
		            	JSONObject paging = result.optJSONObject("paging");
		            	
		            	
		            	JSONArray data = result.optJSONArray("data");	
		            	// Same end test as the other listings, applied within one extension.
		            	hasMorePage = (data != null && data.length() == PAGE_SIZE);
						if (data != null && data.length() > 0) {	
							MyLog.d(TAG,"size: " + data.length());
							FileObj[] folderList = new FileObj[data.length()];
							
							for (int j = 0; j < data.length(); j++) {
								
								SkyDriveFile obj = SkyDriveFile.create(data
										.optJSONObject(j));
								
								boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(obj);

								String last_modify_date = obj.getUpdatedTime();
	
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								long lastModified = 0;
								long createTime = 0;
								
								String createdTime = obj.getCreatedTime();
								// Date parse errors are swallowed per item here and leave 0,
								// whereas the other listings fail the page.
								try{
									Date temp;
									temp = simpleDateFormat.parse(last_modify_date);
									lastModified = temp == null ? 0 : temp.getTime();
									
									Date createDate = simpleDateFormat.parse(createdTime);
									createTime = createDate == null ? 0 : createDate.getTime();
								}catch (ParseException parseException){
									parseException.printStackTrace();
								}

								
								folderList[j] = new FileObj(obj.getName(),
										"", isFolder,
										obj.getSize(),
										lastModified,
										isFolder ? "DWR" : "-WR",false);
				    			folderList[j].setFileId(obj.getId());
				    			String parentId = obj.getParentId();
				    			folderList[j].setParentId(parentId);
				    			boolean hasThumbnail = SkyDriveFileUtility.getThumbnailSource(obj) != null;
				    			folderList[j].setHasThumbnail(hasThumbnail);
                                
                                String mimeType = FileUtility.getMimeType(obj.getName());
                                folderList[j].setMimeType(mimeType);
                                Log.d(TAG, "name: "+obj.getName() +"; mimetype: "+ FileUtility.getMimeType(obj.getName()));
				    			
				    			String thumbnailUri;
								if(obj.getType().equals("photo")){
									thumbnailUri = SkyDriveFileUtility.getNormalSource(obj);
								}else{
									thumbnailUri = obj.getThumbnailUrl();
								}
				    			folderList[j].setThumbnailUri(thumbnailUri);
				    			if(obj.getType().equals("photo")){
				    				ImageObj imageObj = new ImageObj(obj.getWidth(), obj.getHeight());
				    				imageObj.setCameraMake(obj.getCameraMake());
				    				imageObj.setCameraModel(obj.getCameraModel());
				    				JSONObject location = data
	                                        .optJSONObject(j).optJSONObject("location");
		                            if (location != null) {
		                                Location location2 = obj.getLocation();
		                                imageObj.setLocationAltitude(location2.getAltitude());
		                                imageObj.setLocationLatitude(location2.getLatitude());
		                                imageObj.setLocationLongitude(location2.getLongitude());
		                            }
	                                folderList[j].setImage(imageObj);
				    			}else if(obj.getType().equals("audio")){
									AudioObj audioObj = new AudioObj(obj.getTitle(),obj.getAlbum(),obj.getArtist(),obj.getDuration());
									folderList[j].setAudio(audioObj);
				    			}

								folderList[j].setCreateTime(createTime);
								// deal with parent path
								Object[] parentInfo = parentInfoHashMap.get(parentId);
								// The first item with a given parent id triggers a lookup, and
								// later items with that id reuse the cached entry.
								if(parentInfo == null){//parentInfoHashMap do not contain parentId, get it

									TEMPNUM++;
									try{
										JSONObject result2 = liveClient.get(parentId).getResult();

				                        // An error response leaves parentInfo null and caches
				                        // nothing, so the next item with the same parent asks
				                        // again.
				                        if (result2.has("error")) {
				                        	MyLog.d(TAG, "error when get parent name");
				                        }else{
				                        	String name2 = result2.optString("name");

											SkyDriveFile parentObj = SkyDriveFile.create(result2);
											String modify_date2 = parentObj.getUpdatedTime();
											String createdTime2 = parentObj.getCreatedTime();
											long modifyTime2 = 0;
											long createTime2 = 0;
											try{
												Date modifyDate = simpleDateFormat.parse(modify_date2);
												modifyTime2 = modifyDate == null ? 0 : modifyDate.getTime();
												Date createDate2 = simpleDateFormat.parse(createdTime2);
												createTime2 = createDate2 == null ? 0 : createDate2.getTime();
											}catch (ParseException parseException){
												parseException.printStackTrace();
											}
											
				                        	// Cached in the order name, modified time, created
				                        	// time, which the casts below rely on.
				                        	parentInfo = new Object[]{name2,modifyTime2,createTime2};
				                        	parentInfoHashMap.put(parentId, parentInfo);
				                        }
									}catch (LiveOperationException liveException){
				                        liveException.printStackTrace();
				                        // Rethrown so the outer handlers turn it into a failed
				                        // page, which ends the whole search.
				                        throw liveException;
									}catch (Exception e) {
				                        e.printStackTrace();
				                        throw e;
				                    }
								}
								
								if(parentInfo != null){
									folderList[j].setParentName((String)parentInfo[0]);
									folderList[j].setParentLastModified((Long)parentInfo[1]);
									folderList[j].setParentCreateTime((Long)parentInfo[2]);
								}
								// finish deal with parent path
			                }
							msgObjReturn.setFileObjFiles(folderList);
		            	}else{
		            		MyLog.d(TAG,"size: 0");
		            		// Marks this page as empty, so below it is reported only if this is
		            		// the last extension.
		            		is_temp_empty = true;
		            	}
						
		            	err_code = 1;
		            }
	            } catch (LiveOperationException liveException) {
	            	MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
	            	liveException.printStackTrace();
	            	err_code = -1;
	    			errMsgStr = "LiveOperationException";
	    		} catch (Exception exception) {
	    			MyLog.d(TAG, "Exception: " + exception.getMessage());
	    			exception.printStackTrace();
	    			errMsgStr = "Exception";
		        } finally {
		        	// Example with images (5 extensions): 250 .jpg hits give page 1 (200 items,
		        	// not end) and page 2 (50 items, not end). Empty .gif, .png and .jpeg pages
		        	// send nothing. An empty .bmp page is still sent, as page 3 with the end flag.
		        	if(err_code == -1 || (i == FILE_EXT.length - 1 && !hasMorePage)){
		        		msgObjReturn.setEndPage(true);
		        	}else{
		        		msgObjReturn.setEndPage(false);
		        	}
		        	// empty pages are only reported for the last extension
		        	if(!is_temp_empty || i == FILE_EXT.length - 1){
		            	MyLog.d(TAG, "TEMPNUM: " + TEMPNUM);
		        		page_number += 1;
		        		msgObjReturn.setPageNum(page_number);
		        		
		        		msgObjReturn.setResultCode(err_code);
						
		        		msgObjReturn.setErrMsg(parseErrMsg(errMsgStr));
						
						Message message = Message.obtain(null, msgWhat , msgObjReturn);
						message.replyTo = replyTo;
						MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
						MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
						MyLog.d(TAG, "---------\tpage Number: " + msgObjReturn.getPageNum() + " ---------", true);
						MyLog.d(TAG, "---------\tis end page: " + msgObjReturn.getEndPage() + " ---------", true);
						
						mCloudStorageHandler.sendMessage(message);
		        	}
		            
					// Any failure ends the whole search after its reply, and the remaining
					// extensions are not tried.
					if(err_code == -1)
						return;
					
		        }
	    		skip += PAGE_SIZE;
	    		MyLog.d(TAG, "end---j: " + i);
	    	}while(hasMorePage);
    	}
    }
    
    /**
     * Reads the quota resource, stores the total and used bytes on the request's storage object
     * and replies with that request object on code 103. Used is total minus available, so a total
     * of 7,000 with 2,500 available gives 4,500 used.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 103;
    	
    	short result_code = -1;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}

    	
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	LiveConnectClient liveClient;
		try {
			liveClient = new LiveConnectClient(session);
			
	    	LiveOperation operation = liveClient.get("/me/skydrive/quota");
	    	JSONObject result = operation.getResult();
	    	if (result.has("error")) {

	    		JSONObject error = result.optJSONObject("error");
	    		String errorMessage = error.optString("message");
       			String errorCode = error.optString("code");
       			MyLog.w(TAG, errorCode + ": " + errorMessage);
    			result_code = -1;
               	errMsgStr = errorCode;

	       	}else {
	       		SkyDriveFile skyDriveObj = SkyDriveFile.create(result);
	       		

	       		MyLog.d(TAG,"Total quota : " + Formatter.formatFileSize(mContext, skyDriveObj.getQuota())
	       				+ " , Used quota : " + Formatter.formatFileSize(mContext, skyDriveObj.getQuota() - skyDriveObj.getAvailable()));

            	// Written into the storage object the caller sent, so the values travel back with
            	// the reply.
            	msgObj.getStorageObj().setStorageQuota(skyDriveObj.getQuota());
            	msgObj.getStorageObj().setStorageQuotaUsed(skyDriveObj.getQuota() - skyDriveObj.getAvailable());
            	result_code = 1;
        	}
		} catch (LiveOperationException liveException) {
			MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
			liveException.printStackTrace();
			result_code = -1;
			errMsgStr = "LiveOperationException";
		}  catch (Exception exception) {
			MyLog.d(TAG, "Exception: " + exception.getMessage());
			exception.printStackTrace();
			result_code = -1;
			errMsgStr = "Exception";
		} finally {
			msgObj.setResultCode(result_code);
			msgObj.setErrMsg(parseErrMsg(errMsgStr));
			Message message = Message.obtain(null, msgWhat, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(message);
		}
    }

    /**
     * Refreshes the download source and preview uris of each listed file and replies once per file
     * on code 126. The caller's own FileObj entries are updated in place and returned as each
     * reply's path entry. On failure their uris are cleared and their expiry is set to 0.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo){
        final int msgWhat = 126;
		
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());

    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}

    	FileObj[] files = msgObj.getFileObjFiles();
    	
    	if(files == null || files.length == 0){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 5);
    		return;
    	}

	    
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	
    	for(int i = 0, num = files.length; i < num; i++){
    		short result_code = -1;
    		String errMsgStr = null;
			
    		// A missing entry or id gets error 5 on the request object, and the loop moves on to
    		// the next file.
    		if(files[i] == null || files[i].getFileId() == null){
        		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
    			MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
    			msgObj.setFileObjPath(files[i]);
        		sendErrMsg(msgObj, replyTo, msgWhat, 5);
        		continue;
        	}
			
        	String path = files[i].getFileId();
    		if("root".equals(path)){
    			path = HOME_FOLDER;
    		}
    		
        	LiveConnectClient liveClient = new LiveConnectClient(session);

			// This is the caller's entry itself, so the fields set below also change the array in
			// the request.
			FileObj fileobj = files[i];
        	

			try {
				
				LiveOperation operation = liveClient.get(path);
				JSONObject result = operation.getResult();
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String errorMessage = error.optString("message");
					String errorCode = error.optString("code");
					result_code = -1;
					errMsgStr = errorCode;
					MyLog.w(TAG, errorCode + ": " + errorMessage);
				} else {
					String thumbnailUrl;
					SkyDriveFile obj = SkyDriveFile.create(result);

					fileobj.setSourceUri(obj.getSource());

					// Same preview choice as the listing: photos use the normal-size source and
					// other types their thumbnail url.
					if(obj.getType().equals("photo")){
						thumbnailUrl = SkyDriveFileUtility.getNormalSource(obj);
					}else{
						thumbnailUrl = obj.getThumbnailUrl();
					}
					fileobj.setThumbnailUri(thumbnailUrl);
					// The uris are treated as valid for EXPIRE_TIME from now, so a caller can
					// compare this value with the clock before reusing them.
					fileobj.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
					Log.d(TAG, "EXPIRES TIME: " + (fileobj.getUrlExpiresIn()));

					result_code = 1;
				}
			} catch (LiveOperationException liveException) {
				MyLog.d(TAG, "LiveOperationException: " + liveException.getMessage());
				liveException.printStackTrace();
    			errMsgStr = "LiveOperationException";
			} catch (Exception exception) {
				MyLog.d(TAG, "Exception: " + exception.getMessage());
				exception.printStackTrace();
				errMsgStr = "Exception";
			} finally {
				MsgObj msgObjReturn = new MsgObj(msgObj.getStorageObj());
				msgObjReturn.setMsgId(msgObj.getMsgId());
				msgObjReturn.setResultCode(result_code);
    			msgObjReturn.setErrMsg(parseErrMsg(errMsgStr));

				// Clearing on failure keeps stale uris from an earlier refresh from being returned
				// as if they were current.
				if(result_code != 1){
					fileobj.setThumbnailUri(null);
					fileobj.setSourceUri(null);
					fileobj.setUrlExpiresIn(0);
				}
				msgObjReturn.setFileObjPath(fileobj);
    			Message message = Message.obtain(null, msgWhat, msgObjReturn);
    			message.replyTo = replyTo;
    			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
    			MyLog.d(TAG, "---------\terrMsg: " + msgObjReturn.getErrMsg() + " ---------", true);
    			mCloudStorageHandler.sendMessage(message);
			}
    	}
    	
    }
    
    /**
     * Checks the stored tokens with a quota request, sets the storage object's invalidate flag and
     * replies with the request object on code 127. A clean response gives false with result 1. The
     * code request_token_missing gives true, also with result 1 and error 0. Any other error gives
     * false, result -1 and the mapped error.
     */
    private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo){
    	final int msgWhat = 127;
    	short result_code;
    	String errMsgStr = null;
				
    	Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
    	
    	if(tokens == null){
    		MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
    		sendErrMsg(msgObj, replyTo, msgWhat, 4);
    		return;
    	}
    	
	    LiveAuthClient client = new LiveAuthClient(mContext, CLIENT_ID);
	    client.getSession().setScopes(Arrays.asList(SCOPES));
	    
	    client.getSession().setAccessToken((String)tokens[0]);
		client.getSession().setExpiresIn((Date)tokens[1]);
    	client.getSession().setRefreshToken((String)tokens[2]);
    	
    	LiveConnectSession session = client.getSession();
    	
    	LiveConnectClient liveClient;
		try {
			liveClient = new LiveConnectClient(session);
			
	    	LiveOperation operation = liveClient.get("/me/skydrive/quota");
	    	JSONObject result = operation.getResult();
	    	if (result.has("error")) {

	    		JSONObject error = result.optJSONObject("error");
	    		String errorMessage = error.optString("message");
       			String errorCode = error.optString("code");
       			errMsgStr = errorCode;
       			MyLog.w(TAG, errorCode + ": " + errorMessage);
	       	}
		} catch (LiveOperationException liveException) {
			liveException.printStackTrace();
			errMsgStr = "LiveOperationException";
		}  catch (Exception exception) {
			exception.printStackTrace();
			// Here the exception's own text becomes the error string, so parseErrMsg maps it and
			// most texts give 999.
			errMsgStr = exception.getMessage();
		} finally {
			// a missing token is a valid answer: the token is invalidated
			if(errMsgStr == null){
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				result_code = 1;
				msgObj.setErrMsg(0);
			}else if(errMsgStr.equals("request_token_missing")){
				msgObj.getStorageObj().setIsTokenInvalidate(true);
				result_code = 1;
				msgObj.setErrMsg(0);
			}else{
				msgObj.getStorageObj().setIsTokenInvalidate(false);
				msgObj.setErrMsg(parseErrMsg(errMsgStr));
				result_code = -1;
			}
			msgObj.setResultCode(result_code);
			Message message = Message.obtain(null, msgWhat, msgObj);
			message.replyTo = replyTo;
			MyLog.d(TAG, "SkyDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
			MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(message);
		}
    }
    
    /**
     * Runs getFolderList for its message. Every page reply is sent from doInBackground, and
     * onPostExecute only logs before passing on to CloudTask.
     */
    private class GetFolderAsyncTask extends CloudTask{
		public GetFolderAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFolderList(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs getFileInfo for its message, which sends the single reply itself.
     */
    private class GetFileInfoAsyncTask extends CloudTask{
		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getFileInfo(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs getFileThumbnail for one split request. When the base task's getIsDuplicateTask()
     * reports true, it replies with error 8 on code 107 and makes no network calls.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask{
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			if(getIsDuplicateTask()){
				sendErrMsg(msgObj, replyTo, 107, 8);
			}else{
				getFileThumbnail(msgObj, replyTo);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetFileThumbnailAsyncTask", true);
			super.onPostExecute(result);
		}
	}

    /**
     * Runs getFileUri for one split request queued by splitUrlTask.
     */
    private class GetFileUriAsyncTask extends CloudTask{
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger obj) {
            super(msgObj, obj);
        }
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "SkyDriveService : start GetFileUriAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, "SkyDriveService : end GetFileUriAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Runs copyFilesUpdateRemote. All progress and final replies are sent from doInBackground.
     */
    private class CopyUpdateAsyncTask extends CloudTask{
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			copyFilesUpdateRemote(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs createFolder for its message.
     */
    private class CreateFolderAsyncTask extends CloudTask{
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			createFolder(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs deleteFiles, which sends its one reply whether it stops early or finishes.
     */
    private class DeleteFilesAsyncTask extends CloudTask{
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			deleteFiles(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs renameFile for its message.
     */
    private class RenameFileAsyncTask extends CloudTask{
		public RenameFileAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			renameFile(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs searchFile, which sends one reply per result page.
     */
    private class SearchFileAsyncTask extends CloudTask{
		public SearchFileAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchFile(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs searchAllMediaFile. This can make many requests: one search per extension and page,
     * plus one lookup for each new parent folder.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask{
		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			searchAllMediaFile(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs getIsTokenInvalidate for its message.
     */
    private class GetIsTokenInvalidateAsyncTask extends CloudTask{
		public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetIsTokenInvalidateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getIsTokenInvalidate(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetIsTokenInvalidateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
    
    /**
     * Runs getStorageUsage for its message.
     */
    private class GetStorageUsageAsyncTask extends CloudTask{
		public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger obj) {
			super(msgObj, obj);
		}
		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "SkyDriveService : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
			Messenger replyTo = getReplyToMessenger();
			getStorageUsage(msgObj, replyTo);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			MyLog.d(TAG, "SkyDriveService : end GetStorageUsageAsyncTask", true);
			super.onPostExecute(result);
		}
	}
}
