package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.session.Session;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Cloud backend that stores task groups in dropbox_task_group_table and their tasks in
 * dropbox_resume_table. All status writes go through one background thread.
 */
public class DropBox extends CloudBase
{
    private static final boolean DBG = MgrLog.DBG;

    private DBProvider mDBProvider;
    /**
     * A single thread runs the queued status writes one at a time, in submission order. The last
     * setStatus call therefore also wins in the database, and the writes never block the caller.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    class DropBoxIOTask
    {
        Context context;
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
            // Throws ClassCastException if the task's group is not a DropboxTaskInfoGroup. Groups
            // built in readTaskGroupFromDB always are.
            return (DropboxTaskInfoGroup) ((DropboxTaskInfoGroup)taskInfo.getGroup());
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

        /**
         * Changes the status in memory at once and persists it later on mAddTaskExecutor. A task
         * in status 2 never changes again. The callback fires only on a real change, except that
         * repeating status 3 notifies listeners again.
         */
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

            // Once cancelled, pause, resume and any other transition are ignored, so a cancelled
            // task cannot come back.
            if (!isCancel())
            {
                if (taskInfo.getStatus() != newState)
                {
                    // Code reading taskInfo sees the new status before the database does. A crash
                    // between the two steps leaves the old value on disk.
                    taskInfo.setStatus(newState);
                    // persist the new status off the caller's thread
                    mAddTaskExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // newState is captured at call time, so each runnable writes its own
                            // value even if the status changes again before it runs.
                            updateTaskStatus(DropBoxIOTask.this, newState);
                        }
                    });

                    if (sendCallback)
                            sendOnTaskStateChanged(taskInfo, newState);
                }
                else
                {
                    // The same status arriving twice is silent, except status 3, which is reported
                    // again.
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

        /**
         * Interrupts every pending operation of the matching direction. Each field is then nulled
         * so a later pause or cancel does not touch a finished AsyncTask again.
         */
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

            // Runs even when the task is not running, so idle tasks are marked cancelled too.
            // Calling it again does nothing, because setStatus ignores a task already in status 2.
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

            // Pause applies to running tasks and to tasks still in status 0. Any other task keeps
            // its status and gets no callback.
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
                // Status 3 is set only inside this branch, after the operations have been stopped.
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

            // Only records status 4 and sends the callback. Nothing is restarted here.
            if (!isCancel())
            {
                setStatus(4, true);
            }
        }
    }
    /**
     * Deletes the group rows matching the uuid. Without a provider this does nothing. The row
     * count is only logged.
     */
    private void removeGroupFomeDbByUUID(String groupUUID)
    {
        if(DBG)
            Log.d("DropBox.java", "removeGroupFomeDbByUUID for " + groupUUID + " mDBProvider:" +mDBProvider);

        int lines = 0;
        if(mDBProvider != null)
        {
            String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = new String[] {groupUUID};
            lines = mDBProvider.delete("dropbox_task_group_table", whereClause, whereArgs);

            if(DBG)
                Log.d("DropBox.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }
    /**
     * Deletes every task row of the group. Without a provider this does nothing.
     */
    private void removeTaskByGroupUUId(String groupUUID)
    {
        if(DBG)
            Log.d("DropBox.java", "removeTaskByGroupId for " + groupUUID + " mDBProvider:" +mDBProvider);

        int lines = 0;
        if(mDBProvider != null)
        {
            String whereClause = "(task_group_uuid = ?)";
            final String[] whereArgs = new String[] {groupUUID};
            lines = mDBProvider.delete("dropbox_resume_table", whereClause, whereArgs);

            if(DBG)
                Log.d("DropBox.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds every stored group with its tasks. A group with an empty uuid or token, or left
     * with no tasks, is left out of the result and deleted together with its task rows. Column
     * indices follow the order of ConstantValue.COLS_DROPBOX_TASK_GROUP.
     */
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
            // Invalid ids are collected here and deleted only after the cursor is closed, never
            // while the group table is being iterated.
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null)
            {
                while (cur.moveToNext())
                {
                    int bakgrndType = 0;
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    bakgrndType = cur.getInt(5);
                    String accountName = cur.getString(6);
                    if(DBG)
                        Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" +uuid + " totalFileSize:" +totalFileSize);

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

                        // readTaskFromDB calls removeAll on a group that holds a status 2 task, so
                        // that group lands here and is purged.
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
            if (invalidGroups.size() > 0)
            {
                for (int i = 0; i < invalidGroups.size(); i++)
                {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if(DBG)
                        Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:" + i + " id=" +id + " uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    // A null or empty uuid cannot match any task row, so only the group row is
                    // removed by id.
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


    /**
     * Adds the group's stored tasks and restores its progress counters. Column 12 of
     * ConstantValue.COLS_DROPBOX is not read. Without a provider, or with a null or empty uuid,
     * the group stays unchanged.
     */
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
                    int tasktype = cur.getInt(3);
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(tasktype, group);
                    taskInfo.taskId = cur.getString(1);

                    int _status = cur.getInt(2);
                    taskInfo.status = _status;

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

                    // One task in status 2 marks the whole group cancelled. Tasks already added
                    // are removed, later rows are never read, and the progress counters are not
                    // set.
                    if (taskInfo.status == 2)
                    {
                        if(DBG)
                            Log.d("DropBox.java", "group is canceled");
                        group.removeAll();
                        // Closed here because the early return skips the close at the end of the
                        // method.
                        cur.close();
                        return;
                    }

                    // Each status 5 task adds 1 to the index, and its size counts only for files.
                    // Files of 100, 200 and 300 bytes plus one directory, all in status 5, give
                    // index 4 and size 600.
                    if (taskInfo.status == 5)
                    {
                        progressIndex += 1;
                        if (!taskInfo.isDirectory())
                        {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    group.addTask(taskInfo);
                }

                if(DBG)
                    Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());

                // An empty group keeps its previous progress values.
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
         */
        private static final int UPLOAD_SO_TIMEOUT_MS = 3 * 60 * 1000;

        private final HttpUriRequest request;
        private final Session session;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        public void abort() {
            request.abort();
        }

        public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException {
            HttpResponse hresp;
            try {
                hresp = RESTUtility.execute(session, request, UPLOAD_SO_TIMEOUT_MS);
            } catch (DropboxIOException e) {
                // abort() makes the running execute fail with an IO error. That case is reported
                // as a partial file, so callers can tell a user abort from a network failure.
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
            @SuppressWarnings("unchecked")
			Map<String, Object> fields = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);
            return new DropboxAPI.ChunkedUploadResponse(fields);
        }
    }

    final class DropBoxTaskInfo extends TaskInfo implements Cloneable
    {
        private String parentPath = null;
        private String fileId = null;
        private boolean cached = false;

        private String uploadId = null;

        public DropBoxTaskInfo(int taskType, TaskInfoGroup group)
        {
            // The cloud type comes from the enclosing DropBox, so this class needs an outer
            // instance.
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



        /**
         * Copies every field one by one into a new task in the same group. A field added to this
         * class or to TaskInfo must also be copied here, or clones lose it.
         */
        @Override
        protected Object clone() {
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

    /**
     * Adds the token to the base group. readTaskGroupFromDB discards stored groups whose token is
     * null or empty.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup
    {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String uuid,
                String token) {
            super(context, DropBox.this.getCloudType(), uuid);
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
