/*
 * Queues and runs Baidu PCS uploads and downloads. Each request that arrives as a Messenger
 * message is expanded into a group of per-file tasks, written to two SQLite tables and appended to
 * mTaskInfoGroupsList. Only one task runs at a time, held in mCurTask: startNewTask moves on
 * within its group, and removeGroupAndStartNewOne drops a finished or failed group and starts the
 * head of the queue. Intake and every database write go through the single-threaded
 * mAddTaskExecutor, while transfers, cache checks, copies and temp-file moves run one after
 * another on mIOTaskExecutor. Downloads resume from the temp file's length, reuse a verified
 * cached copy and retry transient failures. Pause, resume, cancel, account removal and SD-card
 * removal all work by changing the task states that BaiDuPCSIOTask.setStatus stores and reports.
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
import com.baidu.pcs.BaiduPCSClient;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import android.content.ContentValues;
import android.accounts.Account;
import android.accounts.AccountManager;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import org.apache.http.HttpResponse;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/*
 * Manages Baidu PCS cloud download and upload tasks.
 */
/**
 * Cloud backend whose requests (upload, cancel, state queries) run as task groups kept in
 * mTaskInfoGroupsList; only mCurTask is run at any one time.
 *
 * Move and copy operations run on mIOTaskExecutor, a single thread, so they execute one at a time
 * in submission order and never touch the same destination directory concurrently.
 *
 * Drives the task groups for this cloud type. Only one IO task runs at a time, held in mCurTask.
 * Group order in mTaskInfoGroupsList decides which group starts next.
 */
public class BaiDuPCS extends CloudBase {

    /**
     * Task group that also carries the account token read from the request's storage object.
     *
     * The token is the JSON text that createBaiduPcsTokens reads for each task of the group.
     *
     * Per-account task group that also carries that account's token.
     *
     * Non-static inner class, so each group takes its cloud type from the owning BaiDuPCS
     * instance. The token is stored with the group and written to the group_token column by
     * writeGroupToDB.
     *
     * A task group that also carries the token read from and stored with its row.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        // token value
        private String token = null;
        /**
         * Takes its cloud type from the enclosing BaiDuPCS, so a group can only be built through
         * an instance of it. The token is the account text exactly as it arrived with the request
         * or as it was read from the group_token column; it is parsed only later, when a transfer
         * starts. readTaskGroupFromDB skips rows whose token is empty, so every group rebuilt from
         * the database carries a non-empty token.
         */
        public BaiDuPCSTaskInfoGroup(Context context, String uuid, String token) {
            super(context, BaiDuPCS.this.getCloudType(), uuid);
            this.token = token;
        }

        /**
         * Read through BaiDuPCSIOTask.getGroupToken each time an upload or download step starts,
         * so a token replaced with setToken applies to the next step, not to a transfer already in
         * flight.
         */
        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private static final String TAG = "BaiDuPCS.java";
    // Debug
    private static final boolean DBG = MgrLog.DBG;
    private static final boolean isDirectUpload = true;

    /**
     * Holds message ids whose add request was cancelled by cancelTaskByMsgId before its group was
     * queued. download checks this list before and after expanding the remote files, and removes
     * the id once the request has been answered.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * One client shared by every request, created lazily by getBaiduPCSClient. Each upload step
     * and each download add sets its access token just before use, so the token left on it is the
     * one from the most recent caller.
     */
    private BaiduPCSClient mBaiduPCSClient = null;

    private static final int PAGE_SIZE = 200;
    private static final int BUFFER_SIZE = 1024 * 1024;

    // Task List
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();

    /**
     * Both executors are single-threaded, so the AsyncTasks submitted to each one run strictly one
     * after another in submission order.
     *
     * Single thread, so queued add tasks and database writes never overlap and run in submission
     * order.
     *
     * One worker thread keeps status writes and other queued work in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Uploads, downloads, cache verification, cache copies and temp-file moves for the current
     * task all queue here. A new transfer step therefore never starts while an earlier IO
     * AsyncTask is still in doInBackground; its onPostExecute still runs on the main thread.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    // Downloading or uploading task
    private BaiDuPCSIOTask mCurTask;
    // DB provider
    private DBProvider mDBProvider;

    /**
     * Remote root prefixed to every cloud path sent to the server and cut off every path read back
     * in getFileInfo and getFolderList. The same literal is repeated inline at each of those
     * places.
     */
    private static final String mbRootPath = "/apps/asus";
    /**
     * Block digests collected by uploadSupportBreakPoint, one appended for each HTTP 200 reply, in
     * call order. createJson can turn such a list into the block_list text that createsuperfile
     * takes.
     */
    private List<String> md5 = new ArrayList<String>();

