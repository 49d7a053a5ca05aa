/*
 * Builds request MsgObj instances for folder listing, file info, thumbnails, folder creation,
 * delete, rename, search, copy or move between clouds, storage usage and file URIs. Every builder
 * starts from a new MsgObj around the caller's StorageObj and then fills some of three slots: a
 * single path FileObj, an array of FileObjs, and a string argument. The search builders put their
 * criteria into the argument as JSON text and set no FileObjs. Each get...Response method only
 * returns the path slot or the files slot of the MsgObj it is given.
 */
package com.teltario.service.cloudstorage.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to generate each Msg.Obj for the function.
 * Each Msg.Obj has several needed data asociated with it.
 */

public class AWSMsgObjHelper {
    
    /*get list of files in folder*/
    public static MsgObj createGetRootFolderMsgObj(MsgObj.StorageObj storage){
        MsgObj msgObj=new MsgObj(storage);
        // The root request is a directory FileObj with an empty name, parent path "/" and no file
        // id. Every FileObj built in this file passes 0, 0, "" and true as its last four
        // constructor arguments.
        MsgObj.FileObj getroot=new MsgObj.FileObj("","/",true,0,0,"",true);
        msgObj.setFileObjPath(getroot);
        return msgObj;
    }
    
    public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storage,String folderId){
    	// The shorter overloads forward empty strings for the missing name and parent path, so all
    	// three overloads build the same shape.
    	return createGetChildFolderMsgObj(storage, folderId, "", "");
    }
    
    public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storage,String folderId,String folderName){
    	return createGetChildFolderMsgObj(storage, folderId, folderName, "");
    }
    
    public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storage,String folderId,String folderName,String folderParentPath){
        MsgObj msgObj=new MsgObj(storage);
        MsgObj.FileObj getChild=new MsgObj.FileObj(folderName,folderParentPath,true,0,0,"",true);
        // The id is set separately because the constructor takes only name, parent path and
        // directory flag.
        getChild.setFileId(folderId);
        msgObj.setFileObjPath(getChild);
        return msgObj;
    }
    
    /**
     * Returns the files slot of the given MsgObj unchanged.
     */
    public static MsgObj.FileObj[] getGetFolderResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }   

    
    /*Get file info*/
    public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storage,String fileId,boolean isDirectory){
    	// Forwards empty name and path, so only the id and the directory flag describe the file.
    	return createGetFileInfoMsgObj(storage, fileId, isDirectory, "", "");
    }
    
    public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storage,String fileId,boolean isDirectory,String fileName,String filePath){
        MsgObj msgObj=new MsgObj(storage);
        MsgObj.FileObj getFileInfo=new MsgObj.FileObj(fileName, filePath, isDirectory, 0, 0, "", true);
        getFileInfo.setFileId(fileId);
        msgObj.setFileObjPath(getFileInfo);
        return msgObj;
    }
    
    public static MsgObj.FileObj getGetFileInfoResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }
    
    /*Get file thumbnail*/
    
    public static MsgObj createGetThumbnailMsgObj(MsgObj.StorageObj storage,String fileId,String imageSize){
        MsgObj msgObj=new MsgObj(storage);
        // The thumbnail target carries only its id and is flagged as not a directory. The
        // requested size goes in the argument slot, not in the FileObj.
        MsgObj.FileObj getThumb=new MsgObj.FileObj("","",false,0,0,"",true);
        getThumb.setFileId(fileId);
        msgObj.setArgument(imageSize);
        msgObj.setFileObjPath(getThumb);
        return msgObj;
    }
    
    public static MsgObj createGetMutipleThumbnailMsgObj(MsgObj.StorageObj storage,String[] fileIds,String imageSize){
        MsgObj msgObj=new MsgObj(storage);
        // Builds one FileObj per id, in the same order. A null fileIds throws NullPointerException
        // here, and an empty array gives an empty files slot.
        int length=fileIds.length;
        MsgObj.FileObj[] getThumbs=new MsgObj.FileObj[length];
        for (int i=0;i<length;i++){
            getThumbs[i]=new MsgObj.FileObj("","",false,0,0,"",true);
            getThumbs[i].setFileId(fileIds[i]);
        }
        msgObj.setArgument(imageSize);
        msgObj.setFileObjFiles(getThumbs);
        return msgObj;
    }
    
    /**
     * The caller's array is used as given; no ids are set on its entries.
     */
    public static MsgObj createGetMutipleThumbnailMsgObj(MsgObj.StorageObj storage,MsgObj.FileObj[] getThumbs,String imageSize){
        MsgObj msgObj=new MsgObj(storage);
        msgObj.setArgument(imageSize);
        msgObj.setFileObjFiles(getThumbs);
        return msgObj;
    }
    
    public static MsgObj.FileObj getGetThumbnailResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }
    
    /*Create folder*/
    public static MsgObj createCreateFolderMsgObj(MsgObj.StorageObj storage, String curFolderId, String newFolderName){
        MsgObj msgObj=new MsgObj(storage);
        // The parent folder, named only by curFolderId, goes in the path slot. The new folder
        // becomes the single files entry, with a name but no id.
        MsgObj.FileObj createFolderParent=new MsgObj.FileObj("","",true,0,0,"",true);
        createFolderParent.setFileId(curFolderId);
        msgObj.setFileObjPath(createFolderParent);
        MsgObj.FileObj createfile=new MsgObj.FileObj(newFolderName,"",true,0,0,"",true);//the create file path is nothing.
        MsgObj.FileObj[] createfiles={createfile};
        msgObj.setFileObjFiles(createfiles);
        return msgObj;
    }
    
    public static MsgObj.FileObj getCreateFolderResponse(MsgObj msgObj) {
        // Reads index 0, where createCreateFolderMsgObj puts the new folder entry. An empty files
        // array makes this throw ArrayIndexOutOfBoundsException.
        return msgObj.getFileObjFiles()[0];
    }
    
    /*Delete folder and file*/
    public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storage, String[] deleteFileIds ,boolean[] deleteFileIsDirectorys){
        MsgObj msgObj=new MsgObj(storage);
        // The arrays are parallel: entry i pairs deleteFileIds[i] with deleteFileIsDirectorys[i].
        // The length comes from the ids, so a shorter flag array throws and a longer one has its
        // extra values ignored. For example, ids {"a","b"} with flags {true} fails at i = 1.
        int length = deleteFileIds.length;
        MsgObj.FileObj[] deleteFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            deleteFiles[i] = new MsgObj.FileObj("", "", deleteFileIsDirectorys[i],0,0,"",true);
            deleteFiles[i].setFileId(deleteFileIds[i]);
        }
        msgObj.setFileObjFiles(deleteFiles);
        return msgObj;
    }
    
    public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storage, String[] deleteFileIds ,String[] deleteFileNames,boolean[] deleteFileIsDirectorys){
        MsgObj msgObj=new MsgObj(storage);
        int length = deleteFileIds.length;
        MsgObj.FileObj[] deleteFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            // Same as the two-array overload, but entry i also takes deleteFileNames[i] as its
            // name. The parent path stays empty.
            deleteFiles[i] = new MsgObj.FileObj(deleteFileNames[i], "", deleteFileIsDirectorys[i],0,0,"",true);
            deleteFiles[i].setFileId(deleteFileIds[i]);
        }
        msgObj.setFileObjFiles(deleteFiles);
        return msgObj;
    }
    
    public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storage, String[] deleteFileIds ,String[] deleteFileNames,String[] deleteFileParentPaths,boolean[] deleteFileIsDirectorys){
        MsgObj msgObj=new MsgObj(storage);
        int length = deleteFileIds.length;
        MsgObj.FileObj[] deleteFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            // All four arrays are read at the same index, so each must be at least as long as
            // deleteFileIds.
            deleteFiles[i] = new MsgObj.FileObj(deleteFileNames[i], deleteFileParentPaths[i], deleteFileIsDirectorys[i],0,0,"",true);
            deleteFiles[i].setFileId(deleteFileIds[i]);
        }
        msgObj.setFileObjFiles(deleteFiles);
        return msgObj;
    }
    
    
    /**
     * Uses the caller-built array unchanged; the path slot is not set.
     */
    public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storage,MsgObj.FileObj[] deleteFiles){
        MsgObj msgObj=new MsgObj(storage);
        msgObj.setFileObjFiles(deleteFiles);
        return msgObj;
    }
    
    public static MsgObj.FileObj getDeleteFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }
    
    /*Rename folder and file*/
    public static MsgObj createRenameFileMsgObj(MsgObj.StorageObj storage, String renameFileId, String newName, boolean isFolder){
        MsgObj msgObj=new MsgObj(storage);
        // The existing item goes in the path slot by id only. The new name goes as the single
        // files entry, with the same directory flag and no id.
        MsgObj.FileObj oldFile= new MsgObj.FileObj("", "", isFolder, 0, 0, "", true);
        oldFile.setFileId(renameFileId);
        msgObj.setFileObjPath(oldFile);
        MsgObj.FileObj newFile= new MsgObj.FileObj(newName, "", isFolder, 0, 0, "", true);
        MsgObj.FileObj[] newFiles={newFile};
        msgObj.setFileObjFiles(newFiles);
        return msgObj;
    }


    public static MsgObj.FileObj getRenameFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }

    
    /*Search file*/
    public static MsgObj createSearchFileMsgObj(MsgObj.StorageObj storage, String fileName){
        MsgObj msgObj=new MsgObj(storage);
        // Criteria travel as JSON text in the argument slot. For example, fileName "report" gives
        // {"keyword":"report","kind":2}, though toString may order the keys differently.
        JSONObject jb=new JSONObject();
        try {
            jb.put("keyword", fileName);
            jb.put("kind", 2);
        } catch (JSONException e) {
            // On JSONException the trace is printed, and whatever keys were already put are still
            // serialized and set as the argument.
            e.printStackTrace();
        }
        String str=jb.toString();
        msgObj.setArgument(str);
        return msgObj;
    }
    
    public static MsgObj createSearchFileByMediaTypeMsgObj(MsgObj.StorageObj storage,String fileName ,int mediaType) {
        MsgObj msgObj=new MsgObj(storage);
        String fileExtension;
        // mediaType 101, 102 and 103 each select a fixed, space-separated extension list. Any
        // other value, such as 0, leaves ext as "", and that empty ext is still put into the JSON.
        switch(mediaType) {
          case 101:
              fileExtension="mp3 m4a mid xmf ogg wav amr flac";
              break;
          case 102:
              fileExtension="jpg gif png jpeg bmp";
              break;
          case 103:
              fileExtension="avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
              break;
          default:
              fileExtension="";
              break;
        }
        JSONObject jb=new JSONObject();
        try {
            jb.put("keyword", fileName);
            jb.put("kind", 2);
            jb.put("ext", fileExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str=jb.toString();
        msgObj.setArgument(str);
        return msgObj;
    }
    
    public static MsgObj createSearchFileByFileTypeMsgObj(MsgObj.StorageObj storage,String fileNameKeyWords ,int type) {
        MsgObj msgObj=new MsgObj(storage);
        // kind starts at 2, so any unmatched type keeps it. 201 gives 1 and 202 gives 2, so type
        // 999 produces the same JSON as 202.
        int kind=2;
        
        switch(type) {
          case 201:
              kind=1;
              break;
          case 202:
              kind=2;
              break;
        }
        
        JSONObject jb=new JSONObject();
        try {
            jb.put("keyword", fileNameKeyWords);
            jb.put("kind", kind);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str=jb.toString();
        msgObj.setArgument(str);
        return msgObj;
    }
    
    public static MsgObj createSearchAllMediaFileMsgObj(MsgObj.StorageObj storage,int mediaType) {
        MsgObj msgObj=new MsgObj(storage);
        String fileExtension;
        switch(mediaType) {
          case 101:
              fileExtension="mp3 m4a mid xmf ogg wav amr flac";
              break;
          case 102:
              fileExtension="jpg gif png jpeg bmp";
              break;
          case 103:
              fileExtension="avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
              break;
          default:
              fileExtension="";
              break;
        }
        JSONObject jb=new JSONObject();
        try {
            // The keyword is the literal "%" instead of a caller value. The extension mapping and
            // the kind match createSearchFileByMediaTypeMsgObj.
            jb.put("keyword", "%");
            jb.put("kind", 2);
            jb.put("ext", fileExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str=jb.toString();
        msgObj.setArgument(str);
        return msgObj;
    }
    
    
    public static MsgObj.FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }
    
    /*copy file between clouds*/
    public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storage,String targetFolderid,String[] sourceFileNames,String[] sourceFileParentPaths) {
        MsgObj msgObj=new MsgObj(storage);
        // The target folder is identified only by its id, in the path slot.
        MsgObj.FileObj targetFolder=new MsgObj.FileObj("", "", true, 0,0,"",true);
        targetFolder.setFileId(targetFolderid);
        msgObj.setFileObjPath(targetFolder);//targetFolder
        // Sources are identified by name and parent path, with no id, and each is built with the
        // directory flag true. The length comes from sourceFileNames, so sourceFileParentPaths
        // must be at least as long.
        int length=sourceFileNames.length;
        MsgObj.FileObj[] sourceFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            sourceFiles[i] = new MsgObj.FileObj(sourceFileNames[i], sourceFileParentPaths[i], true,0,0,"",true);
        }
        msgObj.setFileObjFiles(sourceFiles);
        return msgObj;
    }
    
    public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storage,String targetFolderid,MsgObj.FileObj[] sourceFiles) {
        MsgObj msgObj=new MsgObj(storage);
        // Same target shape as the array overload above; the caller's sources are used unchanged.
        MsgObj.FileObj targetFolder=new MsgObj.FileObj("", "", true, 0,0,"",true);
        targetFolder.setFileId(targetFolderid);
        msgObj.setFileObjPath(targetFolder);//targetFolder
        msgObj.setFileObjFiles(sourceFiles);
        return msgObj;
    }
    
    public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storage,String targetFolderName,String targetFolderParentPath,String[] sourceFileNames,String[] sourceFileids,boolean[] sourceFiledirectories) {
        MsgObj msgObj=new MsgObj(storage);
        // The opposite shape to createCopyToCloudMsgObj. The target is given by name and parent
        // path, with no id and the directory flag false. The sources are given by name, id and
        // their own directory flags.
        MsgObj.FileObj targetFolder=new MsgObj.FileObj(targetFolderName, targetFolderParentPath, false, 0,0,"",true);
        msgObj.setFileObjPath(targetFolder);//targetFolder
        // sourceFileids and sourceFiledirectories are indexed by the length of sourceFileNames, so
        // both must be at least that long.
        int length=sourceFileNames.length;
        MsgObj.FileObj[] sourceFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            sourceFiles[i] = new MsgObj.FileObj(sourceFileNames[i],"",sourceFiledirectories[i],0,0,"",true);
            sourceFiles[i].setFileId(sourceFileids[i]);
        }
        msgObj.setFileObjFiles(sourceFiles);
        return msgObj;
    }

    public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storage,String targetFolderName,String targetFolderParentPath,MsgObj.FileObj[] sourceFiles) {
        MsgObj msgObj=new MsgObj(storage);
        // Same target shape as the array overload above, with the caller's sources used unchanged.
        MsgObj.FileObj targetFolder=new MsgObj.FileObj(targetFolderName, targetFolderParentPath, false, 0,0,"",true);
        msgObj.setFileObjPath(targetFolder);
        msgObj.setFileObjFiles(sourceFiles);
        return msgObj;
    }

    public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storage,String targetFolderId,String[] sourceFileNames,String[] sourceFileIds,boolean[] sourceFileDirectories, String copyOrMove) {
        MsgObj msgObj=new MsgObj(storage);
        // The target is identified by id, as in createCopyToCloudMsgObj. The sources carry name,
        // id and directory flag.
        MsgObj.FileObj targetFolder=new MsgObj.FileObj("","",true, 0,0,"",true);
        targetFolder.setFileId(targetFolderId);
        msgObj.setFileObjPath(targetFolder);//targetFolder
        int length=sourceFileNames.length;
        MsgObj.FileObj[] sourceFiles=new MsgObj.FileObj[length];
        for(int i=0 ;i < length ;i++){
            sourceFiles[i] = new MsgObj.FileObj(sourceFileNames[i],"",sourceFileDirectories[i],0,0,"",true);
            sourceFiles[i].setFileId(sourceFileIds[i]);
        }
        msgObj.setFileObjFiles(sourceFiles);
        // copyOrMove is passed through unchecked as the argument string; no value is validated
        // here.
        msgObj.setArgument(copyOrMove);
        return msgObj;
    }
    
    public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storage,String targetFolderId,MsgObj.FileObj[] sourceFiles, String copyOrMove) {
        MsgObj msgObj=new MsgObj(storage);
        MsgObj.FileObj targetFolder=new MsgObj.FileObj("","",true, 0,0,"",true);
        targetFolder.setFileId(targetFolderId);
        msgObj.setFileObjPath(targetFolder);//targetFolder
        msgObj.setFileObjFiles(sourceFiles);
        // Same as the array-building overload, except the source entries come from the caller
        // unchanged.
        msgObj.setArgument(copyOrMove);
        return msgObj;
    }
    /*get the storage usage*/
    public static MsgObj createGetStorageUsage(final MsgObj.StorageObj storage) {
        // Only the storage is set; no path, files or argument slot is filled.
        MsgObj msgObj = new MsgObj(storage);
        return msgObj;
    }
    
    public static MsgObj createGetFileUriMsgObj(final MsgObj.StorageObj msgStorage, final String[] fileId,final boolean[] fileIsDirectorys) {
        final MsgObj msgObj = new MsgObj(msgStorage);
        // Builds one entry per id with its matching directory flag. A fileIsDirectorys array
        // shorter than fileId throws ArrayIndexOutOfBoundsException.
        final int length = fileId.length;
        final MsgObj.FileObj[] file = new MsgObj.FileObj[length];
        for (int i = 0; i < length; i++) {
            file[i] = new MsgObj.FileObj("", "", fileIsDirectorys[i], 0, 0, "", true);
            file[i].setFileId(fileId[i]);
        }
        msgObj.setFileObjFiles(file);
        return msgObj;
    }

    public static MsgObj createGetFileUriMsgObj(final MsgObj.StorageObj msgStorage, final MsgObj.FileObj[] file){
        final MsgObj msgObj = new MsgObj(msgStorage);
        // Uses the caller's entries unchanged.
        msgObj.setFileObjFiles(file);
        return msgObj;
    }

    public static MsgObj.FileObj getGetFileUriResponse(final MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }
}
