package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Groups of upload tasks run one at a time; the head of mTaskInfoGroupsList holds the group being
 * worked on.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ExecutorService mIOTaskExecutor;
    private ExecutorService mAddTaskExecutor;

    /**
     * A group carries the token sent as the Bearer authorization for each of its uploads.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String authToken) {
            super(context, AuCloud.this.getCloudType(), uuid);
            token = authToken;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String value) {
            token = value;
        }
    }

    /**
     * Checks the file type, the file and the card, then posts the file as multipart form data in
     * the background. Each failed check ends the whole group and moves to the next.
     */
    private void executeUploadTask(final AuCloudIOTask mytask) {
        File f = null;
        String desPath;
        final String mimeType = getMimeType(mytask.taskInfo.getSrcPath());
        if (!isShouldUpload(mimeType)) {
            Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
            mytask.taskInfo.setErrorCode(5);
            mytask.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
            mytask.setStatus(6, true);
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        f = new File(mytask.taskInfo.getSrcPath());

        desPath = mytask.taskInfo.getDstPath();
        Log.d("AuCloud.java", "executeUploadTask desPath:" + desPath + " getSrcPath:"
                + mytask.taskInfo.getSrcPath() + ",fileName:"
                + mytask.taskInfo.getFileName());

        // A file shorter than the recorded progress no longer matches the task, so it fails with
        // 104.
        if (f == null || !f.exists() || f.length() < mytask.taskInfo.progress) {
            Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("AuCloud.java", "  fileName = " + mytask.taskInfo.getFileName());
            Log.e("AuCloud.java", "  status = " + mytask.taskInfo.getStatus());
            Log.e("AuCloud.java", "  desPath= " + desPath);
            Log.e("AuCloud.java", "  file.exists() = " + f.exists());
            Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");

            mytask.taskInfo.setErrorCode(104);
            mytask.setStatus(6, true);
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        // Only a state change is sent here; the task's error code and status are left untouched
        // before the group is dropped.
        if (isExternalSdcardRemoved(mytask.context, mytask.taskInfo.getSrcPath())) {
            Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(mytask.taskInfo, 2);
            //Remove group when external sdcard is Removed.
            removeGroupAndStartNewOne(mytask.getGroup());
            return;
        }

        // Status 1 is set before the background work starts.
        mytask.setStatus(1, true);
        mytask.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile String errorString;
            private volatile String folderId;
            private volatile int errorCode;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean result = false;
                DataOutputStream out = null;
                InputStream in = null;
                InputStream fis = null;
                String urlstr = "https://au-cloud-api.auone.jp/v1/service";
                HttpsURLConnection uploadConn = null;

                try {
                    if (DBG) {
                        Log.d("AuCloud.java", "uploadOperation urlstr:" + urlstr);
                    }
                    URL url = new URL(urlstr);
                    uploadConn = (HttpsURLConnection) url.openConnection();
                    uploadConn.setRequestProperty("Authorization", "Bearer "
                            + mytask.getGroup().getToken());
                    uploadConn.setDoInput(true);
                    uploadConn.setDoOutput(true);
                    uploadConn.setUseCaches(false);
                    uploadConn.setRequestMethod("POST");
                    uploadConn.setRequestProperty("Connection", "Keep-Alive");
                    uploadConn.setRequestProperty("Charset", "UTF-8");
                    uploadConn.setRequestProperty("Content-Type",
                            "multipart/form-data;" + "boundary=__boundary_au_smart_cloud_media_data__");
                    // Chunked mode with 1 MiB chunks streams the body, so the whole file is never
                    // held in memory and no Content-Length is needed.
                    uploadConn.setChunkedStreamingMode(1048576);

                    uploadConn.connect();
                    out = new DataOutputStream(uploadConn.getOutputStream());

                    // Every part is a boundary line, a header, a blank line, the body and CRLF.
                    // The boundary must match the one declared in Content-Type.
                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"method\"\r\n");
                    out.writeBytes("\r\n");
                    out.write("auone.photoapi.media.upload".getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"format\"\r\n");
                    out.writeBytes("\r\n");
                    out.write("json".getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"media_title\"\r\n");
                    out.writeBytes("\r\n");
                    out.write(mytask.taskInfo.fileName.getBytes("utf-8"));
                    out.writeBytes("\r\n");

                    out.writeBytes("--__boundary_au_smart_cloud_media_data__\r\n");
                    // writeBytes keeps only the low byte of each char, so only the media_title
                    // part carries the name as UTF-8.
                    out.writeBytes("Content-Disposition: form-data; name=\"media_data\";" + "filename=\"" + mytask.taskInfo.fileName + "\"\r\n");
                    out.writeBytes("\r\n");

                    int len = 0;
                    long hasReadSize = 0;
                    byte[] buffer = new byte[8192];
                    fis = new FileInputStream(mytask.taskInfo.srcPath);
                    while ((len = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        hasReadSize = hasReadSize + len;

                        // Flushing after each 8 KiB block pushes data out before the cancel check
                        // and the progress report.
                        out.flush();
                        if (isCancelled()) {
                            if (DBG)
                                Log.d("AuCloud.java", "upload task is cancelled!");
                            // closing the streams makes the next read fail and ends the upload
                            fis.close();
                            out.close();
                        } else {
                            publishProgress(hasReadSize, mytask.taskInfo.size);
                        }
                    }

                    // The closing boundary with its trailing "--" must come right after the file
                    // bytes to end the multipart body.
                    out.writeBytes("\r\n");
                    out.writeBytes("--__boundary_au_smart_cloud_media_data__--\r\n");

                    fis.close();
                    out.flush();
                    out.close();

                    in = uploadConn.getInputStream();
                    if (DBG)
                        Log.d("AuCloud.java", "begin to analyze the response stream!");
                    if (in != null) {
                        StringBuffer response = new StringBuffer();

                        byte[] responseBuffer = new byte[4 * 1024];
                        int responseLen = 0;
                        while ((responseLen = in.read(responseBuffer)) != -1)
                            response.append(new String(responseBuffer, 0, responseLen));

                        String responseStr = response.toString();
                        if (DBG)
                            Log.d("AuCloud.java", "response: " + responseStr);

                        JSONObject objRes = new JSONObject(responseStr);
                        AuCloudJsonUtil auCloudRes = AuCloudJsonUtil.create(objRes);

                        String stat = auCloudRes.getStat();
                        if (stat.equals("ok")) {
                            AuCloudJsonUtil.Response auResponse = auCloudRes.getResponse();
                            if (DBG)
                                Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
                            in.close();
                            uploadConn.disconnect();
                            return true;
                        } else {
                            Log.e("AuCloud.java", "stat is not ok");
                            errorCode = auCloudRes.getErrorCode();
                            errorString = auCloudRes.getErrorMessage();

                            Log.e("AuCloud.java", "errorCode:" + errorCode + ", errorString:" + errorString);
                            // The server's code is mapped to the local error code space before
                            // being stored on the task.
                            errorCode = transformUploadErrorCode(errorCode);

                            return false;
                        }
                    } else {
                        Log.e("AuCloud.java", "in is null");
                        return false;
                    }

                } catch (IOException e) {
                    errorCode = 206;
                    Log.e("AuCloud.java", "upload IOException");
                    errorString = e.getMessage();
                    e.printStackTrace();
                } catch (Exception ex) {
                    errorCode = 999;
                    Log.e("AuCloud.java", "upload Exception");
                    errorString = ex.getMessage();
                    ex.printStackTrace();
                } finally {
                    try {
                        uploadConn.disconnect();
                    } catch (Exception e) {
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {

                    }
                }
                // Reached only after one of the exceptions above was caught.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("AuCloud.java", "  result:" + result);
                    Log.d("AuCloud.java", "  fileName = " + mytask.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + mytask.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  dstFilePath = " + mytask.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
                }

                // The reference is cleared first. Cancelled or paused tasks then leave with no
                // status change.
                mytask.uploadOperation = null;
                if (mytask.isCancel() || mytask.isPause())
                    return;

                // The full size is reported as progress before status 5 is set, and the next task
                // of the same group follows.
                if (result) {
                    sendOnTaskProcess(mytask.taskInfo, mytask.taskInfo.size, mytask.taskInfo.size);
                    mytask.setStatus(5, true);

                    if (mytask.taskInfo.isDirectory()) {
                        updateDirectory(mytask, folderId);
                    }

                    startNewTask(mytask);
                } else {
                    // A result of 0 or 2 drops the group and starts the next one. Any other value
                    // marks the task failed but keeps the group in the list and starts nothing.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                        removeGroupAndStartNewOne(mytask.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                        removeGroupAndStartNewOne(mytask.getGroup());
                    } else {
                        mytask.taskInfo.setErrorCode(errorCode);
                        mytask.taskInfo.setErrorMsg(errorString);
                        mytask.setStatus(6, true);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (mytask.isCancel() || mytask.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (DBG) {
                    Log.d("AuCloud.java", "executeUploadTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }

                // Local progress is kept on every update, even when no report is sent.
                mytask.taskInfo.progress = curProcess;

                // Progress goes out only when it has grown by more than 1% of the total or by more
                // than 512 KiB since the last report. For a 10,000,000-byte file the 1% step is
                // 100,000 bytes, so about every 13th 8 KiB block is reported. For a
                // 200,000,000-byte file the 512 KiB rule wins, so every 65th block is reported.
                if (curProcess - lastProcess > ((values[1] * 0.01))
                        || curProcess - lastProcess > (512 * 1024)) {
                    sendOnTaskProcess(mytask.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
        };

        // Runs on mIOTaskExecutor rather than the default AsyncTask executor.
        mytask.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Continues within the same group; once the group has no tasks left, it is removed.
     */
    private void startNewTask(AuCloudIOTask mytask) {
        if (mytask.getGroup().hasNext()) {
            TaskInfo temp = mytask.taskInfo.getGroup().nextTask();
            mCurTask = new AuCloudIOTask(mytask.context, (AuCloudTaskInfo)temp);

            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(mytask.getGroup());
        }
    }

    /**
     * The group leaves the in-memory list at once, while database cleanup runs later on
     * mAddTaskExecutor. Nothing new is started here.
     */
    private void removeGroup(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroup] start ------");
            Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
        }

        mTaskInfoGroupsList.remove(group);
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("AuCloud.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
            Log.d("AuCloud.java", "----- [removeGroup] end ------");
        }
    }

    private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("AuCloud.java", "  group.getId() = " + group.getUuid());
        }

        mTaskInfoGroupsList.remove(group);
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });


        if (DBG) {
            Log.d("AuCloud.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // The running task is cancelled only when it belongs to the group being removed and that
        // group's current task is in error.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) {
                Log.d("AuCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if (DBG) {
            Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
        }
        // The next group resumes from its current task. A paused task is kept as mCurTask but not
        // executed.
        if (mTaskInfoGroupsList.size() > 0) {
            TaskInfoGroup task = mTaskInfoGroupsList.get(0);
            mCurTask = new AuCloudIOTask(task.getContext(), (AuCloudTaskInfo) task.currentTask());
            if (DBG){
                Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
            }
            if (DBG) {
                Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
            }
            if (!mCurTask.isPause())
                executeTask(mCurTask);
        } else {
            // No groups are left, so no task is current.
            mCurTask = null;
        }

        if (DBG) {
            Log.d("AuCloud.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

}
