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
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cloud backend whose requests (upload, cancel, state queries) run as task groups kept in
 * mTaskInfoGroupsList; only mCurTask is run at any one time.
 */
public class BaiDuPCS extends CloudBase {

    /**
     * Task group that also carries the account token read from the request's storage object.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public BaiDuPCSTaskInfoGroup(Context context, String uuid, String token) {
            super(context, BaiDuPCS.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private static final String TAG = "BaiDuPCS.java";
    private static final boolean DBG = MgrLog.DBG;
    private static final boolean isDirectUpload = true;

    /**
     * Cancel requests are only recorded here by message id. volatile covers the list reference,
     * not the adds made to it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private BaiduPCSClient mBaiduPCSClient = null;

    private static final int PAGE_SIZE = 200;
    private static final int BUFFER_SIZE = 1024 * 1024;

    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();

    /**
     * Both executors are single-threaded, so the AsyncTasks submitted to each one run strictly one
     * after another in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private BaiDuPCSIOTask mCurTask;
    private DBProvider mDBProvider;

    private static final String mbRootPath = "/apps/asus";
    private List<String> md5 = new ArrayList<String>();

    public BaiDuPCS() {
        super(false, false);
    }
    @Override
    public int getCloudType() {
        return 7;
    }
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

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

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        Log.d(TAG, "initDb");
        if (mDBProvider != null) {
            if (DBG) Log.d(TAG, "mDBProvider != null" + " && mCurTask=" + mCurTask);
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3, true);
            }
            return;
        }

        // Reuses the add-task executor, so the DB load is ordered with upload() work submitted to
        // the same executor.
        final ExecutorService executor = mAddTaskExecutor;
        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<BaiDuPCSTaskInfoGroup>>() {

            @Override
            protected ArrayList<BaiDuPCSTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<BaiDuPCSTaskInfoGroup> result) {
                if (result != null && result.size() > 0) {
                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                    boolean bShouldRun = false;
                    // Taken before addAll. A task is started only if nothing was queued, so a
                    // running mCurTask is never replaced or started twice.
                    if(mTaskInfoGroupsList.size() == 0) {
                        bShouldRun = true;

                    }

                    mTaskInfoGroupsList.addAll(result);
                    // Runs over the merged list, including any groups that upload() added before
                    // this load finished.
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    // The size is checked again because the cancel call above may leave the list
                    // empty.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        BaiDuPCSTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask);
                        } else {
                            if (DBG) Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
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
        // The class loader must be set before getParcelable, or MsgObj cannot be unparcelled from
        // the bundle.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }

        final String token = (String) msgObj.getStorageObj().getAccount();

        if (token == null) {
            Log.e(TAG, "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // The checks run in order, and each sends its own error code pair and returns, so nothing
        // is queued for a request that fails one.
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
        // Expanding the files and writing to the DB happen off the main thread. The list and
        // mCurTask are only changed in onPostExecute.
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

                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility
                        .expandFiles(copyFileObj);
                // Destination matching uses the parent of the first expanded entry. Only entries
                // directly under that parent get topDstDir; deeper entries are left with no
                // dstPath here.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                if (DBG) Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);

                for (File file : expandFilesInfo.expandfiles) {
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
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }
                    // Only plain files get a size, so directory entries add nothing to byte
                    // totals.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) Log.d(TAG, "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());

                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    result.addTask(taskInfo);
                }

                if(result.getCount() > 0) {
                    // Only the first entry's source path is checked. A null return is reported to
                    // the caller as "empty group".
                    if (isExternalSdcardRemoved(context, result.getChildAt(0).srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        return null;
                    }

                    // Rewinds the group to its first task before it is saved, so the saved and
                    // running state both start at the first entry.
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

                // The group is already in the DB at this point, so its group row and tasks are
                // removed on the same executor before the error is sent.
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

                boolean bShouldRun = false;
                // Same rule as in initDb: a new group starts running only when the list was empty
                // before it was added.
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
                    // With a task already running, the new group is only reported with state 7. A
                    // current task that is in error is run again.
                    sendOnTaskStateChanged((BaiDuPCSTaskInfo)result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(executor);
    }
}
