/*
 * Queues uploads to and downloads from a remote storage device as groups of per-file tasks, keeps
 * them in two SQLite tables through DBProvider, and runs them one task at a time through the
 * shared HomeCloudManager. upload and download validate the incoming MsgObj, build a group in the
 * background, write its rows and append it to mTaskInfoGroupsList; the group at the head of that
 * list supplies mCurTask, and later groups wait. Each task's callbacks call startNewTask to
 * advance inside the group, or removeGroupAndStartNewOne to drop a finished or fatally failed
 * group and start the next head. Group building and every database write run on the
 * single-threaded mAddTaskExecutor, while hashing, moving and copying files run on
 * mIOTaskExecutor. initDb has to run first: until it creates mDBProvider the database helpers do
 * nothing, and it is also what restores stored groups and initializes the manager.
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
import android.util.Xml;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

import org.xmlpull.v1.XmlSerializer;

/**
 * The upload, download and removal paths take mCurTask from the group at index 0 of
 * mTaskInfoGroupsList, so only that group's current task is executed while later groups wait. A
 * group leaves the list when its last task completes, on a fatal failure, on cancel, or when its
 * account or its storage disappears.
 */
public class HomeCloud extends CloudBase {
    private static final String TAG = "HomeCloud.java";
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Single worker thread for the group-building AsyncTasks and for every database write (status,
     * destination, checksum rows and group deletions). Jobs run in submission order, so the rows
     * an add task writes already exist when a later removal job for the same group deletes them.
     */
    private ExecutorService mAddTaskExecutor;
    /**
     * Second single worker thread for file work on the device: hashing a cached file, moving a
     * finished temp file and copying a cached copy. These jobs never overlap one another.
     */
    private ExecutorService mIOTaskExecutor;

    /**
     * Null until initDb creates it. Every database helper below checks for null and then does
     * nothing, so groups added before initDb live only in memory.
     */
    private DBProvider mDBProvider;
    /**
     * Pending groups in arrival order. Index 0 is the group being worked on; upload, download and
     * initDb append new groups, and removeGroup and removeGroupAndStartNewOne take them out.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Wrapper of the task being executed or waiting at the head of the queue. startNewTask, pause
     * (which swaps in a clone) and the group-removal paths replace it, and it becomes null when
     * the queue empties.
     */
    private HomeCloudIOTask mCurTask;

    /**
     * Process-wide manager from getInstance. It performs the device I/O and answers through
     * listener callbacks; initDb initializes it with an account and a token.
     */
    private HomeCloudManager mHomeCloudManager;

    /**
     * Message ids passed to cancelTaskByMsgId. Only the download path reads it: once before asking
     * the server for download info, and again after the group is built. addDownloadTask's
     * onPostExecute removes an id once it has acted on it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    public final static String EXTRA_ACCOUNT_LOGGED = "extra_logged";
    public final static String EXTRA_ACCOUNT_NAME = "extra_account_name";
    public final static String EXTRA_ACCOUNT_USERID = "extra_account_id";
    public final static String EXTRA_TOKENPAIR = "extra_token_pair";
    public final static String EXTRA_MESSENGER = "messenger_callback";

    /**
     * Creates the empty queue and both executors. No database exists until initDb runs.
     */
    public HomeCloud() {
        super(false, false);
        mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();

        mHomeCloudManager = HomeCloudManager.getInstance();
    }

    @Override
    public int getCloudType() {
        // Cloud type code passed to the TaskInfoGroup and TaskInfo constructors of every group and
        // task this class creates.
        return 6;
    }

