/*
 * Queues Google Drive uploads and downloads and runs them one file at a time. Every queued file is
 * kept in two SQLite tables, google_task_group_table for groups and googledrive_resume_table for
 * per-file rows, so initDb can reload unfinished work. An upload or download request is validated,
 * then expanded on mAddTaskExecutor into a group of per-file tasks; the group is written to the
 * database and appended to mTaskInfoGroupsList. The first group's current task becomes mCurTask,
 * and its transfer AsyncTask runs on the single-threaded mIOTaskExecutor. When a file finishes,
 * startNewTask moves on inside the group, and removeGroupAndStartNewOne drops a finished or failed
 * group and starts the next one. initDb has to run first, because every database helper does
 * nothing while mDBProvider is null.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the queue state shared by all requests: mTaskInfoGroupsList in arrival order, mCurTask for
 * the file being transferred, and two single-thread executors. One executor builds groups and
 * writes the database; the other runs the transfer AsyncTasks. Task type 1 is an upload and 0 a
 * download, as executeTask dispatches them. Status 2 is what isCancel tests and 3 what isPause
 * tests. Status 5 is set after a successful transfer and 6 after a failure.
 */
public class GoogleDrive extends CloudBase {
	
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "GoogleDrive.java";
    private static final String GOOGLE_TYPE = "com.google";
    public static final String GOOGLE_FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Maximum number of entries requested per page when childList lists a folder's children;
     * further pages are fetched through the page token.
     */
    private static final int PAGE_SIZE = 200;
    
