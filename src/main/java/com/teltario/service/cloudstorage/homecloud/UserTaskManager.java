/*
 * Queues asynchronous user tasks and runs them one at a time per lane, either on a shared common
 * lane or on per-connection lanes for tasks that go through an HcConnection. Each connection gets
 * its own UserTaskList holding three lanes (general, thumbnail, upload/download), each backed by a
 * single-thread executor, and only the head of each lane is started. When a head task finishes,
 * its listener removes it, records failure in bForceConnect and calls excuteTunnelTaskList again
 * to start the next head. The manager registers itself as the connection's callback, so connect
 * results resume or fail the queued tasks and a closed connection drops its lanes.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserConnectionTask;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Callers go through addTask/removeTask; the connection events arrive through onConnectResult and
 * onConnectClose once the manager has been added as a callback in addTask.
 */
public class UserTaskManager  implements ITaskMananger, HcConnection.IConnectionCallback {
    private static final String TAG = "UserTaskManager.java";
    private static final boolean DBG = true;

    //--------------usertask class----------------------
    private class UserTaskList {
        // this list for find tasks.
        List<UserTasks> taskList = new ArrayList<UserTasks>();
        /**
         * The head of each list is the task that is started or running; removing the head exposes
         * the next task for the following excute pass.
         */
        List<UserTasks> thumbnailTaskList= new ArrayList<UserTasks>();
        List<UserTasks> entityTaskList= new ArrayList<UserTasks>();

        /**
         * One single-thread executor per lane keeps tasks in a lane sequential while the three
         * lanes of one connection can run at the same time.
         */
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
        ExecutorService entityExecutor = Executors.newSingleThreadExecutor();
        /**
         * Shared by all three lanes: a failure in any lane sets it, and while it is true no lane
         * starts a task and each excute pass asks the connection to connect instead, until
         * onConnectResult succeeds and clears it.
         */
        boolean bForceConnect = false;
        HcConnection hcConnection;

        /**
         * commonTaskList is built with a null connection; only the per-connection lists ever read
         * hcConnection.
         */
        UserTaskList(HcConnection hcConn) {
            hcConnection = hcConn;
        }

        public HcConnection getHcConnection() {
            return hcConnection;
        }
        public ExecutorService getExecutor() {
            return executor;
        }
        public ExecutorService getThumbnailExecutor() {
            return thumbnailExecutor;
        }
        public ExecutorService getEntityExecutor() {
            return entityExecutor;
        }

        /**
         * Returns null for an empty list, which the excute methods use as the signal that the lane
         * has nothing to run.
         */
        public UserTasks getFirstTask() {
            if (taskList != null) {
                if (taskList.size() > 0) {
                    return taskList.get(0);
                }
            }
            return null;
        }

        public UserTasks getFirstThumbnailTask() {
            if (thumbnailTaskList != null) {
                if (thumbnailTaskList.size() > 0) {
                    return thumbnailTaskList.get(0);
                }
            }
            return null;
        }

        public UserTasks getFirstEntityTask() {
            if (entityTaskList != null) {
                if (entityTaskList.size() > 0) {
                    return entityTaskList.get(0);
                }
            }
            return null;
        }

        /**
         * Only a task that is the head of a lane can be running, so only then is it cancelled; it
         * is then removed from all three lists by reference, which is harmless for lists that
         * never held it.
         */
        public void removeTask(UserTasks task) {
            if ((getFirstTask() == task)
                || (getFirstEntityTask() == task)
                || (getFirstThumbnailTask() == task)){
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }

            taskList.remove(task);
            thumbnailTaskList.remove(task);
            entityTaskList.remove(task);
        }

