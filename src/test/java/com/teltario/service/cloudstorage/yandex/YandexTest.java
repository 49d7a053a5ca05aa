package com.teltario.service.cloudstorage.yandex;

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
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.YandexStub;

/** Yandex Disk (type 9) jobs through CloudStorageService against the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YandexTest {
    private ServiceClient client;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = YandexStub.root();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
        }
        YandexStub.token = "t1";
        // The transfer manager drops requests of an account that is no longer on the device.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user", "com.teltario.account.ydcloud"));
        client = new ServiceClient();
    }

    private static MsgObj msg(FileObj path, FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user", "{\"token\":\"t1\"}"));
        msgObj.setMsgId("m1");
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static FileObj file(String parent, String name) {
        FileObj fileObj = new FileObj(name, parent, false, 0, 0, "-WR", false);
        fileObj.setFileId(new File(parent, name).getPath());
        return fileObj;
    }

    private File put(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void folderList() throws Exception {
        put("/d/a.txt", "abc");
        new File(root, "d/sub").mkdir();
        MsgObj reply = client.request(8, msg(file("/", "d")), 104);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        FileObj[] files = reply.getFileObjFiles();
        assertEquals(2, files.length);
        assertEquals("a.txt", files[0].getFileName());
        assertEquals("/d/", files[0].getFileParentPath());
        assertEquals(3, files[0].getFileSize(), 0);
        assertTrue(files[1].getIsDirectory());
    }

    @Test
    public void folderListComesInPagesOf200() throws Exception {
        for (int i = 0; i < 201; i++) {
            put("/many/f" + i, "");
        }
        MsgObj first = client.request(8, msg(file("/", "many")), 104);
        assertEquals(200, first.getFileObjFiles().length);
        assertFalse(first.getEndPage());
        MsgObj second = ServiceClient.msgObj(client.await(104, 30000));
        assertEquals(2, second.getPageNum());
        assertEquals(1, second.getFileObjFiles().length);
        assertTrue(second.getEndPage());
    }

    @Test
    public void wrongTokenIsAuthenticationFailure() throws Exception {
        YandexStub.token = "other";
        MsgObj reply = client.request(8, msg(file("/", "")), 104);
        assertEquals(-1, reply.getResultCode());
        assertEquals(2, reply.getErrMsg());
    }

    @Test
    public void fileInfo() throws Exception {
        put("/a.txt", "hello");
        MsgObj reply = client.request(10, msg(file("/", "a.txt")), 106);
        assertEquals(1, reply.getResultCode());
        assertEquals("a.txt", reply.getFileObjPath().getFileName());
        assertEquals(5, reply.getFileObjPath().getFileSize(), 0);
        assertEquals("text/plain", reply.getFileObjPath().getMimeType());
    }

    @Test
    public void thumbnail() throws Exception {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "p.png"));
        MsgObj msgObj = msg(file("/", "p.png"));
        msgObj.setArgument("20x10");
        MsgObj reply = client.request(11, msgObj, 107);
        assertEquals(1, reply.getResultCode());
        assertEquals(20, reply.getFileObjPath().getThumbnail().getWidth());
    }

    @Test
    public void copyAndMove() throws Exception {
        put("/a.txt", "abc");
        new File(root, "dst").mkdir();
        MsgObj msgObj = msg(file("/", "dst"), file("/", "a.txt"));
        msgObj.setArgument("0");
        assertEquals(1, client.finalAnswer(14, msgObj, 110).getResultCode());
        assertTrue(new File(root, "dst/a.txt").isFile());
        assertTrue(new File(root, "a.txt").isFile());
        new File(root, "dst/a.txt").delete();
        msgObj.setArgument("1");
        assertEquals(1, client.finalAnswer(14, msgObj, 110).getResultCode());
        assertTrue(new File(root, "dst/a.txt").isFile());
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void createFolder() throws Exception {
        assertEquals(1, client.request(16, msg(null, file("/", "new")), 111).getResultCode());
        assertTrue(new File(root, "new").isDirectory());
    }

    @Test
    public void createExistingFolderIsDuplicate() throws Exception {
        new File(root, "new").mkdir();
        assertEquals(105, client.request(16, msg(null, file("/", "new")), 111).getErrMsg());
    }

    @Test
    public void delete() throws Exception {
        File file = put("/a.txt", "abc");
        assertEquals(1, client.request(17, msg(null, file("/", "a.txt")), 112).getResultCode());
        assertFalse(file.exists());
    }

    @Test
    public void rename() throws Exception {
        File file = put("/a.txt", "abc");
        assertEquals(1, client.request(18, msg(file("/", "a.txt"), file("/", "b.txt")), 113).getResultCode());
        assertFalse(file.exists());
        assertTrue(new File(root, "b.txt").isFile());
    }

    @Test
    public void storageUsage() throws Exception {
        put("/d/a.txt", "0123456789");
        MsgObj reply = client.request(19, msg(null), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(YandexStub.QUOTA, reply.getStorageObj().getStorageQuota());
        assertEquals(10, reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void searchMediaSearchAndFileUriAreNotSupported() throws Exception {
        int[][] jobs = {{20, 115}, {24, 119}, {26, 126}};
        for (int[] job : jobs) {
            MsgObj reply = client.request(job[0], msg(null, file("/", "a.txt")), job[1]);
            assertEquals(-1, reply.getResultCode());
            assertEquals(1, reply.getErrMsg());
        }
    }

    @Test
    public void upload() throws Exception {
        File local = new File(Files.createTempDirectory("yandex-up").toFile(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes());
        MsgObj reply = client.finalAnswer(12, msg(file("/", ""), file(local.getParent(), "up.txt")), 108);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals("uploaded".getBytes(), Files.readAllBytes(new File(root, "up.txt").toPath()));
    }

    @Test
    public void download() throws Exception {
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(root, "big.bin").toPath(), data);
        File target = ServiceClient.externalFolder("down");
        MsgObj reply = client.finalAnswer(13, msg(file(target.getParent(), target.getName()), file("/", "big.bin")), 109);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(target, "big.bin").toPath()));
    }
}
