/*
 * Tests auto upload from end to end inside Robolectric. AutoUploadService is started with command
 * intents and bound to a real CloudStorageService through Tap, a handler that forwards each
 * Message, records a copy in passed and wraps replyTo so answers are recorded too. Receiver tests
 * send broadcasts and read the service starts they cause through started. Screen tests build the
 * settings and folder picker activities, which bind to the same AutoUploadService through bind.
 * Where the home cloud is switched off in CloudStorageService, HomeBox replaces it as the bound
 * cloud service, and waitFor and idle drive the main looper while worker threads finish.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AuCloudStub;

/** Auto upload: the service's commands, the receiver's broadcasts and the screens. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {
    /**
     * The component class name used both for command intents and for the bind the screens make.
     */
    static final String SERVICE = "com.teltario.service.cloudstorage.autoupload.AutoUploadService";
    // A well-formed home-cloud app token: area URL, cusid, device id, tickets, no servers, password, ssoflag.
    static final String HC_TOKEN = "https://aae.example@@c1@@d1@@dt@@ut@@0@@0@@0@@pw@@1";

    Application app = RuntimeEnvironment.getApplication();
    ServiceClient client;
    AutoUploadService service;
    /** Every Message that passes between AutoUploadService and CloudStorageService, both ways. */
    final List<Message> passed = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test starts with wifionly false in AutoUploadPreferences, before any service reads
        // the preferences.
        app.getSharedPreferences("AutoUploadPreferences", 0).edit().putBoolean("wifionly", false).commit();
    }

    /** Starts AutoUploadService, bound to a running CloudStorageService through a tap, and binds it for the screens. */
    ServiceController<AutoUploadService> startService(Intent command) {
        // The ServiceClient comes first: its constructor resets process-wide cloud state and
        // creates CloudStorageService.
        client = new ServiceClient();
        // The Tap's binder is what AutoUploadService gets when it binds CloudStorageService, so
        // all its traffic is recorded.
        bindCloudService(new Messenger(new Tap(client.messenger)).getBinder());
        ServiceController<AutoUploadService> controller =
                Robolectric.buildService(AutoUploadService.class, command).create();
        service = controller.get();
        // Registered before startCommand so screens built later in the test bind to this same
        // instance.
        bind(SERVICE, service.onBind(command));
        // startId 1 for this first command; later direct commands use 2 and 3.
        controller.startCommand(0, 1);
        // Runs the work the start posted to the main looper before the test goes on.
        idle();
        return controller;
    }

    void bindCloudService(IBinder binder) {
        bind(CloudStorageService.class.getName(), binder);
    }

    /** What a bind to the class gets. */
    void bind(String className, IBinder binder) {
        // Both services are registered under CloudStorageService.PACKAGE_NAME, keyed by intent.
        // Binding the same class again replaces the earlier binder, which is how HomeBox takes
        // over from the Tap.
        ComponentName name = new ComponentName(CloudStorageService.PACKAGE_NAME, className);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }

    /** Passes messages on, keeping a copy, and taps the answers that come back to replyTo. */
    class Tap extends Handler {
        final Messenger to;

        Tap(Messenger to) {
            super(Looper.getMainLooper());
            this.to = to;
        }

        @Override
        public void handleMessage(Message msg) {
            // A copy is recorded because the looper recycles msg once handleMessage returns.
            passed.add(Message.obtain(msg));
            Message copy = Message.obtain(msg);
            // Each reply path gets its own Tap, so answers are recorded on their way back and
            // still reach the original replyTo.
            copy.replyTo = msg.replyTo == null ? null : new Messenger(new Tap(msg.replyTo));
            try {
                to.send(copy);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last MsgObj that passed with the code. */
    MsgObj passed(int what) {
        // Scans the whole list and keeps the last match. It returns null when nothing with that
        // code has passed, which waitFor treats as not done yet.
        MsgObj last = null;
        for (Message msg : passed) {
            last = msg.what == what ? ServiceClient.msgObj(msg) : last;
        }
        return last;
    }

    /** The next service start with the command. */
    Intent started(String command) {
        // getNextStartedService consumes entries, so starts with other commands are dropped, and a
        // second call finds the next matching start, as signedOutAccountsAreRemoved needs.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (command.equals(started.getStringExtra("data_key_command"))) {
                return started;
            }
        }
        return null;
    }

    static Intent command(String command, String cloud) {
        return new Intent().setClassName(CloudStorageService.PACKAGE_NAME, SERVICE)
                .putExtra("data_key_command", command).putExtra("cloudtype", cloud);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles and sleeps in 20 ms steps for up to 30 seconds, then checks once more so a time-out
     * fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void signIn(String name, String type, String tokenType, String token) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token is stored under the given token type on the account just added.
        AccountManager.get(app).setAuthToken(account, tokenType, token);
    }

    File photo(String name) throws Exception {
        // Written to external storage with content that names the file, for example "bytes of
        // au.jpg", so uploaded copies can be compared byte for byte.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes());
        return file;
    }

    @Test
    public void turnOnAndOffSetTheCloudsSwitch() {
        startService(command("command_turn_on", "aucloud"));
        // turn_on writes "1" to the cloud's switch in Settings.System, and turn_off, passed
        // directly to the running service, writes "0" and makes it stop itself.
        assertEquals("1", Settings.System.getString(app.getContentResolver(), "setting_autoupload_aucloud"));
        service.onStartCommand(command("command_turn_off", "aucloud"), 0, 2);
        assertEquals("0", Settings.System.getString(app.getContentResolver(), "setting_autoupload_aucloud"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void auCloudGetsPicturesAndSharedFiles() throws Exception {
        File cloud = AuCloudStub.start("tok");
        signIn("auCloud", "com.teltario.account.aucloud", "com.teltario.service.authentication.auc",
                "{\"access_token\":\"tok\"}");
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_aucloud", "1");
        File picture = photo("au.jpg");
        File shared = photo("shared.jpg");
        // Two tasks reach the same service: one with the picture as data Uri, one as a share with
        // a real_path list.
        ServiceController<AutoUploadService> controller =
                startService(command("command_add_task", "aucloud").setData(Uri.fromFile(picture)));
        controller.withIntent(command("command_add_task", "aucloud").putExtra("app_type", "share")
                .putStringArrayListExtra("real_path", new ArrayList<>(Arrays.asList(shared.getPath())))).startCommand(0, 2);
        File[] uploaded = { new File(cloud, "media/au.jpg"), new File(cloud, "media/shared.jpg") };
        // Waits for both files on the server and for two toasts, one per upload; the latest must
        // be the share success text.
        waitFor(() -> uploaded[0].isFile() && uploaded[1].isFile() && ShadowToast.shownToastCount() == 2);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(uploaded[0].toPath()));
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(uploaded[1].toPath()));
        // The last upload request (12) used storage type 8.
        assertEquals(8, passed(12).getStorageObj().getStorageType());
        // At least one upload answer (108) with result 1 went back to AutoUploadService through
        // the Tap.
        assertTrue(passed.stream().anyMatch(m -> m.what == 108 && ServiceClient.msgObj(m).getResultCode() == 1));
        assertEquals(app.getString(R.string.share_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeCloudPhotoStopsAtTheSwitchedOffHomeCloud() throws Exception {
        signIn("owner", "com.teltario.account.asusservice", "com.teltario.asusservice.aae", HC_TOKEN);
        // The same folder is also stored in preferences with hc_sync_folder on; the upload
        // request's device id and folder id must match them.
        HcFolder folder = new HcFolder("owner", "dev1", "Box", "f1", "Photos");
        app.getSharedPreferences("AutoUploadPreferences", 0).edit().putBoolean("hc_sync_folder", true)
                .putString("hc_sync_ownerId", "owner").putString("hc_sync_device_id", "dev1")
                .putString("hc_sync_device_name", "Box").putString("hc_sync_folder_id", "f1")
                .putString("hc_sync_folder_name", "Photos").commit();
        // Switched on in Settings, while CloudStorageService answers the home-cloud upload with
        // result -1.
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_homebox", "1");
        File photo = photo("home.jpg");
        startService(command("command_add_task", "homecloud").setData(Uri.fromFile(photo)));
        waitFor(() -> passed(108) != null);
        MsgObj upload = passed(12);
        assertEquals(6, upload.getStorageObj().getStorageType());
        assertEquals("dev1", upload.getStorageObj().getDeviceId());
        assertEquals("f1", upload.getFileObjPath().getFileId());
        assertEquals("home.jpg", upload.getFileObjFiles()[0].getFileName());
        assertEquals(-1, passed(108).getResultCode());
        // The task stays queued for the sync folder (the row is written on the manager's own thread).
        DbManager db = new DbManager(app);
        // Polled because the row is written on the manager's own thread.
        waitFor(() -> !db.readHcUploadTasks(folder).isEmpty());
        ArrayList<UploadTask> queued = db.readHcUploadTasks(folder);
        assertEquals(photo.getPath(), queued.get(0).getFilePath());
        assertEquals("homecloud", queued.get(0).getCloudType());
    }

    @Test
    public void removingTheAccountClosesTheSettingsScreen() {
        signIn("auCloud", "com.teltario.account.aucloud", "com.teltario.service.authentication.auc", "tok");
        ServiceController<AutoUploadService> controller = startService(command("command_turn_on", "aucloud"));
        AutoUpdateSetting screen = Robolectric.buildActivity(AutoUpdateSetting.class).setup().get();
        // The remove_account command must finish the open settings screen.
        controller.withIntent(command("command_remove_account", "aucloud")).startCommand(0, 2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingChangeTurnsTheCloudOn() {
        // SETTING_CHANGED with the cloud's extra at 1 makes the receiver start the service with
        // turn_on for that cloud.
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_aucloud", 1));
        idle();
        assertEquals("aucloud", started("command_turn_on").getStringExtra("cloudtype"));
    }

    @Test
    public void homeBoxWithoutFolderOpensTheFolderPicker() {
        // With no sync folder saved, switching the home box on shows the set-folder toast and
        // opens the folder picker instead.
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_homebox", 1));
        idle();
        assertEquals(app.getString(R.string.autoupsetsyncfoldertoast), ShadowToast.getTextOfLatestToast());
        assertEquals(AutoUploadSetSyncFolder.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPictureIsHandedToTheService() throws Exception {
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_aucloud", "1");
        // A media store content Uri, which must reach the add_task start unchanged.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Robolectric registers the manifest's receivers with their actions only, so the manifest's
        // image/* filter is registered here as the manifest has it.
        IntentFilter filter = new IntentFilter("android.hardware.action.NEW_PICTURE");
        filter.addDataType("image/*");
        app.registerReceiver(new AutoUploadReceiver(), filter);
        app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(picture, "image/jpeg"));
        idle();
        assertEquals(picture, started("command_add_task").getData());
    }

    @Test
    public void signedOutAccountsAreRemoved() {
        // With no accounts signed in, the receiver sends a remove_account start for each cloud
        // that has none; two are expected.
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        idle();
        // One for each cloud with no account left.
        assertNotNull(started("command_remove_account"));
        assertNotNull(started("command_remove_account"));
    }

    @Test
    public void settingsScreenButtonsWork() {
        // Started here only so the screen has a bound AutoUploadService whose state it can change.
        startService(command("command_turn_off", "homecloud"));
        Intent open = new Intent(app, AutoUpdateSetting.class).putExtra("userid", "owner").putExtra("token", "tok");
        AutoUpdateSetting screen = Robolectric.buildActivity(AutoUpdateSetting.class, open).setup().get();
        idle();
        // The settings fragment sits in R.id.content, and its user id preference shows the userid
        // extra.
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("owner", settings.findPreference("autoup_userid").getTitle());
        ((AutoUploadSetting) settings).onPreferenceClick(settings.findPreference("autoup_network_mode"));
        // Item 1 of the network dialog turns wifi-only off, item 0 of the limit dialog turns the
        // upload limit on, and enable opens the sync folder picker with setenable true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(service.getWifiOnly());
        ((AutoUploadSetting) settings).onPreferenceClick(settings.findPreference("autoup_limit"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(service.getUploadLimitedStatus());
        ((AutoUploadSetting) settings).onPreferenceClick(settings.findPreference("autoup_enable"));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(AutoUploadSetSyncFolder.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("setenable", false));
    }

    /**
     * The home cloud is switched off in CloudStorageService, so the pickers' home-cloud requests
     * (device list 21, folder list 8, new folder 16) are answered here: one device, a folder tree.
     */
    class HomeBox extends Handler {
        /**
         * Folder ids equal folder names, and each key maps to the names of its child folders;
         * "root" stands for a null parent id.
         */
        final Map<String, List<String>> tree = new HashMap<>();

        HomeBox() {
            super(Looper.getMainLooper());
            tree.put("root", new ArrayList<>(Arrays.asList("Photos")));
            tree.put("Photos", new ArrayList<>());
        }

        @Override
        public void handleMessage(Message msg) {
            passed.add(Message.obtain(msg));
            MsgObj asked = ServiceClient.msgObj(msg);
            // Request 21 is the device list, answered with one type 6 storage named Box with
            // device id dev1.
            if (msg.what == 21) {
                MsgObj.StorageObj device = new MsgObj.StorageObj(6, "Box", null);
                device.setDeviceId("dev1");
                asked.setStorageObjs(new MsgObj.StorageObj[] { device });
            } else {
                // A null parent id means the top of the device.
                String parent = asked.getFileObjPath().getFileId() == null ? "root" : asked.getFileObjPath().getFileId();
                if (msg.what == 16) {
                    // For a new folder (16), the name is added under the parent with an empty
                    // child list of its own, so the answer's listing of the parent already
                    // includes it.
                    tree.get(parent).add(asked.getFileObjFiles()[0].getFileName());
                    tree.put(asked.getFileObjFiles()[0].getFileName(), new ArrayList<>());
                }
                List<FileObj> folders = new ArrayList<>();
                for (String name : tree.get(parent)) {
                    FileObj folder = new FileObj(name, "/", true, 0, 0, "DWR", false);
                    folder.setFileId(name);
                    folder.setParentId(parent);
                    folders.add(folder);
                }
                asked.setFileObjFiles(folders.toArray(new FileObj[0]));
                asked.setEndPage(true);
            }
            asked.setResultCode(1);
            // Each request code is answered with its pair: 21 with 120, 8 with 104, and anything
            // else (16 here) with 111.
            Message answer = Message.obtain(null, msg.what == 21 ? 120 : msg.what == 8 ? 104 : 111);
            Bundle data = new Bundle();
            data.putParcelable("bundle_key_msgobj", asked);
            answer.setData(data);
            try {
                // The reply goes straight to the picker's Messenger, not through a Tap, so passed
                // records only HomeBox's requests.
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a folder row's name or radio button, as the user does. */
    static void tap(ListView list, int row, int view) {
        // Builds a fresh row view from the adapter and clicks the child view, as the shown list
        // would.
        list.getAdapter().getView(row, null, list).findViewById(view).performClick();
        idle();
    }

    /** Presses the apply button of the screen's folder action mode. */
    static void apply(Object screen) throws Exception {
        // applyActionMode is a private field of the picker, so reflection reads the action mode
        // the picker opened.
        Field field = screen.getClass().getDeclaredField("applyActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(screen);
        // performIdentifierAction returns true only when some handler took the apply item.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.apply_setsyncfolder, 0));
        idle();
    }

    @Test
    public void syncFolderPickerCreatesAndSavesTheFolder() throws Exception {
        startService(command("command_turn_off", "homecloud"));
        // Bound after startService, replacing the Tap, so the picker's requests reach HomeBox.
        bindCloudService(new Messenger(new HomeBox()).getBinder());
        Intent open = new Intent(app, AutoUploadSetSyncFolder.class).putExtra("userid", "owner")
                .putExtra("token", "tok").putExtra("setenable", true);
        AutoUploadSetSyncFolder screen = Robolectric.buildActivity(AutoUploadSetSyncFolder.class, open).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the name rather than the radio button moves into the row, after which the path
        // and the add-folder item change.
        tap(list, 0, R.id.folder_name);
        assertEquals("/Photos", ((TextView) screen.findViewById(R.id.pathstring)).getText().toString());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.add_new_folder).isVisible());
        shadowOf(screen).clickMenuItem(R.id.add_new_folder);
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Trip");
        // Confirming sends request 16 to HomeBox, which adds Trip under the current folder and
        // lists it back as row 0.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Trip", passed(16).getFileObjFiles()[0].getFileName());
        list = screen.findViewById(R.id.device_list);
        assertEquals("Trip", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.folder_name)).getText());
        // The radio button selects Trip without moving into it.
        tap(list, 0, R.id.select);
        // APPLY reads light on the dark bar.
        TextView applyItem = screen.getWindow().getDecorView().findViewById(R.id.apply_setsyncfolder);
        // A luminance above 0.5 means a light text colour.
        assertTrue(Color.luminance(applyItem.getCurrentTextColor()) > 0.5f);
        apply(screen);
        // The saved folder has owner, device dev1 named Box, and Trip as both id and name, since
        // HomeBox uses names as ids.
        assertEquals(new HcFolder("owner", "dev1", "Box", "Trip", "Trip"), service.getSyncFolder());
        assertTrue(service.getEnable("homecloud"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedFileGoesThroughTheShareFolderPicker() throws Exception {
        signIn("owner", "com.teltario.account.asusservice", "com.teltario.asusservice.aae", HC_TOKEN);
        File shared = photo("shared.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // The share target finishes at once and opens the share folder picker asynchronously,
        // hence the wait for the next started activity.
        ShareViaReceiveActivity target = Robolectric.buildActivity(ShareViaReceiveActivity.class, send).setup().get();
        assertTrue(target.isFinishing());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoUploadSetShareFolder.class.getName(), picker.getComponent().getClassName());
        assertEquals(shared.getPath(), picker.getStringArrayListExtra("fileuri").get(0));

        startService(command("command_turn_off", "homecloud"));
        // As in the sync picker test, HomeBox replaces the Tap after the service is started.
        bindCloudService(new Messenger(new HomeBox()).getBinder());
        AutoUploadSetShareFolder screen = Robolectric.buildActivity(AutoUploadSetShareFolder.class, picker).setup().get();
        // Waits for the picker's folder listing request, so the device list rows exist before the
        // tap.
        waitFor(() -> passed(8) != null);
        ListView list = screen.findViewById(R.id.device_list);
        tap(list, 0, R.id.select);
        apply(screen);
        assertEquals(new HcFolder("owner", "dev1", "Box", "Photos", "Photos"), service.getShareFolder());
        // Applying starts the service with a share add_task that carries the file path, and
        // records Photos as the first share history folder.
        Intent upload = started("command_add_task");
        assertEquals("share", upload.getStringExtra("app_type"));
        assertEquals(Arrays.asList(shared.getPath()), upload.getStringArrayListExtra("real_path"));
        assertEquals("Photos", app.getSharedPreferences("share_history_folder_preferences", 0)
                .getString("share_history_folder_id0", null));
        assertTrue(screen.isFinishing());
        // The service takes the shared file to the chosen folder, and stops at the switched-off home cloud.
        service.onStartCommand(upload, 0, 3);
        waitFor(() -> passed(108) != null);
        // The upload request names the shared file and the chosen Photos folder, and its answer
        // (108) reports -1 from the switched-off home cloud.
        assertEquals("shared.jpg", passed(12).getFileObjFiles()[0].getFileName());
        assertEquals("Photos", passed(12).getFileObjPath().getFileId());
        assertEquals(-1, passed(108).getResultCode());
    }
}