    public BaiDuPCS() {
        super(false, false);
    }
    @Override
    public int getCloudType() {
        return 7;
    }
    /**
     * Only records the id; nothing that is already running is stopped. A download add request
     * still waiting in mAddTaskExecutor finds the id and discards its group.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Compares only each group's current task, in queue order, and returns the first whose msgId
     * matches. A task elsewhere in a group is never returned, and null comes back when no current
     * task matches.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                BaiDuPCSTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }

        return null;
    }

    /**
     * Reports one entry per queued group, using that group's current task and its stored progress,
     * so the caller learns about every pending request and not only the running one.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                BaiDuPCSTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Re-sends only the running task's progress; waiting groups are not reported, and nothing is
     * sent while no task is current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates mDBProvider and loads the saved groups in the background on
     * mAddTaskExecutor; later calls only re-announce a paused current task. Because loading shares
     * the single intake thread, it never overlaps an add request's database writes.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        Log.d(TAG, "initDb");
        if (mDBProvider != null) {
            if (DBG) Log.d(TAG, "mDBProvider != null" + " && mCurTask=" + mCurTask);
            // setStatus repeats the callback when the state is already 3, so this tells the caller
            // again that the current task is paused.
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3, true);
            }
            return;
        }

        final ExecutorService executor = mAddTaskExecutor;
        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<BaiDuPCSTaskInfoGroup>>() {

            @Override
            protected ArrayList<BaiDuPCSTaskInfoGroup> doInBackground(Void... params) {
                // Besides building the groups, readTaskGroupFromDB deletes rows it finds invalid,
                // so this step also cleans the tables.
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<BaiDuPCSTaskInfoGroup> result) {
                if (result != null && result.size() > 0) {
                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                    boolean bShouldRun = false;
                    // A task is started only when nothing was queued before the merge; if a group
                    // is already running, the loaded groups wait behind it.
                    if(mTaskInfoGroupsList.size() == 0) {
                        bShouldRun = true;

                    }

                    // Loaded groups are appended after any groups added meanwhile, and groups
                    // whose account is no longer on the device are dropped before anything is
                    // started.
                    mTaskInfoGroupsList.addAll(result);
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    // The size check matters because cancelAllTaskByLoginAccount may have removed
                    // every loaded group.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        BaiDuPCSTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A task saved while paused is not restarted; its paused state is
                        // announced again instead.
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask);
                        } else {
                            if (DBG) Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        // When a task was already current, a failed one is run again here and a
                        // paused one is re-announced, so loading the database also acts as a retry
                        // trigger.
                        Log.d(TAG, "initDb 22222");
                        executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d(TAG, "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    void upload(final Context context, Message msg) {
        Log.d(TAG, "upload");
        Bundle bundle = msg.getData();
        // The class loader must be set before getParcelable so that unparcelling can resolve the
        // app's MsgObj class.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // Every rejected request is answered through sendOnAddTaskError with task type 1; a
        // missing target path or storage name uses code 5, the other checks use 999.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        // The storage object's account field carries the token text; the cast means any value that
        // is not a String fails here with a ClassCastException.
        final String token = (String) msgObj.getStorageObj().getAccount();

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

        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        final ExecutorService executor = mAddTaskExecutor;
        // Building the group and writing it to both tables happen on mAddTaskExecutor; queueing,
        // state callbacks and starting the transfer happen afterwards in onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup>() {

            protected BaiDuPCSTaskInfoGroup doInBackground(Void... unused) {
                BaiDuPCSTaskInfoGroup result = new BaiDuPCSTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                result.setAppName(msgObj.getAppName());
                result.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                result.setAccountName(msgObj.getStorageObj().getStorageName());
                result.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + result.getAppType()
                    + ", isShowNotification:" + msgObj.isShowNotificationBar());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String topDstDir = targetfile.getFullPath();
                if (DBG) Log.d(TAG, "topDstDir=" + topDstDir);
                String msgId = msgObj.getMsgId();

                // FileUtility.expandFiles flattens the chosen local files and folders into one
                // list with a total size; the parent of its first entry marks the top level of the
                // selection.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility
                        .expandFiles(copyFileObj);
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                if (DBG) Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);

                for (File file : expandFilesInfo.expandfiles) {
                    // Task type 1 is upload, the value executeTask dispatches to
                    // executeUploadTask.
                    BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(1, result);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if (DBG) Log.d(TAG, "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());

                    if (DBG) Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only top-level entries get a destination now. Example: uploading
                    // /sdcard/Photos to /backup gives the Photos task destination /backup; its
                    // child a.jpg gets none until the Photos directory task succeeds and
                    // updateDirectory sets it to /backup/Photos.
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }
                    // Directories keep the default size; they are created remotely with makeDir
                    // and never reach the quota check in executeUploadTask.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) Log.d(TAG, "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());

                    // The cache directory is recorded as the temp path; the upload step itself
                    // reads straight from the source file.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    result.addTask(taskInfo);
                }

                // An empty expansion, or a first source on a removed external SD card, returns
                // null and onPostExecute answers with an empty-group error. Otherwise the group is
                // rewound to its first task, given the expanded total size and written to both
                // tables before it is queued.
                if(result.getCount() > 0) {
                    if (isExternalSdcardRemoved(context, result.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        return null;
                    }

                    result.moveToFrist();
                    result.setTotalFileSize((long) expandFilesInfo.totalSize);
                    writeTaskToDB(result);
                    writeGroupToDB(result);
                }else {
                    return null;
                }
                return result;
            }

            protected void onPostExecute(final BaiDuPCSTaskInfoGroup result) {
                if(result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // A group whose account disappeared while it was being built is not queued. Its
                // rows were just written on this same single-thread executor, so the queued delete
                // runs after the inserts.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    executor.execute(new Runnable() {
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                    return;
                }

                // The transfer starts only when the queue was empty before this add; otherwise the
                // new group waits and its first task is reported with state 7.
                boolean bShouldRun = false;
                if(mTaskInfoGroupsList.size() == 0) {
                    bShouldRun = true;
                }
                Log.d(TAG, "upload bShouldRun:" + bShouldRun + ", result.size():" + result.getCount());
                mTaskInfoGroupsList.add(result);
                if (bShouldRun) {
                    mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) result.currentTask());
                    Log.d(TAG, "upload" + " !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                         mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "upload add new task");
                    sendOnTaskStateChanged((BaiDuPCSTaskInfo)result.currentTask(), 7);
                    // Adding a request also acts as a retry trigger: a failed current task is run
                    // again and a paused one is re-announced.
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Checks the local source, builds the remote path and runs one upload step for task on
     * mIOTaskExecutor. onPostExecute then either moves on in the group, fails the task and removes
     * its group, or leaves the task in error with the group still queued. Called directly from
     * upload for a first group and through executeTask for every later task.
     */
    private void executeUploadTask(final BaiDuPCSIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String dest_Path = "";
        // A root destination avoids a double slash: destination / and file a.txt give /a.txt,
        // while /docs gives /docs/a.txt.
        if (("/").equals(task.taskInfo.getDstPath())) {
            dest_Path = task.taskInfo.getDstPath() + task.taskInfo.fileName;
        } else {
            dest_Path = task.taskInfo.getDstPath()+ "/" + task.taskInfo.fileName;
        }
        if (DBG) {
            Log.d("BaiDuPCS.java", "executeUploadTask" + " desPath:" + dest_Path +
                  ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:"+task.taskInfo.getFileName());
            Log.d("BaiDuPCS.java", "desPath.length()=" + dest_Path.length());
            Log.d("BaiDuPCS.java", "file=" + file);
            Log.d("BaiDuPCS.java", "file.exists()=" + file.exists());
            Log.d("BaiDuPCS.java", "file.length()=" + file.length());
            Log.d("BaiDuPCS.java", "task.taskInfo.progress=" + task.taskInfo.progress);
        }
        // The source must still exist and be at least as long as the stored progress; otherwise
        // the task fails with code 104 and its whole group is removed.
        if (dest_Path == null || dest_Path.length() == 0 ||
            file == null || !file.exists() ||
            file.length() < task.taskInfo.progress) {
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.e("BaiDuPCS.java", "  desPath= " + dest_Path);
            Log.e("BaiDuPCS.java", "  file.exists() = " + file.exists());
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (DBG) {
            Log.d("BaiDuPCS.java", "before dest_Path:" + dest_Path);
        }
        // Strips one trailing dot: /backup/notes. becomes /backup/notes, and /backup/a.. becomes
        // /backup/a. with one dot left.
        if (dest_Path.endsWith(".")) {
            dest_Path = dest_Path.substring(0, dest_Path.lastIndexOf("."));
        }
        if (DBG) {
            Log.d("BaiDuPCS.java", "after dest_Path:" + dest_Path);
        }
        final String destPath = dest_Path;
        // A source on a removed SD card ends the group with state 2, the state isCancel checks
        // for, rather than with an error code.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e("BaiDuPCS.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // State 1 is stored and reported before the AsyncTask is queued, so the change is visible
        // even while the upload waits behind earlier IO work.
        task.setStatus(1, true);
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            // These fields pass results from doInBackground to onPostExecute; the error fields are
            // set only on failure paths, and lastProcess holds the byte count last reported so
            // progress messages can be throttled.
            private int errorCode;
            private String errorString;
            private boolean result = false;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The token is parsed from the group's account text on every run, so a group
                    // read back from the database uploads with the token stored in its row; a
                    // missing token fails with code 4.
                    String token = createBaiduPcsTokens(task.getGroupToken());
                    if (token == null) {
                        errorCode = 4;
                        errorString = "TOKEN_IS_INVALIDATE";
                        return result;
                    }
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                    if (mBaiduPCSClient != null) {
                        // A directory task only creates the remote folder under the root prefix
                        // and counts as success; onPostExecute then passes this folder's path to
                        // its children through updateDirectory.
                        if (task.taskInfo.isDirectory) {
                            mBaiduPCSClient.makeDir("/apps/asus" + destPath);
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                                Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                                Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                            }
                            result = true;
                        } else {
                            BaiduPCSActionInfo.PCSQuotaResponse pCSQuotaInfoResponse;
                            // Space is compared in whole MiB: total and used are each shifted
                            // right by 20 before subtracting. Example: a 5 MiB file against 3 MiB
                            // free fails with code 3, while a file under 1 MiB shifts to 0 and
                            // passes whenever the free amount is not negative.
                            pCSQuotaInfoResponse = mBaiduPCSClient.quota();
                            long totalSpace = pCSQuotaInfoResponse.total >> 20;
                            long usedSpace = pCSQuotaInfoResponse.used >> 20;
                            Log.d("BaiDuPCS.java", "account info totalSpace:" + totalSpace + "MB, used:" + usedSpace
                                  + "MB");
                            if((task.taskInfo.size >> 20) > (totalSpace - usedSpace)) {
                                Log.e("BaiDuPCS.java", "executeUploadTask directupload insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                return false;
                            }
                            Log.d("BaiDuPCS.java", "task.taskInfo.getSrcPath()=" + task.taskInfo.getSrcPath() + "mbRootPath+destPath=/apps/asus" + destPath);
                            BaiduPCSActionInfo.PCSFileInfoResponse response = null;
                            // Client progress is forwarded through publishProgress at the interval
                            // the listener asks for, and toContinue lets a cancelled AsyncTask
                            // stop the client's transfer.
                            BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {

                                @Override
                                public long progressInterval() {
                                    return 1000;
                                }

                                @Override
                                public void onProgress(long bytes, long total) {
                                    if(DBG) {
                                        Log.d("BaiDuPCS.java", "bytes=" + bytes + "total=" + total);
                                    }
                                    publishProgress(bytes, total);
                                }

                                @Override
                                public boolean toContinue() {
                                    if (isCancelled()) {
                                        result = false;
                                        return false;
                                    }
                                    return true;
                                }
                            };
                            // small files are uploaded directly, larger ones try a cloud match first
                            if(file.length() < 256*1024) {
                                // A zero-byte local file is reported as uploaded without any
                                // request being sent.
                                if(file.length() == 0) {
                                    return true;
                                }
                                response = mBaiduPCSClient.uploadFile(task.taskInfo
                                                                      .getSrcPath(), "/apps/asus"
                                                                      + destPath, listener);
                            } else {
                                // From 256 KiB up, the client's match-then-upload call is used;
                                // both calls take the same remote path and listener.
                                response = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(),
                                                                                 "/apps/asus" + destPath, listener);
                            }
                            BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = response.status;
                            Log.d("BaiDuPCS.java", "11 responseCode.errorCode=" + responseCode.errorCode);
                            Log.d("BaiDuPCS.java", "11 responseCode.message=" + responseCode.message);
                            //31061, "file already exists"
                            if (responseCode.errorCode == 0) {
                                result = true;
                            } else if (responseCode.errorCode == 31061) {
                                if(DBG) {
                                     Log.d("BaiDuPCS.java", "in executeUploadTask,file has existed on cloud,try to change name.");
                                }
                                // A name clash is resolved by retrying once with the local time
                                // appended before the extension: /docs/a.txt at 14:05:09 becomes
                                // /docs/a_140509.txt. The dot must lie after the last slash, so
                                // /v1.2/readme becomes /v1.2/readme_140509 and the folder name is
                                // untouched.
                                String newfilename;
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                int dotIndex = destPath.lastIndexOf('.');
                                if (dotIndex <= destPath.lastIndexOf('/')) {
                                    dotIndex = destPath.length();
                                }
                                newfilename = destPath.substring(0, dotIndex) + "_"
                                    + df.format(new Date()).replaceAll(":", "")
                                    + destPath.substring(dotIndex);
                                if(DBG) {
                                    Log.d("BaiDuPCS.java", "newfilename:/apps/asus" + newfilename);
                                }
                                if(file.length() < 256*1024) {
                                    if(file.length() == 0) {
                                        return true;
                                    }
                                    responseCode = mBaiduPCSClient.uploadFile(task.taskInfo
                                                                          .getSrcPath(), "/apps/asus"
                                                                        + newfilename, listener).status;
                                } else {
                                    responseCode = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(),
                                                                            "/apps/asus" + newfilename, listener).status;
                                }
                                // A second clash on the new name is treated as success too; any
                                // other server error is translated by parseErrMsg and fails the
                                // step.
                                if (!(responseCode.errorCode == 0 || responseCode.errorCode == 31061)) {
                                    Log.e("BaiDuPCS.java", "11  responseCode.errorCode:" + responseCode.errorCode);
                                    errorCode = parseErrMsg(responseCode.errorCode);
                                    errorString = responseCode.message;
                                    return false;
                                }
                                return true;
                            } else {
                                Log.e("BaiDuPCS.java", "task.taskInfo.size == 0 upload fail!" );
                                // parseErrMsg turns the server's number into one of the internal
                                // codes that isRemovedByErrorCode sorts in onPostExecute.
                                errorCode = parseErrMsg(responseCode.errorCode);
                                errorString = responseCode.message;
                                return false;
                            }
                        }
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                            Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                            Log.d("BaiDuPCS.java", "destPath=" + destPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Exceptions map to fixed codes: missing file 104, other IO 206, JSON and
                    // anything else 999. result stays false, so all of them reach the failure
                    // branches of onPostExecute.
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (JSONException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Updates arriving after a pause or cancel are dropped so they cannot overwrite
                // what was reported for the stopped task.
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                if (DBG) {
                    Log.d("BaiDuPCS.java", "executeUploadTask" + " curProcess:" + curProcess + " values[1]:"
                          + values[1]);
                }
                task.taskInfo.progress = curProcess;
                // A message goes out only after more than 1% of the total or more than 512 KiB
                // since the last one. For a 10 MiB file that is at least 104,858 bytes apart; for
                // a 100 MiB file the 512 KiB limit is reached first.
                if (((curProcess - lastProcess) > (values[1] * 0.01))
                    || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  result =" + result);
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                    Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                    Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute end ------");
                }
                // The reference is cleared before anything else so cancel and pause no longer try
                // to stop a finished operation; a result arriving after a pause or cancel is then
                // ignored.
                task.uploadOperation = null;
                if (task.isCancel() || task.isPause()) return;
                // On success the progress is forced to 100%, the task is marked 5, a directory
                // hands its remote path to its waiting children, and the group moves on.
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, destPath);
                    }
                    startNewTask(task);
                } else if (isRemovedByErrorCode(errorCode) == 0) {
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
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Reads the block_list array of a JSON object into strings, in array order, as the reverse of
     * createJson; a missing block_list throws JSONException.
     */
    public List<String> parsefileMD5(String json) throws JSONException {
        if(DBG) {
            Log.d("BaiDuPCS.java", "parsefileMD5");
        }
        // This local list shadows the md5 field, so parsing never touches the digests collected by
        // uploadSupportBreakPoint.
        List<String> md5 = new ArrayList<String>();
        JSONTokener jsonTokener1 = new JSONTokener(json);
        JSONObject object1 = (JSONObject) jsonTokener1.nextValue();
        JSONArray jsonArray = object1.getJSONArray("block_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            md5.add(i, String.valueOf(jsonArray.get(i)));
        }
        return md5;
    }
    /**
     * Wraps the digests as a JSON object whose block_list array holds each entry as text; an empty
     * list yields an empty array.
     */
    public String createJson(List<String> md5) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray json_array = new JSONArray();
        for (int i=0; i<md5.size(); i++) {
            json_array.put(i,String.valueOf(md5.get(i)));
        }
        json.put("block_list", json_array);
        String json_md5 = json.toString();
        return json_md5;
    }

    /**
     * Returns the md5 member of a single JSON object; uploadSupportBreakPoint calls it on the body
     * of each block upload reply.
     */
    public String parseJson(String json) throws JSONException {
        JSONTokener jsonTokener = new JSONTokener(json);
        JSONObject object1 = (JSONObject) jsonTokener.nextValue();
        String Md5;
        Md5 = (String) object1.get("md5");
        return Md5;
    }

    /**
     * Extracts the access token from the account text, which must be a String holding a JSON
     * object with the token key. Null input, another type, text that is not JSON, or a missing key
     * all return null, which the callers turn into error 4.
     */
    private String createBaiduPcsTokens(Object accountMsg){
        if(accountMsg == null){
            return null;
        }
        if(accountMsg instanceof String){
            try{
                String token = null;
                JSONObject obj = new JSONObject((String) accountMsg);
                if (obj.has("ASUS_BAIDUPCS_TOKEN")) {
                  token = (String) obj.get("ASUS_BAIDUPCS_TOKEN");
                }
                if (token == null) {
                  return null;
                }
                return token;
            }catch(JSONException e){
              e.printStackTrace();
              return null;
            }catch(Exception e){
              e.printStackTrace();
              return null;
            }
        }
        return null;
    }

   /**
    * Asks the PCS REST service to assemble a file at path from blocks already uploaded,
    * overwriting an existing file; blocklist, the text createJson builds, goes in the param form
    * field. Returns the raw HTTP status, reads the body only on 200 and only for logging, and
    * releases the connection even when the call throws.
    */
   public int createsuperfile(String blocklist, String path, String token)
    throws FileNotFoundException, IOException, Exception {
       if (DBG) {
           Log.d("BaiDuPCS.java", "createsuperfile");
        }
       final HttpClient hc = new HttpClient();
       final String url = "https://pcs.baidu.com"
           +"/rest/2.0/file?method=createsuperfile&path="+path
           +"&access_token="+token+"&ondup=overwrite";
       PostMethod post = new PostMethod(url);
       int responseCode;
       try {
           post.setParameter("param",blocklist);
           responseCode = hc.executeMethod(post);
           if (DBG) {
               Log.d("BaiDuPCS.java", "responseCode=" + responseCode);
           }
           if (responseCode == 200) {
               String responseString = post.getResponseBodyAsString();
               if (DBG) {
                    Log.d("BaiDuPCS.java", "responseString=" + responseString);
                }
            }
        }finally {
           post.releaseConnection();
        }
        return responseCode;
   }

    /**
     * Uploads one block of bytes as a temporary file through a multipart POST. On HTTP 200 the
     * digest from the reply is appended to the md5 field, so calling it once per block in order
     * builds the block list for createsuperfile; other statuses return without touching the list.
     */
    public int uploadSupportBreakPoint(byte[] data,String access_token)
            throws FileNotFoundException, IOException, JSONException, Exception {
       if (DBG) {
           Log.d("BaiDuPCS.java", "uploadSupportBreakPoint");
        }
        final HttpClient hc = new HttpClient();
        final String url = "https://pcs.baidu.com"
            +"/rest/2.0/pcs/file?method=upload&access_token="+access_token+"&type=tmpfile";
        PostMethod post = new PostMethod(url);
        int responseCode;
        try{
            ByteArrayPartSource ps = new ByteArrayPartSource("file", data);
            Part[] parts = {new FilePart("file", ps)};
            post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
            responseCode = hc.executeMethod(post);
            if (DBG) {
                Log.d("BaiDuPCS.java", "responseCode=" + responseCode);
            }
            if (responseCode == 200) {
                String responseString = post.getResponseBodyAsString();
                if (DBG) {
                    Log.d("BaiDuPCS.java", "responseString=" + responseString+ "parse json string =" + parseJson(responseString));
                }
                md5.add(md5.size(),parseJson(responseString));
                if (DBG) {
                    Log.d("BaiDuPCS.java", "md5.size()=" + md5.size());
                }
            }
        }finally {
            post.releaseConnection();
        }
        return responseCode;
    }

    /**
     * Called after a task succeeds: advances to the next task of the same group and runs it, or,
     * when the group is exhausted, removes it and starts the next queued group.
     */
    private void startNewTask(BaiDuPCSIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new BaiDuPCSIOTask(task.context, (BaiDuPCSTaskInfo)nextTaskInfo);
            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Drops the group from the queue at once and deletes its group and task rows later on
     * mAddTaskExecutor. It neither stops nor replaces mCurTask, so callers deal with the running
     * task themselves.
     */
    private void removeGroup(final BaiDuPCSTaskInfoGroup group) {
      if (DBG) {
          Log.d("BaiDuPCS.java", "----- [removeGroup] start ------");
          Log.d("BaiDuPCS.java", "  group.getId() = " + group.getUuid());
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
          Log.d("BaiDuPCS.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
          Log.d("BaiDuPCS.java", "----- [removeGroup] end ------");
      }
    }

    /**
     * Removes the group as removeGroup does, then makes the head of the queue current. The old
     * current task is cancelled only when it belongs to this group and that group's current task
     * is in error. A paused head becomes mCurTask without running, and an empty queue leaves
     * mCurTask null.
     */
    private void removeGroupAndStartNewOne(final BaiDuPCSTaskInfoGroup group) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("BaiDuPCS.java", "  group.getId() = " + group.getUuid());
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
            Log.d("BaiDuPCS.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if (DBG) {
            Log.d("BaiDuPCS.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        }
        if (mTaskInfoGroupsList.size() > 0) {
            TaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
            mCurTask = new BaiDuPCSIOTask(newGroup.getContext(), (BaiDuPCSTaskInfo)newGroup.currentTask());
            if (DBG) {
                Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
            }
            if (!mCurTask.isPause()) {
                executeTask(mCurTask);
            }
        } else {
            mCurTask = null;
        }
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * After a directory upload succeeds, gives each later task whose local parent is that
     * directory the directory's remote path as its destination and file id, in memory and, through
     * mAddTaskExecutor, in the database. Only tasks after the group's progress index are scanned,
     * so a child is updated only when it is queued after its directory.
     */
    private void updateDirectory(BaiDuPCSIOTask task, final String fileId) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "updateDirectory" + " fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        for (int i = task.taskInfo.getGroup().getProgressIndex() +1; i < task.getGroup().getCount(); i++) {
            final BaiDuPCSTaskInfo item = (BaiDuPCSTaskInfo)task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("BaiDuPCS.java", "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:"+item.getFileName());
            }
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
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
     * Runs on mAddTaskExecutor and matches the row by task id; when no row changes, for example
     * after the group's rows were already deleted, it only logs.
     */
    private void updateTaskDstPath(BaiDuPCSTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] { item.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("baidupcs_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("BaiDuPCS.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Any task type other than 0 or 1 does nothing here, leaving the task in its current state.
     */
    private void executeTask(BaiDuPCSIOTask task) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [executeTask] start ------");
            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.d("BaiDuPCS.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("BaiDuPCS.java", "----- [executeTask] end ------");
        }
        Log.d("BaiDuPCS.java", "executeTask fileName = " + task.taskInfo.getFileName());

        // 1 = upload, 0 = download
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            executeDownLoadTask(task, null);
        }
    }

    /**
     * Turns the requested remote items into a flat download task list. Each item is re-read with
     * getFileInfo so its size, type and path come from the server, then the private overload walks
     * folders; parentPath is the local path prefix, empty for the top level.
     */
    public ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient drive,
            MsgObj.FileObj[] copyFileObj, String parentPath,
            BaiDuPCSTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "expandFiles");
        }
        ArrayList<BaiDuPCSTaskInfo> taskInfos = new ArrayList<BaiDuPCSTaskInfo>();
        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for(MsgObj.FileObj f:copyFileObj){
            MsgObj.FileObj fileInfo = getFileInfo(drive, f);
            files.add(fileInfo);
        }
        return expandFiles(drive, files, taskInfos, parentPath, group);
    }

    /**
     * Depth-first walk that appends each item before descending into it, so a directory task
     * always comes before the files inside it. Example: a folder with id /Music holding a.mp3
     * yields the destinations /Music and then /Music/a.mp3, both relative to the target folder
     * that download adds afterwards.
     */
    private ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient drive,
            ArrayList<MsgObj.FileObj> files,
            ArrayList<BaiDuPCSTaskInfo> taskInfos, String parentPath,
            BaiDuPCSTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }
        BaiDuPCSTaskInfo newTaskInfo;
        String path, dstPath, srcUri;
        if (files != null && files.size() > 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "files.size():" + files.size());
            }
            for (MsgObj.FileObj fileInfo :files) {
                path = parentPath + "/" + fileInfo.getFileName();
                dstPath = path;
                // fileId holds the server path with the root prefix removed, so adding the prefix
                // back gives the full remote path used by the download request and by childList.
                srcUri = "/apps/asus" + fileInfo.getFileId();

                if (DBG) {
                    Log.d("BaiDuPCS.java", "fileInfo.getSourceUri()=" + srcUri);
                    Log.d("BaiDuPCS.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileId()=" + fileInfo.getFileId() );
                    Log.d("BaiDuPCS.java", "destPath=" + dstPath);
                    Log.d("BaiDuPCS.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }
                // task type 0 = download
                newTaskInfo = new BaiDuPCSTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(""+fileInfo.getLastModified());
                newTaskInfo.setFileName(fileInfo.getFileName());
                newTaskInfo.setFileId(fileInfo.getFileId());
                newTaskInfo.setDstPath(dstPath);
                newTaskInfo.setDirectory(fileInfo.getIsDirectory());
                newTaskInfo.setSrcPath(srcUri);
                newTaskInfo.setSize((long) fileInfo.getFileSize());

                taskInfos.add(newTaskInfo);

                if (fileInfo.getIsDirectory()) {
                    expandFiles(drive,
                            childList(drive, srcUri),
                           taskInfos, path, group);
                }
            }
        } else {
            Log.e("BaiDuPCS.java", "files == null || && files.size() = 0");
        }
        return taskInfos;
    }

    /**
     * Lists one remote folder, sorted by name ascending, and copies the returned array into a list
     * for the recursive walk.
     */
    private ArrayList<MsgObj.FileObj> childList(BaiduPCSClient drive, String path) {
        Log.d("BaiDuPCS.java", "childList path =" + path);
        MsgObj.FileObj[] returnFiles = getFolderList(drive, path);
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        for (MsgObj.FileObj f : returnFiles) {
            fileObjs.add(f);
        }
        return fileObjs;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. Example: base /sdcard/Download and /sdcard/Download/../x give /sdcard/x and false; the
     * base itself is false too because the target must be longer than the base plus separator.
     * Canonicalization can throw IOException, which download reports as code 206.
     */
    private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
        String base = new File(baseFolder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    /**
     * Tests writability by creating a fixed-named probe subdirectory under fullPath. If the probe
     * did not exist it is made, checked with canWrite and deleted; if it already existed, its own
     * canWrite decides. mkdirs also creates a missing fullPath on the way, and any exception
     * counts as not writable.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean writable = false;
        try {
            if (DBG) {
                Log.d("BaiDuPCS.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + File.separator + "jdoe";
            if (DBG) {
                Log.d("BaiDuPCS.java", "download path:" + path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (file.canWrite()) {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "download file.canWrite()");
                    }
                    file.delete();
                    writable = true;
                } else {
                    Log.e("BaiDuPCS.java", "download file.canWrite():" + file.canWrite());
                }
            } else if (!file.canWrite()) {
                Log.e("BaiDuPCS.java", "download !file.canWrite()");
            } else {
                writable = true;
            }

        } catch (Exception e) {
            Log.e("BaiDuPCS.java", "download exception");
        }
        return writable;
    }

    /**
     * Validates the request on the calling thread and answers bad requests with task type 0
     * errors, then builds, stores and queues a download group on mAddTaskExecutor. Remote listing
     * happens in the background step, so a large folder tree delays only this request and later
     * intake.
     */
    @Override
    void download(final Context context, Message msg) {
        Log.d("BaiDuPCS.java", "download");
        final Messenger replyto;
        final MsgObj msgObj;
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        msgObj = data.getParcelable("bundle_key_msgobj");
        replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("BaiDuPCS.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }
        final String tokenString = (String)(msgObj.getStorageObj().getAccount());
        if (tokenString == null) {
            Log.e("BaiDuPCS.java", "tokenString == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null
                || msgObj.getFileObjFiles().length == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getStorageObj().getStorageName() == null" +
                    " || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup> addTask = new AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup>() {
            // msgId is written in doInBackground and read in onPostExecute on another thread,
            // hence volatile; the error fields stay 0 and null unless a step below sets them.
            private volatile String msgId;
            private int errorCode;
            private String errorString;

            @Override
            protected BaiDuPCSTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
                // A request cancelled while it waited in the executor is dropped before any
                // network call.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("BaiDuPCS.java", "cancel task!!");
                    return null;
                }
                if (DBG) {
                    Log.d("BaiDuPCS.java", "download(), start at = " + System.currentTimeMillis());
                }
                BaiduPCSClient drive;
                BaiDuPCSTaskInfoGroup group = new BaiDuPCSTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("BaiDuPCS.java", "download appName:" + msgObj.getAppName() +
                            ", appType:" + group.getAppType() +
                            ", isShowNotification:" + msgObj.isShowNotificationBar());
                }

                // The access token is parsed from the account text; on failure the request ends
                // with code 4 before the shared client is touched.
                String token = createBaiduPcsTokens(tokenString);
                if (token == null) {
                    errorCode = 4;
                    errorString = "TOKEN_IS_INVALIDATE";
                    return null;
                } else {
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                }
                drive = mBaiduPCSClient;
                if (drive != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();
                    String targetFolder = copyDir.getFullPath();

                    long groupTotalSize = 0;

                    // An unwritable target ends the request with a null result and no error code
                    // set, so the reply carries code 0.
                    if (!isFolderWritable(copyDir.getFullPath())) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "download !isFolderWritable(copyDir.getFullPath())");
                        }
                        return null;
                    }
                    try {
                        ArrayList<BaiDuPCSTaskInfo> taskInfoList = expandFiles(
                                drive, copyFileObjs, "", group);
                        for (BaiDuPCSTaskInfo taskInfo : taskInfoList) {
                            String dstPath = taskInfo.getDstPath();
                            // Each relative destination is checked against the target folder
                            // before use; a remote item named .. would resolve to the target's
                            // parent, which throws and aborts the whole request with code 206.
                            if (!isInsideFolder(targetFolder, targetFolder + dstPath)) {
                                throw new IOException("Invalid file name: " + taskInfo.getFileName());
                            }
                            taskInfo.setDstPath(targetFolder + dstPath);
                            // The temp file sits beside the final file with .tmp appended: target
                            // /sdcard/Download and /Music/a.mp3 give
                            // /sdcard/Download/Music/a.mp3.tmp.
                            taskInfo.setTmpPath(copyDir.getFullPath()
                                   + dstPath + ".tmp");
                            // persistent data
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObjs);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);

                            group.addTask(taskInfo);
                            groupTotalSize += taskInfo.getSize();
                        }
                    } catch (IOException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e2 ) {
                        Log.e("BaiDuPCS.java", e2.toString());
                        errorCode = 999;
                        errorString = e2.getMessage();
                        return null;
                    }
                    Log.d("BaiDuPCS.java", "download(), newGroup.getCount() = " + group.getCount());
                    // Cancellation is checked again because expanding the remote tree can take a
                    // long time.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "11 cancel task!!");
                        }
                        return null;
                    }
                    if (group.getCount() > 0) {
                        // abort if the target external sdcard was removed
                        if (isExternalSdcardRemoved(context, group.getChildAt(0).dstPath)) {
                            Log.e("BaiDuPCS.java", "download, external sdcard is Removed!");
                            return null;
                        }
                        // move current pointer to frist
                        group.moveToFrist();
                        group.setTotalFileSize(groupTotalSize);

                        if (DBG) {
                            Log.d("BaiDuPCS.java", "download(), start write db = " + System.currentTimeMillis());
                        }
                        writeTaskToDB(group);
                        writeGroupToDB(group);
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "download(), end write db = " + System.currentTimeMillis());
                        }
                        return group;
                    }
                } else {
                    Log.e("BaiDuPCS.java", "drive == null");
                }
                return null;
            }

            @Override
            protected void onPostExecute(final BaiDuPCSTaskInfoGroup result) {
                // A null result always answers with the collected error code and removes the msgId
                // from the cancel list, so the list does not keep ids of requests already
                // answered.
                if (result == null) {
                    int errorType = isRemovedByErrorCode(errorCode);
                    if (errorType == 2) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "download, result is null");
                        }
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }
                } else {
                    // As in upload, a group whose account was removed meanwhile is not queued and
                    // its freshly written rows are deleted on the same executor.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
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
                    // A cancel that arrived after the last check in doInBackground is caught here:
                    // the written rows are deleted and the request is answered as an error.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "onPostExecute cancel task!!");
                        }
                        canceList.remove(msgId);

                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        return;
                    }
                    // The transfer starts only when the queue was empty before this add; the first
                    // task goes straight to executeDownLoadTask instead of through executeTask.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0 ? true : false);
                    Log.d("BaiDuPCS.java", "download bShouldRun:" + bShouldRun);
                    mTaskInfoGroupsList.add(result);
                    if (bShouldRun) {
                        mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo)result.currentTask());
                        Log.d("BaiDuPCS.java", "download !mCurTask.isPause():" + !mCurTask.isPause() +
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask, msgObj);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("BaiDuPCS.java", "download add new task");
                        // A waiting group's first task is reported with state 7, and adding the
                        // request also reruns a failed current task or re-announces a paused one.
                        sendOnTaskStateChanged((BaiDuPCSTaskInfo)result.currentTask(), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask);
                        }
                        else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Creates the client kept in mBaiduPCSClient on first use; later calls return the same object.
     */
    private BaiduPCSClient getBaiduPCSClient() {
        if (mBaiduPCSClient == null) {
            mBaiduPCSClient = new BaiduPCSClient();
        }

        return mBaiduPCSClient;
    }

    /**
     * Fetches metadata for the root prefix plus parent path, slash and name, and returns a FileObj
     * whose file id is the server path without the root. Null comes back when the call returns
     * nothing or reports a nonzero error. Server times in seconds are multiplied by 1000 into
     * milliseconds.
     */
    private MsgObj.FileObj getFileInfo(BaiduPCSClient api, MsgObj.FileObj file) {

        if (DBG) Log.d("BaiDuPCS.java", "getFileInfo");

        String fileName = null;
        String fileParentPathString = null;
        long fileSize = 0;
        long fileId = 0;
        Boolean isDirectory = false;
        long createTime = 0;
        long modifyTime = 0;
        BaiduPCSActionInfo.PCSMetaResponse ret = null;

        MsgObj.FileObj returnFileObj = null;

        String subfolderpath = "/apps/asus"
                + file.getFileParentPath() + "/" + file.getFileName();

        ret = api.meta(subfolderpath);
        if (ret != null && ret.status.errorCode == 0) {
            BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
            createTime = fileInfo.cTime * 1000L;
            modifyTime = fileInfo.mTime * 1000L;
            fileId = fileInfo.fsId;
            isDirectory = fileInfo.isDir;
            String filePathString = fileInfo.path;
            // Example: a server path of the root prefix plus /music/a.mp3 becomes /music/a.mp3,
            // giving the name a.mp3 and the parent /music/ with its trailing slash kept.
            filePathString = filePathString.substring("/apps/asus".length());
            fileSize = fileInfo.size;

            if (filePathString != null) {
                String[] fileNameList = filePathString.split("/", -1);
                if (fileNameList != null && fileNameList.length != 0) {
                    fileName = fileNameList[fileNameList.length - 1];
                    int index = filePathString.lastIndexOf(fileName);
                    fileParentPathString = filePathString.substring(0, index);
                }
            }
            returnFileObj = new MsgObj.FileObj(
                    fileName,
                    fileParentPathString,
                    isDirectory.booleanValue(),
                    fileSize,
                    modifyTime,
                    (isDirectory.booleanValue() ? "DWR" : "-WR"),
                    false);
            returnFileObj.setCreateTime(createTime);
            returnFileObj.setFileId(filePathString);
            returnFileObj.setParentId(fileParentPathString);
            returnFileObj.setSourceUri(subfolderpath);

            if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName
                    + "; fileId: " + fileId
                    + "; file parent path: " + fileParentPathString
                    + "; isDirectory: " + isDirectory
                    + "; create time: " + createTime
                    + "; modify time: " + modifyTime
                    + "; fileSize: " + fileSize
                    + "; file full path: " + filePathString
                    + "; ret.type: " + ret.type);
        }

        return returnFileObj;
    }

    /**
     * Lists a remote folder by name ascending and converts each entry as getFileInfo does, but
     * sets no source URI; returns null when the call fails or reports an error, and an empty array
     * for an empty folder.
     */
    private MsgObj.FileObj[] getFolderList(BaiduPCSClient api, String folderPath) {
        if (DBG) Log.d("BaiDuPCS.java", "GetFolderList");

        String fileName = null;
        String fileParentPathString = null;
        long fileSize = 0;
        long fileId = 0;
        Boolean isDirectory = false;
        long createTime = 0;
        long modifyTime = 0;
        BaiduPCSActionInfo.PCSListInfoResponse ret = null;
        MsgObj.FileObj[] returnFiles = null;

        ret = api.list(folderPath, "name", "asc");
        if (ret != null && ret.status.errorCode == 0) {
            List<BaiduPCSActionInfo.PCSCommonFileInfo> list = ret.list;
            int fileNumInFolder = list.size();
            if (DBG) Log.d("BaiDuPCS.java", "GetFolderList: browse in folder: " + folderPath + "; file num: " + fileNumInFolder);
            // we will move all the files we get to this list.
            returnFiles = new MsgObj.FileObj[fileNumInFolder];
            int i = 0;
            Iterator<BaiduPCSActionInfo.PCSCommonFileInfo> it = list.iterator();

            while (it.hasNext()) {
                BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = it.next();
                createTime = fileInfo.cTime * 1000L;
                modifyTime = fileInfo.mTime * 1000L;
                fileId = fileInfo.fsId;
                isDirectory = fileInfo.isDir;

                String filePathString = fileInfo.path; // like: /apps/asus/title.mp3, the /apps/asus prefix has to be removed
                filePathString = filePathString.substring("/apps/asus".length());

                fileSize = fileInfo.size;

                if (filePathString != null) {
                    // The limit of -1 keeps empty trailing parts, so the last element is always
                    // the part after the final slash.
                    String[] fileNameList = filePathString.split("/", -1);
                    if (fileNameList != null && fileNameList.length != 0) {
                        fileName = fileNameList[fileNameList.length - 1];
                        int index = filePathString.lastIndexOf(fileName);
                        fileParentPathString = filePathString.substring(0, index);
                    }
                }

                // add files to list;
                returnFiles[i] = new MsgObj.FileObj(
                        fileName,
                        fileParentPathString,
                        isDirectory.booleanValue(),
                        fileSize,
                        modifyTime,
                        (isDirectory.booleanValue()? "DWR" : "-WR"),
                        false);
                returnFiles[i].setCreateTime(createTime);
                returnFiles[i].setFileId(filePathString);
                returnFiles[i].setParentId(fileParentPathString);
                if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName
                        + "; fileId: " + fileId
                        + "; file parent path: " + fileParentPathString
                        + "; isDirectory: " + isDirectory
                        + "; create time: " + createTime
                        + "; modify time: " + modifyTime
                        + "; fileSize: " + fileSize
                        + "; file full path: " + filePathString);
                i++;
            }
        }

        return returnFiles;
    }

    /**
     * Treats the account as removed when the name is empty, when the device has no account of this
     * type, or when no account of that type has exactly this name.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager am = AccountManager.get(context);
        Account BaiDuPCSAccountList[] = am.getAccountsByType("com.teltario.account.baidupcs");

        if (BaiDuPCSAccountList.length == 0) {
            if (DBG) Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList.length == 0 remove BaiDuPCS data!");
            return true;
        }

        if (DBG) Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList");

        for (int i = 0; i < BaiDuPCSAccountList.length; i++) {

            if (accountName.equals(BaiDuPCSAccountList[i].name)) {
                if (DBG) Log.d("BaiDuPCS.java", "accountName.equals(BaiDuPCSAccountList[i].name)");
                return false;
            }
        }

        return true;
    }

    /**
     * Decides how to complete one download task. A missing destination fails the group with 104, a
     * removed SD card cancels it, a directory is created locally and completed at once, and a file
     * is served from the cache when possible or else downloaded.
     */
    private void executeDownLoadTask(final BaiDuPCSIOTask task, final MsgObj msgObj) {
        String path = task.taskInfo.getDstPath();
        if (DBG) Log.d("BaiDuPCS.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("BaiDuPCS.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);

        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("BaiDuPCS.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Parent folders are created before either branch, so a directory's own mkdir and a file's
        // later temp file both have a place to go.
        File file = new File(path);
        String parentPath = file.getParent();
        File file1 = new File(parentPath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  file.exists() = " + file.exists());
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                file.mkdir();
            }
            // Directory tasks finish immediately with state 5 and go straight on to startNewTask.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            CacheData cacheData = null;
            // setStatus leaves a cancelled task cancelled, so the check below stops a task that
            // was cancelled before this point.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                    task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(),
                    task.taskInfo.getStorageType());
            
            if(cacheData == null){ 
                Log.d("BaiDuPCS.java", "cacheData == null, begin to download");
                executeDownloadFile(task, msgObj);      
            }else {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("BaiDuPCS.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                
                // files larger than 20 MB have their cached copy checked asynchronously
                if (task.taskInfo.size > 20971520L) {
                    executeDownLoad(task, msgObj, cacheData);
                } else {
                    // Files up to 20 MB only need the cached file to exist; it is then copied, so
                    // the cache keeps its own copy.
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                        task.taskInfo.cached = true;
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, msgObj);
                    }
                }
            }
        }
    }

    /**
     * Verifies a cached copy of a large file on mIOTaskExecutor by hashing it with SHA-512 in 256
     * KiB reads and comparing the hex text with the digest stored in the cache entry. A match
     * copies from the cache; a missing file, read error, empty stored digest or mismatch downloads
     * from the server.
     */
    private  void executeDownLoad(final BaiDuPCSIOTask task, final MsgObj msgObj,
            final CacheData cacheData){
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                    Log.d("BaiDuPCS.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String md5 = null;
                    DigestInputStream dis = null;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), digest);

                        byte[] buff = new byte[256 * 1024];
                        while ((dis.read(buff) > 0) && (!isCancelled()));
                        byte[] checksum = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(checksum);
                        if (DBG) Log.d("BaiDuPCS.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } catch (IOException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } finally {
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) Log.d("BaiDuPCS.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, msgObj);
                }

            }

        }.executeOnExecutor(mIOTaskExecutor);
    }
	
	private void executeDownloadFile(final BaiDuPCSIOTask task, MsgObj groupToken) {
		// 存放的full path
		File tmpfile = new File(task.taskInfo.getTmpPath());
		
		//尚未下載時，若暫存檔已存在，改用下一個可用的檔名
		while (task.taskInfo.getProgress() == 0l && tmpfile.exists()) {
    		// Example: with no progress and a.mp3.tmp already present, FileUtility's next free
    		// name is tried until one does not exist. Once progress is above zero the existing
    		// temp file is kept so the download resumes into it.
    		tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
    	}
		// The chosen file is stored on the task and captured here, so the move after a successful
		// download uses the same file the bytes were written to.
		final File constTmpFile = tmpfile;
		
		// record the temp file path
		task.taskInfo.setTmpPath(tmpfile.getAbsolutePath());
		
		if (DBG) {
			Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
			Log.d("BaiDuPCS.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d("BaiDuPCS.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
			Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}
		Log.d("BaiDuPCS.java", "executeDownloadFile fileName = " +task.taskInfo.getFileName());
	
		task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
			// As in the upload task, these fields carry the error and throttle state from
			// doInBackground to the callbacks.
			private int errorCode;
			private String errorString;
			private boolean result  = false;
			private long curProcess = 0;
			private long lastProcess = 0;
			
			protected Boolean doInBackground(Void... params) {
				HttpOperation phttpHelper = new HttpOperation();
				InputStream inputStream = null;
				RandomAccessFile rf = null;
				try {
					if(DBG){
						Log.d("BaiDuPCS.java","downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" +task.taskInfo.srcPath);
					}
					// A task without a remote source path fails with no error code set, which
					// isRemovedByErrorCode puts in category 1 and so leads to the retry branch.
					if( task.taskInfo.srcPath == null || task.taskInfo.srcPath.length() <= 0){
						return false;
					}
					
					String source = task.taskInfo.srcPath;
					String target = task.taskInfo.tmpPath;
					
					if(DBG)Log.d("BaiDuPCS.java","source="+source);
					if(DBG)Log.d("BaiDuPCS.java","target="+target);
					if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.tmpPath="+task.taskInfo.tmpPath);
					
					long progress = 0;
					String method = "download";
					String baseURL = null;
					
					int statusCode = 200;
					String access_token = null;
					access_token = createBaiduPcsTokens(task.getGroupToken());
					if(access_token == null){
						Log.e("BaiDuPCS.java","downloadOperation 111 mBaiduPCSClient == null");
						errorCode = 4;
						errorString = "TOKEN_IS_INVALIDATE";
						return false;
					}
					// The remote path is URL-encoded into the query; the access token is placed in
					// it as it is.
					baseURL = "https://d.pcs.baidu.com/rest/2.0/pcs/file?method=" + method + "&access_token=" + access_token + "&path=" + URLEncoder.encode(source,"utf-8");
					// the access token is masked in the log
					if(DBG)Log.d("BaiDuPCS.java","before encode baseURL="+baseURL.replace(access_token, "***"));
					
					// Opening in rw mode creates the temp file if needed, and its current length
					// is both the write position and the start of the Range header. Example:
					// 3,000,000 bytes already on disk of a 10,000,000-byte file give Range
					// bytes=3000000- and 7,000,000 bytes still to fetch.
					rf = new RandomAccessFile(target, "rw");
					progress = rf.length();
					rf.seek(progress);
					if(DBG)Log.d("BaiDuPCS.java","seek progress:"+progress+" task.taskInfo.progress:"+task.taskInfo.progress+" task.taskInfo.size:"+task.taskInfo.size);
					
					// The remaining bytes are shifted right by 10 before the comparison with
					// getAvailSpace for the destination; the example above compares 6,835.
					long header_should_down = task.taskInfo.size - progress;
					//如果剩餘空間不足，回傳錯誤code
					if((header_should_down>>10) > getAvailSpace(task.context,task.taskInfo.dstPath)){
						Log.e("BaiDuPCS.java","executeDownloadFile insufficient storage");
						errorCode = 3;
						errorString = "insufficient storage";
						return false;
					}
					
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Range", "bytes=" + progress + "-");
					// Failing to create or initialise the SSL context ends the task with code 999
					// before any request is made.
					SSLContext sc = null;
					try {
						sc = SSLContext.getInstance("SSL");
						// default trust managers
						sc.init(null, null, new SecureRandom());
					} catch (Exception e) {
						Log.e("BaiDuPCS.java", "download SSLContext Exception");
						e.printStackTrace();
						errorCode = 999;
						errorString = "Initial SSL error:" + e.getMessage();
						return false;
					}
					
					// A zero-byte file is fetched without a Range header and counted as done
					// whatever the status; the empty temp file is then moved into place.
					if(task.taskInfo.size == 0){
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.size == 0 begin to download");
						
						HttpResponse response = null;
						response = phttpHelper.doGet(baseURL);
						statusCode = response.getStatusLine().getStatusCode();
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.size == 0 status="+statusCode);
						return true;
					}else{
						HttpResponse response = null;
						response = phttpHelper.doGet(baseURL,headers);
						statusCode = response.getStatusLine().getStatusCode();
						if(DBG)Log.d("BaiDuPCS.java","status="+statusCode);
						
						// 206 Partial Content means the server honoured the Range, so bytes are
						// appended at the seek position in 1 MiB reads.
						if (statusCode == 206) {
							inputStream = response.getEntity().getContent();
							if (inputStream != null) {
								try {
									byte[] buffer = new byte[1024 * 1024];
									int len = 0;
									long total = progress;
									try {
										while (true) {
											len = inputStream.read(buffer, 0, buffer.length);
											if (len <= 0) {
												if(DBG)Log.d("BaiDuPCS.java","nRead:"+len+" total:"+total+" task.taskInfo.size:"+task.taskInfo.size);
												// End of stream before the expected size returns
												// false with error code 0, which leads to the retry
												// branch; reaching the size returns true.
												if (len == -1 && total < task.taskInfo.size) {
													return false;
												} else {
													return true;
												}
											}
											// Write to local file
											rf.write(buffer, 0, len);
											total += len;
											if(DBG)Log.d("BaiDuPCS.java","total="+total+"nRead="+len);
											Long progress_size[] = new Long[2];
											progress_size[0] = total;
											progress_size[1] = task.taskInfo.size;
											publishProgress(progress_size);
											// Cancelling breaks the loop and the streams are
											// closed in finally; AsyncTask then calls onCancelled
											// instead of onPostExecute.
											if (this.isCancelled()) {
												break;
											}
										}
									}catch (Exception e) {
										Log.e("BaiDuPCS.java", "download exception");
										e.printStackTrace();
										errorCode = 999;
										errorString = "status:"+statusCode;
										return false;
									}
								} finally {
									if (inputStream != null)
										try {
											inputStream.close();
										} catch (Exception e) {
										}
									if (rf != null)
										try {
											rf.close();
										} catch (Exception e) {
										}
								}
							}else{
								if(DBG)Log.d("BaiDuPCS.java","downloadOperation - inputStream is null");
							}
						} else {
							// Other 2xx statuses, such as 200 when the Range was not applied, and
							// every 5xx fall back to the PCS client's own downloadFile into the
							// same temp path. Remaining statuses go through transformErrorCode;
							// for example 416 maps to 5, category 0, so the temp file is deleted
							// and the group removed.
							switch (statusCode/100) {
							case 2:
							case 5:
								// use baidu client for other 2xx and 5xx responses
								BaiduPCSStatusListener baiduPcsStatusListener = new BaiduPCSStatusListener() {
									@Override
									public void onProgress(long bytes, long total) {
										if (DBG)
											Log.d("BaiDuPCS.java", "bytes=" + bytes + "total=" + total);
										Long[] progress = {bytes, total};
										publishProgress(progress);
									}

									@Override
									public long progressInterval() {
										return 1000;
									}

									@Override
									public boolean toContinue() {
										if (isCancelled()) {
											result = false;
											return false;
										}

										return true;
									}
								};

								BaiduPCSClient pcsClient = new BaiduPCSClient();
								pcsClient.setAccessToken(access_token);
								PCSSimplefiedResponse responseCode = pcsClient.downloadFile(source, target, baiduPcsStatusListener);
								Log.d("BaiDuPCS.java", "responseCode.errorCode=" + responseCode.errorCode);
								Log.d("BaiDuPCS.java", "responseCode.message=" + responseCode.message);
								if(responseCode.errorCode != 0){
									Log.e("BaiDuPCS.java","task.taskInfo.size == 0 upload fail!");
									
									errorCode = parseErrMsg(responseCode.errorCode);
									errorString = responseCode.message;
									return false;
								}
								result = true;
								break;
							default:
								// result stays false here, so the mapped code reaches
								// onPostExecute.
								errorCode = transformErrorCode(statusCode);
								errorString = "status:"+statusCode;
								break;
							}
						}
					}
				} catch (FileNotFoundException fnfe) {
					Log.e("BaiDuPCS.java", fnfe.toString());
					errorCode = 104;
					errorString = fnfe.getMessage();
					return false;
				} catch (Exception ex) {
					Log.e("BaiDuPCS.java", ex.toString());
					errorCode = 999;
					errorString = ex.getMessage();
					return false;
				}finally{
					// The HTTP helper is shut down on every exit path, including the early
					// returns.
					phttpHelper.shutDown();
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if (!task.isCancel() && !task.isPause()) {
					curProcess = values[0];
					if(DBG)Log.d("BaiDuPCS.java","executeDownloadFile curProcess:"+curProcess+" values[1]:"+values[1]);
					task.taskInfo.progress = curProcess;
					// The task held in mCurTask is kept in step too, so onUpdateNotificationBar
					// reads the latest progress.
					mCurTask.taskInfo.progress = curProcess;
					// Avoid put too many intent
					if (curProcess - lastProcess > values[1]*0.01 || curProcess - lastProcess > 512*1024) {
						//send progress to uicontroller
						sendOnTaskProcess(task.taskInfo, values[1], curProcess);
						lastProcess = curProcess;
					}
				}
			}

			@Override
			protected void onCancelled() {
				Log.d("BaiDuPCS.java", "downloadOperation onCancelled");
				// Resetting the counter gives the next run after a pause or cancel the full retry
				// allowance.
				task.taskInfo.setTryCounter(0);
				super.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute start ------");
					Log.d("BaiDuPCS.java", "  result = " + result);
					Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
					Log.d("BaiDuPCS.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
					Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute end ------");
				}
				task.downloadOperation = null;
				// for UI refresh
				if (!task.isCancel() && !task.isPause()) {
					if (result) {
						task.taskInfo.setTryCounter(0);
						// send 100% to uicontroller
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.getDstPath()=" + task.taskInfo.getDstPath());
						File dstFile = new File(task.taskInfo.getDstPath());
						String parentPath = dstFile.getParent();
						File parentDir = new File(parentPath);
						
						//new folder if not exist
						if(!parentDir.exists()){
							parentDir.mkdirs();
						}
						executeMoveTask(task, constTmpFile, dstFile);
					} else {
						// Category 0 errors also delete the partial temp file; category 2 keeps it
						// on disk while still dropping the group.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setTryCounter(0);
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);

							//刪除temp file
							File delTempFile = new File(task.taskInfo.getTmpPath());
							boolean isSuccess = delTempFile.delete();
							if(DBG)Log.d("BaiDuPCS.java","isSuccess:" + isSuccess);
							
							//刪除group中的task file
							removeGroupAndStartNewOne(task.getGroup());
						} else if (isRemovedByErrorCode(errorCode) == 2) {
							task.taskInfo.setTryCounter(0);
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							
							//刪除group中的task file
							removeGroupAndStartNewOne(task.getGroup());
						} else {
							// Category 1 errors are retried: while the network is connected each
							// failure adds one to the counter, up to 100 retries, sets state 6
							// without a callback and calls resume with mCurTask's id so the task
							// can run again. With no network, or after the 100th retry, the error
							// is reported and the group stays queued.
							task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
							if(DBG)Log.d("BaiDuPCS.java","downloadOperation tryCounter:"+task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
							if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
								task.setStatus(6, false);
								resume(mCurTask.taskInfo.taskId);
								
							}
							else {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
							}
						}
					}
				}
			}
		}.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * Sorts internal error codes into three outcomes: 2 for code 2; 0 for codes 3, 5, 108, 201,
	 * 202, 203 and 209; 1 for everything else, including 0 when no code was set. Every failure
	 * branch removes the group on 0 and 2 and keeps it on 1.
	 */
	private int isRemovedByErrorCode(int errorCode){
		Log.d("BaiDuPCS.java","isRemovedByErrorCode errorCode:"+errorCode);
		int isRemovedByError = 1;
		switch (errorCode) {
		case 2:
			isRemovedByError = 2;
			break;
		case 3:
		case 5:
		case 108:
		case 201:
		case 202:
		case 203:
		case 209:
			isRemovedByError = 0;
			break;
		default:
			break;
		}
		return isRemovedByError;
	}

    /**
     * Maps error numbers from PCS responses to the internal codes; unknown numbers become 999.
     * Example: 401 gives 2 and removes the group, 31061 gives 105 and, being category 1, keeps it,
     * and 31218 gives 3, the same code the local insufficient-storage checks use.
     */
    public static int parseErrMsg(int err) {
        int errCode;
        switch (err) {
            case 110:
                errCode = 2;
                break;
            case 400: // [400]Bad Request
                errCode = 5;
                break;
            case 401: // [401]Not authorized
                errCode = 2;
                break;
            case 404:// [404]Not Found
                errCode = 104;
                break;
            case 500: // [500]Internal Server Error
            case 501: // [501]Not Implemented
            case 503: // [503]Service Unavailable
                errCode = 205;
                break;

            /********* Error Code for BaiDu Open API ********/
            case 3:
                errCode=202;
                break;
            case 31023:
            case 31024:
                errCode = 5;
                break;
            case 31061:
                errCode = 105;
                break;
            case 31062:
                errCode = 6009;
                break;
            case 31063:
                errCode = 103;
                break;
            case 4:
            case 5:
            case 6:
            case 403: // [403]Forbidden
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
                errCode = 108;
                break;
            case 31001:
            case 31002:
            case 31003:
            case 31021:
            case 31022:
            case 31025:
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
            case 31141:
            case 31209:
            case 31210:
            case 31212:
            case 31213:
            case 31214:
            case 31215:
            case 31216:
            case 31217:
                errCode = 205;
                break;
            case 31079:
            case 31202:
            case 31206:
                errCode = 104;
                break;
            case 31065:
                errCode = 5;
                break;
            case 31066:
                errCode = 104;
                break;
            case 31111:
            case 31112:
                errCode = 5;
                break;
            case 31201:
            case 31203:
            case 31204:
            case 31205:
                errCode = 5;
                break;
            case 31207:
            case 31208:
                errCode = 5;
                break;
            case 31218:
                errCode = 3;
                break;
            case 31219:
                errCode = 301;
                break;
            case 31220:
                errCode = 302;
                break;
            case 31298:
            case 31299:
                errCode = 205;
                break;
            default:
                // UNKOWN
                errCode = 999;
                break;
        }

        return errCode;
    }

    /**
     * Maps HTTP status codes from the direct download request to the same internal codes; any
     * status not listed, including other 4xx such as 403, becomes 999.
     */
    private int transformErrorCode(int statusCode) {
        Log.d("BaiDuPCS.java", "transformErrorCode errorCode:" + statusCode);
        int errCode;
        switch (statusCode) {
            case 401:// [401] Unauthorized
            case 407: // [407] Proxy Authentication Required
                errCode = 2;
                break;
            case 404: // [404]Not Found
                errCode = 104;
                break;
            case 500: // [500] Internal Server Error
            case 501: // [501] Not Implemented
            case 502: // [502] Bad Gateway
            case 503: // [503] Service Unavailable
            case 504: // [504] Gateway Timeout
                errCode = 205;
                break;
            case 400: // [400] Bad Request
            case 406: // [406] Not Acceptable
            case 411: // [411] Length Required
            case 412: // [412] Precondition Failed
            case 413: // [413] Request Entity Too Large
            case 414: // [414] Request-URI Too Large
            case 415: // [415] Unsupported media type
            case 416: // [416] Requested Range Not Satisfiable
                errCode = 5;
                break;
            default:
                errCode = 999;
                break;
        }
        return errCode;
    }

    /**
     * Restarts the current task when connectivity returns, unless it is cancelled, paused or
     * already running, with its retry counter reset so it gets the full retry allowance again.
     */
    @Override
    void onNetworkConnection() {
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }

    /**
     * Drops every queued group whose account is no longer on the device. With no account of this
     * type at all, the current task is cancelled and every group removed; otherwise only groups
     * with a missing account name go, and if the running task was among them the head of the queue
     * is started. Each removed group's current task is reported with state 2, and a cancelled
     * download's temp file is deleted.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount");
        AccountManager am = AccountManager.get(context);
        Account[] BaiDuPCSAccount = am.getAccountsByType("com.teltario.account.baidupcs");

        if (BaiDuPCSAccount.length == 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount BaiDuPCSAccount.length == 0 remove BaiDuPCS data!");
            }
            if (mTaskInfoGroupsList.size() > 0) {
                int i;
                TaskInfoGroup curGroup;

                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                        }
                    }
                }
                for (i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                    curGroup = mTaskInfoGroupsList.get(i);
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
                    // removeGroup shrinks the list, so i is stepped back to read the element that
                    // moved into slot i; in this branch the loop keeps taking index 0 until the
                    // list is empty.
                    --i;
                }
            }
        } else {
            boolean isStartNewTask = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String accountName = curGroup.getAccountName();
                if (isContainsAccountName(BaiDuPCSAccount, accountName)) {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                    }
                } else {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            isStartNewTask = true;
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    // Stepping back keeps the next group, now shifted into slot i, from being
                    // skipped.
                    --i;
                }
            }
            if (isStartNewTask) {
                if (mTaskInfoGroupsList.size() > 0) {
                    BaiDuPCSTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new BaiDuPCSIOTask(newGroup.getContext(), (BaiDuPCSTaskInfo) newGroup.currentTask());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask);
                    }
                } else {
                    mCurTask = null;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match of accountName against the account names; accountName must not
     * be null.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; ++i) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a finished temp file to its destination on mIOTaskExecutor, picking a free name when
     * the destination exists, then caches the file, completes the task and moves on in the group.
     */
    private void executeMoveTask(final BaiDuPCSIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> operation =
                new AsyncTask<File, Void, Boolean>() {
                    private int errorCode;
                    private String errorString;
                    private File destFile;

                    @Override
                    protected Boolean doInBackground(File... params) {
                        destFile = params[0];

                        // The name is advanced through FileUtility until it is unused, and the
                        // entry of the request's file list with the same file id is renamed to
                        // match.
                        if (destFile.exists()) {
                            destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                            while (destFile.exists()) {
                                destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                            }
                            Log.d("BaiDuPCS.java", "executeMoveTask destFile.getName():" + destFile.getName());
                            MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();

                            if (copyFileObj != null) {
                                for (MsgObj.FileObj obj : copyFileObj) {
                                    if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask equals");
                                        obj.setFileName(destFile.getName());
                                    }
                                }
                                task.taskInfo.setCopyfile(copyFileObj);
                            }
                        }

                        // The destination is recorded before the rename, so even a failed move
                        // leaves the task pointing at the chosen name.
                        task.taskInfo.setDstPath(destFile.getAbsolutePath());
                        // renameTo can fail, for example across file systems; then a zero-byte
                        // file is created empty and a non-empty one is copied with copyFile, with
                        // error 206 when either fails.
                        boolean renameSuccess = oriFile.renameTo(destFile);
                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask renameSuccess:" + renameSuccess);
                        boolean result;
                        if (renameSuccess) {
                            result = true;
                        } else {
                            if (task.taskInfo.size == 0) {
                                try {
                                    destFile.createNewFile();
                                } catch (IOException e) {
                                    String strError = e.toString();
                                    Log.e("BaiDuPCS.java", strError);
                                    errorCode = 206;
                                    errorString = e.getMessage();
                                    return false;
                                }
                                result = true;
                            } else {
                                boolean isSuccess = copyFile(oriFile, destFile);
                                if (isSuccess) {
                                    result = true;
                                } else {
                                    errorCode = 206;
                                    errorString = "copy error!";
                                    result = false;
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute start ------");
                            Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                            Log.d("BaiDuPCS.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                            if (destFile != null)
                                Log.d("BaiDuPCS.java", "  dstFilePath = " + destFile.getAbsolutePath());
                            Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                            Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                            Log.d("BaiDuPCS.java", "  task.isCancel()=" + task.isCancel() + " task.isPause()=" + task.isPause());
                            Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute end ------");
                        }
                        if (task.isCancel() || task.isPause()) {
                            // ignore
                            return;
                        }
                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask result:" + result);
                        if (result) {
                            // Empty files are not cached; others are saved with the remote file id
                            // and last-modified time that executeDownLoadTask later looks them up
                            // by.
                            if(task.taskInfo.size != 0) {
                                DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                                        task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                                        task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                            }
                            // The task takes the final file name, which differs from the remote
                            // name after a clash.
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
        operation.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Places a copy of the file at cachePath at the task's destination; the cached file stays
     * where it is. The operation is stored on the task so it can be cancelled.
     */
    private void executeCopyTask(final BaiDuPCSIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // The task size is shifted right by 10 before the comparison with getAvailSpace
                // for the destination; a shortfall fails with code 3 before any file is opened.
                long dstFileSize = task.taskInfo.size >> 10;
                long availSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (dstFileSize > availSpace) {
                    Log.e("BaiDuPCS.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                // Same clash handling as executeMoveTask, but here the task's file name is also
                // updated before the copy.
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();

                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask equals");
                                obj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // Unlike executeMoveTask, the final name is written to the task before copying, so
                // it shows even if the copy fails.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                boolean renameSuccess = false;
                if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask renameSuccess:" + renameSuccess);
                boolean result;
                if (renameSuccess) {
                    result = true;
                } else {
                    // It copies in 4096-byte chunks and publishes progress after every chunk.
                    byte[] buf = new byte[4096];
                    int len = 0;
                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    try {
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        outBuff = new BufferedOutputStream(
                                new FileOutputStream(dstFile));
                        // Progress is measured against the cache file's length, not against the
                        // task size.
                        long max = srcFile.length();
                        long total = 0;
                        while ((len = inBuff.read(buf)) != -1) {
                            if (isCancelled()) {
                                // cancel
                                break;
                            }
                            outBuff.write(buf, 0, len);
                            total += len;
                            publishProgress(new Long[]{Long.valueOf(total), max});
                        }
                        outBuff.flush();
                        result = true;
                    } catch (FileNotFoundException e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 104;
                        errorString = e.getMessage();
                        result = false;
                    } catch (IOException e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 206;
                        errorString = e.getMessage();
                        result = false;
                    } catch (Exception e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 999;
                        errorString = e.getMessage();
                        result = false;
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
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    // ignore
                    return;
                }

                curProcess = values[0];
                if (DBG) {
                    Log.d("BaiDuPCS.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cachePath);
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    // ignore
                    return;
                }
                if (result) {
                    // Forces a final 100% report, because the throttle may have skipped the last
                    // chunk.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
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
     * Removes every group whose current task uses a removed card, judged by isRemoveGroup on the
     * local destination for downloads and the local source for uploads. Each is reported with
     * state 2; if the running task was hit, it is cancelled, a download's temp file deleted, and
     * the head of the queue started afterwards.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] start ------");
            Log.d("BaiDuPCS.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("BaiDuPCS.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("BaiDuPCS.java", "  mCurTask = null");
            }
        }

        // if current running task is related to the removed sd card
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            // remove all groups related to the removed sdcard
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = "";
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // if the current task belongs to this group, then stop it
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved remove mCurTask");
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // remove tmp file from sdcard
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                        }
                    }
                    // notify the state change of the group's current task
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    // remove groups which match the groupid
                    removeGroup(curGroup);
                    // Stepping back keeps the group that moved into slot i from being skipped
                    // after removeGroup.
                    i--;
                } else {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (DBG) Log.d("BaiDuPCS.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + " isStartNewTask:" + isStartNewTask);

        // try to start a new download task
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                // start a new task
                BaiDuPCSTaskInfoGroup newGroup =  mTaskInfoGroupsList.get(0);
                mCurTask = new BaiDuPCSIOTask(newGroup.getContext(), (BaiDuPCSTaskInfo) newGroup.currentTask());
                if (DBG) Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask);
                }
            } else {
                if (DBG) Log.d("BaiDuPCS.java", "don't need to start new task!");
            }
        } else {
            mCurTask = null;
        }

        if (DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] end ------");
    }

    /**
     * Looks for taskId among every task of every group, not only the current ones, and handles the
     * first group that holds it: the matching task is reported with state 2 and the group removed.
     * If that group is the running one, the task is cancelled, a download's temp file deleted and
     * the next group started; otherwise the group is only dropped. An unknown id changes nothing.
     */
    @Override
    void cancel(String taskId) {
        // debug
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [cancel] start ------");
            Log.d("BaiDuPCS.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("BaiDuPCS.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("BaiDuPCS.java", "  mCurTask = null");
            }
        }

        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("BaiDuPCS.java", "cancel removeGroupAndStartNewOne");
                        // stop current task
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                            }
                        }
                        // remove group from group list
                        removeGroupAndStartNewOne((BaiDuPCSTaskInfoGroup)curGroup);
                        break;
                    } else {
                        if (DBG) Log.d("BaiDuPCS.java", "cancel removeGroup");
                        // remove group from group list
                        removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
                        break;
                    }
                } else {
                    if (DBG) Log.d("BaiDuPCS.java", "  bFound == false");
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "----- [cancel] end ------");
    }

    /**
     * Pauses the running task directly when taskId is mCurTask's. Otherwise the current task of
     * the first group holding taskId is set to state 3 in memory and in the database without a
     * callback, which keeps initDb and removeGroupAndStartNewOne from starting it later.
     */
    @Override
    void pause(String taskId) {
        // debug
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [pause] start ------");
            Log.d("BaiDuPCS.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("BaiDuPCS.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("BaiDuPCS.java", "  mCurTask = null");
            }
        }

        // stop current task
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("BaiDuPCS.java", " @@ found @@ ");

            mCurTask.pause();
            // For downloads the paused task info is replaced by a copy with cached cleared, both
            // in the group at the current index and inside a new mCurTask. The stopped operations
            // keep their references to the old object, and the next resume starts from the copy.
            if (mCurTask.isDownLoadTask()) {
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                // write task to group
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new BaiDuPCSIOTask(mCurTask.context, taskInfo);
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                boolean bFound = false;
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG) Log.d("BaiDuPCS.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo) curGroup.currentTask()).setStatus(3, false);
                        break;
                    } else {
                        if (DBG) Log.d("BaiDuPCS.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "----- [pause] end ------");
    }

    /**
     * Reruns mCurTask when taskId is its id and it is neither cancelled nor running, after setting
     * state 4. Otherwise the current task of the first group holding taskId gets state 4 without
     * starting, so it runs once its group reaches the head of the queue.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [resume] start ------");
            Log.d("BaiDuPCS.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("BaiDuPCS.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("BaiDuPCS.java", "  mCurTask = null");
            }
        }

        // if current task is the resume task, run it again
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask);
        } else {
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                boolean bFound = false;
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG) Log.d("BaiDuPCS.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo) curGroup.currentTask()).setStatus(4, false);
                        break;
                    } else {
                        if (DBG) Log.d("BaiDuPCS.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "----- [resume] end ------");
    }

    /**
     * Writes taskInfo.status to the row with this task id; newStatus appears only in the failure
     * log. Progress, upload URL and digest are saved only for states 6 and 3, so the resume point
     * is stored when a task fails or pauses. Reached through setStatus on mAddTaskExecutor.
     */
    private void updateTaskStatus(BaiDuPCSIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] {task.taskInfo.getTaskId()};

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);

            if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);

            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
                values.put("file_md5", task.taskInfo.fileMD5);
            }

            final int d = mDBProvider.update("baidupcs_resume_table", values, whereClause, whereArgs);
            if (d == 0) {
                Log.e("BaiDuPCS.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Stores one row per group uuid: a query decides between insert and update, and the stored
     * size is getTotalFileSize(false). Failures are only logged.
     */
    private void writeGroupToDB(BaiDuPCSTaskInfoGroup group) {
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] {group.getUuid()};
            Cursor cur = mDBProvider.query("baidupcs_task_group_table", ConstantValue.COLS_BAIDUPCS_TASK_GROUP, whereClause, whereArgs, null, null, null);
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
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_account_name", group.getAccountName());
            if (DBG) Log.d("BaiDuPCS.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("BaiDuPCS.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("BaiDuPCS.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("BaiDuPCS.java", "  group.getAppType() =" + group.getAppType());

            if (!hasExit) {
                final long rowId = mDBProvider.insert("baidupcs_task_group_table", values);
                if (rowId < 0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                final int d = mDBProvider.update("baidupcs_task_group_table", values, whereClause, whereArgs);
                if (d ==0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through a single writable database handle, in group order; the
     * first failed insert stops the loop and leaves later tasks unsaved. It only inserts; later
     * changes go through updateTaskStatus and updateTaskDstPath.
     */
    private void writeTaskToDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null) {
            final SQLiteDatabase db = mDBProvider.getWritableDatabase();

            for (int i = 0; i < group.getCount(); i++) {
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) group.getChildAt(i);

                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("directory", taskInfo.isDirectory ? 1 : 0);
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

                final long rowId = mDBProvider.insert(db, "baidupcs_resume_table", values);
                if (rowId < 0) {
                    Log.e("BaiDuPCS.java", "insert db fail");
                    break;
                }
            }
        }
    }

    /**
     * Deletes by row id; readTaskGroupFromDB uses it for invalid rows, which may have no usable
     * uuid.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = new String[] {"" + id};
            int lines = mDBProvider.delete("baidupcs_task_group_table", whereClause, whereArgs);
            if (DBG)Log.d("BaiDuPCS.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes the group row by uuid; each caller pairs it with removeTaskByGroupUUId so the task
     * rows go with it.
     */
    private void removeGroupFomeDbByUUID(String groupUUID) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID for " + groupUUID);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] {groupUUID};
            int lines = mDBProvider.delete("baidupcs_task_group_table", whereClause, whereArgs);
            if (DBG)Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row linked to the group uuid.
     */
    private void removeTaskByGroupUUId(String groupUUID) {
        if (DBG) Log.d("BaiDuPCS.java", "removeTaskByGroupId for " + groupUUID);
        if (mDBProvider != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = new String[] {groupUUID};
            int lines = mDBProvider.delete("baidupcs_resume_table", whereClause, whereArgs);
            if (DBG)Log.d("BaiDuPCS.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds the queue from the group table in query order, reading columns by position: 0 id, 1
     * uuid, 2 token, 3 total size, 4 app name, 5 app type, 6 account name. Rows with no uuid or
     * token, and groups left with no tasks, are collected and deleted with their task rows after
     * the cursor is closed.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<BaiDuPCSTaskInfoGroup> taskInfoGroups = new ArrayList<>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("baidupcs_task_group_table", ConstantValue.COLS_BAIDUPCS_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    String accountName = cur.getString(6);
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setAccountName(accountName);
                    readTaskFromDB(newGroup);
                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }

            if (DBG) Log.d("BaiDuPCS.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); ++i) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("BaiDuPCS.java", "invalidGroup " + i + " id=" + id +" uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return taskInfoGroups;
    }

    /**
     * Loads a group's task rows by column position, index 12 unread, and restores the group's
     * progress from them. A row in state 2 empties the group and stops, so the caller discards the
     * whole group. Example: a finished directory, a finished 100-byte file and a waiting file give
     * progress index 2 and progress size 100.
     */
    private void readTaskFromDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("baidupcs_resume_table", ConstantValue.COLS_BAIDUPCS, selection, selectionArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    int tasktype = cur.getInt(3);
                    BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(tasktype, group);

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
                    taskInfo.fileMD5 = cur.getString(16);
                    if (DBG) {
                        Log.d("BaiDuPCS.java","----- [readTaskFromDB]  start ------");
                        Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                        Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                        Log.d("BaiDuPCS.java","----- [readTaskFromDB]  end ------");
                    }
                    // a canceled task marks the whole group as canceled
                    if (taskInfo.status == 2) {
                        if (DBG) Log.d("BaiDuPCS.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) Log.d("BaiDuPCS.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex() + " ProgressSize="+group.getProgressSize());
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Commons HttpClient socket factory that makes TLS sockets from one SSLContext created on
     * first use.
     */
    public class MySSLSocketFactory implements ProtocolSocketFactory {
        private SSLContext sslcontext = null;
        private SSLContext createSSLContext() {
            SSLContext sslcontext = null;
            try {
                sslcontext = SSLContext.getInstance("SSL");
                // use the platform's default trust managers so server certificates are verified
                sslcontext.init(null,
                        null,
                        new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sslcontext;
        }

        /**
         * Creates the context on first use and reuses it; a failed creation returns null and is
         * tried again on the next call.
         */
        private SSLContext getSSLContext() {
            if (sslcontext == null) {
                sslcontext = createSSLContext();
            }
            return sslcontext;
        }

        /**
         * Layers TLS over an already connected socket, closing that socket with the TLS one when
         * autoClose is true.
         */
        public Socket createSocket(Socket socket,String host,int port, boolean autoClose)
                throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(
                    socket,host,port,autoClose);
        }

        @Override
        public Socket createSocket(String host,int port) throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(host,port);
        }

        @Override
        public Socket createSocket(String host,int port,InetAddress clientHost,int clientPort)
                throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(
                    host,port,clientHost,clientPort);
        }

        /**
         * A zero timeout connects inside the factory call itself; otherwise an unconnected socket
         * is bound to the local address and connected with the timeout in milliseconds, so a slow
         * host fails with SocketTimeoutException rather than blocking.
         */
        @Override
        public Socket createSocket(final String host, final int port,
                                   final InetAddress localAddress, final int localPort,
                                   final HttpConnectionParams params) throws IOException,
                UnknownHostException, ConnectTimeoutException {
            if (params == null) {
                throw new IllegalArgumentException("Parameters may not be null");
            }
            int timeout = params.getConnectionTimeout();
            Socket socket;
            if (timeout == 0) {
                socket = getSSLContext().getSocketFactory().createSocket(host,port,localAddress,localPort);
            } else {
                socket = getSSLContext().getSocketFactory().createSocket();
                SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
                SocketAddress remoteaddr = new InetSocketAddress(host, port);
                socket.bind(localaddr);
                socket.connect(remoteaddr, timeout);
            }
            return socket;
        }

        private class TrustAnyTrustManager implements X509TrustManager {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }
        }
    }

    /**
     * Pairs one task info with the AsyncTasks working on it, so cancel and pause can stop
     * whichever step is in flight; each operation field is set when its step starts and cleared in
     * its onPostExecute or when it is stopped.
     */
    class BaiDuPCSIOTask {
        Context context;
        BaiDuPCSTaskInfo taskInfo;

        AsyncTask<Void,Long,Boolean> uploadOperation;
        AsyncTask<Void,Long,Boolean> downloadOperation;
        AsyncTask<Void,Long,Boolean> copyOperation;
        AsyncTask<Void,Long,Boolean> executeDownloadOperation;

        BaiDuPCSIOTask(Context context,BaiDuPCSTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public BaiDuPCSTaskInfoGroup getGroup() {
            return (BaiDuPCSTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex() {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize() {
            return getGroup().getProgressSize();
        }

        /**
         * Applies a state change unless the task is cancelled, which makes state 2 final for this
         * object. A real change is stored in taskInfo at once, written to the database later on
         * mAddTaskExecutor, and reported when sendCallback is true; setting the same state again
         * reports only for state 3, so a pause can be announced again.
         */
        void setStatus(final int newState,boolean sendCallback) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus start ------");
                Log.d("BaiDuPCS.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  last status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  new  status = " + newState);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus end ------");
            }
            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateTaskStatus(BaiDuPCSIOTask.this, newState);
                        }
                    });
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else if (taskInfo.getStatus() == 3) {
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        /**
         * State 2 and state 3 drive the early returns in every operation callback above.
         */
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

        /**
         * Stops the operation in flight only while the task is running, interrupting its thread
         * through cancel(true), then sets state 2, which blocks every later setStatus on this
         * object.
         */
        void cancel() {
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] cancel start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2,true);
        }

        /**
         * Unlike cancel, it also acts on a task in state 0, and it sets state 3 only in those
         * cases; an idle or finished task is left as is.
         */
        void pause() {
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] pause start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  progress = " + taskInfo.getProgress());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] pause end ------");
            }
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3,true);
            }
        }

        /**
         * Only sets state 4; the caller starts the work with executeTask.
         */
        void resume() {
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] resume start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] resume end ------");
            }
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Task record with the extra fields this backend stores: parentPath is the local parent of an
     * upload source, fileId the server path without the root prefix (or, for upload children, the
     * remote folder set by updateDirectory), and uploadUrl and fileMD5 are saved with progress by
     * updateTaskStatus.
     */
    final class BaiDuPCSTaskInfo extends TaskInfo implements Cloneable {

        private String parentPath = null;
        private String fileId = null;
        /**
         * Set when a small file is served from the cache; pause clears it on the replacement copy.
         */
        private boolean cached = false;
        private String uploadUrl = null;
        private String fileMD5 = null;

        public BaiDuPCSTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, BaiDuPCS.this.getCloudType(), group);
        }

        public void setFileMD5(String fileMD5) {
            this.fileMD5 = fileMD5;
        }

        public String getFileMD5() {
            return fileMD5;
        }

        @Override
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getFileId() {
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

        /**
         * Copies field by field into a new task of the same type and group. msgObj, replyto,
         * copyDir and copyfile are shared references, so renaming an entry of copyfile through one
         * copy also shows in the other.
         */
        @Override
        protected Object clone() {
            BaiDuPCSTaskInfo newTaskInfo = new BaiDuPCSTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath = srcPath;
            newTaskInfo.tmpPath = tmpPath;
            newTaskInfo.dstPath = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;

            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.fileMD5 = fileMD5;
            newTaskInfo.cached = cached;

            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;
            return newTaskInfo;
        }
    }
}
