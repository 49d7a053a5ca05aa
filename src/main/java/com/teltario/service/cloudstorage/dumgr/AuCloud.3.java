package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import javax.mail.MessagingException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private ExecutorService mAddTaskExecutor;
    private DBProvider mDBProvider;

    /**
     * 按任务类型执行上传（1）或下载（0）任务。
     *
     * @param task - 任务
     */
    private void executeTask(final AuCloudIOTask task) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeTask] start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("AuCloud.java", "----- [executeTask] end ------");
        }
        // Type 1 uploads and type 0 downloads. Any other value is ignored without error.
        if (task.taskInfo.getTaskType() == 1) {
            executeUploadTask(task);
        } else if (task.taskInfo.getTaskType() == 0) {
            executeDownLoadTask(task, null);
        }
    }

    /**
     * 遍历准备复制的文件，展开为下载任务列表
     *
     * @param accessToken - 访问令牌
     * @param copyFileObj - 准备复制的文件信息
     * @param dstPath   - 文件（夹）的目的路径
     * @param group - 任务组
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String accessToken, MsgObj.FileObj[] copyFileObj,
            String dstPath, AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("AuCloud.java", "expandFiles");
        }
        ArrayList<AuCloudTaskInfo> childTaskInfoList = new ArrayList<AuCloudTaskInfo>();
        ArrayList<MsgObj.FileObj> childList = new ArrayList<MsgObj.FileObj>();
        boolean  hasNextpage=false;
        int pageNum=1;
        int pageSize=100;
        MsgObj.FileObj[] returnFiles;
        // Each selected item is listed 100 entries per page, and every page's entries are
        // flattened into one list before expansion.
        for (MsgObj.FileObj fileObj1 : copyFileObj) {
           do {
                hasNextpage = false;
                returnFiles = getFileInfo(fileObj1.getFileId(), accessToken, pageSize, pageNum);
                if (returnFiles != null) {
                    for (MsgObj.FileObj fileObj2 : returnFiles) {
                        childList.add(fileObj2);
                    }
                    // getFileInfo copies the response's next-page flag onto every entry, so the
                    // first entry's hasChild says whether another page follows. A null or empty
                    // page ends the paging.
                    if (returnFiles.length > 0) {
                        hasNextpage = returnFiles[0].getHasChild();
                    }
                }
                if (DBG) {
                    Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + pageNum);
                }
                pageNum++;
            } while (hasNextpage);
        }
        return expandFiles(accessToken, childList, childTaskInfoList, dstPath, group);
    }

    /**
     * 递归遍历文件夹中的所有文件
     *
     * @param accessToken - 访问令牌
     * @param childs - 准备复制的文件或文件夹信息
     * @param childTaskInfoList - 展开后的文件（夹）列表
     * @param dstPath   - 文件（夹）的目的路径
     * @param group - 任务组
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String accessToken,
            ArrayList<MsgObj.FileObj> childs, ArrayList<AuCloudTaskInfo> childTaskInfoList, String dstPath, AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) {
            Log.d("AuCloud.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }

        // A null or empty list adds nothing and returns the accumulator unchanged.
        if (childs != null && childs.size() > 0) {
            if (DBG) Log.d("AuCloud.java", "files.size():" + childs.size());
            for (MsgObj.FileObj fileInfo : childs) {
                // A name that would resolve outside dstPath is dropped together with its whole
                // subtree, since recursion happens only for entries that pass this check.
                if (!isInsideFolder(dstPath, fileInfo.getFileName())) {
                    Log.e("AuCloud.java", "skip file outside destination folder: " + fileInfo.getFileName());
                    continue;
                }
                String destPath = dstPath + "/" + fileInfo.getFileName();
                if (DBG) {
                    Log.d("AuCloud.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("AuCloud.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("AuCloud.java", "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d("AuCloud.java", "destPath=" + destPath);
                    Log.d("AuCloud.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("AuCloud.java", "fileInfo.getFileSize()="+fileInfo.getFileSize());
                }
                // Type 0 is a download task, as dispatched by executeTask. The source path is the
                // remote file id, not a local path.
                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0,group);
                newTaskInfo.setLastModifidTime(fileInfo.getLastModified() + "");
                newTaskInfo.setFileName(fileInfo.getFileName());
                newTaskInfo.setFileId(fileInfo.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(fileInfo.getIsDirectory());
                newTaskInfo.setSrcPath(fileInfo.getFileId());
                newTaskInfo.setSize((long) fileInfo.getFileSize());
                childTaskInfoList.add(newTaskInfo);
                // Depth-first: a directory's task is added before its contents, so every parent
                // precedes its descendants in the returned list.
                if (fileInfo.getIsDirectory()) {
                    expandFiles(accessToken, childList(fileInfo.getFileId(), accessToken), childTaskInfoList, destPath, group);
                }

            }
        } else {
            Log.e("AuCloud.java", "files == null || && files.size() = 0");
        }
        return childTaskInfoList;
    }

    private static boolean isInsideFolder(String baseDir, String name) {
        if (name == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." segments and symbolic links before the prefix test. A
            // null base resolves to the current directory, and an IOException counts as outside.
            File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The separator suffix rejects a target equal to the base itself and siblings that
            // share a prefix, e.g. base "/a/b" against target "/a/bc".
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private ArrayList<MsgObj.FileObj> childList(String fileID,String accessToken) throws IOException{
        if (DBG) Log.d("AuCloud.java", "childList fileID ="+fileID);
        boolean  hasNextpage=false;
        int pageNum=1;
        int pageSize=100;
        ArrayList<MsgObj.FileObj> childList = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] fileObjs;
        // This pages through getMediaListInAlbum with the same next-page-flag rule as the public
        // expandFiles.
        do {
            hasNextpage = false;
            fileObjs = getMediaListInAlbum(fileID, accessToken, pageSize, pageNum);

            if (fileObjs != null) {
                for (MsgObj.FileObj obj : fileObjs) {
                    childList.add(obj);
                }
                if (fileObjs.length > 0) {
                    hasNextpage = fileObjs[0].getHasChild();
                }
            }
            if (DBG) Log.d("AuCloud.java", "childList hasNextPage =" + hasNextpage + " pageNum:" + pageNum);
            pageNum++;
        } while (hasNextpage);

        return childList;
    }

    /**
     * Returns null on a JSON, I/O or other exception, on a non-200 status, on a non-"ok" stat and
     * when the media list is absent. A count of 0 yields an empty array.
     */
    public MsgObj.FileObj[] getFileInfo(final String mediaId, final String accessToken, final int numPerPage, final int curPage) {
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id="
                + mediaId;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Connection", "close");
        headerMap.put("Content-Type", "text/plain");
        headerMap.put("Authorization", "Bearer " + accessToken);

        HttpHelper http = new HttpHelper();
        InputStream inputstream = null;
        MsgObj.FileObj[] returnFiles = null;

        try {
            HttpResponse httpResponse = http.doGet(uri, headerMap);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputstream = httpResponse.getEntity().getContent();
                String temp;
                int length;

                if (inputstream != null) {
                    StringBuffer out = new StringBuffer();
                    byte[] b = new byte[4096];

                    while ((length = inputstream.read(b)) != -1) {
                        out.append(new String(b, 0, length));
                    }

                    temp = out.toString(); // 此为返回的json串
                    if (DBG) {
                        Log.d("AuCloud.java", "getFileInfo temp: " + temp);
                    }

                    JSONObject jsonObject = new JSONObject(temp);
                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(jsonObject);

                    String stat = auCloudObject.getStat();
                    if (DBG) {
                        Log.d("AuCloud.java", "getFileInfo stat:" + stat);
                    }

                    if (stat.equals("ok")) {

                        AuCloudJsonUtil.Response responseResult = auCloudObject.getResponse();
                        int totalSize = responseResult.getMediaListCount();

                        if (DBG) {
                            Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);
                        }
                        AuCloudJsonUtil.MediaFile[] mediaFile = responseResult.getMediaList();

                        // The array is sized by the reported count, and the loop indexes mediaFile
                        // by that same count.
                        returnFiles = new MsgObj.FileObj[totalSize];
                        if (mediaFile == null) {
                            return null;
                        }

                        for (int i = 0; i < totalSize; i++) {
                            String fileName = mediaFile[i].getMediaTitle();
                            String fileId = mediaFile[i].getMediaId();
                            boolean isDir = false;
                            long size = 0;
                            String upTime = mediaFile[i].getMediaUpdateTime();
                            // The pattern is parsed in the device's default time zone. A missing
                            // or malformed time leaves the value at 0 instead of failing the
                            // entry.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long uptime_long = 0;
                            try {
                                uptime_long = formatter.parse(upTime).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String createTime = mediaFile[i].getMediaCreateTime();
                            long createTimeLong = 0;
                            try {
                                createTimeLong = formatter.parse(createTime).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Entries are always built as files with size 0 and "-WR" permissions,
                            // because isDir and size are never changed here.
                            returnFiles[i] = new MsgObj.FileObj(fileName, "", isDir, size,
                                    uptime_long, isDir ? "DWR" : "-WR", false);

                            returnFiles[i].setFileId(fileId);
                            returnFiles[i].setCreateTime(createTimeLong);

                            boolean hasNextpage = false;
                            // This is the page-level "has next page" value from the response, not
                            // a property of the media item. The callers read it back through
                            // hasChild to drive paging.
                            if (responseResult.getHasNextPage() == 1) {
                                hasNextpage = true;
                            }
                            returnFiles[i].setHasChild(hasNextpage);

                            if (DBG) {
                                Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId
                                        + "; mediaId: " + mediaId + "; isDirectory: " + isDir
                                        + "; create time: " + returnFiles[i].getCreateTime()
                                        + "; modify time: " + upTime + "; fileSize: " + returnFiles[i].getFileSize()
                                        +"; hasNextpage:"+hasNextpage);
                            }
                        }
                    } else {
                        int errcode = auCloudObject.getErrorCode();
                        String errmsg = auCloudObject.getErrorMessage();

                        if (DBG) {
                            Log.d("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, error code: "
                                    + errcode + "; error message: " + errmsg);
                        }
                    }
                } else {
                    Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, response is null");
                }
            } else {
                int htpcode = httpResponse.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, http response error code: "
                        + htpcode);
            }
            return returnFiles;
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            // This runs on every path, including the early null return, so the helper is shut down
            // and the stream closed exactly once per call.
            http.shutDown();
            if (inputstream != null)
                try {
                    inputstream.close();
                } catch (IOException e) {
                }
        }
    }

    // 批量编辑上传、下载的文件路径
    private void updateDirectory(AuCloudIOTask task, final String fileId) {
        if (DBG) {
            Log.d("AuCloud.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
                    + task.taskInfo.getSrcPath());
        }

        // Only tasks after the group's current progress index are rewritten, because tasks at or
        // before it have already run.
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final AuCloudTaskInfo item = (AuCloudTaskInfo)task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("AuCloud.java", "item.taskInfo.getParentPath():" + item.getParentPath()
                        + " getFileName:" + item.getFileName());
            }

            // A queued child matches when its parent path equals this task's source path. It then
            // takes fileId as both its destination and file id.
            if (item.getParentPath().equals(
                    task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"
                            + task.taskInfo.getFileName());
                }
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The in-memory task changes at once, while the stored resume row is updated later
                // on mAddTaskExecutor. The two can differ until that job runs.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    /**
     * Does nothing without a provider. It updates the resume row by task_id, and zero matched rows
     * are only logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = {
                item.getTaskId()
            };

            ContentValues cvs = new ContentValues();
            cvs.put("file_dst_path", dstPath);

            int updateCount = mDBProvider.update("aucloud_resume_table", cvs,
                    whereClause, whereArgs);
            if (updateCount == 0) {
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = "
                        + dstPath);
            }
        }
    }

    /**
     * Returns 0 whenever the size cannot be found, on a non-200 status or on any exception, so
     * callers cannot tell 0 from failure.
     */
    private long getFileSize(String mediaId,
            String accessToken) {
        Log.d("AuCloud.java", "getFileSize mediaId:" + mediaId);
        String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id="
                + mediaId;
        long size = 0;
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // Unlike getFileInfo, this keeps the connection alive. Only the part headers are read, and
        // then the stream is closed.
        headerMap.put("Connection", "Keep-Alive");
        headerMap.put("Content-Type", "text/plain");
        headerMap.put("Authorization", "Bearer " + accessToken);

        HttpOperation http = new HttpOperation();
        InputStream inputStream = null;
        try {
            HttpResponse httpResponse = http.doGet(uri, headerMap);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                Log.d("AuCloud.java", "http response is 200");
                Log.d("AuCloud.java", "CONTENT TYPE: " + httpResponse.getEntity().getContentType().getName());
                Log.d("AuCloud.java", "CONTENT TYPE2: "
                        + httpResponse.getEntity().getContentType().getValue());
                int length;
                int try_count = 1;
                inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null) {
                    StringBuffer out = new StringBuffer();
                    byte[] b = new byte[4096];

                    // 最多读取三次，从multipart响应的第二部分中解析Content-Length
                    while ((length = inputStream.read(b)) != -1 && try_count <= 3) {
                        Log.d("AuCloud.java", "N: " + length);
                        out.append(new String(b, 0, length));
                        String isString = out.toString();
                        Log.d("AuCloud.java", "response: " + isString);
                        // Limit -1 keeps trailing empty strings. Index 2 is the text after the
                        // second boundary marker, which is the part holding the binary content
                        // headers.
                        String[] contentStrings = isString.split(
                                "--__boundary_au_smart_cloud__", -1);
                        if (contentStrings != null
                                && (contentStrings.length > 2 && contentStrings[2]
                                .contains("Content-Transfer-Encoding: binary"))) {

                            int index_content = contentStrings[2].indexOf("Content-Length");
                            String contentLengthString = contentStrings[2].substring(
                                    index_content);
                            Log.d("AuCloud.java", "content Length String: " + contentLengthString);

                            // Skips the 15 characters of "Content-Length" plus one separator and
                            // stops one short of the newline to drop a trailing carriage return,
                            // e.g. "Content-Length:1024\r\n" gives "1024". Any other spacing
                            // reaches Long.parseLong, and the resulting exception leaves size at
                            // 0.
                            String sizeString = contentLengthString.substring(15,
                                    contentLengthString.indexOf("\n") - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);
                            size = Long.parseLong(sizeString);
                            break;
                        }
                        try_count++;
                    }
                    // The stream is closed here and again in finally. The second close is wrapped
                    // so its exception is ignored.
                    inputStream.close();
                } else {
                    Log.e("AuCloud.java", "getSize: " + mediaId + " ERROR!!, inputstream is null");
                }
            } else {
                int htpcode = httpResponse.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getSize: " + mediaId + " ERROR!!, http response error code: "
                        + htpcode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
            http.shutDown();
        }

        return size;
    }

    /**
     * 一个任务组（任务树）实例
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context,String groupId, String token) {
            super(context,getCloudType(), groupId);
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
