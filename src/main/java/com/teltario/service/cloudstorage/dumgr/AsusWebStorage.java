/*
 * Requests reach addGroup through upload and download. The single worker thread expands the
 * selection into tasks and stores them, then the main thread queues the group and calls
 * startNextGroup. executeTask runs the current task on the worker and posts onTaskEnd back to the
 * main thread, which either moves to the next task or removes the group and starts another. Each
 * task's status is shared: pause, cancel and the account and sd card checks change it on the main
 * thread, and copy stops between chunks once it is no longer 1. initDb must run first, because it
 * creates the DB provider and reloads stored groups.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageFileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Uploads and downloads of the web storage (type 5). Each request becomes a group with one task
 * per file or folder, kept in asuswebstorage_task_table and asuswebstorage_task_group_table until
 * the group ends. Groups run one at a time, one task at a time, on mIOExecutor; states change on
 * the main thread. Uploads create folders with FolderCreateHelper and send files through init,
 * resume and finish binary upload; downloads read each file's direct download link, resuming a
 * partial file with a Range request.
 */
public class AsusWebStorage extends CloudBase {
    private static final String TAG = "AsusWebStorage.java";
    /**
     * Both tables are keyed by the group uuid: the task rows carry it in task_group_uuid, which
     * removeGroupFromDB and the reload use.
     */
    private static final String TASK_TABLE = "asuswebstorage_task_table";
    private static final String GROUP_TABLE = "asuswebstorage_task_group_table";

    private Context mContext;
    /**
     * Created once in initDb and null before that; updateTask and removeGroupFromDB check for
     * null, so calls made earlier skip the database.
     */
    private DBProvider mDBProvider;
    /** Queued groups, the running one first; changed on the main thread only. */
    private ArrayList<AwsTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AwsTaskInfoGroup>();
    /**
     * The group whose task is on the executor, or null. startNextGroup starts nothing while it is
     * set, which keeps transfers to one at a time; onTaskEnd clears it and sets it again when the
     * same group continues.
     */
    private AwsTaskInfoGroup mRunningGroup;
    /** Ids of requests cancelled before their group was built. */
    private ArrayList<String> mCancelList = new ArrayList<String>();
    /**
     * A single thread, so reading stored groups, building new groups and running transfers happen
     * strictly in submission order and never overlap.
     */
    private ExecutorService mIOExecutor = Executors.newSingleThreadExecutor();

    /**
     * The account JSON travels with the group and is parsed again for every task, so a group read
     * back from the DB can still build its ApiConfig.
     */
    final class AwsTaskInfoGroup extends TaskInfoGroup {
        /** The account JSON the request came with. */
        String token;

        AwsTaskInfoGroup(Context context, String uuid, String token) {
            super(context, 5, uuid);
            this.token = token;
        }
    }

    /**
     * Per-task fields stored with the task. parentPath links an upload entry to its folder's task.
     * fileId is the remote id, the source of a download or the id an upload produced.
     * translationId is the open upload transaction, passed back to init so the upload can resume.
     */
    final class AwsTaskInfo extends TaskInfo {
        String parentPath;
        String fileId;
        String translationId;

        AwsTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, 5, group);
        }
    }

    public AsusWebStorage() {
        super(true, true);
    }

    @Override
    public int getCloudType() {
        return 5;
    }

    /** The hosts and token of the account JSON; null without a usable token. */
    private static ApiConfig createApiConfig(Object account) {
        try {
            // A non-String account fails the cast and malformed text fails the parse; both fall to
            // the catch and give null.
            JSONObject json = new JSONObject((String) account);
            ApiConfig apiCfg = new ApiConfig();
            apiCfg.token = json.optString("token", null);
            apiCfg.webRelay = json.optString("webRelay", null);
            apiCfg.infoRelay = json.optString("infoRelay", null);
            // A missing token, or the literal "error", counts as unusable; the relay hosts may
            // still be null.
            return apiCfg.token == null || apiCfg.token.equals("error") ? null : apiCfg;
        } catch (Exception e) {
            return null;
        }
    }

    /** The errMsg for a service status or an HTTP status. */
    private static int errMsg(int status) {
        // Service and HTTP statuses share one switch. For example, 403 and the service's 2 both
        // give 2, 404 and 219 both give 104, and any unlisted code gives 999.
        switch (status) {
        case 2:
        case 403:
            return 2;
        case 218:
            return 103;
        case 219:
        case 404:
            return 104;
        case 224:
            return 3;
        case 1000:
            return 206;
        default:
            return 999;
        }
    }

    @Override
    void initDb(final Context context, Handler handler) {
        // A second call returns here, so the reload below happens only for the first context.
        if (mDBProvider != null) {
            return;
        }
        mContext = context;
        mDBProvider = new DBProvider(context);
        // Reading the tables is queued on the executor, so any request added later is built only
        // after the stored groups are read.
        mIOExecutor.execute(new Runnable() {
            public void run() {
                final ArrayList<AwsTaskInfoGroup> groups = readTaskGroupFromDB(context);
                runInMainThread(new Runnable() {
                    public void run() {
                        mTaskInfoGroupsList.addAll(groups);
                        // Groups whose account name no longer matches a signed-in account are
                        // cancelled before the first group starts.
                        cancelAllTaskByLoginAccount(context);
                        startNextGroup();
                    }
                });
            }
        });
    }

    @Override
    void upload(Context context, Message msg) {
        addGroup(context, msg, TaskInfo.TaskType.UPLOAD);
    }

    @Override
    void download(Context context, Message msg) {
        addGroup(context, msg, TaskInfo.TaskType.DOWNLOAD);
    }

    /**
     * Builds the request's group on mIOExecutor (a download lists remote folders), stores it, and
     * queues it on the main thread.
     */
    private void addGroup(final Context context, Message msg, final int taskType) {
        mContext = context;
        Bundle data = msg.getData();
        // The bundle needs this class loader to unparcel MsgObj, a class of this package rather
        // than of the platform.
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        // The token is checked on the calling thread, so a bad account is refused at once with
        // error 4, before any work is queued.
        final ApiConfig apiCfg = createApiConfig(msgObj.getStorageObj().getAccount());
        if (apiCfg == null) {
            sendOnAddTaskError(msgObj, replyto, taskType, 4, "Invalid token");
            return;
        }
        // A null or empty selection, or no target, gives error 5 with nothing queued.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0
                || msgObj.getFileObjPath() == null) {
            sendOnAddTaskError(msgObj, replyto, taskType, 5, "Invalid fileObj");
            return;
        }
        mIOExecutor.execute(new Runnable() {
            public void run() {
                AwsTaskInfoGroup group = new AwsTaskInfoGroup(context, TaskInfoGroup.createGroupId(),
                        (String) msgObj.getStorageObj().getAccount());
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                int errorCode = 0;
                // If listing or folder lookup fails, the group may be partly filled; the error
                // code then keeps it out of the DB and the queue.
                try {
                    if (taskType == TaskInfo.TaskType.UPLOAD) {
                        addUploadTasks(context, apiCfg, group, msgObj);
                    } else {
                        addDownloadTasks(context, apiCfg, group, msgObj);
                    }
                } catch (APIException e) {
                    errorCode = errMsg(e.status);
                } catch (IOException e) {
                    errorCode = 206;
                } catch (Exception e) {
                    Log.e(TAG, "add task failed: " + e);
                    errorCode = 999;
                }
                // Each task keeps the request and its reply Messenger, since state and progress
                // messages go out per task.
                for (int i = 0; i < group.getCount(); i++) {
                    TaskInfo taskInfo = group.getChildAt(i);
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setMsgId(msgObj.getMsgId());
                    taskInfo.setReplyto(replyto);
                    taskInfo.setCopyDir(msgObj.getFileObjPath());
                    taskInfo.setCopyfile(msgObj.getFileObjFiles());
                }
                // A selection that expands to no entries is treated as failed, with 999.
                if (errorCode == 0 && group.getCount() == 0) {
                    errorCode = 999;
                }
                if (errorCode == 0) {
                    // The group is positioned and its total size computed before writeGroupToDB,
                    // which stores getTotalFileSize(false) in the group row.
                    group.moveToFrist();
                    group.refreshTotalFileSize();
                    writeGroupToDB(group);
                }
                final AwsTaskInfoGroup result = group;
                final int error = errorCode;
                runInMainThread(new Runnable() {
                    public void run() {
                        // A cancel by message id that came in while the group was built wins: its
                        // rows are deleted and no reply is sent. remove drops one entry and is
                        // true only for a listed id.
                        if (mCancelList.remove(msgObj.getMsgId())) {
                            removeGroupFromDB(result.getUuid());
                        } else if (error != 0) {
                            sendOnAddTaskError(msgObj, replyto, taskType, error, "add task failed");
                        } else {
                            mTaskInfoGroupsList.add(result);
                            // While another group runs, the new one waits, and the client is told
                            // with state 7, the same state resume sets on a waiting task.
                            if (mRunningGroup != null) {
                                sendOnTaskStateChanged(result.currentTask(), 7);
                            }
                            startNextGroup();
                        }
                    }
                });
            }
        });
    }

    /**
     * One task per local file or folder, each folder before its contents. Entries of the chosen
     * folder go to the target folder (MySyncFolder when it has no id); the others get the id of
     * their folder once it is created.
     */
    private void addUploadTasks(Context context, ApiConfig apiCfg, AwsTaskInfoGroup group, MsgObj msgObj)
            throws APIException {
        // No id, or "root", sends the chosen items to the folder from GetMySyncFolderHelper, at
        // the cost of one extra call; a non-zero status there aborts the whole request through
        // APIException.
        String targetId = msgObj.getFileObjPath().getFileId();
        if (targetId == null || targetId.equals("root")) {
            GetMySyncFolderResponse rsp = (GetMySyncFolderResponse) new GetMySyncFolderHelper().process(apiCfg);
            if (rsp.getStatus() != 0) {
                throw new APIException(rsp.getStatus(), "no MySyncFolder");
            }
            targetId = rsp.getId();
        }
        FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(msgObj.getFileObjFiles());
        // The first expanded entry's parent marks the chosen level. For example, choosing
        // /sdcard/DCIM gives /sdcard, so DCIM goes to targetId, while DCIM/a.jpg waits for DCIM's
        // new id.
        String topParentPath = expandFilesInfo.expandfiles.get(0).getParent();
        for (File file : expandFilesInfo.expandfiles) {
            AwsTaskInfo taskInfo = new AwsTaskInfo(TaskInfo.TaskType.UPLOAD, group);
            taskInfo.setFileName(file.getName());
            taskInfo.setSrcPath(file.getAbsolutePath());
            taskInfo.setDirectory(file.isDirectory());
            taskInfo.parentPath = file.getParent();
            if (taskInfo.parentPath.equals(topParentPath)) {
                taskInfo.setDstPath(targetId);
            }
            if (!file.isDirectory()) {
                taskInfo.setSize(file.length());
            }
            group.addTask(taskInfo);
        }
    }

    /** One task per remote file or folder, each folder before its contents. */
    private void addDownloadTasks(Context context, ApiConfig apiCfg, AwsTaskInfoGroup group, MsgObj msgObj)
            throws IOException {
        String localDir = msgObj.getFileObjPath().getFullPath();
        AsusWebStorageFileUtility.ExpandAsusWebStorageFilesInfo info =
                AsusWebStorageFileUtility.expandFiles(apiCfg, msgObj.getFileObjFiles());
        for (AsusWebStorageFileUtility.CopyFile copyFile : info.files) {
            AwsTaskInfo taskInfo = new AwsTaskInfo(TaskInfo.TaskType.DOWNLOAD, group);
            taskInfo.setFileName(copyFile.mFileName);
            taskInfo.setDirectory(copyFile.mIsDirectory);
            taskInfo.fileId = copyFile.mFileId;
            // The local target follows the remote layout: for example, localDir /sdcard/Download
            // and a path of /A/b.jpg give the destination folder /sdcard/Download/A.
            taskInfo.setDstPath(new File(localDir + copyFile.mPath).getParent());
            // Each file downloads into a cache file named by its task id, so a later attempt finds
            // the partial bytes there.
            taskInfo.setTmpPath(new File(context.getCacheDir(), taskInfo.getTaskId()).getAbsolutePath());
            taskInfo.setSize(copyFile.mFileSize);
            group.addTask(taskInfo);
        }
    }

    /** Starts the first group that is not paused, unless one is running. */
    private void startNextGroup() {
        if (mRunningGroup != null) {
            return;
        }
        // Groups run in queue order. A group whose current task has status 3, set by pause, is
        // skipped but keeps its place.
        for (AwsTaskInfoGroup group : mTaskInfoGroupsList) {
            if (group.currentTask().getStatus() != 3) {
                mRunningGroup = group;
                executeTask(group);
                return;
            }
        }
    }

    private void executeTask(final AwsTaskInfoGroup group) {
        final AwsTaskInfo task = (AwsTaskInfo) group.currentTask();
        // Status 1 is set on the main thread before the worker starts; copy and onTaskEnd test for
        // 1 to see whether a pause or cancel came in meanwhile.
        setStatus(task, 1);
        mIOExecutor.execute(new Runnable() {
            public void run() {
                int errorCode;
                // The token is parsed for every task, so a task of a group read back from the DB
                // uses its stored account JSON.
                ApiConfig apiCfg = createApiConfig(group.token);
                // Any Exception becomes an error code here, so onTaskEnd is always posted and the
                // queue moves on.
                try {
                    if (apiCfg == null) {
                        errorCode = 4;
                    } else if (task.isUpLoadingType()) {
                        errorCode = uploadTask(apiCfg, task);
                    } else {
                        errorCode = downloadTask(apiCfg, task);
                    }
                } catch (APIException e) {
                    errorCode = errMsg(e.status);
                } catch (IOException e) {
                    errorCode = 206;
                } catch (Exception e) {
                    Log.e(TAG, "transfer failed: " + e);
                    errorCode = 999;
                }
                final int error = errorCode;
                runInMainThread(new Runnable() {
                    public void run() {
                        onTaskEnd(group, task, error);
                    }
                });
            }
        });
    }

    /** On the main thread, after a task's transfer stopped, ended or failed. */
    private void onTaskEnd(AwsTaskInfoGroup group, AwsTaskInfo task, int errorCode) {
        // Cleared first; every path below either sets it again for the next task or calls
        // startNextGroup.
        mRunningGroup = null;
        // A paused task leaves its group queued at this task; the worker has already stopped
        // between chunks, and the progress stays in the task.
        if (task.getStatus() == 3) {
            startNextGroup();
            return;
        }
        // Success counts only while the status is still 1. A task cancelled mid-transfer has
        // status 2 and goes straight to removeGroup with no error state.
        if (task.getStatus() == 1 && errorCode == 0) {
            // A final size/size report shows 100% even when the last chunks stayed under copy's 1%
            // step.
            sendOnTaskProcess(task, task.size, task.size);
            setStatus(task, 5);
            // Tasks of one group run back to back: the group stays the running one, so no other
            // group can start between them.
            if (group.hasNext()) {
                group.nextTask();
                mRunningGroup = group;
                executeTask(group);
                return;
            }
        } else if (task.getStatus() == 1) {
            task.setErrorCode(errorCode);
            setStatus(task, 6);
        }
        // Reached after the last task, after an error, or after a cancel; the group's rows and the
        // current task's cache file are deleted.
        removeGroup(group);
        startNextGroup();
    }

    private void setStatus(TaskInfo task, int status) {
        // Every state change is written through updateTask and reported to the client in one step.
        task.setStatus(status);
        updateTask((AwsTaskInfo) task);
        sendOnTaskStateChanged(task, status);
    }

    private void removeGroup(AwsTaskInfoGroup group) {
        mTaskInfoGroupsList.remove(group);
        TaskInfo task = group.currentTask();
        if (task != null && task.isDownLoadType()) {
            new File(task.getTmpPath()).delete();
        }
        removeGroupFromDB(group.getUuid());
    }

    /** Returns 0 when done; a task no longer running stops between chunks and also returns 0. */
    private int uploadTask(ApiConfig apiCfg, AwsTaskInfo task) throws Exception {
        // A folder task creates the remote folder under its parent's id, stamped with the current
        // time in seconds, and then gives the new id to its entries.
        if (task.isDirectory()) {
            long now = System.currentTimeMillis() / 1000;
            FolderCreateResponse rsp = (FolderCreateResponse) new FolderCreateHelper(task.getDstPath(),
                    task.getFileName(), attribute(now)).process(apiCfg);
            if (rsp.getStatus() != 0) {
                return errMsg(rsp.getStatus());
            }
            task.fileId = String.valueOf(rsp.getId());
            setChildrenDstPath(task);
            return 0;
        }
        File file = new File(task.getSrcPath());
        if (!file.exists()) {
            return 104;
        }
        // The target folder id must be set by now, by the request or by the folder task before
        // this one; the call also sends the file's last-change time, length and SHA-512 hash.
        InitBinaryUploadHelper init = new InitBinaryUploadHelper(apiCfg.token, Long.parseLong(task.getDstPath()),
                task.getFileName(), attribute(file.lastModified() / 1000), file.length(), checksum(file), null, "0");
        // A transaction kept from an earlier attempt is passed back, so the reply's offset can
        // resume it.
        if (task.translationId != null) {
            init.setTransactionId(task.translationId);
        }
        InitBinaryUploadResponse rsp = (InitBinaryUploadResponse) init.process(apiCfg);
        if (rsp.getStatus() != 0) {
            return errMsg(rsp.getStatus());
        }
        if (rsp.getFileId() != null && rsp.getFileId().longValue() > 0L) {
            // The service already holds this content.
            task.fileId = rsp.getFileId().toString();
            return 0;
        }
        // Stored before any bytes go out, so a pause or a restart can continue this transaction.
        task.translationId = rsp.getTransactionId();
        updateTask(task);
        // The token and transaction id are URL-encoded; ApiCookies.sid is appended as it is.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://" + apiCfg.webRelay
                + "/webrelay/resumebinaryupload/?tk=" + URLEncoder.encode(apiCfg.token, "UTF-8")
                + "&tx=" + URLEncoder.encode(task.translationId, "UTF-8") + "&dis=" + ApiCookies.sid
                + "&igw=0").openConnection();
        conn.setDoOutput(true);
        // Chunked streaming sends the body in 8 KB chunks without buffering the whole file.
        conn.setChunkedStreamingMode(8192);
        InputStream in = new FileInputStream(file);
        try {
            // Skips what the service already holds and starts progress there; for example, an
            // offset of 4 MB on a 10 MB file sends the last 6 MB, and progress starts at 40%.
            in.skip(rsp.getOffSet());
            task.setProgress(rsp.getOffSet());
            copy(in, conn.getOutputStream(), task);
            // Paused or cancelled mid-copy: return 0 without reading the reply or finishing, so
            // the stored transaction id stays for a resume.
            if (task.getStatus() != 1) {
                return 0;
            }
            if (conn.getResponseCode() != 200) {
                return errMsg(conn.getResponseCode());
            }
            // The reply body is opened and closed only to complete the exchange; its content is
            // not read.
            conn.getInputStream().close();
        } finally {
            in.close();
            conn.disconnect();
        }
        // After finishing, the transaction id is cleared; onTaskEnd's setStatus then writes the
        // cleared id and the new fileId.
        FinishBinaryUploadResponse fin = (FinishBinaryUploadResponse) new FinishBinaryUploadHelper(apiCfg.token,
                task.translationId, null, "0").process(apiCfg);
        if (fin.getStatus() != 0) {
            return errMsg(fin.getStatus());
        }
        task.fileId = fin.getFileId().toString();
        task.translationId = null;
        return 0;
    }

    private int downloadTask(ApiConfig apiCfg, AwsTaskInfo task) throws Exception {
        File dst = new File(task.getDstPath(), task.getFileName());
        // A folder task only creates the local folder and its parents, with no network call.
        if (task.isDirectory()) {
            dst.mkdirs();
            return 0;
        }
        File tmp = new File(task.getTmpPath());
        HashMap<String, String> headers = new HashMap<String, String>();
        // A non-empty cache file asks only for the rest; for example, 3000 bytes held gives
        // "bytes=3000-".
        if (tmp.length() > 0) {
            headers.put("Range", "bytes=" + tmp.length() + "-");
        }
        HttpOperation httpOperation = new HttpOperation();
        try {
            HttpResponse response = httpOperation.doGet("https://" + apiCfg.webRelay + "/webrelay/directdownload/"
                    + apiCfg.token + "/?fi=" + task.fileId + "&fue=1", headers);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 or 206 ends the task through errMsg; for example, 404
            // gives 104.
            if (code != 200 && code != 206) {
                return errMsg(code);
            }
            // A 200 reply is the whole file, so a partial one is started over.
            boolean append = code == 206;
            // Progress starts at the kept length or at 0, to match what the cache file will hold.
            task.setProgress(append ? tmp.length() : 0);
            InputStream in = response.getEntity().getContent();
            // copy closes this stream itself, even when the task stops early.
            copy(in, new FileOutputStream(tmp, append), task);
            in.close();
        } finally {
            httpOperation.shutDown();
        }
        // Only a run still at status 1 copies the cache file to its destination; a paused one
        // keeps its partial cache file for the Range request on resume.
        if (task.getStatus() == 1) {
            dst.getParentFile().mkdirs();
            if (!copyFile(tmp, dst)) {
                return 999;
            }
        }
        return 0;
    }

    /** Copies while the task runs, then closes out; progress goes out about every 1%. */
    private void copy(InputStream in, OutputStream out, TaskInfo task) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long last = task.getProgress();
            int len;
            // The status is checked before each read, so a pause or cancel from the main thread
            // stops the loop within one 8 KB chunk.
            while (task.getStatus() == 1 && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                task.setProgress(task.getProgress() + len);
                // A report goes out once more than 1% of the size has passed since the last one;
                // for example, a 1,000,000-byte file reports after 16,384 bytes, about every
                // second chunk. A size of 0 reports after every chunk.
                if (task.getProgress() - last > task.getSize() * 0.01) {
                    sendOnTaskProcess(task, task.getSize(), task.getProgress());
                    last = task.getProgress();
                }
            }
        } finally {
            out.close();
        }
    }

    /** Gives the new folder's id to the tasks of its entries. */
    private void setChildrenDstPath(AwsTaskInfo folder) {
        TaskInfoGroup group = folder.getGroup();
        for (int i = 0; i < group.getCount(); i++) {
            AwsTaskInfo item = (AwsTaskInfo) group.getChildAt(i);
            // The match is on the folder's own local path, so only direct children get the id;
            // deeper entries wait for their own folder's task. Each change is stored, so it
            // survives a restart.
            if (folder.getSrcPath().equals(item.parentPath)) {
                item.setDstPath(folder.fileId);
                updateTask(item);
            }
        }
    }

    /**
     * The creation, access and write times all get the same seconds value.
     */
    private static String attribute(long seconds) {
        return "<creationtime>" + seconds + "</creationtime><lastaccesstime>" + seconds
                + "</lastaccesstime><lastwritetime>" + seconds + "</lastwritetime>";
    }

    /**
     * Reads the whole file through SHA-512 in 8 KB blocks and passes the digest to byteArrayToHex;
     * it runs before every init call, including a resume.
     */
    private String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return byteArrayToHex(digest.digest());
    }

    /** The queued group whose current task has this id, or null. */
    private AwsTaskInfoGroup findGroup(String taskId) {
        // Only each group's current task is matched, so the id of a done or pending task in a
        // group finds nothing.
        for (AwsTaskInfoGroup group : mTaskInfoGroupsList) {
            if (group.currentTask().getTaskId().equals(taskId)) {
                return group;
            }
        }
        return null;
    }

    /** A running task stops at its next chunk; its group is then dropped in onTaskEnd. */
    private void cancelGroup(AwsTaskInfoGroup group) {
        setStatus(group.currentTask(), 2);
        // A queued group is removed at once; the running one stays until onTaskEnd sees status 2
        // and removes it.
        if (group != mRunningGroup) {
            removeGroup(group);
        }
    }

    @Override
    void cancel(String taskId) {
        AwsTaskInfoGroup group = findGroup(taskId);
        if (group != null) {
            cancelGroup(group);
        }
    }

    @Override
    void pause(String taskId) {
        AwsTaskInfoGroup group = findGroup(taskId);
        if (group != null) {
            // Only the status changes here: a running transfer stops in copy and onTaskEnd keeps
            // the group queued, and startNextGroup skips a waiting one.
            setStatus(group.currentTask(), 3);
        }
    }

    @Override
    void resume(String taskId) {
        AwsTaskInfoGroup group = findGroup(taskId);
        // Only a paused task resumes. With a group running, it is set to 7 and reported; otherwise
        // its status changes without a report, and startNextGroup starts the first waiting group,
        // which may be this one.
        if (group != null && group.currentTask().getStatus() == 3) {
            if (mRunningGroup != null) {
                setStatus(group.currentTask(), 7);
            } else {
                group.currentTask().setStatus(7);
                startNextGroup();
            }
        }
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        // Only records the id for addGroup to check when the group is built; a group already
        // queued is not touched.
        mCancelList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        // Looks up by message id rather than task id and returns the first match; msgId must not
        // be null.
        for (AwsTaskInfoGroup group : mTaskInfoGroupsList) {
            if (msgId.equals(group.currentTask().getMsgId())) {
                return group.currentTask();
            }
        }
        return null;
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.teltario.account.asusservice");
        // Loops over a copy, because cancelGroup can remove groups from the list.
        for (AwsTaskInfoGroup group : new ArrayList<AwsTaskInfoGroup>(mTaskInfoGroupsList)) {
            boolean found = false;
            for (Account account : accounts) {
                // A group is kept only if its account name matches one of the device accounts of
                // that type; with no such accounts, every group is cancelled.
                found |= account.name.equals(group.getAccountName());
            }
            if (!found) {
                cancelGroup(group);
            }
        }
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> list) {
        for (AwsTaskInfoGroup group : new ArrayList<AwsTaskInfoGroup>(mTaskInfoGroupsList)) {
            TaskInfo task = group.currentTask();
            // The local side of the current task is tested against the removed paths: the source
            // for an upload, the destination folder for a download.
            if (isRemoveGroup(list, task.isUpLoadingType() ? task.getSrcPath() : task.getDstPath())) {
                cancelGroup(group);
            }
        }
    }

    @Override
    void onNetworkConnection() {
        // Starts a waiting group only when none is running; groups that failed were already
        // removed, so nothing is retried.
        startNextGroup();
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mRunningGroup != null) {
            TaskInfo task = mRunningGroup.currentTask();
            sendOnResponseUpdateNotificationBar(task, task.getProgress());
        }
    }

    @Override
    void onGetUnfinishTask(Context context) {
        // Reports the current task of every queued group, whether it is running, waiting or
        // paused.
        for (AwsTaskInfoGroup group : mTaskInfoGroupsList) {
            TaskInfo task = group.currentTask();
            sendOnResponseUnFinishTask(task, task.getProgress());
        }
    }

    private void writeGroupToDB(AwsTaskInfoGroup group) {
        ContentValues args = new ContentValues();
        args.put("group_uuid", group.getUuid());
        // The account JSON is stored with the group, so its tasks can build an ApiConfig after a
        // restart.
        args.put("group_token", group.token);
        args.put("group_file_size", group.getTotalFileSize(false));
        args.put("group_app_name", group.getAppName());
        args.put("group_app_type", group.getAppType());
        args.put("group_account_name", group.getAccountName());
        mDBProvider.insert(GROUP_TABLE, args);
        for (int i = 0; i < group.getCount(); i++) {
            AwsTaskInfo taskInfo = (AwsTaskInfo) group.getChildAt(i);
            // Each task row starts from taskValues, so the insert and later updates write the same
            // columns; the other columns stay fixed for the task's life.
            args = taskValues(taskInfo);
            args.put("task_id", taskInfo.getTaskId());
            args.put("task_type", taskInfo.getTaskType());
            args.put("task_directory", taskInfo.isDirectory() ? 1 : 0);
            args.put("task_file_scr_path", taskInfo.getSrcPath());
            args.put("task_file_tmp_path", taskInfo.getTmpPath());
            args.put("task_file_parent_path", taskInfo.parentPath);
            args.put("task_file_size", taskInfo.getSize());
            args.put("task_file_name", taskInfo.getFileName());
            args.put("task_group_uuid", group.getUuid());
            args.put("task_msg_id", taskInfo.getMsgId());
            mDBProvider.insert(TASK_TABLE, args);
        }
    }

    /**
     * Only the fields that change while a group runs; updateTask writes them by task id.
     */
    private ContentValues taskValues(AwsTaskInfo taskInfo) {
        ContentValues args = new ContentValues();
        args.put("task_state", taskInfo.getStatus());
        args.put("task_progress", taskInfo.getProgress());
        args.put("task_file_dst_path", taskInfo.getDstPath());
        args.put("task_file_id", taskInfo.fileId);
        args.put("translation_id", taskInfo.translationId);
        return args;
    }

    private void updateTask(AwsTaskInfo taskInfo) {
        if (mDBProvider != null) {
            mDBProvider.update(TASK_TABLE, taskValues(taskInfo), "task_id = ?", new String[] { taskInfo.getTaskId() });
        }
    }

    private void removeGroupFromDB(String uuid) {
        if (mDBProvider != null) {
            mDBProvider.delete(GROUP_TABLE, "group_uuid = ?", new String[] { uuid });
            mDBProvider.delete(TASK_TABLE, "task_group_uuid = ?", new String[] { uuid });
        }
    }

    /**
     * The stored groups, each at its first unfinished task. They come back without the request
     * and its client, so they send no replies.
     */
    private ArrayList<AwsTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<AwsTaskInfoGroup> groups = new ArrayList<AwsTaskInfoGroup>();
        // Ordered by _id, so groups queue in their original order and tasks keep the
        // folder-before-contents order.
        Cursor cur = mDBProvider.query(GROUP_TABLE, ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP, null, null, null,
                null, "_id");
        while (cur.moveToNext()) {
            // Column positions follow ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP and
            // COLS_ASUSWEBSTORAGE_TASK, so they must change together.
            AwsTaskInfoGroup group = new AwsTaskInfoGroup(context, cur.getString(1), cur.getString(2));
            group.setAppName(cur.getString(4));
            group.setAppType(cur.getInt(5));
            group.setAccountName(cur.getString(6));
            Cursor tasks = mDBProvider.query(TASK_TABLE, ConstantValue.COLS_ASUSWEBSTORAGE_TASK, "task_group_uuid = ?",
                    new String[] { group.getUuid() }, null, null, "_id");
            int index = -1;
            long done = 0;
            while (tasks.moveToNext()) {
                AwsTaskInfo taskInfo = new AwsTaskInfo(tasks.getInt(3), group);
                taskInfo.setTaskId(tasks.getString(1));
                // Only statuses 3 and 5 survive; any other, such as a task that was running when
                // the process ended, comes back as 0, so it runs again.
                taskInfo.setStatus(tasks.getInt(2) == 3 ? 3 : tasks.getInt(2) == 5 ? 5 : 0);
                taskInfo.setDirectory(tasks.getInt(4) == 1);
                taskInfo.setSrcPath(tasks.getString(5));
                taskInfo.setTmpPath(tasks.getString(6));
                taskInfo.parentPath = tasks.getString(7);
                taskInfo.setDstPath(tasks.getString(8));
                taskInfo.setSize(tasks.getLong(9));
                taskInfo.setFileName(tasks.getString(10));
                taskInfo.fileId = tasks.getString(11);
                taskInfo.setMsgId(tasks.getString(13));
                // The kept transaction id lets an upload cut off by a restart continue from the
                // service's offset.
                taskInfo.translationId = tasks.getString(17);
                // index is the first unfinished task, and done sums the finished files before it.
                // For example, a finished folder, finished files of 2 MB and 3 MB, then a pending
                // file give index 3 and done 5 MB.
                if (index < 0 && taskInfo.getStatus() != 5) {
                    index = group.getCount();
                } else if (index < 0 && !taskInfo.isDirectory()) {
                    done += taskInfo.getSize();
                }
                group.addTask(taskInfo);
            }
            tasks.close();
            // A group with no unfinished task, or with no tasks at all, is deleted from the DB
            // instead of queued.
            if (index < 0) {
                removeGroupFromDB(group.getUuid());
            } else {
                group.setProgressIndex(index);
                group.setProgressSize(done);
                group.refreshTotalFileSize();
                groups.add(group);
            }
        }
        cur.close();
        return groups;
    }
}
