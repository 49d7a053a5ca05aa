/*
 * Serves cloud-storage requests for an album-and-media back end reached through AuCloudClient,
 * turning incoming Message codes into background tasks and replying through a shared handler.
 * handleMessage wraps each request's MsgObj and reply Messenger in a task and queues it with
 * addCommonTask; thumbnail requests are instead split into one task per file by splitTask and
 * queued with addThumbnailTask. Each task's doInBackground calls one private method. That method
 * reads an access token from the account JSON, calls the client and builds a reply MsgObj with
 * result 1 or -1 and an error value. Every reply is posted to mRemoteStorageServiceHandler with
 * replyTo set to the caller's Messenger, and paged operations send one message per page. One
 * instance, built by the first getInstance call, holds that handler.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the looper passed to getInstance. Apart from getInstance, handleMessage is the only
 * public entry point; every operation method is private and is reached only through the task
 * classes below.
 */
public class AuCloudService extends CloudHandler
{
    private static final String TAG = "AuCloudService";
    private static final String mbRootPath = "/apps/asus";
    /**
     * Page size passed to every paged list call (albums, album contents and the all-media search);
     * page numbers sent back start at 1.
     */
    private final int PAGE_SIZE = 100;
    /**
     * Single instance, set by the first getInstance call and never reset in this class.
     */
    private static AuCloudService mAuCloudService = null;
    /**
     * Every reply Message, success or error, is posted here rather than sent to the caller's
     * Messenger directly; the caller's Messenger travels along as Message.replyTo.
     */
    private Handler mRemoteStorageServiceHandler;

    /**
     * Task queued for request code 26; the getFileUri method it runs always replies with failure
     * and makes no server call.
     */
    private class GetFileUriAsyncTask extends CloudTask
    {

