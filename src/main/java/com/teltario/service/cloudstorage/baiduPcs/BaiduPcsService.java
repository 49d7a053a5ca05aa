/*
 * Bridges cloud-storage requests to the Baidu PCS service. A single handler receives request
 * messages, wraps each in a CloudTask subclass and queues it, and the task's background step calls
 * one private worker method. Every worker first pulls an access token out of the account JSON,
 * then calls BaiduPCSClient or builds a PCS REST URL. It converts returned entries into
 * MsgObj.FileObj records whose paths are relative to a fixed root folder, and posts one or more
 * replies to the shared mCloudStorageHandler with the caller's replyTo attached. Service error
 * codes become the app's error numbers through parseErrMsg, and folder listings and media scans
 * reply in pages of up to PAGE_SIZE entries.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.baiduPcs.BaiduPcsFile.BaiduFile;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.AudioObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSAudioMetaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSImageMetaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSMetaResponse;
import com.baidu.pcs.BaiduPCSClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler with a private constructor, so instances come only from getInstance. Every
 * reply in this class is posted through mCloudStorageHandler, never sent through the replyTo
 * messenger directly.
 */
public class BaiduPcsService extends CloudHandler {

    private static final String TAG = "BaiduPcsService";

    /**
     * Shared instance, created lazily by getInstance and then kept.
     */
    private static BaiduPcsService mBaiduPcsService = null;
    /**
     * Handler that every reply message is posted to. It is set once in the constructor and used by
     * sendErrMsg and by every worker method.
     */
    private Handler mCloudStorageHandler;
    /**
     * Remote folder that all relative paths live under. Outgoing paths are prefixed with it, and
     * incoming service paths have its length cut off the front, so entries given to callers start
     * with "/" relative to this folder.
     */
    private static final String mbRootPath = "/apps/asus";

    /**
     * Largest number of entries per reply page in getFolderList, and the limit sent with each
     * media stream request in searchAllMediaFile.
     */
    private final int PAGE_SIZE = 500;

    /**
     * Passes the looper to the superclass so handleMessage runs on it, keeps the handler that
     * receives replies, and passes 7 to setCloudType.
     */
    private BaiduPcsService(Handler handler, Looper looper) {
        super(looper);
        mCloudStorageHandler = handler;
        setCloudType(7);
    }

    /**
     * Only the first call constructs the instance; later calls return that same object and ignore
     * their handler and looper arguments.
     */
    public static BaiduPcsService getInstance(Handler handler, Looper looper) {

        if (mBaiduPcsService == null) {

            mBaiduPcsService = new BaiduPcsService(handler, looper);
        }
        return mBaiduPcsService;
    }

