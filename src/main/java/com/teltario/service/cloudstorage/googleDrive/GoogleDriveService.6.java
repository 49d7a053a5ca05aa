package com.teltario.service.cloudstorage.googleDrive;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GoogleDriveService extends CloudHandler {

    /**
     * Lifetime given to download and thumbnail URLs: 1000 * 60 * 60 * 5 = 18,000,000 ms, which is
     * five hours.
     */
    private static long EXPIRE_TIME = (1000 * 60 * 60 * 5);    // Google Drive expired time
    private boolean hasSendAuthMsg;
    private Handler mCloudStorageHandler;
    private static Messenger mGoogleDriveServiceMessenger;

	/**
	 * Searches for files within a folder and its child folders.
	 * @return true if all pages were read, false if a page failed, null on an early error
	 */
	private Object searchFileInAnyFolder(MsgObj msgObj, Messenger replyMessenger) {
		int errMsg = 0;
		String keyword = null;
		String fileId = null;
		String accountName = null;
		Drive drive = null;
		ArrayList<String> folderIdGroup;
		Drive.Files.List request = null;

		keyword = msgObj.getArgument();

		if (keyword == null) {
			errMsg = 5;
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		fileId = msgObj.getFileObjPath().getFileId();
		accountName = msgObj.getStorageObj().getStorageName();
		drive = createGoogleDriveDevice(accountName);

		/* Check Drive device */
		if (drive == null) {
			errMsg = 999;
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		folderIdGroup = new ArrayList<String>();
		// The starting folder itself is in the group, so files directly inside it match as well as
		// files in its descendants.
		folderIdGroup.add(fileId);
		errMsg = 0;
		try {
			searchChildFolder(drive, fileId, folderIdGroup);
		} catch (Exception e) {
			MyLog.d("GoogleDriveService", "SEARCH CHILD FOLDER THROW EXCEPTION: " + e.getMessage());
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + e.getMessage() + " ---------", true);
			// The child folder search reports its error code as the exception message
			errMsg = Integer.valueOf(e.getMessage());

			sendErrMsg(msgObj, replyMessenger, 115,
					errMsg);
			return null;
		}

		// The count includes the starting folder, so it is at least 1.
		int childFolderNum = folderIdGroup.size();
		MyLog.d("GoogleDriveService", "childFolderNum: " + childFolderNum);

		// Escape the keyword so it stays inside the quoted query literal
		String escapedKeyword = keyword.replace("\\", "\\\\").replace("'", "\\'");
		String query = "trashed = false";
		query = query + " and title contains '" + escapedKeyword + "'";
		try {
			request = drive.files().list().setQ(query);
	        // Each page holds at most 200 results. The folder filter runs after fetching, so a
	        // page may yield fewer matches or none.
	        request.setMaxResults(200);
		} catch (UserRecoverableAuthIOException e) {
			errMsg = 2;
		} catch (GoogleJsonResponseException e) {
			GoogleJsonError errInfo = e.getDetails();
			int errCode;
			String errMsgString;
			if (errInfo != null) {
				errCode = errInfo.getCode();
				errMsgString = errInfo.getMessage();
				MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				errMsg = parseErrMsg(errCode, errMsgString);
			} else {
				errMsg = 999;
			}
		} catch (HttpResponseException e) {
			int errCode = e.getStatusCode();
			String errMsgString = e.getMessage();
			MyLog.d("GoogleDriveService", "HttpResponseException, errCode: "
					+ errCode + "; errMsg: " + errMsgString);
			errMsg = 999;
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = 206;
		} finally {
			// Only a nonzero code ends the search here with null. With zero, the finally block
			// falls through to paging.
			if (errMsg != 0) {
				MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);
				sendErrMsg(msgObj, replyMessenger, 115,
						errMsg, 1, true);
				return null;
			}
		}

		int page = 0;
		boolean hasNextPage = false;
		do {
			// These are reset for every page so one page's outcome does not carry into the next.
			// resultCode stays -1 unless the page is read through.
			errMsg = 0;
			hasNextPage = false;
			short resultCode = -1;
			// Each page gets a new reply object with the request's argument and message id, so the
			// receiver can tie pages to its request.
			MsgObj returnObj = new MsgObj(msgObj.getStorageObj());
			returnObj.setArgument(msgObj.getArgument());
			returnObj.setMsgId(msgObj.getMsgId());
			try {
				FileList result = request.execute();
				if (request.getPageToken() != null
					&& request.getPageToken().length() > 0) {
					hasNextPage = true;
				}

				MyLog.d("GoogleDriveService", "resulte.size: " + result.getItems().size());

				if (result.getItems() != null && result.getItems().size() > 0) {
					ArrayList<MsgObj.FileObj> filelist = new ArrayList<MsgObj.FileObj>();

					String parentFileIdFromGroup, parentId;
					Iterator<String> folderIdIterator;
					boolean isFileUnderFolder = false;
					for (int i = 0; i < result.getItems().size(); i++) {
						File file = (File) result.getItems().get(i);
						parentId = null;
						// Only the first parent is compared. A file whose first parent is outside
						// the group is dropped even if another parent is inside it. A file with no
						// parents never matches.
						if (file.getParents() != null && file.getParents().size() > 0) {
							parentId = file.getParents().get(0).getId();
						}

						// Check the file is under one of the searched folders
						isFileUnderFolder = false;
						folderIdIterator = folderIdGroup.iterator();
						while (folderIdIterator.hasNext()) {
							parentFileIdFromGroup = folderIdIterator.next();
							if (parentId != null && parentFileIdFromGroup.equals(parentId)) {
								isFileUnderFolder = true;
								break;
							}
						}

						if (isFileUnderFolder) {
							boolean isFolder = GoogleFileUtility.isGoogleDirectory(file);
							// Folders are marked with a leading D; files get a dash in that
							// position.
							String filePermissions = isFolder ?
									"DWR" : "-WR";
							// A missing size is reported as 0. Missing modify time, create time,
							// image height and image width also fall back to 0.
							long fileSize = file.getFileSize() == null ?
									0 : file.getFileSize();
							String sourceUrl = file.getDownloadUrl();
							String thumbnailUrl = file.getThumbnailLink();
							long modifyTime = 0;
							DateTime modifiedDate = file.getModifiedDate();
							if (modifiedDate != null) {
								modifyTime = modifiedDate.getValue();
							}
							MsgObj.FileObj mf = new MsgObj.FileObj(file.getTitle(), null,
									isFolder, fileSize, modifyTime, filePermissions, false);
							mf.setFileId(file.getId());
							mf.setHasThumbnail(file.getThumbnailLink() != null);
							mf.setSourceUri(sourceUrl);
							mf.setThumbnailUri(thumbnailUrl);
							// This is an absolute time in ms. For example, now = 1,000,000 gives
							// 18,001,000.
							mf.setUrlExpiresIn(System.currentTimeMillis() + EXPIRE_TIME);

							Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis() + EXPIRE_TIME));

							// Extract media meta data if exist
							File.ImageMediaMetadata meta = file.getImageMediaMetadata();
							if (meta != null) {
								int height = 0;
								int width = 0;
								if (meta.getHeight() != null) {
									height = meta.getHeight();
								}
								if (meta.getWidth() != null) {
									width = meta.getWidth();
								}

								MsgObj.ImageObj image = new MsgObj.ImageObj(width, height);
								String cameraMake = meta.getCameraMake();
								String cameraModel = meta.getCameraModel();
								image.setCameraMake(cameraMake);
								image.setCameraModel(cameraModel);

								File.ImageMediaMetadata.Location map = meta.getLocation();
								if (map != null) {
									Double latitude = map.getLatitude();
									if (latitude != null)
										image.setLocationLatitude(latitude);
									Double longitude = map.getLongitude();
									if (longitude != null)
										image.setLocationLongitude(longitude);
									Double altitude = map.getAltitude();
									if (altitude != null)
										image.setLocationAltitude(altitude);
								}

								mf.setImage(image);
							}

							long createTime = 0;
							DateTime createdDate = file.getCreatedDate();
							if (createdDate != null) {
								createTime = createdDate.getValue();
							}
							mf.setCreateTime(createTime);

							filelist.add(mf);
						}
					}
					if (filelist.size() > 0) {
						MsgObj.FileObj[] tempArray = filelist
								.toArray(new MsgObj.FileObj[filelist.size()]);
						returnObj.setFileObjFiles(tempArray);
					}
				}
				request.setPageToken(result.getNextPageToken());
				resultCode = 1;
				// Report the successful authorization once
				if (resultCode == 1 && !hasSendAuthMsg) {
					hasSendAuthMsg = true;
					Message authMsg = Message.obtain(null, 1004);
					Bundle bundle = new Bundle();
					bundle.putSerializable("auth_result", 1);
					bundle.putSerializable("account_name", msgObj.getStorageObj().getStorageName());
					authMsg.setData(bundle);
					try {
						mGoogleDriveServiceMessenger.send(authMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} catch (UserRecoverableAuthIOException e) {
				errMsg = 2;
			} catch (GoogleJsonResponseException e) {
				GoogleJsonError errInfo = e.getDetails();
				int errCode;
				String errMsgString;
				if (errInfo != null) {
					errCode = errInfo.getCode();
					errMsgString = errInfo.getMessage();
					MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: "
							+ errCode + "; errMsg: " + errMsgString);
					errMsg = parseErrMsg(errCode, errMsgString);
				} else {
					errMsg = 999;
				}
			} catch (HttpResponseException e) {
				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				MyLog.d("GoogleDriveService", "HttpResponseException, errCode: "
						+ errCode + "; errMsg: " + errMsgString);
				errMsg = 999;
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = 206;
			} catch (Exception e) {
				MyLog.e("GoogleDriveService", e.toString());
				e.printStackTrace();
				errMsg = 999;
			} finally {
				returnObj.setEndPage(!hasNextPage);
				// A page is sent only if it is the last page or holds matches. Pages without
				// matches are skipped, and page numbers count only sent pages, so they run 1, 2, 3
				// without gaps. A failed execute leaves hasNextPage false, so the error goes out
				// as the end page.
				if (returnObj.getEndPage() || returnObj.getFileObjFiles() != null) {
					returnObj.setPageNum(++page);
					returnObj.setResultCode(resultCode);
					returnObj.setErrMsg(errMsg);
					Message returnMsg = Message.obtain(null, 115, returnObj);
					returnMsg.replyTo = replyMessenger;

					MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
					MyLog.d("GoogleDriveService", "---------\terrMsg: " + returnObj.getErrMsg() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tpage Number: " + returnObj.getPageNum() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tis end page: " + returnObj.getEndPage() + " ---------", true);
					mCloudStorageHandler.sendMessage(returnMsg);
				}
			}
		} while (hasNextPage);

		// errMsg holds only the last iteration's code, so the result reflects the final page
		// alone.
		return errMsg == 0 ? true : false;
	}

}
