/*
 * Holds the state of one download or upload task: its id, paths, byte counters, retry count,
 * status and error details, plus the request message and reply Messenger it answers to. A task may
 * belong to a TaskInfoGroup, and isFirst asks that group whether this object sits at index 0. The
 * counters and status are volatile, so a worker thread's writes are visible to readers on other
 * threads without locking. Only some fields cross a Parcel, and the rest are left at their
 * defaults on the receiving side.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.UUID;

public class TaskInfo implements Parcelable{
    /**
     * Values for taskType. They are compile-time constants, so they are reached as
     * TaskType.DOWNLOAD without an instance.
     */
    public class TaskType{
        public static final int DOWNLOAD = 0;
        public static final int UPLOAD = 1;
    };
    /**
     * The owning group, or null for a standalone task. It is set only by the constructor and is
     * never parcelled.
     */
    protected TaskInfoGroup group;
    protected int storageType;
    protected String taskId;
    protected String msgId;
    protected String fileName = "";
    protected String srcPath = "";
    protected String tmpPath = "";
    protected String dstPath = "";
    protected String lastModifidTime;
    /**
     * Volatile counters written by the transfer thread while other threads read them for progress.
     * Each single read or write is atomic, but a read-modify-write sequence is not.
     */
    protected volatile long progress = 0;
    protected volatile long size = 0;
    protected volatile long offset = 0;
    protected volatile int tryCounter = 0;
    protected volatile long speed = 0;
    protected volatile boolean isNewTask = true;
    protected int taskType;
    protected boolean isDirectory;
    protected String errorMsg = "";
    /**
     * Starts at 0. isRunning, isCancel, isStop and isError test for 1, 2, 5 and 6.
     */
    protected volatile int status;
    protected int errorCode;
    protected MsgObj.FileObj[] copyfile;
    protected MsgObj.FileObj copyDir;
    protected Messenger replyto; 
    protected MsgObj msgObj;
    public Messenger getReplyto() {
        return replyto;
    }

    public void setReplyto(Messenger replyto) {
        this.replyto = replyto;
    }

    public MsgObj getMsgObj() {
        return msgObj;
    }

    public void setMsgObj(MsgObj msgObj) {
        this.msgObj = msgObj;
    }

    /**
     * A random UUID string gives distinct ids even for tasks created at the same instant.
     * setTaskId can replace it later.
     */
    static String createTaskId() {
        return UUID.randomUUID().toString();
    }
    
    public TaskInfo(int taskType, int storageType) {
        this(taskType, storageType, null);
    }
    
    /**
     * The group is only referenced here. The caller must still call addTask on it before isFirst
     * or the group cursor can see this task.
     */
    public TaskInfo(int taskType, int storageType, TaskInfoGroup taskInfoGroup) {
        this.taskId = createTaskId();
        this.taskType = taskType;
        this.storageType = storageType;
        this.status = 0;
        this.group = taskInfoGroup;
    }
    
    public TaskInfoGroup getGroup() {
        return group;
    }

    /**
     * Compares by reference, so it is true only for this exact object at index 0. A standalone
     * task or an empty group gives false, and the count check stops getChildAt from throwing.
     */
    public boolean isFirst() {
        return group != null && group.getCount() > 0 && group.getChildAt(0) == this;
    }
    
    public int getTaskType() {
        return taskType;
    }
    
    public int getStorageType() {
        return storageType;
    }
    
    public String getTaskId() {
        return taskId;
    }
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getSrcPath() {
        return this.srcPath;
    }
    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }
    
    public String getTmpPath() {
        return this.tmpPath;
    }
    
    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }
    
    public String getDstPath() {
        return this.dstPath;
    }
    
    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }
    
    public long getProgress() {
        return this.progress;
    }
    
    public void setProgress(long progress) {
        this.progress = progress;
    }
    
    public long getSize() {
        return this.size;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    public long getOffset() {
        return this.offset;
    }
    
    public void setOffset(long offset) {
        this.offset = offset;
    }
    
    public int getTryCounter() {
        return this.tryCounter;
    }
    
    public void setTryCounter(int tryCounter) {
        this.tryCounter = tryCounter;
    }
    
    public long getSpeed() {
        return this.speed;
    }
    
    public void setSpeed(long speed) {
        this.speed = speed;
    }
    
    public boolean isNewTask() {
        return this.isNewTask;
    }
    
    public void setNewTask(boolean isNewTask) {
        this.isNewTask = isNewTask;
    }

    public boolean isDirectory() {
        return isDirectory;
    }
    
    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getLastModifidTime() {
        return lastModifidTime;
    }
    
    public void setLastModifidTime(String lastModifidTime) {
        this.lastModifidTime = lastModifidTime;
    }
    
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isRunning() {
        return status == 1;
    }

    public boolean isCancel() {
        return status == 2;
    }

    public boolean isStop() {
        return status == 5;
    }

    public boolean isError() {
        return status == 6;
    }

    public boolean isDownLoadType(){
        return getTaskType() == TaskType.DOWNLOAD;
    }
    
    public boolean isUpLoadingType(){
        return getTaskType() == TaskType.UPLOAD;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side shifts
     * every later value. Unread fields keep their defaults: taskType is 0, so isDownLoadType is
     * true on the copy, and group, msgObj and replyto are null.
     */
    private TaskInfo (Parcel in) {
        storageType = in.readInt();
        taskId = in.readString();
        fileName = in.readString();
        dstPath = in.readString();
        progress = in.readLong();
        size = in.readLong();
        status = in.readInt();
        errorMsg = in.readString();
        errorCode = in.readInt();
        speed = in.readLong();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(storageType);
        parcel.writeString(taskId);
        parcel.writeString(fileName);
        parcel.writeString(dstPath);
        parcel.writeLong(progress);
        parcel.writeLong(size);
        parcel.writeInt(status);
        parcel.writeString(errorMsg);
        parcel.writeInt(errorCode);
        parcel.writeLong(speed);
    }
    
    /**
     * Lets Bundles and Messages rebuild TaskInfo objects, delegating to the private Parcel
     * constructor.
     */
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        
        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
        
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }
    };

    public MsgObj.FileObj getCopyDir() {
        return copyDir;
    }
    public void setCopyDir(MsgObj.FileObj copyDir) {
        this.copyDir = copyDir;
    }
    public MsgObj.FileObj[] getCopyfile() {
        return copyfile;
    }
    public void setCopyfile(MsgObj.FileObj[] copyfile) {
        this.copyfile = copyfile;
    }
    public String getMsgId() {
        return msgId;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }   
}
