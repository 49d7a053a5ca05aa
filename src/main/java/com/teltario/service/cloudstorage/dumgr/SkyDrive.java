/*
 * Queues and runs cloud-drive uploads and downloads through the Live SDK, one file at a time, and
 * keeps the queue in SQLite so it survives restarts. Requests arrive as Messages in upload() and
 * download(). On a single-thread add executor they are expanded into a group of per-file task
 * infos, written to the database and appended to mTaskInfoGroupsList; the group at index 0 is the
 * one whose current task, mCurTask, runs. Each file step is an AsyncTask chain on a second
 * single-thread IO executor: a quota check and then an upload or folder creation, or a cache
 * lookup, hash check, copy or ranged download and then a move into place. Each step ends in
 * setStatus, which persists the status on the add executor and notifies the client, and then
 * startNewTask or removeGroupAndStartNewOne picks the next file or group. Pause, resume, cancel,
 * account removal and card removal all act on the same shared list and mCurTask.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
    private static final String TAG = "SkyDrive.java";
    private static final boolean DBG = MgrLog.DBG;
    private static final String HOME_FOLDER = "me/skydrive";
    /**
     * Message ids whose add request was cancelled before its group was queued. cancelTaskByMsgId
     * appends to it, and only download() reads it: it checks twice while building a group and
     * removes the id once the add request finishes.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * The one task whose IO is active or next to run. It is set from the current task of the group
     * at the head of the queue, or of the group just advanced, and becomes null when the queue
     * drains. It is replaced rather than reused: startNewTask, pause and the removal paths each
     * build a new SkyDriveIOTask.
     */
    private SkyDriveIOTask mCurTask;
    /**
     * Created once by initDb. Until then every database helper here does nothing, so a request
     * that reaches upload or download before initDb writes no rows.
     */
    private DBProvider mDBProvider;
    /**
     * FIFO of queued groups in which only index 0 runs; the others wait and are started by
     * removeGroupAndStartNewOne when the head is removed. Whether a new group starts at once
     * depends on whether this list was empty just before it was added.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    /**
     * Serializes group building and every database write, so a status update queued here runs
     * after the group rows written by an earlier add task.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the IO AsyncTasks in order, one at a time. pause(String) shuts it down with shutdownNow
     * and creates a new one.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Error code the service returns for a name clash. updateDictionary retries folder creation
     * under a new name when it sees it, and transformErrorCode maps it to 105.
     */
    private static final String ERROR_CODE_ALREADY_EXIST = "resource_already_exists"; 
    
    /**
     * Pairs a task info with the AsyncTask or LiveOperation handles of the step now in flight, so
     * cancel and pause can stop whichever one is running. Each step's completion handler sets its
     * handle back to null before checking the status.
     */
    class SkyDriveIOTask {
        Context context;
        SkyDriveTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeUploadOperation;
        LiveOperation uploadOperation;
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }
        
        /**
         * Every SkyDriveTaskInfo built in this class gets a SkyDriveTaskInfoGroup as parent, which
         * is why this cast holds.
         */
        public SkyDriveTaskInfoGroup getGroup() {
            return (SkyDriveTaskInfoGroup)taskInfo.getGroup();
        }
        
        /**
         * The token JSON string the request came with. executeUploadTask and executeDownLoadTask
         * parse it again each time a task starts.
         */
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
         * Does nothing once the task is at status 2, so a cancelled task never moves to another
         * status. A real change is stored in memory at once, written to the database later on the
         * add executor, and sent to the client only when sendCallback is true. A call with the
         * current status does nothing, except that status 3 is sent again; initDb and the add
         * paths use that to re-announce a paused task.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [SkyDriveIOTask] setStatus end ------");
            }
            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    // The database write is queued, not done here, so it runs after any pending
                    // group insert. It reads taskInfo.status when it runs, and that value may
                    // already be newer than newState.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateTaskStatus(SkyDriveIOTask.this, newState);
                        }
                    });
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else {
                    if (taskInfo.getStatus() == 3 && sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        boolean isCancel() {
            // Status 2 is what cancel() sets. Every step callback tests it to stop without making
            // further state changes.
            return taskInfo.getStatus() == 2;
        }
        boolean isPause() {
            // Status 3 is what pause() sets. initDb, upload, download and
            // removeGroupAndStartNewOne do not start a task they find in this state.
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
         * Stops whichever step handles are set for the task's kind, then marks the task status 2
         * even if it was not running. For a download every AsyncTask handle is tried; for an
         * upload only uploadOperation is cancelled.
         */
        void cancel() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + this.isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] cancel end ------");
            }
            if (this.isRunning()) {
                if (this.isDownLoadTask()) {
                    // cancel download
                    if (downloadOperation != null) {
                        // cancel(true) interrupts the background thread. The AsyncTask then gets
                        // onCancelled instead of onPostExecute, so neither its success nor its
                        // failure handling runs.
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }

                } else if (this.isUpLoadTask()) {
                    // cancel upload
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }
        /**
         * Acts only while the task is running or at status 0. It stops the same handles as cancel
         * and then sets status 3; in any other state the call is ignored. pause(String) then swaps
         * a cloned task info in place of this one.
         */
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] pause start ------");
                Log.d(TAG, "  time=" + System.currentTimeMillis());
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + this.isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] pause end ------");
            }
            if (this.isRunning() || taskInfo.getStatus() == 0) {
                if (this.isDownLoadTask()) {
                    // pause download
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                } else if (this.isUpLoadTask()) {
                    // pause upload
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }
        /**
         * Only moves the status to 4 and notifies the client; the caller starts the work by
         * calling executeTask right after.
         */
        void resume() {
            if (DBG) {
                Log.d(TAG, "----- [SkyDriveIOTask] resume start ------");
                Log.d(TAG, "  time=" + System.currentTimeMillis());
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + this.isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [SkyDriveIOTask] resume end ------");
            }

            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Per-file task record. Beyond the base fields it holds the remote item id, the local parent
     * folder used to match upload children to their folder, and a cache flag. Its cloud type comes
     * from the enclosing SkyDrive instance, so it can only be created through one.
     */
    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String fileId = null;
        private boolean cached = false;
        public SkyDriveTaskInfo(int taskType, TaskInfoGroup parent) {
            super(taskType, SkyDrive.this.getCloudType(), parent);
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
         * Copies field by field into a new instance in the same group. Reference fields such as
         * msgObj, replyto, copyDir and copyfile are shared with the original, not duplicated.
         * pause(String) installs the copy, so callbacks of the old step still hold the old object.
         */
        @Override
        protected Object clone() {
            SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(this.getTaskType(), this.getGroup());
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
            return newTaskInfo;
        }

    }

    /**
     * Group of file tasks from one request, with the token JSON string that request brought. Every
     * IO step rebuilds its Live session from this token.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, SkyDrive.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

    }

    public SkyDrive() {
        super(false, false);
    }

    /**
     * Passed to the base constructors of every task info and group created here as their cloud
     * type.
     */
    @Override
    public int getCloudType() {
        return 4;
    }

    /**
     * Only records the id. download() reads it, drops a group being built for that id, and removes
     * the id again in its onPostExecute.
     */
    @Override
    void cancelTaskByMsgId(String canceMsgId) {
        Log.d(TAG, "addCancelList msgId:" + canceMsgId);
        canceList.add(canceMsgId);
    }

    /**
     * Looks only at each group's current task, not at all of its children, and returns the first
     * one whose msgId equals the given id, or null when none matches.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo curTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d(TAG, "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d(TAG, "msgId:" + curTaskInfo.msgId + " taskId:" + curTaskInfo.taskId);
                }
                if (msgId.equals(curTaskInfo.msgId)) {
                    return curTaskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Sends one unfinished-task response per queued group, for that group's current task and its
     * byte progress. An empty queue sends nothing.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                SkyDriveTaskInfo mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Re-sends the running task's progress so the notification can be refreshed. Nothing is sent
     * when no task is current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d(TAG, "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the database provider and restores saved groups in the background;
     * later calls only re-announce a paused current task. Restored groups are appended, and groups
     * whose account is no longer on the device are dropped. If the queue had been empty, the head
     * group's current task is then started, or announced as paused when it was saved paused.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        Log.d(TAG, "initDb");
        if (mDBProvider != null) {
            if (DBG) {
                Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            }
            if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                if (DBG) {
                    Log.d(TAG, "initDb 11111");
                }
                mCurTask.setStatus(3, true);
            }
        } else {
            mDBProvider = new DBProvider(context);
            AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>> addTask = new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
                @Override
                protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... params) {
                    // Runs on the add executor, so it takes its turn in order with add requests
                    // submitted there.
                    return readTaskGroupFromDB(context);
                }
                @SuppressWarnings("deprecation")
				@Override
                protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {
                    if ((result != null) && (result.size() > 0)) {
                        if (DBG) {
                            Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                        }
                        // Taken before the restored groups are appended. Only when nothing was
                        // queued does this call start the head; otherwise the running task keeps
                        // going.
                        boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                        mTaskInfoGroupsList.addAll(result);
                        // Drops restored groups whose account was removed while the app was not
                        // running. This can also cancel and replace mCurTask, which is why the
                        // list size is checked again below.
                        cancelAllTaskByLoginAccount(context);
                        Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                        if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
                            SkyDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                            mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)curTaskInfoGroup.currentTask());
                            Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                            if (!mCurTask.isPause()) {
                                executeTask(mCurTask);
                            } else {
                                if (DBG) {
                                    Log.d(TAG, "initDb 1111111");
                                }
                                mCurTask.setStatus(3, true);
                            }
                        } else if ((mCurTask != null) && (mCurTask.taskInfo.isError())) {
                            if (DBG) {
                                Log.d(TAG, "initDb 22222");
                            }
                            // When a queue is already running, restoring retries a current task
                            // left in error and re-announces a paused one.
                            executeTask(mCurTask);
                        } else if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                            if (DBG) {
                                Log.d(TAG, "initDb 33333");
                            }
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            };
            addTask.executeOnExecutor(mAddTaskExecutor);
        }
    }

    /**
     * Validates the request, then on the add executor expands the local files into a group of
     * upload tasks and saves it. On completion it either starts the group, when the queue was
     * empty, or queues it behind the running group. Each validation failure replies through
     * sendOnAddTaskError and returns before anything is queued.
     */
    @SuppressWarnings("deprecation")
	@Override
    void upload(final Context context, final Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
            return;
        }

        // The account field must carry the token JSON as a String. Any other type is rejected
        // here, even though createSkyDriveTokens also accepts an Object array.
        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        // Parsed here only as a check; the group keeps the string itself, and each IO step parses
        // it again.
        final String tokenString = (String)msgObj.getStorageObj().getAccount();
        final Object[] tokens = createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e(TAG, "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null ||" + "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                // A target id of root stands for the drive's top folder, which the API paths
                // address as me/skydrive.
                String topDstDir = msgObj.getFileObjPath().getFileId();
                if ("root".equals(topDstDir)) {
                    topDstDir = HOME_FOLDER;
                }
                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar());
                }
                MsgObj.FileObj[] fromFileList = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                // Produces the flat list of files and folders under the selected items, plus their
                // total size. A folder has to come before its contents in this list, because
                // updateDictionary fills in child destinations only for items after the folder.
                ExpandLocalFile.ExpandLocalFilesInfo expandFilesInfo = ExpandLocalFile.expandLocalFiles(fromFileList);
                
                String msgId = msgObj.getMsgId();
                // only the top task dst path need to update
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                for (File curFile : expandFilesInfo.expandfiles) {
                    // Task type 1 is the type executeTask sends down the upload chain.
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(1, newGroup);
                    taskInfo.setFileName(curFile.getName());
                    taskInfo.setSrcPath(curFile.getAbsolutePath());
                    taskInfo.setDirectory(curFile.isDirectory());
                    taskInfo.setParentPath(curFile.getParent());
                    
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(fromFileList);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    // top file
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }
                    taskInfo.setSize(curFile.length());
                    // No upload step reads tmpPath; only download tasks use it, for partial files.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }
                if (newGroup.getCount() > 0) {
                    // Only the first item's source is checked. A null result is reported to the
                    // client as an empty group.
                    boolean isSdcardRemoved = isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath);
                    if (isSdcardRemoved) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        return null;
                    }
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    // Both writes run on the add executor, ahead of any status update these tasks
                    // later queue there.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                } else {
                    return null;
                }
                return newGroup;
            }
            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // check if login account has changed
                    if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        // The rows were already written in doInBackground, so they are deleted
                        // again on the add executor before the error is reported.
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
                    // onPostExecute runs on the UI thread, so this emptiness test and the add
                    // below are not interleaved with another add request's onPostExecute.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun);
                    mTaskInfoGroupsList.add(result);
                    if (bShouldRun) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Calls the upload chain directly, since every task in this group has
                            // type 1.
                            executeUploadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d(TAG, "upload add new task");
                        // Status 7 is announced for a group that must wait behind the running one.
                        sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
                        // Adding a request also retries a current task left in error and
                        // re-announces a paused one.
                        if ((mCurTask != null) && (mCurTask.taskInfo.isError())) {
                            executeTask(mCurTask);
                        } else if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Dispatches on task type: 1 goes to the upload chain and 0 to the download chain. A task of
     * any other type is not started.
     */
    private void executeTask(SkyDriveIOTask task) {
        if (DBG) {
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
            Log.d(TAG, "----- [executeTask] end ------");
        }
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            executeDownLoadTask(task);
        }
    }

    /**
     * Final step of a network download: moves the finished temporary file to its destination on
     * the IO executor, choosing a free name when the destination exists. When renameTo fails, for
     * example across file systems, it falls back to copyFile. On success the file is registered in
     * the download cache, the client learns the final name, and the group advances.
     */
    private void executeMoveTask(final SkyDriveIOTask task, final File oriFile, final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;
            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                // The name is advanced with getNextAvailableFileName until a free one is found.
                // The entry in the request's file list with the same remote file id takes the new
                // name too, so the reply reports where the file went.
                if(destFile.exists()){
                	destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                	while(destFile.exists()){
                		destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                	}
                	Log.d(TAG, "executeMoveTask destFile.getName():" + destFile.getName());
                	MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                	if(copyfile != null){
            			for(MsgObj.FileObj tmpfile : copyfile) {                        				
            				if(tmpfile.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) {
                                	Log.d(TAG, "executeMoveTask equals");
                                }
                                
            					tmpfile.setFileName(destFile.getName());
            				}
            			}
            			task.taskInfo.setCopyfile(copyfile);
                	}

                }
                // Recorded before the rename, so the cache entry and the reply both use the final
                // path.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = oriFile.renameTo(destFile);
                if (DBG) {
                    Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
                }
                boolean result = true;
                if (!renameSuccess) {
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess) {
                        result = true;
                        
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        result = false;
                    }
                }

                return result;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d(TAG, "  errorCode = " + errorCode);
                    Log.d(TAG, "  errorString = " + errorString);
                    Log.d(TAG, "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
                }
                // A pause or cancel issued while the move ran leaves the task as it is; the moved
                // file stays where it is.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (DBG) {
                    Log.d(TAG, "executeMoveTask, result:" + result);
                }
                if (result) {
                	// The cache is registered with the id, size, modification time and storage
                	// type. executeDownLoadTask looks entries up by id, modification time and
                	// storage type.
                	DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                    					task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                    					task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    // notify client of the final fileName
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies a cached file to the destination instead of downloading it, with the same naming rule
     * for existing files as executeMoveTask. Progress is published only by the stream copy, and
     * the final full-size message comes from onPostExecute.
     */
    private void executeCopyTask(final SkyDriveIOTask task, final String cachePath) {
        // Kept on the task so pause and cancel can stop the copy.
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;



            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = true;
                // Compares in units of 1024 bytes. A 5,000,000-byte file is 4882 units, so
                // getAvailSpace must report at least that much for the destination.
                long size = task.taskInfo.size >> 10;
                long space = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (size > space) {
                    Log.e(TAG, "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    result = false;
                    return result;
                }

                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                // for same file name
                if(dstFile.exists()){
                	// Same renaming rule as executeMoveTask: the next available name is tried
                	// until none exists, and the matching requested file entry takes the new name.
                	dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                	while(dstFile.exists()){
                		dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                	}
                	Log.d(TAG, "executeMoveTask dstFile.getName():" + dstFile.getName());
                	MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                	if(copyfile != null){
            			for(MsgObj.FileObj tmpfile : copyfile) {                        				
            				if(tmpfile.getFileId().equals(task.taskInfo.getFileId())){
                                if (DBG) {
                                	Log.d(TAG, "executeMoveTask equals");
                                }
                                
            					tmpfile.setFileName(dstFile.getName());
            				}
            			}
            			task.taskInfo.setCopyfile(copyfile);
                	}

                }
                
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                // The file name is set here, before copying, whereas executeMoveTask sets it only
                // after success.
                task.taskInfo.setFileName(dstFile.getName());
                // The cached file stays where it is; its content is copied by the byte copy
                // below.
                result = false;
                if (DBG) {
                    Log.d(TAG, "executeCopyTask renameSuccess:" + result);
                }
                if (!result) {
                    BufferedInputStream in = null;
                    BufferedOutputStream out = null;
                    try {
                        in = new BufferedInputStream(new FileInputStream(srcFile));
                        out = new BufferedOutputStream(new FileOutputStream(dstFile));

                        // Copies in 4 KiB chunks. Each chunk publishes the running byte count and
                        // the cache file's length.
                        byte[] buffer = new byte[4096];
                        int byteRead = 0;
                        long total = 0;
                        long progress = 0;

                        total = srcFile.length();
                        // The loop also ends when the task is cancelled. A cancelled AsyncTask
                        // then gets onCancelled instead of onPostExecute, so a partly written file
                        // never reaches the success path.
                        while ((byteRead = in.read(buffer)) != -1 && !this.isCancelled()) {
                            out.write(buffer, 0, byteRead);
                            progress += byteRead;
                            this.publishProgress(progress, total);
                        }
                        out.flush();
                        result = true;
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, e.toString());
                        // Error codes: 104 when either file cannot be opened, 206 for other IO
                        // errors and 999 for anything else. Each becomes the task's error with
                        // status 6.
                        errorCode = 104;
                        errorString = e.getMessage();
                        result = false;
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        result = false;
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        result = false;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                //do nothing
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                //do nothing
                            }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress that arrives after a pause or cancel is ignored, so the client sees no
                // movement on a stopped task.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if (DBG) {
                    Log.d(TAG, "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;
                // Throttles messages: one is sent only when the gain since the last send exceeds
                // 1% of the total or 512 KiB. For a 10 MiB file 1% is about 104,858 bytes, so a
                // message goes out about every 26 chunks of 4096. Above 50 MiB the 512 KiB limit
                // is the smaller one and applies.
                if(((double)(curProcess - lastProcess) > (values[1] * 0.01))
                        || (curProcess - lastProcess) > 524288L) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  cachePath = " + cachePath);
                    Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared first, so cancel and pause no longer try to stop a finished copy.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A final full-size report, since the throttle can leave up to 1% or 512 KiB
                    // unreported.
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
     * Entry of the download chain for one task. It rebuilds a Live session from the group token
     * and drops the whole group when the destination is missing or its card is removed. Folders
     * are created directly. For files it either copies from the local cache, verifies a large
     * cached file first, or downloads from the service.
     */
    private void executeDownLoadTask(final SkyDriveIOTask task) {
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        LiveAuthClient mAuthClient = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
        // Scopes, access token, expiry and refresh token come from tokens[0..2], in the order
        // createSkyDriveTokens builds them.
        mAuthClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        mAuthClient.getSession().setAccessToken((String)tokens[0]);
        mAuthClient.getSession().setExpiresIn((Date)tokens[1]);
        mAuthClient.getSession().setRefreshToken((String)tokens[2]);
        final LiveConnectSession session = mAuthClient.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);

        if (DBG) {
            Log.d(TAG, "----- [executeDownLoadTask] ------");
            Log.d(TAG, "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d(TAG, "  ProgressSize =" + task.getGroupProcessSize());
            Log.d(TAG, "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d(TAG, "  TaskSize =" + task.taskInfo.getSize());
            Log.d(TAG, "  fileId  =" + task.taskInfo.getFileId());
            Log.d(TAG, "  URL  =" + task.taskInfo.getSrcPath());
            Log.d(TAG, "  dstpath =" + task.taskInfo.getDstPath());
            Log.d(TAG, "  tmppath =" + task.taskInfo.getTmpPath());
            Log.d(TAG, "----- [executeDownLoadTask]  ------");
        }

        // Error 104 with status 6, then the whole group is removed and the next group is started.
        if (task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        boolean isSdcardRemoved = isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath());
        if (isSdcardRemoved) {
            Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
            // State 2 is sent to the client without changing the task's own status, and then the
            // group is dropped.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File file = new File(task.taskInfo.getDstPath());
        String parenPath = file.getParent();
        File parenFile = new File(parenPath);
        // The parent folder is created up front, so both the folder case and the later move have a
        // place to go.
        if (!parenFile.exists()) {
            parenFile.mkdirs();
        }

        // A remote folder becomes a local folder. An existing one is accepted as is, and a failed
        // mkdirs is only logged: the task is still marked done with status 5.
        if (task.taskInfo.isDirectory()) {
            if (DBG) {
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                Log.d(TAG, "  file.exists() = " + file.exists());
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) { 
            	boolean isSuccess = file.mkdirs();
            	if (DBG) {
                    Log.d(TAG, "executeDownLoadTask isSuccess:" + isSuccess);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "executeDownLoadTask file.exists()");
                }
            }
            task.setStatus(5, true);
            startNewTask(task);
            return;
        }

        // Status 1 is set for files only; folder tasks go straight to status 5.
        task.setStatus(1, true);

        // get file from cache
        if (!task.isCancel() && !task.isPause()) {
        	// Looks the file up in the local download cache by remote id, modification time and
        	// storage type. No entry means a network download.
        	CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),task.taskInfo.getLastModifidTime(), 
        			task.taskInfo.getStorageType());
            if (cacheData == null) {
            	Log.d(TAG, "cacheData == null, begin to download");
                executeDownloadFile(task, connectClient);
            } else {
                if (DBG) {
                    Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  cachePath = " + cacheData.cachePath);
                    Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
                    if( cacheData.cachePath != null){
                    	Log.d(TAG, "  File exist =" + new File(cacheData.cachePath).exists());
                    }
                    Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // Files over 20 MiB (20,971,520 bytes) that have a cache entry are checked by hash
                // before the cached copy is used. Smaller files are copied whenever the cached
                // path exists.
                if (task.taskInfo.size > 20971520L) {
                	executeDownLoad(task, connectClient, cacheData);
                }
                else if ((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists())) {
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, connectClient);
                }
            }
        }
    }

    // add for file > 20M
    private void executeDownLoad(final SkyDriveIOTask task, final LiveConnectClient connectClient, final CacheData cacheData) {
    	// Hashes the cached file with SHA-512 on the IO executor and compares the hex digest with
    	// the cache entry's md5 field. Only a non-empty exact match leads to a copy from cache;
    	// any error or mismatch leads to a fresh download.
    	task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String strMd5 = null;
				boolean result = false;
				if((cacheData.cachePath != null) && (cacheData.cachePath.length() > 0) && (new File(cacheData.cachePath).exists())){
					Log.d(TAG,"executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
					DigestInputStream dis = null;
					try{
						MessageDigest md = MessageDigest.getInstance("SHA-512");
						dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
						// Reads in 256 KiB blocks until end of file or cancellation. The
						// DigestInputStream folds each read into the digest.
						byte[] buff=new byte[256*1024];
						while(dis.read(buff) > 0 && !this.isCancelled());
			            byte[] checksum = dis.getMessageDigest().digest();
			            strMd5 = byteArrayToHex(checksum);
			            if(DBG) {Log.d(TAG,"md5:" + strMd5);}
					}catch(NoSuchAlgorithmException e){
						Log.e(TAG,e.toString());
						result = false;
					}catch(IOException e1){
						Log.e(TAG,e1.toString());
						result = false;
					}catch(Exception e2){
						Log.e(TAG,e2.toString());
						result = false;
					} finally {
						try{
							dis.close();
						}catch(Exception e){
							
						}
					}
					if((cacheData.md5 != null) && (cacheData.md5.length() > 0) && (cacheData.md5.equals(strMd5))){
			        	result = true;
			        }
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d(TAG,"executeDownLoad result:" + result);
				}
				// Cleared before the status test, so a later cancel finds nothing to stop.
				task.executeDownloadOperation = null;
				if (task.isCancel() || task.isPause()) {
                    return;
                }
				if(result){
					executeCopyTask(task, cacheData.cachePath);
				} else {
					executeDownloadFile(task, connectClient);
				}
			}
		};
        
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    
    /**
     * Downloads into a temporary file and can resume. When earlier progress exists, the same temp
     * file is kept and the service is asked for bytes from its current length; otherwise an unused
     * temp name is picked. On success executeMoveTask moves the file into place. Failures are
     * sorted by isRemovedByErrorCode into dropping the group or retrying, at most three times,
     * while the network is up.
     */
    private void executeDownloadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient) {
        File tmpfile = new File(task.taskInfo.getTmpPath());
        // Only a fresh start (progress 0) moves away from an existing file; with progress above 0
        // the old temp file is reused so its bytes count. For example, if x.tmp exists and
        // progress is 0, names from getNextAvailableFileName are tried until one is free.
        while ((task.taskInfo.getProgress() == 0) && tmpfile.exists()) {
        	tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
        }
        // Held as final so the anonymous AsyncTask and the later move use exactly this file.
        final File constTmpFile = tmpfile;
        // Stored back so that the cancel paths delete the name actually chosen.
        task.taskInfo.setTmpPath(constTmpFile.getAbsolutePath());

        if (DBG) {
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  time = " + System.currentTimeMillis());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  fileId = " + task.taskInfo.fileId);
            Log.d(TAG, "  url = " + task.taskInfo.getSrcPath());
            Log.d(TAG, "  progress = " + task.taskInfo.getProgress());
            Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";
            private long lastprocess = 0;
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    if (DBG) {
                        Log.d(TAG, "downloadOperation doInBackground start");
                    }
                    // Opened read-write without truncation, so existing bytes stay and new writes
                    // follow them.
                    RandomAccessFile rf = new RandomAccessFile(constTmpFile, "rw");
                    long progress = 0;
                    // While tryCounter is 3 or less, the download continues from the temp file's
                    // length; after that the offset is 0.
                    if (task.taskInfo.tryCounter <= 3) {
                        progress = rf.length();
                        rf.seek(progress);
                        if (DBG) {
                            Log.d(TAG, "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                        }
                    } else {
                        progress = 0;
                        if (DBG) {
                            Log.d(TAG, "downloadOperation download from scratch");
                        }
                    }

                    // Only the bytes still missing are checked against free space, in 1024-byte
                    // units. A 30,000,000-byte file with 10,000,000 bytes on disk needs 19,531
                    // units.
                    long size = (task.taskInfo.size - progress) >> 10;
                    long space = getAvailSpace(task.context, task.taskInfo.dstPath);
                    if (size > space) {
                        Log.e(TAG, "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorMessage = "insufficient storage";
                        return result;
                    }

                    // Requests the item's source URL from the byte offset, so a resumed transfer
                    // receives only the remaining bytes.
                    LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(), progress);
                    if (DBG) {
                        Log.d(TAG, "operation.getContentLength() : " + operation.getContentLength());
                    }
                    InputStream in = operation.getStream();

                    if (in != null) {
                        try {
                            byte tmp[] = new byte[10240];
                            int nRead = -1;
                            long curProcess = progress;
                            // Reads in 10 KiB blocks. Reaching end of stream is the only way
                            // result becomes true.
                            do {
                                nRead = in.read(tmp, 0, tmp.length);
                                if (nRead == -1) {
                                    result = true;
                                    if (DBG) {
                                        Log.d(TAG, "nRead:" + nRead + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size + "," + "total:" + curProcess);
                                    }
                                    break;
                                }
                                rf.write(tmp, 0, nRead);
                                curProcess += nRead;
                                if (DBG) {
                                    Log.d(TAG, "nRead:" + nRead + " curProcess:" + curProcess + " task.taskInfo.size:" + task.taskInfo.size);
                                }
                                // Publishes the absolute byte position, including bytes from
                                // earlier attempts, against the full size.
                                this.publishProgress(curProcess, task.taskInfo.size);
                            } while (!this.isCancelled());
                            in.close();
                            rf.close();

                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {}
                            }
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e) {}
                            }
                        }

                    } else {
                        if (DBG) {
                            Log.d(TAG, "downloadOperation - inputStream is null");
                        }
                    }
                } catch (LiveOperationException e) {
                    Log.e(TAG, e.toString());
                    errorMessage = e.getMessage();
                    try {
                        //{"error":{"code":"request_url_invalid","message":"The request URL is not valid."}}
                        //{"error":{"code":"resource_not_found","message":"The resource specified in the request URL was not found."}}
                        JSONObject jsonObject = new JSONObject(e.getMessage());
                        // The exception message can hold the service's error JSON, as in the
                        // examples above. Its code is mapped with transformErrorCode; a message
                        // that is not JSON leaves code 206.
                        if (jsonObject.has("error")) {
                            JSONObject error = jsonObject.optJSONObject("error");
                            if (DBG) {
                                Log.d(TAG, "downloadOperation error:" + error);
                            }
                            if (error != null) {
                                errorMessage = error.optString("message");
                                String code = error.optString("code");
                                if (DBG) {
                                    Log.d(TAG, "downloadOperation code:" + code + " message:" + errorMessage);
                                }
                                errorCode = transformErrorCode(code);

                            } else {
                                if (DBG) {
                                    Log.d(TAG, "downloadOperation error == null");
                                }
                            }
                        }
                    } catch (Exception e2) {
                        errorCode = 206;
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                    // 201 for a file that cannot be opened, 206 for other IO errors and 999
                    // otherwise. These codes feed isRemovedByErrorCode in onPostExecute.
                    errorCode = 201;
                    errorMessage = e.getMessage();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                }
                if (DBG) {
                    Log.d(TAG, "downloadOperation doInBackground return at " + System.currentTimeMillis());
                }
                return result;
            }
            // Runs instead of onPostExecute after pause or cancel stops the transfer. Resetting
            // the counter to 0 keeps it at 3 or less, so a later resume continues from the temp
            // file's length.
            @Override
            protected void onCancelled(Boolean result) {
                Log.d(TAG, "downloadOperation onCancelled at " + System.currentTimeMillis());
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                long curProcess = values[0];
                long totalSize = values[1];
                task.taskInfo.progress = curProcess;
                // mCurTask is updated as well as task. The two are the same object unless mCurTask
                // was replaced while this transfer ran.
                mCurTask.taskInfo.progress = curProcess;
                // Same 1% or 512 KiB throttle as executeCopyTask. lastprocess starts at 0 even on
                // resume, so after resuming with earlier progress the first block sends a message
                // at once.
                if(((double)(curProcess - lastprocess) > (totalSize * 0.01))
                        || (curProcess - lastprocess) > 524288L) {
                    sendOnTaskProcess(task.taskInfo, totalSize, curProcess);
                    lastprocess = curProcess;
                }
                super.onProgressUpdate(values);
            }
            @SuppressWarnings("deprecation")
			@Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "downloadOperation onPostExecute result = " + result);
                }
                task.downloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    if (DBG) {
                        Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted start ------");
                        Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                        Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                        Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted end ------");
                    }
                    // A success resets the retry count for the next use of this task info.
                    task.taskInfo.setTryCounter(0);

                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                    File file = new File(task.taskInfo.getDstPath());
                    String parenPath = file.getParent();
                    File parenFile = new File(parenPath);
                    if (!parenFile.exists()) {
                        parenFile.mkdirs();
                    }
                    // The temp file chosen above is the source of the move.
                    executeMoveTask(task, constTmpFile, file);
                } else {
                    if (DBG) {
                        Log.d(TAG, "----- [executeDownloadFile] onDownloadFailed start ------");
                        Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                        Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                        Log.d(TAG, "  fileId = " + task.taskInfo.getFileId());
                        Log.d(TAG, "  errorcode = " + errorCode);
                        Log.d(TAG, "  errorMsg = " + errorMessage);
                        Log.d(TAG, "----- [executeDownloadFile] onDownloadFailed end ------");
                    }
                    // 0 removes the group and deletes the partial file, 2 removes the group but
                    // keeps the partial file, and any other value counts as one more try.
                    int removeType = isRemovedByErrorCode(errorCode);
                    if (removeType == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) {
                            Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (removeType == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) {
                            Log.d(TAG, "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        }
                        // Retries while the network is connected and the count is at most 3: the
                        // first three failures retry, and the fourth leaves status 6 with the
                        // error. onNetworkConnection later resets the count and starts the task
                        // again.
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 3) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        } else {
                            // Status 6 is set without a callback, then resume(String) is called
                            // for the current task so the chain runs again through executeTask.
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                }
                super.onPostExecute(result);
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);

    }

    /**
     * Returns 2 for code 2, 0 for the codes listed below and 1 for everything else. Callers drop
     * the group on 0 or 2. On 1 the download and quota paths retry, while upload and folder
     * creation leave the error in place. For example, 201 from a missing remote item gives 0,
     * while 999 gives 1.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d(TAG, "isRemovedByErrorCode errorCode:" + errorCode);
        int result = 1;
        switch (errorCode) {
            case 2:
                result = 2;
                break;
            case 3:
            case 5:
            case 105:
            case 108:
            case 201:
            case 202:
            case 203:
            case 209:
            case 6009:
                result = 0;
                break;
            default:
                break;
        }
        return result;
    }
    
    /**
     * Maps a service error code string to an internal number, or 999 when none matches. Each test
     * asks whether the known code ends with the given one, so an exact code matches:
     * resource_not_found gives 201 and user_forbidden gives 108.
     */
    private int transformErrorCode(String errorCode) {
        Log.d(TAG,"transformErrorCode errorCode:" + errorCode);
        int result = 999;
        if ("request_url_invalid".endsWith(errorCode) || "request_parameter_invalid".endsWith(errorCode) || "request_parameter_missing".endsWith(errorCode)) {
            result = 5;
        } else if ("request_token_missing".endsWith(errorCode)) {
            result = 2;
        } else if ("resource_not_found".endsWith(errorCode)) {  
            result = 201;
        } else if (ERROR_CODE_ALREADY_EXIST.endsWith(errorCode)) {
            result = 105;
        } else if ("user_forbidden".endsWith(errorCode)) {
            result = 108;
        }
        return result;
    }

    /**
     * Entry of the upload chain. It rebuilds the session from the group token; a token that cannot
     * be parsed gives error 4 and drops the group. It then checks the drive quota on the IO
     * executor before handing over to executeUploadFile.
     */
    private void executeUploadTask(final SkyDriveIOTask task) {
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        if (tokens == null) {
            Log.e(TAG, "  tokens= " + tokens);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            this.removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        LiveAuthClient mAuthClient = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
        mAuthClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        mAuthClient.getSession().setAccessToken((String)tokens[0]);
        mAuthClient.getSession().setExpiresIn((Date)tokens[1]);
        mAuthClient.getSession().setRefreshToken((String)tokens[2]);
        final LiveConnectSession session = mAuthClient.getSession();
        final LiveConnectClient connectClient = new LiveConnectClient(session);

        // add check quota begin
        task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode = 999;
            private String errorMessage = "";
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    // A blocking GET that runs on the IO executor thread.
                    LiveOperation operation = connectClient.get("/me/skydrive/quota");
                    JSONObject operationResult = operation.getResult();
                    if (DBG) {
                        Log.d(TAG, "executeUploadOperation operationResult:" + operationResult);
                    }
                    if (operationResult.has("error")) {
                        JSONObject error = operationResult.optJSONObject("error");
                        errorMessage = error.optString("message");
                        String errCodeString = error.optString("code");
                        errorCode = transformErrorCode(errCodeString);
                        Log.e(TAG, "errCodeString:" + errCodeString + " errorCode:" + errorCode);
                        result = false;
                    } else {
                        SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                        long quota = skyDriveObj.getQuota();
                        long availableSpace = skyDriveObj.getAvailable();
                        if (DBG) {
                            Log.d(TAG, "quota:" + quota + " availableSpace:" + availableSpace);
                        }
                        long uploadSize = task.taskInfo.size;
                        // Only bytes not yet sent count against free space: a size of 8,000,000
                        // with progress 3,000,000 needs 5,000,000 available.
                        if (uploadSize - task.taskInfo.progress > availableSpace) {
                            Log.e(TAG, "executeUploadTask resume insufficient storage");
                            errorCode = 3;
                            errorMessage = "insufficient storage";
                            result = false;
                        } else {
                            result = true;
                        }

                    }
                } catch (LiveOperationException e) {
                    // SDK and other exceptions leave errorCode at 999, which isRemovedByErrorCode
                    // sorts as retryable.
                    e.printStackTrace();
                    errorMessage = "LiveOperationException";
                    result = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "Exception";
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "executeUploadTask result:" + result);
                }
                task.executeUploadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    // The same connect client is used for the upload itself.
                    executeUploadFile(task, connectClient);
                } else {
                    int removeType = isRemovedByErrorCode(errorCode);
                    if (removeType == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (removeType == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorMessage);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) {
                            Log.d(TAG, "executeUploadTask tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        }
                        // Same retry rule as downloads: up to three retries while the network is
                        // connected. Each retry goes back through resume and so repeats the quota
                        // check.
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 3) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                        } else {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                }

            }
        };
        task.executeUploadOperation.executeOnExecutor(mIOTaskExecutor);
        // add check quota end
    }

    /**
     * Checks the destination and the source. For a directory task it creates a remote folder
     * through updateDictionary; for a file it starts an asynchronous upload that renames on
     * conflict. The listener posts its task state changes through runInMainThread.
     */
    private void executeUploadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        // A destination stays null for a child item whose parent folder was never created, since
        // upload() gives one only to top items. That case, or a missing source file, gives error
        // 104 and drops the group.
        if (desPath == null || desPath.length() == 0 || !file.exists()) {
            Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(TAG, "  desPath= " + desPath);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        boolean isSdcardRemoved = isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath());
        if (isSdcardRemoved) {
            Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (DBG) {
            Log.d(TAG, "----- [executeUploadTask] ------");
            Log.d(TAG, "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d(TAG, "  ProgressSize =" + task.getGroupProcessSize());
            Log.d(TAG, "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d(TAG, "  TaskSize =" + task.taskInfo.getSize());
            Log.d(TAG, "  desPath  =" + desPath);
            Log.d(TAG, "  filepath =" + file.getAbsolutePath());
            Log.d(TAG, "----- [executeUploadTask]  ------");
        }

        Log.d(TAG, "executeUploadFile fileName = " + task.taskInfo.getFileName());
        // Directory tasks upload no bytes; creating the remote folder is the whole step.
        if (file.isDirectory()) {
            if (DBG) {
                Log.d(TAG, "----- [executeUploadTask] file.isDirectory() start ------");
                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                Log.d(TAG, "  file.exists() = " + file.exists());
                Log.d(TAG, "----- [executeUploadTask] file.isDirectory() end ------");
            }
            updateDictionary(task, connectClient, file);
            return;
        }
        // Status 1 for file uploads; updateDictionary sets it itself for folders.
        task.setStatus(1, true);
        // OverwriteOption.Rename keeps both files under different names instead of replacing the
        // existing one.
        task.uploadOperation = connectClient.uploadAsync(desPath, file.getName(), file, OverwriteOption.Rename, new LiveUploadOperationListener() {
            long lastProcess = 0, curProcess = 0;
            @Override
            public void onUploadProgress(final int totalBytes, final int bytesRemaining, LiveOperation operation) {
                // Progress handling is posted through runInMainThread, so the task and the
                // throttle fields change there.
                runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }
                        // Bytes sent so far. For example, totalBytes 2,000,000 with 1,500,000
                        // remaining gives 500,000, well past the 20,000-byte 1% step, so a message
                        // is sent.
                        long sendprogress = totalBytes - bytesRemaining;
                        curProcess = sendprogress;
                        task.taskInfo.progress = curProcess;
                        if(((double)(curProcess - lastProcess) > (totalBytes * 0.01))
                                || (curProcess - lastProcess) > 524288L) {
                            sendOnTaskProcess(task.taskInfo, totalBytes, curProcess);                                    
                            lastProcess = curProcess;
                        }
                    }
                });
            }

            @Override
            public void onUploadFailed(final LiveOperationException exception, LiveOperation operation) {
                if (DBG) {
                    Log.e(TAG, "----- [executeUploadTask] onUploadFailed start ------");
                    Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.e(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.e(TAG, "  isfirst = " + task.taskInfo.isFirst());
                    if (exception != null) {
                        Log.e(TAG, "  LiveOperationException = " + exception.getMessage());
                    }
                    Log.e(TAG, "----- [executeUploadTask] onUploadFailed end ------");
                }
                // When the service's error JSON is available, its code picks the error recorded on
                // the task. The decision to remove the group is made here on the listener's thread
                // from the mapped code, not inside the posted runnable.
                if (operation != null && operation.getResult() != null) {
                    if (DBG) {
                        Log.d(TAG, "onUploadFailed LiveOperation  = " + operation.getResult().toString());
                    }
                    JSONObject result = operation.getResult();
                    if (result.has("error")) {
                        JSONObject error = result.optJSONObject("error");
                        if (DBG) {
                            Log.d(TAG, "onUploadFailed error:" + error);
                        }
                        if (error != null) {
                            final String message = error.optString("message");
                            final String code = error.optString("code");
                            if (DBG) {
                                Log.d(TAG, "onUploadFailed code:" + code + " message:" + message);
                            }
                            runInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    task.uploadOperation = null;
                                    if (task.isCancel() || task.isPause()) {
                                        return;
                                    }
                                    if(code != null && code.length() > 0) {
                                        // A forbidden error whose message matches this text gets
                                        // code 6009 instead of 108. Both make isRemovedByErrorCode
                                        // return 0, so the group is dropped either way.
                                        if (code.equals("user_forbidden") && message != null
                                                && message.length() > 0
                                                && message.contains("The user doesn't have permission to perform this operation on resource")) {
                                            Log.e(TAG, "jdoe file name error");
                                            task.taskInfo.setErrorCode(6009);
                                        } else {
                                            task.taskInfo.setErrorCode(transformErrorCode(code));
                                        }
                                    } else {
                                        task.taskInfo.setErrorCode(206);
                                    }
                                    task.taskInfo.setErrorMsg(message);
                                    task.setStatus(6, true);
                                }
                            });
                            // Mapped again from the raw code. 999 and other retryable values leave
                            // the group in place at status 6; this path makes no retry.
                            int errorCode = transformErrorCode(code);
                            int removeType = isRemovedByErrorCode(errorCode);
                            if (removeType == 0) {
                                if (DBG) {
                                    Log.d(TAG, "onUploadFailed ConstantValue.REMOVE_TASK");
                                }
                                removeGroupAndStartNewOne(task.getGroup());
                            } else if (removeType == 2) {
                                if (DBG) {
                                    Log.d(TAG, "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                }
                                removeGroupAndStartNewOne(task.getGroup());
                            }
                        } else {
                            if (DBG) {
                                Log.d(TAG, "onUploadFailed error == null");
                            }
                        }
                    }
                } else {
                    // Without a result body the error is 206, and the group is dropped unless the
                    // task was paused or cancelled meanwhile.
                    Log.d(TAG, "onUploadFailed arg1 == null || arg1.getResult() == null");
                    runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            task.uploadOperation = null;
                            if (task.isCancel() || task.isPause()) {
                                return;
                            }
                            task.taskInfo.setErrorCode(206);
                            if (exception != null) {
                                task.taskInfo.setErrorMsg(exception.getMessage());
                            }
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                    });
                }
            }

            @Override
            public void onUploadCompleted(LiveOperation operation) {
                // A completed operation can still carry an error object in its result; that case
                // is handled the same way as onUploadFailed.
                JSONObject result = operation.getResult();
                if (DBG) {
                    Log.d(TAG, "----- [executeUploadTask] onUploadCompleted start ------");
                    Log.d(TAG, "  result = " + operation.getResult());
                    Log.d(TAG, "  dstPath = " + task.taskInfo.getDstPath());
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  fileId = " + task.taskInfo.getFileId());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "----- [executeUploadTask] onUploadCompleted end ------");
                }
                if (!result.has("error")) {
                    // Sent from the listener before the posted status change, as a final full-size
                    // progress report.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            task.uploadOperation = null;
                            if (task.isCancel() || task.isPause()) {
                                return;
                            }
                            task.setStatus(5, true);
                            startNewTask(task);
                        }
                    });
                } else {
                    JSONObject error = result.optJSONObject("error");
                    if (DBG) {
                        Log.d(TAG, "onUploadCompleted error:" + error);
                    }
                    if (error != null) {
                        final String message = error.optString("message");
                        final String code = error.optString("code");
                        if (DBG) {
                            Log.d(TAG, "onUploadCompleted code:" + code + " message:" + message);
                        }
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.uploadOperation = null;
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }
                                if (code != null && code.length() > 0) {
                                    if (code.equals("user_forbidden") && message != null && 
                                            message.length() > 0 && message.contains("The user doesn't have permission to perform this operation on resource")) {
                                        Log.e(TAG,"jdoe onUploadCompleted file name error");
                                        task.taskInfo.setErrorCode(6009);
                                    } else {
                                        task.taskInfo.setErrorCode(transformErrorCode(code));
                                    }
                                } else {
                                    task.taskInfo.setErrorCode(206);
                                }
                                task.taskInfo.setErrorMsg(message);
                                task.setStatus(6, true);
                            }
                        });

                        int errorCode = transformErrorCode(code);
                        int removeType = isRemovedByErrorCode(errorCode);
                        if (removeType == 0) {
                            if (DBG) {
                                Log.d(TAG, "onUploadCompleted ConstantValue.REMOVE_TASK");
                            }
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (removeType == 2) {
                            if (DBG) {
                                Log.d(TAG, "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                            }
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                    } else {
                        if (DBG) {
                            Log.d(TAG, "onUploadCompleted error == null");
                        }
                    }
                }
            }

        }, task, mIOTaskExecutor);
    }

    /**
     * Advances within the task's group by building a fresh SkyDriveIOTask for the next child and
     * running it. When the group has no next child, the group is removed and the next queued group
     * starts.
     */
    private void startNewTask(SkyDriveIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(task.context, (SkyDriveTaskInfo)nextTaskInfo);
            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Removes a group from the queue and deletes its rows on the add executor, without touching
     * mCurTask or starting anything. Callers that remove the running group restart the queue
     * themselves.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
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
            Log.d(TAG, "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes the group like removeGroup, and cancels mCurTask when it belongs to this group and
     * that group's current task is in error. It then makes the head of the queue current and runs
     * it unless it is paused; with an empty queue mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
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
            Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());
        }
        // Groups are compared by uuid. The cancel happens only when the group's current task has
        // already been put in error, for example by setStatus(6) just before this call.
        if ((mCurTask != null) && (mCurTask.getGroup().getUuid().equals(group.getUuid())) && (group.currentTask().isError())) {
            if (DBG) {
                Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }
        if (DBG) {
            Log.d(TAG, "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        }
        if (mTaskInfoGroupsList.size() > 0) {
            SkyDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
            this.mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo)newGroup.currentTask());
            if (DBG) {
                Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
            }
            // A paused head becomes current but is not started; resume(String) starts it later.
            if (!mCurTask.isPause()) {
                this.executeTask(mCurTask);
            }
        } else {
            // task is done
            this.mCurTask = null;
        }

        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * Creates the remote folder for a directory upload task by posting its name to the destination
     * folder. On success the new folder id becomes the destination of every later item whose local
     * parent is this folder, in memory and in the database.
     */
    private void updateDictionary(final SkyDriveIOTask task, final LiveConnectClient connectClient, final File file) {
        task.setStatus(1, true);
        AsyncTask<Void, Void, String> newUploadTask = new AsyncTask<Void, Void, String>() {
            private int errorCode;
            private String errorString;
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("name", file.getName());
                    LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), body);
                    JSONObject result = operation.getResult();
                    if (DBG) {
                        Log.d(TAG, "doInBackground result:" + result);
                    }
                    if (!result.has("error")) {
                        SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                        return skyDriveObj.getId();
                    } else {
                        if (DBG) {
                            Log.d(TAG, "doInBackground " + operation.getResult().toString());
                        }
                        JSONObject error = result.optJSONObject("error");
                        // On a name clash the folder is created once more with the current time
                        // appended, so Photos becomes Photos_143015 at 14:30:15. A second failure
                        // ends the task with its mapped error.
                        if (error.optString("code").equals(ERROR_CODE_ALREADY_EXIST)) {
                            JSONObject body1 = new JSONObject();
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            String newfoldername = file.getName() + "_" + df.format(new Date()).replaceAll(":", "");
                            if (DBG) {
                                Log.d(TAG, "newfoldername:" + newfoldername);
                            }
                            body1.put("name", newfoldername);
                            operation = connectClient.post(task.taskInfo.getDstPath(), body1);
                            result = operation.getResult();
                            if (DBG) {
                                Log.d(TAG, "result:" + result);
                            }
                            if (result.has("error")) {
                                Log.e(TAG, "doInBackground " + operation.getResult().toString());
                                error = result.optJSONObject("error");
                                if (error != null) {
                                    errorString = error.optString("message");
                                    String code = error.optString("code");
                                    Log.e(TAG, "newUploadTask code:" + code + " message:" + errorString);
                                    errorCode = transformErrorCode(code);
                                } else {
                                    Log.e(TAG, "newUploadTask error == null");
                                }
                                return null;
                            } else {
                                SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                                return skyDriveObj.getId();
                            }
                        } else {
                            errorString = error.optString("message");
                            String code = error.optString("code");
                            Log.e(TAG, "newUploadTask else code:" + code + " message:" + errorString);
                            if(code != null && code.length() > 0) {
                                // A rejected folder name is reported as 6009 instead of 5;
                                // isRemovedByErrorCode also sorts 6009 as removal.
                                if (code.equals("request_parameter_invalid") && errorString != null && 
                                        errorString.length() > 0 && errorString.contains("A folder name must not start or end with")) {
                                    errorCode = 6009;
                                } else {
                                    errorCode = transformErrorCode(code);
                                }
                            } else {
                                errorCode = transformErrorCode(code);
                            }
                        }
                    }
                } catch (LiveOperationException e) {
                    Log.e(TAG, "newUploadTask LiveOperationException " + e.toString());
                    errorString = e.getMessage();
                    try {
                        //{"error":{"code":"request_url_invalid","message":"The request URL is not valid."}}
                        //{"error":{"code":"resource_not_found","message":"The resource specified in the request URL was not found."}}
                        JSONObject jsonObject = new JSONObject(e.getMessage());
                        if (jsonObject.has("error")) {
                            JSONObject error = jsonObject.optJSONObject("error");
                            Log.e(TAG, "newUploadTask error:" + error);
                            if (error != null) {
                                errorString = error.optString("message");
                                String code = error.optString("code");
                                Log.e(TAG, "newUploadTask code:" + code + " message:" + errorString);
                                errorCode = transformErrorCode(code);
                            } else {
                                Log.e(TAG, "newUploadTask error == null");
                            }
                        }
                    } catch (Exception e2) {
                        errorCode = 999;
                    }
                } catch (Exception e) {
                    errorCode = 999;
                    errorString = e.getMessage();
                    Log.e(TAG, "newUploadTask Exception " + e.toString());
                }
                return null;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (DBG) {
                    Log.d(TAG, "----- [updateDictionary] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status   = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  errorCode = " + errorCode);
                    Log.d(TAG, "  errorString = " + errorString);
                    Log.d(TAG, "  result = " + result);
                    Log.d(TAG, "----- [updateDictionary] onPostExecute end ------");
                }
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result != null && result.length() > 0) {
                    task.setStatus(5, true);
                    if (DBG) {
                        Log.d(TAG, "----- [updateDictionary] updateItemDstPath start ------");
                    }
                    if (DBG) {
                        Log.d(TAG, "  task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());
                    }
                    // Only items after the current progress index are scanned. Each child matched
                    // by parent path gets the new folder id as its destination, so the folder must
                    // come before its contents in the group.
                    for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
                        final SkyDriveTaskInfo item = (SkyDriveTaskInfo)task.getGroup().getChildAt(i);
                        if (DBG) {
                            Log.d(TAG, "  " + i + "  item.getSrcPath()    = " + item.getSrcPath());
                        }
                        if (DBG) {
                            Log.d(TAG, "  " + i + "  item.getParentPath() = " + item.getParentPath());
                        }
                        if (DBG) {
                            Log.d(TAG, "  " + i + "  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(task.taskInfo.getSrcPath()));
                        }
                        if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                            item.setDstPath(result);
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Persisted on the add executor so the child's destination
                                    // survives a restart.
                                    updateTaskDstPath(item, result);
                                }
                            });
                        }
                    }
                    if (DBG) {
                        Log.d(TAG, "----- [updateDictionary] updateItemDstPath end ------");
                    }
                    startNewTask(task);
                } else {
                    int removeType = isRemovedByErrorCode(errorCode);
                    if (removeType == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (removeType == 2) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Any other error leaves the group queued with the folder task at status
                        // 6; nothing retries it here.
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        };
        newUploadTask.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Folder and album items are both treated as folders, to expand and to create locally.
     */
    private boolean isSkyDriveDirectory(SkyDriveFile skyDriveFile) {
        return "folder".equals(skyDriveFile.getType()) || "album".equals(skyDriveFile.getType());
    }

    /**
     * Fetches each selected remote item by id and expands them depth first into download task
     * infos, with destination paths relative to the target folder. The task infos name the group
     * as parent but are not added to it; download() adds them. Service and JSON exceptions
     * propagate to download().
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, MsgObj.FileObj[] fromFileList, SkyDriveTaskInfoGroup group) throws LiveOperationException, IOException, JSONException, IllegalArgumentException {
        ArrayList<SkyDriveTaskInfo> result = new ArrayList<SkyDriveTaskInfo>();
        ArrayList<SkyDriveFile> skyDriveFileList = new ArrayList<SkyDriveFile>();

        for (MsgObj.FileObj fromFile : fromFileList) {
            if (DBG) {
                Log.d(TAG, "expandDownloadFiles fileObj.getFileId():" + fromFile.getFileId() + " fileObj.getFileName():" + fromFile.getFileName());
            }
            LiveOperation operation = connectClient.get(fromFile.getFileId());
            SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
            skyDriveFileList.add(skyDriveFile);
        }
        // The empty parent path makes top items /name and their children /name/child.
        result = expandDownloadFiles(connectClient, skyDriveFileList, result, "", group);
        return result;
    }

    /**
     * Appends one task per item to result and recurses into a folder right after adding it, so a
     * folder always comes before its contents. The same list is returned; a null or empty input
     * returns it unchanged.
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, ArrayList<SkyDriveFile> fromFileList, ArrayList<SkyDriveTaskInfo> result, String parentPath, SkyDriveTaskInfoGroup group) throws IOException, LiveOperationException, JSONException {
        if (fromFileList == null || fromFileList.size() <= 0) {
            return result;
        }
        for (SkyDriveFile skyDriveFile : fromFileList) {
            String path = parentPath + "/" + skyDriveFile.getName();
            SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(0, group);
            newTaskInfo.setLastModifidTime(skyDriveFile.getUpdatedTime());
            newTaskInfo.setFileName(skyDriveFile.getName());
            newTaskInfo.setFileId(skyDriveFile.getId());
            newTaskInfo.setDstPath(path);
            newTaskInfo.setDirectory(isSkyDriveDirectory(skyDriveFile));
            newTaskInfo.setSrcPath(skyDriveFile.getSource());
            newTaskInfo.setSize(skyDriveFile.getSize());
            result.add(newTaskInfo);
            if (isSkyDriveDirectory(skyDriveFile)) {
                expandDownloadFiles(connectClient, this.childList(connectClient, skyDriveFile.getId()), result, path, group);
            }
        }
        return result;
    }

    private ArrayList<SkyDriveFile> childList(LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException {

        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        // Lists a folder's direct children by wrapping each entry of the data array. A missing
        // array gives an empty list.
        LiveOperation operation = connectClient.get(fileID + "/files");
        JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
        if (skyDriveObjectArray != null) {
            for (int i = 0; i < skyDriveObjectArray.length(); i++) {
                SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
                result.add(skyDriveObj);
            }
        }
        return result;
    }

    /**
     * True when path, after both paths are canonicalized, lies strictly inside baseDir. With base
     * /sdcard/Download, /sdcard/Download/Photos/a.jpg passes; /sdcard/Download/.. resolves to
     * /sdcard and fails; the base itself fails the length test.
     */
    private static boolean isInsideFolder(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    /**
     * Probes the target folder through a fixed-name subfolder. If the subfolder is absent it is
     * created, checked with canWrite and deleted when writable; if present, its canWrite decides.
     * Any exception gives false.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean folderwritable = false;
        try {
            if (DBG) {
                Log.d(TAG, "download fullPath:" + fullPath);
            }
            String path = fullPath + File.separator + "jdoe";
            if (DBG) {
                Log.d(TAG, "download path:" + path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e(TAG, "download file.canWrite():" + file.canWrite()); 
                } else {
                    Log.d(TAG, "download file.canWrite()");
                    folderwritable = true;
                    file.delete();
                }
            } else if (!file.canWrite()) {
                Log.e(TAG, "download !file.canWrite()");
            } else {
                folderwritable = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "download exception");
        }
        return folderwritable;
    }

    /**
     * Validates the request, then on the add executor builds a download group by listing the
     * remote items, checking the target folder and the destination paths, and saving the group.
     * onPostExecute reports errors, honours a cancellation recorded by message id, or queues the
     * group and possibly starts it. Validation failures reply with code 5 before anything runs.
     */
    @SuppressWarnings("deprecation")
	@Override
    void download(final Context context, final Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }

        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }

        final String tokenString = (String)msgObj.getStorageObj().getAccount();
        final Object[] tokens = createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e(TAG, "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        final AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            private int errorCode;
            private String errorMessage;
            // Written in doInBackground and read again in onPostExecute on another thread.
            private volatile String msgId;
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
                // A cancellation that arrived before this step started ends it at once with a null
                // group.
                if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e(TAG,"cancel task!!");
                    return null;
                }
                LiveAuthClient mAuthClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
                mAuthClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
                mAuthClient.getSession().setAccessToken((String)tokens[0]);
                mAuthClient.getSession().setExpiresIn((Date)tokens[1]);
                mAuthClient.getSession().setRefreshToken((String)tokens[2]);
                LiveConnectSession session = mAuthClient.getSession();
                LiveConnectClient connectClient = new LiveConnectClient(session);
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();
                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d(TAG, "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar());
                }
                long totalFileSize = 0;
                // An unwritable target folder gives a null group with errorCode still 0.
                boolean folderwrite = isFolderWritable(copyDir.getFullPath());
                if (!folderwrite) {
                    if (DBG) {
                        Log.d(TAG,"download !isFolderWritable(copyDir.getFullPath())");
                    }
                    return null;
                }
                try {
                    ArrayList<SkyDriveTaskInfo> taskInfoList = expandDownloadFiles(connectClient, copyfile, newGroup);
                    for (SkyDriveTaskInfo item : taskInfoList) {
                        String dstPath = item.getDstPath();
                        // Each path is checked after joining, so a remote name such as .. cannot
                        // place a file outside the target folder. One bad name fails the whole
                        // request with code 6007.
                        if (!isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath)) {
                            throw new IllegalArgumentException("Invalid file name: " + item.getFileName());
                        }
                        // Destination and temp paths become absolute under the target folder's
                        // full path.
                        item.setDstPath(copyDir.getFullPath() + dstPath);
                        // The partial file sits next to its destination with .tmp appended, for
                        // example /sdcard/Download/a.jpg.tmp.
                        item.setTmpPath(copyDir.getFullPath() + dstPath + ".tmp");
                        item.setReplyto(replyto);
                        item.setCopyDir(copyDir);
                        item.setCopyfile(copyfile);
                        item.setMsgId(msgId);
                        item.setMsgObj(msgObj);
                        newGroup.addTask(item);
                        // The group total adds every item's size, folder items included.
                        totalFileSize += item.getSize();
                    }
                } catch (LiveOperationException e) {
                    Log.e(TAG, e.toString());
                    errorMessage = e.getMessage();
                    try {
                        // Parses the error JSON in the exception message the same way
                        // executeDownloadFile does; a message that is not JSON gives 206.
                        JSONObject jsonObject = new JSONObject(e.getMessage());
                        if (jsonObject.has("error")) {
                            JSONObject error = jsonObject.optJSONObject("error");
                            if (DBG) {
                                Log.d(TAG, "download error:" + error);
                            }
                            if (error != null) {
                                errorMessage = error.optString("message");
                                String code = error.optString("code");
                                if (DBG) {
                                    Log.d(TAG, "download code:" + code + " message:" + errorMessage);
                                }
                                errorCode = transformErrorCode(code);
                            } else {
                                if (DBG) {
                                    Log.d(TAG, "download error == null");
                                }
                            }
                        }
                    } catch (Exception e2) {
                        errorCode = 206;
                    }
                    return null;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 6007;
                    errorMessage = e.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                    return null;
                }
                Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount());
                
				// Checked again because a cancellation may arrive while the listing runs.
				if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e(TAG, "11 cancel task!!");
					return null;
				} else if (newGroup.getCount() > 0) {
					// Only the first task's destination is checked for a removed card.
					boolean isSdcardRemoved = isExternalSdcardRemoved(context,
							newGroup.getChildAt(0).dstPath);
					if (isSdcardRemoved) {
						Log.e(TAG, "download, external sdcard is Removed!");
						return null;
					}
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
				} else {
					return null;
				}
				return newGroup;
            }
            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                if (result == null) {
                    // Both branches do the same thing: forget the cancelled id and report
                    // errorCode and errorMessage. These stay 0 and null when the group was empty
                    // or cancelled, or when the folder check blocked it.
                    if (isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d(TAG,"download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    } else {
                        if (DBG) {
                            Log.d(TAG,"download, result is null");
                        }
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }
                    return;
                }

                // check if login account has changed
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
                
                // the task was canceled while it was being prepared
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d(TAG, "onPostExecute cancel task!!");
                    }
                    canceList.remove(msgId);
                    // The rows were written in doInBackground, so they are deleted on the add
                    // executor before the cancellation is reported.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    return;
                }

                // Same queue rule as upload: start only when nothing was queued before this group.
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                Log.d(TAG, "download bShouldRun:" + bShouldRun);
                mTaskInfoGroupsList.add(result);
                if (bShouldRun) {
                    mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo)result.currentTask());
                    Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        // Calls the download chain directly, since every task in this group has
                        // type 0.
                        executeDownLoadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "download add new task");
                    sendOnTaskStateChanged((SkyDriveTaskInfo)result.currentTask(), 7);
                    if ((mCurTask != null) && (mCurTask.taskInfo.isError())) {
                        executeTask(mCurTask);
                    } else if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }
    /**
     * 
     * @param context
     * @param accountName
     * @return true: account is removed.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        // check Asus account is removed
        if (accountName == null || accountName.length() == 0) {
            // An empty or missing name counts as removed.
            return true;
        }
        // Lists accounts of the fixed account type; the group is kept only if one of them has
        // exactly this name.
        Account[] asusAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.skydriver");
        
        if (asusAccount.length == 0) {
            if(DBG){
                Log.d(TAG, "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
            }
            return true;
        } else {
            if(DBG){
                Log.d(TAG, "isLoginAccountRemoved asusAccount");
            }
            for (int i = 0; i < asusAccount.length; i++) {
                if (accountName.equals(asusAccount[i].name)) {
                    if(DBG){
                        Log.d(TAG, "accountName.equals(skydriveAccount[i].name)");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    void onNetworkConnection() {
        // Restarts only a current task that is not cancelled, paused or running, such as one left
        // at status 6 after its retries ran out. The counter reset gives it three more retries.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }

    /**
     * Returns {access token, expiry Date, refresh token} from the JSON string the account field
     * carries, or passes an Object array through unchanged. Missing keys leave null entries. A
     * parse error gives a null result, as does a value that is not a string or an expiry that is
     * not a number string.
     */
    private Object[] createSkyDriveTokens(Object accountMsg) {
        Object[] tokens = null;
        if (accountMsg == null) {
            return tokens;
        }
        if (accountMsg instanceof String) {
            try {
                JSONObject tokenJson = new JSONObject((String)accountMsg);
                String token = null;
                Date date = null;
                String refreshToken = null;
                if (tokenJson.has("ASUS_SKYDRIVER_TOKEN")) {
                    token = (String)tokenJson.get("ASUS_SKYDRIVER_TOKEN");
                }
                if (tokenJson.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
                    String millsecond = (String)tokenJson.get("ASUS_SKYDRIVER_EXPIRES_IN");
                    date = new Date(Long.valueOf(millsecond));
                }
                if (tokenJson.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
                    refreshToken = (String)tokenJson.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
                }
                tokens = new Object[] {
                    token, date, refreshToken
                };
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other non-null object is cast, so a value of another type throws
            // ClassCastException here.
            tokens = (Object[])accountMsg;
        }
        return tokens;
    }

    /**
     * With no accounts of the type every group is cancelled; otherwise only groups whose account
     * name is gone. The running download's temporary file is deleted; when the running group is
     * removed while other groups remain, the head of the queue is started.
     */
    @Override
    void cancelAllTaskByLoginAccount(final Context context) {
        Log.d(TAG, "cancelAllTaskByLoginAccount");
        Account[] asusAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.skydriver");
        if (asusAccount.length == 0) {
            if(DBG){
                Log.d(TAG, "cancelAllTaskByLoginAccount asusAccount.length == 0 remove homecloud data!");
            }
            if (mTaskInfoGroupsList.size() > 0) {
                if (this.mCurTask != null) {
                    // The running task is cancelled first and, for a download, its partial file is
                    // deleted; only then are the groups removed and state 2 sent for each.
                    mCurTask.cancel();
                    if(mCurTask.taskInfo.getTaskType() == 0) {
                        File tmp = new File(mCurTask.taskInfo.getTmpPath());
                        boolean tmpDeleted = tmp.delete();
                        if(DBG){
                            Log.d(TAG, "isSuccess:" + tmpDeleted);
                        }
                    }
                }
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup group = mTaskInfoGroupsList.get(i);
                    this.sendOnTaskStateChanged(group.currentTask(), 2);
                    removeGroup((SkyDriveTaskInfoGroup)group);
                    // the list shrank, stay on the same index
                    i--;
                }
            }
        } else {
            boolean isStartNewTask = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                String accountName = group.getAccountName();
                if (isContainsAccountName(asusAccount, accountName)) {
                    if(DBG){
                        Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                    }
                } else {
                    if(DBG){
                        Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    // Only a current task belonging to a removed account is stopped. It sets
                    // isStartNewTask so the head is restarted after the loop.
                    if (this.mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                        if(DBG){
                            Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                        }
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            File tmp = new File(mCurTask.taskInfo.getTmpPath());
                            boolean tmpDeleted = tmp.delete();
                            if(DBG){
                                Log.d(TAG, "isSuccess:" + tmpDeleted);
                            }
                        }
                    }
                    this.sendOnTaskStateChanged(group.currentTask(), 2);
                    removeGroup(group);
                    // the list shrank, stay on the same index
                    i--;
                }
            }
            if (isStartNewTask) {
                if (mTaskInfoGroupsList.size() > 0) {
                    SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(0);
                    this.mCurTask = new SkyDriveIOTask(group.getContext(), (SkyDriveTaskInfo)group.currentTask());
                    if (!mCurTask.isPause()) {
                        this.executeTask(mCurTask);
                    }
                } else {
                    // task is done
                    this.mCurTask = null;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match of the name against the given accounts.
     */
    private boolean isContainsAccountName(Account[] asusAccount, String accountName) {
        boolean result = false;
        for (int i = 0; i < asusAccount.length; i++) {
            if (accountName.equals(asusAccount[i].name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Drops every group whose current task touches a removed card: the destination for downloads
     * (type 0) and the source for uploads. If the running group is among them, its task is
     * cancelled, a partial download file is deleted, and the new head is started unless it is
     * paused.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if (DBG) {
            Log.d(TAG, "----- [onSdcardRemoved] start ------");
            Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                String destPath = "";
                if (group.currentTask().getTaskType() == 0) {
                    destPath = group.currentTask().dstPath;
                } else {
                    destPath = group.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + group.getUuid());
                    }
                    if ((this.mCurTask != null) && (mCurTask.getGroup().getUuid().equals(group.getUuid()))) {
                        if (DBG) {
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        }
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tmp = new File(mCurTask.taskInfo.getTmpPath());
                            boolean tmpDeleted = tmp.delete();
                            if (DBG) {
                                Log.d(TAG, "isSuccess:" + tmpDeleted);
                            }
                        }
                    }
                    this.sendOnTaskStateChanged(group.currentTask(), 2);
                    removeGroup(group);
                    // the list shrank, stay on the same index
                    i--;
                } else {
                    if (DBG) {
                        Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
            }
        }

        if (DBG) {
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup group = mTaskInfoGroupsList.get(0);
                this.mCurTask = new SkyDriveIOTask(group.getContext(), (SkyDriveTaskInfo)group.currentTask());
                if (DBG) {
                    Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    this.executeTask(mCurTask);
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else {
            // task is done
            this.mCurTask = null;
        }

        if (DBG) {
            Log.d(TAG, "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Cancels a whole group, found by any of its children's task ids; state 2 is sent for that
     * child only. For the running group, its task is cancelled and any partial download deleted
     * before the queue moves on; a waiting group is only removed. An unknown or empty id does
     * nothing.
     */
    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [cancel] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        if ((mTaskInfoGroupsList.size() > 0) && (taskId != null && taskId.length() > 0)) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup group = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < group.getCount(); j++) {
                    if (DBG) {
                        Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + group.getCount() + " curGroup.getUuid:" + group.getUuid());
                    }
                    if (DBG) {
                        Log.d(TAG, "taskid:" + group.getChildAt(j).getTaskId() + " name:" + group.getChildAt(j).getFileName());
                    }
                    if (group.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) {
                            Log.d(TAG, "cancel notify cancel action");
                        }
                        sendOnTaskStateChanged(group.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask.getGroup().getUuid().equals(group.getUuid())) {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroupAndStartNewOne");
                        }
                        if (this.mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tmp = new File(mCurTask.taskInfo.getTmpPath());
                                boolean tmpDeleted = tmp.delete();
                                if (DBG) {
                                    Log.d(TAG, "isSuccess:" + tmpDeleted);
                                }
                            }
                        }
                        removeGroupAndStartNewOne((SkyDriveTaskInfoGroup)group);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "cancel removeGroup");
                        }
                        removeGroup((SkyDriveTaskInfoGroup)group);
                    }
                    break;
                } else {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [cancel] end ------");
        }
    }

    /**
     * For the current task it stops the step, puts a clone of the task info into the group at the
     * progress index and makes the clone current. It then replaces the IO executor. For a task in
     * a waiting group, that group's current task is marked status 3 in memory and in the database
     * without a callback, so the group does not start when it reaches the head.
     */
    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if ((mCurTask != null) && (mCurTask.taskInfo.getTaskId().equals(taskId)) && !mCurTask.isPause()) {
            if (DBG) {
                Log.d(TAG, " @@ found @@ ");
            }
            mCurTask.pause();
            // The clone carries whatever status pause() left on the original.
            SkyDriveTaskInfo taskInfoClone = (SkyDriveTaskInfo)mCurTask.taskInfo.clone();
            taskInfoClone.cached = false; // for resume to get file from cloud if file is in cache
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfoClone);
            // The new current task has no step handles; the old task keeps them, and its callbacks
            // still hold the old task info.
            mCurTask = new SkyDriveIOTask(mCurTask.context, taskInfoClone);
            // shutdownNow interrupts the running worker and discards queued steps; a new
            // single-thread executor takes the later ones.
            mIOTaskExecutor.shutdownNow();
            mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else if ((mTaskInfoGroupsList.size() > 0) && (taskId != null && taskId.length() > 0)) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup group = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < group.getCount(); j++) {
                    if (DBG) {
                        Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + group.getCount() + " curGroup.getUuid:" + group.getUuid());
                    }
                    if (DBG) {
                        Log.d(TAG, "taskid:" + group.getChildAt(j).getTaskId() + " name:" + group.getChildAt(j).getFileName());
                    }
                    if (group.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    SkyDriveIOTask ioTask = new SkyDriveIOTask(group.getContext(), (SkyDriveTaskInfo)group.currentTask());
                    // A wrapper built only to reuse setStatus. It shares the group's task info
                    // object, so the status change is what later keeps the group from starting.
                    ioTask.setStatus(3, false);
                    break;
                } else {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [pause] end ------");
        }
    }

    /**
     * A stopped current task is set to status 4 and restarted from the start of its chain, which
     * for downloads means the cache and temp file checks run again. For a task in a waiting group,
     * only that group's current task is marked 4, without a callback.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if ((mCurTask != null) && (mCurTask.taskInfo.getTaskId().equals(taskId)) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if (DBG) {
                Log.d(TAG, "resume 1111111");
            }
            mCurTask.resume();
            executeTask(mCurTask);
        } else if ((mTaskInfoGroupsList.size() > 0) && (taskId != null && taskId.length() > 0)) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup group = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < group.getCount(); j++) {
                    if (DBG) {
                        Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + group.getCount() + " curGroup.getUuid:" + group.getUuid());
                    }
                    if (DBG) {
                        Log.d(TAG, "taskid:" + group.getChildAt(j).getTaskId() + " name:" + group.getChildAt(j).getFileName());
                    }
                    if (group.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    SkyDriveIOTask ioTask = new SkyDriveIOTask(group.getContext(), (SkyDriveTaskInfo)group.currentTask());
                    // Status 4 is set the same way; the group then runs when it reaches the head.
                    ioTask.setStatus(4, false);
                    break;
                } else {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG) {
            Log.d(TAG, "----- [resume] end ------");
        }
    }

    /**
     * Writes the task's status to the row with its task id, and also its progress when the status
     * is 6 or 3. A task read back after a restart therefore keeps its progress, which
     * executeDownloadFile uses to decide whether to reuse its temp file.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String where = "(task_uuid = ?)";
            String[] whereArgs = { task.taskInfo.getTaskId() };
            ContentValues cv = new ContentValues();
            // The value comes from the task info at write time, not from newStatus, which appears
            // only in the log.
            cv.put("task_state", task.taskInfo.status);
            if (DBG) {
                Log.d(TAG, "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d(TAG, "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                }
                cv.put("task_progress", task.taskInfo.progress);
            }
            // A zero row count is only logged, for example when the group's rows were already
            // deleted.
            int d = mDBProvider.update("skydrive_task_table", cv, where, whereArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Persists the folder id that updateDictionary assigned, so a restored child task keeps its
     * upload destination.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo taskInfo, String dstPath) {
        if (mDBProvider != null) {
            String where = "(task_uuid = ?)";
            String[] whereArgs = { taskInfo.getTaskId() };
            ContentValues cv = new ContentValues();
            cv.put("task_file_dst_path", dstPath);
            int d = mDBProvider.update("skydrive_task_table", cv, where, whereArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
            }
        }
    }

    private void updateTaskUrl(SkyDriveTaskInfo taskInfo, String url) {
        if (mDBProvider != null) {
            String where = "(task_uuid = ?)";
            String[] whereArgs = { taskInfo.getTaskId() };
            ContentValues cv = new ContentValues();
            cv.put("task_file_scr_path", url);
            int d = mDBProvider.update("skydrive_task_table", cv, where, whereArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskUrl failed, filename = " + taskInfo.fileName + " url = " + url);
            }
        }
    }

    /**
     * Inserts the group row, or updates it when a row with the same uuid exists. The token JSON is
     * stored with it, so restored groups can rebuild their sessions. Failures are only logged.
     */
    private void writeGroupToDB(SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() start ----");
        }
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = { group.getUuid() };
            Cursor cur = mDBProvider.query("skydrive_task_group_table", null, where, whereArgs, null, null, null);
            boolean hasExit = false;
            if ((cur != null) && cur.moveToNext()) {
                hasExit = true;
            }
            if (cur != null) {
                cur.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("group_uuid", group.getUuid());
            cv.put("group_token", group.getToken());
            cv.put("group_file_size", group.getTotalFileSize(false));
            cv.put("group_app_name", group.getAppName());
            cv.put("group_app_type", group.getAppType());
            cv.put("group_account_name", group.getAccountName());
            if (DBG) {
                Log.d(TAG, "  group.getId()    =" + group.getUuid());
            }
            if (DBG) {
                Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d(TAG, "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d(TAG, "  group.getAppType() =" + group.getAppType());
            }
            if (!hasExit) {
                long id = mDBProvider.insert("skydrive_task_group_table", cv);
                if (id < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("skydrive_task_group_table", cv, where, whereArgs);
                if (d == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() end ----");
        }
    }

    /**
     * Inserts one row per task of the group through a single writable database handle. The first
     * failed insert stops the loop and leaves the earlier rows in place.
     */
    private void writeTaskToDB(SkyDriveTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            for (int i = 0; i < newGroup.getCount(); i++) {
                SkyDriveTaskInfo task = (SkyDriveTaskInfo)newGroup.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_uuid", task.taskId);
                values.put("task_state", task.status);
                values.put("task_type", task.taskType);
                values.put("task_directory", task.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", task.srcPath);
                values.put("task_file_tmp_path", task.tmpPath);
                values.put("task_file_parent_path", task.parentPath);
                values.put("task_file_size", task.size);
                values.put("task_file_name", task.fileName);
                values.put("task_file_id", task.fileId);
                values.put("task_group_uuid", task.getGroup().getUuid());
                values.put("task_msg_id", task.msgId);
                values.put("task_progress", task.progress);
                values.put("task_file_dst_path", task.dstPath);
                long id = mDBProvider.insert(db, "skydrive_task_table", values);
                if (id < 0) {
                    Log.e(TAG, "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row id, which readTaskGroupFromDB uses for saved groups whose uuid may be
     * missing.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByID for " + id);
        }
        if (mDBProvider != null) {
            String where = "(_id = ?)";
            String[] whereArgs = { (id + "") };
            int lines = mDBProvider.delete("skydrive_task_group_table", where, whereArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }
    
    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByUUID for " + uuid);
        }
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereArgs = { uuid };
            int lines = mDBProvider.delete("skydrive_task_group_table", where, whereArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }

    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d(TAG, "removeTaskByGroupId for " + groupId);
        }
        if (mDBProvider != null) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = { groupId };
            int lines = mDBProvider.delete("skydrive_task_table", where, whereArgs);
            if (DBG) {
                Log.d(TAG, "removeTaskByGroupId lines = " + lines);
            }
        }
    }

    /**
     * Rebuilds groups from saved rows, reading columns by position in the order of
     * COLS_SKYDIRVE_TASK_GROUP. A row without uuid or token, or whose group ends up with no tasks,
     * is collected and deleted after the cursor is closed, together with its task rows when the
     * uuid is known.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<SkyDriveTaskInfoGroup> result = new ArrayList<SkyDriveTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("skydrive_task_group_table", ConstantValue.COLS_SKYDIRVE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIDs = new ArrayList<Integer>();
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
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroupIDs.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    SkyDriveTaskInfoGroup group = new SkyDriveTaskInfoGroup(context, uuid, token);
                    group.setTotalFileSize(totalFileSize);
                    group.setAppName(appName);
                    group.setAppType(appType);
                    group.setAccountName(accountName);
                    readTaskFromDB(group);
                    if (group.getCount() > 0) {
                        result.add(group);
                    } else {
                        invalidGroupIDs.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }
            if (DBG) {
                Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIDs.size());
            }
            if (invalidGroupIDs.size() > 0) {
                for (int i = 0; i < invalidGroupIDs.size(); i++) {
                    int id = invalidGroupIDs.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) {
                        Log.d(TAG, "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    }
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the group's saved tasks in cursor order and recomputes progress: each status-5 task
     * adds one to the progress index and, if it is a file, its size to the progress size. A task
     * saved with status 2 empties the group and stops, so the caller discards the group. For
     * example, statuses 5 (folder), 5 (100-byte file) and 1 give index 2 and size 100.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup group) {
        if ((mDBProvider != null) && (group != null) && (group.getUuid() != null) && (group.getUuid().length() > 0)) {
            String where = "(task_group_uuid = ?)";
            String[] whereArgs = { group.getUuid() };
            Cursor cur = mDBProvider.query("skydrive_task_table", ConstantValue.COLS_SKYDIRVE_TASK, where, whereArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    int taskTpye = cur.getInt(3);
                    SkyDriveTaskInfo task = new SkyDriveTaskInfo(taskTpye, group);
                    task.taskId = cur.getString(1);
                    task.status = cur.getInt(2);
                    task.isDirectory = cur.getInt(4) != 0;
                    task.srcPath = cur.getString(5);
                    task.tmpPath = cur.getString(6);
                    task.parentPath = cur.getString(7);
                    task.dstPath = cur.getString(8);
                    task.size = cur.getLong(9);
                    task.fileName = cur.getString(10);
                    task.fileId = cur.getString(11);
                    task.msgId = cur.getString(13);
                    task.progress = cur.getLong(14);
                    if (DBG) {
                        Log.d(TAG, "----- [readTaskFromDB]  start ------");
                        Log.d(TAG, "  fileName = " + task.getFileName());
                        Log.d(TAG, "  status = " + task.getStatus());
                        Log.d(TAG, "----- [readTaskFromDB]  end ------");
                    }

                    if (task.status == 2) {
                        if (DBG) {
                            Log.d(TAG, "group is canceled");
                        }
                        group.removeAll();
                        break;
                    }
                    if (task.status == 5) {
                        progressIndex++;
                        if (task.isDirectory() == false) {
                            progressSize += task.getSize();
                        }
                    }
                    group.addTask(task);
                }
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d(TAG, "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
                }
            }
            if (cur != null) {
                cur.close();
            }
        }
    }
}
