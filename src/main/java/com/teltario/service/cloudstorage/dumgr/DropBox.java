/*
 * Runs Dropbox uploads and downloads as a queue of task groups, and only the head group's current
 * task, mCurTask, is ever started. upload and download first check the incoming MsgObj. They then
 * build a group on the single database thread, one task per local or remote file and folder, and
 * append it in onPostExecute. Each transfer runs as an AsyncTask on the single I/O thread. Its
 * onPostExecute either moves on to the group's next task through startNewTask, drops the group
 * through removeGroupAndStartNewOne, or schedules a retry through resume. Downloads first fetch
 * the remote modified time, then copy from the shared cache or stream into a temp file that is
 * moved into place. Uploads go either as one request or as resumable chunks whose offset and
 * upload id are stored with the task status; cancel, pause, resume, network, account and SD-card
 * events adjust mCurTask and the queue.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AndroidDropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.http.client.methods.HttpGet;
import java.io.RandomAccessFile;
import com.dropbox.client2.session.TokenPair;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps one queue of upload task groups, and only the head group's current task runs. Groups are
 * built on mAddTaskExecutor and added to the list in onPostExecute, so the list changes in one
 * order only.
 *
 * Downloads a task's file or folder from Dropbox, using the local download cache when the remote
 * modified time matches a cached copy.
 *
 * Runs the Dropbox task groups one at a time. mCurTask is the task currently executing or paused,
 * and the groups and tasks are mirrored into database tables so they can be resumed.
 *
 * Cloud backend that stores task groups in dropbox_task_group_table and their tasks in
 * dropbox_resume_table. All status writes go through one background thread.
 */
public class DropBox extends CloudBase {

    private static final String TAG = "DropBox.java";

    /**
     * Guards the verbose Log.d calls; error logs and some Log.d calls print regardless of it.
     */
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Read by every AppKeyPair built in this class and overwritten by createDropBoxTokenPair on
     * each token parse: a JSON string token selects one key pair, a TokenPair another. Being
     * static, the last parse wins for every DropBox instance, so each session builder here parses
     * its token before creating its AppKeyPair.
     */
    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Passed to every AndroidAuthSession; session.getAccessType() then appears as a path segment
     * in the /files/ and /commit_chunked_upload/ URLs built below.
     */
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the same limit isResumeUpload writes as a literal: only
     * new files below it can go up in a single putFile request.
     */
    public static final long FILE_SIZE = 50 * 1024 * 1024;
    /**
     * Same value as the speed threshold literal in isResumeUpload, where mHistorySpeed must exceed
     * 300 for a new small file to skip chunking.
     */
    public static final int TRANSMISSION_SPEED = 300;

    /**
     * 2 * 1024 = 2048 bytes. The upload timing uses this value as a literal: the clock restarts
     * when progress hits exactly 2048, and those 2048 bytes are left out of the speed.
     */
    public static final long FIRST_PROGRESS = 2 * 1024;

    public static final int VERSION = 1;

    /**
     * HTTP status names kept for reference; transformErrorCode switches on the same numbers
     * written as literals.
     */
    public static final int _206_PARTIAL_CONTENT = 206;
    public static final int _302_FOUND = 302;
    public static final int _304_NOT_MODIFIED = 304;

    public static final int _400_BAD_REQUEST = 400;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _405_METHOD_NOT_ALLOWED = 405;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _409_CONFLICT = 409;
    public static final int _411_LENGTH_REQUIRED = 411;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    public static final int _500_INTERNAL_SERVER_ERROR = 500;
    public static final int _501_NOT_IMPLEMENTED = 501;
    public static final int _502_BAD_GATEWAY = 502;
    public static final int _503_SERVICE_UNAVAILABLE = 503;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    public static final String EXTRA_TASKTID = "extra_tasktid";
    public static final String EXTRA_MESSENGER = "messenger_callback";
    public static final String EXTRA_TOKENPAIR = "extra_token_pair";

