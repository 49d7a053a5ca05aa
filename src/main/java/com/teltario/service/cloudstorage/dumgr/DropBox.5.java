package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a task's file or folder from Dropbox, using the local download cache when the remote
 * modified time matches a cached copy.
 */
public class DropBox extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    private DropBoxIOTask mCurTask;

    /**
     * A single thread runs the metadata lookups and cache checks one at a time, in the order they
     * are submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	private void executeDownLoadTask(DropBoxIOTask task) {
        String path = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + path);
        }

        // An empty destination path is a final failure with error 104, and the rest of the group
        // is dropped.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            // add check for removed sdcard
            if (isExternalSdcardRemoved(task.context, path)) {
                Log.e("DropBox.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
        }

        // mkdir
        File file = new File(path);

        // Parent folders are created first so that both a folder and a file can be written at the
        // path.
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        // Folders have no content to fetch. They are created locally and marked status 5, and then
        // the next task starts.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java", "  file.exists() = " + file.exists());
                Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs();
                if(DBG) Log.d("DropBox.java", "executeDownLoadTask isSuccess:" + isSuccess);
            } else {
                if(DBG) Log.d("DropBox.java", "executeDownLoadTask file.exists()");
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // step1: getModifiedTime -> step2: downLoad or getFromCache
            task.setStatus(1, true);
            // The file download takes two steps: read the remote modified time, then either reuse
            // the cache or download.
            task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                private String[] tokens;
                private AppKeyPair appKeyPair;
                private AccessTokenPair accessToken;
                private AndroidAuthSession session;
                private DropboxAPI<AndroidAuthSession> dropboxApi;
                private int errorCode;
                private String errorString;

                {
                    // The group token is split into the two parts of the access token pair. A new
                    // session is built for each attempt.
                    tokens = createDropBoxTokenPair(task.getGroupToken());
                    appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                    accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                    session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                    dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
                }

                @Override
                protected Boolean doInBackground(Void... arg0) {

                    if (DBG) {
                        Log.d("tracetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                    }
                    // wait 2s for retry
                    if (task.taskInfo.getTryCounter() != 0) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                            errorCode = 999;
                            return false;
                        } catch (Exception e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                            errorCode = 999;
                            return false;
                        }
                    }
                    
                    try {
                        final String srcPath = task.taskInfo.getSrcPath();
                        if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation srcPath:" + srcPath);
                        // Only the entry itself is needed, with a file limit of 1, no hash, no
                        // listing and no revision, to read its modified time.
                        DropboxAPI.Entry metadata = dropboxApi.metadata(srcPath, 1, null, false, null);
                        if (DBG) Log.d("DropBox.java", "getModifiedTimeOperation 3");
                        if (metadata != null ) {
                            // The time is stored as epoch milliseconds in text form. Together with
                            // the source path and storage type, it is the key for the cache
                            // lookup.
                            task.taskInfo.setLastModifidTime("" + RESTUtility.parseDate(metadata.modified).getTime());
                        }
                    } catch (DropboxServerException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = transformErrorCode(e.error);
                        Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                        errorString = e.getMessage();
                        return false;
                    } catch (DropboxUnlinkedException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 208;
                        errorString = e.getMessage();
                        return false;
                    } catch (DropboxIOException e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return false;
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return false;
                    } finally {
                        // The session is closed on every outcome, including the early returns
                        // above.
                        session.shutdownHttpClient();
                    }
                    return true;
                }

                @Override
                protected void onCancelled() {
                    Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                    // Cancelling resets the counter, so a later restart gets the full number of
                    // retries again.
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The reference is cleared before the cancel and pause checks, so a stopped
                    // task does not keep a finished operation.
                    task.getModifiedTimeOperation = null;
                    if (task.isCancel()) {
                        return;
                    }
                    if (task.isPause()) {
                        return;
                    }
                    if (result) {
                        // success
                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                                task.taskInfo.getSrcPath(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                        if (cacheData == null) {
                            Log.d("DropBox.java", "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                                Log.d("DropBox.java", "  cachePath = " + cacheData.cachePath);
                                Log.d("DropBox.java", "  time = " + task.taskInfo.getLastModifidTime());
                                if (cacheData.cachePath != null) {
                                    Log.d("DropBox.java", "  File exist =" + (new File(cacheData.cachePath)).exists());
                                }
                                Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }

                            // 20971520 bytes is 20 MiB (20 × 1024 × 1024). Above this size, the
                            // cached copy must also pass a digest check before reuse. Below it, an
                            // existing cache file is enough.
                            if (task.taskInfo.size > 20971520) {
                                executeDownLoad(task, cacheData);
                            } else if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                                    && (new File(cacheData.cachePath)).exists()) {
                                task.taskInfo.cached = true;
                                executeCopyTask(task, cacheData.cachePath);
                            } else {// no usable cache, download
                                executeDownloadFile(task);
                            }
                        }
                    } else {// failed
                        // dealt with errorcode
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {

                            // The counter is raised before the limit check. Failures 1 to 100
                            // retry while the network is up, and failure 101 ends the task.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) {
                                Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter
                                        + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            }
                            if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                                // Status 6 is set with false here, while the final-failure
                                // branches pass true.
                                task.setStatus(6, false);
                                // retry
                                resume(DropBox.this.mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                // With no network or with retries used up, the task fails with the
                                // last error and the counter is reset.
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            }.executeOnExecutor(mIOTaskExecutor);
        }
    }

    /**
     * Opens a stream on the file content that starts at byte offset. An offset of 0 returns the
     * whole file.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> mApi, String path,
            String rev, long offset)
            throws DropboxException {

        // A missing leading slash is added, so "a/b" becomes "/a/b" and the URL path joins
        // correctly.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (DBG) {
            Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        }

        AndroidAuthSession session = mApi.getSession();
        String versionLabel = "/files/";
        // The target is "/files/" + access type + path, and it is requested from the content
        // server with API version 1.
        String target = versionLabel + session.getAccessType() + path;
        String[] params = {
                "rev", rev,
                "locale", session.getLocale().toString()
        };
        String url = RESTUtility.buildURL(session.getContentServer(), 1, target, params);
        if (DBG) {
            Log.d("DropBox.java", "getFileStream target:" + url);
        }

        // request the file content starting at the given offset
        HttpGet req_chunk = new HttpGet(url);
        // An open-ended range such as "bytes=1024-" asks for everything from that byte to the end,
        // so a partial download can continue.
        req_chunk.setHeader("Range", "bytes=" + offset + "-");
        // Signing must come before execute because it adds the authorization to the request.
        session.sign(req_chunk);
        final HttpResponse resp = RESTUtility.execute(session, req_chunk);
        // The returned stream wraps the live request and response, so the caller is responsible
        // for closing it.
        return new DropboxAPI.DropboxInputStream(req_chunk, resp);
    }

    /**
     * Checks a large cached file against its recorded digest. It copies the cache on a match and
     * downloads again otherwise.
     */
    private void executeDownLoad(DropBoxIOTask task, final CacheData cacheData) {

        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && (new File(cacheData.cachePath)).exists()) {
                    Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    // compare the cached file's digest with the recorded one
                    DigestInputStream dis = null;
                    byte[] checksum = null;
                    String md5 = null;
                    try {
                        // The digest is SHA-512, even though the variables and the cache field are
                        // named md5.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        // The buffer holds 256 KiB (262144 bytes). The loop ends at end of file or
                        // on cancel, and a cancel leaves a digest of only part of the file.
                        byte[] buff = new byte[1024 * 256];
                        while (dis.read(buff) > 0 && !isCancelled()) {
                            // read through to update the digest
                        }

                        checksum = dis.getMessageDigest().digest();
                        md5 = byteArrayToHex(checksum);
                        if (DBG) {
                            Log.d("DropBox.java", "md5:" + md5);
                        }

                    } catch (NoSuchAlgorithmException nsae) {
                        Log.e("DropBox.java", nsae.toString());
                    } catch (IOException ioe) {
                        Log.e("DropBox.java", ioe.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                    } finally {
                        try {
                            if (dis != null) {
                                dis.close();
                                dis = null;
                            }
                        } catch (Exception exception) {
                        }
                    }

                    // The cache is used only when a non-empty recorded digest equals the computed
                    // one. Any exception above leaves md5 null, which leads to a fresh download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }

                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel()) {
                    return;
                }
                if (task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

}
