/*
 * Base AsyncTask for user requests. It holds the user context, request MsgObj and reply messenger,
 * and records when the task was created. Its send helpers stamp a result or error onto the MsgObj
 * and post it as a Message, with the subclass's response type, to the user context's remote
 * storage service handler. Lifecycle hooks report completion to an optional listener.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserTasks extends AsyncTask<Object, Integer, Integer> {

	private static final String TAG = "UserTasks.java";
	/**
	 * Callback for when a task ends. The argument is false only when the task returned 6005, and
	 * true on cancellation or any other result.
	 */
	public static interface isTaskRunningListener{
		public void onTaskFinsh(boolean task);  
	}
	protected final UserContext mUserContext;
	protected final MsgObj mMsgObj;
	protected final Messenger mReplyToMessenger;
	public Time buildTime;
	public isTaskRunningListener taskRunningListener;
	public UserTasks(UserContext usercontext, MsgObj msgobj,
			Messenger relayto){
		mUserContext = usercontext;
		mMsgObj = msgobj;
		mReplyToMessenger = relayto;
		buildTime = new Time();
		// The creation time is recorded when the task is constructed, not when it runs.
		buildTime.setToNow();		
	}
	
	public UserContext getUserContext() { return mUserContext; }
	
	public MsgObj getMsgObj() { return mMsgObj; }

	public Messenger getReplyToMessenger() { return mReplyToMessenger; }
	
	/**
	 * Separate from the result code that the send helpers place on the MsgObj.
	 */
	private int mResultCode;
	public int getResultCode() { return mResultCode; }
	
	protected void setResultCode(int resultCode) { this.mResultCode = resultCode; }
	
	/**
	 * Used as the Message what code for every reply built by the send helpers.
	 */
	abstract int getResponseType();
	
	public boolean isTunnelConnectionTask() {
		// True for every subclass of UserConnectionTask.
		return (this instanceof UserConnectionTask);
	}

	public void setOnTaskComplete(isTaskRunningListener runningtask) {
		taskRunningListener = runningtask;
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, this.getClass().getName() + "onCancelled()");
		// A cancelled task reports true to the listener.
		if (taskRunningListener != null) {
			taskRunningListener.onTaskFinsh(true);
		}
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Integer result) {
		Log.d(TAG, this.getClass().getName() + "onCancelled() result=" + result);
		if (taskRunningListener != null)
			taskRunningListener.onTaskFinsh(true);
		super.onCancelled(result);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, this.getClass().getName() + "onPostExecute() result="
				+ result);
		super.onPostExecute(result);
		if (taskRunningListener != null) {
			// Example: RenameFile returning 6005 (missing config or API failure) reports false,
			// while an error such as 999 still reports true.
			if (result.intValue() == 6005)
				taskRunningListener.onTaskFinsh(false);
			else
				taskRunningListener.onTaskFinsh(true);
		}
	}

	/**
	 * Marks the MsgObj with result -1 and the given error code, then posts it with the reply
	 * messenger attached. A null MsgObj is only logged.
	 */
	protected void sendErrorMessage(int errorCode) {
		if( getMsgObj() == null ){
			Log.d(TAG, "in sendErrorMessage,msgObj is null!");
		}else{
			getMsgObj().setResultCode(-1);
			getMsgObj().setErrMsg(errorCode);
			Message reply = Message.obtain(null, getResponseType(),
					getMsgObj());
			reply.replyTo = getReplyToMessenger();
			getUserContext().getmRemoteStorageServiceHandler().sendMessage(reply);
		}
	}
	
	/**
	 * Clears the error code to 0 and sets the given result before posting, the counterpart of
	 * sendErrorMessage.
	 */
	protected void sendCallbackMessage(int resultCode) {
		if( getMsgObj() == null ){
			Log.d(TAG, "in sendCallbackMessage,msgObj is null!");
		}else{
			getMsgObj().setResultCode(resultCode);
			getMsgObj().setErrMsg(0);
			Message reply = Message.obtain(null, getResponseType(),
					getMsgObj());
			reply.replyTo = getReplyToMessenger();
			getUserContext().getmRemoteStorageServiceHandler().sendMessage(reply);
		}
	}
	 
	/**
	 * Public entry that sends an error reply through the same path as sendErrorMessage.
	 */
	public void onError(int errCode) {
		sendErrorMessage(errCode);
	}
}