    private DBProvider mDBProvider;
    /**
     * The task whose transfer is being driven. The queue logic sets it to the current task of a
     * group taken from mTaskInfoGroupsList, and removeGroupAndStartNewOne and onSdcardRemoved set
     * it to null when they find the queue empty.
     */
    private GoogleDriveIOTask mCurTask;
    /**
     * Message ids whose download was cancelled through cancelTaskByMsgId while its group was still
     * being built. download checks this list before and after expanding the remote files, and
     * removes the id once the request has been answered. upload never reads it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Queue of groups in arrival order. Index 0 is the group that gets started when the queue was
     * empty or when the running group ends. New groups are always appended at the end; removeGroup
     * and removeGroupAndStartNewOne take groups out.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * Builds new groups in the background, loads saved groups for initDb, and runs the database
     * writes posted by setStatus, updateDirectory and the group removals. Because it has a single
     * thread, those jobs run one after another in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs every transfer-stage AsyncTask (upload, checksum, download, move, copy). Because it has
     * a single thread, only one of them is inside doInBackground at any time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    public GoogleDrive()
    {
    	super(false, false);
    }
    
    @Override
    public int getCloudType() 
    {
        // The same value is passed as the cloud type to every GoogleDriveTaskInfoGroup and
        // GoogleDriveTaskInfo built in this class.
        return 2;
    }
    
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d(TAG,"addCancelList msgId:" + msgId);
        // Only records the id. The download carrying this msgId notices it in its doInBackground
        // or onPostExecute and drops its group. Groups that are already queued are not touched by
        // this method.
        canceList.add(msgId);
    }
    
    @Override
    TaskInfo getTaskId(Context context,String msgId) {
        if(mTaskInfoGroupsList != null)
        {
            if(DBG){
                Log.d(TAG,"getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" msgId:"+msgId);
            }
            // All tasks built from one request share its msgId, so comparing each group's current
            // task is enough to find the request's group. The first matching group wins, and null
            // is returned when nothing matches.
            for (int i=0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                GoogleDriveTaskInfo info = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG,"getTaskId fileName:"+info.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                }
                if(DBG){
                    Log.d(TAG,"msgId:"+info.msgId+" taskId:"+info.taskId);
                }
                if(msgId.equals(info.msgId))
                {
                    return info;
                }
            }
        }
        return null;
    }
    
    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null)
        {
            if(DBG){
                Log.d(TAG,"onGetUnfinishTask mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size());
            }
            // Sends one unfinished-task response per queued group, using the group's current task
            // and that task's stored progress.
            for (int i=0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask();
                if(DBG){
                    Log.d(TAG,"onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }
    
    @Override
    void onUpdateNotificationBar(Context context) {
        // Only the running task is reported; nothing is sent when the queue is idle and mCurTask
        // is null.
        if(mCurTask != null)
        {
            if(DBG){
                Log.d(TAG,"onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }
    
    @Override
    void initDb(Context context,Handler cfsMessenger) {
        Log.d(TAG,"initDb");
        // Later calls do not reload anything. They only re-announce a paused mCurTask, because the
        // database and queue were loaded by the first call.
        if (mDBProvider != null) {
            if(DBG){
                Log.d(TAG,"mDBProvider != null && mCurTask="+mCurTask);
            }
            if(mCurTask != null && mCurTask.taskInfo.status == 3)
            {
                // when it is first to get; already initDB; if pause then play to trigger.
                if(DBG){
                   Log.d(TAG,"initDb 11111");
                }
                // setStatus with an unchanged status 3 still sends the callback without writing
                // the database, so this re-announces the pause.
                mCurTask.setStatus(3, true);
            }
            return;
        } else {
            // The first call creates the database provider before the AsyncTask starts, so
            // readTaskGroupFromDB sees it. The saved groups are read on mAddTaskExecutor and
            // merged into the queue in onPostExecute, on the main thread.
            mDBProvider = new DBProvider(context);
            new AsyncTask<Void, Void, ArrayList<GoogleDriveTaskInfoGroup>>() {
                @Override
                protected ArrayList<GoogleDriveTaskInfoGroup> doInBackground(Void... params) {
                    return readTaskGroupFromDB(context);
                }
                @Override
                protected void onPostExecute(ArrayList<GoogleDriveTaskInfoGroup> result) {
                    // Nothing was saved, so the queue and mCurTask are left unchanged.
                    if (result == null || result.size() <= 0) {
                        return;
                    }
                    Log.d(TAG,"initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size());
                    // Decided before adding the loaded groups. If the queue already held groups
                    // from upload or download calls, it keeps its running task instead of starting
                    // a second one.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    mTaskInfoGroupsList.addAll(result);
                    // Saved groups may belong to accounts removed since they were written; this
                    // prunes them before anything is started.
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG,"initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
                    // The size is checked again because cancelAllTaskByLoginAccount may have
                    // removed every loaded group.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0)
                    {
                        TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new GoogleDriveIOTask(context,(GoogleDriveTaskInfo) curTaskInfoGroup.currentTask());
                        if(DBG){
                            Log.d(TAG,"fileName:" + mCurTask.taskInfo.fileName+" mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+" mCurTask.isPause():"+mCurTask.isPause());
                        }
                        // A task restored with status 3 stays paused and only its state is
                        // announced; any other status starts its transfer.
                        if(mCurTask.isPause() == false)
                        {
                            executeTask(mCurTask);
                        }
                        else
                        {
                            if(DBG){
                               Log.d(TAG,"initDb 1111111");
                            }
                            mCurTask.setStatus(3, true);
                        }
                    } 
                    else if(mCurTask != null && mCurTask.taskInfo.isError())
                    {
                        if(DBG){
                           Log.d(TAG,"initDb 22222");
                        }
                        // When the queue already had groups, a current task whose isError holds is
                        // run again here, and a paused one is re-announced in the next branch.
                        executeTask(mCurTask);
                    }
                    else if(mCurTask != null && mCurTask.taskInfo.status == 3)
                    {
                        if(DBG){
                           Log.d(TAG,"initDb 33333");
                        }
                        mCurTask.setStatus(3, true);
                    }
                }
            }.executeOnExecutor(mAddTaskExecutor, new Void[0]);
        }
    }
    
    private Drive createGoogleDriveDevice(Context context,String name)
    {
        // The credential asks for full Drive access for the device account named by name. That
        // name is the group token, which upload and download fill from the storage name.
        GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        if(DBG){
            Log.d(TAG, "credential_n.getScope()="+credential_n.getScope());
        }
        credential_n.setSelectedAccountName(name);
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = new JacksonFactory();
        // Builds a Drive client over the Android HTTP transport with Jackson JSON parsing; no
        // network request is made here, so account problems surface later from execute calls.
        return (new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential_n)).build();
    }
    
    /**
     * Validates the request synchronously and reports each invalid case through
     * sendOnAddTaskError. It then builds, saves and queues the upload group on mAddTaskExecutor.
     */
    @Override
    void upload(Context context, Message msg) {
        Log.d(TAG,"upload");
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable so the MsgObj parcel can be
        // unmarshalled with the app's classes.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // storageName names the Google account; it becomes the group token and therefore the
        // account createGoogleDriveDevice authorises with.
        final String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null){
            Log.e(TAG, "storageName == null");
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
        
        // An empty account name is rejected here; a null one was already caught above.
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(
                    msgObj,
                    replyto,
                    0,
                    5,
                    "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                // The group token is the storage name. The account name is stored separately for
                // the later checks in isLoginAccountRemoved and cancelAllTaskByLoginAccount.
                GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), storageName);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                
                if(DBG){
                    Log.d(TAG,"upload appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()+", isShowNotification:"+msgObj.isShowNotificationBar());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();                
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                // For uploads the target's file id is the Drive folder that receives the top-level
                // items.
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();
                // Returns the flattened local file list plus the total size. Each folder must come
                // before its contents in this list, because updateDirectory only updates entries
                // after the folder's own index.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj);
                // The parent of the first expanded entry marks the top level, and entries with
                // that same parent get the target folder at once. Example: uploading /sdcard/A and
                // /sdcard/b.txt gives top parent /sdcard, so A and b.txt get topDstDir, while
                // /sdcard/A/c.txt waits for A's Drive id.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                if(DBG){
                    Log.d(TAG,"upload topFileParentPath:"+topFileParentPath);
                }
                for (File file : expandFilesInfo.expandfiles) {
                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(
                            1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if(DBG){
                        Log.d(TAG,"upload taskInfo.getPath():"+file.getPath()+" getAbsolutePath:"+file.getAbsolutePath());
                    }
                    if(DBG){
                        Log.d(TAG,"upload taskInfo.getParentPath():"+taskInfo.getParentPath()+" topFileParentPath:"+topFileParentPath);
                    }
                    // Nested entries get no destination here. executeUploadTask would reject them
                    // until updateDirectory fills in their parent folder's Drive id.
                    if(taskInfo.getParentPath().equals(topFileParentPath))
                    {
                        taskInfo.setDstPath(topDstDir);              //in google's parentDir is all.
                    }
                    // Only files are given a size; directories are not sized here.
                    if(!file.isDirectory())
                    {
                        taskInfo.setSize(file.length());
                    }
                    if(DBG){
                        Log.d(TAG,"upload file.getName():"+file.getName()+" isdir:"+file.isDirectory()+" taskInfo.getDstPath():"+taskInfo.getDstPath());
                    }
                    // Upload tasks get the app cache directory as temp path. It is stored with the
                    // row, but the upload code does not read it.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }
                
                if (newGroup.getCount() > 0) 
                {
                    // Only the first entry's source path is checked. If that volume is gone, the
                    // whole group is discarded and onPostExecute reports "empty group".
                    if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).srcPath))
                    {
                        Log.e(TAG, "upload, external sdcard is Removed!");
                        newGroup = null;
                    }
                    else
                    {
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
             
                        // Both writes happen in this background step, so a group is in the
                        // database before onPostExecute queues it or deletes it again.
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                }
                else
                {
                    newGroup = null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
                if (result == null) {
                    Log.e(TAG, "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                }
                else if(isLoginAccountRemoved(result.getContext(),result.getAccountName()))
                {
                    // The account is checked only after the rows were written, so they are deleted
                    // again on mAddTaskExecutor, behind those writes, and the request is answered
                    // with an error.
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                }
                else 
                {
                    // True only when nothing is queued. In that case this group's first task
                    // becomes mCurTask and starts at once; otherwise the group waits its turn at
                    // the end of the queue.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun + ",result.size():"
                            + result.getCount());
                    mTaskInfoGroupsList.add(result);
               
                    if (bShouldRun) {
                        mCurTask = new GoogleDriveIOTask(context,(GoogleDriveTaskInfo) result.currentTask());
                        Log.d(TAG,
                                "upload !mCurTask.isPause():"
                                        + (!mCurTask.isPause())+ " mCurTask.taskInfo.fileName:"
                                        + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            // A fresh upload calls executeUploadTask directly. Restarted tasks go
                            // through executeTask, which chooses the method from the task type.
                            executeUploadTask(mCurTask);
                        }
                        else
                        {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d(TAG, "upload add new task");
                        // State 7 is sent for the new group's first task when it is queued behind
                        // another group.
                        sendOnTaskStateChanged((GoogleDriveTaskInfo) result.currentTask(),7);
                        // Adding work also gives a failed current task another run and
                        // re-announces a paused one.
                        if(mCurTask != null && mCurTask.taskInfo.isError())
                        {
                            executeTask(mCurTask);
                        }
                        else if(mCurTask != null && mCurTask.taskInfo.status == 3)
                        {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor, new Void[0]);
    }

    /**
     * Runs one upload task. It validates the local file and destination and marks the task
     * running. Then, on mIOTaskExecutor, it checks the Drive quota and creates a folder, an empty
     * file or a resumable media upload. onPostExecute then moves on, drops the group or schedules
     * a retry, depending on the error code.
     */
    private void executeUploadTask(final GoogleDriveIOTask task) 
    {
        File file = new File(task.taskInfo.getSrcPath());
        // desPath holds the Drive id of the parent folder, not a path. It is missing for nested
        // entries whose folder has not been created yet. The check below also fails when the local
        // file is gone or has shrunk below the bytes already sent, for example progress 4 MB but
        // file now 3 MB. Each case gives error 104 and drops the group.
        String desPath = task.taskInfo.getDstPath();
        if (DBG){
            Log.d(TAG,"executeUploadTask desPath:"+desPath+", getSrcPath:"+task.taskInfo.getSrcPath()+", filename:"+task.taskInfo.getFileName());
        }
        // 1) check file.
        if (desPath == null || desPath.length() == 0 
                || file == null || file.exists() != true 
                || file.length() < task.taskInfo.progress ) {
            Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(TAG, "  desPath= " + desPath);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // A vanished external volume drops the whole group with state 2, instead of failing the
        // task with an error code.
        if(isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath()))
        {
            Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // 2) set status to running.
        task.setStatus(1, true);
        // 3) execute task
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            
            // These fields are written in doInBackground and read in onPostExecute on another
            // thread, hence volatile. errorCode stays 0 when no error was caught.
            private volatile int errorCode;
            private volatile String errorString;
            private volatile String folderId;
            String copyArgument = "0";
            // Built when the AsyncTask object is created; the account name is the group token,
            // which upload filled from the storage name.
            Account account = new Account(task.getGroupToken(),GOOGLE_TYPE);
            //use to update the progress
            private long curProcess = 0;
            // Progress last reported to the client; onProgressUpdate sends a new report only after
            // enough bytes have passed since this value.
            private long lastProcess = 0;
            
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                double copySize = 0;
                ArrayList<File> deleteFolders = new ArrayList<File>();
                
                try {
                    // A new Drive client is built for each attempt, from the group's account.
                    Drive drive = createGoogleDriveDevice(task.context,account.name);
                    if (drive != null) 
                    {
                        long quota = 0;
                        long used = 0;
                        // One about request per attempt gives the total quota and the bytes
                        // already used, both in bytes.
                        About about = drive.about().get().execute();
                        quota = about.getQuotaBytesTotal();
                        // already have data 
                        used = about.getQuotaBytesUsed();
                        if(DBG){
                            Log.d(TAG,"quota:"+quota+" used:"+used);
                        }
                        // the bytes still to upload must fit in the free quota
                        if((task.taskInfo.size - task.taskInfo.progress)> (quota - used))
                        {
                            // Example: a 50 MB file with 10 MB already uploaded needs 40 MB. With
                            // a 15 GB quota and 14.98 GB used, only 20 MB are free, so the task
                            // fails with code 3. isRemovedByErrorCode classes code 3 as
                            // recoverable, so onPostExecute retries while the network is connected
                            // and tryCounter is at most 100.
                            Log.e(TAG,"executeUploadTask resume insufficient storage");
                            errorCode = 3;
                            errorString = "insufficient storage";
                            return false;
                        }
                        
                        String mimeType = "";
                        // Folders get the Drive folder MIME type; files get the type FileUtility
                        // derives from the local file.
                        if(file.isDirectory())
                        {
                            mimeType = GOOGLE_FOLDER_MIME;
                        }
                        else
                        {
                            mimeType = FileUtility.getMimeType(file);
                        }
                        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                        body.setTitle(file.getName());
                        //set parent folder
                        if (DBG){
                            Log.d(TAG,"mimeType:"+mimeType+" Name: "+file.getName()+" desPath:"+desPath);
                        }
                        // Every created item gets exactly one parent: the Drive folder id held in
                        // desPath.
                        body.setParents(Arrays.asList(new ParentReference().setId(desPath)));
                        if(file.isDirectory()) {
                            if (DBG){
                                Log.d(TAG,"file is directory: " + file.getName());
                            }
                            //set mime type
                            body.setMimeType(mimeType);
                            
                            com.google.api.services.drive.model.File insertFile = null;
                            Exception exception = null;
                            try {
                              // Folders are created with metadata only. A failure is caught so the
                              // log can name the folder before the exception is rethrown to the
                              // outer handlers.
                              insertFile = drive.files().insert(body).execute();
                            } catch (Exception e) {
                              exception = e;
                            }
                            
                            if (insertFile == null || exception != null) {
                              Log.e(TAG,"uploadOperation - insert folder error: "+file.getPath());
                              throw exception;
                            } else {
                                if (DBG){
                                    Log.d(TAG,"insertFile isdir: "+GoogleFileUtility.isGoogleDirectory(insertFile)+" insertFile.getId():"+insertFile.getId());
                                }
                                // Kept for onPostExecute, which passes it to updateDirectory so
                                // the folder's children are uploaded into it.
                                this.folderId = insertFile.getId();
                                deleteFolders.add(file);
                            }
                        } else {
                            // Empty files are created by a metadata-only insert, since there is no
                            // content to stream and no progress to resume.
                            if(task.taskInfo.size == 0) {
                                if (DBG){
                                    Log.d(TAG,"task.taskInfo.size == 0"+" file: "+file.getName());
                                }
                                body.setMimeType(mimeType);
                                body.setFileSize(file.length());
                                try {
                                    drive.files().insert(body).execute();
                                    
                                } catch (Exception e) {
                                    Log.e(TAG,"task.taskInfo.size == 0 exception");
                                    throw new Exception("uploadOperation - insert folder error: "+file.getPath());
                                }
                            }  
                            else 
                            {
                                if (DBG){
                                    Log.d(TAG,"task.taskInfo.progress == "+task.taskInfo.progress+"file: "+file.getName());
                                }
                                // The stream is opened fresh on every attempt. When resuming, the
                                // bytes the server already holds are skipped, so the stream starts
                                // at the next byte to send.
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                                if(task.taskInfo.progress >0)//In Google, it will report the seek error, when seek size is "0" in "skip"
                                {
                                    bufferedInputStream.skip(task.taskInfo.progress);
                                }
                                // Make content 
                                InputStreamContent mediaContent = new InputStreamContent(mimeType,bufferedInputStream);
                                // The declared length is the whole file length, not the number of
                                // remaining bytes.
                                mediaContent.setLength(file.length());
                                Drive.Files.Insert request = drive.files().insert(body, mediaContent);
                                MediaHttpUploader uploader = request.getMediaHttpUploader();
                                // The URL and byte count come from the task, as saved by
                                // updateTaskStatus for paused or failed tasks. This lets a retry
                                // continue the earlier upload session instead of starting over.
                                uploader.setResumableUploadUrl(task.taskInfo.uploadUrl);
                                uploader.setTotalBytesServerReceived(task.taskInfo.progress);
                                // Called on the upload thread while request.execute() runs. It
                                // stores the session URL when one is generated and forwards byte
                                // counts to publishProgress.
                                uploader.setProgressListener(new MediaHttpUploaderProgressListener(){
                                    
                                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                    switch (uploader.getUploadState()) {
                                        case INITIATION_STARTED:
                                            if (DBG){
                                                Log.d(TAG,"Initiation has started!");
                                            }
                                            break;
                                        case INITIATION_COMPLETE:
                                            if (DBG){
                                                Log.d(TAG,"Initiation is complete!");
                                            }
                                            break;
                                        case UPLOAD_URL_GENERATED:
                                            // kept so that the upload can be resumed later
                                            task.taskInfo.uploadUrl = uploader.getResumableUploadUrl();
                                            if (DBG){
                                                Log.d(TAG,"UPLOAD_URL_GENERATED url = "+task.taskInfo.uploadUrl);
                                            }                              
                                            break;
                                        case MEDIA_IN_PROGRESS:
                                        	// Bytes uploaded so far, as tracked by the uploader.
                                        	long num = uploader.getNumBytesUploaded();
                                        	if (DBG){
                                                 Log.d(TAG,"uploadOperation progressChanged num:"+num+" task.size:"+task.taskInfo.size);
                                             }
                                        	publishProgress(num, task.taskInfo.size);
                                        	
                                        	// isCancelled turns true once pause or cancel has
                                        	// called cancel(true) on this AsyncTask. The byte
                                        	// count is saved first; updateTaskStatus stores it
                                        	// together with the upload URL only when the status is
                                        	// already 3 or 6. The IOException thrown afterwards
                                        	// aborts request.execute().
                                        	if(isCancelled()) 
                                        	{
                                        		task.taskInfo.progress = num;
                                        		updateTaskStatus(task, task.taskInfo.getStatus());
                                        		throw new IOException("cancelled");
                                        	}
                                            break;
                                        case MEDIA_COMPLETE:         
                                            if (DBG){
                                                Log.d(TAG,"Upload is complete!");
                                            }
                                            break;
                                        case NOT_STARTED:
                                            if (DBG){
                                                Log.d(TAG,"Upload is not started!");
                                            }
                                            break;
                                    }
                                }});
                                // Each chunk carries 1 MiB (1024*1024 bytes), so progressChanged
                                // reports roughly once per MiB; a 5 MiB file reports about five
                                // times.
                                uploader.setChunkSize(1024*1024);
                                // Blocks this background thread until the whole file has been sent
                                // or an exception is thrown.
                                request.execute();
                                copySize += file.length();
                                if ("1".equals(copyArgument)) {
                                    if (!file.delete()) {
                                        throw new Exception("copyFilesToRemote - delete local file error: "+file.getPath());
                                    }
                                }
                                
                            }
                        }
                        //folder has 0 size,put the parent folder into the end, so when delete from end to begin, firstly delete the child one ，then the parent node deletion can be successful
                        if ("1".equals(copyArgument)) {
                            for (int i = deleteFolders.size() -1; i >= 0; i--) {
                                if (deleteFolders.get(i).exists()) {
                                    if (!deleteFolders.get(i).delete()) {
                                        throw new Exception("copyFilesToRemote - delete local folder error: "+deleteFolders.get(i).getPath());
                                    }
                                } 
                            }
                        }
                    }
                    result = true;
                } 
                catch (UserRecoverableAuthIOException e) {
                    Log.e(TAG, e.toString());
                    // Auth failures map to code 2. isRemovedByErrorCode treats that as an account
                    // problem, so the task fails and its group is dropped without a retry.
                    errorCode = 2;
                    errorString = e.getMessage();
                } 
                catch (GoogleAuthException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 2;
                    errorString = e.getMessage();
                }
                catch(GoogleJsonResponseException e)
                {
                    Log.e(TAG, e.toString());
                    // Drive API errors are mapped by HTTP status in getErrMsg. For example, 404
                    // becomes 201, which drops the group, while 500 becomes 999, which is retried.
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();
                }
                catch (OperationCanceledException e) {
                    Log.e(TAG, e.toString());
                    // Account-manager failures get 206, the same code as I/O errors, so they are
                    // retried instead of dropping the group.
                    errorCode = 206;
                    errorString = e.getMessage();
                }
                catch (AuthenticatorException e) {
                    Log.e(TAG, e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } 
                catch (IOException e) {
                    Log.e(TAG, e.toString());
                    // Also catches the IOException the progress listener throws after a cancel. A
                    // cancelled AsyncTask gets onCancelled instead of onPostExecute, so that code
                    // is never acted on.
                    errorCode = 206;
                    errorString = e.getMessage();
                }
                catch(Exception e)
                {
                    Log.e(TAG, e.toString());
                    // Any other exception becomes 999, which isRemovedByErrorCode classes as
                    // recoverable.
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return result;
            }
            
            @Override
            protected void onProgressUpdate(Long... values) {
                // Runs on the main thread. Updates are ignored once the task is paused or
                // cancelled, so bytes from an aborted attempt are not stored.
                if(task.isCancel() == false && task.isPause() == false)
                {
                    curProcess = values[0];
                    if(DBG){
                        Log.d(TAG, "executeUploadTask curProcess:" + curProcess+ " values[1]:"+values[1]);
                    }
                    task.taskInfo.progress = curProcess;
                    // Reports when progress has moved by more than 1% of the size or by more than
                    // 512 KiB (524288 bytes). Example: for a 10,000,000-byte file, 1% is 100,000
                    // bytes, so reports come about every 100 KB. For a 200 MB file, 1% is 2 MB, so
                    // the 512 KiB rule fires first.
                    if ((curProcess - lastProcess > values[1] * 0.01)
                        || (curProcess - lastProcess > 524288L)) 
                    {
                        sendOnTaskProcess(task.taskInfo,values[1], curProcess);
                        lastProcess = curProcess;
                    }

                }
            }
            
            @Override
            protected void onCancelled() {
                Log.d(TAG, "uploadOperation onCancelled");
                // A cancelled attempt starts the retry count from zero again.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
                    Log.d(TAG, "  result = " + result);
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(TAG, "  errorCode   = " + errorCode);
                    Log.d(TAG, "  errorString = " + errorString);
                    Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");
                }
                // Cleared first so that cancel and pause no longer try to stop this finished
                // AsyncTask.
                task.uploadOperation = null;
                // A pause or cancel that raced with completion wins: the result is not applied,
                // and the next step is left to resume or to the queue logic.
                if(task.isCancel() == true || task.isPause() == true) {
                    return;
                }
                // Success sets status 5, passes a newly created folder's Drive id to its waiting
                // children, and only then moves to the next task, which may be one of those
                // children.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size, task.taskInfo.size);
                    // 2) set task status and send message
                    // 3) remove task
                    
                    task.setStatus(5, true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, folderId);
                    }
                    startNewTask(task);
                } 
                else if (isRemovedByErrorCode(errorCode) == 0) {
                    // error remove
                    task.taskInfo.setTryCounter(0);
                    // Codes 5, 201 and 209 fail the task and drop its whole group;
                    // removeGroupAndStartNewOne then starts the next queued group.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } 
                else if (isRemovedByErrorCode(errorCode) == 2) {
                    // account remove
                    task.taskInfo.setTryCounter(0);
                    // Account failures (code 2) are handled the same way: the task fails and its
                    // group is dropped.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } 
                else {
                    // 1) update task ui
                    // 2) recoverable error for pause/resume
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    if(DBG){
                        Log.d(TAG,"uploadOperation tryCounter:"+task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
                    }
                    // Recoverable errors retry the same task. Status 6 is stored without a
                    // callback, and resume restarts the transfer, while the network is up and
                    // tryCounter is at most 100. Example: if the counter was 99 it becomes 100 and
                    // the task is retried; if it was 100 it becomes 101 and the task stays failed.
                    if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) 
                    {
                        task.setStatus(6, false);
                        // resume is given mCurTask's id, which is this task's id while it is still
                        // current; resume then calls executeTask again.
                        resume(mCurTask.taskInfo.taskId);
                    } 
                    else {
                     // failed remove
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        // The group stays queued with this failed task as mCurTask. A later
                        // upload, download or initDb call, which checks isError on mCurTask, runs
                        // it again.
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }
    
    /* Already use index + group to know it's scope. So use start the newone. Task already saved to db, and bgroup will not be loosed */
    private void startNewTask(GoogleDriveIOTask task) {
        // Runs the group's next task through executeTask if there is one. Otherwise the group is
        // finished, and removeGroupAndStartNewOne drops it and starts the next queued group.
        if (task.getGroup().hasNext()) {
            TaskInfo nextTaskInfo = task.taskInfo
                    .getGroup().nextTask();
            mCurTask = new GoogleDriveIOTask(task.context,
                    (GoogleDriveTaskInfo) nextTaskInfo);
            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }
    
    /**
     * Takes a group out of the queue and deletes its rows without touching mCurTask or starting
     * anything. Callers that remove the running group decide what runs next.
     */
    private void removeGroup(final GoogleDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
        }
        mTaskInfoGroupsList.remove(group);
        // The deletion runs on mAddTaskExecutor behind any pending writes for the same group, so
        // rows written moments earlier are still removed.
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d(TAG, "mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }
    
    /**
     * Drops a finished or failed group and deletes its rows in the background. The first remaining
     * group's current task then becomes mCurTask and is started unless it is paused.
     */
    private void removeGroupAndStartNewOne(final GoogleDriveTaskInfoGroup group) 
    {
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
            Log.d(TAG, "  group.getId() = " + group.getUuid());
        }
        mTaskInfoGroupsList.remove(group);
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if(DBG){
            Log.d(TAG,"group.currentTask().isError():"+group.currentTask().isError());
        }
        // The old transfer is cancelled only when mCurTask still belongs to the removed group and
        // that group's current task is in error; after a normal completion there is nothing left
        // to stop.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError())
        {
            if(DBG){
                Log.d(TAG,"removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }
        
        Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        
        // The new head of the queue, index 0, provides the next task. A paused head becomes
        // mCurTask but is not started.
        if (mTaskInfoGroupsList.size() > 0) 
        {
            GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
            mCurTask = new GoogleDriveIOTask(newGroup.getContext(),(GoogleDriveTaskInfo) newGroup.currentTask());
            if (DBG) {
                Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
            }
            if(!mCurTask.isPause()) {
                executeTask(mCurTask);
            }
        } else {
            mCurTask = null;
        }
        if (DBG) {
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        }
    }
    
    /**
     * Gives every later task in the group whose local parent is the uploaded folder that folder's
     * Drive id as destination. Example: after folder /sdcard/A is uploaded as Drive id X, later
     * entries with parent path /sdcard/A get dstPath and fileId X. This is set both in memory and
     * in googledrive_resume_table, so they upload into X even after a restart.
     */
    private void updateDirectory(GoogleDriveIOTask task, final String fileId) 
    {
        if (DBG){
            Log.d(TAG,"updateDirectory fileId:"+fileId+" task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
        }
        
        // update children's dstPath
        for (int i = (task.taskInfo.getGroup().getProgressIndex()+1); i < task.getGroup().getCount(); i++) {
            final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo) task.getGroup().getChildAt(i);
            if (DBG){
                Log.d(TAG,"item.taskInfo.getParentPath():"+item.getParentPath()+" getFileName:"+item.getFileName());
            }
            // Only direct children match. Grandchildren are updated later, when their own folder
            // has been uploaded and this method runs for it.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG){
                    Log.d(TAG,"updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
                }
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The row update is queued on mAddTaskExecutor, off the main thread where
                // onPostExecute calls this method.
                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }
    
    /**
     * Stores a new file_dst_path in the one task row selected by task_id; when no row is updated,
     * this is only logged.
     */
    private void updateTaskDstPath(GoogleDriveTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] { item.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("googledrive_resume_table",
                    values, selection, selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskDstPath failed, filename = " + item.fileName
                        + " dstPath = " + dstPath);
                return;
            }
        }
    }
    
    /**
     * Dispatches by task type: 1 runs executeUploadTask, 0 runs executeDownLoadTask with no
     * MsgObj, and any other type does nothing.
     */
    private void executeTask(GoogleDriveIOTask task) 
    {
        if (DBG) {
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG,"  TaskType = " + task.taskInfo.getTaskType());
            Log.d(TAG, "----- [executeTask] end ------");
        }
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            executeDownLoadTask(task,null);
        }
    }
    
    /**
     * Drive folders are recognised only by their MIME type.
     */
    private boolean isGoogleDirectory(com.google.api.services.drive.model.File gFile)
    {
        return GOOGLE_FOLDER_MIME.equals(gFile.getMimeType());
    }
    
    /**
     * Fetches metadata for each requested Drive id and expands the results recursively into
     * download tasks whose dstPath is relative to path. Each FileObj supplies only an id, so the
     * items are fetched one request at a time.
     */
    public ArrayList<GoogleDriveTaskInfo> expandFiles(Drive drive,MsgObj.FileObj[] copyFileObj, String path,GoogleDriveTaskInfoGroup group) throws Exception
    {
        // google only fileId to download
        ArrayList<GoogleDriveTaskInfo> taskInfos = new  ArrayList<GoogleDriveTaskInfo>();
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
        for (MsgObj.FileObj fileObj : copyFileObj) 
        {
          //google don't have heritage, to get the getId, only can get be time by time.
          if (DBG) {
              Log.d(TAG, "expandFiles  fileObj.getFileId():"+fileObj.getFileId());
          }
          com.google.api.services.drive.model.File file = null;
          try
          {
            Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
            if (DBG) {
                 Log.d(TAG, "expandFiles myGet");
            }
            // One metadata request per requested id.
            file = myGet.execute();
            Log.d(TAG, "expandFiles file");
          }
          catch (UserRecoverableAuthIOException e) {
              // Auth, Drive JSON and HTTP errors are rethrown to download, which turns them into
              // error codes. These catches come before the IOException catch because all three are
              // IOException subclasses.
              Log.e(TAG, "expandFiles UserRecoverableAuthIOException");
              throw e;
          }
          catch(GoogleJsonResponseException e) {
              GoogleJsonError error = e.getDetails();
              int errCode = error.getCode();
              String errMsgString = error.getMessage();
              Log.e(TAG, "expandFiles GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
              throw e;
          }
          catch(HttpResponseException e) {
              int errCode = e.getStatusCode();
              String errMsgString = e.getMessage();
              Log.e(TAG, "expandFiles HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
              throw e;
          }
          catch (IOException e) {
              // Other I/O errors and exceptions are only logged. The loop goes on, and a null
              // entry is added for this id.
              e.printStackTrace();
              Log.e(TAG, "expandFiles IOException");
          } catch (Exception e) {
              e.printStackTrace();
              Log.e(TAG, "expandFiles Exception");
          }
          files.add(file);
        }
        
        // Hands the fetched files to the recursive overload, which appends the tasks to taskInfos.
        return expandFiles(drive,files, taskInfos, path,group);
    }
    
    /**
     * Appends one task per file. For a folder it recurses into the children right after adding the
     * folder's own entry, so every folder comes before its contents, and the download can create
     * folders before their files.
     */
    private ArrayList<GoogleDriveTaskInfo> expandFiles(Drive drive,ArrayList<com.google.api.services.drive.model.File> files, 
            ArrayList<GoogleDriveTaskInfo> taskInfos, String path,GoogleDriveTaskInfoGroup group) 
            throws Exception
    {
        // An empty folder ends its branch of the recursion without adding anything.
        if (files == null || files.size() <= 0) {
            Log.e(TAG, "files == null || && files.size() = 0");
            return taskInfos;
        }
        
        if(DBG){
            Log.d(TAG, "files.size():"+files.size());
        }
        
        for (com.google.api.services.drive.model.File file : files) 
        {
            // For ordinary files, the source is Drive's direct download URL.
            String srcpath = file.getDownloadUrl();
            // Builds the relative path from the titles. Example: the top call with path "" and a
            // folder "A" gives "/A", and its child "b.txt" gets "/A/b.txt". download later puts
            // the target folder in front.
            String despath = path + "/" + file.getTitle();
            String strdownurl = "";
            if (file.getDownloadUrl() == null && file.getExportLinks() != null) 
            {
                // no direct download url: use the first export link
                Map.Entry mentry = (Map.Entry) file.getExportLinks().entrySet().iterator().next();
            	// Which export format is chosen depends on the iteration order of the export-link
            	// map. The file keeps its Drive title; no extension is added for the exported
            	// format.
            	strdownurl = (String)mentry.getValue();
                if (DBG){
                	Log.d(TAG,"jdoe mime : "+(String)mentry.getKey());
                }
            	srcpath = strdownurl;
            }
            // Type 0 marks the task as a download for executeTask.
            GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(0, group);
            // The modified time in milliseconds, stored as text, is used together with the file id
            // as the cache key in executeDownLoadTask and executeMoveTask.
            newTaskInfo.setLastModifidTime(""+file.getModifiedDate().getValue());
            newTaskInfo.setFileName(file.getTitle());
            newTaskInfo.setFileId(file.getId());
            newTaskInfo.setDstPath(despath);
            newTaskInfo.setDirectory(isGoogleDirectory(file));
            newTaskInfo.setSrcPath(srcpath);
            if(!isGoogleDirectory(file)){
                // A file whose metadata has no size gets size 0, which executeDownloadFile then
                // treats as complete at the end of any stream.
                newTaskInfo.setSize(file.getFileSize() == null ? 0:file.getFileSize());
            }
            
            if (DBG){
                Log.d(TAG,"file.getId():"+file.getId()+" file.getTitle():"+file.getTitle()+" srcpath:"+srcpath+" isdir:"+isGoogleDirectory(file));
                Log.d(TAG,"file.getModifiedDate().getValue():"+" despath:"+despath);
            }
            taskInfos.add(newTaskInfo);
            
            if(isGoogleDirectory(file))
            {
                // Lists the folder's children from Drive and expands them, with the folder's
                // relative path as their prefix.
                expandFiles(drive,childList(drive,file.getId()), taskInfos, despath,group);
            }
        }
        return taskInfos;
    }
    
    /**
     * Lists the direct children of one Drive folder that are not in the trash. It follows page
     * tokens until the last page and returns all pages in one list.
     */
    private ArrayList<com.google.api.services.drive.model.File>  childList(Drive drive,String fileID) throws IOException 
    {
        if (DBG){
            Log.d(TAG,"childList fileID="+fileID);
        }
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        // Drive query selecting the items that have fileID among their parents and are not
        // trashed.
        String query = "trashed = false and '" + fileID + "' in parents";
        
        Drive.Files.List request = drive.files().list().setQ(query);
        
        request.setMaxResults(PAGE_SIZE);
        do {  
                FileList fileList = request.execute();
                if(fileList != null && fileList.getItems() != null)
                {
                    if (DBG){
                        Log.d(TAG,"childList children size ="+fileList.getItems().size());
                    }
                    result.addAll(fileList.getItems());
                    for(com.google.api.services.drive.model.File file:fileList.getItems())
                    {
                    	if(file != null) {
	                        if (DBG){
	                            Log.d(TAG,"   children.getItems() file name ="+file.getTitle());
	                        }
                    	}
                    }
                    String strNextPageToken = fileList.getNextPageToken();
                    if (DBG){
                        Log.d(TAG,"fileList.getNextPageToken() != null is "+(strNextPageToken != null));
                    }
                    // A missing or empty token means this was the last page. Example: 450 children
                    // arrive as pages of 200, 200 and 50, and the third page carries no token.
                    if (strNextPageToken != null && strNextPageToken.length()>0) {
                        request.setPageToken(strNextPageToken);
                    } else {
                    	return result;
                    }
                }
                else
                {
                    if (DBG){
                        Log.d(TAG," get null and break");
                    }
                    // A response without items ends the listing and returns what was collected so
                    // far.
                    break;
                }                
            } while (true);
        return result;
    }
    
    /**
     * Tests whether files can be created under fullPath by making a probe directory named "jdoe"
     * inside it. A probe created by this method is deleted again when it is writable; a probe that
     * already existed is only checked and kept. Any exception counts as not writable.
     */
    private boolean isFolderWritable(String fullPath)
    {
        boolean isWriteable =false;
        try
        {
         // create folder under the sdcard
            if(DBG){
                Log.d(TAG,"download fullPath:"+fullPath);
            }
            String path=fullPath+File.separator+"jdoe";
            if(DBG){
                Log.d(TAG,"download path:"+path);
            }
            File file=new File(path);
                if(!file.exists()){
                    // mkdirs also creates fullPath itself when it is missing, so a target folder
                    // that does not exist yet but can be created passes.
                    file.mkdirs();
                    if(!file.canWrite()){
                        if (DBG){
                            Log.d(TAG,"download file.canWrite():"+file.canWrite());
                        }
                        return isWriteable;
                    }
                    else
                    {
                        if (DBG){
                            Log.d(TAG,"download file.canWrite()");
                        }
                        file.delete();
                    }
                }
                else
                {
                    if(!file.canWrite())
                    {
                        if (DBG){
                            Log.d(TAG,"download !file.canWrite()");
                        }
                        return isWriteable;
                    }
                }
                isWriteable = true;
                return isWriteable;
            }catch(Exception e)
            {
                Log.e(TAG,"download exception");
            }
            return isWriteable;
    }
      
    /**
     * Maps a Drive API error's HTTP status to a code used by isRemovedByErrorCode: 400 to 5, 401
     * to 2, 403 to 209, 404 to 201. Any other status maps to 999.
     */
    private int getErrMsg(GoogleJsonResponseException e)
    {
        int errMsg = 999;
        GoogleJsonError error = e.getDetails();
        int errCode = error.getCode();
        Log.d(TAG, "getErrMsg error.getCode()="+errCode);
        switch(errCode)
        {
            case 400: /*Bad Request*/
                errMsg = 5;
                break;
            case 401: /*Authentication*/
                errMsg = 2;
                break;
            case 403: /*Forbidden Access*/
                errMsg = 209;
                break;
            case 404: /*Not Found*/
                errMsg = 201;
                break;
        }
        
        return errMsg;
    }
    
    // 0: remove the group, 2: account problem, remove the group, 1: recoverable error
    private int isRemovedByErrorCode(int errorCode)
    {
        Log.d(TAG, "isRemovedByErrorCode errorCode:"+errorCode);
        // Example: a 404 maps to 201 and returns 0, so the group is dropped; a 401 maps to 2 and
        // returns 2. Codes such as 3, 104, 206, 999 and 0 return 1 and lead to a retry.
        switch(errorCode){
          case 2: /*Authentication*/
              return 2;
          case 5: /*Bad Request*/
          case 209: /*Forbidden Access*/
          case 201: /*Not Found*/
              return 0;
          default:
              return 1;
        }
    }
    
    /**
     * Validates the request synchronously. Then, on mAddTaskExecutor, it lists the requested Drive
     * items recursively, maps them to local paths under the target folder and saves the group;
     * onPostExecute queues it.
     */
    @Override
    void download(Context context, Message msg) {
        
        Log.d(TAG,"download");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        Messenger replyto = msg.replyTo;
      
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return; 
        }
        String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null){
            Log.e(TAG, "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(
                    msgObj,
                    replyto,
                    0,
                    5,
                    "Invalid fileObj");
            return;
        }
        
        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() 
        {
            // Written in doInBackground and read in onPostExecute. errorCode stays 0 when the
            // group is refused without an exception, for example for an unwritable folder or an
            // early cancel.
            private volatile String msgId;
            private volatile int errorCode;
            private volatile String errorString;
            
            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                // 0) clear and set data
                GoogleDriveTaskInfoGroup newGroup = null;
                msgId = msgObj.getMsgId();
                // A request cancelled before this background step starts skips all network work
                // and returns null.
                if(msgId != null && msgId.length()>0 && canceList.contains(msgId))
                {
                    Log.e(TAG,"cancel task!!");
                } 
                else
                {
                    if (DBG) {
                        Log.d(TAG, "download(), start at = " + System.currentTimeMillis());
                    }
                    
                    newGroup = new GoogleDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), storageName);
                    newGroup.setAppName(msgObj.getAppName());
                    newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                    newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                    newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());   
                    if(DBG){
                        Log.d(TAG,"download appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()+", isShowNotification:"+msgObj.isShowNotificationBar());
                    }
                    // 2) open GoolDrive
                    Account account = new Account(msgObj.getStorageObj().getStorageName(), GOOGLE_TYPE);
                    // The account name comes from the storage name, the same value stored as the
                    // group token.
                    Drive drive = createGoogleDriveDevice(context,account.name);
                    if(drive == null)
                    {
                        Log.e(TAG, "drive == null");
                        newGroup = null;
                    }
                    else
                    {
                        //3)  set up download item one by one, and save them to DB/group list
                        MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                        MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                        // For downloads the target is a local folder, given by its full path.
                        String targetFolder = copyDir.getFullPath();
                        // Returning null here reports the failure with errorCode still 0.
                        if (!isFolderWritable(copyDir.getFullPath())) {
                            if(DBG){
                                Log.d(TAG,"download !isFolderWritable(copyDir.getFullPath())");
                            }
                            return null;
                        }
                        long totalFileSize = 0;
                        try{
                            /*
                             *  to collect: file size, dstpath, tmpPath, file name
                                to collect: parent folder, create the new folder first; folder id, when creating the new folder, it is already generated; 
                             */
                            ArrayList<GoogleDriveTaskInfo> lFiles = expandFiles(drive,copyFileObj, "",newGroup);
                            // The target folder is put in front of each relative path. Example:
                            // with target /sdcard/Download and Drive folder A holding b.txt, the
                            // task gets dstPath /sdcard/Download/A/b.txt and tmpPath
                            // /sdcard/Download/A/b.txt.tmp.
                            for (GoogleDriveTaskInfo taskInfo : lFiles) {
                                String dstPath = taskInfo.getDstPath();
                                // Both the final path and the temp path must resolve inside the
                                // target folder. A title whose ".." parts would leave it fails the
                                // whole request with code 206.
                                if (!isInsideFolder(targetFolder, targetFolder + dstPath)
                                        || !isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath + ".tmp")) {
                                    throw new IOException("Invalid file name: " + taskInfo.getFileName());
                                }
                                taskInfo.setDstPath(targetFolder + dstPath);
                                taskInfo.setTmpPath(new StringBuilder()    
                                        .append(copyDir.getFullPath()) 
                                        .append(dstPath)    
                                        .append(".tmp").toString());
                                taskInfo.setReplyto(replyto);
                                taskInfo.setCopyDir(copyDir);
                                taskInfo.setCopyfile(copyFileObj);
                                taskInfo.setMsgId(msgId);
                                taskInfo.setMsgObj(msgObj);
                                newGroup.addTask(taskInfo);
                                // Only files were given a size in expandFiles, so the total counts
                                // file bytes.
                                totalFileSize += taskInfo.getSize();
                            }
                        }
                        catch (UserRecoverableAuthIOException e) {
                            Log.e(TAG, e.toString());
                            // Errors thrown by expandFiles leave the group empty, because tasks
                            // are added only after it returns. The count check below then returns
                            // null, and onPostExecute reports this code.
                            errorCode = 2;
                            errorString = e.getMessage();
                        } 
                        catch (GoogleAuthException e) {
                            Log.e(TAG, e.toString());
                            errorCode = 2;
                            errorString = e.getMessage();
                        }
                        catch(GoogleJsonResponseException e)
                        {
                            Log.e(TAG, e.toString());
                            errorCode = getErrMsg(e);
                            errorString = e.getMessage();
                        }
                        catch (IOException e) {
                            Log.e(TAG, e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                            return null;
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, e.toString());
                            errorCode = 999;
                            errorString = e.getMessage();
                            return null;
                        }
                        
                        Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount());
                        // Expanding a folder tree can take many requests, so the cancel list is
                        // checked again before anything is saved.
                        if(msgId != null && msgId.length()>0 && canceList.contains(msgId))
                        {
                            Log.e(TAG,"11 cancel task!!");
                            return null;
                        }
                        
                    	if (newGroup.getCount() > 0) 
                    	{
                    	    // For downloads, the volume check uses the first task's destination
                    	    // path.
                    	    if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).dstPath))
                    	    {
                    	        Log.e(TAG, "download, external sdcard is Removed!");
                    	        newGroup = null;
                    	    } 
                    	    else
                    	    {
                                /* no need to check if exist same name; when resume, it will check and add(), to group scale. */
                    	        newGroup.moveToFrist();
                    	        newGroup.setTotalFileSize(totalFileSize);
                    	        if (DBG) {
                    	            Log.d(TAG, "download(), start write db = "+ System.currentTimeMillis());
                    	        }
                    	        // Saved before onPostExecute, so a cancel found there leaves rows
                    	        // for it to delete.
                    	        writeTaskToDB(newGroup);
                    	        writeGroupToDB(newGroup);
                    	        if (DBG) {
                    	            Log.d(TAG, "download(), end write db = "+ System.currentTimeMillis());
                    	        }
                    	    }
                        } 
                    	else
                        {
                            newGroup = null;
                        }
                    }
                }
                return newGroup;
			}
            
            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
                // A null result reports errorCode and errorString, and clears this msgId from the
                // cancel list.
                if (result == null) {
                    Log.e(TAG, "download, result is null");
                    if(msgId != null && msgId.length()>0 && canceList.contains(msgId))
                    {
                        if(DBG){
                            Log.d(TAG,"onPostExecute cancel msgId:"+msgId);
                        }
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } 
                else if(isLoginAccountRemoved(result.getContext(),result.getAccountName()))
                {
                    // The account was removed after saving: the rows are deleted on
                    // mAddTaskExecutor and the request fails.
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                }
                else if(msgId != null && msgId.length()>0 && canceList.contains(msgId))
                {
                    if(DBG){
                        Log.d(TAG,"onPostExecute cancel task!!");
                    }
                    // A cancel arrived while the group was being built. The rows just written are
                    // deleted, and the request is answered with an error whose code is usually 0.
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                }
                else {
                	// As in upload, the new group starts at once only when the queue was empty.
                	boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    Log.d(TAG,"download bShouldRun:"+bShouldRun);
                    mTaskInfoGroupsList.add(result);
               
                    if (bShouldRun) {
                        mCurTask = new GoogleDriveIOTask(context,(GoogleDriveTaskInfo) result.currentTask());
                        Log.d(TAG,"download !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            // The first task gets the request's MsgObj; tasks started later
                            // through executeTask get null.
                            executeDownLoadTask(mCurTask,msgObj);
                        }
                        else
                        {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d(TAG, "download add new task");
                        sendOnTaskStateChanged((GoogleDriveTaskInfo) result.currentTask(),7);
                        if(mCurTask != null && mCurTask.taskInfo.isError())
                        {
                            executeTask(mCurTask);
                        }
                        else if(mCurTask != null && mCurTask.taskInfo.status == 3)
                        {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
		};
		addTask.executeOnExecutor(mAddTaskExecutor, new Void[0]);
    }
    
    /**
     * Returns true when path, after "..", "." and symbolic links are resolved, lies strictly below
     * folder. Appending the separator makes a sibling that shares the prefix fail. Example: folder
     * /sdcard/Download accepts /sdcard/Download/a.txt. It rejects /sdcard/Download2/a.txt, and
     * also /sdcard/Download/../a.txt, which resolves to /sdcard/a.txt.
     */
    private boolean isInsideFolder(String folder, String path) throws IOException
    {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    
    /**
     * Returns true when the name is empty, when the device has no Google accounts, or when no
     * Google account has exactly this name.
     */
    private boolean isLoginAccountRemoved(Context context,String accountName)
    {
    	if(accountName == null ||accountName.length() == 0)
    	{
    		return true;
    	}
    	AccountManager acMgr = AccountManager.get(context);
        Account[] googledriveAccountList = acMgr.getAccountsByType(GOOGLE_TYPE);
        if (googledriveAccountList.length == 0) 
        {
            //remove googledrive data
            if(DBG){
                Log.d(TAG,"isLoginAccountRemoved googledriveAccountList.length == 0 remove googledrive data!");
            }
            return true;
        }
        
        /*
         if the accountName saved in DB is found in current account list, return false, otherwise, return true.
        */
        if(DBG){
            Log.d(TAG,"isLoginAccountRemoved googledriveAccountList");
        }
        for(int i=0;i<googledriveAccountList.length;i++)
        {
            if (accountName.equals(googledriveAccountList[i].name))
            {
                if(DBG){
                    Log.d(TAG,"accountName.equals(googledriveAccountList[i].name)");
                }
                return false;
            }
        }
        return true; 
    }
    
    /**
     * Starts one download task. A folder is just created locally, and the queue moves on. A file
     * is copied from the download cache when a usable cached copy exists; otherwise it is fetched
     * from Drive into a temp file.
     */
    private void executeDownLoadTask(final GoogleDriveIOTask task,final MsgObj msgObj) 
    {
    	//1) is sdcard removed
    	String path = task.taskInfo.getDstPath();
        if(DBG){
            Log.d(TAG, "executeDownLoadTask DstPath : " + path);
        }
        if(DBG){
            Log.d(TAG, "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        
        
        // A task without a destination fails with 104, and its group is dropped.
        if (path == null || path.length() == 0) 
        {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
    
        if(isExternalSdcardRemoved(task.context,path))
        {
            Log.e(TAG, "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        //2) make sure the path is exist
        File file = new File(path);
        // The parent folder is created first so that both the temp file and the final file can be
        // written; the result of mkdirs is not checked.
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
          /* OK, make sure the path above path available */
          parentFile.mkdirs();
        }
        
		// 3)is directory?
    	if (task.taskInfo.isDirectory) 
    	{
    	  if(DBG){
    	      Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
    	      Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
    	      Log.d(TAG, "  status = " + task.taskInfo.getStatus());
    	      Log.d(TAG, "  file.exists() = " + file.exists());
    	      Log.d(TAG, "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
    	  }
    	  // The local folder is created if missing, and an existing one is reused. The task
    	  // succeeds in both cases; the mkdirs result is only logged.
    	  if (!file.exists()) {
    	    boolean isSuccess = file.mkdirs();
    	    if(DBG){
    	        Log.d(TAG,"executeDownLoadTask isSuccess:"+isSuccess);
    	    }
    	  }
    	  else
    	  {
    	      if(DBG){
    	         Log.d(TAG,"executeDownLoadTask file.exists()");
    	      }
    	  }
          // Folders finish at once with status 5, and startNewTask goes straight on to the next
          // entry, which expandFiles places as the folder's first child when it has one.
          task.setStatus(5, true);
          startNewTask(task);
        } 
        else
        {
        	if(DBG){
                 Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                 Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                 Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                 Log.d(TAG, "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
        	}
				// 3.1) set status
				task.setStatus(1, true);
				// 3.2) check cache
				if (task.isCancel() || task.isPause()) {
					// setStatus has no effect on a cancelled task, so a task cancelled by this
					// point is stopped here.
					return;
				}
				// Looks up a cached copy keyed by the Drive file id, the modified time and the
				// storage type.
				CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
								task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
				if(DBG){
					Log.d(TAG, "executeDownLoadTask getCacheFilePath end");
				}
				// get google drive device
				Account account = new Account(task.getGroupToken(),GOOGLE_TYPE);
				// The Drive client is built on every path, because a failed checksum or a missing
				// cache file falls back to downloading.
				Drive drive = createGoogleDriveDevice(task.context,account.name);
				// no cache
				if (cacheData == null) {
				  Log.d(TAG , "cacheData == null, begin to download");
					executeDownloadFile(task, drive,msgObj);
				} 
				else
				{
					if (DBG) {
						Log.d(TAG,"----- [executeDownLoadTask]  getCacheFilePath start ------");
						Log.d(TAG,"  fileName = " + task.taskInfo.getFileName());
						Log.d(TAG,"  status = " + task.taskInfo.getStatus());
						Log.d(TAG,"  cachePath = " + cacheData.cachePath);
						Log.d(TAG,"  time = " + task.taskInfo.getLastModifidTime());
						Log.d(TAG,"----- [executeDownLoadTask]  getCacheFilePath end ------");
					}
					// large files: verify the cached copy by checksum first
					if (task.taskInfo.size > 20971520L) {
						// Example: a 30 MiB file is above 20 MiB (20971520 bytes), so its cached
						// copy is hashed in executeDownLoad before use. A 5 MiB file is copied as
						// soon as its cache file exists.
						executeDownLoad(task, drive, msgObj, cacheData);
					} 
					else 
					{
						// check file exists
						if (cacheData.cachePath != null
							&& cacheData.cachePath.length() > 0
							&& new File(cacheData.cachePath).exists()) {
								// just copy
								task.taskInfo.cached = true;
								// Marks the task as served from the cache; the clone made by pause
								// has this flag cleared.
								executeCopyTask(task, cacheData.cachePath);
						} 
						else
						{
							executeDownloadFile(task, drive, msgObj);
						}
					}
				}
			}
    } 
    
    /**
     * Hashes the cached file in the background and copies it only when the digest matches the
     * value stored with the cache entry. A mismatch, a missing file or a read error falls back to
     * a full download.
     */
    private void executeDownLoad(final GoogleDriveIOTask task, final Drive drive,final MsgObj msgObj,final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                 boolean result = false;
                 if(cacheData.cachePath != null && 
                         cacheData.cachePath.length() >0 && 
                         new File(cacheData.cachePath).exists()) 
                 {
                     Log.d(TAG, "executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
                     DigestInputStream dis = null;
                     try {
                         String md5 = null;
                         // The digest is SHA-512, even though the stored value and the local
                         // variable are named md5. The comparison only matches when the stored
                         // value was made the same way.
                         MessageDigest md = MessageDigest.getInstance("SHA-512");
                         dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                         byte[] buff = new byte[262144];
                         // The data read here is discarded. DigestInputStream feeds every byte
                         // into md as it is read, 256 KiB (262144 bytes) per call.
                         while(dis.read(buff) > 0) {
                             if(isCancelled()) {
                                 break;
                             }
                         }
                        
                         // After a cancel the digest covers only part of the file. It is never
                         // used, because a cancelled AsyncTask does not call onPostExecute.
                         byte[] checksum = dis.getMessageDigest().digest();
                         md5 =  byteArrayToHex(checksum);
                         if(DBG){
                              Log.d(TAG,"md5:"+md5);
                         }
                         
                         // A cache entry without a stored digest never matches, so the file is
                         // downloaded again.
                         if (cacheData.md5 != null && cacheData.md5.length() > 0) 
                         {
                         	 if(cacheData.md5.equals(md5))
                         	 {
                         	     result = true;
                         	 }
                         }
                     } 
                     catch (NoSuchAlgorithmException e) {
                         Log.e(TAG,e.toString());
                      } 
                     catch (IOException e) {
                        Log.e(TAG,e.toString());
                     } 
                     catch (Exception e) {
                    	Log.e(TAG,e.toString());
                     } finally {
                        try {
                            dis.close();
                        } 
                        catch (Exception e) {
                        }
                     }
                }
                return result;
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG){
                    Log.d(TAG,"executeDownLoad result:"+result);
                }
                task.executeDownloadOperation = null;
                if(task.isCancel() == true || task.isPause() == true) {
                    return;
                }
                // A match copies the cached file through executeCopyTask; otherwise the file is
                // fetched from Drive.
                if (result) {
                    executeCopyTask(task,cacheData.cachePath);
                }
                else
                {
                    executeDownloadFile(task, drive, msgObj);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }
    
    /**
     * Downloads one Drive file into a temp file, resuming from the temp file's length with an HTTP
     * Range request. On success it hands the file to executeMoveTask for its final name; on
     * failure the error code decides between dropping the group and retrying.
     */
    private void executeDownloadFile (final GoogleDriveIOTask task,final Drive drive,final MsgObj msgObj) 
    {
        File tmpfile = new File(task.taskInfo.getTmpPath());

        // A fresh download (progress 0) never appends to a leftover temp file; it takes the next
        // free name instead. With progress above 0, the existing temp file is kept, so the
        // download continues from its end.
        while (task.taskInfo.getProgress() == 0 && tmpfile.exists()) 
        {
          tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
        }
        final File constTmpFile = tmpfile;
        // The chosen temp path is stored on the task, so cancel and the error handling delete the
        // file actually used.
        task.taskInfo.setTmpPath(tmpfile.getAbsolutePath());
        if(DBG){
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d(TAG, "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d(TAG, "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
    	}
		Log.d(TAG,"executeDownloadFile fileName = "+task.taskInfo.getFileName());
		task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
			//use to update the progress
			private long curProcess = 0;
			private long lastProcess = 0;

			private volatile int errorCode;
			private volatile String errorString;         

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                RandomAccessFile rf = null;
                InputStream in = null;
                try 
                {
                    long progress = 0;
                  	if(DBG){
                          Log.d(TAG, "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId+" task.taskInfo.srcPath:"+task.taskInfo.srcPath);
                    }
                  	// A task without a source URL returns false with errorCode 0, which
                  	// isRemovedByErrorCode treats as recoverable.
                  	if (task.taskInfo.srcPath == null ||
                  			task.taskInfo.srcPath.length() <= 0)
                  	{
                  		return false;
                  	}
                  	// resume from the bytes already in the temp file
                  	rf = new RandomAccessFile(constTmpFile, "rw");
                  	// The temp file's current length is the resume offset. It can differ from
                  	// taskInfo.progress, which only follows the progress reports.
                  	progress = rf.length();
                  	rf.seek(progress); 
                  	if(DBG){
                          Log.d(TAG,"seek progress:"+progress+" task.taskInfo.progress:"+task.taskInfo.progress);
                  	}
                  	// Example: size 10,485,760 bytes with 2,097,152 already on disk leaves
                  	// 8,388,608 bytes; shifting right by 10 gives 8192 KiB. If that is more than
                  	// getAvailSpace returns for the destination, the task fails with code 3.
                  	long size = (task.taskInfo.size - progress) >> 10; /* KB */
                  	if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                  	  Log.e(TAG, "executeDownloadFile insufficient storage");
                  	  errorCode = 3;
                  	  errorString = "insufficient storage";
                  	  return false;
                  	}
                  	HttpHeaders header = new HttpHeaders();
	                // Requests everything from the resume offset to the end, so the response bytes
	                // line up with the seek above. With offset 0 this asks for the whole file.
	                header.setRange("bytes="+progress+"-");
	                // Built through the Drive client's request factory, so the request carries the
	                // account's authorisation.
	                HttpRequest req = drive.getRequestFactory().buildGetRequest(new GenericUrl(task.taskInfo.srcPath));
	                req.setHeaders(header);
	                HttpResponse resp = req.execute();
	                in = resp.getContent();
	                if (in != null) 
                    {
                        // Copies in 10 KiB blocks and publishes the running total after each
                        // block.
                        byte[] buffer = new byte[10*1024];  
                        long total = progress == 0?  0 : progress;
                        int nRead = 0;
                        while ((nRead = in.read(buffer, 0, buffer.length)) > 0) 
                        {
                            rf.write(buffer, 0, nRead);
                            total += nRead;
                            if (DBG) {
                                Log.d(TAG, "nRead:" + nRead + " curProcess:" + total + " task.taskInfo.size:"+ task.taskInfo.size);
                            }
                            publishProgress(total,task.taskInfo.size);
                            // isCancelled turns true when pause or cancel calls cancel(true).
                            // Returning here keeps the partial temp file for a later resume.
                            if(isCancelled())
                            {
                              return false;
                            }
                        }
                        if(DBG){
                            Log.d(TAG,"nRead:"+nRead+" total:"+total+" task.taskInfo.size:"+task.taskInfo.size);
                        }
                        // A stream that ends before the expected size counts as a failure, and the
                        // partial file stays for a retry. Example: size 1000, the stream ends
                        // after 800 bytes, so result is false with errorCode 0, which is retried.
                        // A size of 0 always counts as complete.
                        if ((nRead == -1) && (total < task.taskInfo.size)) 
                        {
                            result = false;
                        }
                        else
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        if(DBG){
                            Log.d(TAG, "downloadOperation - inputStream is null");
                        }
                    }
              
                } 
                catch (UserRecoverableAuthIOException e) {
                Log.e(TAG, e.toString());
                errorCode = 2;
                errorString = e.getMessage();
                } 
                catch(GoogleJsonResponseException e)
                {
                    Log.e(TAG, e.toString());
                    errorCode = getErrMsg(e);
                    errorString = e.getMessage();
                }
                catch (FileNotFoundException e) {
                  Log.e(TAG, e.toString());
                  // A temp file that cannot be opened maps to 104.
                  errorCode = 104;
                  errorString = e.getMessage();
                } 
                catch (IOException e) {
                  Log.e(TAG, e.toString());
                  errorCode = 206;
                  errorString = e.getMessage();
                } 
                catch (Exception e) {
                  Log.e(TAG, e.toString());
                  errorCode = 999;
                  errorString = e.getMessage();
                  
                } finally {
                    // Both streams are closed before onPostExecute runs, so the temp file can be
                    // renamed there.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (rf != null) {
                            rf.close();
                        }
                    } catch (Exception e) {
                    }
                }
                return result;
            }
            
            @Override
            protected void onProgressUpdate(Long... values) {
    			if (task.isCancel() == false && task.isPause() == false) 
    			{
                    // setup update UI
                		curProcess = values[0];
                		if(DBG){
                			Log.d(TAG, "executeDownloadFile curProcess:" + curProcess+ " values[1]:"+values[1]);
                		}
                		task.taskInfo.progress = curProcess;
                		// Progress is also written to mCurTask.taskInfo, which is the same object
                		// unless mCurTask has been replaced.
                		mCurTask.taskInfo.progress = curProcess;
                		if ((curProcess - lastProcess > values[1] * 0.01)
                				|| (curProcess - lastProcess > 524288L)) 
                		{
                			sendOnTaskProcess(task.taskInfo,values[1], curProcess);
                			lastProcess = curProcess;
                		}
    			}
            }
            
            @Override
            protected void onCancelled() {
                Log.d(TAG, "downloadOperation onCancelled");
                // As with uploads, a cancelled attempt restarts the retry count.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
            	if (DBG) {
                    Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d(TAG, "  result = " + result);
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG,
                            "  isfirst = "
                                    + (task.taskInfo == task.getGroup()
                                            .getChildAt(0)));
                    Log.d(TAG, "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                if(task.isCancel() == true || task.isPause() == true) {
                    return;
                }
                // The temp file is complete. The final progress is reported, the destination
                // folder is made sure to exist, and executeMoveTask renames the temp file into
                // place.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size, task.taskInfo.size);
                    
                    // move to normal path, createdirector
                    File file = new File(task.taskInfo.getDstPath());
                    String parentPath = file.getParent();
                    File parentFile = new File(parentPath);
                    if (!parentFile.exists()) {
                        /* OK, make sure the path above path available */
                        parentFile.mkdirs();
                    } 
                    executeMoveTask(task, constTmpFile, file);
                } 
                else if (isRemovedByErrorCode(errorCode) == 0) {
                    // error remove
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    
                    //For remove temporal file
                    File file = new File(task.taskInfo.getTmpPath());
                    // Group-dropping errors delete the temp file, since no retry will resume it.
                    boolean isSuccess = file.delete();
                    if(DBG){
                        Log.d(TAG, "isSuccess:"+isSuccess);
                    }
                    removeGroupAndStartNewOne(task.getGroup());
                } 
                else if (isRemovedByErrorCode(errorCode) == 2) {
                    // account remove
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    // Account errors drop the group too, but the temp file is left on disk.
                    removeGroupAndStartNewOne(task.getGroup());
                } 
                else {
                    // 1) update task ui
                    // 2) recoverable error for pause/resume
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    if (DBG) {
                        Log.d(TAG, "downloadOperation tryCounter:"
                                + task.taskInfo.tryCounter
                                + " mCurTask.taskInfo.taskId:"
                                + mCurTask.taskInfo.taskId);
                    }
                    // Retries keep the temp file, so the next attempt resumes from its length. The
                    // limit and the steps are the same as for upload retries.
                    if (isNetworkConnected(task.context)
                            && task.taskInfo.tryCounter <= 100) {
                        task.setStatus(6, false);
                        resume(mCurTask.taskInfo.taskId);
                    } else {
                        // failed remove
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }
    
    /**
     * Moves a finished temp file to its destination. If that name is taken, the next available
     * name is chosen and recorded in the request's FileObj list. A failed rename falls back to
     * copyFile. Success saves the file to the download cache and moves to the next task.
     */
    private void executeMoveTask(final GoogleDriveIOTask task,
            final File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            
            private File destFile;
            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                // 0) init
                Boolean result = false;
                destFile = params[0];
                // Example: if /sdcard/Download/b.txt already exists, getNextAvailableFileName is
                // applied until an unused name is found. That name is then written back to the
                // FileObj with the same file id.
                if (destFile.exists()) {
                    destFile = new File(
                            FileUtility.getNextAvailableFileName(destFile
                                    .getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(
                                FileUtility.getNextAvailableFileName(destFile
                                        .getAbsolutePath()));
                    }
                    Log.d(TAG, "executeMoveTask destFile.getName():"+destFile.getName());
                    // update uuid and name
                    MsgObj.FileObj[] infos = task.taskInfo.getCopyfile();
                    // Only FileObj entries whose id equals this task's Drive file id are renamed,
                    // so only the request's own items can match, not files found inside folders.
                    if(infos != null){
                        for (MsgObj.FileObj fileObj : infos) 
                        {
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId()))
                            {
                                if (DBG){
                                    Log.d(TAG,"executeMoveTask equals");
                                }
                                fileObj.setFileName(destFile.getName());     
                            }
                        }
                        task.taskInfo.setCopyfile(infos);
                    }
                }

                // 1)  rename
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // 2) rename to success
                boolean renameSuccess = oriFile.renameTo(destFile);
                if (DBG){
                    Log.d(TAG,"executeMoveTask renameSuccess:"+renameSuccess);
                }
                // 3) copyto
                if (!renameSuccess) {
                    // renameTo fails, for example across file systems, so the temp file is copied
                    // instead; if the copy fails too, the task fails with 206.
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if (copySuccess) {
                        result = true;
                    } else {
                        result = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                } else {
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d(TAG, "  errorCode   = " + errorCode);
                    Log.d(TAG, "  errorString = " + errorString);
                    Log.d(TAG, "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
                }
                // Even a finished move is not reported when the task was paused or cancelled in
                // the meantime.
                if(task.isCancel() || task.isPause()) {
                    return;
                }
                if(DBG){
                    Log.d(TAG,"executeMoveTask result:"+result);
                }
                if (result) {
                    // The final path becomes the cache entry for this file id and modified time,
                    // where a later download of the unchanged file can find it.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(), task.taskInfo.getFileId(),
                            task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(),
                            task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    // The task name is updated to the name actually used, which differs when a
                    // name clash forced a new one.
                    task.taskInfo.setFileName(destFile.getName()); 
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    // A move failure sets status 6 but neither retries nor drops the group.
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new File[] { dstFile });
    }

    /**
     * Copies a cached file to the destination after a space check.
     */
    private void executeCopyTask(final GoogleDriveIOTask task,
            final String cachePath) {
        
        // Runs on mIOTaskExecutor like the transfers, so the copy waits for any earlier stage to
        // finish.
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;
            
            @Override
            protected Boolean doInBackground(Void... params) 
            {
                Boolean result = false;
                // Example: a 3,145,728-byte file shifted right by 10 needs 3072 KiB free at the
                // destination; otherwise the copy fails with code 3.
                long fileSize = task.taskInfo.size >> 10 ;
                if (fileSize > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                    Log.e(TAG, "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    result = false;
                } else {
                    File srcFile = new File(cachePath);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    // Same rule for name clashes as in executeMoveTask: the next available name is
                    // taken and written back to the matching FileObj entries.
                    if (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile
                                .getAbsolutePath()));
                        while (dstFile.exists()) {
                            dstFile = new File(
                                    FileUtility.getNextAvailableFileName(dstFile
                                            .getAbsolutePath()));
                        }
                        Log.d(TAG, "executeMoveTask dstFile.getName():"+dstFile.getName());
                        // update uuid and name
                        MsgObj.FileObj[] infos = task.taskInfo.getCopyfile();
                        if(infos != null)
                        {
                            for (MsgObj.FileObj fileObj : infos) 
                            {
                                if(fileObj.getFileId().equals(task.taskInfo.getFileId()))
                                {
                                    if(DBG){
                                        Log.d(TAG,"executeMoveTask equals");
                                    }
                                    fileObj.setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(infos);
                        }
                    }
                    // Path and file name are updated before copying, so the task carries the name
                    // actually written.
                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    task.taskInfo.setFileName(dstFile.getName());
                    
                    // The cached file may be an earlier download at its final path, so it is
                    // copied and stays where it is.
                    boolean renameSuccess = false;
                    if(DBG){
                        Log.d(TAG,"executeCopyTask renameSuccess:"+renameSuccess);
                    }
                    if (renameSuccess) {
                        result = true;
                    } else
                    {
                        BufferedInputStream inBuff = null;
                        BufferedOutputStream outBuff = null;
                        try 
                        {
                            inBuff = new BufferedInputStream(
                                    new FileInputStream(srcFile));
                            outBuff = new BufferedOutputStream(
                                    new FileOutputStream(dstFile));
                            byte[] b = new byte[1024 * 4];
                            long process = 0;
                            long total = srcFile.length();
                            int len = 0;
                            // The loop also stops when the AsyncTask is cancelled. onPostExecute
                            // is not called in that case, so the partial copy is never reported as
                            // done.
                            while ((len = inBuff.read(b)) != -1 && !isCancelled()) 
                            {
                                outBuff.write(b, 0, len);
                                process += len;
                                publishProgress(process, total);
                            }
                            // Flushed before result is set to true; close in the finally block
                            // then has nothing left to write.
                            outBuff.flush();
                            result = true;
                        } 
                        catch (FileNotFoundException e) {
                            Log.e(TAG, e.toString());
                            result = false;
                            errorCode = 104; 
                            errorString = e.getMessage();
                        } 
                        catch (IOException e) {
                            Log.e(TAG, e.toString());
                            result = false;
                            errorCode = 206;
                            errorString = e.getMessage();
                        } 
                        catch (Exception e) {
                        	Log.e(TAG, e.toString());
                            result = false;
                            errorCode = 999;
                            errorString = e.getMessage();
                        } 
                        finally {
                            try {
                                if(inBuff != null)
                                {
                                    inBuff.close();
                                }
                            } catch (Exception e) 
                            {}
                            try {
                                if(outBuff != null)
                                {
                                    outBuff.close();
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
                return result;
            }
            
            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress from a paused or cancelled copy is dropped.
                if(task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if (DBG){
                    Log.d(TAG, "executeCopyTask curProcess:" + curProcess
                            + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;
                if ((curProcess - lastProcess > values[1] * 0.01)
                        || (curProcess - lastProcess > 524288L)) 
                {
                	sendOnTaskProcess(task.taskInfo,values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute start ------");
                    Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                    Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                    Log.d(TAG, "  cachePath = " + cachePath);
                    Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d(TAG, "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared so that a later cancel or pause does not try to stop this finished copy.
                task.copyOperation = null;
                if(task.isCancel() == true || task.isPause() == true) {
                    return;
                }
                // A copied file completes the task like a download does: status 5, then the next
                // task.
                if (result) {
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }
    
    /**
     * A reconnect restarts the current task only when it is not cancelled, not paused and not
     * running. Its retry counter is reset, so it gets up to 100 attempts again.
     */
    @Override
    void onNetworkConnection() {
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }
    
    /**
     * Drops queued groups whose account is no longer on the device: all groups when there are no
     * Google accounts at all, otherwise only groups whose account name is missing. A download temp
     * file of a cancelled current task is deleted.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context)
    {
    	Log.d(TAG, "cancelAllTaskByLoginAccount");
    	AccountManager acMgr = AccountManager.get(context);
        Account[] googledriveAccount = acMgr.getAccountsByType(GOOGLE_TYPE);
        /*when no account, should clear the task group list and DB, then stop current task*/
    	if (googledriveAccount.length == 0) 
    	{
    	    if(DBG){
                Log.d(TAG,"cancelAllTaskByLoginAccount googledriveAccount.length == 0 remove googledrive data!");
            }
    	    // With no accounts, the running task is cancelled and every group removed; nothing is
    	    // started, because nothing remains.
    	    if(mTaskInfoGroupsList.size() > 0)
            {
        		if(mCurTask != null)
        		{
        		    mCurTask.cancel();
        			  if(mCurTask.taskInfo.getTaskType() == 0)
        			  {
        			      File file = new File(mCurTask.taskInfo.getTmpPath());
        			      boolean isSuccess = file.delete();
        			      if(DBG){
        			          Log.d(TAG, "isSuccess:"+isSuccess);
        			      }
        			  }
        			  
        		}
        		
    	        // Iterates from the end, so removing index i does not shift the groups not yet
    	        // visited.
    	        for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) 
    	        {
    	            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
    	            sendOnTaskStateChanged(curGroup.currentTask(),2);
    	            removeGroup((GoogleDriveTaskInfoGroup)curGroup);
    	        }
    	    }
    	}
    	else
    	{
    		// 1) get tokens
    	    boolean isStartNewTask = false;
    	    for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) 
    	    {
    	        GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
    	        String accountName = curGroup.getAccountName();
    	        
    	        // 2)  check, if tokens not contains accounts. remove them 
    	        if(isContainsAccountName(googledriveAccount,accountName))
    	        {
    	            if(DBG){
    	                Log.d(TAG,"cancelAllTaskByLoginAccount contains accountName:"+accountName);
    	            }
    	        } 
    	        else // not contains
    	        {
    	            if(DBG){
                        Log.d(TAG,"cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                    }
    	            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName))
    	            {
    	                if(DBG){
                            Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
    	                }
    	                // A new task is started only when a removed group is the one mCurTask
    	                // belongs to.
    	                isStartNewTask = mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) || isStartNewTask;
    	                mCurTask.cancel();
    	    			if(mCurTask.taskInfo.getTaskType() == 0)
    	    			{
    	    			    File file = new File(mCurTask.taskInfo.getTmpPath());
    	    			    boolean isSuccess = file.delete();
    	    			    if(DBG){
    	    			        Log.d(TAG, "isSuccess:"+isSuccess);
    	    			    }
    	    			}
    	            }
    	            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
    	        }
    	    }
    	    // After pruning, the head of the queue becomes mCurTask and starts unless it is
    	    // paused.
    	    if (isStartNewTask && mTaskInfoGroupsList.size() > 0)
    	    {
    	        GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
    	        mCurTask = new GoogleDriveIOTask(newGroup.getContext(),(GoogleDriveTaskInfo) newGroup.currentTask());
    	        if(!mCurTask.isPause()) {
    	            executeTask(mCurTask);
    	        }
    	    }
    	}
    }
    
    /**
     * Exact, case-sensitive match of accountName against the device accounts' names.
     */
    private boolean isContainsAccountName(Account[] account,String accountName)
    {
        for(int i=0;i<account.length;i++)
        {
            if(accountName.equals(account[i].name))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes queued groups whose files lie on a removed volume, judged by the current task's
     * destination for downloads and its source for uploads. It starts the next group when the
     * running one was removed.
     */
    @Override
    void onSdcardRemoved(Context context,ArrayList<String> mRemovedSdcardList) 
    {
        if (DBG) 
        {
            Log.d(TAG, "----- [onSdcardRemoved] start ------");
            Log.d(TAG, "mRemovedSdcardList.size:"+mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        
        // 1) is mCur?,then remove it
        if(mTaskInfoGroupsList.size() > 0)
        {
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) 
            {
                GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                
                /*  mCurTask.taskInfo. getDstPath() will be made sure exist. */
                String destPath = "";
                // Type 0 downloads write to dstPath; uploads read from srcPath.
                if(curGroup.currentTask().getTaskType() == 0) /* destpath*/
                {
                    destPath = curGroup.currentTask().dstPath;
                }
                else /* srcpath*/
                {
                    destPath = curGroup.currentTask().srcPath;
                }

                if(isRemoveGroup(mRemovedSdcardList,destPath))
                {
                    if(DBG){
                        Log.d(TAG,"onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
                    }
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))
                    {
                        if(DBG){
                            Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        }
                        // The running group is removed, so a new head has to be started below.
                        isStartNewTask = true;
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0)
                        {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG){
                                Log.d(TAG, "isSuccess:"+isSuccess);
                            }
                        }          
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
                else
                {
                    if(DBG){
                        Log.d(TAG,"onSdcardRemoved not contains destPath:"+destPath);
                    }
                }
            }
        }
        
        if(DBG){
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()+" isStartNewTask:"+isStartNewTask);
        }
        // 2) then start new one extenal sdcard if the one running is removed.
        if (mTaskInfoGroupsList.size() > 0) 
        {
            // If the running group survived, it keeps running and mCurTask stays as it is.
            if(isStartNewTask)
            {
                GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newGroup.getContext(),(GoogleDriveTaskInfo) newGroup.currentTask());
                if (DBG) {
                    Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask);
                }
            }
            else
            {
                if (DBG) 
                {
                    Log.d(TAG, "don't need to start new task!");
                }
            }
        } else {
            // An emptied queue leaves nothing to run.
            mCurTask = null;
        }
        if (DBG)
        {
            Log.d(TAG, "----- [onSdcardRemoved] end ------");
        }
    }
    
    /**
     * Cancels the first group that contains taskId. The matched task is reported with state 2 and
     * the whole group is removed; the next group is started when the removed one was running.
     */
    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [cancel] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // check task is cancel or is empty task group
        if (mTaskInfoGroupsList.size() > 0
                && taskId != null
                && taskId.length() > 0) 
        {
            boolean bFound = false;
            TaskInfoGroup curGroup;
            for (int i=0; i < mTaskInfoGroupsList.size(); i++) 
            {
                curGroup = mTaskInfoGroupsList.get(i);
                for (int j=0; j < curGroup.getCount(); j++) 
                {
                    if (DBG) {
                        Log.d(TAG, "taskId="+taskId+" curGroup.getCount():" + curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if(DBG){
                        Log.d(TAG, "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) {
                            Log.d(TAG,"cancel notify cancel action");
                        }
                        // State 2 is reported for the matching task, even when the group's current
                        // task is a different one.
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                //not mCurTask, just remove the group
                if (bFound == true) {
                    if(DBG){
                        Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                    }
                    // Only the running group needs its transfer stopped and a successor started;
                    // any other group is just removed.
                    if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))
                    {
                        if(DBG){
                            Log.d(TAG,"cancel removeGroupAndStartNewOne");
                        }
                        if(mCurTask != null)
            		    {
                            mCurTask.cancel();
                            // A download's temp file is deleted, since the removed group will
                            // never resume it.
                            if(mCurTask.taskInfo.getTaskType() == 0)
                            {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG){
                                    Log.d(TAG, "isSuccess:"+isSuccess);
                                }
                            } 
            		    }
                        removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup) curGroup);
                    }
                    else
                    {
                        if(DBG){
                            Log.d(TAG,"cancel removeGroup");
                        }
                        removeGroup((GoogleDriveTaskInfoGroup) curGroup);
                    }
                    break;
                } 
                else 
                {
                    if (DBG) {
                        Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [cancel] end ------");
        }
    }

    /**
     * Pauses the running task when it has this id. Otherwise it finds the group that holds taskId
     * and marks that group's current task paused, storing status 3 without a callback.
     */
    @Override
    void pause(String taskId) {
        
        if (DBG) {
            Log.d(TAG, "----- [pause] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // check task is cancel or is empty task group
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&!mCurTask.isPause()) 
        {
            if(DBG){
               Log.d(TAG," @@ found @@ ");
            }
            mCurTask.pause();
            // For downloads, a clone with cached cleared replaces the paused task in the group and
            // becomes mCurTask, so resume starts from a new object. The paused original keeps
            // status 3, and its late AsyncTask callbacks return early.
            if(mCurTask.isDownLoadTask())
            {
                // task to db list
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo)mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new GoogleDriveIOTask(mCurTask.context,taskInfo);
            }
        } 
        else if (mTaskInfoGroupsList.size() > 0
                && taskId != null
                && taskId.length() > 0)
        {
            boolean bFound = false;
            for (int i=0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j=0; j < curGroup.getCount(); j++) 
                {
                    if (DBG) {
                        Log.d(TAG, "taskId="+taskId+" curGroup.getCount():" + curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if(DBG){
                        Log.d(TAG, "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound == true) {
                    if(DBG){
                        Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                    }
                    // A temporary IOTask is enough, since setStatus works on the task info alone;
                    // the status is written to the database and no callback is sent.
                    GoogleDriveIOTask task = new GoogleDriveIOTask(
                            curGroup.getContext(),(GoogleDriveTaskInfo) curGroup.currentTask());
                    task.setStatus(3, false);
                    break;
                } 
                else 
                {
                    if(DBG){
                        Log.d(TAG,"  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [pause] end ------");
        }
    }

    /**
     * Resumes the running task when it has this id and is neither cancelled nor running,
     * restarting its transfer with executeTask. For any other task, only status 4 is stored for
     * its group's current task, without a callback.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d(TAG, "----- [resume] start ------");
            Log.d(TAG, "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d(TAG, "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        // check task is cancel or is empty task group
        if (mCurTask != null &&mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) 
        {
            // resume sets status 4; the transfer methods set status 1 when they start work.
            mCurTask.resume();
            executeTask(mCurTask);
        } 
        else if (mTaskInfoGroupsList.size() > 0
                && taskId != null
                && taskId.length() > 0)
        {
            boolean bFound = false;
            for (int i=0; i < mTaskInfoGroupsList.size(); i++) 
            {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j=0; j < curGroup.getCount(); j++) 
                {
                    if (DBG) {
                        Log.d(TAG, "taskId="+taskId+" curGroup.getCount():" + curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if(DBG){
                        Log.d(TAG, "taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) 
                    {
                        bFound = true;
                        break;
                    }
                }
                if (bFound == true) 
                {
                    if(DBG){
                        Log.d(TAG, " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                    }
                    GoogleDriveIOTask task = new GoogleDriveIOTask(curGroup.getContext(),
                            (GoogleDriveTaskInfo) curGroup.currentTask());
                    // Status 4 is not a pause, so removeGroupAndStartNewOne starts this task once
                    // its group becomes the head of the queue.
                    task.setStatus(4, false);
                    break;
                }
                else 
                {
                    if(DBG){
                        Log.d(TAG,"  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "----- [resume] end ------");
        }
    }
    
    /**
     * Writes the task's current status to its row. For statuses 6 and 3 it also writes the
     * progress and upload URL a later resume needs. The value stored is the status at the moment
     * the runnable runs; newStatus is only logged.
     */
    private void updateTaskStatus(GoogleDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("task_state", Integer.valueOf(task.taskInfo.status));
            if(DBG){
                Log.d(TAG,"updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            }
            // failed or paused tasks keep their progress and upload url for resuming
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if(DBG){
                    Log.d(TAG,"updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
                }
                values.put("task_progress", Long.valueOf(task.taskInfo.progress));
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }
            int d = mDBProvider.update("googledrive_resume_table",
                    values, selection, selectionArgs);
            if (d == 0) {
                Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName
                        + " newstatus = " + newStatus);
            }
        }
    }
    
    /**
     * Inserts or updates the group row keyed by group_uuid. A query checks for an existing row
     * first, so writing a group twice leaves one row.
     */
    private void writeGroupToDB(GoogleDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() start ----");
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = new String[] { group.getUuid() };
            Cursor cur = mDBProvider.query("google_task_group_table",
                    ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, selection, selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                cur.close();
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", Long.valueOf(group.getTotalFileSize(false)));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", Integer.valueOf(group.getAppType()));
            values.put("group_account_name", group.getAccountName());
            if (DBG) {
                Log.d(TAG, "  group.getId()    =" + group.getUuid());
            }
            if (DBG) {
                Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            }
            if (DBG) {
                Log.d(TAG, "  group.getAppName() =" + group.getAppName());
            }
            if (DBG) {
                Log.d(TAG, "  group.getAppType() =" + group.getAppType());
            }
            if (!hasExit) {
                if (mDBProvider.insert("google_task_group_table", values) < 0) {
                    Log.e(TAG, "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("google_task_group_table", values, selection, selectionArgs);
                if (d == 0) {
                    Log.e(TAG, "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) {
            Log.d(TAG, "---- writeGroupToDB() end ----");
        }
    }
    
    /**
     * Inserts one row per task of the group through one writable handle. It stops at the first
     * failed insert, leaving the rows already inserted in place.
     */
    private void writeTaskToDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            for (int i = 0; i < group.getCount(); i++) {
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo) group.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", Integer.valueOf(taskInfo.status));
                values.put("task_type", Integer.valueOf(taskInfo.taskType));
                values.put("directory", Integer.valueOf(taskInfo.isDirectory ? 1 : 0));
                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);
                values.put("file_size", Long.valueOf(taskInfo.size));
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", Long.valueOf(taskInfo.progress));
                values.put("task_upload_url", taskInfo.uploadUrl);
                values.put("file_dst_path", taskInfo.dstPath);
                if (mDBProvider.insert(db, "googledrive_resume_table", values) < 0) {
                    Log.e(TAG, "insert db fail");
                    return;
                }
            }
        }
    }
    
    /**
     * Used only for invalid groups found while loading; they are deleted by row id because their
     * uuid may be missing.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByID for " + id);
        }
        if (mDBProvider != null) {
            String selection = "(_id = ?)";
            String[] selectionArgs = new String[] { "" + id };
            int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
            }
        }
    }
    
    /**
     * Removes only the group row; removeTaskByGroupUUId deletes the task rows separately.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) {
            Log.d(TAG, "removeGroupFomeDbByUUID for " + groupId);
        }
        if (mDBProvider != null) {
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = new String[] { groupId };
            int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
            }
        }
    }
    
    /**
     * Deletes every task row of the group in one statement.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) {
            Log.d(TAG, "removeTaskByGroupId for " + groupId);
        }
        if (mDBProvider != null) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = new String[] { groupId };
            int lines = mDBProvider.delete("googledrive_resume_table", selection, selectionArgs);
            if (DBG) {
                Log.d(TAG, "removeTaskByGroupId lines = " + lines);
            }
        }
    }
    
    /**
     * Loads the saved groups with their tasks. A group without uuid or token, or one that ends up
     * with no tasks, is collected and deleted after the cursor is closed, so only groups with
     * tasks are returned.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<GoogleDriveTaskInfoGroup> taskInfoGroups = new ArrayList<GoogleDriveTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("google_task_group_table",
                    ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Column positions follow ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP; changing
                    // that array's order changes what is read here.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    String accountName = cur.getString(6);
                    if (uuid != null && uuid.length() != 0 && token != null && token.length() != 0) {
                        GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setAccountName(accountName);
                        readTaskFromDB(newGroup);
                        if (newGroup.getCount() > 0) {
                            taskInfoGroups.add(newGroup);
                        } else {
                            invalidGroupIds.add(Integer.valueOf(id));
                            invalidGroupsUUIDs.add(uuid);
                            Log.e(TAG, "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    } else {
                        Log.e(TAG, "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(Integer.valueOf(id));
                        invalidGroupsUUIDs.add(uuid);
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }
            if (DBG) {
                Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            }
            // drop groups that could not be restored
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i).intValue();
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) {
                        Log.d(TAG, "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    }
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }
    
    /**
     * Rebuilds a group's tasks from googledrive_resume_table in cursor order and works out how far
     * the group had got: progressIndex counts tasks with status 5, and progressSize adds up their
     * file sizes.
     */
    private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = new String[] { group.getUuid() };
            Cursor cur = mDBProvider.query("googledrive_resume_table",
                    ConstantValue.COLS_GOOGLEDRIVE, selection, selectionArgs, null, null, null);
            if (cur != null) {
                int progressIndex = 0;
                long progressSize = 0;
                while (cur.moveToNext()) {
                    // Indexes follow ConstantValue.COLS_GOOGLEDRIVE; index 12 is not read back.
                    int tasktype = cur.getInt(3);
                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(tasktype, group);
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
                        Log.d(TAG, "----- [readTaskFromDB]  start ------");
                        Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                        Log.d(TAG, "  status = " + taskInfo.getStatus());
                        Log.d(TAG, "----- [readTaskFromDB]  end ------");
                    }
                    // A single row with status 2 discards the whole group. Its tasks are cleared,
                    // so readTaskGroupFromDB finds the group empty and deletes it.
                    if (taskInfo.status == 2) {
                        if (DBG) {
                            Log.w(TAG, "group is canceled");
                        }
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    // finished tasks count towards the group progress
                    if (taskInfo.status == 5) {
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }
                    group.addTask(taskInfo);
                }
                // Example: four rows with statuses 5, 5, 1, 0, where the first is a 100-byte file
                // and the second a folder, give progressIndex 2 and progressSize 100.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }
                if (DBG) {
                    Log.d(TAG, "readTaskFromDB(), progressIndex=" + group.getProgressIndex()
                            + " ProgressSize=" + group.getProgressSize());
                }
            }
            if (cur != null) {
                cur.close();
            }
        }
    }
    
    /**
     * Wraps one task info for execution, keeping the context and the handles of whichever
     * AsyncTask stages are running, so that cancel and pause can stop them. Each stage's
     * onPostExecute clears its own handle.
     */
    class GoogleDriveIOTask
    {
        Context context;
        GoogleDriveTaskInfo taskInfo;
        /**
         * Handles for the download, checksum, cache-copy and upload stages; each is null while its
         * stage is not running.
         */
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        
        GoogleDriveIOTask(Context context, GoogleDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }
        
        public GoogleDriveTaskInfoGroup getGroup() {
            return (GoogleDriveTaskInfoGroup) taskInfo.getGroup();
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
        
        /**
         * Changes the status only for a task that is not cancelled. A real change is saved on
         * mAddTaskExecutor and reported if sendCallback is set. Setting status 3 again re-sends
         * the callback without writing; initDb uses this to re-announce a paused task.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d(TAG, "----- [GoogleDriveIOTask] setStatus start ------");
                Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
                Log.d(TAG, "  last status = " + taskInfo.getStatus());
                Log.d(TAG, "  new  status = " + newState);
                Log.d(TAG, "----- [GoogleDriveIOTask] setStatus end ------");
            }
            if (!isCancel()) {
                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            updateTaskStatus(GoogleDriveIOTask.this, newState);
                        }
                    });
                    if (sendCallback) {
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else {
                    if (taskInfo.getStatus() == 3) {
                        if (sendCallback) {
                            sendOnTaskStateChanged(taskInfo, newState);
                        }
                    }
                }
            }
        }
        
        /**
         * Status 2, set by cancel, turns every later setStatus on this task into a no-op.
         */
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

        /**
         * Stops any running stage with interruption, then sets status 2; after that the task can
         * no longer change status.
         */
        void cancel() {
            
            if (DBG) {
                Log.d(TAG, "----- [GoogleDriveIOTask] cancel start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [GoogleDriveIOTask] cancel end ------");
            }
            
            // Only a running task has AsyncTasks to stop; status 2 is set in either case.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if(executeDownloadOperation != null) {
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
            setStatus(2, true);
        }
        
        /**
         * Stops the running stage and sets status 3. A task that is neither running nor at status
         * 0 is left unchanged.
         */
        void pause() {
            if (DBG) {
                Log.d(TAG, "----- [GoogleDriveIOTask] pause start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  progress = " + taskInfo.getProgress());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [GoogleDriveIOTask] pause end ------");
            }
            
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
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }
        
        /**
         * Only sets status 4; the caller starts the transfer.
         */
        void resume() {
            if (DBG) {
                Log.d(TAG, "----- [GoogleDriveIOTask] resume start ------");
                Log.d(TAG, "  fileName = " + taskInfo.getFileName());
                Log.d(TAG, "  status = " + taskInfo.getStatus());
                Log.d(TAG, "  isRunning() = " + isRunning());
                Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d(TAG, "----- [GoogleDriveIOTask] resume end ------");
            }
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }
    
    /**
     * A task group that also stores a token, the account name used to build the Drive client for
     * its tasks.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup
    {
        /**
         * Saved as group_token and required when groups are reloaded; readTaskGroupFromDB discards
         * groups without it.
         */
        private String token = null;
        
        public String getToken() 
        {
            return token;
        }

        public void setToken(String token) 
        {
            this.token = token;
        }
        
        public GoogleDriveTaskInfoGroup(Context context, String groupId, String token) 
        {
            super(context, GoogleDrive.this.getCloudType(), groupId);
            this.token = token;
        }
        
    }
    
    /**
     * Adds Drive-specific state to a task: the local parent path for uploads, the Drive file id,
     * whether the task was served from the cache, and the resumable upload URL.
     */
    final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable
    {
        private String parentPath = null;
        private String fileId = null;
        /**
         * Set when the file was served by copying from the download cache; the clone made by pause
         * has it cleared.
         */
        private boolean cached = false;
        
        /**for google drive breakpoiont transmission*/
        private String uploadUrl = null;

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
                
        public GoogleDriveTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, GoogleDrive.this.getCloudType(), group);
        }
        
        /**
         * Copies every field into a new task of the same type and group. Object fields such as
         * msgObj, replyto and copyfile are shared with the original, not copied.
         */
        @Override
        protected Object clone() {
            GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(getTaskType(), getGroup());
            // base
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
            
            // google
            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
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
}
