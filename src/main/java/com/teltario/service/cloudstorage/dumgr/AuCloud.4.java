package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ExecutorService mAddTaskExecutor;
    private volatile ArrayList<String> canceList;
    private AuCloudIOTask mCurTask;

    
    /**
     * Fetches one page of media in an album and maps each entry to a FileObj. Returns null on a
     * non-200 status, a non-"ok" stat, any exception, and also when the page holds no media, so
     * callers cannot tell an empty album from a failure.
     */
    public MsgObj.FileObj[] getMediaListInAlbum(final String albumId, final String accessToken, final int numPerPage, final int curPage) {
        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp");
        // albumId, numPerPage and curPage are pasted into the query string as given. Example:
        // album "A1", 50 per page, page 2 gives "...&album_id=A1&per_page=50&page=2".
        String uri = "https://au-cloud-api.auone.jp/v1" + "/service?method=auone.photoapi.album.getMedia" + "&format=json" +
                "&album_id="+albumId+ "&per_page="+numPerPage+"&page="+curPage;

        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("Connection", "close");
        map.put("Content-Type", "text/plain");
        map.put("Authorization","Bearer "+accessToken);

        HttpHelper httpHelper = new HttpHelper();

        InputStream inputstream = null;
        MsgObj.FileObj [] returnFiles = null;
        try {
            HttpResponse response = httpHelper.doGet(uri, map);
            if(response.getStatusLine().getStatusCode() == 200) {
                inputstream = response.getEntity().getContent();
                if (inputstream != null) {
                    long size=response.getEntity().getContentLength();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum response.getEntity().getContentLength()="+size);
                    StringBuffer out = new StringBuffer();
                    byte[] b = new byte[4096];

                    // Reads the body in 4096-byte chunks until read() returns -1, so the length
                    // from getContentLength() is only logged, never relied on.
                    for (int count; (count = inputstream.read(b)) != -1;) {
                        out.append(new String(b, 0, count));
                    }

                    String temp = out.toString();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp: " + temp);
                    JSONObject auCloudJsonObject = new JSONObject(temp);

                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                    String stat = auCloudObject.getStat();
                    if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum stat:" + stat);
                    if(stat.equals("ok")) {
                        AuCloudJsonUtil.Response rsp = auCloudObject.getResponse();
                        int totalSize = rsp.getMediaListCount();
                        if (DBG) Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);

                        AuCloudJsonUtil.MediaFile[] mediaFiles = rsp.getMediaList();

                        // A null or zero-length media list leaves returnFiles null rather than an
                        // empty array.
                        if (mediaFiles != null && mediaFiles.length > 0) {
                            returnFiles = new MsgObj.FileObj[mediaFiles.length];
                            for (int i = 0; i < mediaFiles.length; i++) {
                                String fileName = mediaFiles[i].getMediaTitle();
                                String fileId = mediaFiles[i].getMediaId();
                                // The album listing carries no size, so every entry is reported
                                // with size 0 and as a plain file.
                                long fileSize = 0;
                                boolean isDirectory = false;
                                String modifyTime = mediaFiles[i].getMediaUpdateTime();
                                // The times are parsed in the device's default time zone. Example:
                                // "2014-01-02 03:04:05" becomes the epoch milliseconds of that
                                // local moment.
                                SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                long modifyTimeInLong=0;
                                // Any parse failure is logged and leaves the time at 0, so one bad
                                // timestamp does not drop the entry.
                                try {
                                    Date d=format.parse(modifyTime);

                                    //string -> millisecond
                                    modifyTimeInLong=d.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                String createTime = mediaFiles[i].getMediaCreateTime();
                                long createTimeInLong=0;
                                try {
                                    Date d=format.parse(createTime);
                                    createTimeInLong=d.getTime();
                                } catch (ParseException e) {

                                    e.printStackTrace();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                                returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, 0.0, modifyTimeInLong, (isDirectory ? "DWR" : "-WR"),false);
                                returnFiles[i].setFileId(fileId);
                                returnFiles[i].setCreateTime(createTimeInLong);
                                returnFiles[i].setParentId(albumId);
                                
                                // hasNextPage belongs to the whole page but is copied onto every
                                // entry as hasChild, so a caller can read it from any element to
                                // decide whether to ask for curPage + 1.
                                boolean hasNextPage = rsp.getHasNextPage()==1?true:false;
                                returnFiles[i].setHasChild(hasNextPage);

                                if (DBG) Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId 
                                		+ "; file parent path: " + albumId + "; isDirectory: " + isDirectory + "; create time: " + returnFiles[i].getCreateTime() + "; modify time: " + modifyTime + "; fileSize: " + fileSize+ "; hasNextpage:"+hasNextPage);
                            }

                        }
                    } else {
                        int errCode = auCloudObject.getErrorCode();
                        String errMsg = auCloudObject.getErrorMessage();
                        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, error code: " + errCode + "; error message: " + errMsg) ;
                        returnFiles = null;
                    }
                } else {
                    Log.e("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, response is null") ;
                }
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode) ;
            }
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getMediaListInAlbum: " + albumId + " ERROR!!, " + e.getMessage()) ;
            returnFiles = null;
        } finally {
            // Runs on every path. The helper is shut down before the stream is closed, and a
            // failure while closing is ignored.
            httpHelper.shutDown();
            if(inputstream != null) {
                try {
                    inputstream.close();
                    inputstream = null;
                } catch (IOException e) {
                }
            }
        }
        return returnFiles;
    }
    
    /**
     * Tests write access by way of a probe subfolder under fullPath. Any exception counts as not
     * writable.
     */
    private boolean isFolderWritable(String fullPath) {
    	boolean isWritable = false;
        try {
        	if (DBG) Log.d("AuCloud.java", "download fullPath:" + fullPath);
        	
            // probe sub folder used to test write access
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("AuCloud.java", "download path:" + path);
            File file = new File(path);
            // The probe folder is deleted only when this call created it. A folder that already
            // existed is left in place and only its canWrite() is checked.
            if(!file.exists()) { 		
                // The result of mkdirs() is not checked. A folder that could not be created fails
                // the canWrite() test that follows.
                file.mkdirs();
                if(!file.canWrite()) {
                	Log.e("AuCloud.java", "download file.canWrite():" + file.canWrite());
                	return isWritable;
                }
                if (DBG) Log.d("AuCloud.java", "download file.canWrite()");                                        
                file.delete();
            } else {
            	if(!file.canWrite()) {
                	Log.e("AuCloud.java", "111 download file.canWrite():" + file.canWrite());
                	return isWritable;
                }
            }  
            isWritable = true;
        } catch (Exception e) {
        	Log.e("AuCloud.java", "download exception");
        	isWritable = false;
        }
        return isWritable;
    }
    
    /**
     * Maps an error id to 0 for 5, 201 and 209, to 2 for 2, and to 1 for anything else.
     */
    private int isRemovedByErrorCode(int id) {
    	int result = 1;
  		Log.d("AuCloud.java", "isRemovedByErrorCode errorCode:" + id);
    	
    	switch (id) {
    		case 5:
    		case 201:
    		case 209:
    			result = 0;
    			break;
    			   			
    		case 2:
   				result = 2;
   				break;   			
    			
    		default:
    			result = 1;
    			break;
    	}
    	return result;
    }
    
    /**
     * Expects obj to be a JSON string. Null, a non-String object, malformed JSON or a missing
     * "access_token" key all give null.
     */
    private String createAuCloudTokens(Object obj) {
        String token = null;
        if (obj == null) {
            return token;
        }
        if (obj instanceof String) {
            try {
                JSONObject tokens = new JSONObject((String)obj);
                if (tokens.has("access_token")) {
                    token = (String) tokens.get("access_token");
                }
                if (token == null) {
                    token = null;
                }
            } catch (JSONException e) {
                Log.d("AuCloud.java", e.toString());
                e.printStackTrace();
            }
        }
        return token;
    }
    
   
    /**
     * Validates the request, then builds and stores a task group on mAddTaskExecutor. Back on the
     * main thread it either starts the first download or queues the group behind the running one.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d("AuCloud.java", "download");
        Bundle bd = msg.getData();
        bd.setClassLoader(MsgObj.class.getClassLoader());

        final MsgObj msgObj = bd.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if(msgObj == null) {
            Log.e("AuCloud.java", "msgObj == null");
            // Errors raised before any task exists are always reported with opId 0.
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid MsgObj");
            return;
        }

        // The token is checked before the file list, the target path and the storage name. A
        // request missing several of these reports only the first failure, with code 999 or 5 as
        // the order decides.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token == null) {
            Log.e("AuCloud.java", "token == null");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid token");
            return;
        } 

        if((msgObj.getFileObjFiles() == null) || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("AuCloud.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 999, "Invalid fileObj");
            return;
        }
        if(msgObj.getFileObjPath() == null) {
            Log.e("AuCloud.java", "msgObj.getFileObjPath() == null");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 5, "Invalid fileObj");
            return;
        }

        if((msgObj.getStorageObj().getStorageName() == null) || (msgObj.getStorageObj().getStorageName().length() == 0)) {
            Log.e("AuCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            final int opId = 0;
            sendOnAddTaskError(msgObj, replyto, opId, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
            private volatile String msgId;
            private volatile int errorCode;
            private volatile String errorString;
            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                //check cancel task
                msgId= msgObj.getMsgId();
                // The first cancel check comes before any disk or network work, so an id cancelled
                // while queued costs nothing.
                if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                    Log.e("AuCloud.java", "cancel task!!");
                    return null;
                } else{
                	if (DBG) Log.d("AuCloud.java", "download(), start at = " + System.currentTimeMillis());
                    //create group
                    AuCloudTaskInfoGroup taskInfoGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(),token);

                    taskInfoGroup.setAppName(msgObj.getAppName());
                    taskInfoGroup.setAppType(CloudFactory.getAppType(context,msgObj.getAppName()));
                    taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                    taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar()); 
                    if (DBG) Log.d("AuCloud.java", "download appName:" + msgObj.getAppName() + ", appType:" + taskInfoGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar());
                    
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();
                    String prefixPath = copyDir.getFullPath();

                    long size = 0;

                   	// An unwritable destination returns null before any listing is requested.
                   	// errorCode and errorString keep their defaults (0 and null) on this path.
                   	if(!isFolderWritable(copyDir.getFullPath())) {
                   		Log.e("AuCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                   	}
                    
                    try {                 
                        // IOException is reported as 206 and any other exception as 999, each with
                        // the exception message.
                        ArrayList<AuCloudTaskInfo> taskInfos = expandFiles(token, copyfile, "", taskInfoGroup);

                        if(taskInfos != null) {
                            for(AuCloudTaskInfo info : taskInfos) {
                                String dstPath = info.getDstPath();
                                // No separator is added between the two parts. Example: prefixPath
                                // "/sdcard/Download" and dstPath "/a.jpg" give
                                // "/sdcard/Download/a.jpg", and the temporary path
                                // "/sdcard/Download/a.jpg.tmp".
                                info.setDstPath(prefixPath + dstPath);
                                info.setTmpPath(copyDir.getFullPath() + dstPath + ".tmp");
                                info.setReplyto(replyto);
                                info.setCopyDir(copyDir);
                                info.setCopyfile(copyfile);
                                info.setMsgId(msgId);
                                info.setMsgObj(msgObj);
                                taskInfoGroup.addTask(info);
                                // size sums the byte sizes of all expanded tasks and becomes the
                                // group's total file size.
                                size += info.getSize();
                            }
                        }

                    } catch (IOException e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e("AuCloud.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }
                  
                    // Cancel is checked again because expanding the files can take long. A cancel
                    // that arrives during expansion still prevents anything from being written to
                    // the database.
                    Log.d("AuCloud.java", "download(), newGroup.getCount() = " + taskInfoGroup.getCount());

                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        Log.e("AuCloud.java", "11 cancel task!!");
                        return null;
                    } else {
                        if (taskInfoGroup.getCount() > 0) {
                           	// Only the first task's destination is checked for a removed external
                           	// card. All tasks share the same prefix.
                           	if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
                           		Log.e("AuCloud.java", "download, external sdcard is Removed!");
                           		return null;
                           	}                           	
                           	
                            taskInfoGroup.moveToFrist();
                            taskInfoGroup.setTotalFileSize(size);
                            // The tasks and the group are persisted in the background before the
                            // group is handed to the main thread.
                            writeTaskToDB(taskInfoGroup);
                            writeGroupToDB(taskInfoGroup);
                            return taskInfoGroup;
                        }
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                if (result == null) {
                    // The cancelled id is removed from canceList here so it does not keep matching
                    // later requests.
                    Log.e("AuCloud.java", "download, result is null");
                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        if (DBG) Log.d("AuCloud.java", "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString); 
                } else {
                	// Account removal is checked before cancellation, so a group for a removed
                	// account is always reported as "account is removed". Its stored rows are
                	// deleted on the executor, off the main thread.
                	if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                		mAddTaskExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());							
							}
						});
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        return;	
                	}
                    //check cancel task
                    if ((null != msgId) && (msgId.length() > 0) && canceList.contains(msgId)) {
                        // The group was already written to the database, so a cancel seen this
                        // late must delete those rows as well.
                        if (DBG) Log.d("AuCloud.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());							
							}
						});
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        // A download starts only when no group was queued before this one.
                        // Otherwise the new group waits in mTaskInfoGroupsList and is only
                        // announced with state 7.
                        boolean shouldRun = (mTaskInfoGroupsList.size() == 0);
                        Log.d("AuCloud.java", "download bShouldRun:" + shouldRun);
                        mTaskInfoGroupsList.add(result);
                        if(shouldRun) {
                            mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                            Log.d("AuCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
           					if(!mCurTask.isPause()) {
           						executeDownLoadTask(mCurTask, msgObj);  
           					} else {
           						mCurTask.setStatus(3, true);
           					}                  
                        } else {
                            Log.d("AuCloud.java", "download add new task");
                            sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                            // Adding a group also restarts a current task that is in error, and
                            // re-applies status 3 to a current task already in status 3.
                            if(mCurTask != null && mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask);
                            }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }
    
    /**
     * An empty account name, or no accounts of this type on the device, counts as removed.
     * Otherwise the account is removed only when no account of this type has that exact name.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean rc = true;
        if (accountName == null || accountName.length() == 0) {
            return rc;
        }

        AccountManager accountMgr = AccountManager.get(context);
        Account[] aucloudAccountList = accountMgr.getAccountsByType("com.teltario.account.aucloud");

        if (aucloudAccountList.length == 0 ) {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return rc;
        } else {
            if (DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");
        }

        for(int i=0; i< aucloudAccountList.length; i++) {
            if ( accountName.equals(aucloudAccountList[i].name) ) {
                rc = false;
                break;
            }
        }

        return rc;
    }


    /**
     * Carries the access token captured when the group was created, so every task in the group
     * uses that same token.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, getCloudType(), groupId);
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
