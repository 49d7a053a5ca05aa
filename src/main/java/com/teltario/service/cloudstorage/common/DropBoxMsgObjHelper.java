/*
 * Builds MsgObj requests that address files and folders by name plus parent path, and reads
 * results back out of the same MsgObj. Each create method starts from a new MsgObj wrapping the
 * given StorageObj. It then fills up to three slots: a single FileObj through setFileObjPath, a
 * FileObj array through setFileObjFiles, and a string argument. Each get*Response method returns
 * one of those slots unchanged, so callers must pair each request with the slot its response
 * method reads. Overloads that take string arrays pair names and parent paths by index, taking the
 * count from the names array.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

public class DropBoxMsgObjHelper {
	
	public static MsgObj createGetRootFolderMsgObj(MsgObj.StorageObj storageObj) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		// The root is an empty name under parent path "/", the same FileObj that
		// createMsgObj(storageObj, "", "/") would build.
		FileObj fileObj = new FileObj("", "/", true, 0.0, 0, "", true);
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	public static MsgObj createGetChildFolderMsgObj(MsgObj.StorageObj storageObj, String fileName, String fileParentPath) {
		
		// Delegates to createMsgObj, so for the same arguments this request is identical to the
		// ones createGetFileInfoMsgObj and the three-argument createGetThumbnailMsgObj build;
		// nothing this method adds tells them apart.
		return DropBoxMsgObjHelper.createMsgObj(storageObj, fileName, fileParentPath);
	}
	
	/**
	 * Shared builder: it puts one FileObj in the path slot with true as third constructor argument
	 * and the other fields fixed to 0.0, 0, "" and true, and leaves the files array and argument
	 * as MsgObj's constructor sets them.
	 */
	private static MsgObj createMsgObj(MsgObj.StorageObj storageObj, String fileName, String fileParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		FileObj fileObj = new FileObj(fileName, fileParentPath, true, 0.0, 0, "", true);
		msgObj.setFileObjPath(fileObj);
		
		return msgObj;
	}
	
	/**
	 * Returns the files array; the folder request builders here never set it themselves.
	 */
	public static FileObj[] getGetFolderResponse(MsgObj msgObj) {
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createGetFileInfoMsgObj(MsgObj.StorageObj storageObj, String fileName, String fileParentPath) {
		
		return createMsgObj(storageObj, fileName, fileParentPath);
	}
	
	public static FileObj getGetFileInfoResponse(MsgObj msgObj) {
		return msgObj.getFileObjPath();
	}
	
	public static MsgObj createGetThumbnailMsgObj(MsgObj.StorageObj storageObj, String fileName, String fileParentPath) {
		
		return createMsgObj(storageObj, fileName, fileParentPath);
	}
	
	public static MsgObj createGetThumbnailMsgObj(MsgObj.StorageObj storageObj, String fileName, String fileParentPath, String size) {
		
		MsgObj msgObj = createMsgObj(storageObj, fileName, fileParentPath);
		// The size travels in the argument slot; the three-argument overload leaves that slot
		// unset.
		msgObj.setArgument(size);
		return msgObj;
	}
	
	/**
	 * Names and parent paths are paired by index and the count comes from fileName, so a shorter
	 * fileParentPath throws ArrayIndexOutOfBoundsException and extra parent paths are ignored;
	 * e.g. 3 names with 2 paths fails at i = 2.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(MsgObj.StorageObj storageObj, String[] fileName, String[] fileParentPath, String size) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		FileObj[] files = new FileObj[fileName.length];
		
		for (int i = 0, count = files.length; i < count; ++i) {
			// Unlike the single-thumbnail request, these entries pass false as third argument and
			// go into the files array, leaving the path slot unset.
			files[i] = new FileObj(fileName[i], fileParentPath[i], false, 0.0, 0, "", true);
		}
		
		msgObj.setArgument(size);
		msgObj.setFileObjFiles(files);
		
		return msgObj;
	}
	
	/**
	 * The caller's array reaches setFileObjFiles as given, with no length or null check.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(MsgObj.StorageObj storageObj, FileObj[] files, String size) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		msgObj.setArgument(size);
		msgObj.setFileObjFiles(files);
		
		return msgObj;
	}
	
	/**
	 * Reads the path slot, which the single-file thumbnail builders fill.
	 */
	public static FileObj getGetThumbnailResponse(MsgObj msgObj) {
		return msgObj.getFileObjPath();
	}
	
	public static MsgObj createCreateFolderMsgObj(MsgObj.StorageObj storageObj, String parentFolderPath, String createFolderName) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		// The new folder goes into files[0], not the path slot; getCreateFolderResponse reads that
		// same position.
		FileObj createFolderObj = new FileObj(createFolderName, parentFolderPath, true, 0.0, 0, "", true);
		msgObj.setFileObjFiles(new FileObj[]{createFolderObj});
		
		return msgObj;
	}
	
	public static FileObj getCreateFolderResponse(MsgObj msgObj) {
		// Throws ArrayIndexOutOfBoundsException if the files array is empty and
		// NullPointerException if it is null.
		return msgObj.getFileObjFiles()[0];
	}
	
	public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storageObj, String[] parentFolderPaths, String[] deleteFileNames) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		// parentFolderPaths is read at each index of deleteFileNames, so it must be at least as
		// long; an empty deleteFileNames yields an empty files array.
		FileObj[] deleteFiles = new FileObj[deleteFileNames.length];
		
		for (int i = 0, count = deleteFiles.length; i < count; ++i) {
			deleteFiles[i] = new FileObj(deleteFileNames[i], parentFolderPaths[i], false, 0.0, 0, "", true);
		}
		msgObj.setFileObjFiles(deleteFiles);
		
		return msgObj;
	}
	
	public static MsgObj createDeleteFilesMsgObj(MsgObj.StorageObj storageObj, FileObj[] deleteFiles) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		msgObj.setFileObjFiles(deleteFiles);
		
		return msgObj;
	}
	
	public static FileObj[] getDeleteFileResponse(MsgObj msgObj) {
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createRenameFileMsgObj(MsgObj.StorageObj storageObj, String renameFileOldName, String renameFileNewName, String renameFileParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		// The current name goes into the path slot and the new name into files[0], both under the
		// same parent path, so this request keeps the file in its folder.
		FileObj renamefile = new FileObj(renameFileOldName, renameFileParentPath, false, 0.0, 0, "", true);
		msgObj.setFileObjPath(renamefile);
		
		FileObj renameNewFile = new FileObj(renameFileNewName, renameFileParentPath, false, 0.0, 0, "", true);
		msgObj.setFileObjFiles(new FileObj[]{renameNewFile});
		
		return msgObj;
	}
	
	public static FileObj getRenameFileResponse(MsgObj msgObj) {
		// Returns files[0], the entry holding the new name; throws if the array is empty.
		return msgObj.getFileObjFiles()[0];
	}
	
	public static MsgObj createSearchFileMsgObj(MsgObj.StorageObj storageObj, String keyword, String searchFolderName, String searchFolderParentPath) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		FileObj searchfolderObj = new FileObj(searchFolderName, searchFolderParentPath, true, 0.0, 0, "", true);
		msgObj.setFileObjPath(searchfolderObj);
		// The keyword goes in the argument slot and the folder to search in goes in the path slot.
		msgObj.setArgument(keyword);
		
		return msgObj;
	}
	
	public static FileObj[] getSearchFileResponse(MsgObj msgObj){
		return msgObj.getFileObjFiles();
	}
	
	public static MsgObj createSearchAllMediaFileMsgObj(MsgObj.StorageObj storageObj, int fileMediaType) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		// The media type is sent as its decimal string, e.g. 3 becomes "3"; no path or files are
		// set.
		msgObj.setArgument(String.valueOf(fileMediaType));
		
		// use some tag to decide search all media files
		return msgObj;
	}
	
	public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, String[] copyFileNames, String[] copyFileParentPaths) {

		MsgObj msgObj = new MsgObj(storageObj);
		// The target folder is given by path only, with an empty name.
		FileObj targetFolder = new FileObj("", targetFolderPath, true, 0.0, 0, "", true);
		msgObj.setFileObjPath(targetFolder);
		
		FileObj[] copyFiles = new FileObj[copyFileNames.length];
		for (int i = 0, count = copyFiles.length; i < count; ++i) {
			// Every source entry passes true as third argument, unlike the delete and URI
			// builders, which pass false.
			copyFiles[i] = new FileObj(copyFileNames[i], copyFileParentPaths[i], true, 0.0, 0, "", true);
		}
		
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyToCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, FileObj[] copyFiles) {

		MsgObj msgObj = new MsgObj(storageObj);
		FileObj targetFolder = new FileObj("", targetFolderPath, true, 0.0, 0, "", true);
		msgObj.setFileObjPath(targetFolder);
		
		msgObj.setFileObjFiles(copyFiles);
		
		return msgObj;
	}
	
	public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, String[] copyFileNames, String[] copyFileParentPaths) {
		// Builds exactly the same MsgObj as createCopyToCloudMsgObj; the copy direction is not
		// recorded in the message.
		return DropBoxMsgObjHelper.createCopyToCloudMsgObj(storageObj, targetFolderPath, copyFileNames, copyFileParentPaths);
	}
	
	public static MsgObj createCopyFromCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, FileObj[] copyFiles) {
		
		return DropBoxMsgObjHelper.createCopyToCloudMsgObj(storageObj, targetFolderPath, copyFiles);
	}
	
	public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, String[] copyFileNames, String[] copyFileParentPaths, String copyOrMove) {

		// The layout comes from createCopyToCloudMsgObj, which leaves the argument slot unset;
		// copyOrMove is then written into it.
		MsgObj msgObj = createCopyToCloudMsgObj(storageObj, targetFolderPath, copyFileNames, copyFileParentPaths);
		msgObj.setArgument(copyOrMove);
		return msgObj;
	}
	
	public static MsgObj createCopyUpdateCloudMsgObj(MsgObj.StorageObj storageObj, String targetFolderPath, FileObj[] copyFiles, String copyOrMove) {

		MsgObj msgObj = createCopyToCloudMsgObj(storageObj, targetFolderPath, copyFiles);
		msgObj.setArgument(copyOrMove);
		
		return msgObj;
	}
	
	public static MsgObj createGetStorageUsage(MsgObj.StorageObj storageObj) {
		
		// Only the StorageObj is carried; no path, files or argument are set.
		MsgObj msgObj = new MsgObj(storageObj);
		
		return msgObj;
	}
	
	public static MsgObj createGetFileUriMsgObj(MsgObj.StorageObj storageObj, String[] fileNames, String[] fileParentPaths) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		FileObj[] fileObjs = new FileObj[fileNames.length];
		// Each name pairs with the parent path at the same index, so fileParentPaths must be at
		// least as long as fileNames.
		for (int i = 0, count = fileObjs.length; i < count; ++i) {
			fileObjs[i] = new FileObj(fileNames[i], fileParentPaths[i], false, 0.0, 0, "", true);
		}
		
		msgObj.setFileObjFiles(fileObjs);
		
		return msgObj;
	}
	
	public static MsgObj createGetFileUriMsgObj(MsgObj.StorageObj storageObj, FileObj[] fileObjs) {
		
		MsgObj msgObj = new MsgObj(storageObj);
		
		msgObj.setFileObjFiles(fileObjs);
		
		return msgObj;
	}
	
	public static FileObj getGetFileUriResponse(MsgObj msgObj) {
		// Returns the single path-slot FileObj, not the files array that the request builders
		// above fill.
		return msgObj.getFileObjPath();
	}
}
