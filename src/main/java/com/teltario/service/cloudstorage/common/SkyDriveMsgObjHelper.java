/*
 * Builds request messages for one cloud storage and reads their results back. Each builder wraps
 * the given StorageObj in a new MsgObj and fills two slots: the path slot holds a single target
 * FileObj, and the files array holds a batch of FileObjs. Some builders also set a string
 * argument. The placeholder FileObjs carry only an id, or only a name and parent path, with empty
 * strings and zeros for the other constructor values. Each response getter reads either the path
 * slot or the files array of a MsgObj, matching the slot its paired request used.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class SkyDriveMsgObjHelper {

	/**
	 * The root folder is requested by the literal id "root" rather than a caller-supplied id, with
	 * empty name and parent path.
	 */
	public static MsgObj createGetRootFolderMsgObj(StorageObj data) {
		MsgObj ret = new MsgObj(data);
		FileObj fileObj = new FileObj("", "", true, (double) 0, 0, "", true);
		fileObj.setFileId("root");
		ret.setFileObjPath(fileObj);
		return ret;
	}

	/**
	 * Delegates with an empty name and parent path, so the folder is identified by its id alone.
	 */
	public static MsgObj createGetChildFolderMsgObj(StorageObj data,
			String folderId) {
		return createGetChildFolderMsgObj(data, folderId, "", "");
	}

	public static MsgObj createGetChildFolderMsgObj(StorageObj data,
			String folderId, String folderName, String folderParentPath) {
		MsgObj ret = new MsgObj(data);
		FileObj fileObj = new FileObj(folderName, folderParentPath, true,
				(double) 0, 0, "", true);
		fileObj.setFileId(folderId);
		ret.setFileObjPath(fileObj);
		return ret;
	}

	/**
	 * A listing result is read from the files array, not from the path slot that carried the
	 * request.
	 */
	public static FileObj[] getGetFolderResponse(MsgObj ret) {
		return ret.getFileObjFiles();
	}

	/**
	 * Delegates with an empty name and parent path, so the file is identified by its id alone.
	 */
	public static MsgObj createGetFileInfoMsgObj(StorageObj data, String fileId) {
		return createGetFileInfoMsgObj(data, fileId, "", "");
	}

	public static MsgObj createGetFileInfoMsgObj(StorageObj data,
			String fileId, String fileName, String fileParentPath) {

		MsgObj ret = new MsgObj(data);
		FileObj fileObj = new FileObj(fileName, fileParentPath, true,
				(double) 0, 0, "", true);
		fileObj.setFileId(fileId);
		ret.setFileObjPath(fileObj);
		return ret;

	}

	/**
	 * The file info result is read back from the same path slot that the request filled.
	 */
	public static FileObj getGetFileInfoResponse(MsgObj ret) {
		return ret.getFileObjPath();
	}

	public static MsgObj createGetThumbnailMsgObj(StorageObj data,
			String fileId, String thumbnailSize) {
		return createGetThumbnailMsgObj(data, fileId, "", "", thumbnailSize);
	}

	/**
	 * The thumbnail size travels as the message argument, while the target file sits in the path
	 * slot.
	 */
	public static MsgObj createGetThumbnailMsgObj(StorageObj data,
			String fileId, String fileName, String fileParentPath,
			String thumbnailSize) {
		MsgObj ret = new MsgObj(data);
		FileObj fileObj = new FileObj(fileName, fileParentPath, true,
				(double) 0, 0, "", true);
		fileObj.setFileId(fileId);
		ret.setFileObjPath(fileObj);
		ret.setArgument(thumbnailSize);
		return ret;
	}

	/**
	 * Builds one FileObj per id in the files array, in the same order, and leaves the path slot
	 * unset. An empty id array yields an empty files array, and a null id array throws a
	 * NullPointerException at fileIds.length.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj data,
			String[] fileIds, String thumbnailSize) {
		MsgObj ret = new MsgObj(data);

		int len = fileIds.length;
		FileObj[] reqfiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			reqfiles[i] = new FileObj("", "", false, (double) 0, 0, "", true);
			reqfiles[i].setFileId(fileIds[i]);
		}
		ret.setFileObjFiles(reqfiles);
		ret.setArgument(thumbnailSize);
		return ret;
	}

	/**
	 * The caller's array is passed through as it is; no copy is made here.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj data,
			FileObj[] files, String thumbnailSize) {
		MsgObj ret = new MsgObj(data);
		ret.setFileObjFiles(files);
		ret.setArgument(thumbnailSize);
		return ret;
	}

	/**
	 * Reads the path slot, which is where createGetThumbnailMsgObj places its target.
	 */
	public static FileObj getGetThumbnailResponse(MsgObj ret) {
		return ret.getFileObjPath();
	}

	/**
	 * The path slot holds the parent folder by id. The files array holds one entry that carries
	 * only the new folder name and no id.
	 */
	public static MsgObj createCreateFolderMsgObj(StorageObj data,
			String parentFolderId, String createFolderName) {
		MsgObj ret = new MsgObj(data);

		FileObj fileObj = new FileObj("", "", true, (double) 0, 0, "", true);
		fileObj.setFileId(parentFolderId);
		ret.setFileObjPath(fileObj);

		FileObj createfileObj = new FileObj(createFolderName, "", true,
				(double) 0, 0, "", true);
		FileObj[] reqfiles = new FileObj[1];
		reqfiles[0] = createfileObj;
		ret.setFileObjFiles(reqfiles);
		return ret;
	}

	/**
	 * Takes element 0 of the files array. It throws ArrayIndexOutOfBoundsException if the array is
	 * empty, and NullPointerException if it is null.
	 */
	public static FileObj getCreateFolderResponse(MsgObj ret) {
		return ret.getFileObjFiles()[0];
	}

	public static MsgObj createDeleteFilesMsgObj(StorageObj data,
			String[] deleteFileIds) {
		MsgObj ret = new MsgObj(data);
		int len = deleteFileIds.length;
		FileObj[] deletefiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			deletefiles[i] = new FileObj("", "", true, (double) 0, 0, "", true);
			deletefiles[i].setFileId(deleteFileIds[i]);
		}
		ret.setFileObjFiles(deletefiles);
		return ret;
	}

	/**
	 * Reads three parallel arrays, with the count taken from the ids. The name and parent-path
	 * arrays must be at least that long, and any extra entries are ignored. For example, two ids
	 * with one name throws ArrayIndexOutOfBoundsException when i is 1.
	 */
	public static MsgObj createDeleteFilesMsgObj(StorageObj data,
			String[] deleteFileIds, String[] deleteFileNames,
			String[] deleteFileParentPaths) {
		MsgObj ret = new MsgObj(data);
		int len = deleteFileIds.length;
		FileObj[] deletefiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			deletefiles[i] = new FileObj(deleteFileNames[i],
					deleteFileParentPaths[i], true, (double) 0, 0, "", true);
			deletefiles[i].setFileId(deleteFileIds[i]);
		}
		ret.setFileObjFiles(deletefiles);
		return ret;
	}

	public static MsgObj createDeleteFilesMsgObj(StorageObj data,
			FileObj[] files) {
		MsgObj ret = new MsgObj(data);
		ret.setFileObjFiles(files);
		return ret;
	}

	public static FileObj[] getDeleteFileResponse(MsgObj ret) {
		return ret.getFileObjFiles();
	}

	/**
	 * The path slot names the existing file by id. A one-entry files array carries the new name.
	 */
	public static MsgObj createRenameFileMsgObj(StorageObj data,
			String renameFileId, String renameFileNewName) {
		MsgObj ret = new MsgObj(data);

		FileObj renamefile = new FileObj("", "", true, (double) 0, 0, "", true);
		renamefile.setFileId(renameFileId);
		ret.setFileObjPath(renamefile);

		FileObj renameToFile = new FileObj(renameFileNewName, "", true,
				(double) 0, 0, "", true);
		FileObj[] renameToFileArr = new FileObj[1];
		renameToFileArr[0] = renameToFile;
		ret.setFileObjFiles(renameToFileArr);
		return ret;
	}

	/**
	 * The rename result is read from the path slot.
	 */
	public static FileObj getRenameFileResponse(MsgObj ret) {
		return ret.getFileObjPath();
	}

	/**
	 * Only the keyword is set, as the argument; neither FileObj slot is filled.
	 */
	public static MsgObj createSearchFileMsgObj(StorageObj data, String keyword) {
		MsgObj ret = new MsgObj(data);
		ret.setArgument(keyword);
		return ret;
	}

	public static FileObj[] getSearchFileResponse(MsgObj ret) {
		return ret.getFileObjFiles();
	}

	/**
	 * The media type is sent as its decimal string, so 102 becomes "102".
	 */
	public static MsgObj createSearchAllMediaFileMsgObj(StorageObj data,
			int mediatype) {
		MsgObj ret = new MsgObj(data);
		ret.setArgument(String.valueOf(mediatype));
		return ret;
	}

	/**
	 * The target folder is addressed by id in the path slot. Each source is addressed by name and
	 * parent path with no id. copyFileParentPaths must be at least as long as copyFileNames.
	 */
	public static MsgObj createCopyToCloudMsgObj(StorageObj data,
			String targetFolderid, String[] copyFileNames,
			String[] copyFileParentPaths) {
		MsgObj ret = new MsgObj(data);

		FileObj targetFolder = new FileObj("", "", true, (double) 0, 0, "",
				true);
		targetFolder.setFileId(targetFolderid);
		ret.setFileObjPath(targetFolder);

		int len = copyFileNames.length;
		FileObj[] copyfiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			copyfiles[i] = new FileObj(copyFileNames[i], copyFileParentPaths[i],
					false, (double) 0, 0, "", true);
		}
		ret.setFileObjFiles(copyfiles);
		return ret;
	}

	/**
	 * Same as the overload above, but takes ready-made source FileObjs.
	 */
	public static MsgObj createCopyToCloudMsgObj(StorageObj data,
			String targetFolderid, FileObj[] copyfiles) {
		MsgObj ret = new MsgObj(data);

		FileObj targetFolder = new FileObj("", "", true, (double) 0, 0, "",
				true);
		targetFolder.setFileId(targetFolderid);
		ret.setFileObjPath(targetFolder);
		ret.setFileObjFiles(copyfiles);
		return ret;
	}

	/**
	 * Mirrors the copy to cloud: here the target folder is addressed by name and parent path with
	 * no id, and the sources are addressed by id.
	 */
	public static MsgObj createCopyFromCloudMsgObj(StorageObj data,
			String targetFolderName, String targetFolderParentPath,
			String[] copyFileIds) {
		MsgObj ret = new MsgObj(data);

		FileObj targetFolder = new FileObj(targetFolderName,
				targetFolderParentPath, false, (double) 0, 0, "", true);
		ret.setFileObjPath(targetFolder);

		int len = copyFileIds.length;
		FileObj[] copyfiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			copyfiles[i] = new FileObj("", "", false, (double) 0, 0, "", true);
			copyfiles[i].setFileId(copyFileIds[i]);
		}
		ret.setFileObjFiles(copyfiles);
		return ret;
	}

	public static MsgObj createCopyFromCloudMsgObj(StorageObj data,
			String targetFolderName, String targetFolderParentPath,
			FileObj[] copyfiles) {
		MsgObj ret = new MsgObj(data);
		FileObj targetFolder = new FileObj(targetFolderName,
				targetFolderParentPath, false, (double) 0, 0, "", true);
		ret.setFileObjPath(targetFolder);
		ret.setFileObjFiles(copyfiles);
		return ret;
	}

	/**
	 * Carries only the storage data; no FileObj or argument is set.
	 */
	public static MsgObj createGetStorageUsage(StorageObj data) {
		MsgObj ret = new MsgObj(data);
		return ret;
	}

	/**
	 * Builds the files array the same way as the multiple-thumbnail builder, but sets no argument.
	 */
	public static MsgObj createGetFileUriMsgObj(StorageObj data,
			String[] fileIds) {
		MsgObj ret = new MsgObj(data);

		int len = fileIds.length;
		FileObj[] reqfiles = new FileObj[len];
		for (int i = 0; i < len; i++) {
			reqfiles[i] = new FileObj("", "", false, (double) 0, 0, "", true);
			reqfiles[i].setFileId(fileIds[i]);
		}
		ret.setFileObjFiles(reqfiles);
		return ret;
	}

	public static MsgObj createGetFileUriMsgObj(StorageObj data, FileObj[] files) {
		MsgObj ret = new MsgObj(data);
		ret.setFileObjFiles(files);

		return ret;
	}

	/**
	 * The URI result is read from the path slot, even though the request used the files array.
	 */
	public static FileObj getGetFileUriResponse(MsgObj ret) {
		return ret.getFileObjPath();
	}
}
