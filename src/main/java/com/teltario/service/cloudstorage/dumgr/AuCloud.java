/*
 * Queues uploads to and downloads from a photo cloud service over HTTPS, runs them one file at a
 * time, and mirrors them in two SQLite tables so a restart can restore them. upload and download
 * check the request, expand it into a group of per-file tasks on mAddTaskExecutor, store the group
 * and append it to mTaskInfoGroupsList; whichever call finds the list empty starts that group's
 * current task as mCurTask. executeTask picks the path by task type. The transfer AsyncTasks on
 * mIOTaskExecutor finish in startNewTask or removeGroupAndStartNewOne, which move on within the
 * group or start the next head group. Every status change goes through AuCloudIOTask.setStatus,
 * which queues a database write and notifies listeners.
 */
package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import android.content.ContentValues;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import javax.mail.MessagingException;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import android.accounts.Account;
import android.accounts.AccountManager;
import java.util.Date;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Groups of upload tasks run one at a time; the head of mTaskInfoGroupsList holds the group being
 * worked on.
 *
 * Cloud backend that runs move and copy steps of its tasks as AsyncTasks on mIOTaskExecutor.
 *
 * Cloud back end that keeps a queue of task groups, runs at most one task at a time through
 * mCurTask and mirrors groups and tasks into aucloud_task_group_table and aucloud_resume_table.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "AuCloud.java";

    public static final String AUCLOUD_FOLDER_MIME = "application/vnd.aucloud-apps.folder";
    /**
     * Boundary of multipart download responses. getFileSize and copyAuCloudFile write the same
     * text as literals instead of reading this constant, so any change must be made in all three
     * places.
     */
    private static final String DOWNLOAD_BOUNDARY = "__boundary_au_smart_cloud__";
    private static final String END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Multipart boundary for upload bodies. executeUploadTask writes the same text as literals,
     * both in the Content-Type header and in every part delimiter, so the literals and this
     * constant must stay identical.
     */
    private static final String UPLOAD_BOUNDARY = "__boundary_au_smart_cloud_media_data__";

    /**
     * Queue of pending groups in arrival order. Index 0 is the group whose current task mCurTask
     * runs, and only groups at the head are started. Groups are appended in the onPostExecute of
     * upload, download and initDb and removed by removeGroup and removeGroupAndStartNewOne. The
     * list is not synchronized, so every change goes through these main-thread callbacks or the
     * public handlers.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Single worker thread for building groups and for every database insert, update and delete.
     * Because it runs jobs in submission order, a group's rows are written before any later delete
     * or status update queued for that same group.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * Single worker thread for network transfers, cache hashing, copies and moves. Only one of
     * these runs at a time. A cancelled operation keeps the thread until its read loop notices the
     * cancel, and any queued operation waits until then.
     */
    private ExecutorService mIOTaskExecutor;
    /**
     * Null until initDb runs. Every database helper below checks for null and does nothing, so
     * groups created before initDb are kept only in memory and cannot be restored after a restart.
     */
    private DBProvider mDBProvider;
    /**
     * The task being run, or the last one started. It is replaced by startNewTask,
     * removeGroupAndStartNewOne, initDb, upload, download and pause, and is set to null when the
     * queue empties through removeGroupAndStartNewOne or onSdcardRemoved. Many handlers compare
     * its group uuid to decide whether a removed group was the running one.
     */
    private AuCloudIOTask mCurTask;
    /**
     * Set to 100 in the constructor. expandFiles and childList each declare their own local page
     * size of 100 instead of reading this field.
     */
    private final int PAGE_SIZE;
    /**
     * Message ids passed to cancelTaskByMsgId. download checks this list before and after
     * expanding the remote files, and removes one occurrence once it has reported the add as
     * failed. The upload path does not read it.
     */
    private volatile ArrayList<String> canceList;

    /**
     * A group carries the token sent as the Bearer authorization for each of its uploads.
     *
     * 一个任务组（任务树）实例
     *
     * Carries the access token captured when the group was created, so every task in the group
     * uses that same token.
     *
     * Task group that also carries a token for its account.
     *
     * A task group that also carries a token; the token is stored as group_token, and a group read
     * back without one is discarded.
     *
     * Adds a per-group token that can be replaced later through setToken.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        /**
         * Captured once when the group is created, so every later file in the group is sent with
         * this same Bearer token unless setToken replaces it. writeGroupToDB stores it as
         * group_token.
         */
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            // The group takes its cloud type from this AuCloud instance.
            // The cloud type comes from the enclosing AuCloud instance, so a group can only be
            // created through one.
            super(context, AuCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Builds an empty queue, an empty cancel list and the two single-thread executors. PAGE_SIZE
     * is a final field, so it must be assigned here.
     */
    public AuCloud() {
        super(false, false);
        PAGE_SIZE = 100;
        canceList = new ArrayList<>();
        mTaskInfoGroupsList = new ArrayList<>();
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns 8, the cloud type passed to each AuCloudTaskInfoGroup and AuCloudTaskInfo created
     * here.
     */
    @Override
    public int getCloudType() {
        return 8;
    }

    /**
     * Only records the id; nothing is stopped here. A download whose group is still being built
     * drops itself when it finds the id. Duplicates are allowed, and each failed add removes just
     * the first matching entry.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks only at the current task of each queued group, not at every task. It returns the first
     * task whose msgId matches, or null. msgId must not be null, because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        TaskInfoGroup curTaskInfoGroup = null;
        AuCloudTaskInfo mCurTaskInfo = null;
        
        if(mTaskInfoGroupsList != null){
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                    + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId 
                        + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) return mCurTaskInfo;
            }
        }

        return null;

    }

    /**
     * Sends one unfinished-task report per queued group: the group's current task together with
     * its stored progress in bytes.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        TaskInfoGroup curTaskInfoGroup = null;
        AuCloudTaskInfo mCurTaskInfo = null;
        if(mTaskInfoGroupsList != null){
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

    }

    /**
     * Refreshes the notification for mCurTask only. Other queued groups are not reported here.
     */
    @Override
    void onUpdateNotificationBar(Context context){
        if(mCurTask != null){
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates mDBProvider and restores saved groups in the background. A later call
     * does not reload anything; it only re-announces a paused current task. setStatus(3, true)
     * sends the state again even when the status is already 3.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger){
        Log.d(TAG, "initDb");
        if (mDBProvider != null){
            if (DBG) Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3 ,true);
            }
            return;
        }
        // The provider is created on the calling thread, but readTaskGroupFromDB runs on
        // mAddTaskExecutor, in order with any group additions already queued there.
        mDBProvider = new DBProvider(context);   

        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {

            @Override
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> result) {
                if(result != null && result.size() > 0 ) {  

                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                    boolean bShouldRun = false;
                    // Checked before addAll. An empty queue means nothing is running, so the first
                    // restored group must be started here; otherwise mCurTask already belongs to
                    // an earlier group.
                    if(mTaskInfoGroupsList.size() == 0) bShouldRun = true;
                    mTaskInfoGroupsList.addAll(result);

                    // Runs after addAll so that restored groups whose account is gone are
                    // announced with state 2 and deleted, both from the queue and from the tables,
                    // before any restored task starts.
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() 
                            + " bShouldRun:" + bShouldRun);
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context , (AuCloudTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" 
                                +mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        
                        // A task stored with status 3 stays idle. setStatus(3, true) only sends
                        // the paused state again so listeners can show it.
                        if(!mCurTask.isPause()) {
                            executeTask(mCurTask);
                        } else {
                            Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3,true);
                        }
                    } else if(mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d(TAG, "initDb 22222");
                        executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d(TAG, "initDb 33333");
                        mCurTask.setStatus(3,true);
                    }
                }
            }

        }.executeOnExecutor(mAddTaskExecutor);
    }


    @Override
    void upload(final Context context, final Message msg){
        Log.d(TAG, "upload");
        Bundle data = msg.getData();
        // The Bundle needs MsgObj's class loader before the parcelable can be read back.
        data.setClassLoader(MsgObj.class.getClassLoader());    
        final MsgObj msgObj =  (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // The account object must be a JSON string holding access_token (see createAuCloudTokens).
        // Anything else fails the add with code 999. The checks below call getStorageObj again and
        // rely on it not being null.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e(TAG, "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }
        // A missing target folder or an empty storage name is reported with operation 0 and code
        // 5. A missing message, token or file list is reported with operation 1 and code 999.
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0){
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // Runs on mAddTaskExecutor. doInBackground builds and stores the group off the main
        // thread, and onPostExecute adds it to the queue on the main thread.
        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            private FileUtility.ExpandFilesInfo expandFilesInfo = null;

            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                String uuid = TaskInfoGroup.createGroupId();
                AuCloudTaskInfoGroup group = null;
                group = new AuCloudTaskInfoGroup(context, uuid, token);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());

                AuCloudTaskInfo taskInfo = null;
                if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName()
                         + ", appType:" + group.getAppType()
                         + ", isShowNotification:" + msgObj.isShowNotificationBar());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();
                // FileUtility.expandFiles flattens the selected items into expandfiles and also
                // totals their sizes. The first entry's parent is used as the top-level source
                // folder.
                expandFilesInfo = FileUtility.expandFiles(copyFileObj);
                
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);
                for(File file: expandFilesInfo.expandfiles){
                    // Type 1 is the value executeTask sends to executeUploadTask. Each expanded
                    // file or folder becomes one task, and they keep the order expandfiles
                    // returns.
                    taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());                
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) Log.d(TAG, "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:"+file.getAbsolutePath());
                    if (DBG) Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only entries directly under the top-level source folder get the target folder as destination
                    if(taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }
                    // A folder keeps size 0, so only files add to the byte counts and the progress
                    // figures.
                    if(!file.isDirectory()){
                        taskInfo.setSize(file.length());
                    }
                    if (DBG) Log.d(TAG, "upload file.getName():" + file.getName()
                             + " isdir:" + file.isDirectory()
                             + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    // Uploads use the app cache folder as their temporary path. The upload path
                    // never writes to it.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    group.addTask(taskInfo);
                }
                if(group.getCount() > 0){
                    TaskInfo groupTaskInfo = group.getChildAt(0);
                    // Only the first task's source path is checked. If that card is missing, the
                    // whole group is dropped and the add fails with "empty group".
                    if (isExternalSdcardRemoved(context, groupTaskInfo.srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        group = null;
                    } else {  
                      // Tasks are written before the group row, both on this worker thread. If
                      // mDBProvider is still null, neither is stored.
                      group.moveToFrist();
                      group.setTotalFileSize((long) expandFilesInfo.totalSize);
                      writeTaskToDB(group);
                      writeGroupToDB(group);
                    }
                } else {
                    group = null;
                }
                return group;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {

                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // The account is checked again on the main thread, because it may have been
                // removed while the group was being built. The rows just written are then deleted
                // on mAddTaskExecutor, queued after the writes.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                    return;
                }

                Log.d(TAG, "upload, result.size():" + result.getCount());
                boolean bShouldRun = false;
                // Computed before the add. An empty queue means nothing is running, so the new
                // group's first task is started now.
                if(mTaskInfoGroupsList.size() == 0) bShouldRun = true;

                Log.d(TAG, "upload bShouldRun:" + bShouldRun) ;
 
                mTaskInfoGroupsList.add(result);
                if(bShouldRun) {
                    mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                    Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                    if(!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "upload add new task");
                    // Announces the new group as queued with state 7. A current task that reports
                    // an error is retried as well, so adding work also restarts a stalled queue.
                    sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);     

                    if(mCurTask != null && mCurTask.taskInfo.isError()){
                         executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                         mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
        return;
    }

    /**
     * Takes the text after the last dot as the extension and asks MimeTypeMap for its type. For
     * example, "/x/IMG_1.JPG" gives "jpg", which maps to "image/jpeg". With no dot the result is
     * "". A full path such as "/a.b/file" yields "b/file", and MimeTypeMap returns null for it.
     */
    private String getMimeType(String fineName) {
        int spot = fineName.lastIndexOf('.');
        String mimeType = "";
        if(spot < 0) {
            return mimeType;
        }
        String extension = fineName.substring(spot+1).toLowerCase();
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (DBG) Log.d(TAG, "getMimeType extension:" + extension + ", mimeType:" + mimeType);
        return  mimeType;
    }

    /**
     * Only these six MIME types pass; null or "" fails. A rejected file ends its whole group with
     * error code 5 in executeUploadTask.
     */
    private boolean isShouldUpload(String mimeType){
        return "image/jpeg".equals(mimeType) || "video/3gpp".equals(mimeType) || "video/mp4".equals(mimeType) 
                || "video/webm".equals(mimeType) || "application/octet-stream".equals(mimeType)
                || "video/quicktime".equals(mimeType);
    }

    /**
     * Checks the file type, the file and the card, then posts the file as multipart form data in
     * the background. Each failed check ends the whole group and moves to the next. A folder has
     * nothing to post: it is done at once and the files in it follow.
     */
    private void executeUploadTask(final AuCloudIOTask mytask) {
        File f = null;
        String desPath;
        // A folder has no body to send. It is marked status 5 and the next task starts at once,
        // without any network call.
        if (mytask.taskInfo.isDirectory()) {
            mytask.setStatus(5, true);
            startNewTask(mytask);
            return;
        }
        final String mimeType = getMimeType(mytask.taskInfo.getSrcPath());
        if (!isShouldUpload(mimeType)) {
            Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
            mytask.taskInfo.setErrorCode(5);
            mytask.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
            mytask.setStatus(6, true);
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        f = new File(mytask.taskInfo.getSrcPath());

        desPath = mytask.taskInfo.getDstPath();
        Log.d("AuCloud.java", "executeUploadTask desPath:" + desPath + " getSrcPath:"
                + mytask.taskInfo.getSrcPath() + ",fileName:"
                + mytask.taskInfo.getFileName());

        // Fails the group with code 104 when the source file is gone or is now shorter than the
        // stored progress. For example, progress 5000 with a file of 3000 bytes fails.
        if (f == null || !f.exists() || f.length() < mytask.taskInfo.progress) {
            Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("AuCloud.java", "  fileName = " + mytask.taskInfo.getFileName());
            Log.e("AuCloud.java", "  status = " + mytask.taskInfo.getStatus());
            Log.e("AuCloud.java", "  desPath= " + desPath);
            Log.e("AuCloud.java", "  file.exists() = " + f.exists());
            Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");

            mytask.taskInfo.setErrorCode(104);
            mytask.setStatus(6, true);
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        // A removed card announces state 2 and drops the group without changing the task's stored
        // status.
        if (isExternalSdcardRemoved(mytask.context, mytask.taskInfo.getSrcPath())) {
            Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(mytask.taskInfo, 2);
            //Remove group when external sdcard is Removed.
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        // Status 1 is set before the AsyncTask is created, so the state change goes out even if
        // the transfer later fails.
        mytask.setStatus(1, true);
        mytask.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile String errorString;
            private volatile String folderId;
            private volatile int errorCode;
            // curProcess is the last reported byte count. lastProcess is the count at the last
            // listener notice and is used to limit how often notices are sent.
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean result = false;
                DataOutputStream out = null;
                InputStream in = null;
                InputStream fis = null;
                String urlstr = "https://au-cloud-api.auone.jp/v1/service";
                HttpsURLConnection uploadConn = null;

                try {
                    if (DBG) {
                        Log.d("AuCloud.java", "uploadOperation urlstr:" + urlstr);
                    }
                    URL url = new URL(urlstr);
                    uploadConn = (HttpsURLConnection) url.openConnection();
                    uploadConn.setRequestProperty("Authorization", "Bearer "
                            + mytask.getGroup().getToken());
                    uploadConn.setDoInput(true);
                    uploadConn.setDoOutput(true);
                    uploadConn.setUseCaches(false);
                    uploadConn.setRequestMethod("POST");
                    uploadConn.setRequestProperty("Connection", "Keep-Alive");
                    uploadConn.setRequestProperty("Charset", "UTF-8");
                    // Chunked streaming with 1 MiB chunks sends the body without buffering it all,
                    // so no Content-Length is needed up front.
                    uploadConn.setRequestProperty("Content-Type",
                            "multipart/form-data;" + "boundary=__boundary_au_smart_cloud_media_data__");
                    uploadConn.setChunkedStreamingMode(1048576);

                    uploadConn.connect();
                    out = new DataOutputStream(uploadConn.getOutputStream());

                    // Each form part is a delimiter line, a Content-Disposition header, a blank
                    // line, the value and CRLF. The method, format and media_title parts come
                    // first; the media_data part is left open so the file bytes follow it
                    // directly.
                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"method\"\r\n");
                    out.writeBytes("\r\n");
                    out.write("auone.photoapi.media.upload".getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"format\"\r\n");
                    out.writeBytes("\r\n");
                    out.write("json".getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"media_title\"\r\n");
                    out.writeBytes("\r\n");
                    out.write(mytask.taskInfo.fileName.getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    // The file name goes into the header without escaping, so a name containing a
                    // quote changes how the part header reads.
                    out.writeBytes("Content-Disposition: form-data; name=\"media_data\";" + "filename=\"" + mytask.taskInfo.fileName + "\"\r\n");
                    out.writeBytes("\r\n");

                    // The file is read from byte 0 in 8 KiB chunks on every run. Stored progress
                    // is not used to skip ahead, so a retried upload sends the whole file again.
                    int len = 0;
                    long hasReadSize = 0;
                    byte[] buffer = new byte[8192];
                    fis = new FileInputStream(mytask.taskInfo.srcPath);
                    while ((len = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        hasReadSize = hasReadSize + len;

                        out.flush();
                        if (isCancelled()) {
                            if (DBG)
                                Log.d("AuCloud.java", "upload task is cancelled!");
                            // closing the streams makes the next read fail and ends the upload
                            fis.close();
                            out.close();
                        } else {
                            // Reports the running byte count against the task's recorded size. For
                            // example, after three full reads of a 20000-byte file the report is
                            // (24576, 20000) only if the file grew; normally counts stay at or
                            // below the size.
                            publishProgress(hasReadSize, mytask.taskInfo.size);
                        }
                    }

                    // The closing delimiter "--boundary--" ends the multipart body. It must follow
                    // the file bytes after a CRLF.
                    out.writeBytes("\r\n");
                    out.writeBytes("--__boundary_au_smart_cloud_media_data__--\r\n");

                    // Closing the output ends the chunked request. The getInputStream call below
                    // then waits for the reply and throws an IOException when the HTTP status is
                    // an error, which the catch turns into code 206.
                    fis.close();
                    out.flush();
                    out.close();

                    in = uploadConn.getInputStream();
                    if (DBG)
                        Log.d("AuCloud.java", "begin to analyze the response stream!");
                    if (in != null) {
                        ByteArrayOutputStream response = new ByteArrayOutputStream();

                        byte[] responseBuffer = new byte[4 * 1024];
                        int responseLen = 0;
                        while ((responseLen = in.read(responseBuffer)) != -1)
                            response.write(responseBuffer, 0, responseLen);

                        String responseStr = response.toString();
                        if (DBG)
                            Log.d("AuCloud.java", "response: " + responseStr);

                        // The reply must be JSON with stat "ok". Any other stat takes the service
                        // error code, which transformUploadErrorCode maps. For example, 1102
                        // becomes 2, which removes the whole group in onPostExecute.
                        JSONObject objRes = new JSONObject(responseStr);
                        AuCloudJsonUtil auCloudRes = AuCloudJsonUtil.create(objRes);

                        String stat = auCloudRes.getStat();
                        if (stat.equals("ok")) {
                            AuCloudJsonUtil.Response auResponse = auCloudRes.getResponse();
                            if (DBG)
                                Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
                            in.close();
                            uploadConn.disconnect();
                            return true;
                        } else {
                            Log.e("AuCloud.java", "stat is not ok");
                            errorCode = auCloudRes.getErrorCode();
                            errorString = auCloudRes.getErrorMessage();

                            Log.e("AuCloud.java", "errorCode:" + errorCode + ", errorString:" + errorString);
                            errorCode = transformUploadErrorCode(errorCode);

                            return false;
                        }
                    } else {
                        Log.e("AuCloud.java", "in is null");
                        return false;
                    }

                } catch (IOException e) {
                    // Network and stream failures become code 206, and any other exception becomes
                    // 999. Both leave result false and fall through to the return after finally.
                    errorCode = 206;
                    Log.e("AuCloud.java", "upload IOException");
                    errorString = e.getMessage();
                    e.printStackTrace();
                } catch (Exception ex) {
                    errorCode = 999;
                    Log.e("AuCloud.java", "upload Exception");
                    errorString = ex.getMessage();
                    ex.printStackTrace();
                } finally {
                    // uploadConn is still null when URL or connection setup throws before it is
                    // assigned. The empty catch absorbs that case so the remaining streams still
                    // get closed.
                    try {
                        uploadConn.disconnect();
                    } catch (Exception e) {
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {

                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("AuCloud.java", "  result:" + result);
                    Log.d("AuCloud.java", "  fileName = " + mytask.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + mytask.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  dstFilePath = " + mytask.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
                }

                // The field is cleared first, so a later cancel or pause does not try to stop an
                // operation that has already finished.
                mytask.uploadOperation = null;
                // A task paused or cancelled while its request ran keeps that state, and the
                // finished result is ignored.
                if (mytask.isCancel() || mytask.isPause())
                    return;

                // Success sends a final full-size progress, marks status 5, and moves to the next
                // task, or removes the group when it has no next task.
                if (result) {
                    sendOnTaskProcess(mytask.taskInfo, mytask.taskInfo.size, mytask.taskInfo.size);
                    mytask.setStatus(5, true);

                    if (mytask.taskInfo.isDirectory()) {
                        updateDirectory(mytask, folderId);
                    }

                    startNewTask(mytask);
                } else {
                    // isRemovedByErrorCode returns 0 for codes 5, 201 and 209, and 2 for code 2;
                    // either way the group is dropped and the next head group starts. Any other
                    // code, such as 206 after an IOException or 205, only marks status 6, so the
                    // group stays at the head for a later retry through onNetworkConnection,
                    // initDb or a new add.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                        removeGroupAndStartNewOne(mytask.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                        removeGroupAndStartNewOne(mytask.getGroup());
                    } else {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (mytask.isCancel() || mytask.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (DBG) {
                    Log.d("AuCloud.java", "executeUploadTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }

                mytask.taskInfo.progress = curProcess;

                if (curProcess - lastProcess > ((values[1] * 0.01))
                        || curProcess - lastProcess > (512 * 1024)) {
                    sendOnTaskProcess(mytask.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
        };

        // Uploads share the single I/O thread with downloads and copies, so only one transfer runs
        // at a time.
        mytask.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * When the group has another task, nextTask moves the group to it and that task becomes
     * mCurTask. Once the last task finishes, the group is removed and the next head group takes
     * over.
     */
    private void startNewTask(AuCloudIOTask mytask) {
        if (mytask.getGroup().hasNext()) {
            TaskInfo temp = mytask.taskInfo.getGroup().nextTask();
            mCurTask = new AuCloudIOTask(mytask.context, (AuCloudTaskInfo)temp);

            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(mytask.getGroup());
        }
    }

    /**
     * Removes the group from memory at once and queues its database rows for deletion. It neither
     * cancels mCurTask nor starts anything, so callers that remove the running group must do that
     * themselves.
     */
    private void removeGroup(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroup] start ------");
            Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
        }

        mTaskInfoGroupsList.remove(group);
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("AuCloud.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
            Log.d("AuCloud.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Used after the running group finishes or fails. The group's rows are deleted on
     * mAddTaskExecutor after any pending writes, and the new head group becomes mCurTask.
     */
    private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
        }

        mTaskInfoGroupsList.remove(group);
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });


        if (DBG) {
            Log.d("AuCloud.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // Only when the removed group owns mCurTask and its current task reports an error is
        // mCurTask set to status 2 before it is replaced. A task that ended with status 5 is left
        // as it is.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) {
                Log.d("AuCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if (DBG) {
            Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        }
        // The new head is started unless it has status 3; a paused head waits for resume.
        if (mTaskInfoGroupsList.size() > 0) {
            TaskInfoGroup task = mTaskInfoGroupsList.get(0);
            mCurTask = new AuCloudIOTask(task.getContext(), (AuCloudTaskInfo) task.currentTask());
            if (DBG){
                Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
            }
            if (!mCurTask.isPause())
                executeTask(mCurTask);
        } else {
            mCurTask = null;
        }

        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * 按任务类型执行上传（1）或下载（0）任务。
     *
     * @param task - 任务
     */
    private void executeTask(final AuCloudIOTask task) {
        // Task type 1 goes to the upload path and 0 to the download path. Any other value does
        // nothing, leaving the task idle.
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeTask] start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("AuCloud.java", "----- [executeTask] end ------");
        }
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            // Passes null for msgObj. The download methods only hand it on and do not read it, so
            // a task restored from the database runs the same way.
            executeDownLoadTask(task, null);
        }
    }

    /**
     * 遍历准备复制的文件，展开为下载任务列表
     *
     * @param accessToken - 访问令牌
     * @param copyFileObj - 准备复制的文件信息
     * @param dstPath   - 文件（夹）的目的路径
     * @param group - 任务组
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String accessToken, MsgObj.FileObj[] copyFileObj,
            String dstPath, AuCloudTaskInfoGroup group) throws Exception {
        // For each selected item, pages of getFileInfo are collected until a page is null or
        // empty, or until its first entry has hasChild false. hasChild is set from the response's
        // next-page flag. All collected entries are then expanded into tasks under dstPath.
        if (DBG) {
            Log.d("AuCloud.java", "expandFiles");
        }
        ArrayList<AuCloudTaskInfo> childTaskInfoList = new ArrayList<AuCloudTaskInfo>();
        ArrayList<MsgObj.FileObj> childList = new ArrayList<MsgObj.FileObj>();
        boolean  hasNextpage=false;
        int pageNum=1;
        int pageSize=100;
        MsgObj.FileObj[] returnFiles;
        for (MsgObj.FileObj fileObj1 : copyFileObj) {
           do {
                hasNextpage = false;
                returnFiles = getFileInfo(fileObj1.getFileId(), accessToken, pageSize, pageNum);
                if (returnFiles != null) {
                    for (MsgObj.FileObj fileObj2 : returnFiles) {
                        childList.add(fileObj2);
                    }
                    if (returnFiles.length > 0) {
                        hasNextpage = returnFiles[0].getHasChild();
                    }
                }
                if (DBG) {
                    Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + pageNum);
                }
                pageNum++;
            } while (hasNextpage);
        }
        return expandFiles(accessToken, childList, childTaskInfoList, dstPath, group);
    }

    /**
     * 递归遍历文件夹中的所有文件
     *
     * @param accessToken - 访问令牌
     * @param childs - 准备复制的文件或文件夹信息
     * @param childTaskInfoList - 展开后的文件（夹）列表
     * @param dstPath   - 文件（夹）的目的路径
     * @param group - 任务组
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String accessToken,
            ArrayList<MsgObj.FileObj> childs, ArrayList<AuCloudTaskInfo> childTaskInfoList, String dstPath, AuCloudTaskInfoGroup group) throws Exception {
        // Adds one type-0 task per entry, in list order, to the shared childTaskInfoList. Each
        // task's destination is dstPath plus "/" plus the entry name. With dstPath "" from
        // download, "a.jpg" becomes "/a.jpg", and download prepends the target folder to it later.
        if (DBG) {
            Log.d("AuCloud.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }

        if (childs != null && childs.size() > 0) {
            if (DBG) Log.d("AuCloud.java", "files.size():" + childs.size());
            for (MsgObj.FileObj fileInfo : childs) {
                // An entry whose name would resolve outside dstPath, such as "../x" or an empty
                // name, is skipped with a log line and gets no task.
                if (!isInsideFolder(dstPath, fileInfo.getFileName())) {
                    Log.e("AuCloud.java", "skip file outside destination folder: " + fileInfo.getFileName());
                    continue;
                }
                String destPath = dstPath + "/" + fileInfo.getFileName();
                if (DBG) {
                    Log.d("AuCloud.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("AuCloud.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("AuCloud.java", "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d("AuCloud.java", "destPath=" + destPath);
                    Log.d("AuCloud.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("AuCloud.java", "fileInfo.getFileSize()="+fileInfo.getFileSize());
                }
                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0,group);
                newTaskInfo.setLastModifidTime(fileInfo.getLastModified() + "");
                newTaskInfo.setFileName(fileInfo.getFileName());
                newTaskInfo.setFileId(fileInfo.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(fileInfo.getIsDirectory());
                // The media id serves as both the file id and the source path, because a download
                // reads by id.
                newTaskInfo.setSrcPath(fileInfo.getFileId());
                newTaskInfo.setSize((long) fileInfo.getFileSize());
                childTaskInfoList.add(newTaskInfo);
                if (fileInfo.getIsDirectory()) {
                    // A folder's contents come from childList and are expanded under the folder's
                    // own destination path, so each folder's task is listed before the tasks for
                    // its contents.
                    expandFiles(accessToken, childList(fileInfo.getFileId(), accessToken), childTaskInfoList, destPath, group);
                }

            }
        } else {
            Log.e("AuCloud.java", "files == null || && files.size() = 0");
        }
        return childTaskInfoList;
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and the target must start with
     * the base plus a separator. Example: with base "/d", "a.jpg" gives "/d/a.jpg" (inside),
     * "../e" gives "/e" (outside), and "" gives "/d" itself (outside). A null baseDir means the
     * current directory, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the album page by page, 100 items per page, starting at page 1. It stops when a page
     * is null or empty, or when its first entry's hasChild is false. For example, 250 items take
     * pages 1, 2 and 3 if the flag is set on the first two.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID,String accessToken) throws IOException{
        if (DBG) Log.d("AuCloud.java", "childList fileID ="+fileID);
        boolean  hasNextpage=false;
        int pageNum=1;
        int pageSize=100;
        ArrayList<MsgObj.FileObj> childList = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] fileObjs;
        do {
            hasNextpage = false;
            fileObjs = getMediaListInAlbum(fileID, accessToken, pageSize, pageNum);

            if (fileObjs != null) {
                for (MsgObj.FileObj obj : fileObjs) {
                    childList.add(obj);
                }
                if (fileObjs.length > 0) {
                    hasNextpage = fileObjs[0].getHasChild();
                }
            }
            if (DBG) Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + pageNum);
            pageNum++;
        } while (hasNextpage);

        return childList;
    }

    /**
     * The request carries only media_id; numPerPage and curPage are not added to the URI. It
     * returns null on a JSON, I/O or other exception, and returns null as well, without an error,
     * when the HTTP status is not 200 or stat is not ok.
     */
    public MsgObj.FileObj[] getFileInfo(final String mediaId, final String accessToken, final int numPerPage, final int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id="
                + mediaId;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Connection", "close");
        headerMap.put("Content-Type", "text/plain");
        headerMap.put("Authorization", "Bearer " + accessToken);

        HttpOperation http = new HttpOperation();
        InputStream inputstream = null;
        MsgObj.FileObj[] returnFiles = null;

        try {
            HttpResponse httpResponse = http.doGet(uri, headerMap);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputstream = httpResponse.getEntity().getContent();
                String temp;
                int length;

                if (inputstream != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];

                    while ((length = inputstream.read(b)) != -1) {
                        out.write(b, 0, length);
                    }

                    temp = out.toString(); // 此为返回的json串
                    if (DBG) {
                        Log.d("AuCloud.java", "getFileInfo temp: " + temp);
                    }

                    JSONObject jsonObject = new JSONObject(temp);
                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(jsonObject);

                    String stat = auCloudObject.getStat();
                    if (DBG) {
                        Log.d("AuCloud.java", "getFileInfo stat:" + stat);
                    }

                    // The array is sized by the count the response reports and indexed up to it.
                    // If the media list holds fewer entries than that count, the index exception
                    // is caught below and null is returned.
                    if (stat.equals("ok")) {

                        AuCloudJsonUtil.Response responseResult = auCloudObject.getResponse();
                        int totalSize = responseResult.getMediaListCount();

                        if (DBG) {
                            Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);
                        }
                        AuCloudJsonUtil.MediaFile[] mediaFile = responseResult.getMediaList();

                        returnFiles = new MsgObj.FileObj[totalSize];
                        if (mediaFile == null) {
                            return null;
                        }

                        for (int i = 0; i < totalSize; i++) {
                            String fileName = mediaFile[i].getMediaTitle();
                            String fileId = mediaFile[i].getMediaId();
                            boolean isDir = false;
                            long size = 0;
                            // Times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default
                            // time zone. A missing or badly formed value leaves 0 rather than
                            // failing the listing.
                            String upTime = mediaFile[i].getMediaUpdateTime();
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long uptime_long = 0;
                            try {
                                uptime_long = formatter.parse(upTime).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String createTime = mediaFile[i].getMediaCreateTime();
                            long createTimeLong = 0;
                            try {
                                createTimeLong = formatter.parse(createTime).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Every entry is built with size 0, isDirectory false and permissions
                            // "-WR". Real file sizes are read later from the download response.
                            returnFiles[i] = new MsgObj.FileObj(fileName, "", isDir, size,
                                    uptime_long, isDir ? "DWR" : "-WR", false);

                            returnFiles[i].setFileId(fileId);
                            returnFiles[i].setCreateTime(createTimeLong);

                            boolean hasNextpage = false;
                            // The page's next-page flag is copied to every entry. Callers read it
                            // only from entry 0.
                            if (responseResult.getHasNextPage() == 1) {
                                hasNextpage = true;
                            }
                            returnFiles[i].setHasChild(hasNextpage);

                            if (DBG) {
                                Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId
                                        + "; mediaId: " + mediaId + "; isDirectory: " + isDir
                                        + "; create time: " + returnFiles[i].getCreateTime()
                                        + "; modify time: " + upTime + "; fileSize: " + returnFiles[i].getFileSize()
                                        +"; hasNextpage:"+hasNextpage);
                            }
                        }
                    } else {
                        int errcode = auCloudObject.getErrorCode();
                        String errmsg = auCloudObject.getErrorMessage();

                        if (DBG) {
                            Log.d("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, error code: "
                                    + errcode + "; error message: " + errmsg);
                        }
                    }
                } else {
                    Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, response is null");
                }
            } else {
                int htpcode = httpResponse.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, http response error code: "
                        + htpcode);
            }
            return returnFiles;
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            // The HTTP helper is shut down and the stream closed on every exit, including the
            // early null return.
            http.shutDown();
            if (inputstream != null)
                try {
                    inputstream.close();
                } catch (IOException e) {
                }
        }
    }

    // 批量编辑上传、下载的文件路径
    private void updateDirectory(AuCloudIOTask task, final String fileId) {
        // Looks at the tasks after the group's progress index. Each one whose parent path equals
        // this task's source path gets fileId as both its destination and its file id. The
        // database update for each is queued on mAddTaskExecutor.
        if (DBG) {
            Log.d("AuCloud.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
                    + task.taskInfo.getSrcPath());
        }

        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final AuCloudTaskInfo item = (AuCloudTaskInfo)task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("AuCloud.java", "item.taskInfo.getParentPath():" + item.getParentPath()
                        + " getFileName:" + item.getFileName());
            }

            if (item.getParentPath().equals(
                    task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"
                            + task.taskInfo.getFileName());
                }
                item.setDstPath(fileId);
                item.setFileId(fileId);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    /**
     * Updates file_dst_path only on the row with this task_id. A zero-row update is logged and
     * otherwise ignored.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = {
                item.getTaskId()
            };

            ContentValues cvs = new ContentValues();
            cvs.put("file_dst_path", dstPath);

            int updateCount = mDBProvider.update("aucloud_resume_table", cvs,
                    whereClause, whereArgs);
            if (updateCount == 0) {
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = "
                        + dstPath);
            }
        }
    }

    /**
     * Asks the download endpoint for the file and reads only the start of the multipart reply to
     * find the second part's Content-Length. It returns 0 when the header is not found, the status
     * is not 200, or an exception occurs.
     */
    private long getFileSize(String mediaId,
            String accessToken) {
        Log.d("AuCloud.java", "getFileSize mediaId:" + mediaId);
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id="
                + mediaId;
        long size = 0;
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Connection", "Keep-Alive");
        headerMap.put("Content-Type", "text/plain");
        headerMap.put("Authorization", "Bearer " + accessToken);

        HttpOperation http = new HttpOperation();
        InputStream inputStream = null;
        try {
            HttpResponse httpResponse = http.doGet(uri, headerMap);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                Log.d("AuCloud.java", "http response is 200");
                Log.d("AuCloud.java", "CONTENT TYPE: " + httpResponse.getEntity().getContentType().getName());
                Log.d("AuCloud.java", "CONTENT TYPE2: "
                        + httpResponse.getEntity().getContentType().getValue());
                int length;
                int try_count = 1;
                inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null) {
                    StringBuffer out = new StringBuffer();
                    byte[] b = new byte[4096];

                    // 最多读取三次，从multipart响应的第二部分中解析Content-Length
                    while ((length = inputStream.read(b)) != -1 && try_count <= 3) {
                        // The loop reads at most three chunks of 4096 bytes. Splitting on the
                        // boundary with limit -1 keeps empty pieces, so piece 2 is the second
                        // part, counting the text before the first delimiter as piece 0.
                        Log.d("AuCloud.java", "N: " + length);
                        out.append(new String(b, 0, length));
                        String isString = out.toString();
                        Log.d("AuCloud.java", "response: " + isString);
                        String[] contentStrings = isString.split(
                                "--__boundary_au_smart_cloud__", -1);
                        if (contentStrings != null
                                && (contentStrings.length > 2 && contentStrings[2]
                                .contains("Content-Transfer-Encoding: binary"))) {

                            int index_content = contentStrings[2].indexOf("Content-Length");
                            String contentLengthString = contentStrings[2].substring(
                                    index_content);
                            Log.d("AuCloud.java", "content Length String: " + contentLengthString);

                            // Starts 15 characters after "Content-Length", just past the colon,
                            // and stops one character before the newline to drop the carriage
                            // return. For example, "Content-Length:1234\r\n" gives "1234".
                            String sizeString = contentLengthString.substring(15,
                                    contentLengthString.indexOf("\n") - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);
                            size = Long.parseLong(sizeString);
                            break;
                        }
                        try_count++;
                    }
                    inputStream.close();
                } else {
                    Log.e("AuCloud.java", "getSize: " + mediaId + " ERROR!!, inputstream is null");
                }
            } else {
                int htpcode = httpResponse.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getSize: " + mediaId + " ERROR!!, http response error code: "
                        + htpcode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
            http.shutDown();
        }

        return size;
    }

    
    /**
     * Unlike getFileInfo, this request sends per_page and page. It returns null when the list is
     * empty, stat is not ok, or an exception occurs, and childList treats null as the end of the
     * album.
     */
    public MsgObj.FileObj[] getMediaListInAlbum(final String albumId, final String accessToken, final int numPerPage, final int curPage) {
        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp");
        String uri = "https://au-cloud-api.auone.jp/v1" + "/service?method=auone.photoapi.album.getMedia" + "&format=json" +
                "&album_id="+albumId+ "&per_page="+numPerPage+"&page="+curPage;

        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Connection", "close");
        map.put("Content-Type", "text/plain");
        map.put("Authorization","Bearer "+accessToken);

        HttpOperation httpHelper = new HttpOperation();

        InputStream inputstream = null;
        MsgObj.FileObj [] returnFiles = null;
        try {
            HttpResponse response = httpHelper.doGet(uri, map);
            if(response.getStatusLine().getStatusCode() == 200) {
                inputstream = response.getEntity().getContent();
                if (inputstream != null) {
                    long size=response.getEntity().getContentLength();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum response.getEntity().getContentLength()="+size);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];

                    for (int count; (count = inputstream.read(b)) != -1;) {
                        out.write(b, 0, count);
                    }

                    String temp = out.toString();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp: " + temp);
                    JSONObject auCloudJsonObject = new JSONObject(temp);

                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                    String stat = auCloudObject.getStat();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum stat:" + stat);
                    if(stat.equals("ok")) {
                        AuCloudJsonUtil.Response rsp = auCloudObject.getResponse();
                        int totalSize = rsp.getMediaListCount();
                        if (DBG) Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);

                        AuCloudJsonUtil.MediaFile[] mediaFiles = rsp.getMediaList();

                        if (mediaFiles != null && mediaFiles.length > 0) {
                            returnFiles = new MsgObj.FileObj[mediaFiles.length];
                            for (int i = 0; i < mediaFiles.length; i++) {
                                String fileName = mediaFiles[i].getMediaTitle();
                                String fileId = mediaFiles[i].getMediaId();
                                long fileSize = 0;
                                boolean isDirectory = false;
                                String modifyTime = mediaFiles[i].getMediaUpdateTime();
                                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                long modifyTimeInLong=0;
                                try {
                                    Date d=format.parse(modifyTime);

                                    //string -> millisecond
                                    modifyTimeInLong=d.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                String createTime = mediaFiles[i].getMediaCreateTime();
                                long createTimeInLong=0;
                                try {
                                    Date d=format.parse(createTime);
                                    createTimeInLong=d.getTime();
                                } catch (ParseException e) {

                                    e.printStackTrace();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                                returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, 0.0, modifyTimeInLong, (isDirectory ? "DWR" : "-WR"),false);
                                returnFiles[i].setFileId(fileId);
                                returnFiles[i].setCreateTime(createTimeInLong);
                                // The album id is kept as each entry's parent id, so an entry can
                                // be traced back to its album.
                                returnFiles[i].setParentId(albumId);
                                
                                boolean hasNextPage = rsp.getHasNextPage()==1?true:false;
                                returnFiles[i].setHasChild(hasNextPage);

                                if (DBG) Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId 
                                		+ "; file parent path: " + albumId + "; isDirectory: " + isDirectory + "; create time: " + returnFiles[i].getCreateTime() + "; modify time: " + modifyTime + "; fileSize: " + fileSize+ "; hasNextpage:"+hasNextPage);
                            }

                        }
                    } else {
                        int errCode = auCloudObject.getErrorCode();
                        String errMsg = auCloudObject.getErrorMessage();
                        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg) ;
                        returnFiles = null;
                    }
                } else {
                    Log.e("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, response is null") ;
                }
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode) ;
            }
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } finally {
            httpHelper.shutDown();
            if(inputstream != null) {
                try {
                    inputstream.close();
                    inputstream = null;
                } catch (IOException e) {
                }
            }
        }
        return returnFiles;
    }
    
    /**
     * Creates a probe subfolder under the target, checks canWrite, then deletes it. If the probe
     * already exists, it is only checked and left in place. Any exception counts as not writable.
     */
    private boolean isFolderWritable(String fullPath) {
    	boolean isWritable = false;
        try {
        	if (DBG) Log.d("AuCloud.java", "download fullPath:" + fullPath);
        	
            // probe sub folder used to test write access
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("AuCloud.java", "download path:" + path);
            File file = new File(path);
            if(!file.exists()) { 		
                file.mkdirs();
                if(!file.canWrite()) {
                	Log.e("AuCloud.java", "download file.canWrite():" + file.canWrite());
                	return isWritable;
                }
                if (DBG) Log.d("AuCloud.java", "download file.canWrite()");                                        
                file.delete();
            } else {
            	if(!file.canWrite()) {
                	Log.e("AuCloud.java", "111 download file.canWrite():" + file.canWrite());
                	return isWritable;
                }
            }  
            isWritable = true;
        } catch (Exception e) {
        	Log.e("AuCloud.java", "download exception");
        	isWritable = false;
        }
        return isWritable;
    }
    
    /**
     * Returns 0 for codes 5, 201 and 209, 2 for code 2, and 1 for anything else. Callers drop the
     * group for 0 and 2 and keep it for retry for 1. For example, a download's code 5 (after
     * transform) gives 0, and 206 gives 1.
     */
    private int isRemovedByErrorCode(int id) {
    	int result = 1;
  		Log.d("AuCloud.java", "isRemovedByErrorCode errorCode:" + id);
    	
    	switch (id) {
    		case 5:
    		case 201:
    		case 209:
    			result = 0;
    			break;
    			   			
    		case 2:
   				result = 2;
   				break;   			
    			
    		default:
    			result = 1;
    			break;
    	}
    	return result;
    }
    
    /**
     * Parses the account as a JSON object and returns its access_token. For example,
     * {"access_token":"abc"} gives "abc". It returns null for a null or non-String object, for
     * invalid JSON, or when the key is missing.
     */
    private String createAuCloudTokens(Object obj) {
        String token = null;
        if (obj == null) {
            return token;
        }
        if (obj instanceof String) {
            try {
                JSONObject tokens = new JSONObject((String)obj);
                if (tokens.has("access_token")) {
                    token = (String) tokens.get("access_token");
                }
                if (token == null) {
                    token = null;
                }
            } catch (JSONException e) {
                Log.d("AuCloud.java", e.toString());
                e.printStackTrace();
            }
        }
        return token;
    }
    
   
    /**
     * Every validation failure here reports operation 0. Codes are 999 for a missing message,
     * token or file list, and 5 for a missing target folder or storage name.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d("AuCloud.java", "download");
        Bundle bd = msg.getData();
        bd.setClassLoader(MsgObj.class.getClassLoader());

        final MsgObj msgObj = bd.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if(msgObj == null) {
            Log.e("AuCloud.java", "msgObj == null");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid MsgObj");
            return;
        }

        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null) {
            Log.e("AuCloud.java", "token == null");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid token");
            return;
        } 

        if((msgObj.getFileObjFiles() == null) || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("AuCloud.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid fileObj");
            return;
        }
        if(msgObj.getFileObjPath() == null) {
            Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 5, "Invalid fileObj");
            return;
        }

        if((msgObj.getStorageObj().getStorageName() == null) || (msgObj.getStorageObj().getStorageName().length() == 0)) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            private volatile String msgId;
            private volatile int errorCode;
            private volatile String errorString;
            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                //check cancel task
                msgId= msgObj.getMsgId();
                // A cancel requested before the work starts ends the add before any network call.
                // onPostExecute then removes the id and reports the failure.
                if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                    Log.e("AuCloud.java", "cancel task!!");
                    return null;
                } else{
                	if (DBG) Log.d("AuCloud.java", "download(), start at = " + System.currentTimeMillis());
                    //create group
                    AuCloudTaskInfoGroup taskInfoGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(),token);

                    taskInfoGroup.setAppName(msgObj.getAppName());
                    taskInfoGroup.setAppType(CloudFactory.getAppType(context,msgObj.getAppName()));
                    taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                    taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar()); 
                    if (DBG) Log.d("AuCloud.java", "download appName:" + msgObj.getAppName() + ", appType:" + taskInfoGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar());
                    
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();
                    String prefixPath = copyDir.getFullPath();

                    long size = 0;

                   	// The target folder must accept a new subfolder before anything is listed.
                   	// Otherwise null is returned with error code 0.
                   	if(!isFolderWritable(copyDir.getFullPath())) {
                   		Log.e("AuCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                   	}
                    
                    try {                 
                        // Names are expanded relative to "" and prefixed afterwards. With target
                        // "/sdcard/Download" and item "a.jpg", the destination is
                        // "/sdcard/Download/a.jpg" and the temporary file is
                        // "/sdcard/Download/a.jpg.tmp".
                        ArrayList<AuCloudTaskInfo> taskInfos = expandFiles(token, copyfile, "", taskInfoGroup);

                        if(taskInfos != null) {
                            for(AuCloudTaskInfo info : taskInfos) {
                                String dstPath = info.getDstPath();
                                info.setDstPath(prefixPath + dstPath);
                                info.setTmpPath(copyDir.getFullPath() + dstPath + ".tmp");
                                info.setReplyto(replyto);
                                info.setCopyDir(copyDir);
                                info.setCopyfile(copyfile);
                                info.setMsgId(msgId);
                                info.setMsgObj(msgObj);
                                taskInfoGroup.addTask(info);
                                // The group total is the sum of the sizes from the listing, which
                                // are filled in before any file is fetched.
                                size += info.getSize();
                            }
                        }

                    } catch (IOException e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }
                  
                    Log.d("AuCloud.java", "download(), newGroup.getCount() = " + taskInfoGroup.getCount());

                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        Log.e("AuCloud.java", "11 cancel task!!");
                        return null;
                    } else {
                        if (taskInfoGroup.getCount() > 0) {
                           	// Only the first task's destination card is checked. A missing card
                           	// returns null and the add fails.
                           	if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
                           		Log.e("AuCloud.java", "download, external sdcard is Removed!");
                           		return null;
                           	}                           	
                           	
                            taskInfoGroup.moveToFrist();
                            taskInfoGroup.setTotalFileSize(size);
                            writeTaskToDB(taskInfoGroup);
                            writeGroupToDB(taskInfoGroup);
                            return taskInfoGroup;
                        }
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                // When null came from a cancel, an unwritable folder or a missing card, errorCode
                // and errorString keep their defaults of 0 and null, so the failure is reported
                // with those values.
                if (result == null) {
                    Log.e("AuCloud.java", "download, result is null");
                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        if (DBG) Log.d("AuCloud.java", "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString); 
                } else {
                	if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                		mAddTaskExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());							
							}
						});
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        return;	
                	}
                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        if (DBG) Log.d("AuCloud.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());							
							}
						});
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        // Same rule as in upload: only an empty queue starts the new group at
                        // once. Otherwise it is announced as queued with state 7, and a failed
                        // current task is retried.
                        boolean shouldRun = (mTaskInfoGroupsList.size() == 0);
                        Log.d("AuCloud.java", "download bShouldRun:" + shouldRun);
                        mTaskInfoGroupsList.add(result);
                        if(shouldRun) {
                            mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                            Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
           					if(!mCurTask.isPause()) {
           						executeDownLoadTask(mCurTask, msgObj);  
           					} else {
           						mCurTask.setStatus(3, true);
           					}                  
                        } else {
                            Log.d("AuCloud.java", "download add new task");
                            sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                            if(mCurTask != null && mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask);
                            }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }
    
    /**
     * Returns true, meaning removed, when the name is null or empty, when no account of this type
     * exists, or when no account's name matches exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean rc = true;
        if (accountName == null || accountName.length() == 0) {
            return rc;
        }

        AccountManager accountMgr = AccountManager.get(context);
        Account[] aucloudAccountList = accountMgr.getAccountsByType("com.teltario.account.aucloud");

        if (aucloudAccountList.length == 0 ) {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return rc;
        } else {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");
        }

        for(int i=0; i< aucloudAccountList.length; i++) {
            if ( accountName.equals(aucloudAccountList[i].name) ) {
                rc = false;
                break;
            }
        }

        return rc;
    }

    /**
     * Works in this order: a missing destination fails with 104, a missing card drops the group,
     * then the parent folders are created. A folder task only creates its directory and advances.
     * A file is marked status 1 and is then served from the cache or downloaded.
     */
    private void executeDownLoadTask(AuCloudIOTask task, MsgObj msgObj) {
        String dstPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + dstPath);
        }
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else if (isExternalSdcardRemoved(task.context, dstPath)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            File file = new File(dstPath);
            File dstDir = new File(file.getParent());
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    file.mkdir();
                }
                task.setStatus(5, true);
                startNewTask(task);
                return;
            }
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            task.setStatus(1, true);
            // setStatus ignores changes once a task has status 2, so this check stops a task
            // cancelled earlier from starting a transfer.
            if (!task.isCancel() && !task.isPause()) {
                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                if (cacheData == null) {
                    Log.d("AuCloud.java", "cacheData == null, begin to download");
                    executeDownloadFile(task, msgObj);
                    return;
                }
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // Above 20 MiB (20,971,520 bytes), a cached copy is first checked against its
                // stored digest by executeDownLoad. A smaller file is copied from the cache
                // whenever the cached path exists, and downloaded otherwise.
                if (task.taskInfo.size > 20971520L) {
                    executeDownLoad(task, msgObj, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !new File(cacheData.cachePath).exists()) {
                    executeDownloadFile(task, msgObj);
                } else {
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
    }

    /**
     * Hashes the cached file with SHA-512 on the I/O thread and compares the hex result with
     * cacheData.md5. A match copies from the cache; a mismatch, a missing file, an empty path or
     * any hashing error downloads the file again.
     */
    private void executeDownLoad(final AuCloudIOTask task, final MsgObj msgObj, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            protected Boolean doInBackground(Void... arg0) {
                String cacheMd5 = null;
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0) {
                    return Boolean.valueOf(false);
                }
                if (!new File(cacheData.cachePath).exists()) {
                    return Boolean.valueOf(false);
                }
                Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                MessageDigest md = null;
                DigestInputStream digestIn = null;
                byte[] data = new byte[262144];
                try {
                    md = MessageDigest.getInstance("SHA-512");
                    digestIn = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    // Reads the file in 256 KiB blocks only to feed the digest, and stops early
                    // once the task is cancelled.
                    do {
                    } while (digestIn.read(data) > 0 && !isCancelled());
                    byte[] digest = digestIn.getMessageDigest().digest();
                    cacheMd5 = AuCloud.this.byteArrayToHex(digest);
                    if (AuCloud.DBG) {
                        Log.d("AuCloud.java", "md5:" + cacheMd5);
                    }
                    try {
                        digestIn.close();
                    } catch (Exception e) {
                    }
                } catch (NoSuchAlgorithmException e2) {
                    Log.e("AuCloud.java", e2.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e3) {
                    }
                } catch (IOException e4) {
                    Log.e("AuCloud.java", e4.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e5) {
                    }
                } catch (Exception e6) {
                    Log.e("AuCloud.java", e6.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e7) {
                    }
                } catch (Throwable th) {
                    try {
                        digestIn.close();
                    } catch (Exception e8) {
                    }
                    throw th;
                }
                // cacheMd5 stays null after an exception, so the comparison fails and a fresh
                // download follows.
                if (cacheData.md5 == null || cacheData.md5.length() <= 0 || !cacheData.md5.equals(cacheMd5)) {
                    return Boolean.valueOf(false);
                }
                return Boolean.valueOf(true);
            }

            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result.booleanValue()) {
                    AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                } else {
                    AuCloud.this.executeDownloadFile(task, msgObj);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * A fresh download (progress 0) moves to a free temporary name if the planned one already
     * exists, so a leftover file is not reused. The chosen path is stored on the task so cancel
     * handlers delete the right file.
     */
    private void executeDownloadFile(final AuCloudIOTask task, final MsgObj msgObj) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (task.taskInfo.getProgress() == 0) {
            while (constTmpFile.exists()) {
                constTmpFile = new File(FileUtility.getNextAvailableFileName(constTmpFile.getAbsolutePath()));
            }
        }
        task.taskInfo.setTmpPath(constTmpFile.getAbsolutePath());
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        final File tmpFile = constTmpFile;
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile String errorString;
            private volatile int errorCode;
            private long curProcess = 0;
            private long lastProcess = 0;

            protected Boolean doInBackground(Void... arg0) {
                boolean success = false;
                RandomAccessFile rf = null;
                InputStream in = null;
                HttpOperation httpHelper = new HttpOperation();
                try {
                    String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.getFileId();
                    if (AuCloud.DBG) {
                        Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                    }
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Connection", "close");
                    headers.put("Content-Type", "text/plain");
                    headers.put("Authorization", "Bearer " + task.getGroup().token);
                    HttpResponse response = httpHelper.doGet(uri, headers);
                    // A non-200 HTTP status is passed through transformDownloadErrorCode. For
                    // example, 404 is not in its table, so it becomes 999;
                    // isRemovedByErrorCode(999) returns 1 and the retry path runs.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        int code = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + code);
                        this.errorCode = AuCloud.this.transformDownloadErrorCode(code);
                        this.errorString = "exception code:" + this.errorCode;
                        httpHelper.shutDown();
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        if (rf != null) {
                            try {
                                rf.close();
                            } catch (IOException e2) {
                            }
                        }
                    } else {
                        in = response.getEntity().getContent();
                        // A null body is logged and ends with success false, keeping errorCode 0.
                        // isRemovedByErrorCode(0) returns 1, so the retry path runs.
                        if (in == null) {
                            Log.e("AuCloud.java", "download fail, response is null");
                            httpHelper.shutDown();
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e3) {
                                }
                            }
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (IOException e4) {
                                }
                            }
                        } else {
                            rf = new RandomAccessFile(tmpFile, "rw");
                            // The first chunk carries a header; the file size is read from its second Content-Length.
                            StringBuffer out = new StringBuffer();
                            // The first chunk is decoded as ISO-8859-1, which maps each byte to
                            // one character. String indexes therefore equal byte offsets in buf,
                            // and the offset computed below can be used to write the body.
                            byte[] buf = new byte[4096];
                            int nRead = in.read(buf, 0, buf.length);
                            out.append(new String(buf, 0, nRead, "ISO-8859-1"));
                            String isString = out.toString();
                            Log.d("AuCloud.java", "isString: " + isString);
                            int i1 = isString.indexOf("Content-Length");
                            // The search starts past the first match, so i2 is the second
                            // Content-Length header. The header block must fit in the first read
                            // of up to 4096 bytes.
                            int i2 = isString.indexOf("Content-Length", 15 + i1);
                            Log.d("AuCloud.java", "i1:" + i1 + ", i2:" + i2);
                            int size_start_index = i2;
                            String sizeIsString = isString.substring(size_start_index);
                            int index_enter = sizeIsString.indexOf("\n");
                            String sizeString = sizeIsString.substring(15, index_enter - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);
                            long size = Long.parseLong(sizeString);
                            task.taskInfo.setSize(size);
                            // Shifting right by 10 turns bytes into units of 1024 before the
                            // comparison. For example, 5,242,880 bytes gives 5120.
                            if (size >> 10 > AuCloud.this.getAvailSpace(task.context, task.taskInfo.getDstPath())) {
                                Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                                this.errorCode = 3;
                                this.errorString = "insufficient storage";
                                httpHelper.shutDown();
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e5) {
                                    }
                                }
                                if (rf != null) {
                                    try {
                                        rf.close();
                                    } catch (IOException e6) {
                                    }
                                }
                            } else {
                                // Skips the newline and a following blank CRLF line. Example: the
                                // line "Content-Length:1234\r\n\r\n" starting at 200 has its
                                // newline at relative index 20, so the body starts at 200 + 20 + 3
                                // = 223. Everything after that is written, including the closing
                                // boundary, which copyAuCloudFile removes later.
                                int offset = size_start_index + index_enter + 3;
                                rf.write(buf, offset, nRead - offset);
                                long total = (long) offset;
                                byte[] buffer = new byte[32768];
                                while (true) {
                                    nRead = in.read(buffer, 0, buffer.length);
                                    if (nRead <= 0) {
                                        break;
                                    }
                                    rf.write(buffer, 0, nRead);
                                    total += (long) nRead;
                                    // total starts at the header length, so it can exceed the file
                                    // size near the end. Progress reports stop once it does.
                                    if (total <= task.taskInfo.getSize()) {
                                        publishProgress(new Long[]{Long.valueOf(total), Long.valueOf(task.taskInfo.getSize())});
                                    }
                                    // After cancel(true), AsyncTask calls onCancelled instead of
                                    // onPostExecute, so the success flag set after this break is
                                    // not acted on.
                                    if (isCancelled()) {
                                        break;
                                    }
                                }
                                success = true;
                                httpHelper.shutDown();
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e9) {
                                    }
                                }
                                if (rf != null) {
                                    try {
                                        rf.close();
                                    } catch (IOException e10) {
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e11) {
                    Log.e("AuCloud.java", "IOException:" + e11.toString());
                    this.errorCode = 206;
                    this.errorString = "IOException";
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e12) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e13) {
                        }
                    }
                } catch (Exception e14) {
                    Log.e("AuCloud.java", "IOException:" + e14.toString());
                    this.errorCode = 999;
                    this.errorString = "Exception";
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e15) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e16) {
                        }
                    }
                } catch (Throwable th) {
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e17) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e18) {
                        }
                    }
                    throw th;
                }
                return Boolean.valueOf(success);
            }

            // Both the task and mCurTask get the progress. They are normally the same object, but
            // pause can swap mCurTask for a clone.
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel()) {
                    if (!task.isPause()) {
                        this.curProcess = values[0].longValue();
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "executeDownloadFile curProcess:" + this.curProcess + " values[1]:" + values[1]);
                        }
                        task.taskInfo.progress = this.curProcess;
                        AuCloud.this.mCurTask.taskInfo.progress = this.curProcess;
                        if (((double) (this.curProcess - this.lastProcess)) > ((double) values[1].longValue()) * 0.01d || this.curProcess - this.lastProcess > 524288L) {
                            AuCloud.this.sendOnTaskProcess(task.taskInfo, values[1].longValue(), this.curProcess);
                            this.lastProcess = this.curProcess;
                        }
                    }
                }
            }

            // Resets the retry count so a later resume starts a fresh series of attempts.
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                // A paused or cancelled task ignores the result. Its temporary file stays for
                // cancel handlers to delete.
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        task.taskInfo.setTryCounter(0);
                        AuCloud.this.sendOnTaskProcess(task.taskInfo, task.taskInfo.getSize(), task.taskInfo.getSize());
                        File file = new File(task.taskInfo.getDstPath());
                        File dstDir = new File(file.getParent());
                        if (!dstDir.exists()) {
                            dstDir.mkdirs();
                        }
                        // The temporary file is moved to the destination by executeMoveTask, which
                        // also strips the trailing boundary bytes.
                        AuCloud.this.executeMoveTask(task, tmpFile, file);
                    } else if (AuCloud.this.isRemovedByErrorCode(this.errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(this.errorCode);
                        task.taskInfo.setErrorMsg(this.errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                        }
                        AuCloud.this.removeGroupAndStartNewOne(task.getGroup());
                    } else if (AuCloud.this.isRemovedByErrorCode(this.errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(this.errorCode);
                        task.taskInfo.setErrorMsg(this.errorString);
                        task.setStatus(6, true);
                        AuCloud.this.removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // When offline, the task waits with status 6 for onNetworkConnection.
                        // After 101 straight failures it stops with status 6. Otherwise the status
                        // changes silently and resume runs it again at once.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + AuCloud.this.mCurTask.taskInfo.taskId);
                        }
                        if (!AuCloud.this.isNetworkConnected(task.context)) {
                            task.taskInfo.setErrorCode(this.errorCode);
                            task.taskInfo.setErrorMsg(this.errorString);
                            task.setStatus(6, true);
                        } else if (task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(this.errorCode);
                            task.taskInfo.setErrorMsg(this.errorString);
                            task.setStatus(6, true);
                        } else {
                            // The status is set to 6 without a listener notice. resume then
                            // restarts mCurTask, provided it is not cancelled and not running.
                            task.setStatus(6, false);
                            AuCloud.this.resume(AuCloud.this.mCurTask.taskInfo.taskId);
                        }
                    }
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

	/**
	 * Runs on the I/O thread. If the destination already exists, it takes the next free name,
	 * renames the matching selected item and records the final path. Success saves the file to the
	 * cache, marks status 5 and advances; failure marks status 6 and keeps the group.
	 */
	private void executeMoveTask(final AuCloudIOTask task,
								 final File oriFile, File dstFile) {
		AsyncTask<File, Void, Boolean> mCopyTask = new AsyncTask<File, Void, Boolean>(){
			private volatile String errorString;
			private volatile int errorCode;
			private File destFile;
			@Override
			protected Boolean doInBackground(File... arg) {
				destFile = arg[0];
				if (destFile.exists()) {
					// Repeats until the name is unused, so an existing file is never overwritten.
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while (destFile.exists()) {
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}


					Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj obj: copyFileObj) {
							// The selected item with the same file id gets the new name, so later
							// reports show the name actually written.
							if (obj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
								obj.setFileName(destFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				boolean result = copyAuCloudFile(oriFile, destFile);

				if (result == true) {
					return true;
				} else {
					errorCode = 206;
					errorString = "copy error!";
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
					if (destFile != null) {
						Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
					}
					Log.d("AuCloud.java", "  errorCode   = " + errorCode);
					Log.d("AuCloud.java", "  errorString = " + errorString);
					Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
					Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
				}

				if (task.isCancel() || task.isPause()) {
					return;
				}
				if (DBG)Log.d("AuCloud.java", "executeMoveTask result:" + result);

				if (result == true) {
					// Save copied file to cache.
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(
							task.taskInfo.getDstPath(),
							task.taskInfo.getTaskId(),
							task.taskInfo.getFileId(),
							task.taskInfo.getSize(),
							task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType(),
							task.taskInfo.getFileName());
					task.taskInfo.setFileName(destFile.getName());
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		};
		mCopyTask.executeOnExecutor(mIOTaskExecutor, dstFile);
	}

	// Copies the file while dropping the trailing multipart boundary bytes, then deletes the source.
	private boolean copyAuCloudFile(File oriFile, File dstFile) {
		boolean result = false;
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;

		// These are the bytes of "\r\n--__boundary_au_smart_cloud__--\r\n": 2 + 2 + 27 + 2 + 2 =
		// 35. The last 35 bytes of the source are not copied.
		int addon = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
		try {
			long len = oriFile.length();
			if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + dstFile.length());
			inBuff = new BufferedInputStream(new FileInputStream(
					oriFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(
					dstFile));
			byte[] b = new byte[1024 * 8];
			int l;
			long total = 0;
			while ((l = inBuff.read(b)) != -1) {
				total += l;
				// Example: a 10000-byte source read in 8192-byte blocks. The first block is
				// written whole; the second reads 1808, total becomes 10000, diff is 35, so 1773
				// bytes are written, 9965 in all.
				if (total + addon > len) {
					int diff = (int)(total + addon - len);
					if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
					l = Math.max(0, l - diff);
				}
				outBuff.write(b, 0, l);
			}
			outBuff.flush();
			if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + dstFile.length());
			// The source is deleted once the copy is flushed, whether or not the delete succeeds.
			// A failed copy leaves it in place.
			boolean isSuccess = oriFile.delete();
			if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + isSuccess);

			result = true;
		} catch (IOException e) {
			Log.e("AuCloud.java", "IOException:" + e.toString());
		} catch (Exception e) {
			Log.e("AuCloud.java", "Exception:" + e.toString());
		} finally {
			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (Exception e) {
				}
			}
			if (outBuff != null) {
				try {
					outBuff.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Copies a cached file to the task's destination, checking free space and picking a free name
	 * first.
	 */
	private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {
		// Runs on the I/O thread. Copies from the cache path, checks free space first and picks a
		// free name before writing. Success marks status 5 and advances; failure marks status 6
		// and keeps the group.
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private volatile String errorString;
			private volatile int  errorCode;
			private long curProcess = 0;
			private long lastProcess = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				BufferedInputStream inBuff = null;
				BufferedOutputStream outBuff = null;
				File srcFile = new File(cachePath);
				File dstFile = new File(task.taskInfo.getDstPath());
				long size = 0;

				if (srcFile != null) {
					// The source length is shifted right by 10 for the space check. For example,
					// 2,097,152 bytes gives 2048.
					size = srcFile.length() >> 10;
				}
				if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e("AuCloud.java", "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}

				if (dstFile.exists()) {
					// An existing file takes the next free name, repeated until unused. The
					// matching selected item and the task's name follow it, so reports show the
					// new name.
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}

					Log.d("AuCloud.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj obj: copyFileObj) {
							if (obj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
								obj.setFileName(dstFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}

				}
				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				task.taskInfo.setFileName(dstFile.getName());

				// The cached file may be an earlier download at its final path, so it is copied and
				// stays where it is.
				try {
					// A missing source or destination gives code 104, another I/O error 206, and
					// anything else 999.
					inBuff = new BufferedInputStream(new FileInputStream(
							srcFile));
					outBuff = new BufferedOutputStream(new FileOutputStream(
							dstFile));
					byte[] b = new byte[1024 * 4];
					int l;
					long curProcess = 0;
					long fileSize = srcFile.length();
					while ((l = inBuff.read(b)) != -1 &&
							!isCancelled()) {
						outBuff.write(b, 0, l);
						curProcess += l;
						publishProgress(curProcess, fileSize);
					}
					outBuff.flush();
					result = true;
				} catch (FileNotFoundException e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 104;
					errorString = e.getMessage();
				} catch (IOException e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 206;
					errorString = e.getMessage();
				} catch (Exception e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 999;
					errorString = e.getMessage();
				} finally {
					if (inBuff != null) {
						try {
							inBuff.close();
						} catch (Exception e) {
						}
					}
					if (outBuff != null) {
						try {
							outBuff.close();
						} catch (Exception e) {
						}
					}
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}
				curProcess = values[0];
				if (DBG )Log.d("AuCloud.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
				task.taskInfo.progress = curProcess;
				// If this paragraph size is more than 1% of total size or 512KB. Notify this progress.
				if (curProcess - lastProcess > values[1] * 0.01 ||
						curProcess - lastProcess > 512 * 1024) {
					// The same rule as in the other transfers: a notice goes out after the smaller
					// of 1% of the file or 512 KiB.
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  cachePath = " + cachePath);
					Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
				}
				task.copyOperation = null;

				if (task.isCancel() || task.isPause()) {
					return;
				}
				if (result == true) {
					// Fix the progress to 100%.
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					// A full-size progress is sent before status 5, even though the byte count
					// came from the source file.
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		};
		task.copyOperation.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Restarts mCurTask only when it is not cancelled, not paused and not running, and clears its
	 * retry count so the retry limit starts again.
	 */
	@Override
	void onNetworkConnection() {
		if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
			mCurTask.taskInfo.setTryCounter(0);
			executeTask(mCurTask);
		}
	}

	/**
	 * With no account of this type left, the current task is cancelled, a download's temporary
	 * file is deleted, and every group is announced with state 2 and removed. Otherwise only
	 * groups whose account name is missing are removed, and the head group is started if the
	 * running group was one of them.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		Log.d("AuCloud.java", "cancelAllTaskByLoginAccount");
		Account[] aucloudAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
		if (aucloudAccount.length == 0) {
			if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount aucloudAccount.length == 0 remove aucloud data!");
			if (mTaskInfoGroupsList.size() > 0) {
				if (mCurTask != null) {
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						File file = new File(mCurTask.taskInfo.getTmpPath());
						boolean isSuccess = file.delete();
						if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
					}
				}
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					// removeGroup shrinks the list, so the index is moved back to visit the entry
					// that shifted into this slot. Without it, every second group would be
					// skipped.
					i--;
				}
			}
		} else {
			boolean needToStartNewTask = false;
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				String accountName = curGroup.getAccountName();
				if (isContainsAccountName(aucloudAccount, accountName)) {
					if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
				} else {
					if (DBG) Log.d("AuCloud.java",
							"cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
					if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
						if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
						needToStartNewTask = true;
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
						}
					}
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
					i--;
				}
			}
			// When the running group was removed, the head of the queue becomes the current task.
			if (needToStartNewTask) {
				if (mTaskInfoGroupsList.size() > 0) {
					AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
					mCurTask = new AuCloudIOTask(curGroup.getContext() ,(AuCloudTaskInfo)curGroup.currentTask());
					if(!mCurTask.isPause()) executeTask(mCurTask);
				} else {
					mCurTask = null;
				}
			}
		}
	}

    
    /**
     * Matches Account.name exactly. A null name cannot be checked, because equals is called on it.
     */
    private boolean isContainsAccountName(Account[] al, String name){
    	for(int i =0 ; i < al.length; i++){
    		if(name.equals(al[i].name))
    			return true;
    	}
    	return false;
    }

    /**
     * For each group, its current task's path is checked against the removed cards: the
     * destination for downloads and the source for uploads. Matching groups are announced with
     * state 2 and removed. If the running group was among them, the head group is started.
     */
    @Override
	void onSdcardRemoved(Context ctx, ArrayList<String> mRemovedSdcardList){
    	if(DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] start ------");
    	if(DBG) Log.d("AuCloud.java", "mRemovedSdcardList.size:"+mRemovedSdcardList.size());
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}
		boolean needToStartNewTask = false;
		if( mTaskInfoGroupsList.size() > 0  ){
		   for(int i=0; i<mTaskInfoGroupsList.size(); i++){
			  AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
			  String path ="";
			  // downloads are written to the destination path, uploads read from the source path
			  if(curGroup.currentTask().getTaskType()==0){
				  path = curGroup.currentTask().dstPath;
			  }else{
				  path = curGroup.currentTask().srcPath;
			  }
			  if(isRemoveGroup(mRemovedSdcardList,path)){
				   if(DBG) Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
				   if ((mCurTask != null) && (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))) {
						if(DBG) Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
						needToStartNewTask = true;
						mCurTask.cancel();
						if(mCurTask.taskInfo.getTaskType()==0){
				    		File file = new File(mCurTask.taskInfo.getTmpPath());
				            boolean success=file.delete();
				    		if(DBG) Log.d("AuCloud.java", "isSuccess:"+success);
						}
				   }
				   sendOnTaskStateChanged(curGroup.currentTask(), 2);
				   removeGroup(curGroup);
				   // The index steps back after removal so the next group, now in this slot, is
				   // not skipped.
				   i--;
			  }else{
				  if(DBG) Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:"+path);
			  }
			}   
		}
		if(DBG) Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + " isStartNewTask:"+needToStartNewTask );
		if( mTaskInfoGroupsList.size() > 0 ) {
			if(needToStartNewTask){
				AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(curGroup.getContext() ,(AuCloudTaskInfo)curGroup.currentTask());
				if(DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus() );
				if(!mCurTask.isPause()) executeTask(mCurTask);
			}else{
				if(DBG) Log.d("AuCloud.java", "don't need to start new task!");
			}			
		}else{
			mCurTask = null;
		}
		if(DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");
    }

	/**
	 * Searches every task of every group for taskId and announces state 2 on the match. If that
	 * group is running, mCurTask is cancelled, its download temporary file is deleted, and the
	 * next group starts. Otherwise the group is just removed. An unknown id does nothing.
	 */
	@Override
    void cancel(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [cancel] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}
        if(mTaskInfoGroupsList.size()>0){
           if (taskId != null && taskId.length()>0 ){
              boolean bFound = false;
              for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	  TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	  for(int j=0; j<node.getCount();j++){
            		  if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		  if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					  if( node.getChildAt(j).getTaskId().equals(taskId)){
						bFound=true;
						if(DBG) Log.d("AuCloud.java", "cancel notify cancel action");
						sendOnTaskStateChanged(node.getChildAt(j), 2);
						break;
					  }
            	  }
            	  if(bFound){
            	  	  if(DBG) Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
    				  if(mCurTask.getGroup().getUuid().equals(node.getUuid())){
    					   if(DBG) Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
    					   if(mCurTask!= null){
    						   mCurTask.cancel();
    						   if(mCurTask.taskInfo.getTaskType()==0){
                               		File file = new File(mCurTask.taskInfo.getTmpPath());
                               		boolean sucess=file.delete();
                               		if(DBG) Log.d("AuCloud.java", "isSuccess:"+sucess);
    						   }
    					   }
    					   removeGroupAndStartNewOne((AuCloudTaskInfoGroup)node);
    				  }else{
    					   if(DBG) Log.d("AuCloud.java", "cancel removeGroup");
    					   removeGroup((AuCloudTaskInfoGroup)node);
    				  }
    				  break;
            	  }else{
            		  if(DBG) Log.d("AuCloud.java", "  bFound == false");
            	  }
              }
           }
        }
        if(DBG) Log.d("AuCloud.java", "----- [cancel] end ------");
    }

	/**
	 * Pausing the running task stops its operations and sets status 3. A download is then replaced
	 * in the group by a clone with cached false, so late callbacks of operations started on the
	 * old object do not touch the new task, and the next run checks the cache again.
	 */
	@Override
    void pause(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [pause] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
				Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}

		if( mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()){		
           if(DBG) Log.d("AuCloud.java", " @@ found @@ ");
		   mCurTask.pause();
		   if(mCurTask.isDownLoadTask()){
		   		AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();
				taskInfo.cached = false;
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
		   }
		} else {
		  // A task that is not running only gets its group's current task set to status 3 without
		  // a notice. It stays idle when it reaches the head of the queue.
		  if(mTaskInfoGroupsList.size() > 0 ){
			  if( taskId != null && taskId.length()>0 ){
				  boolean bFound = false;
				  for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	      TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	      for(int j=0; j<node.getCount();j++){
            		      if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		      if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					      if( node.getChildAt(j).getTaskId().equals(taskId)){
						     bFound=true;
						     break;
					      }
            	      }
            	      if(bFound){
            	  	      if(DBG) Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
            	  	      AuCloudIOTask aucloudTask = new AuCloudIOTask(node.getContext() ,(AuCloudTaskInfo)node.currentTask());
						  aucloudTask.setStatus(3,false);
    				      break;
            	      }else{
            		      if(DBG) Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
            	      }
                  }
			  }
	      }
		}
        if(DBG) Log.d("AuCloud.java", "----- [pause] end ------");
	}
	
	/**
	 * Resuming the current task sets status 4 and runs it at once. For a queued task, the group's
	 * current task is set to status 4 without a notice, and it runs when its group reaches the
	 * head.
	 */
	@Override
	void resume(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [resume] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
				Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}

		if( mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()){		
		   mCurTask.resume();
		   executeTask(mCurTask);
		} else {
		  if(mTaskInfoGroupsList.size() > 0 ){
			  if( taskId != null && taskId.length()>0 ){
				  boolean bFound = false;
				  for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	      TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	      for(int j=0; j<node.getCount();j++){
            		      if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		      if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					      if( node.getChildAt(j).getTaskId().equals(taskId)){
						     bFound=true;
						     break;
					      }
            	      }
            	      if(bFound){
            	  	      if(DBG) Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
            	  	      AuCloudIOTask aucloudTask = new AuCloudIOTask(node.getContext() ,(AuCloudTaskInfo)node.currentTask());
						  aucloudTask.setStatus(4,false);
    				      break;
            	      }else{
            		      if(DBG) Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
            	      }
                  }
			  }
	      }
		}
        if(DBG) Log.d("AuCloud.java", "----- [resume] end ------");
	}


    /**
     * Writes task_state from the task's current status; newStatus only appears in the failure log.
     * Statuses 6 and 3 also store progress and the upload URL so the task can be resumed.
     */
    private void updateTaskStatus(AuCloudIOTask task, int newStatus){
		if(mDBProvider != null){
			String whereClause = "(task_id = ?)";
			String[] whereArgs = new String[]{task.taskInfo.getTaskId()};

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);

			if(DBG) Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);

			// progress and upload url are kept so the task can be resumed later
			if( task.taskInfo.status == 6 || task.taskInfo.status == 3){
				if(DBG) Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
				values.put("task_progress", task.taskInfo.progress );
				values.put("task_upload_url", task.taskInfo.uploadUrl );
			}

			int d = mDBProvider.update("aucloud_resume_table", values, whereClause, whereArgs);
			if(d == 0){
				Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
    }
    
    /**
     * Inserts or updates by uuid. A query first checks whether a row exists, then the code either
     * inserts or updates, and a failure is only logged.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group){
		if(DBG) Log.d("AuCloud.java", "---- writeGroupToDB() start ----");
		if(mDBProvider != null){

			String whereClause = "(group_uuid = ?)";
			String[] whereArgs = new String[]{group.getUuid()};
			
			Cursor cur = mDBProvider.query("aucloud_task_group_table",
										   ConstantValue.COLS_AUCLOUD_TASK_GROUP,
										   whereClause,
										   whereArgs,
										   null,
										   null,
										   null);
			boolean checkExit = false;

			if (cur != null) {
				if (cur.moveToNext()){
					checkExit = true;
				}
				if( cur!=null )cur.close();
			}

			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			values.put("group_file_size",  group.getTotalFileSize(false));
			values.put("group_app_name",  group.getAppName());
			values.put("group_app_type",  group.getAppType());
			values.put("group_account_name",  group.getAccountName());

			if(DBG) Log.d("AuCloud.java", "  group.getId()    ="  + group.getUuid());
			if(DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) ="  + group.getTotalFileSize(false));
			if(DBG) Log.d("AuCloud.java", "  group.getAppName() ="  + group.getAppName());
			if(DBG) Log.d("AuCloud.java", "  group.getAppType() ="  + group.getAppType());
			if( !checkExit ){
				long d = mDBProvider.insert("aucloud_task_group_table", values);
				if(d < 0){
					Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
					return;
				}
			}else{
				int d = mDBProvider.update("aucloud_task_group_table", values, whereClause, whereArgs);
				if(d == 0){
					Log.e("AuCloud.java", "writeGroupToDB, update db fail");
					return;
				}
			}
		}
		if(DBG) Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
    }
    
    /**
     * Inserts one resume row per task through a single writable database handle. It stops at the
     * first failed insert and leaves the rows already written.
     */
    private void writeTaskToDB(AuCloudTaskInfoGroup group){
		if(mDBProvider != null){
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			for( int i=0; i<group.getCount(); i++ ){
				AuCloudTaskInfo taskInfo =(AuCloudTaskInfo)group.getChildAt(i);
				ContentValues values = new ContentValues();
				values.put("task_id", taskInfo.taskId);
				values.put("task_state", taskInfo.status);
				values.put("task_type", taskInfo.taskType);
				values.put("directory", taskInfo.isDirectory?1:0);
				values.put("file_scr_path", taskInfo.srcPath);
				values.put("file_tmp_path", taskInfo.tmpPath);
				values.put("file_parent_path", taskInfo.parentPath);
				values.put("file_size", taskInfo.size);
				values.put("file_name", taskInfo.fileName);
				values.put("file_id", taskInfo.fileId);
				values.put("task_group_uuid", taskInfo.getGroup().getUuid());
				values.put("task_msg_id", taskInfo.msgId);
				values.put("task_progress", taskInfo.progress);
				values.put("task_upload_url", taskInfo.uploadUrl);
				values.put("file_dst_path", taskInfo.dstPath);
				long d = mDBProvider.insert(db, "aucloud_resume_table", values);
				if (d < 0) {
					Log.e("AuCloud.java", "insert db fail");
					return;
				}
			}
		}
    }
    

    /**
     * Deletes by _id. readTaskGroupFromDB uses it for rows whose uuid may be missing, so they
     * cannot be deleted by uuid.
     */
    private void removeGroupFomeDbByID(int groupID){
		if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID for " + groupID);
		if(mDBProvider != null){
			String whereClause = "(_id = ?)";
			String[] whereArgs = new String[]{""+groupID};
			int d = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + d);
		}
    }

    private void removeGroupFomeDbByUUID(String groupUID){
		if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + groupUID);
		if(mDBProvider != null){
			String whereClause = "(group_uuid = ?)";
			String[] whereArgs = new String[]{groupUID};
			int d = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + d);
		}
    }

    private void removeTaskByGroupUUId(String groupId){
		if(DBG) Log.d("AuCloud.java", "removeTaskByGroupId for " + groupId);
		if(mDBProvider != null){
			String whereClause = "(task_group_uuid = ?)";
			String[] whereArgs = new String[]{groupId};
			int d = mDBProvider.delete("aucloud_resume_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeTaskByGroupId lines = " + d);
		}
    }

    /**
     * Columns are read by position 0 to 6 in the order COLS_AUCLOUD_TASK_GROUP gives. A group with
     * no uuid, no token or no tasks is collected, and its rows are deleted after the cursor is
     * closed.
     */
    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context ctx){
    	ArrayList<AuCloudTaskInfoGroup> list = new ArrayList<AuCloudTaskInfoGroup>();
		if(mDBProvider != null){
			String selection = null;
			String[] selectionArgs = null;
			Cursor cur = mDBProvider.query("aucloud_task_group_table",
										   ConstantValue.COLS_AUCLOUD_TASK_GROUP,
										   selection,
										   selectionArgs,
										   null,
										   null,
										   null);
			// groups without a uuid, token or tasks are removed from the database afterwards
			ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
			ArrayList<String> invalidUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					int groupID = cur.getInt(0);
					String groupUUID = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					String account_name = cur.getString(6);
					if(groupUUID == null || groupUUID.length() == 0 || token == null || token.length() == 0){
						Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(groupID);
						invalidUUIDs.add(groupUUID);
					} else{
						AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(ctx, groupUUID, token); 
						newGroup.setTotalFileSize(totalFileSize);
						newGroup.setAppName(appName);
						newGroup.setAppType(appType);
						newGroup.setAccountName(account_name);
						readTaskFromDB(newGroup);
						if(newGroup.getCount() > 0){
							list.add(newGroup);
						} else {
							invalidGroups.add(groupID);
							invalidUUIDs.add(groupUUID);
							Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
						}
					}
				}
			}
			if(cur != null){
				cur.close();
			}

			if(DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			if(invalidGroups.size() > 0) {
				for(int i = 0; i < invalidGroups.size(); i++){
					int id = invalidGroups.get(i);
					String uuid = invalidUUIDs.get(i);
					if(DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
					removeGroupFomeDbByID(id);
					if(uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}
		return list;
    }

    /**
     * Task record with a parent path, a file id, a cache flag and an upload URL. clone copies the
     * listed fields only, so fields such as tryCounter and the error code do not carry over.
     */
    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String fileId = null;
        private boolean cached = false;
        private String  uploadUrl = null;
        /**
         * The cloud type comes from the enclosing AuCloud, so every task gets 8.
         */
        public AuCloudTaskInfo(int type, TaskInfoGroup group) {
            super(type, getCloudType(), group);
        }

        @Override
        public void setTaskId(String id) { taskId = id; }

        public String getFileId()           { return fileId; }
        public void   setFileId(String fid) { fileId = fid;  }

        public String getParentPath() { return parentPath; }
        public void   setParentPath(String path) { parentPath = path; }

        @Override
        protected Object clone() {
            AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(getTaskType(), getGroup());
            taskInfo.taskId    = taskId;
            taskInfo.fileName  = fileName;
            taskInfo.srcPath   = srcPath;
            taskInfo.tmpPath   = tmpPath;
            taskInfo.dstPath   = dstPath;
            taskInfo.progress  = progress;
            taskInfo.size      = size;
            taskInfo.isDirectory     = isDirectory;
            taskInfo.lastModifidTime = lastModifidTime;
            taskInfo.status    = status;
            taskInfo.errorMsg  = errorMsg;
            taskInfo.parentPath  = parentPath;
            taskInfo.fileId      = fileId;
            taskInfo.cached      = cached;
            taskInfo.msgObj      = msgObj;
            taskInfo.replyto     = replyto;
            taskInfo.copyDir     = copyDir;
            taskInfo.copyfile    = copyfile;
            taskInfo.msgId       = msgId;
            taskInfo.uploadUrl   = uploadUrl;
            return taskInfo;
        }
    }

    // Restores the saved tasks of a group from the resume table.
    private void readTaskFromDB(AuCloudTaskInfoGroup taskGroup) {
        // Rows come back in the order the query returns them, since no ordering is given. Any task
        // with status 2 clears the whole group, so the caller discards it. Example: statuses 5
        // (file, 1000 bytes), 5 (folder), 0 give progress index 2 and progress size 1000.
        if(mDBProvider != null && taskGroup != null &&
                   taskGroup.getUuid() != null && taskGroup.getUuid().length() > 0) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = { taskGroup.getUuid() };
            Cursor cur = mDBProvider.query(
                    "aucloud_resume_table", ConstantValue.COLS_AUCLOUD, 
                    selection, selectionArgs,
                    null, null, null);
            if (cur != null) {
                long progressSize = 0;
                int  progressIndex = 0;
                while (cur.moveToNext()) {
                    int taskType = cur.getInt(3);
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(taskType, taskGroup);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = cur.getInt(4) != 0;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);
                    taskInfo.uploadUrl = cur.getString(15);
                    
                    if (DBG) {
                        Log.d("AuCloud.java", "----- [readTaskFromDB]  start ------");
                        Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                        Log.d("AuCloud.java", "----- [readTaskFromDB]  end ------");
                    }
                    
                    // a canceled task marks the whole group as canceled
                    if (taskInfo.status == 2) {
                        if (DBG) {
                            Log.w("AuCloud.java", "group is canceled");
                        }
                        taskGroup.removeAll();
                        cur.close();
                        return;
                    }

                    // completed tasks count toward the group's progress
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    taskGroup.addTask(taskInfo);
                }
                if (taskGroup.getCount() > 0) {
                    taskGroup.setProgressIndex(progressIndex);
                    taskGroup.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + taskGroup.getProgressIndex() +
                            " ProgressSize=" + taskGroup.getProgressSize());
                }
            }
            if (cur != null) cur.close();
        }
    }

    // Maps a service error code to a task error code.
    private int transformDownloadErrorCode(int errorCodeMessages) {
        // The download path passes an HTTP status here, not a service code. For example, 201, 204
        // and 1102 become 2; codes such as 101 or 1001 become 5; 701, 702, 801, 901 and 1100
        // become 205; anything else is 999.
        int errorCode = 999;
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:" + errorCodeMessages);
        switch (errorCodeMessages) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1101:
                errorCode = 5;
                break;

            case 201:
            case 204:
            case 1102:
                errorCode = 2;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                errorCode = 205;
                break;
        }

        return errorCode;
    }

    // Maps a service error code to a task error code.
    private int transformUploadErrorCode(int errorCodeMessages) {
        // The upload table differs from the download one only in that it also maps 1002 and 1003
        // to 5. Any unlisted code, 0 included, becomes 999.
        int errorCode = 999;
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:" + errorCodeMessages);
        switch (errorCodeMessages) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            case 1002:
            case 1003:
            case 1101:
                errorCode = 5;
                break;

            case 201:
            case 204:
            case 1102:
                errorCode = 2;
                break;

            case 701:
            case 702:
            case 801:
            case 901:
            case 1100:
                errorCode = 205;
                break;
        }

        return errorCode;
    }

    /**
     * Pairs one task record with handles to the AsyncTasks started for it, so cancel and pause can
     * stop whichever one is running. A task object is created fresh each time a task becomes
     * current.
     */
    class AuCloudIOTask {
        Context  context;
        AuCloudTaskInfo  taskInfo;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;

        AuCloudIOTask(Context context, AuCloudTaskInfo info) {
            this.context  = context;
            this.taskInfo = info;
        }
        public AuCloudTaskInfoGroup getGroup() { return (AuCloudTaskInfoGroup)taskInfo.getGroup(); }
        public String getGroupToken() { return getGroup().getToken(); }
        public int    getGroopProgressIndex() { return getGroup().getProgressIndex(); }
        public long   getGroupProcessSize() { return getGroup().getProgressSize(); }

        /**
         * Does nothing once the task has status 2. A real change is queued for the database and
         * optionally announced. Setting the same status again is only re-announced when it is 3,
         * so listeners can be told again that a task is paused.
         */
        void setStatus(final int newState, boolean isRefreshUI) {
            if(DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
                Log.d("AuCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  new  status = " + newState);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
            }

            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);

                    mAddTaskExecutor.execute(new Runnable() {
                                public void run() {
                                    updateTaskStatus(AuCloudIOTask.this, newState);
                                }
                    });

                    if (isRefreshUI) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else if (taskInfo.getStatus() == 3) {
                    if (isRefreshUI) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }

        boolean isRunning() {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        void cancel() {
            if(DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel end ------");
            }

            // Operations are cancelled only while the task reports running. cancel(true)
            // interrupts the worker thread, and each download-side handle (download, copy, cache
            // check) is stopped and cleared.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if(getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }

            setStatus(2, true);
        }

        void pause() {
            if(DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  progress = " + taskInfo.getProgress());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause end ------");
            }

            // Status 0 is also handled, so a task that has not started yet can still be paused. A
            // task in any other idle state keeps its status.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if(getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if(copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume() {
            if(DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume end ------");
            }

            // Only sets status 4; nothing is started. The caller must run executeTask afterwards,
            // as resume in AuCloud does.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }
}
