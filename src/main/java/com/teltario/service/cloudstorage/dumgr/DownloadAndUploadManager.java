/*
 * Runs the transfer side of the cloud storage service: it forwards download, upload and cancel
 * requests carried in Messages to the CloudBase chosen by storage type. As the EventCallback of
 * every CloudBase, it turns task events into status notifications, in-package broadcasts to
 * ProgressInfoActivity and reply Messages posted to the service Handler. One shared instance is
 * set up by init, which stores the Context and service Handler, registers itself with each cloud
 * and registers three BroadcastReceivers; destroy undoes this and clears the notification of each
 * storage type. Notification work is posted to an internal Handler that reconfigures one shared
 * NotificationCompat.Builder for each message, so a message that sets no progress reuses the
 * builder's last value. The receivers relay pause, resume and cancel commands, network
 * reconnection and storage removal back to the clouds.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.util.ArrayList;

public class DownloadAndUploadManager implements CloudBase.EventCallback {
    private static final String TAG = "DownloadAndUploadManager";
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Created lazily by getInstance; every caller shares this one instance together with its
     * receivers, listeners and notification state.
     */
    private static DownloadAndUploadManager mDownloadAndUploadManager = null;
    
    private Context mContext = null;
    
    /**
     * Service Handler passed to init. It receives every reply Message built by
     * responseToCloudStorageService and is also handed to each cloud's initDb and to
     * HomeCloudManager.init. While it is null, replies are dropped and only logged.
     */
    private Handler mCloudStorageServiceHandler = null;
	private PendingIntent pIntent = null;
    private NotificationManager notificationManager = null;
	/**
	 * Single builder created in init and reused by every notification message of every storage
	 * type. Fields a message does not set keep the values of the previous message, and it is null
	 * until init runs.
	 */
	NotificationCompat.Builder builder = null;
    
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getInstance, and all notification posting happens there. msg.what selects the
     * action: 0 sets progress and timestamp and posts, 1 sets progress and posts, 2 cancels, and 3
     * posts with whatever progress the builder already holds. Cases 0, 1 and 3 post only while
     * isUpdateNotification is true.
     */
    private Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {  
            Bundle b = msg.getData();
            int type = b.getInt("type");
            int progress = b.getInt("progress");
            String fileName = b.getString("fileName");
            int taskType = b.getInt("tasktype");
            String description = b.getString("description");
            String appName = b.getString("app_name");
            long speed = b.getLong("speed");
            // One notification id per storage type, so tasks of the same type replace each other's
            // notification.
            int id = CloudFactory.getNotificationId(type);
            
            // Appends the speed only for storage type 6 and only while the speed flag is set; for
            // example, description 40% with speed 256 becomes 40% (256KB/s).
            if (isDisplaySpeedForHomecloud && type == 6) {
            	description += " (" + speed + "KB/s)";
            }
            
            Intent intent = new Intent(mContext, ProgressInfoActivity.class);
            // A new action per message makes the Intent differ under filterEquals, so getActivity
            // with request code 0 and flags 0 creates a new PendingIntent instead of returning the
            // earlier one with its old Intent.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            // Task type 1 gets the upload-to wording and every other task type gets the
            // download-from wording; the title is the file name and the content info is the
            // description.
            if (taskType == 1) {
            	builder.setContentTitle(fileName)
            	.setContentText(mContext.getResources().getString(R.string.dumuploadto) + " " + CloudFactory.getCloudStorageName(mContext, type) + " (" + appName + ")")
        	    .setContentInfo(description)
        	    .setSmallIcon(CloudFactory.getSmallIcon(type)).setContentIntent(pIntent);
            } else {
            	builder.setContentTitle(fileName)
            	.setContentText(mContext.getResources().getString(R.string.dumdownloadfrom) + " " + CloudFactory.getCloudStorageName(mContext, type) + " (" + appName + ")")
        	    .setContentInfo(description)
        	    .setSmallIcon(CloudFactory.getSmallIcon(type)).setContentIntent(pIntent);
            }
        	switch (msg.what) {
            case 0:
            	if (isUpdateNotification) {
		        	builder.setProgress(100, progress, false)
		        			.setWhen(System.currentTimeMillis());
		        	Notification mNotification0 = builder.build();
		        	// FLAG_NO_CLEAR stops the user from clearing the notification; it is removed
		        	// only by the cancel calls in this handler.
		        	mNotification0.flags = Notification.FLAG_NO_CLEAR;
		    		notificationManager.notify(id, mNotification0);
            	}
                break;
            case 1:
            	if (isUpdateNotification) {
            		// A progress above 100 cancels the current notification first, and it is then
            		// posted again under the same id.
            		if (progress > 100) {
		            	notificationManager.cancel(id);
            		}
		        	builder.setProgress(100, progress, false);
		        	Notification mNotification1 = builder.build();
		        	mNotification1.flags = Notification.FLAG_NO_CLEAR;
		    		notificationManager.notify(id, mNotification1);
            	}
                break;
            case 2:
            	// Cancels even when isUpdateNotification is false, which lets destroy clear
            	// notifications after it has turned updates off.
            	notificationManager.cancel(id);
                break;
            case 3:
            	if (isUpdateNotification) {
		        	// There is no setProgress call here, so the bar shows whatever progress the
		        	// shared builder kept from the last message, next to the failure text in the
		        	// description.
		        	Notification mNotification3 = builder.build();
		        	mNotification3.flags = Notification.FLAG_NO_CLEAR;
		    		notificationManager.notify(id, mNotification3);
            	}
            	break;
            } 
        }  
    }; 
    
    /**
     * Set by the begin command and cleared by stop; while it is false, only complete broadcasts
     * reach ProgressInfoActivity.
     */
    private Boolean isBroadcastToProgressInfoActivity = false;
    /**
     * Gates posting in the handler; init sets it to true and destroy sets it to false before
     * queueing its cancels.
     */
    private Boolean isUpdateNotification = true;
    private Boolean isDisplaySpeedForHomecloud = false;
    /**
     * Last connectivity seen by the network receiver. It stays CONNECTED while either network is
     * up, so onNetworkConnection fires only on a change from not connected to connected.
     */
    private State oldState = NetworkInfo.State.UNKNOWN;
    
	private BroadcastReceiver mNetworkConnectionChangeReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the connectivity service is unavailable, the broadcast is ignored and oldState is
            // left unchanged.
            if (connManager != null) {
	            State wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	            State mobileState = State.UNKNOWN;
	            // getNetworkInfo returns null for a network type the device does not support, and
	            // mobileState then stays UNKNOWN.
	            NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if (mobileNetworkInfo != null) {
	            	mobileState = mobileNetworkInfo.getState();
	            }
	            
	            // Example: Wi-Fi connects, so the call fires and oldState becomes CONNECTED;
	            // mobile then connects while Wi-Fi is up and nothing happens; both drop and
	            // oldState resets to UNKNOWN; Wi-Fi returns and the call fires again.
	            if ((State.CONNECTED == wifiState) ||
	            		(State.CONNECTED == mobileState)) {
	            	if (State.CONNECTED != oldState) {
	            		oldState = State.CONNECTED;
	            		onNetworkConnection();
	            	}
	            	
	            } else {
	            	oldState = NetworkInfo.State.UNKNOWN;
	            }
            }
		}
	};
    
	/**
	 * Tells every cloud which storage paths went away. Eject reports the path taken from the
	 * Intent's data URI, unmount reports every volume that is not in MEDIA_MOUNTED state, and
	 * mount is only logged.
	 */
	public BroadcastReceiver mSdcardChangeReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            if(DBG) Log.d(TAG, "mSdcardReceiver intent.getAction():" + intent.getAction());
            
            if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)){
            	ArrayList<String> mRemovedSdcardList = new ArrayList<String>();
            	
            	// If the Intent has no data, the exception is logged and the clouds are still
            	// called with an empty list.
            	try {
            		if(DBG) Log.d(TAG,"get ACTION_MEDIA_EJECT path:" +intent.getData().getPath());
            		mRemovedSdcardList.add(intent.getData().getPath());
            	} catch (Exception e) {
            		Log.e(TAG, "ACTION_MEDIA_EJECT isRemoveGroup exception:" + e.toString()); 
            	}
            	
            	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
            	
            	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
            	for (int i = 0; i < cloudList.size(); i++) {
            		CloudBase cloudBase = cloudList.get(i);
            		cloudBase.onSdcardRemoved(mContext, mRemovedSdcardList);
            	}
            	
            	
            }else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            	ArrayList<String> mRemovedSdcardList = new ArrayList<String>();
            	
            	try {
            		if(DBG) Log.d(TAG,"get ACTION_MEDIA_UNMOUNTED path:" +intent.getData().getPath());
            		
            		StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            		if (mStorageManager != null) {
            			StorageVolume[] storageVolume  = mStorageManager.getVolumeList();
                		if (storageVolume != null) {
                    		// Scans all volumes instead of using only the Intent path, so several
                    		// unmounted volumes are reported together; any state other than
                    		// MEDIA_MOUNTED counts as removed.
                    		for (int i = 0; i < storageVolume.length; i++) {
                        		if (DBG) Log.d(TAG, "storageVolume[i]:" + storageVolume[i]);
            					if(mStorageManager.getVolumeState(storageVolume[i].getPath()).equals(Environment.MEDIA_MOUNTED)){
            						if (DBG) Log.d(TAG, storageVolume[i].getPath() + " is mounted");
            					}else{
            						if (DBG) Log.d(TAG, storageVolume[i].getPath() + " is unmounted");
            						mRemovedSdcardList.add(storageVolume[i].getPath());
            					}
                    		}
            			}
            		}
            	} catch(Exception e){
            		// A failure during the scan keeps the paths gathered so far, and the clouds
            		// below are still notified with them.
            		Log.e(TAG, "ACTION_MEDIA_UNMOUNTED isRemoveGroup exception:" + e.toString()); 
            	}
            	
            	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
            	
            	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
            	for (int i = 0; i < cloudList.size(); i++) {
            		CloudBase cloudBase = cloudList.get(i);
            		cloudBase.onSdcardRemoved(mContext, mRemovedSdcardList);
            	}
            	
            }else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
            	if(DBG) Log.d(TAG,"get ACTION_MEDIA_MOUNTED");
                        	
            }
        }
 	};
	
	/**
	 * Handles commands sent to this app under the transfer command permission. A missing type
	 * extra becomes -1, which goes to the cloud lookup in onCancel, onPause or onResume; those
	 * methods do nothing when getCloud returns null.
	 */
	private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            Log.d(TAG, "mCommandReceiver act:" + act);
            if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel") == 0) {
            	String taskId = intent.getStringExtra("taskId");
            	int type = intent.getIntExtra("type", -1);
            	String groupId = intent.getStringExtra("groupId");
            	onCancel(taskId, groupId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause") == 0) {
            	String taskId = intent.getStringExtra("taskId");
            	int type = intent.getIntExtra("type", -1);
            	onPause(taskId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume") == 0) {
            	String taskId = intent.getStringExtra("taskId");
            	int type = intent.getIntExtra("type", -1);
            	onResume(taskId, type);
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin") == 0) {
            	// Only while this flag is set do progress and unfinished-task broadcasts go out;
            	// see broadcastToProgressInfoActivity.
            	isBroadcastToProgressInfoActivity = true;
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop") == 0) {
            	isBroadcastToProgressInfoActivity = false;
            } else if (act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask") == 0) {
            	getUnfinishTask();
            } 
        }
    };
    
    private DownloadAndUploadManager(){
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards; init must run
     * before it handles any request or event.
     */
    public static DownloadAndUploadManager getInstance(){
   		if(mDownloadAndUploadManager == null){
   			mDownloadAndUploadManager = new DownloadAndUploadManager();
   		}	
   		return mDownloadAndUploadManager;
    }
    
    /**
     * Order matters: the Context and service Handler are stored before the cache, notification
     * objects and cloud registration use them, and the receivers are registered last so their
     * callbacks find the manager, builder and clouds ready.
     */
    public void init(Context context, Handler handler){
    	Log.d(TAG, "init");
    	this.mContext = context;
    	this.mCloudStorageServiceHandler = handler;
    	isUpdateNotification = true;
    	
	    DownloadAndUploadCache.getCacheInstance().initCache(mContext);
	    
	    notificationManager = 
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    builder = new NotificationCompat.Builder(mContext);
	    
		registerEventCallback();
		registereBroadCastReceiver();
    }
    
    /**
     * Reverses init: it unregisters receivers and listeners, stops notification updates, then
     * queues one cancel for the notification id of each storage type.
     */
    public void destroy(){
    	Log.d(TAG, "destroy");
    	// unregisterReceiver throws for a receiver that is not registered; an exception skips the
    	// remaining calls in this block, is logged, and teardown continues.
    	try {
    		unregistereBroadCastReceiver();
    		unregisterEventCallback();
    	} catch(Exception e){
    		Log.e(TAG, "destroy unregister exception");
    	}
    	// Cleared before the cancels are queued, so progress messages still waiting in the handler
    	// no longer post; case 2 ignores this flag.
    	isUpdateNotification = false;
	    ArrayList<Integer> mCloudStorageType = CloudFactory.getStorageTypeList();
        Log.d(TAG, "destroy mCloudStorageType.size():" + mCloudStorageType.size());
        for (int i = 0; i < mCloudStorageType.size(); i++) {
        	Integer storageType = mCloudStorageType.get(i);
        	if(DBG) Log.d(TAG, "destroy storageType:" + storageType + " storageType.intValue():" + storageType.intValue());
        	
        	// The handler's cancel uses only what and type; the other keys carry empty placeholder
        	// values.
        	Message msg = handler.obtainMessage();
        	msg.what = 2;
        	Bundle b = new Bundle();
        	b.putString("taskId", "");  
        	b.putInt("type", storageType);  			  																	
        	b.putInt("progress", 0);
        	b.putString("fileName", "");
        	b.putInt("tasktype", 0);
        	b.putInt("status", -1);
        	b.putString("description","");
        	b.putString("groupId","");
        	b.putInt("file_counter", 0);
        	b.putInt("current_file",  0);
        	b.putString("app_name", "");
        	msg.setData(b);
        	msg.sendToTarget(); 
        }
    }
    
    public void onConfigurationChanged(){
    	Log.d(TAG, "jdoe onConfigurationChanged");
    	// Asks every cloud to refresh its notification bar entries, for example after the
    	// configuration changes.
    	updateUnfinishTask();
    } 
    
    private void updateUnfinishTask() {
    	Log.d(TAG, "getUnfinishTask");
    	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
    	
    	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
    	for (int i = 0; i < cloudList.size(); i++) {
    		CloudBase cloudBase = cloudList.get(i);
    		cloudBase.onUpdateNotificationBar(mContext);
    	}
    }
    
    private void registerEventCallback(){
    	if(DBG) Log.d(TAG, "registerEventCallback");
    	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
    	
    	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
    	for (int i = 0; i < cloudList.size(); i++) {
    		CloudBase cloudBase = cloudList.get(i);
    		// Registers this object as listener and initialises the cloud's database with the
    		// application context and the service Handler, which is why init stores that Handler
    		// first.
    		cloudBase.addEventListener(this);
    		cloudBase.initDb(mContext.getApplicationContext(), mCloudStorageServiceHandler);
    	}
    }
    
    private void unregisterEventCallback(){
    	if(DBG) Log.d(TAG, "unregisterEventCallback");
    	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
    	
    	if(DBG) Log.d(TAG, "cancelAllTaskByloginAccount cloudList.size():" + cloudList.size());
    	for (int i = 0; i < cloudList.size(); i++) {
    		CloudBase cloudBase = cloudList.get(i);
    		cloudBase.removeEventListener(this);
    	}
    }
    
    /**
     * Validates a download request and passes the whole Message to the matching CloudBase, with
     * replies using task type 0. A request with no MsgObj or no replyTo is dropped with only a log
     * line, and an unknown storage type is logged without a reply. For HomeCloud, a missing
     * account or storage name, or a failed HomeCloudManager.init, replies with result -1 and error
     * 5.
     */
    public void download(Message msg) {
    	Log.d(TAG, "download");
    	
    	MsgObj msgObj = getMsgObj(msg);
    	if (msgObj == null) {
    		Log.e(TAG, "download msgObj == null");
    		return;
    	}
    	if (msg.replyTo == null) {
    		Log.e(TAG, "download msg.replyTo == null");
    		return;
    	}
    	
    	CloudBase mCloudBase = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
    	if (mCloudBase != null) {
    		try{
    			if(DBG) Log.d(TAG, "download StorageType:" + msgObj.getStorageObj().getStorageType());
        		
        		if (mCloudBase instanceof HomeCloud) {
        			if (msgObj.getStorageObj() == null || 
        					msgObj.getStorageObj().getAccount() == null || 
        					msgObj.getStorageObj().getStorageName() == null) {
        				msgObj.setResultCode(-1);
                		msgObj.setErrMsg(5);
                		responseToCloudStorageService(msgObj, 0, msg.replyTo);
        				return;
        			} else {
        				// The storage name serves as the user id and the account's string form as
        				// the token.
        				String userId = msgObj.getStorageObj().getStorageName();
        	    		String token = msgObj.getStorageObj().getAccount().toString();
        	    		
        	    		if(!HomeCloudManager.getInstance().init(userId, token, mCloudStorageServiceHandler)){
        	    			msgObj.setResultCode(-1);
                    		msgObj.setErrMsg(5);
                    		responseToCloudStorageService(msgObj, 0, msg.replyTo);
        	    			return;
        	    		}
        			}
        		}
        	
        		mCloudBase.download(mContext, msg);
        		
    		} catch (Exception e){
    			// Any exception from the HomeCloud setup or from the cloud's download replies with
    			// result -1 and no error code set.
    			Log.e(TAG, "download exception");
    			msgObj.setResultCode(-1);
            	responseToCloudStorageService(msgObj, 0, msg.replyTo);
    		}
    	
    	} else {
    		Log.e(TAG, "CloudHandler Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
    	}
    }
    
    /**
     * Follows the same flow as download but replies with task type 1, and it does not check
     * replyTo before passing the message on.
     */
    public void upload(Message msg) {
    	Log.d(TAG, "upload");
    	
    	MsgObj msgObj = getMsgObj(msg);
    	if (msgObj == null) {
    		Log.e(TAG, "upload msgObj == null");
    		return;
    	}
    	
    	CloudBase mCloudBase = CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
    	if (mCloudBase != null) {
    		try{
    			if(DBG) Log.d(TAG, "upload StorageType:" + msgObj.getStorageObj().getStorageType());
    			
        		if (mCloudBase instanceof HomeCloud) {
        			if (msgObj.getStorageObj() == null || 
        					msgObj.getStorageObj().getAccount() == null || 
        					msgObj.getStorageObj().getStorageName() == null) {
        				msgObj.setResultCode(-1);
                		msgObj.setErrMsg(5);
                		responseToCloudStorageService(msgObj, 1, msg.replyTo);
        				return;
        			} else {
        				String userId = msgObj.getStorageObj().getStorageName();
        	    		String token = msgObj.getStorageObj().getAccount().toString();
        	    		
        	    		if(!HomeCloudManager.getInstance().init(userId, token, mCloudStorageServiceHandler)){
        	    			msgObj.setResultCode(-1);
                    		msgObj.setErrMsg(5);
                    		responseToCloudStorageService(msgObj, 1, msg.replyTo);
        	    			return;
        	    		}
        			}
        		}
        		
        		mCloudBase.upload(mContext, msg);
        		
    		} catch (Exception e){
    			Log.e(TAG, "upload exception");
    			msgObj.setResultCode(-1);
            	responseToCloudStorageService(msgObj, 1, msg.replyTo);
    		}
    	} else {
    		Log.e(TAG, "CloudHandler Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
    	}
    }
    
    /**
     * Returns the MsgObj parcelled under bundle_key_msgobj, or null for a null Message, missing
     * data or a missing key. The class loader must be set first, because unparcelling a custom
     * Parcelable with the default loader fails with a class-not-found error.
     */
    private MsgObj getMsgObj(Message msg) {
    	MsgObj obj = null;
	    if (msg != null) {
	        Bundle data = msg.getData();
	        if (data != null) {
                data.setClassLoader(MsgObj.class.getClassLoader());
                obj = data.getParcelable("bundle_key_msgobj");
	        }
	    }
	    return obj;
    }
	
	/** EventCallback **/
    @Override
    public void onTaskStateChanged(CloudBase sender, TaskInfo task, int newState) {
        // Ignores tasks with no group. The percent is task progress times 100 over task size, or 0
        // when the size is 0; for example, 512 of 2048 gives 25. newState 1 posts case 0 and an
        // update_progress broadcast, 7 answers only the unfinished-task broadcast, 5 finishes the
        // group, 6 reports failure, 3 posts case 1, and 2 clears the notification and replies -1.
        if(task.getGroup() != null) {
        	if (DBG) Log.d(TAG, "groupId:" + task.getGroup().getUuid() + "size:" + task.size + " progress:" + task.getProgress());
        	int _progress = 0;
        	if (task.size != 0) {
        		_progress = (int)(((task.getProgress()*100)/task.size));
        	} 
        	if (newState == 1) {
        		sendToNotification(0, task, _progress , _progress + "%");
        		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, _progress , _progress + "%");
        	} else if (newState == 7) {
        		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, _progress , _progress + "%");
        	} else if (newState == 5) {
            	// Last-file test: a group of 3 files with progress index 2 gives 3 == 2 + 1, so
            	// only that file clears the notification and replies; earlier files finish without
            	// output.
            	if (task.getGroup().getCount() == task.getGroup().getProgressIndex() + 1) {
            		sendToNotification(2, task, _progress , _progress + "%");
            		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, _progress , _progress + "%");
	            
		            if (DBG) Log.d(TAG, "notify app to download/upload completely");
		            MsgObj msgObj = task.getMsgObj();
		            if (msgObj == null) {
		            	Log.e(TAG, "onTaskStateChanged msgObj == null");
		            	return;
		            }
		            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
		            
		            // Overall copy progress is the group's finished bytes plus this task's bytes
		            // over the group total; for example, 4000 plus 1000 of 10000. It is left unset
		            // when the total is 0.
		            if (task.getGroup().getTotalFileSize(false) != 0) {
		            	responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
		            }
		            responseMsgObj.setFileObjFiles(task.getCopyfile());
		            responseMsgObj.setFileObjPath(task.getCopyDir());
		            responseMsgObj.setMsgId(task.msgId);
		            responseMsgObj.setTaskId(task.getTaskId());
		            responseMsgObj.setFileCounter(task.getGroup().getCount());
		            // The current file number is 1-based, one past the group's progress index.
		            responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
		            responseMsgObj.setCurrentFileSize(task.size);
		            responseMsgObj.setCurrentFileProgress(task.getProgress());
		            responseMsgObj.setGroupId(task.getGroup().getUuid());
		            responseMsgObj.setAppName(task.getGroup().getAppName());
		            responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
		            // Result code 1 is sent only from this last-file branch; the other replies in
		            // this method carry -1.
		            responseMsgObj.setResultCode(1);
		            responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
		        }
	        } else if (newState == 6) {
	        	// Task type 0 gets the download failure text and any other type gets the upload
	        	// failure text; handler case 3 keeps the builder's previous progress bar.
	        	if (task.getTaskType() == 0) {
		        	String downloadFail = mContext.getString(R.string.download_fail);
		        	sendToNotification(3, task, _progress , downloadFail);
		        	broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, _progress , downloadFail);
	        	} else {
	        		String uploadFail = mContext.getString(R.string.upload_fail);
	        		sendToNotification(3, task, _progress , uploadFail);
	        		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, _progress , uploadFail);
	        	}
	        	
	        	if (DBG) Log.d(TAG, "notify app to download/upload error");
	            MsgObj msgObj = task.getMsgObj();
	            if (msgObj == null) {
	            	Log.e(TAG, "onTaskStateChanged msgObj == null");
	            	return;
	            }	            
	            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
	            
	            if (task.getGroup().getTotalFileSize(false) != 0) {
	            	responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
	            }
	            responseMsgObj.setFileObjFiles(task.getCopyfile());
	            responseMsgObj.setFileObjPath(task.getCopyDir());
	            responseMsgObj.setMsgId(task.msgId);
	            responseMsgObj.setTaskId(task.getTaskId());
	            responseMsgObj.setFileCounter(task.getGroup().getCount());
	            responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
	            responseMsgObj.setCurrentFileSize(task.size);
	            responseMsgObj.setCurrentFileProgress(task.getProgress());
	            responseMsgObj.setGroupId(task.getGroup().getUuid());
	            responseMsgObj.setAppName(task.getGroup().getAppName());
	            responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
	            // The task's error code goes to the requester together with result -1.
	            responseMsgObj.setErrMsg(task.errorCode);
	            responseMsgObj.setResultCode(-1);
	            responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
	        } else if (newState == 3) {
	        	// Case 1 sets the progress without updating the notification timestamp, unlike
	        	// case 0 used for state 1.
	        	sendToNotification(1, task, _progress , _progress + "%");
	        	broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, _progress , _progress + "%");
	        } else if (newState == 2) {
	        	// Gives the same clear-and-complete output as a finished group, but the reply
	        	// below carries result -1 and the task's error code.
	        	sendToNotification(2, task, _progress , _progress + "%");
	        	broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, _progress , _progress + "%");
	            if (DBG) Log.d(TAG, "notify app to download/upload cancel");
	            MsgObj msgObj = task.getMsgObj();
	            if (msgObj == null) {
	            	Log.e(TAG, "onTaskStateChanged msgObj == null");
	            	return;
	            }
	            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
	            Log.d(TAG, "jdoe total:" + task.getGroup().getTotalFileSize(false) + " progress:" + task.getGroup().getProgressSize() + task.getProgress());
	            if (task.getGroup().getTotalFileSize(false) != 0) {
	            	responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+task.getProgress(), task.getGroup().getTotalFileSize(false));
	            }
	            responseMsgObj.setFileObjFiles(task.getCopyfile());
	            responseMsgObj.setFileObjPath(task.getCopyDir());
	            responseMsgObj.setMsgId(task.msgId);
	            responseMsgObj.setTaskId(task.getTaskId());
	            responseMsgObj.setFileCounter(task.getGroup().getCount());
	            responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
	            responseMsgObj.setCurrentFileSize(task.size);
	            responseMsgObj.setCurrentFileProgress(task.getProgress());
	            responseMsgObj.setGroupId(task.getGroup().getUuid());
	            responseMsgObj.setAppName(task.getGroup().getAppName());
	            responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
	            responseMsgObj.setErrMsg(task.errorCode);
	            responseMsgObj.setResultCode(-1);
	            responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
	        }
        }    
    }
    
    @Override
    public void onResponseUnFinishTask(CloudBase sender, TaskInfo task, double process) {
    	if (DBG) Log.d(TAG, "onResponseUnFinishTask process:" + process + " task.getTaskType():" + task.getGroup().getUuid());
		if (DBG) Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:"
				+ task.getStorageType() + " FileName:" + task.getFileName());
		if (DBG) Log.d(TAG, "speed:" + task.getSpeed());

    	// Answers one task of an unfinished-task query, as a responseUnFinishTask broadcast only.
    	// The percent uses floating-point math and then truncates; for example, 1535 of 2048 gives
    	// 74.95, which becomes 74. Status 6 replaces the percent with the failure text for the
    	// task type.
    	int _progress = 0;
    	if (task.size != 0) {
    		_progress = (int)((100.0*process)/task.size);
    	} 
    	if (task.getStatus() == 6) {
    		if (task.getTaskType() == 0) {
	    		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, _progress , mContext.getString(R.string.download_fail));
    		} else {
    			broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, _progress , mContext.getString(R.string.upload_fail));
    		}
    	} else {
    		broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, _progress , _progress + "%");
    	}
    }
    
    @Override
    public void onResponseUpdateNotificationBar(CloudBase sender, TaskInfo task, double process) {
    	if (DBG) Log.d(TAG, "onResponseUpdateNotificationBar process:" + process + " task.getTaskType():" + task.getGroup().getUuid());
		if (DBG) Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:"
				+ task.getStorageType() + " FileName:" + task.getFileName());
		if (DBG) Log.d(TAG, "speed:" + task.getSpeed());

    	// Uses the same percent as onResponseUnFinishTask but sends it to the notification: status
    	// 6 posts case 3 with the failure text, and any other status posts case 1.
    	int _progress = 0;
    	if (task.size != 0) {
    		_progress = (int)((100.0*process)/task.size);
    	} 
    	if (task.getStatus() == 6) {
    		if (task.getTaskType() == 0) {
    			sendToNotification(3, task, _progress, mContext.getString(R.string.download_fail));
    		} else {
    			sendToNotification(3, task, _progress , mContext.getString(R.string.upload_fail));
    		}
    	} else {
    		sendToNotification(1, task, _progress , _progress + "%");
    	}
    }
    
    @Override
    public void onTaskProcess(CloudBase sender, TaskInfo task, double total, double process) {
        // Handles chunk progress: it updates the notification and the activity, then replies with
        // result 2 carrying both the file's byte progress and the group's overall progress.
        if(task.getGroup() != null) {
        	int _progress = 0;
        	if (task.size != 0) {
        		_progress = (int)((100.0*process)/task.size);
        	} 
        	sendToNotification(1, task, _progress , _progress + "%");
        	broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, _progress , _progress + "%");
        	
            MsgObj msgObj = task.getMsgObj();
            if (msgObj == null) {
            	Log.e(TAG, "onTaskProcess msgObj == null");
            	return;
            }
            MsgObj responseMsgObj = new MsgObj(msgObj.getStorageObj());
            
            if (task.getGroup().getTotalFileSize(false) != 0) {
            	// Adds the process value reported with this callback, not task.getProgress(), so
            	// the overall figure matches the current-file progress set below.
            	responseMsgObj.setCopyProgress(task.getGroup().getProgressSize()+process, task.getGroup().getTotalFileSize(false));
            }     
            responseMsgObj.setFileObjFiles(task.getCopyfile());
            responseMsgObj.setFileObjPath(task.getCopyDir());
            responseMsgObj.setMsgId(task.msgId);
            responseMsgObj.setTaskId(task.getTaskId());
            responseMsgObj.setFileCounter(task.getGroup().getCount());
            responseMsgObj.setCurrentFile(task.getGroup().getProgressIndex() + 1);
            responseMsgObj.setCurrentFileSize(task.size);
            responseMsgObj.setCurrentFileProgress(process);  
            responseMsgObj.setGroupId(task.getGroup().getUuid());
            responseMsgObj.setAppName(task.getGroup().getAppName());
            responseMsgObj.setShowNotificationBar(task.getGroup().isShowNotificationBar());
            responseMsgObj.setResultCode(2);
            responseToCloudStorageService(responseMsgObj, task.getTaskType(), task.getReplyto());
            
        }
    }
    
    @Override
    public void onAddTaskError(CloudBase sender, MsgObj msgObj, Messenger replyTo, int taskType, int errorCode, String errorString) {
    	if (DBG) Log.d(TAG, "onAddTaskError taskType:" + taskType + " errorCode:" + errorCode + " errorString:" + errorString);
    	// Without a MsgObj or a reply Messenger no reply can be addressed, so the error is only
    	// logged.
    	if (msgObj == null || replyTo == null) {
        	Log.e(TAG, "onAddTaskError msgObj is" + msgObj);
        	Log.e(TAG, "onAddTaskError replyTo is" + replyTo);
    		return;
    	}
    	msgObj.setErrMsg(errorCode);
    	msgObj.setResultCode(-1);
    	responseToCloudStorageService(msgObj, taskType, replyTo);
    }

    
    /**
     * Task type 1 is sent as what 108 and every other type as 109. The MsgObj travels in obj, and
     * replyTo carries the requester's Messenger so the service handler can answer it.
     */
    private void responseToCloudStorageService(MsgObj obj, int taskType, Messenger replyTo) {
    	int what;
    	if (taskType == 1) {
    		what = 108;
    	} else {
    		what = 109;
    	}
    	if (DBG) Log.d(TAG, "responseToCloudStorageService what:" + what);

    	Message message = Message.obtain(null, what, obj);
    	message.replyTo = replyTo;
    	if (mCloudStorageServiceHandler != null) {
    		mCloudStorageServiceHandler.sendMessage(message);
    	} else {
    		if(DBG) Log.d(TAG,"responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
    	}
    }
    
    public void broadcastToProgressInfoActivity(String action, TaskInfo task, int progress, String description) {
    	// Sends only for groups whose isShowNotificationBar() returns false. Complete is always
    	// sent; other actions only between the begin and stop commands. setPackage keeps the
    	// broadcast inside this app.
    	if (task.getGroup().isShowNotificationBar() != true) {
    		if (isBroadcastToProgressInfoActivity || "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete".equals(action)) {
    			if (isDisplaySpeedForHomecloud && task.getStorageType() == 6) {
	    			description += " (" + task.getSpeed() + "KB/s)";
		    	}
		    	if (DBG) Log.d(TAG, "broadcastToProgressInfoActivity display description:" + description);
    			Intent intent = new Intent();
        	    intent.setAction(action);
        	    intent.putExtra("taskId", task.getTaskId());
        	    intent.putExtra("type", task.getStorageType());
        	    intent.putExtra("progress", progress);
        	    intent.putExtra("fileName", task.getFileName());
        	    intent.putExtra("status", task.getStatus());
        	    intent.putExtra("description", description);
        	    intent.putExtra("groupId", task.getGroup().getUuid());
        	    // Prefers the app name that CloudFactory resolves from the group's app type,
        	    // falling back to the name stored on the group.
        	    String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
        	    if (appName == null) {
        	    	intent.putExtra("app_name", task.getGroup().getAppName());
        	    } else {
        	    	intent.putExtra("app_name", appName);
        	    }
        	    intent.putExtra("tasktype", task.getTaskType());
        	    intent.setPackage(mContext.getPackageName());
        	    mContext.sendBroadcast(intent);
    		}
    	}
    }
    
    public void sendToNotification(int action, TaskInfo task, int progress, String description) {
    	// Uses the same isShowNotificationBar() gate as the broadcast. It packs the task into a
    	// Bundle and queues it, so the handler does the notification work on its own thread. The
    	// handler reads type, progress, fileName, tasktype, description, app_name and speed.
    	if (task.getGroup().isShowNotificationBar() != true) {
    		Message msg = handler.obtainMessage();
        	msg.what = action;
        	Bundle b = new Bundle();
        	b.putString("taskId", task.getTaskId());  
        	b.putInt("type", task.getStorageType());  			  																	
        	b.putInt("progress", progress);
        	b.putString("fileName", task.getFileName());
        	b.putInt("tasktype", task.getTaskType());
        	b.putInt("status", task.getStatus());
        	b.putString("description", description);
        	b.putString("groupId", task.getGroup().getUuid());
        	b.putInt("file_counter", task.getGroup().getCount());
        	b.putInt("current_file",  task.getGroup().getProgressIndex() + 1);
        	String appName = CloudFactory.getAppName(mContext, task.getGroup().getAppType());
        	if (appName == null) {
        		b.putString("app_name", task.getGroup().getAppName());
        	} else {
        		b.putString("app_name", appName);
        	}
        	b.putLong("speed", task.getSpeed());
        	msg.setData(b);
        	msg.sendToTarget(); 
    	}
    	
    }
    
    private void onNetworkConnection(){
    	Log.d(TAG, "onNetworkConnection");
    	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
    	
    	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
    	for (int i = 0; i < cloudList.size(); i++) {
    		CloudBase cloudBase = cloudList.get(i);
    		// Reached only from the network receiver, on a change from not connected to connected.
    		cloudBase.onNetworkConnection();
    	}
    }
    
    private void registereBroadCastReceiver() {
    	IntentFilter ifUpdateState = new IntentFilter();
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel");
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause");
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume");
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin");
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop");
    	ifUpdateState.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask");
    	// The permission argument limits delivery to senders that hold the transfer command
    	// permission.
    	mContext.registerReceiver(mCommandReceiver, ifUpdateState, "com.teltario.service.cloudstorage.permission.TRANSFER_COMMAND", null);
    	
    	IntentFilter ifUpdateState1 = new IntentFilter();
    	ifUpdateState1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	mContext.registerReceiver(mNetworkConnectionChangeReceiver, ifUpdateState1);
    	
    	IntentFilter ifUpdateState2 = new IntentFilter();
    	ifUpdateState2.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	ifUpdateState2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	ifUpdateState2.addAction(Intent.ACTION_MEDIA_EJECT);
    	// Media broadcasts carry a file: URI, so without this data scheme the filter would match
    	// none of them.
    	ifUpdateState2.addDataScheme("file");
    	mContext.registerReceiver(mSdcardChangeReceiver, ifUpdateState2);
    }

    private void unregistereBroadCastReceiver() {
    	// Each call throws if its receiver is not registered, which destroy catches.
    	mContext.unregisterReceiver(mCommandReceiver);
    	mContext.unregisterReceiver(mNetworkConnectionChangeReceiver);
    	mContext.unregisterReceiver(mSdcardChangeReceiver);
    }
    
    private void getUnfinishTask() {
    	Log.d(TAG, "getUnfinishTask");
    	ArrayList<CloudBase> cloudList = CloudFactory.getCloudList();
    	
    	if(DBG) Log.d(TAG, "cloudList.size():" + cloudList.size());
    	for (int i = 0; i < cloudList.size(); i++) {
    		CloudBase cloudBase = cloudList.get(i);
    		// Triggered by the getUnFinishTask command; each cloud's answers come back through
    		// onResponseUnFinishTask.
    		cloudBase.onGetUnfinishTask(mContext);
    	}
    }
    
    /**
     * Cancels by task id when the MsgObj has one. Otherwise it looks the task up by message id and
     * cancels it by its task id, or asks the cloud to cancel by message id when no task is found.
     * With neither id, or with an unknown storage type, it only logs.
     */
    public void cancel(Message msg) {
    	Log.d(TAG, "cancel");
    	MsgObj msgObj = getMsgObj(msg);
        if (msgObj == null) {
        	Log.e(TAG, "cancel msgObj == null");
            return;
        }
        int storageType = msgObj.getStorageObj().getStorageType();  
        
        String taskId = msgObj.getTaskId();
        String groupId = msgObj.getGroupId();
        if(taskId != null) {
        	if (DBG) Log.d(TAG, "cancel taskId:" + taskId + " storageType:" + storageType);
        	onCancel(taskId, groupId, storageType);
        } else {
            String msgId = msgObj.getMsgId();
            if (DBG) Log.d(TAG, "cancel msgId:" + msgId + " storageType:" + storageType);
            if(msgId != null) {
            	CloudBase mCloudBase = CloudFactory.getCloud(storageType);
            	if(mCloudBase != null) {
            		TaskInfo taskInfo = mCloudBase.getTaskId(mContext, msgId);
            		if (taskInfo != null) {
            			if (DBG) Log.d(TAG, "cancel taskId:" + taskId + " taskInfo.getGroup().getUuid():" + taskInfo.getGroup().getUuid());
            			onCancel(taskInfo.taskId, taskInfo.getGroup().getUuid(), storageType);
            		} else {
            			if (DBG) Log.d(TAG, "cancel taskInfo == null");
            			mCloudBase.cancelTaskByMsgId(msgId);
            		}
            	} else {
            		if (DBG) Log.d(TAG, "CloudHandler Type = " + storageType + " , is null");
            	}
            } else {
            	if(DBG) Log.d(TAG,"cancel msgId == null");
            }
        }
    }
    
    private void onCancel(String taskId, String groupId, int storageType) {
    	// Cancels the task by id on the cloud for this storage type; an unknown type does nothing.
    	CloudBase mCloudBase = CloudFactory.getCloud(storageType);
    	if(mCloudBase != null) {
    		mCloudBase.cancel(taskId);
    	}
    }
    
    private void onPause(String taskId, int storageType) {
    	// Pauses the task by id on the cloud for this storage type; an unknown type does nothing.
    	CloudBase mCloudBase = CloudFactory.getCloud(storageType);
    	if(mCloudBase != null) {
    		mCloudBase.pause(taskId);
    	}
    }
    
    private void onResume(String taskId, int storageType) {
    	// Resumes the task by id on the cloud for this storage type; an unknown type does nothing.
    	CloudBase mCloudBase = CloudFactory.getCloud(storageType);
    	if(mCloudBase != null) {
    		mCloudBase.resume(taskId);
    	}
    }
    
}
