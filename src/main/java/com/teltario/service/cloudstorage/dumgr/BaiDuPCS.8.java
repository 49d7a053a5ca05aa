package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class BaiDuPCS extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider;
    /**
     * One worker thread keeps status writes and other queued work in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Rebuilds task groups from the database and deletes any group that is incomplete or has no
     * tasks left.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<BaiDuPCSTaskInfoGroup> taskInfoGroups = new ArrayList<>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("baidupcs_task_group_table", ConstantValue.COLS_BAIDUPCS_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    String accountName = cur.getString(6);
                    // A group needs both uuid and token; otherwise its row is dropped instead of
                    // restored.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setAccountName(accountName);
                    readTaskFromDB(newGroup);
                    // Groups left with no tasks, including canceled ones, are purged from the
                    // database too.
                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }

            if (DBG) Log.d("BaiDuPCS.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // Invalid groups are deleted only after the cursor is closed, so the table is not
            // changed while it is being read.
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); ++i) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("BaiDuPCS.java", "invalidGroup " + i + " id=" + id +" uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    // A row with an empty or null uuid has no task rows to match, so only the
                    // group row is removed.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return taskInfoGroups;
    }

    /**
     * Fills the group with its saved tasks and restores its progress counters. Nothing is read
     * when the group or its uuid is missing or empty.
     */
    private void readTaskFromDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            // Column indexes below follow ConstantValue.COLS_BAIDUPCS; column 12 is not read, and
            // reordering that array breaks these reads.
            Cursor cur = mDBProvider.query("baidupcs_resume_table", ConstantValue.COLS_BAIDUPCS, selection, selectionArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    int tasktype = cur.getInt(3);
                    BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(tasktype, group);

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
                    taskInfo.fileMD5 = cur.getString(16);
                    if (DBG) {
                        Log.d("BaiDuPCS.java","----- [readTaskFromDB]  start ------");
                        Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                        Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                        Log.d("BaiDuPCS.java","----- [readTaskFromDB]  end ------");
                    }
                    // a canceled task marks the whole group as canceled
                    if (taskInfo.status == 2) {
                        if (DBG) Log.d("BaiDuPCS.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    // Tasks at status 5 count toward the restored progress. Directories raise the
                    // index but add no size. Example: three such rows, one a directory and two
                    // files of 100 and 200 bytes, give index 3 and size 300.
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                // Progress is set only for a non-empty group; a group with no tasks keeps its
                // previous values.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) Log.d("BaiDuPCS.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex() + " ProgressSize="+group.getProgressSize());
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    public class MySSLSocketFactory implements ProtocolSocketFactory {
        private SSLContext sslcontext = null;
        private SSLContext createSSLContext() {
            SSLContext sslcontext = null;
            try {
                sslcontext = SSLContext.getInstance("SSL");
                // use the platform's default trust managers so server certificates are verified
                sslcontext.init(null,
                        null,
                        new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sslcontext;
        }

        private SSLContext getSSLContext() {
            // The context is built on first use and then reused by every createSocket call.
            if (sslcontext == null) {
                sslcontext = createSSLContext();
            }
            return sslcontext;
        }

        public Socket createSocket(Socket socket,String host,int port, boolean autoClose)
                throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(
                    socket,host,port,autoClose);
        }

        @Override
        public Socket createSocket(String host,int port) throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(host,port);
        }

        @Override
        public Socket createSocket(String host,int port,InetAddress clientHost,int clientPort)
                throws IOException,UnknownHostException {
            return getSSLContext().getSocketFactory().createSocket(
                    host,port,clientHost,clientPort);
        }

        @Override
        public Socket createSocket(final String host, final int port,
                                   final InetAddress localAddress, final int localPort,
                                   final HttpConnectionParams params) throws IOException,
                UnknownHostException, ConnectTimeoutException {
            // Both the timeout and the local address come from these arguments, so null params is
            // rejected up front.
            if (params == null) {
                throw new IllegalArgumentException("Parameters may not be null");
            }
            int timeout = params.getConnectionTimeout();
            Socket socket;
            // A timeout of 0 uses the one-step connect with no timeout. Otherwise the socket is
            // made unconnected, bound to the local address first and then connected with the
            // timeout in milliseconds.
            if (timeout == 0) {
                socket = getSSLContext().getSocketFactory().createSocket(host,port,localAddress,localPort);
            } else {
                socket = getSSLContext().getSocketFactory().createSocket();
                SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
                SocketAddress remoteaddr = new InetSocketAddress(host, port);
                socket.bind(localaddr);
                socket.connect(remoteaddr, timeout);
            }
            return socket;
        }

        private class TrustAnyTrustManager implements X509TrustManager {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }
        }
    }

    /**
     * Binds one task's info to the AsyncTasks that carry out its transfer; cancel and pause null
     * each field so a stopped operation is not cancelled twice.
     */
    class BaiDuPCSIOTask {
        Context context;
        BaiDuPCSTaskInfo taskInfo;

        AsyncTask<Void,Long,Boolean> uploadOperation;
        AsyncTask<Void,Long,Boolean> downloadOperation;
        AsyncTask<Void,Long,Boolean> copyOperation;
        AsyncTask<Void,Long,Boolean> executeDownloadOperation;

        BaiDuPCSIOTask(Context context,BaiDuPCSTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public BaiDuPCSTaskInfoGroup getGroup() {
            return (BaiDuPCSTaskInfoGroup) taskInfo.getGroup();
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

        void setStatus(final int newState,boolean sendCallback) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus start ------");
                Log.d("BaiDuPCS.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  last status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  new  status = " + newState);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus end ------");
            }
            // Once a task reaches status 2, every later call is ignored, so cancel is final: pause
            // or resume cannot overwrite it.
            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    // The database write runs on the single-thread executor, so writes apply in
                    // call order and never block the caller. The in-memory status changes at once,
                    // before the row is written.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateTaskStatus(BaiDuPCSIOTask.this, newState);
                        }
                    });
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else if (taskInfo.getStatus() == 3) {
                    if (sendCallback) {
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
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] cancel start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] cancel end ------");
            }
            // Running operations are stopped only while the task is running, but the status moves
            // to 2 in every case.
            if (isRunning()) {
                // A download may have up to three operations live at once, and all are stopped; an
                // upload has only one.
                if (isDownLoadTask()) {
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
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2,true);
        }

        void pause() {
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] pause start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  progress = " + taskInfo.getProgress());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] pause end ------");
            }
            // Pause also applies at status 0, not only while running. A task in any other state is
            // left as it is and gets no callback.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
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
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3,true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] resume start ------");
                Log.d("BaiDuPCS.java","  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  isRunning() = "+isRunning());
                Log.d("BaiDuPCS.java","  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("BaiDuPCS.java","  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("BaiDuPCS.java","----- [BaiDuPCSIOTask] resume end ------");
            }
            // Resume only marks the task with status 4; it does not restart any operation itself.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    final class BaiDuPCSTaskInfo extends TaskInfo implements Cloneable {

        private String parentPath = null;
        private String fileId = null;
        private boolean cached = false;
        private String uploadUrl = null;
        private String fileMD5 = null;

        public BaiDuPCSTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, BaiDuPCS.this.getCloudType(), group);
        }

        public void setFileMD5(String fileMD5) {
            this.fileMD5 = fileMD5;
        }

        public String getFileMD5() {
            return fileMD5;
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

        @Override
        protected Object clone() {
            // The copy shares the same group and copies every field, including the ones this class
            // adds, so it can stand in for the original.
            BaiDuPCSTaskInfo newTaskInfo = new BaiDuPCSTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath = srcPath;
            newTaskInfo.tmpPath = tmpPath;
            newTaskInfo.dstPath = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;

            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.fileMD5 = fileMD5;
            newTaskInfo.cached = cached;

            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;
            return newTaskInfo;
        }
    }

    /**
     * A task group that also carries the token read from and stored with its row.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String groupId, String token) {
            super(context, BaiDuPCS.this.getCloudType(), groupId);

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