        public GetFileUriAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        /**
         * Runs the operation to completion inside the task and returns null; the operation posts
         * its own replies, so nothing is handed on to onPostExecute.
         */
        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetFileUriAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.getFileUri(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetFileUriAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 17; runs getStorageUsage, which makes a single quota call and
     * sends one reply.
     */
    private class GetStorageUsageAsyncTask extends CloudTask
    {

        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetStorageUsageAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.getStorageUsage(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetStorageUsageAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 24; runs searchAllMediaFile, which can send many paged replies
     * from this one task.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask
    {

        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start SearchAllMediaFileAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.searchAllMediaFile(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end SearchAllMediaFileAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 18; the searchFile method it runs always replies with failure
     * and makes no server call.
     */
    private class SearchFileAsyncTask extends CloudTask
    {

        public SearchFileAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start SearchFileAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.searchFile(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end SearchFileAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 16; the renameFile method it runs always replies with failure
     * and makes no server call.
     */
    private class RenameFileAsyncTask extends CloudTask
    {

        public RenameFileAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start RenameFileAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.renameFile(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end RenameFileAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 15; the deleteFiles method it runs always replies with failure
     * and makes no server call.
     */
    private class DeleteFilesAsyncTask extends CloudTask
    {

        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start DeleteFilesAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.deleteFiles(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end DeleteFilesAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 14; runs createFolder for the first name in the request's files
     * array.
     */
    private class CreateFolderAsyncTask extends CloudTask
    {

        public CreateFolderAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start CreateFolderAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.createFolder(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end CreateFolderAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 12; runs copyFilesUpdateRemote, which sends one reply per
     * listed file.
     */
    private class CopyUpdateAsyncTask extends CloudTask
    {

        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start CopyUpdateAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.copyFilesUpdateRemote(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end CopyUpdateAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Built by splitTask, never directly by handleMessage; each instance carries a MsgObj whose
     * path is a single file.
     */
    private class GetFileThumbnailAsyncTask extends CloudTask
    {

        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetFileThumbnailAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            // When the inherited getIsDuplicateTask flag is set, the request is answered with
            // reply code 107 and error value 8, and no network call is made. Otherwise
            // getFileThumbnail runs, and it also replies under code 107, so the receiver gets one
            // reply per task either way.
            if (getIsDuplicateTask())
                AuCloudService.this.sendErrMsg(msgObj, messenger, 107, 8);
            else
                AuCloudService.this.getFileThumbnail(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetFileThumbnailAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 8; runs getFileInfo for the file id in the request path.
     */
    private class GetFileInfoAsyncTask extends CloudTask
    {

        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetFileInfoAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.getFileInfo(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetFileInfoAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 31; runs getAlbumList, which pages through all albums.
     */
    private class GetAlbumAsyncTask extends CloudTask
    {

        public GetAlbumAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetAlbumAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.getAlbumList(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetAlbumAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Task queued for request code 6; runs getFolderList, which pages through the media of one
     * album.
     */
    private class GetFolderAsyncTask extends CloudTask
    {

        public GetFolderAsyncTask(MsgObj msgObj, Messenger messenger)
        {
            super(msgObj, messenger);
        }

        protected Void doInBackground(Object params[])
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : start GetFolderAsyncTask").toString(), true);
            MsgObj msgObj = getMsgObj();
            Messenger messenger = getReplyToMessenger();
            AuCloudService.this.getFolderList(msgObj, messenger);
            return null;
        }

        protected void onPostExecute(Object obj)
        {
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : end GetFolderAsyncTask").toString(), true);
            super.onPostExecute(obj);
        }
    }

    /**
     * Private, so instances come only from getInstance. Passes the looper to CloudHandler, keeps
     * the handler that receives all replies, and sets the cloud type to 8 with setCloudType.
     */
    private AuCloudService(Handler handler, Looper looper)
    {
        super(looper);
        mRemoteStorageServiceHandler = handler;
        setCloudType(8);
    }

    /**
     * Creates the instance lazily. The arguments are used only on the first call: later calls with
     * a different handler or looper still get the instance bound to the first pair.
     */
    public static AuCloudService getInstance(Handler handler, Looper looper)
    {
        if(mAuCloudService == null)
            mAuCloudService = new AuCloudService(handler, looper);
        return mAuCloudService;
    }

    /**
     * Fans a thumbnail request out into one GetFileThumbnailAsyncTask per file. A non-null single
     * path takes precedence, and the files array is then ignored. Example: a request with no path
     * and three files yields three tasks, each with a fresh MsgObj carrying the same storage
     * object, argument, thumbnail type and message id plus its own cloned file. All three are
     * handed to addThumbnailTask as one list. With neither a path nor any files, the request is
     * answered at once with reply code 107 and error value 5.
     */
    private void splitTask(Object obj, Messenger messenger)
    {
        MsgObj msgObj;
        msgObj = (MsgObj)obj;
        MsgObj.FileObj files[];
        MsgObj.FileObj file;
        List<CloudTask> listCloudTasks;
        int i;
        MsgObj taskMsgObj;
        MsgObj.FileObj clonedFile;
        CloudTask cloudtask;
        if((file = msgObj.getFileObjPath()) != null)
            files = (new MsgObj.FileObj[] {
                file
            });
        else
            files = msgObj.getFileObjFiles();
        // A null array and an empty array are treated alike and both lead to the error reply
        // below.
        if(files != null && files.length != 0)
        {
            // one thumbnail task per file
            listCloudTasks = new ArrayList<CloudTask>();
            for(i = 0; i < files.length; i++)
            {
                // Each task gets a separate MsgObj, so its reply carries only its own file; the
                // copied message id lets the receiver match every per-file reply to the one
                // original request.
                taskMsgObj = new MsgObj(msgObj.getStorageObj());
                taskMsgObj.setArgument(msgObj.getArgument());
                taskMsgObj.setThumbnailType(msgObj.getThumbnailType());
                clonedFile = MsgObj.FileObj.clone(files[i]);
                taskMsgObj.setFileObjPath(clonedFile);
                taskMsgObj.setMsgId(msgObj.getMsgId());
                cloudtask = new GetFileThumbnailAsyncTask(taskMsgObj, messenger);
                listCloudTasks.add(cloudtask);
            }

            // The tasks are queued together in one call, only after every one of them has been
            // built.
            addThumbnailTask(listCloudTasks);
        } else
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 107, 5);
        }
        return;
    }

    /**
     * Extracts the access token from the account object. Only a String holding a JSON object is
     * read. A null account, a non-String account, text that fails to parse, or JSON without an
     * access_token key all give null, and every caller turns null into an error reply with value
     * 4. Example: the account text {"access_token":"abc"} yields abc.
     */
    private String createAuCloudTokens(Object accountMsg)
    {
        String token = null;
        String accessToken = null;
        if(accountMsg != null)
        {
            if(accountMsg instanceof String)
            {
                try
                {
                    JSONObject tokenJson = new JSONObject((String)accountMsg);
                    if(tokenJson.has("access_token"))
                        accessToken = (String)tokenJson.get("access_token");
                    if(accessToken == null)
                        accessToken = null;
                }
                catch(JSONException jsonexception)
                {
                    // Parse errors are logged and swallowed; accessToken stays null, so the method
                    // returns null.
                    Log.d("AuCloudService", jsonexception.toString());
                    jsonexception.printStackTrace();
                }
                token = accessToken;
            } else
            {
                token = null;
            }
        }
        return token;
    }

    /**
     * Lists albums page by page, starting at page 1 with PAGE_SIZE entries per request, and posts
     * one reply with code 129 per page. Example: if pages 1 and 2 report a next page and page 3
     * does not, three replies go out numbered 1, 2 and 3, and only the third has end page set. A
     * server error stops the loop at once; that page is sent with result -1, the server's error
     * code and end page set.
     */
    private void getAlbumList(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        // Only whether a token exists is logged; the token itself is masked.
        Log.d("AuCloudService", (new StringBuilder()).append("TOKEN: ").append(token != null ? "***" : null).toString());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 129, 4);
        } else
        {
            AuCloudClient client = new AuCloudClient();
            client.setAccessToken(token);
            int pageNum = 1;
            MsgObj responseMsgObj;
            Message message;
            boolean hasNextPage;
            do
            {
                // Reset on every pass, so an error response, which never sets it, ends the loop.
                hasNextPage = false;
                AuCloudListInfoResponse response = client.getAlbumList(PAGE_SIZE, pageNum);
                responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                // Any non-zero status code counts as failure and is forwarded as the error value.
                if(response.getStatus().getErrorCode() != 0)
                {
                    responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                    responseMsgObj.setResultCode(-1);
                    responseMsgObj.setPageNum(pageNum);
                    responseMsgObj.setEndPage(true);
                } else
                {
                    // Paging continues only while a successful response reports a next page; the
                    // end-page flag is its inverse.
                    hasNextPage = response.getHasNextpage();
                    responseMsgObj.setFileObjFiles(response.getList());
                    responseMsgObj.setPageNum(pageNum);
                    responseMsgObj.setEndPage(!hasNextPage);
                    responseMsgObj.setResultCode(1);
                    responseMsgObj.setErrMsg(0);
                }
                // Each page's reply is posted before the next page is fetched, so replies go out
                // in page order, one per server call.
                message = Message.obtain(null, 129, responseMsgObj);
                message.replyTo = messenger;
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_ALL_ALBUM", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tpage Number: ").append(responseMsgObj.getPageNum()).append(" ---------").toString(), true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tis end page: ").append(responseMsgObj.getEndPage()).append(" ---------").toString(), true);
                mRemoteStorageServiceHandler.sendMessage(message);
                pageNum++;
            } while(hasNextPage);
        }
    }

    /**
     * Lists the media inside one album identified by the request path's file id, and also passes
     * the path's name and cover id to the client. A missing token gives reply 104 with error 4,
     * and a missing path or file id gives reply 104 with error 5. Paging works as in getAlbumList,
     * except that every page's reply also carries the request's argument and path, so the receiver
     * can tell which album a page belongs to.
     */
    private void getFolderList(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 104, 4);
        } else
        {
            MsgObj.FileObj fileobj = msgObj.getFileObjPath();
            // Only the path and its file id are checked; the name and cover id are passed on even
            // when null.
            if(fileobj == null || fileobj.getFileId() == null)
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 104, 5);
            } else
            {
                AuCloudClient client = new AuCloudClient();
                client.setAccessToken(token);
                int pageNum = 1;
                MsgObj responseMsgObj;
                Message message;
                boolean hasNextPage;
                do
                {
                    hasNextPage = false;
                    // These values are read from the same path on every pass; only pageNum changes
                    // between requests.
                    String fileId = fileobj.getFileId();
                    String coverId = fileobj.getCoverId();
                    String fileName = fileobj.getFileName();
                    AuCloudListInfoResponse response = client.getMediaListInAlbum(fileId, fileName, coverId, PAGE_SIZE, pageNum);
                    responseMsgObj = new MsgObj(msgObj.getStorageObj());
                    responseMsgObj.setMsgId(msgObj.getMsgId());
                    responseMsgObj.setArgument(msgObj.getArgument());
                    responseMsgObj.setFileObjPath(msgObj.getFileObjPath());
                    if(response.getStatus().getErrorCode() != 0)
                    {
                        responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                        responseMsgObj.setResultCode(-1);
                        responseMsgObj.setPageNum(pageNum);
                        responseMsgObj.setEndPage(true);
                    } else
                    {
                        hasNextPage = response.getHasNextpage();
                        responseMsgObj.setFileObjFiles(response.getList());
                        responseMsgObj.setPageNum(pageNum);
                        responseMsgObj.setEndPage(!hasNextPage);
                        responseMsgObj.setResultCode(1);
                        responseMsgObj.setErrMsg(0);
                    }
                    message = Message.obtain(null, 104, responseMsgObj);
                    message.replyTo = messenger;
                    MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                    MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                    MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tpage Number: ").append(responseMsgObj.getPageNum()).append(" ---------").toString(), true);
                    MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tis end page: ").append(responseMsgObj.getEndPage()).append(" ---------").toString(), true);
                    mRemoteStorageServiceHandler.sendMessage(message);
                    pageNum++;
                } while(hasNextPage);
            }
        }
    }

    /**
     * Fetches details for one file by id through client.getFileSize and sends a single reply with
     * code 106. A missing token gives error 4, and a missing path or file id gives error 5.
     */
    private void getFileInfo(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 106, 4);
        } else
        {
            MsgObj.FileObj fileobj = msgObj.getFileObjPath();
            if(fileobj == null || fileobj.getFileId() == null)
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 106, 5);
            } else
            {
                String fileId = fileobj.getFileId();
                AuCloudClient client = new AuCloudClient();
                client.setAccessToken(token);
                AuCloudFileInfoResponse response = client.getFileSize(fileId);
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                // On failure the reply carries the request's own path, so the receiver still sees
                // which file failed; on success it carries the FileObj built from the response
                // instead.
                if(response.getStatus().getErrorCode() != 0)
                {
                    responseMsgObj.setFileObjPath(fileobj);
                    responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                    responseMsgObj.setResultCode(-1);
                } else
                {
                    responseMsgObj.setFileObjPath(response.getFile());
                    responseMsgObj.setResultCode(1);
                    responseMsgObj.setErrMsg(0);
                }
                Message message = Message.obtain(null, 106, responseMsgObj);
                message.replyTo = messenger;
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_INFO", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                mRemoteStorageServiceHandler.sendMessage(message);
            }
        }
    }

    /**
     * Fetches a thumbnail for one file, then its media info, and replies once with code 107. The
     * request argument is passed to the client as the thumbnail type without any check. Only the
     * thumbnail call decides success: if the media-info call fails, the reply still has result 1
     * and the unrotated thumbnail file. When the info call succeeds and carries an orientation,
     * the bitmap is rotated, and the image info is attached to the thumbnail file.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 107, 4);
        } else
        {
            MsgObj.FileObj fileobj = msgObj.getFileObjPath();
            if(fileobj == null || fileobj.getFileId() == null)
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 107, 5);
            } else
            {
                String fileId = fileobj.getFileId();
                String type = msgObj.getArgument();
                AuCloudClient client = new AuCloudClient();
                client.setAccessToken(token);
                AuCloudFileInfoResponse response = client.getThumbnail(fileId, type);
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                responseMsgObj.setArgument(msgObj.getArgument());
                responseMsgObj.setThumbnailType(msgObj.getThumbnailType());
                // A failed thumbnail call returns the request's path, so the receiver can tell
                // which file failed.
                if(response.getStatus().getErrorCode() != 0)
                {
                    responseMsgObj.setFileObjPath(fileobj);
                    responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                    responseMsgObj.setResultCode(-1);
                } else
                {
                    // This second call runs only after a successful thumbnail call; it reads the
                    // media info that holds the orientation.
                    AuCloudFileInfoResponse infoResponse = client.getMediaInfo(fileId);
                    if(infoResponse.getStatus().getErrorCode() == 0)
                    {
                        MsgObj.FileObj thumbFile = response.getFile();
                        // Both FileObjs must exist before anything is rotated or attached;
                        // otherwise thumbFile is sent as the client returned it, which may be
                        // null.
                        if(thumbFile != null && infoResponse.getFile() != null)
                        {
                            MsgObj.ImageObj imageobj = infoResponse.getFile().getImage();
                            if(imageobj != null)
                            {
                                String orientation = imageobj.getOrientation();
                                if(orientation != null)
                                {
                                    // rotate the thumbnail according to the image's EXIF orientation
                                    Bitmap bitmap = thumbFile.getThumbnail();
                                    // bitmap keeps the original so it can be recycled after the
                                    // swap. If rotateBitmap returns null (orientation 1, an
                                    // unlisted value, no bitmap, or out of memory), the original
                                    // stays on the file and is not recycled.
                                    Bitmap rotatedBitmap = rotateBitmap(thumbFile.getFileId(), thumbFile.getThumbnail(), orientation);
                                    if(rotatedBitmap != null)
                                    {
                                        thumbFile.setThumbnail(rotatedBitmap);
                                        // The original is recycled only after the rotated copy has
                                        // replaced it on the file.
                                        bitmap.recycle();
                                    }
                                }
                            }
                            // Image info is attached whether or not a rotation happened, including
                            // when the orientation is null.
                            thumbFile.setImage(infoResponse.getFile().getImage());
                        }
                        responseMsgObj.setFileObjPath(thumbFile);
                    } else
                    {
                        responseMsgObj.setFileObjPath(response.getFile());
                    }
                    responseMsgObj.setResultCode(1);
                    responseMsgObj.setErrMsg(0);
                }
                Message message = Message.obtain(null, 107, responseMsgObj);
                message.replyTo = messenger;
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tpage Number: ").append(responseMsgObj.getPageNum()).append(" ---------").toString(), true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tis end page: ").append(responseMsgObj.getEndPage()).append(" ---------").toString(), true);
                mRemoteStorageServiceHandler.sendMessage(message);
            }
        }
    }

    /**
     * Maps an orientation string to a rotation: 3 gives 180 degrees, 6 gives 90 and 8 gives 270.
     * Example: a 100x60 thumbnail with orientation 6 comes back as a new 60x100 bitmap. It returns
     * null when the bitmap is null, when the orientation is 1 or any other value, or when
     * createBitmap runs out of memory, and callers read null as keeping the original. The
     * orientation must not be null because equals is called on it; getFileThumbnail checks this
     * before calling.
     */
    private Bitmap rotateBitmap(String id, Bitmap bitmap, String orientation)
    {
        Bitmap rotatedBitmap;
        try
        {
            rotatedBitmap = null;
            if(bitmap != null)
            {
                Matrix matrix = null;
                if(!orientation.equals("1"))
                {
                    if(orientation.equals("3"))
                    {
                        matrix = new Matrix();
                        matrix.setRotate(180F);
                    } else
                    if(orientation.equals("6"))
                    {
                        matrix = new Matrix();
                        matrix.setRotate(90F);
                    } else
                    if(orientation.equals("8"))
                    {
                        matrix = new Matrix();
                        matrix.setRotate(270F);
                    }
                    if(matrix != null)
                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            // An out-of-memory error during the copy is logged and turned into null, so the caller
            // keeps the original thumbnail.
            Log.d("AuCloudService", (new StringBuilder()).append("OutOfMemoryError: ").append(outofmemoryerror.toString()).toString());
            rotatedBitmap = null;
        }
        return rotatedBitmap;
    }

    /**
     * Adds each listed media file to the album named by the request path, with one client.addMedia
     * call and one reply with code 110 per file. A failure on one file does not stop the rest, and
     * each reply carries its own result and error code. Example: with three files where the second
     * fails, three replies go out with results 1, -1 and 1. All three carry the same message id
     * and no file field, so the receiver can tell them apart only by their order.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 110, 4);
        } else
        {
            MsgObj.FileObj copyDir = msgObj.getFileObjPath();
            MsgObj.FileObj copyFiles[] = msgObj.getFileObjFiles();
            // The path, the array and every entry are checked before the loop.
            if(copyDir == null || copyFiles == null || copyFiles.length == 0 || hasNullFile(copyFiles))
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 110, 5);
            } else
            {
                // The album id comes from the request path and is reused for every file.
                String albumId = copyDir.getFileId();
                for(int i = 0; i < copyFiles.length; i++)
                {
                    String mediaId = copyFiles[i].getFileId();
                    // A new client with the same token is created for each file.
                    AuCloudClient client = new AuCloudClient();
                    client.setAccessToken(token);
                    AuCloudSimplefieldResponse response = client.addMedia(mediaId, albumId);
                    MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                    responseMsgObj.setMsgId(msgObj.getMsgId());
                    responseMsgObj.setArgument(msgObj.getArgument());
                    // This response type exposes its error code directly rather than through
                    // getStatus.
                    if(response.getErrorCode() != 0)
                    {
                        responseMsgObj.setErrMsg(response.getErrorCode());
                        responseMsgObj.setResultCode(-1);
                    } else
                    {
                        responseMsgObj.setResultCode(1);
                        responseMsgObj.setErrMsg(0);
                    }
                    Message message = Message.obtain(null, 110, responseMsgObj);
                    message.replyTo = messenger;
                    MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                    MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                    mRemoteStorageServiceHandler.sendMessage(message);
                }

            }
        }
    }

    /**
     * Returns true as soon as any entry is null. An empty array gives false, so callers check the
     * length separately.
     */
    private boolean hasNullFile(MsgObj.FileObj files[])
    {
        for(int i = 0; i < files.length; i++)
            if(files[i] == null)
                return true;
        return false;
    }

    /**
     * Creates one album named after the first entry of the files array, ignores any further
     * entries, and replies once with code 111. A missing token gives error 4. A null or empty
     * array, or a first entry that is null or has no name, gives error 5. On success the new
     * folder from the response is returned as a one-element files array.
     */
    private void createFolder(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 111, 4);
        } else
        {
            MsgObj.FileObj fileObjs[] = msgObj.getFileObjFiles();
            if(fileObjs == null || fileObjs.length == 0 || fileObjs[0] == null || fileObjs[0].getFileName() == null)
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 111, 5);
            } else
            {
                String newFolderName = fileObjs[0].getFileName();
                AuCloudClient client = new AuCloudClient();
                client.setAccessToken(token);
                AuCloudFileInfoResponse response = client.createAlbum(newFolderName);
                MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
                responseMsgObj.setMsgId(msgObj.getMsgId());
                responseMsgObj.setArgument(msgObj.getArgument());
                if(response.getStatus().getErrorCode() != 0)
                {
                    responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                    responseMsgObj.setResultCode(-1);
                } else
                {
                    MsgObj.FileObj newFolder = response.getFile();
                    MsgObj.FileObj newFolders[] = (new MsgObj.FileObj[] {
                        newFolder
                    });
                    responseMsgObj.setFileObjFiles(newFolders);
                    responseMsgObj.setResultCode(1);
                    responseMsgObj.setErrMsg(0);
                }
                Message message = Message.obtain(null, 111, responseMsgObj);
                message.replyTo = messenger;
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                mRemoteStorageServiceHandler.sendMessage(message);
            }
        }
    }

    /**
     * Always replies with code 112, result -1 and error value 1, without a server call. The
     * incoming MsgObj itself is changed and sent back, so its other fields return as the caller
     * sent them.
     */
    private void deleteFiles(MsgObj msgObj, Messenger messenger)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 112, msgObj);
        message.replyTo = messenger;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Always replies with code 113, result -1 and error value 1, without a server call, reusing
     * the incoming MsgObj.
     */
    private void renameFile(MsgObj msgObj, Messenger messenger)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 113, msgObj);
        message.replyTo = messenger;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Always replies with code 115, result -1 and error value 1, without a server call, reusing
     * the incoming MsgObj.
     */
    private void searchFile(MsgObj msgObj, Messenger messenger)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 115, msgObj);
        message.replyTo = messenger;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Lists all media of the type given as a number in the request argument and posts one reply
     * with code 119 per page. Any value other than 104 is searched alone. Example: for 104, if
     * type 102 returns two pages and then type 103 returns one, the replies are numbered 1, 2 and
     * 3. Only page 3 has end page set, because it is the last page of the last type. A missing
     * token gives error 4, and a null argument gives error 5.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 119, 4);
        } else
        {
            String keyword = msgObj.getArgument();
            if(keyword == null)
            {
                MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 5").append(" ---------").toString(), true);
                sendErrMsg(msgObj, messenger, 119, 5);
            } else
            {
                AuCloudClient client = new AuCloudClient();
                client.setAccessToken(token);
                // A non-numeric argument makes Integer.valueOf throw NumberFormatException, which
                // this method does not catch.
                int searchMediaType = Integer.valueOf(keyword).intValue();
                int searchMediaTypes[];
                int typeIndex;
                int previousPageTotal;
                MsgObj responseMsgObj;
                Message message;
                boolean hasNextPage;
                int mediaType;
                int pageNum;
                // type 104 searches both 102 and 103; page numbers continue across types
                if(searchMediaType == 104)
                {
                    searchMediaTypes = new int[2];
                    searchMediaTypes[0] = 102;
                    searchMediaTypes[1] = 103;
                } else
                {
                    searchMediaTypes = new int[1];
                    searchMediaTypes[0] = searchMediaType;
                }
                // Offset added to each page number so that the second type's pages follow on from
                // the first type's.
                previousPageTotal = 0;
                for(typeIndex = 0; typeIndex < searchMediaTypes.length; typeIndex++)
                {
                    mediaType = searchMediaTypes[typeIndex];
                    pageNum = 1;
                    do
                    {
                        hasNextPage = false;
                        AuCloudListInfoResponse response = client.getAllMediaList(mediaType, PAGE_SIZE, pageNum);
                        responseMsgObj = new MsgObj(msgObj.getStorageObj());
                        responseMsgObj.setMsgId(msgObj.getMsgId());
                        responseMsgObj.setArgument(msgObj.getArgument());
                        if(response.getStatus().getErrorCode() != 0)
                        {
                            responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                            responseMsgObj.setResultCode(-1);
                            responseMsgObj.setPageNum(pageNum + previousPageTotal);
                            // hasNextPage is always false on this branch, so the end-page flag
                            // depends only on whether this is the last type. An error on the first
                            // of two types is therefore not marked as the end, and the search goes
                            // on with the second type.
                            if(hasNextPage || typeIndex != searchMediaTypes.length - 1)
                                responseMsgObj.setEndPage(false);
                            else
                                responseMsgObj.setEndPage(true);
                        } else
                        {
                            hasNextPage = response.getHasNextpage();
                            responseMsgObj.setFileObjFiles(response.getList());
                            responseMsgObj.setPageNum(pageNum + previousPageTotal);
                            // End page is set only on the final page of the final type.
                            if(hasNextPage || typeIndex != searchMediaTypes.length - 1)
                                responseMsgObj.setEndPage(false);
                            else
                                responseMsgObj.setEndPage(true);
                            responseMsgObj.setResultCode(1);
                            responseMsgObj.setErrMsg(0);
                        }
                        message = Message.obtain(null, 119, responseMsgObj);
                        message.replyTo = messenger;
                        MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                        MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
                        MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tpage Number: ").append(responseMsgObj.getPageNum()).append(" ---------").toString(), true);
                        MyLog.d("AuCloudService", (new StringBuilder()).append("---------\tis end page: ").append(responseMsgObj.getEndPage()).append(" ---------").toString(), true);
                        mRemoteStorageServiceHandler.sendMessage(message);
                        // When a type finishes, its last page number becomes the offset. Example:
                        // 102 ends at page 2, so the first page of 103 is sent as page 3. With at
                        // most two types, as here, the stored value equals the number of pages
                        // sent so far.
                        if(!hasNextPage)
                            previousPageTotal = pageNum;
                        pageNum++;
                    } while(hasNextPage);
                }

            }
        }
    }

