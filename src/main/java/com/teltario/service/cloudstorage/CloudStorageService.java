/*
 * Runs every request on the main looper. mRequestHandler sorts each incoming message by its code:
 * to the data provider, straight back to the sender, to the transfer manager, or to a cloud
 * Handler chosen by the storage type inside the request's MsgObj. The cloud handlers and the
 * transfer manager post their answers to mResponseHandler, which repacks the MsgObj into a Bundle
 * and sends it to the replyTo carried along from the request. onCreate must run first, because it
 * builds the Messenger, the data provider and the transfer manager that both handlers use;
 * onDestroy tears the last two down.
 */
package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService;
import com.teltario.service.cloudstorage.auCloud.AuCloudService;
import com.teltario.service.cloudstorage.baiduPcs.BaiduPcsService;
import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;
import com.teltario.service.cloudstorage.dropBox.DropBoxService;
import com.teltario.service.cloudstorage.dumgr.CloudFactory;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.HomeCloudService;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.teltario.service.cloudstorage.yandex.YandexDiskService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound service that client apps, the app's own screens and its services talk to through a
 * Messenger. Each request goes to the cloud handler of its storage type, to the transfer manager
 * or to the data provider; every answer is forwarded to the requester's replyTo.
 */
public class CloudStorageService extends Service {
    private static final String TAG = "CloudStorageService";

    public static final String PACKAGE_NAME = "com.teltario.service.cloudstorage";

    /**
     * Created anew in every onCreate and read by mRequestHandler for data-provider requests; being
     * static, it is shared with other classes of the process.
     */
    public static DataProviderManager mDataProviderManager;

    /** Cloud handler code for each app request code (CloudStorageServiceHandlerMsg to RemoteClientServiceHandlerMsg); -1 is not a cloud request. */
    private static final int[] CLOUD_CODES = {
            -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, 12, -1, 14, 15, 16, 17, 18,
            21, 22, 23, 24, 25, 26, 27, 30, 31 };

    /** The answer code of each app request code, for the error answer of a request that can't be routed; -1 has none. */
    private static final int[] ANSWER_CODES = {
            -1, -1, -1, -1, -1, -1, -1, -1, 104, 105, 106, 107, -1, -1, 110, -1, 111, 112, 113, 103, 115,
            120, -1, -1, 119, 125, 126, 126, 127, 129 };

    /**
     * Built in onCreate around mRequestHandler; onBind hands out its binder, so all clients share
     * one Messenger and are told apart only by each message's replyTo.
     */
    private Messenger mMessenger;

