package com.teltario.service.cloudstorage.googleDrive;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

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
import java.util.Arrays;
import java.util.List;

public class GoogleDriveService extends CloudHandler {
    private Handler mCloudStorageHandler;
    
    /**
     * A flat snapshot of one folder's id and its first parent's id, used to rebuild the tree
     * locally without one request per level.
     */
    private class Folder{
        private String folderId;
        private String parentId;
        public Folder(String fId,String pId){
            folderId = fId;
            parentId = pId;
        }
        
        public String getFolderId(){
            return folderId;
        }
        
        public boolean isParentIdEqual(String pid){
            return parentId.equals(pid);
        }
    }
    
    /**
     * Creates one folder, named by the first file entry, inside the folder whose id is in the path
     * object. A missing input sends code 5, and a missing Drive client sends 999; both send
     * through sendErrMsg and return null. Otherwise the method replies with what 111 and returns
     * whether the error code is 0.
     */
    private Object createFolder(MsgObj msgObj, Messenger replyTo) {       
        short resultCode = -1;
        int errMsg = 0;
        
        MsgObj.FileObj fileObj = msgObj.getFileObjPath();
        MsgObj.FileObj[] folderObjs = msgObj.getFileObjFiles();
        if(fileObj == null || folderObjs ==null || folderObjs.length==0 || folderObjs[0]==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return null;
        }
        
        String folderName = folderObjs[0].getFileName();
        String targetFolderId = fileObj.getFileId();
        if(folderName==null||targetFolderId==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 5);
            return null;           
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 999 ---------", true);
            sendErrMsg(msgObj, replyTo, 111, 999);
            return null;        
        }
        
        try {
            File content = new File();
            content.setTitle(folderName);
            content.setMimeType("application/vnd.google-apps.folder");
            // The new folder gets exactly one parent, the target folder id.
            content.setParents(Arrays.asList(new ParentReference().setId(targetFolderId)));
            File file = msDrive.files().insert(content).execute();
            boolean isDirectory = GoogleFileUtility.isGoogleDirectory(file);
            // Folders come back with no size, so a null size becomes 0. A null modified date
            // likewise becomes 0.
            long size = file.getFileSize() == null? 0:file.getFileSize();
            long modifyTimelong = 0;
            DateTime modifyTime = file.getModifiedDate();
            if(modifyTime!=null){
                modifyTimelong = modifyTime.getValue();
            }
            MsgObj.FileObj newfile = new MsgObj.FileObj(
                    file.getTitle(),fileObj.getFileParentPath(),isDirectory,size,
                    modifyTimelong, isDirectory ? "DWR" : "-WR", false);
            newfile.setFileId(file.getId());
            newfile.setHasThumbnail(file.getThumbnailLink()!=null);
            msgObj.setFileObjFiles(new MsgObj.FileObj[]{newfile});
            if (file != null) {
                resultCode = 1;
            } else {
                errMsg = 999;
            }
        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                // Drive errors that carry details are mapped by parseErrMsg. Bare HTTP failures
                // give 999 and other I/O failures give 206.
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        // The result code stays -1 unless the insert succeeded. Both fields are set before the
        // message is built, so the receiver sees the final values.
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 111, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService","GoogleDriveService : MSG_CLOUD_RESPONE_CREATE_FOLDER",true);
        MyLog.d("GoogleDriveService","---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;
    }
    
    /**
     * Moves every listed file to the trash and replies with what 112. The return follows the same
     * rules as createFolder: null after an early error reply, the auth exception for
     * re-authorization, and otherwise whether the error code is 0.
     */
    private Object deleteFiles(MsgObj msgObj, Messenger replyTo) {
        short resultCode = -1;
        int errMsg = 0;
        MsgObj.FileObj[] deleteFileObj = msgObj.getFileObjFiles();
        if (deleteFileObj == null || deleteFileObj.length == 0) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 112, 5);
            return null;
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d("GoogleDriveService","---------"+"\terrMsg: 999 ---------",true);
            sendErrMsg(msgObj, replyTo, 112, 999);
            return null;          
        }
        
