/*
 * Uploads one local file, or creates one remote folder, on a cloud web API as a background task,
 * reporting through an upload listener. For a file, doInBackground checks free space, hashes the
 * file when no checksum was given, opens or resumes a server transaction, streams the bytes from
 * the server's offset over HTTPS, then finishes the transaction. State lives in fields (errCode,
 * errorString, transId, offset, fileID, fi) that the helper methods also write, and every path
 * ends in one listener call at the bottom of doInBackground. On failure, the transaction id and
 * checksum go back to the listener for a later resume.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Build;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;
import net.obmevia.utility.Base64;

public class Upload extends UserConnectionTask {
	
	private static final String TAG = "Upload.java";
	/**
	 * Gates most debug logging; the start and result logs in doInBackground are written
	 * regardless.
	 */
	private static final boolean DBG = true;
	
	/**
	 * Sent as the group-aware flag on every init, finish, folder-create and resume call; the
	 * rename retry passes the same "1" as a literal.
	 */
	private static final String IS_GROUP_AWARE = "1";

	private static final int BUFFER_SIZE = 1024 * 1024; // 1M
	/**
	 * Receives every outcome; doInBackground calls it without a null check, so a task needs a
	 * listener, while onError tolerates null.
	 */
	private HomeCloudManager.HomeCloudUploadOperationListener listener;
	
	private String dstPath;
	private File srcFile;
	private boolean isDirectory;
	private String fileName;
	private String attribute;
	/**
	 * Used for the init request and the 1% progress step; replaced by the counted byte length
	 * whenever the checksum is computed here.
	 */
	private long fileSize;
	private long progress;
	/**
	 * Hex SHA-512 of the file; when supplied through the constructor, hashing is skipped and
	 * fileSize is taken as given.
	 */
	private String fileChecksum;


	/**
	 * Result code shared by all methods; 0 means success, and helpers write it in place as well as
	 * returning it.
	 */
	private int errCode = 0;
	private String errorString = null;

	private String fileID;
	/**
	 * Byte count the init response reports; the resume stream skips this many bytes before
	 * sending.
	 */
	private long offset = 0L;
	/**
	 * Upload transaction id; passed in from an earlier attempt, replaced by the init response, and
	 * cleared once finished or on failures with nothing to resume.
	 */
	private String transId = null;
	/**
	 * Source stream shared by the checksum pass and the resume pass; each reassigns it before use.
	 */
	private InputStream fi = null;
	
	/**
	 * transactionID is forwarded to the init call, and a non-null hashCode skips local hashing.
	 */
	public Upload(UserContext userContext, File srcFile, String fileName,
			long fileSize, String attribute, long progress, String dstPath,
			boolean isDirectory, String transactionID, String hashCode,
			HomeCloudManager.HomeCloudUploadOperationListener listener, HcConnection hcConnection) {
		super(userContext, null, null, hcConnection);
		this.srcFile = srcFile;
		this.progress = progress;
		this.listener = listener;
		this.dstPath = dstPath;
		this.isDirectory = isDirectory;
		this.fileName = fileName;
		this.attribute = attribute;
		this.fileSize = fileSize;
		this.transId = transactionID;
		this.fileChecksum = hashCode;
	}
	
	@Override
	int getResponseType() {
		return 108;
	}
	
	@Override
	public void onError(int errCode) {
		if (listener != null) {
			listener.onUploadFailed(errCode, "", this.transId, this.fileChecksum);
		}
	}
    
	@Override
    protected Integer doInBackground(Object... params) {
		Log.d(TAG, "Upload start time:" + new Date(System.currentTimeMillis()));
		try {
			boolean ret = false;
			// This local shadows the progress field set by the constructor; it is still 0 at the
			// free-space check and later counts the bytes sent.
			long progress = 0L;
			// -1 marks that nothing has been reported yet, so the first chunk is always reported.
			long lastProgess = -1;
			
			ApiConfig apiCfg = this.getHcConnection().getApiConfig(true);
			if (apiCfg == null) {
				if (DBG)
					Log.e(TAG, "apiCfg == null");
				this.errCode = 6005;
				this.errorString = "apiCfg == null";
				this.listener.onUploadFailed(this.errCode, this.errorString, null, null);
				return this.errCode;
			}

			String diskFreeSpace = apiCfg.diskFreeSpace;
			if (DBG)
				Log.d(TAG, "Upload diskFreeSpace:" + diskFreeSpace + "MB");
			try {
				// Whole MiB still to send, rounded down by the shift: 5,500,000 bytes gives 5,
				// compared against diskFreeSpace read as megabytes. A null or non-numeric
				// diskFreeSpace throws and ends the task with 999.
				long uploadSize = (fileSize - progress) >> 20;
				if (uploadSize > Long.parseLong(diskFreeSpace)) {
					if (DBG)
						Log.e(TAG, "upload resume insufficient storage");
					this.errCode = 3;
					this.errorString = "insufficient storage";
					this.listener.onUploadFailed(this.errCode, this.errorString, null, null);
					return this.errCode;
				}
			} catch (Exception e) {
				this.errCode = 999;
				this.errorString = e.getMessage();
				this.listener.onUploadFailed(this.errCode, this.errorString, null, null);
				return this.errCode;
			}
			
			// A folder upload only creates the remote folder and then jumps to the common
			// reporting below through ArgumentErrorException, even on success.
			if (this.isDirectory) {
				this.fileID = createRemoteASUSFolder(apiCfg, this.dstPath, this.fileName);
				if (DBG) Log.d(TAG, "upload,isDirectory, fileId=" + fileID 
						+ " errCode:" + errCode 
						+ " errorString:"+ errorString);
				// A failure with no status set becomes 999; otherwise the folder status is mapped
				// by the converter, and errorString gets a prefix.
				if (this.fileID == null || this.fileID.length() == 0) {
					if (this.errCode == 0) {
						this.errCode = 999;
					} else {
						this.errCode = HcAwsErrorCoverter.converter(this.errCode);
					}
					this.errorString = "Create Remote Folder Fail:" 
							+ this.errorString;
				} else {
					this.errCode = 0;
				}

				throw new ArgumentErrorException("error");
			}
			
			if (DBG) Log.d(TAG, "fileChecksum:" + this.fileChecksum);
			// Hashing also resets fileSize to the real file length; only codes 6006 and 206 stop
			// the task here, and any other code carries on to the init call.
			if(this.fileChecksum == null) {
				if (DBG) Log.d(TAG, "fileChecksum == null Calculating file checksum...");
				errCode = getFileCheckSum();
				if (this.errCode == 6006 
						|| this.errCode == 206) {
					throw new ArgumentErrorException("error");
				}
			}
			
			InitBinaryUploadResponse response = null;
			try {
				if (DBG)
					Log.d(TAG, "Initial Binary Uploading... translationid = "
							+ this.transId + " time:"
							+ new Date(System.currentTimeMillis()));
				InitBinaryUploadHelper helper = new InitBinaryUploadHelper(
						apiCfg.token, Long.parseLong(this.dstPath), this.fileName,
						this.attribute, this.fileSize, this.fileChecksum, null,
						IS_GROUP_AWARE);
				// A stored transaction id is sent with the init request; the id and offset
				// actually used come from the response.
				if (this.transId != null) {
					helper.setTransactionId(this.transId);
				}
				response = (InitBinaryUploadResponse) helper.process(apiCfg);

				if (response.getStatus() != 0) {
					this.errCode = HcAwsErrorCoverter.converter(response.getStatus());
					this.errorString = "error status:" + response.getStatus();
					throw new ArgumentErrorException("error");
				}
				// Saved before streaming starts, so the checksum and id are stored even if the
				// stream later fails.
				this.transId = response.getTransactionId();
				this.offset = response.getOffSet();
				this.listener.onSaveTaskInfo(this.fileChecksum, this.transId);
				if (DBG)
					Log.d(TAG, "End Binary Uploading... translationId = "
							+ this.transId + " offset:" + this.offset
							+ " time:"
							+ new Date(System.currentTimeMillis()));
				

			} catch (APIException e) {
				if (DBG) Log.d(TAG, "in executeUploadTask,APIException:" + e.status);
				// Status 214 makes the task retry once under a time-stamped name: at 14:03:27,
				// photo.jpg becomes photo_140327.jpg and README becomes README_140327.
				if (e.status == 214) {
					if (DBG) Log.d(TAG, "in executeUploadTask,file has existed on cloud,try to change name.");
					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					// Insert a time stamp before the extension, or append it when there is none
					int dotIndex = fileName.lastIndexOf('.');
					String stamp = df.format(new Date()).replaceAll(":", "");
					String newfilename = dotIndex < 0 ? fileName + "_" + stamp
							: fileName.substring(0, dotIndex) + "_" + stamp + fileName.substring(dotIndex);

					// The retry sets no transaction id; the id and offset come only from its
					// response.
					InitBinaryUploadHelper helper = new InitBinaryUploadHelper(
							apiCfg.token, Long.parseLong(dstPath), newfilename, attribute, this.fileSize, fileChecksum, null, "1");
					if (DBG) {
						Log.d(TAG, "newfilename:" + newfilename
								+ " fileSize:" + this.fileSize);
					}
					try {
						response = (InitBinaryUploadResponse)helper.process(apiCfg);
						if (response.getStatus() != 0) {
							this.errCode = HcAwsErrorCoverter.converter(response.getStatus());
							this.errorString = "error status:" + response.getStatus();
							if (DBG) Log.e(TAG, "e.status == 214 errCode:" + this.errCode);
							throw new ArgumentErrorException("error");
						}
						this.transId = response.getTransactionId();
						this.offset = response.getOffSet();
						this.listener.onSaveTaskInfo(this.fileChecksum, this.transId);
						if (DBG) Log.d(TAG, "e.status == 214 transId:" + transId 
								+ " offset:" + this.offset);
					} catch (APIException ex) {
						if (DBG) Log.e(TAG, "e.status == 214 APIException:" + ex.status);
						ex.printStackTrace();

						this.errCode = HcAwsErrorCoverter.converter(ex.status);
						this.errorString = e.getMessage();
						throw new ArgumentErrorException("error");
					}
				} else if (e.status == 1000) {
					if (DBG) Log.e(TAG, "in executeUploadTask,tunnel connection was broken.");
					this.errCode = e.status;
					throw new ArgumentErrorException("error");
				}
					
				// After a successful rename retry, a non-empty transaction id lets execution
				// continue to the file-id check; an empty one jumps to reporting with code 0 and
				// no bytes sent.
				if (e.status == 214) {
					if (this.transId != null && this.transId.trim().length() != 0) {
						if (DBG) Log.d(TAG, "e.status == 214, same name but different content");
						this.errCode = 0;
						this.errorString = "";
					} else {
						if (DBG) Log.d(TAG, "e.status == 214, same name and same content");
						this.errCode = 0;
						this.errorString = "";

						throw new ArgumentErrorException("error");
					}
				} else {
					// Other statuses go through the converter; when it yields 0, execution
					// continues past this handler.
					this.errCode = HcAwsErrorCoverter.converter(e.status);
					if (errCode != 0) {
						this.errorString = e.getMessage();
						
						if (DBG)
							Log.e(TAG, "uploadOperation APIException");

						throw new ArgumentErrorException("error");
					} else {
						this.errorString = "";
					}
				}
			}
			if (DBG)
				Log.d(TAG, "TransactionId:"
						+ (this.transId == null ? "null" : this.transId)
						+ " time:" + new Date(System.currentTimeMillis()));
			// A positive file id in the init response means no bytes are sent: that id is taken as
			// the result.
			if (response.getFileId() != null
					&& response.getFileId().longValue() > 0L) {
				Long fileIdTemp = response.getFileId();

				this.fileID = fileIdTemp.toString();

				if (DBG) Log.d(TAG, "Get FileId:" + fileIdTemp);
				ret = true;
			}
			else {
				// Without a file id, bytes are streamed only when a transaction is open; otherwise
				// the task fails with 999.
				if (transId != null && transId.trim().length() != 0) {
					if (DBG)
						Log.d(TAG, "Resume Binary Uploading... time:"
								+ new Date(System.currentTimeMillis()));
					if (DBG)
						Log.d(TAG,
								"transId=" + transId
										+ ",task.taskInfo.srcPath="
										+ srcFile.getAbsolutePath());
					// The query carries the token, transaction id, session id and group-aware
					// flag; the session id also travels in the cookie set by
					// ResumeUploadConnection.
					StringBuilder str = new StringBuilder();
					str.append("/webrelay/resumebinaryupload/");

					str.append("?tk=").append(apiCfg.token);
					str.append("&tx=").append(this.transId);
					str.append("&dis=").append(ApiCookies.sid);
					str.append("&igw=").append(IS_GROUP_AWARE);

					HttpURLConnection conn = null;
					OutputStream out = null;
					InputStream in = null;
					BufferedInputStream bfin = null;
					try {
						try {
							fi = new FileInputStream(new File(srcFile.getAbsolutePath()));
							if (fi != null) {
								conn = ResumeUploadConnection(apiCfg.webRelay,
										str.toString());
								// With a non-zero offset, the buffered stream skips the bytes the
								// server already has and progress starts there, so progress is
								// counted from the file start.
								if (this.offset != 0L) {
									if (DBG) {
										Log.d(TAG, "Start Resume upload");
									}
									(bfin = new BufferedInputStream(
											fi)).skip(this.offset);
									fi = new BufferedInputStream(bfin);
									progress = this.offset;
								}

								out = conn.getOutputStream();
								int len = 0;

								byte[] buff = new byte[8192];
								// Each 8 KiB chunk is flushed at once; the connection is in
								// chunked mode, so no content length is needed.
								while (-1 != (len = fi.read(buff, 0, buff.length))) {
									if (DBG)
										Log.d(TAG, "upload read  time:"
												+ new Date(System
														.currentTimeMillis()));
									out.write(buff, 0, len);
									if (DBG)
										Log.d(TAG, "upload write time:"
												+ new Date(System
														.currentTimeMillis()));
									out.flush();

									progress += len;
									// Cancelling closes both streams; the next read on the closed
									// stream throws, and the IOException handler turns that into
									// 206 while keeping the transaction id.
									if (isCancelled()) {
										if (DBG)
											Log.d(TAG, "upload task is cancelled!");
										fi.close();
										out.close();
									} else if (lastProgess < 0L) {
										this.listener.onUploadProgress(progress);
										lastProgess = progress;
									} else if (progress - lastProgess > fileSize * 0.01D) {
										this.listener.onUploadProgress(progress);
										lastProgess = progress;
									}
									if (DBG)
										Log.d(TAG, "uploading now,progress=" + progress + " time:"
												+ new Date(System.currentTimeMillis()));
								}
								// After the last chunk, asking for the input stream makes the
								// connection complete the request and read the reply status; the
								// reply body is not read.
								out.flush();
								in = conn.getInputStream();
							}
						} catch (IOException e) {
							// I/O failures pass transId as the exception message, so the failure
							// report below still hands the id back.
							this.errCode = 206;
							if (DBG) {
								Log.e(TAG, "Upload service connection error:" + e.toString());
							}
							this.errorString = e.getMessage();
							e.printStackTrace();
							
							throw new ArgumentErrorException(transId);
						} catch (Exception e) {
							// Other failures, including SSL setup or header-signing errors from
							// ResumeUploadConnection, give 999 but also keep the transaction id.
							this.errCode = 999;
							e.printStackTrace();
							if (DBG)
								Log.e(TAG, "in Upload resume,first exception.");
							throw new ArgumentErrorException(transId);
						}
					} finally {
						// Streams and connection are closed one by one, each in its own try, so
						// one failing close does not skip the rest.
						if (null != fi)
							try {
								fi.close();
							} catch (Exception e) {
							}
						if (null != bfin)
							try {
								bfin.close();
							} catch (Exception e) {
							}
						if (null != out)
							try {
								out.close();
							} catch (Exception e) {
							}
						if (null != in)
							try {
								in.close();
							} catch (Exception e) {
							}
						if (null != conn) {
							try {
								conn.disconnect();
							} catch (Exception e) {
							}
						}
					}

					try {
						if (DBG)
							Log.d(TAG,
									"Finish Binary Uploading... time:"
											+ new Date(System
													.currentTimeMillis()));
						// Reached only when streaming ended without an exception; closing the
						// transaction yields the final file id.
						FinishBinaryUploadHelper helper = new FinishBinaryUploadHelper(
								apiCfg.token, this.transId, null, IS_GROUP_AWARE);
						FinishBinaryUploadResponse res = (FinishBinaryUploadResponse)helper.process(apiCfg);
						if (res.getStatus() != 0) {
							this.errCode = HcAwsErrorCoverter.converter(res.getStatus());
							this.errorString = "error status:" + res.getStatus();
							throw new ArgumentErrorException("error");
						}
						this.fileID = res.getFileId().toString();
						// A finished transaction is cleared, so no later failure report hands it
						// back.
						this.transId = null;
						this.offset = 0L;
						this.fi = null;
						ret = true;
					} catch (APIException e) {
						// The raw status is stored, but ret stays false, so the check below
						// replaces it with 999; transId is cleared.
						this.errCode = e.status;
						this.errorString = "error status:" + e.status;
						this.transId = null;
						if (DBG)
							Log.e(TAG,
									"uploadOperation Finish Binary Uploading... APIException");
					}
				} else {
					this.errCode = 999;
					this.errorString = "Fetching transactionId fail!";
					if (DBG)
						Log.e(TAG,
								"uploadOperation transId == null || transId.trim().length() == 0");

					throw new ArgumentErrorException("error");
				}
			}
			// Success needs both a file id and no cancellation; anything else that reaches here
			// becomes 999.
			if ((ret) && (!isCancelled())) {
				this.errCode = 0;
			} else {
				this.errCode = 999;
			}
		} catch (ArgumentErrorException e) {
			// The message "error" marks a failure with nothing to resume; any other message is the
			// transaction id to hand back.
			if (e.getMessage().equals("error"))
				this.transId = null;
			else
				this.transId = e.getMessage();
		} catch (HcOperationException e) {
			// Code 206 from an HcOperationException becomes 6005 and drops the transaction id;
			// other codes pass through.
			if (e.getErrCode() == 206) {
				this.errCode = 6005;
				this.transId = null;
			} else {
				this.errCode = e.getErrCode();
			}
			this.errorString = e.getMessage();
			e.printStackTrace();
		}
		Log.d(TAG, "errCode=" + this.errCode + " time:" + new Date(System.currentTimeMillis()));
		// Single reporting point: failures pass the transaction id and checksum, a cancelled task
		// with code 0 is reported as failed with nulls, and otherwise completion is reported with
		// fileID.
		if (this.errCode != 0) {
			listener.onUploadFailed(this.errCode, this.errorString, this.transId,
					this.fileChecksum);
		} else {
			if (this.isCancelled()) {
				this.listener.onUploadFailed(this.errCode, this.errorString, null, null);
			} else {
				if (DBG)
					Log.d(TAG, "fileID=" + this.fileID + ",errCode=" + this.errCode);
				this.listener.onUploadCompleted(this.fileID);
			}
		}
		return this.errCode;
    }

	/**
	 * Creates folderName under the folder whose id is entryId, retrying once with a time stamp on
	 * status 214 (Docs becomes Docs_140327 at 14:03:27). It returns the new id as a string, or
	 * null with errCode holding the status and errorString set for the known codes below.
	 */
	private String createRemoteASUSFolder(ApiConfig apiCfg, String entryId, String folderName) {
		
		if (DBG) {
			Log.d(TAG, "createFolder entryId: " + entryId + " apiCfg.currentFolderId: " + apiCfg.currentFolderId);
		}
		
		FolderCreateResponse response = null;
		Long folderId = 0L;

		// The three times are epoch seconds at the moment of the call, sent as tag fragments in
		// the attribute field.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long milis = c.getTimeInMillis() / 1000L;
		StringBuilder sb = new StringBuilder();
		sb.append("<creationtime>").append(milis).append("</creationtime>");
		sb.append("<lastaccesstime>").append(milis).append("</lastaccesstime>");
		sb.append("<lastwritetime>").append(milis).append("</lastwritetime>");
		String attribute = sb.toString();

		FolderCreateHelper helper = new FolderCreateHelper(entryId, folderName,
				attribute, IS_GROUP_AWARE);
		try {
			response = (FolderCreateResponse) helper.process(apiCfg);
			this.errCode = response.getStatus();
			if (this.errCode == 0)
				folderId = response.getId();
		} catch (APIException e) {
            if (DBG) {
			    Log.e(TAG, "FolderCreateResponse APIException e.status:" + e.status);
            }
			if (e.status == 214) {
				if (DBG) {
                    Log.d(TAG, "in executeUploadTask,folder has existed on cloud,try to change name.");
                }
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				String newfoldername = folderName + "_" + df.format(new Date()).replaceAll(":", "");
				if (DBG) {
                    Log.d(TAG, "newfoldername:" + newfoldername);
                }
				helper = new FolderCreateHelper(entryId, newfoldername, attribute, IS_GROUP_AWARE);
				try {
					response = (FolderCreateResponse) helper.process(apiCfg);
					this.errCode = response.getStatus();
					if (this.errCode == 0)
						folderId = response.getId();
				} catch (APIException e1) {					
					this.errCode = e1.status;
				}
			} else {
				this.errCode = e.status;
			}
		}

        // Only status 0 yields an id; the default case leaves errorString unchanged, and the
        // caller maps the code itself.
        switch (this.errCode) {
        case 0:
            return String.valueOf(folderId);
        case 2:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Authenticatioin Fail");
            }
            this.errorString = "Authenticatioin Fail";
            return null;
        case 3:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Payload is not valid");
            }
            this.errorString = "Payload is not valid";
            return null;
        case 200:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Access Deny");
            }
            this.errorString = "Access Deny";
            return null;
        case 211:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Name can not be empty");
            }
            this.errorString = "Name can not be empty";
            return null;
        case 213:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Name is too long");
            }
            this.errorString = "Name is too long";
            return null;
        case 214:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Folder Not Found");
            }
            this.errorString = "Folder Not Found";
            return null;
        case 218:
            if (DBG) {
                Log.e(TAG, "delete file but we get the msg: Parent is not existed");
            }
            this.errorString = "Parent is not existed";
            return null;
        default:
            return null;
        }

	}

	/**
	 * Reads the whole file through a SHA-512 DigestInputStream in 1 MiB blocks, then stores the
	 * hex digest in fileChecksum and the counted length in fileSize. Returns errCode: 206 for I/O
	 * errors, 999 for others, unchanged on success.
	 */
	private int getFileCheckSum() {
		// Compute the SHA-512 checksum and the size of the source file
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
			this.errCode = 999;
			this.errorString = e.getMessage().toString();
		}
		DigestInputStream dis = null;
		try {
			fi = new FileInputStream(this.srcFile);
			dis = new DigestInputStream(fi, md);
			byte[] buff = new byte[1048576];
			int len = 0;
			long count = 0L;
			while ((len = dis.read(buff, 0, buff.length)) != -1) {
				// Closing both streams on cancel makes the next read throw, ending the loop
				// through the IOException handler with 206.
				if (isCancelled()) {
					if (DBG) {
						Log.d(TAG, "getFileCheckSum  is cancelled!");
					}
					fi.close();
					dis.close();
					continue;
				}
				count += len;
			}

			// The digest covers exactly the bytes counted here, so fileSize and fileChecksum
			// describe the same content.
			this.fileSize = count;

			if (DBG)
				Log.d(TAG, "Read Length:" + this.fileSize);

			byte[] b = md.digest();
			this.fileChecksum = ByteUtils.getHexString(b);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			this.errCode = 206;
			this.errorString = e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			this.errCode = 999;
			this.errorString = e.getMessage();
		} finally {
			// Each close is tried separately; if opening failed, the close on the null stream
			// throws and is ignored.
			try {
				fi.close();
			} catch (Exception e) {
			}
			try {
				dis.close();
			} catch (Exception e) {
			}
		}

		return this.errCode;
	}

	public HttpsURLConnection ResumeUploadConnection(String apiSrv, String api)
			throws Exception {
		StringBuilder msg = new StringBuilder();

		String path = "https://" + apiSrv + api;

		URL url = new URL(path);
		if (DBG)
			Log.d(TAG, "in BinaryUpload," + path);
		// Create SSLContext
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
		} catch (Exception e) {
			msg.delete(0, msg.length());
			msg.append("Initial SSL error:").append(e.getMessage());
			if (DBG)
				Log.e(TAG, msg.toString(), e);
			throw e;
		}

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

		conn.setSSLSocketFactory(sc.getSocketFactory());
		conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod("POST");
		conn.setChunkedStreamingMode(8192);
		String authorization = null;
		try {
			authorization = composeAuthorizationHeader();
		} catch (Exception e) {
			msg.delete(0, msg.length());
			msg.append("Composing developer authorization string error:")
					.append(e.getMessage());
			if (DBG)
				Log.e(TAG, msg.toString(), e);
			throw e;
		}
		conn.addRequestProperty("Authorization", authorization);
		StringBuilder cookie = new StringBuilder();
		// Cookie pairs end in semicolons and carry the session id, client type and version, device
		// maker and model, and the SDK level.
		cookie.append("sid=").append(ApiCookies.sid).append(";");
		cookie.append("c=").append(ApiCookies.c_ClientType).append(";");
		cookie.append("v=").append(ApiCookies.v_ClientVersion).append(";");
		cookie.append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory)
				.append(";");
		cookie.append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal)
				.append(";");
		cookie.append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
		conn.addRequestProperty("cookie", cookie.toString());

		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			conn.connect();
		} catch (IOException ioe) {
			if (DBG)
				Log.e(TAG, "connection error:" + ioe.toString());
			Log.e(TAG, "Get Connection Error:" + ioe.getMessage(), ioe);
			throw ioe;
		}
		return conn;
	}
	
	/**
	 * Builds an HMAC-SHA1 signed header from a random nonce (a UUID with hyphens removed) and the
	 * current time in milliseconds. The base string nonce=…&signature_method=HMAC-SHA1&timestamp=…
	 * is URL-encoded as a whole, signed with a fixed key string, then Base64- and URL-encoded; the
	 * header repeats method, timestamp and nonce in quoted pairs.
	 */
	public String composeAuthorizationHeader() throws Exception {
		StringBuilder authorization = new StringBuilder();

		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		String timestamp = String.valueOf(Calendar.getInstance()
				.getTimeInMillis());

		StringBuilder signaturePre = new StringBuilder();
		signaturePre.append("nonce=").append(nonce).append("&");
		signaturePre.append("signature_method=")
				.append("HMAC-SHA1").append("&");
		signaturePre.append("timestamp=").append(timestamp);

		// URLEncode
		String signatureURLEn = URLEncoder.encode(signaturePre.toString(),
				"UTF-8");

		// Initial HMAC
		String signMethod = "HMAC-SHA1".replaceAll("-", "");
		SecretKey sk = new SecretKeySpec(
				"YOUR_CONSUMER_SECRET".getBytes("UTF-8"), signMethod);
		// HMACSHA1 resolves to the JCA HmacSHA1 algorithm because algorithm names are matched
		// case-insensitively.
		Mac m = Mac.getInstance(signMethod);
		m.init(sk);
		// Do HMAC
		byte[] mac = m.doFinal(signatureURLEn.getBytes("UTF-8"));
		// BASE64
		String signature = new String(Base64.encodeToByte(mac), "UTF-8");
		// URLEncode
		signature = URLEncoder.encode(signature, "UTF-8");

		authorization.append("signature_method=\"")
				.append("HMAC-SHA1").append("\",");
		authorization.append("timestamp=\"").append(timestamp).append("\",");
		authorization.append("nonce=\"").append(nonce).append("\",");
		authorization.append("signature=\"").append(signature).append("\"");

		return authorization.toString();
	}
	
	/**
	 * Carries control to the catch in doInBackground; its message is "error" or a transaction id
	 * to hand back.
	 */
	private class ArgumentErrorException extends Exception {

		private static final long serialVersionUID = 60021215L;

		public ArgumentErrorException(String msg) {
			super(msg);
		}
	}
}