    /**
     * Routes request codes to work. Codes 9 and 26 are split into per-file thumbnail or URI tasks,
     * each other listed code becomes one CloudTask added through addCommonTask, and any other code
     * goes to the superclass. The work itself runs later in the task's doInBackground, not in this
     * method. msg.obj is cast to MsgObj for every listed code, so senders must put a MsgObj there.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Thumbnails go through splitTask so that a request for many files becomes one task per
        // file in the thumbnail queue.
        case 9: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_FILE_THUMBNAIL", true);
            splitTask(msg.obj, msg.replyTo);
            break;
        }

        case 8: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_FILE_INFO", true);
            GetFileInfoAsyncTask getFileInfoAsyncTask = new GetFileInfoAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(getFileInfoAsyncTask);
            break;
        }
        case 6: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_FOLDER_LIST", true);
            GetFolderAsyncTask getFolderAsyncTask = new GetFolderAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(getFolderAsyncTask);
            break;
        }
        case 14: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_CREATE_FOLDER", true);
            CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(createFolderAsyncTask);
            break;
        }
        case 12: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
            CopyUpdateAsyncTask copyUpdateAsyncTask = new CopyUpdateAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(copyUpdateAsyncTask);
            break;
        }
        case 15: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_DELETE_FILES", true);
            DeleteFilesAsyncTask deleteFilesAsyncTask = new DeleteFilesAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(deleteFilesAsyncTask);
            break;
        }
        case 16: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_RENAME_FILE", true);
            RenameFileAsyncTask renameFileAsyncTask = new RenameFileAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(renameFileAsyncTask);
            break;
        }
        case 18: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_SEARCH_FILES", true);
            SearchFileAsyncTask searchFileAsyncTask = new SearchFileAsyncTask((MsgObj) msg.obj,
                    msg.replyTo);
            addCommonTask(searchFileAsyncTask);
            break;
        }
        case 24: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
            SearchAllMediaFileAsyncTask searchAllMediaFileAsyncTask = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
            addCommonTask(searchAllMediaFileAsyncTask);
            break;
        }
        case 17: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_STORAGE_USAGE", true);
            GetStorageUsageAsyncTask getStorageUsageAsyncTask = new GetStorageUsageAsyncTask(
                    (MsgObj) msg.obj, msg.replyTo);
            addCommonTask(getStorageUsageAsyncTask);
            break;
        }
        // URI requests likewise go through splitUrlTask and the URL queue rather than the common
        // queue.
        case 26: {
            MyLog.d(TAG, "BaiduPcsService : MSG_REQUEST_FILE_URI", true);
            splitUrlTask(msg.obj, msg.replyTo);
            break;
        }
        // Codes not listed above are left to CloudHandler.
        default:
            super.handleMessage(msg);
            break;
        }
    }

    /**
     * Turns a thumbnail request into tasks. A single path in getFileObjPath takes precedence over
     * the files array. With one file, the original MsgObj goes into one task. With several, each
     * file gets its own MsgObj that copies the storage object, argument, message id and thumbnail
     * type, so each reply carries one file. Example: files [a, b, c] and no path produce three
     * tasks, handed over as one list.
     */
    private void splitTask(Object object, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj file = msgObj.getFileObjPath();
        MsgObj.FileObj[] files;
        // Wraps the single path in a one-element array so the count check below treats both
        // request shapes alike.
        if (file != null) {
            files = new MsgObj.FileObj[1];
            files[0] = file;
        } else {
            files = msgObj.getFileObjFiles();
        }

        // A request with no file at all is answered at once with reply 107 and error 5, without
        // queuing a task.
        if (files == null || 0 == files.length) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        // A single file keeps the original request object, so its reply matches the request
        // exactly as sent.
        if (1 == files.length) {
            GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
                    msgObj, replyTo);
            addThumbnailTask(getFileThumbnailAsyncTask);
        } else {
            // The multi-file branch is only reached when getFileObjPath was null, so files here is
            // the same array as getFileObjFiles, and indexing that array by i is consistent.
            List<CloudTask> tasklistCloudTasks = new ArrayList<CloudTask>();
            for (int i = 0; i < files.length; i++) {
                MsgObj msgObjAsync = new MsgObj(msgObj.getStorageObj());
                msgObjAsync.setArgument(msgObj.getArgument());
                // Puts the i-th file into the path slot so each task sees a single-file request,
                // and getFileThumbnail takes its one-file branch.
                msgObjAsync.setFileObjPath(msgObj.getFileObjFiles()[i]);
                msgObjAsync.setMsgId(msgObj.getMsgId());
                msgObjAsync.setThumbnailType(msgObj.getThumbnailType());
                GetFileThumbnailAsyncTask getFileThumbnailAsyncTask = new GetFileThumbnailAsyncTask(
                        msgObjAsync, replyTo);
                tasklistCloudTasks.add(getFileThumbnailAsyncTask);
            }

            // addThumbnailTask also has a list form, used here so the whole batch is queued in one
            // call.
            addThumbnailTask(tasklistCloudTasks);
        }
    }

    /**
     * Splits download URL requests the same way, but reads only getFileObjFiles. Each file becomes
     * a MsgObj with a one-element files array, and the tasks are queued one at a time with
     * addUrlTask. A missing or empty array is answered with reply 126 and error 5.
     */
    private void splitUrlTask(Object object, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();

        if (files == null || 0 == files.length) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // One file goes out as a single URL task on the original object.
        if (1 == files.length) {
            GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(getFileUriAsyncTask);
        } else {
            for (int i = 0; i < files.length; i++) {
                MsgObj msgObjAsync = new MsgObj(msgObj.getStorageObj());
                msgObjAsync.setArgument(msgObj.getArgument());
                // Each copy holds a one-element files array, because getFileUri reads the files
                // array rather than the path slot.
                msgObjAsync.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
                msgObjAsync.setMsgId(msgObj.getMsgId());
                GetFileUriAsyncTask getFileUriAsyncTask = new GetFileUriAsyncTask(msgObjAsync,
                        replyTo);
                addUrlTask(getFileUriAsyncTask);
            }
        }
    }

    /**
     * Reads the access token from the account value. Only a String holding a JSON object with the
     * expected key yields a token; null, malformed JSON or a missing key all return null. Every
     * worker treats null as error 4 and stops before any network call.
     */
    private String createBaiduPcsTokens(Object object) {
        String tokens = null;
        if (object == null) {
            return tokens;
        }
        // Account values of any other type are ignored and give null.
        if (object instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) object);
                if (jsonObject.has("ASUS_BAIDUPCS_TOKEN")) {
                    tokens = (String) jsonObject.get("ASUS_BAIDUPCS_TOKEN");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tokens;
    }

    /**
     * Marks the request failed in place, with result -1 and the given error number, and posts it
     * under the given reply code. The same MsgObj the caller passed in becomes the reply, so its
     * files and path stay as they were.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = replyTo;
        // Posted to the shared handler, not sent through replyTo; replyTo only travels with the
        // message.
        mCloudStorageHandler.sendMessage(message);
    }

    // Maps Baidu PCS and HTTP error codes to the cloud error messages
    public static int parseErrMsg(int errcode) {
        // The start value 108 is what the long group of cases that only break returns. So errcode
        // 403 or 31041 yields 108, 404 sets 104, 3 sets 202, and an unlisted code such as 12345
        // falls to default and yields 999.
        int errmsg = 108;
        switch (errcode) {
        case 3:
            errmsg = 202;
            break;
        case 4:
        case 5:
        case 6:
        case 403:
        case 31041:
        case 31042:
        case 31043:
        case 31044:
        case 31045:
        case 31046:
        case 31064:
        case 31110:
        case 31113:
        case 31114:
        case 31211:
            break;
        case 110:
            errmsg = 2;
            break;
        case 400:
            errmsg = 5;
            break;
        case 401:
            errmsg = 2;
            break;
        case 404:
            errmsg = 104;
            break;
        case 500:
        case 501:
        case 503:
            errmsg = 205;
            break;
        case 31001:
        case 31002:
        case 31003:
        case 31021:
        case 31022:
            errmsg = 205;
            break;
        case 31023:
        case 31024:
            errmsg = 5;
            break;
        case 31025:
            errmsg = 205;
            break;
        case 31061:
            errmsg = 105;
            break;
        case 31062:
            errmsg = 6009;
            break;
        case 31063:
            errmsg = 103;
            break;
        case 31065:
            errmsg = 5;
            break;
        case 31066:
            errmsg = 104;
            break;
        case 31067:
        case 31068:
        case 31069:
        case 31070:
        case 31071:
        case 31072:
        case 31073:
        case 31081:
        case 31082:
        case 31083:
        case 31101:
        case 31102:
        case 31103:
            errmsg = 205;
            break;
        case 31079:
        case 31202:
        case 31206:
            errmsg = 104;
            break;
        case 31111:
        case 31112:
            errmsg = 5;
            break;
        case 31141:
            errmsg = 205;
            break;
        case 31201:
        case 31203:
        case 31204:
        case 31205:
        case 31207:
        case 31208:
            errmsg = 5;
            break;
        case 31209:
        case 31210:
            errmsg = 205;
            break;
        case 31212:
        case 31213:
        case 31214:
        case 31215:
        case 31216:
        case 31217:
            errmsg = 205;
            break;
        case 31218:
            errmsg = 3;
            break;
        case 31219:
            errmsg = 301;
            break;
        case 31220:
            errmsg = 302;
            break;
        case 31298:
        case 31299:
            errmsg = 205;
            break;
        // Anything not listed, including 0, maps to 999. The callers in this class only pass a
        // code after their success check has failed.
        default:
            errmsg = 999;
            break;
        }
        return errmsg;
    }

    /**
     * Lists one folder and replies with code 104 in pages. The full listing comes back from
     * api.list in one call. This method then slices it into pages of PAGE_SIZE FileObj entries and
     * posts each slice as its own MsgObj, with a page number and an end-page flag. A null or error
     * response produces one reply with page 1, end page set, no files and result -1.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = null;
        // Only a request with a non-null path and full path gets past this check; the empty branch
        // lets it continue.
        if(fileObj != null && fileObj.getFullPath() != null){

        } else {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }
        // A new client is built for each call and given the token before any request.
        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);
        // The root "/" maps to the root folder itself. Any other relative path is appended, so
        // "/Docs" lists the root followed by "/Docs".
        String path = mbRootPath;
        String relativePathString = fileObj.getFullPath();
        if (!relativePathString.equals("/")) {
            path = path + relativePathString;
        }
        // Asks for entries ordered by name, ascending; the page slices below keep that order.
        BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(path, "name", "asc");
        if (ret != null) {
            if (ret.status.errorCode == 0) {
                resultCode = 1;
                List<PCSCommonFileInfo> list = ret.list;
                // list is used without a null check, so a success status is expected to come with
                // a non-null list.
                int totalsize = list.size();
                MyLog.d(TAG, "BaiduPcsService: browse in folder: " + path + "; file num: " + totalsize);

                // Page loop. Example with 1200 entries: offsets 0, 500 and 1000 give pages of 500,
                // 500 and 200, numbered 1 to 3, and only the third is flagged as the end page. An
                // empty folder still sends one page, with an empty array and end page set.
                boolean isEndPage = true;
                int offset = 0;
                int pageNum = 0;
                do{
                    MyLog.d(TAG, "offset: " + offset);
                    MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                    int pagesize = 0;
                    responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    responseMsgObj.setMsgId(msgObj.getMsgId());
                    // The last page takes whatever remains, so pagesize never exceeds the entries
                    // left.
                    if(totalsize-offset > PAGE_SIZE){
                        pagesize = PAGE_SIZE;
                    } else {
                        pagesize = totalsize - offset;
                    }
                    MyLog.d(TAG, "page size: " + pagesize);
                    files = new FileObj[pagesize];
                    for (int i = 0; i < pagesize; i++) {
                        PCSCommonFileInfo fileinfo = list.get(i+offset);
                        // Times are multiplied by 1000 into milliseconds before they go into
                        // FileObj.
                        long cTime = fileinfo.cTime*1000L;
                        long mTime = fileinfo.mTime*1000L;
                        long fsid = fileinfo.fsId;
                        Boolean isDir = fileinfo.isDir;
                        String filepath = fileinfo.path;
                        // Strips the root prefix, so the service path for the root plus
                        // "/Docs/a.txt" becomes "/Docs/a.txt". This relative form is also used as
                        // the file id.
                        filepath = filepath.substring(mbRootPath.length());
                        long filesize = fileinfo.size;
                        String name = null;
                        String parentPath = null;
                        if(filepath != null){
                            // Splitting with limit -1 keeps trailing empty parts. For
                            // "/Docs/a.txt" the parts are "", "Docs" and "a.txt", so the name is
                            // "a.txt". The parent, cut at the last occurrence of the name, is
                            // "/Docs/" with its trailing slash.
                            String[] namePatha = filepath.split("/", -1);
                            if (namePatha != null && namePatha.length != 0) {
                                name = namePatha[namePatha.length - 1];
                                int index = filepath.lastIndexOf(name);
                                parentPath = filepath.substring(0, index);
                            }
                        }
                        // Folders get the permission string "DWR" and files get "-WR". The parent
                        // path doubles as the parent id, and the MIME type is looked up from the
                        // name.
                        files[i] = new FileObj(name, parentPath, isDir.booleanValue(),
                                filesize, mTime, isDir.booleanValue() ? "DWR" : "-WR", false);
                        files[i].setCreateTime(cTime);
                        files[i].setFileId(filepath);
                        files[i].setParentId(parentPath);
                        files[i].setMimeType(FileUtility.getMimeType(name));
                        Log.d(TAG, "name: " + name + "; mimetype: " + FileUtility.getMimeType(name));
                    }
                    // offset always advances by the full PAGE_SIZE, so after the last page it can
                    // pass totalsize. The end-page test below only checks whether anything
                    // remains.
                    offset += PAGE_SIZE;
                    pageNum++;
                    responseMsgObj.setPageNum(pageNum);
                    // Example: 1200 entries with offset 1500 after the third page gives -300,
                    // which ends the loop.
                    if (totalsize - offset > 0) {
                        isEndPage = false;
                    } else {
                        isEndPage = true;
                    }
                    responseMsgObj.setEndPage(isEndPage);
                    // A new array is built for every page, so each posted message keeps its own
                    // entries.
                    responseMsgObj.setFileObjFiles(files);
                    responseMsgObj.setResultCode(resultCode);
                    responseMsgObj.setErrMsg(errMsg);
                    Message message = Message.obtain(null,
                            104, responseMsgObj);
                    message.replyTo = replyTo;

                    MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                    MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
                    MyLog.d(TAG, "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", true);
                    MyLog.d(TAG, "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", true);

                    mCloudStorageHandler.sendMessage(message);
                } while(!isEndPage);
                // Successful listings return here, so the shared failure reply below only runs for
                // an error or null response.
                return;
            } else {
                // A service error has its code mapped through parseErrMsg, and resultCode stays
                // -1.
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.d(TAG, "BaiduPcsService : browser in folder: " + path +" ERROR!!" + ", err code: " + ret.status.errorCode + "; err msg: " + ret.status.message);
            }
        } else {
             errMsg = 999;
             MyLog.d(TAG, "BaiduPcsService : browser in folder: " + path +" ERROR!!" + ", err msg: response is null");
        }
        // The failure reply reuses the request object, marks it as the single, final page, and
        // clears any files it carried.
        msgObj.setPageNum(1);
        msgObj.setEndPage(true);
        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);
        msgObj.setFileObjFiles(null);
        Message message = Message.obtain(null,
                104, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
        MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------", true);
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Fetches metadata for one path with api.meta and answers with reply 106, carrying the
     * converted FileObj in the path slot. Image metadata is only logged, while audio metadata is
     * attached as an AudioObj. On an error or null response the reply carries result -1 and a null
     * path object.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }

        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        // Only a non-null path with a full path passes; the empty branch lets it continue.
        if(fileObj != null && fileObj.getFullPath() != null){

        } else {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }
        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);

        // Unlike getFolderList, there is no special case for "/", so a root request reaches the
        // service as the root folder plus a trailing slash.
        String path = mbRootPath + fileObj.getFullPath();
        FileObj returnFileObj = null;
        // meta is the only service call made for this request.
        PCSMetaResponse ret = api.meta(path);
        if (ret != null) {
            if (ret.status.errorCode == 0) {
                resultCode = 1;
                PCSCommonFileInfo fileinfo = ret.commonFileInfo;
                long cTime = fileinfo.cTime*1000L;
                long mTime = fileinfo.mTime*1000L;
                long fsid = fileinfo.fsId;
                Boolean isDir = fileinfo.isDir;
                String filepath = fileinfo.path;
                filepath = filepath.substring(mbRootPath.length());
                long filesize = fileinfo.size;
                String name = null;
                String parentPath = null;
                if(filepath != null){
                    String[] namePatha = filepath.split("/", -1);
                    if (namePatha != null && namePatha.length != 0) {
                        name = namePatha[namePatha.length - 1];
                        int index = filepath.lastIndexOf(name);
                        parentPath = filepath.substring(0, index);
                    }
                }
                returnFileObj = new FileObj(name, parentPath, isDir.booleanValue(),
                        filesize, mTime, isDir.booleanValue() ? "DWR" : "-WR", false);
                returnFileObj.setCreateTime(cTime);
                returnFileObj.setFileId(filepath);
                returnFileObj.setParentId(parentPath);
                MyLog.d(TAG, "file name: " + name + "; fileId: " + fsid
                        + "; file parent path: " + parentPath
                        + "; isDirectory: " + isDir + "; create time: " + cTime
                        + "; modify time: " + mTime + "; fileSize: " + filesize
                        + "; file full path: " + filepath + "; ret.type: " + ret.type);

                // ret.type selects the extra metadata. The casts below rely on the response object
                // being the matching subclass for Media_Image and for Media_Audio.
                switch(ret.type){
                case Media_Image:
                    // Image details are only logged and do not reach the reply.
                    PCSImageMetaResponse imageInfo = (PCSImageMetaResponse)ret;
                    if(imageInfo != null){
                        long dateTaken = imageInfo.dateTaken;
                        boolean hasThumbnail = imageInfo.hasthumbnail;
                        double latitude = imageInfo.latitude;
                        double longtitude = imageInfo.longtitude;
                        String resolution = imageInfo.resolution;
                        MyLog.d(TAG, "image Info---- dateTaken: " + dateTaken + "; hasthumbnail: " + hasThumbnail
                                + "; latitude: " + latitude + "; longtitude: " + longtitude + "; resolution: " + resolution);
                    }
                    break;

                case Media_Audio:
                    PCSAudioMetaResponse audioInfo = (PCSAudioMetaResponse)ret;
                    if(audioInfo != null){
                        String trackTitle = audioInfo.trackTitle;
                        String albumTitle = audioInfo.albumTitle;
                        String artistName = audioInfo.artistName;
                        long duration = audioInfo.duration;
                        String albumArt = audioInfo.albumArt;
                        String albumArtist = audioInfo.albumArtist;
                        String compilation = audioInfo.compilation;
                        String composer = audioInfo.composer;
                        String date = audioInfo.date;
                        String genre = audioInfo.genre;
                        boolean hasthumbnail = audioInfo.hasthumbnail;
                        long trackNumber = audioInfo.trackNumber;
                        AudioObj audioObj = new AudioObj(
                                trackTitle,
                                albumTitle,
                                artistName,
                                duration);
                        // Only title, album, artist and duration are carried to the caller; the
                        // other audio fields are read for the log line alone.
                        returnFileObj.setAudio(audioObj);
                        MyLog.d(TAG, "audio Info--- trackTitle: " + trackTitle
                                + "; albumTitle: " + albumTitle + "; artistName: " + artistName
                                + "; duration: " + duration + "; albumArt: " + albumArt
                                + "; albumArtist: " + albumArtist + "; compilation: " + compilation
                                + "; composer: " + composer + "; date: " + date
                                + "; genre: " + genre + "; hasthumbnail: " + hasthumbnail
                                + "; trackNumber: " + trackNumber);
                    }
                    break;

                default:
                    break;
                }
            } else {
                errMsg = parseErrMsg(ret.status.errorCode);
                MyLog.d(TAG, "BaiduPcsService : info with file: " + path +" ERROR!!" + ", err code: " + ret.status.errorCode + "; err msg: " + ret.status.message);
            }
        } else {
            // A null response is reported as error -1.
            errMsg = -1;
            MyLog.d(TAG, "BaiduPcsService : info with file: " + path +" ERROR!!" + ", err msg: response is null");
        }
        // The request object becomes the reply. setFileObjPath replaces the caller's path with the
        // result, which is null on failure.
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        msgObj.setFileObjPath(returnFileObj);
        Message message = Message.obtain(null,
                106, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_INFO", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Downloads one thumbnail per file from the PCS thumbnail REST endpoint with HttpOperation,
     * and sends a separate reply 107 for each file, carrying the decoded Bitmap on success. Width
     * and height come from the argument, or 90 by 90 when it is null. A null entry or null path
     * sends an error 5 reply for the request and moves on to the next file, so one bad entry does
     * not stop the others.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;
        }

        MsgObj.FileObj file = msgObj.getFileObjPath();
        MsgObj.FileObj[] files;
        // Same precedence as splitTask: the path slot wins over the files array.
        if (file != null) {
            files = new MsgObj.FileObj[1];
            files[0] = file;
        } else {
            files = msgObj.getFileObjFiles();
        }

        // Unlike splitTask, an empty array passes this check; the loop below then runs zero times
        // and sends no reply.
        if(files == null){
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }
        // Defaults used when no size argument is given.
        int image_width = 90;
        int image_height = 90;
        String argumentString = msgObj.getArgument();
        if(argumentString == null){

        } else {
            // The argument has the form "<width>x<height>" and is split at the first "x", so
            // "160x120" gives width 160 and height 120.
            int index = argumentString.indexOf("x");
            image_width = Integer.valueOf(argumentString.substring(0, index));
            image_height = Integer.valueOf(argumentString.substring(index + 1, argumentString.length()));
        }

        // Each entry is handled on its own, with its own HTTP request and reply.
        for(int i = 0; i < files.length; i++){
            if(files[i] != null && files[i].getFullPath() != null){

            } else {
                MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, replyTo, 107, 5);
                continue;
            }
            // Result and error are reset for each file so that one file's failure does not carry
            // into the next reply.
            errMsg = 0;
            resultCode = -1;
            // The object returned by FileObj.clone, not the request's own entry, is what receives
            // the ids and the thumbnail and goes into the reply.
            MsgObj.FileObj fileObj = MsgObj.FileObj.clone(files[i]);
            fileObj.setFileId(fileObj.getFullPath());
            fileObj.setParentId(fileObj.getFileParentPath());
            final String filePath = fileObj.getFullPath();
            // The full remote path is URL-encoded as UTF-8 for the query string. If encoding is
            // refused, path stays empty and the request is still sent.
            String picpath = mbRootPath + filePath;
            String path = new String();
            try {
                path = URLEncoder.encode(picpath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MyLog.d(TAG, e.toString());
            }
            MyLog.d(TAG, "path=" + path);

            String baseuri = "https://pcs.baidu.com/rest/2.0/pcs/thumbnail";
            // The token goes into the query unencoded, width and height come from the parsed
            // argument, and quality is fixed at 100.
            String para = new String("method=generate&access_token=" + tokens + "&path=" + path + "&quality=100&width="+ image_width +"&height="+ image_height +"");

            String uri = baseuri + "?" + para;
            HttpOperation httpOperation = new HttpOperation();
            try {
                HttpResponse response = httpOperation.doGet(uri, null);
                MyLog.d(TAG, "CODE: " + response.getStatusLine().getStatusCode());
                // Any 2xx status counts as success. Other statuses are mapped through parseErrMsg
                // as if they were service codes, so 404 gives 104.
                if(response.getStatusLine().getStatusCode()/100 == 2){
                    InputStream stream = response.getEntity().getContent();
                    if (stream != null) {
                        MyLog.d(TAG, "stream is not null");
                        Bitmap bp = BitmapFactory.decodeStream(stream);
                        fileObj.setThumbnail(bp);
                        resultCode = 1;
                    } else {
                        errMsg = 999;
                        MyLog.d(TAG, "BaiduPcsService : get thumbnail of file: " + picpath +" ERROR!!" + ", err msg: response is null");
                    }
                } else {
                    errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                    MyLog.d(TAG, "BaiduPcsService : get thumbnail of file: " + picpath +" ERROR!!" + ", err code: " + response.getStatusLine().getStatusCode());
                }
            } catch (IOException e) {
                // Network I/O failures map to 206. Any other exception maps to 999, or to 6003
                // when it is an HcOperationException.
                errMsg = 206;
                MyLog.d(TAG, "BaiduPcsService : get thumbnail of file: " + picpath + " ERROR!!" + ", errMsg: " + e.getMessage());
            } catch (Exception e) {
                errMsg = 999;
                if (e instanceof HcOperationException) {
                    errMsg = 6003;
                }
                MyLog.d(TAG, "BaiduPcsService : get thumbnail of file: " + picpath + " ERROR!!" + ", errMsg: " + e.getMessage());
            }
            // A new HttpOperation is made for each file and shut down here, whichever branch was
            // taken.
            httpOperation.shutDown();
            // Each reply is a fresh MsgObj holding just this file, with message id, argument and
            // thumbnail type copied so the caller can match it to the request.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setFileObjPath(fileObj);
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
            responseMsgObj.setResultCode(resultCode);
            responseMsgObj.setErrMsg(errMsg);
            Message message = Message.obtain(null,
                    107, responseMsgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);

            mCloudStorageHandler.sendMessage(message);
        }
    }

    /**
     * Copies or moves each listed file into the target folder, one API call per file, and sends a
     * reply 110 after every file. A success reply has result 2 and progress (done, total); a
     * failure reply has result -1 and the mapped error. When the last file succeeded, a closing
     * reply 110 with result 1 follows, on the request object itself.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }

        MsgObj.FileObj targetfile = msgObj.getFileObjPath();
        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
        String copyArgument = msgObj.getArgument();
        // The argument chooses the operation and must be present: "0" means copy, and any other
        // value means move.
        if (copyArgument == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }

        // A target folder and at least one file are both required.
        if (targetfile == null || copyFileObj == null || copyFileObj.length == 0) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }

        String targetFolder = targetfile.getFullPath();
        // The parent folder of the first file is the prefix cut from every file's path, so all
        // files are expected to share that parent.
        String srcDst = copyFileObj[0].getFileParentPath();
        BaiduPCSClient api = new BaiduPCSClient();
        PCSFileFromToResponse ret = null;
        api.setAccessToken(tokens);
        for (int i = 0; i < copyFileObj.length; i++) {
            errMsg = 0;

            String copyFilePath = copyFileObj[i].getFullPath();
            List<PCSFileFromToInfo> info = new ArrayList<PCSFileFromToInfo>();
            PCSFileFromToInfo data = new PCSFileFromToInfo();
            data.from = mbRootPath + copyFilePath;
            // Destination example: file "/A/x.txt" with parent "/A/" and target "/B" gives the
            // root plus "/B/x.txt". With target "/", the target part is empty and the result is
            // the root plus "/x.txt". Any part of a file's path below the shared parent is kept.
            data.to = mbRootPath + (targetFolder.equals("/") ? "" : targetFolder) + "/" + copyFilePath.substring(srcDst.length());
            info.add(data);
            // Each call sends a one-element list, so a failure affects only the current file and
            // the loop continues.
            if (copyArgument.equals("0")) {
                ret = api.copy(info);
            } else {
                ret = api.move(info);
            }
            if (ret != null) {
                if (ret.status.errorCode == 0) {
                    resultCode = 1;
                } else {
                    errMsg = parseErrMsg(ret.status.errorCode);
                    resultCode = -1;
                    MyLog.d(TAG, "BaiduPcsService : move/copy: " + copyArgument + " file from: " + data.from + " to: " + data.to + " ERROR!!" + ", err code: " + ret.status.errorCode + "; err msg: " + ret.status.message);
                }
            } else {
                errMsg = 999;
                resultCode = -1;
                MyLog.d(TAG, "BaiduPcsService : move/copy: " + copyArgument + " file from: " + data.from + " to: " + data.to + " ERROR!!" + ", err msg: response is null");
            }

            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setArgument(msgObj.getArgument());
            responseMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
            responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            // Success replies carry result 2 and progress instead of an error number; failure
            // replies carry the current result and error.
            if (resultCode == 1) {
                responseMsgObj.setResultCode(2);
                responseMsgObj.setCopyProgress(i + 1, copyFileObj.length);
            } else {
                responseMsgObj.setResultCode(resultCode);
                responseMsgObj.setErrMsg(errMsg);
            }
            Message message = Message.obtain(null,
                    110, responseMsgObj);
            message.replyTo = replyTo;

            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
            MyLog.d(TAG, "---------\tcopy size: " + responseMsgObj.getCopySize() + " total size: " + responseMsgObj.getCopyTotalSize() + " ---------", true);

            mCloudStorageHandler.sendMessage(message);
        }
        // resultCode is overwritten on every pass, so this closing reply depends only on the last
        // file. Earlier failures were already reported in their own replies.
        if(resultCode == 1){
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            Message message = Message.obtain(null,
                    110, msgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(message);
        }
    }

    /**
     * Creates one folder with api.makeDir, taken from the first entry of the files array, and
     * replies with code 111. On success the reply's files array holds a FileObj built from the
     * service's answer. On failure it holds a single null element.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        // A null first entry is rejected, as is a missing or empty array.
        if (fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);

        // Only fileObjs[0] is used; any further entries are ignored.
        String relativeFilePath = fileObjs[0].getFullPath();
        if (relativeFilePath == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        // makeDir receives the root-prefixed path.
        String path = mbRootPath + relativeFilePath;
        FileObj fileObj = null;
        // The returned folder object is built from the path the service reports, so its name and
        // parent come from the service, not from the request.
        BaiduPCSActionInfo.PCSFileInfoResponse ret = api.makeDir(path);
        if (ret != null) {
            if (ret.status.errorCode == 0) {
                PCSCommonFileInfo fileinfo = ret.commonFileInfo;
                long cTime = fileinfo.cTime*1000L;
                long mTime = fileinfo.mTime*1000L;
                long fsid = fileinfo.fsId;
                Boolean isDir = fileinfo.isDir;
                String filepath = fileinfo.path;
                // Same root stripping and name/parent split as in getFolderList, except that no
                // file id, parent id or MIME type is set here.
                filepath = filepath.substring(mbRootPath.length());
                long filesize = fileinfo.size;
                String name = null;
                String parentPath = null;
                if(filepath != null){
                    String[] namePatha = filepath.split("/", -1);
                    if (namePatha != null && namePatha.length != 0) {
                        name = namePatha[namePatha.length - 1];
                        int index = filepath.lastIndexOf(name);
                        parentPath = filepath.substring(0, index);
                    }
                }
                fileObj = new FileObj(name, parentPath, isDir.booleanValue(),
                        filesize, mTime, isDir.booleanValue() ? "DWR" : "-WR", false);
                fileObj.setCreateTime(cTime);
                MyLog.d(TAG, "file name: " + name + "; fileId: " + fsid
                        + "; file parent path: " + parentPath
                        + "; isDirectory: " + isDir + "; create time: " + cTime
                        + "; modify time: " + mTime + "; fileSize: " + filesize
                        + "; file full path: " + filepath);
                resultCode = 1;
            } else {
                errMsg = parseErrMsg(ret.status.errorCode);
                resultCode = -1;
                MyLog.d(TAG, "BaiduPcsService : create folder: " + path + " ERROR!!" + ", err code: " + ret.status.errorCode + "; err msg: " + ret.status.message);
            }
        } else {
            errMsg = 999;
            resultCode = -1;
            MyLog.d(TAG, "BaiduPcsService : create folder: " + path + " ERROR!!" + ", err msg: response is null");
        }

        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);
        // Always a one-element array, so callers read index 0 and must allow it to be null.
        msgObj.setFileObjFiles(new FileObj[]{fileObj});
        Message message = Message.obtain(null,
                111, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Deletes every listed file in one api.deleteFiles call and replies with code 112. Every entry
     * is checked before the call. A single null entry or null path rejects the whole request with
     * error 5, so nothing is deleted.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        if (fileObjs == null || fileObjs.length == 0) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);

        List<String> files = new ArrayList<String>();
        // Paths are collected with the root prefix, in the order given.
        for (MsgObj.FileObj fileObj : fileObjs) {
            if (fileObj == null || fileObj.getFullPath() == null) {
                MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, replyTo, 112, 5);
                return;
            }
            files.add(mbRootPath + fileObj.getFullPath());
        }

        // This response type holds its error code directly on the object, not under status as the
        // other calls do.
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.deleteFiles(files);
        if (ret != null) {
            // Zero means the whole batch succeeded; no per-file outcome is reported.
            if (ret.errorCode == 0) {
                resultCode = 1;
            } else {
                errMsg = parseErrMsg(ret.errorCode);
                resultCode = -1;
                MyLog.d(TAG, "BaiduPcsService : deleate files:  ERROR!!" + ", err code: " + ret.errorCode + "; err msg: " + ret.message);
            }
        } else {
            errMsg = 999;
            resultCode = -1;
            MyLog.d(TAG, "BaiduPcsService : deleate files:  ERROR!!" + ", err msg: response is null");
        }

        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null,
                112, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Runs getFileInfo when the task executes. onPostExecute only logs before deferring to
     * CloudTask.
     */
    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end GetFileInfoAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start GetFileInfoAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Runs getFileThumbnail unless CloudTask reports the task as a duplicate. In that case the
     * reply 107 carries error 8 and no download is made.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end GetFileThumbnailAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start GetFileThumbnailAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            if(getIsDuplicateTask()){
            	sendErrMsg(msgObj, replyTo, 107, 8);
            } else {
            	getFileThumbnail(msgObj, replyTo);
            }
			return null;
		}
    }

    /**
     * Task wrapper around getFolderList; the MsgObj and replyTo come from the CloudTask
     * constructor.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end GetFolderAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start GetFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Task wrapper around copyFilesUpdateRemote, so the per-file progress replies are sent from
     * the task.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end CopyUpdateAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start CopyUpdateAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Task wrapper around createFolder.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end CreateFolderAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start CreateFolderAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Task wrapper around deleteFiles.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end DeleteFilesAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start DeleteFilesAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Task wrapper around renameFile.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end RenameFileAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start RenameFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Renames the file at the request's path with api.rename, using the name of the first entry in
     * the files array, and replies with code 113. Only the file name is taken from that entry. The
     * reply reuses the request object with just result and error set.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }

        MsgObj.FileObj renameFile = msgObj.getFileObjPath();
        MsgObj.FileObj[] newFiles = msgObj.getFileObjFiles();

        // Both the old file (path slot) and the holder of the new name (first files entry) are
        // required.
        if (renameFile == null || newFiles == null || newFiles.length == 0 || newFiles[0] == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        PCSFileFromToResponse ret = null;
        api.setAccessToken(tokens);

        String relativeOldFilePath = renameFile.getFullPath();

        // A null new name or a null old path is rejected before any call.
        String newName = newFiles[0].getFileName();
        if(newName == null || relativeOldFilePath == null){
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }

        String oldFilePath = mbRootPath + relativeOldFilePath;

        // The old path is absolute under the root, while the new name is passed without any
        // folder.
        ret = api.rename(oldFilePath, newName);
        if (ret != null) {
            if (ret.status.errorCode == 0) {
                resultCode = 1;
            } else {
                errMsg = parseErrMsg(ret.status.errorCode);
                resultCode = -1;
                MyLog.d(TAG, "BaiduPcsService : rename file form: " + oldFilePath
                        + "; to: " + newName + " ERROR!!" + ", err code: " + ret.status.errorCode
                        + "; err msg: " + ret.status.message);
            }
        } else {
            errMsg = 999;
            resultCode = -1;
            MyLog.d(TAG, "BaiduPcsService : rename file form: " + oldFilePath
                        + "; to: " + newName + " ERROR!!" + ", err msg: response is null");
        }

        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null,
                113, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Task wrapper around searchFile.
     */
    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end SearchFileAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start SearchFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Task wrapper around searchAllMediaFile, which may send several page replies before the task
     * ends.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
            MyLog.d(TAG, "BaiduPcsService : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start SearchAllMediaFileAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Searches a folder by keyword through the PCS file REST endpoint, with method search and
     * re=1. It reads the JSON body, converts the hits with BaiduPcsFile, and answers with a single
     * reply 115 that is always page 1 and the end page. The keyword and the path are both
     * URL-encoded before use.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        int resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 115, 4);
            return;
        }

        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        String keyword = msgObj.getArgument();
        // Keyword, folder and its full path are all required.
        if(keyword == null || fileObj == null || fileObj.getFullPath() == null){
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 115, 5);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);

        // Unlike getFolderList, "/" is appended to the root as it stands.
        String searchPath = mbRootPath + fileObj.getFullPath();

        String path = new String();
        try {
            path = URLEncoder.encode(searchPath, "UTF-8");
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyLog.d(TAG, e.toString());
        }
        MyLog.d(TAG, "path=" + path);

        String baseuri = "https://pcs.baidu.com/rest/2.0/pcs/file";

        String para = new String("method=search&access_token=" + tokens + "&path=" + path
                + "&wd=" + keyword + "&re=1");

        MsgObj.FileObj[] returnFiles = null;

        // The body is collected in memory, in 4096-byte chunks, before parsing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream stream = null;
        byte[] b = new byte[4096];
        int n;
        String uri = baseuri + "?" + para;
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet(uri);
            // Only status 200 is accepted here.
            if(response.getStatusLine().getStatusCode() == 200){
                stream = response.getEntity().getContent();
                if (stream != null) {
                    // read returns -1 at the end of the stream, which ends the copy loop.
                    while ((n = stream.read(b)) != -1)
                        out.write(b, 0, n);
                    String temp = out.toString("UTF-8");
                    try {
                        // A malformed body raises JSONException, caught below as error 999, and
                        // the reply then has no files.
                        BaiduPcsFile baiduPcsFile = BaiduPcsFile.create(new JSONObject(temp));
                        BaiduFile[] files = baiduPcsFile.getFiles();
                        int size = files.length;
                        MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + "; file num: " + size);
                        returnFiles = new FileObj[size];
                        for (int i = 0; i < size; i++) {
                            long cTime = files[i].getFileCreateTime()*1000L;
                            long mTime = files[i].getFileModifyTime()*1000L;
                            files[i].getFileId();
                            boolean isDir;
                            // The service reports the folder flag as a number: zero means a file,
                            // and any other value means a folder.
                            if(files[i].getFileIsDir() == 0){
                                isDir = false;
                            } else {
                                isDir = true;
                            }
                            String filepath = files[i].getFilePath();
                            // Same root stripping and name/parent split as in getFolderList. These
                            // hits get file and parent ids but no MIME type.
                            filepath = filepath.substring(mbRootPath.length());
                            long filesize = files[i].getFileSize();
                            String name = null;
                            String parentPath = null;
                            if(filepath != null){
                                String[] namePatha = filepath.split("/", -1);
                                if (namePatha != null && namePatha.length != 0) {
                                    name = namePatha[namePatha.length - 1];
                                    int index = filepath.lastIndexOf(name);
                                    parentPath = filepath.substring(0, index);
                                }
                            }
                            returnFiles[i] = new FileObj(name, parentPath, isDir,
                                    filesize, mTime, isDir ? "DWR" : "-WR", false);
                            returnFiles[i].setCreateTime(cTime);
                            returnFiles[i].setFileId(filepath);
                            returnFiles[i].setParentId(parentPath);
                        }
                        // Result 1 is set only after every hit has been converted.
                        resultCode = 1;
                    } catch (JSONException e) {
                        errMsg = 999;
                        MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + " ERROR!!" + ", errMsg: " + e.getMessage());
                    }
                    MyLog.d(TAG, "RESPONSE IS NOT NULL     ----  " + temp);
                } else {
                    errMsg = 999;
                    MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + " ERROR!!" + ", response is null");
                }
            } else {
                // Non-200 statuses are passed to parseErrMsg as if they were service codes.
                errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + " ERROR!!" + ", errCode: " + response.getStatusLine().getStatusCode());
            }
        }catch (IOException e) {
            errMsg = 206;
            MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + " ERROR!!" + ", errMsg: " + e.getMessage());
        } catch (Exception e) {
            errMsg = 999;
            if (e instanceof HcOperationException) {
                errMsg = 6003;
            }
            MyLog.d(TAG, "BaiduPcsService: search in folder: " + searchPath + " ERROR!!" + ", errMsg: " + e.getMessage());
        }
        // Shut down once, after the single request, on success and failure alike.
        httpOperation.shutDown();
        msgObj.setPageNum(1);
        msgObj.setEndPage(true);
        msgObj.setErrMsg(errMsg);
        msgObj.setResultCode(resultCode);
        msgObj.setFileObjFiles(returnFiles);
        Message message = Message.obtain(null,
                115, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
        MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Lists every file of one media type through the PCS stream endpoint, page by page using start
     * and limit, and sends one reply 119 per successful page. Each FileObj also gets a download
     * URL, the token's expiry, and its parent folder's name and times. The parent data is fetched
     * with api.meta once per distinct parent and cached in a map. If a page fails, the loop stops
     * and a single error reply with no files follows the pages already sent.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo){
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        long expireLong = 0;
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 119, 4);
            return;
        } else {
            // The token is split at dots. When it has five parts and the fourth is ten characters
            // long, that part is read as seconds and multiplied by 1000, so a fourth part of
            // 1234567890 gives 1234567890000 ms. Any other shape, or a part that fails to parse,
            // leaves expireLong at 0.
            String[] tokenSplitString = tokens.split("\\.");
            if(tokenSplitString.length == 5){
                String expireString = tokenSplitString[3];
                if(expireString.length() == 10){
                    try{
                        expireLong = Long.valueOf(expireString)*1000L;//millisecond
                        Log.d(TAG, "expireLong: " + expireLong);
                    }catch(Exception e){

                    }
                }
            }
        }

        String keyword = msgObj.getArgument();
        if(keyword == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 119, 5);
            return;
        } else {
            // The argument must be numeric text for Integer.valueOf; it is the media type number.
            int searchMediaType = Integer.valueOf(keyword);

            BaiduPCSClient api = new BaiduPCSClient();
            api.setAccessToken(tokens);

            int resultCode = -1;
            int errMsg = 0;
            String type = null;
            // 101, 102 and 103 select audio, image and video; any other value leaves type null.
            switch (searchMediaType) {
            case 101:
                type = "audio";
                break;
            case 102:
                type = "image";
                break;
            case 103: {
                type = "video";
                break;
            }
            }

            // Cache from a relative parent path to its name, modify time and create time. Folders
            // shared by many files cost one meta call for the whole scan.
            HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
            String baseuri = "https://pcs.baidu.com/rest/2.0/pcs/stream";
            String uri = null;
            String para = null;
            HttpOperation httpOperation = new HttpOperation();
            // start is the service offset of the next page, and num counts the pages sent.
            int start = 0, num = 0;
            boolean isEndPage = true;
            do {
                // Reset before each request, so any failure ends the loop after this pass. Only a
                // successful page with more entries left sets it back to false.
                isEndPage = true;
                errMsg = 0;
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setArgument(msgObj.getArgument());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                // The limit is always PAGE_SIZE, and the token goes into the query unencoded.
                para = new String("method=list&type=" + type + "&start=" + start + "&limit=" + PAGE_SIZE + "&access_token=" + tokens);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream inputstream = null;
                byte[] b = new byte[4096];
                int n;
                uri = baseuri + "?" + para;
                try {
                    HttpResponse response = httpOperation.doGet(uri);
                    if(response.getStatusLine().getStatusCode() == 200){
                        inputstream = response.getEntity().getContent();
                        if (inputstream != null) {
                            while ((n = inputstream.read(b)) != -1)
                                out.write(b, 0, n);
                            String temp = out.toString("UTF-8");
                            try {
                                JSONObject baiduPcsJsonObject = new JSONObject(temp);
                                // total is the service's overall count. optInt gives 0 when it is
                                // missing, which ends paging after this page.
                                int total = baiduPcsJsonObject.optInt("total");
                                BaiduPcsFile baiduPcsFile = BaiduPcsFile.create(baiduPcsJsonObject);
                                BaiduFile[] files = baiduPcsFile.getFiles();
                                int size = files.length;
                                MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + "; file num: " + size);
                                FileObj[] returnFiles = new FileObj[size];
                                for (int i = 0; i < size; i++) {
                                    long cTime = files[i].getFileCreateTime()*1000L;
                                    long mTime = files[i].getFileModifyTime()*1000L;
                                    files[i].getFileId();
                                    boolean isDir;
                                    if(files[i].getFileIsDir() == 0){
                                        isDir = false;
                                    } else {
                                        isDir = true;
                                    }
                                    String filepath = files[i].getFilePath();
                                    String path = new String();
                                    try {
                                        path = URLEncoder.encode(filepath, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        MyLog.d(TAG, e.toString());
                                    }
                                    // The download URL is built from the full service path before
                                    // the root is stripped, and carries the token in its query.
                                    String source_url = "https://d.pcs.baidu.com/rest/2.0/pcs/file?method=download&access_token=" + tokens + "&path=" + path;
                                    int length = mbRootPath.length();
                                    // Root stripping happens only after the URL above has been
                                    // built; the name/parent split then works as in getFolderList.
                                    filepath = filepath.substring(length);
                                    long filesize = files[i].getFileSize();
                                    String name = null;
                                    String parentPath = null;
                                    if(filepath != null){
                                        String[] namePatha = filepath.split("/", -1);
                                        if (namePatha != null && namePatha.length != 0) {
                                            name = namePatha[namePatha.length - 1];
                                            int index = filepath.lastIndexOf(name);
                                            parentPath = filepath.substring(0, index);
                                        }
                                    }
                                    returnFiles[i] = new FileObj(name, parentPath, isDir,
                                            filesize, mTime, isDir ? "DWR" : "-WR", false);
                                    returnFiles[i].setCreateTime(cTime);
                                    returnFiles[i].setFileId(filepath);
                                    returnFiles[i].setParentId(parentPath);
                                    returnFiles[i].setSourceUri(source_url);
                                    // Each file carries the token's expiry, which is 0 when it
                                    // could not be parsed.
                                    returnFiles[i].setUrlExpiresIn(expireLong);
                                    returnFiles[i].setMimeType(FileUtility.getMimeType(name));
                                    Log.d(TAG, "name: " + name + "; mimetype: " + FileUtility.getMimeType(name));

                                    // Parent lookup checks the cache first. On a miss, the parent
                                    // name is the last non-empty segment, so "/Music/Rock/" splits
                                    // into "", "Music", "Rock", "" and gives "Rock", while "/"
                                    // stays "/".
                                    if(parentPath != null){
                                        //query cache of all parent
                                        Object[] parentInfo = parentInfoHashMap.get(parentPath);
                                        if(parentInfo == null){
                                            //query parent info
                                            String parentName = null;
                                            String[] namePatha;
                                            if(parentPath.equals("/")){
                                                parentName = "/";
                                            } else {
                                                namePatha = parentPath.split("/", -1);
                                                if (namePatha != null && namePatha.length != 0) {
                                                    parentName = namePatha[namePatha.length - 2];
                                                }
                                            }

                                            // The meta query drops the trailing slash:
                                            // "/Music/Rock/" becomes the root plus "/Music/Rock",
                                            // and "/" becomes the root itself.
                                            String queryString = parentPath;
                                            if(!queryString.equals("/")){
                                                queryString = mbRootPath + queryString.substring(0, queryString.length()-1);
                                            } else {
                                                queryString = mbRootPath;
                                            }

                                            // A null or error response throws. The outer catch
                                            // turns that into error 999 and ends the scan, so the
                                            // mapped code is kept only in the exception message
                                            // and the log.
                                            PCSMetaResponse ret2 = api.meta(queryString);
                                            if(ret2 == null){
                                                throw new Exception("response of meta is null");
                                            }
                                            if (ret2.status.errorCode != 0) {
                                                errMsg = parseErrMsg(ret2.status.errorCode);
                                                throw new Exception(String.valueOf(errMsg));
                                            }
                                            PCSCommonFileInfo parentfileinfo = ret2.commonFileInfo;
                                            long parentCreateTime = parentfileinfo.cTime*1000L;
                                            long parentModifyTime = parentfileinfo.mTime*1000L;
                                            parentInfo = new Object[3];
                                            parentInfo[0] = parentName;
                                            parentInfo[1] = parentModifyTime;
                                            parentInfo[2] = parentCreateTime;
                                            // The times are stored as boxed Long values, which the
                                            // casts below expect.
                                            parentInfoHashMap.put(parentPath, parentInfo);
                                        }
                                        if(parentInfo != null){
                                            returnFiles[i].setParentName((String)parentInfo[0]);
                                            returnFiles[i].setParentLastModified((Long)parentInfo[1]);
                                            returnFiles[i].setParentCreateTime((Long)parentInfo[2]);
                                        }
                                    }
                                }

                                // Example with total 1200: starts 0, 500 and 1000 give three
                                // requests. After the third, 1200 is not above 1500, so that page
                                // is the end page. start only advances when another page is
                                // needed.
                                if(total > (start + PAGE_SIZE)){
                                    isEndPage = false;
                                    start += PAGE_SIZE;
                                } else {
                                    isEndPage = true;
                                }
                                num ++;
                                responseMsgObj.setPageNum(num);
                                responseMsgObj.setEndPage(isEndPage);
                                resultCode = 1;
                                responseMsgObj.setErrMsg(0);
                                responseMsgObj.setResultCode(resultCode);
                                responseMsgObj.setFileObjFiles(returnFiles);

                                Message message = Message.obtain(null,
                                        119, responseMsgObj);
                                message.replyTo = replyTo;
                                MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                                MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
                                MyLog.d(TAG, "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", true);
                                MyLog.d(TAG, "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", true);

                                // Each successful page is posted as soon as it is built, before
                                // the next request goes out.
                                mCloudStorageHandler.sendMessage(message);
                            } catch (JSONException e) {
                                errMsg = 999;
                                resultCode = -1;
                                MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + " ERROR!!" + ", errMsg: " + e.getMessage());
                            }
                        } else {
                            errMsg = 999;
                            resultCode = -1;
                            MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + " ERROR!!" + ", response is null");
                        }
                    } else {
                        errMsg = parseErrMsg(response.getStatusLine().getStatusCode());
                        resultCode = -1;
                        MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + " ERROR!!" + ", errCode: " + response.getStatusLine().getStatusCode());
                    }
                    MyLog.d(TAG, "response code: " + response.getStatusLine().getStatusCode());
                }catch (IOException e) {
                    errMsg = 206;
                    resultCode = -1;
                    MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + " ERROR!!" + ", errMsg: " + e.toString());
                } catch (Exception e) {
                    errMsg = 999;
                    resultCode = -1;
                    if (e instanceof HcOperationException) {
                        errMsg = 6003;
                    }
                    MyLog.d(TAG, "BaiduPcsService: list all media file: " + type + " ERROR!!" + ", errMsg: " + e.toString());
                }
            } while(!isEndPage);
            // One HttpOperation serves every page and is shut down once, after the loop.
            httpOperation.shutDown();

            // Only the last pass's result decides whether the error reply is sent. Its page number
            // follows the last page sent, so a failure on the first request reports page 1.
            if (resultCode == -1) {
                msgObj.setPageNum(num+1);
                msgObj.setEndPage(isEndPage);
                msgObj.setErrMsg(errMsg);
                msgObj.setResultCode(resultCode);
                msgObj.setFileObjFiles(null);

                Message message = Message.obtain(null,
                        119, msgObj);
                message.replyTo = replyTo;
                MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------\tpage Number: " + msgObj.getPageNum() + " ---------", true);
                MyLog.d(TAG, "---------\tis end page: " + msgObj.getEndPage() + " ---------", true);

                mCloudStorageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Task wrapper around getStorageUsage.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end GetStorageUsageAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start GetStorageUsageAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Reads the quota with api.quota, writes total and used onto the request's storage object,
     * then replies with code 103 on the same MsgObj.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }

        BaiduPCSClient api = new BaiduPCSClient();
        api.setAccessToken(tokens);
        // A single quota call supplies both numbers.
        BaiduPCSActionInfo.PCSQuotaResponse info = api.quota();
        if (info != null) {
            if (info.status.errorCode == 0) {
                resultCode = 1;
                // The numbers are stored on the storage object that travels with the reply, not in
                // a separate result field.
                msgObj.getStorageObj().setStorageQuota(info.total);
                msgObj.getStorageObj().setStorageQuotaUsed(info.used);
                MyLog.d(TAG, "BaiduPcsService: quota: total: " + info.total + "; used: " + info.used);
            } else {
                errMsg = parseErrMsg(info.status.errorCode);
                MyLog.d(TAG, "BaiduPcsService : quota ERROR!!" + ", err code: " + info.status.errorCode + "; err msg: " + info.status.message);
            }
        } else {
            errMsg = 999;
             MyLog.d(TAG, "BaiduPcsService : quota ERROR!!" + ", err msg: response is null");
        }

        // Result and error are set on the request object, which is reused as the reply.
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null,
                103, msgObj);
        message.replyTo = replyTo;
        MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
        MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);

        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * Task wrapper around getFileUri; splitUrlTask normally gives it a one-file request.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected void onPostExecute(Object v) {
        	MyLog.d(TAG, "BaiduPcsService : end GetFileUriAsyncTask", true);
        	super.onPostExecute(v);
        }

		@Override
		protected Void doInBackground(Object... params) {
			MyLog.d(TAG, "BaiduPcsService : start GetFileUriAsyncTask", true);
			MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);
			return null;
		}
    }

    /**
     * Builds a download URL for each listed file without calling the service, and sends one reply
     * 126 per file with result 1, the URL and an expiry. The token's expiry is parsed as in
     * searchAllMediaFile. A parsed expiry more than two hours (7,200,000 ms) before the current
     * time rejects the request with error 2.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        String tokens = createBaiduPcsTokens(msgObj.getStorageObj().getAccount());
        long expireLong = 0;
        if (tokens == null) {
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 126, 4);
            return;
        } else {
            // Same dot-split parsing as in searchAllMediaFile; an unparsed token leaves expireLong
            // at 0 and skips the age check.
            String[] tokenSplitString = tokens.split("\\.");
            if(tokenSplitString.length == 5){
                String expireString = tokenSplitString[3];
                if(expireString.length() == 10){
                    try{
                        expireLong = Long.valueOf(expireString)*1000L;//millisecond
                        Log.d(TAG, "expireLong: " + expireLong);
                        // Example: with the current time at 10,000,000 ms the cut-off is
                        // 2,800,000, so an expiry of 2,000,000 is rejected and 3,000,000 passes.
                        if(expireLong < (System.currentTimeMillis() - 2*60*60*1000)){
                            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
                            MyLog.d(TAG, "---------\terrMsg: 2 ---------", true);
                            sendErrMsg(msgObj, replyTo, 126, 2);
                            return;
                        }
                    }catch(Exception e){

                    }
                }
            }
        }

        // A missing or empty files array is answered with error 5.
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        if(files == null || 0 == files.length){
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // A null entry or null path sends an error 5 reply for the request object, and the loop
        // goes on to the next file.
        for(MsgObj.FileObj fileObj : files) {
            if(fileObj == null || fileObj.getFullPath() == null){
                MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
                MyLog.d(TAG, "---------\terrMsg: 5 ---------", true);
                sendErrMsg(msgObj, replyTo, 126, 5);
                continue;
            }
            // Each reply is a fresh MsgObj holding only this file and the request's message id.
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            final String filePath = fileObj.getFullPath();
            String picpath = mbRootPath + filePath;
            String path = new String();
            try {
                path = URLEncoder.encode(picpath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MyLog.d(TAG, e.toString());
            }
            MyLog.d(TAG, "path=" + path);

            String baseuri = "https://d.pcs.baidu.com/rest/2.0/pcs/file";
            String para = new String("method=download&access_token=" + tokens + "&path=" + path);

            // The URL carries the token in its query string. It is set on the request's own
            // FileObj, which then goes into the reply.
            fileObj.setSourceUri(baseuri + "?" + para);
            // Log the download location without the access token
            Log.d(TAG, "URL: " + baseuri + "?method=download&path=" + path);
            // The expiry handed on is the token's minus one hour (3,600,000 ms), so 1234567890000
            // becomes 1234564290000.
            fileObj.setUrlExpiresIn(expireLong - 60*60*1000);
            fileObj.setFileId(fileObj.getFullPath());
            fileObj.setParentId(fileObj.getFileParentPath());
            // The file's full path doubles as its id, and its parent path as the parent id.
            responseMsgObj.setFileObjPath(fileObj);

            responseMsgObj.setResultCode(1);
            responseMsgObj.setErrMsg(0);
            Message message = Message.obtain(null,
                    126, responseMsgObj);
            message.replyTo = replyTo;
            MyLog.d(TAG, "BaiduPcsService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);

            // Each file's reply is posted as soon as it is built.
            mCloudStorageHandler.sendMessage(message);
        }
    }

}
