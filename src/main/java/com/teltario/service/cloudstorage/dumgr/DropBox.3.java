package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	private DropBoxIOTask mCurTask;
	private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	/**
	 * Single thread, so queued database jobs run one at a time in submission order.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

	private DBProvider mDBProvider;

	final class DropboxTaskInfoGroup extends TaskInfoGroup{
		private String token = null;
		public DropboxTaskInfoGroup(Context context,String uid,String token){
			super(context, DropBox.this.getCloudType(), uid);
			this.token = token;
		}

		public String getToken(){
			return token;
		}

		public void setToken(String token){
			this.token = token;
		}
	}

	/**
	 * Returns false (no resume) only for new tasks under 50 MiB (52,428,800 bytes) on a good link;
	 * with no context or ConnectivityManager it stays true.
	 */
	private boolean isResumeUpload(DropBoxIOTask task,long historySpeed){
		if (DBG) Log.d("DropBox.java", "isResumeUpload fileSize:" + task.taskInfo.size +" historySpeed:"+historySpeed +" isNewTask"+task.taskInfo.isNewTask);
		boolean ret = true;
		ConnectivityManager cm = null;
		if (task.context != null)
			cm = (ConnectivityManager) task.context
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (null != cm) {
			NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// No recorded speed: small new files go in one piece only over Wi-Fi
			if(historySpeed == 0L){
				if ((NetworkInfo.State.CONNECTED == wifi)
						&& (task.taskInfo.size < 50 * 1024 * 1024) && task.taskInfo.isNewTask)
					ret = false;
			}else{
				// With a recorded speed, Wi-Fi state is not checked; the speed alone must exceed
				// 300.
				if ((historySpeed > 300L)
						&& (task.taskInfo.size < 50 * 1024 * 1024) && task.taskInfo.isNewTask)
					ret = false;
			}
		}
		return ret;
	}

	private void startNewTask(DropBoxIOTask task) {
		// Moves to the group's next child; when the group is exhausted the next group takes over.
		if (task.getGroup().hasNext()) {
			if (DBG) Log.d("DropBox.java", "startNewTask executeTask(mCurTask)");
			TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
			mCurTask = new DropBoxIOTask(task.context, (DropBoxTaskInfo)taskInfo);
			executeTask(mCurTask);
		} else {
			if (DBG) Log.d("DropBox.java", "startNewTask removeGroupAndStartNewOne task.getGroup():" + task.getGroup());
			removeGroupAndStartNewOne(task.getGroup());
		}

	}

	private void removeGroup(final DropboxTaskInfoGroup group) {
		if(DBG){
			Log.d("DropBox.java", "----- [removeGroup] start ------");
			Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
		}
		// Unlike removeGroupAndStartNewOne, no next task is started here.
		mTaskInfoGroupsList.remove(group);
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG){
			Log.d("DropBox.java", "mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
			Log.d("DropBox.java", "----- [removeGroup] end ------");
		}
	}

	private void removeGroupAndStartNewOne(final DropboxTaskInfoGroup group) {
		if(DBG){
			Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] start ------");
			Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
		}
		// Removed from the list first so get(0) below can never pick this group again.
		mTaskInfoGroupsList.remove(group);
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if (DBG) Log.d("DropBox.java", "group.currentTask().isError():" + group.currentTask().isError());
		// The running task is cancelled only when it belongs to the removed group and that group's
		// current task failed.
		if ((mCurTask != null) && (mCurTask.getGroup().getUuid().equals(group.getUuid()))){
			if (group.currentTask().isError() == true){
				if (DBG) Log.d("DropBox.java", "removeGroupAndStartNewOne cancel mCurtask");
				mCurTask.cancel();
			}
		}
		if (DBG) Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size());
		if (mTaskInfoGroupsList.size() > 0) {
			TaskInfoGroup taskInfoGroup = mTaskInfoGroupsList.get(0);
			mCurTask = new DropBoxIOTask(taskInfoGroup.getContext(), (DropBoxTaskInfo)(taskInfoGroup.currentTask()));
			if (DBG) Log.d("DropBox.java", "  task file name = "
					+ mCurTask.taskInfo.getFileName());
			if (DBG) Log.d("DropBox.java", "  task status = "
					+ mCurTask.taskInfo.getStatus());
			// A paused head group becomes current but is not started.
			if(mCurTask.isPause() == false){
				executeTask(mCurTask);	
			}
		} else {
			// No groups left, so nothing is current.
			mCurTask = null;
		}
		if(DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
	}

	private void updateDirectory(DropBoxIOTask task, String srcPath) {
		// Only tasks after the current progress index are rewritten; finished children keep their
		// paths.
		for (int index = task.taskInfo.getGroup().getProgressIndex() + 1; index < task
				.getGroup().getCount(); index++) {
			DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(index);
			// Direct children of the folder just handled get its new path as both destination and
			// file id.
			if ((item.getParentPath()).equals(task.taskInfo.getSrcPath())) {
				item.setDstPath(srcPath);
				item.setFileId(srcPath);
				final DropBoxTaskInfo task2 = item;
				// The in-memory change is immediate; the database write is queued behind earlier
				// queued work.
				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskDstPath(task2, srcPath);
					}
				});
			}
		}
	}

	private void updateTaskDstPath(DropBoxTaskInfo item, String dstPath) {
		if (mDBProvider == null)
			return;
		String where = "(task_id = ?)";
		String[] whereArgs = { item.getTaskId() };
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_dst_path", dstPath);

		int count = mDBProvider.update("dropbox_resume_table",
				contentValues, where, whereArgs);
		// Zero rows updated is only logged; the in-memory path is already changed.
		if (count == 0) {
			Log.e("DropBox.java", "updateTaskDstPath failed, filename = " + item.fileName
					+ " dstPath = " + dstPath);
		}

		return;
	}

	private void executeTask(DropBoxIOTask task) {
		if(DBG){
			Log.d("DropBox.java", "----- [executeTask] start ------");
			Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.d("DropBox.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("DropBox.java", "----- [executeTask] end ------");
		}

		// 1 = upload, 0 = download
		if ( task.taskInfo.getTaskType() == 1) {
			executeUploadTask(task);
		} else if (task.taskInfo.getTaskType() == 0) {
			executeDownLoadTask(task);
		}
		return;
	}

	private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> mApi,
			MsgObj.FileObj[] copyFileObj, String targetFolder, DropboxTaskInfoGroup group)
			throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
			Exception {
		ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<DropBoxTaskInfo>();

		List<DropboxAPI.Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();
		DropboxAPI.Entry fileEntry;
		// All selected items are taken to share the first one's parent, and copyFileObj must not
		// be empty.
		String srcDst = copyFileObj[0].getFileParentPath();
		for (MsgObj.FileObj fileObj : copyFileObj) {
			if (DBG) Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
			fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
			filesEntry.add(fileEntry);
		}
		return expandFiles(mApi, filesEntry, taskInfos, targetFolder, srcDst, group);
	}

	private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> mApi,
			List<DropboxAPI.Entry> filesEntry, ArrayList<DropBoxTaskInfo> taskInfos, String parentPath, String srcDst, DropboxTaskInfoGroup group)
					throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
					Exception {

		if (DBG) Log.d("DropBox.java", "expandFiles 2");
		// Null or empty input returns the accumulator unchanged, which also ends the recursion.
		if (filesEntry == null || filesEntry.size() <= 0) {
			return taskInfos;
		}
		if (DBG) Log.d("DropBox.java", "expandFiles filesEntry.size():" + filesEntry.size());
		for (DropboxAPI.Entry entry : filesEntry) {
			// Strips the shared source prefix and re-roots under parentPath, e.g. srcDst "/A/",
			// entry "/A/b/c.txt", parentPath "/X" gives "/X/b/c.txt".
			String path = parentPath + "/" + entry.path.substring(srcDst.length());
			DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(0, group);
			newTaskInfo.setLastModifidTime(entry.modified);
			newTaskInfo.setFileName(entry.fileName());
			newTaskInfo.setFileId("");
			newTaskInfo.setDstPath(path);
			newTaskInfo.setDirectory(entry.isDir);
			newTaskInfo.setSrcPath(entry.path);
			if (!entry.isDir) {
				// Size is set for files only; folders keep the default.
				newTaskInfo.setSize(entry.bytes);
			}
			taskInfos.add(newTaskInfo);
			if (DBG) Log.d("DropBox.java", "entry.fileName():" + entry.fileName() + " path:" + path + " entry.isDir:" + entry.isDir);
			// Depth-first: a folder is added before its children, so parents always precede them
			// in the list, which updateDirectory relies on when it scans only later indices.
			if (entry.isDir) {
				// parentPath and srcDst stay the same on recursion; nesting is kept through the
				// full entry path.
				expandFiles(mApi, childList(mApi, entry.path), taskInfos, parentPath, srcDst, group);
			}
		}
		return taskInfos;
	}

	private List<DropboxAPI.Entry> childList(DropboxAPI<AndroidAuthSession> mApi, String filePath)
			throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
			Exception {
		DropboxAPI.Entry entry = mApi.metadata(filePath, 0, null, true, null);
		List<DropboxAPI.Entry> search = entry.contents;
		return search;
	}

	private boolean isFolderWritable(String fullPath) {
		boolean flag = false;
		try {
			if (DBG) Log.d("DropBox.java", "download fullPath:"+fullPath);
			// Writability is probed through a subfolder; a probe created here is deleted again, an
			// existing one is left in place.
			String extFolderPath = fullPath + File.separator + "probedir";
			if (DBG) Log.d("DropBox.java", "download path:"+extFolderPath);
			File extFolder = new File(extFolderPath);
			if (!extFolder.exists()) {
				extFolder.mkdirs();
				if (!extFolder.canWrite()) {
					Log.e("DropBox.java", "download file.canWrite():" + extFolder.canWrite());
					return flag;
				} else {
					if (DBG) Log.d("DropBox.java", "download file.canWrite()");
					extFolder.delete();
				}
			} else {
				if (!extFolder.canWrite()) {
					Log.e("DropBox.java", "download !file.canWrite()");
					return flag;
				}
			}
			flag = true;
		} catch (Exception e) {
			Log.e("DropBox.java", "download exception");
		}
		return flag;
	}
}
