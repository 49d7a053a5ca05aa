/*
 * Process-wide entry point that binds one user session to home-cloud devices and queues transfer
 * and query tasks for it. init must run after initAppContext: it parses the token, creates or
 * replaces the UserContext, and hands the token to the tunnel connection manager. Each operation
 * method then looks up the device connection, wraps the request in a user task, adds it to the
 * context's task manager and returns a handle whose cancel removes that task. Both setters and
 * init are gated by HcConstants.isEnable, and isInited reports false while the gate is off.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDownloadInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileLastModifiedTime;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.io.File;
import java.util.ArrayList;

public class HomeCloudManager {
    private final static String TAG = "HomeCloudService";

    private static HomeCloudManager manager = null;

    private boolean DBG = HcConstants.DBG;

    /**
     * Last token parsed by init, shared with the tunnel connection manager and the user context.
     */
    private AppToken mAppToken = null;

    // There can be only once user context in the applications. Or you need to exit current context first, and then create a new context.
    private UserContext mUserContext = null;

    /**
     * Taken from the user context each time a context is created, so new tasks go to the current
     * user's queue.
     */
    private ITaskMananger mUserTaskManager = null;

    /**
     * Supplied by initAppContext; init refuses to run while it is null.
     */
    private Context mContext = null;

    private HomeCloudManager(){
    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static HomeCloudManager getInstance(){
        if(manager == null){
            manager = new HomeCloudManager();
        }
        return manager;
    }

    public UserContext getUserContext(){
        UserContext retUserContext = null;
        // Reads under the instance lock, the same lock init and setUserContext hold while
        // replacing the context.
        synchronized(this){
            retUserContext = mUserContext;
        }
        return retUserContext;
    }

    public void setUserContext(UserContext uc){
        // Ignored entirely while the feature gate is off.
        if(HcConstants.isEnable()){
            synchronized(this){
                mUserContext = uc;
            }
        }
    }

    public void initAppContext(Context context){
        if(HcConstants.isEnable()){
            mContext = context;
        }
    }

    /**
     * True only when the gate is on and a user context exists; all four operation methods check
     * this before using mUserContext.
     */
    public boolean isInited(){
        if(HcConstants.isEnable()){
            UserContext tempContext = getUserContext();
            return tempContext != null;
        } else {
            return false;
        }
    }

    public boolean init(String userID, String token, Handler messengerHandler){
        if(HcConstants.isEnable()){
            synchronized(this){
                // Checks run in order context, user ID, token; each failure returns false before
                // any field is changed.
                if(mContext == null){
                    Log.e(TAG, "init(), mContext is null");
                    return false;
                }
                if((userID == null) || (userID.length() == 0)){
                    return false;
                }
                if((token == null) || (token.length() == 0)){
                    return false;
                }
                String currentUserID = userID;
                mAppToken = AppToken.parse(token);
                // A token that fails to parse or validate sends message code 123 to the handler
                // and returns false.
                if(mAppToken == null || !mAppToken.isValid()){
                    Message msg = Message.obtain(null, 123, null);
                    messengerHandler.sendMessage(msg);
                    return false;
                }
                String currentUserWPN = mAppToken.getPassWord();
                // First login: builds a fresh context with the token's password, attaches the
                // token string and handler, and adopts its task manager.
                if(mUserContext == null){
                    mUserContext = new UserContext(mContext, currentUserID, currentUserWPN, mAppToken);
                    mUserContext.setToken(token);
                    mUserContext.setmRemoteStorageServiceMessenger(messengerHandler);
                    mUserTaskManager = mUserContext.getTaskMananger();
                    TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
                    return true;
                } else if(mUserContext.getUserId().equals(currentUserID) == false){
                    if(DBG)Log.d(TAG, "a new user...");
                    mUserContext.exit();
                    TunnelConnectionManager.INSTANTCE.exit();
                    mUserContext = null;
                    mUserContext = new UserContext(mContext, currentUserID, currentUserWPN, mAppToken);
                    mUserContext.setToken(token);
                    mUserContext.setmRemoteStorageServiceMessenger(messengerHandler);
                    mUserTaskManager = mUserContext.getTaskMananger();
                    TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
                    return true;
                }

                // Same user: only the parsed token is refreshed, in the tunnel manager and in the
                // context if it differs; the handler and stored token string are kept.
                TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
                if(!mUserContext.getAppToken().equals(mAppToken))
                    mUserContext.setAppToken(mAppToken);

                return true;
            }
        } else {
            Log.e(TAG, "init(), HcConstants.isEnable() is false");
            return false;
        }
    }

    public interface HomeCloudDownloadOpertationListener{
        public void onDownloadProgress(long progress);
        public void onDownloadCompleted();
        public void onDownloadFailed(int errCode, String errMsg);
    }

    public HomeCloudOperation download(Context context, String deviceId,
            File file, long progress, String srcFile, long size,
            HomeCloudDownloadOpertationListener listener) {
        if(DBG)Log.d(TAG, "HomeCloudManager::download start");
        HomeCloudOperation result = null;
        // Without a session the listener gets error 6004 and null is returned; with no listener
        // the method still ends by returning null.
        if(!isInited()){
            if(listener != null) {
                listener.onDownloadFailed(6004, "the connection has been canceled.");
                return null;
            }
        } else{
            // Gets the connection for deviceId from the current context's connection manager and
            // passes it into the task.
            HcConnection mConnection = mUserContext.getConnectionManager().getHcConnection(deviceId);
            UserTasks userTask = new Download(mUserContext, context, file, progress, srcFile, size, listener, mConnection);
            mUserTaskManager.addTask(userTask);
            // The cast requires the task manager obtained from the user context to be a
            // UserTaskManager.
            result = new HomeCloudOperation((UserTaskManager)mUserTaskManager, userTask);
        }
        return result;
    }

    public interface HomeCloudUploadOperationListener{
        public void onSaveTaskInfo(String taskid, String fileCheckSum);
        public void onUploadProgress(long progress);
        public void onUploadCompleted(String fileCheckSum);
        public void onUploadFailed(int errCode, String errMsg, String taskid, String fileCheckSum);
    }

    public HomeCloudOperation upload(String deviceId, File file,
            String fileName, long fileSize, String attribute, long progress,
            String destPath, boolean isDir, String transid, String fileCheckSum,
            HomeCloudUploadOperationListener listener) {
        if(DBG)Log.d(TAG, "HomeCloudManager::upload start");
        HomeCloudOperation result = null;
        if(!isInited()){
            if(listener != null) {
                // Same 6004 failure path as download, also passing transid and fileCheckSum back
                // unchanged.
                listener.onUploadFailed(6004, "the connection has been canceled.", transid, fileCheckSum);
                return null;
            }
        } else{
            HcConnection mConnection = mUserContext.getConnectionManager().getHcConnection(deviceId);
            UserTasks userTask = new Upload(mUserContext, file, fileName, fileSize, attribute, progress, destPath, isDir, transid, fileCheckSum, listener, mConnection);
            mUserTaskManager.addTask(userTask);
            result = new HomeCloudOperation((UserTaskManager)mUserTaskManager, userTask);
        }
        return result;
    }

    public interface HomeCloudGetFileModifiedTimeOpertationListener{
        public void onCompleted(String modifiedTime);
        public void onFailed(int errCode, String errMsg);
    }

    public HomeCloudOperation getModifiedTime(String deviceId, String entryId,
            boolean isFolder, int tryCounter,
            HomeCloudGetFileModifiedTimeOpertationListener listener) {
        if(DBG)Log.d(TAG, "HomeCloudManager:getModifiedTime start");
        HomeCloudOperation result = null;
        if(!isInited()){
            if(listener != null) {
                listener.onFailed(6004, "the connection has been canceled.");
                return null;
            }
        } else{
            HcConnection mConnection = mUserContext.getConnectionManager().getHcConnection(deviceId);
            // entryId, isFolder and tryCounter go to the task unchanged.
            UserTasks userTask = new GetFileLastModifiedTime(mUserContext, mConnection, entryId, isFolder, tryCounter, listener);
            mUserTaskManager.addTask(userTask);
            result = new HomeCloudOperation((UserTaskManager)mUserTaskManager, userTask);
        }
        return result;
    }
    public interface HomeCloudGetDownloadInfoOpertationListener{
        public void onCompleted(ArrayList<FsInfo> fileNameList);
        public void onFailed(int errCode, String errMsg);
    }
    public HomeCloudOperation getDownloadInfo(String srcDeviceId, MsgObj listReq,
            HomeCloudGetDownloadInfoOpertationListener listener) {
        if(DBG)Log.d(TAG, "HomeCloudManager:getDownloadInfo start");
        HomeCloudOperation result = null;
        if(!isInited()){
            if(listener != null) {
                listener.onFailed(6004, "the connection has been canceled.");
                return null;
            }
        } else{
            HcConnection mConnection = mUserContext.getConnectionManager().getHcConnection(srcDeviceId);
            // listReq is passed through as the caller built it; results reach the listener as a
            // list of FsInfo entries.
            UserTasks userTask = new GetDownloadInfo(mUserContext, mConnection, listReq, listener);
            mUserTaskManager.addTask(userTask);
            result = new HomeCloudOperation((UserTaskManager)mUserTaskManager, userTask);
        }
        return result;
    }

    /**
     * Handle returned to callers; it keeps the manager and the task so the queued task can be
     * withdrawn later.
     */
    public class HomeCloudOperation {
        UserTaskManager taskManager;
        UserTasks homeCloudUpTasks;
        private HomeCloudOperation(UserTaskManager taskManager, UserTasks userTasks) {
            this.homeCloudUpTasks = userTasks;
            this.taskManager = taskManager;
        }

        /**
         * Only a true argument removes the task from the manager; false does nothing.
         */
        public void cancel(boolean isCancel) {
            if (isCancel) {
                taskManager.removeTask(homeCloudUpTasks);
            }
        }

    }
}
