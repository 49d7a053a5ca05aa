package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private BaiduPCSClient mBaiduPCSClient = null;

    /**
     * A single thread runs the cache hash checks one after another.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();;

    private List<String> md5 = new ArrayList<>();

    private BaiduPCSClient getBaiduPCSClient() {
        if (mBaiduPCSClient == null) {
            mBaiduPCSClient = new BaiduPCSClient();
        }

        return mBaiduPCSClient;
    }

    private MsgObj.FileObj getFileInfo(BaiduPCSClient api, MsgObj.FileObj file) {

        if (DBG) Log.d("BaiDuPCS.java", "getFileInfo");

        String fileName = null;
        String fileParentPathString = null;
        long fileSize = 0;
        long fileId = 0;
        Boolean isDirectory = false;
        long createTime = 0;
        long modifyTime = 0;
        BaiduPCSActionInfo.PCSMetaResponse ret = null;

        MsgObj.FileObj returnFileObj = null;

        String subfolderpath = "/apps/asus"
                + file.getFileParentPath() + "/" + file.getFileName();

        ret = api.meta(subfolderpath);
        // Returns null when meta gives no response or a nonzero error code.
        if (ret != null && ret.status.errorCode == 0) {
            BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
            // Times are multiplied by 1000, e.g. 5 becomes 5000, matching what FileObj receives as
            // a millisecond time.
            createTime = fileInfo.cTime * 1000L;
            modifyTime = fileInfo.mTime * 1000L;
            fileId = fileInfo.fsId;
            isDirectory = fileInfo.isDir;
            String filePathString = fileInfo.path;
            // Assumes the server path starts with "/apps/asus"; e.g. "/apps/asus/music/a.mp3"
            // becomes "/music/a.mp3", which splits to ["", "music", "a.mp3"], giving name "a.mp3"
            // and parent "/music/" (index 7).
            filePathString = filePathString.substring("/apps/asus".length());
            fileSize = fileInfo.size;

            if (filePathString != null) {
                String[] fileNameList = filePathString.split("/", -1);
                if (fileNameList != null && fileNameList.length != 0) {
                    fileName = fileNameList[fileNameList.length - 1];
                    // A path ending in "/" yields an empty last element, and lastIndexOf("")
                    // returns the length, so the parent becomes the whole path.
                    int index = filePathString.lastIndexOf(fileName);
                    fileParentPathString = filePathString.substring(0, index);
                }
            }
            returnFileObj = new MsgObj.FileObj(
                    fileName,
                    fileParentPathString,
                    isDirectory.booleanValue(),
                    fileSize,
                    modifyTime,
                    (isDirectory.booleanValue() ? "DWR" : "-WR"),
                    false);
            returnFileObj.setCreateTime(createTime);
            returnFileObj.setFileId(filePathString);
            returnFileObj.setParentId(fileParentPathString);
            returnFileObj.setSourceUri(subfolderpath);

            if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName
                    + "; fileId: " + fileId
                    + "; file parent path: " + fileParentPathString
                    + "; isDirectory: " + isDirectory
                    + "; create time: " + createTime
                    + "; modify time: " + modifyTime
                    + "; fileSize: " + fileSize
                    + "; file full path: " + filePathString
                    + "; ret.type: " + ret.type);
        }

        return returnFileObj;
    }

    /**
     * Returns null if listing fails and an empty array for an empty folder; entries come back
     * sorted by name, ascending.
     */
    private MsgObj.FileObj[] getFolderList(BaiduPCSClient api, String folderPath) {
        if (DBG) Log.d("BaiDuPCS.java", "GetFolderList");

        String fileName = null;
        String fileParentPathString = null;
        long fileSize = 0;
        long fileId = 0;
        Boolean isDirectory = false;
        long createTime = 0;
        long modifyTime = 0;
        BaiduPCSActionInfo.PCSListInfoResponse ret = null;
        MsgObj.FileObj[] returnFiles = null;

        ret = api.list(folderPath, "name", "asc");
        if (ret != null && ret.status.errorCode == 0) {
            List<BaiduPCSActionInfo.PCSCommonFileInfo> list = ret.list;
            int fileNumInFolder = list.size();
            if (DBG) Log.d("BaiDuPCS.java", "GetFolderList: browse in folder: " + folderPath + "; file num: " + fileNumInFolder);
            // we will move all the files we get to this list.
            returnFiles = new MsgObj.FileObj[fileNumInFolder];
            int i = 0;
            Iterator<BaiduPCSActionInfo.PCSCommonFileInfo> it = list.iterator();

            while (it.hasNext()) {
                BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = it.next();
                createTime = fileInfo.cTime * 1000L;
                modifyTime = fileInfo.mTime * 1000L;
                fileId = fileInfo.fsId;
                isDirectory = fileInfo.isDir;

                String filePathString = fileInfo.path; // like: /apps/asus/title.mp3, the /apps/asus prefix has to be removed
                filePathString = filePathString.substring("/apps/asus".length());

                fileSize = fileInfo.size;

                if (filePathString != null) {
                    String[] fileNameList = filePathString.split("/", -1);
                    if (fileNameList != null && fileNameList.length != 0) {
                        fileName = fileNameList[fileNameList.length - 1];
                        int index = filePathString.lastIndexOf(fileName);
                        fileParentPathString = filePathString.substring(0, index);
                    }
                }

                // add files to list;
                returnFiles[i] = new MsgObj.FileObj(
                        fileName,
                        fileParentPathString,
                        isDirectory.booleanValue(),
                        fileSize,
                        modifyTime,
                        (isDirectory.booleanValue()? "DWR" : "-WR"),
                        false);
                returnFiles[i].setCreateTime(createTime);
                returnFiles[i].setFileId(filePathString);
                returnFiles[i].setParentId(fileParentPathString);
                if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName
                        + "; fileId: " + fileId
                        + "; file parent path: " + fileParentPathString
                        + "; isDirectory: " + isDirectory
                        + "; create time: " + createTime
                        + "; modify time: " + modifyTime
                        + "; fileSize: " + fileSize
                        + "; file full path: " + filePathString);
                i++;
            }
        }

        return returnFiles;
    }

    /**
     * A null or empty name, or no accounts of this type, counts as removed; otherwise the account
     * is removed unless a name matches exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager am = AccountManager.get(context);
        Account BaiDuPCSAccountList[] = am.getAccountsByType("com.teltario.account.baidupcs");

        if (BaiDuPCSAccountList.length == 0) {
            if (DBG) Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList.length == 0 remove BaiDuPCS data!");
            return true;
        }

        if (DBG) Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList");

        for (int i = 0; i < BaiDuPCSAccountList.length; i++) {

            if (accountName.equals(BaiDuPCSAccountList[i].name)) {
                if (DBG) Log.d("BaiDuPCS.java", "accountName.equals(BaiDuPCSAccountList[i].name)");
                return false;
            }
        }

        return true;
    }

    private void executeDownLoadTask(final BaiDuPCSIOTask task, final MsgObj msgObj) {
        String path = task.taskInfo.getDstPath();
        if (DBG) Log.d("BaiDuPCS.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("BaiDuPCS.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);

        // With no destination, error 104 and status 6 are set and the group is dropped so the next
        // one can start.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The group is dropped so queued work does not stall on a missing card.
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("BaiDuPCS.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The parent directory is created for both files and folders; this requires the path to
        // have a parent component, since a bare name gives a null parent.
        File file = new File(path);
        String parentPath = file.getParent();
        File file1 = new File(parentPath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        // A folder only needs to exist locally: it is created, marked with status 5, and the next
        // task starts without any transfer.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  file.exists() = " + file.exists());
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                file.mkdir();
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            CacheData cacheData = null;
            // Status 1 is recorded before the cancel or pause check, so a task stopped here still
            // shows that state.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // The cache is keyed by file id, last-modified time and storage type, so a changed
            // remote file misses the cache.
            cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                    task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(),
                    task.taskInfo.getStorageType());
            
            if(cacheData == null){ 
                Log.d("BaiDuPCS.java", "cacheData == null, begin to download");
                executeDownloadFile(task, msgObj);      
            }else {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("BaiDuPCS.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                
                // files larger than 20 MB have their cached copy checked asynchronously
                if (task.taskInfo.size > 20971520L) {
                    executeDownLoad(task, msgObj, cacheData);
                } else {
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                        task.taskInfo.cached = true;
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task, msgObj);
                    }
                }
            }
        }
    }

    private  void executeDownLoad(final BaiDuPCSIOTask task, final MsgObj msgObj,
            final CacheData cacheData){
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                    Log.d("BaiDuPCS.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String md5 = null;
                    DigestInputStream dis = null;
                    try {
                        // SHA-512 is used despite the md5 names; the hex result must be in the
                        // same format as cacheData.md5 for the comparison below to ever succeed.
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), digest);

                        byte[] buff = new byte[256 * 1024];
                        while ((dis.read(buff) > 0) && (!isCancelled()));
                        byte[] sha1hash = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(sha1hash);
                        if (DBG) Log.d("BaiDuPCS.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } catch (IOException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", e.toString());
                    } finally {
                        try {
                            // dis stays null if the digest or stream could not be created; the
                            // exception from close is swallowed here.
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    // Any failure above leaves md5 null, so the result is false and the file is
                    // downloaded again.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) Log.d("BaiDuPCS.java", "executeDownLoad result:" + result);
                // Cleared on the main thread so the task no longer holds a finished operation.
                task.executeDownloadOperation = null;
                // A pause or cancel that arrives while hashing discards the result: neither the
                // copy nor the download starts.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, msgObj);
                }

            }

        }.executeOnExecutor(mIOTaskExecutor);
    }
}
