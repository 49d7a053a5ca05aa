/*
 * Serves cloud-storage requests for one web storage account. Incoming handler messages become
 * background tasks, and each task calls one private operation. Each operation reports back by
 * posting a result message, with the caller's Messenger attached, to the handler given at
 * construction. Every operation first builds an API config from the JSON account token carried in
 * the request, and a missing or rejected token ends the request with error 4 before any network
 * call. Operations either call the storage library's helper classes or post hand-built XML to the
 * relay hosts and read the reply's status element. Server codes are mapped through parseErrMsg,
 * and listings and searches go out one message per 200-entry page.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.EntryInfo;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.entity.SqlQueryResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BaseHelper;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.FileRemoveHelper;
import net.obmevia.aws.api.helper.FileRenameHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.FolderRemoveHelper;
import net.obmevia.aws.api.helper.FolderRenameHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;
import net.obmevia.aws.api.helper.GetResizedPhotoHelper;
import net.obmevia.aws.api.helper.GetVideoSnapshotHelper;
import net.obmevia.aws.api.helper.SqlQueryHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the dispatcher and the worker for all requests of this storage type. The request handler
 * receives the work, while a separate reply handler (mCloudStorageHandler) receives every result
 * message, so the two can run on different loopers.
 */
public class AsusWebStorageService extends CloudHandler {
    private static final String TAG = "AsusWebStorageService";

    private final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Holds the single shared instance created by getInstance; it stays set for the life of the
     * process once the first call has built it.
     */
    private static AsusWebStorageService mAsusWebStorageService = null;
    /**
     * Destination of every result and error message this class produces; replies never go directly
     * to replyTo, which is only attached to the message for the receiver to use.
     */
    private Handler mCloudStorageHandler = null;

    /**
     * Shared page size for both folder browsing (page number times 200) and search paging (offset
     * steps of 200), so changing it changes both the request size and the end-of-list arithmetic.
     */
    private final int PAGE_SIZE = 200;
    private final String MICROTHUMBNAIL_TARGET_SIZE = "96x96";
    /**
     * Size string embedded in every thumbnail URL built by getThumbnailUrl, whether the URL is
     * produced for file info, a search result or a file URI request.
     */
    private final String LARGETHUMBNAIL_TARGET_SIZE = "640x640";
    private int sortBy = -1;
    private int sortByDesc = -1;

    /**
     * Private so that instances come only from getInstance; the looper goes to the base class and
     * the reply handler is kept for posting results.
     */
    private AsusWebStorageService(Handler handler, Looper looper) {
        super(looper);
        mCloudStorageHandler = handler;
        super.setCloudType(5);
    }

    /**
     * Lazily creates the instance on the first call; later calls return that same object and
     * ignore the handler and looper they pass, so the first caller's reply handler receives every
     * later result.
     */
    public static AsusWebStorageService getInstance(Handler handler, Looper looper) {
        if (null == mAsusWebStorageService) {
            mAsusWebStorageService = new AsusWebStorageService(handler, looper);
        }
        return mAsusWebStorageService;
    }

    /**
     * Turns each request code into a task carrying the message's MsgObj and replyTo, then queues
     * it; no network work happens here, and codes not listed fall through to the base class
     * handler.
     */
    @SuppressLint("NewApi")
    @Override
    public void handleMessage(Message msg) {
        CloudTask task;
        switch (msg.what) {
        case 17:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_STORAGE_USAGE", true);
            task = new GetStorageUsageAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(task);
            break;

        case 6:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FOLDER_LIST", true);
            task = new GetFolderAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;

        case 18:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_FILES", true);
            task = new SearchFileAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;
        case 24:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
            task = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;

        case 14:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_CREATE_FOLDER", true);
            task = new CreateFolderAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(task);
            break;

        case 16:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_RENAME_FILE", true);
            task = new RenameFileAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;

        case 15:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_DELETE_FILES", true);
            task = new DeleteFilesAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(task);
            break;

        case 8:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_INFO", true);
            task = new GetFileInfoAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;

        case 12:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
            task = new CopyUpdateAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(task);
            break;

        // Thumbnail requests are not queued directly: splitTask may fan one request out into one
        // task per file so each thumbnail is fetched and answered separately.
        case 9:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_THUMBNAIL", true);
            splitTask(msg.obj, msg.replyTo);
            break;
            
        // URI requests also go through a splitter, which queues one URL task per file instead of
        // one task for the whole array.
        case 26:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_FILE_URI", true);
            splitUrlTask(msg.obj, msg.replyTo);
            break;
            
        case 30:
            MyLog.d(TAG, "AsusWebStorageService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
            task = new GetIsTokenInvalidateAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(task);
            break;

        // Any other request code is left to the base class.
        default:
            super.handleMessage(msg);
            break;
        }
    }
    
    /**
     * Chooses the file list for a thumbnail request: a non-null path object wins and is treated as
     * a one-element array, otherwise the files array is used. An empty or missing list is answered
     * at once with error 5 on reply code 107. Example: a request with no path and three files
     * produces three tasks, each with its own MsgObj whose path is one of the three files.
     */
    private void splitTask(Object object, Messenger replyTo){
        GetFileThumbnailAsyncTask task;
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj fileObj[] = null;
        MsgObj.FileObj filePath = msgObj.getFileObjPath();
        List<CloudTask> tasklist = null;
        
        if(null!=filePath){
            fileObj = new MsgObj.FileObj[1];
            fileObj[0]= filePath;
        } else {
            fileObj = msgObj.getFileObjFiles();
        }
        
        // Covers both a null array and a zero-length array, so the task code below can rely on at
        // least one element.
        if (fileObj == null || fileObj.length==0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
        } else {
            // A single file keeps the original MsgObj, so its path (or single file) reaches
            // getFileThumbnail unchanged.
            if(1 == fileObj.length){
                task = new GetFileThumbnailAsyncTask(msgObj, replyTo);               
                addThumbnailTask(task);
            } else {
                // For several files each copy carries storage, argument, message id and thumbnail
                // type from the request, with the path set to one file. This branch is only
                // reached when the path was null, so reading getFileObjFiles again here indexes
                // the same array that was checked above.
                tasklist = new ArrayList<CloudTask>();
                for(int i =0; i< fileObj.length;i++){
                    MsgObj msgObj2 = new MsgObj(msgObj.getStorageObj());
                    msgObj2.setArgument(msgObj.getArgument());
                    msgObj2.setFileObjPath(msgObj.getFileObjFiles()[i]);
                    msgObj2.setMsgId(msgObj.getMsgId());
                    msgObj2.setThumbnailType(msgObj.getThumbnailType());
                    task = new GetFileThumbnailAsyncTask(msgObj2, replyTo);
                    tasklist.add(task);
                }                
                
                // The whole list is handed to addThumbnailTask in one call rather than task by
                // task.
                addThumbnailTask(tasklist);
            }
        }       
    }
    
    /**
     * Unlike splitTask, only the files array is consulted; the path object is ignored. Each file
     * of a multi-file request becomes its own one-element files array, and each resulting task is
     * queued on its own with addUrlTask. The thumbnail type is not copied to the per-file
     * requests.
     */
    private void splitUrlTask(Object object, Messenger replyTo){
        GetFileUriAsyncTask task;
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj fileObj[] = null;
        fileObj = msgObj.getFileObjFiles();

        if (fileObj == null || fileObj.length==0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 126, 5);
        } else {
            if(1 == fileObj.length){
                task = new GetFileUriAsyncTask(msgObj, replyTo);               
                addUrlTask(task);
            } else {
                for(int i =0; i< fileObj.length;i++){
                    MsgObj msgObj2 = new MsgObj(msgObj.getStorageObj());
                    msgObj2.setArgument(msgObj.getArgument());
                    msgObj2.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
                    msgObj2.setMsgId(msgObj.getMsgId());
                    task = new GetFileUriAsyncTask(msgObj2, replyTo);
                    addUrlTask(task);
                }                
            }
        }       
    }

    /**
     * Parses the account token string as JSON and fills a fresh ApiConfig with the token and the
     * relay, search and gateway hosts. Returns null when the input is null, when it is not valid
     * JSON, or when the token field is missing or equals "error"; every caller treats null as
     * error 4.
     */
    private ApiConfig createApiConfig(String token) {
        ApiConfig apiCfg = new ApiConfig();
        JSONObject assObj = null;

        try {
            if (token != null) {
                assObj = new JSONObject(token);
                String webRelay, infoRelay, accounttoken, searchServer, serviceGateway = null;
                // Each host field is optional; when absent, a fixed default host is used for the
                // web and info relays.
                if (assObj.has("webRelay")) {
                    webRelay = (String) assObj.get("webRelay");
                } else {
                    webRelay = "w03.asuswebstorage.com";
                }

                if (assObj.has("infoRelay")) {
                    infoRelay = (String) assObj.get("infoRelay");
                } else {
                    infoRelay = "ir03.asuswebstorage.com";
                }

                if (assObj.has("token")) {
                    accounttoken = (String) assObj.get("token");
                } else {
                    accounttoken = null;
                }

                if (assObj.has("searchServer")) {
                    searchServer = (String) assObj.get("searchServer");
                } else {
                    // The search host is derived by replacing the first character of the web relay
                    // with "ss". Example: a web relay "w03.host" gives "ss03.host". The gateway
                    // below is derived the same way with "sg", so both follow the relay actually
                    // used.
                    searchServer = "ss" + webRelay.substring(1);
                }

                if (assObj.has("serviceGateway")) {
                    serviceGateway = (String) assObj.get("serviceGateway");
                } else {
                    serviceGateway = "sg" + webRelay.substring(1);
                }

                // Only the token decides success; a config with default hosts is still returned as
                // long as a token other than "error" is present.
                if (accounttoken == null || accounttoken.equals("error")) {
                    return null;
                } else {
                    apiCfg.token = accounttoken;
                    apiCfg.infoRelay = infoRelay;
                    apiCfg.webRelay = webRelay;
                    apiCfg.searchServer = searchServer;
                    apiCfg.ServiceGateway = serviceGateway;
                    return apiCfg;
                }
            } else {
                MyLog.e(TAG, "AccountManagerCallback.run(), token is null");
                return null;
            }
        } catch (JSONException e) {
            apiCfg = null;
        }
        return apiCfg;
    }

    /**
     * Maps a server or internal status code to the client error code placed in replies. 0 stays 0,
     * 2 and 403 both become 2, 211 becomes 107, 1000 (used for IOException) becomes 206, and 205,
     * 999 and 6003 pass through. Any code not listed becomes 999. Example: a browse status of 218
     * is reported as 103.
     */
    private int parseErrMsg(int errCode) {
        int errMsg = 999;
        switch (errCode) {
        case 0:
            errMsg = 0;
            break;
        case 2:
        case 403:
            errMsg = 2;
            break;
        case 200:
            errMsg = 108;
            break;
        case 205:
            errMsg = 205;
            break;
        case 211:
            errMsg = 107;
            break;
        case 213:
            errMsg = 106;
            break;
        case 214:
            errMsg = 105;
            break;
        case 218:
            errMsg = 103;
            break;
        case 219:
            errMsg = 104;
            break;
        case 224:
            errMsg = 3;
            break;
        case 999:
            errMsg = 999;
            break;
        case 1000:
            errMsg = 206;
            break;
        case 6003:
            errMsg = 6003;
            break;
        default:
            break;
        }
        return errMsg;
    }

