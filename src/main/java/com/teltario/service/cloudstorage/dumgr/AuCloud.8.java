package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Adds a per-group token that can be replaced later through setToken.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            super(context, getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() { return token; }
        public void   setToken(String token) { this.token = token; }
    }

    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String fileId = null;
        private boolean cached = false;
        private String  uploadUrl = null;
        public AuCloudTaskInfo(int type, TaskInfoGroup group) {
            super(type, getCloudType(), group);
        }

        @Override
        public void setTaskId(String id) { taskId = id; }

        public String getFileId()           { return fileId; }
        public void   setFileId(String fid) { fileId = fid;  }

        public String getParentPath() { return parentPath; }
        public void   setParentPath(String path) { parentPath = path; }

        /**
         * Every field must be copied here by hand, so a new field added to this class has to be
         * added as well. The clone shares the same group, and reference fields such as msgObj are
         * shared rather than copied.
         */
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


    private DBProvider mDBProvider;
    private ExecutorService mAddTaskExecutor;

    // Restores the saved tasks of a group from the resume table.
    private void readTaskFromDB(AuCloudTaskInfoGroup taskGroup) {
        // A missing or empty uuid skips the query, so the group stays as it was.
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
                    // Column indices follow the order of ConstantValue.COLS_AUCLOUD; column 12 is
                    // not read. Changing that column list means updating these indices.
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
                // With no rows loaded, the group's existing progress values are kept.
                if (taskGroup.getCount() > 0) {
                    taskGroup.setProgressIndex(progressIndex);
                    taskGroup.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + taskGroup.getProgressIndex() +
                            " ProgressSize=" + taskGroup.getProgressSize());
                }
            }
            // Covers the normal path; the canceled path closes the cursor itself before returning.
            if (cur != null) cur.close();
        }
    }

    // Maps a service error code to a task error code.
    private int transformDownloadErrorCode(int errorCodeMessages) {
        // Any code not listed below maps to 999.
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
        int errorCode = 999;
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:" + errorCodeMessages);
        switch (errorCodeMessages) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 1001:
            // Unlike the download mapping, 1002 and 1003 also map to 5 here.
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
     * Holds one task together with its asynchronous operations. A handle is null when its
     * operation has not started or has already been canceled.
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
        /**
         * The cast assumes the task was created with an AuCloudTaskInfoGroup; any other group type
         * throws ClassCastException here.
         */
        public AuCloudTaskInfoGroup getGroup() { return (AuCloudTaskInfoGroup)taskInfo.getGroup(); }
        public String getGroupToken() { return getGroup().getToken(); }
        public int    getGroopProgressIndex() { return getGroup().getProgressIndex(); }
        public long   getGroupProcessSize() { return getGroup().getProgressSize(); }

        void setStatus(final int newState, boolean isRefreshUI) {
            if(DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
                Log.d("AuCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  new  status = " + newState);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
            }

            // Once the status is 2 every later call is ignored, so cancel is final: pause, resume
            // and further state changes cannot bring a canceled task back.
            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    // The in-memory status is set before the database update is queued, so
                    // isCancel and isPause see the new state at once, even before the update runs.
                    taskInfo.setStatus(newState);

                    // The stored status is written on the task executor instead of the calling
                    // thread; updates are queued in call order but may finish after this method
                    // returns.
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

            // Operations are stopped only while the task runs; a non-running task is just marked
            // canceled. Each handle is cleared so a later call does not cancel it again.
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

            // This works only because the status is not yet 2; a second cancel changes nothing and
            // sends no notification.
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

            // Status 0 is accepted as well as running, so a task can be paused before any
            // operation has started.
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

            if (!isCancel()) {
                // Only the status changes here; no operation is restarted in this method.
                setStatus(4, true);
            }
        }
    }
}