    /**
     * Cloud handlers, the transfer manager and the request handler's error path all post answers
     * here, with a MsgObj as obj and the client's Messenger as replyTo.
     */
    private final Handler mResponseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // An answer posted without replyTo has nowhere to go, so it is dropped after logging.
            if (msg.replyTo == null) {
                MyLog.d(TAG, "no client for response " + msg.what);
                return;
            }
            // A fresh message keeps the answer code but carries the MsgObj in a Bundle, because
            // obj only crosses processes for framework Parcelables.
            Message reply = Message.obtain(null, msg.what);
            Bundle data = new Bundle();
            data.putParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ, (MsgObj) msg.obj);
            reply.setData(data);
            send(msg.replyTo, reply);
        }
    };

    /**
     * Runs on the main looper, so requests are routed one at a time in the order they arrive.
     */
    private final Handler mRequestHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Codes 10001 to 10017 and 11001 go to the data provider together with the sender's
            // Messenger and Bundle; codes 20001 to 20017 are copied back to the sender unchanged.
            if ((what >= 10001 && what <= 10017) || what == 11001) {
                mDataProviderManager.StartDataProviderTask(msg.replyTo, what, msg.getData());
            } else if (what >= 20001 && what <= 20017) {
                // Message.obtain(msg) copies the message, including replyTo and data, because the
                // looper recycles the original once handleMessage returns; the transfer manager
                // calls below get copies for the same reason.
                send(msg.replyTo, Message.obtain(msg));
            } else if (what == HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_TO_REMOTE) {
                // The three transfer codes are tested before the table lookup, so the transfer
                // manager receives them whatever the tables hold for their values.
                DownloadAndUploadManager.getInstance().upload(Message.obtain(msg));
            } else if (what == HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE) {
                DownloadAndUploadManager.getInstance().download(Message.obtain(msg));
            } else if (what == HandlerCommand.CloudStorageServiceHandlerMsg.MSG_APP_COPY_FILE_CANCEL) {
                DownloadAndUploadManager.getInstance().cancel(Message.obtain(msg));
            } else if (what >= 0 && what < CLOUD_CODES.length && CLOUD_CODES[what] >= 0) {
                // For what 8, CLOUD_CODES[8] is 6, so the cloud handler gets message 6 with the
                // MsgObj; a -1 entry, as at 0, 1 and 12, falls through to the unknown-request log.
                Bundle data = msg.getData();
                // The class loader must be set before getParcelable, or a MsgObj sent from another
                // process can't be unparcelled.
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj msgObj = data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ);
                // The storage type inside the MsgObj picks the handler, and an unknown type yields
                // null.
                Handler cloud = msgObj == null ? null : getCloudHandler(msgObj.getStorageObj().getStorageType());
                if (cloud == null) {
                    MyLog.d(TAG, "request " + what + " can't be routed: no MsgObj or no cloud handler");
                    // ANSWER_CODES is indexed under a bound checked against CLOUD_CODES, so both
                    // tables must keep the same length. For what 8 the error answer is 104; for
                    // what 3 the entry is -1, so the requester gets nothing back.
                    if (ANSWER_CODES[what] >= 0) {
                        // With no MsgObj, a blank one is made so that the error still has a body;
                        // otherwise the request's own MsgObj is returned, marked as an error.
                        MsgObj answer = msgObj == null ? new MsgObj() : msgObj;
                        answer.setResultCode(HandlerCommand.ResultCode.ERROR);
                        answer.setErrMsg(msgObj == null ? HandlerCommand.ErrMsg.MSGOBJ_IS_NULL : HandlerCommand.ErrMsg.UNSUPPORT_CLOUD_TYPE);
                        // Sent through mResponseHandler so the error is bundled exactly like a
                        // normal answer.
                        Message error = Message.obtain(null, ANSWER_CODES[what], answer);
                        error.replyTo = msg.replyTo;
                        mResponseHandler.sendMessage(error);
                    }
                    return;
                }
                // The cloud handler is the message's target, and the caller's replyTo is kept so
                // that the answer can be addressed to the requester.
                Message request = Message.obtain(cloud, CLOUD_CODES[what], msgObj);
                request.replyTo = msg.replyTo;
                cloud.sendMessage(request);
            } else {
                MyLog.d(TAG, "unknown request " + what);
            }
        }
    };

    /**
     * Each case asks the storage class's getInstance for its handler, giving it mResponseHandler
     * for answers and the main looper.
     */
    private Handler getCloudHandler(int storageType) {
        Looper looper = Looper.getMainLooper();
        switch (storageType) {
            case MsgObj.TYPE_GOOGLE_DRIVE_STORAGE:
                return GoogleDriveService.getInstance(this, mResponseHandler, looper);
            case MsgObj.TYPE_DROPBOX_STORAGE:
                return DropBoxService.getInstance(this, mResponseHandler, looper);
            case MsgObj.TYPE_SKYDRIVE_STORAGE:
                return SkyDriveService.getInstance(this, mResponseHandler, looper);
            case MsgObj.TYPE_ASUSWEBSTORAGE_STORAGE:
                return AsusWebStorageService.getInstance(mResponseHandler, looper);
            case MsgObj.TYPE_HOMECLOUD_STORAGE:
                return HomeCloudService.getInstance(mResponseHandler, looper);
            case MsgObj.TYPE_BAIDUPCS_STORAGE:
                return BaiduPcsService.getInstance(mResponseHandler, looper);
            case MsgObj.TYPE_AUCLOUD_STORAGE:
                return AuCloudService.getInstance(mResponseHandler, looper);
            case MsgObj.TYPE_YANDEX_STORAGE:
                return YandexDiskService.getInstance(this, mResponseHandler, looper);
            // Any other storage type returns null, which the request handler answers as an
            // unsupported cloud type.
            default:
                return null;
        }
    }

    /**
     * A null target is ignored. A RemoteException, as when the client process has died, is only
     * logged, so one lost client doesn't stop the handler.
     */
    private static void send(Messenger to, Message message) {
        if (to == null) {
            return;
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            MyLog.d(TAG, "client is gone: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Messenger must exist before the data provider, which is given it.
        mMessenger = new Messenger(mRequestHandler);
        HomeCloudManager.getInstance().initAppContext(this);
        mDataProviderManager = new DataProviderManager(mMessenger, getContentResolver(), this);
        mDataProviderManager.onBindService();
        // The transfer manager is given mResponseHandler, so its answers reach clients by the same
        // path as the cloud handlers' answers.
        DownloadAndUploadManager.getInstance().init(this, mResponseHandler);
        // The authorisation screen answers through the Drive handler's Messenger, so it exists from the start.
        getCloudHandler(MsgObj.TYPE_GOOGLE_DRIVE_STORAGE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && HandlerCommand.CloudStorageServiceHandlerMsg.COMMAND_REMOVE_LOGIN_ACCOUNT.equals(
                intent.getStringExtra(HandlerCommand.CloudStorageServiceHandlerMsg.DATA_KEY_COMMAND))) {
            // This check and the accounts check below are independent, so one intent could trigger
            // both.
            CloudFactory.cancelAllTaskByloginAccount(this);
        }
        // Sent by AccountsChangedReceiver: the data provider drops the lists of accounts that are gone.
        if (intent != null && "android.intent.action.UPADTE_ACCOUNTS".equals(intent.getAction())) {
            // Rebuilds the full list from every account on the device and passes it to the data
            // provider in one call.
            List<AccountModel> accounts = new ArrayList<AccountModel>();
            for (Account account : AccountManager.get(this).getAccounts()) {
                accounts.add(DataProviderUtils.buildAccountModelFromAccount(account));
            }
            // Any failure is logged and dropped, so the command still returns normally.
            try {
                DataProviderHelper.updateAccounts(getContentResolver(), accounts);
            } catch (Exception e) {
                MyLog.d(TAG, "accounts not updated: " + e);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which is why both
        // checks test for null.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the transfer manager reacts to configuration changes.
        DownloadAndUploadManager.getInstance().onConfigurationChanged();
    }

    @Override
    public void onDestroy() {
        // The transfer manager stops before the data provider is unbound and destroyed, the
        // reverse of the order in onCreate.
        DownloadAndUploadManager.getInstance().destroy();
        mDataProviderManager.onUnBindService();
        mDataProviderManager.destroy();
        super.onDestroy();
    }
}
