/*
 * Routes cloud operations to per-provider message builders by an integer cloud type from 2 to 8,
 * grouping several types into shared branches. Types 2 and 8 sometimes build the MsgObj inline
 * instead of calling a helper. Builders return null for an unknown cloud type, so callers must
 * check. Two integer mappers translate request command codes into response codes and mime codes,
 * returning -1 for unlisted input.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.DropBoxMsgObjHelper;
import com.teltario.service.cloudstorage.common.GoogleDriveMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.SkyDriveMsgObjHelper;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

public class DataProviderCloudHelper {
	private static final String TAG = "DataProviderCloudHelper";

	/**
	 * Maps 10001 to 102, 10002 to 103 and 10003 to 101; any other input returns -1.
	 */
	public static int getMediaType(int originalMediaType) {
		int mediatype = -1;
		switch (originalMediaType) {
		case 10001:
			mediatype = 102;
			break;
		case 10002:
			mediatype = 103;
			break;
		case 10003:
			mediatype = 101;
			break;
		default:
			break;
		}

		return mediatype;
	}

	/**
	 * Type 2 sets the argument inline, and any unlisted type returns null.
	 */
	public static MsgObj createSearchAllMediaFileMsgObj(int cloudtype,
			StorageObj data, int mediatype) {
		MsgObj msg = null;
		switch (cloudtype) {
		case 3:
		case 7:
			msg = DropBoxMsgObjHelper
					.createSearchAllMediaFileMsgObj(data, mediatype);
			break;
		case 2:
			msg = new MsgObj(data);
			msg.setArgument(String.valueOf(mediatype));
			break;
		case 4:
			msg = SkyDriveMsgObjHelper
					.createSearchAllMediaFileMsgObj(data, mediatype);
			break;
		case 5:
		case 6:
			msg = AWSMsgObjHelper.createSearchAllMediaFileMsgObj(data,
					mediatype);
			break;
		case 8:
			Log.v(TAG, "createSearchAllMediaFileMsgObj: TYPE_AUCLOUD_STORAGE");
			// The caller's mediatype is not passed on for type 8; 104 is sent on every request.
			msg = AuCloudMsgObjHelper.createSearchAllMediaFileMsgObj(data,
					104);
			break;
		default:
			break;

		}

		return msg;
	}

	/**
	 * Returns null for an unlisted cloud type, and otherwise whatever the chosen helper reads.
	 */
	public static FileObj[] getSearchFileResponse(int cloudtype, MsgObj msg) {
		FileObj[] files = null;
		switch (cloudtype) {
		case 3:
		case 7:
			files = DropBoxMsgObjHelper.getSearchFileResponse(msg);
			break;
		case 2:
			files = GoogleDriveMsgObjHelper.getSearchFileResponse(msg);
			break;
		case 4:
			files = SkyDriveMsgObjHelper.getSearchFileResponse(msg);
			break;
		case 5:
		case 6:
			files = AWSMsgObjHelper.getSearchFileResponse(msg);
			break;
		case 8:
			Log.v(TAG, "getSearchFileResponse: TYPE_AUCLOUD_STORAGE");
			files = AuCloudMsgObjHelper.getSearchFileResponse(msg);
			break;
		default:
			break;

		}

		return files;
	}

	/**
	 * Types 2 and 8 build the message inline with only the files array set; unlisted types return
	 * null.
	 */
	public static MsgObj createGetFileUriMsgObj(int cloudtype, StorageObj data,
			FileObj[] files) {
		MsgObj msg = null;
		switch (cloudtype) {
		case 3:
		case 7:
			msg = DropBoxMsgObjHelper.createGetFileUriMsgObj(data, files);
			break;
		case 2:
			msg = new MsgObj(data);
			msg.setFileObjFiles(files);
			break;
		case 4:
			msg = SkyDriveMsgObjHelper.createGetFileUriMsgObj(data, files);
			break;
		case 5:
		case 6:
			msg = AWSMsgObjHelper.createGetFileUriMsgObj(data, files);
			break;
		case 8:
			msg = new MsgObj(data);
			msg.setFileObjFiles(files);
			break;
		default:
			break;

		}

		Log.v(TAG, "createGetFileUriMsgObj:" + cloudtype);

		return msg;
	}

	/**
	 * The size string depends on the type: 7 and 5 use "640x640", 6 uses "3", 3 uses
	 * "BESTFIT_640x480", 4 uses "NORMAL_800x800", and 8 uses "media item". Type 2 sends files with
	 * no argument. Type 7 is grouped with 5 here, not with 3 as in the other routers.
	 */
	public static MsgObj createGetMutipleThumbnailMsgObj(int cloudtype,
			StorageObj data, FileObj[] files) {
		MsgObj msg = null;
		switch (cloudtype) {
		case 7:
		case 5:
			msg = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(data, files,
					"640x640");
			break;
		case 3:
			msg = DropBoxMsgObjHelper.createGetMutipleThumbnailMsgObj(data,
					files, "BESTFIT_640x480");
			break;
		case 6:
			msg = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(data, files,
					"3");
			break;
		case 2:
			msg = new MsgObj(data);
			msg.setFileObjFiles(files);
			break;
		case 4:
			msg = SkyDriveMsgObjHelper.createGetMutipleThumbnailMsgObj(data,
					files, "NORMAL_800x800");
			break;
		case 8:
			msg = AuCloudMsgObjHelper.createGetMutipleThumbnailMsgObj(data,
					files, "media item");
			Log.v(TAG, "createGetMutipleThumbnailMsgObj:" + cloudtype);
			break;
		default:
			break;

		}

		return msg;
	}

	/**
	 * Types 7 and 3 address the file by name, with the folder cloud id placed in the parent path.
	 * The other listed types use the cloud id and parent id fields. Unlisted types return null.
	 */
	public static FileObj createFileObjForGetRawFile(int cloudtype,
			FileModel filemodel) {
		FileObj file = null;
		switch (cloudtype) {
		case 7:
		case 3:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileName(filemodel.name);
			file.setFileParentPath(filemodel.folder_cloud_id);
			break;
		case 2:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(filemodel.cloud_id);
			file.setParentId(filemodel.folder_cloud_id);
			break;
		case 4:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(filemodel.cloud_id);
			file.setParentId(filemodel.folder_cloud_id);
			break;
		case 6:
		case 5:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(filemodel.cloud_id);
			file.setParentId(filemodel.folder_cloud_id);
			break;
		case 8:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(filemodel.cloud_id);
			file.setParentId(filemodel.folder_cloud_id);
			break;
		default:
			break;
		}

		Log.v(TAG, "createFileObjForGetRawFile:" + cloudtype);

		return file;
	}

	/**
	 * Types 7 and 3 split the cloud id path into parent folder and name. For example,
	 * "/Photos/a.jpg" has its last slash at 7, which gives the folder "/Photos". An id with no
	 * slash gives -1, and substring(0, -1) throws StringIndexOutOfBoundsException. There is no
	 * default case, so unlisted types return null.
	 */
	public static FileObj createFileObjForGetThumbnailAndUri(int cloudtype,
			FileModel filemodel) {
		FileObj file = null;
		String cloudfileid = filemodel.cloud_id;
		switch (cloudtype) {
		case 7:
		case 3:
		{
			// the cloud id is a path here; split it into parent folder and name
			int len = cloudfileid.lastIndexOf('/');
			String folderpath = "";
			// An index of 0 means the file sits at the root, where substring(0, 0) would give an
			// empty folder path instead of "/".
			if (len == 0) {
				// prevent last charater index Out of Range
				folderpath = "/";
			} else {
				folderpath = cloudfileid.substring(0, cloudfileid.lastIndexOf('/'));
			}
			
			file = new FileObj(
					DataProviderUtils.getFileNameFromPath(cloudfileid),
					folderpath, false, (double) 0, 0, "", true);
		}	
			break;
		case 2:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(cloudfileid);
			break;
		case 4:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(cloudfileid);
			break;
		case 6:
		case 5:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(cloudfileid);
			break;
		case 8:
			file = new FileObj("", "", false, (double) 0, 0, "", true);
			file.setFileId(cloudfileid);
			break;
		}

		Log.v(TAG, "createFileObjForGetThumbnailAndUri:" + cloudtype);

		return file;
	}

	/**
	 * All seven listed types share one branch: the files array, the target FileObj with an empty
	 * name and the local folder path, and the app name. Unlisted types return null, and the target
	 * built above is then discarded.
	 */
	public static MsgObj createCopyFromCloudMsgObj(int cloudtype,
			StorageObj data, FileObj[] files, String localfolderpath,
			String appname) {
		FileObj targetFolder = new FileObj("", localfolderpath, false,
				(double) 0, 0, "", true);
		MsgObj msg = null;
		switch (cloudtype) {
		case 4:
		case 7:
		case 8:
		case 5:
		case 6:
		case 3:
		case 2:
			msg = new MsgObj(data);
			msg.setFileObjFiles(files);
			msg.setFileObjPath(targetFolder);
			msg.setAppName(appname);
			break;
		default:
			break;
		}
		Log.v(TAG, "createCopyFromCloudMsgObj:" + cloudtype);

		return msg;
	}

	/**
	 * Adds 10000 to each listed code, so 10009 becomes 20009. 10004 and any unlisted code return
	 * -1.
	 */
	public static int getRespondCmdType(int requestcmdtype) {
		int returnCmdType = -1;
		switch (requestcmdtype) {
		case 10001:
			returnCmdType = 20001;
			break;
		case 10002:
			returnCmdType = 20002;
			break;
		case 10003:
			returnCmdType = 20003;
			break;
		case 10005:
			returnCmdType = 20005;
			break;
		case 10006:
			returnCmdType = 20006;
			break;
		case 10007:
			returnCmdType = 20007;
			break;
		case 10008:
			returnCmdType = 20008;
			break;
		case 10009:
			returnCmdType = 20009;
			break;
		case 10010:
			returnCmdType = 20010;
			break;
		case 10011:
			returnCmdType = 20011;
			break;
		case 10012:
			returnCmdType = 20012;
			break;
		case 10013:
			returnCmdType = 20013;
			break;
		case 10014:
			returnCmdType = 20014;
			break;
		case 10015:
			returnCmdType = 20015;
			break;
		case 10016:
			returnCmdType = 20016;
			break;
		case 10017:
			returnCmdType = 20017;
			break;
		}

		return returnCmdType;
	}

	/**
	 * Groups the request codes in threes into 1, 2 or 4: 10001/10008/10011 give 1,
	 * 10002/10009/10012 give 2, and 10003/10010/10013 give 4. Any other code returns -1.
	 */
	public static int getMimeTypeFomeCmdType(int cmdtype) {
		int mimeType = -1;
		switch (cmdtype) {
		case 10001:
		case 10008:
		case 10011:
			mimeType = 1;
			break;

		case 10002:
		case 10009:
		case 10012:
			mimeType = 2;
			break;

		case 10003:
		case 10010:
		case 10013:
			mimeType = 4;
			break;

		default:
			break;
		}

		return mimeType;
	}

}
