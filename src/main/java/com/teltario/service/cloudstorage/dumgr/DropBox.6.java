package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    private DropBoxIOTask mCurTask;
    /**
     * A single thread runs the download work, so only one transfer is active at a time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private void executeDownloadFile(final DropBoxIOTask task) {

        File constTmpFile = new File(task.taskInfo.getTmpPath());
        // Only a fresh download (progress 0) moves to a free name; with saved progress the
        // existing temp file is kept, because the resume offset is read from its length.
        while (task.taskInfo.getProgress() == 0 && constTmpFile.exists()) {
            constTmpFile = new File(FileUtility.getNextAvailableFileName(constTmpFile.getAbsolutePath()));
        }

        task.taskInfo.setTmpPath(constTmpFile.getAbsolutePath());

        if (DBG) {
            Log.d("DropBox.java","----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java","  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java","  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("DropBox.java","----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        final File fConstTmpFile = constTmpFile;

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // These field initializers run when the AsyncTask is constructed on the calling
            // thread, before doInBackground starts.
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected void onProgressUpdate(Long... values) {

                // Progress arriving after a pause or cancel is dropped, so the stored progress
                // stays where it was.
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;

                    // Reports only when progress has grown by more than 1% of the total or more
                    // than 512 KiB, whichever is smaller. For 10 MB the 1% step (about 105 KB)
                    // applies; for 100 MB the 512 KiB step does.
                    if ((curProcess - lastProcess) > (0.01 * values[1])
                            || (curProcess - lastProcess) > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    RandomAccessFile rf = new RandomAccessFile(fConstTmpFile, "rw");
                    // The resume offset is the temp file's actual length, not taskInfo.progress,
                    // and seeking to the end makes each write append after the bytes already on
                    // disk.
                    long progress = rf.length();
                    rf.seek(progress);

                    if (DBG) Log.d("DropBox.java","seek progress:" + progress +
                            " task.taskInfo.progress:" + task.taskInfo.progress);

                    // The remaining bytes are shifted into KiB before the free-space check, e.g.
                    // size 5,242,880 with 1,048,576 on disk gives 4,194,304 >> 10 = 4096.
                    long needSize = (task.taskInfo.size - progress) >> 10;
                    if (needSize > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return false;
                    }
                    DropboxAPI.DropboxInputStream in = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, progress);

                    if (in != null) {
                        long curProgress = 0;
                        try {
                            // The count starts at the resume offset, so the reported progress
                            // covers the whole file and not just this session.
                            if (progress != 0) curProgress = progress;

                            int BUF_SIZE = 20480;
                            byte[] buf = new byte[BUF_SIZE];
                            int nRead;
                            while (true) {
                                nRead = in.read(buf, 0, BUF_SIZE);
                                if (nRead == -1) break;
                                rf.write(buf, 0, nRead);

                                curProgress = curProgress + nRead;
                                if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " curProcess:" + curProgress +
                                    " task.taskInfo.size:" + task.taskInfo.size);
                                publishProgress(curProgress, task.taskInfo.size);
                                // Cancellation is checked once per 20 KiB chunk. Bytes already
                                // written stay in the temp file.
                                if (isCancelled()) {
                                    in.close();
                                    rf.close();
                                    return false;
                                }
                            }
                            if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " total:" + curProgress +
                                    " task.taskInfo.size:" + task.taskInfo.size);
                            // A stream that ends short of the expected size returns false with
                            // errorCode still 0. onPostExecute then maps that to the retry branch.
                            if (nRead == -1 && curProgress < task.taskInfo.size) {
                                in.close();
                                rf.close();
                                return false;
                            } else {
                                return true;
                            }
                        } finally {
                            if (in != null)
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            if (rf != null)
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                        }
                    }

                    // A null stream also returns false with errorCode 0, which leads to a retry.
                    if (DBG) Log.d("DropBox.java","downloadOperation - inputStream is null");
                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch (DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                } catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    // The HTTP client is shut down on every path, including the successful return
                    // inside the try.
                    session.shutdownHttpClient();
                }

                return false;
            }

            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the retry
                // count is reset here.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java","----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("DropBox.java","  result = " + result);
                    Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java","  isfirst = " + (task.taskInfo ==
                            task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java","----- [executeDownloadFile] onDownloadCompleted end ------");
                }

                // The handle is cleared before the pause/cancel check, so a paused task can start
                // a new operation later.
                task.downloadOperation = null;
                // A paused or cancelled task keeps its temp file and counters for a later resume.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result == true) {
                    task.taskInfo.setTryCounter(0);
                    // Sends size/size so that 100% is reported even when the throttled updates
                    // never reached the end.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());

                    final String dstParentFolder = dstFile.getParent();
                    final File file = new File(dstParentFolder);
                    // The destination's parent folder must exist before the temp file is moved
                    // into it.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    executeMoveTask(task, fConstTmpFile, dstFile);

                } else if (isRemovedByErrorCode(errorCode) == 0) {
                    // For permanent errors the temp file is deleted, because restarting from a
                    // partial file would not help.
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    File tmpFile = new File(task.taskInfo.getTmpPath());
                    boolean isSuccess = tmpFile.delete();
                    if (DBG) Log.d("DropBox.java", "isSuccess:" + isSuccess);
                    removeGroupAndStartNewOne(task.getGroup());

                } else if (isRemovedByErrorCode(errorCode) == 2) {
                    // For code 2 (HTTP 401) the group is removed but the temp file is kept.
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());

                } else {
                    // Retry while the network is up, at most 100 times
                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                    Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter
                            + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                    // Every other failure retries while the network is up, for up to 100 attempts.
                    // On giving up, the counter is reset and the error is recorded.
                    if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                        task.setStatus(6, false);
                        resume(mCurTask.taskInfo.taskId);
                    } else {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    // 2: remove the group without deleting the temp file, 0: remove the group, 1: retry
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:" + errorCode);
        switch (errorCode) {
            case 2:
                return 2;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                return 0;
        }
        return 1;
    }

    // Maps the HTTP status of a Dropbox server error onto the task error codes
    private int transformErrorCode(int errorCode) {
        Log.d("DropBox.java", "transformErrorCode errorCode:" + errorCode);
        switch (errorCode) {
            // HTTP 206 maps to 0. Like the 5xx codes (205) and unknown codes (999), it goes to the
            // retry branch.
            case 206:
                return 0;
            case 400:
            case 411:
                return 5;
            case 401:
                return 2;
            case 403:
                return 209;
            case 302:
            case 404:
                return 201;
            case 405:
                return 202;
            case 409:
            case 406:
                return 203;
            case 507:
                return 3;
            case 500:
            case 501:
            case 502:
            case 503:
                return 205;
            default:
                return 999;
        }
    }
}
