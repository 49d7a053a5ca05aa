/*
 * Base class for asynchronous cloud operations that carry a request MsgObj and a reply Messenger,
 * and that report completion to a listener set by CloudHandler's dispatcher.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public abstract class CloudTask extends AsyncTask<Object, Integer, Object>{


    /**
     * Set by CloudHandler when it queues thumbnail tasks that target the same file as another
     * queued task.
     */
    private boolean mIsDuplicateTask = false;


    public interface isTaskRunningListener{
        public void onTaskFinsh(int hasAuth);
    }

    protected final MsgObj mMsgObj;

    protected final Messenger mReplyToMessenger;
    public CloudTask(MsgObj msgObj, Messenger replyTo) {
        mMsgObj = msgObj;
        mReplyToMessenger = replyTo;
    }
    public MsgObj getMsgObj(){
        return mMsgObj;
    }
    public Messenger getReplyToMessenger(){
        return mReplyToMessenger;
    }

    public boolean getIsDuplicateTask() {
        return mIsDuplicateTask;
    }
    public void setIsDuplicateTask(boolean isDup) {
        mIsDuplicateTask = isDup;
    }

    public isTaskRunningListener taskRunningListener;
    public void setOnTaskComplete(isTaskRunningListener isTaskRunningListener){
        taskRunningListener = isTaskRunningListener;
    }


    @Override
    protected void onPostExecute(Object v) {
        super.onPostExecute(v);
        if (taskRunningListener != null) {
            if(v != null && v instanceof UserRecoverableAuthIOException){
                taskRunningListener.onTaskFinsh(-1);
            }else if(v != null && v instanceof Boolean){
                Boolean v_b = (Boolean)v;
                if(v_b)
                    taskRunningListener.onTaskFinsh(1);
                else
                    taskRunningListener.onTaskFinsh(0);
            }else{
                taskRunningListener.onTaskFinsh(0);
            }
        }
    }
}
