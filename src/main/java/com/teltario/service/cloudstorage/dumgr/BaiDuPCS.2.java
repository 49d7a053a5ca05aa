package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaiDuPCS extends com.teltario.service.cloudstorage.dumgr.CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private com.teltario.service.cloudstorage.dumgr.BaiDuPCS.BaiDuPCSIOTask mCurTask;
    /**
     * The token is the JSON text that createBaiduPcsTokens reads for each task of the group.
     */
    final class BaiDuPCSTaskInfoGroup extends com.teltario.service.cloudstorage.dumgr.TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context,
                                     String groupId,
                                     String token) {
            super(context, com.teltario.service.cloudstorage.dumgr.BaiDuPCS.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private BaiduPCSClient mBaiduPCSClient = null;
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private void executeUploadTask(final BaiDuPCSIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String dest_Path = "";
        // A root destination already ends in a slash. "/" with "a.txt" gives "/a.txt", while
        // "/docs" gives "/docs/a.txt".
        if (("/").equals(task.taskInfo.getDstPath())) {
            dest_Path = task.taskInfo.getDstPath() + task.taskInfo.fileName;
        } else {
            dest_Path = task.taskInfo.getDstPath()+ "/" + task.taskInfo.fileName;
        }
        if (DBG) {
            Log.d("BaiDuPCS.java", "executeUploadTask" + " desPath:" + dest_Path +
                  ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:"+task.taskInfo.getFileName());
            Log.d("BaiDuPCS.java", "desPath.length()=" + dest_Path.length());
            Log.d("BaiDuPCS.java", "file=" + file);
            Log.d("BaiDuPCS.java", "file.exists()=" + file.exists());
            Log.d("BaiDuPCS.java", "file.length()=" + file.length());
            Log.d("BaiDuPCS.java", "task.taskInfo.progress=" + task.taskInfo.progress);
        }
        // A stored progress larger than the current file length means the local file has shrunk
        // since progress was recorded. That case is treated like a missing source and fails with
        // 104.
        if (dest_Path == null || dest_Path.length() == 0 ||
            file == null || !file.exists() ||
            file.length() < task.taskInfo.progress) {
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.e("BaiDuPCS.java", "  desPath= " + dest_Path);
            Log.e("BaiDuPCS.java", "  file.exists() = " + file.exists());
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (DBG) {
            Log.d("BaiDuPCS.java", "before dest_Path:" + dest_Path);
        }
        // Only one trailing dot is removed: "/a." becomes "/a", but "/a.." becomes "/a.".
        if (dest_Path.endsWith(".")) {
            dest_Path = dest_Path.substring(0, dest_Path.lastIndexOf("."));
        }
        if (DBG) {
            Log.d("BaiDuPCS.java", "after dest_Path:" + dest_Path);
        }
        final String destPath = dest_Path;
        // This check runs before status 1 is set. A removed card is reported through
        // sendOnTaskStateChanged with state 2 rather than status 6, and the group is dropped.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e("BaiDuPCS.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Status 1 is set before the work is queued, so the task shows as running while it waits
        // on the executor.
        task.setStatus(1, true);
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private boolean result = false;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The group token is JSON text. If it is null, unparsable or lacks
                    // ASUS_BAIDUPCS_TOKEN, the task fails with code 4 before any request is made.
                    String token = createBaiduPcsTokens(task.getGroupToken());
                    if (token == null) {
                        errorCode = 4;
                        errorString = "TOKEN_IS_INVALIDATE";
                        return result;
                    }
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                    if (mBaiduPCSClient != null) {
                        if (task.taskInfo.isDirectory) {
                            // All remote paths are rooted at "/apps/asus". The result is true once
                            // makeDir returns without throwing.
                            mBaiduPCSClient.makeDir("/apps/asus" + destPath);
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                                Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                                Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                            }
                            result = true;
                        } else {
                            BaiduPCSActionInfo.PCSQuotaResponse pCSQuotaInfoResponse;
                            pCSQuotaInfoResponse = mBaiduPCSClient.quota();
                            // The quota figures are shifted from bytes to whole MB, dropping the
                            // remainder. For example, 5,368,709,120 bytes becomes 5120.
                            long totalSpace = pCSQuotaInfoResponse.total >> 20;
                            long usedSpace = pCSQuotaInfoResponse.used >> 20;
                            Log.d("BaiDuPCS.java", "account info totalSpace:" + totalSpace + "MB, used:" + usedSpace
                                  + "MB");
                            // The size is compared in whole MB too. A file under 1 MB becomes 0
                            // here, so it is rejected only when used space exceeds total space.
                            if((task.taskInfo.size >> 20) > (totalSpace - usedSpace)) {
                                Log.e("BaiDuPCS.java", "executeUploadTask directupload insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                return false;
                            }
                            Log.d("BaiDuPCS.java", "task.taskInfo.getSrcPath()=" + task.taskInfo.getSrcPath() + "mbRootPath+destPath=/apps/asus" + destPath);
                            BaiduPCSActionInfo.PCSFileInfoResponse response = null;
                            BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {

                                @Override
                                public long progressInterval() {
                                    return 1000;
                                }

                                @Override
                                public void onProgress(long bytes, long total) {
                                    if(DBG) {
                                        Log.d("BaiDuPCS.java", "bytes=" + bytes + "total=" + total);
                                    }
                                    publishProgress(bytes, total);
                                }

                                // Returning false here asks the client to stop the transfer when
                                // the AsyncTask has been cancelled.
                                @Override
                                public boolean toContinue() {
                                    if (isCancelled()) {
                                        result = false;
                                        return false;
                                    }
                                    return true;
                                }
                            };
                            // small files are uploaded directly, larger ones try a cloud match first
                            if(file.length() < 256*1024) {
                                // A zero-byte file reports success without any request, so nothing
                                // is created on the cloud for it.
                                if(file.length() == 0) {
                                    return true;
                                }
                                response = mBaiduPCSClient.uploadFile(task.taskInfo
                                                                      .getSrcPath(), "/apps/asus"
                                                                      + destPath, listener);
                            } else {
                                response = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(),
                                                                                 "/apps/asus" + destPath, listener);
                            }
                            BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = response.status;
                            Log.d("BaiDuPCS.java", "11 responseCode.errorCode=" + responseCode.errorCode);
                            Log.d("BaiDuPCS.java", "11 responseCode.message=" + responseCode.message);
                            //31061, "file already exists"
                            if (responseCode.errorCode == 0) {
                                result = true;
                            } else if (responseCode.errorCode == 31061) {
                                if(DBG) {
                                     Log.d("BaiDuPCS.java", "in executeUploadTask,file has existed on cloud,try to change name.");
                                }
                                String newfilename;
                                // On a name clash the upload is retried once under a new name,
                                // with the current HHmmss placed before the extension. At
                                // 14:05:09, "/docs/a.txt" becomes "/docs/a_140509.txt".
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                newfilename = destPath.substring(0, destPath.lastIndexOf('.')) + "_"
                                    + df.format(new Date()).replaceAll(":", "")
                                    + destPath.substring(destPath.lastIndexOf('.'));
                                if(DBG) {
                                    Log.d("BaiDuPCS.java", "newfilename:/apps/asus" + newfilename);
                                }
                                if(file.length() < 256*1024) {
                                    if(file.length() == 0) {
                                        return true;
                                    }
                                    responseCode = mBaiduPCSClient.uploadFile(task.taskInfo
                                                                          .getSrcPath(), "/apps/asus"
                                                                        + newfilename, listener).status;
                                } else {
                                    responseCode = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(),
                                                                            "/apps/asus" + newfilename, listener).status;
                                }
                                // A second 31061 is treated as success, the same as 0. Any other
                                // code fails the task with the mapped error code.
                                if (!(responseCode.errorCode == 0 || responseCode.errorCode == 31061)) {
                                    Log.e("BaiDuPCS.java", "11  responseCode.errorCode:" + responseCode.errorCode);
                                    errorCode = parseErrMsg(responseCode.errorCode);
                                    errorString = responseCode.message;
                                    return false;
                                }
                                return true;
                            } else {
                                Log.e("BaiDuPCS.java", "task.taskInfo.size == 0 upload fail!" );
                                errorCode = parseErrMsg(responseCode.errorCode);
                                errorString = responseCode.message;
                                return false;
                            }
                        }
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                            Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                            Log.d("BaiDuPCS.java", "destPath=" + destPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (JSONException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                // Any exception leaves result false. The codes are 104 for a missing file, 206 for
                // I/O failures, and 999 for JSON or other errors.
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress that arrives after a pause or cancel is dropped, so the stored progress
                // stays at its last accepted value.
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                if (DBG) {
                    Log.d("BaiDuPCS.java", "executeUploadTask" + " curProcess:" + curProcess + " values[1]:"
                          + values[1]);
                }
                task.taskInfo.progress = curProcess;
                // Progress is forwarded only when it has advanced by more than 1% of the total or
                // by more than 524,288 bytes since the last send. For a 100 MB file 1% is about 1
                // MB, so the 512 KB rule decides and an update goes out roughly every 512 KB.
                if (((curProcess - lastProcess) > (values[1] * 0.01))
                    || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  result =" + result);
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                    Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                    Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute end ------");
                }
                // The operation is cleared before the cancel/pause check, so a paused or cancelled
                // task never keeps a finished AsyncTask.
                task.uploadOperation = null;
                if (task.isCancel() || task.isPause()) return;
                // On success progress is forced to the full size before status 5 is set, then the
                // next task of the same group is started.
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    if (task.taskInfo.isDirectory()) {
                        updateDirectory(task, destPath);
                    }
                    startNewTask(task);
                } else if (isRemovedByErrorCode(errorCode) == 0) {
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
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };
        // Both uploads and directory creation share one single-thread executor, so they run
        // strictly one at a time.
        task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    private List<String> md5 = new ArrayList<String>();
    /**
     * Expects {"block_list":[...]} and keeps the entries in their original order as strings.
     * {"block_list":["x","y"]} gives [x, y].
     */
    public List<String> parsefileMD5(String json) throws JSONException {
        if(DBG) {
            Log.d("BaiDuPCS.java", "parsefileMD5");
        }
        List<String> md5 = new ArrayList<String>();
        JSONTokener jsonTokener1 = new JSONTokener(json);
        JSONObject object1 = (JSONObject) jsonTokener1.nextValue();
        JSONArray jsonArray = object1.getJSONArray("block_list");
        for (int i = 0; i < jsonArray.length(); i++) {
            md5.add(i, String.valueOf(jsonArray.get(i)));
        }
        return md5;
    }
    /**
     * This is the inverse of parsefileMD5: [x, y] becomes {"block_list":["x","y"]}.
     */
    public String createJson(List<String> md5) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray json_array = new JSONArray();
        for (int i=0; i<md5.size(); i++) {
            json_array.put(i,String.valueOf(md5.get(i)));
        }
        json.put("block_list", json_array);
        String json_md5 = json.toString();
        return json_md5;
    }

    public String parseJson(String json) throws JSONException {
        JSONTokener jsonTokener = new JSONTokener(json);
        JSONObject object1 = (JSONObject) jsonTokener.nextValue();
        String Md5;
        // Throws JSONException if "md5" is absent and ClassCastException if it is not a string.
        Md5 = (String) object1.get("md5");
        return Md5;
    }

    /**
     * Only a String holding a JSON object is accepted. Any other type, a parse failure or a
     * missing key yields null.
     */
    private String createBaiduPcsTokens(Object accountMsg){
        if(accountMsg == null){
            return null;
        }
        if(accountMsg instanceof String){
            try{
                String token = null;
                JSONObject obj = new JSONObject((String) accountMsg);
                if (obj.has("ASUS_BAIDUPCS_TOKEN")) {
                  token = (String) obj.get("ASUS_BAIDUPCS_TOKEN");
                }
                if (token == null) {
                  return null;
                }
                return token;
            }catch(JSONException e){
              e.printStackTrace();
              return null;
            }catch(Exception e){
              e.printStackTrace();
              return null;
            }
        }
        return null;
    }

   /**
    * Returns the HTTP status. The body is read only for logging, and ondup=overwrite replaces an
    * existing file at path.
    */
   public int createsuperfile(String blocklist, String path, String token)
    throws FileNotFoundException, IOException, Exception {
       if (DBG) {
           Log.d("BaiDuPCS.java", "createsuperfile");
        }
       final HttpClient hc = new HttpClient();
       final String url = "https://pcs.baidu.com"
           +"/rest/2.0/file?method=createsuperfile&path="+path
           +"&access_token="+token+"&ondup=overwrite";
       PostMethod post = new PostMethod(url);
       int responseCode;
       try {
           post.setParameter("param",blocklist);
           responseCode = hc.executeMethod(post);
           if (DBG) {
               Log.d("BaiDuPCS.java", "responseCode=" + responseCode);
           }
           if (responseCode == 200) {
               String responseString = post.getResponseBodyAsString();
               if (DBG) {
                    Log.d("BaiDuPCS.java", "responseString=" + responseString);
                }
            }
        }finally {
           // The connection is released in finally, even when executeMethod throws.
           post.releaseConnection();
        }
        return responseCode;
   }

    /**
     * Sends data as a temporary file. On HTTP 200 the returned md5 is appended to the field md5,
     * so the order of calls fixes the order of the entries.
     */
    public int uploadSupportBreakPoint(byte[] data,String access_token)
            throws FileNotFoundException, IOException, JSONException, Exception {
       if (DBG) {
           Log.d("BaiDuPCS.java", "uploadSupportBreakPoint");
        }
        final HttpClient hc = new HttpClient();
        final String url = "https://pcs.baidu.com"
            +"/rest/2.0/pcs/file?method=upload&access_token="+access_token+"&type=tmpfile";
        PostMethod post = new PostMethod(url);
        int responseCode;
        try{
            ByteArrayPartSource ps = new ByteArrayPartSource("file", data);
            Part[] parts = {new FilePart("file", ps)};
            post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
            responseCode = hc.executeMethod(post);
            if (DBG) {
                Log.d("BaiDuPCS.java", "responseCode=" + responseCode);
            }
            if (responseCode == 200) {
                String responseString = post.getResponseBodyAsString();
                if (DBG) {
                    Log.d("BaiDuPCS.java", "responseString=" + responseString+ "parse json string =" + parseJson(responseString));
                }
                md5.add(md5.size(),parseJson(responseString));
                if (DBG) {
                    Log.d("BaiDuPCS.java", "md5.size()=" + md5.size());
                }
            }
        }finally {
            post.releaseConnection();
        }
        return responseCode;
    }

    /**
     * Moves to the next task of the same group, or drops the group when it has none left.
     */
    private void startNewTask(BaiDuPCSIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new BaiDuPCSIOTask(task.context, (BaiDuPCSTaskInfo)nextTaskInfo);
            executeTask(mCurTask);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    private void removeGroup(final BaiDuPCSTaskInfoGroup group) {
      if (DBG) {
          Log.d("BaiDuPCS.java", "----- [removeGroup] start ------");
          Log.d("BaiDuPCS.java", "  group.getId() = " + group.getUuid());
      }
      // The in-memory list is updated at once on the calling thread. The database cleanup is
      // queued behind any pending work on mAddTaskExecutor.
      mTaskInfoGroupsList.remove(group);

      mAddTaskExecutor.execute(new Runnable() {
          @Override
          public void run() {
              removeGroupFomeDbByUUID(group.getUuid());
              removeTaskByGroupUUId(group.getUuid());
          }
      });

      if (DBG) {
          Log.d("BaiDuPCS.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
          Log.d("BaiDuPCS.java", "----- [removeGroup] end ------");
      }
    }
}
