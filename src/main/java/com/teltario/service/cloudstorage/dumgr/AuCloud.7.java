package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Cloud back end that keeps a queue of task groups, runs at most one task at a time through
 * mCurTask and mirrors groups and tasks into aucloud_task_group_table and aucloud_resume_table.
 */
public class AuCloud extends CloudBase {

	private static final boolean DBG = MgrLog.DBG;


	/**
	 * A task group that also carries a token; the token is stored as group_token, and a group read
	 * back without one is discarded.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public AuCloudTaskInfoGroup(Context ctx, String id, String key) {
			// The cloud type comes from the enclosing AuCloud instance, so a group can only be
			// created through one.
			super(ctx, AuCloud.this.getCloudType(),id);
			token = key;
			
		}
		public String getToken() {
			return token;
		}
		
		public void setToken(String token) {
			this.token = token;
		}
	}


    private AuCloudIOTask mCurTask;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private DBProvider mDBProvider;
    
    /**
     * Returns false for an empty array; name must not be null because equals is called on it.
     */
    private boolean isContainsAccountName(Account[] al, String name){
    	for(int i =0 ; i < al.length; i++){
    		if(name.equals(al[i].name))
    			return true;
    	}
    	return false;
    }

    @Override
	void onSdcardRemoved(Context ctx, ArrayList<String> mRemovedSdcardList){
    	if(DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] start ------");
    	if(DBG) Log.d("AuCloud.java", "mRemovedSdcardList.size:"+mRemovedSdcardList.size());
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}
		boolean needToStartNewTask = false;
		// For each group, the path checked against the removed cards is the destination for a
		// download and the source for an upload, taken from the group's current task.
		if( mTaskInfoGroupsList.size() > 0  ){
		   for(int i=0; i<mTaskInfoGroupsList.size(); i++){
			  AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
			  String path ="";
			  // downloads are written to the destination path, uploads read from the source path
			  if(curGroup.currentTask().getTaskType()==0){
				  path = curGroup.currentTask().dstPath;
			  }else{
				  path = curGroup.currentTask().srcPath;
			  }
			  if(isRemoveGroup(mRemovedSdcardList,path)){
				   if(DBG) Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
				   // Only when the removed group owns the running task is that task cancelled and
				   // a replacement needed; other groups are just dropped.
				   if ((mCurTask != null) && (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))) {
						if(DBG) Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
						needToStartNewTask = true;
						mCurTask.cancel();
						// A cancelled download will not resume, so its partial temp file is
						// deleted; the delete result is only logged.
						if(mCurTask.taskInfo.getTaskType()==0){
				    		File file = new File(mCurTask.taskInfo.getTmpPath());
				            boolean success=file.delete();
				    		if(DBG) Log.d("AuCloud.java", "isSuccess:"+success);
						}
				   }
				   // The listener gets the same state code 2 that cancel() sends, before the group
				   // is removed.
				   sendOnTaskStateChanged(curGroup.currentTask(), 2);
				   removeGroup(curGroup);
			  }else{
				  if(DBG) Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:"+path);
			  }
			}   
		}
		if(DBG) Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + " isStartNewTask:"+needToStartNewTask );
		// The first remaining group becomes current, but it is executed only if it is not paused;
		// with no groups left mCurTask is cleared.
		if( mTaskInfoGroupsList.size() > 0 ) {
			if(needToStartNewTask){
				AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AuCloudIOTask(curGroup.getContext() ,(AuCloudTaskInfo)curGroup.currentTask());
				if(DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus() );
				if(!mCurTask.isPause()) executeTask(mCurTask);
			}else{
				if(DBG) Log.d("AuCloud.java", "don't need to start new task!");
			}			
		}else{
			mCurTask = null;
		}
		if(DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");
    }

	@Override
    void cancel(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [cancel] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}
        // A null or empty taskId does nothing. The search stops at the first group holding a child
        // with that id, and the whole group is removed, not just that child.
        if(mTaskInfoGroupsList.size()>0){
           if (taskId != null && taskId.length()>0 ){
              boolean bFound = false;
              for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	  TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	  for(int j=0; j<node.getCount();j++){
            		  if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		  if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					  if( node.getChildAt(j).getTaskId().equals(taskId)){
						bFound=true;
						if(DBG) Log.d("AuCloud.java", "cancel notify cancel action");
						sendOnTaskStateChanged(node.getChildAt(j), 2);
						break;
					  }
            	  }
            	  if(bFound){
            	  	  if(DBG) Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
    				  // If the matched group owns the running task, the task is cancelled, a
    				  // download's temp file deleted and the next group started; otherwise the
    				  // group is removed without touching mCurTask.
    				  if(mCurTask.getGroup().getUuid().equals(node.getUuid())){
    					   if(DBG) Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
    					   if(mCurTask!= null){
    						   mCurTask.cancel();
    						   if(mCurTask.taskInfo.getTaskType()==0){
                               		File file = new File(mCurTask.taskInfo.getTmpPath());
                               		boolean sucess=file.delete();
                               		if(DBG) Log.d("AuCloud.java", "isSuccess:"+sucess);
    						   }
    					   }
    					   removeGroupAndStartNewOne((AuCloudTaskInfoGroup)node);
    				  }else{
    					   if(DBG) Log.d("AuCloud.java", "cancel removeGroup");
    					   removeGroup((AuCloudTaskInfoGroup)node);
    				  }
    				  break;
            	  }else{
            		  if(DBG) Log.d("AuCloud.java", "  bFound == false");
            	  }
              }
           }
        }
        if(DBG) Log.d("AuCloud.java", "----- [cancel] end ------");
    }

	@Override
    void pause(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [pause] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
				Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}

		// Pausing the running task acts only if it matches taskId and is not already paused.
		if( mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()){		
           if(DBG) Log.d("AuCloud.java", " @@ found @@ ");
		   mCurTask.pause();
		   // A paused download gets a clone with cached cleared, swapped into its group at the
		   // progress index and wrapped in a new AuCloudIOTask, so a later resume executes a fresh
		   // task object rather than the paused one.
		   if(mCurTask.isDownLoadTask()){
		   		AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();
				taskInfo.cached = false;
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
		   }
		} else {
		  // For a task that is not running, status 3 is set on its group's current task, which may
		  // be a different child than the one whose id matched.
		  if(mTaskInfoGroupsList.size() > 0 ){
			  if( taskId != null && taskId.length()>0 ){
				  boolean bFound = false;
				  for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	      TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	      for(int j=0; j<node.getCount();j++){
            		      if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		      if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					      if( node.getChildAt(j).getTaskId().equals(taskId)){
						     bFound=true;
						     break;
					      }
            	      }
            	      if(bFound){
            	  	      if(DBG) Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
            	  	      AuCloudIOTask aucloudTask = new AuCloudIOTask(node.getContext() ,(AuCloudTaskInfo)node.currentTask());
						  aucloudTask.setStatus(3,false);
    				      break;
            	      }else{
            		      if(DBG) Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
            	      }
                  }
			  }
	      }
		}
        if(DBG) Log.d("AuCloud.java", "----- [pause] end ------");
	}
	
	@Override
	void resume(String taskId) {
		if(DBG) Log.d("AuCloud.java", "----- [resume] start ------");
		if(DBG) Log.d("AuCloud.java", "  taskId = " + taskId);
		if(DBG){
			if( mCurTask != null ){
				Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus() );
				Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("AuCloud.java", "  mCurTask = null" );
			}
		}

		// Only a current task that matches, is not cancelled and is not already running is resumed
		// and executed; otherwise status 4 is set on the matching group's current task without
		// executing it.
		if( mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()){		
		   mCurTask.resume();
		   executeTask(mCurTask);
		} else {
		  if(mTaskInfoGroupsList.size() > 0 ){
			  if( taskId != null && taskId.length()>0 ){
				  boolean bFound = false;
				  for(int i=0; i<mTaskInfoGroupsList.size(); i++){
            	      TaskInfoGroup node=mTaskInfoGroupsList.get(i);
            	      for(int j=0; j<node.getCount();j++){
            		      if(DBG) Log.d("AuCloud.java", "taskId="+taskId +" curGroup.getCount():"+node.getCount()+" curGroup.getUuid:"+node.getUuid());
            		      if(DBG) Log.d("AuCloud.java", "taskid:" +node.getChildAt(j).getTaskId() + " name:" + node.getChildAt(j).getFileName() );
					      if( node.getChildAt(j).getTaskId().equals(taskId)){
						     bFound=true;
						     break;
					      }
            	      }
            	      if(bFound){
            	  	      if(DBG) Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
            	  	      AuCloudIOTask aucloudTask = new AuCloudIOTask(node.getContext() ,(AuCloudTaskInfo)node.currentTask());
						  aucloudTask.setStatus(4,false);
    				      break;
            	      }else{
            		      if(DBG) Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
            	      }
                  }
			  }
	      }
		}
        if(DBG) Log.d("AuCloud.java", "----- [resume] end ------");
	}


    /**
     * The stored state is read from task.taskInfo.status; newStatus appears only in the failure
     * log.
     */
    private void updateTaskStatus(AuCloudIOTask task, int newStatus){
		if(mDBProvider != null){
			String whereClause = "(task_id = ?)";
			String[] whereArgs = new String[]{task.taskInfo.getTaskId()};

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);

			if(DBG) Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);

			// progress and upload url are kept so the task can be resumed later
			if( task.taskInfo.status == 6 || task.taskInfo.status == 3){
				if(DBG) Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
				values.put("task_progress", task.taskInfo.progress );
				values.put("task_upload_url", task.taskInfo.uploadUrl );
			}

			int d = mDBProvider.update("aucloud_resume_table", values, whereClause, whereArgs);
			// Zero rows updated means no row has this task_id, for example when the task was never
			// written by writeTaskToDB.
			if(d == 0){
				Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
    }
    
    /**
     * Inserts or updates the group row keyed by group_uuid; the existence query decides which. On
     * failure it returns before the end log.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group){
		if(DBG) Log.d("AuCloud.java", "---- writeGroupToDB() start ----");
		if(mDBProvider != null){

			String whereClause = "(group_uuid = ?)";
			String[] whereArgs = new String[]{group.getUuid()};
			
			Cursor cur = mDBProvider.query("aucloud_task_group_table",
										   ConstantValue.COLS_AUCLOUD_TASK_GROUP,
										   whereClause,
										   whereArgs,
										   null,
										   null,
										   null);
			boolean checkExit = false;

			if (cur != null) {
				if (cur.moveToNext()){
					checkExit = true;
				}
				if( cur!=null )cur.close();
			}

			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			values.put("group_file_size",  group.getTotalFileSize(false));
			values.put("group_app_name",  group.getAppName());
			values.put("group_app_type",  group.getAppType());
			values.put("group_account_name",  group.getAccountName());

			if(DBG) Log.d("AuCloud.java", "  group.getId()    ="  + group.getUuid());
			if(DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) ="  + group.getTotalFileSize(false));
			if(DBG) Log.d("AuCloud.java", "  group.getAppName() ="  + group.getAppName());
			if(DBG) Log.d("AuCloud.java", "  group.getAppType() ="  + group.getAppType());
			if( !checkExit ){
				long d = mDBProvider.insert("aucloud_task_group_table", values);
				if(d < 0){
					Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
					return;
				}
			}else{
				int d = mDBProvider.update("aucloud_task_group_table", values, whereClause, whereArgs);
				if(d == 0){
					Log.e("AuCloud.java", "writeGroupToDB, update db fail");
					return;
				}
			}
		}
		if(DBG) Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
    }
    
    /**
     * Every child is inserted as a new row with no existence check, so writing the same group
     * twice duplicates its task rows. All inserts share one writable database handle.
     */
    private void writeTaskToDB(AuCloudTaskInfoGroup group){
		if(mDBProvider != null){
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			for( int i=0; i<group.getCount(); i++ ){
				AuCloudTaskInfo taskInfo =(AuCloudTaskInfo)group.getChildAt(i);
				ContentValues values = new ContentValues();
				values.put("task_id", taskInfo.taskId);
				values.put("task_state", taskInfo.status);
				values.put("task_type", taskInfo.taskType);
				values.put("directory", taskInfo.isDirectory?1:0);
				values.put("file_scr_path", taskInfo.srcPath);
				values.put("file_tmp_path", taskInfo.tmpPath);
				values.put("file_parent_path", taskInfo.parentPath);
				values.put("file_size", taskInfo.size);
				values.put("file_name", taskInfo.fileName);
				values.put("file_id", taskInfo.fileId);
				values.put("task_group_uuid", taskInfo.getGroup().getUuid());
				values.put("task_msg_id", taskInfo.msgId);
				values.put("task_progress", taskInfo.progress);
				values.put("task_upload_url", taskInfo.uploadUrl);
				values.put("file_dst_path", taskInfo.dstPath);
				long d = mDBProvider.insert(db, "aucloud_resume_table", values);
				// The first failed insert stops the loop; rows already inserted for earlier
				// children stay in the table.
				if (d < 0) {
					Log.e("AuCloud.java", "insert db fail");
					return;
				}
			}
		}
    }
    

    /**
     * Deletes by the row _id because an invalid group may have no uuid to match on.
     */
    private void removeGroupFomeDbByID(int groupID){
		if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID for " + groupID);
		if(mDBProvider != null){
			String whereClause = "(_id = ?)";
			String[] whereArgs = new String[]{""+groupID};
			int d = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + d);
		}
    }

    private void removeGroupFomeDbByUUID(String groupUID){
		if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + groupUID);
		if(mDBProvider != null){
			String whereClause = "(group_uuid = ?)";
			String[] whereArgs = new String[]{groupUID};
			int d = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + d);
		}
    }

    /**
     * Deletes every task row of the group in aucloud_resume_table; the group row itself is left
     * alone.
     */
    private void removeTaskByGroupUUId(String groupId){
		if(DBG) Log.d("AuCloud.java", "removeTaskByGroupId for " + groupId);
		if(mDBProvider != null){
			String whereClause = "(task_group_uuid = ?)";
			String[] whereArgs = new String[]{groupId};
			int d = mDBProvider.delete("aucloud_resume_table", whereClause, whereArgs);
			if(DBG) Log.d("AuCloud.java", "removeTaskByGroupId lines = " + d);
		}
    }

    /**
     * Rebuilds the groups from the database, reading each group's tasks as well; a group is kept
     * only if it has a uuid, a token and at least one task.
     */
    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context ctx){
    	ArrayList<AuCloudTaskInfoGroup> list = new ArrayList<AuCloudTaskInfoGroup>();
		if(mDBProvider != null){
			String selection = null;
			String[] selectionArgs = null;
			Cursor cur = mDBProvider.query("aucloud_task_group_table",
										   ConstantValue.COLS_AUCLOUD_TASK_GROUP,
										   selection,
										   selectionArgs,
										   null,
										   null,
										   null);
			// groups without a uuid, token or tasks are removed from the database afterwards
			ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
			// Kept in step with invalidGroups so that index i of both lists refers to the same
			// row.
			ArrayList<String> invalidUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					// Column indexes 0 to 6 must follow the order of
					// ConstantValue.COLS_AUCLOUD_TASK_GROUP.
					int groupID = cur.getInt(0);
					String groupUUID = cur.getString(1);
					String token = cur.getString(2);
					long totalFileSize = cur.getLong(3);
					String appName = cur.getString(4);
					int appType = cur.getInt(5);
					String account_name = cur.getString(6);
					if(groupUUID == null || groupUUID.length() == 0 || token == null || token.length() == 0){
						Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(groupID);
						invalidUUIDs.add(groupUUID);
					} else{
						AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(ctx, groupUUID, token); 
						newGroup.setTotalFileSize(totalFileSize);
						newGroup.setAppName(appName);
						newGroup.setAppType(appType);
						newGroup.setAccountName(account_name);
						readTaskFromDB(newGroup);
						// A valid group whose task rows come back empty is still treated as
						// invalid and deleted.
						if(newGroup.getCount() > 0){
							list.add(newGroup);
						} else {
							invalidGroups.add(groupID);
							invalidUUIDs.add(groupUUID);
							Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
						}
					}
				}
			}
			if(cur != null){
				cur.close();
			}

			if(DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			// Deletion happens only after the cursor is closed, so the query being read is never
			// modified. Task rows are removed only when the uuid is non-empty, because they are
			// matched by task_group_uuid.
			if(invalidGroups.size() > 0) {
				for(int i = 0; i < invalidGroups.size(); i++){
					int id = invalidGroups.get(i);
					String uuid = invalidUUIDs.get(i);
					if(DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
					removeGroupFomeDbByID(id);
					if(uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}
		return list;
    }
}