        /**
         * Sorts the task into a lane by its class: Upload/Download into entityTaskList,
         * GetFileThumnail into thumbnailTaskList, everything else into taskList; a null task is
         * ignored.
         */
        public void addTask(UserTasks task) {
            Log.d(TAG, "before addTask clearAllTask size=" + taskList.size()+", this.entityTaskList.size:"+this.entityTaskList.size());

            if(task != null) {
                if (isEntityTask(task)) {
                    entityTaskList.add(task);
                } else if (isThumbnailTask(task)) {
                    Log.d(TAG, "before this.thumbnailTaskList.size():"+thumbnailTaskList.size());
                    if(thumbnailTaskList.size() == 0){
                        thumbnailTaskList.add(task);
                    } else if(isInsert(task)){
                        thumbnailTaskList.add(1, task);
                    } else {
                        thumbnailTaskList.add(task);
                    }
                    Log.d(TAG, "after this.thumbnailTaskList.size():"+thumbnailTaskList.size());
                } else{
                    taskList.add(task);
                }
            }

            Log.d(TAG, "after addTask clearAllTask size=" + taskList.size()+", this.entityTaskList.size:"+this.entityTaskList.size());
        }

        public int getTaskListSize() {
            return taskList.size();
        }

        public int getEntityTaskListSize() {
            return entityTaskList.size();
        }

        public int getThumbnailTaskListSize() {
            return thumbnailTaskList.size();
        }

        /**
         * Ends every queued task with errorCode: running tasks are cancelled and get no onError
         * call, finished tasks get nothing, and every other task gets onError(errorCode).
         */
        public void clearAllTask(int errorCode) {
            Log.d(TAG, "before UserTaskList clearAllTask size=" + taskList.size()+", this.entityTaskList.size:"+this.entityTaskList.size()+",errorCode:"+errorCode);
            UserTasks task = null;
            List<UserTasks> tl = new ArrayList<UserTasks>();
            Iterator<UserTasks> iterator = taskList.iterator();
            while (iterator.hasNext()) {
                task = iterator.next();
                // The same status check is repeated for each of the three lists; the collected
                // tasks go into tl rather than being notified during iteration.
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if(task.getStatus() != AsyncTask.Status.FINISHED) {
                    tl.add(task);
                }
            }
            iterator = thumbnailTaskList.iterator();
            while (iterator.hasNext()) {
                task = iterator.next();
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if(task.getStatus() != AsyncTask.Status.FINISHED) {
                    tl.add(task);
                }
            }
            iterator = entityTaskList.iterator();
            while (iterator.hasNext()) {
                task = iterator.next();
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if(task.getStatus() != AsyncTask.Status.FINISHED) {
                    tl.add(task);
                }
            }
            // Lists are emptied before onError is called, so any callback that inspects or adds to
            // these lists sees them empty.
            taskList.clear();
            thumbnailTaskList.clear();
            entityTaskList.clear();

            Log.d(TAG, "in UserTaskList clearAllTask size=" + taskList.size()+", this.entityTaskList.size:"+this.entityTaskList.size()+",errorCode:"+errorCode);

            iterator = tl.iterator();
            while (iterator.hasNext()) {
                task = iterator.next();
                task.onError(errorCode);
            }
            tl.clear();
            Log.d(TAG, " after UserTaskList clearAllTask size=" + taskList.size()+", this.entityTaskList.size:"+this.entityTaskList.size()+",errorCode:"+errorCode);

        }
    }

    //--------------end usertask class------------------



    protected static class TaskParameter {
        /**
         * All fields are static, so one set of values is shared by every use of this class rather
         * than held per instance.
         */
        static String fileId;
        static String parentId;
        static String thumnailSize;
        static String folderName;
        static boolean isFolder; // (true: folder, false: file)
        static String folderId;
        static String entryId;
        static String queryString;
        static int sortByDesc;
        static int sort;
        static String fileName;
        static int pagesize;
        static boolean pageEnable;
        static int page;
    }

    public UserContext userContext;
    /**
     * Lane for tasks that do not use a tunnel connection; it has only the general list in use and
     * one executor.
     */
    public UserTaskList commonTaskList = new UserTaskList(null);
    /**
     * One UserTaskList per connection, created on the first tunnel task for that connection and
     * dropped by closeTaskByConnection or exit.
     */
    private HashMap<HcConnection, UserTaskList> connList = new HashMap<HcConnection, UserTaskList>();
     public int resultCode;