    /**
     * Sets up persistence once and restores stored groups in the background. Later calls only
     * re-announce a paused current task.
     */
    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        Log.d(TAG, "initDb");
        // On a repeat call the stored groups are not read again. A paused mCurTask gets
        // setStatus(3, true); because its status is unchanged, this takes setStatus's status-3
        // branch and only re-sends the state callback.
        if (mDBProvider != null) {
            if (DBG)
                Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG)
                    Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3, true);
            }
            return;
        }

        // Created before the AsyncTask starts, because readTaskGroupFromDB returns an empty list
        // while mDBProvider is null.
        mDBProvider = new DBProvider(context);

        new AsyncTask<Void, Void, ArrayList<HomeCloudTaskInfoGroup>>() {
            protected ArrayList<HomeCloudTaskInfoGroup> doInBackground(Void... params) {
                if (DBG)
                    Log.d(TAG, "init mHomeCloudManager start");
                // Runs on mAddTaskExecutor. Besides returning the valid groups, it deletes the
                // rows of groups that have no uuid, no token or no tasks.
                ArrayList<HomeCloudTaskInfoGroup> TaskInfoGroupsList = readTaskGroupFromDB(context);
                if (DBG)
                    Log.d(TAG, "init mHomeCloudManager  size=" + TaskInfoGroupsList.size());

                // The manager is initialized only when stored work exists and it is not yet
                // initialized. blockingGetAuthToken waits for the token, which is why this runs in
                // doInBackground rather than on the main thread. Only the first account of the
                // queried type is used.
                if (TaskInfoGroupsList.size() > 0 && !mHomeCloudManager.isInited()) {
                    AccountManager myAccountManager = AccountManager
                            .get(context);
                    Account[] account = myAccountManager
                            .getAccountsByType("com.teltario.account.asusservice");

                    if (account != null && account.length > 0) {
                        try {
                            String accountId = account[0].name;
                            String accountToken = myAccountManager
                                    .blockingGetAuthToken(account[0],
                                            "com.teltario.asusservice.aae", true);

                            if (DBG)
                                Log.d(TAG, "init mHomeCloudManager , userId=" + accountId);
                            mHomeCloudManager.init(accountId, accountToken, cfsMessenger);
                        } catch (Exception e) {
                            // A failure to get the token is only logged; the isInited check below
                            // then discards the restored work.
                            Log.e(TAG, e.toString());
                        }
                    }
                }

                // If the manager is still not initialized (no stored groups, no account of the
                // type, or the token call failed), queued groups are purged through
                // cancelAllTaskByLoginAccount from this background thread. Returning null makes
                // onPostExecute restore nothing.
                if (!mHomeCloudManager.isInited()) {
                    HomeCloud.this.cancelAllTaskByLoginAccount(context);
                    TaskInfoGroupsList = null;
                }
                return TaskInfoGroupsList;
            }

            // Runs on the main thread, as AsyncTask does for onPostExecute, so the shared queue is
            // changed here and not in doInBackground.
            protected void onPostExecute(ArrayList<HomeCloudTaskInfoGroup> result) {
                if (result != null && result.size() > 0) {
                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():"
                            + mTaskInfoGroupsList.size());
                    boolean bShouldRun = true;
                    // When groups were already queued, one of them owns mCurTask, so the restored
                    // groups are only appended behind it.
                    if (mTaskInfoGroupsList.size() != 0) {
                        bShouldRun = false;
                    }
                    mTaskInfoGroupsList.addAll(result);
                    // Before anything starts, removes restored groups whose account name no longer
                    // matches any device account of the queried type.
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():"
                            + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);

                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        // The head group's currentTask() becomes the running task. A task restored
                        // as paused (status 3) is not executed; its paused state is announced
                        // again instead.
                        HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new HomeCloudIOTask(context,
                                (HomeCloudTaskInfo) curTaskInfoGroup.currentTask());

                        Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName
                                + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                                + " mCurTask.isPause():" + mCurTask.isPause());

                        if (!mCurTask.isPause())
                            executeTask(mCurTask);
                        else {
                            Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d(TAG, "initDb 22222");
                        executeTask(mCurTask);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d(TAG, "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);

    }

    /**
     * Validates the request synchronously, then builds and stores a group of upload tasks on
     * mAddTaskExecutor and queues that group on the main thread.
     */
    @Override
    void upload(final Context context, final Message msg) {
        Log.d(TAG, "upload start  time:" + new java.util.Date(System.currentTimeMillis()));
        // The class loader is set before getParcelable so that the MsgObj parcelable can be
        // recreated from the bundle.
        Bundle msgData = msg.getData();
        msgData.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = msgData.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        // Each check below answers through sendOnAddTaskError with error code 5 and returns before
        // any group or database row exists.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5,
                    "Invalid MsgObj");
            return;
        }

        // This account string becomes the group token. The storage name checked below becomes the
        // group's account name, which is the value the account-removal checks compare with device
        // accounts.
        final String account = (String) msgObj.getStorageObj().getAccount();
        if (account == null) {
            Log.e(TAG, "account == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5,
                    "Invalid account");
            return;
        }

        if (msgObj.getFileObjFiles() == null || (msgObj.getFileObjFiles().length == 0)) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getStorageName() == null)
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getAccountName() == null || msgObj.getAccountName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1, 5,
                    "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getDeviceId() == null)
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1, 5,
                    "Invalid fileObj");
            return;
        }

        // errorCode and errorString are never assigned in this task, so a null result is reported
        // with their defaults, 0 and null.
        AsyncTask<Void, Void, HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            private int errorCode;
            private String errorString;

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                if (DBG)
                    Log.d(TAG, "upload doInBackground start");
                // createGroupId supplies the uuid that keys both the group row and all of its task
                // rows.
                HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), account);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                        + ", isShowNotification:" + msgObj.isShowNotificationBar());

                String parentFilePath = null;
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();
                String deviceId = msgObj.getStorageObj().getDeviceId();
                // expandFiles flattens the selected items into one list of files and folders plus
                // a total size. The parent of the first entry marks the top level, and the code
                // needs at least one entry here.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility
                        .expandFiles(copyFileObj);
                parentFilePath = expandFilesInfo.expandfiles.get(0).getParent();

                for (File file : expandFilesInfo.expandfiles) {
                    if (DBG)
                        Log.d(TAG,
                                "java.io.File file : expandFilesInfo.expandfiles time:"
                                        + new java.util.Date(System.currentTimeMillis()));
                    // Each expanded entry becomes one type-1 task, which executeTask routes to
                    // executeUploadTask.
                    HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(1,
                            newGroup);
                    if (file.isDirectory()) {
                        if (DBG)
                            Log.d(TAG, "isDirectory file.getName():" + file.getName());
                        B_FolderInfo fo = new B_FolderInfo();
                        fo.setId(file.getAbsolutePath());
                        fo.setDisplay(file.getName());
                        fo.setCreatedtime(String.valueOf(file.lastModified()));
                    } else {
                        if (DBG)
                            Log.d(TAG, "not dir file.getName():" + file.getName());
                        B_FileInfo fo = new B_FileInfo();
                        fo.setId(file.getAbsolutePath());
                        fo.setDisplay(file.getName());
                        fo.setSize(file.length());
                        fo.setCreatedtime(String.valueOf(file.lastModified()));
                        // Only files get the XML timestamp attribute that is later passed to the
                        // manager's upload call; folders keep a null attribute.
                        taskInfo.setAttribute(toXml(file));
                    }
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());

                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setDeviceId(deviceId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));

                    // Only top-level entries get the target folder's id as their destination.
                    // Deeper entries wait for their parent folder to upload. For /sdcard/A
                    // containing b.txt, A (parent /sdcard) gets the target id, and b.txt (parent
                    // /sdcard/A) later gets A's new server id from updateDirectory. This depends
                    // on a folder being listed before its contents.
                    if (taskInfo.getParentPath().equals(parentFilePath))
                        taskInfo.setDstPath(targetfile.getFileId());

                    // Folders leave size unset. The group's total comes from expandFiles'
                    // totalSize and not from these task sizes.
                    if (!file.isDirectory())
                        taskInfo.setSize(file.length());
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }

                if (DBG)
                    Log.d(TAG, "upload doInBackground end time:" + new java.util.Date(System.currentTimeMillis()));
                // An empty expansion yields null. Otherwise the first task's source is checked
                // against removed external storage before anything is written.
                if (newGroup.getCount() > 0) {
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        return null;
                    }

                    // The group is rewound to its first task and given its total size. Its task
                    // rows are inserted before the group row.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                Log.d(TAG, "upload onPostExecute result" + result + ", time:"
                        + new java.util.Date(System.currentTimeMillis()));
                if (result == null) {
                    sendOnAddTaskError(msgObj, replyto, 1, errorCode, errorString);
                } else {

                    // If the group's account disappeared while the group was being built, the rows
                    // just written are deleted by a job queued behind the writes on the same
                    // executor, and the caller gets error 999.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }

                        });
                        sendOnAddTaskError(msgObj, replyto, 1,
                                999, "account is removed");
                        return;
                    }
                    // A non-empty queue means another group owns mCurTask, so the new group is
                    // only appended and announced with state 7.
                    boolean bShouldRun = true;
                    if (mTaskInfoGroupsList.size() != 0) {
                        bShouldRun = false;
                    }
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun);
                    mTaskInfoGroupsList.add(result);

                    if (bShouldRun) {
                        mCurTask = new HomeCloudIOTask(context,
                                (HomeCloudTaskInfo) result.currentTask());
                        Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        // A task whose stored status is paused (3) is not started; its paused
                        // state is re-announced instead.
                        if (!mCurTask.isPause())
                            executeUploadTask(mCurTask);
                        else
                            mCurTask.setStatus(3, true);
                    } else {
                        Log.d(TAG, "upload add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(),
                                7);
                        // Queuing behind the current task also retries that task if its info
                        // reports isError(), or re-sends its paused state.
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Serializes three sibling elements without a root or an XML declaration: creationtime,
     * lastaccesstime and lastwritetime, each holding the file's lastModified milliseconds. A file
     * modified at 1700 ms yields <creationtime>1700</creationtime> followed by the other two with
     * the same value. A serializer error is rethrown as a RuntimeException, which escapes upload's
     * doInBackground.
     */
    private String toXml(File file) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag("", "creationtime");
            serializer.text("" + file.lastModified());
            serializer.endTag("", "creationtime");

            serializer.startTag("", "lastaccesstime");
            serializer.text("" + file.lastModified());
            serializer.endTag("", "lastaccesstime");

            serializer.startTag("", "lastwritetime");
            serializer.text("" + file.lastModified());
            serializer.endTag("", "lastwritetime");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Starts one upload through the manager after checking the source file and the destination id.
     * Listener callbacks then handle completion, failure with limited retries, throttled progress
     * and checkpoint saving.
     */
    private void executeUploadTask(final HomeCloudIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();
        Log.d(TAG, "executeUploadTask desPath:" + desPath + ", getSrcPath:"
                + task.taskInfo.getSrcPath() + ",filename:" + task.taskInfo.getFileName()
                + ", time:" + new java.util.Date(System.currentTimeMillis()));

        // A missing destination id or a missing source file fails the task with code 104 and
        // status 6, drops the whole group and starts the next one.
        if (desPath == null || desPath.length() == 0 || file == null || !file.exists()) {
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
        } else if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The destination must be a numeric folder id: top-level tasks get targetfile.getFileId(),
        // and nested ones get the id returned for their parent folder. A value such as "123"
        // passes. A path such as "/sdcard/A" fails with code 5 and status 6, and the group is
        // removed.
        try {
            Long.parseLong(task.taskInfo.getDstPath());
        } catch (Exception e) {
            Log.e(TAG, "Long.parseLong(task.taskInfo.getDstPath()) exception");
            task.taskInfo.setErrorCode(5);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Status 1 is set and persisted through setStatus before the request starts.
        task.setStatus(1, true);
        String deviceId = task.taskInfo.getDeviceId();
        // progress, translationId and fileCheckSum carry state from an earlier attempt into this
        // request. That state was saved through onSaveTaskInfo, a pause or a failed call, or
        // restored from the task row.
        long progress = task.taskInfo.progress;
        boolean isDirectory = task.taskInfo.isDirectory;
        String filename = task.taskInfo.fileName;
        String fileAttribute = task.taskInfo.attribute;

        long fileSize = task.taskInfo.size;
        String transid = task.taskInfo.translationId;
        String fileCheckSum = task.taskInfo.fileCheckSum;
        Log.d(TAG, "in upload task,transId=" + transid);

        final long startTime = System.currentTimeMillis();
        // The returned operation is kept on the task so that HomeCloudIOTask.cancel and pause can
        // cancel it; each finishing callback resets it to null.
        task.uploadOperation = mHomeCloudManager.upload(
                deviceId,
                file,
                filename,
                fileSize,
                fileAttribute,
                progress,
                desPath,
                isDirectory,
                transid,
                fileCheckSum,
                new HomeCloudManager.HomeCloudUploadOperationListener() {
                    // Throttle state for onUploadProgress, kept per request: the bytes and the
                    // time at the last report, starting from zero bytes and the start time.
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    long lastTime = startTime;

                    // Full progress is reported and the server's file id is stored before
                    // switching threads. A task cancelled or paused in the meantime ignores the
                    // rest.
                    @Override
                    public void onUploadCompleted(final String fileID) {
                        if (DBG) {
                            Log.d(TAG,
                                    "task.uploadOperation onUploadCompleted time:"
                                            + new java.util.Date(System.currentTimeMillis()));
                            Log.d(TAG, "----- [executeUploadTask] onUploadCompleted start ------");
                            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                            Log.d(TAG, "----- [executeUploadTask] onUploadCompleted end ------");
                        }
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.taskInfo.setFileId(fileID);
                        runInMainThread(new Runnable() {
                            public void run() {
                                task.uploadOperation = null;
                                task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                task.setStatus(5, true);
                                // A finished folder passes its new server id to updateDirectory,
                                // so its direct children have a destination before startNewTask
                                // runs the next task.
                                if (task.taskInfo.isDirectory()) {
                                    updateDirectory(task, task.taskInfo.getFileId());
                                }
                                startNewTask(task);
                            }
                        });
                    }

                    // Decides between discarding the resume state (cancel), keeping it (pause),
                    // retrying, and recording a failure.
                    @Override
                    public void onUploadFailed(final int errCode, final String errString,
                            final String translationId, final String fileCheckSum) {
                        Log.e(TAG, "task.uploadOperation onUploadFailed,translationId=" + translationId + " fileCheckSum:" + fileCheckSum
                                + " time:" + new java.util.Date(System.currentTimeMillis()));
                        runInMainThread(new Runnable() {
                            public void run() {
                                task.uploadOperation = null;
                                // On cancel the translation id and checksum are cleared, so
                                // nothing resumes. On pause they are kept and also copied to
                                // mCurTask, because pause() has replaced mCurTask with a clone
                                // while this callback still holds the old task object.
                                if (task.isCancel()) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setTranslationId(null);
                                    task.taskInfo.setFileCheckSum(null);
                                    return;
                                } else if (task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setTranslationId(translationId);
                                    task.taskInfo.setFileCheckSum(fileCheckSum);
                                    if (mCurTask != null) {
                                        if (DBG) Log.d(TAG, "mCurTask set translationId");
                                        mCurTask.taskInfo.setTranslationId(translationId);
                                        mCurTask.taskInfo.setFileCheckSum(fileCheckSum);
                                    }
                                    return;
                                }

                                if (DBG)
                                    Log.d(TAG, "onUploadFailed errCode:" + errCode);
                                // Retry rule: the network is connected, hcErrorCovert maps the
                                // code to 999 (any code it does not list, plus 214 and 30), and
                                // fewer than 3 tries have been made. With tryCounter at 0, 1 and 2
                                // the task is retried, so the fourth failure in a row falls
                                // through. The retry resumes and re-executes mCurTask, which need
                                // not be this callback's task object.
                                if (isNetworkConnected(task.context)
                                        && hcErrorCovert(errCode) == 999
                                        && task.taskInfo.tryCounter < 3) {
                                    if (DBG)
                                        Log.d(TAG, "onUploadFailed tryCounter:" + task.taskInfo.tryCounter);
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                    if (mCurTask != null) {
                                        if (DBG)
                                            Log.d(TAG, "onUploadFailed try again!");
                                        mCurTask.resume();
                                        executeTask(mCurTask);
                                        return;
                                    }
                                }

                                // A final failure clears the retry counter and stores the error
                                // details, together with the server's translation id and checksum,
                                // so a later execution can pass them back.
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errString);
                                task.taskInfo.setTranslationId(translationId);
                                task.taskInfo.setFileCheckSum(fileCheckSum);
                                task.setStatus(6, true);

                                // The whole group is dropped only when the server gave no
                                // translation id and the code is fatal, either as passed (already
                                // converted) or after hcErrorCovert (raw). Otherwise the group
                                // stays queued in the error state.
                                if (translationId == null && (isFatalError(errCode)
                                        || isFatalError(hcErrorCovert(errCode))))
                                    removeGroupAndStartNewOne(task.getGroup());
                            }
                        });
                    }

                    // Progress events are ignored once the task is cancelled or paused, and
                    // otherwise always update taskInfo.progress, even when no report is sent.
                    @Override
                    public void onUploadProgress(final long progress) {
                        runInMainThread(new Runnable() {
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                curProcess = progress;
                                curTime = System.currentTimeMillis();
                                task.taskInfo.progress = progress;
                                // A report is sent only after progress grew by more than 1% of the
                                // file size or by more than 512 KiB (524288 bytes) since the last
                                // report, whichever step is smaller. For a 10,000,000-byte file
                                // the 1% step of 100,000 bytes applies; for 200,000,000 bytes 1%
                                // is 2,000,000, so the 524288-byte step applies.
                                if ((curProcess - lastProcess > (task.taskInfo.size * 0.01))
                                        || (curProcess - lastProcess > (512 * 1024))) {
                                    // Speed is bytes divided by milliseconds: 600,000 bytes in 300
                                    // ms gives 2000. A zero interval keeps the previous speed
                                    // instead of dividing by zero.
                                    usedTime = curTime - lastTime;
                                    if (usedTime != 0) {
                                        speed = (curProcess - lastProcess) / usedTime;
                                    }
                                    if (DBG)
                                        Log.d(TAG, "onUploadProgress (curProcess - lastProcess):" + (curProcess - lastProcess) + "B, usedTime:" + usedTime + "ms, speed:" + speed + "KB/s");
                                    task.taskInfo.speed = speed;

                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);

                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }

                        });
                    }

                    // Checkpoint from the manager. The translation id and checksum are set on the
                    // task right away, without runInMainThread, and written to the task row by a
                    // job on mAddTaskExecutor, so a restored task can pass them back to upload.
                    @Override
                    public void onSaveTaskInfo(String fileCheckSum, String translationId) {
                        task.taskInfo.setTranslationId(translationId);
                        task.taskInfo.setFileCheckSum(fileCheckSum);
                        updateTaskInfo(task);
                    }
                });
    }

    /**
     * Advances within a group. nextTask() supplies the following task, which becomes mCurTask and
     * runs at once, since executeTask does not check for a paused status. When hasNext() is false
     * the group is finished, and removeGroupAndStartNewOne moves on to the next group.
     */
    private void startNewTask(final HomeCloudIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo info = task.taskInfo.getGroup().nextTask();
            mCurTask = new HomeCloudIOTask(task.context, (HomeCloudTaskInfo) info);
            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Scans only the tasks after the group's progress index. Each one whose parentPath equals this
     * folder's srcPath gets the new folder id as its destination, both in memory and, through
     * mAddTaskExecutor, in its database row. Grandchildren are handled when their own folder
     * finishes, because only exact parent matches are updated.
     */
    private void updateDirectory(final HomeCloudIOTask task, final String fileId) {
        if (DBG)
            Log.d(TAG, "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getSrcPath() + ", fileId =" + fileId);
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final HomeCloudTaskInfo item = (HomeCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG)
                Log.d(TAG, "updateDirectory item.getParentPath() =" + item.getParentPath());
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                item.setDstPath(fileId);

                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    /**
     * Rewrites task_file_dst_path of the row whose task_id matches. An update that touches no row
     * is only logged.
     */
    private void updateTaskDstPath(final HomeCloudTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] {
                item.getTaskId()
            };

            ContentValues args = new ContentValues();
            args.put("task_file_dst_path", dstPath);
            int d = mDBProvider.update("homecloud_task_table",
                    args,
                    selection,
                    selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Dispatches by task type: 1 goes to executeUploadTask and 0 to executeDownLoadTask; any other
     * type does nothing.
     */
    private void executeTask(final HomeCloudIOTask task) {
        if (DBG) {
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
            Log.d(TAG, "  translationId = " + task.taskInfo.getTranslationId());
            Log.d(TAG, "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
            Log.d(TAG, "----- [executeTask] end ------");
        }
        Log.d(TAG, "executeTask fileName = " + task.taskInfo.getFileName());
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            executeDownLoadTask(task);
        }
    }

    /**
     * Tests writability by creating a subdirectory named jdoe under fullPath with mkdirs (which
     * also creates fullPath if it is missing), checking canWrite, and deleting it again. A probe
     * directory that already exists is only checked and left in place. Any exception counts as not
     * writable.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean flag = false;
        try {
            if (DBG)
                Log.d(TAG, "download fullPath:" + fullPath);

            String path = fullPath + File.separator + "jdoe";
            if (DBG)
                Log.d(TAG, "download path:" + path);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();

                if (!file.canWrite()) {
                    if (DBG)
                        Log.d(TAG, "download file.canWrite():" + file.canWrite());
                    return flag;
                }
                if (DBG)
                    Log.d(TAG, "download file.canWrite()");
                file.delete();
            } else {
                if (!file.canWrite()) {
                    if (DBG)
                        Log.d(TAG, "download !file.canWrite()");
                    return flag;
                }
            }
            flag = true;
        } catch (Exception e) {
            Log.e(TAG, "download exception");
            return false;
        }
        return flag;
    }

    /**
     * Validates the request, checks its message id against canceList and the target folder's
     * writability, creates an empty group, and asks the manager for the entries to fetch. The
     * entry list arrives asynchronously, and work continues in addDownloadTask.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d(TAG, "download start... time:" + new java.util.Date(System.currentTimeMillis()));
        Bundle msgData = msg.getData();
        msgData.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = msgData.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        // The checks mirror upload's and all use error code 5, except that a null account is not
        // rejected here.
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid MsgObj");
            return;
        }

        final String account = (String) msgObj.getStorageObj().getAccount();
        if (msgObj.getFileObjFiles() == null || (msgObj.getFileObjFiles().length == 0)) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getStorageName() == null)
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getDeviceId() == null)
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            Log.e(TAG,
                    "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        // A message id cancelled before this point is refused with error 999 before the server is
        // contacted; the id stays in canceList.
        if (msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0) {
            if (canceList.contains(msgObj.getMsgId())) {
                Log.e(TAG, "cancel task!!");
                sendOnAddTaskError(msgObj, replyto, 0, 999,
                        "account is removed");
                return;
            }
        }

        if (!isFolderWritable(msgObj.getFileObjPath().getFullPath())) {
            Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "folder not writable");
            return;
        }

        // The group is created on the calling thread but stays empty until addDownloadTask fills
        // it.
        final HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context,
                TaskInfoGroup.createGroupId(), account);
        newGroup.setAppName(msgObj.getAppName());
        newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
        newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());

        // onFailed reports straight from the manager's callback, while onCompleted passes the
        // FsInfo list through runInMainThread to addDownloadTask.
        mHomeCloudManager.getDownloadInfo(msgObj.getStorageObj().getDeviceId(), msgObj, new HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener() {

            @Override
            public void onFailed(int errorCode, String errorString) {
                sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
            }

            @Override
            public void onCompleted(final ArrayList<FsInfo> fsInfos) {
                runInMainThread(new Runnable() {

                    @Override
                    public void run() {
                        addDownloadTask(context, msgObj, replyto, newGroup, fsInfos);
                    }

                });
            }

        });
    }

    /**
     * Turns the FsInfo entries into download tasks on mAddTaskExecutor and persists the group.
     * onPostExecute then handles a vanished account or a late cancellation before it queues the
     * group.
     */
    private void addDownloadTask(final Context context, final MsgObj msgObj, final Messenger replyto, final HomeCloudTaskInfoGroup newGroup, final ArrayList<FsInfo> fsInfos) {
        AsyncTask<Void, Void, HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            private int errorCode;
            private String errorString;
            // The message id is read once, so doInBackground and onPostExecute compare the same
            // value against canceList.
            private volatile String msgId = msgObj.getMsgId();

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                final String deviceId = msgObj.getStorageObj().getDeviceId();
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                long totalFileSize = 0;
                try {
                    if (DBG)
                        Log.d(TAG, "download expandFiles end time:" + new java.util.Date(System.currentTimeMillis()));

                    if (fsInfos != null && fsInfos.size() > 0) {

                        for (FsInfo file : fsInfos) {
                            // entryType 1 marks a folder; every other value becomes a file task.
                            final boolean isDirectory = file.entryType == 1 ? true : false;
                            if (DBG)
                                Log.d(TAG, "expandFiles path: " + file.parent);
                            if (DBG)
                                Log.d(TAG, "expandFiles isDirectory: " + isDirectory);

                            // The local destination is the target folder's full path followed by
                            // the entry's parent string. For example, /sdcard/Download plus
                            // /docs/a.txt gives /sdcard/Download/docs/a.txt. An entry whose
                            // resolved path leaves the target folder, such as one containing ../,
                            // is skipped with a log line and adds no task.
                            String entryDstPath = copyDir.getFullPath() + file.parent;
                            if (!isPathInsideFolder(copyDir.getFullPath(), entryDstPath)) {
                                Log.e(TAG, "expandFiles skip entry outside target folder: " + file.parent);
                                continue;
                            }

                            HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(0,
                                    newGroup);
                            taskInfo.setLastModifidTime(file.attribute.getLastwritetime());
                            taskInfo.setFileName(file.display);
                            taskInfo.setFileId(file.entryId);
                            taskInfo.setDirectory(isDirectory);
                            // Only files carry the timestamp attribute XML and a size that counts
                            // toward totalFileSize.
                            if (!isDirectory) {
                                taskInfo.setAttribute(file.attribute.toXml());
                                taskInfo.setSize(file.size);
                            }
                            taskInfo.setDstPath(entryDstPath);
                            // The file is fetched into the destination path plus ".tmp" and moved
                            // into place by executeMoveTask once the download completes.
                            taskInfo.setTmpPath(entryDstPath + ".tmp");
                            taskInfo.setReplyto(replyto);

                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgObj.getMsgId());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setDeviceId(deviceId);
                            newGroup.addTask(taskInfo);

                            totalFileSize += taskInfo.getSize();
                        }

                    }

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // An exception ends the loop with code 999. Tasks added before it stay in the
                    // group, and a non-empty group is still stored and queued.
                    errorCode = 999;
                    errorString = e.getMessage();
                }

                Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount() + " time:"
                        + new java.util.Date(System.currentTimeMillis()));

                // A cancellation that arrived while the entries were being built discards the
                // group before anything is written; onPostExecute then removes the id from
                // canceList.
                if (msgId != null && msgId.length() > 0) {
                    if (canceList.contains(msgId)) {
                        Log.e(TAG, "11 cancel task!!");
                        return null;
                    }
                }

                if (newGroup.getCount() > 0) {
                    // External storage is checked on the first task's destination; a removed card
                    // yields null and an error report.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e(TAG, "download, external sdcard is Removed!");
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
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                if (DBG)
                    Log.d(TAG, "download onPostExecute time:" + new java.util.Date(System.currentTimeMillis()));

                // A null result clears a pending cancel entry for this message and reports the
                // stored errorCode and errorString. These are 0 and null unless the build loop
                // threw.
                if (result == null) {
                    Log.e(TAG, "download, result is null");
                    if (msgId != null && msgId.length() > 0
                            && canceList.contains(msgId)) {
                        if (DBG)
                            Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else {
                    // When the account disappeared, or the message was cancelled after the
                    // background check, the rows just written are deleted by a job queued behind
                    // the writes, and the request is answered with an error instead of being
                    // queued.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }

                        });
                        sendOnAddTaskError(msgObj, replyto, 0,
                                999, "account is removed");
                        return;
                    } else if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG)
                            Log.d(TAG, "onPostExecute cancel task!!");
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

                    // Queuing follows upload. An empty queue makes this group current and starts
                    // its first task unless that task is paused. Otherwise the group waits and is
                    // announced with state 7, and the current task is retried or re-announced.
                    boolean bShouldRun = true;
                    if (mTaskInfoGroupsList.size() != 0) {
                        bShouldRun = false;
                    }
                    Log.d(TAG, "download mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
                            + ", bShouldRun:" + bShouldRun);
                    mTaskInfoGroupsList.add(result);

                    if (bShouldRun) {
                        mCurTask = new HomeCloudIOTask(context,
                                (HomeCloudTaskInfo) result.currentTask());
                        Log.d(TAG, "download !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause())
                            executeDownLoadTask(mCurTask);
                        else
                            mCurTask.setStatus(3, true);
                    } else {
                        Log.d(TAG, "download add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(),
                                7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Canonical paths resolve . and .. segments and symbolic links before the comparison. The
     * prefix ending in a separator keeps sibling names from matching: with base /a/b, /a/b/c is
     * inside but /a/bc is not. An IOException while resolving returns false.
     */
    private boolean isPathInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * A null or empty id counts as removed. Otherwise the id must equal the name of some account
     * of the queried type; with no such accounts at all, every id counts as removed.
     */
    private boolean isLoginAccountRemoved(Context context, String accountId) {
        if (accountId == null || accountId.length() == 0)
            return true;

        AccountManager myAccountManager = AccountManager
                .get(context);
        Account[] asusAccount = myAccountManager
                .getAccountsByType("com.teltario.account.asusservice");
        if (asusAccount.length != 0) {
            if (DBG)
                Log.d(TAG, "isLoginAccountRemoved asusAccount");
            for (int i = 0; i < asusAccount.length; i++) {
                if (accountId.equals(asusAccount[i].name)) {
                    return false;
                }
            }
            return true;
        }

        Log.d(TAG, "isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");

        return true;
    }

    /**
     * Prepares the destination and creates folder tasks locally without a server call. For a file
     * it asks the manager for the remote modified time, which keys the local cache lookup that
     * decides between copying a cached copy and downloading.
     */
    private void executeDownLoadTask(final HomeCloudIOTask task) {
        final String path = task.taskInfo.getDstPath();
        Log.d(TAG, "executeDownLoadTask DstPath : " + path + ", filename:"
                + task.taskInfo.getFileName() + ", time:"
                + new java.util.Date(System.currentTimeMillis()));

        // A missing destination fails with code 104 and status 6 and drops the group. A
        // destination on removed external storage reports state 2 and drops the group.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else if (isExternalSdcardRemoved(task.context, path)) {
            Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Parent folders are created for both folder and file tasks; the result of mkdirs is not
        // checked.
        File file = new File(path);
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Folder tasks finish locally: the folder is created if needed, status 5 is set, and the
        // group moves on. A failed mkdirs is only logged.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                Log.d(TAG, "  file.exists() = " + file.exists());
                Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs();
                if (DBG)
                    Log.d(TAG, "executeDownLoadTask isSuccess:" + isSuccess);
            } else {
                if (DBG)
                    Log.d(TAG, "executeDownLoadTask file.exists()");
            }
            // Status 5 is the value readTaskFromDB counts toward progressIndex when a group is
            // restored.
            task.setStatus(5, true);
            startNewTask(task);
            return;
        }

        if (DBG) {
            Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
        }
        task.setStatus(1, true);

        // tryCounter is passed along, and the operation handle is kept so that cancel and pause
        // can stop this request.
        task.getModifiedTimeOperation = mHomeCloudManager.getModifiedTime(task.taskInfo.getDeviceId(), task.taskInfo
                .getFileId(), task.taskInfo.isDirectory(), task.taskInfo.getTryCounter(), new HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener() {

            // Failure of the modified-time request; it uses the same retry rule as uploads before
            // recording the error.
            @Override
            public void onFailed(final int errorCode, final String errorString) {
                runInMainThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.e(TAG, "task.getModifiedTimeOperation onFailed errorCode=" + errorCode);
                        task.getModifiedTimeOperation = null;
                        // On cancel or pause only the retry counter is reset.
                        if (task.isCancel() || task.isPause()) {
                            task.taskInfo.setTryCounter(0);
                            return;
                        }

                        if (DBG)
                            Log.d(TAG, "getModifiedTimeOperation errorCode:" + errorCode);
                        // Retries when the network is connected, the converted code is 999 and
                        // fewer than 3 attempts have been made, by resuming and re-executing
                        // mCurTask.
                        if (isNetworkConnected(task.context) && hcErrorCovert(errorCode) == 999
                                && task.taskInfo.tryCounter < 3) {
                            if (DBG)
                                Log.d(TAG, "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                            if (mCurTask != null) {
                                if (DBG)
                                    Log.d(TAG, "getModifiedTimeOperation try again!");
                                mCurTask.resume();
                                executeTask(mCurTask);
                                return;
                            }
                        }

                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        // Only the raw code is tested here. A raw 403 (converted to 4) therefore
                        // leaves the group queued in the error state, while a raw 2 drops the
                        // group.
                        if (isFatalError(errorCode)) {
                            removeGroupAndStartNewOne(task.getGroup());
                        }

                    }

                });
            }

            @Override
            public void onCompleted(final String modifiedTime) {
                Log.d(TAG, "task.getModifiedTimeOperation onCompleted modifiedTime=" + modifiedTime + " time:" + new java.util.Date(System.currentTimeMillis()));
                // The modified time is stored before switching threads. Together with the file id
                // and storage type it keys the cache lookup, and it is later passed to
                // saveFileToCache.
                task.taskInfo.setLastModifidTime(modifiedTime);
                runInMainThread(new Runnable() {

                    @Override
                    public void run() {
                        task.getModifiedTimeOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                                .getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());

                        if (cacheData == null) {
                            Log.d(TAG, "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                                Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                                Log.d(TAG, "  cachePath = " + cacheData.cachePath);
                                Log.d(TAG, "  time = " + task.taskInfo.getLastModifidTime());
                                Log.d(TAG, "----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }
                            // Above 20 MiB (20 × 1024 × 1024 = 20971520 bytes), executeDownLoad
                            // checks the cached copy's hash in the background before using it.
                            // Smaller files reuse an existing cached file without a hash check and
                            // are marked cached. A cache miss or a missing cache file starts a
                            // real download.
                            if (task.taskInfo.size > 20971520L) {
                                executeDownLoad(task, cacheData);
                            } else if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                                    && new File(cacheData.cachePath).exists()) {
                                task.taskInfo.cached = true;
                                executeCopyTask(task, cacheData.cachePath);
                            } else {
                                executeDownloadFile(task);
                            }
                        }
                    }

                });
            }

        });
    }

    /**
     * Verifies a large cached copy: it hashes the file with SHA-512 on mIOTaskExecutor and
     * compares the hex text with cacheData.md5, copying the file on a match and downloading it
     * otherwise.
     */
    private void executeDownLoad(final HomeCloudIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The hash runs only if the cache entry has a path and the file still exists;
                // otherwise the result is false and the file is downloaded.
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && (new File(cacheData.cachePath)).exists()) {
                    Log.d(TAG, "executeDownLoad cacheData.cachePath:" + cacheData.cachePath + " time:" + new java.util.Date(System.currentTimeMillis()));
                    // md5 stays null if hashing throws. A null value never equals the stored
                    // value, so the file is then downloaded.
                    String md5 = null;
                    DigestInputStream in = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        in = new DigestInputStream(
                                new FileInputStream(new File(cacheData.cachePath)), md);

                        byte[] buff = new byte[1024 * 256];
                        // The file is read in 256 KiB blocks only to feed the digest; the bytes
                        // themselves are discarded.
                        while (in.read(buff) > 0) {
                            if (isCancelled())
                                break;
                        }

                        byte[] checksum = in.getMessageDigest().digest();
                        md5 = byteArrayToHex(checksum);
                        if (DBG)
                            Log.d(TAG, "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, e.toString());
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }

                    // An absent or empty stored hash also forces a download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither branch
            // runs after cancel(true). The status check covers a pause or cancel recorded without
            // cancelling this AsyncTask.
            protected void onPostExecute(Boolean result) {
                Log.d(TAG, "executeDownLoad result:" + result + " time:" + new java.util.Date(System.currentTimeMillis()));
                task.executeDownloadOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    }


    /**
     * Downloads the file into a temporary path, starting from the stored progress, and then moves
     * it into place. Failures use the shared retry rule, and fatal ones delete the temp file.
     */
    private void executeDownloadFile(final HomeCloudIOTask task) {
        if (DBG)
            Log.d(TAG, "executeDownloadFile start time:" + new java.util.Date(System.currentTimeMillis()));
        File tmpfile = new File(task.taskInfo.getTmpPath());
        // A fresh attempt (progress 0) never writes into an existing temp file; it takes the next
        // free name from FileUtility.getNextAvailableFileName. With progress above 0 the existing
        // temp file is kept and passed along with that progress. The chosen path is saved on the
        // task in memory only.
        if (task.taskInfo.progress == 0 && tmpfile.exists()) {
            tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile
                    .getAbsolutePath()));
        }
        final File constTmpFile = tmpfile;
        task.taskInfo.setTmpPath(tmpfile.getAbsolutePath());

        if (DBG) {
            Log.d(TAG, "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d(TAG, "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
        }
        Log.d(TAG, "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        String deviceId = task.taskInfo.getDeviceId();
        if (DBG)
            Log.d(TAG, "deviceId=" + task.taskInfo.getDeviceId());
        long progress = task.taskInfo.progress;
        final long startTime = System.currentTimeMillis();
        task.downloadOperation = HomeCloudManager.getInstance().download(
                task.context,
                deviceId,
                constTmpFile,
                progress,
                task.taskInfo.fileId,
                task.taskInfo.size,
                new HomeCloudManager.HomeCloudDownloadOpertationListener() {
                    // Throttle state for onDownloadProgress, kept per request, starting from zero
                    // bytes and the start time.
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    long lastTime = startTime;

                    @Override
                    public void onDownloadCompleted() {
                        if (DBG) {
                            Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted start ------ time:" + new java.util.Date(System.currentTimeMillis()));
                            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                            Log.d(TAG, "----- [executeDownLoadTask] onDownloadCompleted end ------");
                        }
                        // Full progress is reported before switching threads. The destination's
                        // parent folders are created again in case they vanished, then the temp
                        // file is moved.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                        runInMainThread(new Runnable() {
                            public void run() {
                                task.downloadOperation = null;
                                task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                File file = new File(task.taskInfo.getDstPath());
                                String parentPath = file.getParent();
                                File parentFile = new File(parentPath);
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                }

                                executeMoveTask(task, constTmpFile, file);
                            }
                        });
                    }

                    // The handle is cleared first. A cancelled or paused task only resets its
                    // retry counter.
                    @Override
                    public void onDownloadFailed(final int errCode, final String errString) {
                        Log.e(TAG, "onDownloadFailed  fileName = " + task.taskInfo.getFileName());
                        Log.e(TAG, "onDownloadFailed  status = " + task.taskInfo.getStatus());
                        Log.e(TAG, "onDownloadFailed  fileId = " + task.taskInfo.getFileId());
                        runInMainThread(new Runnable() {
                            public void run() {
                                task.downloadOperation = null;

                                if (task.isCancel() || task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                    return;
                                }

                                if (DBG)
                                    Log.d(TAG, "onDownloadFailed errCode:" + errCode);
                                // Uses the shared retry rule. A non-fatal failure keeps the temp
                                // file and the progress, so a later execution passes them to the
                                // manager again.
                                if (isNetworkConnected(task.context)
                                        && hcErrorCovert(errCode) == 999
                                        && task.taskInfo.tryCounter < 3) {
                                    if (DBG)
                                        Log.d(TAG, "onDownloadFailed tryCounter:" + task.taskInfo.tryCounter);
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                    if (mCurTask != null) {
                                        if (DBG)
                                            Log.d(TAG, "onDownloadFailed try again!");
                                        mCurTask.resume();
                                        executeTask(mCurTask);
                                        return;
                                    }
                                }

                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errString);
                                task.setStatus(6, true);

                                // Fatal codes, tested raw, delete the temp file and drop the
                                // group.
                                if (isFatalError(errCode)) {
                                    File file = new File(task.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG)
                                        Log.d(TAG, "isSuccess:" + isSuccess);
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });
                    }

                    @Override
                    public void onDownloadProgress(final long progress) {
                        runInMainThread(new Runnable() {
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                curProcess = progress;
                                curTime = System.currentTimeMillis();
                                // Progress is mirrored into mCurTask because pause() copies
                                // mCurTask's progress into the clone it creates.
                                task.taskInfo.progress = curProcess;

                                mCurTask.taskInfo.progress = curProcess;
                                // Uses the same 1%-or-512-KiB throttle and bytes-per-millisecond
                                // speed as uploads.
                                if ((curProcess - lastProcess > (task.taskInfo.size * 0.01))
                                        || (curProcess - lastProcess > (512 * 1024))) {
                                    usedTime = curTime - lastTime;
                                    if (usedTime != 0) {
                                        speed = (curProcess - lastProcess) / usedTime;
                                    }

                                    if (DBG)
                                        Log.d(TAG, "onDownloadProgress (curProcess - lastProcess):"
                                                + (curProcess - lastProcess) + "B, usedTime:" + usedTime + "ms, speed:" + speed + "KB/s");

                                    task.taskInfo.speed = speed;

                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);

                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }

                        });
                    }
                });
    }

    /**
     * Moves the finished temp file to its destination on mIOTaskExecutor, choosing a free name
     * when the destination exists. It then records the file in the download cache and continues
     * the group.
     */
    private void executeMoveTask(final HomeCloudIOTask task, final File oriFile, final File dstFile) {
        AsyncTask<File, Void, Boolean> moveTask = new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean retVal, renameSuccess;
                destFile = params[0];
                // On a name clash, getNextAvailableFileName is applied repeatedly until a free
                // path appears. The requested FileObj with the same file id gets the new name, so
                // the caller can see where the file went.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile
                            .getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile
                                .getAbsolutePath()));
                    }
                    Log.d(TAG, "executeMoveTask destFile.getName():" + destFile.getName());

                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj fileObj : copyFileObj) {
                            if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG)
                                    Log.d(TAG, "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                // dstPath is updated before the move, so the cache entry written in onPostExecute
                // points at the final file.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                renameSuccess = oriFile.renameTo(destFile);
                if (DBG)
                    Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
                // renameTo can fail, for example across storage volumes; copyFile is tried next,
                // and if it also fails the result is code 206.
                if (!renameSuccess) {
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess)
                        retVal = true;
                    else {
                        retVal = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                } else
                    retVal = true;

                return retVal;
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
                    Log.d(TAG, "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
                }

                // Stops here for a task that was paused or cancelled while the move ran.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (DBG)
                    Log.d(TAG, " result:" + result);
                // On success the destination is registered with the download cache, the task's
                // name becomes the final file name, status 5 is set and the group continues. On
                // failure the task gets status 6, and nothing here starts the next task.
                if (result) {
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                            task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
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
        moveTask.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * This puts a cached copy at the destination with the same collision renaming as
     * executeMoveTask. The file is always copied in 4 KiB blocks with progress; the cached file
     * stays where it is.
     */
    private void executeCopyTask(final HomeCloudIOTask task, final String cachePath) {
        AsyncTask<Void, Long, Boolean> copyTask = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;

            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // size >> 10 converts bytes to KiB (5,242,880 bytes gives 5120), which is compared
                // with getAvailSpace for the destination path. Too little space fails with code 3
                // before any file is opened.
                boolean result = false;
                // 判断空间是否足够
                if ((task.taskInfo.size >> 10) > getAvailSpace(task.context,
                        task.taskInfo.dstPath)) {
                    Log.e(TAG, "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    result = false;
                } else {
                    File srcFile = new File(cachePath);
                    File dstFile = new File(task.taskInfo.getDstPath());

                    // Uses the same clash renaming as executeMoveTask, but here the task's dstPath
                    // and fileName are updated before copying.
                    if (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile
                                .getAbsolutePath()));
                        while (dstFile.exists()) {
                            dstFile = new File(FileUtility.getNextAvailableFileName(dstFile
                                    .getAbsolutePath()));
                        }
                        Log.d(TAG, "executeMoveTask dstFile.getName():" + dstFile.getName());

                        MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                        if (copyFileObj != null) {
                            for (MsgObj.FileObj fileObj : copyFileObj) {
                                if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG)
                                        Log.d(TAG, "executeMoveTask equals");
                                    fileObj.setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(copyFileObj);
                        }
                    }
                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    task.taskInfo.setFileName(dstFile.getName());

                    // The cached file may be an earlier download at its final path, so it is
                    // copied and stays where it is.
                    boolean renameSuccess = false;
                    if (DBG)
                        Log.d(TAG, "executeCopyTask renameSuccess:" + renameSuccess);
                    if (!renameSuccess) {
                        BufferedInputStream in = null;
                        BufferedOutputStream out = null;
                        // Error mapping: a missing file gives 104, other I/O errors give 206, and
                        // anything else gives 999. Both streams are closed in finally either way.
                        try {
                            in = new BufferedInputStream(new FileInputStream(
                                    srcFile));
                            out = new BufferedOutputStream(new FileOutputStream(
                                    dstFile));

                            // Each 4 KiB block is published with the running total and the cache
                            // file's length. A cancelled AsyncTask leaves the loop early and gets
                            // onCancelled instead of onPostExecute.
                            byte[] buffer = new byte[4 * 1024];

                            long process = 0;
                            long total = srcFile.length();
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                if (isCancelled())
                                    break;

                                out.write(buffer, 0, len);
                                process += len;
                                this.publishProgress(process, total);
                            }
                            out.flush();
                            result = true;
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, e.toString());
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
                            try {
                                if (in != null)
                                    in.close();
                            } catch (Exception e) {

                            }
                            try {
                                if (out != null)
                                    out.close();
                            } catch (Exception e) {

                            }
                        }
                    } else
                        result = true;
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (DBG)
                    Log.d(TAG, "executeCopyTask curProcess:" + curProcess
                            + " values[1]:" + values[1]);

                task.taskInfo.progress = curProcess;
                // Same throttle, measured against the total from doInBackground. For a
                // 1,000,000-byte cache file the step is 10,000 bytes, so with 4096-byte blocks the
                // first report goes out at 12,288 bytes and then one every third block.
                if ((curProcess - lastProcess > (values[1] * 0.01))
                        || (curProcess - lastProcess > (512 * 1024))) {
                    if (!isCancelled())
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

                // The handle is cleared first. Success reports full progress, sets status 5 and
                // continues the group; failure records the error with status 6 and leaves the
                // group where it is.
                task.copyOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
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
        // Stored on the task so that HomeCloudIOTask.cancel and pause can cancel the copy.
        task.copyOperation = copyTask;
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Removes a group from the queue at once and deletes its group and task rows on
     * mAddTaskExecutor. It leaves mCurTask alone, so callers that remove the current group choose
     * the next task themselves.
     */
    private void removeGroup(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
        }

        mTaskInfoGroupsList.remove(group);

        mAddTaskExecutor.execute(new Runnable() {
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
     * Removes the group as removeGroup does and, after the cancel check below, picks the new head,
     * so the queue never stays idle while groups remain.
     */
    private void removeGroupAndStartNewOne(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }

        mTaskInfoGroupsList.remove(group);

        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG)
            Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());
        // 判断是当前正在处理的group，需要对当前顺位的组进行处理，如果处理的当前task是错误需要中断这个task 不影响未来
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG)
                Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }

        Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        // The head group gets a fresh mCurTask whether or not the removed group was the current
        // one. It is executed unless its status is paused; an empty queue sets mCurTask to null.
        if (mTaskInfoGroupsList.size() > 0) {
            HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
            mCurTask = new HomeCloudIOTask(newGroup.getContext(),
                    (HomeCloudTaskInfo) newGroup.currentTask());

            if (DBG)
                Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
            if (DBG)
                Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

            if (!mCurTask.isPause())
                executeTask(mCurTask);
        } else {
            mCurTask = null;
        }

        if (DBG)
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Restarts the current task when the network returns, but only if it is neither cancelled,
     * paused nor running.
     */
    @Override
    void onNetworkConnection() {
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()
                && !mCurTask.isRunning()) {
            Log.d(TAG, "in onNetworkConnection,resume task.");
            executeTask(mCurTask);
        }
    }

    /**
     * Purges queued groups whose account no longer exists. With no account of the queried type
     * left, every group goes; otherwise only groups whose account name matches none of the account
     * names.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Log.d(TAG, "cancelAllTaskByLoginAccount");
        AccountManager myAccountManager = AccountManager
                .get(context);
        Account[] asusAccount = myAccountManager
                .getAccountsByType("com.teltario.account.asusservice");

        // The current task is cancelled first, and a download's temp file is deleted; then each
        // group is announced with state 2 and removed.
        if (asusAccount.length == 0) {
            if (DBG)
                Log.d(TAG, "cancelAllTaskByLoginAccount asusAccount.length == 0 remove homecloud data!");
            if (mTaskInfoGroupsList.size() > 0) {
                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d(TAG, "isSuccess:" + isSuccess);
                    }
                }
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);

                    removeGroup((HomeCloudTaskInfoGroup) curGroup);
                    // removeGroup shrinks the list, so i steps back to revisit the same index:
                    // with three groups, index 0 is removed three times in a row.
                    i--;
                }
            }
        } else {
            boolean isStartNewTask = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String accountName = curGroup.getAccountName();

                if (isContainsAccountName(asusAccount, accountName)) {
                    if (DBG)
                        Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                } else {
                    Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    // The current task is cancelled when its group has the vanished account name.
                    // A new task is started after the loop only when that group is the one being
                    // removed.
                    if (mCurTask != null
                            && mCurTask.getGroup().getAccountName()
                                    .equals(accountName)) {
                        if (DBG)
                            Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))
                            isStartNewTask = true;
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG)
                                Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);

                    removeGroup(curGroup);
                    i--;
                }
            }
            // The new head group's current task becomes mCurTask and runs unless it is paused; an
            // empty queue clears mCurTask.
            if (isStartNewTask) {
                if (mTaskInfoGroupsList.size() > 0) {
                    HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new HomeCloudIOTask(newGroup.getContext(),
                            (HomeCloudTaskInfo) newGroup.currentTask());
                    if (!mCurTask.isPause())
                        executeTask(mCurTask);
                } else {
                    mCurTask = null;
                }
            }
        }
    }

    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name))
                return true;
        }
        return false;
    }

    /**
     * Drops groups whose current task touches removed storage: the destination for downloads (type
     * 0) and the source for uploads. isRemoveGroup decides whether the path matches the removed
     * list.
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
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG)
                        Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // When the dropped group is the current one, its task is cancelled, a
                    // download's temp file is deleted, and a new head task is started after the
                    // loop.
                    if (mCurTask != null && mCurTask.getGroup().getUuid()
                            .equals(curGroup.getUuid())) {
                        if (DBG)
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");

                        isStartNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG)
                                Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(),
                            2);

                    removeGroup(curGroup);
                    i--;
                } else {
                    if (DBG)
                        Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if (DBG)
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        // With groups left, a new mCurTask is started only if the current group was dropped; an
        // empty queue clears mCurTask.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                HomeCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(newGroup.getContext(),
                        (HomeCloudTaskInfo) newGroup.currentTask());

                if (DBG)
                    Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause())
                    executeTask(mCurTask);
            } else {
                if (DBG)
                    Log.d(TAG, "don't need to start new task!");
            }
        } else {
            mCurTask = null;
        }

        if (DBG)
            Log.d(TAG, "----- [onSdcardRemoved] end ------");
    }

    /**
     * Cancelling any task id cancels its whole group. The first group containing the id is found
     * and state 2 is announced for the matching task. If that group is current, mCurTask is
     * cancelled, a download's temp file is deleted, and removeGroupAndStartNewOne runs; otherwise
     * removeGroup runs.
     */
    @Override
    void cancel(final String taskId) {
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

        // An empty queue or a null or empty id does nothing.
        if (mTaskInfoGroupsList.size() <= 0 || taskId == null || taskId.length() <= 0) {
            return;
        }

        boolean bFound = false;
        HomeCloudTaskInfoGroup curGroup;
        for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
            curGroup = mTaskInfoGroupsList.get(i);
            for (int j = 0; j < curGroup.getCount(); j++) {
                if (DBG)
                    Log.d(TAG,
                            "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                if (DBG)
                    Log.d(TAG,
                            "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    Log.d(TAG, "cancel notify cancel action");
                    sendOnTaskStateChanged(
                            curGroup.getChildAt(j), 2);
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                if (DBG)
                    Log.d(TAG, "  bFound == false");
                continue;
            } else {
                if (DBG)
                    Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
            }

            if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                if (DBG)
                    Log.d(TAG, "cancel removeGroupAndStartNewOne");
                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG)
                            Log.d(TAG, "isSuccess:" + isSuccess);
                    }
                }
                removeGroupAndStartNewOne(curGroup);
                break;
            } else {
                if (DBG)
                    Log.d(TAG, "cancel removeGroup");
                removeGroup(curGroup);
                break;
            }
        }

        if (DBG)
            Log.d(TAG, "----- [cancel] end ------");
    }

    @Override
    void pause(final String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask translation = " + mCurTask.taskInfo.getTranslationId());
                Log.d(TAG, "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        // pause current task.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isPause()) {
            if (DBG)
                Log.d(TAG, " @@ found @@ ");
            // HomeCloudIOTask.pause cancels the running operations and sets status 3, but only for
            // a running task or one with status 0. The task info is then cloned with its progress,
            // cached is reset, and the clone is stored in the group at the progress index and
            // wrapped in a new mCurTask. Callbacks of the stopped operation still hold the old
            // object, whose paused status makes them return, while the clone is what resume later
            // runs.
            mCurTask.pause();
            HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) mCurTask.taskInfo.clone();
            taskInfo.setProgress(mCurTask.taskInfo.progress);
            taskInfo.cached = false;

            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(),
                    taskInfo);
            mCurTask = new HomeCloudIOTask(mCurTask.context, taskInfo);
            return;
        }

        // pause other task
        if (mTaskInfoGroupsList.size() <= 0 || taskId == null || taskId.length() <= 0) {
            return;
        }

        // For any other task id, the first group containing the id is found.
        boolean bFound = false;

        HomeCloudTaskInfoGroup curGroup;
        for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
            curGroup = mTaskInfoGroupsList.get(i);
            for (int j = 0; j < curGroup.getCount(); j++) {
                if (DBG)
                    Log.d(TAG,
                            "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                if (DBG)
                    Log.d(TAG,
                            "taskid:" + curGroup.getChildAt(j).getTaskId()
                                    + " name:" + curGroup.getChildAt(j).getFileName());
                if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    bFound = true;
                    break;
                }
            }

            if (bFound) {
                if (DBG)
                    Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                // A throwaway wrapper around the group's current task, which may not be the task
                // with the matched id, sets status 3 and persists it without a callback.
                HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) curGroup.currentTask();
                HomeCloudIOTask task = new HomeCloudIOTask(curGroup.getContext(), taskInfo);
                task.setStatus(3, false);
                break;
            } else {
                if (DBG)
                    Log.d(TAG, "  bFound == false  @@ not found @@ ");
            }
        }
    }

    /**
     * Resuming the current task sets status 4 and executes it when it is neither cancelled nor
     * running. For a task in another group, that group's current task gets status 4, persisted
     * without a callback, and is not started. It runs when its group reaches the head, since the
     * removal paths start any head task that is not paused.
     */
    @Override
    void resume(final String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask translationId = " + mCurTask.taskInfo.getTranslationId());
                Log.d(TAG, "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        // resume current task
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            executeTask(mCurTask);
        } else if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;

            HomeCloudTaskInfoGroup curGroup;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG)
                        Log.d(TAG,
                                "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                        + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG)
                        Log.d(TAG,
                                "taskid:" + curGroup.getChildAt(j).getTaskId()
                                        + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }

                if (bFound) {
                    if (DBG)
                        Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) curGroup.currentTask();
                    HomeCloudIOTask task = new HomeCloudIOTask(curGroup.getContext(), taskInfo);
                    task.setStatus(4, false);
                    break;
                } else {
                    if (DBG)
                        Log.d(TAG, "  bFound == false  @@ not found @@ ");
                }
            }
        }

        if (DBG) {
            Log.d(TAG, "----- [resume] end ------");
        }
    }

    /**
     * Writes the task's status and progress to its row; newStatus appears only in the log. The job
     * runs on mAddTaskExecutor, so it stores the values present when it runs, which may be newer
     * than the status that queued it.
     */
    private void updateTaskStatus(HomeCloudIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] {
                task.taskInfo.getTaskId()
            };

            ContentValues args = new ContentValues();
            args.put("task_state", task.taskInfo.status);
            args.put("task_progress", task.taskInfo.progress);
            int d = mDBProvider.update("homecloud_task_table",
                    args,
                    selection,
                    selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Persists the checksum and translation id on mAddTaskExecutor; an update that touches no row
     * is only logged.
     */
    private void updateTaskInfo(final HomeCloudIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                if (mDBProvider != null) {
                    String selection = "(task_id = ?)";
                    String[] selectionArgs = new String[] {
                        task.taskInfo.getTaskId()
                    };

                    ContentValues args = new ContentValues();
                    args.put("file_check_sum", task.taskInfo.fileCheckSum);
                    args.put("translation_id", task.taskInfo.translationId);
                    int d = mDBProvider.update("homecloud_task_table",
                            args,
                            selection,
                            selectionArgs);
                    if (d == 0) {
                        Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum
                                + " translationId:" + task.taskInfo.translationId);
                    }
                }
            }
        });
    }

    /**
     * Upserts the group row: a query by uuid decides between insert and update, and both write
     * uuid, token, total size, app name, app type and account name. A failed insert or update is
     * logged and ends the method.
     */
    private void writeGroupToDB(HomeCloudTaskInfoGroup group) {
        if (DBG)
            Log.d(TAG, "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            // check exist
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = new String[] {
                group.getUuid()
            };
            // Only whether any row matches matters; the cursor is closed before the write.
            Cursor cur = mDBProvider.query("homecloud_task_group_table", null, selection,
                    selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
            }
            if (cur != null)
                cur.close();

            // generate values
            ContentValues args = new ContentValues();
            args.put("group_uuid", group.getUuid());
            args.put("group_token", group.getToken());
            args.put("group_file_size", group.getTotalFileSize(false));
            args.put("group_app_name", group.getAppName());
            args.put("group_app_type", group.getAppType());
            args.put("group_account_name", group.getAccountName());

            if (DBG)
                Log.d(TAG, "  group.getId()    =" + group.getUuid());
            if (DBG)
                Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG)
                Log.d(TAG, "  group.getAppName() =" + group.getAppName());
            if (DBG)
                Log.d(TAG, "  group.getAppType() =" + group.getAppType());

            if (!hasExit) {
                // db insert
                if (mDBProvider.insert("homecloud_task_group_table", args) < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("homecloud_task_group_table",
                        args,
                        selection,
                        selectionArgs);
                if (d == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }

        }
        if (DBG)
            Log.d(TAG, "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through a single writable database handle. One ContentValues object
     * is reused, and every iteration puts the same keys, so each row gets only its own values. The
     * first failed insert ends the loop and leaves the earlier rows in place.
     */
    private void writeTaskToDB(HomeCloudTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            // gen values
            SQLiteDatabase db = mDBProvider.getWritableDatabase();

            ContentValues args = new ContentValues();
            for (int i = 0; i < newGroup.getCount(); i++) {
                HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) newGroup.getChildAt(i);
                // generate values
                args.put("task_id", taskInfo.taskId);
                args.put("task_state", taskInfo.status);
                args.put("task_type", taskInfo.taskType);
                args.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                args.put("task_file_scr_path", taskInfo.srcPath);
                args.put("task_file_tmp_path", taskInfo.tmpPath);
                args.put("task_file_parent_path", taskInfo.parentPath);
                args.put("task_file_dst_path", taskInfo.dstPath);
                args.put("task_file_size", taskInfo.size);
                args.put("task_file_name", taskInfo.fileName);
                args.put("task_file_id", taskInfo.fileId);
                args.put("task_group_uuid", taskInfo.getGroup().getUuid());
                args.put("task_msg_id", taskInfo.msgId);
                args.put("task_progress", taskInfo.progress);
                args.put("task_attribute", taskInfo.attribute);

                args.put("task_file_dst_path", taskInfo.dstPath);
                args.put("task_device_id", taskInfo.deviceId);

                args.put("file_check_sum", taskInfo.fileCheckSum);
                args.put("translation_id", taskInfo.translationId);

                // db insert
                if (mDBProvider.insert(db, "homecloud_task_table", args) < 0) {
                    Log.e(TAG, "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by the row's _id. readTaskGroupFromDB uses this for invalid groups, whose uuid may
     * be missing.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG)
            Log.d(TAG, "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            // build sql
            String selection = "(_id = ?)";
            String[] selectionArgs = new String[] {
                "" + id
            };
            int lines = mDBProvider.delete("homecloud_task_group_table", selection,
                    selectionArgs);
            if (DBG)
                Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes the group row with this uuid. Removal paths call it together with
     * removeTaskByGroupUUId.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG)
            Log.d(TAG, "removeGroupFomeDbByUUID for " + groupId);
        if (mDBProvider != null) {
            // build sql
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = new String[] {
                groupId
            };
            int lines = mDBProvider.delete("homecloud_task_group_table", selection,
                    selectionArgs);
            if (DBG)
                Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row that belongs to the group uuid.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG)
            Log.d(TAG, "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            // build sql
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = new String[] {
                groupId
            };
            int lines = mDBProvider.delete("homecloud_task_table", selection, selectionArgs);
            if (DBG)
                Log.d(TAG, "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds groups from the group table, reading columns by position in the order of
     * ConstantValue.COLS_HOMECLOUD_TASK_GROUP. Groups found invalid are collected and deleted
     * after the cursor is closed.
     */
    private ArrayList<HomeCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<HomeCloudTaskInfoGroup> taskInfoGroups = new ArrayList<HomeCloudTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("homecloud_task_group_table",
                    ConstantValue.COLS_HOMECLOUD_TASK_GROUP,
                    null,
                    null,
                    null,
                    null,
                    null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();

            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);

                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur
                            .getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    String accountName = cur
                            .getString(6);

                    // uuid and token are both required; a row missing either is recorded by _id
                    // and uuid for deletion.
                    if (uuid == null || uuid.length() == 0 ||
                            token == null || token.length() == 0) {
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    // The stored token goes back into the group's token, and readTaskFromDB fills
                    // in the tasks. The notification-bar flag is not stored, so restored groups
                    // keep whatever the TaskInfoGroup constructor sets.
                    HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setAccountName(accountName);
                    readTaskFromDB(newGroup);

                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        // A group left empty by readTaskFromDB, for example because one of its
                        // tasks was stored as cancelled, is treated as invalid and deleted.
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null)
                cur.close();

            // remove invalid group
            if (DBG)
                Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // Group rows go by _id and task rows by uuid; the task deletion is skipped when the
            // uuid is null or empty.
            if (invalidGroupIds.size() > 0) {
                int id;
                String uuid;
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    id = invalidGroupIds.get(i);

                    uuid = invalidGroupsUUIDs.get(i);
                    if (DBG)
                        Log.d(TAG, "invalidGroup " + i + " id=" + id
                                + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);

                    if (uuid != null && uuid.length() > 0)
                        removeTaskByGroupUUId(uuid);

                }
            }
        }

        return taskInfoGroups;
    }

    /**
     * Loads a group's tasks by column position, which must match
     * ConstantValue.COLS_HOMECLOUD_TASK. The query has no ORDER BY, so the task order is the order
     * in which rows come back. Values that are never stored, such as the message object, the reply
     * messenger and the copy targets, are not set on restored tasks.
     */
    private void readTaskFromDB(HomeCloudTaskInfoGroup group) {
        if (mDBProvider == null || group == null || group.getUuid() == null
                || group.getUuid().length() <= 0)
            return;
        String selection = "(task_group_uuid = ?)";
        String[] selectionArgs = new String[] {
            group.getUuid()
        };
        Cursor cur = mDBProvider.query("homecloud_task_table",
            ConstantValue.COLS_HOMECLOUD_TASK,
            selection, selectionArgs,
            null, null, null);
        if (cur != null) {
            int progressIndex = 0;
            long progressSize = 0;
            while (cur.moveToNext()) {
                int tasktype = cur.getInt(3);
                HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(tasktype, group);
                taskInfo.taskId = cur.getString(1);
                taskInfo.status = cur.getInt(2);
                taskInfo.isDirectory = (cur.getInt(4) != 0);
                taskInfo.srcPath = cur.getString(5);
                taskInfo.tmpPath = cur.getString(6);
                taskInfo.parentPath = cur.getString(7);
                taskInfo.dstPath = cur.getString(8);
                taskInfo.size = cur.getLong(9);
                taskInfo.fileName = cur.getString(10);
                taskInfo.fileId = cur.getString(11);
                taskInfo.msgId = cur.getString(13);
                taskInfo.progress = cur.getLong(14);
                taskInfo.attribute = cur.getString(15);
                taskInfo.deviceId = cur.getString(16);
                taskInfo.fileCheckSum = cur.getString(17);
                taskInfo.translationId = cur.getString(18);

                if (DBG) {
                    Log.d(TAG, "----- [readTaskFromDB]  start ------");
                    Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                    Log.d(TAG, "  deviceId = " + taskInfo.getDeviceId());
                    Log.d(TAG, "  fileCheckSum = " + taskInfo.getFileCheckSum());
                    Log.d(TAG, "  translationId = " + taskInfo.getTranslationId());
                    Log.d(TAG, "  progress = " + taskInfo.getProgress());
                    Log.d(TAG, "  status = " + taskInfo.getStatus());
                    Log.d(TAG, "----- [readTaskFromDB]  end ------");
                }

                // A single cancelled task (status 2) empties the whole group, which
                // readTaskGroupFromDB then deletes.
                if (taskInfo.status == 2) {
                    if (DBG)
                        Log.d(TAG, "group is canceled");
                    group.removeAll();
                    cur.close();
                    return;
                } else if (taskInfo.status == 5) {
                    progressIndex += 1;
                    if (!taskInfo.isDirectory())
                        progressSize += taskInfo.getSize();
                }
                group.addTask(taskInfo);
            }

            if (group.getCount() > 0) {
                group.setProgressIndex(progressIndex);
                group.setProgressSize(progressSize);
            }

            if (DBG)
                Log.d(TAG, "readTaskFromDB(), progressIndex=" + group.getProgressIndex()
                        + " ProgressSize=" + group.getProgressSize());
        }
        if (cur != null)
            cur.close();
    }

    /**
     * Reports each queued group's current task with its progress, in queue order.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG)
                Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());

            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG)
                    Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Re-sends the current task's state for the notification bar; does nothing when no task is
     * current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG)
                Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * Only records the id. download checks it before and after building a group; upload never
     * reads this list.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Returns the current task of the first group whose current task's msgId equals msgId, or
     * null. The other tasks of a group are not compared.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG)
                Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo info = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG)
                    Log.d(TAG, "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG)
                    Log.d(TAG, "msgId:" + info.msgId + " taskId:" + info.taskId);
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Maps manager error codes to the codes the callers act on. 224 and 242 become 3, 403 becomes
     * 4, 404 and 417 become 5, 226 becomes 6010 and 416 becomes 6007, while 2 and 6005 keep their
     * value. Every other code, including 214 and 30, whose branch assigns nothing, yields 999,
     * which the retry checks treat as retryable.
     */
    private int hcErrorCovert(final int errcode) {
        int result = 999;
        Log.d(TAG, "in hcErrorCovert,errcode=" + errcode);
        if (errcode == 2)
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,AUTHENTICATION_FAIL");
            result = 2;
        }
        else if ((errcode == 214) || (errcode == 30))
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,FILE_HAS_EXISTED");
        }
        else if ((errcode == 224) || (errcode == 242))
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,INSUFFICIENT_STORAGE");
            result = 3;
        }
        else if (errcode == 226)
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,ACCOUNT_ERROR");
            result = 6010;
        }
        else if (errcode == 403)
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,TOKEN_IS_INVALIDATE");
            result = 4;
        }
        else if ((errcode == 404) || (errcode == 417))
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,BAD_REQUEST");
            result = 5;
        }
        else if (errcode == 416)
        {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,INVALID_ARGUMENT_ERROR");
            result = 6007;
        }
        else if (errcode == 6005) {
            if (DBG)
                Log.d(TAG, "in awsExceptionSolver,INVALID_ARGUMENT_ERROR");
            result = 6005;
        }
        else {
            result = 999;
        }
        return result;
    }

    /**
     * Callers pass a server code here, raw or converted by hcErrorCovert. A task failing with one
     * of these codes has its group dropped, not left for retry.
     */
    private boolean isFatalError(int errcode) {
        // Example: an upload failing with raw 403 is not matched here directly, but
        // hcErrorCovert(403) is 4, which is, so the upload path drops the group; the download
        // paths test only the raw value.
        return errcode == 2
                || errcode == 3
                || errcode == 6010
                || errcode == 4
                || errcode == 5
                || errcode == 6007;
    }

    /**
     * Wraps one task info together with the handles of whatever operations are in flight for it.
     * Each execution step stores its handle here, so cancel and pause can stop the active step.
     * Status checks read the task info, which pause may replace with a clone in a new wrapper.
     */
    class HomeCloudIOTask {
        HomeCloudTaskInfo taskInfo;
        Context context;

        /**
         * Handles for the download steps (transfer, cached copy, modified-time request, hash
         * check) and for the upload. Each is set when its step starts and cleared by its callback
         * or by cancel or pause.
         */
        HomeCloudManager.HomeCloudOperation downloadOperation;
        HomeCloudManager.HomeCloudOperation uploadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        HomeCloudManager.HomeCloudOperation getModifiedTimeOperation;

        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

        HomeCloudIOTask(Context context, HomeCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public HomeCloudTaskInfoGroup getGroup() {
            return (HomeCloudTaskInfoGroup) taskInfo.getGroup();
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
         * Once the status is 2 (cancelled), every later call is ignored, including resume's. A
         * real change updates the info, queues updateTaskStatus on mAddTaskExecutor and, when
         * asked, resets speed and sends the state. Repeating status 3 sends the callback again
         * without a database write, which initDb and upload use to re-announce a paused task;
         * repeating any other status does nothing.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [HomeCloudIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [HomeCloudIOTask] setStatus end ------");
            }

            if (isCancel()) {
                return;
            }

            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);

                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskStatus(HomeCloudIOTask.this, newState);
                    }
                });

                if (sendCallback) {
                    taskInfo.setSpeed(0);
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3) {
                if (sendCallback) {
                    taskInfo.setSpeed(0);
                    sendOnTaskStateChanged(taskInfo, newState);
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

        /**
         * Operations are cancelled only when isRunning() is true, but status 2 is set either way,
         * after which setStatus ignores every further change.
         */
        void cancel() {
            if (DBG) {
                Log.d(TAG, "----- [HomeCloudIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                        + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [HomeCloudIOTask] cancel end ------");
            }

            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Acts only when the task is running or has status 0. For a download it cancels the
         * modified-time request, the transfer, the cached copy and the hash check; for an upload
         * it cancels the upload. In any other state the call changes nothing, status included.
         */
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [HomeCloudIOTask] pause start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                        + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [HomeCloudIOTask] pause end ------");
            }

            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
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

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        /**
         * Sets status 4 unless the task is cancelled. It starts nothing, so callers follow it with
         * executeTask.
         */
        void resume() {
            if (DBG) {
                Log.d(TAG, "----- [HomeCloudIOTask] resume start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  translationId = " + taskInfo.getTranslationId());
                Log.d(TAG, "  fileCheckSum = " + taskInfo.getFileCheckSum());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                        + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                        + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [HomeCloudIOTask] resume end ------");
            }
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Adds a token string to TaskInfoGroup. upload and download put the request's account here,
     * writeGroupToDB stores it as group_token, and readTaskGroupFromDB treats a missing token as
     * an invalid group.
     */
    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, HomeCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

    }

    /**
     * Adds the fields a device transfer needs: device id, remote file id, parent path, the
     * timestamp attribute XML, a cached flag, and the translation id and checksum that the upload
     * callbacks save and later pass back.
     */
    final class HomeCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String fileId = null;
        private String deviceId = null;
        /**
         * Set only when a small cached copy is reused; the clone made by pause resets it.
         */
        private boolean cached = false;
        private String attribute = null;
        private String translationId = null;

        private String fileCheckSum = null;

        public HomeCloudTaskInfo(int taskType, TaskInfoGroup parent) {
            super(taskType, HomeCloud.this.getCloudType(), parent);
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getTranslationId() {
            return translationId;
        }

        public void setTranslationId(String translationId) {
            this.translationId = translationId;
        }

        public String getFileCheckSum() {
            return fileCheckSum;
        }

        public void setFileCheckSum(String fileCheckSum) {
            this.fileCheckSum = fileCheckSum;
        }

        public String getAttribute() {
            return attribute;
        }

        public void setAttribute(String attribute) {
            this.attribute = attribute;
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
         * Builds a new instance in the same group instead of calling super.clone, and copies the
         * fields listed. Values set through setTryCounter, setErrorCode and setSpeed are not
         * copied, so the clone keeps whatever the constructor gives them.
         */
        @Override
        protected Object clone() {
            HomeCloudTaskInfo newTaskInfo = new HomeCloudTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.deviceId = this.deviceId;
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
            newTaskInfo.attribute = this.attribute;

            newTaskInfo.translationId = this.translationId;
            newTaskInfo.fileCheckSum = this.fileCheckSum;

            return newTaskInfo;
        }
    }
}
