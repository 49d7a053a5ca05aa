package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Cloud backend that runs move and copy steps of its tasks as AsyncTasks on mIOTaskExecutor.
 */
public class AuCloud extends CloudBase {
	private final static boolean DBG = MgrLog.DBG;
	private AuCloudIOTask mCurTask;
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	private ExecutorService mIOTaskExecutor;

	/**
	 * Task group that also carries a token for its account.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
			super(context, AuCloud.this.getCloudType(), groupId);
			this.token = token;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}

	/**
	 * Copies the downloaded file to a free destination name, trimming the trailer, then records
	 * and chains the task.
	 */
	private void executeMoveTask(final AuCloudIOTask task,
								 final File oriFile, File dstFile) {
		AsyncTask<File, Void, Boolean> mCopyTask = new AsyncTask<File, Void, Boolean>(){
			private volatile String errorString;
			private volatile int errorCode;
			private File destFile;
			@Override
			protected Boolean doInBackground(File... arg) {
				destFile = arg[0];
				if (destFile.exists()) {
					// Picks the next free name until nothing exists at that path, so an existing
					// file is never overwritten.
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while (destFile.exists()) {
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}


					Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
					// Entries in the copy list that match this task's file id take the new name,
					// so they report the name actually used.
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj obj: copyFileObj) {
							if (obj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
								obj.setFileName(destFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}
				}
				// The destination path is stored before copying, so it holds the chosen name even
				// when the copy fails.
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				boolean result = copyAuCloudFile(oriFile, destFile);

				if (result == true) {
					return true;
				} else {
					errorCode = 206;
					errorString = "copy error!";
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
					if (destFile != null) {
						Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
					}
					Log.d("AuCloud.java", "  errorCode   = " + errorCode);
					Log.d("AuCloud.java", "  errorString = " + errorString);
					Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
					Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
				}

				// A cancelled or paused task leaves the copied file in place but skips caching,
				// status changes and the next task.
				if (task.isCancel() || task.isPause()) {
					return;
				}
				if (DBG)Log.d("AuCloud.java", "executeMoveTask result:" + result);

				if (result == true) {
					// Save copied file to cache.
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(
							task.taskInfo.getDstPath(),
							task.taskInfo.getTaskId(),
							task.taskInfo.getFileId(),
							task.taskInfo.getSize(),
							task.taskInfo.getLastModifidTime(),
							task.taskInfo.getStorageType(),
							task.taskInfo.getFileName());
					// Set after the cache call, so the cache entry gets the file name as it was
					// before this line.
					task.taskInfo.setFileName(destFile.getName());
					task.setStatus(5, true);
					// Status 5 marks success; startNewTask then moves on to the next queued work.
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		};
		mCopyTask.executeOnExecutor(mIOTaskExecutor, dstFile);
	}

	// Copies the file while dropping the trailing multipart boundary bytes, then deletes the source.
	private boolean copyAuCloudFile(File oriFile, File dstFile) {
		boolean result = false;
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;

		// Bytes dropped from the end of the source: two "\r\n" (4), two "--" (4) and the
		// 27-character boundary name, 35 in all.
		int addon = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
		try {
			long len = oriFile.length();
			if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + dstFile.length());
			inBuff = new BufferedInputStream(new FileInputStream(
					oriFile));
			outBuff = new BufferedOutputStream(new FileOutputStream(
					dstFile));
			byte[] b = new byte[1024 * 8];
			int l;
			long total = 0;
			while ((l = inBuff.read(b)) != -1) {
				total += l;
				// Once the running total plus addon passes the source length, the chunk is cut so
				// the last addon bytes are never written. With len 10000 and 8 KB reads, the
				// second read brings total to 10000, diff is 35, and 1773 of 1808 bytes are
				// written, giving 9965. A source shorter than addon yields an empty file, because
				// Math.max keeps l at 0 or more.
				if (total + addon > len) {
					int diff = (int)(total + addon - len);
					if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
					l = Math.max(0, l - diff);
				}
				outBuff.write(b, 0, l);
			}
			outBuff.flush();
			if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + dstFile.length());
			// The source is deleted only after the flush succeeds. A failed delete is logged but
			// still returns true.
			boolean isSuccess = oriFile.delete();
			if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + isSuccess);

			result = true;
		} catch (IOException e) {
			Log.e("AuCloud.java", "IOException:" + e.toString());
		} catch (Exception e) {
			Log.e("AuCloud.java", "Exception:" + e.toString());
		} finally {
			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (Exception e) {
				}
			}
			if (outBuff != null) {
				try {
					outBuff.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Moves a cached file to the task's destination, checking free space and picking a free name
	 * first.
	 */
	private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private volatile String errorString;
			private volatile int  errorCode;
			private long curProcess = 0;
			private long lastProcess = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				BufferedInputStream inBuff = null;
				BufferedOutputStream outBuff = null;
				File srcFile = new File(cachePath);
				File dstFile = new File(task.taskInfo.getDstPath());
				long size = 0;

				if (srcFile != null) {
					// Source length shifted to units of 1024 bytes, truncated (5000 bytes gives
					// 4), then compared with getAvailSpace for the destination path.
					size = srcFile.length() >> 10;
				}
				if (size > getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e("AuCloud.java", "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}

				// Same collision handling as executeMoveTask: probe for a free name and rename
				// matching copy-list entries.
				if (dstFile.exists()) {
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}

					Log.d("AuCloud.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
					MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
					if (copyFileObj != null) {
						for (MsgObj.FileObj obj: copyFileObj) {
							if (obj.getFileId().equals(task.taskInfo.getFileId())) {
								if (DBG) Log.d("AuCloud.java", "executeMoveTask equals");
								obj.setFileName(dstFile.getName());
							}
						}
						task.taskInfo.setCopyfile(copyFileObj);
					}

				}
				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				task.taskInfo.setFileName(dstFile.getName());

				// Just simply rename the file.
				boolean renameSuccess = srcFile.renameTo(dstFile);
				if (DBG) Log.d("AuCloud.java", "executeCopyTask renameSuccess:" + renameSuccess);

				if (renameSuccess) {
					return true;
				}

				// Stream copy, used only when the rename fails.
				try {
					inBuff = new BufferedInputStream(new FileInputStream(
							srcFile));
					outBuff = new BufferedOutputStream(new FileOutputStream(
							dstFile));
					byte[] b = new byte[1024 * 4];
					int l;
					long curProcess = 0;
					long fileSize = srcFile.length();
					while ((l = inBuff.read(b)) != -1 &&
							!isCancelled()) {
						outBuff.write(b, 0, l);
						curProcess += l;
						publishProgress(curProcess, fileSize);
					}
					outBuff.flush();
					result = true;
				} catch (FileNotFoundException e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 104;
					errorString = e.getMessage();
				} catch (IOException e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 206;
					errorString = e.getMessage();
				} catch (Exception e) {
					Log.e("AuCloud.java", e.toString());
					errorCode = 999;
					errorString = e.getMessage();
				} finally {
					if (inBuff != null) {
						try {
							inBuff.close();
						} catch (Exception e) {
						}
					}
					if (outBuff != null) {
						try {
							outBuff.close();
						} catch (Exception e) {
						}
					}
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if (task.isCancel() || task.isPause()) {
					return;
				}
				curProcess = values[0];
				if (DBG )Log.d("AuCloud.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
				task.taskInfo.progress = curProcess;
				// If this paragraph size is more than 1% of total size or 512KB. Notify this progress.
				if (curProcess - lastProcess > values[1] * 0.01 ||
						curProcess - lastProcess > 512 * 1024) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
					Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
					Log.d("AuCloud.java", "  cachePath = " + cachePath);
					Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
				}
				// Cleared before the cancel or pause check, so the finished operation is never
				// left attached to the task.
				task.copyOperation = null;

				if (task.isCancel() || task.isPause()) {
					return;
				}
				if (result == true) {
					// Fix the progress to 100%.
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		};
		task.copyOperation.executeOnExecutor(mIOTaskExecutor);
	}

	@Override
	void onNetworkConnection() {
		// Resumes only a current task that is not cancelled, paused or running, and resets its
		// retry count before executing.
		if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()) {
			mCurTask.taskInfo.setTryCounter(0);
			executeTask(mCurTask);
		}
	}

	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		Log.d("AuCloud.java", "cancelAllTaskByLoginAccount");
		Account[] aucloudAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
		// With no account of this type left, every group is dropped and the current task is
		// cancelled.
		if (aucloudAccount.length == 0) {
			if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount aucloudAccount.length == 0 remove aucloud data!");
			if (mTaskInfoGroupsList.size() > 0) {
				if (mCurTask != null) {
					mCurTask.cancel();
					// Only type-0 tasks have their temporary file deleted.
					if (mCurTask.taskInfo.getTaskType() == 0) {
						File file = new File(mCurTask.taskInfo.getTmpPath());
						boolean isSuccess = file.delete();
						if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
					}
				}
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}
			}
		} else {
			// With accounts present, only groups whose account name is no longer registered are
			// removed.
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				String accountName = curGroup.getAccountName();
				if (isContainsAccountName(aucloudAccount, accountName)) {
					if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
				} else {
					if (DBG) Log.d("AuCloud.java",
							"cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
					// The current task is cancelled only when it belongs to the account being
					// removed.
					if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
						if (DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							File file = new File(mCurTask.taskInfo.getTmpPath());
							boolean isSuccess = file.delete();
							if (DBG) Log.d("AuCloud.java", "isSuccess:" + isSuccess);
						}
					}
					// Listeners are told of the group's current task with state 2 before the group
					// is removed.
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}
			}
		}
	}
}
