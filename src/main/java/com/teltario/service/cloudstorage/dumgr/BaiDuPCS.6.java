package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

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

/**
 * Move and copy operations run on mIOTaskExecutor, a single thread, so they execute one at a time
 * in submission order and never touch the same destination directory concurrently.
 */
public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private BaiDuPCSIOTask mCurTask;

    /**
     * Maps both HTTP status codes and Baidu Open API error numbers to the internal error codes,
     * with anything unlisted becoming 999. Both kinds share one switch, so a new API number equal
     * to an existing HTTP status will not compile as a duplicate case label.
     */
    public static int parseErrMsg(int err) {
        int errCode;
        switch (err) {
            case 110:
                errCode = 2;
                break;
            case 400: // [400]Bad Request
                errCode = 5;
                break;
            case 401: // [401]Not authorized
                errCode = 2;
                break;
            case 404:// [404]Not Found
                errCode = 104;
                break;
            case 500: // [500]Internal Server Error
            case 501: // [501]Not Implemented
            case 503: // [503]Service Unavailable
                errCode = 205;
                break;

            /********* Error Code for BaiDu Open API ********/
            case 3:
                errCode=202;
                break;
            case 31023:
            case 31024:
                errCode = 5;
                break;
            case 31061:
                errCode = 105;
                break;
            case 31062:
                errCode = 6009;
                break;
            case 31063:
                errCode = 103;
                break;
            case 4:
            case 5:
            case 6:
            case 403: // [403]Forbidden
            case 31041:
            case 31042:
            case 31043:
            case 31044:
            case 31045:
            case 31046:
            case 31064:
            case 31110:
            case 31113:
            case 31114:
            case 31211:
                errCode = 108;
                break;
            case 31001:
            case 31002:
            case 31003:
            case 31021:
            case 31022:
            case 31025:
            case 31067:
            case 31068:
            case 31069:
            case 31070:
            case 31071:
            case 31072:
            case 31073:
            case 31081:
            case 31082:
            case 31083:
            case 31101:
            case 31102:
            case 31103:
            case 31141:
            case 31209:
            case 31210:
            case 31212:
            case 31213:
            case 31214:
            case 31215:
            case 31216:
            case 31217:
                errCode = 205;
                break;
            case 31079:
            case 31202:
            case 31206:
                errCode = 104;
                break;
            case 31065:
                errCode = 5;
                break;
            case 31066:
                errCode = 104;
                break;
            case 31111:
            case 31112:
                errCode = 5;
                break;
            case 31201:
            case 31203:
            case 31204:
            case 31205:
                errCode = 5;
                break;
            case 31207:
            case 31208:
                errCode = 5;
                break;
            case 31218:
                errCode = 3;
                break;
            case 31219:
                errCode = 301;
                break;
            case 31220:
                errCode = 302;
                break;
            case 31298:
            case 31299:
                errCode = 205;
                break;
            default:
                // UNKOWN
                errCode = 999;
                break;
        }

        return errCode;
    }

    /**
     * Handles HTTP status codes only. Unlike parseErrMsg, 403, 110 and the Baidu API numbers fall
     * through to 999 here, and 407, 502, 504 and 406 to 416 are mapped.
     */
    private int transformErrorCode(int statusCode) {
        Log.d("BaiDuPCS.java", "transformErrorCode errorCode:" + statusCode);
        int errCode;
        switch (statusCode) {
            case 401:// [401] Unauthorized
            case 407: // [407] Proxy Authentication Required
                errCode = 2;
                break;
            case 404: // [404]Not Found
                errCode = 104;
                break;
            case 500: // [500] Internal Server Error
            case 501: // [501] Not Implemented
            case 502: // [502] Bad Gateway
            case 503: // [503] Service Unavailable
            case 504: // [504] Gateway Timeout
                errCode = 205;
                break;
            case 400: // [400] Bad Request
            case 406: // [406] Not Acceptable
            case 411: // [411] Length Required
            case 412: // [412] Precondition Failed
            case 413: // [413] Request Entity Too Large
            case 414: // [414] Request-URI Too Large
            case 415: // [415] Unsupported media type
            case 416: // [416] Requested Range Not Satisfiable
                errCode = 5;
                break;
            default:
                errCode = 999;
                break;
        }
        return errCode;
    }

    @Override
    void onNetworkConnection() {
        // Resumes only a task that is still wanted and not already running. Resetting the try
        // counter gives it a fresh retry budget after reconnecting.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
            mCurTask.taskInfo.setTryCounter(0);
            executeTask(mCurTask);
        }
    }

    /**
     * Per-account task group that also carries that account's token.
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String accountName, String token) {
            super(context, getCloudType(), accountName);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Drops task groups whose account is no longer registered on the device. With no accounts of
     * this type left, every group is dropped.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount");
        AccountManager am = AccountManager.get(context);
        Account[] BaiDuPCSAccount = am.getAccountsByType("com.teltario.account.baidupcs");

        if (BaiDuPCSAccount.length == 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount BaiDuPCSAccount.length == 0 remove BaiDuPCS data!");
            }
            if (mTaskInfoGroupsList.size() > 0) {
                int i;
                TaskInfoGroup curGroup;

                // The running task is cancelled before its group is removed. For task type 0 its
                // temporary file is deleted too, so a partial file is not left behind.
                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File file = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = file.delete();
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                        }
                    }
                }
                for (i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                    curGroup = mTaskInfoGroupsList.get(i);
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
                }
            }
        } else {
            for (int i = 0; i < mTaskInfoGroupsList.size(); ++i) {
                BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String accountName = curGroup.getAccountName();
                if (isContainsAccountName(BaiDuPCSAccount, accountName)) {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                    }
                } else {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                    }
                    // Only the current task needs explicit cancelling; other tasks in the group go
                    // away with removeGroup.
                    if (mCurTask != null) {
                        if (mCurTask.getGroup().getAccountName().equals(accountName)) {
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
                            }
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) {
                                    Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }
            }
        }
    }

    /**
     * accountName must be non-null because equals is called on it. An empty account array returns
     * false.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; ++i) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a finished file into place on the IO executor. doInBackground runs off the UI thread
     * and onPostExecute on it.
     */
    private void executeMoveTask(final BaiDuPCSIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> operation =
                new AsyncTask<File, Void, Boolean>() {
                    private int errorCode;
                    private String errorString;
                    private File destFile;

                    @Override
                    protected Boolean doInBackground(File... params) {
                        destFile = params[0];

                        // On a name clash, candidate names are generated until one does not exist.
                        // The matching copy-file entry is renamed so the reported name matches the
                        // file actually written.
                        if (destFile.exists()) {
                            destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                            while (destFile.exists()) {
                                destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                            }
                            Log.d("BaiDuPCS.java", "executeMoveTask destFile.getName():" + destFile.getName());
                            MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();

                            if (copyFileObj != null) {
                                for (MsgObj.FileObj obj : copyFileObj) {
                                    if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask equals");
                                        obj.setFileName(destFile.getName());
                                    }
                                }
                                task.taskInfo.setCopyfile(copyFileObj);
                            }
                        }

                        // The new path is recorded before the rename is tried, so it holds the
                        // final target even when the fallback copy is used.
                        task.taskInfo.setDstPath(destFile.getAbsolutePath());
                        boolean renameSuccess = oriFile.renameTo(destFile);
                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask renameSuccess:" + renameSuccess);
                        boolean result;
                        if (renameSuccess) {
                            result = true;
                        } else {
                            // renameTo can fail, for example across file systems. A zero-byte file
                            // is then recreated empty rather than copied.
                            if (task.taskInfo.size == 0) {
                                try {
                                    destFile.createNewFile();
                                } catch (IOException e) {
                                    String strError = e.toString();
                                    Log.e("BaiDuPCS.java", strError);
                                    errorCode = 206;
                                    errorString = e.getMessage();
                                    return false;
                                }
                                result = true;
                            } else {
                                boolean isSuccess = copyFile(oriFile, destFile);
                                if (isSuccess) {
                                    result = true;
                                } else {
                                    errorCode = 206;
                                    errorString = "copy error!";
                                    result = false;
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute start ------");
                            Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                            Log.d("BaiDuPCS.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                            if (destFile != null)
                                Log.d("BaiDuPCS.java", "  dstFilePath = " + destFile.getAbsolutePath());
                            Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                            Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                            Log.d("BaiDuPCS.java", "  task.isCancel()=" + task.isCancel() + " task.isPause()=" + task.isPause());
                            Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute end ------");
                        }
                        // A task cancelled or paused while the move ran keeps its current status;
                        // the result is discarded.
                        if (task.isCancel() || task.isPause()) {
                            // ignore
                            return;
                        }
                        if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask result:" + result);
                        if (result) {
                            // Zero-byte files are not added to the download cache.
                            if(task.taskInfo.size != 0) {
                                DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                                        task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                                        task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName());
                            }
                            // Status 5 marks success and startNewTask moves the queue on. Status 6
                            // carries the error code and message set in doInBackground.
                            task.taskInfo.setFileName(destFile.getName());
                            task.setStatus(5, true);
                            startNewTask(task);
                        } else {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                };
        operation.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Places a file from cachePath at the task's destination, renaming when possible and copying
     * otherwise. The operation is stored on the task so it can be cancelled.
     */
    private void executeCopyTask(final BaiDuPCSIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Converts the size from bytes to KiB: 5,000,000 >> 10 = 4882. The check is only
                // meaningful if getAvailSpace reports the same unit.
                long dstFileSize = task.taskInfo.size >> 10;
                long availSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (dstFileSize > availSpace) {
                    Log.e("BaiDuPCS.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                // Same clash handling as executeMoveTask, but here the task's file name is also
                // updated before the rename.
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();

                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask equals");
                                obj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                boolean renameSuccess = srcFile.renameTo(dstFile);
                if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask renameSuccess:" + renameSuccess);
                boolean result;
                if (renameSuccess) {
                    result = true;
                } else {
                    // Fallback when rename fails. It copies in 4096-byte chunks and publishes
                    // progress after every chunk.
                    byte[] buf = new byte[4096];
                    int len = 0;
                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    try {
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        outBuff = new BufferedOutputStream(
                                new FileOutputStream(dstFile));
                        long max = srcFile.length();
                        long total = 0;
                        while ((len = inBuff.read(buf)) != -1) {
                            // AsyncTask cancellation stops the copy after the current chunk. The
                            // data written so far is still flushed.
                            if (isCancelled()) {
                                // cancel
                                break;
                            }
                            outBuff.write(buf, 0, len);
                            total += len;
                            publishProgress(new Long[]{Long.valueOf(total), max});
                        }
                        outBuff.flush();
                        result = true;
                    } catch (FileNotFoundException e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 104;
                        errorString = e.getMessage();
                        result = false;
                    } catch (IOException e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 206;
                        errorString = e.getMessage();
                        result = false;
                    } catch (Exception e) {
                        String strError = e.toString();
                        Log.e("BaiDuPCS.java", strError);
                        errorCode = 999;
                        errorString = e.getMessage();
                        result = false;
                    } finally {
                        // Close failures are ignored so they cannot replace the result already
                        // decided.
                        if (inBuff != null) {
                            try {
                                inBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (outBuff != null) {
                            try {
                                outBuff.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress is not reported for a cancelled or paused task, and lastProcess is not
                // advanced.
                if (task.isCancel() || task.isPause()) {
                    // ignore
                    return;
                }

                curProcess = values[0];
                if (DBG) {
                    Log.d("BaiDuPCS.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;
                // Reports only when progress has grown by more than 1% of the total or more than
                // 512 KiB since the last report. For 10 MiB (10,485,760 bytes), 1% is about
                // 104,858, so reports come every 26 chunks. For 100 MiB, the 512 KiB limit applies
                // first, every 129 chunks.
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cachePath);
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the cancel check so a finished operation is never left referenced
                // by the task.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    // ignore
                    return;
                }
                if (result) {
                    // Forces a final 100% report, because the throttle may have skipped the last
                    // chunk and a plain rename publishes no progress at all.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);

                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
