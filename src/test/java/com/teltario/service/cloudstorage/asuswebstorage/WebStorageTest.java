/*
 * Runs each web storage request code (storage type 5) through a real CloudStorageService bound by
 * ServiceClient, against the server that WebStorageStub.start serves from a local folder. setUp
 * empties that folder, seeds docs/a.txt ("hello", 5 bytes) and a 200×100 PNG, registers the tester
 * account and then binds a fresh client. Each test sends a MsgObj built by AWSMsgObjHelper and
 * checks both the answer and the files on disk. Request and answer codes come in pairs, such as
 * 8/104 for listing, 12/108 for upload and 13/109 for download, with result code 1 for success or
 * -1 with an errMsg.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.service.cloudstorage.ServiceClient;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.WebStorageStub;

/** Web storage (type 5) jobs through CloudStorageService against the XML API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebStorageTest {
    /**
     * JSON account carrying token tok1 and the four host names that WebStorageStub exposes.
     * checksToken builds a bad-token variant by replacing tok1.
     */
    private static final String ACCOUNT = "{\"token\":\"tok1\",\"webRelay\":\"" + WebStorageStub.WEB_RELAY
            + "\",\"infoRelay\":\"" + WebStorageStub.INFO_RELAY + "\",\"searchServer\":\""
            + WebStorageStub.SEARCH_SERVER + "\",\"serviceGateway\":\"" + WebStorageStub.SERVICE_GATEWAY + "\"}";
    private File cloud;
    private Context context;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        // start returns the server's root folder for user tester and token tok1. The folder is
        // emptied so each test begins with only the seeded files.
        cloud = WebStorageStub.start("tester", "tok1");
        for (File f : cloud.listFiles()) {
            StubServer.deleteTree(f);
        }
        new File(cloud, "docs").mkdirs();
        Files.write(new File(cloud, "docs/a.txt").toPath(), "hello".getBytes());
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "docs/pic.png"));
        context = RuntimeEnvironment.getApplication();
        // Adds the account named in every StorageObj these tests send to AccountManager.
        shadowOf(AccountManager.get(context)).addAccount(new Account("tester", "com.teltario.account.asusservice"));
        client = new ServiceClient();
    }

    /**
     * Type 5 storage for user tester. The account argument lets tests pass ACCOUNT or a broken
     * token JSON such as the one in answersErrors.
     */
    private static MsgObj.StorageObj storage(String account) {
        return new MsgObj.StorageObj(5, "tester", account);
    }

    private String id(String path) {
        // Ids come from WebStorageStub.id for the path under the server root, so a test can work
        // out the id the server will report.
        return WebStorageStub.id(new File(cloud, path));
    }

    private FileObj entry(String path, boolean dir) {
        // Built with zero size and date, and with permission string DWR for folders or -WR for
        // files.
        FileObj f = new FileObj(new File(path).getName(), "", dir, 0, 0, dir ? "DWR" : "-WR", false);
        f.setFileId(id(path));
        return f;
    }

    /** Sends a request and returns its final answer, past any progress answers (result 2). */
    private MsgObj ask(int what, MsgObj msgObj, int answer) throws Exception {
        // The message id follows the request code, for example m8 for a listing.
        msgObj.setMsgId("m" + what);
        return client.finalAnswer(what, msgObj, answer);
    }

    private static List<String> names(FileObj[] files) {
        List<String> names = new ArrayList<>();
        for (FileObj f : files) {
            names.add(f.getFileName());
        }
        return names;
    }

    @Test
    public void listsFolders() throws Exception {
        // The answer's path entry is the root, reported with id 100, and only docs sits at the top
        // level.
        MsgObj reply = ask(8, AWSMsgObjHelper.createGetRootFolderMsgObj(storage(ACCOUNT)), 104);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        assertEquals("100", reply.getFileObjPath().getFileId());
        assertEquals(List.of("docs"), names(reply.getFileObjFiles()));
        reply = ask(8, AWSMsgObjHelper.createGetChildFolderMsgObj(storage(ACCOUNT), id("docs"), "docs", "/"), 104);
        assertEquals(List.of("a.txt", "pic.png"), names(reply.getFileObjFiles()));
        // a.txt holds "hello", so its size is 5.0.
        assertEquals(5.0, reply.getFileObjFiles()[0].getFileSize(), 0);
    }

    @Test
    public void pagesLongFolders() throws Exception {
        // 250 new files plus a.txt and pic.png make 252 entries in docs.
        for (int i = 0; i < 250; i++) {
            new File(cloud, String.format("docs/f%03d", i)).createNewFile();
        }
        // Sent without ask because two answers with code 104 come back and both are read.
        client.send(8, AWSMsgObjHelper.createGetChildFolderMsgObj(storage(ACCOUNT), id("docs"), "docs", "/"));
        MsgObj first = ServiceClient.msgObj(client.await(104, 30000));
        MsgObj second = ServiceClient.msgObj(client.await(104, 30000));
        // The 252 entries split into a full first page of 200 and a second page of 52, which alone
        // is marked as the end.
        assertEquals(200, first.getFileObjFiles().length);
        assertFalse(first.getEndPage());
        assertEquals(2, second.getPageNum());
        assertEquals(52, second.getFileObjFiles().length);
        assertTrue(second.getEndPage());
    }

    @Test
    public void givesFileInfo() throws Exception {
        MsgObj reply = ask(10, AWSMsgObjHelper.createGetFileInfoMsgObj(storage(ACCOUNT), id("docs/pic.png"), false), 106);
        assertEquals(1, reply.getResultCode());
        FileObj info = reply.getFileObjPath();
        assertEquals("pic.png", info.getFileName());
        assertEquals(id("docs"), info.getParentId());
        assertEquals(new File(cloud, "docs/pic.png").length(), info.getFileSize(), 0);
        // Dates are compared in whole seconds: / 1000 * 1000 drops the milliseconds, so 1234567
        // becomes 1234000.
        assertEquals(new File(cloud, "docs/pic.png").lastModified() / 1000 * 1000, info.getLastModified());
        // The thumbnail link points at the web relay's resized-photo path and carries the token.
        assertTrue(info.getThumbnailUri().contains("/webrelay/getresizedphoto/tok1/"));
    }

    @Test
    public void makesThumbnail() throws Exception {
        MsgObj reply = ask(11, AWSMsgObjHelper.createGetThumbnailMsgObj(storage(ACCOUNT), id("docs/pic.png"), "96x96"), 107);
        assertEquals(1, reply.getResultCode());
        // The 200×100 picture asked for at 96x96 comes back as 100×50, keeping its 2:1 ratio.
        assertEquals(100, reply.getFileObjPath().getThumbnail().getWidth());
        assertEquals(50, reply.getFileObjPath().getThumbnail().getHeight());
    }

    @Test
    public void copiesAndMovesFiles() throws Exception {
        new File(cloud, "backup").mkdirs();
        // Copies the whole docs folder (flag true marks a folder) into backup with mode "0". The
        // original must still exist afterwards.
        MsgObj copy = AWSMsgObjHelper.createCopyUpdateCloudMsgObj(storage(ACCOUNT), id("backup"),
                new String[] {"docs"}, new String[] {id("docs")}, new boolean[] {true}, "0");
        assertEquals(1, ask(14, copy, 110).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(cloud, "backup/docs/a.txt").toPath())));
        assertTrue(new File(cloud, "backup/docs/pic.png").exists());
        assertTrue(new File(cloud, "docs/a.txt").exists());
        MsgObj move = AWSMsgObjHelper.createCopyUpdateCloudMsgObj(storage(ACCOUNT), id("backup"),
                new String[] {"a.txt"}, new String[] {id("docs/a.txt")}, new boolean[] {false}, "1");
        assertEquals(1, ask(14, move, 110).getResultCode());
        assertFalse(new File(cloud, "docs/a.txt").exists());
        assertTrue(new File(cloud, "backup/a.txt").exists());
    }

    @Test
    public void createsFolder() throws Exception {
        MsgObj reply = ask(16, AWSMsgObjHelper.createCreateFolderMsgObj(storage(ACCOUNT), id("docs"), "new"), 111);
        assertEquals(1, reply.getResultCode());
        assertTrue(new File(cloud, "docs/new").isDirectory());
        assertEquals(id("docs/new"), reply.getFileObjFiles()[0].getFileId());
    }

    @Test
    public void deletesFiles() throws Exception {
        // Deletes a file and its parent folder in one request; afterwards docs is gone entirely.
        MsgObj request = AWSMsgObjHelper.createDeleteFilesMsgObj(storage(ACCOUNT),
                new FileObj[] {entry("docs/a.txt", false), entry("docs", true)});
        assertEquals(1, ask(17, request, 112).getResultCode());
        assertFalse(new File(cloud, "docs").exists());
    }

    @Test
    public void renamesFile() throws Exception {
        MsgObj request = AWSMsgObjHelper.createRenameFileMsgObj(storage(ACCOUNT), id("docs/a.txt"), "b.txt", false);
        MsgObj reply = ask(18, request, 113);
        assertEquals(1, reply.getResultCode());
        // The answer's path entry carries the new name, and the content moves with it.
        assertEquals("b.txt", reply.getFileObjPath().getFileName());
        assertEquals("hello", new String(Files.readAllBytes(new File(cloud, "docs/b.txt").toPath())));
        assertFalse(new File(cloud, "docs/a.txt").exists());
    }

    @Test
    public void reportsStorageUsage() throws Exception {
        MsgObj reply = ask(19, new MsgObj(storage(ACCOUNT)), 103);
        assertEquals(1, reply.getResultCode());
        // The quota is reported in bytes, QUOTA_MB times 1024 * 1024, and the used figure must be
        // exactly 1 MiB.
        assertEquals(WebStorageStub.QUOTA_MB * 1024 * 1024, reply.getStorageObj().getStorageQuota());
        assertEquals(1024 * 1024, reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchesFiles() throws Exception {
        // Searching for "PIC" in capitals still finds pic.png, with the path entry limiting the
        // search to docs.
        MsgObj request = AWSMsgObjHelper.createSearchFileMsgObj(storage(ACCOUNT), "PIC");
        request.setFileObjPath(entry("docs", true));
        MsgObj reply = ask(20, request, 115);
        assertEquals(1, reply.getResultCode());
        assertEquals(List.of("pic.png"), names(reply.getFileObjFiles()));
        assertEquals("docs", reply.getFileObjFiles()[0].getParentName());
        assertEquals(id("docs"), reply.getFileObjFiles()[0].getParentId());
    }

    @Test
    public void searchesAllImages() throws Exception {
        new File(cloud, "docs/deep").mkdirs();
        // An 8×8 JPEG one level deeper, so the all-media search must descend below docs.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "docs/deep/b.jpg"));
        MsgObj reply = ask(24, AWSMsgObjHelper.createSearchAllMediaFileMsgObj(storage(ACCOUNT), 102), 119);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        // Both pictures, at different depths, come back on one final page with b.jpg first, each
        // with its own parent name.
        assertEquals(List.of("b.jpg", "pic.png"), names(reply.getFileObjFiles()));
        assertEquals("deep", reply.getFileObjFiles()[0].getParentName());
        assertNotNull(reply.getFileObjFiles()[1].getThumbnailUri());
    }

    @Test
    public void givesFileUri() throws Exception {
        MsgObj request = new MsgObj(storage(ACCOUNT));
        request.setFileObjFiles(new FileObj[] {entry("docs/a.txt", false)});
        MsgObj reply = ask(26, request, 126);
        assertEquals(1, reply.getResultCode());
        String uri = reply.getFileObjPath().getSourceUri();
        // The expected direct-download link uses https to the web relay host, with the token in
        // the path and the file id as fi.
        assertEquals("https://" + WebStorageStub.WEB_RELAY + "/webrelay/directdownload/tok1/?fi=" + id("docs/a.txt")
                + "&fue=1", uri);
        // Opening the link fetches a.txt's content from the server itself.
        assertEquals("hello", new String(new URL(uri).openStream().readAllBytes()));
    }

    @Test
    public void checksToken() throws Exception {
        MsgObj reply = ask(28, new MsgObj(storage(ACCOUNT)), 127);
        assertEquals(1, reply.getResultCode());
        assertFalse(reply.getStorageObj().getIsTokenInvalidate());
        // A token other than tok1 still gives result 1; only the invalidate flag reports the
        // outcome.
        reply = ask(28, new MsgObj(storage(ACCOUNT.replace("tok1", "old"))), 127);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getStorageObj().getIsTokenInvalidate());
    }

    @Test
    public void uploadsFolder() throws Exception {
        // A local folder under the app's files directory holds a file and a subfolder. The request
        // names it trip and passes its parent as the source path.
        File trip = new File(context.getFilesDir(), "trip");
        new File(trip, "day1").mkdirs();
        Files.write(new File(trip, "note.txt").toPath(), "upload me".getBytes());
        Files.write(new File(trip, "day1/log.txt").toPath(), "day one".getBytes());
        MsgObj request = AWSMsgObjHelper.createCopyToCloudMsgObj(storage(ACCOUNT), id("docs"),
                new String[] {"trip"}, new String[] {trip.getParent()});
        // Uploads the whole tree, which is then checked file by file on the server side.
        assertEquals(1, ask(12, request, 108).getResultCode());
        assertEquals("upload me", new String(Files.readAllBytes(new File(cloud, "docs/trip/note.txt").toPath())));
        assertEquals("day one", new String(Files.readAllBytes(new File(cloud, "docs/trip/day1/log.txt").toPath())));
    }

    @Test
    public void downloadsFolder() throws Exception {
        // 300 × 1024 = 307,200 bytes whose content depends only on the length, compared byte for
        // byte after download.
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(cloud, "docs/big.bin").toPath(), data);
        // The target lies on the registered external volume, which reports free space.
        File target = ServiceClient.externalFolder("down");
        // "down" is the target folder's name and its parent is the target path.
        MsgObj request = AWSMsgObjHelper.createCopyFromCloudMsgObj(storage(ACCOUNT), "down", target.getParent(),
                new FileObj[] {entry("docs", true)});
        assertEquals(1, ask(13, request, 109).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(target, "docs/a.txt").toPath())));
        assertEquals(new File(cloud, "docs/pic.png").length(), new File(target, "docs/pic.png").length());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "docs/big.bin").toPath()));
    }

    @Test
    public void answersErrors() throws Exception {
        // A token of "error" is refused before any request; missing entries and taken names come
        // back as the service's status, mapped to errMsg.
        MsgObj reply = ask(8, AWSMsgObjHelper.createGetRootFolderMsgObj(storage("{\"token\":\"error\"}")), 104);
        // In every error case the result code is -1 and only errMsg tells the causes apart.
        assertEquals(-1, reply.getResultCode());
        assertEquals(4, reply.getErrMsg());
        // An unknown file id gives errMsg 104.
        reply = ask(10, AWSMsgObjHelper.createGetFileInfoMsgObj(storage(ACCOUNT), "999999", false), 106);
        assertEquals(-1, reply.getResultCode());
        assertEquals(104, reply.getErrMsg());
        // A new folder named like the existing file a.txt gives 105.
        reply = ask(16, AWSMsgObjHelper.createCreateFolderMsgObj(storage(ACCOUNT), id("docs"), "a.txt"), 111);
        assertEquals(-1, reply.getResultCode());
        assertEquals(105, reply.getErrMsg());
        File local = new File(context.getFilesDir(), "x.txt");
        Files.write(local.toPath(), "x".getBytes());
        // Uploading into an unknown folder id gives 103.
        MsgObj upload = AWSMsgObjHelper.createCopyToCloudMsgObj(storage(ACCOUNT), "999999",
                new String[] {"x.txt"}, new String[] {local.getParent()});
        reply = ask(12, upload, 108);
        assertEquals(-1, reply.getResultCode());
        assertEquals(103, reply.getErrMsg());
    }
}