    /**
     * Last measured upload speed in bytes per millisecond (close to KB/s), written in the upload's
     * finally block and passed to isResumeUpload. It starts at 0, which makes isResumeUpload fall
     * back to its Wi-Fi check.
     */
    private volatile long mHistorySpeed = 0;
    /**
     * Message ids whose download should be dropped while its group is still being built. download
     * checks it before and after listing the remote files and removes the id once it reports the
     * outcome; the upload path in this class never reads it. Adding the same id twice leaves two
     * entries, and each report removes only one.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * The queue of groups. Index 0 is the group that owns mCurTask. New groups are appended from
     * onPostExecute callbacks, and removeGroup and removeGroupAndStartNewOne take groups out from
     * any position.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    //for resume use.
    private DropBoxIOTask mCurTask;
    /**
     * Created once by initDb. Every database helper below returns without writing while it is
     * null, so groups added before initDb has run are kept only in memory.
     */
    private DBProvider mDBProvider;
    /**
     * This is a single thread, so the DB load in initDb, new uploads and DB cleanup run one at a
     * time in the order they were submitted.
     *
     * Single thread, so queued database jobs run one at a time in submission order.
     *
     * A single thread runs the queued status writes one at a time, in submission order. The last
     * setStatus call therefore also wins in the database, and the writes never block the caller.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single thread means this instance runs at most one upload's background work at a time.
     *
     * A single thread runs the metadata lookups and cache checks one at a time, in the order they
     * are submitted.
     *
     * A single thread runs the download work, so only one transfer is active at a time.
     *
     * One worker thread, so file moves and copies never overlap.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    public DropBox() {
        super(false, false);
    }

    @Override
    public int getCloudType() {
        // Passed as the cloud type to every DropBoxTaskInfo and DropboxTaskInfoGroup this class
        // creates.
        return 3;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        // Only records the id. A download whose group is still being built on mAddTaskExecutor
        // sees it there and is dropped. Groups already queued are not touched by this call;
        // cancel(taskId) is what removes them.
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        TaskInfoGroup curTaskInfoGroup;
        DropBoxTaskInfo info;
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"
                    + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            // Looks only at each group's current task, not at every task. Returns the first whose
            // msgId equals the given id, and null when nothing matches or the queue is empty.
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(i);
                info = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():"
                        + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + info.msgId + " taskId:" + info.taskId);
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        TaskInfoGroup curTaskInfoGroup;
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"
                    + mTaskInfoGroupsList.size());
            // Sends one callback per queued group, in queue order, each carrying the group's
            // current task and its stored progress.
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(i);
                DropBoxTaskInfo mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"
                        +
                        curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Only the current task is refreshed, since it is the only one that can be transferring.
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,
                    mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, final Handler replyTo) {

        Log.d(TAG, "initDb");

        // Every call after the first skips the load. If the current task is paused, setStatus(3,
        // true) is called again: with an unchanged status 3 that re-sends the state callback but
        // writes nothing to the database.
        if (mDBProvider != null) {
            if (DBG) Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3, true);
            }

            return;
        }

        // Assigned before the background load starts, so readTaskGroupFromDB and the write helpers
        // find it on the worker thread.
        mDBProvider = new DBProvider(context);

        // Runs on mAddTaskExecutor rather than the shared AsyncTask pool. An upload or download
        // submitted after this call is therefore built only after the saved groups have been read
        // and invalid rows purged.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {

            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(Void... params) {

                ArrayList<DropboxTaskInfoGroup> result = readTaskGroupFromDB(context);
                return result;
            }

            @Override
            protected void onPostExecute(final ArrayList<DropboxTaskInfoGroup> result) {

                Log.d(TAG, "initDb result.size():" + result.size());

                if (result == null || result.size() <= 0)
                    return;

                if (DBG) Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                // Decided before the restored groups are appended. If other groups were already
                // queued, the restored ones wait behind them and the running task is left alone.
                boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false;
                mTaskInfoGroupsList.addAll(result);

                // Called after appending, so restored groups whose account is no longer on the
                // device are reported and removed before anything starts from the queue head. It
                // may cancel and replace mCurTask.
                cancelAllTaskByLoginAccount(context);

                Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);

                // The head group's current task becomes mCurTask. A task saved with status 3 stays
                // paused and is only announced again; a task saved with any other status starts
                // executing.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) curTaskInfoGroup.currentTask());
                    Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                            + mCurTask.taskInfo.status + " mCurTask.isPause():"
                            + mCurTask.isPause());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask);
                    } else {
                        Log.d(TAG, "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    }

                } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                    // With groups already queued, the existing current task is started again only
                    // if it ended in error; if it is paused, its state is re-sent.
                    Log.d(TAG, "initDb 22222");
                    executeTask(mCurTask);
                } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                    Log.d(TAG, "initDb 33333");
                    mCurTask.setStatus(3, true);
                }

            }
        }.executeOnExecutor(mAddTaskExecutor);

    }

    @Override
    void upload(final Context context, Message msg) {

        Log.d(TAG, "upload");

        // The Bundle needs MsgObj's class loader before getParcelable can unparcel the custom
        // type.
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // Each check below replies through sendOnAddTaskError and returns before anything is
        // queued. A bad message, token or file list sends 1 and 999; a missing target path or
        // storage name sends 0 and 5.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // Only validates the token; the array is discarded, and each transfer parses the group's
        // token again. The result is null only when the JSON cannot be parsed, so an object
        // missing either field passes with null entries. The call also resets APP_KEY and
        // APP_SECRET.
        Object[] tokens = createDropBoxTokenPair(tokenString);
        if (tokens == null) {
            Log.e(TAG, "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        final MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
        if (copyFileObj == null || copyFileObj.length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        final MsgObj.FileObj targetfile = msgObj.getFileObjPath();
        if (targetfile == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        final String msgId = msgObj.getMsgId();

        // Built on mAddTaskExecutor, so the new group's database inserts run in order with
        // initDb's load and with the status writes queued by setStatus.
        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                // A fresh group id per request. The raw token string is kept on the group,
                // persisted as group_token, and parsed again by every transfer in the group.
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                        + ", isShowNotification:" + msgObj.isShowNotificationBar());

                // Expands the requested files into one flat list; the parent of its first entry
                // marks the top level of the request.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj);
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                // One upload task per expanded entry, folders included, and every task starts with
                // the request's target as its destination. Example: uploading local /sdcard/A,
                // which holds b.txt, to /Docs gives A with destination /Docs, so /Docs/A is
                // created. b.txt also gets /Docs, and updateDirectory changes it to /Docs/A once A
                // finishes, because b.txt's parent path equals A's source path.
                for (File file : expandFilesInfo.expandfiles) {
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setDstPath(targetfile.getFullPath());
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));

                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(targetfile.getFullPath());
                    }

                    // Only files get a size; it drives the quota check and the upload speed
                    // measure.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());

                    newGroup.addTask(taskInfo);
                }

                Log.d(TAG, "upload newGroup.getCount():" + newGroup.getCount());
                if (newGroup.getCount() > 0)// write the group to the DB only when it has tasks
                {
                    // The whole group is dropped when the first task's source is on a removed SD
                    // card, and onPostExecute then reports an empty group. No rows have been
                    // written yet in that case.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        newGroup = null;
                    } else {
                        // The group is reset to its first task before its task rows, and then its
                        // group row, are written.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                } else {
                    newGroup = null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // Null covers both an empty expansion and a removed SD card. Nothing was queued,
                // so only the error is sent.
                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // The rows were already written in the background, so when the storage account is
                // gone they are deleted again on mAddTaskExecutor, behind any pending database
                // work. The group never enters the queue.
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

                if (DBG) Log.d(TAG, "upload, result.size():" + result.getCount() + " mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());

                // An empty queue means nothing is running, so the new group's first task starts at
                // once; otherwise it waits until the groups ahead of it are removed.
                boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false;
                Log.d(TAG, "upload bShouldRun:" + bShouldRun);
                mTaskInfoGroupsList.add(result);

                if (bShouldRun) {
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                    Log.d(TAG, "upload !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        Log.d(TAG, "1111111");
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "upload add new task");

                    // The waiting group is announced with state 7 but not started. Adding a group
                    // also retries a current task stuck in error, or re-sends the state of a
                    // paused one.
                    sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d(TAG, "22222");
                        executeTask(mCurTask);
                    } else if (mCurTask != null
                            && mCurTask.taskInfo.status == 3) {
                        Log.d(TAG, "33333");
                        mCurTask.setStatus(3, true);
                    }
                }

            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);

    }

    /**
     * A task group that also carries the token string it was created with.
     *
     * Holds a token per group next to the base group data; the cloud type comes from the enclosing
     * DropBox.
     *
     * Task group that also holds a token, which writeGroupToDB persists as group_token.
     *
     * Adds the token to the base group. readTaskGroupFromDB discards stored groups whose token is
     * null or empty.
     */
    @SuppressWarnings("serial")
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
            // The cloud type comes from the enclosing DropBox, so a group can only be created
            // through a DropBox instance.
            super(context, DropBox.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private void executeUploadTask(final DropBoxIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;

        if (DBG) Log.d("DropBox.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:" + task.taskInfo.getFileName());

        // A missing local source fails the task with error 104 and drops its whole group, which
        // also starts the next queued group.
        if (desPath == null || desPath.length() == 0 || file == null || !file.exists()) {
            Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.e("DropBox.java", "  desPath= " + desPath);
            Log.e("DropBox.java", "  file.exists() = " + file.exists());
            Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------");

            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A source on a removed SD card drops the group and reports state 2 for the task; the
        // task's own status is not changed.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Status 1 is stored and reported now, while the transfer itself may still wait on
        // mIOTaskExecutor behind earlier work.
        task.setStatus(1, true);

        // Taken on the calling thread, so time spent waiting on mIOTaskExecutor counts toward the
        // speed measure unless progress later reaches 2048 bytes and restarts the clock.
        final long startTime = System.currentTimeMillis();
        // Kept in task.uploadOperation so DropBoxIOTask.cancel and pause can cancel this
        // AsyncTask.
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

            // 1,048,576 bytes per chunk. A 2,500,000-byte file goes up as 1,048,576 + 1,048,576 +
            // 402,848 bytes.
            private static final int DEFAULT_CHUNK_SIZE = 1 * 1024 * 1024;

            private int errorCode;
            private String errorString;

            String destPath = desPath;
            // These initializers run in order when the AsyncTask is created. Parsing the token
            // sets APP_KEY and APP_SECRET, which the AppKeyPair on the next line reads, so the
            // token must be parsed first.
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            AndroidDropboxAPI dropboxApi = new AndroidDropboxAPI(session);

            // Bytes read into targetChunkBuf and not yet acknowledged; a new chunk is read from
            // the file only while this is 0.
            private int bytesInChunkToUpload = 0;
            private long curProcess = 0;
            private long lastProcess = 0;
            // Start of the timing window for mHistorySpeed. It is volatile because
            // onProgressUpdate resets it on the main thread while doInBackground reads it in its
            // finally block.
            volatile long lastTime = startTime;

            protected void assertAuthenticated() throws DropboxUnlinkedException {
                if (!session.isLinked()) {
                    throw new DropboxUnlinkedException();
                }
            }

            // Finishes a chunked upload by POSTing the upload_id, with overwrite false, to
            // /commit_chunked_upload/ plus access type plus path on the content server, and
            // returns the new file's metadata. A path without a leading slash gets one, so
            // Docs/a.txt and /Docs/a.txt name the same file.
            private DropboxAPI.Entry commitChunkedUpload(String path, String uploadId, boolean overwrite, String parentRev)
                    throws DropboxException {
                if (path == null || path.equals("")) {
                    throw new IllegalArgumentException("path is null or empty.");
                }
                assertAuthenticated();

                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                final String target = "/commit_chunked_upload/" + session.getAccessType() + path;
                String[] params = {
                        "overwrite", "" + overwrite
                        , "parent_rev", parentRev
                        , "locale", session.getLocale().toString()
                        , "upload_id", uploadId
                };

                String url = RESTUtility.buildURL(session.getContentServer(), DropboxAPI.VERSION, target, params);

                HttpUriRequest req = new HttpPost(url);
                session.sign(req);

                HttpResponse hresp = RESTUtility.execute(session, req);
                Map<String, Object> json = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);

                DropboxAPI.Entry entry = new DropboxAPI.Entry(json);
                return entry;
            }

            // Sends the file in chunks, continuing a server session when the task already has an
            // upload id. The task's offset and uploadId are updated after each acknowledged chunk,
            // so a pause or failure leaves them ready for a later resume. The method returns
            // without finishing when the AsyncTask is cancelled, and the caller then skips the
            // commit.
            private void uploadFile(InputStream inputStream, long targetLength, ProgressListener uploadProgress) throws DropboxException, IOException {

                if (DBG) {
                    Log.d("DropBox.java", "---- upload file start ----");
                    Log.d("DropBox.java", "  targetLength =" + targetLength);
                    Log.d("DropBox.java", "  inputStream  =" + inputStream);
                    Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
                    Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
                    Log.d("DropBox.java", "---- upload file end ----");
                }

                // Without an upload id there is no server session to continue, so any stored
                // offset is discarded and the file starts over.
                if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
                    task.taskInfo.offset = 0;
                }

                // Lines the local stream up with what the server already holds. After two full
                // chunks the offset is 2,097,152, and exactly that many bytes must be skipped or
                // the upload fails.
                if (task.taskInfo.offset > 0) {
                    long realOffset = inputStream.skip(task.taskInfo.offset);
                    if (realOffset != task.taskInfo.offset) {
                        throw new IllegalStateException("error offset "
                                + realOffset + " bytes, expecting " + task.taskInfo.offset + " bytes.");
                    }
                }

                // Zero-length file: nextChunkSize is min(1,048,576, 0 - 0) = 0, so one empty chunk
                // is sent only to obtain the upload id that commitChunkedUpload needs. Reading
                // into an empty buffer returns 0, so the length check passes.
                if (targetLength == 0) {
                    if (DBG) {
                        Log.d("DropBox.java", "uploadFile targetLength == 0");
                    }
                    int nextChunkSize = (int) Math.min(DEFAULT_CHUNK_SIZE, targetLength - task.taskInfo.offset);

                    ProgressListener nextUploadProgress = null;
                    if (uploadProgress != null) {
                        // Wraps the caller's listener so chunk progress is reported for the whole
                        // file: shifted by the current offset and measured against targetLength.
                        nextUploadProgress =
                                new ProgressListener.Adjusted(uploadProgress, task.taskInfo.offset, targetLength);
                    }

                    byte[] targetChunkBuf = new byte[nextChunkSize];
                    int bytesRead = inputStream.read(targetChunkBuf);
                    if (bytesRead < targetChunkBuf.length) {
                        throw new IllegalStateException("InputStream ended after "
                                + (task.taskInfo.offset + bytesRead) + " bytes, expecting " + targetLength + " bytes.");
                    }

                    try {
                        dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), targetChunkBuf.length,
                                nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId);
                        DropboxAPI.ChunkedUploadResponse response = chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), targetChunkBuf.length,
                                nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId).upload();
                        // The server's offset and upload id replace the task's, so the next chunk
                        // or a later resume continues from what was accepted.
                        task.taskInfo.offset = response.getOffset();
                        task.taskInfo.uploadId = response.getUploadId();
                        if (DBG) {
                            Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset =" + task.taskInfo.offset);
                            Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId =" + task.taskInfo.uploadId);
                        }
                    } catch (DropboxServerException e) {
                        // A server error that carries a larger offset means the server already
                        // holds more bytes than were sent, so the offset jumps to it. Example:
                        // sending at 1,048,576 and getting 2,097,152 back moves on to 2,097,152.
                        // An error without an offset, or with one not beyond the current value, is
                        // rethrown.
                        if (!e.body.fields.containsKey("offset")) {
                            throw e;
                        }

                        long newOffset = (Long) e.body.fields.get("offset");
                        if (newOffset <= task.taskInfo.offset) {
                            // don't know what happened, fail the upload.
                            throw e;
                        }
                        task.taskInfo.offset = newOffset;
                    }
                } else {
                    // A targetLength of -1 means read until the stream ends; the caller passes
                    // file.length().
                    final boolean uploadEverythingUntilEof = targetLength == -1L;

                    byte[] targetChunkBuf = new byte[DEFAULT_CHUNK_SIZE];

                    // Runs until the server's offset reaches the length or the AsyncTask is
                    // cancelled. For 2,500,000 bytes the offset goes 0, 1,048,576, 2,097,152,
                    // 2,500,000. A cancel leaves offset and uploadId on the task for resuming.
                    while ((task.taskInfo.offset < targetLength) && !isCancelled()) {
                        ProgressListener nextUploadProgress = null;
                        if (uploadProgress != null) {
                            nextUploadProgress =
                                    new ProgressListener.Adjusted(uploadProgress, task.taskInfo.offset, targetLength);
                        }

                        if (bytesInChunkToUpload == 0) {
                            int bytesToRead;
                            if (uploadEverythingUntilEof) {
                                bytesToRead = targetChunkBuf.length;
                            } else {
                                // The last read is capped at the remaining bytes: min(1,048,576,
                                // 2,500,000 - 2,097,152) = 402,848.
                                bytesToRead = (int) Math.min(targetChunkBuf.length, targetLength - task.taskInfo.offset);
                            }

                            // read may return fewer bytes than asked. Only those are sent, and the
                            // offset advances by whatever the server acknowledges.
                            bytesInChunkToUpload = inputStream.read(targetChunkBuf, 0, bytesToRead);

                            if (DBG) {
                                Log.d("DropBox.java", "uploadFile bytesToRead:" + bytesToRead + " bytesInChunkToUpload:" + bytesInChunkToUpload);
                            }

                            // End of stream before targetLength means the local file became
                            // shorter than when its length was taken.
                            if (bytesInChunkToUpload == -1) {
                                if (uploadEverythingUntilEof) {
                                    // got to the end of stream, done!
                                    bytesInChunkToUpload = 0;
                                    return;
                                } else {
                                    // don't know what happened, fail the upload.
                                    throw new IllegalStateException("InputStream ended after "
                                            + task.taskInfo.offset + " bytes, expecting " + targetLength + " bytes.");
                                }
                            }
                        }

                        try {
                            dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), bytesInChunkToUpload,
                                    nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId);
                            DropboxAPI.ChunkedUploadResponse response = chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf),
                                    bytesInChunkToUpload, nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId).upload();

                            task.taskInfo.offset = response.getOffset();
                            task.taskInfo.uploadId = response.getUploadId();
                            if (DBG) {
                                Log.d("DropBox.java", " uploadFile task.taskInfo.progress =" + task.taskInfo.offset);
                                Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId =" + task.taskInfo.uploadId);
                            }
                            // Cleared so the next pass reads fresh bytes from the file.
                            bytesInChunkToUpload = 0;
                        } catch (DropboxServerException e) {
                            if (!e.body.fields.containsKey("offset")) {
                                throw e;
                            }
                            long newOffset = (Long) e.body.fields.get("offset");
                            if (newOffset <= task.taskInfo.offset) {
                                // don't know what happened, fail the upload.
                                throw e;
                            }
                            task.taskInfo.offset = newOffset;
                            bytesInChunkToUpload = 0;
                        }
                    }
                }
            }

            /**
             * Builds a /chunked_upload request against the session's {@link Session#getContentServer()}.
             **/
            public ChunkedUploadRequest chunkedUploadRequest(InputStream is, final long length, ProgressListener listener,
                                                             long uploadOffset, String uploadId) {
                final String target = "/chunked_upload/";
                String[] params;
                // The first chunk carries no parameters and opens a new server session. Later
                // chunks name the session's upload_id and the offset they continue from, such as
                // offset 1048576 for the second chunk.
                if (uploadOffset == 0) {
                    params = new String[0];
                } else {
                    params = new String[]{
                            "upload_id", uploadId
                            , "offset", "" + uploadOffset
                    };
                }
                String url = RESTUtility.buildURL(session.getContentServer(), DropboxAPI.VERSION, target, params);
                // PUT, signed by the session before the body is attached.
                HttpPut req = new HttpPut(url);
                session.sign(req);

                // The entity sends exactly length bytes with a Content-Length instead of chunked
                // transfer encoding.
                InputStreamEntity ise = new InputStreamEntity(is, length);
                ise.setContentEncoding("application/octet-stream");
                ise.setChunked(false);

                HttpEntity entity = ise;
                // With a listener, the body is written through ProgressableEntity, which reports
                // bytes as they go out and stops with an IOException once this AsyncTask is
                // cancelled.
                if (listener != null) {
                    ArrayList<ProgressListener> list = new ArrayList<ProgressListener>();
                    list.add(listener);
                    entity = new ProgressableEntity(entity, list);
                }

                req.setEntity(entity);
                // Returned unexecuted; the HTTP call happens when the caller invokes upload().
                return new ChunkedUploadRequest(req, session);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (DBG) {
                    Log.d("DropBoxTest", "executeUploadTask task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                }

                // A nonzero try counter marks a retry scheduled by onPostExecute, which waits 2000
                // ms first. cancel(true) interrupts the sleep, and that ends the attempt with
                // error 999.
                if (task.taskInfo.getTryCounter() != 0) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        Log.e("DropBox.java", "executeUploadTask error:" + e.toString());
                        this.errorCode = 999;
                        return false;
                    } catch (Exception e) {
                        Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
                        this.errorCode = 999;
                        return false;
                    }
                }
                boolean result = false;
                InputStream inputStream = null;
                FileInputStream inputStream2 = null;

                try {
                    // Free space is quota minus normal and shared usage: 2,147,483,648 -
                    // 1,000,000,000 - 147,483,648 = 1,000,000,000 bytes. The bytes still to send,
                    // size minus progress, must fit; otherwise error 3 is set, which drops the
                    // group.
                    DropboxAPI.Account account=dropboxApi.accountInfo();
                    long freeSpace=account.quota-account.quotaNormal-account.quotaShared;
                    Log.d("DropBox.java", "account" +  " quota:" +account.quota+" quotaNormal:"+account.quotaNormal+" quotaShared:"+account.quotaShared
                            +" freeSpace:"+freeSpace+" name:"+account.displayName);

                    if (task.taskInfo.size - task.taskInfo.progress > freeSpace) {
                        Log.e("DropBox.java", "executeUploadTask resume insufficient storage");

                        this.errorCode = 3;
                        this.errorString = "insufficient storage";

                        return false;
                    } else {
                        // Folder task: the folder is created at destPath. A server answer of 403
                        // is retried once with the current time appended, so /Docs/A at 14:05:09
                        // becomes /Docs/A_140509. destPath keeps the new name so onPostExecute
                        // hands it to updateDirectory.
                        if (task.taskInfo.isDirectory) {
                            if(DBG) Log.d("DropBox.java", "executeUploadTask destPath:" + destPath);
                            try {
                                dropboxApi.createFolder(destPath);
                            } catch(DropboxServerException e) {
                                Log.e("DropBox.java", "e.error:"+e.error+", "+e.toString());
                                if (e.error == 403) {
                                    SimpleDateFormat ft = new SimpleDateFormat ("HH:mm:ss");
                                    destPath=destPath+"_"+ft.format(new Date()).replaceAll(":", "");
                                    if(DBG) Log.d("DropBox.java", "newfoldername:" + destPath);
                                    dropboxApi.createFolder(destPath);
                                }
                            }
                            result = true;
                        } else {
                            // Picks the chunked path or a single request. isNewTask is cleared
                            // either way, so any retry of this task always goes through the
                            // chunked path.
                            if (isResumeUpload(task, mHistorySpeed)) {
                                if(DBG) Log.d("DropBox.java", "resume upload");
                                task.taskInfo.isNewTask = false;
                                inputStream = new BufferedInputStream(new FileInputStream(file));
                                uploadFile(inputStream, file.length(), new ProgressListener() {
                                    @Override
                                    public void onProgress(long bytes, long total) {
                                        if(DBG) Log.d("DropBox.java", "uploadOperation resume arg0:" + bytes + " arg1:" + total);
                                        // Progress only moves forward; a callback below the stored
                                        // progress, such as one for a resent chunk, is ignored.
                                        if (bytes >= task.taskInfo.progress) {
                                            task.taskInfo.progress = bytes;
                                            publishProgress(bytes, total);
                                        }
                                    }
                                });
                                // A cancelled upload is not committed, so its upload id and offset
                                // stay usable. After a cancel, AsyncTask calls onCancelled instead
                                // of onPostExecute, so this true result is never acted on.
                                if (!isCancelled()) {
                                    DropboxAPI.Entry resultEntry = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
                                    if (DBG)
                                        Log.d("DropBox.java", "uploadFile finish!!! bytes= " + resultEntry.bytes + " size=" + resultEntry.size);
                                }
                                result = true;
                            } else {
                                if(DBG) Log.d("DropBox.java", "direct upload");
                                task.taskInfo.isNewTask = false;
                                inputStream2 = new FileInputStream(file);
                                // One request for the whole file to desPath. Each progress
                                // callback checks the task's status and aborts the request through
                                // cancelDirectUpload once the task is cancelled or paused.
                                dropboxApi.putFile(desPath, inputStream2, file.length(), null, new ProgressListener() {
                                    @Override
                                    public void onProgress(long bytes, long total) {
                                        if(DBG) Log.d("DropBox.java", "uploadOperation direct arg0:" + bytes + " arg1:" + total);

                                        if(task.isCancel() || task.isPause()) {
                                            dropboxApi.cancelDirectUpload();
                                        }

                                        publishProgress(bytes, total);
                                    }
                                });
                                result = true;
                            }
                        }
                    }
                } catch (DropboxServerException e) {
                    // Each failure becomes an error code for onPostExecute: server errors go
                    // through transformErrorCode, an unlinked session gives 208, network I/O gives
                    // 206, and anything else 999. isRemovedByErrorCode then decides between
                    // dropping the group and retrying.
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:"+e.error+" errorCode:"+errorCode);
                    this.errorString = e.getMessage();
                } catch(DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = 208;
                    this.errorString = e.getMessage();
                } catch(DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = 206;
                    this.errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());

                    this.errorCode = 999;
                    this.errorString = e.getMessage();

                    result = false;
                } finally {
                    // Each AsyncTask builds its own session, so its HTTP client is shut down here
                    // whatever the outcome.
                    session.shutdownHttpClient();
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (Exception e ){}
                    }
                    if (inputStream2 != null) {
                        try { inputStream2.close(); } catch (Exception e ){}
                    }
                    // Speed in bytes per millisecond from lastTime to now. Example: a
                    // 10,485,760-byte file taking 20,000 ms gives (10,485,760 - 2048) / 20,000 =
                    // 524, above 300, so the next new file under 50 MB goes in one request. Files
                    // of 2048 bytes or less use their full size.
                    long usedTime = System.currentTimeMillis() - lastTime;
                    if (usedTime != 0) {
                        if (task.taskInfo.size > 2048L) {
                            if (DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
                            mHistorySpeed = (task.taskInfo.size - 2048L) / usedTime;
                        } else {
                            if (DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
                            mHistorySpeed = task.taskInfo.size / usedTime;
                        }
                    }
                    if (DBG) Log.d("DropBox.java", "onProgressUpdate size:" + task.taskInfo.size + "B, usedTime:" + usedTime + "ms, mHistorySpeed:" + mHistorySpeed + "KB/s");
                }

                if (DBG)
                    Log.d("DropBox.java", "executeUploadTask result:" + result + "  isCancelled:" + isCancelled());

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress arriving after a pause or cancel is not reported.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                // Progress of exactly 2048 bytes restarts the timing window, matching the 2048
                // bytes the speed formula leaves out.
                if (curProcess == 2048L) {
                    if (DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
                    lastTime = System.currentTimeMillis();
                }

                // A clone carries the reported progress, so the shared task object is not changed
                // here.
                TaskInfo info = (TaskInfo) task.taskInfo.clone();
                info.progress = curProcess;
                // Reports only after more than 1% of the total, or more than 524,288 bytes, since
                // the last report. For 10,000,000 bytes that is every 100,000 bytes; for
                // 200,000,000 bytes the 512 KB rule fires first.
                if ((curProcess - lastProcess) > (values[1] * 0.01)
                        || (curProcess - lastProcess) > 524288L) //update every 1% or 512KB
                {
                    sendOnTaskProcess(info, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:" + result
                        + " task.isCancel():" + task.isCancel()
                        + " task.isPause():" + task.isPause()
                        + " isCancelled():" + isCancelled()
                );

                if (DBG) {
                    Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute end ------");
                }

                // Cleared first so cancel and pause no longer try to stop this finished operation.
                task.uploadOperation = null;

                // A task paused or cancelled while this ran keeps its state. The try counter is
                // reset so a later resume starts without the retry delay.
                if (task.isCancel() || task.isPause()) {
                    task.taskInfo.setTryCounter(0);
                    return;
                }

                // Success reports full progress, stores status 5 and points the children of an
                // uploaded folder at it. It then moves on to the group's next task or the next
                // group.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, destPath);
                    }
                    startNewTask(task);
                } else {
                    // Codes classed 0 or 2 by isRemovedByErrorCode both fail the task and drop its
                    // group. Example: a 404 becomes 201, which is classed 0.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Any other code is retried while the network is up, at most 6 times. The
                        // error status is stored without a callback, and resume re-runs the task
                        // after the 2000 ms wait. On the seventh failure the counter is reset and
                        // the error reported; the group stays at the head until something such as
                        // onNetworkConnection restarts it.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }

            // Wraps the request body so writeTo streams it through ProgressableOutputStream, which
            // counts bytes for the listeners.
            class ProgressableEntity extends HttpEntityWrapper {

                final List<ProgressListener> listeners;

                ProgressableEntity(HttpEntity wrapped, List<ProgressListener> listeners) {
                    super(wrapped);
                    assert listeners != null;
                    this.listeners = listeners;
                }

                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    wrappedEntity.writeTo(new ProgressableOutputStream(outstream,
                            getContentLength(), listeners));
                    wrappedEntity.consumeContent();
                }
            }

            // Counts bytes passed to the wrapped stream and reports the running total against
            // totalBytes, the chunk's content length. Every write first checks whether the
            // enclosing AsyncTask is cancelled and throws an IOException, which aborts the chunk
            // mid-request.
            class ProgressableOutputStream extends FilterOutputStream {

                final List<ProgressListener> listeners;
                long numBytesWritten;
                long totalBytes;

                public ProgressableOutputStream(OutputStream outstream, long totalBytes,
                                                List<ProgressListener> listeners) {
                    super(outstream);
                    assert totalBytes >= 0;
                    assert listeners != null;
                    this.listeners = listeners;
                    this.numBytesWritten = 0;
                    this.totalBytes = totalBytes;
                }

                @Override
                public void write(byte[] buffer) throws IOException {
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(buffer);
                    numBytesWritten += buffer.length;
                    notifyListeners();
                }

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(buffer, offset, count);
                    numBytesWritten += count;
                    notifyListeners();
                }

                @Override
                public void write(int oneByte) throws IOException {
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(oneByte);
                    numBytesWritten++;
                    notifyListeners();
                }

                /**
                 * Each listener gets the cumulative count within this chunk; a
                 * ProgressListener.Adjusted wrapper adds the chunk's starting offset.
                 */
                private void notifyListeners() {
                    assert numBytesWritten <= totalBytes;
                    for (ProgressListener listener : listeners) {
                        listener.onProgress(numBytesWritten, totalBytes);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

	private boolean isResumeUpload(DropBoxIOTask task,long historySpeed){
		if (DBG) Log.d("DropBox.java", "isResumeUpload fileSize:" + task.taskInfo.size +" historySpeed:"+historySpeed +" isNewTask"+task.taskInfo.isNewTask);
		// Starts as chunked (true) and turns false only for a task still marked new and under 50
		// MB. Once a speed has been measured, that speed must exceed 300 regardless of network.
		// Examples: a first 10 MB upload over mobile data is chunked; after a measured 524, a new
		// 40 MB file goes in one request; a 60 MB file or any retry is always chunked. A null
		// context or ConnectivityManager also gives chunked.
		boolean ret = true;
		ConnectivityManager cm = null;
		if (task.context != null)
			cm = (ConnectivityManager) task.context
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (null != cm) {
			NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// No recorded speed: small new files go in one piece only over Wi-Fi
			if(historySpeed == 0L){
				if ((NetworkInfo.State.CONNECTED == wifi)
						&& (task.taskInfo.size < 50 * 1024 * 1024) && task.taskInfo.isNewTask)
					ret = false;
			}else{
				if ((historySpeed > 300L)
						&& (task.taskInfo.size < 50 * 1024 * 1024) && task.taskInfo.isNewTask)
					ret = false;
			}
		}
		return ret;
	}

	private void startNewTask(DropBoxIOTask task) {
		// The next task of the same group becomes mCurTask and starts. Once the group has no next
		// task it is removed, and the next group starts.
		if (task.getGroup().hasNext()) {
			if (DBG) Log.d("DropBox.java", "startNewTask executeTask(mCurTask)");
			TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new DropBoxIOTask(task.context, (DropBoxTaskInfo)taskInfo);
			executeTask(mCurTask);
		} else {
			if (DBG) Log.d("DropBox.java", "startNewTask removeGroupAndStartNewOne task.getGroup():" + task.getGroup());
			removeGroupAndStartNewOne(task.getGroup());
		}

	}

	/**
	 * Takes the group out of the queue at once and queues deletion of its rows on
	 * mAddTaskExecutor. It leaves mCurTask alone and starts nothing, so callers that remove the
	 * current group must pick a new current task themselves.
	 */
	private void removeGroup(final DropboxTaskInfoGroup group) {
		if(DBG){
			Log.d("DropBox.java", "----- [removeGroup] start ------");
			Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
		}
		mTaskInfoGroupsList.remove(group);
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG){
			Log.d("DropBox.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
			Log.d("DropBox.java", "----- [removeGroup] end ------");
		}
	}

	/**
	 * Removes the group as removeGroup does. It then makes the current task of the queue's new
	 * head into mCurTask and starts it unless it is paused; an empty queue leaves mCurTask null.
	 */
	private void removeGroupAndStartNewOne(final DropboxTaskInfoGroup group) {
		if(DBG){
			Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] start ------");
			Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
		}
		mTaskInfoGroupsList.remove(group);
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if (DBG) Log.d("DropBox.java", "group.currentTask().isError():" + group.currentTask().isError());
		// When the removed group owns mCurTask and its current task is in error, that task is
		// cancelled, marking it status 2 before it is replaced.
		if ((mCurTask != null) && (mCurTask.getGroup().getUuid().equals(group.getUuid()))){
			if (group.currentTask().isError() == true){
				if (DBG) Log.d("DropBox.java", "removeGroupAndStartNewOne cancel mCurtask");
				mCurTask.cancel();
			}
		}
		if (DBG) Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
		if (mTaskInfoGroupsList.size() > 0) {
			TaskInfoGroup taskInfoGroup = mTaskInfoGroupsList.get(0);
			// A new DropBoxIOTask wraps the head group's current task info with all operation
			// handles empty.
			mCurTask = new DropBoxIOTask(taskInfoGroup.getContext(), (DropBoxTaskInfo)(taskInfoGroup.currentTask()));
			if (DBG) Log.d("DropBox.java", "  task file name = "
					+ mCurTask.taskInfo.getFileName());
			if (DBG) Log.d("DropBox.java", "  task status = "
					+ mCurTask.taskInfo.getStatus());
			if(mCurTask.isPause() == false){
				executeTask(mCurTask);	
			}
		} else {
			mCurTask = null;
		}
		if(DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
	}

	private void updateDirectory(DropBoxIOTask task, String srcPath) {
		// Only tasks after the current one are examined. Only those whose local parent path equals
		// the finished folder's source path, its direct children, are changed; deeper entries are
		// updated when their own parent folder task finishes. Each change is also persisted on
		// mAddTaskExecutor.
		for (int index = task.taskInfo.getGroup().getProgressIndex() + 1; index < task
				.getGroup().getCount(); index++) {
			DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(index);
			if ((item.getParentPath()).equals(task.taskInfo.getSrcPath())) {
				item.setDstPath(srcPath);
				item.setFileId(srcPath);
				final DropBoxTaskInfo task2 = item;
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskDstPath(task2, srcPath);
					}
				});
			}
		}
	}

	/**
	 * Rewrites one task's stored destination by task_id, so a restored task still targets the
	 * created folder. Zero updated rows is only logged.
	 */
	private void updateTaskDstPath(DropBoxTaskInfo item, String dstPath) {
		if (mDBProvider == null)
			return;
		String where = "(task_id = ?)";
		String[] whereArgs = { item.getTaskId() };
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_dst_path", dstPath);

		int count = mDBProvider.update("dropbox_resume_table",
				contentValues, where, whereArgs);
		if (count == 0) {
			Log.e("DropBox.java", "updateTaskDstPath failed, filename = " + item.fileName
					+ " dstPath = " + dstPath);
		}

		return;
	}

	/**
	 * Any task type other than the two handled below starts nothing and leaves mCurTask idle.
	 */
	private void executeTask(DropBoxIOTask task) {
		if(DBG){
			Log.d("DropBox.java", "----- [executeTask] start ------");
			Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.d("DropBox.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("DropBox.java", "----- [executeTask] end ------");
		}

		// 1 = upload, 0 = download
		if ( task.taskInfo.getTaskType() == 1) {
			executeUploadTask(task);
		} else if (task.taskInfo.getTaskType() == 0) {
			executeDownLoadTask(task);
		}
		return;
	}

	/**
	 * Fetches metadata, with its listing, for every requested remote item, then expands them into
	 * tasks. The parent path of the first requested item is cut from the start of every remote
	 * path, so all requested items are expected to share that parent.
	 */
	private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> mApi,
			MsgObj.FileObj[] copyFileObj, String targetFolder, DropboxTaskInfoGroup group)
			throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
			Exception {
		ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<DropBoxTaskInfo>();

		List<DropboxAPI.Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();
		DropboxAPI.Entry fileEntry;
		String srcDst = copyFileObj[0].getFileParentPath();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (DBG) Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
			fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
			filesEntry.add(fileEntry);
		}
		return expandFiles(mApi, filesEntry, taskInfos, targetFolder, srcDst, group);
	}

	private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> mApi,
			List<DropboxAPI.Entry> filesEntry, ArrayList<DropBoxTaskInfo> taskInfos, String parentPath, String srcDst, DropboxTaskInfoGroup group)
					throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
					Exception {

		if (DBG) Log.d("DropBox.java", "expandFiles 2");
		if (filesEntry == null || filesEntry.size() <= 0) {
			return taskInfos;
		}
		if (DBG) Log.d("DropBox.java", "expandFiles filesEntry.size():" + filesEntry.size());
		for (DropboxAPI.Entry entry : filesEntry) {
			// The destination is parentPath, a slash, and the remote path minus its first
			// srcDst.length() characters, so it stays relative to the requested items' parent.
			String path = parentPath + "/" + entry.path.substring(srcDst.length());
			// Type 0 marks a download task.
			DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(0, group);
			newTaskInfo.setLastModifidTime(entry.modified);
			newTaskInfo.setFileName(entry.fileName());
			newTaskInfo.setFileId("");
			newTaskInfo.setDstPath(path);
			newTaskInfo.setDirectory(entry.isDir);
			newTaskInfo.setSrcPath(entry.path);
			if (!entry.isDir) {
				newTaskInfo.setSize(entry.bytes);
			}
			taskInfos.add(newTaskInfo);
			if (DBG) Log.d("DropBox.java", "entry.fileName():" + entry.fileName() + " path:" + path + " entry.isDir:" + entry.isDir);
			if (entry.isDir) {
				// Folders recurse into their listed contents right after their own task, so a
				// folder's task always comes before the tasks of its contents.
				expandFiles(mApi, childList(mApi, entry.path), taskInfos, parentPath, srcDst, group);
			}
		}
		return taskInfos;
	}

	private List<DropboxAPI.Entry> childList(DropboxAPI<AndroidAuthSession> mApi, String filePath)
			throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
			Exception {
		// metadata with listing on returns the folder's direct contents.
		DropboxAPI.Entry entry = mApi.metadata(filePath, 0, null, true, null);
		List<DropboxAPI.Entry> search = entry.contents;
		return search;
	}

	private boolean isFolderWritable(String fullPath) {
		boolean flag = false;
		try {
			if (DBG) Log.d("DropBox.java", "download fullPath:"+fullPath);
			// Probes by making a probedir subfolder: a new one must be writable and is deleted
			// again, while an existing one is only checked with canWrite and kept. Any exception
			// counts as not writable.
			String extFolderPath = fullPath + File.separator + "probedir";
			if (DBG) Log.d("DropBox.java", "download path:"+extFolderPath);
			File extFolder = new File(extFolderPath);
			if (!extFolder.exists()) {
				extFolder.mkdirs();
				if (!extFolder.canWrite()) {
					Log.e("DropBox.java", "download file.canWrite():" + extFolder.canWrite());
					return flag;
				} else {
					if (DBG) Log.d("DropBox.java", "download file.canWrite()");
					extFolder.delete();
				}
			} else {
				if (!extFolder.canWrite()) {
					Log.e("DropBox.java", "download !file.canWrite()");
					return flag;
				}
			}
			flag = true;
		} catch (Exception e) {
			Log.e("DropBox.java", "download exception");
		}
		return flag;
	}

	@Override
	void download(final Context context, Message msg) {
		Log.d(TAG, "download");

		final Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		String tokenInfo;

		// Check if the incoming MsgObj object is valid
		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			// Download errors send 0 where upload sends 1 as the third argument; the codes
			// otherwise follow the same pattern.
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}

		// Check if the token is valid
		if (msgObj.getStorageObj().getAccount() == null ||
				!(msgObj.getStorageObj().getAccount() instanceof String)) {
			Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		} else {
			tokenInfo = (String)msgObj.getStorageObj().getAccount();
		}
		
		final String tokenString = tokenInfo;
		// Parsed once here and used in the background to build the listing session; each download
		// task later parses the group token again. The parse also resets APP_KEY and APP_SECRET.
		final String[] tokens = createDropBoxTokenPair(tokenInfo);
		if (tokens == null) {
			Log.e(TAG, "tokens == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}

		// Check if the file object is valid
		if (msgObj.getFileObjFiles() == null || 
				msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}

		// Check the path where the file should be placed is valid
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		} 

		// Check the storage name is valid
		if (msgObj.getStorageObj().getStorageName() == null || 
				msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || " +
					"msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
			// msgId, errorCode and errorString are written in the background and read in
			// onPostExecute. errorCode stays 0 when a step returns null without an exception.
			private volatile String msgId;
			private int errorCode;
			private String errorString;

			// Expands the requested files into download tasks and stores them
			@Override
			protected DropboxTaskInfoGroup doInBackground(Void... params) {
				msgId = msgObj.getMsgId();
				// A cancel recorded before the work started ends it before any network call.
				if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.d(TAG, "cancel task!!");
					return null;
				}
				
				DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

				if(DBG)	Log.d(TAG, "download appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()+", isShowNotification:"+msgObj.isShowNotificationBar());
				AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
				DropboxAPI<AndroidAuthSession> DBApi = new DropboxAPI<AndroidAuthSession>(session);

				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				String targetFolder = copyDir.getFullPath();
				long totalFileSize = 0;
				// The local target folder must be writable before any remote listing. Failure
				// returns null with errorCode still 0.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					// The empty parent keeps every destination relative to targetFolder.
					ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(DBApi, copyFileObj, "", newGroup);
					if (DBG)	Log.d(TAG, "download taskInfoList.size():"+taskInfoList.size());
					for (DropBoxTaskInfo taskInfo : taskInfoList) {
						String dstPath = taskInfo.getDstPath();
						// Each destination is resolved and must stay inside targetFolder. A remote
						// name whose .. segments lead out of the folder aborts the whole request
						// with error 999.
						if (!isPathInsideFolder(targetFolder, targetFolder + dstPath)) {
							throw new IOException("Invalid destination path: " + dstPath);
						}
						taskInfo.setDstPath(targetFolder + dstPath);
						// The temp file sits beside the destination: /sdcard/Download with
						// /Trip/a.jpg gives /sdcard/Download/Trip/a.jpg.tmp.
						taskInfo.setTmpPath(copyDir.getFullPath() + dstPath + ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(copyFileObj);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						// Files add their remote byte count; folders add whatever size they were
						// left with.
						totalFileSize += taskInfo.getSize();
					}
				} catch (DropboxServerException e) {
					Log.e(TAG, e.toString());
					errorCode = transformErrorCode(e.error);
					Log.e(TAG, "DropboxServerException e.error:" + e.error
							+ " errorCode:" + errorCode);
					errorString = e.getMessage();
					return null;
				} catch (DropboxUnlinkedException e) {
					Log.e(TAG, e.toString());
					errorCode = 208;
					errorString = e.getMessage();
					return null;
				} catch (DropboxIOException e) {
					Log.e(TAG, e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				} finally {
					session.shutdownHttpClient();
				}

				Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount()); 
				// Checked again because the listing can take long and a cancel may arrive
				// meanwhile.
				if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e(TAG, "11 cancel task!!");
					return null;
				}

				if (newGroup.getCount() > 0) {
					// Check if the external storage is removed
					if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
						Log.e(TAG,"download, external sdcard is Removed!");
						return null;
					}

					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final DropboxTaskInfoGroup result) {
				// Both branches do the same thing: forget the cancel id, then report errorCode and
				// errorString.
				if (result == null) {
					if(isRemovedByErrorCode(errorCode) == 2){
						if (DBG)	Log.d(TAG,"download, result is null ConstantValue.REFRESH_TOKEN");
						if (msgId != null && msgId.length() > 0
								&& canceList.contains(msgId)) {
							if (DBG)	Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0,
								errorCode, errorString);
					} else {
						if (DBG)	Log.d(TAG,"download, result is null");
						if (msgId != null && msgId.length() > 0
								&& canceList.contains(msgId)) {
							if (DBG)	Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj, replyto, 0,
								errorCode, errorString);
					}
				} else if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					// The rows were written in the background, so for a removed account they are
					// deleted again and the group is never queued.
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999,"account is removed");
				} else if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					if(DBG)	Log.d(TAG, "onPostExecute cancel task!!");
					canceList.remove(msgId);
			
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});

					sendOnAddTaskError(msgObj, replyto,
							0, errorCode, errorString);
				} else {
					// Queued as in upload, except that an empty queue starts the download
					// directly.
					boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false; 
					Log.d(TAG, "download bShouldRun:"+bShouldRun);
					mTaskInfoGroupsList.add(result);
					if(DBG)	Log.d(TAG, "download mTaskInfoGroupsList.size(): "+mTaskInfoGroupsList.size());

					if (bShouldRun) {
						mCurTask = new DropBoxIOTask(context,
								(DropBoxTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);

						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask);
						} else {
							mCurTask.setStatus(3, true);
						}
					} else {
						Log.d(TAG, "download add new task");
						sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);

						if (mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask);
						} else if (mCurTask != null
								&& mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		};
		addTask.executeOnExecutor(mAddTaskExecutor);
	}
		

	/**
	 * Both paths are made canonical, which resolves .. and symbolic links; the target must then
	 * equal the folder or start with the folder plus a separator. Example: /sdcard/DownloadX/a is
	 * not inside /sdcard/Download, because it does not start with /sdcard/Download/. An
	 * IOException counts as outside.
	 */
	private static boolean isPathInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Treats the account as removed unless a Dropbox account on the device has exactly this name;
	 * a null or empty name counts as removed.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName){
		if (accountName == null || accountName.length() == 0)
			return true;
		
		AccountManager mAccountManager = AccountManager.get(context);
		final Account[] dropboxAccount = mAccountManager.getAccountsByType("com.dropbox.android.account");
		
		if (dropboxAccount.length != 0) {
			if (DBG)
				Log.d(TAG, "isLoginAccountRemoved dropboxAccount");
			for (int i = 0; i < dropboxAccount.length; i++) {
				if (accountName.equals(dropboxAccount[i].name)){
					if (DBG)
						Log.d(TAG, "accountName.equals(dropboxAccount[i].name)");
					return false;
				}
					
			}
		} else {
			if (DBG)
				Log.d(TAG, "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
			return true;
		}
		
		
		return true;
	}

	private void executeDownLoadTask(DropBoxIOTask task) {
        String path = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + path);
        }

        // An empty destination fails the task with error 104 and drops the group.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // add check for removed sdcard
            if (isExternalSdcardRemoved(task.context, path)) {
                Log.e("DropBox.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }

        // mkdir
        File file = new File(path);

        // The parent folder is created up front for both files and folders.
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        // Folder task: the folder is created if missing, and the task completes with status 5 at
        // once, whatever mkdirs returns. This runs on the calling thread and goes straight to
        // startNewTask, so a run of folder tasks is handled by nested calls before the next file
        // starts.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java", "  file.exists() = " + file.exists());
                Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs();
                if(DBG) Log.d("DropBox.java", "executeDownLoadTask isSuccess:" + isSuccess);
            } else {
                if(DBG) Log.d("DropBox.java", "executeDownLoadTask file.exists()");
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // step1: getModifiedTime -> step2: downLoad or getFromCache
            task.setStatus(1, true);
            // Step one of a file download: fetch the remote modified time on mIOTaskExecutor.
            // onPostExecute then chooses between the cache and a download.
            task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                private String[] tokens;
                private AppKeyPair appKeyPair;
                private AccessTokenPair accessToken;
                private AndroidAuthSession session;
                private DropboxAPI<AndroidAuthSession> dropboxApi;
                private int errorCode;
                private String errorString;

                {
                    // Instance initializer, run when the AsyncTask is created: the token parse
                    // sets APP_KEY and APP_SECRET before appKeyPair reads them.
                    tokens = createDropBoxTokenPair(task.getGroupToken());
                    appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                    accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                    session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                    dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
                }

                @Override
                protected Boolean doInBackground(Void... arg0) {

                    if (DBG) {
                        Log.d("tracetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                    }
                    // wait 2s for retry
                    if (task.taskInfo.getTryCounter() != 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                            errorCode = 999;
                            return false;
                        } catch (Exception e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                            errorCode = 999;
                            return false;
                        }
                    }
                    
                    try {
                        final String srcPath = task.taskInfo.getSrcPath();
                        if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation srcPath:" + srcPath);
                        // Fetches metadata with a file limit of 1 and no listing. Only modified is
                        // used, stored as epoch milliseconds so it can key the cache lookup.
                        DropboxAPI.Entry metadata = dropboxApi.metadata(srcPath, 1, null, false, null);
                        if (DBG) Log.d("DropBox.java", "getModifiedTimeOperation 3");
                        // Null metadata leaves the previous time in place and still counts as
                        // success.
                        if (metadata != null ) {
                            task.taskInfo.setLastModifidTime("" + RESTUtility.parseDate(metadata.modified).getTime());
                        }
                    } catch (DropboxServerException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = transformErrorCode(e.error);
                        Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                        errorString = e.getMessage();
                        return false;
                    } catch (DropboxUnlinkedException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 208;
                        errorString = e.getMessage();
                        return false;
                    } catch (DropboxIOException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return false;
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    } finally {
                        session.shutdownHttpClient();
                    }
                    return true;
                }

                @Override
                protected void onCancelled() {
                    Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    task.getModifiedTimeOperation = null;
                    if (task.isCancel()) {
                        return;
                    }
                    if (task.isPause()) {
                        return;
                    }
                    if (result) {
                        // success
                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                                task.taskInfo.getSrcPath(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                        // The cache is keyed by remote path, remote modified time and storage
                        // type; no entry means a fresh download.
                        if (cacheData == null) {
                            Log.d("DropBox.java", "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                                Log.d("DropBox.java", "  cachePath = " + cacheData.cachePath);
                                Log.d("DropBox.java", "  time = " + task.taskInfo.getLastModifidTime());
                                if (cacheData.cachePath != null) {
                                    Log.d("DropBox.java", "  File exist =" + (new File(cacheData.cachePath)).exists());
                                }
                                Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }

                            // Above 20,971,520 bytes (20 MiB), the cached copy is first checked by
                            // digest in executeDownLoad. Smaller ones are copied as soon as the
                            // cache file exists, and cached marks a task served from the cache.
                            if (task.taskInfo.size > 20971520) {
                                executeDownLoad(task, cacheData);
                            } else if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                                    && (new File(cacheData.cachePath)).exists()) {
                                task.taskInfo.cached = true;
                                executeCopyTask(task, cacheData.cachePath);
                            } else {// no usable cache, download
                                executeDownloadFile(task);
                            }
                        }
                    } else {// failed
                        // dealt with errorcode
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            // Codes classed 0 or 2 fail the task and drop the group, with the
                            // counter reset.
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {

                            // Other codes retry while the network is up, up to 100 times for this
                            // step, each retry going through resume and waiting 2000 ms in
                            // doInBackground. Past that the error is reported and the group stays
                            // queued.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) {
                                Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter
                                        + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            }
                            if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                                task.setStatus(6, false);
                                // retry
                                resume(DropBox.this.mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            }.executeOnExecutor(mIOTaskExecutor);
        }
    }

    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> mApi, String path,
            String rev, long offset)
            throws DropboxException {

        // Builds a signed GET for /files/ plus access type plus path on the content server, with
        // the given rev and the session locale. A Range header asks for the bytes from offset to
        // the end, so offset 1,000,000 sends bytes=1000000-. The returned stream wraps the open
        // response, so the caller must close it.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (DBG) {
            Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        }

        AndroidAuthSession session = mApi.getSession();
        String versionLabel = "/files/";
        String target = versionLabel + session.getAccessType() + path;
        String[] params = {
                "rev", rev,
                "locale", session.getLocale().toString()
        };
        String url = RESTUtility.buildURL(session.getContentServer(), 1, target, params);
        if (DBG) {
            Log.d("DropBox.java", "getFileStream target:" + url);
        }

        // request the file content starting at the given offset
        HttpGet req_chunk = new HttpGet(url);
        req_chunk.setHeader("Range", "bytes=" + offset + "-");
        session.sign(req_chunk);
        final HttpResponse resp = RESTUtility.execute(session, req_chunk);
        return new DropboxAPI.DropboxInputStream(req_chunk, resp);
    }

    private void executeDownLoad(DropBoxIOTask task, final CacheData cacheData) {

        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Checks a large cached file before reuse. The whole file is read in 262,144-byte
                // blocks through a SHA-512 DigestInputStream, and the digest is turned into text
                // by byteArrayToHex for comparison with cacheData.md5.
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && (new File(cacheData.cachePath)).exists()) {
                    Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    // compare the cached file's digest with the recorded one
                    DigestInputStream dis = null;
                    byte[] checksum = null;
                    String md5 = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[1024 * 256];
                        // The loop body is empty because DigestInputStream updates the digest on
                        // each read; reading stops at end of file or on cancel.
                        while (dis.read(buff) > 0 && !isCancelled()) {
                            // read through to update the digest
                        }

                        checksum = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(checksum);
                        if (DBG) {
                            Log.d("DropBox.java", "md5:" + md5);
                        }

                    } catch (NoSuchAlgorithmException nsae) {
                        Log.e("DropBox.java", nsae.toString());
                    } catch (IOException ioe) {
                        Log.e("DropBox.java", ioe.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                    } finally {
                        try {
                            if (dis != null) {
                                dis.close();
                                dis = null;
                            }
                        } catch (Exception exception) {
                        }
                    }

                    // A match copies from the cache. A missing cache file, a failed digest (md5
                    // stays null) or a different value falls back to downloading.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }

                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "executeDownLoad result:" + result);
                }
                // Handle cleared; paused or cancelled tasks go no further.
                task.executeDownloadOperation = null;
                if (task.isCancel()) {
                    return;
                }
                if (task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void executeDownloadFile(final DropBoxIOTask task) {

        // A fresh download (progress 0) never appends to a leftover temp file: the name is
        // advanced with getNextAvailableFileName until it is unused. With progress above 0, the
        // existing temp file is kept and continued.
        File constTmpFile = new File(task.taskInfo.getTmpPath());
        while (task.taskInfo.getProgress() == 0 && constTmpFile.exists()) {
            constTmpFile = new File(FileUtility.getNextAvailableFileName(constTmpFile.getAbsolutePath()));
        }

        task.taskInfo.setTmpPath(constTmpFile.getAbsolutePath());

        if (DBG) {
            Log.d("DropBox.java","----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java","  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java","  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("DropBox.java","----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        final File fConstTmpFile = constTmpFile;

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // Built when the AsyncTask is created, after the temp path above has been settled; the
            // token parse runs first for the same APP_KEY reason as in the upload.
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {

                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    // Progress goes to the task and to mCurTask's info, normally the same object.
                    // Reports are throttled as in the upload: after more than 1% or more than 512
                    // KB.
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;

                    if ((curProcess - lastProcess) > (0.01 * values[1])
                            || (curProcess - lastProcess) > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The temp file's current length is the resume point, and writes continue at
                    // its end.
                    RandomAccessFile rf = new RandomAccessFile(fConstTmpFile, "rw");
                    long progress = rf.length();
                    rf.seek(progress);

                    if (DBG) Log.d("DropBox.java","seek progress:" + progress +
                            " task.taskInfo.progress:" + task.taskInfo.progress);

                    // The remaining bytes are shifted into 1024-byte units before being compared
                    // with the free space at the destination. Size 10,485,760 with 4,194,304
                    // already on disk needs 6,291,456 >> 10 = 6,144. Too little space gives error
                    // 3, which drops the group.
                    long needSize = (task.taskInfo.size - progress) >> 10;
                    if (needSize > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return false;
                    }
                    DropboxAPI.DropboxInputStream in = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, progress);

                    if (in != null) {
                        long curProgress = 0;
                        try {
                            if (progress != 0) curProgress = progress;

                            int BUF_SIZE = 20480;
                            byte[] buf = new byte[BUF_SIZE];
                            int nRead;
                            // Copies 20,480-byte blocks to the temp file and publishes the running
                            // total after each. A cancel is noticed after a block is written, and
                            // both ends are closed.
                            while (true) {
                                nRead = in.read(buf, 0, BUF_SIZE);
                                if (nRead == -1) break;
                                rf.write(buf, 0, nRead);

                                curProgress = curProgress + nRead;
                                if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " curProcess:" + curProgress +
                                    " task.taskInfo.size:" + task.taskInfo.size);
                                publishProgress(curProgress, task.taskInfo.size);
                                if (isCancelled()) {
                                    in.close();
                                    rf.close();
                                    return false;
                                }
                            }
                            if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " total:" + curProgress +
                                    " task.taskInfo.size:" + task.taskInfo.size);
                            // End of stream before the expected size returns false with errorCode
                            // still 0. isRemovedByErrorCode(0) gives 1, so the download is retried
                            // and continues from the temp file's length.
                            if (nRead == -1 && curProgress < task.taskInfo.size) {
                                in.close();
                                rf.close();
                                return false;
                            } else {
                                return true;
                            }
                        } finally {
                            if (in != null)
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            if (rf != null)
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                        }
                    }

                    // A null stream falls through to false with errorCode 0, which is also
                    // retried.
                    if (DBG) Log.d("DropBox.java","downloadOperation - inputStream is null");
                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch (DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                } catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    session.shutdownHttpClient();
                }

                return false;
            }

            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java","----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("DropBox.java","  result = " + result);
                    Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java","  isfirst = " + (task.taskInfo ==
                            task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java","----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                task.downloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                // Success reports full progress, makes sure the destination folder exists, and
                // hands the temp file to executeMoveTask, which finishes the task.
                if (result == true) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());

                    final String dstParentFolder = dstFile.getParent();
                    final File file = new File(dstParentFolder);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    executeMoveTask(task, fConstTmpFile, dstFile);

                } else if (isRemovedByErrorCode(errorCode) == 0) {
                    // Class 0 deletes the temp file before dropping the group. Class 2, which
                    // comes from a 401, drops the group but leaves the temp file.
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    File tmpFile = new File(task.taskInfo.getTmpPath());
                    boolean isSuccess = tmpFile.delete();
                    if (DBG) Log.d("DropBox.java", "isSuccess:" + isSuccess);
                    removeGroupAndStartNewOne(task.getGroup());

                } else if (isRemovedByErrorCode(errorCode) == 2) {
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());

                } else {
                    // Retry while the network is up, at most 100 times
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    // The temp file is kept, so the next attempt resumes from its length. Once the
                    // limit is passed the error is reported and the group stays queued.
                    Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter
                            + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                    if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                        task.setStatus(6, false);
                        resume(mCurTask.taskInfo.taskId);
                    } else {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    // 2: remove the group without deleting the temp file, 0: remove the group, 1: retry
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:" + errorCode);
        // Chains with transformErrorCode: 404 becomes 201, classed 0 (drop); 401 becomes 2,
        // classed 2; 503 becomes 205, classed 1 (retry); 999 is also retried.
        switch (errorCode) {
            case 2:
                return 2;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                return 0;
        }
        return 1;
    }

    // Maps the HTTP status of a Dropbox server error onto the task error codes
    private int transformErrorCode(int errorCode) {
        Log.d("DropBox.java", "transformErrorCode errorCode:" + errorCode);
        switch (errorCode) {
            // A 206 maps to 0. Errors that set no code also leave 0, and isRemovedByErrorCode
            // retries both.
            case 206:
                return 0;
            case 400:
            case 411:
                return 5;
            case 401:
                return 2;
            case 403:
                return 209;
            case 302:
            case 404:
                return 201;
            case 405:
                return 202;
            case 409:
            case 406:
                return 203;
            case 507:
                return 3;
            case 500:
            case 501:
            case 502:
            case 503:
                return 205;
            default:
                return 999;
        }
    }

    private void executeMoveTask(final DropBoxIOTask task,
        final File oriFile, final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                // Runs on mIOTaskExecutor with the planned destination as its parameter. When that
                // name is taken, getNextAvailableFileName is applied until a name is free. The
                // request FileObj whose id equals this task's remote path then gets the new name,
                // and the array is shared with clones of the task.
                destFile = params[0];
                boolean result = true;
                if(destFile.exists()){
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    if(DBG)Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj : copyFileObj){
                            if(DBG)Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():" + fileObj.getFileId());
                            if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)Log.d("DropBox.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // Rename first. If that fails, for example across storage volumes, the file is
                // copied instead, and a failed copy gives error 206.
                boolean renameSuccess = oriFile.renameTo(destFile);
                if(DBG)Log.d("DropBox.java", "executeMoveTask renameSuccess:" + renameSuccess);
                if(!renameSuccess){
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if(copySuccess){
                        result = true;
                    }else{
                        result = false;
                        errorCode = 206;  
                        errorString = "copy error!";
                    }
                }
                        
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG){
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // Paused or cancelled tasks do not finish here.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if(DBG)Log.d("DropBox.java"," executeMoveTask, result:"+result);
                if(result){
                    // The finished file is registered in the shared cache under its remote path
                    // and modified time, so a later request for the same version can copy it.
                    // fileName changes only after this call, so the cache gets the name from
                    // before any renaming.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), 
                    		task.taskInfo.getTaskId(), task.taskInfo.getSrcPath(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                }else{
                    // A failed move marks the task in error with no retry and no advance; the
                    // group stays at the head.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    private void executeCopyTask(final DropBoxIOTask task,
            final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Free space check in 1024-byte units, as in executeDownloadFile.
                long totalSize = task.taskInfo.size >> 10;
                if(totalSize > getAvailSpace(task.context, task.taskInfo.dstPath)){//insufficient storage
                    errorCode = 3;
                    errorString = "insufficient storage";
                    Log.e("DropBox.java", "executeCopyTask " + errorString);
                    return false;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // Name clashes are handled as in executeMoveTask, but here the task's file name is
                // also updated before copying.
                if(dstFile.exists()){
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()){
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj : copyFileObj){
                            if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)Log.d("DropBox.java", "executeMoveTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                boolean success = true;
                boolean renameSuccess = false;
                if(DBG)Log.d("DropBox.java", "executeCopyTask renameSuccess:" + renameSuccess);
                if(renameSuccess){
                    success = true;
                }else{
                    // Copy the bytes, so the cached file (maybe an earlier download) stays put
                    BufferedInputStream in = null;
                    BufferedOutputStream out = null;
                    success = false;
                    try {
                        in = new BufferedInputStream(new FileInputStream(srcFile));
                        out = new BufferedOutputStream(new FileOutputStream(dstFile));
                        int len = 0;
                        byte[] buf = new byte[4096];
                        long process = 0;
                        long total = srcFile.length();
                        // 4096-byte blocks, with progress published after each; a cancel ends the
                        // loop.
                        while ((len = in.read(buf)) != -1) {
                            if (isCancelled()) {
                                break;
                            }

                            out.write(buf, 0, len);
                            process += len;
                            publishProgress(process, total);
                        }
                        out.flush();
                        success = true;
                    } catch (FileNotFoundException e) {
                        Log.e("DropBox.java", e.toString());
                        // A missing source maps to 104, other I/O to 206 and anything else to 999.
                        // Copy failures are final: status 6 is set with no retry.
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                
                return success;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if(DBG)Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // Report after every 1% of the total or every 512 KB
                if ((curProcess - lastProcess) > (values[1] * 0.01) ||
                        (curProcess - lastProcess) > 524288L) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG){
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  cachePath = " + cachePath);
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Turns an account object into {key, secret}. A String is parsed as JSON and read from two
     * fixed fields, a missing field leaving null in its slot, and unparseable JSON returns null. A
     * TokenPair gives its key and secret. Either form sets APP_KEY and APP_SECRET to its matching
     * pair, while a null input returns null without touching them.
     */
    private String[] createDropBoxTokenPair(Object accountMsg) {
        String[] keyPair = null;
        if(null != accountMsg){
            if(accountMsg instanceof String){
                String key = null;
                String secret = null;
                try{
                    JSONObject jsonObj = new JSONObject((String)accountMsg);
                    if(jsonObj.has("ASUS_DROPBOX_TOKEN_KEY")) {
                        key = (String)jsonObj.get("ASUS_DROPBOX_TOKEN_KEY");
                    }
                    if(jsonObj.has("ASUS_DROPBOX_TOKEN_SECRET")) {
                        secret = (String)jsonObj.get("ASUS_DROPBOX_TOKEN_SECRET");
                    }
                    if(DBG)Log.d("DropBox.java", "has key: " + (key != null) + "; has secret: " + (secret != null));
            	    APP_KEY = "YOUR_DROPBOX_APP_KEY";
                    APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
                    keyPair = new String[]{key, secret};
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "JSONException key null");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "Exception key null");
                }
            }else{
                // TokenPair accounts use a different app key pair
                TokenPair  mTk = (TokenPair)accountMsg;
                APP_KEY = "YOUR_DROPBOX_TOKENPAIR_APP_KEY";
                APP_SECRET = "YOUR_DROPBOX_TOKENPAIR_APP_SECRET";
                keyPair = new String[]{mTk.key, mTk.secret};
            }
        }
        
        return keyPair;
    }

    @Override
    void onNetworkConnection() {
        
        // Restarts only a current task that is neither cancelled, paused nor running. Its try
        // counter is reset, so it starts without the retry delay and with a full retry budget.
        if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()){
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }
    
    /**
     * Cancels and removes the tasks of Dropbox accounts that are no longer signed in.
     * @param context Context
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Log.d("DropBox.java", "cancelAllTaskByLoginAccount");
        AccountManager accountManager = AccountManager.get(context);
        Account[] dropboxAccount = accountManager.getAccountsByType("com.dropbox.android.account");
        // No Dropbox account left: the current task is cancelled, a download's temp file is
        // deleted, and every group is reported with state 2 and removed.
        if(dropboxAccount.length == 0){
            if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount dropboxAccount.length == 0 remove dropboxAccount data!");
            if(mTaskInfoGroupsList.size() > 0){
                if(null != mCurTask){
                    mCurTask.cancel();
                    if(mCurTask.taskInfo.getTaskType() == 0){
                        File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if(DBG)Log.d("DropBox.java", "isSuccess:" + isSuccess);
                    }
                }
                TaskInfoGroup infoGroup;
                for(int index = 0; index < mTaskInfoGroupsList.size(); index++){
                    infoGroup = mTaskInfoGroupsList.get(index);
                    sendOnTaskStateChanged(infoGroup.currentTask(), 2);
                    removeGroup((DropboxTaskInfoGroup) infoGroup);
                    // removeGroup shrinks the list, so the index steps back to visit the next
                    // group at the same position.
                    index--;
                }
            }
        }else{
            DropboxTaskInfoGroup infoGroup;
            boolean isStartNewTask = false;
            // Otherwise only groups whose account name is no longer on the device are removed. The
            // current task is cancelled only when its group's account is among them, and only then
            // is a new head started.
            for(int index = 0; index < mTaskInfoGroupsList.size(); index++){
                infoGroup = mTaskInfoGroupsList.get(index);
                String accountName = infoGroup.getAccountName();
                if(isContainsAccountName(dropboxAccount, accountName)){
                    if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                }else{
                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    if(null != mCurTask && mCurTask.getGroup().getAccountName().equals(accountName)){
                        if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if(DBG)Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(infoGroup.currentTask(), 2);
                    removeGroup(infoGroup);
                    index--;
                }
            }
            // When the running group was removed, the head of the queue becomes the current task.
            if (isStartNewTask) {
                if (mTaskInfoGroupsList.size() > 0) {
                    DropboxTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(newGroup.getContext(),
                            (DropBoxTaskInfo) newGroup.currentTask());
                    if (mCurTask.isPause() == false) {
                        executeTask(mCurTask);
                    }
                } else {
                    mCurTask = null;
                }
            }
        }
    }

    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            // Exact, case-sensitive match on the account name.
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {

        if (DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] start ------");
            Log.d("DropBox.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                // Only each group's current task is tested, against its local side: the
                // destination for downloads, the source for uploads.
                String destPath = "";
                // local path of the current task: destination for downloads, source otherwise
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                // check whether require to kill current task
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + curGroup.getUuid());
                    }
                    // if file is in running now, first stop it and remove it
                    if (mCurTask != null
                            && mCurTask.getGroup().getUuid().equals(
                            curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
                        }
                        // The running task of a removed group is cancelled and a download's temp
                        // file deleted; the new head is started after the scan.
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // if is Download task, we need to delete the temp
                            // file
                            File deleteFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = deleteFile.delete();
                            if (DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    // Step back because removeGroup shrank the list.
                    i--;
                } else {
                    if (DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                    + " isStartNewTask:" + isStartNewTask);
        }
        if (mTaskInfoGroupsList.size() > 0) {
            // start new Task
            if (isStartNewTask) {
                DropboxTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(newGroup.getContext(),
                        (DropBoxTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                // if task is paused, not start till resume
                if (mCurTask.isPause() == false) {
                    executeTask(mCurTask);
                }
            } else {
                if (DBG) {
                    Log.d("DropBox.java", "don't need to start new task!");
                }
            }
        } else {
            // set null to current task
            mCurTask = null;
        }
        if (DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] end ------");
        }
    }

    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("DropBox.java", "----- [cancel] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }
        // Finds the first group holding a task with this id and reports state 2 for that task. The
        // whole group is removed, not just the task. If it is mCurTask's group, the running
        // operation is stopped, a download's temp file deleted, and the next group started.
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d("DropBox.java", "taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                + curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) {
                            Log.d("DropBox.java", "cancel notify cancel action");
                        }
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("DropBox.java", "  bFound == true "
                                + "mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        // first remove head task, then start next task
                        if (DBG) {
                            Log.d("DropBox.java", "cancel removeGroupAndStartNewOne");
                        }
                        // stop cur task
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                // if is Download task, we need to delete the temp file
                                File deleteFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = deleteFile.delete();
                                if (DBG) {
                                    Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                        removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);

                    } else {
                        // just remove task
                        if (DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }
                        removeGroup((DropboxTaskInfoGroup) curGroup);
                    }
                    break;
                } else {
                    if (DBG) {
                        Log.d("DropBox.java", "  bFound == false");
                    }
                }
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "----- [cancel] end ------");
        }
    }

    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d("DropBox.java", "----- [pause] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }
        // Pausing the current task stops its operation and stores status 3 together with progress,
        // offset and upload id.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isPause()) {
            if (DBG) {
                Log.d("DropBox.java", " @@ found @@ ");
            }
            mCurTask.pause();
            // A paused download is replaced in its group by a clone with cached cleared, wrapped
            // in a new DropBoxIOTask. Late callbacks from the stopped operations then update the
            // old object, not the one that will resume. The clone keeps status 3.
            if (mCurTask.isDownLoadTask()) {
                DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new DropBoxIOTask(mCurTask.context, taskInfo);
            }
        } else if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d("DropBox.java", "taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:"
                                + curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("DropBox.java", " bFound == true "
                                + "mCurTask.getGroup().getUuid():"
                                + mCurTask.getGroup().getUuid());
                    }
                    // For a queued group, the group's current task is marked 3 without a callback,
                    // even when the id named a later task in that group. It then stays paused when
                    // the group reaches the head.
                    new DropBoxIOTask(curGroup.getContext(),
                            (DropBoxTaskInfo) curGroup.currentTask()).setStatus(3, false);
                    break;
                } else {
                    if (DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "----- [pause] end ------");
        }
    }

    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("DropBox.java", "----- [resume] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("DropBox.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
                Log.d("DropBox.java", "  mCurTask offset = " + mCurTask.taskInfo.getOffset());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }
        // The current task restarts only if it is idle and not cancelled: status 4 is stored and
        // reported and the task re-executed. The retry paths in the operation callbacks use this
        // same call.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if (DBG) {
                Log.d("DropBox.java", "resume 1111111");
            }
            mCurTask.resume();
            executeTask(mCurTask);
        } else if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) {
                        Log.d("DropBox.java", "taskId=" + taskId
                                + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:"
                                + curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():"
                                + mCurTask.getGroup().getUuid());
                    }
                    // A queued group's current task is only marked 4. It starts when its group
                    // becomes the head, where only status 3 holds a task back.
                    new DropBoxIOTask(curGroup.getContext(),
                            (DropBoxTaskInfo) curGroup.currentTask()).setStatus(4, false);
                    break;
                } else {
                    if (DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "----- [resume] end ------");
        }
    }

    private void updateTaskStatus(DropBoxIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            // Writes the task's status as it is when this runs on mAddTaskExecutor; newStatus is
            // only logged. Statuses 6 and 3 also store progress, offset and upload id, which
            // readTaskFromDB restores so a chunked upload can continue.
            values.put("task_state", Integer.valueOf(task.taskInfo.status));
            if (DBG) {
                Log.d("DropBox.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            if (task.taskInfo.status == 6
                    || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d("DropBox.java", "updateTaskStatus progress:" + task.taskInfo.progress
                            + " offset:" + task.taskInfo.offset);
                }
                values.put("task_progress", Long.valueOf(task.taskInfo.progress));
                values.put("task_offset", Long.valueOf(task.taskInfo.offset));
                values.put("task_uploadid", task.taskInfo.uploadId);
            }
            int d = mDBProvider.update(
                    "dropbox_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("DropBox.java", "updateTaskStatus failed, "
                        + "filename = " + task.taskInfo.fileName
                        + " newstatus = " + newStatus);
            }
        }
    }

    private void writeGroupToDB(DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d("DropBox.java", "---- writeGroupToDB() start ---- " + "group.getUuid():" + group.getUuid()
                    + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query(
                    "dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP,
                    selection, selectionArgs, null, null, null);
            // Upsert by group_uuid: a matching row is updated, otherwise one is inserted.
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if (cur != null) {
                    cur.close();
                }
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", Long.valueOf(group
                    .getTotalFileSize(false)));
            values.put("group_app_name",
                                                    group.getAppName());
            values.put("group_app_type",
                                                    Integer.valueOf(group.getAppType()));
            values.put("group_account_name",
                                                    group.getAccountName());

            if (DBG) {
                Log.d("DropBox.java", "  group.getId()    =" + group.getUuid() + " hasExit:" + hasExit);
            }
            if (DBG) {
                Log.d("DropBox.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d("DropBox.java", "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d("DropBox.java", "  group.getAppType() =" + group.getAppType());
            }
            if (!hasExit) {
                Log.d("DropBox.java", "dddddd");
                long d = mDBProvider.insert("dropbox_task_group_table", values);
                if (d < 0) {
                    Log.e("DropBox.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                Log.d("DropBox.java", "ffffff");
                int d = mDBProvider.update("dropbox_task_group_table",
                        values, selection, selectionArgs);
                if (d == 0) {
                    Log.e("DropBox.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "---- writeGroupToDB() end ----");
        }
    }

    private void writeTaskToDB(DropboxTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            // Inserts one dropbox_resume_table row per task through one writable database. The
            // first failed insert stops the loop and leaves the earlier rows in place.
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            for (int i = 0; i < newGroup.getCount(); i++) {
                DropBoxTaskInfo curTask = (DropBoxTaskInfo) newGroup.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", curTask.taskId);
                values.put("task_state", Integer.valueOf(curTask.status));
                values.put("task_type", Integer.valueOf(curTask.taskType));
                values.put("directory", Integer.valueOf(curTask.isDirectory ? 1 : 0));
                values.put("file_scr_path", curTask.srcPath);
                values.put("file_tmp_path", curTask.tmpPath);
                values.put("file_parent_path", curTask.parentPath);
                values.put("file_size", Long.valueOf(curTask.size));
                values.put("file_name", curTask.fileName);
                values.put("file_id", curTask.fileId);
                values.put("task_group_uuid", curTask.getGroup().getUuid());
                values.put("task_msg_id", curTask.msgId);
                values.put("task_progress", Long.valueOf(curTask.progress));
                values.put("task_uploadid", curTask.uploadId);
                values.put("task_offset", Long.valueOf(curTask.offset));
                values.put("file_dst_path", curTask.dstPath);
                long d = mDBProvider.insert(db, "dropbox_resume_table", values);
                if (d < 0) {
                    // error handle
                    Log.e("DropBox.java", "insert db fail");
                    return;
                }
            }
        }
    }

    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d("DropBox.java", "removeGroupFomeDbByID for " + id + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            // Deletes by row id, which lets readTaskGroupFromDB drop groups saved without a usable
            // uuid.
            String selection = "(_id = ?)";
            String[] selectionArgs = {(id + "")};
            int lines = mDBProvider.delete(
                    "dropbox_task_group_table",
                    selection, selectionArgs);
            if (DBG) {
                Log.d("DropBox.java", "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }

    class DropBoxIOTask
    {
        Context context;
        /**
         * Handles of the operations a task may have in flight. Each is set when its AsyncTask
         * starts and cleared in its onPostExecute, so cancel and pause stop only live ones.
         * Several DropBoxIOTask objects may wrap the same task info: pause and resume create
         * short-lived ones just to set a status.
         */
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;

        DropBoxTaskInfo taskInfo;

        DropBoxIOTask(Context context, DropBoxTaskInfo taskInfo)
        {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public DropboxTaskInfoGroup getGroup()
        {
            return (DropboxTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken()
        {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex()
        {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize()
        {
            return getGroup().getProgressSize();
        }

        void setStatus(final int newState, boolean sendCallback)
        {
            if(DBG)
            {
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus start ------");
                Log.d("DropBox.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  last status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  new  status = " + newState);
                Log.d("DropBox.java", "  sendCallback = " + sendCallback);
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus end ------");
            }

            // Once cancelled (status 2), a task ignores every later status change.
            if (!isCancel())
            {
                // A change updates memory at once, queues the database write on mAddTaskExecutor
                // and, if asked, sends the state callback. An unchanged status 3 only re-sends the
                // callback; any other unchanged status does nothing.
                if (taskInfo.getStatus() != newState)
                {
                    taskInfo.setStatus(newState);
                    // persist the new status off the caller's thread
                    mAddTaskExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateTaskStatus(DropBoxIOTask.this, newState);
                        }
                    });

                    if (sendCallback)
                            sendOnTaskStateChanged(taskInfo, newState);
                }
                else
                {
                    if (taskInfo.getStatus() == 3)
                    {
                        if (sendCallback)
                            sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        boolean isCancel()
        {
            // Status 2 is what cancel() sets, and status 3 is what pause() sets.
            return taskInfo.getStatus() == 2;
        }

        boolean isPause()
        {
            return taskInfo.getStatus() == 3;
        }

        boolean isRunning()
        {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask()
        {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask()
        {
            return taskInfo.isUpLoadingType();
        }

        void cancel()
        {
            if(DBG)
            {
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
            }

            // Only a running task has operations to stop. cancel(true) also interrupts the worker
            // thread, which ends a retry sleep.
            if (isRunning())
            {
                if (isDownLoadTask())
                {
                    if (getModifiedTimeOperation != null)
                    {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }

                    if (downloadOperation != null)
                    {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }


                    if (copyOperation != null)
                    {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }

                    if (executeDownloadOperation != null)
                    {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                }

                else if (isUpLoadTask())
                {
                    if (uploadOperation != null)
                    {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }

            // Status 2 is set even for a task that was not running.
            setStatus(2, true);
        }

        void pause()
        {
            if(DBG)
            {
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause end ------");
            }

            // Pauses a running task or one with status 0; any other status is left as it is.
            if (this.isRunning() || taskInfo.getStatus() == 0)
            {
                if (isDownLoadTask())
                {
                    if (getModifiedTimeOperation != null)
                    {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }

                    if (downloadOperation != null)
                    {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }

                    if (copyOperation != null)
                    {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }

                    if (executeDownloadOperation != null)
                    {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                }

                else if (isUpLoadTask())
                {
                    if (uploadOperation != null)
                    {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume()
        {
            if(DBG)
            {
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume end ------");
            }

            if (!isCancel())
            {
                // Only stores and reports status 4; the caller starts the work through
                // executeTask.
                setStatus(4, true);
            }
        }
    }
    private void removeGroupFomeDbByUUID(String groupUUID)
    {
        if(DBG)
            Log.d("DropBox.java", "removeGroupFomeDbByUUID for " + groupUUID + " mDBProvider:" +mDBProvider);

        int lines = 0;
        if(mDBProvider != null)
        {
            String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = new String[] {groupUUID};
            // Deletes the group row. Task rows go separately through removeTaskByGroupUUId, and
            // the callers queue both together.
            lines = mDBProvider.delete("dropbox_task_group_table", whereClause, whereArgs);

            if(DBG)
                Log.d("DropBox.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }
    private void removeTaskByGroupUUId(String groupUUID)
    {
        if(DBG)
            Log.d("DropBox.java", "removeTaskByGroupId for " + groupUUID + " mDBProvider:" +mDBProvider);

        int lines = 0;
        if(mDBProvider != null)
        {
            String whereClause = "(task_group_uuid = ?)";
            final String[] whereArgs = new String[] {groupUUID};
            // Deletes every task row of the group.
            lines = mDBProvider.delete("dropbox_resume_table", whereClause, whereArgs);

            if(DBG)
                Log.d("DropBox.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(Context context)
    {
        if(DBG)
            Log.d("DropBox.java", "readTaskGroupFromDB  mDBProvider:" + mDBProvider);

        ArrayList<DropboxTaskInfoGroup> list = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null)
        {
            Cursor cur = mDBProvider.query("dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP, null, null, null,
                    null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null)
            {
                while (cur.moveToNext())
                {
                    int bakgrndType = 0;
                    // Column positions follow COLS_DROPBOX_TASK_GROUP: row id, uuid, token, total
                    // size, app name, app type and account name.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    bakgrndType = cur.getInt(5);
                    String accountName = cur.getString(6);
                    if(DBG)
                        Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" +uuid + " totalFileSize:" +totalFileSize);

                    // A group needs both uuid and token to be rebuilt. A rebuilt group with no
                    // tasks, including one emptied because a task was saved cancelled, is also
                    // discarded.
                    if (uuid != null && uuid.length() != 0 && token != null && token.length() != 0)
                    {
                        DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(
                                context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(bakgrndType);
                        newGroup.setAccountName(accountName);
                        readTaskFromDB(newGroup);

                        if(DBG)
                            Log.d("DropBox.java", "readTaskGroupFromDB newGroup.getCount():" + newGroup.getCount());

                        if (newGroup.getCount() > 0)
                        {
                            list.add(newGroup);
                        }
                        else
                        {
                            invalidGroups.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("DropBox.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                    else
                    {
                        // missing uuid or token, the group can't be resumed
                        Log.e("DropBox.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }
                }
            }

            if (cur != null)
            {
                cur.close();
            }

            if(DBG)
                Log.d("DropBox.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            // Invalid groups are deleted only after the cursor is closed: the group row by id and,
            // when a uuid exists, its task rows.
            if (invalidGroups.size() > 0)
            {
                for (int i = 0; i < invalidGroups.size(); i++)
                {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG)
                        Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:" + i + " id=" +id + " uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    if(uuid != null && uuid.length() > 0)
                    {
                        if(DBG)
                            Log.d("DropBox.java", "1111 removeTaskByGroupUUId");
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return list;
    }


    private void readTaskFromDB(DropboxTaskInfoGroup group)
    {
        if(DBG)
        {
            Log.d("DropBox.java", "readTaskFromDB group.getUuid():" + group.getUuid() +
                            " mDBProvider:" +mDBProvider);
        }

        if (mDBProvider != null && group != null
                    && group.getUuid() != null && group.getUuid().length() > 0)
        {
            if(DBG)
                Log.d("DropBox.java", "readTaskFromDB group.getUuid() 1");

            String whereClause =  "(task_group_uuid = ?)";
            final String[] whereArgs = new String[]
            {
                    group.getUuid()
            };
            Cursor cur = mDBProvider.query("dropbox_resume_table",
                                                    ConstantValue.COLS_DROPBOX,
                                                    whereClause,
                                                    whereArgs,
                                                    null, null, null);

            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;

                while (cur.moveToNext())
                {
                    // Reads by position in COLS_DROPBOX; position 12 is not read.
                    int tasktype = cur.getInt(3);
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);

                    int _status = cur.getInt(2);
                    taskInfo.status = _status;

                    // The directory flag is stored as 1 or 0.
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
                    taskInfo.uploadId = cur.getString(15);
                    taskInfo.offset = cur.getLong(16);


                    if(DBG)
                    {
                        Log.d("DropBox.java", "----- [readTaskFromDB]  start ------");
                        Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                        Log.d("DropBox.java", "  offset = " + taskInfo.getOffset());
                        Log.d("DropBox.java", "----- [readTaskFromDB]  end ------");
                    }

                    // A single row saved with status 2 empties the whole group, which the caller
                    // then deletes.
                    if (taskInfo.status == 2)
                    {
                        if(DBG)
                            Log.d("DropBox.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }

                    // Rows with status 5 count toward progress. Example: rows with statuses 5
                    // (folder), 5 (1000 bytes), 5 (3000 bytes) and 3 (500 bytes) give
                    // progressIndex 3 and progressSize 4000. The index is a count, so it names the
                    // first unfinished task only when finished rows come first in the cursor.
                    if (taskInfo.status == 5)
                    {
                        progressIndex += 1;
                        if (!taskInfo.isDirectory())
                        {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    // Every row of a group not cancelled is added in cursor order, finished ones
                    // included.
                    group.addTask(taskInfo);
                }

                if(DBG)
                    Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());

                if (group.getCount() > 0)
                {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }

                if(DBG)
                    Log.d("DropBox.java", "readTaskFromDB(), progressIndex="
                    + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
            }

            if (cur != null)
            {
                cur.close();
            }
        }
    }

    /***
     * A request to make a chunked, resumable file upload. The chunked upload is
     * ended either because the user called {@link #abort()} or because an
     * exception was thrown by the {@link #upload()} call.
     */
    protected static final class ChunkedUploadRequest {
        /**
         * Socket timeout of 3 * 60 * 1000 = 180000 ms for one chunk.
         *
         * Socket timeout for a single chunk request: 180,000 ms.
         */
        // 3 min.
        private static final int UPLOAD_SO_TIMEOUT_MS = 3 * 60 * 1000;

        /**
         * Kept so abort() cancels the same HTTP call that upload() runs.
         */
        private final HttpUriRequest request;
        private final Session session;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        /**
         * Allows an in-progress upload to be canceled.
         **/
        public void abort() {
            request.abort();
        }

        /**
         * Executes the chunked upload.
         *
         * @throws DropboxPartialFileException If the upload is canceled before it can complete.
         **/
        public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException {
            HttpResponse hresp;
            try {
                hresp = RESTUtility.execute(session, request, UPLOAD_SO_TIMEOUT_MS);
            } catch (DropboxIOException e) {
                // abort() makes the running execute fail with an IO error. That case is reported
                // as a partial file, so callers can tell a user abort from a network failure.
                // Aborting the request makes the execute call fail with an I/O error, so
                // isAborted() is checked to report a deliberate cancel as
                // DropboxPartialFileException(-1) and tell it apart from a real network failure,
                // which is rethrown unchanged.
                if (request.isAborted()) {
                    // Didn't receive response because the upload was aborted
                    // -1 means we don't know the length.
                    throw new DropboxPartialFileException(-1);
                } else {
                    throw e;
                }
            }

            // The response body is expected to be a JSON object. Its fields become the returned
            // ChunkedUploadResponse.
            // The response body is parsed as a JSON object, whose fields hold the new offset and
            // upload id.
            @SuppressWarnings("unchecked")
			Map<String, Object> fields = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);
            return new DropboxAPI.ChunkedUploadResponse(fields);
        }
    }

    final class DropBoxTaskInfo extends TaskInfo implements Cloneable
    {
        private String parentPath = null;
        private String fileId = null;
        /**
         * Set when a download is served by copying from the cache; pause clears it on the clone.
         */
        private boolean cached = false;

        /**
         * Server session id of a chunked upload, persisted with the offset so a restarted upload
         * continues.
         */
        private String uploadId = null;

        public DropBoxTaskInfo(int taskType, TaskInfoGroup group)
        {
            super(taskType, DropBox.this.getCloudType(),group);
        }

        @Override
        public void setTaskId(String taskId)
        {
            this.taskId = taskId;
        }

        public String getFileId()
        {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }



        @Override
        protected Object clone() {
            // Copies the listed fields into a new task of the same type and group. Object
            // references such as msgObj and the copyfile array are shared, not duplicated. Fields
            // not listed, such as tryCounter and isNewTask, are not carried over.
            DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(getTaskType(),getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.fileName = this.fileName;
            newTaskInfo.srcPath = this.srcPath;
            newTaskInfo.tmpPath = this.tmpPath;
            newTaskInfo.dstPath = this.dstPath;
            newTaskInfo.progress = this.progress;
            newTaskInfo.size = this.size;
            newTaskInfo.isDirectory = this.isDirectory;
            newTaskInfo.lastModifidTime = this.lastModifidTime;
            newTaskInfo.status = this.status;
            newTaskInfo.errorMsg = this.errorMsg;
            newTaskInfo.parentPath = this.parentPath;
            newTaskInfo.fileId = this.fileId;
            newTaskInfo.cached = this.cached;
            newTaskInfo.msgObj = this.msgObj;
            newTaskInfo.replyto = this.replyto;
            newTaskInfo.copyDir = this.copyDir;
            newTaskInfo.copyfile = this.copyfile;
            newTaskInfo.msgId = this.msgId;
            newTaskInfo.uploadId = this.uploadId;
            newTaskInfo.offset = this.offset;

            return newTaskInfo;
        }
    }
}
