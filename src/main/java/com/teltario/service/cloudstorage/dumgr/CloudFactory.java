/*
 * Maps integer cloud type codes to shared cloud handler instances, notification ids, display names
 * and small icons, and maps app names to app type codes and back. Each handler is created once in
 * a static field, and every lookup returns those same objects, so any state held inside a handler
 * is seen by every caller. Type codes 2 through 9 are handled; any other code falls to each
 * switch's default, which gives null, 0, the Default string or the launcher icon.
 * cancelAllTaskByloginAccount walks the handler list and forwards the call to each handler.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.util.Log;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class CloudFactory {
    private static final String TAG = "CloudFactory.java";
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Built once when the class loads; getCloud and getCloudList hand out these same instances,
     * never copies, so all callers share one handler per type.
     */
    private static CloudBase mDropBox = new DropBox();
    private static CloudBase mSkyDrive = new SkyDrive();
    private static CloudBase mGoogleDrive = new GoogleDrive();
    private static CloudBase mAsusWebStorage = new AsusWebStorage();
    private static CloudBase mHomeCloud = new HomeCloud();
    private static CloudBase mBaiDuPCS = new BaiDuPCS();
    private static CloudBase mAuCloud = new AuCloud();
    private static CloudBase mYandex = new Yandex();

    /**
     * Builds a new list on every call, so callers may change it freely. Its order (5, 3, 2, 6, 4,
     * 7, 8, 9) differs from getCloudList's order, so position i in one list does not match
     * position i in the other; pair a type with its handler through getCloud(type).
     */
    public static ArrayList<Integer> getStorageTypeList() {
        ArrayList<Integer> mStorageTypeList = new ArrayList<Integer>();
        mStorageTypeList.add(5);
        mStorageTypeList.add(3);
        mStorageTypeList.add(2);
        mStorageTypeList.add(6);
        mStorageTypeList.add(4);
        mStorageTypeList.add(7);
        mStorageTypeList.add(8);
        mStorageTypeList.add(9);
    	return mStorageTypeList;
    }

    /**
     * Returns a fresh list of the eight shared handlers, starting with mDropBox; the list is new
     * on each call, but its elements are the static instances.
     */
    public static ArrayList<CloudBase> getCloudList() {
        ArrayList<CloudBase> cloudList = new ArrayList<CloudBase>();
        cloudList.add(mDropBox);
        cloudList.add(mSkyDrive);
        cloudList.add(mGoogleDrive);
        cloudList.add(mAsusWebStorage);
        cloudList.add(mHomeCloud);
        cloudList.add(mBaiDuPCS);
        cloudList.add(mAuCloud);
        cloudList.add(mYandex);
        return cloudList;
    }

    /**
     * Returns null for any type outside 2 to 9, so callers must check before use; for example,
     * getCloud(3) gives mDropBox and getCloud(1) gives null.
     */
    public static CloudBase getCloud(int type) {
        CloudBase cloudBase = null;
        switch (type) {
            case 3:
                cloudBase = mDropBox;
                break;
            case 4:
                cloudBase = mSkyDrive;
                break;
            case 2:
                cloudBase = mGoogleDrive;
                break;
            case 5:
                cloudBase = mAsusWebStorage;
                break;
            case 6:
                cloudBase = mHomeCloud;
                break;
            case 7:
                cloudBase = mBaiDuPCS;
                break;
            case 8:
                cloudBase = mAuCloud;
                break;
            case 9:
                cloudBase = mYandex;
                break;
            default:
                break;
        }
        return cloudBase;
    }

    /**
     * For the handled types the id equals 1048 plus the type, so type 2 gives 1050 and type 9
     * gives 1057, and no two types share an id. Unknown types return 0.
     */
    public static int getNotificationId(int storageType) {
        int notificationId = 0;
        switch (storageType) {
            case 3:
                notificationId = 1051;
                break;
            case 4:
                notificationId = 1052;
                break;
            case 2:
                notificationId = 1050;
                break;
            case 5:
                notificationId = 1053;
                break;
            case 6:
                notificationId = 1054;
                break;
            case 7:
                notificationId = 1055;
                break;
            case 8:
                notificationId = 1056;
                break;
            case 9:
                notificationId = 1057;
                break;
            default:
                break;
        }
        return notificationId;
    }

    public static String getCloudStorageName(Context context, int type) {
        // Starts from the Default string, so a type outside 2 to 9 still yields a readable name
        // rather than null.
        String name = context.getString(R.string.Default);
        switch (type) {
            case 3:
                name = context.getString(R.string.Dropbox);
                break;
            case 2:
                name = context.getString(R.string.Google_Drive);
                break;
            case 5:
                name = context.getString(R.string.AsusWebstroage);
                break;
            case 4:
                name = context.getString(R.string.OneDrive);
                break;
            case 6:
                name = context.getString(R.string.HomeCloud);
                break;
            case 7:
                name = context.getString(R.string.BaiDuPCS);
                break;
            case 8:
                name = context.getString(R.string.AuCloud);
                break;
            case 9:
                name = context.getString(R.string.Yandex);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Inverse of getAppType for codes 0, 1 and 2; any other code matches no case and returns null.
     */
    public static String getAppName(Context context, int appType) {
        String appName = null;
        switch (appType) {
            case 0:
                appName = context.getString(R.string.Default);
                break;
            case 2:
                appName = context.getString(R.string.local);
                break;
            case 1:
                appName = context.getString(R.string.file_manager);
                break;
        }
        return appName;
    }

    /**
     * Compares against strings looked up from context at call time, so a name saved under a
     * different locale no longer matches and gives -1. A null or empty name counts as the default
     * type 0, while a non-empty unknown name gives -1.
     */
    public static int getAppType(Context context, String appName) {
        int appType = -1;
        if (appName != null && appName.length() > 0) {
            if (appName.equals(context.getString(R.string.Default))) {
                appType = 0;
            } else if (appName.equals(context.getString(R.string.local))) {
                appType = 2;
            } else if (appName.equals(context.getString(R.string.file_manager))) {
                appType = 1;
            }
        } else {
            appType = 0;
        }
        return appType;
    }

    public static int getSmallIcon(int type) {
        // Falls back to the launcher icon, which type 8 also uses explicitly.
        int icon = R.drawable.ic_launcher;
        switch (type) {
            case 3:
                icon = R.drawable.asus_ic_dropbox;
                break;
            case 2:
                icon = R.drawable.asus_ic_googledrive;
                break;
            case 5:
                icon = R.drawable.asus_ic_asuswebstorage;
                break;
            case 4:
                icon = R.drawable.asus_ic_skydrive;
                break;
            case 6:
                icon = R.drawable.asus_ic_homebox;
                break;
            case 7:
                icon = R.drawable.asus_ic_baiducloud;
                break;
            case 8:
                icon = R.drawable.ic_launcher;
                break;
            case 9:
                icon = R.drawable.asus_ic_yandex;
                break;
            default:
                break;
        }
        return icon;
    }
    
    /**
     * Forwards to every handler in getCloudList order; an exception thrown by one handler ends the
     * loop and skips the handlers after it.
     */
    public static void cancelAllTaskByloginAccount(Context context) {
        if(DBG) {
            Log.d(TAG, "cancelAllTaskByloginAccount");
        }
        ArrayList<CloudBase> cloudList = getCloudList();
        if(DBG) {
            Log.d(TAG, "cancelAllTaskByloginAccount cloudList.size():" + cloudList.size());
        }
        for(int i = 0 ; i < cloudList.size(); i++) {
            CloudBase cloudBase = cloudList.get(i);
            cloudBase.cancelAllTaskByLoginAccount(context);
        }
    }
}
