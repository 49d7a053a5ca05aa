/*
 * Base class for cloud transfer managers. Subclasses do the real download, upload, cancel and
 * bookkeeping work and report it through the send* methods, which call every registered
 * EventCallback via runInMainThread. The rest are shared helpers: a copy-then-delete file move,
 * byte-to-hex conversion, a Wi-Fi/mobile connectivity check, and storage checks. Those storage
 * checks match a destination path against the device's volumes, either by mount-point prefix or by
 * a fixed set of external card paths, to get free space in KB or to tell whether the target
 * storage is gone.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public abstract class CloudBase {
	private static final String TAG = "CloudBase.java";
	private static final boolean DBG = MgrLog.DBG;

    /**
     * Both resume flags are fixed at construction and only read back by the getters; nothing in
     * this class changes them later.
     */
    private boolean mSupportDownloadResume;
    private boolean mSupportUploadResume;
    /**
     * Listeners are iterated inside runnables that run on the handler's thread. Adding or removing
     * a listener from inside a callback during that loop would throw
     * ConcurrentModificationException. Duplicates are allowed: a listener added twice is called
     * twice, and remove drops only one occurrence.
     */
    private ArrayList<EventCallback> mCallbacks = new ArrayList<EventCallback>();
	/**
	 * The no-argument Handler binds to the looper of the constructing thread. A subclass must
	 * therefore be built on a thread with a Looper, and runInMainThread only reaches the main
	 * thread when that thread is the main one.
	 */
	private Handler mMainHandler = new Handler();

    /**
     * Result and progress codes. The first three are int and the copy-related ones are short, so
     * callers comparing against them get ordinary numeric widening.
     */
    static class ResultCode {
        public static final int ERROR = -1;
        public static final int NONE = 0;
        public static final int SUCCESS = 1;
        public static final short UPDATE_COPY_PROGRESS = 2;
        public static final short WARNING_COPY_FOLDER = 3;
        public static final short COPY_COMPLETE_CUT_FAIL = 4;
    }

    /**
     * Every callback receives the CloudBase that fired it, so one listener can serve several cloud
     * types and tell them apart.
     */
    interface EventCallback {
        void onAddTaskError(CloudBase from, MsgObj msgObj, Messenger client, int taskType, int errorCode, String errorString);
        void onTaskProcess(CloudBase from, TaskInfo taskInfo, double totalQuota, double currentQuota);
        void onTaskStateChanged(CloudBase from, TaskInfo taskInfo, int newState);
        void onResponseUnFinishTask(CloudBase from, TaskInfo task, double quota);
        void onResponseUpdateNotificationBar(CloudBase from, TaskInfo task, double quota);
    }

    CloudBase(boolean downloadResume, boolean uploadResume) {
        mSupportDownloadResume = downloadResume;
        mSupportUploadResume = uploadResume;
    }

    public boolean isSupportDownloadResume() {
        return mSupportDownloadResume;
    }

    public boolean isSupportUpResume() {
        return mSupportUploadResume;
    }

    Handler getMainHandler() {
        return mMainHandler;
    }

    void addEventListener(EventCallback eventCallback) {
        mCallbacks.add(eventCallback);
    }

    void removeEventListener(EventCallback eventCallback) {
        mCallbacks.remove(eventCallback);
    }

    /**
     * Pause and resume are unsupported by default. A subclass that can suspend tasks must override
     * both, or callers get UnsupportedOperationException.
     */
    void pause(String msgId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    void resume(String msgId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    abstract void cancel(String msgId);
    abstract void download(Context context, Message msg);
    abstract void initDb(Context context, Handler handler);
    abstract void onUpdateNotificationBar(final Context context);
    abstract void onGetUnfinishTask(final Context context);
    abstract void cancelAllTaskByLoginAccount(Context context);
    abstract void onNetworkConnection();
    abstract void cancelTaskByMsgId(String msgId);
    abstract void onSdcardRemoved(Context context, ArrayList<String> list);
    abstract TaskInfo getTaskId(Context context, String msgId);
    abstract void upload(Context context, Message msg);

    /**
     * A random UUID in its 36-character dashed form gives a task id that needs no shared counter
     * or database lookup.
     */
    protected String createTaskId() {return UUID.randomUUID().toString();}

    public abstract int getCloudType();

    /**
     * When already on the main looper, the runnable executes synchronously, so listeners see the
     * event before the send* call returns. From any other thread it is posted and runs later, in
     * posting order relative to other posts on the same handler.
     */
    protected void runInMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == Looper.myLooper()) {
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }

    /**
     * Arguments are captured as finals because the runnable may run after this method returns on
     * another thread. The same pattern is repeated in every send* method below.
     */
    protected void sendOnAddTaskError(final MsgObj msgObj, final Messenger client, final int taskType,
                                      final int errorCode, final String errorString) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                    callback.onAddTaskError(CloudBase.this, msgObj, client, taskType, errorCode, errorString);
                }
            }
        });

    }

    protected void sendOnTaskProcess(final TaskInfo taskInfo, final double totalQuota,
                                     final double currentQuota) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                    callback.onTaskProcess(CloudBase.this, taskInfo, totalQuota, currentQuota);
                }
            }
        });

    }
    protected void sendOnResponseUnFinishTask(final TaskInfo task, final double quota) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                    callback.onResponseUnFinishTask(CloudBase.this, task, quota);
                }
            }
        });

    }

    protected void sendOnResponseUpdateNotificationBar(final TaskInfo task, final double quota) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                    callback.onResponseUpdateNotificationBar(CloudBase.this, task, quota);
                }
            }
        });

    }

    protected void sendOnTaskStateChanged(final TaskInfo taskInfo, final int newState) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                    callback.onTaskStateChanged(CloudBase.this, taskInfo, newState);
                }
            }
        });

    }

    /**
     * Moves a file by copying it in 8 KB chunks and then deleting the source. FileOutputStream
     * truncates an existing dst. On any exception it returns false, leaves src in place, and a
     * partial dst may remain.
     */
    public boolean copyFile(File src, File dst) {
    	boolean result = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Flushing before deleting the source ensures the buffered tail has reached the output
            // stream before the only other copy is removed.
            out.flush();

            // The delete result is only logged: the method reports true once the copy is complete,
            // even if src still exists.
            boolean isSuccess = src.delete();
            if(DBG) Log.d(TAG, "copyFile isSuccess:"+isSuccess);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, and an empty array gives an
     * empty string. Example: byte 0xAB is the int -85 (0xFFFFFFAB). Shifting it right by 4 gives
     * 0x0FFFFFFA, and the 0x0F mask leaves 10, so 'A'; the low nibble gives 'B', producing "AB".
     */
    public String byteArrayToHex(byte[] b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] out = new char[b.length * 2];
        for (int i = 0, j = 0; i < b.length; i++) {
            out[j++] = hexDigit[(b[i] >>> 4) & 0x0F];
            out[j++] = hexDigit[b[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Only the Wi-Fi and mobile network types are checked. The result is true if either reports
     * CONNECTED, and false if the ConnectivityManager is unavailable or both are missing or in
     * another state.
     */
    public boolean isNetworkConnected(Context context) {
        boolean isNetworkConneted = false;
        NetworkInfo wifiInfo = null;
        NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
        NetworkInfo mobileInfo = null;
        NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null)
                wifiState = wifiInfo.getState();
            mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null)
                mobileState = mobileInfo.getState();
            if (wifiState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTED)
                isNetworkConneted = true;
        }
        return isNetworkConneted;
    }

    // Returns the free space in KB of the volume that holds dstFolder, or 0 if unknown.
    public long getAvailSpace(Context context,String dstFolder) {
    	Log.d(TAG, "getAvailSpace path:"+dstFolder);
        long availSpace = 0;
        try {
            // An empty or null destination yields 0, the same value as no matching volume or an
            // exception, so callers cannot tell these cases apart.
            if (dstFolder == null || dstFolder.length() == 0) {
                return 0;
            }
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume[] storageVolume = mStorageManager.getVolumeList();
            if (storageVolume != null) {
                for (int i = 0; i < storageVolume.length; i++) {
                    if(DBG) Log.d(TAG, "getAvailSpace storageVolume[i]:"+storageVolume[i]);
	                // The loop stops at the first match in volume-list order. An emulated volume
	                // claims any path starting with "/sdcard" even when its own mount point
	                // differs, as well as paths under its own mount point.
	                if (storageVolume[i].isEmulated() && (dstFolder.startsWith("/sdcard") || dstFolder.startsWith(storageVolume[i].getPath()))) {
	                    StatFs stat = new StatFs(storageVolume[i].getPath());
	                    long blockSize = stat.getBlockSize();
	                    long availableBlocks = stat.getAvailableBlocks();
	                    // The block count is shifted right by 10 before multiplying, so the KB
	                    // value is truncated. For example, 1,000,000 blocks of 4096 bytes gives
	                    // 976 × 4096 = 3,997,696 KB instead of 4,000,000 KB, an error smaller than
	                    // one block size in KB.
	                    availSpace = (availableBlocks >> 10) * blockSize;
	                    if(DBG) Log.d(TAG, "getAvailSpace isEmulated MEDIA_MOUNTED availSpace: "+availSpace + "KB");
	                    break;
	                } else if(storageVolume[i].isRemovable() && (dstFolder.startsWith("/Removable/MicroSD") || dstFolder.startsWith("/storage/MicroSD") || dstFolder.startsWith("/storage/sdcard1"))
	                		&& (storageVolume[i].getPath().equals("/Removable/MicroSD") || storageVolume[i].getPath().equals("/storage/MicroSD") || storageVolume[i].getPath().equals("/storage/sdcard1"))){
	                    StatFs stat = new StatFs(storageVolume[i].getPath());
	                    long blockSize = stat.getBlockSize();
	                    long availableBlocks = stat.getAvailableBlocks();
	                    availSpace = (availableBlocks >> 10) * blockSize;
	                    if(DBG) Log.d(TAG, "getAvailSpace isRemovable MEDIA_MOUNTED availSpace: "+availSpace + "KB");
	                    break;
                    } else if(storageVolume[i].getPath().contains("USB") && dstFolder.startsWith(storageVolume[i].getPath())){
                    	File mountFile = new File(storageVolume[i].getPath());
                    	availSpace = mountFile.getUsableSpace()>>10;
                    	if(DBG) Log.d(TAG, "getAvailSpace usb MEDIA_MOUNTED availSpace: "+availSpace + "KB");
                    	break;
                    }
                }
            } else {
                Log.e(TAG, "getAvailSpace storageVolume is null when calling initEnvironment()");
            }
        } catch (Exception e) {
            Log.e(TAG, "getAvailSpace exception:"+e.toString());
        }
        return availSpace;

    }

    /**
     * Returns false for an empty or null path. It also returns true without inspecting any volume
     * when the StorageManager or its volume list is null.
     */
    public boolean isExternalSdcardRemoved(Context context, String dstFolder) {
        Log.d(TAG, "isExternalSdcardRemoved path:"+dstFolder);
        boolean isRemoveSdcard = true;

        if(dstFolder == null || dstFolder.length() == 0) {
            return false;
        }
        try{
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (mStorageManager != null) {
                StorageVolume[] storageVolume = mStorageManager.getVolumeList();
                if (storageVolume != null) {
                    // no matching volume means the path is not on a removed storage
                    isRemoveSdcard = false;
                    for (int i = 0; i < storageVolume.length; i++) {
                        if(DBG) Log.d(TAG, "isExternalSdcardRemoved storageVolume[i]:"+storageVolume[i]);
                        // Volumes are examined in list order, and the first one whose path relates
                        // to dstFolder decides the answer: mounted means false, anything other
                        // than MEDIA_MOUNTED means true. If no volume matches, the earlier false
                        // stands.
                        if (mStorageManager.getVolumeState(storageVolume[i].getPath()).equals(Environment.MEDIA_MOUNTED)) {
                            if(DBG) Log.d(TAG, storageVolume[i].getPath() + " is mounted");
                            if (dstFolder.startsWith(storageVolume[i].getPath())) {
                                isRemoveSdcard = false;
                                if(DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED internal storage");
                                break;
                            } else if ((dstFolder.startsWith("/Removable/MicroSD") || dstFolder.startsWith("/storage/MicroSD") || dstFolder.startsWith("/storage/sdcard1"))
                            		&& (storageVolume[i].getPath().equals("/Removable/MicroSD")|| storageVolume[i].getPath().equals("/storage/MicroSD") || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                                isRemoveSdcard = false;
                                if (DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED external sdcard");
                                break;
                            } else if (storageVolume[i].getPath().contains("USB") && dstFolder.startsWith(storageVolume[i].getPath())) {
                                isRemoveSdcard = false;
                                if (DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_MOUNTED usb");
                                break;
                            }
                        } else {
                            if(DBG) Log.d(TAG, storageVolume[i].getPath() + " is unmounted");
                            // The unmounted branch mirrors the mounted one, with the same three
                            // matching rules, but marks the destination as removed.
                            if (dstFolder.startsWith(storageVolume[i].getPath())) {
                                if(DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED");
                                isRemoveSdcard = true;
                                break;
                            } else if((dstFolder.startsWith("/Removable/MicroSD") || dstFolder.startsWith("/storage/MicroSD") || dstFolder.startsWith("/storage/sdcard1"))
                            		&& (storageVolume[i].getPath().equals("/Removable/MicroSD")|| storageVolume[i].getPath().equals("/storage/MicroSD") || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                                isRemoveSdcard = true;
                                if(DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED external sdcard");
                                break;
                            } else if (storageVolume[i].getPath().contains("USB") && dstFolder.startsWith(storageVolume[i].getPath())) {
                                isRemoveSdcard = true;
                                if(DBG) Log.d(TAG, "isExternalSdcardRemoved MEDIA_UNMOUNTED usb");
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isExternalSdcardRemoved exception:"+e.toString());
            // Any failure while querying volumes is treated as removal, so callers stop using the
            // destination rather than writing to a path that may not exist.
            isRemoveSdcard = true;
        }
        return isRemoveSdcard;
    }

    /**
     * Decides whether destPath lies on storage listed as removed, using the same prefix,
     * card-group and USB rules as the methods above. The list must be non-null, because its size
     * is read outside the debug guard. An empty list, or a null or empty path, gives false.
     */
    public boolean isRemoveGroup(ArrayList<String> mRemovedSdcardList, String destPath) {
        if(DBG) Log.d(TAG, "isRemoveGroup mRemovedSdcardList.size:"+mRemovedSdcardList.size()+" destPath:"+destPath);
        boolean isRemoveGroup = false;
        if (destPath == null || destPath.length() == 0) {
            return false;
        }
        if(mRemovedSdcardList.size() > 0){
            for (int i = 0; i < mRemovedSdcardList.size(); i++) {
                if (destPath.startsWith(mRemovedSdcardList.get(i))) {
                    isRemoveGroup = true;
                    if(DBG) Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED");
                    break;
                } else if ((destPath.startsWith("/Removable/MicroSD") || destPath.startsWith("/storage/MicroSD") || destPath.startsWith("/storage/sdcard1"))
                		&& (mRemovedSdcardList.get(i).equals("/Removable/MicroSD")|| mRemovedSdcardList.get(i).equals("/storage/MicroSD") || mRemovedSdcardList.get(i).equals("/storage/sdcard1"))) {
                    isRemoveGroup = true;
                    if(DBG) Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED external sdcard");
                    break;
                } else if (mRemovedSdcardList.get(i).contains("USB") && destPath.startsWith(mRemovedSdcardList.get(i))) {
                    isRemoveGroup = true;
                    if(DBG) Log.d(TAG, "isRemoveGroup MEDIA_UNMOUNTED usb");
                    break;
                }
            }
        }
        return isRemoveGroup;
    }
}
