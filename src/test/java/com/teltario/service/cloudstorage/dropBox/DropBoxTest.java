/*
 * Runs Dropbox jobs (storage type 3) through CloudStorageService against DropboxStub, one request
 * code per job. setUp starts the stub with key1 and secret1, wipes its folder, and seeds docs with
 * the five-byte a.txt and a 200x100 pic.png. It also adds the tester account. Each test builds a
 * MsgObj with msg(), sets the path, files and argument the job reads, and calls finalAnswer with a
 * send code and a reply code. It then checks the reply and the stub's folder on disk.
 */
package com.teltario.service.cloudstorage.dropBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import stubserver.DropboxStub;
import stubserver.StubServer;

/** Dropbox (type 3) jobs through CloudStorageService against the v1 API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropBoxTest {
    /**
     * The JSON key and secret match DropboxStub.start; checksToken swaps in a different secret to
     * get a refused token.
     */
    private static final String TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key1\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret1\"}";
    private File cloud;
    private Context context;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        cloud = DropboxStub.start("key1", "secret1");
        // Wiping the whole cloud folder before seeding gives every test exactly the same two files
        // in docs.
        for (File f : cloud.listFiles()) {
            StubServer.deleteTree(f);
        }
        new File(cloud, "docs").mkdirs();
        Files.write(new File(cloud, "docs/a.txt").toPath(), "hello".getBytes());
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "docs/pic.png"));
        context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("tester", "com.dropbox.android.account"));
        client = new ServiceClient();
    }

    private static MsgObj msg(String token) {
        // Storage type 3, the tester account and the given token, with a fixed message id.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(3, "tester", token));
        msgObj.setMsgId("m1");
        return msgObj;
    }

    private static FileObj at(String parent, String name, boolean dir) {
        // dir chooses the permission string, DWR for folders and -WR for files; both numbers stay
        // 0 and the last flag false.
        return new FileObj(name, parent, dir, 0, 0, dir ? "DWR" : "-WR", false);
    }

    @Test
    public void listsFolder() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/", "docs", true));
        MsgObj reply = client.finalAnswer(8, request, 104);
        assertEquals(1, reply.getResultCode());
        // The whole folder fits in one reply, so that reply is already marked as the last page.
        assertTrue(reply.getEndPage());
        List<String> names = new ArrayList<>();
        for (FileObj f : reply.getFileObjFiles()) {
            names.add(f.getFileName());
        }
        names.sort(null);
        assertEquals(List.of("a.txt", "pic.png"), names);
    }

    @Test
    public void missingFolderAnswers201() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/", "nowhere", true));
        MsgObj reply = client.finalAnswer(8, request, 104);
        // A path that doesn't exist answers -1 with errMsg 201 rather than an empty listing.
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
    }

    @Test
    public void givesFileInfo() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjPath(at("/docs", "a.txt", false));
        MsgObj reply = client.finalAnswer(10, request, 106);
        assertEquals(1, reply.getResultCode());
        // a.txt holds "hello", so its size is 5.0, and the parent name comes back without its
        // leading slash.
        assertEquals(5.0, reply.getFileObjPath().getFileSize(), 0);
        assertEquals("docs", reply.getFileObjPath().getParentName());
    }

    @Test
    public void makesThumbnail() throws Exception {
        MsgObj request = msg(TOKEN);
        // ICON_64x64 on the 200x100 PNG gives 64x32: the scale is 64 / 200 = 0.32, and 100 * 0.32
        // = 32, so the aspect ratio is kept within the 64-pixel box.
        request.setArgument("ICON_64x64");
        request.setFileObjFiles(new FileObj[] {at("/docs", "pic.png", false)});
        MsgObj reply = client.finalAnswer(11, request, 107);
        assertEquals(1, reply.getResultCode());
        assertEquals(64, reply.getFileObjPath().getThumbnail().getWidth());
        assertEquals(32, reply.getFileObjPath().getThumbnail().getHeight());
    }

    @Test
    public void copiesFiles() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setArgument("0");
        // The files array holds the source and the path the target folder; a.txt appears in backup
        // while the original stays, so the job copies rather than moves.
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        request.setFileObjPath(at("/", "backup", true));
        assertEquals(1, client.finalAnswer(14, request, 110).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(cloud, "backup/a.txt").toPath())));
        assertTrue(new File(cloud, "docs/a.txt").exists());
    }

    @Test
    public void createsFolder() throws Exception {
        MsgObj request = msg(TOKEN);
        // The folder to create is passed in the files array, as new under /docs, and the reply
        // echoes it back by name.
        request.setFileObjFiles(new FileObj[] {at("/docs", "new", true)});
        MsgObj reply = client.finalAnswer(16, request, 111);
        assertEquals(1, reply.getResultCode());
        assertEquals("new", reply.getFileObjFiles()[0].getFileName());
        assertTrue(new File(cloud, "docs/new").isDirectory());
    }

    @Test
    public void deletesFiles() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        assertEquals(1, client.finalAnswer(17, request, 112).getResultCode());
        assertFalse(new File(cloud, "docs/a.txt").exists());
    }

    @Test
    public void renamesFile() throws Exception {
        MsgObj request = msg(TOKEN);
        // The path names the existing file, and the files array holds the new name in the same
        // folder.
        request.setFileObjPath(at("/docs", "a.txt", false));
        request.setFileObjFiles(new FileObj[] {at("/docs", "b.txt", false)});
        MsgObj reply = client.finalAnswer(18, request, 113);
        assertEquals(1, reply.getResultCode());
        assertEquals("b.txt", reply.getFileObjFiles()[0].getFileName());
        assertTrue(new File(cloud, "docs/b.txt").exists());
    }

    @Test
    public void reportsStorageUsage() throws Exception {
        MsgObj reply = client.finalAnswer(19, msg(TOKEN), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(DropboxStub.QUOTA, reply.getStorageObj().getStorageQuota());
        // Used space is the sum of the two seeded files: the 5 bytes of a.txt plus the PNG's size
        // on disk.
        long used = 5 + new File(cloud, "docs/pic.png").length();
        assertEquals(used, reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchesFiles() throws Exception {
        MsgObj request = msg(TOKEN);
        // PIC finds pic.png although the case differs; searching from the root path covers the
        // whole cloud.
        request.setArgument("PIC");
        request.setFileObjPath(at("/", "", true));
        MsgObj reply = client.finalAnswer(20, request, 115);
        assertEquals(1, reply.getResultCode());
        assertEquals(1, reply.getFileObjFiles().length);
        assertEquals("/docs/pic.png", reply.getFileObjFiles()[0].getFullPath());
    }

    @Test
    public void searchesAllImages() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setArgument("102");
        // This job replies in pages under code 119. The loop collects each page's files, treating
        // a null files array as empty, until a page is marked last. Only pic.png is found, not
        // a.txt.
        client.send(24, request);
        List<String> found = new ArrayList<>();
        MsgObj page;
        do {
            page = ServiceClient.msgObj(client.await(119, 30000));
            assertEquals(1, page.getResultCode());
            for (FileObj f : page.getFileObjFiles() == null ? new FileObj[0] : page.getFileObjFiles()) {
                found.add(f.getFileName() + " in " + f.getParentName());
            }
        } while (!page.getEndPage());
        assertEquals(List.of("pic.png in docs"), found);
    }

    @Test
    public void givesFileUri() throws Exception {
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "a.txt", false)});
        MsgObj reply = client.finalAnswer(26, request, 126);
        assertEquals(1, reply.getResultCode());
        // The source URI is the v1 files URL on api-content.dropbox.com followed by the file's
        // full path.
        assertEquals("https://api-content.dropbox.com/1/files/dropbox/docs/a.txt", reply.getFileObjPath().getSourceUri());
    }

    @Test
    public void checksToken() throws Exception {
        MsgObj reply = client.finalAnswer(28, msg(TOKEN), 127);
        assertEquals(1, reply.getResultCode());
        assertFalse(reply.getStorageObj().getIsTokenInvalidate());
        // The SDK turns the server's 401 into DropboxUnlinkedException, answered as errMsg 208.
        reply = client.finalAnswer(28, msg(TOKEN.replace("secret1", "old")), 127);
        assertEquals(-1, reply.getResultCode());
        assertEquals(208, reply.getErrMsg());
    }

    private MsgObj upload(File local) throws Exception {
        // Uploads a local file into /up; the FileObj's parent is the local folder, so the service
        // reads the file from disk there.
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at(local.getParent(), local.getName(), false)});
        request.setFileObjPath(at("/", "up", true));
        return client.finalAnswer(12, request, 108);
    }

    @Test
    public void uploadsFile() throws Exception {
        File local = new File(context.getFilesDir(), "note.txt");
        Files.write(local.toPath(), "upload me".getBytes());
        assertEquals(1, upload(local).getResultCode());
        assertEquals("upload me", new String(Files.readAllBytes(new File(cloud, "up/note.txt").toPath())));
    }

    @Test
    public void resumesInterruptedUpload() throws Exception {
        // 1.5 MB of seeded random bytes. The stub fails the chunk at offset 1 MB once, and
        // failChunkAt back at -1 shows it was hit. The upload must still succeed with a single
        // opened session and identical bytes.
        byte[] data = new byte[1536 * 1024];
        new Random(7).nextBytes(data);
        File local = new File(context.getFilesDir(), "big.bin");
        Files.write(local.toPath(), data);
        int opened = DropboxStub.uploadsOpened.get();
        DropboxStub.failChunkAt = 1024 * 1024;
        assertEquals(1, upload(local).getResultCode());
        assertEquals(-1, DropboxStub.failChunkAt);
        assertEquals(opened + 1, DropboxStub.uploadsOpened.get());
        assertArrayEquals(data, Files.readAllBytes(new File(cloud, "up/big.bin").toPath()));
    }

    @Test
    public void downloadsFile() throws Exception {
        // A 300 KB file is downloaded into an external folder, passed as the path with its parent
        // and name.
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(cloud, "docs/big.bin").toPath(), data);
        File target = ServiceClient.externalFolder("down");
        MsgObj request = msg(TOKEN);
        request.setFileObjFiles(new FileObj[] {at("/docs", "big.bin", false)});
        request.setFileObjPath(at(target.getParent(), target.getName(), true));
        assertEquals(1, client.finalAnswer(13, request, 109).getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "big.bin").toPath()));
    }
}
