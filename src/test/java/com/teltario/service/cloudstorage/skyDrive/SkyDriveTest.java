/*
 * Sends SkyDrive requests through ServiceClient to OneDriveStub, whose items are files under a
 * root directory, so each test can check both the replies and the files on disk. setUp empties
 * that directory and rebuilds Docs with a.txt ("hello"), an empty Backup folder and an 8x6 pic.png
 * at the top, then registers the account. request builds the token JSON that every message
 * carries, file builds a remote reference by id, and names reads file names from a reply in order.
 * Jobs that answer more than once are read with send plus await or finalAnswer.
 */
package com.teltario.service.cloudstorage.skyDrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.OneDriveStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveTest {
    private static final String ACCOUNT = "user@example.com";
    /**
     * Item ids computed by OneDriveStub.id from a path relative to the stub's root and a folder
     * flag; ROOT uses the empty path.
     */
    private static final String ROOT = OneDriveStub.id("", true);
    private static final String DOCS = OneDriveStub.id("Docs", true);
    private static final String TEXT = OneDriveStub.id("Docs/a.txt", false);
    private static final String PHOTO = OneDriveStub.id("pic.png", false);

    private File root;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        // start returns the directory the stub serves; its two arguments are the access and
        // refresh tokens that the default request also uses.
        root = OneDriveStub.start("access-1", "refresh-1");
        // Deletes whatever an earlier test left there before the tree is rebuilt.
        for (File f : root.listFiles()) {
            StubServer.deleteTree(f);
        }
        new File(root, "Docs").mkdir();
        new File(root, "Backup").mkdir();
        Files.write(new File(root, "Docs/a.txt").toPath(), "hello".getBytes());
        // An 8x6 image, whose width 8 the listing and thumbnail tests read back.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.skydriver"));
        client = new ServiceClient();
    }

    /**
     * Builds the account JSON by plain concatenation, so values are not escaped: access token,
     * expiry in milliseconds since the epoch, and refresh token.
     */
    private static MsgObj request(String token, long expires, String refresh) {
        String account = "{\"ASUS_SKYDRIVER_TOKEN\":\"" + token + "\",\"ASUS_SKYDRIVER_EXPIRES_IN\":\"" + expires
                + "\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"" + refresh + "\"}";
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(MsgObj.TYPE_SKYDRIVE_STORAGE, ACCOUNT, account));
        msgObj.setMsgId("m1");
        return msgObj;
    }

    private static MsgObj request() {
        // Valid tokens that expire one hour (3,600,000 ms) from now.
        return request("access-1", System.currentTimeMillis() + 3600000, "refresh-1");
    }

    /**
     * Remote reference by id; a null id carries a new name for create and rename.
     */
    private static FileObj file(String name, String id) {
        FileObj f = new FileObj(name, "/", false, 0, 0, "-WR", false);
        f.setFileId(id);
        return f;
    }

    private static String[] names(FileObj[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getFileName();
        }
        return names;
    }

    @Test
    public void folderListShowsTheHomeFolderUnderItsRealId() throws Exception {
        MsgObj msgObj = request();
        // The path id "root" is an alias, and the reply replaces it with ROOT, the stub's id for
        // the home folder.
        msgObj.setFileObjPath(file("", "root"));
        MsgObj reply = client.request(8, msgObj, 104);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        assertEquals(ROOT, reply.getFileObjPath().getFileId());
        // Names come back as Backup, Docs, pic.png; index 1 is the Docs folder and index 2 is the
        // PNG with its image decoded.
        assertArrayEquals(new String[] {"Backup", "Docs", "pic.png"}, names(reply.getFileObjFiles()));
        assertTrue(reply.getFileObjFiles()[1].getIsDirectory());
        assertEquals(8, reply.getFileObjFiles()[2].getImage().getWidth());
    }

    @Test
    public void fileInfoGivesTheSourceAndParentName() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("a.txt", TEXT));
        FileObj info = client.request(10, msgObj, 106).getFileObjPath();
        // 5 is the length of "hello"; the parent is reported both by name and by id.
        assertEquals(5, (long) info.getFileSize());
        assertEquals("Docs", info.getParentName());
        assertEquals(DOCS, info.getParentId());
        assertTrue(info.getSourceUri().startsWith("https://apis.live.net/"));
    }

    @Test
    public void fileInfoOfAMissingItemIsResourceNotFound() throws Exception {
        MsgObj msgObj = request();
        // Id for a path with no file under root, answered as failure with error 201.
        msgObj.setFileObjPath(file("gone", OneDriveStub.id("gone.txt", false)));
        MsgObj reply = client.request(10, msgObj, 106);
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
    }

    @Test
    public void thumbnailIsDecodedFromThePhoto() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("pic.png", PHOTO));
        MsgObj reply = client.request(11, msgObj, 107);
        assertEquals(1, reply.getResultCode());
        assertEquals(8, reply.getFileObjPath().getThumbnail().getWidth());
    }

    @Test
    public void copyRecreatesFoldersAndCopiesFiles() throws Exception {
        MsgObj msgObj = request();
        msgObj.setArgument("0");
        // Argument "0" copies Docs into Backup.
        msgObj.setFileObjPath(file("Backup", OneDriveStub.id("Backup", true)));
        msgObj.setFileObjFiles(new FileObj[] {file("Docs", DOCS)});
        client.send(14, msgObj);
        // The first reply on 110 is progress (result code 2) with the total to copy, 5, since
        // a.txt is the only file; the final reply with code 1 follows.
        MsgObj progress = ServiceClient.msgObj(client.await(110, 30000));
        assertEquals(2, progress.getResultCode());
        assertEquals(5, (long) progress.getCopyTotalSize());
        assertEquals(1, client.finalAnswer(110).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "Backup/Docs/a.txt").toPath())));
        // The source is left in place.
        assertTrue(new File(root, "Docs/a.txt").exists());
    }

    @Test
    public void createFolderMakesIt() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("", "root"));
        msgObj.setFileObjFiles(new FileObj[] {file("New", null)});
        assertEquals(1, client.request(16, msgObj, 111).getResultCode());
        assertTrue(new File(root, "New").isDirectory());
    }

    @Test
    public void createFolderThatExistsIsRefused() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("", "root"));
        // Docs already exists under root, so the create answers failure with error 105.
        msgObj.setFileObjFiles(new FileObj[] {file("Docs", null)});
        MsgObj reply = client.request(16, msgObj, 111);
        assertEquals(-1, reply.getResultCode());
        assertEquals(105, reply.getErrMsg());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjFiles(new FileObj[] {file("a.txt", TEXT)});
        assertEquals(1, client.request(17, msgObj, 112).getResultCode());
        assertFalse(new File(root, "Docs/a.txt").exists());
        // One missing item next to a real one makes the whole delete answer failure.
        msgObj.setFileObjFiles(new FileObj[] {file("gone.txt", OneDriveStub.id("Docs/gone.txt", false)), file("pic.png", PHOTO)});
        assertEquals(-1, client.request(17, msgObj, 112).getResultCode());
    }

    @Test
    public void renameGivesTheRenamedItem() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("a.txt", TEXT));
        msgObj.setFileObjFiles(new FileObj[] {file("b.txt", null)});
        MsgObj reply = client.request(18, msgObj, 113);
        assertEquals(1, reply.getResultCode());
        assertEquals("b.txt", reply.getFileObjPath().getFileName());
        // The renamed file stays in its parent folder Docs.
        assertTrue(new File(root, "Docs/b.txt").exists());
    }

    @Test
    public void storageUsageIsQuotaMinusAvailable() throws Exception {
        MsgObj reply = client.request(19, request(), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(OneDriveStub.QUOTA, reply.getStorageObj().getStorageQuota());
        // Used space must equal the 5 bytes of a.txt plus the PNG's length on disk.
        assertEquals(5 + new File(root, "pic.png").length(), reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchFindsByName() throws Exception {
        MsgObj msgObj = request();
        // "a.t" matches only a.txt; neither pic.png nor the folders contain it.
        msgObj.setArgument("a.t");
        MsgObj reply = client.request(20, msgObj, 115);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(new String[] {"a.txt"}, names(reply.getFileObjFiles()));
        Files.write(new File(root, "Docs/A&D.txt").toPath(), "plan".getBytes());
        // Lower-case "a&d" finds A&D.txt, so matching ignores case and the ampersand reaches the
        // stub intact.
        msgObj.setArgument("a&d");
        assertArrayEquals(new String[] {"A&D.txt"}, names(client.request(20, msgObj, 115).getFileObjFiles()));
    }

    @Test
    public void allMediaSearchSkipsEmptyExtensionsAndEndsOnTheLast() throws Exception {
        MsgObj msgObj = request();
        // Argument "102" answers over two pages: page 1 is not the end and page 2 is.
        msgObj.setArgument("102");
        client.send(24, msgObj);
        MsgObj first = ServiceClient.msgObj(client.await(119, 30000));
        assertEquals(1, first.getPageNum());
        assertFalse(first.getEndPage());
        // pic.png sits at the top level, so its parent name is SkyDrive.
        assertEquals("SkyDrive", first.getFileObjFiles()[0].getParentName());
        MsgObj end = ServiceClient.msgObj(client.await(119, 30000));
        assertEquals(2, end.getPageNum());
        assertTrue(end.getEndPage());
    }

    @Test
    public void fileUriGivesSourceAndExpiry() throws Exception {
        MsgObj msgObj = request();
        msgObj.setFileObjFiles(new FileObj[] {file("pic.png", PHOTO)});
        MsgObj reply = client.request(26, msgObj, 126);
        // The reply echoes the request's msgId.
        assertEquals("m1", reply.getMsgId());
        FileObj uri = reply.getFileObjPath();
        assertTrue(uri.getSourceUri().endsWith("/content"));
        assertTrue(uri.getThumbnailUri().endsWith("type=normal"));
        // The expiry is an absolute time in milliseconds, later than now.
        assertTrue(uri.getUrlExpiresIn() > System.currentTimeMillis());
    }

    @Test
    public void tokenCheckAcceptsAGoodTokenAndFlagsAnExpiredSessionThatCannotBeRenewed() throws Exception {
        MsgObj reply = client.request(28, request(), 127);
        assertEquals(1, reply.getResultCode());
        assertFalse(reply.getStorageObj().getIsTokenInvalidate());
        // An expired access token (expires 0) with refresh token "revoked" still answers 1, but
        // the token is marked invalid.
        reply = client.request(28, request("old", 0, "revoked"), 127);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getStorageObj().getIsTokenInvalidate());
    }

    @Test
    public void uploadPutsTheLocalFileInTheFolder() throws Exception {
        File local = Files.createTempDirectory("up").toFile();
        Files.write(new File(local, "up.txt").toPath(), "uploaded".getBytes());
        MsgObj msgObj = request();
        msgObj.setFileObjPath(file("Docs", DOCS));
        // The local file's size is 8, the length of "uploaded", and its path is the temporary
        // folder.
        msgObj.setFileObjFiles(new FileObj[] {new FileObj("up.txt", local.getPath(), false, 8, 0, "-WR", false)});
        client.send(12, msgObj);
        assertEquals(1, client.finalAnswer(108).getResultCode());
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "Docs/up.txt").toPath())));
    }

    @Test
    public void downloadWritesTheFolderLocally() throws Exception {
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(root, "Docs/big.bin").toPath(), data);
        File local = ServiceClient.externalFolder("down");
        MsgObj msgObj = request();
        // With the local target folder as the path, downloading Docs recreates Docs and its files
        // inside it.
        msgObj.setFileObjPath(new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false));
        msgObj.setFileObjFiles(new FileObj[] {file("Docs", DOCS)});
        client.send(13, msgObj);
        assertEquals(1, client.finalAnswer(109).getResultCode());
        // Both the 5-byte a.txt and the 300 KiB big.bin arrive byte for byte.
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "Docs/a.txt").toPath())));
        assertArrayEquals(data, Files.readAllBytes(new File(local, "Docs/big.bin").toPath()));
    }
}