    /**
     * Builds the direct download URL from the web relay, the token and the entry id, with fue=1
     * appended; returns null only when no config is given.
     */
    private String getSourceUrl(ApiConfig apiCfg, String entryId) {
        if (apiCfg == null) {
            return null;
        }
        StringBuilder sourceUrl = new StringBuilder();
        sourceUrl.append("https://")
                .append(apiCfg.webRelay)
                .append("/webrelay/directdownload/")
                .append(apiCfg.token)
                .append("/?")
                .append("fi=").append(entryId)
                .append("&fue=1");
        return sourceUrl.toString();
    }

    /**
     * Builds a thumbnail URL whose path segment is the Base64 form of a comma-separated parameter
     * string. Images use the resized-photo endpoint with the requested size and pv=true; videos
     * use the video-snapshot endpoint with pv=false and no size. Example: entry 123 as an image
     * with "640x640" encodes "pfd=123,size=640x640,pv=true". Any other MIME type returns null.
     */
    private String getThumbnailUrl(ApiConfig apiCfg, String mimeType, String entryId, String thumbnailSize) {
        if (apiCfg == null) {
            return null;
        }

        String thumbnailUrl = null;
        String API_PATH;
        String headerString;
        boolean preview = false;
        int ecd = 1;
        // indexOf(...) == 0 is a prefix test, so "image/jpeg" matches while a type that only
        // contains "image" later does not.
        if (mimeType.indexOf("image") == 0) {
            API_PATH = "/webrelay/getresizedphoto/";
            preview = true;
            headerString = "pfd=" + entryId + ",size=" + thumbnailSize + ",pv=" + preview;
            // The parameters travel Base64-encoded in the path, followed by ".jpg", the
            // ApiCookies.sid value in the dis parameter and ecd=1.
            String headerStringToBase64 = Base64.encodeToBase64String(headerString);

            StringBuilder gUrl = new StringBuilder();
            gUrl.append("https://")
                    .append(apiCfg.webRelay)
                    .append(API_PATH)
                    .append(apiCfg.token)
                    .append("/")
                    .append(headerStringToBase64).append(".jpg")
                    .append("?dis=").append(ApiCookies.sid)
                    .append("&ecd=").append(ecd);
            thumbnailUrl = gUrl.toString() ;

        } else if (mimeType.indexOf("video") == 0) {
            API_PATH = "/webrelay/getvideosnapshot/";
            headerString = "fi=" + entryId + ",pv=" + preview;

            String headerStringToBase64 = Base64.encodeToBase64String(headerString);

            StringBuilder gUrl = new StringBuilder();
            gUrl.append("https://")
                    .append(apiCfg.webRelay)
                    .append(API_PATH)
                    .append(apiCfg.token)
                    .append("/")
                    .append(headerStringToBase64)
                    .append(".jpg")
                    .append("?dis=").append(ApiCookies.sid)
                    .append("&ecd=").append(ecd);
            thumbnailUrl = gUrl.toString() ;
        }
        return thumbnailUrl;
    }

    /**
     * Marks the given MsgObj as failed by setting its result code to -1 and its error, then posts
     * it under the given reply code. It changes the caller's MsgObj in place, so later use of the
     * same object sees the failure state.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMSg) {
        Message msgBack;
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMSg);
        msgBack = Message.obtain(null, what, msgObj);
        msgBack.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msgBack);
    }

    /**
     * Lists one remote folder page by page. The root path "/" is resolved to the my-sync folder
     * id, any other path uses the path object's file id. The method then browses 200 entries per
     * page and sends one reply (code 104) per page. Example: 450 entries give pages 1, 2 and 3;
     * 450 - 200 and 450 - 400 are both positive, so the loop continues, and 450 - 600 is not, so
     * page 3 is marked as the end page.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        ApiConfig apiCfg = null;
        BrowseFolderHelper fbHelp = null;
        BrowseFolderResponse fbRsp = null;
        GetMySyncFolderHelper getMySynchronised = null;
        FsInfo fsInfo = null;

        List<FsInfo> tmpList;

        String currentFolderId = null;
        int errCode = 0;

        int pageNum = 1;
        boolean hasNextPage = false;

        // The account field of the storage object holds the JSON token string that createApiConfig
        // parses.
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        // A request without a path object cannot name a folder and is rejected with error 5.
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (null == fileObj) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }
        
        String targetDir = fileObj.getFullPath();
        String targetDirFileId = fileObj.getFileId();
        String targetDirFileName = fileObj.getFileName();
        String parentDir = fileObj.getFullPath();

        // Only the exact string "/" counts as root; any other path, even one that points at the
        // root, must carry a file id.
        if (targetDir.equals("/")) {
            // The my-sync folder id is looked up only when the config does not already carry one.
            // A non-zero status or an APIException ends the request with a single end page
            // carrying that status and no entries.
            if (apiCfg.mySyncFolderId == null || apiCfg.mySyncFolderId.trim().length() == 0) {
                getMySynchronised = new GetMySyncFolderHelper();
                try {
                    GetMySyncFolderResponse getmySynchroniseRsp = (GetMySyncFolderResponse) getMySynchronised
                            .process(apiCfg);
                    if (getmySynchroniseRsp.getStatus() != 0) {
                        sendFolderListMsg(
                                msgObj, null,
                                replyTo, getmySynchroniseRsp.getStatus(),
                                parentDir, apiCfg.currentFolderId, 1, true);
                        return;
                    }
                    apiCfg.mySyncFolderId = getmySynchroniseRsp.getId();
                    // "-5" = root
                    apiCfg.parentFolderId = "-5";
                    apiCfg.currentFolderId = getmySynchroniseRsp.getId();
                    apiCfg.folderName = "MySyncFolder";
                } catch (APIException e) {
                    sendFolderListMsg(msgObj, null, replyTo,
                            e.status, parentDir, apiCfg.currentFolderId, 1,
                            true);
                    return;
                }
            }
            // After the lookup the root request browses the my-sync folder, so "/" in this client
            // corresponds to that folder.
            apiCfg.currentFolderId = apiCfg.mySyncFolderId;
        } else {
            apiCfg.currentFolderId = targetDirFileId;
        }
        currentFolderId = apiCfg.currentFolderId;

        // A non-root path with a null file id ends here with error 5 before any browse call.
        if (currentFolderId == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        // Each iteration resets the error and paging flags, so a failure on a later page stops the
        // loop after that page's error reply.
        do {
            errCode = 0;
            hasNextPage = false;
            MsgObj responseMsgObj2 = new MsgObj(msgObj.getStorageObj());
            // The resolved folder id is written into the request's path object before it is
            // attached to the page reply, so a root request comes back carrying the real folder
            // id.
            msgObj.getFileObjPath().setFileId(currentFolderId);
            responseMsgObj2.setFileObjPath(msgObj.getFileObjPath());
            responseMsgObj2.setMsgId(msgObj.getMsgId());
            tmpList = new LinkedList<FsInfo>();
            MyLog.d("devlog", "-----folder id: " + currentFolderId + "---------");
            MyLog.d("devlog", "------pageNum: " + pageNum + "--------");
            // Requests page pageNum with PAGE_SIZE entries; the two other numeric arguments are
            // passed unchanged on every page.
            fbHelp = new BrowseFolderHelper(currentFolderId,
                    1, 0, PAGE_SIZE, pageNum);
            try {
                fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
                errCode = fbRsp.getStatus();
                if (fbRsp.getStatus() == 0) {
                    apiCfg.parentFolderId = String.valueOf(fbRsp
                            .getParent());
                    apiCfg.parentName = fbRsp.getRawfoldername();
                    MyLog.d(TAG, "fbRsp.getTotalcount(): " + fbRsp.getTotalcount());
                    int totalCount = fbRsp.getTotalcount();
                    // More pages exist while the total still exceeds the entries covered so far
                    // (pageNum * PAGE_SIZE).
                    if ((totalCount - (pageNum * PAGE_SIZE)) > 0) {
                        hasNextPage = true;
                    }
                    // folder list
                    Iterator<B_FolderInfo> foIter = fbRsp.getFolderList()
                            .iterator();
                    while (foIter.hasNext()) {
                        B_FolderInfo fo = foIter.next();
                        fsInfo = new FsInfo(fo);
                        tmpList.add(fsInfo);

                    }

                    // file list
                    Iterator<B_FileInfo> fiIter = fbRsp.getFileList()
                            .iterator();
                    while (fiIter.hasNext()) {
                        B_FileInfo fi = fiIter.next();
                        fsInfo = new FsInfo(fi);
                        tmpList.add(fsInfo);
                    }
                } else {
                    MyLog.d(TAG, "errCode: " + errCode);
                }
            } catch (APIException e) {
                errCode = e.status;
                MyLog.d(TAG, "errCode: " + errCode);
            } catch (Exception e) {
                errCode = 999;
            }
            MyLog.d(TAG, "errCode: " + errCode);
            MyLog.d(TAG, "pageNum: " + pageNum);
            // The page is sent even on failure; the end-page flag is the negation of hasNextPage,
            // so an error page is also the last page.
            sendFolderListMsg(
                    responseMsgObj2, tmpList,
                    replyTo, errCode, parentDir, currentFolderId, pageNum,
                    !hasNextPage);
            pageNum++;
        } while (hasNextPage);

    }

    /**
     * Converts one page of browse entries into FileObj values and posts them under code 104 with
     * page number and end-page flag. Result code is 1 only when errCode is 0. When the list is
     * null or empty no files array is set, so an empty folder still produces a successful end
     * page.
     */
    private void sendFolderListMsg(MsgObj msgObj, List<FsInfo> fsInfos, Messenger replyTo,
                                   int errCode, String parentDir, String parentId, int pageNum, boolean isEndPage) {
        MsgObj.FileObj fileObj[];
        int resultCode = -1;
        boolean isDirectory;
        long modifiedDate;
        long createTime;
        double size;
        double attrSize = 0;
        // The array is sized from the list, but entries are filled only when errCode is 0.
        if (fsInfos != null && fsInfos.size() > 0) {
            MyLog.d(TAG, "size: " + fsInfos.size());
            fileObj = new MsgObj.FileObj[fsInfos.size()];
            if (errCode == 0) {
                for (int i = 0; i < fileObj.length; i++) {
                    isDirectory = false;
                    modifiedDate = 0;
                    createTime = 0;
                    // Entry type 1 marks a folder; every other type is treated as a file.
                    if (fsInfos.get(i).entryType == 1)
                        isDirectory = true;
                    size = fsInfos.get(i).size;
                    try {
                        // Timestamps come from the attribute strings, tried in order: last write
                        // time, then creation time, then last access time as a fallback for the
                        // modified time.
                        if (fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastwritetime() != null
                                && fsInfos.get(i).attribute.getLastwritetime().trim().length() > 0) {
                            String lastwritetimeString = fsInfos.get(i).attribute.getLastwritetime();
                            if (lastwritetimeString != null && !lastwritetimeString.equals("")) {
                                attrSize = Double.valueOf(lastwritetimeString);
                                modifiedDate = (long) attrSize;
                                // Values below 10000000000 are taken as seconds and turned into
                                // milliseconds. Example: "1400000000" becomes 1400000000000, while
                                // a value already in milliseconds such as 1400000000000 is left as
                                // is.
                                if(modifiedDate < 10000000000L){
                                    modifiedDate = modifiedDate*1000;
                                }
                            }
                        }

                        // Creation time is parsed the same way. When no last write time was found,
                        // the modified time falls back to the creation time.
                        if (fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getCreationtime() != null
                                && fsInfos.get(i).attribute.getCreationtime().trim().length() > 0) {

                            String creationtimeString = fsInfos.get(i).attribute.getCreationtime();
                            if (creationtimeString != null && !creationtimeString.equals("")) {
                                attrSize = Double.valueOf(creationtimeString);
                                createTime = (long) attrSize;
                                if(createTime < 10000000000L){
                                    createTime = createTime*1000;
                                }
                            }
                            if (modifiedDate == 0) {
                                modifiedDate = createTime;
                            }
                        }
                        // Last access time is used only when both earlier steps left the modified
                        // time at 0. Inside this branch the creation time, if still 0, is filled
                        // from the modified time, so an entry with only an access time gets it for
                        // both values.
                        if (fsInfos.get(i).attribute != null && fsInfos.get(i).attribute.getLastaccesstime() != null
                                && fsInfos.get(i).attribute.getLastaccesstime().trim().length() > 0) {
                            if (modifiedDate == 0) {
                                String lastaccesstimeString = fsInfos.get(i).attribute.getLastaccesstime();
                                if (lastaccesstimeString != null && !lastaccesstimeString.equals("")) {
                                    attrSize = Double.valueOf(lastaccesstimeString);
                                    modifiedDate = (long) attrSize;
                                    if(modifiedDate < 10000000000L){
                                        modifiedDate = modifiedDate*1000;
                                    }
                                }
                            }
                            if (createTime == 0) {
                                createTime = modifiedDate;
                            }
                        }
                    } catch (Exception e) {
                        MyLog.w(TAG, e.toString());
                    }

                    // Folders get the permission string "DWR" and files "-WR"; the display name
                    // and the folder's path are used for name and parent path.
                    fileObj[i] = new MsgObj.FileObj(fsInfos.get(i).display, parentDir,
                            isDirectory, size, modifiedDate,
                            isDirectory ? "DWR"
                                    : "-WR", false);
                    fileObj[i].setFileId(fsInfos.get(i).entryId);
                    if (null == fsInfos.get(i).entryId) {
                        MyLog.e("devlog", "!!!!!!!!!!!!!entry id == null");
                    }

                    fileObj[i].setParentId(parentId);
                    fileObj[i].setCreateTime(createTime);
                    MyLog.d(TAG, "FILE NAME: " + fsInfos.get(i).display + "; modifyTime: " + modifiedDate + "; createTime: "
                            + createTime);

                    // The MIME type is guessed from the display name, not taken from the server.
                    fileObj[i].setMimeType(FileUtility.getMimeType(fsInfos.get(i).display));
                    Log.d(TAG, "name: " + fsInfos.get(i).display + "; mimetype: " + FileUtility
                            .getMimeType(fsInfos.get(i).display));
                }
            }
            msgObj.setFileObjFiles(fileObj);
        }

        // The error is always set, so a successful page carries parseErrMsg(0), which is 0.
        msgObj.setErrMsg(parseErrMsg(errCode));
        if (errCode == 0) {
            resultCode = 1;
        }
        msgObj.setResultCode(resultCode);
        msgObj.setPageNum(pageNum);
        // The receiver relies on the end-page flag to know when the paged listing of this folder
        // is complete.
        msgObj.setEndPage(isEndPage);
        Message msgBack = Message.obtain(null, 104, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
        MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);
    }

