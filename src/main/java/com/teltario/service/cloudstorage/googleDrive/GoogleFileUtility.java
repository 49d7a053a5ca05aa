/*
 * Helpers for copying Google Drive content. expandFiles turns a selection of Drive items into a
 * flat list of files and folders with relative paths, download links and a total byte count.
 * Expansion fetches metadata for each selected id, then walks folders depth first, paging through
 * children and fetching each child's metadata in turn. copyFile streams one item and reports
 * progress over a Messenger. Its CopyInfo is shared across calls, so the byte count and the
 * throttle time span a whole batch.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GoogleFileUtility {

    public static final String GOOGLE_FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String TAG = "GoogleFileUtility";
    
    /**
     * Folders are recognised only by the Drive folder MIME type, and a null MIME type counts as a
     * file.
     */
    public static boolean isGoogleDirectory(File googleFile){
        return googleFile.getMimeType() == null? false : GOOGLE_FOLDER_MIME.equals(googleFile.getMimeType());
    }
    
    public static class ExpandGoogleFilesInfo {
        ArrayList<CopyFile> files = new ArrayList<CopyFile>();
        public double totalSize = 0;
    }

    /**
     * Makes one files().get request per selected item before expanding. An empty array yields an
     * empty result, and a failed request propagates as an exception.
     */
    public static ExpandGoogleFilesInfo expandFiles(Drive drive, MsgObj.FileObj[] copyFileObj) throws Exception{
        ExpandGoogleFilesInfo expandGoogleFilesInfo = new ExpandGoogleFilesInfo();
        ArrayList<File> googleDriveFiles = new ArrayList<File>();
        for(MsgObj.FileObj fileObj: copyFileObj){
            File file = drive.files().get(fileObj.getFileId()).execute();
            googleDriveFiles.add(file);
        }
        return expandFiles(drive, googleDriveFiles, expandGoogleFilesInfo, "");
    }

    public static class CopyFile {
        public String mFileId;
        public String mPath;
        public boolean mIsDirectory;
        public String mDownloadUrl;
        
        public CopyFile(String fileId, String path, boolean isDirectory, String url) {
            mFileId = fileId;
            mPath = path;
            mIsDirectory = isDirectory;
            mDownloadUrl = url;
        }
    }

    /**
     * Adds each folder before its contents and builds paths from parentPath: selecting folder A
     * that holds b.txt gives /A, then /A/b.txt. Every recursion level appends to the same info
     * object.
     */
    private static ExpandGoogleFilesInfo expandFiles(Drive drive,
            ArrayList<File> googleDriveInfo,
            ExpandGoogleFilesInfo expandGoogleFilesInfo,
            String parentPath) throws Exception {
        if (googleDriveInfo != null && googleDriveInfo.size() > 0) {
            for (File file : googleDriveInfo) {
                Log.d("Robin", "-- file expand --- " + file.getTitle() + " : " + file.getFileSize());
                String path = parentPath + "/" + file.getTitle();
                String downloadUrl = file.getDownloadUrl();
                // An item with no direct download URL but with export links uses the first entry
                // its export map yields.
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    downloadUrl = file.getExportLinks().entrySet().iterator().next().getValue();
                    Log.d("Robin", "mime : " + file.getExportLinks().entrySet().iterator().next().getKey());
                }
                CopyFile copyfile = new CopyFile(file.getId(), path, isGoogleDirectory(file), downloadUrl);
                expandGoogleFilesInfo.files.add(copyfile);

                if (!isGoogleDirectory(file)) {
                    // A missing size counts as 0, and folders never add to the total.
                    long fileSize =  file.getFileSize() == null? 0 : file.getFileSize();
                    expandGoogleFilesInfo.totalSize += fileSize;
                } else {
                    expandFiles(drive, childList(drive, file.getId()) , expandGoogleFilesInfo, path);
                }
            }
        }
        return expandGoogleFilesInfo;
    }

    /**
     * Follows the page token until it is null or empty, collecting children from every page. Each
     * child costs one more files().get request.
     */
    private static ArrayList<File> childList(Drive drive, String sourFileID) throws IOException{
       ArrayList<File> result = new ArrayList<File>();
       Drive.Children.List request = drive.children().list(sourFileID);
       do {
           ChildList children = request.execute();
           
           for (ChildReference child : children.getItems()) {
             File childFile = drive.files().get(child.getId()).execute();
             result.add(childFile);
           }
           request.setPageToken(children.getNextPageToken());
         } while (request.getPageToken() != null &&
                  request.getPageToken().length() > 0);
       return result;
    }
    
    public static class CopyInfo {
        public long mTime;
        public double mCopySize;
        public double mCopyTotalSize;

        public CopyInfo(double mCopySize, double mCopyTotalSize, long mTime) {
            this.mTime = mTime;
            this.mCopySize = mCopySize;
            this.mCopyTotalSize = mCopyTotalSize;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, so a 20000-byte file reads 8192, 8192 and
     * 3616. Progress is sent at most once per 2000 ms since mTime, and an mTime of 0 triggers a
     * message on the first chunk. A final message is always sent. Streams stay open, and a failed
     * send does not stop the copy.
     */
    public static CopyInfo copyFile(InputStream srcFile,
            OutputStream dstFile,
            CopyInfo mCopyInfo,
            MsgObj mMsgObj,
            Messenger mMessenger,
            Messenger mRemoteStorageServiceMessenger)
            throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        // copy the file content in bytes 
        while ((length = srcFile.read(buffer, 0, buffer.length)) != -1) {
            dstFile.write(buffer, 0, length);

            mCopyInfo.mCopySize += length;
            if (System.currentTimeMillis() - mCopyInfo.mTime > 2000) {
                mCopyInfo.mTime = System.currentTimeMillis();
                // The same MsgObj is updated before every send, so each message carries cumulative
                // totals.
                mMsgObj.setResultCode(2);
                mMsgObj.setCopyProgress(mCopyInfo.mCopySize, mCopyInfo.mCopyTotalSize);
                Message msg = Message
                        .obtain(null, 109, mMsgObj);
                msg.replyTo = mMessenger;
                try {
                    mRemoteStorageServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "can not send MSG_REMOTE_RESPONE_COPY_FILE_TO_REMOTE msg");
                }
            }
        }
        mMsgObj.setResultCode(2);
        mMsgObj.setCopyProgress(mCopyInfo.mCopySize, mCopyInfo.mCopyTotalSize);
        Message msg = Message
                .obtain(null, 109, mMsgObj);
        msg.replyTo = mMessenger;
        try {
            mRemoteStorageServiceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "can not send MSG_REMOTE_RESPONE_COPY_FILE_TO_REMOTE msg");
        }
        return mCopyInfo;
    }
}
