/*
 * Drives uploads through the transfer manager in CloudStorageService. It checks cancel, pause and
 * resume, the progress notification and screen, restore after a restart, and clean-up when an
 * account, a card or the network goes away. setUp writes 2.5 MB of random bytes and registers Gate
 * in front of DropboxStub for api-content.dropbox.com. Gate holds the chunk carrying bytes 1 MB to
 * 2 MB until released, so each test can act while an upload is mid-way. settle releases any held
 * chunk and drains DropBox's two executors and the main looper, so one test's work never runs in
 * the next.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.DropboxStub;
import stubserver.StubServer;

/** The transfer manager's jobs, through CloudStorageService, with Dropbox (type 3) uploads against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndUploadManagerTest {
    private static final String TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key1\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret1\"}";
    /**
     * The progress screen broadcasts actions with this prefix; command appends pause or resume to
     * it.
     */
    private static final String COMMAND = "com.teltario.service.cloudstorage.dumgr.notificationactivity.";
    private static final int MB = 1024 * 1024;
    /**
     * cancelsTransfersOfRemovedAccount removes this account to trigger clean-up of its transfers.
     */
    private final Account tester = new Account("tester", "com.dropbox.android.account");
    private File cloud;
    private File uploaded;
    private Context context;
    private ServiceClient client;
    private Gate gate;
    private byte[] data;
    private File local;
    /**
     * The number of upload sessions the stub had opened before this test; exactly one more
     * afterwards means the transfer used a single session.
     */
    private int opened;

    /** Holds this test's chunk at offset 1 MB, once it has been read, until released; then the stand-in takes it. */
    final class Gate implements HttpHandler {
        /**
         * arrived fires once the held chunk is in, release lets it through, and done fires after
         * the stub has answered it.
         */
        final HttpHandler server = new DropboxStub();
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void handle(HttpExchange ex) throws IOException {
            // Other paths, and every chunk after one has been held, go straight to the stub.
            if (!ex.getRequestURI().getPath().startsWith("/1/chunked_upload") || arrived.getCount() == 0) {
                server.handle(ex);
                return;
            }
            // The body is read to compare it, then put back as the request stream so the stub can
            // read it again.
            byte[] body = StubServer.body(ex);
            ex.setStreams(new ByteArrayInputStream(body), null);
            // Only a body equal to data[1 MB, 2 MB) is held. With 2.5 MB sent in 1 MB chunks, that
            // is the second of three chunks, leaving work both before and after it.
            if (Arrays.equals(body, Arrays.copyOfRange(data, MB, 2 * MB))) {
                arrived.countDown();
                try {
                    // The wait lasts at most 60 s, after which the chunk goes to the stub anyway.
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                server.handle(ex);
                done.countDown();
                return;
            }
            server.handle(ex);
        }

        /** Lets the held chunk through and waits until the stand-in has answered it. */
        void open() throws InterruptedException {
            release.countDown();
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        cloud = DropboxStub.start("key1", "secret1");
        uploaded = new File(cloud, "up/big.bin");
        // Removing any earlier upload means the file existing later shows that this test's
        // transfer completed.
        uploaded.delete();
        gate = new Gate();
        StubServer.register(gate, "api-content.dropbox.com");
        context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(tester);
        network(true);
        // 2.5 MB is more than two chunks, so the held chunk sits strictly inside the upload.
        data = new byte[5 * MB / 2];
        new Random().nextBytes(data);
        local = new File(context.getFilesDir(), "big.bin");
        Files.write(local.toPath(), data);
        opened = DropboxStub.uploadsOpened.get();
        client = new ServiceClient();
    }

    /**
     * The transfer runs out within its test: a held chunk goes on, then the cloud's threads finish
     * their work and the main looper its completions, which would otherwise run in the next test's
     * set-up, or not at all.
     */
    @After
    public void settle() throws Exception {
        // Releasing first lets a held chunk finish, so no upload thread stays blocked on the
        // latch.
        gate.release.countDown();
        // Each round waits for an empty task on each executor, then idles the looper. The second
        // round catches executor work queued by completions that ran in the first round's idling.
        for (int round = 0; round < 2; round++) {
            for (String name : new String[] {"mIOTaskExecutor", "mAddTaskExecutor"}) {
                // The executors are private fields of the DropBox object that
                // CloudFactory.getCloud(3) returns, so they are read by reflection.
                Field executor = DropBox.class.getDeclaredField(name);
                executor.setAccessible(true);
                ((ExecutorService) executor.get(CloudFactory.getCloud(3))).submit(() -> { }).get(60, TimeUnit.SECONDS);
            }
            idle(100);
        }
    }

    /** Wi-Fi stays off (so uploads go in resumable chunks); the mobile network is up or down. */
    private void network(boolean up) {
        // Both network types are set on every call, so a later network(true) restores mobile while
        // Wi-Fi stays disconnected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private MsgObj request() {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(3, "tester", TOKEN));
        msgObj.setMsgId("m1");
        msgObj.setAppName("tests");
        msgObj.setFileObjFiles(new FileObj[] {new FileObj(local.getName(), local.getParent(), false, 0, 0, "-WR", false)});
        msgObj.setFileObjPath(new FileObj("up", "/", true, 0, 0, "DWR", false));
        return msgObj;
    }

    /** Asks for the upload and waits until the stand-in holds its second chunk; returns the first progress answer. */
    private MsgObj startHeld() throws Exception {
        client.send(12, request());
        // The first 108 reply is a progress answer with resultCode 2. Waiting on arrived then
        // makes sure the upload has reached its second chunk before the test acts.
        MsgObj progress = ServiceClient.msgObj(client.await(108, 30000));
        assertEquals(2, progress.getResultCode());
        assertTrue(gate.arrived.await(30, TimeUnit.SECONDS));
        idle(100);
        return progress;
    }

    private static void idle(long millis) throws InterruptedException {
        // Runs the main looper at least once, then every 20 ms until millis have passed, giving
        // background threads time to post their completions.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void broadcast(Intent intent) throws InterruptedException {
        context.sendBroadcast(intent);
        idle(100);
    }

    /** A command as the progress screen sends it to the manager. */
    private void command(String action, MsgObj task) throws InterruptedException {
        // taskId, groupId and type 3 identify the transfer the same way the progress screen's
        // broadcasts do.
        broadcast(new Intent(COMMAND + action).putExtra("taskId", task.getTaskId())
                .putExtra("groupId", task.getGroupId()).putExtra("type", 3));
    }

    private void assertUploadedInOneSession() throws IOException {
        assertArrayEquals(data, Files.readAllBytes(uploaded.toPath()));
        assertEquals(opened + 1, DropboxStub.uploadsOpened.get());
    }

    private Notification notification() {
        // The transfer's notification is looked up under id 1051 and is null once it has been
        // cleared.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1051);
    }

    private static String extra(Notification shown, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(shown.extras.getCharSequence(key));
    }

    @Test
    public void cancelsRunningUpload() throws Exception {
        MsgObj progress = startHeld();
        // Sending the progress answer back under code 15 cancels its task. The final 108 reply is
        // -1 with the same task id, and once the gate opens the held chunk does not complete the
        // file.
        client.send(15, progress);
        MsgObj answer = client.finalAnswer(108);
        assertEquals(-1, answer.getResultCode());
        assertEquals(progress.getTaskId(), answer.getTaskId());
        gate.open();
        idle(500);
        assertFalse(uploaded.exists());
        assertNull(notification());
    }

    @Test
    public void pausesAndResumesWithNotification() throws Exception {
        MsgObj progress = startHeld();
        Notification shown = notification();
        assertEquals("big.bin", extra(shown, Notification.EXTRA_TITLE));
        assertEquals("Uploading to Dropbox (tests)", extra(shown, Notification.EXTRA_TEXT));
        int percent = shown.extras.getInt(Notification.EXTRA_PROGRESS);
        // While the second chunk is held, the percentage must be strictly between 0 and 100.
        assertTrue(percent > 0 && percent < 100);
        command("pause", progress);
        // After the pause the released chunk is taken but the upload goes no further. No file
        // appears, and the info text keeps a one- or two-digit percent.
        gate.open();
        idle(500);
        assertFalse(uploaded.exists());
        assertTrue(extra(notification(), Notification.EXTRA_INFO_TEXT).matches("[1-9][0-9]?%"));
        command("resume", progress);
        // After the resume, the upload finishes in the same session, so uploadsOpened has risen by
        // one only, and the notification is cleared.
        assertEquals(1, client.finalAnswer(108).getResultCode());
        assertUploadedInOneSession();
        assertNull(notification());
    }

    /** The progress screen's row of this test's upload, laid out; null when there is none. */
    private static View row(ProgressInfoActivity screen) {
        ListView list = screen.findViewById(R.id.progressbarList);
        // The ListView creates its child rows only once it is measured and laid out; 480 by 2000
        // pixels leaves room for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are told apart by file name, so a row for big.bin from another transfer would
            // be matched as well.
            if (text(list.getChildAt(i), R.id.fileNameText).equals("big.bin")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void progressScreenShowsAndPausesTransfer() throws Exception {
        // The screen exists before the upload starts, so it has to pick up the new transfer while
        // running.
        ProgressInfoActivity screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
        startHeld();
        View row = row(screen);
        assertEquals("Uploading to Dropbox (tests)", text(row, R.id.storageTypeText));
        assertTrue(text(row, R.id.description).matches("[1-9][0-9]?%"));
        row.findViewById(R.id.pause_or_resume_btn).performClick();
        idle(100);
        gate.open();
        idle(500);
        assertFalse(uploaded.exists());
        // The row is found again after the pause rather than reused, and a click on its button
        // resumes the transfer to completion.
        row(screen).findViewById(R.id.pause_or_resume_btn).performClick();
        assertEquals(1, client.finalAnswer(108).getResultCode());
        assertUploadedInOneSession();
        idle(100);
        // Once the upload finishes, its row leaves the list.
        assertNull(row(screen));
    }

    @Test
    public void restoresUnfinishedUploadWhenServiceStartsAgain() throws Exception {
        // Pauses mid-way, destroys the service and starts over as a new process. The new client
        // and progress screen must then show the paused transfer from the database, with its
        // percent and no file yet.
        command("pause", startHeld());
        gate.open();
        idle(500);
        client.service.onDestroy();
        // The cloud objects live as long as the process: a new one starts with nothing queued and reads the database again.
        ServiceClient.newProcess();
        client = new ServiceClient();
        idle(500);
        ProgressInfoActivity screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
        idle(100);
        View row = row(screen);
        assertTrue(text(row, R.id.description).matches("[1-9][0-9]?%"));
        assertFalse(uploaded.exists());
        row.findViewById(R.id.pause_or_resume_btn).performClick();
        // Waits up to 100 rounds of about 100 ms for the resumed upload, then checks it finished
        // in one session.
        for (int i = 0; i < 100 && !uploaded.exists(); i++) {
            idle(100);
        }
        assertUploadedInOneSession();
    }

    @Test
    public void cancelsTransfersOfRemovedAccount() throws Exception {
        // Another Dropbox account stays signed in after tester is removed.
        shadowOf(AccountManager.get(context)).addAccount(new Account("other", "com.dropbox.android.account"));
        startHeld();
        AccountManager.get(context).removeAccountExplicitly(tester);
        // Clearing the started services first means the loop below sees only starts caused by the
        // accounts-changed broadcast, and keeps the last one aimed at CloudStorageService.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Intent start = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (new ComponentName(context, CloudStorageService.class).equals(started.getComponent())) {
                start = started;
            }
        }
        // Running that start on the client's service cancels tester's upload, which answers -1.
        client.service.onStartCommand(start, 0, 1);
        assertEquals(-1, client.finalAnswer(108).getResultCode());
        gate.open();
        idle(500);
        assertFalse(uploaded.exists());
    }

    @Test
    public void dropsTransfersFromRemovedCard() throws Exception {
        startHeld();
        // The ejected volume is the files dir, where the local big.bin lives, so its running
        // upload is dropped with -1.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(context.getFilesDir())));
        assertEquals(-1, client.finalAnswer(108).getResultCode());
        gate.open();
        idle(500);
        assertFalse(uploaded.exists());
    }

    @Test
    public void retriesFailedUploadWhenNetworkComesBack() throws Exception {
        // With mobile down and failChunkAt at 1 MB, the gate is released in advance so the failing
        // chunk is not held. The upload answers -1 with errMsg 205 and a notification reading
        // Upload failed.
        network(false);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DropboxStub.failChunkAt = MB;
        gate.release.countDown();
        client.send(12, request());
        MsgObj failed = client.finalAnswer(108);
        assertEquals(-1, failed.getResultCode());
        assertEquals(205, failed.getErrMsg());
        assertEquals("Upload failed", extra(notification(), Notification.EXTRA_INFO_TEXT));
        // Bringing the network back and broadcasting the change retries the failed upload, which
        // then completes in the same single session.
        network(true);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, client.finalAnswer(108).getResultCode());
        assertUploadedInOneSession();
    }
}
