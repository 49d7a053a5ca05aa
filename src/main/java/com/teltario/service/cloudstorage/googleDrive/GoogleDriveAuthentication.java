/*
 * An Activity that launches the Google Drive authorization Intent and reports the user's answer
 * back to GoogleDriveService over Messengers. On creation it sends the service its own Messenger,
 * so the service can later push another Intent to start via AUTH_REQUEST_START_INTENT. Each result
 * is sent as AUTH_RESPONSE_RESULT, carrying an OK or refuse code and the account name, and then
 * the activity finishes. onDestroy always sends AUTH_RESPONSE_ACTIVITY_DESTROY.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.MyLog;

public class GoogleDriveAuthentication extends Activity {

    private static final String TAG = "GoogleDriveAuthentication";

    private static final int REQUEST_AUTHORIZATION = 2;

    private Handler handler;
    private Messenger mGoogleDriveServicemessenger = null;
    /**
     * A Handler bound to the looper of the thread that constructs the activity. The service
     * reaches MyHandler through this Messenger.
     */
    private Messenger myMessenger = new Messenger(new MyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate", true);

        // Registration is sent before any Intent is started, so the service can reach this
        // activity's handler from the first step.
        mGoogleDriveServicemessenger = GoogleDriveService.getMessenger();
        Message msg = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_MESSENGER);
        Bundle bundle = new Bundle();
        bundle.putParcelable(GoogleDriveUtils.MESSENGER, myMessenger);
        msg.setData(bundle);
        try {
            mGoogleDriveServicemessenger.send(msg);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        // After recreation, the earlier startActivityForResult is still outstanding and its result
        // arrives in onActivityResult, so starting it again would show the prompt twice. A launch
        // from the recents list is not treated as a request and just finishes.
        if (savedInstanceState != null) {
            MyLog.d(TAG, "recreated, authorization already pending", true);
        } else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Intent authIntent = getIntent().getParcelableExtra(GoogleDriveUtils.AUTH_INTENT);
            MyLog.d(TAG, "start activity in onCreate, auth Intent: " + authIntent, true);
            startActivityForResult(authIntent, REQUEST_AUTHORIZATION);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MyLog.d(TAG, "get Result: " + requestCode, true);
        switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                // Stays null when the result has no Intent or no extras. The service still
                // receives the message, with a null name.
                String accountName = null;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                        MyLog.d(TAG, "account Name: " + accountName, true);
                    }
                }
                // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported as
                // a refusal.
                int auth_result = (resultCode == RESULT_OK) ? GoogleDriveUtils.AUTH_RESULT_OK
                        : GoogleDriveUtils.AUTH_RESULT_REFUSE;
                Message next = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_RESULT);
                Bundle bundle = new Bundle();
                bundle.putSerializable(GoogleDriveUtils.AUTH_RESULT, auth_result);
                bundle.putSerializable(GoogleDriveUtils.ACCOUNT_NAME, accountName);
                next.setData(bundle);
                try {
                    mGoogleDriveServicemessenger.send(next);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // The result is sent before finishing, so it goes out ahead of the destroy notice
                // from onDestroy.
                finish();
                MyLog.d(TAG, "AFTER finish", true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, including when the activity is only being recreated after a
        // configuration change.
        Message msg = Message.obtain(null, GoogleDriveUtils.AUTH_RESPONSE_ACTIVITY_DESTROY);
        try {
            mGoogleDriveServicemessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MyLog.d(TAG, "ON DESTROY", true);
    }

    /**
     * Handles only AUTH_REQUEST_START_INTENT and ignores other codes. It starts the Intent with
     * the same request code, so its result also goes through onActivityResult.
     */
    public class MyHandler extends Handler {
        private String TAG = "Clienthandle";

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case GoogleDriveUtils.AUTH_REQUEST_START_INTENT:
                    Intent receiveAuthintent = bundle.getParcelable(GoogleDriveUtils.AUTH_INTENT);
                    MyLog.d(TAG, "start activity, receive Auth intent: " + receiveAuthintent, true);
                    startActivityForResult(receiveAuthintent, REQUEST_AUTHORIZATION);
                    break;
            }
        }
    }
}