    /**
     * Fetches a parent folder's display name and times for search results. The request is retried
     * up to five times with one second between attempts. On success it returns {display name,
     * modified ms, created ms}. After the fifth failure it throws an Exception whose message is
     * the numeric error code, which search parses back into an int.
     */
    private Object[] getParentFileInfo(ApiConfig apiCfg, String parentId) throws Exception {
        String entryId = parentId;
        boolean isFolder = true;
        StringBuilder postUrl =
                new StringBuilder("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/");
        // The entry is always queried as a folder (isfolder 1), since the id is a parent id.
        StringBuilder postString = new StringBuilder("<getentryinfo>")
                .append("<token>")
                .append(apiCfg.token)
                .append("</token>")
                .append("<isfolder>")
                .append(isFolder ? "1" : "0")
                .append("</isfolder>")
                .append("<entryid>")
                .append(entryId)
                .append("</entryid>")
                .append("</getentryinfo>");
        HttpResponse response;
        int errCode = 0;

        // retried up to five times, one second apart
        int try_total_count = 5;
        // A new HttpOperation is created per attempt and shut down in the finally block, so no
        // connection carries over between retries.
        for (int try_count = 0; try_count < try_total_count; try_count++) {
            HttpOperation httpOperation = new HttpOperation();
            if (try_count > 0) {
                MyLog.d(TAG, "!!!  get parent file info try again : " + try_count);
            }
            try {
                response = httpOperation.doPost(postUrl.toString(), postString.toString());
                if (response.getStatusLine().getStatusCode() == 200) {
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = mDocBuilder.parse(response.getEntity().getContent());
                    Element e = doc.getDocumentElement();
                    NodeList xmlList = e.getElementsByTagName("status");
                    // Success requires the first status element to contain exactly "0"; anything
                    // else goes to the error branch below.
                    if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                            && xmlList.item(0).getTextContent().equals("0")) {
                        String fileName = "";
                        if (e.getElementsByTagName("display").item(0) != null) {
                            fileName = e.getElementsByTagName("display").item(0).getTextContent();
                        }

                        // display
                        String display = new String(Base64.decodeFast(fileName), "UTF8");

                        long lastModifyLong = 0;
                        long createTimeLong = 0;
                        String lastModify = null;

                        // The time may be a separate lastwritetime element; otherwise it is cut
                        // out of the attribute element's text, which may hold the tag either
                        // literally or in URL-encoded form.
                        if (e.getElementsByTagName("lastwritetime").item(0) != null) {
                            lastModify = e.getElementsByTagName("lastwritetime").item(0).getTextContent();
                        } else if (e.getElementsByTagName("attribute").item(0) != null) {
                            String attributeStr = e.getElementsByTagName("attribute").item(0).getTextContent();
                            if (attributeStr != null) {
                                int startIndex = -1;
                                int endIndex = -1;
                                String string = null;

                                if (attributeStr.contains("<lastwritetime>")) {
                                    startIndex = attributeStr.indexOf("<lastwritetime>");
                                    string = "<lastwritetime>";
                                } else if (attributeStr.contains("%3Clastwritetime%3E")) {
                                    startIndex = attributeStr.indexOf("%3Clastwritetime%3E");
                                    string = "%3Clastwritetime%3E";
                                }

                                if (attributeStr.contains("</lastwritetime>")) {
                                    endIndex = attributeStr.indexOf("</lastwritetime>");
                                } else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
                                    endIndex = attributeStr.indexOf("%3C%2Flastwritetime%3E");
                                }

                                // Both the opening and the closing tag must be found; the value is
                                // the text between them. Example:
                                // "<lastwritetime>1400000000</lastwritetime>" yields "1400000000".
                                if (startIndex != -1 && endIndex != -1) {
                                    lastModify = attributeStr.substring(startIndex + string.length(), endIndex);
                                }
                            }
                        }
                        try {
                            // Parsed as a double first, so a fractional value such as
                            // "1400000000.5" is accepted and truncated; a parse failure only
                            // leaves the time at 0.
                            if(lastModify!= null && !lastModify.equals("")){
                                lastModifyLong = (long) Double.valueOf(lastModify).doubleValue();
                                if( lastModifyLong < 10000000000L){
                                    lastModifyLong = lastModifyLong*1000;
                                }
                            }
                        } catch (Exception e1) {
                            MyLog.d(TAG, e1.toString());
                        }

                        String createTime = null;
                        if (e.getElementsByTagName("creationtime").item(0) != null) {
                            createTime = e.getElementsByTagName("creationtime").item(0).getTextContent();
                        } else if (e.getElementsByTagName("attribute").item(0) != null) {
                            String attributeStr = e.getElementsByTagName("attribute").item(0).getTextContent();
                            if (attributeStr != null) {
                                MyLog.d(TAG, "ATTRIBUTE: " + attributeStr);

                                int startIndex = -1;
                                int endIndex = -1;
                                String string = null;

                                if (attributeStr.contains("<creationtime>")) {
                                    startIndex = attributeStr.indexOf("<creationtime>");
                                    string = "<creationtime>";
                                } else if (attributeStr.contains("%3Ccreationtime%3E")) {
                                    startIndex = attributeStr.indexOf("%3Ccreationtime%3E");
                                    string = "%3Ccreationtime%3E";
                                }

                                if (attributeStr.contains("</creationtime>")) {
                                    endIndex = attributeStr.indexOf("</creationtime>");
                                } else if (attributeStr.contains("%3C%2Fcreationtime%3E")) {
                                    endIndex = attributeStr.indexOf("%3C%2Fcreationtime%3E");
                                }

                                if (startIndex != -1 && endIndex != -1) {
                                    createTime = attributeStr.substring(startIndex + string.length(), endIndex);
                                }
                            }
                        }

                        try {
                            if(createTime!= null && !createTime.equals("")){
                                createTimeLong = (long) Double.valueOf(createTime).doubleValue();
                                if( createTimeLong < 10000000000L){
                                    createTimeLong = createTimeLong*1000;
                                }
                            }
                        } catch (Exception e1) {
                            MyLog.d(TAG, e1.toString());
                        }

                        MyLog.d(TAG, "PARENT FILE NAME: " + display + "; modifyTime: " + lastModifyLong + "; createTimeLong: "
                                + createTimeLong);

                        return new Object[] { display, lastModifyLong, createTimeLong };

                    } else {
                        // A non-zero status is turned into an int error code; a missing status
                        // element becomes 999.
                        if (xmlList.item(0) != null) {
                            String errCodeStr = xmlList.item(0).getTextContent();
                            if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                                errCode = Integer.valueOf(errCodeStr);
                            } else {
                                errCode = 999;
                            }
                        } else {
                            errCode = 999;
                        }
                        // Only the final attempt throws; earlier failures fall through to the
                        // sleep and the next attempt.
                        if (try_count == (try_total_count-1)) {
                            MyLog.d(TAG, "aws response xml status code: " + errCode + ", throw Exception");
                            throw new Exception(String.valueOf(errCode));
                        }
                    }
                } else {
                    // HTTP 500, 501, 503 and 504 map to 205; other non-200 answers map to 999.
                    switch (response.getStatusLine().getStatusCode()) {
                    case 500:
                    case 501:
                    case 503:
                    case 504:
                        errCode = 205;
                        break;
                    default:
                        errCode = 999;
                        break;
                    }
                    if (try_count == (try_total_count-1)) {
                        MyLog.d(TAG, "response.getStatusLine().getStatusCode(): " + response.getStatusLine().getStatusCode() + ", throw Exception");
                        throw new Exception(String.valueOf(errCode));
                    }

                }
            } catch (IOException e1) {
                errCode = 1000;
                if (try_count == (try_total_count-1)) {
                    MyLog.d(TAG, "throw IOException: " + e1.toString());
                    throw new Exception(String.valueOf(errCode));
                }
            } catch (Exception e1) {
                if(e1 instanceof HcOperationException){
                    errCode = 6003;
                }
                else if (errCode == 0) {
                    errCode = 999;
                }
                if (try_count == (try_total_count-1)) {
                    MyLog.d(TAG, "throw Exception: " + e1.toString());
                    throw new Exception(String.valueOf(errCode));
                }
            } finally {
                httpOperation.shutDown();
            }
            // Reached only after a failed attempt, which gives a one-second pause before the next
            // try; the successful path returns before it.
            Thread.sleep(1000);
        }
        return null;
    }

    /**
     * Fetches one entry's details with a single getentryinfo request and fills the request's path
     * object with name, parent id, size, times, a download URL and (for image or video files) a
     * thumbnail URL. It answers on code 106. Unlike getParentFileInfo there is no retry.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        ApiConfig apiCfg = null;

        String entryId = null;
        String isFolder = null;

        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }

        int errCode = 0;
        // The entry to query is the path object; its directory flag selects isfolder "1" or "0" in
        // the request.
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        if (fileObj == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }
        entryId = fileObj.getFileId();
        isFolder = fileObj.getIsDirectory() ? "1" : "0";

        StringBuilder postUrl =
                new StringBuilder("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/");
        StringBuilder postString;

        // A path object without a file id is rejected with error 5 before any network call.
        if (entryId == null || isFolder == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }
        postString = new StringBuilder("<getentryinfo>")
                .append("<token>")
                .append(apiCfg.token)
                .append("</token>")
                .append("<isfolder>")
                .append(isFolder)
                .append("</isfolder>")
                .append("<entryid>")
                .append(entryId)
                .append("</entryid>")
                .append("</getentryinfo>");
        HttpResponse response;
        String parentId = "";
        long lastModifyLong = 0, createTimeLong = 0;

        String mimeType = null;
        String display = null;
        long filesize = 0;
        // One HttpOperation serves the whole request and is shut down after the try, whatever the
        // outcome.
        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doPost(postUrl.toString(), postString.toString());
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element e = doc.getDocumentElement();
                NodeList xmlList = e.getElementsByTagName("status");
                // Values are gathered into local "2" variables and copied to the outer ones only
                // after the whole success branch has run.
                if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                        && xmlList.item(0).getTextContent().equals("0")) {
                    String isfolder = "";
                    if (e.getElementsByTagName("isfolder").item(0) != null) {
                        isfolder = e.getElementsByTagName("isfolder").item(0).getTextContent();
                    }

                    // display
                    String fileName = "";
                    if (e.getElementsByTagName("display").item(0) != null) {
                        fileName = e.getElementsByTagName("display").item(0).getTextContent();
                    }

                    // Same Base64-to-UTF-8 decoding as for parent names.
                    String display2 = new String(Base64.decodeFast(fileName), "UTF8");

                    // parentId
                    String parentidStr = "";
                    if (e.getElementsByTagName("parent").item(0) != null) {
                        parentidStr = e.getElementsByTagName("parent").item(0).getTextContent();
                    }

                    // attributes
                    // (1) modify time
                    // (2) create time
                    long lastModifyLong2 = 0;
                    long createTimeLong2 = 0;
                    String lastModify = null;

                    // Times are taken from separate elements first and from the attribute text
                    // second, then scaled from seconds to milliseconds when below 10000000000.
                    if (e.getElementsByTagName("lastwritetime").item(0) != null) {
                        lastModify = e.getElementsByTagName("lastwritetime").item(0).getTextContent();
                    } else if (e.getElementsByTagName("attribute").item(0) != null) {
                        String attributeStr = e.getElementsByTagName("attribute").item(0).getTextContent();
                        if (attributeStr != null) {
                            int startIndex = -1;
                            int endIndex = -1;
                            String string = null;

                            if (attributeStr.contains("<lastwritetime>")) {
                                startIndex = attributeStr.indexOf("<lastwritetime>");
                                string = "<lastwritetime>";
                            } else if (attributeStr.contains("%3Clastwritetime%3E")) {
                                startIndex = attributeStr.indexOf("%3Clastwritetime%3E");
                                string = "%3Clastwritetime%3E";
                            }

                            if (attributeStr.contains("</lastwritetime>")) {
                                endIndex = attributeStr.indexOf("</lastwritetime>");
                            } else if (attributeStr.contains("%3C%2Flastwritetime%3E")) {
                                endIndex = attributeStr.indexOf("%3C%2Flastwritetime%3E");
                            }

                            if (startIndex != -1 && endIndex != -1) {
                                lastModify = attributeStr.substring(startIndex + string.length(), endIndex);
                            }
                        }
                    }
                    try {
                        if(lastModify!= null && !lastModify.equals("")){
                            lastModifyLong2 = (long) Double.valueOf(lastModify).doubleValue();
                            if(lastModifyLong2 < 10000000000L){
                                lastModifyLong2 = lastModifyLong2*1000;
                            }
                        }
                    } catch (Exception e1) {
                        MyLog.d(TAG, e1.toString());
                    }

                    String createTime = null;

                    if (e.getElementsByTagName("creationtime").item(0) != null) {
                        createTime = e.getElementsByTagName("creationtime").item(0).getTextContent();
                    } else if (e.getElementsByTagName("attribute").item(0) != null) {
                        String attributeStr = e.getElementsByTagName("attribute").item(0).getTextContent();
                        if (attributeStr != null) {
                            MyLog.d(TAG, "ATTRIBUTE: " + attributeStr);
                            int startIndex = -1;
                            int endIndex = -1;
                            String string = null;

                            if (attributeStr.contains("<creationtime>")) {
                                startIndex = attributeStr.indexOf("<creationtime>");
                                string = "<creationtime>";
                            } else if (attributeStr.contains("%3Ccreationtime%3E")) {
                                startIndex = attributeStr.indexOf("%3Ccreationtime%3E");
                                string = "%3Ccreationtime%3E";
                            }

                            if (attributeStr.contains("</creationtime>")) {
                                endIndex = attributeStr.indexOf("</creationtime>");
                            } else if (attributeStr.contains("%3C%2Fcreationtime%3E")) {
                                endIndex = attributeStr.indexOf("%3C%2Fcreationtime%3E");
                            }

                            if (startIndex != -1 && endIndex != -1) {
                                createTime = attributeStr.substring(startIndex + string.length(), endIndex);
                            }
                        }
                    }

                    try {
                        if(createTime!= null && !createTime.equals("")){
                            createTimeLong2 = (long) Double.valueOf(createTime).doubleValue();
                            if(createTimeLong2 < 10000000000L){
                                createTimeLong2 = createTimeLong2*1000;
                            }
                        }
                    } catch (Exception e1) {
                        MyLog.d(TAG, e1.toString());
                    }


                    // (3) mimetype | (4) filesize
                    String mimeType2 = null;
                    long filesize2 = 0;
                    // MIME type and file size are read only when the server reports isfolder "0";
                    // for folders both stay null and 0, which also suppresses the thumbnail URL
                    // later.
                    if (isfolder.equals("0")) {
                        // mimetype
                        if (e.getElementsByTagName("mimetype").item(0) != null) {
                            mimeType2 = e.getElementsByTagName("mimetype").item(0).getTextContent();
                        }

                        // filesize
                        if (e.getElementsByTagName("filesize").item(0) != null) {
                            String filesizeString = e.getElementsByTagName("filesize").item(0).getTextContent();
                            if (filesizeString != null && !filesizeString.equals("") && Long.valueOf(filesizeString) != null) {
                                filesize2 = Long.valueOf(filesizeString);
                            }
                        }
                    }

                    // Copying the locals here keeps the outer fields at their defaults when an
                    // exception is thrown part way through parsing.
                    display = display2;
                    parentId = parentidStr;

                    lastModifyLong = lastModifyLong2;
                    createTimeLong = createTimeLong2;
                    mimeType = mimeType2;
                    filesize = filesize2;
                } else {
                    // A non-zero status becomes the error code; a missing status element becomes
                    // 999.
                    if (xmlList.item(0) != null) {
                        String errCodeStr = xmlList.item(0).getTextContent();
                        if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                            errCode = Integer.valueOf(errCodeStr);
                        } else {
                            errCode = 999;
                        }
                    } else {
                        errCode = 999;
                    }
                }
            } else {
                errCode = 999;
            }
        } catch (IOException e1) {
            errCode = 1000;

        } catch (Exception e1) {
            if(e1 instanceof HcOperationException){
                errCode = 6003;
            }
            else{
                errCode = 999;
            }
        }
        httpOperation.shutDown();

        // On success the returned data is written into the request's path object, so the reply
        // carries the updated entry; the error field is left untouched in that case.
        if (errCode == 0) {
            resultCode = 1;
            String sourceUrl = getSourceUrl(apiCfg, entryId);
            String thumbnailUrl = null;
            if (mimeType != null) {
                thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId, LARGETHUMBNAIL_TARGET_SIZE);
            }
            fileObj = msgObj.getFileObjPath();
            fileObj.setFileName(display);
            fileObj.setParentId(parentId);
            fileObj.setFileSize(filesize);
            fileObj.setLastModified(lastModifyLong);
            fileObj.setCreateTime(createTimeLong);
            fileObj.setSourceUri(sourceUrl);
            fileObj.setThumbnailUri(thumbnailUrl);
            msgObj.setFileObjPath(fileObj);
        } else {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }

        msgObj.setResultCode(resultCode);
        Message msgBack = Message.obtain(null, 106, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_INFO", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(msgBack);

        return;
    }

    /**
     * Fetches thumbnails for one path or for every file in the files array. Each file's MIME type
     * is read first with getentryinfo, and then a resized photo or a video snapshot is downloaded
     * as a Bitmap. Every file gets its own reply on code 107 with a cloned FileObj, so a failure
     * on one file does not stop the others.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        int errCode = 0;
        MsgObj.FileObj fileObj;
        MsgObj.FileObj fileObjs[] = null;
        MsgObj.FileObj fileObjPath = null;
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;            
        }
        // Same selection rule as splitTask: a non-null path object is used alone, otherwise the
        // files array.
        fileObjPath = msgObj.getFileObjPath();
        if (null != fileObjPath) {
            fileObjs = new MsgObj.FileObj[] { fileObjPath };
        } else {
            fileObjs = msgObj.getFileObjFiles();
        }

        if (fileObjs == null || fileObjs.length == 0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;            
        }

        // errCode is reset for each file so that one file's failure does not mark the next file's
        // reply as failed.
        for (int i = 0; i < fileObjs.length; i++) {
            errCode = 0;
            // An entry that is null or has no file id gets its own error reply with the path set
            // to that entry, and the loop continues.
            if (fileObjs[i] == null || fileObjs[i].getFileId() == null) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                msgObj.setFileObjPath(fileObjs[i]);
                sendErrMsg(msgObj, replyTo, 107, 5);
                continue;
            }

            // The reply carries a clone, so setting the thumbnail below does not touch the FileObj
            // of the request.
            fileObj = MsgObj.FileObj.clone(fileObjs[i]);
            StringBuilder postUrl =
                    new StringBuilder("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/");
            StringBuilder postString;
            String entryId = fileObj.getFileId();

            // The entry is always queried as a file; a folder entry gets no MIME type and ends
            // with a null thumbnail.
            postString = new StringBuilder("<getentryinfo>")
                    .append("<token>")
                    .append(apiCfg.token)
                    .append("</token>")
                    .append("<isfolder>")
                    .append("0")
                    .append("</isfolder>")
                    .append("<entryid>")
                    .append(entryId)
                    .append("</entryid>")
                    .append("</getentryinfo>");
            HttpResponse response;

            String mimeType = null;

            HttpOperation httpOperation = new HttpOperation();
            try {
                response = httpOperation.doPost(postUrl.toString(), postString.toString());
                if (response.getStatusLine().getStatusCode() == 200) {
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = mDocBuilder.parse(response.getEntity().getContent());
                    Element e = doc.getDocumentElement();
                    NodeList xmlList = e.getElementsByTagName("status");
                    if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                            && xmlList.item(0).getTextContent().equals("0")) {
                        String isfolder = "";
                        if (e.getElementsByTagName("isfolder").item(0) != null) {
                            isfolder = e.getElementsByTagName("isfolder").item(0).getTextContent();
                        }
                        // mimetype
                        if (isfolder.equals("0")) {
                            String mimeType2 = null;
                            if (e.getElementsByTagName("mimetype").item(0) != null) {
                                mimeType2 = e.getElementsByTagName("mimetype").item(0).getTextContent();
                            }

                            mimeType = mimeType2;

                            // requested size is "<width>x<height>"; the larger side picks the format
                            String size = msgObj.getArgument();
                            int size_format;
                            if (size == null) {
                                size_format = 1;
                            } else {
                                int sizeSeparator = size.indexOf("x");
                                int width = Integer.valueOf(size.substring(0, sizeSeparator));
                                int heigth = Integer.valueOf(size.substring(sizeSeparator + 1, size.length()));
                                int pixel = 0;
                                if (width > heigth) {
                                    pixel = width;
                                } else {
                                    pixel = heigth;
                                }

                                // The larger side selects the size format. Example: "120x80" gives
                                // 120, which falls in the ≤150 band and selects format 4; "48x30"
                                // selects 2. A null argument selects 1 without parsing.
                                if (pixel <= 50) {
                                    size_format = 2;
                                } else if (pixel <= 100) {
                                    size_format = 1;
                                } else if (pixel <= 150) {
                                    size_format = 4;
                                } else if (pixel <= 640) {
                                    size_format = 3;
                                } else {
                                    size_format = 0;
                                }
                            }
                            // Images go through the resized-photo helper and videos through the
                            // snapshot helper. Both take the file id as a long, so a non-numeric
                            // id fails here and is reported as 999.
                            if (mimeType != null && (mimeType.indexOf("image") == 0)) {
                                GetResizedPhotoHelper getResizedPhotoHelper = new GetResizedPhotoHelper(Long.valueOf(fileObj.getFileId())
                                        .longValue(), size_format);
                                Bitmap bmp = getResizedPhotoHelper.process(apiCfg);
                                MyLog.d(TAG, "AWS +  - setThumbnail : " + bmp.getWidth() + " x " + bmp.getHeight() + "byte: "
                                        + bmp.getByteCount());
                                fileObj.setThumbnail(bmp);
                            } else if (mimeType != null && (mimeType.indexOf("video") == 0)) {
                                GetVideoSnapshotHelper getVideoSnapshotHelper = new GetVideoSnapshotHelper(Long.valueOf(fileObj.getFileId())
                                        .longValue());
                                Bitmap bmp = getVideoSnapshotHelper.process(apiCfg);
                                fileObj.setThumbnail(bmp);
                            } else {
                                MyLog.d(TAG, "get mimeType error");
                                fileObj.setThumbnail(null);
                            }
                        } else {
                            MyLog.d(TAG, "get mimeType error");
                            fileObj.setThumbnail(null);
                        }
                    } else {
                        if (xmlList.item(0) != null) {
                            String errCodeStr = xmlList.item(0).getTextContent();
                            if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                                errCode = Integer.valueOf(errCodeStr);
                            } else {
                                errCode = 999;
                            }
                        } else {
                            errCode = 999;
                        }
                    }
                } else {
                    errCode = 999;
                }
            } catch (APIException e2) {
                errCode = e2.status;
            } catch (IOException e1) {
                errCode = 1000;
            } catch (Exception e) {
                if(e instanceof HcOperationException){
                    errCode = 6003;
                }
                else{
                    errCode = 999;
                }
            }
            httpOperation.shutDown();

            // A fresh reply object per file carries the request's argument, id and thumbnail type
            // together with the cloned entry.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
            responseMsgObj.setFileObjPath(fileObj);
            int resultCode = 1;
            // Result code is 1 unless this file's errCode is non-zero; on success no error field
            // is set.
            if (errCode != 0) {
                resultCode = -1;
                responseMsgObj.setErrMsg(parseErrMsg(errCode));
            }
            responseMsgObj.setResultCode(resultCode);
            Message msgBack = Message.obtain(null, 107, responseMsgObj);
            msgBack.replyTo = replyTo;
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msgBack);
        }

    }

    /**
     * Copies or moves entries into the target folder (path object) and reports on code 110.
     * Progress replies use result code 2, and a final reply with result 1 or -1 ends the request.
     * A move issues one request per entry. A copy first expands the selection into a flat list,
     * then recreates folders and copies files one by one. Both stop at the first failure, leaving
     * entries done before it in place.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errCode = 0;
        ApiConfig apiCfg = null;
        AsusWebStorageFileUtility.ExpandAsusWebStorageFilesInfo expandAsusWebStorageFilesInfo = null;
        MsgObj.FileObj fileObjs[] = null;
        MsgObj.FileObj targetFolderObj = null;

        String accountToken = (String) msgObj.getStorageObj().getAccount();
        
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }

        fileObjs = msgObj.getFileObjFiles();
        targetFolderObj = msgObj.getFileObjPath();

        // The target folder and at least one source entry are required, and the target must have a
        // file id.
        if (fileObjs == null || targetFolderObj == null || fileObjs.length == 0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }
        String targetFileId = targetFolderObj.getFileId();

        if (targetFileId == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }

        // The storage name is used as the user id in both the move and the copy requests.
        String strUserId = msgObj.getStorageObj().getStorageName();
        apiCfg.userid = strUserId;
        if (msgObj.getArgument().equals(1 + "")) {// argument "1" means move, otherwise copy
            // One HttpOperation is shared by all move requests and shut down in the finally block.
            HttpOperation httpOperation = new HttpOperation();
            HttpResponse response;
            try {
                // Example with three entries: progress replies 1/3, 2/3 and 3/3, then the final
                // reply with result 1. A failure on the second entry gives one progress reply and
                // a final reply with result -1.
                for (int i = 0; i < fileObjs.length; i++) {
                    MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                    responseMsgObj.setArgument(msgObj.getArgument());
                    responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                    responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    responseMsgObj.setMsgId(msgObj.getMsgId());

                    String displayName = fileObjs[i].getFileName();
                    String tempFileId = fileObjs[i].getFileId();
                    Boolean isDirectory = fileObjs[i].getIsDirectory();
                    MyLog.d(TAG, "copy file: " + displayName + " -- " + tempFileId + " -- " + isDirectory);
                    // Each move names the entry id and the new parent id; the endpoint differs for
                    // folders and files.
                    StringBuilder postString = new StringBuilder("<move>")
                            .append("<token>")
                            .append(apiCfg.token)
                            .append("</token>")
                            .append("<userid>")
                            .append(strUserId)
                            .append("</userid>")
                            .append("<id>")
                            .append(tempFileId)
                            .append("</id>")
                            .append("<parent>")
                            .append(targetFileId)
                            .append("</parent>")
                            .append("</move>");
                    if (isDirectory) {
                        response = httpOperation.doPost("https://" + apiCfg.infoRelay + "/folder/move/", postString.toString());
                    } else {
                        response = httpOperation.doPost("https://" + apiCfg.infoRelay + "/file/move/", postString.toString());
                    }

                    // A non-200 answer sets 999 before throwing, and the catch keeps that code
                    // because it is already non-zero.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        errCode = 999;
                        throw new Exception("Error : ");
                    }

                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = mDocBuilder.parse(response.getEntity().getContent());
                    Element e = doc.getDocumentElement();
                    NodeList xmlList = e.getElementsByTagName("status");
                    if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                            && xmlList.item(0).getTextContent().equals("0")) {

                        // Result code 2 marks an intermediate progress reply; the progress here
                        // counts entries, not bytes.
                        responseMsgObj.setResultCode(2);
                        responseMsgObj.setCopyProgress(i + 1, fileObjs.length);
                        Message msgBack = Message.obtain(null, 110, responseMsgObj);
                        msgBack.replyTo = replyTo;
                        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                        MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
                        MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
                        MyLog.d(TAG, "---------\tcopy size: " + responseMsgObj.getCopySize() + " total size: "
                                + responseMsgObj.getCopyTotalSize() + " ---------", true);
                        mCloudStorageHandler.sendMessage(msgBack);

                    } else {
                        if (xmlList.item(0) == null) {
                            errCode = 999;
                            throw new Exception("Error : ");
                        } else {
                            String errCodeStr = xmlList.item(0).getTextContent();
                            if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                                errCode = Integer.valueOf(errCodeStr);
                            } else {
                                errCode = 999;
                            }
                            throw new Exception("Error : ");
                        }
                    }
                }
                // Reached only when every entry moved, since any failure leaves the loop by
                // throwing.
                resultCode = 1;
            } catch (IOException e) {
                errCode = 1000;
            } catch (Exception e) {
                if(e instanceof HcOperationException){
                    errCode = 6003;
                }
                else if (errCode == 0) {
                    errCode = 999;
                }
            } finally {
                httpOperation.shutDown();
                msgObj.setErrMsg(parseErrMsg(errCode));
                msgObj.setResultCode(resultCode);
                Message msgBack = Message.obtain(null, 110, msgObj);
                msgBack.replyTo = replyTo;
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------\tcopy finishes ---------", true);
                mCloudStorageHandler.sendMessage(msgBack);
            }
        } else { // copy
            double copySize = 0;
            // get copy file tree
            try {
                // The expansion turns the selected entries into a flat list of CopyFile items with
                // paths, names, ids, sizes and a total size. Failure to expand ends the request
                // with error 999 and no progress replies.
                expandAsusWebStorageFilesInfo = AsusWebStorageFileUtility.expandFiles(
                        apiCfg, fileObjs);
                if (expandAsusWebStorageFilesInfo == null) {
                    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d(TAG, "---------\terrMsg: 999 ---------", true);
                    sendErrMsg(msgObj, replyTo, 110, 999);
                    return;
                }
            } catch (IOException e2) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d(TAG, "---------\terrMsg: 999 ---------", true);
                sendErrMsg(msgObj, replyTo, 110, 999);
                return;
            }

            // maps each copied folder path to its remote id, so children go under the new folder
            HashMap<String, String> map = new HashMap<String, String>();
            // The root key "/" maps to the target folder, so top-level items get the target as
            // their parent. Example: "/A" (folder) looks up "/", creates A and stores "/A" → new
            // id; "/A/b.jpg" then looks up "/A". A folder must come before its contents in the
            // list, otherwise the file's parent lookup returns null and the copy stops.
            map.put("/", targetFolderObj.getFileId());
            errCode = 0;
            HttpOperation httpOperation = new HttpOperation();
            try {
                // Items are handled in list order; folders are created and files are copied
                // server-side, with no data passing through the device.
                for (int i = 0; i < expandAsusWebStorageFilesInfo.files.size(); i++) {
                    MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                    responseMsgObj.setArgument(msgObj.getArgument());
                    responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                    responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    responseMsgObj.setMsgId(msgObj.getMsgId());
                    
                    AsusWebStorageFileUtility.CopyFile copyFile = expandAsusWebStorageFilesInfo.files.get(i);
                    File tFile = new File(copyFile.mPath);

                    HttpResponse response;

                    if (copyFile.mIsDirectory) {
                        // create directory
                        String parentId = map.get(tFile.getParent());
                        // The creation, access and write times of the new folder are all set to
                        // the current time in seconds; the time zone does not change the epoch
                        // value.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        long time = cal.getTimeInMillis();
                        long timeInSec = time / 1000;
                        StringBuilder tempString = new StringBuilder();
                        tempString.append("<creationtime>").append(timeInSec).append("</creationtime>");
                        tempString.append("<lastaccesstime>").append(timeInSec).append("</lastaccesstime>");
                        tempString.append("<lastwritetime>").append(timeInSec).append("</lastwritetime>");
                        String attributeString = tempString.toString();

                        FolderCreateHelper helper2 = new FolderCreateHelper(parentId,
                                copyFile.mFileName, attributeString);
                        FolderCreateResponse rsp = (FolderCreateResponse) helper2.process(apiCfg);
                        errCode = rsp.getStatus();
                        if (errCode != 0) {
                            MyLog.w(TAG, "Error : can't insert Folder");
                            throw new Exception("Error : can't insert Folder");
                        }
                        long folderId = rsp.getId();
                        
                        // folderId will be needed for its children folder/files
                        map.put(copyFile.mPath, folderId + "");
                    } else {
                        // copy file into the remote parent folder
                        String parentId = map.get(tFile.getParent());
                        if (null == parentId) { // fail to get parent folder id
                            MyLog.w(TAG, "Error : can't get ParentId");
                            throw new Exception("Error : can't get ParentId");
                        }

                        StringBuilder postString = new StringBuilder("<copy>")
                                .append("<token>")
                                .append(apiCfg.token)
                                .append("</token>")
                                .append("<userid>")
                                .append(apiCfg.userid)
                                .append("</userid>")
                                .append("<parent>")
                                .append(parentId)
                                .append("</parent>")
                                .append("<fileid>")
                                .append(copyFile.mFileId)
                                .append("</fileid>")
                                .append("</copy>");
                        response = httpOperation.doPost("https://" + apiCfg.infoRelay + "/file/copy/", postString.toString());
                        if (response.getStatusLine().getStatusCode() != 200) {
                            errCode = 999;
                            throw new Exception("Error : can't insert Folder");
                        }

                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                        Document doc = mDocBuilder.parse(response.getEntity().getContent());
                        Element e = doc.getDocumentElement();
                        NodeList xmlList = e.getElementsByTagName("status");

                        if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                                && xmlList.item(0).getTextContent().equals("0")) {
                            
                            // Progress counts bytes: each copied file's size is added and reported
                            // against the expanded total, so folders add nothing.
                            copySize+=copyFile.mFileSize;
                            responseMsgObj.setResultCode(2);
                            responseMsgObj.setCopyProgress(copySize, expandAsusWebStorageFilesInfo.totalSize);
                            Message msgBack = Message.obtain(null, 110, responseMsgObj);
                            msgBack.replyTo = replyTo;
                            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
                            MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
                            MyLog.d(TAG, "---------\tcopy size: " + responseMsgObj.getCopySize() + " total size: "
                                    + responseMsgObj.getCopyTotalSize() + " ---------", true);
                            mCloudStorageHandler.sendMessage(msgBack);

                        } else {
                            if (xmlList.item(0) == null) {
                                errCode = 999;
                                throw new Exception("Error : can't insert Folder");
                            } else {
                                String errCodeStr = xmlList.item(0).getTextContent();
                                if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                                    errCode = Integer.valueOf(errCodeStr);
                                } else {
                                    errCode = 999;
                                }
                                throw new Exception("Error : can't insert Folder");
                            }
                        }
                    }

                }
                // Result 1 is set only after the last item succeeded; any throw leaves it at -1.
                resultCode = 1;
            } catch (APIException e) {
                errCode = e.status;
            } catch (IOException e) {
                errCode = 1000;
            } catch (Exception e) {
                if(e instanceof HcOperationException){
                    errCode = 6003;
                }
                else if (errCode == 0) {
                    errCode = 999;
                }
            }
            // The final reply is sent on the original request object after the loop, with the
            // mapped error code even on success.
            httpOperation.shutDown();
            msgObj.setErrMsg(parseErrMsg(errCode));
            msgObj.setResultCode(resultCode);
            Message msgBack = Message.obtain(null, 110, msgObj);
            msgBack.replyTo = replyTo;
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tcopy finishes ---------", true);
            mCloudStorageHandler.sendMessage(msgBack);
        }
    }

    /**
     * Creates one folder, named by the first files entry, inside the folder given by the path
     * object, and stamps it with the current time in seconds. On success the new folder's id is
     * written into that first files entry, and the reply goes out on code 111.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        String newDir = null;
        int errCode = 0;
        ApiConfig apiCfg = null;
        long folderId = 0;
        MsgObj.FileObj fileObjs[] = null;

        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }

        MsgObj.FileObj parentFileObj = msgObj.getFileObjPath();
        fileObjs = msgObj.getFileObjFiles();
        // The first files entry must exist because its name becomes the new folder's name.
        if (fileObjs == null||parentFileObj == null || fileObjs.length == 0||fileObjs[0]==null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        String targetFolderId = parentFileObj.getFileId();
        newDir = fileObjs[0].getFileName();
        if (targetFolderId == null || newDir == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        // Same timestamp attributes as the folders created during a copy: creation, access and
        // write time all equal the current time in seconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long time = cal.getTimeInMillis();
        long timeInSec = time / 1000;
        StringBuilder tempString = new StringBuilder();
        tempString.append("<creationtime>").append(timeInSec).append("</creationtime>");
        tempString.append("<lastaccesstime>").append(timeInSec).append("</lastaccesstime>");
        tempString.append("<lastwritetime>").append(timeInSec).append("</lastwritetime>");
        String attributeString = tempString.toString();

        FolderCreateHelper helper = new FolderCreateHelper(targetFolderId,
                newDir, attributeString);
        try {
            FolderCreateResponse rsp = (FolderCreateResponse) helper.process(apiCfg);
            errCode = rsp.getStatus();
            if (errCode == 0) {
                folderId = rsp.getId();
            }
        } catch (APIException e) {
            errCode = e.status;
        } catch (Exception e) {
            errCode = 999;
        }

        // The error field is set only on failure; a successful reply keeps whatever error value
        // the request carried.
        if (errCode == 0) {
            resultCode = 1;
        } else {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }

        // The id comes from the create response, so the caller learns the server id of the folder
        // it just made.
        if(errCode == 0){
            msgObj.getFileObjFiles()[0].setFileId(String.valueOf(folderId));
        }
        msgObj.setResultCode(resultCode);
        Message msgBack = Message.obtain(null, 111, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);

    }

    /**
     * Removes each entry of the files array, using the file or folder remove helper according to
     * its directory flag, and replies once on code 112. Entries are processed in order, and
     * processing stops at the first failure.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errCode = 0;
        ApiConfig apiCfg = null;
        BaseHelper helper = null;
        MsgObj.FileObj[] fileObjs = null;

        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }

        fileObjs = msgObj.getFileObjFiles();
        if (fileObjs == null || fileObjs.length == 0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }

        String targetFolderId = null;
        String targetDirFileId = null;
        String targetDirFileName = null;
        // stops at the first failing entry
        try {
            // Example: with three entries and a failure on the second, the first stays deleted,
            // the third is not attempted, and the reply carries the second entry's mapped error.
            for (int i = 0; i < fileObjs.length; i++) {
                // A null entry or missing id sends error 5 and returns immediately, even if
                // earlier entries were already removed, and no final reply follows.
                if (fileObjs[i] == null || fileObjs[i].getFileId() == null) {
                    MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    return;
                }

                targetDirFileId = fileObjs[i].getFullPath();
                targetDirFileName = fileObjs[i].getFileName();
                targetFolderId = fileObjs[i].getFileId();

                if (fileObjs[i].getIsDirectory() == false) { // FILE
                    helper = new FileRemoveHelper(targetFolderId);
                } else {
                    helper = new FolderRemoveHelper(
                            targetFolderId);
                }
                ApiResponse rsp = helper.process(apiCfg);
                errCode = rsp.getStatus();
                // A non-zero status is kept in errCode before the throw, and the generic catch
                // preserves it because it is non-zero.
                if (errCode != 0) {
                    throw new Exception("Error : ");
                }
            }
        } catch (APIException e) {
            errCode = e.status;
        } catch (Exception e) {
            if (errCode == 0) {
                errCode = 999;
            }
        }
        // Result code 1 only when every entry was removed with status 0.
        if (errCode == 0) {//resultCode error = -1
            resultCode = 1;
        } else {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }

        msgObj.setResultCode(resultCode);
        Message msgBack = Message.obtain(null, 112, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);

    }

    /**
     * Renames one entry and replies on code 113. The entry's id and its directory flag come from
     * the path object, while the new name comes from the first files entry. On success the path
     * object's name is updated to the new name.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        MsgObj.FileObj[] fileObjs = null;
        MsgObj.FileObj parentFileObj = null;
        int errCode = 0;
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }

        parentFileObj = msgObj.getFileObjPath();
        fileObjs = msgObj.getFileObjFiles();
        if (fileObjs == null || parentFileObj == null || fileObjs.length == 0||fileObjs[0]==null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }
        String targetFolderId = parentFileObj.getFileId();
        String newDir = fileObjs[0].getFileName();
        if (targetFolderId == null || newDir == null) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }
        
        // The helper is chosen from the path object's directory flag: folders use the folder
        // rename helper, everything else the file rename helper.
        boolean isDirectory = parentFileObj.getIsDirectory();

        BaseHelper helper;
        if (isDirectory) {
            helper = new FolderRenameHelper(
                    targetFolderId, false, false, newDir);
        } else {
            helper = new FileRenameHelper(targetFolderId,
                    false, false, newDir);
        }

        try {
            ApiResponse rsp = helper.process(apiCfg);
            errCode = rsp.getStatus();
        } catch (APIException e) {
            errCode = e.status;
        } catch (Exception e) {
            errCode = 999;
        }

        if (errCode == 0) {//resultCode error = -1
            resultCode = 1;
        } else {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }
        msgObj.setResultCode(resultCode);
        // The name is changed locally only after the server reported status 0.
        if (resultCode == 1) {
            msgObj.getFileObjPath().setFileName(newDir);
        }
        Message msgBack = Message.obtain(null, 113, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);
    }
    
    /**
     * Runs a paged search and replies under the given code (115 or 119), one message per 200-entry
     * page. The JSON argument supplies the keyword, the kind (default 2) and the extension list.
     * Code 115 searches under the path's folder, while code 119 and a "root" or missing id search
     * under the my-sync folder. Each result is enriched with its parent's name and times, fetched
     * once per parent id for the whole search.
     */
    private void search(MsgObj msgObj, Messenger replyTo,int what) {
        int errCode = 0;
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, what, 4);
            return;
        }

        MsgObj.FileObj parentFileObj = msgObj.getFileObjPath();
        String keywordArray = msgObj.getArgument();

        // Only code 115 requires a path object; a media search with no path proceeds and searches
        // the my-sync folder.
        if (parentFileObj == null&&what == 115) {
            MyLog.d(TAG, "FILE OBJ IS NULL");
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, what, 5);
            return;
        }
       
        // query parameters come from the JSON argument
        String keyword = null;
        int kind = 2;
        String extensions = null;
        String typeString = null;

        try {
            // A malformed or null JSON argument leaves the keyword null and the kind at 2 and only
            // logs the exception.
            JSONObject appInfo = new JSONObject(keywordArray);
            if (appInfo.has("keyword")) {
                keyword = appInfo.getString("keyword");
            }
            if (appInfo.has("kind")) {
                kind = appInfo.getInt("kind");
            } else {
                kind = 2;
            }
            if (appInfo.has("ext")) {
                extensions = appInfo.getString("ext");
            }
        } catch (JSONException e) {
            MyLog.d(TAG, "exception: ");
            e.printStackTrace();
        }

        if (extensions != null) {
            if (extensions.equals("jpg gif png jpeg bmp")) {
                typeString = "image/*";
            } else if (extensions.equals("avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv")) {
                typeString = "video/*";
            }
        }

        // The storage name is set as the user id on the config before the query helper uses it.
        String userId = msgObj.getStorageObj().getStorageName();
        apiCfg.userid = userId;

        SqlQueryHelper sqlQueryHelper = new SqlQueryHelper(
                keyword, null, kind, 0);
        String currentFolderId = null; // for root

        
        // For code 119 the folder id stays null, so the search is always scoped to the my-sync
        // folder.
        if(null!=parentFileObj && what == 115){
            currentFolderId = parentFileObj.getFileId();
        }
        
        MyLog.d(TAG, "search folder id: " + currentFolderId);
        // The literal id "root" is treated like a missing id and redirected to the my-sync folder.
        if (!"root".equals(currentFolderId) && currentFolderId != null) {
            MyLog.d(TAG, "setAncestorId: " + currentFolderId);
            sqlQueryHelper.setAncestorId(currentFolderId);
        } else {
            // If the my-sync folder cannot be found, a single error reply (not marked as a page)
            // is sent and the search does not run.
            GetMySyncFolderHelper getMySyncFolderHelper = new GetMySyncFolderHelper();

            try {
                GetMySyncFolderResponse getMySyncFolderResponse = (GetMySyncFolderResponse) getMySyncFolderHelper
                        .process(apiCfg);
                errCode = getMySyncFolderResponse.getStatus();
                if (errCode == 0) {
                    MyLog.d(TAG, "setAncestorId: " + getMySyncFolderResponse.getId());
                    sqlQueryHelper.setAncestorId(getMySyncFolderResponse.getId());
                }

            } catch (APIException e) {
                MyLog.d(TAG, "throw APIException: " + e.toString());
                errCode = e.status;
            }

            if (errCode != 0) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);
                MyLog.d(TAG, "---------\terrMsg: " + parseErrMsg(errCode) + " ---------", true);
                sendErrMsg(msgObj, replyTo, what, parseErrMsg(errCode));
                return;
            } 
        }

        // The page size and extension filter are set once; only the offset changes between pages.
        sqlQueryHelper.setPageSize(PAGE_SIZE);
        sqlQueryHelper.setExtensions(extensions);
        // Caches parent info by parent id across all pages, so many results in one folder cost a
        // single parent request.
        HashMap<String, Object[]> parentFileInfoHashMap = new HashMap<String, Object[]>();
        int offset = 0, pageNum = 0;
        boolean hasNextPage = false;
        // Example with 450 matches: offsets 0, 200 and 400 give pages 1, 2 and 3. After the third
        // page the offset is 600 and 450 - 600 is not positive, so page 3 is marked as the end
        // page.
        do {
            int resultCode = -1;
            MyLog.d(TAG, "offset: " + offset);
            sqlQueryHelper.setOffset(offset);
            hasNextPage = false;

            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
            int tempnum=0;
            SqlQueryResponse sqlQueryResponse;
            try {
                sqlQueryResponse = (SqlQueryResponse) sqlQueryHelper.process(apiCfg);
                errCode = sqlQueryResponse.getStatus();
                MyLog.d(TAG, "err code: " + errCode);
                if (errCode == 0) {
                    int total = sqlQueryResponse.getTotal();
                    MyLog.d(TAG, "total: " + total);
                    MyLog.d(TAG, "response size: " + sqlQueryResponse.getEntryList().size());
                    // A successful page with no entries sends no files array, but still advances
                    // the offset and reports success.
                    if (sqlQueryResponse.getEntryList() != null && sqlQueryResponse.getEntryList().size() != 0) {
                        MsgObj.FileObj fileObjs[] = new MsgObj.FileObj[sqlQueryResponse.getEntryList().size()];
                        for (int i = 0; i < sqlQueryResponse.getEntryList().size(); i++) {
                            EntryInfo entryInfo = (EntryInfo) sqlQueryResponse.getEntryList().get(i);
                            String id = entryInfo.getId();
                            String name = entryInfo.getRawentryname();
                            String parent_id = entryInfo.getParent();
                            long lSize = entryInfo.getSize();
                            Attribute attribute = entryInfo.getAttribute();
                            String creationTime = attribute.getCreationtime();
                            String lastModifyTime = attribute.getLastwritetime();
                            MyLog.d(TAG, "id: " + id + "; name: " + name + "; createTime: " + creationTime + "; modifytime: "
                                    + lastModifyTime);
                            long createTime= 0,lastModifiedTime=0;
                            try {
                                // Creation and write times are scaled from seconds to milliseconds
                                // below 10000000000; a parse failure leaves the remaining value at
                                // 0 and keeps the entry.
                                if(null != creationTime && !creationTime.equals("")){
                                    createTime = (long) Double.valueOf(creationTime).doubleValue();                                        
                                    if(createTime < 10000000000L){
                                        createTime = createTime*1000;
                                    }
                                }

                                if(null != lastModifyTime && !lastModifyTime.equals("")){
                                    lastModifiedTime = (long) Double.valueOf(lastModifyTime).doubleValue();
                                    if(lastModifiedTime < 10000000000L){
                                        lastModifiedTime = lastModifiedTime*1000;
                                    }
                                }

                                MyLog.d(TAG, "id: " + id + "; name: " + name + "; createTime: " + createTime + "; modifytime: "
                                        + lastModifiedTime);
                            } catch (Exception e1) {
                                Log.d(TAG, e1.toString());
                            }
                            // An entry without a kind aborts the whole page; the generic catch
                            // turns it into 999 because errCode is still 0.
                            EntryInfo.KIND kind1 = entryInfo.getKind();
                            int kindInt = 0;
                            if (kind1 != null) {
                                kindInt = kind1.getInt();
                            } else {
                                throw new Exception("Error : getKind is null");
                            }
                            String sourceUrl = getSourceUrl(apiCfg, id);
                            String thumbnailUrl = null;

                            // The thumbnail URL uses the type chosen from the extension list, not
                            // the entry's own MIME type, so every result of an image search gets
                            // an image thumbnail URL.
                            if (typeString != null) {
                                thumbnailUrl = getThumbnailUrl(apiCfg, typeString, id, LARGETHUMBNAIL_TARGET_SIZE);
                            }
                            // Kind 2 is built as a file with "-WR", and any other kind as a folder
                            // with "DWR"; the parent path is left empty because results come from
                            // many folders.
                            if (kindInt == 2) {
                                fileObjs[i] = new MsgObj.FileObj(name,
                                        "", false, lSize,lastModifiedTime,
                                        "-WR", false);
                            } else {
                                fileObjs[i] = new MsgObj.FileObj(name,
                                        "", true, lSize,lastModifiedTime,
                                        "DWR", false);
                            }
                            fileObjs[i].setFileId(id);
                            fileObjs[i].setParentId(parent_id);

                            fileObjs[i].setMimeType(FileUtility.getMimeType(name));

                            // parent info is fetched once per parent id
                            Object parentFileInfo[] = parentFileInfoHashMap.get(parent_id);
                            if (parentFileInfo == null) {
                                tempnum++;
                                try {
                                    parentFileInfo = getParentFileInfo(apiCfg, parent_id);
                                } catch (Exception e1) {
                                    // The exception message carries getParentFileInfo's numeric
                                    // error code; a non-numeric message would throw again here and
                                    // end the page through the generic catch. Any failure aborts
                                    // the whole page with that code.
                                    if(e1.getMessage()!=null&&!e1.getMessage().equals("")&&Integer.valueOf(e1.getMessage())!=null){
                                        errCode = Integer.valueOf(e1.getMessage());
                                    }
                                    else{
                                        errCode = 999;
                                    }
                                    throw new Exception("get parent file info error: " + errCode);
                                }
                                // Only successful lookups are cached, so a parent that returned
                                // null would be asked for again.
                                if (parentFileInfo != null) {
                                    parentFileInfoHashMap.put(parent_id, parentFileInfo);
                                }
                            }

                            if (parentFileInfo != null) {
                                fileObjs[i].setParentName((String) parentFileInfo[0]);
                                fileObjs[i].setParentLastModified((Long) parentFileInfo[1]);
                                fileObjs[i].setParentCreateTime((Long) parentFileInfo[2]);
                            }

                            fileObjs[i].setCreateTime(createTime);
                            fileObjs[i].setSourceUri(sourceUrl);
                            fileObjs[i].setThumbnailUri(thumbnailUrl);
                        }

                        responseMsgObj.setFileObjFiles(fileObjs);
                    }
                    // The offset advances by the page size, not by the number of entries returned.
                    offset = offset + PAGE_SIZE;
                    if ((total - offset) > 0) {
                        hasNextPage = true;
                    }
                    resultCode = 1;
                }
            } catch (APIException e2) {
                errCode = e2.status;
                MyLog.d(TAG, "err code in APIException: " + errCode);
            } catch (IOException e1) {
                errCode = 1000;
            } catch (Exception e) {
                if (errCode == 0) {
                    errCode = 999;
                }
                MyLog.d(TAG, "exception e: " + e.getMessage());
            }

            MyLog.d(TAG, "temp num: " + tempnum);
            responseMsgObj.setErrMsg(parseErrMsg(errCode));
            responseMsgObj.setResultCode(resultCode);
            // Page numbers start at 1 and are counted per reply, including a failed page, which is
            // also the end page because hasNextPage stays false.
            responseMsgObj.setPageNum(++pageNum);
            responseMsgObj.setEndPage(!hasNextPage);
            Message msgBack = Message.obtain(null, what, responseMsgObj);
            msgBack.replyTo = replyTo;
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_SEARCH_FILES -- " + what, true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", true);
            mCloudStorageHandler.sendMessage(msgBack);
        } while (hasNextPage);
    }

    /**
     * File search replies on 115 and requires a path object.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        search(msgObj,replyTo,115);
    }

    /**
     * Media search replies on 119 and always searches from the my-sync folder.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        search(msgObj,replyTo,119);
    }

    /**
     * Reads the account's used and free capacity from the service gateway and stores total and
     * used bytes in the storage object of the reply sent on code 103.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }

        String userId = msgObj.getStorageObj().getStorageName();

        int resultCode = -1;
        int errCode = 0;

        // The request carries the current time in whole seconds since the epoch alongside the user
        // id and token.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long time = cal.getTimeInMillis();
        time = time / 1000;
        String timestr = String.valueOf(time);
        StringBuilder postUrl =
                new StringBuilder("https://" + apiCfg.ServiceGateway + "/member/getinfo/");
        StringBuilder postString = new StringBuilder("<getinfo>")
                .append("<userid>")
                .append(userId)
                .append("</userid>")
                .append("<token>")
                .append(apiCfg.token)
                .append("</token>")
                .append("<time>")
                .append(timestr)
                .append("</time>")
                .append("</getinfo>");
        HttpResponse response;

        HttpOperation httpOperation = new HttpOperation();
        try {
            response = httpOperation.doPost(postUrl.toString(), postString.toString());
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = mDocBuilder.parse(response.getEntity().getContent());
                Element e = doc.getDocumentElement();

                NodeList xmlList = e.getElementsByTagName("status");
                if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null && xmlList.item(0).getTextContent().equals("0")) {

                    // capacities are reported in MB
                    NodeList used = e.getElementsByTagName("usedcapacity");
                    NodeList free = e.getElementsByTagName("freecapacity");
                    long usedL = 0, freeL = 0;
                    if (used.item(0) != null) {
                        String usedString = used.item(0).getTextContent();
                        if (usedString != null && !usedString.equals("") && Long.valueOf(usedString) != null) {
                            // Values are converted from MB to bytes by multiplying by 1024 twice.
                            // Example: 100 becomes 104857600. A non-numeric value throws and the
                            // whole request reports 999.
                            usedL = Long.valueOf(usedString) * 1024 * 1024;
                        }
                    }
                    if (free.item(0) != null) {
                        String frddString = free.item(0).getTextContent();
                        if (frddString != null && !frddString.equals("") && Long.valueOf(frddString) != null) {
                            freeL = Long.valueOf(frddString) * 1024 * 1024;
                        }
                    }
                    // The quota is used plus free; the storage object is changed in place and then
                    // set back on the message.
                    MsgObj.StorageObj storageObj = msgObj.getStorageObj();
                    storageObj.setStorageQuota(usedL + freeL);
                    storageObj.setStorageQuotaUsed(usedL);
                    msgObj.setStorageObj(storageObj);
                } else {
                    if (xmlList.item(0) != null) {
                        String errCodeStr = xmlList.item(0).getTextContent();
                        if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                            errCode = Integer.valueOf(errCodeStr);
                        } else {
                            errCode = 999;
                        }
                    } else {
                        errCode = 999;
                    }
                }
            } else {
                errCode = 999;
            }
        } catch (IOException e) {
             errCode = 1000;
        } catch (Exception e) {
            if(e instanceof HcOperationException){
                errCode = 6003;
            }
            else{
                errCode = 999;
            }
        }
        httpOperation.shutDown();

        if (errCode == 0) {//resultCode error = -1
            resultCode = 1;
        } else {
            msgObj.setErrMsg(parseErrMsg(errCode));
        }
        msgObj.setResultCode(resultCode);
        Message msgBack = Message.obtain(null, 103, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);
    }
    
    /**
     * Builds download and thumbnail URLs for each file of the files array. Each file gets one
     * getentryinfo request and one reply on code 126, with the file as the reply's path. Failures
     * on one file clear its URLs and do not stop the loop.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo,126,4);
            return;
        }
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        if (null == files || files.length ==0) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo,126,5);
            return;
        }
        HttpResponse response;
        
        final int count = files.length;
        HttpOperation httpOperation = null;
        boolean isFolder;
        // Each iteration resets the result and error codes and creates its own HttpOperation, so
        // files are handled independently.
        for (int i = 0; i < count; i++) {

            int resultCode = -1;
            int errCode = 0;
            MsgObj.FileObj file = files[i];
            // A null entry gets an error reply with a null path and the loop continues with the
            // next entry.
            if (file == null) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                msgObj.setFileObjPath(file);
                sendErrMsg(msgObj, replyTo,126,5);
                continue;
            }
            
            String entryId = file.getFileId();
            isFolder = file.getIsDirectory();

            String isFolderString = null;

            if (!isFolder) {
                isFolderString = "0";
            } else {
                isFolderString = "1";
            }           
            
            // A file without an id gets error 5 and is skipped; the directory flag only decides
            // the isfolder value sent.
            if (entryId == null || isFolderString == null) {
                MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                msgObj.setFileObjPath(file);
                sendErrMsg(msgObj, replyTo,126,5);
                continue;
            }
            
            StringBuilder postUrl =
                    new StringBuilder("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/");
            StringBuilder postString = new StringBuilder("<getentryinfo>")
                    .append("<token>")
                    .append(apiCfg.token)
                    .append("</token>")
                    .append("<isfolder>")
                    .append(isFolderString)
                    .append("</isfolder>")
                    .append("<entryid>")
                    .append(entryId)
                    .append("</entryid>")
                    .append("</getentryinfo>");

            String mimeType = null;  
            
            httpOperation = new HttpOperation();
            try {
                response = httpOperation.doPost(postUrl.toString(), postString.toString());
                if (response.getStatusLine().getStatusCode() == 200) {
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder mDocBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = mDocBuilder.parse(response.getEntity().getContent());
                    Element e = doc.getDocumentElement();
                    MyLog.d(TAG, "doc: " + e.getTextContent());
                    NodeList xmlList = e.getElementsByTagName("status");
                    if (xmlList.item(0) != null && xmlList.item(0).getTextContent() != null
                            && xmlList.item(0).getTextContent().equals("0")) {

                        String isfolder = "";
                        if (e.getElementsByTagName("isfolder").item(0) != null) {
                            isfolder = e.getElementsByTagName("isfolder").item(0).getTextContent();
                        }
                        // mimetype
                        if (isfolder.equals("0")) {
                            String mimeType2 = null;
                            if (e.getElementsByTagName("mimetype").item(0) != null) {
                                mimeType2 = e.getElementsByTagName("mimetype").item(0).getTextContent();
                            }
                            mimeType = mimeType2;
                        }

                        // URLs are built locally from the config and the entry id; the
                        // getentryinfo call only confirms the entry and supplies its MIME type.
                        String sourceUrl = getSourceUrl(apiCfg, entryId);
                        String thumbnailUrl = null;
                        if (mimeType != null) {
                            thumbnailUrl = getThumbnailUrl(apiCfg, mimeType, entryId,LARGETHUMBNAIL_TARGET_SIZE);
                        }
                        file.setSourceUri(sourceUrl);
                        file.setThumbnailUri(thumbnailUrl);                        
                        
                    } else {
                        if (xmlList.item(0) != null) {
                            String errCodeStr = xmlList.item(0).getTextContent();
                            if (errCodeStr != null && !errCodeStr.equals("") && Integer.valueOf(errCodeStr) != null) {
                                errCode = Integer.valueOf(errCodeStr);
                            } else {
                                errCode = 999;
                            }
                        } else {
                            errCode = 999;
                        }
                    }
                } else {
                    errCode = 999;
                }
            } catch (IOException e1) {
                errCode = 1000;
            } catch (Exception e1) {
                if(e1 instanceof HcOperationException){
                    errCode = 6003;
                }
                else{
                    errCode = 999;
                }
            }
            httpOperation.shutDown();

            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setMsgId(msgObj.getMsgId());

            // On success the error is explicitly 0; on failure both URLs are cleared, so a reply
            // never carries stale URLs next to an error.
            if (errCode == 0) {
                resultCode = 1;
                responseMsgObj.setErrMsg(0);
            } else {
                responseMsgObj.setErrMsg(parseErrMsg(errCode));
                file.setSourceUri(null);
                file.setThumbnailUri(null);
            }
            responseMsgObj.setResultCode(resultCode);
            responseMsgObj.setFileObjPath(file);
            Message msgBack = Message.obtain(null, 126, responseMsgObj);
            msgBack.replyTo = replyTo;
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msgBack);
        }
        
    }
      
    /**
     * Checks the token by asking for the my-sync folder and replies on code 127 with a
     * token-invalid flag in the storage object.
     */
    private void getIsTokenInvalidate(MsgObj msgObj, Messenger replyTo) {
        ApiConfig apiCfg = null;
        String accountToken = (String) msgObj.getStorageObj().getAccount();
        apiCfg = createApiConfig(accountToken);
        if (null == apiCfg) {
            MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo,127,4);
            return;
        }
        
        GetMySyncFolderHelper getMySynchronised = null;
        int errCode = 0;
        
        getMySynchronised = new GetMySyncFolderHelper();
        try {
            GetMySyncFolderResponse getmySynchroniseRsp = (GetMySyncFolderResponse) getMySynchronised
                    .process(apiCfg);
            if (getmySynchroniseRsp.getStatus() != 0) {
                errCode = getmySynchroniseRsp.getStatus();
            }
        } catch (APIException e) {
             errCode = e.status;
        } 
        
        // Status 0 means the token works; status 403 is still a successful check (result 1) with
        // the flag set to true. Any other error gives result -1 with the flag false, because the
        // check itself failed. The error field is set in all three cases; 403 maps to 2.
        if(errCode == 0){
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(false);
        } else  if(errCode == 403){
            msgObj.setResultCode(1);
            msgObj.getStorageObj().setIsTokenInvalidate(true);
        } else  {//other error messages
            msgObj.setResultCode(-1);
            msgObj.getStorageObj().setIsTokenInvalidate(false);
        }
        msgObj.setErrMsg(parseErrMsg(errCode));
        Message msgBack = Message.obtain(null, 127, msgObj);
        msgBack.replyTo = replyTo;
        MyLog.d(TAG, "AsusWebStorageService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(msgBack);
    }

    /**
     * Runs the storage usage query for the task's message; like the other task classes it only
     * logs start and end around a single call.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetStorageUsageAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the paged folder listing; all page replies are posted from inside doInBackground before
     * it returns.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFolderAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetFolderAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the single-entry info request for the task's message.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFileInfoAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetFileInfoAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs one thumbnail task, which may cover one file or, when queued directly, several.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFileThumbnailAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            // When the base task reports a duplicate, the request is answered with error 8 on code
            // 107 and no network call is made.
            if(getIsDuplicateTask()){
                sendErrMsg(msgObj, replyTo,107,8);
            }
            else{
                getFileThumbnail(msgObj, replyTo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetFileThumbnailAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the copy or move request, including all its progress replies, inside one background
     * call.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start CopyUpdateAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end CopyUpdateAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs folder creation for the task's message.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start CreateFolderAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end CreateFolderAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs deletion of the task's files in order.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start DeleteFilesAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end DeleteFilesAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the rename request for the task's message.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start RenameFileAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end RenameFileAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the path-scoped search that replies on 115.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start SearchFileAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end SearchFileAsyncTask", true);
            super.onPostExecute(v);
        }
    }

    /**
     * Runs the my-sync folder search that replies on 119.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start SearchAllMediaFileAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs URL building for the files of one URL task; splitUrlTask gives each such task a single
     * file.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetFileUriAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetFileUriAsyncTask", true);
            super.onPostExecute(v);
        }
    }
    
    /**
     * Runs the token check for the task's message.
     */
    private class GetIsTokenInvalidateAsyncTask extends CloudTask {
        public GetIsTokenInvalidateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "AsusWebStorageService : start GetIsTokenInvalidateAsyncTask", true);

            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getIsTokenInvalidate(msgObj, replyTo);

            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "AsusWebStorageService : end GetIsTokenInvalidateAsyncTask", true);
            super.onPostExecute(v);
        }
    }

}
