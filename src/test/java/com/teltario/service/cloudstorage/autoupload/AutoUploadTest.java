package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.ServiceClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto upload: the service's commands, the receiver's broadcasts and the screens. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {
    static final String SERVICE = "com.teltario.service.cloudstorage.autoupload.AutoUploadService";

    Application app = RuntimeEnvironment.getApplication();
    ServiceClient client;
    AutoUploadService service;

    @Before
    public void setUp() {
        app.getSharedPreferences("AutoUploadPreferences", 0).edit().putBoolean("wifionly", false).commit();
    }

    /** Binds the screens and AutoUploadService to a running CloudStorageService and AutoUploadService. */
    ServiceController<AutoUploadService> startService(Intent command) {
        client = new ServiceClient();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(CloudStorageService.PACKAGE_NAME, CloudStorageService.class.getName()),
                client.messenger.getBinder());
        ServiceController<AutoUploadService> controller =
                Robolectric.buildService(AutoUploadService.class, command).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(CloudStorageService.PACKAGE_NAME, SERVICE), service.onBind(command));
        controller.startCommand(0, 1);
        idle();
        return controller;
    }

    static Intent command(String command, String cloud) {
        return new Intent().setClassName(CloudStorageService.PACKAGE_NAME, SERVICE)
                .putExtra("data_key_command", command).putExtra("cloudtype", cloud);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void signIn(String name, String type, String tokenType) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, tokenType, "tok");
    }

    File photo(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), "jpeg bytes".getBytes());
        return file;
    }

    @Test
    public void turnOnAndOffSetTheCloudsSwitch() {
        startService(command("command_turn_on", "aucloud"));
        assertEquals("1", Settings.System.getString(app.getContentResolver(), "setting_autoupload_aucloud"));
        service.onStartCommand(command("command_turn_off", "aucloud"), 0, 2);
        assertEquals("0", Settings.System.getString(app.getContentResolver(), "setting_autoupload_aucloud"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void homeCloudPhotoIsQueuedForTheSyncFolder() throws Exception {
        signIn("owner", "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
        HcFolder folder = new HcFolder("owner", "dev1", "Box", "f1", "Photos");
        app.getSharedPreferences("AutoUploadPreferences", 0).edit().putBoolean("hc_sync_folder", true)
                .putString("hc_sync_ownerId", "owner").putString("hc_sync_device_id", "dev1")
                .putString("hc_sync_device_name", "Box").putString("hc_sync_folder_id", "f1")
                .putString("hc_sync_folder_name", "Photos").commit();
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_homebox", "1");
        File photo = photo("home.jpg");
        startService(command("command_add_task", "homecloud").setData(Uri.fromFile(photo)));
        Thread.sleep(500);
        idle();
        ArrayList<UploadTask> queued = new DbManager(app).readHcUploadTasks(folder);
        assertEquals(photo.getPath(), queued.get(0).getFilePath());
        assertEquals("homecloud", queued.get(0).getCloudType());
    }

    @Test
    public void removingTheAccountClosesTheSettingsScreen() {
        signIn("auCloud", "com.teltario.account.aucloud", "com.teltario.service.authentication.auc");
        ServiceController<AutoUploadService> controller = startService(command("command_turn_on", "aucloud"));
        AutoUpdateSetting screen = Robolectric.buildActivity(AutoUpdateSetting.class).setup().get();
        controller.withIntent(command("command_remove_account", "aucloud")).startCommand(0, 2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingChangeTurnsTheCloudOn() {
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_aucloud", 1));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("command_turn_on", started.getStringExtra("data_key_command"));
        assertEquals("aucloud", started.getStringExtra("cloudtype"));
    }

    @Test
    public void homeBoxWithoutFolderOpensTheFolderPicker() {
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_homebox", 1));
        idle();
        assertEquals(app.getString(R.string.autoupsetsyncfoldertoast), ShadowToast.getTextOfLatestToast());
        assertEquals(AutoUploadSetSyncFolder.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPictureIsHandedToTheService() {
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_aucloud", "1");
        Uri picture = Uri.parse("content://media/external/images/media/7");
        app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(picture, "image/jpeg"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("command_add_task", started.getStringExtra("data_key_command"));
        assertEquals(picture, started.getData());
    }

    @Test
    public void signedOutAccountsAreRemoved() {
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        idle();
        int removed = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            removed += "command_remove_account".equals(started.getStringExtra("data_key_command")) ? 1 : 0;
        }
        assertEquals(2, removed);
    }

    @Test
    public void settingsScreenButtonsWork() {
        startService(command("command_turn_off", "homecloud"));
        Intent open = new Intent(app, AutoUpdateSetting.class).putExtra("userid", "owner").putExtra("token", "tok");
        AutoUpdateSetting screen = Robolectric.buildActivity(AutoUpdateSetting.class, open).setup().get();
        idle();
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("owner", settings.findPreference("autoup_userid").getTitle());
        ((AutoUploadSetting) settings).onPreferenceClick(settings.findPreference("autoup_network_mode"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(service.getWifiOnly());
        ((AutoUploadSetting) settings).onPreferenceClick(settings.findPreference("autoup_enable"));
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(AutoUploadSetSyncFolder.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("setenable", false));
    }

    @Test
    public void folderPickerAsksForTheDevices() {
        startService(command("command_turn_off", "homecloud"));
        Intent open = new Intent(app, AutoUploadSetSyncFolder.class).putExtra("userid", "owner").putExtra("token", "tok");
        AutoUploadSetSyncFolder screen = Robolectric.buildActivity(AutoUploadSetSyncFolder.class, open).setup().get();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingprogress).getVisibility());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.add_new_folder));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedFileGoesToTheShareFolderPicker() throws Exception {
        signIn("owner", "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
        File shared = photo("shared.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ShareViaReceiveActivity target = Robolectric.buildActivity(ShareViaReceiveActivity.class, send).setup().get();
        assertTrue(target.isFinishing());
        Thread.sleep(300);
        idle();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoUploadSetShareFolder.class.getName(), picker.getComponent().getClassName());
        assertEquals(shared.getPath(), picker.getStringArrayListExtra("fileuri").get(0));
        startService(command("command_turn_off", "homecloud"));
        assertNotNull(Robolectric.buildActivity(AutoUploadSetShareFolder.class, picker).setup().get()
                .findViewById(R.id.device_list));
    }
}