    public UserTaskManager(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Always returns 0. Tunnel tasks are queued under their connection's monitor and that
     * monitor's lanes are kicked; other tasks go to the common lane.
     */
    public int addTask(UserTasks userTask) {
        if(userTask.isTunnelConnectionTask() == true) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            // A pending connection is asked to connect before the task is queued, so the connect
            // result can arrive and restart the lanes through onConnectResult.
            if(userConnectionTask.getHcConnection().isPending())
                userConnectionTask.getHcConnection().connect(true); //选连接
            // First task for a connection creates its monitor and registers this manager as the
            // connection callback; later tasks reuse it.
            UserTaskList connMonitor = connList.get(userConnectionTask.getHcConnection());
            if (connMonitor == null) {
                connMonitor = new UserTaskList(userConnectionTask.getHcConnection());
                connList.put(connMonitor.getHcConnection(), connMonitor);
                connMonitor.getHcConnection().addCallback(this);

                Log.d("zmy", "new Connection!Init ConnMointor.");
            }
            connMonitor.addTask(userTask);
            excuteTunnelTaskList(connMonitor);
        }
        else{
            this.commonTaskList.addTask(userTask);
            excuteCommonTask(this.commonTaskList);
        }
        return 0;
    }

    /**
     * Always returns 0; after removal the affected lanes are kicked so the next head can start if
     * the removed task was the head.
     */
    public int removeTask(UserTasks userTask) {
        if(userTask.isTunnelConnectionTask() == true) {
            UserConnectionTask userConnectionTask = (UserConnectionTask) userTask;
            UserTaskList connMonitor = connList.get(userConnectionTask.getHcConnection());
            if (connMonitor != null)
                connMonitor.removeTask(userTask);
            // The lookup may return null when the connection has no monitor; excuteTunnelTaskList
            // tolerates that.
            excuteTunnelTaskList(connList.get(userConnectionTask.getHcConnection()));
        }
        else{
            this.commonTaskList.removeTask(userTask);
            excuteCommonTask(this.commonTaskList);
        }
        return 0;
    }

    /**
     * Fails every per-connection task with the fixed code 6004 and forgets all monitors;
     * commonTaskList is left as it is.
     */
    public int exit() {

        if (connList != null) {
            for (UserTaskList taskList : connList.values()) {
                taskList.clearAllTask(6004);
            }
            connList.clear();
        }
        return 0;
    }

    /**
     * Accepts null and does nothing then; otherwise tries to start the head of each non-empty
     * lane, each lane checked independently.
     */
    public void excuteTunnelTaskList(UserTaskList connMonitor) {
        if (DBG) {
			Log.d(TAG, "--- TaskManager excuteTunnelTaskList start ----");
			
			Log.d(TAG,"  connMonitor ="+connMonitor);
			if(connMonitor != null)
			{
				Log.d(TAG,"  connMonitor getTaskListSize="+connMonitor.getTaskListSize());
				Log.d(TAG,"  connMonitor getThumbnailTaskListSize="+connMonitor.getThumbnailTaskListSize());
				Log.d(TAG,"  connMonitor getEntityTaskListSize="+connMonitor.getEntityTaskListSize());
			}
			Log.d(TAG, "--- TaskManager excuteTunnelTaskList end ----");
			}
		
        if(connMonitor != null) {
            if (connMonitor.getTaskListSize() > 0) {
                excuteTask(connMonitor);
            }
            if (connMonitor.getThumbnailTaskListSize() > 0) {
                excuteThumbnailTask(connMonitor);
            }
            if (connMonitor.getEntityTaskListSize() > 0) {
                excuteEntityTask(connMonitor);
            }
        }
    }

    /**
     * Upload and Download tasks share the entity lane.
     */
    private boolean isEntityTask(UserTasks task) {
        return task instanceof Upload || task instanceof Download;
    }

