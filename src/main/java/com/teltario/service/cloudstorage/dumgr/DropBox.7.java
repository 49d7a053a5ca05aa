package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.session.TokenPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Holds a token per group next to the base group data; the cloud type comes from the enclosing
     * DropBox.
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
    
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropBox.DropboxTaskInfoGroup>();
    
    private DropBoxIOTask mCurTask;
    
    /**
     * One worker thread, so file moves and copies never overlap.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private void executeMoveTask(final DropBoxIOTask task,
        final File oriFile, final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                boolean result = true;
                if(destFile.exists()){
                    // Each call yields another candidate name; the loop runs until a name is free,
                    // so an existing file is never overwritten.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    if(DBG)Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj : copyFileObj){
                            if(DBG)Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():" + fileObj.getFileId());
                            // Copy entries for this source are renamed to match the free name
                            // actually used, and the array is stored back on the task.
                            if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)Log.d("DropBox.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                // The destination path is recorded before the rename, so it holds the chosen name
                // even when the move then fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = oriFile.renameTo(destFile);
                if(DBG)Log.d("DropBox.java", "executeMoveTask renameSuccess:" + renameSuccess);
                // renameTo fails across file systems, among other cases; the bytes are then copied
                // and only a failed copy ends as an error.
                if(!renameSuccess){
                    boolean copySuccess = copyFile(oriFile, destFile);
                    if(copySuccess){
                        result = true;
                    }else{
                        result = false;
                        errorCode = 206;  
                        errorString = "copy error!";
                    }
                }
                        
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG){
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A cancelled or paused task keeps its status; neither success nor failure is
                // applied.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if(DBG)Log.d("DropBox.java"," executeMoveTask, result:"+result);
                if(result){
                    // The cache entry gets the file name held before the rename below, while the
                    // path is already the new destination.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), 
                    		task.taskInfo.getTaskId(), task.taskInfo.getSrcPath(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                }else{
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    private void executeCopyTask(final DropBoxIOTask task,
            final String cachePath) {
        // Stored on the task while it runs and cleared in onPostExecute, so a non-null
        // copyOperation means a copy is still in flight.
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Size shifted right by 10, which divides by 1024 and drops the remainder:
                // 5,242,880 bytes gives 5120, and a file under 1024 bytes gives 0.
                long totalSize = task.taskInfo.size >> 10;
                // The check runs before anything is touched, so a short space check leaves source
                // and destination unchanged.
                if(totalSize > getAvailSpace(task.context, task.taskInfo.dstPath)){//insufficient storage
                    errorCode = 3;
                    errorString = "insufficient storage";
                    Log.e("DropBox.java", "executeCopyTask " + errorString);
                    return false;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                if(dstFile.exists()){
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()){
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null){
                        for(MsgObj.FileObj fileObj : copyFileObj){
                            if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)Log.d("DropBox.java", "executeMoveTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                boolean success = true;
                boolean renameSuccess = srcFile.renameTo(dstFile);
                if(DBG)Log.d("DropBox.java", "executeCopyTask renameSuccess:" + renameSuccess);
                if(renameSuccess){
                    success = true;
                }else{
                    // Rename failed (e.g. across file systems), so copy the bytes instead
                    BufferedInputStream in = null;
                    BufferedOutputStream out = null;
                    success = false;
                    try {
                        in = new BufferedInputStream(new FileInputStream(srcFile));
                        out = new BufferedOutputStream(new FileOutputStream(dstFile));
                        int len = 0;
                        byte[] buf = new byte[4096];
                        long process = 0;
                        long total = srcFile.length();
                        while ((len = in.read(buf)) != -1) {
                            // Checked before each write, so a cancel takes effect within one
                            // 4096-byte block.
                            if (isCancelled()) {
                                break;
                            }

                            out.write(buf, 0, len);
                            process += len;
                            publishProgress(process, total);
                        }
                        out.flush();
                        success = true;
                    } catch (FileNotFoundException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                
                return success;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // While paused or cancelled nothing is reported and lastProcess stays put, so the
                // next report measures from the last one sent.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if(DBG)Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                task.taskInfo.progress = curProcess;
                // Report after every 1% of the total or every 512 KB
                if ((curProcess - lastProcess) > (values[1] * 0.01) ||
                        (curProcess - lastProcess) > 524288L) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG){
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  cachePath = " + cachePath);
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                // Cleared before the cancel or pause check, so the handle is dropped even when the
                // result is thrown away.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    // A final report at size of size, so listeners see completion even if the last
                    // threshold was not crossed.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Returns {key, secret}, or null when accountMsg is null or the JSON cannot be parsed. Either
     * element is null when its field is absent. Any other non-String object must be a TokenPair,
     * or the cast throws.
     */
    private String[] createDropBoxTokenPair(Object accountMsg) {
        String[] keyPair = null;
        if(null != accountMsg){
            if(accountMsg instanceof String){
                String key = null;
                String secret = null;
                try{
                    JSONObject jsonObj = new JSONObject((String)accountMsg);
                    if(jsonObj.has("ASUS_DROPBOX_TOKEN_KEY")) {
                        key = (String)jsonObj.get("ASUS_DROPBOX_TOKEN_KEY");
                    }
                    if(jsonObj.has("ASUS_DROPBOX_TOKEN_SECRET")) {
                        secret = (String)jsonObj.get("ASUS_DROPBOX_TOKEN_SECRET");
                    }
                    if(DBG)Log.d("DropBox.java", "has key: " + (key != null) + "; has secret: " + (secret != null));
            	    // These are static and shared by every instance, and each call overwrites them
            	    // with the pair for this account form.
            	    APP_KEY = "YOUR_DROPBOX_APP_KEY";
                    APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
                    keyPair = new String[]{key, secret};
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "JSONException key null");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "Exception key null");
                }
            }else{
                // TokenPair accounts use a different app key pair
                TokenPair  mTk = (TokenPair)accountMsg;
                APP_KEY = "YOUR_DROPBOX_TOKENPAIR_APP_KEY";
                APP_SECRET = "YOUR_DROPBOX_TOKENPAIR_APP_SECRET";
                keyPair = new String[]{mTk.key, mTk.secret};
            }
        }
        
        return keyPair;
    }

    @Override
    void onNetworkConnection() {
        
        // Resumes only a held task that is not cancelled, paused or already running, and the retry
        // counter starts again from zero.
        if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()){
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }
    
    /**
     * Cancels and removes the tasks of Dropbox accounts that are no longer signed in.
     * @param context Context
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Log.d("DropBox.java", "cancelAllTaskByLoginAccount");
        AccountManager accountManager = AccountManager.get(context);
        Account[] dropboxAccount = accountManager.getAccountsByType("com.dropbox.android.account");
        // With no account of this type signed in, every group is dropped, not only those of one
        // account.
        if(dropboxAccount.length == 0){
            if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount dropboxAccount.length == 0 remove dropboxAccount data!");
            if(mTaskInfoGroupsList.size() > 0){
                if(null != mCurTask){
                    mCurTask.cancel();
                    // For task type 0 the file at the tmp path is also deleted; a failed delete is
                    // only logged.
                    if(mCurTask.taskInfo.getTaskType() == 0){
                        File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if(DBG)Log.d("DropBox.java", "isSuccess:" + isSuccess);
                    }
                }
                TaskInfoGroup infoGroup;
                for(int index = 0; index < mTaskInfoGroupsList.size(); index++){
                    infoGroup = mTaskInfoGroupsList.get(index);
                    // Listeners are told state 2 for each group's current task before the group is
                    // removed.
                    sendOnTaskStateChanged(infoGroup.currentTask(), 2);
                    removeGroup((DropboxTaskInfoGroup) infoGroup);
                }
            }
        }else{
            DropboxTaskInfoGroup infoGroup;
            for(int index = 0; index < mTaskInfoGroupsList.size(); index++){
                infoGroup = mTaskInfoGroupsList.get(index);
                String accountName = infoGroup.getAccountName();
                // Groups whose account is still signed in are left untouched.
                if(isContainsAccountName(dropboxAccount, accountName)){
                    if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                }else{
                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    // The running task is cancelled only when it belongs to the account being
                    // removed.
                    if(null != mCurTask && mCurTask.getGroup().getAccountName().equals(accountName)){
                        if(DBG)Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        mCurTask.cancel();
                        if(mCurTask.taskInfo.getTaskType() == 0){
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if(DBG)Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(infoGroup.currentTask(), 2);
                    removeGroup(infoGroup);
                }
            }
        }
    }
    
}
