/*
 * Queues DataProviderTask objects and runs them on a fixed pool, using a free-slot count to start
 * at most MAX_THREADPOOL_NUM_ before one finishes. New tasks go to the front of a copy-on-write
 * list. notifyTaskListChanged starts pending tasks while slots remain, waits for each task's
 * Messenger, and forwards the task's what code and Bundle to it. A task's finish callback frees
 * its slot, removes the task and rescans, so queued work drains as slots open. A static
 * synchronized map keeps reply Messengers per command tag, and a service connection binds the
 * token helper and publishes its binder in the helper's static fields.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataProviderManager {

    private String LOG_TAG = DataProviderManager.class.getSimpleName();

    /**
     * Passed unchanged into every task built by StartDataProviderTask.
     */
    protected Messenger mCFSMessenger;

    private static final int MAX_THREADS_DataProviderTask = DataProviderConstants.CommonConstants.MAX_THREADPOOL_NUM_;

    /**
     * Static and shared by every manager instance; the three static synchronized methods below
     * reach it under the class lock.
     */
    public static HashMap<String, List<Messenger>> mCmdTagHashMap = new HashMap<String, List<Messenger>>();
    protected ContentResolver mContentResolver = null;
    protected Context mContext = null;
    /**
     * attemptingToBind blocks a second bindService call while one is pending. isBind records a
     * live connection, so unbinding happens only after onServiceConnected.
     */
    private boolean attemptingToBind = false;

    private boolean isBind = false;

    protected ExecutorService mExecutorService = Executors
            .newFixedThreadPool(MAX_THREADS_DataProviderTask);
    /**
     * Ordered newest first. The copy-on-write list lets getPendingTask iterate a snapshot while
     * finish callbacks remove tasks from other threads.
     */
    protected List<DataProviderTask> DataProviderTaskLists = new CopyOnWriteArrayList<DataProviderTask>();

    /**
     * Counts free pool slots: it goes down when a task is started and back up in that task's
     * finish callback.
     */
    protected int sThreadCounter = MAX_THREADS_DataProviderTask;
    protected int sLastIndex = -1;

    public DataProviderManager(Messenger cFSMessenger,
            ContentResolver cResolver, Context ctContext) {
        mCFSMessenger = cFSMessenger;
        mContentResolver = cResolver;
        mContext = ctContext;
    }

    /**
     * Re-adding the same task object moves it to the front rather than listing it twice. Inserting
     * at index 0 makes the scan take the newest pending task first: with no slot free, adding A
     * then B gives [B, A], so B starts at the next free slot.
     */
    public void addDataProviderTaskList(DataProviderTask task) {
        // Check if task exists before adding to list
        if (DataProviderTaskLists.indexOf(task) != -1) {
            DataProviderTaskLists.remove(task);
            Log.d("Dave", "remove duplicate task!");
        }
        DataProviderTaskLists.add(0, task);
        notifyTaskListChanged();
    }

    public void removeDataProviderTaskList(DataProviderTask item) {
        // The task is cancelled only if it was in the list and still RUNNING; the list change then
        // triggers a rescan for pending work.
        boolean result = DataProviderTaskLists.remove(item);
        if (result && (item.getStatus() == AsyncTask.Status.RUNNING)) {
            item.cancel(true);
        }
        notifyTaskListChanged();
    }

    /**
     * Returns the first PENDING task from the front, or null when the list is empty or every task
     * has been started.
     */
    public DataProviderTask getPendingTask() {
        if (DataProviderTaskLists == null)
            return null;

        Iterator<DataProviderTask> iterator = DataProviderTaskLists.iterator();
        while (iterator.hasNext()) {
            DataProviderTask task = iterator.next();
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                return task;
            }
        }
        return null;
    }

    protected void notifyTaskListChanged() {
        if (DataProviderTaskLists.size() <= 0) return;
        // After destroy has shut the pool down, no further task is started, because
        // executeOnExecutor on a shut-down executor would be rejected.
        if (mExecutorService != null && mExecutorService.isShutdown()) return;

        // Example: five free slots and seven pending tasks start the five newest, leave the
        // counter at 0 and exit the loop. Each finish callback then adds a slot back and re-enters
        // here to start the next task.
        while (sThreadCounter > 0) {
            final DataProviderTask task = getPendingTask();
            if (task != null) {
                // The listener fires when the task reports finishing, not when its pool thread
                // returns, so the slot stays taken until then.
                task.setOnTaskComplete(new DataProviderTask.isTaskRunningListener() {
                    public void onTaskFinsh(int i) {
                        sThreadCounter++;
                        Log.d("Dave", "sThreadCounter after ++: " + sThreadCounter);
                        removeDataProviderTaskList(task);
                        Log.d("Dave", "task length after remove: " + DataProviderTaskLists.size());
                        notifyTaskListChanged();
                    }
                });
                sThreadCounter--;
                if(task.getStatus() != AsyncTask.Status.RUNNING){
                    // executeOnExecutor moves the task out of PENDING before returning, so the
                    // next getPendingTask call skips it. Without that, the loop would keep finding
                    // the same task.
                    task.executeOnExecutor(mExecutorService);
                }

                // Send command to exist thread
                Messenger mTaskDpMessenger = null;
                if(task != null) try {
                    // Blocks the calling thread until the task's doInBackground has built its
                    // Messenger on a pool thread.
                    mTaskDpMessenger = task.getTaskDpMessenger();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(mTaskDpMessenger != null) {
                    // The request is forwarded as the task's own what code with its own Bundle.
                    Message msg = Message.obtain(null, task.getMsgWhat(), null);
                    msg.setData(task.getData());
                    try {
                        mTaskDpMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w("Dave", "DataProvider: can't get the Messenger");
                }
            }
            if (task == null)
                break;
        }
    }

    /**
     * Returns true when the tag already had messengers and this one was appended. Returns false
     * when it created the tag's list with this messenger as its only entry.
     */
    public synchronized static boolean addCmdTag(String cmdtag,
            Messenger messenger) {
        if (mCmdTagHashMap.containsKey(cmdtag)) {
            List<Messenger> keyMessengers = mCmdTagHashMap.get(cmdtag);
            keyMessengers.add(messenger);
            mCmdTagHashMap.put(cmdtag, keyMessengers);
            Log.d("cccc",
                    cmdtag + "messengers length:" + mCmdTagHashMap.get(cmdtag)
                            .size());
            return true;
        } else {
            List<Messenger> messengerList = new ArrayList<Messenger>();
            messengerList.add(messenger);
            mCmdTagHashMap.put(cmdtag, messengerList);
            return false;
        }
    }

    /**
     * Returns the stored list itself, not a copy, so later addCmdTag calls for this tag append to
     * the list the caller holds; returns null when the tag is absent.
     */
    public synchronized static List<Messenger> getMessengers(String cmdtag) {
        if (mCmdTagHashMap.containsKey(cmdtag))
            return mCmdTagHashMap.get(cmdtag);
        else
            return null;
    }

    /**
     * Drops every messenger registered for the tag at once.
     */
    public synchronized static void removeCmdTag(String cmdtag) {
        mCmdTagHashMap.remove(cmdtag);
        Log.d("cccc", "remove tag: mCmdTagHashMap size:" + mCmdTagHashMap.size());
    }

    /**
     * Adding the task schedules it right away. With a slot free, this call blocks until the new
     * task's Messenger exists and has been sent the request.
     */
    public DataProviderTask StartDataProviderTask(Messenger messenger,
            int msgwhat, Bundle data) {
        DataProviderTask task = new DataProviderTask(messenger, mCFSMessenger,
                mContentResolver, mContext, msgwhat, data);
        addDataProviderTaskList(task);
        return task;
    }

    /**
     * shutdown lets started tasks keep running, but it makes notifyTaskListChanged return early,
     * so queued tasks stay pending.
     */
    public void destroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }

    // client to get token service
    private ServiceConnection mConnection = new ServiceConnection() {
        // Publishes the binder in the helper's static mService and counts down its latch before
        // the null check. Threads waiting on that latch are therefore released even when
        // asInterface gives null.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected...");
            AsusAccountHelper.mService = IAsusAccountHelper.Stub
                    .asInterface(service);
            AsusAccountHelper.mServiceCDownLatch.countDown();
            if (AsusAccountHelper.mService == null) {
                Log.d(LOG_TAG, "onServiceConnectedmService is null...");
            } else {
                Log.d(LOG_TAG, "onServiceConnectedmService not null...");
            }
            attemptingToBind = false;
            isBind = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            AsusAccountHelper.mService = null;
            isBind = false;
        }
    };

    /**
     * The flag stops repeated calls from binding twice before onServiceConnected clears it.
     * setPackage makes the intent explicit, since the platform rejects implicit intents passed to
     * bindService.
     */
    public void onBindService() {

        if (!attemptingToBind) {
            attemptingToBind = true;
            Intent intent = new Intent(
                    DataProviderConstants.AsusAccountType.TOKEN_HELPER_SERVICE_ACTION);
            intent.setPackage(DataProviderConstants.AsusAccountType.INENT_TOKEN_HELPER_PACKAGE);
            mContext.bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    /**
     * Unbinds only after a connection was made, because unbindService on a connection that was
     * never bound throws IllegalArgumentException. Clearing attemptingToBind lets onBindService
     * bind again.
     */
    public void onUnBindService() {
        if (mConnection != null) {
            Log.d(LOG_TAG, "onDestroy:unbindService...");
            attemptingToBind = false;
            if (isBind) {
                mContext.unbindService(mConnection);
                isBind = false;
            }
        } else {
            Log.d(LOG_TAG, "onDestroymConnection is null...");
        }
    }
}