    private boolean isThumbnailTask(UserTasks task) {
        return task instanceof GetFileThumnail;
    }

    /**
     * Only a GetFileThumnail can request insertion; any other task returns false.
     */
    private boolean isInsert(UserTasks task) {
        boolean isInsert = false;
        if(task instanceof GetFileThumnail) {
            GetFileThumnail getFileThumnail = (GetFileThumnail)task;
            isInsert = getFileThumnail.isInsert;
        }
        return isInsert;
    }

    /**
     * Starts the thumbnail lane's head if the connection is up and no failure is pending;
     * otherwise requests a connect, unless one is already in progress.
     */
    private void excuteThumbnailTask(final UserTaskList connMonitor) {
        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteThumbnailTask start ----");

            Log.d(TAG,"  size="+connMonitor.getThumbnailTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask)connMonitor.getFirstThumbnailTask();

        if(firstTask != null) {
            final HcConnection curConnection = connMonitor.getHcConnection();
            if(DBG) {
                Log.d(TAG,"  connection isConnected()="+curConnection.isConnected());
                Log.d(TAG,"  connMonitor.bForceConnect="+connMonitor.bForceConnect);
            }
            if(DBG) {
                Log.d(TAG,"  firstTask.getStatus()="+firstTask.getStatus());
                Log.d(TAG,"  firstTask.retry="+firstTask.retry);
            }
            // Example: a previous thumbnail task failed, so bForceConnect is true; this pass skips
            // execution and calls connect(true), and the head waits for onConnectResult.
            if (curConnection.isConnected() && connMonitor.bForceConnect == false) {
                if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            // A failed task that still has retry set stays at the head with retry
                            // cleared instead of being removed; success or a second failure
                            // removes it.
                            if (isSuccess == false && firstTask.retry == true) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            // Any failure marks the connection for reconnect before the next pass,
                            // which then takes the connect branch below.
                            connMonitor.bForceConnect = isSuccess ? false : true;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getThumbnailExecutor());
                }
			} else {
			    // Checking isConnecting avoids issuing a second connect while one is already under
			    // way.
			    if (curConnection.isConnecting() == false) {
                    curConnection.connect(true);
                }
            }
        }

        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteThumbnailTask end ----");
        }
    }

    /**
     * Entity lane works like the thumbnail lane, but without a retry: every finished task is
     * removed.
     */
    private void excuteEntityTask(final UserTaskList connMonitor) {
        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteEntityTask start ----");

            Log.d(TAG,"  size="+connMonitor.getEntityTaskListSize());
        }
        final UserConnectionTask firstTask = (UserConnectionTask)connMonitor.getFirstEntityTask();
        if(firstTask != null) {
            final HcConnection curConnection = connMonitor.getHcConnection();

            if(DBG) {
                Log.d(TAG,"  connection isConnected()="+curConnection.isConnected());
                Log.d(TAG,"  connMonitor.bForceConnect="+connMonitor.bForceConnect);
            }
            if(DBG) {
                Log.d(TAG,"  firstTask.getStatus()="+firstTask.getStatus());
            }
            if (curConnection.isConnected() && connMonitor.bForceConnect == false) {
                // Only a PENDING task is started, so a task that already ran is not started again
                // here.
                if (firstTask.getStatus() == AsyncTask.Status.PENDING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            // Removed whether it succeeded or not; failure still sets
                            // bForceConnect, which pauses all three lanes of this connection until
                            // a reconnect succeeds.
                            connMonitor.removeTask(firstTask);
                            connMonitor.bForceConnect = isSuccess ? false : true;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getEntityExecutor());
                }
			} else {
			    if (curConnection.isConnecting() == false) {
                    curConnection.connect(true);
                }
            }
        }
        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteEntityTask end ----");
        }
    }

    /**
     * General lane for tunnel tasks; same start, retry and reconnect rules as the thumbnail lane,
     * using the general executor.
     */
    private void excuteTask(final UserTaskList connMonitor) {

        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteTask start ----");

			Log.d(TAG,"  size="+connMonitor.getTaskListSize());
		}
        final UserConnectionTask firstTask = (UserConnectionTask)connMonitor.getFirstTask();

        if(firstTask != null) {
            final HcConnection curConnection = connMonitor.getHcConnection();
            if(DBG) {
                Log.d(TAG,"  connection isConnected()="+curConnection.isConnected());
                Log.d(TAG,"  connMonitor.bForceConnect="+connMonitor.bForceConnect);

            }
            if(DBG) {
                Log.d(TAG,"  firstTask.getStatus()="+firstTask.getStatus());
                Log.d(TAG,"  firstTask.retry="+firstTask.retry);
            }
            // Same gate as the other lanes: connection up and no failure recorded since the last
            // successful connect.
            if (curConnection.isConnected() && connMonitor.bForceConnect == false) {
                if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean isSuccess) {
                            if (isSuccess == false && firstTask.retry == true) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }
                            connMonitor.bForceConnect = isSuccess ? false : true;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getExecutor());
                }
            } else {
                if (curConnection.isConnecting() == false) {
                    curConnection.connect(true);
                }
            }
        }
        if(DBG) {
            Log.d(TAG, "--- TaskManager excuteTask end ----");
        }
    }
    /**
     * Runs the common lane's head without any connection check; each completion removes the head
     * and recurses to start the next one, so the lane drains in insertion order.
     */
    public void excuteCommonTask(final UserTaskList commTaskList) {

        final UserTasks firstTask = commTaskList.getFirstTask();

        if (firstTask != null) {
            if (firstTask.getStatus() != AsyncTask.Status.RUNNING) {
                firstTask.executeOnExecutor(this.commonTaskList.getExecutor());
            }
            // The listener is attached on each pass even when the head was already running,
            // replacing any earlier one for that task.
            firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                @Override
                public void onTaskFinsh(boolean isSuccess) {
                    commonTaskList.removeTask(firstTask);
                    commonTaskList.bForceConnect = isSuccess ? false : true;
                    excuteCommonTask(commonTaskList);

                }
            });
        }
    }

    /**
     * Requires that conn has a monitor in connList. Fails its tasks with errorCode, unregisters
     * this manager from the connection and forgets the monitor; a null conn is ignored.
     */
    private void closeTaskByConnection(HcConnection conn, int errorCode) {
        if (conn != null) {
            connList.get(conn).clearAllTask(errorCode);
            connList.get(conn).getHcConnection().removeCallback(this);
            connList.remove(conn);

        }
    }

    /**
     * Public entry point that closes with the fixed code 6004.
     */
    public void closeTaskByConnection(HcConnection conn) {
        closeTaskByConnection(conn, 6004);
    }

    /**
     * On success clears the failure flag and restarts all lanes of that connection; on failure
     * fails every queued task with the exception's error code while keeping the monitor
     * registered. Connections with no monitor are ignored.
     */
    public void onConnectResult(HcConnection connection,boolean succeeded, HcOperationException
            operationException) {
        Log.d(TAG, "onConnectResult"+" deviceid="+connection.getRemoteDeviceId());
        Log.d(TAG, "onConnectResult"+" bSuccess="+succeeded);

        UserTaskList curconnMonitor= connList.get(connection);
        if (curconnMonitor != null) {
            if (succeeded){
                curconnMonitor.bForceConnect= false;
                excuteTunnelTaskList(curconnMonitor);
            } else {
                // operationException is read only on this path, so it must be non-null whenever
                // succeeded is false.
                curconnMonitor.clearAllTask(operationException.getErrCode());
            }
        }
    }

    @Override
    public void onConnectClose(HcConnection conn) {
        // Closing is skipped when the connection has no monitor, which keeps
        // closeTaskByConnection's lookup from returning null.
        UserTaskList curconnMonitor= connList.get(conn);
        if (curconnMonitor != null) {
            closeTaskByConnection(conn, 6004);
        }
    }


}
