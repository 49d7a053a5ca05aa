package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.baidu.pcs.BaiduPCSClient;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Manages Baidu PCS cloud download and upload tasks.
 */
public class BaiDuPCS extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * The group at index 0 owns mCurTask. New groups are appended at the end.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private DBProvider mDBProvider;
    private BaiDuPCSIOTask mCurTask;
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    private BaiduPCSClient mBaiduPCSClient = null;

    /**
     * Single thread, so queued add tasks and database writes never overlap and run in submission
     * order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String id, String token) {
            super(context, BaiDuPCS.this.getCloudType(), id);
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
     * The group leaves the in-memory list at once, while its database rows are removed on the
     * add-task executor so they stay ordered with pending add and update writes. The running task
     * is cancelled only when it belongs to this group and is in error. The next group at the head
     * of the list becomes current, but it is not started if it is paused.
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

    private void updateDirectory(BaiDuPCSIOTask task, final String fileId) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "updateDirectory" + " fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        // Only entries after the finished task are visited, because expandFiles always places a
        // directory's contents after the directory. Children whose parent path matches get the new
        // file id as both destination and id. The database write is queued on the single add-task
        // executor.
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

    private void updateTaskDstPath(BaiDuPCSTaskInfo item, String dstPath) {
        // Does nothing without a provider. An update touching zero rows is only logged.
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

    public ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient drive,
            MsgObj.FileObj[] copyFileObj, String parentPath,
            BaiDuPCSTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "expandFiles");
        }
        ArrayList<BaiDuPCSTaskInfo> taskInfos = new ArrayList<BaiDuPCSTaskInfo>();
        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for(MsgObj.FileObj f:copyFileObj){
            // Each top-level entry is re-fetched before expansion. An exception here propagates
            // and fails the whole add.
            MsgObj.FileObj fileInfo = getFileInfo(drive, f);
            files.add(fileInfo);
        }
        return expandFiles(drive, files, taskInfos, parentPath, group);
    }

    private ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient drive,
            ArrayList<MsgObj.FileObj> files,
            ArrayList<BaiDuPCSTaskInfo> taskInfos, String parentPath,
            BaiDuPCSTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }
        BaiDuPCSTaskInfo newTaskInfo;
        String path, dstPath, srcUri;
        // A null or empty list adds nothing, so an empty folder contributes only its own entry.
        if (files != null && files.size() > 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "files.size():" + files.size());
            }
            for (MsgObj.FileObj fileInfo :files) {
                // Paths are relative and built depth-first. The top-level call passes "" so every
                // path starts with "/": folder "A" holding "b.txt" yields "/A" and then
                // "/A/b.txt".
                path = parentPath + "/" + fileInfo.getFileName();
                dstPath = path;
                // The remote path is this fixed prefix followed by the file id. childList lists
                // directories by the same value.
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

                // A parent is added before its children (pre-order). updateDirectory relies on
                // this because it only scans entries after the current progress index.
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
     * Both paths are made canonical so ".." segments and symbolic links are resolved before
     * comparing. The base gets a trailing separator so "/sdcard/Dl2" does not count as inside
     * "/sdcard/Dl". The length check rejects a target equal to the folder itself.
     */
    private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
        String base = new File(baseFolder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    private boolean isFolderWritable(String fullPath) {
        boolean writable = false;
        try {
            if (DBG) {
                Log.d("BaiDuPCS.java", "download fullPath:" + fullPath);
            }
            // Probes with a child directory rather than fullPath itself. mkdirs also creates
            // fullPath if it is missing, and that folder is left in place. Only a probe created
            // here is deleted. A pre-existing probe is checked for write access and kept. Any
            // exception counts as not writable.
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

    @Override
    void download(final Context context, Message msg) {
        Log.d("BaiDuPCS.java", "download");
        final Messenger replyto;
        final MsgObj msgObj;
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        msgObj = data.getParcelable("bundle_key_msgobj");
        replyto = msg.replyTo;
        // Checks run in this order, and each failure replies with add-task error code 999 or 5 and
        // stops. When msgObj is null, the error is sent with a null msgObj.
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

        // Runs on the single-thread add-task executor, so requests are expanded one at a time and
        // in order with the database cleanup jobs. onPostExecute runs on the main thread.
        AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup> addTask = new AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup>() {
            private volatile String msgId;
            private int errorCode;
            private String errorString;

            @Override
            protected BaiDuPCSTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
                // Cancellation is checked here, again after the slow remote listing, and once more
                // in onPostExecute, since a cancel can arrive at any of these points. The id is
                // removed from canceList only in onPostExecute.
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

                String token = createBaiduPcsTokens(tokenString);
                if (token == null) {
                    errorCode = 4;
                    errorString = "TOKEN_IS_INVALIDATE";
                    return null;
                } else {
                    // One shared client field is reassigned for each request, with the token of
                    // that request.
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                }
                drive = mBaiduPCSClient;
                if (drive != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();
                    String targetFolder = copyDir.getFullPath();

                    long groupTotalSize = 0;

                    // This return, the sdcard check and an empty group leave errorCode at 0 and
                    // errorString null, which is what onPostExecute reports.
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
                            // Every expanded entry must land strictly inside the target folder. A
                            // file name that resolves outside it, for example one containing "..",
                            // throws here and aborts the whole group with error code 206 before
                            // anything is written to the database.
                            if (!isInsideFolder(targetFolder, targetFolder + dstPath)) {
                                throw new IOException("Invalid file name: " + taskInfo.getFileName());
                            }
                            taskInfo.setDstPath(targetFolder + dstPath);
                            // Temporary file sits next to the final one. With target
                            // "/sdcard/Download" and dstPath "/A/b.txt", the destination is
                            // "/sdcard/Download/A/b.txt" and the temporary path is
                            // "/sdcard/Download/A/b.txt.tmp".
                            taskInfo.setTmpPath(copyDir.getFullPath()
                                   + dstPath + ".tmp");
                            // persistent data
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObjs);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);

                            group.addTask(taskInfo);
                            // Directory entries add their reported size too, so the total covers
                            // every expanded entry.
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
                        // Tasks are written before the group row that refers to them.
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
                if (result == null) {
                    // Both branches send the same error. They differ only in the debug log.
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
                    // The group's rows were already written in doInBackground, so dropping it here
                    // must also delete them from the database.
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
                    // Only the first queued group starts immediately. Later groups wait, and the
                    // caller is told status 7. A current task in error is retried, and one with
                    // status 3 has that status set again.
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
}
