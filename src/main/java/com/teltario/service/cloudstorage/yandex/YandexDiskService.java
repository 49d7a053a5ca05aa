/*
 * Serves cloud-storage requests against Yandex Disk through the WebDAV `TransportClient`, running
 * on a `Handler` that receives request messages keyed by `msg.what`. `handleMessage` wraps each
 * request's `MsgObj` and reply `Messenger` in a `CloudTask` subclass and queues it through the
 * base class (`addCommonTask`, `addThumbnailTask`, `addUrlTask`). Each task calls one private
 * operation. That operation reads an access token from the account object and opens a
 * `TransportClient`. It then posts one or more reply messages to the shared
 * `mCloudStorageHandler`, always carrying the caller's `replyTo`. Folder listings and single-file
 * info are delivered from callbacks of two `ListParsingHandler` subclasses. The listing callback
 * sends one message per page. Library exceptions are folded into small integer error codes by
 * `parseErrMsg`.
 */
package com.teltario.service.cloudstorage.yandex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is shared process-wide through `getInstance`. Every operation reports through
 * `mCloudStorageHandler` rather than replying to the `Messenger` directly. Outgoing messages carry
 * the caller's `Messenger` in `replyTo` so the receiving handler can route each answer back.
 */
public class YandexDiskService extends CloudHandler {
    private static final String TAG = "YandexDiskService";
    /**
     * Holds the one instance created by `getInstance`. It is never cleared here, so the context,
     * handler and looper from the first call are kept for the life of the process.
     */
    private static YandexDiskService mYandexDiskService = null;
    /**
     * Destination of every reply and error message built in this class, including page messages
     * sent from the parsing handlers' callbacks.
     */
    private Handler mCloudStorageHandler;
    private Context mContext;
    /**
     * Page size passed to `getList`. `MyListParsingHandler` also compares against it: a page of
     * exactly this many items is taken to mean more pages follow, and its offset into the
     * collected items advances by this amount.
     */
    private final int PAGE_SIZE = 200;

    // Singleton pattern
    private YandexDiskService(Context context, Handler cloudStorageHander, Looper looper) {
        // Passing the looper to the `Handler` superclass decides which thread `handleMessage` runs
        // on. The heavy work is still moved into tasks, so this thread only dispatches.
        super(looper);
        mContext = context;
        mCloudStorageHandler = cloudStorageHander;
        setCloudType(7);
    }

    /**
     * Lazily creates the instance on first call. Later calls ignore all three arguments and return
     * the existing object, so a different context or handler passed afterwards has no effect.
     */
    public static YandexDiskService getInstance(Context context, Handler cloudStorageHander, Looper looper) {
        if (null == mYandexDiskService) {
            mYandexDiskService = new YandexDiskService(context, cloudStorageHander, looper);
        }
        return mYandexDiskService;
    }

