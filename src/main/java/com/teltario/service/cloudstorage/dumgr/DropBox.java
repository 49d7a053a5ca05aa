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

/**
 * Keeps one queue of upload task groups, and only the head group's current task runs. Groups are
 * built on mAddTaskExecutor and added to the list in onPostExecute, so the list changes in one
 * order only.
 */
public class DropBox extends CloudBase {

    private static final String TAG = "DropBox.java";

    private static final boolean DBG = MgrLog.DBG;

    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public static final long FILE_SIZE = 50 * 1024 * 1024;
    public static final int TRANSMISSION_SPEED = 300;

    /**
     * 2 * 1024 = 2,048 bytes.
     */
    public static final long FIRST_PROGRESS = 2 * 1024;

    public static final int VERSION = 1;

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

    private volatile long mHistorySpeed = 0;
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private DropBoxIOTask mCurTask;
    private DBProvider mDBProvider;
    /**
     * This is a single thread, so the DB load in initDb, new uploads and DB cleanup run one at a
     * time in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    public DropBox() {
        super(false, false);
    }

    @Override
    public int getCloudType() {
        return 3;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        TaskInfoGroup curTaskInfoGroup;
        DropBoxTaskInfo info;
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"
                    + mTaskInfoGroupsList.size() + " msgId:" + msgId);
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
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,
                    mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, final Handler replyTo) {

        Log.d(TAG, "initDb");

        if (mDBProvider != null) {
            if (DBG) Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3, true);
            }

            return;
        }

        mDBProvider = new DBProvider(context);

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
                // The flag is read before addAll. A task is started only if the queue was empty,
                // because otherwise a current task already exists.
                boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false;
                mTaskInfoGroupsList.addAll(result);

                // This runs after addAll so that it also covers the groups restored from the DB.
                cancelAllTaskByLoginAccount(context);

                Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);

                // Status 3 is set again instead of executing when the restored task is paused.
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

        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        // The account must be a String because it is used as the token.
        if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e(TAG, "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // The parsed pair is used only to reject a bad token. The raw string is what gets stored
        // on the group.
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
            // These error values differ from the 1/999 values used for the other checks.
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

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                        + ", isShowNotification:" + msgObj.isShowNotificationBar());

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj);
                // Files that sit directly in the same folder as the first expanded file are the
                // top-level entries of the selection.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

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

                    // Top-level entries upload straight into the target folder.
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(targetfile.getFullPath());
                    }

                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    // Temporary data goes into the app cache directory.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());

                    newGroup.addTask(taskInfo);
                }

                Log.d(TAG, "upload newGroup.getCount():" + newGroup.getCount());
                // A group with no tasks is never written to the DB and is reported as "empty
                // group".
                if (newGroup.getCount() > 0)// write the group to the DB only when it has tasks
                {
                    // Only the first child's source path is checked. If its card is gone, the
                    // whole group is dropped.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        newGroup = null;
                    } else {
                        // Rewinding first makes currentTask() return the first child when the run
                        // starts.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                        // The tasks are written before their group row.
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
                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // The group was already saved in doInBackground, so its rows are removed again.
                // The removal is queued on the same executor, which makes it run after any earlier
                // DB writes.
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

                // The flag is read before add(). Only a new head group starts a task, and later
                // groups just wait in the queue.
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
                        // A paused head task is not executed. It keeps status 3 and that status is
                        // published.
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "upload add new task");

                    // A queued group reports state 7 right away. If the running task failed,
                    // adding new work retries it.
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

    @SuppressWarnings("serial")
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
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
}
