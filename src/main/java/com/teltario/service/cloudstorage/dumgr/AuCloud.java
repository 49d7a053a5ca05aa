package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "AuCloud.java";

    public static final String AUCLOUD_FOLDER_MIME = "application/vnd.aucloud-apps.folder";
    private static final String DOWNLOAD_BOUNDARY = "__boundary_au_smart_cloud__";
    private static final String END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String UPLOAD_BOUNDARY = "__boundary_au_smart_cloud_media_data__";

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ExecutorService mAddTaskExecutor;
    private ExecutorService mIOTaskExecutor;
    private DBProvider mDBProvider;
    private AuCloudIOTask mCurTask;
    private final int PAGE_SIZE;
    private volatile ArrayList<String> canceList;

    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            // The group takes its cloud type from this AuCloud instance.
            super(context, AuCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    public AuCloud() {
        super(false, false);
        PAGE_SIZE = 100;
        canceList = new ArrayList<>();
        mTaskInfoGroupsList = new ArrayList<>();
        // Single-thread executors run queued add and DB work one item at a time, in the order it
        // was submitted.
        mAddTaskExecutor = Executors.newSingleThreadExecutor();
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int getCloudType() {
        return 8;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        TaskInfoGroup curTaskInfoGroup = null;
        AuCloudTaskInfo mCurTaskInfo = null;
        
        if(mTaskInfoGroupsList != null){
            if (DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                    + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId 
                        + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) return mCurTaskInfo;
            }
        }

        return null;

    }

    @Override
    void onGetUnfinishTask(Context context) {
        TaskInfoGroup curTaskInfoGroup = null;
        AuCloudTaskInfo mCurTaskInfo = null;
        if(mTaskInfoGroupsList != null){
            if (DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

    }

    @Override
    void onUpdateNotificationBar(Context context){
        if(mCurTask != null){
            if (DBG) Log.d(TAG, "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler cfsMessenger){
        Log.d(TAG, "initDb");
        if (mDBProvider != null){
            if (DBG) Log.d(TAG, "mDBProvider != null && mCurTask=" + mCurTask);
            if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                if (DBG) Log.d(TAG, "initDb 11111");
                mCurTask.setStatus(3 ,true);
            }
            return;
        }
        mDBProvider = new DBProvider(context);   

        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {

            @Override
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> result) {
                if(result != null && result.size() > 0 ) {  

                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
                    boolean bShouldRun = false;
                    // The decision to start is taken before the restored groups are added. A task
                    // starts only if nothing was queued yet, so a task that is already current is
                    // never replaced.
                    if(mTaskInfoGroupsList.size() == 0) bShouldRun = true;
                    mTaskInfoGroupsList.addAll(result);

                    // This runs after addAll so restored groups are covered too. The list can
                    // shrink here, which is why its size is checked again before index 0 is read.
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() 
                            + " bShouldRun:" + bShouldRun);
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        AuCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new AuCloudIOTask(context , (AuCloudTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d(TAG, "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" 
                                +mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        
                        // A restored task that is paused is not executed. Only its status is
                        // re-applied.
                        if(!mCurTask.isPause()) {
                            executeTask(mCurTask);
                        } else {
                            Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3,true);
                        }
                    } else if(mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d(TAG, "initDb 22222");
                        executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d(TAG, "initDb 33333");
                        mCurTask.setStatus(3,true);
                    }
                }
            }

        }.executeOnExecutor(mAddTaskExecutor);
    }


    @Override
    void upload(final Context context, final Message msg){
        Log.d(TAG, "upload");
        Bundle data = msg.getData();
        // The bundle needs MsgObj's class loader to unparcel it.
        data.setClassLoader(MsgObj.class.getClassLoader());    
        final MsgObj msgObj =  (MsgObj) data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // A token derived from the account is required before any task work starts.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e(TAG, "token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }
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
        if(msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0){
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            private FileUtility.ExpandFilesInfo expandFilesInfo = null;

            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                // Every upload request gets a new group id, even when it repeats an earlier
                // request.
                String uuid = TaskInfoGroup.createGroupId();
                AuCloudTaskInfoGroup group = null;
                group = new AuCloudTaskInfoGroup(context, uuid, token);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());

                AuCloudTaskInfo taskInfo = null;
                if (DBG) Log.d(TAG, "upload appName:" + msgObj.getAppName()
                         + ", appType:" + group.getAppType()
                         + ", isShowNotification:" + msgObj.isShowNotificationBar());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();
                expandFilesInfo = FileUtility.expandFiles(copyFileObj);
                
                // The parent of the first expanded file marks the top level. For example,
                // selecting /sdcard/A/x.jpg and folder /sdcard/A/B gives /sdcard/A, so x.jpg and B
                // get topDstDir as destination while B/y.jpg does not.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d(TAG, "upload topFileParentPath:" + topFileParentPath);
                for(File file: expandFilesInfo.expandfiles){
                    taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());                
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) Log.d(TAG, "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:"+file.getAbsolutePath());
                    if (DBG) Log.d(TAG, "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only entries directly under the top-level source folder get the target folder as destination
                    if(taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topDstDir);
                    }
                    // Directories keep the default size. Only plain files add their length.
                    if(!file.isDirectory()){
                        taskInfo.setSize(file.length());
                    }
                    if (DBG) Log.d(TAG, "upload file.getName():" + file.getName()
                             + " isdir:" + file.isDirectory()
                             + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    group.addTask(taskInfo);
                }
                if(group.getCount() > 0){
                    TaskInfo groupTaskInfo = group.getChildAt(0);
                    // Only the first task's source path is checked. If its card is gone, the group
                    // is dropped before anything is written to the DB.
                    if (isExternalSdcardRemoved(context, groupTaskInfo.srcPath)) {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        group = null;
                    } else {  
                      group.moveToFrist();
                      group.setTotalFileSize(expandFilesInfo.totalSize);
                      // Task rows are written before the group row, and only for groups that will
                      // be returned.
                      writeTaskToDB(group);
                      writeGroupToDB(group);
                    }
                } else {
                    group = null;
                }
                return group;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {

                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // The group is already in the DB at this point. The cleanup is queued on the add
                // executor so it runs after any add work still pending there.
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

                Log.d(TAG, "upload, result.size():" + result.getCount());
                boolean bShouldRun = false;
                // As in initDb, this is captured before the add. Only the first group in an empty
                // list starts a task; later groups wait in the list.
                if(mTaskInfoGroupsList.size() == 0) bShouldRun = true;

                Log.d(TAG, "upload bShouldRun:" + bShouldRun) ;
 
                mTaskInfoGroupsList.add(result);
                if(bShouldRun) {
                    mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                    Log.d(TAG, "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                    if(!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d(TAG, "upload add new task");
                    // A queued group only gets a state notice. The running task keeps going, or is
                    // retried if it failed.
                    sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);     

                    if(mCurTask != null && mCurTask.taskInfo.isError()){
                         executeTask(mCurTask);
                    } else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                         mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
        return;
    }

    /**
     * Returns "" when the name has no dot, and null when MimeTypeMap does not know the extension.
     * For example, "Clip.MP4" gives "mp4", which maps to "video/mp4", and "a.tar.gz" is looked up
     * by "gz" only.
     */
    private String getMimeType(String fineName) {
        int spot = fineName.lastIndexOf('.');
        String mimeType = "";
        if(spot < 0) {
            return mimeType;
        }
        String extension = fineName.substring(spot+1).toLowerCase();
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (DBG) Log.d(TAG, "getMimeType extension:" + extension + ", mimeType:" + mimeType);
        return  mimeType;
    }

    /**
     * A fixed allow-list of types. A null or empty type gives false.
     */
    private boolean isShouldUpload(String mimeType){
        return "image/jpeg".equals(mimeType) || "video/3gpp".equals(mimeType) || "video/mp4".equals(mimeType) 
                || "video/webm".equals(mimeType) || "application/octet-stream".equals(mimeType)
                || "video/quicktime".equals(mimeType);
    }


}
