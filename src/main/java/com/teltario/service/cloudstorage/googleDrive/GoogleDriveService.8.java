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
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveService extends CloudHandler{
	
	private static Messenger mGoogleDriveServiceMessenger;
	private Handler mCloudStorageHandler;
	private boolean hasSendAuthMsg;
	// 5 hours (unit: ms)
	private static long EXPIRE_TIME = 18000000L;
	
	static final String[] FILE_EXT_MUSIC = {"audio/mpeg","audio/midi","audio/xmf","audio/vorbis","audio/x-wav","audio/flac","application/x-flac"};

	static final String[] FILE_EXT_IMAGE = {"image/gif", "image/png","image/jpeg","image/bmp"};

	static final String[] FILE_EXT_VIDEO = {"video/x-msvideo","video/mp4","video/mpeg","video/m4v","video/quicktime","video/x-matroska", "video/vcd","video/svcd","video/x-pn-realaudio","video/divx", "video/x-ms-wmv","video/3gpp", "video/flv"};
	
	/**
	 * Pages through Drive files of one media group: argument 101 is music, 102 images, 103 video.
	 * Each page is sent as message 119 to mCloudStorageHandler. Returns null once a reply has
	 * already been sent, the auth exception for the caller to handle, or Boolean true.
	 */
	private Object searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
		String type = msgObj.getArgument();
		// A missing argument is answered with error 5 before any Drive call.
		if (type == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 5);
			return null;
		}
		String[] FILE_EXT = null;
		switch (Integer.valueOf(type)) {
		case 101:
			FILE_EXT = FILE_EXT_MUSIC;
			break;
		case 102:
			FILE_EXT = FILE_EXT_IMAGE;
			break;
		case 103:
			FILE_EXT = FILE_EXT_VIDEO;
			break;
		}
		// Any other number also gets error 5.
		if (FILE_EXT == null) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 5);
			return null;
		}
		
		String query;
		
		int errMsg = 0; // error message
		int pageNumber = 0;

		// If no Drive client exists for this account name, reply 999 without searching.
		Drive service = createGoogleDriveDevice(msgObj.getStorageObj().getStorageName());
		if (service != null) {
			HashMap<String, Object[]> parentInfoHashMap = new HashMap<String, Object[]>();
			for (int j = 0; j < FILE_EXT.length; j++) {
				MyLog.d("GoogleDriveService", "J num: " + j + "; content: "
						+ FILE_EXT[j]);
				
				errMsg = 0; // error message 
				query = "mimeType = '" + FILE_EXT[j] + "'";
				query = "trashed = false and " + query; // need to add this line, otherwise will also query the trashed items
							
				Drive.Files.List request = null;
				try {
					request = service.files().list()
							.setQ(query);
				} catch (UserRecoverableAuthIOException e) {
					errMsg = 2;
				} catch (GoogleJsonResponseException e) {
					GoogleJsonError error = e.getDetails();
					if (error != null) {
						int errCode = error.getCode();
						String errMsgText = error.getMessage();
						MyLog.d("GoogleDriveService",
								"GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
						errMsg = parseErrMsg(errCode, errMsgText);
					} else {
						errMsg = 999;
					}
				} catch (HttpResponseException e) {
					int errCode = e.getStatusCode();
					String errMsgText = e.getMessage();
					MyLog.d("GoogleDriveService",
							"HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
					errMsg = 999;
				} catch (IOException e) {
					errMsg = 206;
					e.printStackTrace();
				}
				finally{
					// Any failure while building the request ends the whole search. It sends one
					// error page, numbered after those already sent and flagged as the end page.
					if(errMsg != 0){
						pageNumber++;
						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + errMsg + " ---------", true);
						sendErrMsg(msgObj, replyTo, 119, errMsg, pageNumber, true);
						return null;
					}
				}
				
				// Drive returns at most 200 items per page. Larger result sets are walked through
				// with the page token.
				request.setMaxResults(200);
				short resultCode = -1;
				boolean retrieveFolderData = false;
				boolean noMoreData = false;
				int folderNum = 0;
				do {
					MyLog.d("GoogleDriveService", "start---j: " + j);
					noMoreData = false;
					retrieveFolderData = false;
					resultCode = -1;
					errMsg = 0;
					// Each page gets a fresh response object. It copies the request's argument and
					// id so the receiver can match it.
					MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
					responseMsgObj.setArgument(msgObj.getArgument());
					responseMsgObj.setMsgId(msgObj.getMsgId());
					folderNum = 0;
					try {
						FileList files = request
								.execute();
						if (files != null && files.getNextPageToken() != null) {
							// An empty token is treated the same as no token: no further page.
							retrieveFolderData = files.getNextPageToken().length() > 0;
						} else {
							retrieveFolderData = false;
						}
						MyLog.d("GoogleDriveService",
								"size: "
										+ files.getItems().size());
						if (files.getItems() != null && files.getItems().size() > 0) {	
							List<MsgObj.FileObj> filedata = new ArrayList<MsgObj.FileObj>();					
							for (int i = 0; i < files.getItems().size(); i++) {
								long fileSize;
								String id = null;
								boolean isFolder = false;
								File mFile = (File) files.getItems().get(i);
								Permission perm = mFile.getUserPermission();
								String role = null;
								if (perm != null) {
									role = perm.getRole();
								}
								// only files owned by the user and having a parent folder
								if(role != null && role.equals("owner") && mFile.getParents() != null && mFile.getParents().size() > 0) {
									isFolder = GoogleFileUtility.isGoogleDirectory(mFile);
									id = mFile.getId();
									// A missing size is reported as 0.
									fileSize = (mFile.getFileSize() == null) ? 0 : mFile.getFileSize();
									String sourceUri = mFile.getDownloadUrl();
									String thumbnailUri = mFile.getThumbnailLink();
									// Only the first parent is used, even if the file has several.
									String parentId = mFile.getParents().get(0).getId();
									DateTime date = mFile.getModifiedDate();
									long lastModified = 0;
									if (date != null)
										lastModified = date.getValue();								
	
									// Folders get "DWR" and files "-WR".
									String permission = (isFolder) ? "DWR" : "-WR";
	
									MsgObj.FileObj addfile = new MsgObj.FileObj(mFile.getTitle(), null, isFolder, fileSize, lastModified, permission, false);
									addfile.setFileId(id);
									addfile.setHasThumbnail(mFile.getThumbnailLink() != null);
									addfile.setParentId(parentId);
									addfile.setSourceUri(sourceUri);
									addfile.setThumbnailUri(thumbnailUri);
									// Download links are treated as valid for EXPIRE_TIME
									// (18,000,000 ms, i.e. 5 hours). For example, at now =
									// 1,000,000 the expiry is 18,001,000.
									addfile.setUrlExpiresIn(System.currentTimeMillis()+EXPIRE_TIME);
									Log.d("GoogleDriveService", "EXPIRES TIME: " + (System.currentTimeMillis()+EXPIRE_TIME));
									addfile.setMimeType(mFile
											.getMimeType());
									File.ImageMediaMetadata metaData = mFile
											.getImageMediaMetadata();								
									if (metaData != null) {
										int imgHeight = 0;
										int imgWidth = 0;
										if (metaData.getHeight() != null)
											imgHeight = metaData.getHeight();
										if (metaData.getWidth() != null)
											imgWidth = metaData.getWidth();
										MsgObj.ImageObj imageObj = new MsgObj.ImageObj(imgWidth, imgHeight);
	
										String cameraMake = metaData.getCameraMake();
										String cameraModel = metaData.getCameraModel();
	
										imageObj.setCameraMake(cameraMake);
										imageObj.setCameraModel(cameraModel);
	
										File.ImageMediaMetadata.Location location = metaData
												.getLocation();
										if (location != null) {
											Double locationLatitude = location
													.getLatitude();
											if (locationLatitude != null)
												imageObj.setLocationLatitude(locationLatitude);
	
											Double locationLongitude = location
													.getLongitude();
											if (locationLongitude != null)
												imageObj.setLocationLongitude(locationLongitude);
	
											Double locationAltitude = location
													.getAltitude();
											if (locationAltitude != null)
												imageObj.setLocationAltitude(locationAltitude);
	
										}
										addfile.setImage(imageObj);
									}
									long createTime = 0;
									DateTime crDate = mFile.getCreatedDate();
									if (crDate != null)
										createTime = crDate.getValue();
									addfile.setCreateTime(createTime);
	
									// parent folder info is cached per parent id
									Object[] info = parentInfoHashMap.get(parentId);
									if (info == null) {
										try {
											folderNum++;
											File folder = service.files()
													.get(parentId)
													.execute();
											String folderName = folder.getTitle();
											long lastModifiedParent = 0;
											DateTime lm = folder
													.getModifiedDate();
											if (lm != null)
												lastModifiedParent = lm
														.getValue();
											long createTimeParent = 0;
											DateTime crp = folder.getCreatedDate();
											if (crp != null)
												createTimeParent = crp.getValue();
	
											info = new Object[] {
													folderName,
													lastModifiedParent,
													createTimeParent };
											parentInfoHashMap.put(parentId, info);
										} catch (IOException e) {
											MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!IOException!!!!!!!!!!!!!!!!!!!!!!!!"+e.getMessage());
											// Rethrown so the outer handlers below turn it into
											// 206 or 999, which then ends the search.
											throw e;
										} catch (Exception e) {
											MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!Exception!!!!!!!!!!!!!!!!!!!!!!!!"+e.getMessage());
											throw e;
										}
									}
									if (info != null) {
										addfile.setParentName((String) info[0]);
										addfile.setParentLastModified(((Long) info[1])
												.longValue());
										addfile.setParentCreateTime(((Long) info[2])
												.longValue());
										
									}
									else
									{
										MyLog.d("GoogleDriveService","!!!!!!!!!!!!!!!!!!!!INFO IS NULL!!!!!!!!!!!!!!!!!!!!!!!!");
									}
									filedata.add(addfile);
								}
							}
							
							int resultCount = filedata.size();
							if (resultCount > 0) {
								MsgObj.FileObj[] data = filedata.toArray(new MsgObj.FileObj[resultCount]);
								responseMsgObj.setFileObjFiles(data);
							} else {
								MyLog.d("GoogleDriveService", "size: 0");
								// Only files the user owns count here. A page holding only shared
								// files is treated as empty and may be skipped.
								noMoreData = true;
							}
						} else {
							MyLog.d("GoogleDriveService", "size: 0");
							noMoreData = true;
						}
						// Reached only if the page executed without an exception. Otherwise
						// resultCode stays -1, and the page below goes out as an error end page
						// before the search stops.
						resultCode = 1;
						// The token from this response drives the next execute. A null token
						// leaves retrieveFolderData false, which ends the loop.
						request.setPageToken(files
								.getNextPageToken());

						// report the authorized account once
						if (resultCode == 1) {
							// hasSendAuthMsg is an instance field, so message 1004 goes out once
							// per service instance, not once per search.
							if (hasSendAuthMsg == false) {
								hasSendAuthMsg = true;
								Message authrizeMsg = Message.obtain(null,
										1004);
								Bundle bundleAuthData = new Bundle();
								bundleAuthData.putSerializable(
										"auth_result",
										1);
								bundleAuthData
										.putSerializable(
												"account_name",
												msgObj.getStorageObj().getStorageName());
								authrizeMsg.setData(bundleAuthData);
								try {
									mGoogleDriveServiceMessenger.send(authrizeMsg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}catch(UserRecoverableAuthIOException re){
						MyLog.d("GoogleDriveService", re.toString());
						// Nothing is sent to replyTo here; the caller gets the exception and must
						// handle the auth prompt.
						return re;
					} catch (GoogleJsonResponseException e) {
						MyLog.d("GoogleDriveService", e.toString());
						GoogleJsonError error = e.getDetails();
						if (error != null) {
							int errCode = error.getCode();
							String errMsgText = error.getMessage();
							MyLog.d("GoogleDriveService",
									"GoogleJsonResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
							errMsg = parseErrMsg(errCode, errMsgText);
						} else {
							errMsg = 999;
						}
					} catch (HttpResponseException e) {
						MyLog.d("GoogleDriveService", e.toString());
						int errCode = e.getStatusCode();
						String errMsgText = e.getMessage();
						MyLog.d("GoogleDriveService",
								"HttpResponseException, errCode: " + errCode + "; errMsg: " + errMsgText);
						errMsg = 999;
					} catch (IOException e) {
						MyLog.d("GoogleDriveService", e.toString());
						errMsg = 206;
						e.printStackTrace();
					} catch (Exception e){
						MyLog.e("GoogleDriveService", e.toString());
						e.printStackTrace();
						errMsg = 999;
					}
					// empty pages are skipped except for the last mime type
					if(!noMoreData || j == FILE_EXT.length - 1)
					{
						MyLog.d("GoogleDriveService", "TEMPNUM: "+folderNum);
						pageNumber++;
						responseMsgObj.setPageNum(pageNumber);
						// Only an error or the last page of the last mime type is flagged as the
						// end. Earlier mime types never close the stream.
						if(resultCode == -1 || ((j == FILE_EXT.length - 1) && !retrieveFolderData))
							responseMsgObj.setEndPage(true);
						else
							responseMsgObj.setEndPage(false);

						responseMsgObj.setErrMsg(errMsg);
						responseMsgObj.setResultCode(resultCode);
						Message msg = Message
								.obtain(null,
										119,
										responseMsgObj);
						msg.replyTo = replyTo;
						MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
						MyLog.d("GoogleDriveService", "---------\terrMsg: " + responseMsgObj.getErrMsg() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tpage Number: " + responseMsgObj.getPageNum() + " ---------", true);
						MyLog.d("GoogleDriveService", "---------\tis end page: " + responseMsgObj.getEndPage() + " ---------", true);
						mCloudStorageHandler.sendMessage(msg);
					}
					// An error on any page stops all remaining pages and mime types.
					if(resultCode == -1)
						return null;
					MyLog.d("GoogleDriveService", "end---j: " + j);
				} while (retrieveFolderData);
			}
		} else {
			MyLog.d("GoogleDriveService", "GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
			MyLog.d("GoogleDriveService", "---------\terrMsg: 999 ---------", true);
			sendErrMsg(msgObj, replyTo, 119, 999);
			return null;
		}
		// Every error path returns earlier, so reaching here always yields Boolean true.
		return (errMsg == 0);
	}
}
