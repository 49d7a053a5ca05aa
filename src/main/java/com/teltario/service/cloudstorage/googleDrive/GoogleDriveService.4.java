package com.teltario.service.cloudstorage.googleDrive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class GoogleDriveService extends CloudHandler {

	private boolean hasSendAuthMsg;

	private static Messenger mGoogleDriveServiceMessenger;

	private Handler mCloudStorageHandler;

	/**
	 * Returns null after an input or service error, the UserRecoverableAuthIOException itself so
	 * the caller can start authorization, or otherwise a Boolean. The Boolean reflects only the
	 * last file, because errMsg is reset for each file.
	 */
	private Object getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
		int errMsg = 0;
		MsgObj.FileObj pathFile = msgObj.getFileObjPath();
		MsgObj.FileObj[] files;
		// A single path takes precedence, and the files array is then ignored.
		if (pathFile != null) {
			files = new MsgObj.FileObj[1];
			files[0] = pathFile;
		} else {
			files = msgObj.getFileObjFiles();
		}

		if (null == files || 0 == files.length) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 5);
			return null;
		}

		Drive service = createGoogleDriveDevice(msgObj.getStorageObj()
				.getStorageName());
		if (null == service) {
			// Send Failure Message
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, 107, 999);
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			short msgWhat = 107;
			errMsg = 0;
			short resultCode = -1;

			if (null == files[i] || null == files[i].getFileId()) {
				MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
				// The shared msgObj is pointed at the bad entry so its error reply names it. The
				// loop then carries on with the remaining files.
				msgObj.setFileObjPath(files[i]);
				sendErrMsg(msgObj, replyTo, 107, 5);
				continue;
			}

			MsgObj.FileObj file = MsgObj.FileObj.clone(files[i]);
			String fileId = file.getFileId();

			MsgObj newMsgObj = new MsgObj(msgObj.getStorageObj());
			newMsgObj.setMsgId(msgObj.getMsgId());
			newMsgObj.setThumbnailType(msgObj.getThumbnailType());

			Bitmap thumbnail = null;

			try {
				String thumbnailLink = service.files().get(fileId).execute().getThumbnailLink();
				// A file without a thumbnail link still counts as success (resultCode 1) and is
				// replied to with no bitmap.
				if (thumbnailLink != null) {
					HttpResponse resp = service
							.getRequestFactory()
							.buildGetRequest(
									new GenericUrl(thumbnailLink))
							.execute();
					thumbnail = BitmapFactory.decodeStream(resp
							.getContent());
					if (thumbnail != null) {
						MyLog.d("GoogleDriveService", file.getFileName() + " - setThumbnail : " + thumbnail.getWidth() + " x " + thumbnail.getHeight(), true);
						file.setThumbnail(thumbnail);
						resultCode = 1;
					} else {
						// A link that does not decode to a bitmap leaves resultCode at -1.
						errMsg = 999; // server error
					}
				} else {
					MyLog.d("GoogleDriveService", "SOURCE IS NULL");
					resultCode = 1;
				}

				if (resultCode == 1) {
					// The auth result 1004 goes out once per instance, on the first file that
					// succeeds. Nothing shown resets hasSendAuthMsg, so later successes stay
					// silent.
					if (!hasSendAuthMsg) {
						hasSendAuthMsg = true;

						Message authMsg = Message.obtain(null, 1004);
						Bundle b = new Bundle();

						b.putSerializable("auth_result", 1);
						b.putSerializable("account_name",
								msgObj.getStorageObj().getStorageName());

						authMsg.setData(b);

						try {
							mGoogleDriveServiceMessenger.send(authMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (UserRecoverableAuthIOException e) {
				// the caller handles the authorization request
				return e;

			} catch (GoogleJsonResponseException e) {
				// try google json error first
				GoogleJsonError error = e.getDetails();
				if (error != null) {
					int errCode = error.getCode();
					String errMsgString = error.getMessage();
					MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
					errMsg = parseErrMsg(errCode, errMsgString);
				} else {
					errMsg = 999;
				}
			} catch (HttpResponseException e) {
				// then try http response error
				int errCode = e.getStatusCode();
				String errMsgString = e.getMessage();
				MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
				// Only the status code is logged; every HTTP error without JSON details maps to
				// 999.
				errMsg = 999;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errMsg = 206;
			} catch (Exception e) {
				MyLog.e("GoogleDriveService", e.toString());
				e.printStackTrace();
				errMsg = 999;
			}

			newMsgObj.setResultCode(resultCode);
			newMsgObj.setErrMsg(errMsg);
			newMsgObj.setFileObjPath(file);

			// Each file gets its own 107 reply through mCloudStorageHandler, so n files produce n
			// replies.
			Message newMsg = Message.obtain(null, msgWhat, newMsgObj);
			newMsg.replyTo = replyTo;

			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);

			mCloudStorageHandler.sendMessage(newMsg);
		}
		return errMsg == 0;
	}

	/**
	 * Sends progress messages with resultCode 2 and then exactly one final message from finally,
	 * even after a break or an exception. That final message reuses the caller's msgObj, and only
	 * errMsg 0 yields resultCode 1.
	 */
	private Object copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
		short newMsgWhat = 110;
		short resultCode = -1;
		int errMsg = 0;

		String argument = msgObj.getArgument();
		MsgObj.FileObj copyDirObj = msgObj.getFileObjPath(); // dir
		MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles(); // ori

		// An unchecked argument would throw inside argument.equals below, so a null argument is
		// rejected with 5 up front.
		if (copyDirObj == null || copyFileObj == null || copyFileObj.length == 0 || argument == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 5);
			return null;
		}

		String parentIdTo = copyDirObj.getFileId();
		if (parentIdTo == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 5);
			return null;
		}

		Drive service = createGoogleDriveDevice(msgObj.getStorageObj()
				.getStorageName());

		if (null == service) {
			// Send Failure Message
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, newMsgWhat, 999);
			return null;
		}

		try {
			MsgObj newMsgObj;

			// argument "1": re-parent each file into the target folder;
			// otherwise copy the expanded file tree
			if (argument.equals("1")) {
				for (int i = 0; i < copyFileObj.length; i++) {

					MsgObj.FileObj file = copyFileObj[i];
					String fileId = file.getFileId();

					// Stopping here leaves the files before it already moved. The final reply then
					// carries 5 with resultCode -1.
					if (fileId == null) {
						errMsg = 5;
						break;
					}

					newMsgObj = new MsgObj(msgObj.getStorageObj());
					newMsgObj.setArgument(msgObj.getArgument());
					newMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					newMsgObj.setFileObjPath(msgObj.getFileObjPath());
					newMsgObj.setMsgId(msgObj.getMsgId());

					File copiedFile;
					File parent = new File();
					parent.setParents(Arrays
							.asList(new ParentReference().setId(parentIdTo)));


					// The patch replaces the file's parents, so the file moves under parentIdTo
					// rather than being duplicated.
					copiedFile = service.files().patch(fileId, parent).setFields("parents").execute();

					newMsgObj.setResultCode(2);
					// In this branch progress counts files, not bytes. For example, with 4 files
					// the third reply reports 3 of 4.
					newMsgObj.setCopyProgress(i + 1, copyFileObj.length);

					Message newMsg = Message.obtain(null, newMsgWhat,
							newMsgObj);
					newMsg.replyTo = replyTo;

					MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
					MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);
					MyLog.d("GoogleDriveService", "---------\tupdate copy progress ---------", true);
					MyLog.d("GoogleDriveService", "---------\tcopy size: " + newMsgObj.getCopySize() + " total size: " + newMsgObj.getCopyTotalSize() + " ---------", true);

					mCloudStorageHandler.sendMessage(newMsg);
				}
			} else {
				double sizeCount = 0;
				// 1. expand copyFiles
				GoogleFileUtility.ExpandGoogleFilesInfo expandFilesInfo = GoogleFileUtility.expandFiles(service, copyFileObj);

				HashMap<String, String> parentsMap = new HashMap<String, String>();
				// parentsMap maps each source path to the new folder id. "/" stands for the
				// target, so "/a" lands under parentIdTo and "/a/b.txt" lands in the folder
				// created for "/a". A directory must come before its contents in
				// expandFilesInfo.files.
				parentsMap.put("/", parentIdTo);
				// 2. create mirror directory in targetPath
				// 3. sync the files to cloud

				for (int i = 0; i < expandFilesInfo.files.size(); i++) {

					newMsgObj = new MsgObj(msgObj.getStorageObj());
					newMsgObj.setArgument(msgObj.getArgument());
					newMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
					newMsgObj.setFileObjPath(msgObj.getFileObjPath());
					newMsgObj.setMsgId(msgObj.getMsgId());

					GoogleFileUtility.CopyFile file = expandFilesInfo.files.get(i);

					java.io.File path = new java.io.File(file.mPath);

					if (file.mIsDirectory) {

						// Unlike the file branch, a missing parent id is not checked here before
						// the insert.
						String parentId = parentsMap.get(path.getParent());
						File folder = new File();
						folder.setTitle(path.getName());
						folder.setMimeType("application/vnd.google-apps.folder");
						folder.setParents(Arrays.asList(new ParentReference()
								.setId(parentId)));
						File destFolder = service.files().insert(folder)
								.execute();
						if (destFolder != null) {
							parentsMap.put(file.mPath,
									destFolder.getId());
						} else {
							MyLog.w("GoogleDriveService", "Error : can't insert Folder");
							throw new Exception("Error : can't insert Folder");
						}
					} else {
						String parentId = parentsMap.get(path.getParent());
						if (parentId == null) {
							MyLog.w("GoogleDriveService", "Error : can't get ParentId");
							throw new Exception("Error : can't get ParentId");
						}
						File fileDrive = new File();
						fileDrive.setParents(Arrays
								.asList(new ParentReference()
										.setId(parentId)));
						fileDrive.setTitle(path.getName());
						fileDrive = service.files().copy(file.mFileId, fileDrive).execute();
						// Progress is reported in bytes against expandFilesInfo.totalSize. A null
						// file size throws when unboxed, which ends the copy with 999.
						sizeCount += fileDrive.getFileSize();

						newMsgObj.setResultCode(2);
						newMsgObj.setCopyProgress(sizeCount,
								expandFilesInfo.totalSize);
						Message newMsg = Message.obtain(null, newMsgWhat,
								newMsgObj);
						newMsg.replyTo = replyTo;

						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + newMsgObj.getErrMsg() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tupdate copy progress ---------", true);
						MyLog.d("GoogleDriveService", "---------\tcopy size: " + newMsgObj.getCopySize() + " total size: " + newMsgObj.getCopyTotalSize() + " ---------", true);

						mCloudStorageHandler.sendMessage(newMsg);
					}
				}
			}

			// a file without id stops the copy as invalid input
			if (errMsg == 0) {
				resultCode = 1;
			}

		} catch (UserRecoverableAuthIOException e) {
			// Unlike getFileThumbnail, an authorization need is reported as errMsg 2 and not
			// handed back to the caller.
			errMsg = 2;
		} catch (GoogleJsonResponseException e) {
			// try google json error first
			GoogleJsonError error = e.getDetails();
			if (error != null) {
				int errCode = error.getCode();
				String errMsgString = error.getMessage();
				MyLog.d("GoogleDriveService", "GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
				errMsg = parseErrMsg(errCode, errMsgString);
			} else {
				errMsg = 999;
			}
		} catch (HttpResponseException e) {
			// then try http response error
			int errCode = e.getStatusCode();
			String errMsgString = e.getMessage();
			MyLog.d("GoogleDriveService", "HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgString);
			errMsg = 999;
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = 206;
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = 999;
		} finally {
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(errMsg);

			Message newMsg = Message.obtain(null,
					newMsgWhat, msgObj);
			newMsg.replyTo = replyTo;

			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
			MyLog.d("GoogleDriveService", "---------\tcopy finishes ---------", true);

			mCloudStorageHandler.sendMessage(newMsg);
			// Returning from finally means no exception escapes this method.
			return errMsg == 0;
		}
	}
}
