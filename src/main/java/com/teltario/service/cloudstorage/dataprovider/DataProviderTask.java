/*
 * An AsyncTask whose background step only starts a HandlerThread, builds a DataProviderHandler and
 * a Messenger over it, hands the app and task Messengers to the handler, and releases a latch.
 * DataProviderManager waits on that latch through getTaskDpMessenger and then sends the request.
 * destroy quits the thread's looper and calls the finish listener, which frees the manager's slot.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataProviderTask extends AsyncTask<Object, Integer, Object> {

	private static final String LOG_TAG = "DataProviderTask";
	private Messenger mDpTaskMessenger;
	private HandlerThread mHandlerThread;
	private ContentResolver mContentResolver;
	private Context mContext;
	private DataProviderHandler mDpTaskHandler;
	private Messenger mCFSTaskMessenger;
	private Messenger mAppMessenger;
	private Bundle mData;
	private int mMsgWhat;
	public isTaskRunningListener taskRunningListener;
	/**
	 * Counted down once, in doInBackground; getTaskDpMessenger waits on it.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	public interface isTaskRunningListener {
		public void onTaskFinsh(int result);
	}

	public DataProviderTask(Messenger messenger, Messenger cfsMessenger,
			ContentResolver cResolver, Context ctContext, int msgWhat, Bundle data) {
		this.mAppMessenger = messenger;
		this.mCFSTaskMessenger = cfsMessenger;
		this.mContentResolver = cResolver;
		this.mContext = ctContext;
		this.mData = data;
		this.mMsgWhat = msgWhat;
	}

	public void setOnTaskComplete(isTaskRunningListener isTaskRunningListener) {
		this.taskRunningListener = isTaskRunningListener;
	}

	/**
	 * Blocks until doInBackground has run; after the count-down, await returns at once.
	 */
	public Messenger getTaskDpMessenger() throws InterruptedException {
		while(mDpTaskMessenger == null)
			latch.await();
		return mDpTaskMessenger;
	}

	public int getMsgWhat() {
		return mMsgWhat;
	}

	public Bundle getData() {
		return mData;
	}

	public HandlerThread getHandlerThread() {
		return mHandlerThread;
	}

	/**
	 * The listener always receives 0 here. Because doInBackground returns as soon as the Messenger
	 * exists, a task ends for the manager only when destroy runs.
	 */
	public void destroy(){
		if(mHandlerThread.getLooper() != null) {
			Log.d(LOG_TAG, "HandlerThread quit");
			mHandlerThread.getLooper().quit();
		}
		if(this.taskRunningListener != null) this.taskRunningListener.onTaskFinsh(0);
	}
	@Override
	protected Object doInBackground(Object... params) {
		Log.d(LOG_TAG,"new task name:"+ Thread.currentThread().getName() + "; id :"+Thread.currentThread().getId());
		mHandlerThread = new HandlerThread(LOG_TAG);
		mHandlerThread.start();

		mDpTaskHandler = new DataProviderHandler(mCFSTaskMessenger,
				mContentResolver, mContext, this);
		mDpTaskMessenger = new Messenger(mDpTaskHandler);
		mDpTaskHandler.setAppMessenger(mAppMessenger, mDpTaskMessenger);
		// Release callers waiting in getTaskDpMessenger
		latch.countDown();
		return null;
	}

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
