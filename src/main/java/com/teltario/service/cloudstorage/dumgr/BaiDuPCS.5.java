package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;

public class BaiDuPCS extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private BaiDuPCSIOTask mCurTask;
	private BaiduPCSClient mBaiduPCSClient = null;
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Downloads the task's remote file into its temp file on the single-thread executor, resuming
	 * from the bytes already on disk, and moves the temp file to the destination once it finishes.
	 */
	private void executeDownloadFile(final BaiDuPCSIOTask task, MsgObj groupToken) {
		// 存放的full path
		File tmpfile = new File(task.taskInfo.getTmpPath());
		
		//尚未下載時，若暫存檔已存在，改用下一個可用的檔名
		while (task.taskInfo.getProgress() == 0l && tmpfile.exists()) {
    		// A fresh download never appends to an existing file, so it takes the next free name.
    		// With progress above zero the existing temp file is kept so the download can resume.
    		tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
    	}
		// The anonymous task needs a final reference, and onPostExecute moves exactly this file.
		final File constTmpFile = tmpfile;
		
		// record the temp file path
		task.taskInfo.setTmpPath(tmpfile.getAbsolutePath());
		
		if (DBG) {
			Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
			Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
			Log.d("BaiDuPCS.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
			Log.d("BaiDuPCS.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
			Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
		}
		Log.d("BaiDuPCS.java", "executeDownloadFile fileName = " +task.taskInfo.getFileName());
	
		// Running on mIOTaskExecutor, which has a single thread, means only one download transfers
		// at a time.
		task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
			private int errorCode;
			private String errorString;
			private boolean result  = false;
			private long curProcess = 0;
			private long lastProcess = 0;
			
			protected Boolean doInBackground(Void... params) {
				HttpHelper phttpHelper = new HttpHelper();
				InputStream inputStream = null;
				RandomAccessFile rf = null;
				try {
					if(DBG){
						Log.d("BaiDuPCS.java","downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" +task.taskInfo.srcPath);
					}
					if( task.taskInfo.srcPath == null || task.taskInfo.srcPath.length() <= 0){
						return false;
					}
					
					String source = task.taskInfo.srcPath;
					String target = task.taskInfo.tmpPath;
					
					if(DBG)Log.d("BaiDuPCS.java","source="+source);
					if(DBG)Log.d("BaiDuPCS.java","target="+target);
					if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.tmpPath="+task.taskInfo.tmpPath);
					
					long progress = 0;
					String method = "download";
					String baseURL = null;
					
					int statusCode = 200;
					String access_token = null;
					if(mBaiduPCSClient == null){
						if(DBG)Log.d("BaiDuPCS.java","downloadOperation mBaiduPCSClient == null");
						access_token = createBaiduPcsTokens(task.getGroupToken());
					}else{
						if(DBG)Log.d("BaiDuPCS.java","downloadOperation mBaiduPCSClient != null");
						access_token = mBaiduPCSClient.accessToken();
					}
					// Error code 4 is not listed in isRemovedByErrorCode, so it takes the retry
					// path.
					if(access_token == null){
						Log.e("BaiDuPCS.java","downloadOperation 111 mBaiduPCSClient == null");
						errorCode = 4;
						errorString = "TOKEN_IS_INVALIDATE";
						return false;
					}
					baseURL = "https://d.pcs.baidu.com/rest/2.0/pcs/file?method=" + method + "&access_token=" + access_token + "&path=" + URLEncoder.encode(source,"utf-8");
					// the access token is masked in the log
					if(DBG)Log.d("BaiDuPCS.java","before encode baseURL="+baseURL.replace(access_token, "***"));
					
					// The temp file's length is the resume offset. For example, 3145728 bytes on
					// disk gives a seek to 3145728 and the header "Range: bytes=3145728-".
					rf = new RandomAccessFile(target, "rw");
					progress = rf.length();
					rf.seek(progress);
					if(DBG)Log.d("BaiDuPCS.java","seek progress:"+progress+" task.taskInfo.progress:"+task.taskInfo.progress+" task.taskInfo.size:"+task.taskInfo.size);
					
					long header_should_down = task.taskInfo.size - progress;
					//如果剩餘空間不足，回傳錯誤code
					if((header_should_down>>10) > getAvailSpace(task.context,task.taskInfo.dstPath)){
						Log.e("BaiDuPCS.java","executeDownloadFile insufficient storage");
						errorCode = 3;
						errorString = "insufficient storage";
						return false;
					}
					
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Range", "bytes=" + progress + "-");
					SSLContext sc = null;
					try {
						sc = SSLContext.getInstance("SSL");
						// default trust managers
						sc.init(null, null, new SecureRandom());
					} catch (Exception e) {
						Log.e("BaiDuPCS.java", "download SSLContext Exception");
						e.printStackTrace();
						errorCode = 999;
						errorString = "Initial SSL error:" + e.getMessage();
						return false;
					}
					
					if(task.taskInfo.size == 0){
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.size == 0 begin to download");
						
						HttpResponse response = null;
						response = phttpHelper.doGet(baseURL);
						statusCode = response.getStatusLine().getStatusCode();
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.size == 0 status="+statusCode);
						return true;
					}else{
						HttpResponse response = null;
						response = phttpHelper.doGet(baseURL,headers);
						statusCode = response.getStatusLine().getStatusCode();
						if(DBG)Log.d("BaiDuPCS.java","status="+statusCode);
						
						// Only 206 Partial Content is streamed here, appended at the seek
						// position.
						if (statusCode == 206) {
							inputStream = response.getEntity().getContent();
							if (inputStream != null) {
								try {
									byte[] buffer = new byte[1024 * 1024];
									int len = 0;
									long total = progress;
									try {
										while (true) {
											len = inputStream.read(buffer, 0, buffer.length);
											// End of stream before reaching size returns false,
											// which goes to the retry path. A read of 0 also ends
											// the loop.
											if (len <= 0) {
												if(DBG)Log.d("BaiDuPCS.java","nRead:"+len+" total:"+total+" task.taskInfo.size:"+task.taskInfo.size);
												if (len == -1 && total < task.taskInfo.size) {
													return false;
												} else {
													return true;
												}
											}
											// Write to local file
											rf.write(buffer, 0, len);
											total += len;
											if(DBG)Log.d("BaiDuPCS.java","total="+total+"nRead="+len);
											Long progress_size[] = new Long[2];
											progress_size[0] = total;
											progress_size[1] = task.taskInfo.size;
											publishProgress(progress_size);
											// After the break, result is still false here. A
											// cancelled AsyncTask calls onCancelled instead of
											// onPostExecute.
											if (this.isCancelled()) {
												break;
											}
										}
									}catch (Exception e) {
										Log.e("BaiDuPCS.java", "download exception");
										e.printStackTrace();
										errorCode = 999;
										errorString = "status:"+statusCode;
										return false;
									}
								} finally {
									if (inputStream != null)
										try {
											inputStream.close();
										} catch (Exception e) {
										}
									if (rf != null)
										try {
											rf.close();
										} catch (Exception e) {
										}
								}
							}else{
								if(DBG)Log.d("BaiDuPCS.java","downloadOperation - inputStream is null");
							}
						} else {
							// Other 2xx and 5xx statuses fall back to the client's downloadFile,
							// which writes to the same target path.
							switch (statusCode/100) {
							case 2:
							case 5:
								// use baidu client for other 2xx and 5xx responses
								BaiduPCSStatusListener baiduPcsStatusListener = new BaiduPCSStatusListener() {
									@Override
									public void onProgress(long bytes, long total) {
										if (DBG)
											Log.d("BaiDuPCS.java", "bytes=" + bytes + "total=" + total);
										Long[] progress = {bytes, total};
										publishProgress(progress);
									}

									@Override
									public long progressInterval() {
										return 1000;
									}

									@Override
									public boolean toContinue() {
										// Returning false asks the client to stop the transfer
										// when this AsyncTask is cancelled.
										if (isCancelled()) {
											result = false;
											return false;
										}

										return true;
									}
								};

								PCSSimplefiedResponse responseCode = mBaiduPCSClient.downloadFile(source, target, baiduPcsStatusListener);
								Log.d("BaiDuPCS.java", "responseCode.errorCode=" + responseCode.errorCode);
								Log.d("BaiDuPCS.java", "responseCode.message=" + responseCode.message);
								if(responseCode.errorCode != 0){
									Log.e("BaiDuPCS.java","task.taskInfo.size == 0 upload fail!");
									
									errorCode = parseErrMsg(responseCode.errorCode);
									errorString = responseCode.message;
									return false;
								}
								result = true;
								break;
							default:
								// result stays false, so the mapped code decides between retry and
								// removal.
								errorCode = transformErrorCode(statusCode);
								errorString = "status:"+statusCode;
								break;
							}
						}
					}
				} catch (FileNotFoundException fnfe) {
					Log.e("BaiDuPCS.java", fnfe.toString());
					// Error code 104 for a missing or unopenable file.
					errorCode = 104;
					errorString = fnfe.getMessage();
					return false;
				} catch (Exception ex) {
					Log.e("BaiDuPCS.java", ex.toString());
					errorCode = 999;
					errorString = ex.getMessage();
					return false;
				}finally{
					// Runs on every return path, including the early ones.
					phttpHelper.shutDown();
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				// Progress from a paused or cancelled task is ignored so it doesn't overwrite the
				// UI state.
				if (!task.isCancel() && !task.isPause()) {
					curProcess = values[0];
					if(DBG)Log.d("BaiDuPCS.java","executeDownloadFile curProcess:"+curProcess+" values[1]:"+values[1]);
					task.taskInfo.progress = curProcess;
					mCurTask.taskInfo.progress = curProcess;
					// Avoid put too many intent
					if (curProcess - lastProcess > values[1]*0.01 || curProcess - lastProcess > 512*1024) {
						//send progress to uicontroller
						sendOnTaskProcess(task.taskInfo, values[1], curProcess);
						lastProcess = curProcess;
					}
				}
			}

			@Override
			protected void onCancelled() {
				Log.d("BaiDuPCS.java", "downloadOperation onCancelled");
				task.taskInfo.setTryCounter(0);
				super.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute start ------");
					Log.d("BaiDuPCS.java", "  result = " + result);
					Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
					Log.d("BaiDuPCS.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
					Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute end ------");
				}
				// Clears the handle so the task no longer holds a finished operation.
				task.downloadOperation = null;
				// for UI refresh
				if (!task.isCancel() && !task.isPause()) {
					if (result) {
						task.taskInfo.setTryCounter(0);
						// send 100% to uicontroller
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						
						if(DBG)Log.d("BaiDuPCS.java","task.taskInfo.getDstPath()=" + task.taskInfo.getDstPath());
						File f2 = new File(task.taskInfo.getDstPath());
						String p2 = f2.getParent();
						File f3 = new File(p2);
						
						//new folder if not exist
						if(!f3.exists()){
							// The destination's parent folder has to exist before the temp file is
							// moved into it.
							f3.mkdirs();
						}
						executeMoveTask(task, constTmpFile, f2);
					} else {
						// A result of 0 is a permanent failure that deletes the temp file. A
						// result of 2 is permanent but keeps the temp file. Any other result
						// retries.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setTryCounter(0);
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);

							//刪除temp file
							File delTempFile = new File(task.taskInfo.getTmpPath());
							boolean isSuccess = delTempFile.delete();
							if(DBG)Log.d("BaiDuPCS.java","isSuccess:" + isSuccess);
							
							//刪除group中的task file
							removeGroupAndStartNewOne(task.getGroup());
						} else if (isRemovedByErrorCode(errorCode) == 2) {
							task.taskInfo.setTryCounter(0);
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							
							//刪除group中的task file
							removeGroupAndStartNewOne(task.getGroup());
						} else {
							task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
							if(DBG)Log.d("BaiDuPCS.java","downloadOperation tryCounter:"+task.taskInfo.tryCounter+" mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
							// Retries while the network is up, for at most 100 attempts. The
							// counter resets on success, cancellation and permanent failure.
							if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
								task.setStatus(6, false);
								resume(mCurTask.taskInfo.taskId);
								
							}
							else {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
							}
						}
					}
				}
			}
		}.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * Returns 0 for codes that remove the group and delete the temp file, 2 for codes that remove
	 * the group only, and 1 for everything else, which is retried.
	 */
	private int isRemovedByErrorCode(int errorCode){
		Log.d("BaiDuPCS.java","isRemovedByErrorCode errorCode:"+errorCode);
		int isRemovedByError = 1;
		switch (errorCode) {
		case 2:
			isRemovedByError = 2;
			break;
		case 3:
		case 5:
		case 108:
		case 201:
		case 202:
		case 203:
		case 209:
			isRemovedByError = 0;
			break;
		default:
			break;
		}
		return isRemovedByError;
	}
	

}