        try {
            // Files are trashed one at a time, not deleted for good. If an entry is null or has no
            // id, or a call fails, the earlier entries stay trashed while the reply reports a
            // failure.
            for (MsgObj.FileObj fileObj : deleteFileObj) {
                if (fileObj == null || fileObj.getFileId() == null) {
                	MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d("GoogleDriveService","---------"+"\terrMsg: 5 ---------",true);
                    sendErrMsg(msgObj, replyTo, 112, 5);
                    return null;
                }             
                // A trash call that throws stops the loop, so later files are not attempted.
                msDrive.files().trash(fileObj.getFileId()).execute();
            }
            resultCode = 1;
           
        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 112, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_DELETE_FILES",true);
        MyLog.d("GoogleDriveService", "---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;
        
    }
    
    /**
     * Renames the file in the path object to the name of the first file entry, then replies with
     * what 113. The return follows the same rules as createFolder.
     */
    private Object renameFile(MsgObj msgObj, Messenger replyTo) {       
        short resultCode = -1;
        int errMsg = 0;
        
        MsgObj.FileObj renameFile = msgObj.getFileObjPath();
        MsgObj.FileObj[] files = msgObj.getFileObjFiles();
        
        if(renameFile==null||files==null||files.length==0||files[0]==null){
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService","---------"+"\terrMsg: 5 ---------",true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return null;
        }
  
        String newName = files[0].getFileName();
        String renameFileId = renameFile.getFileId();
        
        if (newName == null ||renameFileId==null) {
            MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 5 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 5);
            return null;       
        }
        
        Drive msDrive = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
        if (msDrive == null) {
        	MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d("GoogleDriveService", "---------"+"\terrMsg: 999 ---------", true);
            sendErrMsg(msgObj, replyTo, 113, 999);
            return null;       
        }
        
        try {
            File file = new File();
            file.setTitle(newName);
            // A patch with only the title set changes the name and leaves the other metadata as it
            // is.
            File newFile = msDrive.files().patch(renameFileId, file).execute();
            // Success requires the title the server returned to equal the requested name. Any
            // other title becomes error 999 with no updated file object.
            if (newFile.getTitle().equals(newName)) {
            	resultCode = 1;
                boolean isDirectory = GoogleFileUtility.isGoogleDirectory(newFile);
                long size = newFile.getFileSize() == null? 0:newFile.getFileSize();
                long modifyTimelong = 0;
                DateTime modifyTime = newFile.getModifiedDate();
                if(modifyTime!=null){
                    modifyTimelong = modifyTime.getValue();
                }
                MsgObj.FileObj nfile = new MsgObj.FileObj(
                        file.getTitle(),renameFile.getFileParentPath(),isDirectory,size,
                        modifyTimelong, isDirectory ? "DWR" : "-WR", false);
                
                nfile.setFileId(newFile.getId());
                nfile.setHasThumbnail(newFile.getThumbnailLink()!=null);
                long createTimelong = 0;
                DateTime createTime = newFile.getCreatedDate();
                if(createTime!=null){
                    createTimelong = createTime.getValue();
                }
                nfile.setCreateTime(createTimelong);


                // The renamed file goes back in the path slot, while createFolder puts its new
                // folder in the file array.
                msgObj.setFileObjPath(nfile);
            } else {
                errMsg = 999;
            }

        } catch (UserRecoverableAuthIOException ex) {
            return ex;
        } catch (GoogleJsonResponseException ex) {
            GoogleJsonError error = ex.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode
                        + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        } catch (HttpResponseException ex) {
            int errCode = ex.getStatusCode();
            String errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode
                    + "; errMsg: " + errMsgString);
            errMsg = 999;
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = 206;
        } catch (Exception e) {
        	MyLog.e("GoogleDriveService", e.toString());
            e.printStackTrace();
            errMsg = 999;
        }
        
        msgObj.setResultCode(resultCode);
        msgObj.setErrMsg(errMsg);
        Message msgReturn = Message.obtain(null, 113, msgObj);
        msgReturn.replyTo = replyTo;
        
        MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_RENAME_FILE",true);
        MyLog.d("GoogleDriveService", "---------"+"\terrMsg: " + msgObj.getErrMsg() +" ---------",true);
        