    /**
     * Dispatches on `msg.what`. Every handled case casts `msg.obj` to `MsgObj` and keeps
     * `msg.replyTo`, so a caller must send that type. The log text beside each case names the
     * request that code stands for. Nothing here touches the network; the work happens later
     * inside the queued task.
     */
    @SuppressLint("NewApi")
    @Override
    public void handleMessage(Message msg) {
        CloudTask task = null;

        switch (msg.what) {
            case 6:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FOLDER_LIST", true);
                task = new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 8:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_INFO", true);
                task = new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 9:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_THUMBNAIL", true);
                // Thumbnail requests are not wrapped directly. `splitTask` may break one
                // multi-file request into several tasks, and those are queued through the
                // thumbnail queue rather than the common one.
                splitTask(msg.obj, msg.replyTo);
                break;

            case 26:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_FILE_URI", true);
                // URI requests are likewise split per file by `splitUrlTask` and queued one by one
                // through `addUrlTask`.
                splitUrlTask(msg.obj, msg.replyTo);
                break;

            case 12:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
                task = new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 14:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_CREATE_FOLDER", true);
                task = new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 15:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_DELETE_FILES", true);
                task = new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 16:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_RENAME_FILE", true);
                task = new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 17:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_STORAGE_USAGE", true);
                task = new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 18:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_SEARCH_FILES", true);
                task = new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            case 24:
                MyLog.d(TAG, "YandexDiskService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                task = new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo);
                addCommonTask(task);
                break;

            default:
                // Any other code, including ones this class never handles, is left to
                // `CloudHandler`'s own handling.
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * 1. multiple files -> one thumbnail task per file, queued together
     * 2. single file -> one thumbnail task
     *
     * @param object the request MsgObj
     * @param replyTo
     */
    private void splitTask(Object object, Messenger replyTo) {
        CloudTask task = null;
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj[] fileObjs;
        // A single path set on the request takes precedence. The file array is consulted only when
        // no path is set, so a request carrying both yields exactly one thumbnail task.
        MsgObj.FileObj targetObj = msgObj.getFileObjPath();

        // 1. get thumbnail types (1 or multiple files)
        if (null != targetObj) {
            fileObjs = new MsgObj.FileObj[]{targetObj};
        } else {
            fileObjs = msgObj.getFileObjFiles();
        }

        // 2. send msg if no files
        if (null == fileObjs || 0 == fileObjs.length) {
            // An empty or missing file list gets an immediate error reply with code 5 on message
            // 107, and no task is created.
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        // 3. create async task
        if (1 == fileObjs.length) { // single thumbnail task
            // The original request object goes to the task unchanged. `getFileThumbnail` repeats
            // the path-or-array choice itself, so either form works here.
            task = new GetFileThumbnailAsyncTask(msgObj, replyTo);
            addThumbnailTask(task);
        } else { // split into one task per file
            // With two or more files, each one gets its own `MsgObj` that copies the storage
            // object, argument, message id and thumbnail type. The file itself goes in as the
            // single path, so every task handles exactly one file. Example: three files give three
            // tasks that share one msgId.
            List<CloudTask> tasklist = new ArrayList<CloudTask>();

            for (int i = 0; i < fileObjs.length; i++) {
                MsgObj fileMsgObj = new MsgObj(msgObj.getStorageObj());
                fileMsgObj.setArgument(msgObj.getArgument());
                // Indexing `getFileObjFiles()` is valid here because the multi-file branch is
                // reached only when no single path was set, so `fileObjs` is that same array.
                fileMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                fileMsgObj.setMsgId(msgObj.getMsgId());
                fileMsgObj.setThumbnailType(msgObj.getThumbnailType());
                task = new GetFileThumbnailAsyncTask(fileMsgObj, replyTo);
                tasklist.add(task);
            }
            // The whole batch is handed to the thumbnail queue in one call rather than added one
            // task at a time as in `splitUrlTask`.
            addThumbnailTask(tasklist);
        }
    }

    /**
     * 1. multiple files -> one url task per file
     * 2. single file -> one url task
     *
     * @param object the request MsgObj
     * @param replyTo
     */
    private void splitUrlTask(Object object, Messenger replyTo) {
        // Unlike `splitTask`, only the file array is used; a single path set on the request is
        // ignored, so a URI request must list its files in the array.
        CloudTask task = null;
        MsgObj msgObj = (MsgObj) object;
        MsgObj.FileObj[] fileObjs;

        // 1. get file objects (1 or multiple files)
        fileObjs = msgObj.getFileObjFiles();

        // 2. send msg if no files
        if (null == fileObjs || 0 == fileObjs.length) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            // The empty case replies on message 126 with error 5 before any task exists.
            sendErrMsg(msgObj, replyTo, 126, 5);
            return;
        }

        // 3. create async task
        if (1 == fileObjs.length) { // single url task
            // A one-element request is queued as is, without building a copy.
            task = new GetFileUriAsyncTask(msgObj, replyTo);
            addUrlTask(task);
        } else { // split into one task per file
            // Each file gets a fresh `MsgObj` whose file array holds just that file, with the
            // argument and message id copied over. Tasks are queued individually, so two files
            // produce two separate `addUrlTask` calls.
            for (int i = 0; i < fileObjs.length; i++) {
                MsgObj msgObj2 = new MsgObj(msgObj.getStorageObj());
                msgObj2.setArgument(msgObj.getArgument());
                msgObj2.setFileObjFiles(new MsgObj.FileObj[]{msgObj.getFileObjFiles()[i]});
                msgObj2.setMsgId(msgObj.getMsgId());
                task = new GetFileUriAsyncTask(msgObj2, replyTo);
                addUrlTask(task);
            }
        }
    }

    /**
     * Extracts the access token used as the WebDAV password. The account object must be a JSON
     * string. It returns null when the object is null, is not a `String`, fails to parse as JSON,
     * or has no "token" key. Every caller treats null as error 4.
     */
    private String createYandexTokens(Object object) {
        if (null == object) {
            return null;
        }

        if (object instanceof String) {
            try {
                // `"token_type"` and `"expireDate"` are read into locals, but only the token value
                // leaves the method.
                JSONObject json = new JSONObject((String) object);
                String token = null, tokenType = null;
                String expireDate = null;

                if (json.has("token")) {
                    token = (String) json.get("token");
                }

                if (json.has("token_type")) {
                    tokenType = (String) json.get("token_type");
                }

                if (json.has("expireDate")) {
                    expireDate = (String) json.get("expireDate");
                }

                return token;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached for non-string account objects and after a `JSONException` has been printed, so
        // malformed JSON is reported to callers the same way as a missing token.
        return null;
    }

    /**
     * Marks the request itself as failed (result code -1 plus the given error code) and posts it
     * to `mCloudStorageHandler` under `msgWhat`. The caller's `MsgObj` is changed in place, so no
     * later code should rely on its previous result code.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgWhat, int errCode) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errCode);
        Message msg = Message.obtain(null, msgWhat, msgObj);
        msg.replyTo = replyTo;
        // The message goes to the service's shared handler, not to `replyTo`; `replyTo` only rides
        // along in the message.
        mCloudStorageHandler.sendMessage(msg);
    }

    /**
     * Variant for paged folder listings. It also stamps a page number and marks the message as the
     * end page, so a receiver that waits for the end page stops after this error.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int msgWhat, int errCode, int pageNum) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errCode);
        msgObj.setPageNum(pageNum);
        // Setting end-page here lets a listing that failed after some pages were already delivered
        // still close the sequence for the receiver.
        msgObj.setEndPage(true);
        Message msg = Message.obtain(null, msgWhat, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    /**
     * Maps a library or I/O exception to the integer error code sent back in replies. Several
     * exceptions share a code: both storage-limit exceptions give 3, missing intermediate folder
     * and missing file give 201, the three server exceptions give 205, and the forbidden,
     * invalid-user, not-authorized and user-not-initialized exceptions give 2. Anything unlisted
     * falls through to 999.
     */
    private int parseErrMsg(Exception e) {
        int errcode = -1;

        // Branches are tested in order and the first `instanceof` match wins. If one of these
        // exception types extends another listed later, the earlier branch decides its code, so
        // reordering can change results.
        if (e instanceof DuplicateFolderException) {
            errcode = 105;
        } else if (e instanceof FilesLimitExceededServerException) {
            errcode = 3;
        } else if (e instanceof InsufficientStorageException) {
            errcode = 3;
        } else if (e instanceof IntermediateFolderNotExistException) {
            errcode = 201;
        } else if (e instanceof PreconditionFailedException) {
            errcode = 999;
        } else if (e instanceof ServerWebdavException) {
            errcode = 205;
        } else if (e instanceof ServiceUnavailableWebdavException) {
            errcode = 205;
        } else if (e instanceof UnknownServerWebdavException) {
            errcode = 205;
        } else if (e instanceof UnsupportedMediaTypeException) {
            errcode = 999;
        } else if (e instanceof WebdavClientInitException) {
            errcode = 999;
        } else if (e instanceof WebdavFileNotFoundException) {
            errcode = 201;
        } else if (e instanceof WebdavForbiddenException) {
            errcode = 2;
        } else if (e instanceof WebdavInvalidUserException) {
            errcode = 2;
        } else if (e instanceof IOException) {
            errcode = 206;
        } else if (e instanceof WebdavNotAuthorizedException) {
            errcode = 2;
        } else if (e instanceof WebdavUserNotInitialized) {
            errcode = 2;
        } else {
            errcode = 999;
        }

        return errcode;
    }

    /**
     * Lists a remote folder. Pages are not returned from `getList`; `MyListParsingHandler` posts
     * each page on message 104 as it completes. This method sends a message itself only when
     * validation fails (error 4 for no token, error 5 for no path) or when the listing throws.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        String username = "";
        // `Credentials` is always built with an empty user name and the token from the account
        // JSON in the password slot; every operation in this class does the same.
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        MsgObj.FileObj targetObj = msgObj.getFileObjPath();
        // Both a missing path object and a path object with a null full path count as a bad
        // request, error 5.
        if (null == targetObj || null == targetObj.getFullPath()) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        Credentials credentials = new Credentials(username, password);
        // The handler is created before the `try` so the catch blocks can read how many pages it
        // already sent.
        MyListParsingHandler listParsingHandler = new MyListParsingHandler(msgObj, replyTo);
        TransportClient transportClient = null;

        try {
            String path = targetObj.getFullPath();
            transportClient = TransportClient.getInstance(mContext, credentials);
            // Blocks until the listing ends. Each page's results are posted from inside this call,
            // before it returns or throws.
            transportClient.getList(path, PAGE_SIZE, listParsingHandler);
        } catch (CancelledPropfindException e) {
            Log.d(TAG, "CancelledPropfindException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            // The error is sent as the page after the last one delivered. Example: if two pages
            // were already posted, `getPageNum()` is 2 and the error goes out as page 3 with
            // end-page set. With no pages sent it becomes page 1.
            sendErrMsg(msgObj, replyTo, 104, errMsg, listParsingHandler.getPageNum() + 1);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, errMsg, listParsingHandler.getPageNum() + 1);
        }  catch (IOException e) {
            Log.d(TAG, "IOException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, errMsg, listParsingHandler.getPageNum() + 1);
        }  finally {
            // Runs on both success and failure. It is reached even when `getInstance` threw, in
            // which case `transportClient` is still null.
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Fetches properties of one remote item. The reply is built in
     * `MyGetInfoParsingHandler.onPageFinished` and sent on message 106. This method only sends a
     * message for errors: 4 for no token, 5 for no path, or a mapped library error.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 4);
            return;
        }

        MsgObj.FileObj targetObj = msgObj.getFileObjPath();
        if (null == targetObj || null == targetObj.getFullPath()) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 106, 5);
            return;
        }

        Credentials credentials = new Credentials(username, password);
        // Unlike the listing path, errors here use the plain `sendErrMsg` with no page number,
        // since file info has no paging.
        MyGetInfoParsingHandler listParsingHandler = new MyGetInfoParsingHandler(msgObj, replyTo);
        TransportClient transportClient = null;

        try {
            String path = targetObj.getFullPath();
            transportClient = TransportClient.getInstance(mContext, credentials);
            transportClient.getFileInfo(path, listParsingHandler);
        } catch (CancelledPropfindException e) {
            Log.d(TAG, "CancelledPropfindException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        }  catch (IOException e) {
            Log.d(TAG, "IOException: " + e.toString());
            int errMsg = parseErrMsg(e);

            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: " + errMsg + " ---------", true);
            sendErrMsg(msgObj, replyTo, 106, errMsg);
        } finally {
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Downloads preview images for one or more files and posts one message 107 per file, in the
     * order of the array. Success and failure both send a reply for each file. Missing token or
     * missing file array stops before any download, with a single error reply.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 4);
            return;
        }

        // Same path-or-array choice as in `splitTask`. After splitting, each queued task usually
        // arrives here with a single path.
        MsgObj.FileObj targetObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] fileObjs;
        if (null != targetObj) {
            fileObjs = new MsgObj.FileObj[]{targetObj};
        } else {
            fileObjs = msgObj.getFileObjFiles();
        }

        if (null == fileObjs) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 107, 5);
            return;
        }

        String argument = msgObj.getArgument();
        // default preview size; argument format is "<width>x<height>"
        int image_width = 90;
        int image_height = 90;

        // The argument must be two integers joined by a lowercase "x". Example: "200x150" gives
        // `crossPix` = 3, width 200 and height 150. Without an argument the 90 by 90 defaults
        // apply.
        if(argument != null) {
            int crossPix = argument.indexOf("x");
            image_width = Integer.valueOf(argument.substring(0, crossPix));
            image_height = Integer.valueOf(argument.substring(crossPix+1, argument.length()));
        }

        credentials = new Credentials(username, password);
        TransportClient transportClient = null;
        // Declared once for the whole loop and set to 1 only after a successful decode.
        short resultCode = -1;

        for (int i = 0; i < fileObjs.length; i++) {
            int errMsg = 0;

            // A null entry or an entry with no path is reported with error 5 through the original
            // request object, and the loop moves on to the next file instead of stopping.
            if (null == fileObjs[i] || null == fileObjs[i].getFullPath()) {
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
                sendErrMsg(msgObj, replyTo, 107, 5);
                continue;
            }

            // The reply carries the object returned by `FileObj.clone` with the bitmap set on it;
            // the request's array element is not given the thumbnail.
            MsgObj.FileObj fileobj = MsgObj.FileObj.clone(fileObjs[i]);
            try {
                transportClient = TransportClient.getInstance(mContext, credentials);
                // A new client is obtained for every file and shut down in that file's `finally`,
                // so no connection outlives a single preview download.
                String path = TransportClient.makePreviewPath(fileobj.getFullPath(), image_width, image_height);
                Log.d(TAG, "path: " + path);
                byte[] data = transportClient.downloadPreview(path);
                // `BitmapFactory.decodeStream` returns null for bytes it cannot decode, in which
                // case the reply's thumbnail is null.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                fileobj.setThumbnail(bitmap);
                resultCode = 1;
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.toString());
                errMsg = parseErrMsg(e);
            } catch (WebdavException e) {
                Log.d(TAG, "WebdavException: " + e.toString());
                errMsg = parseErrMsg(e);
            } finally {
                // Built in `finally` so exactly one reply per valid file is sent whether the
                // download succeeded or threw. `errMsg` stays 0 on success and holds the
                // `parseErrMsg` code on failure.
                MsgObj replyMsgObj = new MsgObj(msgObj.getStorageObj());
                replyMsgObj.setFileObjPath(fileobj);
                replyMsgObj.setMsgId(msgObj.getMsgId());
                replyMsgObj.setArgument(msgObj.getArgument());
                replyMsgObj.setThumbnailType(msgObj.getThumbnailType());
                replyMsgObj.setResultCode(resultCode);
                replyMsgObj.setErrMsg(errMsg);

                Message msg = Message.obtain(null, 107, replyMsgObj);
                msg.replyTo = replyTo;
                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------	errMsg: " + replyMsgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg);
                TransportClient.shutdown(transportClient);
            }
        }
    }

    /**
     * Makes no server call: every URI request, split or not, gets an immediate reply on message
     * 126 with result -1 and error 1.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_URI", true);
        MyLog.d(TAG, "---------	errMsg: 1 ---------", true);
        sendErrMsg(msgObj, replyTo, 126, 1);
    }

    /**
     * Copies or moves each listed file into a target folder, one after another, over a single
     * client. A progress message goes out after each file. One final message in `finally` reports
     * overall success or the first failure.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 4);
            return;
        }

        MsgObj.FileObj targetObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
        String argument = msgObj.getArgument();

        // Requires the mode argument, the target folder, and at least one file; any of these
        // missing gives error 5 with no server call.
        if (null == argument || null == targetObj || null == copyFileObj || 0 == copyFileObj.length) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 110, 5);
            return;
        }

        String targetFolder = targetObj.getFullPath();
        credentials = new Credentials(username, password);
        int errCode = 0;
        short resultCode = -1;
        TransportClient transportClient = null;

        try {
            transportClient = TransportClient.getInstance(mContext, credentials);

            for (int i = 0; i < copyFileObj.length; i++) {
                errCode = 0;
                String from = copyFileObj[i].getFullPath();
                // The destination joins the target path and the file name with "/". Example:
                // target "/Photos" and file "a.jpg" give "/Photos/a.jpg". A target already ending
                // in "/" would produce a doubled separator.
                String to = targetFolder + "/" + copyFileObj[i].getFileName();

                // "1": move, otherwise copy
                if (argument.equals("1")) {
                    transportClient.move(from, to);
                } else {
                    transportClient.copy(from, to);
                }

                // A separate `MsgObj` is used for progress so the request object, which is reused
                // for the final message, is not marked with result code 2.
                MsgObj msgObj1 = new MsgObj(msgObj.getStorageObj());
                msgObj1.setArgument(msgObj.getArgument());
                msgObj1.setFileObjFiles(msgObj.getFileObjFiles());
                msgObj1.setFileObjPath(msgObj.getFileObjPath());
                msgObj1.setMsgId(msgObj.getMsgId());
                msgObj1.setResultCode(2);
                // Progress counts completed files, not bytes. Example: with three files the
                // messages report 1 of 3, 2 of 3, then 3 of 3, followed by the final result
                // message.
                msgObj1.setCopyProgress(i + 1, copyFileObj.length);

                Message msg = Message.obtain(null, 110, msgObj1);
                msg.replyTo = replyTo;

                MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d(TAG, "---------	errMsg: " + msgObj1.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------	update copy progress ---------", true);
                MyLog.d(TAG, "---------	copy size: " + msgObj1.getCopySize() + " total size: " + msgObj1.getCopyTotalSize() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg);
            }

            // Reached only if every file went through. A throw on file k leaves files 1 to k-1
            // already copied or moved on the server; the final message then reports -1 and the
            // mapped error.
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errCode = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errCode = parseErrMsg(e);
        } finally {
            // The final reply is always sent, after all progress messages, so a receiver can treat
            // it as the end of the operation.
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 110, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Creates one remote folder. Only the first element of the file array is used; any further
     * entries are ignored.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 4);
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        // An empty array, a null first entry, or a first entry without a path all give error 5
        // before connecting.
        if (null == fileObjs || 0 == fileObjs.length || null == fileObjs[0] || null == fileObjs[0].getFullPath()) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return;
        }

        credentials = new Credentials(username, password);
        TransportClient transportClient = null;
        int errCode = 0;
        short resultCode = -1;
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            String path = fileObjs[0].getFullPath();
            transportClient.makeFolder(path);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errCode = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errCode = parseErrMsg(e);
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setErrMsg(errCode);
            msgObj.setResultCode(resultCode);
            Message msg = Message.obtain(null, 111, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Deletes each listed path in order through one client, then sends a single message 112. The
     * reply is sent inside `try` and each `catch` rather than in `finally`, which lets the early
     * return for a bad entry send its own error without a second reply.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 4);
            return;
        }

        MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
        if (null == fileObjs || 0 == fileObjs.length) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return;
        }

        credentials = new Credentials(username, password);
        TransportClient transportClient = null;
        int errCode = 0;
        short resultCode = -1;
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);

            // Deletion is sequential and not rolled back. Example: with entries A, null, C, A is
            // deleted, the null entry triggers error 5 and the return, and C is never attempted.
            for (int i = 0; i < fileObjs.length; i++) {
                if (null == fileObjs[i] || null == fileObjs[i].getFullPath()) {
                    MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    // The `finally` below still shuts the client down after this return.
                    return;
                }
                String path = fileObjs[i].getFullPath();
                transportClient.delete(path);
            }
            // Set only after every delete succeeded, so a throw leaves `resultCode` at -1 for the
            // catch blocks.
            resultCode = 1;
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errCode = parseErrMsg(e);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errCode = parseErrMsg(e);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 112, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        } finally {
            TransportClient.shutdown(transportClient);
        }
    }

    /**
     * Renames by moving the item to a new name in the same parent folder. The old item comes from
     * the single path and the new name from the first element of the file array.
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 4);
            return;
        }

        MsgObj.FileObj oldFileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] newFileObj = msgObj.getFileObjFiles();
        // Only the presence of the objects is checked here; a null full path or file name is
        // passed on to the client.
        if (null == oldFileObj || null == newFileObj || 0 == newFileObj.length || null == newFileObj[0]) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------	errMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return;
        }

        String from = oldFileObj.getFullPath();
        // The new name is appended to the parent path with no separator added, so
        // `getFileParentPath` must already end with one. Example: "/docs/" plus "b.txt" gives
        // "/docs/b.txt".
        String to = oldFileObj.getFileParentPath() + newFileObj[0].getFileName();
        credentials = new Credentials(username, password);
        TransportClient transportClient = null;
        int errCode = 0;
        short resultCode = -1;
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            transportClient.move(from, to);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errCode = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errCode = parseErrMsg(e);
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 113, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Makes no server call: it replies at once on message 115 with result -1 and error 1.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
        MyLog.d(TAG, "---------	errMsg: 1 ---------", true);
        sendErrMsg(msgObj, replyTo, 115, 1);
    }

    /**
     * Likewise replies at once on message 119 with result -1 and error 1, without querying the
     * server.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
        MyLog.d(TAG, "---------	errMsg: 1 ---------", true);
        sendErrMsg(msgObj, replyTo, 119, 1);
    }

    /**
     * Reads quota figures from the server and stores them on the request's storage object before
     * replying on message 103. No file or path is needed, only a token.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        Object accountObj = msgObj.getStorageObj().getAccount();
        Credentials credentials = null;
        String username = "";
        String password = createYandexTokens(accountObj);

        if (null == password) {
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------	errMsg: 4 ---------", true);
            sendErrMsg(msgObj, replyTo, 103, 4);
            return;
        }

        credentials = new Credentials(username, password);
        TransportClient transportClient = null;
        int errCode = 0;
        short resultCode = -1;
        try {
            transportClient = TransportClient.getInstance(mContext, credentials);
            JSONObject jsonObj = transportClient.getStorageUsage();

            long availableSize = 0;
            long usedSize = 0;
            // A missing key leaves that figure at 0, and `optLong` also yields 0 for a value that
            // cannot be read as a number.
            if (jsonObj.has("available")) {
                availableSize = jsonObj.optLong("available");
            }
            if (jsonObj.has("used")) {
                usedSize = jsonObj.optLong("used");
            }

            // Total quota is taken as free plus used. Example: available 7,000,000 and used
            // 3,000,000 give a quota of 10,000,000 with 3,000,000 used.
            msgObj.getStorageObj().setStorageQuota(availableSize + usedSize);
            msgObj.getStorageObj().setStorageQuotaUsed(usedSize);
            resultCode = 1;
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.toString());
            errCode = parseErrMsg(e);
        } catch (WebdavException e) {
            Log.d(TAG, "WebdavException:" + e.toString());
            errCode = parseErrMsg(e);
        } finally {
            TransportClient.shutdown(transportClient);
            msgObj.setResultCode(resultCode);
            msgObj.setErrMsg(errCode);
            Message msg = Message.obtain(null, 103, msgObj);
            msg.replyTo = replyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        }
    }

    /**
     * Background wrapper for `getFolderList`. Like every task here, it returns null; the results
     * travel only through messages posted to `mCloudStorageHandler`.
     */
    private class GetFolderAsyncTask extends CloudTask {
        public GetFolderAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        /**
         * Takes the request and reply target that were stored at construction and runs the listing
         * synchronously in this method.
         */
        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start GetFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);
            return null;
        }

        /**
         * Logs completion and defers to `CloudTask` for any follow-up, such as moving its queue
         * along.
         */
        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end GetFolderAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class GetFileInfoAsyncTask extends CloudTask {
        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start GetFileInfoAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end GetFileInfoAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    /**
     * The only task that checks for duplicates before doing any work.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask {
        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start GetFileThumbnailAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            // A task flagged as a duplicate skips the download entirely and replies on message 107
            // with error 8 instead.
            if (getIsDuplicateTask()) {
                sendErrMsg(msgObj, replyTo, 107, 8);
            } else {
                getFileThumbnail(msgObj, replyTo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end GetFileThumbnailAsyncTask", true);
            super.onPostExecute(o);
        }

    }

    /**
     * Background wrapper for `getFileUri`, which replies with error 1 immediately.
     */
    private class GetFileUriAsyncTask extends CloudTask {
        public GetFileUriAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start GetFileUriAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end GetFileUriAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    /**
     * Runs `copyFilesUpdateRemote`, so one task can post several progress messages before its
     * final reply.
     */
    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start CopyUpdateAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end CopyUpdateAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start CreateFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end CreateFolderAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end DeleteFilesAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start RenameFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end RenameFileAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class SearchFileAsyncTask extends CloudTask {
        public SearchFileAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start SearchFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end SearchFileAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class SearchAllMediaFileAsyncTask extends CloudTask {
        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start SearchAllMediaFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger getReplyTo) {
            super(msgObj, getReplyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, "YandexDiskService : start GetStorageUsageAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            MyLog.d(TAG, "YandexDiskService : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(o);
        }
    }

    /**
     * Collects listed items across pages and turns each finished page into a `FileObj` array sent
     * as a numbered page on message 104. Its state (collected items, offset and page count)
     * accumulates over one `getList` call, so a fresh instance is needed per listing.
     */
    private class MyListParsingHandler extends ListParsingHandler {
        /**
         * Grows across pages and is never cleared. Later pages are read from it at `offset`.
         */
        private ArrayList<ListItem> fileItemList;
        private boolean hasNextPage;
        private boolean ignoreFirstItem;
        private MsgObj msgObj;
        private Messenger mReplyTo;
        /**
         * Index in `fileItemList` where the current page's items start; it moves forward by
         * `PAGE_SIZE` after each full page.
         */
        private int offset;
        /**
         * Number of pages already sent. `getFolderList` reads it after a failure to number the
         * error message.
         */
        private int pageNum;

        public MyListParsingHandler(MsgObj msgObj, Messenger replyTo) {
            this.msgObj = msgObj;
            ignoreFirstItem = true;
            pageNum = 0;
            hasNextPage = false;
            offset = 0;
            fileItemList = new ArrayList<ListItem>();
            mReplyTo = replyTo;
        }

        // the first item of each page is the listed folder itself
        @Override
        public boolean handleItem(ListItem item) {
            // The flag is reset in `onPageFinished`, so exactly one item is skipped at the start
            // of every page, not just the first page.
            if (ignoreFirstItem) {
                ignoreFirstItem = false;
            } else {
                fileItemList.add(item);
                return true;
            }

            // Returns false only for the skipped item and true for every stored one.
            return false;
        }

        /**
         * Called once per page. It converts that page's items into `FileObj`s, decides from the
         * page size whether more pages follow, and posts the page.
         */
        @Override
        public void onPageFinished(int itemsOnPage) {
            ignoreFirstItem = true;

            int length = itemsOnPage;
            MsgObj.FileObj[] files = new MsgObj.FileObj[length];

            for (int i = 0; i < length; i++) {
                // Reads `itemsOnPage` entries starting at `offset`, relying on the items of
                // earlier pages still sitting before it in the list.
                ListItem item = fileItemList.get(offset + i);
                Log.d(TAG, "item: " + item.toString());

                String name = item.getDisplayName();
                String fullPath = item.getFullPath();
                boolean isDirectory = item.isCollection();
                String mimetype = item.getContentType();

                // /folderX/XXX.jpg
                String parent = null;
                if (null != fullPath) {
                    // The limit of -1 keeps trailing empty strings. Example: "/folderX/a.jpg"
                    // splits into "", "folderX", "a.jpg"; `lastIndexOf("a.jpg")` is 9, so the
                    // parent is "/folderX/" with its trailing slash. For a path ending in "/" the
                    // last piece is "", `lastIndexOf("")` equals the length, and the parent
                    // becomes the whole path.
                    String[] strs = fullPath.split("/", -1);
                    if (null != strs && 0 != strs.length) {
                        String fileName = strs[strs.length - 1];
                        int index = fullPath.lastIndexOf(fileName);
                        parent = fullPath.substring(0, index);
                    }
                }

                long createDate = item.getEtime() * 1000L; // seconds ->
                // milliseconds
                long modifyDate = item.getLastUpdated();
                long fileSize = item.getContentLength();
                // Directories get a "D" in front of the "WR" permissions and files a "-", and the
                // full path doubles as the file id below.
                String attr = isDirectory ? "DWR" : "-WR";
                boolean isShare = false;

                MsgObj.FileObj fileobj = new MsgObj.FileObj(name, parent, isDirectory, fileSize, modifyDate, attr, isShare);
                fileobj.setFileId(fullPath);
                fileobj.setCreateTime(createDate);
                fileobj.setMimeType(mimetype);
                files[i] = fileobj;
            }

            // A full page is taken to mean more may follow. Example: pages of 200, 200 and 50 give
            // offsets 0, 200 and 400, and only the third page is marked as the end page.
            if (PAGE_SIZE == itemsOnPage) {
                hasNextPage = true;
                offset += PAGE_SIZE;
            } else {
                hasNextPage = false;
            }

            // A new `MsgObj` is built per page, so earlier page messages are not changed by later
            // ones. It copies the folder path and message id from the request.
            MsgObj pageMsgObj = new MsgObj(msgObj.getStorageObj());
            pageMsgObj.setFileObjPath(msgObj.getFileObjPath());
            pageMsgObj.setMsgId(msgObj.getMsgId());
            // Incremented before it is stored, so the first page is sent as page 1.
            pageNum++;
            pageMsgObj.setPageNum(pageNum);
            pageMsgObj.setEndPage(!hasNextPage);
            pageMsgObj.setFileObjFiles(files);
            pageMsgObj.setResultCode(1);
            pageMsgObj.setErrMsg(0);

            Message msg = Message.obtain(null, 104, pageMsgObj);
            msg.replyTo = mReplyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------	errMsg: " + pageMsgObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------	page Number: " + pageMsgObj.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------	is end page: " + pageMsgObj.getEndPage() + " ---------", true);
            // Posted from inside `getList`, so pages reach the receiver while the listing is still
            // running.
            mCloudStorageHandler.sendMessage(msg);
        }

        /**
         * Read by `getFolderList` only in its error paths.
         */
        public int getPageNum() {
            return pageNum;
        }
    }

    /**
     * Handles a single-item property request. It keeps the last item reported and, when the page
     * finishes, writes it into the original request and sends that on message 106.
     */
    private class MyGetInfoParsingHandler extends ListParsingHandler {
        /**
         * Overwritten on every `handleItem` call, so if several items arrive only the last one is
         * reported.
         */
        private ListItem listitme;
        private MsgObj msgObj;
        private Messenger mReplyTo;

        public MyGetInfoParsingHandler(MsgObj msgObj, Messenger replyTo) {
            this.msgObj = msgObj;
            mReplyTo = replyTo;
        }

        @Override
        public boolean handleItem(ListItem item) {
            // Stores the item without filtering and reports it as accepted.
            listitme = item;
            return true;
        }

        @Override
        public void onPageFinished(int itemsOnPage) {
            // Relies on at least one item having arrived before this callback; the same
            // parent-path and date conversions as in `MyListParsingHandler` follow.
            Log.d(TAG, "item: " + listitme.toString());
            String name = listitme.getDisplayName();
            String fullPath = listitme.getFullPath();
            boolean isDirectory = listitme.isCollection();
            String mimetype = listitme.getContentType();

            // /folderX/XXX.jpg
            String parent = null;
            if (null != fullPath) {
                String[] strs = fullPath.split("/", -1);
                if (null != strs && 0 != strs.length) {
                    String fileName = strs[strs.length - 1];
                    int index = fullPath.lastIndexOf(fileName);
                    parent = fullPath.substring(0, index);
                }
            }

            long createDate = listitme.getEtime() * 1000L; // seconds ->
            // milliseconds
            long modifyDate = listitme.getLastUpdated();
            long fileSize = listitme.getContentLength();
            String attr = isDirectory ? "DWR" : "-WR";
            boolean isShare = false;

            MsgObj.FileObj fileObj = new MsgObj.FileObj(name, parent, isDirectory, fileSize, modifyDate, attr, isShare);
            fileObj.setFileId(fullPath);
            fileObj.setCreateTime(createDate);
            fileObj.setMimeType(mimetype);

            // Unlike the listing handler, this fills in and sends the caller's own `MsgObj`,
            // replacing its path object with the item that was fetched.
            msgObj.setFileObjPath(fileObj);
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);

            Message msg = Message.obtain(null, 106, msgObj);
            msg.replyTo = mReplyTo;
            MyLog.d(TAG, "YandexDiskService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg);
        }
    }


}
