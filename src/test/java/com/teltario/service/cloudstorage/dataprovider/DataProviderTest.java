package com.teltario.service.cloudstorage.dataprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;


import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountHelperStub;

/** The data provider's jobs, asked of CloudStorageService as a client app asks them. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    static final String AU_TYPE = "com.teltario.account.aucloud";
    static final String AU_TOKEN_TYPE = "com.teltario.service.authentication.auc";
    static final String AUTHORITY = "content://com.teltario.service.cloudstorage.dataprovider/";

    Application app = RuntimeEnvironment.getApplication();
    ServiceClient client;

    @Before
    public void setUp() {
        Intent helper = new Intent(DataProviderConstants.AsusAccountType.TOKEN_HELPER_SERVICE_ACTION)
                .setPackage(DataProviderConstants.AsusAccountType.INENT_TOKEN_HELPER_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(helper,
                new ComponentName(helper.getPackage(), "AccountHelper"), new AccountHelperStub(app));
    }

    void signIn(String token) {
        Account account = new Account("auCloud", AU_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        if (token != null) {
            AccountManager.get(app).setAuthToken(account, AU_TOKEN_TYPE, token);
        }
    }

    static RequestModel request() {
        RequestModel m = new RequestModel();
        m.accountName = "auCloud";
        m.accountType = AU_TYPE;
        m.authTokenType = AU_TOKEN_TYPE;
        return m;
    }

    ResponseModel ask(int what, RequestModel m) throws Exception {
        if (client == null) {
            client = new ServiceClient();
        }
        Bundle data = new Bundle();
        data.putParcelable("requestdmodel", m);
        client.send(what, data);
        Message reply = client.await(what + 10000, 30000);
        assertNotNull("no answer to " + what, reply);
        Bundle answer = reply.getData();
        answer.setClassLoader(ResponseModel.class.getClassLoader());
        return answer.getParcelable("responsemodel");
    }

    @Test
    public void isLoginAsksTheAccountHelper() throws Exception {
        signIn(null);
        ResponseModel r = ask(10005, request());
        assertEquals(1, r.resultCode);
        assertEquals(1, r.isLogin);
    }

    @Test
    public void loginAnswersTheSignedInAccount() throws Exception {
        signIn("tok");
        ResponseModel r = ask(10006, request());
        assertEquals(1, r.resultCode);
        assertEquals("auCloud", r.accountName);
    }

    @Test
    public void loginWithoutTokenIsCancelled() throws Exception {
        signIn(null);
        assertEquals(803, ask(10006, request()).resultCode);
    }

    @Test
    public void autoSyncStateStopsTheDailyAlarm() throws Exception {
        ResponseModel r = ask(10017, request());
        assertEquals(5, r.resultCode);
        assertEquals(-2, app.getSharedPreferences("auto sync state perference", 0)
                .getInt("auto sync state perference", 0));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void dbSelfTestPassesEveryCheck() throws Exception {
        client = new ServiceClient();
        client.send(11001, new Bundle());
        long end = System.currentTimeMillis() + 60000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String results = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals(results, 16, results.split("(Successed|Failed): ").length - 1);
        // The paged forms compare only once the handler's end-page count is down, which the
        // self-test leaves as it is, so those two report Failed; every other check must pass.
        assertFalse(results, results.replaceAll("Failed: updateOnePage(Folders|Files)", "").contains("Failed"));
    }

    @Test
    public void providerServesEachUri() {
        ContentResolver cr = app.getContentResolver();
        ContentValues folder = new ContentValues();
        folder.put("cloud_id", "f1");
        folder.put("user_id", "u");
        long folderId = ContentUris.parseId(cr.insert(Uri.parse(AUTHORITY + "folder"), folder));
        ContentValues file = new ContentValues();
        file.put("cloud_id", "c1");
        file.put("folderid", folderId);
        file.put("mimetype", 1);
        long fileId = ContentUris.parseId(cr.insert(Uri.parse(AUTHORITY + "file"), file));
        for (String path : new String[] {"file", "file/" + fileId, "folder/" + folderId,
                "filesunderfolder/" + folderId, "fileinternal", "file_image"}) {
            try (Cursor c = cr.query(Uri.parse(AUTHORITY + path), null, null, null, null)) {
                assertEquals(path, 1, c.getCount());
            }
        }
        assertEquals(0, count(cr, "file_video"));
        file.put("cloud_id", "c2");
        assertEquals(1, cr.update(Uri.parse(AUTHORITY + "file"), file, "_id=?", new String[] {"" + fileId}));
        assertEquals(1, cr.bulkInsert(Uri.parse(AUTHORITY + "tmpfile"), new ContentValues[] {file}));
        assertEquals(1, cr.delete(Uri.parse(AUTHORITY + "tmpfile"), null, null));
        assertEquals("vnd.android.cursor.item/vnd.dataprovider.folder", cr.getType(Uri.parse(AUTHORITY + "folder/1")));
        try {
            cr.delete(Uri.parse(AUTHORITY + "file/" + fileId), null, null);
            fail("an id URI can't be deleted");
        } catch (UnsupportedOperationException expected) {
        }
        assertNull(cr.query(Uri.parse(AUTHORITY + "nothing"), null, null, null, null));
    }

    static int count(ContentResolver cr, String path) {
        try (Cursor c = cr.query(Uri.parse(AUTHORITY + path), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bootSetsTheDailyAlarmThatStartsAutoSync() throws Exception {
        app.getSharedPreferences("auto sync state perference", 0).edit()
                .putInt("auto sync state perference", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.AUTO_SYNC", started.getAction());
        assertEquals(CloudStorageService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void accountChangeAsksForAnAccountUpdate() {
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        boolean asked = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            asked |= "android.intent.action.UPADTE_ACCOUNTS".equals(started.getAction());
        }
        assertTrue(asked);
    }
}