    /**
     * Reads total and used quota for the account and replies once with code 103; a missing token
     * gives error 4. On success both values are written into the storage object of the reply
     * MsgObj, which was built from the request's storage object. On failure only result -1 and the
     * server's error code are set.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger messenger)
    {
        String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null)
        {
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: 4").append(" ---------").toString(), true);
            sendErrMsg(msgObj, messenger, 103, 4);
        } else
        {
            AuCloudClient client = new AuCloudClient();
            client.setAccessToken(token);
            AuCloudQuotaInfoResponse response = client.getStorageUsage();
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            responseMsgObj.setMsgId(msgObj.getMsgId());
            responseMsgObj.setArgument(msgObj.getArgument());
            if(response.getStatus().getErrorCode() != 0)
            {
                responseMsgObj.setErrMsg(response.getStatus().getErrorCode());
                responseMsgObj.setResultCode(-1);
            } else
            {
                responseMsgObj.getStorageObj().setStorageQuota(response.getQuotaTotal());
                responseMsgObj.getStorageObj().setStorageQuotaUsed(response.getQuotaUsed());
                responseMsgObj.setResultCode(1);
                responseMsgObj.setErrMsg(0);
            }
            Message message = Message.obtain(null, 103, responseMsgObj);
            message.replyTo = messenger;
            MyLog.d("AuCloudService", "AuCloudService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d("AuCloudService", (new StringBuilder()).append("---------\terrMsg: ").append(responseMsgObj.getErrMsg()).append(" ---------").toString(), true);
            mRemoteStorageServiceHandler.sendMessage(message);
        }
    }

    /**
     * Always replies with code 126, result -1 and error value 1, without a server call, reusing
     * the incoming MsgObj.
     */
    private void getFileUri(MsgObj msgObj, Messenger messenger)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(1);
        Message message = Message.obtain(null, 126, msgObj);
        message.replyTo = messenger;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Common failure reply: marks the given MsgObj with result -1 and the error value, then posts
     * it under the given code with the caller's Messenger as replyTo. The request's own MsgObj is
     * reused, so its message id, argument and path go back as the caller sent them.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger messenger, int what, int errMsg)
    {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message message = Message.obtain(null, what, msgObj);
        message.replyTo = messenger;
        mRemoteStorageServiceHandler.sendMessage(message);
    }

    /**
     * Routes each incoming request code to its task and does no server work itself. Codes 6, 8,
     * 12, 14, 15, 16, 17, 18, 24, 26 and 31 each build one task from message.obj, cast to MsgObj,
     * and message.replyTo, then queue it through addCommonTask. Code 9 goes to splitTask instead,
     * which queues per-file thumbnail tasks. Any other code is passed to the parent's
     * handleMessage.
     */
    @SuppressLint({
        "NewApi"
    })
    public void handleMessage(Message message)
    {
        GetAlbumAsyncTask getalbumasynctask;
        GetFolderAsyncTask getfolderasynctask;
        GetFileInfoAsyncTask getfileinfoasynctask;
        CopyUpdateAsyncTask copyupdateasynctask;
        CreateFolderAsyncTask createfolderasynctask;
        DeleteFilesAsyncTask deletefilesasynctask;
        RenameFileAsyncTask renamefileasynctask;
        GetStorageUsageAsyncTask getstorageusageasynctask;
        SearchFileAsyncTask searchfileasynctask;
        SearchAllMediaFileAsyncTask searchallmediafileasynctask;
        GetFileUriAsyncTask getfileuriasynctask;
        switch(message.what)
        {
        case 26:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_FILE_URI").toString(), true);
            getfileuriasynctask = new GetFileUriAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(getfileuriasynctask);
            break;

        case 16:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_RENAME_FILE").toString(), true);
            renamefileasynctask = new RenameFileAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(renamefileasynctask);
            break;

        case 8:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_FILE_INFO").toString(), true);
            getfileinfoasynctask = new GetFileInfoAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(getfileinfoasynctask);
            break;

        case 9:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_FILE_THUMBNAIL").toString(), true);
            // splitTask is given message.obj uncast and performs the cast itself.
            splitTask(message.obj, message.replyTo);
            break;

        case 12:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE").toString(), true);
            copyupdateasynctask = new CopyUpdateAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(copyupdateasynctask);
            break;

        case 14:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_CREATE_FOLDER").toString(), true);
            createfolderasynctask = new CreateFolderAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(createfolderasynctask);
            break;

        case 15:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_DELETE_FILES").toString(), true);
            deletefilesasynctask = new DeleteFilesAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(deletefilesasynctask);
            break;

        case 17:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_STORAGE_USAGE").toString(), true);
            getstorageusageasynctask = new GetStorageUsageAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(getstorageusageasynctask);
            break;

        case 18:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_SEARCH_FILES").toString(), true);
            searchfileasynctask = new SearchFileAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(searchfileasynctask);
            break;

        case 24:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES").toString(), true);
            searchallmediafileasynctask = new SearchAllMediaFileAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(searchallmediafileasynctask);
            break;

        case 6:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_FOLDER_LIST").toString(), true);
            getfolderasynctask = new GetFolderAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(getfolderasynctask);
            break;

        case 31:
            MyLog.d("AuCloudService", (new StringBuilder()).append("AuCloudService").append(" : MSG_REQUEST_ALL_ALBUM").toString(), true);
            getalbumasynctask = new GetAlbumAsyncTask((MsgObj)message.obj, message.replyTo);
            addCommonTask(getalbumasynctask);
            break;

        // Codes not listed above fall through to the parent handler unchanged.
        default:
            super.handleMessage(message);
            break;
        }
    }
}
