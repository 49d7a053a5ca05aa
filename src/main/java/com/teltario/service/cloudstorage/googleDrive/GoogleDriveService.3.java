package com.teltario.service.cloudstorage.googleDrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.File.ImageMediaMetadata.Location;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drive-backed CloudHandler. Replies go to mCloudStorageHandler as Messages with the requester's
 * Messenger attached. Error code 5 marks missing input, 2 auth, 206 an IOException and 999
 * anything else.
 */
public class GoogleDriveService extends CloudHandler {
    
    private boolean hasSendAuthMsg;
    /**
     * 300 * 60 * 1000 = 18,000,000 ms.
     */
    private static long EXPIRE_TIME = 300 * 60 * 1000; //300 minutes 

    private static Messenger mGoogleDriveServiceMessenger;

    private Handler mCloudStorageHandler;

    /**
     * A single path takes precedence over the files array. With several files, each becomes its
     * own one-file request with the same message id, argument and thumbnail type, and all are
     * queued in one call.
     */
    private void splitTask(Object msg, Messenger replyTo) {
        final MsgObj inMsg = (MsgObj) msg;
        FileObj[] mFileObjs = null;

        FileObj singleFileObj = inMsg.getFileObjPath();
        if (singleFileObj != null) {
            mFileObjs = new FileObj[] { singleFileObj };
        } else {
            mFileObjs = inMsg.getFileObjFiles();
        }

        if (mFileObjs == null || mFileObjs.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 107,
                    5);
        } else {
            GetFileThumbnailAsyncTask thumbnailTask = null;
            if (1 == mFileObjs.length) {
                thumbnailTask = new GetFileThumbnailAsyncTask(inMsg, replyTo);
                addThumbnailTask(thumbnailTask);
            } else {
                List<CloudTask> tasklist = new ArrayList<CloudTask>();
                for (int i = 0; i < mFileObjs.length; i++) {
                    MsgObj msgTask = new MsgObj(inMsg.getStorageObj());
                    msgTask.setArgument(inMsg.getArgument());
                    msgTask.setFileObjPath(inMsg.getFileObjFiles()[i]);
                    msgTask.setMsgId(inMsg.getMsgId());
                    msgTask.setThumbnailType(inMsg.getThumbnailType());
                    thumbnailTask = new GetFileThumbnailAsyncTask(msgTask, replyTo);
                    tasklist.add(thumbnailTask);
                }
                addThumbnailTask(tasklist);
            }
        }
    }

    /**
     * The URL task reads the files array, so each file is wrapped in a one-element array. Files
     * are queued one at a time, not as a batch.
     */
    private void splitUrlTask(Object msg, Messenger replyTo) {
        final MsgObj inMsg = (MsgObj) msg;
        FileObj[] mFileObjs = inMsg.getFileObjFiles();

        if (mFileObjs == null || mFileObjs.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 126,
                    5);
        } else {
            GetFileUriAsyncTask uriTask = null;
            if (1 == mFileObjs.length) {
                uriTask = new GetFileUriAsyncTask(inMsg, replyTo);
                addUrlTask(uriTask);
            } else {
                for (int i = 0; i < mFileObjs.length; i++) {
                    MsgObj msgTask = new MsgObj(inMsg.getStorageObj());
                    msgTask.setArgument(inMsg.getArgument());
                    msgTask.setFileObjFiles(new FileObj[] { inMsg.getFileObjFiles()[i] });
                    msgTask.setMsgId(inMsg.getMsgId());
                    uriTask = new GetFileUriAsyncTask(msgTask, replyTo);
                    addUrlTask(uriTask);
                }
            }
        }
    }

    /**
     * This maps the Drive error code from the JSON body to the codes used in replies. 400 gives 5,
     * 401 gives 2, 404 gives 201, and anything else gives 999.
     */
    private int parseErrMsg(int errCode, String errMsg) {
        int errCode4Cloud = 999;
        switch (errCode) {
            case 400:
                errCode4Cloud = 5;
                break;
            case 401:
                errCode4Cloud = 2;
                break;
            case 404:
                errCode4Cloud = 201;
                break;
        }

        return errCode4Cloud;
    }

    /**
     * Failure replies always carry result code -1 and go through the handler, not straight to
     * replyTo.
     */
    private void sendErrMsg(MsgObj inMsg, Messenger replyTo, int msgId, int errMsg) {
        inMsg.setResultCode(-1);
        inMsg.setErrMsg(errMsg);
        Message message = Message.obtain(null, msgId, inMsg);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    /**
     * This is for paged replies, so the consumer can tell whether more pages follow.
     */
    private void sendErrMsg(MsgObj inMsg, Messenger replyTo, int msgId, int errMsg, int pageNum,
            boolean endPage) {
        inMsg.setResultCode(-1);
        inMsg.setErrMsg(errMsg);
        inMsg.setPageNum(pageNum);
        inMsg.setEndPage(endPage);
        Message message = Message.obtain(null, msgId, inMsg);
        message.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(message);
    }

    private Object getFolderList(MsgObj inMsg, Messenger replyTo) {
        FileObj item = inMsg.getFileObjPath();
        if (item == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    5);
            return null;
        }

        String folderId = item.getFileId();
        // parent folder is null
        if (folderId == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    5);
            return null;

        }

        // Filter values: "0" or no argument lists the children of folderId, "1" starred, "2"
        // trash, "3" shared with me. Any other value falls back to the folder query but leaves
        // parentPath and parentId unset.
        String listFilter = "0";
        if (inMsg.getArgument() != null) {
            listFilter = inMsg.getArgument();            
        }

        String parentPath = null;
        if ("0".equals(listFilter)) {
            parentPath = inMsg.getFileObjPath().getFullPath();
        }

        String accountName = inMsg.getStorageObj().getStorageName();         

        Drive mGoogleDrive = createGoogleDriveDevice(accountName);
        if (null == mGoogleDrive) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 999
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 104,
                    999);
            return null;
        }

        int errMsg = 0;
        FileList files = null;
        String q = "trashed = false and '" + folderId + "' in parents";
        if ("3".equals(listFilter)) {
            q = "trashed = false and sharedWithMe";
        } else if ("2".equals(listFilter)) {
            q = "trashed = true";
        } else if ("1".equals(listFilter)) {
            q = "trashed = false and starred = true";
        }

        MyLog.d("GoogleDriveService", "query= " + q);

        Drive.Files.List query = null;
        FileObj[] fileObjs = null;
        try {
            query = mGoogleDrive.files().list().setQ(q);
            // Each page, and so each reply, carries at most 200 items.
            query.setMaxResults(200);                
        } catch (UserRecoverableAuthIOException e) {
            MyLog.e("GoogleDriveService", e.toString());
            errMsg = 2;
        } catch (GoogleJsonResponseException e) {
            MyLog.e("GoogleDriveService", e.toString());
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errReason = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                        + errReason);
                errMsg = parseErrMsg(errCode, errReason);

            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {
            MyLog.e("GoogleDriveService", e.toString());
            int errCode = e.getStatusCode();
            String errReason = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
            // HTTP errors without a JSON error body always map to 999, whatever their status.
            errMsg = 999;
        } catch (IOException e) {
            MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 206;
        }
        if (errMsg != 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + errMsg + " ---------", true);
            // Setup errors are sent as page 1 and the end page, so a list consumer stops waiting
            // for further pages.
            sendErrMsg(inMsg, replyTo, 104, errMsg, 1, true);
            return null;
        }

        // true while another page is still to be requested
        boolean isAllFineshed = false;
        int pageCount = 0;
        do {
            // By default assume the success call.
            errMsg = 0;
            int resultCode = -1;
            isAllFineshed = false;

            // Each page gets a fresh MsgObj because the previous one is already queued on the
            // handler, and changing it would alter a reply that has not been handled yet.
            final MsgObj msgListFile = new MsgObj(inMsg.getStorageObj());
            msgListFile.setFileObjPath(item);
            msgListFile.setMsgId(inMsg.getMsgId());
            try {
                files = query.execute();

                // A non-empty next-page token means Drive holds more results. The loop then runs
                // again with that token, which is set on the reused query below.
                if (files.getNextPageToken() != null && files.getNextPageToken().length() > 0) {
                    isAllFineshed = true;
                }

                // An empty page still sends a reply, but its file array is left unset.
                if (files.getItems() != null && files.getItems().size() > 0) {
                    fileObjs = new FileObj[files.getItems().size()];
                    MyLog.d("GoogleDriveService", "resulte.size: " + files.getItems().size());
                    for (int i = 0; i < files.getItems().size(); i++) {
                        Boolean isDirectory = false;
                        com.google.api.services.drive.model.File file = files.getItems().get(i);
                        isDirectory = GoogleFileUtility.isGoogleDirectory(file);                       
                        long fileSize = 0;
                        // A missing size is reported as 0.
                        if (file.getFileSize() == null) {
                            fileSize = 0;
                        } else {
                            fileSize = file.getFileSize();
                        }

                        long time = 0;
                        DateTime fileTime = file.getModifiedDate();
                        if (fileTime != null) {
                            time = fileTime.getValue();
                        }

                        FileObj tmp = new FileObj(file.getTitle(), parentPath, isDirectory,
                                fileSize, time, isDirectory ? "DWR" : "-WR", false);
                        tmp.setFileId(file.getId());                        
                        // The parent id is only known for a folder listing. Starred, trash and
                        // shared results can come from any folder.
                        if ("0".equals(listFilter)) {
                            tmp.setParentId(folderId);
                        }

                        // The file counts as having a thumbnail only if Drive returned a thumbnail
                        // link.
                        tmp.setHasThumbnail(file.getThumbnailLink() != null);
                        tmp.setMimeType(file.getMimeType());

                        long createTime = 0;
                        DateTime createdTime = file.getCreatedDate();
                        if (createdTime != null) {
                            createTime = createdTime.getValue();
                        }
                        tmp.setCreateTime(createTime);

                        com.google.api.services.drive.model.File.ImageMediaMetadata imageMD = file
                                .getImageMediaMetadata();
                        if (imageMD != null) {
                            // Missing dimensions are reported as 0.
                            int height = 0, width = 0;
                            if (imageMD.getHeight() != null) {
                                height = imageMD.getHeight();
                            }

                            if (imageMD.getWidth() != null) {
                                width = imageMD.getWidth();
                            }

                            ImageObj imageObj = new ImageObj(width, height);
                            // snapModel holds the camera make and snapTool the model. Each is
                            // passed to its matching setter.
                            String snapModel = imageMD.getCameraMake();
                            String snapTool = imageMD.getCameraModel();
                            imageObj.setCameraMake(snapModel);
                            imageObj.setCameraModel(snapTool);

                            Location location = imageMD.getLocation();
                            // Each coordinate is set only when present, so the others keep
                            // ImageObj's defaults.
                            if (location != null) {
                                Double latitude = location.getLatitude();
                                if (latitude != null) {
                                    imageObj.setLocationLatitude(latitude);
                                }

                                Double longitude = location.getLongitude();
                                if (longitude != null) {
                                    imageObj.setLocationLongitude(longitude);
                                }

                                Double altitude = location.getAltitude();
                                if (altitude != null) {
                                    imageObj.setLocationAltitude(altitude);
                                }
                            }                                

                            tmp.setImage(imageObj);
                        }


                        fileObjs[i] = tmp;
                    }
                    msgListFile.setFileObjFiles(fileObjs);
                }
                // On the last page this token is null and the loop ends, so the query is not
                // executed again.
                query.setPageToken(files.getNextPageToken());
                resultCode = 1;
                // The auth result (1004) goes out once per instance, after the first page that
                // lists successfully. The flag is set before sending, so a RemoteException is
                // logged and the send is never retried.
                if ((resultCode == 1) && !hasSendAuthMsg) {
                    hasSendAuthMsg = true;
                    // MSG_AUTH_PROCESS_RESULT
                    Message authMsg = Message.obtain(null, 1004);
                    Bundle data = new Bundle();
                    data.putSerializable("auth_result", resultCode);
                    data.putSerializable("account_name", accountName);                     

                    authMsg.setData(data); 
                    try {
                        mGoogleDriveServiceMessenger.send(authMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                MyLog.e("GoogleDriveService", e.toString());
                // This returns the exception without sending a reply, so the caller must handle
                // auth recovery. Any pages already sent stay delivered.
                return e;
            } catch (GoogleJsonResponseException e) {
                MyLog.e("GoogleDriveService", e.toString());
                GoogleJsonError error = e.getDetails();
                if (error != null) {
                    int errCode = error.getCode();
                    String errReason = error.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                            + errReason);
                    errMsg = parseErrMsg(errCode, errReason);

                } else {
                    errMsg = 999;
                }
            } catch (HttpResponseException e) {
                MyLog.e("GoogleDriveService", e.toString());
                int errCode = e.getStatusCode();
                String errReason = e.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
                errMsg = 999;
            } catch (IOException e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 206;
            } catch (Exception e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
            }
            // On any failure resultCode is still -1, so this ends the loop and marks the error
            // reply as the end page, even if Drive gave a next-page token.
            if (resultCode != 1) {
                isAllFineshed = false;
            }
            // This counter counts pages sent, not items.
            pageCount++;
            // set the page number
            msgListFile.setPageNum(pageCount);
            msgListFile.setEndPage(!isAllFineshed);
            msgListFile.setResultCode(resultCode);
            msgListFile.setErrMsg(errMsg);

            final Message message = Message.obtain(null, 104, msgListFile);
            message.replyTo = replyTo;

            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + msgListFile.getErrMsg() + " ---------",
                    true);
            MyLog.d("GoogleDriveService", "---------\t" + "page Number: " + msgListFile.getPageNum() + " ---------",
                    true);
            MyLog.d("GoogleDriveService", "---------\t" + "is end page: " + msgListFile.getEndPage() + " ---------",
                    true);
            mCloudStorageHandler.sendMessage(message);
        } while (isAllFineshed);

        // The result reflects only the last page, since errMsg is reset each pass. A null return
        // means an error reply was already sent, and an exception return means no reply was sent.
        return errMsg == 0;
    }

    private Object getFileInfo(MsgObj inMsg, Messenger replyTo) {
        int resultCode = -1;

        FileObj item = inMsg.getFileObjPath();
        if (item == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    5);
            return null;
        }

        String itemId = item.getFileId();
        if (itemId == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 5
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    5);
            return null;
        }

        String accountName = inMsg.getStorageObj().getStorageName();         
        Drive mGoogleDrive = createGoogleDriveDevice(accountName);
        if (null == mGoogleDrive) {
            MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + 999
                    + " ---------", true);
            sendErrMsg(inMsg, replyTo, 106,
                    999);
            return null;
        }

        int errMsg = 0;

        try {
            com.google.api.services.drive.model.File file = mGoogleDrive.files().get(itemId)
                    .execute();

            FileObj target = null;
            String downloadlink = file.getDownloadUrl();
            String thumbnaillink = file.getThumbnailLink();            
            Boolean isDirectory = GoogleFileUtility.isGoogleDirectory(file);             

            long fileSize = 0;
            if (file.getFileSize() == null) {
                fileSize = 0;
            } else {
                fileSize = file.getFileSize();
            }
            long time = 0;
            DateTime fileTime = file.getModifiedDate();
            if (fileTime != null) {
                time = fileTime.getValue();
            }
            target = new FileObj(file.getTitle(), item.getFileParentPath(), isDirectory, fileSize,
                    time, isDirectory ? "DWR" : "-WR", false);
            target.setFileId(file.getId());
            target.setHasThumbnail(file.getThumbnailLink() != null);
            target.setSourceUri(downloadlink);
            target.setThumbnailUri(thumbnaillink);
            // This stores an absolute expiry time, not a duration. With EXPIRE_TIME at 18,000,000
            // ms, a call at time T gives T + 18,000,000, five hours later.
            target.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);
            Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

            // Only the first parent is used, and fetching its title is a second request. If that
            // request fails, the whole call reports an error even though the file itself was read.
            if (file.getParents() != null && file.getParents().size() > 0) {
                String parentID = file.getParents().get(0).getId();
                File parenFile = mGoogleDrive.files().get(parentID).execute();
                String parentName = parenFile.getTitle();                
                target.setParentId(parentID);
                target.setParentName(parentName);
            }

            com.google.api.services.drive.model.File.ImageMediaMetadata imageMD = file
                    .getImageMediaMetadata();

            if (imageMD != null) {
                int height = 0, width = 0;
                if (imageMD.getHeight() != null) {
                    height = imageMD.getHeight();
                }

                if (imageMD.getWidth() != null) {
                    width = imageMD.getWidth();
                }

                ImageObj imageObj = new ImageObj(width, height);
                String snapModel = imageMD.getCameraMake();
                String snapTool = imageMD.getCameraModel();
                imageObj.setCameraMake(snapModel);
                imageObj.setCameraModel(snapTool);

                Location location = imageMD.getLocation();
                if (location != null) {
                    Double latitude = location.getLatitude();
                    if (latitude != null) {
                        imageObj.setLocationLatitude(latitude);
                    }

                    Double longitude = location.getLongitude();
                    if (longitude != null) {
                        imageObj.setLocationLongitude(longitude);
                    }

                    Double altitude = location.getAltitude();
                    if (altitude != null) {
                        imageObj.setLocationAltitude(altitude);
                    }
                }  

                target.setImage(imageObj);
            }

            long createTime = 0;
            DateTime createdTime = file.getCreatedDate();
            if (createdTime != null) {
                createTime = createdTime.getValue();
            }
            target.setCreateTime(createTime);

            // The reply reuses the request object, and its path entry is replaced by the fetched
            // file.
            inMsg.setFileObjPath(target);
            resultCode = 1;
        } catch (UserRecoverableAuthIOException e) {
            // Auth recovery is left to the caller, and no reply is sent for this request.
            return e;
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errReason = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: "
                        + errReason);
                errMsg = parseErrMsg(errCode, errReason);

            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {            
            int errCode = e.getStatusCode();
            String errReason = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errReason);
            errMsg = 999;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
            MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }

        // Every outcome except auth recovery sends exactly one reply: 1 with errMsg 0 on success,
        // -1 with the mapped code on failure.
        inMsg.setResultCode(resultCode);
        inMsg.setErrMsg(errMsg);
        Message message = Message.obtain(null, 106, inMsg);
        message.replyTo = replyTo;

        MyLog.d("GoogleDriveService", "GoogleDriveService" + " : " + "MSG_CLOUD_RESPONE_FILE_INFO", true);
        MyLog.d("GoogleDriveService", "---------\t" + "errMsg: " + inMsg.getErrMsg() + " ---------", true);
        mCloudStorageHandler.sendMessage(message);        
        return errMsg == 0;
    }

}
