package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Drives the task groups for this cloud type. Only one IO task runs at a time, held in mCurTask.
 * Group order in mTaskInfoGroupsList decides which group starts next.
 */
public class BaiDuPCS extends CloudBase {
    // Debug
    private static final boolean DBG = MgrLog.DBG;
    // Task List
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    // DB provider
    private DBProvider mDBProvider;
    // Downloading or uploading task
    private BaiDuPCSIOTask mCurTask;

    /**
     * Non-static inner class, so each group takes its cloud type from the owning BaiDuPCS
     * instance. The token is stored with the group and written to the group_token column by
     * writeGroupToDB.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        // token value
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
                // For task type 0 the destination path is checked against the removed cards; for
                // any other type the source path is checked.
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
                        // Only type 0 leaves a tmp file on the card. The result of delete is
                        // logged, not acted on.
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
            // A new task is started only when the running task was stopped here. If it belonged to
            // a surviving group, it keeps running.
            if (isStartNewTask) {
                // start a new task
                BaiDuPCSTaskInfoGroup newGroup =  mTaskInfoGroupsList.get(0);
                // The next task always comes from the group at index 0. It runs at once unless the
                // new IO task reports itself paused.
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
            // With no groups left there is nothing to run, so the reference is dropped even if it
            // was not cancelled above.
            mCurTask = null;
        }

        if (DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] end ------");
    }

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

        // A null or empty taskId, or an empty group list, makes this a no-op.
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            boolean bFound = false;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if (DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                        // Listeners are told about the matched child before its group is removed.
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    // Cancelling any child drops its whole group. If that group owns the running
                    // task, it is stopped and the next group is started; otherwise the group is
                    // only removed.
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
                        // At most one group is handled per call, even if another group holds a
                        // child with the same task id.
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
            if (mCurTask.isDownLoadTask()) {
                // A download is paused by swapping in a clone with cached cleared. The clone is
                // written into the group at its progress index, and mCurTask wraps the clone under
                // the same task id, so a later resume() matches it in its first branch.
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                // write task to group
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new BaiDuPCSIOTask(mCurTask.context, taskInfo);
            }
        } else {
            // The id is not the running task, or that task is already paused. The status is
            // changed only through a throwaway IO task.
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
                        // Status 3 is set on the group's current task, which need not be the child
                        // whose id matched.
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
                        // Same lookup as pause(), but status 4 is set on the group's current task.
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
     * The row is keyed by task id. The state written is task.taskInfo.status; newStatus appears
     * only in the failure log.
     */
    private void updateTaskStatus(BaiDuPCSIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] {task.taskInfo.getTaskId()};

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);

            if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);

            // Progress, upload URL and MD5 are stored only when the status is 6 or 3. Any other
            // status updates the state column alone.
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
                values.put("file_md5", task.taskInfo.fileMD5);
            }

            final int d = mDBProvider.update("baidupcs_resume_table", values, whereClause, whereArgs);
            // Zero rows updated means no row has this task id.
            if (d == 0) {
                Log.e("BaiDuPCS.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Upsert by group uuid. A first call inserts the row, and later calls overwrite every listed
     * column. With no provider, nothing is written.
     */
    private void writeGroupToDB(BaiDuPCSTaskInfoGroup group) {
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] {group.getUuid()};
            Cursor cur = mDBProvider.query("baidupcs_task_group_table", ConstantValue.COLS_BAIDUPCS_TASK_GROUP, whereClause, whereArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                // One matching row is enough to choose update over insert.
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
            // The stored size comes from getTotalFileSize(false).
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
                    // On failure this returns before the end log, so a missing end line in debug
                    // output marks a failed write.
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
     * Inserts one resume row per child of the group. Existing rows are not checked, so the caller
     * decides whether rows are already present.
     */
    private void writeTaskToDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null) {
            // One writable handle is shared by every insert in the loop.
            final SQLiteDatabase db = mDBProvider.getWritableDatabase();

            for (int i = 0; i < group.getCount(); i++) {
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) group.getChildAt(i);

                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                // The boolean is stored as 1 or 0.
                values.put("directory", taskInfo.isDirectory ? 1 : 0);
                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);
                values.put("file_size", taskInfo.size);
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                // task_group_uuid ties each row to its group, and removeTaskByGroupUUId deletes
                // rows by this key.
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);

                values.put("task_progress", taskInfo.progress);
                values.put("task_upload_url", taskInfo.uploadUrl);
                values.put("file_dst_path", taskInfo.dstPath);

                final long rowId = mDBProvider.insert(db, "baidupcs_resume_table", values);
                if (rowId < 0) {
                    Log.e("BaiDuPCS.java", "insert db fail");
                    // The first failed insert stops the loop. Rows inserted before it stay in the
                    // table.
                    break;
                }
            }
        }
    }

    /**
     * Deletes by the table's _id row number, not by group uuid. The int is passed as its decimal
     * string.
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

    private void removeGroupFomeDbByUUID(String groupUUID) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID for " + groupUUID);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = new String[] {groupUUID};
            // The returned count is only logged. Zero rows deleted is not treated as an error.
            int lines = mDBProvider.delete("baidupcs_task_group_table", whereClause, whereArgs);
            if (DBG)Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every resume row of the group in one statement. The group row itself is left for
     * removeGroupFomeDbByUUID.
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
}