        mCloudStorageHandler.sendMessage(msgReturn);
        return errMsg == 0;

    }
    
    // Collects into childfolderIdGroup the ids of all owned folders below rootId.
    private void searchChildFolder(Drive drive, String rootId, ArrayList<String> childfolderIdGroup) throws Exception{
        int errMsg=0;
        String errMsgString=null;
        Drive.Files.List request = null;
        // The query has no parent filter, so every non-trashed folder in the drive is listed. That
        // costs one request per 200 folders, whatever the size of the subtree under rootId.
        String qStrFolders = "trashed = false and mimeType = 'application/vnd.google-apps.folder'";
        
        try{
            request = drive.files().list().setQ(qStrFolders);
            // Pages hold up to 200 folders, and the loop below requests pages until no token is
            // left.
            request.setMaxResults(200);
        }catch(UserRecoverableAuthIOException ex){
            errMsg = 2;
        }catch(GoogleJsonResponseException ex){
            GoogleJsonError error = ex.getDetails();
            if(error !=null){
                int errCode = error.getCode();
                errMsgString = error.getMessage();
                MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                errMsg = parseErrMsg(errCode, errMsgString);
            } else {
                errMsg = 999;
            }
        }catch(HttpResponseException ex){
            int errCode = ex.getStatusCode();
            errMsgString = ex.getMessage();
            MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
            errMsg = 999;
        }catch(IOException ex){
            ex.printStackTrace();
            errMsg = 206;
        } finally{
            // Setup failures are turned into a plain Exception whose message is the numeric code
            // as a string. Callers read the code from the message, as they do for the paging
            // failures below.
            if(errMsg != 0){
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }
        }
        
        List<Folder> folderIdGroup = new ArrayList<Folder>();
        boolean havePage;
        do{
            FileList resulte = null;
            havePage = false;
            try{
                resulte = request.execute();
                // A page token that is null or empty ends the loop. A later page exists only when
                // the token is non-empty.
                if(resulte.getNextPageToken()!=null && resulte.getNextPageToken().length()>0)
                    havePage=true;
                if(resulte.getItems()!=null&&resulte.getItems().size()>0){
                    MyLog.d("GoogleDriveService", "resulte.size: "+resulte.getItems().size());
                    for (int i = 0; i < resulte.getItems().size(); i++) {
                        File file = resulte.getItems().get(i);
                        Permission p = file.getUserPermission();
                        String role = null;
                        if (p != null)
                            role = p.getRole();
                        // Only folders whose role is "owner" and that have a parent are kept. Only
                        // the first parent is recorded, so a folder reachable through any other
                        // parent is not found from that path.
                        if (role != null && role.equals("owner")
                                && file.getParents() != null
                                && file.getParents().size() > 0) {
                            
                            String parentId = file.getParents().get(0).getId();
                            folderIdGroup.add(new Folder(file.getId(),parentId));
                        }
                    }
                }

                // The token is set after the page's items are handled, so the next execute()
                // fetches the following page.
                request.setPageToken(resulte.getNextPageToken());
            }catch(UserRecoverableAuthIOException ex){
                errMsg = 2;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(GoogleJsonResponseException ex){
                GoogleJsonError error = ex.getDetails();
                if(error !=null){
                    int errCode = error.getCode();
                    errMsgString = error.getMessage();
                    MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                    errMsg = parseErrMsg(errCode, errMsgString);
                } else {
                    errMsg = 999;
                }
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(HttpResponseException ex){
                int errCode = ex.getStatusCode();
                errMsgString = ex.getMessage();
                MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
                errMsg = 999;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsgString);
                throw new Exception(String.valueOf(errMsg));
            }catch(IOException ex){
                ex.printStackTrace();
                errMsg = 206;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
                throw new Exception(String.valueOf(errMsg));
            }catch(Exception e){
            	MyLog.e("GoogleDriveService", e.toString());
                e.printStackTrace();
                errMsg = 999;
                MyLog.d("GoogleDriveService", "THROW EXCEPTION in SEARCH CHILD FOLDER : " + errMsg);
                throw new Exception(String.valueOf(errMsg));
            }
        }while (havePage);
        // The walk runs only after every page is fetched, because a child folder can be listed on
        // an earlier page than its parent. For a listing A(parent root), B(parent A), C(parent
        // root), the result is [A, B, C], in depth-first order.
        getFolderId(childfolderIdGroup, rootId, folderIdGroup);
    }
    
    // Walks the parent links recursively, adding every descendant of rootId.
    private void getFolderId(ArrayList<String> childfolderIdGroup, String rootId, List<Folder> folderIdGroup){
        for(int i =0;i<folderIdGroup.size();i++){
            Folder curFolder = folderIdGroup.get(i);
            if(curFolder.isParentIdEqual(rootId)){
                childfolderIdGroup.add(curFolder.getFolderId());
                getFolderId(childfolderIdGroup, curFolder.getFolderId(), folderIdGroup);
            }
        }
    }


}
