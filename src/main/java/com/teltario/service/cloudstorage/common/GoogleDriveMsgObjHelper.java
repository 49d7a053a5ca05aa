/*
 * Builds MsgObj requests that mostly address files and folders by an ID set through setFileId
 * rather than by name and path, and reads results back from the same MsgObj. Each create method
 * wraps the given StorageObj in a new MsgObj and fills the path slot, the files array and, for
 * search and copy-or-move, the string argument. FileObjs built only to carry an ID get an empty
 * name and an empty parent path. The get*Response methods return one slot unchanged, so callers
 * must match each request to the slot its response method reads.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

public class GoogleDriveMsgObjHelper {
	
	public static MsgObj createGetRootFolderMsgObj(MsgObj.StorageObj storageObj) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		FileObj fileObj = new FileObj("", "/", true, 0.0, 0, "", true);
		// The root folder is addressed by the fixed ID "root" alongside the "/" parent path; every
		// other builder here takes its IDs from the caller.
		fileObj.setFileId("root");
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storageObj, String fileId) {
		// ID-only lookup: the name and parent path passed to the four-argument overload are empty
		// strings.
		return createGetChildFolderMsgObj(storageObj, fileId, "", "");
	}
	
	public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storageObj, String fileId, String fileName, String fileParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// Folder requests pass true as third FileObj argument; createGetFileInfoMsgObj below
		// builds the same shape with false.
		FileObj fileObj = new FileObj(fileName, fileParentPath, true, 0.0, 0, "", true);
		fileObj.setFileId(fileId);
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	public static FileObj[] getGetFolderResponse(MsgObj msgObj) {
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storageObj, String fileId) {
		// Same delegation as the child-folder lookup: an empty name and parent path, so only the
		// ID identifies the file.
		return createGetFileInfoMsgObj(storageObj, fileId, "", "");
	}
	
	public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storageObj, String fileId, String fileName, String fileParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		FileObj fileObj = new FileObj(fileName, fileParentPath, false, 0.0, 0, "", true);
		fileObj.setFileId(fileId);
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	public static FileObj getGetFileInfoResponse(MsgObj msgObj) {
		return msgObj.getFileObjPath();
	}
	
	public static MsgObj createGetThumbnailMsgObj(MsgObj.StorageObj storageObj, String fileId) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// Thumbnail requests carry only the ID in the path slot; no size argument is set.
		FileObj fileObj = new FileObj("", "", false, 0.0, 0, "", true);
		fileObj.setFileId(fileId);
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	public static FileObj getGetThumbnailResponse(MsgObj msgObj) {
		return msgObj.getFileObjPath();
	}
	
	public static MsgObj createCreateFolderMsgObj(MsgObj.StorageObj storageObj, String parentFolderId, String createFolderName) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// The parent folder sits in the path slot by ID alone, while the new folder's name goes
		// into files[0] with an empty parent path, so the new folder is placed by ID only.
		FileObj fileObj = new FileObj("", "", true, 0.0, 0, "", true);
		fileObj.setFileId(parentFolderId);
		msgObj.setFileObjPath(fileObj);
		FileObj createfileObj = new FileObj(createFolderName, "", true, 0.0, 0, "", true);
		FileObj[] files = {createfileObj};
		msgObj.setFileObjFiles(files);
		
		return msgObj;
	}
	
	public static FileObj getCreateFolderResponse(MsgObj msgObj) {
		// Reads files[0]; throws ArrayIndexOutOfBoundsException when the array is empty and
		// NullPointerException when it is null.
		return msgObj.getFileObjFiles()[0];
	}
	
	public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storageObj, String[] deleteFileIds) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		// One blank FileObj is built per ID, in input order; an empty ID array yields an empty
		// files array.
		FileObj[] deleteFiles = new FileObj[deleteFileIds.length];
		
		for (int i = 0, count = deleteFiles.length; i < count; ++i) {
			deleteFiles[i] = new FileObj("", "", false, 0.0, 0, "", true);
			deleteFiles[i].setFileId(deleteFileIds[i]);
		}
		
		msgObj.setFileObjFiles(deleteFiles);
		
		return msgObj;
	}
	
	public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storageObj, FileObj[] files) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		msgObj.setFileObjFiles(files);
		
		return msgObj;
	}
	
	public static FileObj[] getDeleteFileResponse(MsgObj msgObj) {
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createRenameFileMsgObj(MsgObj.StorageObj storageObj, String renameFileId, String renameFileNewName) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// The file to rename is identified by ID in the path slot, and the new name travels in
		// files[0].
		FileObj renamefile = new FileObj("", "", false, 0.0, 0, "", true);
		renamefile.setFileId(renameFileId);
		msgObj.setFileObjPath(renamefile);
		FileObj renameToFile = new FileObj(renameFileNewName, "", false, 0.0, 0, "", true);
		msgObj.setFileObjFiles(new FileObj[]{renameToFile});
		
		return msgObj;
	}
	
	public static MsgObj createRenameFileMsgObj(MsgObj.StorageObj storageObj, String renameFileId, String renameFileNewName, String renameFileParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// Same as the three-argument overload, except that the path-slot entry also carries the
		// parent path; the new-name entry still has an empty parent path.
		FileObj renamefile = new FileObj("", renameFileParentPath, false, 0.0, 0, "", true);
		renamefile.setFileId(renameFileId);
		msgObj.setFileObjPath(renamefile);
		FileObj renameToFile = new FileObj(renameFileNewName, "", false, 0.0, 0, "", true);
		msgObj.setFileObjFiles(new FileObj[]{renameToFile});
		
		return msgObj;
	}
	
	public static FileObj getRenameFileResponse(MsgObj msgObj) {
		// Reads the path slot, the ID-bearing entry, not files[0] where the request put the new
		// name.
		return msgObj.getFileObjPath();
	}
	
	public static MsgObj createSearchFileMsgObj(MsgObj.StorageObj storageObj, String keyword) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// Only the keyword is set; no folder limits the search in this message.
		msgObj.setArgument(keyword);
		
		return msgObj;
	}
	
	public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderid, String[] copyFileNames, String[] copyFileParentPaths) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj("", "", true, 0.0, 0, "", true);
		targetFolder.setFileId(targetFolderid);
		msgObj.setFileObjPath(targetFolder);
				
		// The target is given by ID and the sources by name and parent path, paired by index;
		// copyFileParentPaths must be at least as long as copyFileNames.
		FileObj[] copyFiles = new FileObj[copyFileNames.length];
		for (int i = 0, size = copyFiles.length; i < size; ++i) {
			copyFiles[i] = new FileObj(copyFileNames[i], copyFileParentPaths[i], false, 0.0, 0, "", true);
		}
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderid, FileObj[] copyFiles) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj("", "", true, 0.0, 0, "", true);
		targetFolder.setFileId(targetFolderid);
		msgObj.setFileObjPath(targetFolder);
		// The caller's array is stored as given, with no length or null check.
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderName, String targetFolderParentPath, String[] copyFileIds) {

		MsgObj msgObj = new MsgObj(storageObj);
		// The reverse of createCopyToCloudMsgObj: the destination is given by name and parent
		// path, with false as third argument, and each source is identified only by its ID.
		FileObj targetFolder = new FileObj(targetFolderName, targetFolderParentPath, false, 0.0, 0, "", true);
		msgObj.setFileObjPath(targetFolder);
		
		FileObj[] copyFiles = new FileObj[copyFileIds.length];
		for (int i = 0, size = copyFiles.length; i < size; ++i) {
			copyFiles[i] = new FileObj("", "", false, 0.0, 0, "", true);
			copyFiles[i].setFileId(copyFileIds[i]);
		}
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderName, String targetFolderParentPath, FileObj[] copyFiles) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj(targetFolderName, targetFolderParentPath, false, 0.0, 0, "", true);
		msgObj.setFileObjPath(targetFolder);
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderId, String[] copyFileIds, String copyOrMove) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj("", "", true, 0.0, 0, "", true);
		targetFolder.setFileId(targetFolderId);
		msgObj.setFileObjPath(targetFolder);
		
		// Both the target and the sources are addressed by ID, and copyOrMove is written to the
		// argument slot as passed.
		FileObj[] copyFiles = new FileObj[copyFileIds.length];
		for (int i = 0, size = copyFiles.length; i < size; ++i) {
			copyFiles[i] = new FileObj("", "", false, 0.0, 0, "", true);
			copyFiles[i].setFileId(copyFileIds[i]);
		}
		msgObj.setFileObjFiles(copyFiles);
		msgObj.setArgument(copyOrMove);
		
		return msgObj;
	}
	
	public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderId, FileObj[] copyFiles, String copyOrMove) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj("", "", true, 0.0, 0, "", true);
		targetFolder.setFileId(targetFolderId);
		msgObj.setFileObjPath(targetFolder);
		msgObj.setFileObjFiles(copyFiles);
		msgObj.setArgument(copyOrMove);
		
		return msgObj;
	}
	
	public static MsgObj createGetStorageUsage(MsgObj.StorageObj storageObj) {
		
		// Carries only the StorageObj; no path, files or argument are set.
		MsgObj msgObj = new MsgObj(storageObj);
		
		return msgObj;
	}
}
