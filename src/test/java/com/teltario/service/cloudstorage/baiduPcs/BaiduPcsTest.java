/*
 * Drives each Baidu PCS job through ServiceClient against a local stub server, checking both the
 * reply fields and the files the stub holds on disk. setUp starts the stub with the ACCESS token,
 * resets its root folder to a fixed docs tree, and registers the "tester" account that msg()
 * names. Each test builds a request with msg() and at(), sends it with finalAnswer, and then
 * inspects the reply together with the stub's folder. The stub's root directory is shared state,
 * which the tests write into and later read back to confirm uploads, moves and deletes.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BaiduStub;
import stubserver.StubServer;

/** Baidu PCS (type 7) jobs through CloudStorageService against the PCS REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPcsTest {
    /**
     * Token expiry in epoch seconds, thirty days from now. Tests compare reply URL expiries
     * against EXPIRY * 1000, that is, the same instant in milliseconds.
     */
    private static final long EXPIRY = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
    /**
     * Dot-separated token that carries the 2592000-second lifetime and EXPIRY as separate fields,
     * so other tests can swap in a different expiry with a plain string replace.
     */
    private static final String ACCESS = "21.c0ffee." + 2592000 + "." + EXPIRY + ".282335-1";
    /**
     * JSON body placed in the StorageObj as the credential. Variants of it are built by replacing
     * parts of ACCESS.
     */
    private static final String TOKEN = "{\"ASUS_BAIDUPCS_TOKEN\":\"" + ACCESS + "\"}";
    private File cloud;
    private Context context;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        // The stub is started with ACCESS, so it accepts exactly this token. The returned
        // directory is the root that the stub serves.
        cloud = BaiduStub.start(ACCESS);
        for (File f : cloud.listFiles()) {
            StubServer.deleteTree(f);
        }
        new File(cloud, "docs").mkdirs();
        Files.write(new File(cloud, "docs/a.txt").toPath(), "hello".getBytes());
        // A blank 200x100 PNG. Its 2:1 shape is what makesThumbnail relies on.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "docs/pic.png"));
        context = RuntimeEnvironment.getApplication();
        // The account name matches the "tester" that msg() puts into the StorageObj.
        shadowOf(AccountManager.get(context)).addAccount(new Account("tester", "com.teltario.account.baidupcs"));
        client = new ServiceClient();
    }

    private static MsgObj msg(String token) {
        // 7 is the storage type for these Baidu PCS jobs. The message id "m1" lets givesFileUri
        // check that the reply echoes it.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(7, "tester", token));
        msgObj.setMsgId("m1");
        return msgObj;
    }

    private static FileObj at(String parent, String name, boolean dir) {
        // The size and time fields are left at 0, and folders get "DWR" where files get "-WR".
        return new FileObj(name, parent, dir, 0, 0, dir ? "DWR" : "-WR", false);
    }

    /**
     * Collects full paths in reply order, so assertions on the list also check the order of
     * entries.
     */
    private static List<String> names(FileObj[] files) {
        List<String> names = new ArrayList<>();
        for (FileObj f : files) {
            names.add(f.getFullPath());
        }
        return names;
    }

    @Test
    public void listsFolder() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/", "docs", true));
        MsgObj reply = client.finalAnswer(8, request, 104);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        assertEquals(List.of("/docs/a.txt", "/docs/pic.png"), names(reply.getFileObjFiles()));
        // The first entry is a.txt, and "hello" is 5 bytes long.
        assertEquals(5.0, reply.getFileObjFiles()[0].getFileSize(), 0);
    }

    @Test
    public void answersErrorsOfServer() throws Exception {
        // PCS 31066 (no such file) is answered as 104, and 110 (bad token) as 2.
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/", "nowhere", true));
        MsgObj reply = client.finalAnswer(8, request, 104);
        assertEquals(-1, reply.getResultCode());
        assertEquals(104, reply.getErrMsg());
        // Swapping a part of the token makes it differ from the one the stub was started with.
        request = msg(TOKEN.replace("c0ffee", "stale"));
        request.setFileObjPath(at("/", "docs", true));
        assertEquals(2, client.finalAnswer(8, request, 104).getErrMsg());
    }

    @Test
    public void givesFileInfo() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/docs", "a.txt", false));
        MsgObj reply = client.finalAnswer(10, request, 106);
        assertEquals(1, reply.getResultCode());
        // The file id is the full path within the cloud.
        assertEquals(5.0, reply.getFileObjPath().getFileSize(), 0);
        assertEquals("/docs/a.txt", reply.getFileObjPath().getFileId());
    }

    @Test
    public void makesThumbnail() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setArgument("64x64");
        request.setFileObjFiles(new FileObj[] {at("/docs", "pic.png", false)});
        // The argument gives the bounding box. A 200x100 image fitted to 64x64 keeps its ratio,
        // giving 64x32.
        MsgObj reply = client.finalAnswer(11, request, 107);
        assertEquals(1, reply.getResultCode());
        assertEquals(64, reply.getFileObjPath().getThumbnail().getWidth());
        assertEquals(32, reply.getFileObjPath().getThumbnail().getHeight());
    }

    @Test
    public void copiesAndMovesFiles() throws Exception {
        MsgObj request = msg(TOKEN);
        // Argument "0" copies and keeps the source. Argument "1", used below, moves it and removes
        // the source. The backup folder does not exist beforehand.
        request.setArgument("0");
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        request.setFileObjPath(at("/", "backup", true));
        assertEquals(1, client.finalAnswer(14, request, 110).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(cloud, "backup/a.txt").toPath())));
        assertTrue(new File(cloud, "docs/a.txt").exists());
        request.setArgument("1");
        request.setFileObjFiles(new FileObj[] {at("/docs", "pic.png", false)});
        // The same request is reused, so the destination stays /backup.
        assertEquals(1, client.finalAnswer(14, request, 110).getResultCode());
        assertTrue(new File(cloud, "backup/pic.png").exists());
        assertFalse(new File(cloud, "docs/pic.png").exists());
    }

    @Test
    public void createsFolder() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "new", true)});
        MsgObj reply = client.finalAnswer(16, request, 111);
        assertEquals(1, reply.getResultCode());
        assertEquals("new", reply.getFileObjFiles()[0].getFileName());
        assertTrue(new File(cloud, "docs/new").isDirectory());
        // A second time the server answers 31061 (exists), which is 105.
        assertEquals(105, client.finalAnswer(16, request, 111).getErrMsg());
    }

    @Test
    public void deletesFiles() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false), at("/docs", "pic.png", false)});
        assertEquals(1, client.finalAnswer(17, request, 112).getResultCode());
        // Both entries of one request are deleted, which leaves docs empty.
        assertEquals(0, new File(cloud, "docs").list().length);
    }

    @Test
    public void renamesFile() throws Exception {
        MsgObj request = msg(TOKEN);
        // The path names the existing file, and the single entry in files carries the new name
        // within the same folder.
        request.setFileObjPath(at("/docs", "a.txt", false));
        request.setFileObjFiles(new FileObj[] {at("/docs", "b.txt", false)});
        assertEquals(1, client.finalAnswer(18, request, 113).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(cloud, "docs/b.txt").toPath())));
        assertFalse(new File(cloud, "docs/a.txt").exists());
    }

    @Test
    public void reportsStorageUsage() throws Exception {
        MsgObj reply = client.finalAnswer(19, msg(TOKEN), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(BaiduStub.QUOTA, reply.getStorageObj().getStorageQuota());
        // Used space is the sum of the two seeded files: 5 bytes of text plus the PNG's length.
        assertEquals(5 + new File(cloud, "docs/pic.png").length(), reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchesFiles() throws Exception {
        // A name containing a space, so the search term has to reach the stub intact.
        Files.write(new File(cloud, "docs/my pic.png").toPath(), new byte[1]);
        MsgObj request = msg(TOKEN);
        request.setArgument("my pic");
        // The search starts from the root, given as "/" with an empty name.
        request.setFileObjPath(at("/", "", true));
        MsgObj reply = client.finalAnswer(20, request, 115);
        assertEquals(1, reply.getResultCode());
        assertEquals(List.of("/docs/my pic.png"), names(reply.getFileObjFiles()));
    }

    @Test
    public void searchesAllImages() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setArgument("102");
        // No path is set. The single reply is one complete page holding only pic.png.
        MsgObj page = client.finalAnswer(24, request, 119);
        assertEquals(1, page.getResultCode());
        assertTrue(page.getEndPage());
        FileObj pic = page.getFileObjFiles()[0];
        assertEquals(1, page.getFileObjFiles().length);
        assertEquals("pic.png in docs", pic.getFileName() + " in " + pic.getParentName());
        // Image entries carry the token's expiry in milliseconds as their URL expiry.
        assertEquals(EXPIRY * 1000, pic.getUrlExpiresIn());
    }

    @Test
    public void givesFileUri() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        MsgObj reply = client.finalAnswer(26, request, 126);
        assertEquals(1, reply.getResultCode());
        assertEquals("m1", reply.getMsgId());
        // Here the expiry comes out one hour earlier than the token's, for example EXPIRY * 1000 -
        // 3,600,000 ms.
        assertEquals(EXPIRY * 1000 - 3600 * 1000, reply.getFileObjPath().getUrlExpiresIn());
        // The returned source URI is fetched directly, and its body must be the file content.
        try (InputStream in = new URL(reply.getFileObjPath().getSourceUri()).openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void fileUriOfATokenExpiredHoursAgoIsOneError() throws Exception {
        // Only the expiry field is changed, to three hours in the past.
        String expired = ACCESS.replace("." + EXPIRY + ".", "." + (System.currentTimeMillis() / 1000 - 3 * 3600) + ".");
        MsgObj request = msg("{\"ASUS_BAIDUPCS_TOKEN\":\"" + expired + "\"}");
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        // request returns the immediate reply, which already carries error 2.
        assertEquals(2, client.request(26, request, 126).getErrMsg());
        // After that error no further answer for 126 arrives within 1000 ms.
        assertNull(client.await(126, 1000));
    }

    private MsgObj upload(File local) throws Exception {
        MsgObj request = msg(TOKEN);
        // The local file is addressed by its parent directory and name, and /up is the target
        // folder.
        request.setFileObjFiles(new FileObj[] {at(local.getParent(), local.getName(), false)});
        request.setFileObjPath(at("/", "up", true));
        return client.finalAnswer(12, request, 108);
    }

    @Test
    public void uploadsFile() throws Exception {
        // On a name clash the file goes up under a name carrying the time (HHmmss).
        new File(cloud, "up").mkdirs();
        Files.write(new File(cloud, "up/note.txt").toPath(), "old".getBytes());
        File local = new File(context.getFilesDir(), "note.txt");
        Files.write(local.toPath(), "upload me".getBytes());
        assertEquals(1, upload(local).getResultCode());
        assertEquals("old", new String(Files.readAllBytes(new File(cloud, "up/note.txt").toPath())));
        // The clashing file keeps its old content, and the upload lands as note_ plus six digits
        // before the extension.
        File[] stamped = new File(cloud, "up").listFiles((dir, name) -> name.matches("note_\\d{6}\\.txt"));
        assertEquals(1, stamped.length);
        assertEquals("upload me", new String(Files.readAllBytes(stamped[0].toPath())));
        Files.write(new File(cloud, "up/README").toPath(), "old".getBytes());
        File plain = new File(context.getFilesDir(), "README");
        Files.write(plain.toPath(), "no extension".getBytes());
        assertEquals(1, upload(plain).getResultCode());
        // A name without an extension simply gets the _HHmmss suffix appended.
        assertEquals(1, new File(cloud, "up").list((dir, name) -> name.matches("README_\\d{6}")).length);
    }

    @Test
    public void uploadsLargeFileByContentMatch() throws Exception {
        // Files of 256 KB and more are first offered by MD5; here the server already holds the bytes.
        byte[] data = new byte[600 * 1024];
        // A fixed seed gives identical bytes for the server copy and the local copy. At 600 KB the
        // file is above the 256 KB threshold.
        new Random(7).nextBytes(data);
        Files.write(new File(cloud, "docs/big.bin").toPath(), data);
        File local = new File(context.getFilesDir(), "big.bin");
        Files.write(local.toPath(), data);
        int sent = BaiduStub.uploads.get();
        assertEquals(1, upload(local).getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(cloud, "up/big.bin").toPath()));
        // An unchanged upload counter shows that no content bytes were sent, yet /up/big.bin still
        // holds the full data.
        assertEquals(sent, BaiduStub.uploads.get());
    }

    @Test
    public void downloadsFile() throws Exception {
        // 300 KB of content.
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(cloud, "docs/big.bin").toPath(), data);
        File target = ServiceClient.externalFolder("down");
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "big.bin", false)});
        // The local destination folder is passed as the path, split into its parent and name.
        request.setFileObjPath(at(target.getParent(), target.getName(), true));
        assertEquals(1, client.finalAnswer(13, request, 109).getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "big.bin").toPath()));
    }
}
