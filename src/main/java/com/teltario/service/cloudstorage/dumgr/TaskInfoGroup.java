/*
 * Keeps an ordered list of TaskInfo objects that are processed one after another, with a cursor
 * (mProgressIndex) and byte totals for progress. The cursor starts at -1. moveToFrist or nextTask
 * positions it, currentTask reads it, and hasNext tells whether another child follows.
 * mProgressSize grows by each finished file's size as the cursor leaves it. mFilesTotalSize holds
 * the sum of all file sizes; refreshTotalFileSize rebuilds it and replaceTask adjusts it. No
 * method is synchronized.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class TaskInfoGroup {
    private Context mContext;
    private String mUuid;
    private int mProgressIndex;
    private ArrayList<TaskInfo> mTaskInfos = new ArrayList<TaskInfo>();
    private long mProgressSize;
    private int mStorageType;
    private long mFilesTotalSize = 0;
    private int appType;
    private String accountName;
    private String appName;
    private boolean isShowNotificationBar;
    
    public Context getContext() {
        return mContext;
    }

    public String getUuid() {
        return mUuid;
    } 
    
    public int getStorageType() {
        return mStorageType;
    }
    
    public TaskInfo getChildAt(int index) {
        return mTaskInfos.get(index);
    }

    public int getCount() {
        return mTaskInfos.size();
    }
    
    /**
     * Sums size over non-directory children only and caches the result. For example, files of 100
     * and 250 plus a folder give 350.
     */
    public long refreshTotalFileSize(){
        mFilesTotalSize = 0;
        for(TaskInfo taskInfo : mTaskInfos){
            if(!taskInfo.isDirectory){
                mFilesTotalSize += taskInfo.size;
            }
        }
        return mFilesTotalSize;
    }
    
    /**
     * With false this returns the cached value. addTask and removeTask do not update that value.
     */
    public long getTotalFileSize(boolean brefresh){
        return brefresh ?  refreshTotalFileSize() : mFilesTotalSize;
    }
    
    public void setTotalFileSize(long filesize){
         mFilesTotalSize = filesize;
    }
    
    public void addTask(TaskInfo taskInfo) {
        mTaskInfos.add(taskInfo);
    }

    public void removeTask(TaskInfo taskInfo) {
        mTaskInfos.remove(taskInfo);
    }
    
    public void setProgressIndex(int progressIndex){
        mProgressIndex = progressIndex;
    }

    public int getProgressIndex(){
        return mProgressIndex;
    }
    
    public void setProgressSize(long progressSize){
        mProgressSize = progressSize;
    }
    
    public long getProgressSize(){
        return mProgressSize;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    
    public boolean isShowNotificationBar() {
        return isShowNotificationBar;
    }

    public void setShowNotificationBar(boolean isShowNotificationBar) {
        this.isShowNotificationBar = isShowNotificationBar;
    }

    public TaskInfoGroup(Context context, int storageType, String uuid) {
        mStorageType = storageType;
        mUuid = uuid;
        // While the cursor is -1, currentTask returns null and hasNext returns false.
        mProgressIndex = -1;
        mProgressSize = 0;
        mContext = context;
    }

    public void removeAll(){
        mTaskInfos.clear();
        mProgressIndex = -1;
        mProgressSize = 0;
        mFilesTotalSize = 0;
    }

    public void moveToFrist(){
        if(getCount()>0) {
            mProgressIndex = 0;
        } else {
            mProgressIndex = -1;
        }
    }
    
    public TaskInfo currentTask(){
        if(getCount()>0 && mProgressIndex >= 0 && mProgressIndex < getCount()) {
               return getChildAt(mProgressIndex);
        }
        return null;
    }

    public boolean hasNext(){
        // An index of -1 gives false even when children exist, and so does the last index.
        if(getCount() > 0 && mProgressIndex >= 0 && mProgressIndex < getCount()-1){
            return true;
        }
        return false;
    }

    /**
     * Advances the cursor and adds the size of the file task being left. From -1 it moves to 0 and
     * adds nothing; from 0 it moves to 1 and adds child 0's size. With three children, from index
     * 2 it reaches 3, clamps there and returns null, so the last child's size is never added.
     */
    public TaskInfo nextTask(){
        if(getCount() > 0){
            int t = mProgressIndex;
            mProgressIndex++;
            if(mProgressIndex < getCount()){
                if(t >= 0 && !getChildAt(t).isDirectory()){
                    mProgressSize += getChildAt(t).getSize();
                }
                return getChildAt(mProgressIndex);
            } else {
                mProgressIndex = getCount();
            }
        }
        return null;
    }
    
    /**
     * The index must be in range or the list throws. When the new task is a file, the total swaps
     * the old size for the new one: 350 with old 100 and new 180 becomes 430. A null taskInfo does
     * nothing.
     */
    public void replaceTask(int index, TaskInfo taskInfo) {
        if (taskInfo != null) {
            TaskInfo info = mTaskInfos.get(index);
            if (info != null && !taskInfo.isDirectory()) {
                mFilesTotalSize -= info.size;
                mFilesTotalSize += taskInfo.size;
            }
            mTaskInfos.set(index, taskInfo);
        }
    }
    
    static String createGroupId() {
        return UUID.randomUUID().toString();
    }
}
