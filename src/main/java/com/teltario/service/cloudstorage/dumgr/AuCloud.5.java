package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private ExecutorService mIOTaskExecutor;

    /**
     * Routes one download task: an empty destination fails the task, a removed SD card aborts its
     * group, a directory is only created locally, and a file is either served from the cache or
     * fetched from the network.
     */
    private void executeDownLoadTask(AuCloudIOTask task, MsgObj msgObj) {
        String dstPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + dstPath);
        }
        if (DBG) {
            Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        }
        // An empty or null destination ends the task with error code 104 and final status 6, then
        // moves on to the next group.
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else if (isExternalSdcardRemoved(task.context, dstPath)) {
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            // This path reports state 2 without setting an error code or status on the task
            // itself.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            File file = new File(dstPath);
            File dstDir = new File(file.getParent());
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            // Directories carry no content. They are created locally, marked with status 5, and
            // the next task starts at once without any network call.
            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    file.mkdir();
                }
                task.setStatus(5, true);
                startNewTask(task);
                return;
            }
            if (DBG) {
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // Status 1 is set before the cancel and pause check. A task that is cancelled or
            // paused here keeps that status and nothing further runs.
            task.setStatus(1, true);
            if (!task.isCancel() && !task.isPause()) {
                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                if (cacheData == null) {
                    Log.d("AuCloud.java", "cacheData == null, begin to download");
                    executeDownloadFile(task, msgObj);
                    return;
                }
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // 20971520 is 20 * 1024 * 1024, so 20 MiB. Cached copies larger than that are
                // hashed in the background and reused only if the hash matches. Smaller copies are
                // reused as soon as the cache file exists.
                if (task.taskInfo.size > 20971520L) {
                    executeDownLoad(task, msgObj, cacheData);
                } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !new File(cacheData.cachePath).exists()) {
                    executeDownloadFile(task, msgObj);
                } else {
                    task.taskInfo.cached = true;
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }
    }

    /**
     * Hashes the cached file off the main thread and then either copies it or falls back to a
     * network download. This runs on mIOTaskExecutor, and onPostExecute runs on the main thread.
     */
    private void executeDownLoad(final AuCloudIOTask task, final MsgObj msgObj, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            protected Boolean doInBackground(Void... arg0) {
                String cacheMd5 = null;
                // A missing or empty cache path yields false, which leads to a fresh network
                // download.
                if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0) {
                    return Boolean.valueOf(false);
                }
                if (!new File(cacheData.cachePath).exists()) {
                    return Boolean.valueOf(false);
                }
                Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                MessageDigest md = null;
                DigestInputStream digestIn = null;
                // The read buffer is 262144 bytes, which is 256 KiB per read.
                byte[] data = new byte[262144];
                try {
                    md = MessageDigest.getInstance("SHA-512");
                    digestIn = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    // The loop only feeds bytes through the digest. If it is cancelled partway,
                    // the digest covers just part of the file.
                    do {
                    } while (digestIn.read(data) > 0 && !isCancelled());
                    byte[] digest = digestIn.getMessageDigest().digest();
                    cacheMd5 = AuCloud.this.byteArrayToHex(digest);
                    if (AuCloud.DBG) {
                        Log.d("AuCloud.java", "md5:" + cacheMd5);
                    }
                    try {
                        digestIn.close();
                    } catch (Exception e) {
                    }
                } catch (NoSuchAlgorithmException e2) {
                    Log.e("AuCloud.java", e2.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e3) {
                    }
                } catch (IOException e4) {
                    Log.e("AuCloud.java", e4.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e5) {
                    }
                } catch (Exception e6) {
                    Log.e("AuCloud.java", e6.toString());
                    try {
                        digestIn.close();
                    } catch (Exception e7) {
                    }
                } catch (Throwable th) {
                    try {
                        digestIn.close();
                    } catch (Exception e8) {
                    }
                    throw th;
                }
                // The SHA-512 hex string is compared with cacheData.md5. A null or empty stored
                // value counts as a mismatch, so the file is downloaded.
                if (cacheData.md5 == null || cacheData.md5.length() <= 0 || !cacheData.md5.equals(cacheMd5)) {
                    return Boolean.valueOf(false);
                }
                return Boolean.valueOf(true);
            }

            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                // The operation reference is cleared first, so a later cancel does not target a
                // finished AsyncTask.
                task.executeDownloadOperation = null;
                // A cancel or pause during hashing means neither the copy nor the download is
                // started.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result.booleanValue()) {
                    AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                } else {
                    AuCloud.this.executeDownloadFile(task, msgObj);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    private void executeDownloadFile(final AuCloudIOTask task, final MsgObj msgObj) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());
        // A fresh temp name is chosen only for a task with zero progress. Suffixed names are tried
        // until one is unused. A task with non-zero progress keeps its stored temp path.
        if (task.taskInfo.getProgress() == 0) {
            while (constTmpFile.exists()) {
                constTmpFile = new File(FileUtility.getNextAvailableFileName(constTmpFile.getAbsolutePath()));
            }
        }
        task.taskInfo.setTmpPath(constTmpFile.getAbsolutePath());
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        final File tmpFile = constTmpFile;
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // These fields are written on the background thread and read in onPostExecute on the
            // main thread.
            private volatile String errorString;
            private volatile int errorCode;
            // These are touched only in onProgressUpdate, which runs on the main thread.
            private long curProcess = 0;
            private long lastProcess = 0;

            protected Boolean doInBackground(Void... arg0) {
                boolean z = false;
                RandomAccessFile rf = null;
                InputStream in = null;
                HttpHelper httpHelper = new HttpHelper();
                try {
                    String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.getFileId();
                    if (AuCloud.DBG) {
                        Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                    }
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Connection", "close");
                    headers.put("Content-Type", "text/plain");
                    // The bearer token comes from the task's group, so every task in a group uses
                    // the same token.
                    headers.put("Authorization", "Bearer " + task.getGroup().token);
                    HttpResponse response = httpHelper.doGet(uri, headers);
                    // A non-200 status is mapped through transformDownloadErrorCode, and the task
                    // returns false with that code.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        int code = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java", "download fail, error code:" + code);
                        this.errorCode = AuCloud.this.transformDownloadErrorCode(code);
                        this.errorString = "exception code:" + this.errorCode;
                        httpHelper.shutDown();
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        if (rf != null) {
                            try {
                                rf.close();
                            } catch (IOException e2) {
                            }
                        }
                    } else {
                        in = response.getEntity().getContent();
                        if (in == null) {
                            Log.e("AuCloud.java", "download fail, response is null");
                            httpHelper.shutDown();
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e3) {
                                }
                            }
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (IOException e4) {
                                }
                            }
                        } else {
                            rf = new RandomAccessFile(tmpFile, "rw");
                            // The first chunk carries a header; the file size is read from its second Content-Length.
                            StringBuffer out = new StringBuffer();
                            byte[] buf = new byte[4096];
                            int nRead = in.read(buf, 0, buf.length);
                            out.append(new String(buf, 0, nRead));
                            String isString = out.toString();
                            Log.d("AuCloud.java", "isString: " + isString);
                            int i1 = isString.indexOf("Content-Length");
                            // The search starts 15 characters past the first match, so it finds
                            // the second occurrence.
                            int i2 = isString.indexOf("Content-Length", 15 + i1);
                            Log.d("AuCloud.java", "i1:" + i1 + ", i2:" + i2);
                            int size_start_index = i2;
                            String sizeIsString = isString.substring(size_start_index);
                            int index_enter = sizeIsString.indexOf("\n");
                            // Index 15 is the length of "Content-Length:". The end index,
                            // index_enter - 1, drops the character just before the newline.
                            String sizeString = sizeIsString.substring(15, index_enter - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);
                            long size = Long.parseLong(sizeString);
                            task.taskInfo.setSize(size);
                            // size >> 10 is the size divided by 1024. For example, 5242880 >> 10
                            // is 5120. Too little space yields error code 3.
                            if (size >> 10 > AuCloud.this.getAvailSpace(task.context, task.taskInfo.getDstPath())) {
                                Log.e("AuCloud.java", "executeDownloadFile insufficient storage");
                                this.errorCode = 3;
                                this.errorString = "insufficient storage";
                                httpHelper.shutDown();
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e5) {
                                    }
                                }
                                if (rf != null) {
                                    try {
                                        rf.close();
                                    } catch (IOException e6) {
                                    }
                                }
                            } else {
                                // Payload bytes are taken to start three bytes past the newline
                                // that ends the size line. The rest of the first chunk is written
                                // before the loop.
                                int offset = size_start_index + index_enter + 3;
                                rf.write(buf, offset, nRead - offset);
                                long total = (long) offset;
                                byte[] buffer = new byte[32768];
                                while (true) {
                                    nRead = in.read(buffer, 0, buffer.length);
                                    if (nRead <= 0) {
                                        break;
                                    }
                                    rf.write(buffer, 0, nRead);
                                    total += (long) nRead;
                                    // Progress is published only while total is at most the size,
                                    // so a reported value never exceeds the known size.
                                    if (total <= task.taskInfo.getSize()) {
                                        publishProgress(new Long[]{Long.valueOf(total), Long.valueOf(task.taskInfo.getSize())});
                                    }
                                    if (isCancelled()) {
                                        break;
                                    }
                                }
                                // Leaving the loop counts as success even after a cancel break. A
                                // cancelled AsyncTask runs onCancelled instead of onPostExecute,
                                // so no move follows.
                                z = true;
                                httpHelper.shutDown();
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e9) {
                                    }
                                }
                                if (rf != null) {
                                    try {
                                        rf.close();
                                    } catch (IOException e10) {
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e11) {
                    Log.e("AuCloud.java", "IOException:" + e11.toString());
                    // An IOException maps to 206 and any other exception maps to 999. Both paths
                    // return false.
                    this.errorCode = 206;
                    this.errorString = "IOException";
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e12) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e13) {
                        }
                    }
                } catch (Exception e14) {
                    Log.e("AuCloud.java", "IOException:" + e14.toString());
                    this.errorCode = 999;
                    this.errorString = "Exception";
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e15) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e16) {
                        }
                    }
                } catch (Throwable th) {
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e17) {
                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException e18) {
                        }
                    }
                    throw th;
                }
                return Boolean.valueOf(z);
            }

            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel()) {
                    if (!task.isPause()) {
                        this.curProcess = values[0].longValue();
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "executeDownloadFile curProcess:" + this.curProcess + " values[1]:" + values[1]);
                        }
                        task.taskInfo.progress = this.curProcess;
                        // Progress is mirrored into mCurTask, which may be a different object from
                        // task.
                        AuCloud.this.mCurTask.taskInfo.progress = this.curProcess;
                        // Reports are throttled to once per 1% of the total or per 524288 bytes
                        // (512 KiB), whichever comes first. For a 10 MiB file, 1% is about 104858
                        // bytes, so a report goes out roughly every 100 KiB. For 100 MiB, the 512
                        // KiB limit applies first.
                        if (((double) (this.curProcess - this.lastProcess)) > ((double) values[1].longValue()) * 0.01d || this.curProcess - this.lastProcess > 524288L) {
                            AuCloud.this.sendOnTaskProcess(task.taskInfo, values[1].longValue(), this.curProcess);
                            this.lastProcess = this.curProcess;
                        }
                    }
                }
            }

            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // A cancel resets the retry counter, so a later resume starts with the full retry
                // budget.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                // A cancel or pause that arrives after the transfer suppresses all completion
                // handling, including the move and the retry.
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        task.taskInfo.setTryCounter(0);
                        // A final full-size report is sent because throttling may have skipped the
                        // last update.
                        AuCloud.this.sendOnTaskProcess(task.taskInfo, task.taskInfo.getSize(), task.taskInfo.getSize());
                        File file = new File(task.taskInfo.getDstPath());
                        File dstDir = new File(file.getParent());
                        if (!dstDir.exists()) {
                            dstDir.mkdirs();
                        }
                        AuCloud.this.executeMoveTask(task, tmpFile, file);
                    } else if (AuCloud.this.isRemovedByErrorCode(this.errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(this.errorCode);
                        task.taskInfo.setErrorMsg(this.errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                        }
                        AuCloud.this.removeGroupAndStartNewOne(task.getGroup());
                    } else if (AuCloud.this.isRemovedByErrorCode(this.errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(this.errorCode);
                        task.taskInfo.setErrorMsg(this.errorString);
                        task.setStatus(6, true);
                        AuCloud.this.removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Any other code counts as retryable. The task fails only when the network
                        // is down or after more than 100 attempts.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + AuCloud.this.mCurTask.taskInfo.taskId);
                        }
                        if (!AuCloud.this.isNetworkConnected(task.context)) {
                            task.taskInfo.setErrorCode(this.errorCode);
                            task.taskInfo.setErrorMsg(this.errorString);
                            task.setStatus(6, true);
                        } else if (task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(this.errorCode);
                            task.taskInfo.setErrorMsg(this.errorString);
                            task.setStatus(6, true);
                        } else {
                            // Status 6 is set without final, and the download is resumed through
                            // mCurTask's id.
                            task.setStatus(6, false);
                            AuCloud.this.resume(AuCloud.this.mCurTask.taskInfo.taskId);
                        }
                    }
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

}
