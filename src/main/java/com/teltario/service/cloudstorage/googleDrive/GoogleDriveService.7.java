package com.teltario.service.cloudstorage.googleDrive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveService extends CloudHandler {
    /**
     * Validity period of the download and thumbnail links handed out
     */
    private static long EXPIRE_TIME = 5 * 60 * 60 * 1000;        // 5 hours
    private static Messenger mGoogleDriveServiceMessenger = null;

    private boolean hasSendAuthMsg = false;
    private Handler mCloudStorageHandler = null;

    /**
     * Searches non-trashed files whose title contains the argument and sends one reply 115 per
     * page to mCloudStorageHandler. Returns null after an early error reply, the auth exception
     * when user action is needed, or otherwise whether the last page had no error.
     */
    private Object searchFileInRootFolder(MsgObj obj, Messenger replyTo) {
        String name = obj.getArgument();
        if (name == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            final int errMsg = 5;
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            // A missing search name is rejected with error 5 before Drive is contacted.
            this.sendErrMsg(obj, replyTo, 115, errMsg);
            return null;
        }

        Drive service = this.createGoogleDriveDevice(obj.getStorageObj().getStorageName());
        // Without a Drive client for this account the reply is error 999.
        if (service == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            final int errMsg = 999;
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            this.sendErrMsg(obj, replyTo, 115, errMsg);
            return null;
        }

        int errMsg = 0;

        // Escape backslashes and single quotes so the name stays inside the query literal
        String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
        // The name is matched as a substring of the title. For example, O'Brien becomes the
        // literal 'O\'Brien'.
        String query = "trashed = false and title contains '" + escapedName + "'";
        Drive.Files.List request = null;
        try {
            request = service.files().list().setQ(query);
            // Drive returns at most 200 items per page, and the loop below walks the remaining
            // pages.
            request.setMaxResults(200);
        } catch (UserRecoverableAuthIOException userRecoverableEx) {
            errMsg = 2;
        } catch (GoogleJsonResponseException e) {
            GoogleJsonError details = e.getDetails();
            if (details != null) {
                int errCode = details.getCode();
                String errString = details.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errString);
                errMsg = this.parseErrMsg(errCode, errString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException e) {
            int errCode = e.getStatusCode();
            String errString = e.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errString);
            errMsg = 999;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = 206;
        }

        if (errMsg != 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ errMsg + " ---------", true);
            this.sendErrMsg(obj, replyTo, 115, errMsg, 1, true);
            return null;
        }

        // Handle next page
        int pageNum = 0;
        boolean hasMorePage = false;

        // Each pass executes the request once and sends exactly one reply, numbered from 1.
        do {
            short resultCode = -1;
            errMsg = 0; //reset error msg
            // Each page gets a fresh MsgObj because each one travels in its own queued Message.
            // Reusing one would change the file list and page number of pages not yet handled.
            MsgObj obj2 = new MsgObj(obj.getStorageObj());
            obj2.setArgument(obj.getArgument());
            obj2.setMsgId(obj.getMsgId());

            try {
                FileList resulte = request.execute();

                if (resulte.getNextPageToken() != null && resulte.getNextPageToken().length() > 0) {
                    hasMorePage = true;
                } else {
                    hasMorePage = false;
                }

                MyLog.d("GoogleDriveService", "resulte.size: " + resulte.getItems().size());

                // A page with no items leaves obj2's file list unset.
                if (resulte.getItems() != null && resulte.getItems().size() > 0) {
                    List<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
                    for (int i = 0; i < resulte.getItems().size(); i++) {

                        File file = resulte.getItems().get(i);
                        Permission userPermission = file.getUserPermission();
                        String role = null;

                        if (userPermission != null) {
                            role = userPermission.getRole();
                        }
                        // Only files the account owns and that have a parent are returned. Shared
                        // or parentless files are logged and dropped, so a successful page can
                        // carry no files.
                        if ((role != null && role.equals("owner"))
                                && (file.getParents() != null && file.getParents().size() > 0)) {
                            boolean isDir = GoogleFileUtility.isGoogleDirectory(file);

                            // A missing size is reported as 0.
                            long fileSize = file.getFileSize() == null ? 0 : file.getFileSize();
                            String downloadUrl = file.getDownloadUrl();
                            String iconLink = file.getThumbnailLink();

                            // Only the first parent is reported, even if the file has several.
                            String parentId = file.getParents().get(0).getId();

                            long lastModifyTime = 0;
                            DateTime lastModifyDateTime = file.getModifiedDate();
                            if (lastModifyDateTime != null) {
                                lastModifyTime = lastModifyDateTime.getValue();
                            }

                            MsgObj.FileObj addfile = new MsgObj.FileObj(
                                    file.getTitle(),
                                    null,
                                    isDir,
                                    fileSize,
                                    lastModifyTime,
                                    (isDir ? "DWR" : "-WR"),
                                    false
                            );
                            addfile.setFileId(file.getId());
                            addfile.setHasThumbnail(file.getThumbnailLink() != null);
                            addfile.setParentId(parentId);
                            addfile.setSourceUri(downloadUrl);
                            addfile.setThumbnailUri(iconLink);
                            // The links count as valid for EXPIRE_TIME from now. For example,
                            // 5*60*60*1000 = 18,000,000 ms, so a link fetched at t expires at t +
                            // 18,000,000.
                            addfile.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

                            MyLog.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

                            long createTime = 0;
                            DateTime createDateTime = file.getCreatedDate();
                            if (createDateTime != null) {
                                createTime = createDateTime.getValue();
                            }
                            addfile.setCreateTime(createTime);

                            files.add(addfile);
                        } else {
                            MyLog.d("GoogleDriveService", "this file is shared with me, NAME:" + file.getTitle() + "; ID: " + file.getId());
                        }
                    }
                    int itemSize = files.size();
                    if (itemSize > 0) {
                        MsgObj.FileObj[] returnfiles = files.toArray(new MsgObj.FileObj[itemSize]);
                        obj2.setFileObjFiles(returnfiles);
                    } else {
                        obj2.setFileObjFiles(null);
                    }
                }

                // The next execute() fetches the following page. When the token is null,
                // hasMorePage is already false and the loop ends.
                request.setPageToken(resulte.getNextPageToken());
                resultCode = 1;

                // The auth-success message 1004 goes out at most once per instance, after the
                // first page that succeeds.
                if (resultCode == 1 && !hasSendAuthMsg) {
                    hasSendAuthMsg = true;

                    Message msg = Message.obtain(null, 1004);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_result", 1);
                    bundle.putSerializable("account_name", obj.getStorageObj().getStorageName());
                    msg.setData(bundle);

                    try {
                        mGoogleDriveServiceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UserRecoverableAuthIOException userRecoverableEx) {
                // Returning the exception sends no reply for this page, so the caller can prompt
                // the user to re-authorise. Pages already sent stay delivered.
                return userRecoverableEx;
            } catch (GoogleJsonResponseException e) {
                GoogleJsonError details = e.getDetails();
                if (details != null) {
                    int errCode = details.getCode();
                    String errString = details.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errString);
                    errMsg = this.parseErrMsg(errCode, errString);
                } else {
                    errMsg = 999;
                }
            } catch (HttpResponseException e) {
                int errCode = e.getStatusCode();
                String errString = e.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errString);
                errMsg = 999;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = 206;
            } catch (Exception e) {
                MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
            }

            // Any failure ends paging. The failing page is still sent, carrying its errMsg and
            // marked as the end page.
            if (resultCode != 1) {
                hasMorePage = false;
            }
            // pageNum is incremented before it is set, so the first page is numbered 1.
            obj2.setPageNum(++pageNum);
            obj2.setEndPage(!hasMorePage);
            obj2.setResultCode(resultCode);
            obj2.setErrMsg(errMsg);

            Message msg = Message.obtain(null, 115, obj2);
            msg.replyTo = replyTo;

            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
            MyLog.d("GoogleDriveService", "---------\terrMsg: "+ obj2.getErrMsg() + " ---------", true);
            MyLog.d("GoogleDriveService", "---------\tpage Number: "+ obj2.getPageNum() + " ---------", true);
            MyLog.d("GoogleDriveService", "---------\tis end page: "+ obj2.getEndPage() + " ---------", true);

            mCloudStorageHandler.sendMessage(msg);
        } while (hasMorePage); // end of do-while loop

        return errMsg == 0;
    }
}
