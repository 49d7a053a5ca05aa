package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";

    private DropBoxIOTask mCurTask; //for resume use.
    /**
     * Written from the background thread when a task ends and read when the next task decides
     * between resumed and direct upload, hence volatile.
     */
    private volatile long mHistorySpeed = 0L;
    /**
     * A single thread means this instance runs at most one upload's background work at a time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    protected static final class ChunkedUploadRequest {
        /**
         * Socket timeout for a single chunk request: 180,000 ms.
         */
        private static final int UPLOAD_SO_TIMEOUT_MS = 3 * 60 * 1000;  // 3 min.
        private final HttpUriRequest request;
        private final Session session;

        protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        /**
         * Allows an in-progress upload to be canceled.
         **/
        public void abort() {
            request.abort();
        }

        /**
         * Executes the chunked upload.
         *
         * @throws DropboxPartialFileException If the upload is canceled before it can complete.
         **/
        public DropboxAPI.ChunkedUploadResponse upload()
                throws DropboxException {
            HttpResponse hresp;
            try {
                hresp = RESTUtility.execute(session, request, UPLOAD_SO_TIMEOUT_MS);
            } catch (DropboxIOException e) {
                // Aborting the request makes the execute call fail with an I/O error, so
                // isAborted() is checked to report a deliberate cancel as
                // DropboxPartialFileException(-1) and tell it apart from a real network failure,
                // which is rethrown unchanged.
                if (request.isAborted()) {
                    throw new DropboxPartialFileException(-1);
                } else {
                    throw e;
                }
            }

            // The response body is parsed as a JSON object, whose fields hold the new offset and
            // upload id.
            Map<String, Object> fields = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);

            return new DropboxAPI.ChunkedUploadResponse(fields);
        }
    }

    /**
     * Checks the source file and destination, marks the task started, then runs the transfer on
     * mIOTaskExecutor. A folder is created remotely; a file goes through chunked upload when
     * isResumeUpload allows it, and through a single putFile otherwise.
     */
    private void executeUploadTask(final DropBoxIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;

        if (DBG) Log.d("DropBox.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:" + task.taskInfo.getFileName());

        // A missing source file or empty destination fails the task at once and moves on to the
        // next group without any network call.
        if (desPath == null || desPath.length() == 0 || file == null || !file.exists()) {
            Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.e("DropBox.java", "  desPath= " + desPath);
            Log.e("DropBox.java", "  file.exists() = " + file.exists());
            Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------");

            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A removed external card is reported as a state change and its group is dropped; no error
        // code is set on the task.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        task.setStatus(1, true);

        final long startTime = System.currentTimeMillis();
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

            // Each chunk holds at most 1,048,576 bytes.
            private static final int DEFAULT_CHUNK_SIZE = 1 * 1024 * 1024;

            private int errorCode;
            private String errorString;

            String destPath = desPath;
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

            private int bytesInChunkToUpload = 0;
            private long curProcess = 0;
            private long lastProcess = 0;
            // onProgressUpdate sets this on the main thread and doInBackground reads it on the
            // executor thread, hence volatile.
            volatile long lastTime = startTime;

            protected void assertAuthenticated() throws DropboxUnlinkedException {
                if (!session.isLinked()) {
                    throw new DropboxUnlinkedException();
                }
            }

            private DropboxAPI.Entry commitChunkedUpload(String path, String uploadId, boolean overwrite, String parentRev)
                    throws DropboxException {
                if (path == null || path.equals("")) {
                    throw new IllegalArgumentException("path is null or empty.");
                }
                assertAuthenticated();

                // The path is forced to start with "/" so it joins cleanly after the access type
                // in the commit target.
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                final String target = "/commit_chunked_upload/" + session.getAccessType() + path;
                String[] params = {
                        "overwrite", "" + overwrite
                        , "parent_rev", parentRev
                        , "locale", session.getLocale().toString()
                        , "upload_id", uploadId
                };

                String url = RESTUtility.buildURL(session.getContentServer(), DropboxAPI.VERSION, target, params);

                HttpUriRequest req = new HttpPost(url);
                session.sign(req);

                HttpResponse hresp = RESTUtility.execute(session, req);
                Map<String, Object> json = (Map<String, Object>) RESTUtility.parseAsJSON(hresp);

                DropboxAPI.Entry entry = new DropboxAPI.Entry(json);
                return entry;
            }

            private void uploadFile(InputStream inputStream, long targetLength, ProgressListener uploadProgress) throws DropboxException, IOException {

                if (DBG) {
                    Log.d("DropBox.java", "---- upload file start ----");
                    Log.d("DropBox.java", "  targetLength =" + targetLength);
                    Log.d("DropBox.java", "  inputStream  =" + inputStream);
                    Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
                    Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
                    Log.d("DropBox.java", "---- upload file end ----");
                }

                // Without an upload id there is no server-side session to continue, so any stored
                // offset is dropped and the upload starts from byte 0 rather than skipping bytes
                // the server never received.
                if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
                    task.taskInfo.offset = 0;
                }

                if (task.taskInfo.offset > 0) {
                    // skip() may skip fewer bytes than asked, so the count is checked and the
                    // upload fails rather than sending data from the wrong file position.
                    long realOffset = inputStream.skip(task.taskInfo.offset);
                    if (realOffset != task.taskInfo.offset) {
                        throw new IllegalStateException("error offset "
                                + realOffset + " bytes, expecting " + task.taskInfo.offset + " bytes.");
                    }
                }

                if (targetLength == 0) {
                    if (DBG) {
                        Log.d("DropBox.java", "uploadFile targetLength == 0");
                    }
                    int nextChunkSize = (int) Math.min(DEFAULT_CHUNK_SIZE, targetLength - task.taskInfo.offset);

                    ProgressListener nextUploadProgress = null;
                    if (uploadProgress != null) {
                        nextUploadProgress =
                                new ProgressListener.Adjusted(uploadProgress, task.taskInfo.offset, targetLength);
                    }

                    byte[] targetChunkBuf = new byte[nextChunkSize];
                    int bytesRead = inputStream.read(targetChunkBuf);
                    if (bytesRead < targetChunkBuf.length) {
                        throw new IllegalStateException("InputStream ended after "
                                + (task.taskInfo.offset + bytesRead) + " bytes, expecting " + targetLength + " bytes.");
                    }

                    try {
                        dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), targetChunkBuf.length,
                                nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId);
                        DropboxAPI.ChunkedUploadResponse response = chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), targetChunkBuf.length,
                                nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId).upload();
                        task.taskInfo.offset = response.getOffset();
                        task.taskInfo.uploadId = response.getUploadId();
                        if (DBG) {
                            Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset =" + task.taskInfo.offset);
                            Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId =" + task.taskInfo.uploadId);
                        }
                    } catch (DropboxServerException e) {
                        // Same offset rule as in the multi-chunk loop: only a server offset that
                        // moves forward is accepted.
                        if (!e.body.fields.containsKey("offset")) {
                            throw e;
                        }

                        long newOffset = (Long) e.body.fields.get("offset");
                        if (newOffset <= task.taskInfo.offset) {
                            // don't know what happened, fail the upload.
                            throw e;
                        }
                        task.taskInfo.offset = newOffset;
                    }
                } else {
                    // A targetLength of -1 selects reading until end of stream instead of a fixed
                    // byte count.
                    final boolean uploadEverythingUntilEof = targetLength == -1L;

                    // One buffer is reused for every chunk; only the first bytesInChunkToUpload
                    // bytes are sent because that length is passed with the request.
                    byte[] targetChunkBuf = new byte[DEFAULT_CHUNK_SIZE];

                    while ((task.taskInfo.offset < targetLength) && !isCancelled()) {
                        ProgressListener nextUploadProgress = null;
                        if (uploadProgress != null) {
                            nextUploadProgress =
                                    new ProgressListener.Adjusted(uploadProgress, task.taskInfo.offset, targetLength);
                        }

                        // A new chunk is read only after the previous one was accepted or
                        // superseded by a server offset; the count is cleared in both of those
                        // cases.
                        if (bytesInChunkToUpload == 0) {
                            int bytesToRead;
                            if (uploadEverythingUntilEof) {
                                bytesToRead = targetChunkBuf.length;
                            } else {
                                // Example: targetLength 2,500,000 and offset 2,097,152 give
                                // min(1,048,576, 402,848) = 402,848 bytes for the last chunk.
                                bytesToRead = (int) Math.min(targetChunkBuf.length, targetLength - task.taskInfo.offset);
                            }

                            bytesInChunkToUpload = inputStream.read(targetChunkBuf, 0, bytesToRead);

                            if (DBG) {
                                Log.d("DropBox.java", "uploadFile bytesToRead:" + bytesToRead + " bytesInChunkToUpload:" + bytesInChunkToUpload);
                            }

                            if (bytesInChunkToUpload == -1) {
                                if (uploadEverythingUntilEof) {
                                    // got to the end of stream, done!
                                    bytesInChunkToUpload = 0;
                                    return;
                                } else {
                                    // don't know what happened, fail the upload.
                                    throw new IllegalStateException("InputStream ended after "
                                            + task.taskInfo.offset + " bytes, expecting " + targetLength + " bytes.");
                                }
                            }
                        }

                        try {
                            dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf), bytesInChunkToUpload,
                                    nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId);
                            DropboxAPI.ChunkedUploadResponse response = chunkedUploadRequest(new ByteArrayInputStream(targetChunkBuf),
                                    bytesInChunkToUpload, nextUploadProgress, task.taskInfo.offset, task.taskInfo.uploadId).upload();

                            task.taskInfo.offset = response.getOffset();
                            task.taskInfo.uploadId = response.getUploadId();
                            if (DBG) {
                                Log.d("DropBox.java", " uploadFile task.taskInfo.progress =" + task.taskInfo.offset);
                                Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId =" + task.taskInfo.uploadId);
                            }
                            bytesInChunkToUpload = 0;
                        } catch (DropboxServerException e) {
                            // A server error that carries an "offset" field reports where the
                            // server actually is; it is accepted only if it moves forward, and
                            // anything else fails the upload.
                            if (!e.body.fields.containsKey("offset")) {
                                throw e;
                            }
                            long newOffset = (Long) e.body.fields.get("offset");
                            if (newOffset <= task.taskInfo.offset) {
                                // don't know what happened, fail the upload.
                                throw e;
                            }
                            task.taskInfo.offset = newOffset;
                            // Clearing the count makes the next pass read a fresh chunk instead of
                            // re-sending this buffer.
                            bytesInChunkToUpload = 0;
                        }
                    }
                }
            }

            /**
             * Builds a /chunked_upload request against the session's {@link Session#getContentServer()}.
             **/
            public ChunkedUploadRequest chunkedUploadRequest(InputStream is, final long length, ProgressListener listener,
                                                             long uploadOffset, String uploadId) {
                final String target = "/chunked_upload/";
                String[] params;
                // The first chunk (offset 0) carries no upload_id or offset, so the server opens a
                // new upload session; every later chunk names that session and the position it
                // continues from.
                if (uploadOffset == 0) {
                    params = new String[0];
                } else {
                    params = new String[]{
                            "upload_id", uploadId
                            , "offset", "" + uploadOffset
                    };
                }
                String url = RESTUtility.buildURL(session.getContentServer(), DropboxAPI.VERSION, target, params);
                HttpPut req = new HttpPut(url);
                session.sign(req);

                InputStreamEntity ise = new InputStreamEntity(is, length);
                ise.setContentEncoding("application/octet-stream");
                // The length is known in advance, so the body is sent with a fixed Content-Length
                // rather than chunked transfer encoding.
                ise.setChunked(false);

                HttpEntity entity = ise;
                // The progress wrapper is added only when a listener is given; otherwise the plain
                // entity is sent.
                if (listener != null) {
                    ArrayList<ProgressListener> list = new ArrayList<ProgressListener>();
                    list.add(listener);
                    entity = new ProgressableEntity(entity, list);
                }

                req.setEntity(entity);
                return new ChunkedUploadRequest(req, session);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (DBG) {
                    Log.d("DropBoxTest", "executeUploadTask task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                }

                // A retried task (nonzero try counter) waits 2 seconds before contacting the
                // server; an interrupted wait fails this run.
                if (task.taskInfo.getTryCounter() != 0) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        Log.e("DropBox.java", "executeUploadTask error:" + e.toString());
                        this.errorCode = 999;
                        return false;
                    } catch (Exception e) {
                        Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
                        this.errorCode = 999;
                        return false;
                    }
                }
                boolean result = false;
                InputStream inputStream = null;
                FileInputStream inputStream2 = null;

                try {
                    DropboxAPI.Account account=dropboxApi.accountInfo();
                    // Free space is quota minus normal and shared usage; for example quota 2,000,
                    // normal 1,500 and shared 200 leave 300, which is compared with the bytes
                    // still to send (size minus progress).
                    long freeSpace=account.quota-account.quotaNormal-account.quotaShared;
                    Log.d("DropBox.java", "account" +  " quota:" +account.quota+" quotaNormal:"+account.quotaNormal+" quotaShared:"+account.quotaShared
                            +" freeSpace:"+freeSpace+" name:"+account.displayName);

                    if (task.taskInfo.size - task.taskInfo.progress > freeSpace) {
                        Log.e("DropBox.java", "executeUploadTask resume insufficient storage");

                        this.errorCode = 3;
                        this.errorString = "insufficient storage";

                        return false;
                    } else {
                        if (task.taskInfo.isDirectory) {
                            if(DBG) Log.d("DropBox.java", "executeUploadTask destPath:" + destPath);
                            try {
                                dropboxApi.createFolder(destPath);
                            } catch(DropboxServerException e) {
                                Log.e("DropBox.java", "e.error:"+e.error+", "+e.toString());
                                // On a 403 from createFolder the folder is created once more under
                                // a time-suffixed name; for example "photos" at 14:05:09 becomes
                                // "photos_140509".
                                if (e.error == 403) {
                                    SimpleDateFormat ft = new SimpleDateFormat ("HH:mm:ss");
                                    destPath=destPath+"_"+ft.format(new Date()).replaceAll(":", "");
                                    if(DBG) Log.d("DropBox.java", "newfoldername:" + destPath);
                                    dropboxApi.createFolder(destPath);
                                }
                            }
                            result = true;
                        } else {
                            if (isResumeUpload(task, mHistorySpeed)) {
                                if(DBG) Log.d("DropBox.java", "resume upload");
                                task.taskInfo.isNewTask = false;
                                inputStream = new BufferedInputStream(new FileInputStream(file));
                                uploadFile(inputStream, file.length(), new ProgressListener() {
                                    @Override
                                    public void onProgress(long arg0, long arg1) {
                                        if(DBG) Log.d("DropBox.java", "uploadOperation resume arg0:" + arg0 + " arg1:" + arg1);
                                        // Progress is only accepted when it does not go below the
                                        // stored value, so a re-sent chunk never moves the saved
                                        // progress backwards.
                                        if (arg0 >= task.taskInfo.progress) {
                                            task.taskInfo.progress = arg0;
                                            publishProgress(arg0, arg1);
                                        }
                                    }
                                });
                                // The commit is skipped when the task was cancelled, so uploadId
                                // and offset stay in taskInfo and a later resume can continue the
                                // same session.
                                if (!isCancelled()) {
                                    // Commits with overwrite false and no parent revision.
                                    DropboxAPI.Entry resultEntry = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
                                    if (DBG)
                                        Log.d("DropBox.java", "uploadFile finish!!! bytes= " + resultEntry.bytes + " size=" + resultEntry.size);
                                }
                                result = true;
                            } else {
                                if(DBG) Log.d("DropBox.java", "direct upload");
                                task.taskInfo.isNewTask = false;
                                inputStream2 = new FileInputStream(file);
                                dropboxApi.putFile(desPath, inputStream2, file.length(), null, new ProgressListener() {
                                    @Override
                                    public void onProgress(long arg0, long arg1) {
                                        if(DBG) Log.d("DropBox.java", "uploadOperation direct arg0:" + arg0 + " arg1:" + arg1);

                                        // The direct upload has no abort handle of its own here,
                                        // so a pause or cancel is noticed on the next progress
                                        // callback and stops the transfer from there.
                                        if(task.isCancel() || task.isPause()) {
                                            dropboxApi.cancelDirectUpload();
                                        }

                                        publishProgress(arg0, arg1);
                                    }
                                });
                                result = true;
                            }
                        }
                    }
                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:"+e.error+" errorCode:"+errorCode);
                    this.errorString = e.getMessage();
                } catch(DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = 208;
                    this.errorString = e.getMessage();
                } catch(DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    this.errorCode = 206;
                    this.errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());

                    this.errorCode = 999;
                    this.errorString = e.getMessage();

                    result = false;
                } finally {
                    // Runs on every path: the HTTP client is shut down and both streams are
                    // closed, with close failures ignored.
                    session.shutdownHttpClient();
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (Exception e ){}
                    }
                    if (inputStream2 != null) {
                        try { inputStream2.close(); } catch (Exception e ){}
                    }
                    // Speed is bytes per millisecond, roughly KB/s. lastTime is reset when
                    // progress reaches exactly 2048, so those first bytes are excluded. Example:
                    // size 1,050,624 over 1,024 ms gives (1,050,624 - 2,048) / 1,024 = 1,024. The
                    // zero check avoids dividing by zero.
                    long usedTime = System.currentTimeMillis() - lastTime;
                    if (usedTime != 0) {
                        if (task.taskInfo.size > 2048L) {
                            if (DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
                            mHistorySpeed = (task.taskInfo.size - 2048L) / usedTime;
                        } else {
                            if (DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
                            mHistorySpeed = task.taskInfo.size / usedTime;
                        }
                    }
                    if (DBG) Log.d("DropBox.java", "onProgressUpdate size:" + task.taskInfo.size + "B, usedTime:" + usedTime + "ms, mHistorySpeed:" + mHistorySpeed + "KB/s");
                }

                if (DBG)
                    Log.d("DropBox.java", "executeUploadTask result:" + result + "  isCancelled:" + isCancelled());

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Updates arriving after a pause or cancel are dropped so the listener sees no
                // progress for a stopped task.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (curProcess == 2048L) {
                    if (DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
                    lastTime = System.currentTimeMillis();
                }

                // The listener gets a copy carrying the current progress, and the task's own
                // taskInfo is not modified.
                TaskInfo info = (TaskInfo) task.taskInfo.clone();
                info.progress = curProcess;
                // Sends at most one update per 1% or 512 KB of progress. Example: a
                // 10,000,000-byte total sends after each advance of more than 100,000 bytes, while
                // a 200 MB total reaches the 524,288-byte limit before 1%.
                if ((curProcess - lastProcess) > (values[1] * 0.01)
                        || (curProcess - lastProcess) > 524288L) //update every 1% or 512KB
                {
                    sendOnTaskProcess(info, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:" + result
                        + " task.isCancel():" + task.isCancel()
                        + " task.isPause():" + task.isPause()
                        + " isCancelled():" + isCancelled()
                );

                if (DBG) {
                    Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute end ------");
                }

                // Cleared first so the task no longer refers to a finished operation, whichever
                // branch follows.
                task.uploadOperation = null;

                // Pause and cancel are not failures: the try counter is reset and no error or
                // status is recorded.
                if (task.isCancel() || task.isPause()) {
                    task.taskInfo.setTryCounter(0);
                    return;
                }

                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, destPath);
                    }
                    startNewTask(task);
                } else {
                    // Results 0 and 2 from isRemovedByErrorCode both fail the task and remove its
                    // group; any other result is treated as retryable.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                        // The counter is incremented before this check, so values 1 through 6
                        // trigger a resume while the network is up; the seventh failure, or no
                        // network, records the error and resets the counter.
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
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
            }

            // Wraps a request body so every write to the connection is reported to the listeners.
            class ProgressableEntity extends HttpEntityWrapper {

                final List<ProgressListener> listeners;

                ProgressableEntity(HttpEntity wrapped, List<ProgressListener> listeners) {
                    super(wrapped);
                    assert listeners != null;
                    this.listeners = listeners;
                }

                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    // The stream is wrapped at write time so progress counts bytes actually handed
                    // to the connection, not bytes read from the file.
                    wrappedEntity.writeTo(new ProgressableOutputStream(outstream,
                            getContentLength(), listeners));
                    wrappedEntity.consumeContent();
                }
            }

            // Counts bytes as they are written and reports the running total against totalBytes
            // after each write.
            class ProgressableOutputStream extends FilterOutputStream {

                final List<ProgressListener> listeners;
                long numBytesWritten;
                long totalBytes;

                public ProgressableOutputStream(OutputStream outstream, long totalBytes,
                                                List<ProgressListener> listeners) {
                    super(outstream);
                    assert totalBytes >= 0;
                    assert listeners != null;
                    this.listeners = listeners;
                    this.numBytesWritten = 0;
                    this.totalBytes = totalBytes;
                }

                @Override
                public void write(byte[] buffer) throws IOException {
                    // Checking cancellation before each write stops the request in the middle of a
                    // chunk instead of after it.
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(buffer);
                    numBytesWritten += buffer.length;
                    notifyListeners();
                }

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(buffer, offset, count);
                    numBytesWritten += count;
                    notifyListeners();
                }

                @Override
                public void write(int oneByte) throws IOException {
                    if (isCancelled()) {
                        if(DBG) Log.d("DropBox.java", "cancel write");
                        throw new IOException("canceled");
                    }

                    out.write(oneByte);
                    numBytesWritten++;
                    notifyListeners();
                }

                private void notifyListeners() {
                    // Only evaluated when assertions are enabled; otherwise an overrun is passed
                    // to the listeners as reported.
                    assert numBytesWritten <= totalBytes;
                    for (ProgressListener listener : listeners) {
                        listener.onProgress(numBytesWritten, totalBytes);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
}
