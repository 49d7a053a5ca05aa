/*
 * Sends Google Drive requests through ServiceClient to GoogleDriveStub, then checks both the
 * replies and what the stub has stored. setUp starts the stub and grants token1. It then builds a
 * docs folder holding a.txt ("hello") and a 200x100 PNG, registers an account with that same
 * token, and clears the service's static handler fields so each test gets a new service. The
 * helpers msg, id and local build the MsgObj every test sends, and names reads file names back in
 * reply order. The authorisation tests add an account with no token, so its requests wait behind
 * GoogleDriveAuthentication and are answered only after the test feeds that screen a result.
 */
package com.teltario.service.cloudstorage.googleDrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.GoogleDriveStub;

/** Google Drive (type 2) jobs through CloudStorageService against the Drive v2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String USER = "tester@gmail.com";
    /**
     * Token type under which AccountManager keeps the Drive token; account() and the authorisation
     * tests set tokens for exactly this string.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
    private Context context;
    private ServiceClient client;
    /**
     * Drive ids of the folder and the two files that setUp creates; every test starts from this
     * tree.
     */
    private String docs;
    private String note;
    private String pic;
    /**
     * Byte length of the encoded PNG, kept because the quota test expects used space to be the 5
     * bytes of a.txt plus this.
     */
    private long picSize;

    @Before
    public void setUp() throws Exception {
        // The stub must be running with token1 granted before any request; the account registered
        // below carries the same token, so ordinary requests need no consent screen.
        GoogleDriveStub.start();
        GoogleDriveStub.grant("token1");
        // Folder entries carry no content, hence the null bytes.
        docs = GoogleDriveStub.put("root", "docs", GoogleDriveStub.FOLDER, null);
        note = GoogleDriveStub.put(docs, "a.txt", "text/plain", "hello".getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 200x100 RGB image; makesThumbnail checks its 200-pixel width.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        pic = GoogleDriveStub.put(docs, "pic.png", "image/png", png.toByteArray());
        picSize = png.size();
        context = RuntimeEnvironment.getApplication();
        account(USER, "token1");
        // The handler is a process-wide singleton holding the first service's context: start it afresh.
        for (String name : new String[] {"mGoogleDriveService", "mGoogleDriveServiceMessenger"}) {
            // getDeclaredField fails setUp with NoSuchFieldException if either field is renamed;
            // set(null, null) works only because both fields are static.
            Field field = GoogleDriveService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        client = new ServiceClient();
    }

    /**
     * Registers a Google account through the Robolectric shadow and stores the given token under
     * SCOPE; a null token leaves the account without one, which is how the authorisation tests
     * reach the consent screen.
     */
    private Account account(String name, String token) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, SCOPE, token);
        return account;
    }

    /**
     * Builds a type-2 request with a fixed msgId "m1"; an empty files list becomes null rather
     * than a zero-length array.
     */
    private static MsgObj msg(String user, String argument, FileObj path, FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, user, null));
        msgObj.setMsgId("m1");
        msgObj.setArgument(argument);
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(files.length == 0 ? null : files);
        return msgObj;
    }

    /**
     * Remote file reference in which only the fileId and name vary; a null fileId carries a new
     * name, as in createsFolder and renamesFile.
     */
    private static FileObj id(String fileId, String name) {
        FileObj f = new FileObj(name, "/", false, 0, 0, "-WR", false);
        f.setFileId(fileId);
        return f;
    }

    /**
     * Local file reference built from a java.io.File's name, parent path and directory flag.
     */
    private static FileObj local(File file) {
        return new FileObj(file.getName(), file.getParent(), file.isDirectory(), 0, 0, "-WR", false);
    }

    /**
     * Keeps reply order, so listsFolder's exact-list check depends on the order the service
     * returns.
     */
    private static List<String> names(MsgObj reply) {
        List<String> names = new ArrayList<>();
        for (FileObj f : reply.getFileObjFiles()) {
            names.add(f.getFileName());
        }
        return names;
    }

    @Test
    public void listsFolder() throws Exception {
        // The whole docs folder fits in one page, so the single reply is already the end page.
        MsgObj reply = client.finalAnswer(8, msg(USER, "0", id(docs, "docs")), 104);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        assertEquals(List.of("a.txt", "pic.png"), names(reply));
    }

    @Test
    public void givesFileInfo() throws Exception {
        MsgObj reply = client.finalAnswer(10, msg(USER, null, id(note, "a.txt")), 106);
        assertEquals(1, reply.getResultCode());
        // 5 is the byte length of "hello"; the size is compared as a double with zero delta.
        assertEquals(5.0, reply.getFileObjPath().getFileSize(), 0);
        assertEquals("docs", reply.getFileObjPath().getParentName());
    }

    @Test
    public void missingFileAnswers201() throws Exception {
        // An id the stub never created; the reply is a failure with error 201, not a thrown
        // exception.
        MsgObj reply = client.finalAnswer(10, msg(USER, null, id("gone", "x")), 106);
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
    }

    @Test
    public void makesThumbnail() throws Exception {
        MsgObj reply = client.finalAnswer(11, msg(USER, null, null, id(pic, "pic.png")), 107);
        assertEquals(1, reply.getResultCode());
        // The thumbnail keeps the source image's 200-pixel width.
        assertEquals(200, reply.getFileObjPath().getThumbnail().getWidth());
    }

    @Test
    public void copiesFolderTree() throws Exception {
        String backup = GoogleDriveStub.put("root", "backup", GoogleDriveStub.FOLDER, null);
        // A Google-format document with no content sits beside a.txt, and the copy is still
        // expected to succeed with it in the tree.
        GoogleDriveStub.put(docs, "plan", "application/vnd.google-apps.document", null);
        // Argument "0" copies docs under backup; the last assertion confirms that a.txt still has
        // its original id inside docs.
        MsgObj request = msg(USER, "0", id(backup, "backup"), id(docs, "docs"));
        assertEquals(1, client.finalAnswer(14, request, 110).getResultCode());
        String copy = GoogleDriveStub.child(GoogleDriveStub.child(backup, "docs"), "a.txt");
        assertEquals("hello", new String(GoogleDriveStub.content(copy)));
        assertEquals(note, GoogleDriveStub.child(docs, "a.txt"));
    }

    @Test
    public void movesFile() throws Exception {
        // Argument "1" moves a.txt to root, and the file keeps its id.
        MsgObj request = msg(USER, "1", id("root", ""), id(note, "a.txt"));
        assertEquals(1, client.finalAnswer(14, request, 110).getResultCode());
        assertEquals(note, GoogleDriveStub.child("root", "a.txt"));
    }

    @Test
    public void createsFolder() throws Exception {
        MsgObj reply = client.finalAnswer(16, msg(USER, null, id(docs, "docs"), id(null, "new")), 111);
        assertEquals(1, reply.getResultCode());
        // The id in the reply must be the one the stub gave the new folder under docs.
        assertEquals(GoogleDriveStub.child(docs, "new"), reply.getFileObjFiles()[0].getFileId());
    }

    @Test
    public void trashesFiles() throws Exception {
        assertEquals(1, client.finalAnswer(17, msg(USER, null, null, id(note, "a.txt")), 112).getResultCode());
        // The file is marked as trashed in its metadata rather than removed, and that flag is what
        // the test checks.
        assertTrue(GoogleDriveStub.trashed(GoogleDriveStub.meta(note)));
    }

    @Test
    public void renamesFile() throws Exception {
        MsgObj reply = client.finalAnswer(18, msg(USER, null, id(note, "a.txt"), id(null, "b.txt")), 113);
        assertEquals(1, reply.getResultCode());
        // A rename keeps the same id under the new name.
        assertEquals(note, GoogleDriveStub.child(docs, "b.txt"));
    }

    @Test
    public void reportsStorageUsage() throws Exception {
        MsgObj reply = client.finalAnswer(19, msg(USER, null, null), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(GoogleDriveStub.QUOTA, reply.getStorageObj().getStorageQuota());
        // Used space is the sum of the file sizes: 5 bytes for a.txt plus picSize, and the folder
        // adds nothing.
        assertEquals(5 + picSize, reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchesWithinFolder() throws Exception {
        String sub = GoogleDriveStub.put(docs, "sub", GoogleDriveStub.FOLDER, null);
        GoogleDriveStub.put(sub, "Pictures.txt", "text/plain", new byte[1]);
        GoogleDriveStub.put("root", "pic-outside.png", "image/png", new byte[1]);
        // "PIC" has to match pic.png in docs and Pictures.txt one level down in sub, so the search
        // ignores case and reaches subfolders; pic-outside.png sits in root, outside docs, and
        // must not appear.
        MsgObj reply = client.finalAnswer(20, msg(USER, "PIC", id(docs, "docs")), 115);
        assertEquals(1, reply.getResultCode());
        List<String> found = names(reply);
        // Result order is not fixed, so the list is sorted first; natural String order puts
        // "Pictures.txt" before "pic.png" because 'P' precedes 'p'.
        found.sort(null);
        assertEquals(List.of("Pictures.txt", "pic.png"), found);
    }

    @Test
    public void searchGoesOnToTheNextPage() throws Exception {
        // 205 files match "hit", while a.txt and pic.png do not; the test reads the two pages
        // separately with send and await.
        for (int i = 0; i < 205; i++) {
            GoogleDriveStub.put(docs, "hit" + i, "text/plain", new byte[1]);
        }
        client.send(20, msg(USER, "hit", id(docs, "docs")));
        MsgObj first = ServiceClient.msgObj(client.await(115, 30000));
        assertFalse(first.getEndPage());
        MsgObj end = ServiceClient.msgObj(client.await(115, 30000));
        assertTrue(end.getEndPage());
        // The two pages together hold 205 entries, one for each hit file.
        assertEquals(205, first.getFileObjFiles().length + end.getFileObjFiles().length);
    }

    @Test
    public void searchesAllImages() throws Exception {
        // Argument "102" with no path searches the whole drive; only pic.png is expected, not
        // a.txt, and its parent name is filled in.
        MsgObj reply = client.finalAnswer(24, msg(USER, "102", null), 119);
        assertEquals(1, reply.getResultCode());
        assertEquals(List.of("pic.png"), names(reply));
        assertEquals("docs", reply.getFileObjFiles()[0].getParentName());
    }

    @Test
    public void givesFileUri() throws Exception {
        MsgObj reply = client.finalAnswer(26, msg(USER, null, null, id(note, "a.txt")), 126);
        assertEquals(1, reply.getResultCode());
        // The source URI is built from the Drive v2 files endpoint, the file id and alt=media.
        assertEquals("https://www.googleapis.com/drive/v2/files/" + note + "?alt=media",
                reply.getFileObjPath().getSourceUri());
    }

    @Test
    public void tokenCheckIsNotSupported() throws Exception {
        // This request type answers failure with error 202.
        MsgObj reply = client.finalAnswer(28, msg(USER, null, null), 127);
        assertEquals(-1, reply.getResultCode());
        assertEquals(202, reply.getErrMsg());
    }

    /** A new account has no token: the first request opens the authorisation screen and waits for its answer. */
    private ShadowActivity authorise(String user) throws Exception {
        // The account has no token, so the list request cannot run yet.
        account(user, null);
        client.send(8, msg(user, "0", id(docs, "docs")));
        Intent screen = null;
        // Polls up to 500 rounds, each waiting through await(-1, 20), until the service has
        // started an activity.
        for (int i = 0; i < 500 && screen == null; i++) {
            client.await(-1, 20);
            screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(GoogleDriveAuthentication.class.getName(), screen.getComponent().getClassName());
        // Sent while the screen is pending, so it queues along with the list request; both tests
        // check its answer once the screen has its result.
        client.send(10, msg(user, null, id(note, "a.txt")));
        // Building the activity from the captured intent runs it through setup, where it starts
        // the consent activity whose result the tests deliver.
        return shadowOf(Robolectric.buildActivity(GoogleDriveAuthentication.class, screen).setup().get());
    }

    @Test
    public void grantedAuthorisationRunsQueuedRequests() throws Exception {
        Account account = new Account("new@gmail.com", "com.google");
        ShadowActivity screen = authorise(account.name);
        // The token and the grant must both be in place before the result arrives, because
        // RESULT_OK lets the queued requests run.
        AccountManager.get(context).setAuthToken(account, SCOPE, "token2");
        GoogleDriveStub.grant("token2");
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        // Both queued requests are answered: the full listing of docs and a successful file-info
        // reply.
        assertEquals(List.of("a.txt", "pic.png"), names(ServiceClient.msgObj(client.await(104, 30000))));
        assertEquals(1, ServiceClient.msgObj(client.await(106, 30000)).getResultCode());
    }

    @Test
    public void refusedAuthorisationFailsQueuedRequests() throws Exception {
        ShadowActivity screen = authorise("no@gmail.com");
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "no@gmail.com"));
        // Cancelling fails every request queued for the account with error 108.
        assertEquals(108, ServiceClient.msgObj(client.await(104, 30000)).getErrMsg());
        assertEquals(108, ServiceClient.msgObj(client.await(106, 30000)).getErrMsg());
    }

    /** While the screen is open (1001), another account's consent goes to it (1005) and its answer (1002) frees that account's request. */
    @Test
    public void openScreenTakesAnotherAccountsConsent() throws Exception {
        ShadowActivity screen = authorise("no@gmail.com");
        Account other = account("two@gmail.com", null);
        client.send(10, msg(other.name, null, id(note, "a.txt")));
        ShadowActivity.IntentForResult consent = null;
        // Skips started intents until one names the second account as selectedAccount, giving up
        // after 500 rounds of await(-1, 20).
        for (int i = 0; i < 500 && (consent == null || !other.equals(consent.intent.getParcelableExtra("selectedAccount"))); i++) {
            client.await(-1, 20);
            consent = screen.getNextStartedActivityForResult();
        }
        AccountManager.get(context).setAuthToken(other, SCOPE, "token3");
        GoogleDriveStub.grant("token3");
        screen.receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, other.name));
        // The second account's file-info request succeeds once its consent comes back RESULT_OK.
        assertEquals(1, ServiceClient.msgObj(client.await(106, 30000)).getResultCode());
    }

    private MsgObj upload(File file) throws Exception {
        // Uploads one local file into docs with argument "0".
        return client.finalAnswer(12, msg(USER, "0", id(docs, "docs"), local(file)), 108);
    }

    @Test
    public void uploadsFile() throws Exception {
        File file = new File(context.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "upload me".getBytes());
        assertEquals(1, upload(file).getResultCode());
        // The stub stores the upload under docs with the local file's name.
        assertEquals("upload me", new String(GoogleDriveStub.content(GoogleDriveStub.child(docs, "note.txt"))));
    }

    @Test
    public void uploadIntoAMissingFolderAnswers201AndTheNextTransferRuns() throws Exception {
        File file = new File(context.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "upload me".getBytes());
        // The target folder id does not exist in the stub, so the upload fails with error 201.
        MsgObj gone = client.finalAnswer(12, msg(USER, "0", id("gone", "gone"), local(file)), 108);
        assertEquals(201, gone.getErrMsg());
        client.send(12, msg(USER, "0", id(docs, "docs"), local(file)));
        MsgObj next;
        do {
            // the dropped group's task may answer once more as it is cancelled
            next = client.finalAnswer(108);
        } while (next.getTaskId().equals(gone.getTaskId()));
        // A later upload into docs succeeds, so the failed transfer does not block the ones after
        // it.
        assertEquals(1, next.getResultCode());
    }

    @Test
    public void resumesInterruptedUpload() throws Exception {
        // 1536 KiB of seeded random data is 1,572,864 bytes, so the stub's failure at 1 MiB
        // (1,048,576 bytes) lands partway through the upload.
        byte[] data = new byte[1536 * 1024];
        new Random(7).nextBytes(data);
        File file = new File(context.getFilesDir(), "big.bin");
        Files.write(file.toPath(), data);
        int opened = GoogleDriveStub.uploadsOpened.get();
        GoogleDriveStub.failChunkAt = 1024 * 1024;
        assertEquals(1, upload(file).getResultCode());
        // The stub is expected to have reset failChunkAt to -1, which shows the failure really
        // happened.
        assertEquals(-1, GoogleDriveStub.failChunkAt);
        // Exactly one new upload session was opened, so the upload carried on after the failure
        // instead of opening a second session.
        assertEquals(opened + 1, GoogleDriveStub.uploadsOpened.get());
        assertArrayEquals(data, GoogleDriveStub.content(GoogleDriveStub.child(docs, "big.bin")));
    }

    @Test
    public void downloadsFile() throws Exception {
        // 300 KiB, that is 307,200 bytes.
        byte[] data = ServiceClient.someBytes(300 * 1024);
        String big = GoogleDriveStub.put(docs, "big.bin", "application/octet-stream", data);
        File target = ServiceClient.externalFolder("down");
        // The path is the local target folder and the file is the Drive entry to fetch.
        assertEquals(1, client.finalAnswer(13, msg(USER, null, local(target), id(big, "big.bin")), 109).getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "big.bin").toPath()));
        // Downloading an id the stub lacks fails with error 201.
        MsgObj gone = client.finalAnswer(13, msg(USER, null, local(target), id("gone", "gone.bin")), 109);
        assertEquals(-1, gone.getResultCode());
        assertEquals(201, gone.getErrMsg());
    }
}
