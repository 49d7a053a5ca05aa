package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Runs the Dropbox task groups one at a time. mCurTask is the task currently executing or paused,
 * and the groups and tasks are mirrored into database tables so they can be resumed.
 */
public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private DropBoxIOTask mCurTask;
    private DBProvider mDBProvider;

    /**
     * Queue of pending groups. Index 0 is the group started next.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList =
            new ArrayList<DropboxTaskInfoGroup>();

    /**
     * Task group that also holds a token, which writeGroupToDB persists as group_token.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
            super(context, DropBox.this.getCloudType(), groupId);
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
     * Exact, case-sensitive match on Account.name. An empty array returns false, and a null
     * accountName throws NullPointerException.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every group whose current task's local file lies on a removed storage volume, then
     * restarts the queue if the running group was among them.
     */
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

        // Downloads (type 0) are checked by their destination path, other types by their source
        // path.
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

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
                        // Set only when the running group is removed. Removing queued groups
                        // leaves the current task untouched.
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // if is Download task, we need to delete the temp
                            // file
                            File deleteFile = new File(mCurTask.taskInfo.getTmpPath());
                            // The temp file of a cancelled download is deleted before its group is
                            // dropped. A failed delete is only logged.
                            boolean isSuccess = deleteFile.delete();
                            if (DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    // Listeners get the same state code 2 that cancel sends before the group is
                    // removed.
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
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
        // If groups remain and the running one was removed, the head of the queue (index 0)
        // becomes the new current task.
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
                    // A task whose info is already paused is made current but not executed until
                    // it is resumed.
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
        // A null or empty taskId, or an empty queue, makes cancel do nothing.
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
                    // Any matching child task id selects its whole group for removal. The outer
                    // loop stops at the first group that matches.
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
                    // Removing the running group goes through removeGroupAndStartNewOne so the
                    // queue moves on. A queued group is just dropped.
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
                        // The running task is cancelled first, and a download's temp file is
                        // deleted, before its group is removed.
                        removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);

                    } else {
                        // just remove task
                        if (DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }
                        removeGroup((DropboxTaskInfoGroup) curGroup);
                    }
                    // At most one group is removed per call.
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
        // Only a running, not yet paused current task is paused directly. Any other id is searched
        // for among the queued groups.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId)
                && !mCurTask.isPause()) {
            if (DBG) {
                Log.d("DropBox.java", " @@ found @@ ");
            }
            mCurTask.pause();
            if (mCurTask.isDownLoadTask()) {
                // The paused download is rebuilt on a clone of its task info with cached cleared,
                // so a later resume runs a fresh DropBoxIOTask rather than the paused one.
                DropBoxTaskInfo taskInfo = (DropBoxTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                // The group's slot at getProgressIndex is replaced with the clone, so the group
                // and mCurTask keep pointing at the same task info object.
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
                    // A queued task is only marked with status 3 through a short-lived
                    // DropBoxIOTask and is never executed here. The status goes on the group's
                    // current task, not necessarily on the child whose id matched.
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
        // The running task is resumed only if it is neither cancelled nor already running.
        // Otherwise a resume for it, or for an unknown id, falls through to the queued groups.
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
                    // A queued task is only marked with status 4 and is not started. It runs later
                    // when its group reaches the head of the queue.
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

    /**
     * Updates the dropbox_resume_table row with the matching task_id. Does nothing if no database
     * provider is set.
     */
    private void updateTaskStatus(DropBoxIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            // The stored state is read from task.taskInfo.status. newStatus only appears in the
            // failure log.
            values.put("task_state", Integer.valueOf(task.taskInfo.status));
            if (DBG) {
                Log.d("DropBox.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }
            // Progress, offset and upload id are written only for status 6 and status 3, the
            // status pause sets. Any other status updates task_state alone.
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
            // An update count of 0 means no row had this task_id. It is only logged.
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
            // An upsert keyed by group_uuid: an existing row is updated, otherwise a new one is
            // inserted.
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
            // The size is taken from getTotalFileSize(false), and the same value is logged below.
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
            // A failed insert or update is only logged. The method returns without trying again.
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

    /**
     * Writes one dropbox_resume_table row per child task, linked to the group through
     * task_group_uuid.
     */
    private void writeTaskToDB(DropboxTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            // All inserts share one writable database handle.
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
                    // Stops at the first failed insert. Rows already inserted for earlier children
                    // stay in the table.
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its integer _id, not by group_uuid.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d("DropBox.java", "removeGroupFomeDbByID for " + id + " mDBProvider:" + mDBProvider);
        }
        if (mDBProvider != null) {
            String selection = "(_id = ?)";
            // The id is passed as a string bind argument. For example, 7 becomes "7".
            String[] selectionArgs = {(id + "")};
            int lines = mDBProvider.delete(
                    "dropbox_task_group_table",
                    selection, selectionArgs);
            if (DBG) {
                Log.d("DropBox.java", "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }
}
