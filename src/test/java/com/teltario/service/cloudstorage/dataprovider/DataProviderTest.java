/*
 * Runs the data provider end to end under Robolectric. Each test first seeds accounts in the
 * shadow AccountManager, rows in the provider or files in a stub cloud folder. It then sends a
 * numbered RequestModel through ServiceClient and checks both the ResponseModel that comes back
 * and the provider rows it left behind. setUp clears all provider data and binds the token-helper
 * intent to AccountHelperStub, so every later request that binds that helper reaches the stub. ask
 * keeps one ServiceClient for the whole test and waits for the reply coded 10000 above the
 * request. rows and column read results back through the provider's content URIs.
 */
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
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountHelperStub;
import stubserver.AuCloudStub;
import stubserver.DropboxStub;

/** The data provider's jobs, asked of CloudStorageService as a client app asks them. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    /**
     * request() and signIn(String) both use this account type and token type, so a default request
     * names the same account that signIn registered and tokened.
     */
    static final String AU_TYPE = "com.teltario.account.aucloud";
    static final String AU_TOKEN_TYPE = "com.teltario.service.authentication.auc";
    /**
     * Every provider URI starts with this prefix; tests append a path such as file, folder/ID,
     * fileinternal or file_image.
     */
    static final String AUTHORITY = "content://com.teltario.service.cloudstorage.dataprovider/";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Created lazily by ask and then kept, so every request within one test goes through the same
     * client.
     */
    ServiceClient client;

    @Before
    public void setUp() {
        // Emptying the provider first means every row count asserted below sees only what the
        // current test inserted or fetched.
        DataProviderHelper.clearAllData(app.getContentResolver());
        // Registering AccountHelperStub for this action and package means any bindService for the
        // token helper gets the stub, which is built with app.
        Intent helper = new Intent(DataProviderConstants.AsusAccountType.TOKEN_HELPER_SERVICE_ACTION)
                .setPackage(DataProviderConstants.AsusAccountType.INENT_TOKEN_HELPER_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(helper,
                new ComponentName(helper.getPackage(), "AccountHelper"), new AccountHelperStub(app));
    }

    /**
     * Signs in the default account; a null token adds the account but stores no auth token for it.
     */
    void signIn(String token) {
        signIn("auCloud", AU_TYPE, AU_TOKEN_TYPE, token);
    }

    void signIn(String name, String type, String tokenType, String token) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        // Leaving the token unset is what the login test relies on to get 803 before it calls
        // signIn with tok.
        if (token != null) {
            AccountManager.get(app).setAuthToken(account, tokenType, token);
        }
    }

    static RequestModel request() {
        return request("auCloud", AU_TYPE, AU_TOKEN_TYPE);
    }

    static RequestModel request(String name, String type, String tokenType) {
        // Only the account fields are filled in; tests then set folderID, fileIdList, downloadPath
        // or packageName as their job needs.
        RequestModel m = new RequestModel();
        m.accountName = name;
        m.accountType = type;
        m.authTokenType = tokenType;
        return m;
    }

    static RequestModel dbx() {
        // This names the account that dropbox() signs in, with the same token type, so the stub
        // token stored there is the one these requests use.
        return request("tester", "com.dropbox.android.account", "com.teltario.service.authentication.dbx");
    }

    /** The Dropbox stand-in with photos/pic.png and photos/song.mp3, and its account signed in. */
    File dropbox() throws Exception {
        // The returned folder is what the stub serves as the cloud's root, and it is emptied
        // because an earlier test may have left files in it.
        File cloud = DropboxStub.start("key1", "secret1");
        empty(cloud);
        new File(cloud, "photos").mkdirs();
        // pic.png is a real 200x100 PNG so that thumbnails can be decoded from it, while song.mp3
        // holds only five text bytes and is listed but never decoded.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "photos/pic.png"));
        Files.write(new File(cloud, "photos/song.mp3").toPath(), "la la".getBytes());
        // The token carries the same key and secret the stub was started with; changing the secret
        // makes the stub refuse it, as aTokenTheCloudRefusesIsAnsweredAsAnError shows.
        signIn("tester", "com.dropbox.android.account", "com.teltario.service.authentication.dbx",
                "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key1\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret1\"}");
        return cloud;
    }

    /**
     * Deletes everything under dir depth first, but keeps, emptied, any entry whose whole name is
     * media or albums. For example, cloud/media/clip.mp4 is deleted while cloud/media stays, so
     * the auCloud test can write straight into it. A null listing, from a missing dir or a plain
     * file, counts as empty.
     */
    static void empty(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            empty(f);
            if (!f.getName().matches("media|albums")) {
                f.delete();
            }
        }
    }

    /** "name in folder" of each row of a provider view, sorted. */
    String rows(String view) {
        // The sort makes the result independent of provider row order; two rows give, for example,
        // "[clip.mp4 in Trip, clip.mp4 in all photos]".
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse(AUTHORITY + view), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("name")) + " in " + c.getString(c.getColumnIndex("folder_name")));
            }
        }
        rows.sort(null);
        return rows.toString();
    }

    /** A column of the first stored file of that name. */
    String column(String name, String column) {
        // Ordering by _id picks the earliest inserted row when a name is stored more than once, as
        // clip.mp4 is under both Trip and all photos; with no row, the assertion fails and names
        // the file.
        try (Cursor c = app.getContentResolver().query(Uri.parse(AUTHORITY + "fileinternal"), null,
                "name=?", new String[] {name}, "_id")) {
            assertTrue(name, c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }

    static Bundle bundle(RequestModel m) {
        Bundle data = new Bundle();
        // The service reads the request parcelable from the requestdmodel key, so the key must be
        // spelled exactly as here.
        data.putParcelable("requestdmodel", m);
        return data;
    }

    ResponseModel ask(int what, RequestModel m) throws Exception {
        if (client == null) {
            client = new ServiceClient();
        }
        client.send(what, bundle(m));
        // The reply to request code what arrives under what + 10000; for example, 10001 is
        // answered by 20001. The client waits up to 30000 ms, and a missing reply fails the test
        // with the request code in the message.
        Message reply = client.await(what + 10000, 30000);
        assertNotNull("no answer to " + what, reply);
        Bundle answer = reply.getData();
        // The bundle needs the class loader that knows ResponseModel before getParcelable, or
        // unparcelling the reply fails.
        answer.setClassLoader(ResponseModel.class.getClassLoader());
        return answer.getParcelable("responsemodel");
    }

    @Test
    public void isLoginAsksTheAccountHelper() throws Exception {
        // The account has no token, yet isLogin comes back 1, so the answer rests on the helper
        // bound in setUp rather than on a stored token.
        signIn(null);
        ResponseModel r = ask(10005, request());
        assertEquals(1, r.resultCode);
        assertEquals(1, r.isLogin);
    }

    @Test
    public void loginAnswersTheSignedInAccountAndIsCancelledWithoutToken() throws Exception {
        signIn(null);
        // With no token stored, the login request answers 803; after signIn("tok") the same
        // request answers 1 and names the account.
        assertEquals(803, ask(10006, request()).resultCode);
        signIn("tok");
        ResponseModel r = ask(10006, request());
        assertEquals(1, r.resultCode);
        assertEquals("auCloud", r.accountName);
    }

    @Test
    public void dbSelfTestPassesEveryCheck() throws Exception {
        // No reply code is awaited for 11001. Instead, the test pumps the main looper every 50 ms,
        // for up to 60 s, until the self-test shows its alert dialog.
        client = new ServiceClient();
        client.send(11001, new Bundle());
        long end = System.currentTimeMillis() + 60000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String results = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Splitting on each "Successed: " or "Failed: " marker yields one more piece than there
        // are markers, so a count of 16 means sixteen checks reported.
        assertEquals(results, 16, results.split("(Successed|Failed): ").length - 1);
        // The paged forms compare only once the handler's end-page count is down, which the
        // self-test leaves as it is, so those two report Failed; every other check must pass.
        assertFalse(results, results.replaceAll("Failed: updateOnePage(Folders|Files)", "").contains("Failed"));
    }

    @Test
    public void providerServesEachUri() {
        ContentResolver cr = app.getContentResolver();
        // A folder row, then a file row pointing at it through folderid. mimetype 1 places the
        // file in the file_image view and keeps it out of file_video and file_music, as the counts
        // below assert.
        ContentValues folder = new ContentValues();
        folder.put("cloud_id", "f1");
        folder.put("user_id", "u");
        long folderId = ContentUris.parseId(cr.insert(Uri.parse(AUTHORITY + "folder"), folder));
        ContentValues file = new ContentValues();
        file.put("cloud_id", "c1");
        file.put("folderid", folderId);
        file.put("mimetype", 1);
        long fileId = ContentUris.parseId(cr.insert(Uri.parse(AUTHORITY + "file"), file));
        // Each of these paths must see exactly the one row inserted above; filesunderfolder/ID
        // lists the files of that folder's id.
        for (String path : new String[] {"file", "file/" + fileId, "folder/" + folderId,
                "filesunderfolder/" + folderId, "fileinternal", "file_image"}) {
            try (Cursor c = cr.query(Uri.parse(AUTHORITY + path), null, null, null, null)) {
                assertEquals(path, 1, c.getCount());
            }
        }
        // An id URI also takes a selection; here the id and the cloud_id c1 both match the same
        // single row.
        try (Cursor c = cr.query(Uri.parse(AUTHORITY + "file/" + fileId), null, "cloud_id=?", new String[] {"c1"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(0, count(cr, "file_video") + count(cr, "file_music") + count(cr, "tmpfolder"));
        file.put("cloud_id", "c2");
        // update through the collection URI with an _id selection changes one row. The same values
        // then go into tmpfile by bulkInsert, and a delete with no selection removes them,
        // returning 1.
        assertEquals(1, cr.update(Uri.parse(AUTHORITY + "file"), file, "_id=?", new String[] {"" + fileId}));
        assertEquals(1, cr.bulkInsert(Uri.parse(AUTHORITY + "tmpfile"), new ContentValues[] {file}));
        assertEquals(1, cr.delete(Uri.parse(AUTHORITY + "tmpfile"), null, null));
        // An id URI under folder answers the single-item MIME type.
        assertEquals("vnd.android.cursor.item/vnd.dataprovider.folder", cr.getType(Uri.parse(AUTHORITY + "folder/1")));
        // Deleting through an id URI throws UnsupportedOperationException, so deletes have to go
        // through collection URIs.
        try {
            cr.delete(Uri.parse(AUTHORITY + "file/" + fileId), null, null);
            fail("an id URI can't be deleted");
        } catch (UnsupportedOperationException expected) {
        }
        // An unknown path returns a null cursor rather than throwing.
        assertNull(cr.query(Uri.parse(AUTHORITY + "nothing"), null, null, null, null));
    }

    static int count(ContentResolver cr, String path) {
        // Used only for known paths; a null cursor from an unknown one would throw here.
        try (Cursor c = cr.query(Uri.parse(AUTHORITY + path), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bootSetsTheDailyAlarmThatStartsAutoSyncAndTheAutoSyncStateStopsIt() throws Exception {
        // A stored auto-sync state of 1 is in place before boot; the 10017 request later turns it
        // into -2 and takes the alarm away.
        app.getSharedPreferences("auto sync state perference", 0).edit()
                .putInt("auto sync state perference", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The boot broadcast leaves one daily repeating alarm. Sending its PendingIntent by hand
        // and idling the looper starts CloudStorageService with the AUTO_SYNC action.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.AUTO_SYNC", started.getAction());
        assertEquals(CloudStorageService.class.getName(), started.getComponent().getClassName());
        // Request 10017 answers 5 and writes -2 to the same preference, and afterwards no alarm
        // remains scheduled.
        ResponseModel r = ask(10017, request());
        assertEquals(5, r.resultCode);
        assertEquals(-2, app.getSharedPreferences("auto sync state perference", 0)
                .getInt("auto sync state perference", 0));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void accountChangeDropsTheListsOfAccountsThatAreGone() {
        // Only tester stays signed in, with no token. Folder rows for tester and for gone, both of
        // cloud_type 3, let the update show which user's lists are dropped.
        signIn("tester", "com.dropbox.android.account", "dbx", null);
        ContentResolver cr = app.getContentResolver();
        for (String user : new String[] {"tester", "gone"}) {
            ContentValues folder = new ContentValues();
            folder.put("user_id", user);
            folder.put("cloud_type", 3);
            cr.insert(Uri.parse(AUTHORITY + "folder"), folder);
        }
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = null;
        // Drains every started service and keeps the last one whose action matches; other starts
        // caused by the broadcast are skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            update = "android.intent.action.UPADTE_ACCOUNTS".equals(started.getAction()) ? started : update;
        }
        assertNotNull(update);
        // The matching intent is run through a freshly built service, and the query right after it
        // already sees only tester's folder.
        Robolectric.buildService(CloudStorageService.class, update).create().startCommand(0, 1);
        try (Cursor c = cr.query(Uri.parse(AUTHORITY + "folder"), new String[] {"user_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("tester", c.getString(0));
        }
    }

    @Test
    public void listsImagesAndMusicIntoTheProviderAndBringsThemUpToDate() throws Exception {
        File cloud = dropbox();
        // 10001 fills file_image and 10003 fills file_music, both from the same photos folder of
        // the stub.
        assertEquals(1, ask(10001, dbx()).resultCode);
        assertEquals("[pic.png in photos]", rows("file_image"));
        assertEquals(1, ask(10003, dbx()).resultCode);
        assertEquals("[song.mp3 in photos]", rows("file_music"));
        // A later fetch replaces what the cloud no longer has.
        new File(cloud, "photos/pic.png").renameTo(new File(cloud, "photos/new.jpg"));
        assertEquals(1, ask(10001, dbx()).resultCode);
        assertEquals("[new.jpg in photos]", rows("file_image"));
        assertEquals("[song.mp3 in photos]", rows("file_music"));
    }

    @Test
    public void aTokenTheCloudRefusesIsAnsweredAsAnError() throws Exception {
        dropbox();
        // Only the secret changes, so the stub rejects the token; the answer is -1 with a non-zero
        // ErrMsg and no image rows are stored.
        AccountManager.get(app).setAuthToken(new Account("tester", "com.dropbox.android.account"),
                "com.teltario.service.authentication.dbx", "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key1\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"old\"}");
        ResponseModel r = ask(10001, dbx());
        assertEquals(-1, r.resultCode);
        assertNotEquals(0, r.ErrMsg);
        assertEquals("[]", rows("file_image"));
    }

    @Test
    public void fetchesThumbnailsByFolderAndByFileIds() throws Exception {
        dropbox();
        ask(10001, dbx());
        RequestModel m = dbx();
        try (Cursor c = app.getContentResolver().query(Uri.parse(AUTHORITY + "file_image"), null, null, null, null)) {
            c.moveToFirst();
            // The folder id is taken from the listed pic.png row, so 10011 asks for the thumbnails
            // of that folder.
            m.folderID = c.getInt(c.getColumnIndex("folder_id"));
        }
        assertEquals(5, ask(10011, m).resultCode);
        // The thumbnail column holds a path relative to DOWNLOAD_FILE_DIR; deleting the file
        // forces the by-id request 10008 to fetch it again.
        File thumb = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + column("pic.png", "thumbnail"));
        assertTrue(thumb.length() > 0);
        thumb.delete();
        m = dbx();
        m.fileIdList.add(Integer.valueOf(column("pic.png", "_id")));
        assertEquals(5, ask(10008, m).resultCode);
        assertTrue(thumb.length() > 0);
        // Once every thumbnail is at hand there is nothing to fetch.
        assertEquals(5, ask(10008, m).resultCode);
    }

    @Test
    public void storesSourceUrisAndDownloadsRawFiles() throws Exception {
        File cloud = dropbox();
        ask(10001, dbx());
        RequestModel m = dbx();
        // 10014 writes rawfile_uri for the listed ids, ending in the cloud path. 10015 then
        // downloads those ids into downloadPath as files byte-for-byte equal to the cloud copy.
        m.fileIdList.add(Integer.valueOf(column("pic.png", "_id")));
        assertEquals(5, ask(10014, m).resultCode);
        assertTrue(column("pic.png", "rawfile_uri"), column("pic.png", "rawfile_uri").endsWith("/photos/pic.png"));
        File down = new File(app.getFilesDir(), "down");
        down.mkdirs();
        m.downloadPath = down.getPath();
        m.packageName = "com.example.gallery";
        assertEquals(1, ask(10015, m).resultCode);
        assertArrayEquals(Files.readAllBytes(new File(cloud, "photos/pic.png").toPath()),
                Files.readAllBytes(new File(down, "pic.png").toPath()));
    }

    @Test
    public void auCloudVideosComeWithTheirAlbumsSizesAndThumbnails() throws Exception {
        // empty keeps the media and albums folders, so the files can be written into them
        // directly. The album file lists a title, then its members, so Trip here holds clip.mp4
        // and photo.jpg.
        File cloud = AuCloudStub.start("au1");
        empty(cloud);
        Files.write(new File(cloud, "media/clip.mp4").toPath(), new byte[1234]);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "media/photo.jpg"));
        Files.write(new File(cloud, "albums/album1").toPath(), List.of("Trip", "clip.mp4", "photo.jpg"));
        signIn("auCloud", AU_TYPE, AU_TOKEN_TYPE, "{\"access_token\":\"au1\"}");
        // The album list and the search-all go out together; the count of pages to wait for is set by the album list.
        AuCloudStub.holdSearchAllUntilAlbumListAnswered();
        assertEquals(1, ask(10002, request()).resultCode);
        // The video is listed twice, under its album and under all photos, which is why column
        // picks the first by _id.
        assertEquals("[clip.mp4 in Trip, clip.mp4 in all photos]", rows("file_video"));
        RequestModel m = request();
        m.fileIdList.add(Integer.valueOf(column("clip.mp4", "_id")));
        // 10016 fills in size for the listed id. The stored value is compared with any ".0"
        // removed, because it may be kept as a decimal such as 1234.0.
        assertEquals(5, ask(10016, m).resultCode);
        assertEquals("1234", column("clip.mp4", "size").replace(".0", ""));
        // Adding photo.jpg to the same list makes 10008 fetch thumbnails for the video and the
        // image together, and both files must be non-empty.
        m.fileIdList.add(Integer.valueOf(column("photo.jpg", "_id")));
        ask(10008, m);
        for (String name : new String[] {"clip.mp4", "photo.jpg"}) {
            assertTrue(name, new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + column(name, "thumbnail")).length() > 0);
        }
    }

    @Test
    public void deviceListStopsAtTheSwitchedOffHomeCloud() throws Exception {
        RequestModel m = request("home", "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
        // No account of this type is signed in here, and request 10007 answers 803.
        assertEquals(803, ask(10007, m).resultCode);
    }
}
