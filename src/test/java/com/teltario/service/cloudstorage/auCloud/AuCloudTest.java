/*
 * Tests the type 8 storage service end to end through ServiceClient, backed by AuCloudStub, whose
 * media and albums folders the tests write and read directly. setUp gives each test the same
 * starting files and a matching device account. msg and item build requests, and each test checks
 * the result code, error number or paging of the replies, and for changing jobs the files the
 * server keeps afterwards. Where one request answers several times, client.await collects the
 * later replies under the same reply number.
 */
package com.teltario.service.cloudstorage.auCloud;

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
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AuCloudStub;

/** AuCloud (type 8) jobs through CloudStorageService against the photo API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuCloudTest {
    /**
     * Holds every media file by name, and that name is the file id the tests use.
     */
    private File media;
    /**
     * Holds one text file per album, named by album id: the title on the first line, then one
     * media id per line.
     */
    private File albums;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        // The "tok" passed here is the only token the tests expect to be accepted, as tokenErrors
        // shows with "other".
        File root = AuCloudStub.start("tok");
        media = new File(root, "media");
        albums = new File(root, "albums");
        // Both folders are emptied before seeding, so files a test adds, such as up.jpg or a new
        // album, cannot change another test's counts or listings.
        for (File dir : new File[] {media, albums}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        // A 320 by 240 image, so fileInfoAndThumbnail can expect a 160 wide "small" thumbnail and
        // a 320 wide full image.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "x.jpg"));
        // Five bytes, which is the + 5 in storageUsage's expected used total.
        Files.write(new File(media, "v.mp4").toPath(), "video".getBytes());
        // Album "Trip" starts with x.jpg only, so a listing returns one file and addToAlbum can
        // check exactly what was appended.
        Files.write(new File(albums, "album1").toPath(), Arrays.asList("Trip", "x.jpg"));
        // The account name "user" matches the name inside every StorageObj built below.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user", "com.teltario.account.aucloud"));
        client = new ServiceClient();
    }

    /**
     * Wraps the token in JSON as an access_token field, then sets path and file list, so a test
     * varies only the token and the items.
     */
    private static MsgObj msg(String token, FileObj path, FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(8, "user", "{\"access_token\":\"" + token + "\"}"));
        msgObj.setMsgId("m1");
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    /**
     * Only the id and display name matter here; the empty path marks it as a remote item, unlike
     * the local FileObj values in upload.
     */
    private static FileObj item(String id, String name) {
        FileObj fileObj = new FileObj(name, "", false, 0, 0, "-WR", false);
        fileObj.setFileId(id);
        return fileObj;
    }

    @Test
    public void albumsAndAlbumContents() throws Exception {
        MsgObj reply = client.request(29, msg("tok", null), 129);
        assertEquals(1, reply.getResultCode());
        assertTrue(reply.getEndPage());
        FileObj album = reply.getFileObjFiles()[0];
        assertEquals("Trip", album.getFileName());
        assertEquals("album1", album.getFileId());
        assertTrue(album.getIsDirectory());
        // An album's cover is its first listed media id.
        assertEquals("x.jpg", album.getCoverId());

        // Passing the album reply back as the path lists its contents, and each file reports the
        // album's id and title as its parent.
        reply = client.request(8, msg("tok", album), 104);
        assertEquals(1, reply.getResultCode());
        FileObj[] files = reply.getFileObjFiles();
        assertEquals(1, files.length);
        assertEquals("x.jpg", files[0].getFileId());
        assertEquals("album1", files[0].getParentId());
        assertEquals("Trip", files[0].getParentName());
        assertEquals("image/jpeg", files[0].getMimeType());
    }

    @Test
    public void tokenErrors() throws Exception {
        assertEquals(2, client.request(29, msg("other", null), 129).getErrMsg());
        // An unknown folder id gives error number 5, the same number addToAlbum expects for the
        // missing gone.jpg.
        assertEquals(5, client.request(8, msg("tok", item("nothing", "N")), 104).getErrMsg());
        MsgObj noToken = new MsgObj(new MsgObj.StorageObj(8, "user", "{}"));
        // Built without msg, so the token JSON is empty and no message id is set.
        assertEquals(4, client.request(19, noToken, 103).getErrMsg());
    }

    @Test
    public void fileInfoAndThumbnail() throws Exception {
        MsgObj reply = client.request(10, msg("tok", item("x.jpg", "")), 106);
        assertEquals(1, reply.getResultCode());
        // The delta of 0 means the size must match exactly.
        assertEquals(new File(media, "x.jpg").length(), reply.getFileObjPath().getFileSize(), 0);

        MsgObj request = msg("tok", item("x.jpg", ""));
        request.setArgument("small");
        request.setThumbnailType(1);
        reply = client.request(11, request, 107);
        assertEquals(1, reply.getResultCode());
        assertEquals(1, reply.getThumbnailType());
        assertEquals(160, reply.getFileObjPath().getThumbnail().getWidth());
        assertEquals(320, reply.getFileObjPath().getImage().getWidth());
    }

    @Test
    public void addToAlbumAnswersEachFile() throws Exception {
        // The first item is the target album; the other two are added one by one, and gone.jpg
        // does not exist in media.
        MsgObj request = msg("tok", item("album1", "Trip"), item("v.mp4", ""), item("gone.jpg", ""));
        MsgObj first = client.request(14, request, 110);
        // The second reply, for gone.jpg, comes in under the same reply number 110.
        MsgObj second = ServiceClient.msgObj(client.await(110, 30000));
        assertEquals(1, first.getResultCode());
        assertEquals(-1, second.getResultCode());
        assertEquals(5, second.getErrMsg());
        // Only v.mp4 is appended: the failed item leaves the album file unchanged.
        assertEquals(Arrays.asList("Trip", "x.jpg", "v.mp4"), Files.readAllLines(new File(albums, "album1").toPath()));
    }

    @Test
    public void createAlbum() throws Exception {
        // The name has a space and an ampersand, which must arrive unaltered as both the reply
        // name and the first line of the new album file.
        MsgObj reply = client.request(16, msg("tok", null, item(null, "Rock & Roll")), 111);
        assertEquals(1, reply.getResultCode());
        FileObj album = reply.getFileObjFiles()[0];
        assertEquals("Rock & Roll", album.getFileName());
        assertEquals("Rock & Roll", Files.readAllLines(new File(albums, album.getFileId()).toPath()).get(0));
    }

    @Test
    public void storageUsage() throws Exception {
        MsgObj reply = client.request(19, msg("tok", null), 103);
        assertEquals(1, reply.getResultCode());
        assertEquals(AuCloudStub.QUOTA, reply.getStorageObj().getStorageQuota());
        assertEquals(new File(media, "x.jpg").length() + 5, reply.getStorageObj().getStorageQuotaUsed());
    }

    @Test
    public void allMediaSearchNumbersPagesAcrossTypes() throws Exception {
        MsgObj request = msg("tok", null);
        // With this argument, photos and videos come back as separate replies whose page numbers
        // run on across both types.
        request.setArgument("104");
        MsgObj photos = client.request(24, request, 119);
        MsgObj videos = ServiceClient.msgObj(client.await(119, 30000));
        assertEquals("x.jpg", photos.getFileObjFiles()[0].getFileName());
        assertEquals(1, photos.getPageNum());
        assertFalse(photos.getEndPage());
        assertEquals("v.mp4", videos.getFileObjFiles()[0].getFileName());
        assertEquals(2, videos.getPageNum());
        assertTrue(videos.getEndPage());
    }

    @Test
    public void deleteRenameSearchAndFileUriAreNotSupported() throws Exception {
        int[][] jobs = {{17, 112}, {18, 113}, {20, 115}, {26, 126}};
        for (int[] job : jobs) {
            // x.jpg is given as both path and file, so any delete or rename would touch the one
            // file the last check looks for.
            MsgObj reply = client.request(job[0], msg("tok", item("x.jpg", ""), item("x.jpg", "")), job[1]);
            assertEquals(-1, reply.getResultCode());
            assertEquals(1, reply.getErrMsg());
        }
        assertTrue(new File(media, "x.jpg").isFile());
    }

    @Test
    public void upload() throws Exception {
        File local = new File(Files.createTempDirectory("aucloud-up").toFile(), "up.jpg");
        Files.write(local.toPath(), "jpeg bytes".getBytes());
        FileObj source = new FileObj("up.jpg", local.getParent(), false, 0, 0, "-WR", false);
        // The album path and the local source's name and parent folder are enough; the upload
        // lands in media under its own name.
        MsgObj reply = client.finalAnswer(12, msg("tok", item("album1", "Trip"), source), 108);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals("jpeg bytes".getBytes(), Files.readAllBytes(new File(media, "up.jpg").toPath()));
        // A selected folder uploads the photos in it.
        File folder = new File(local.getParentFile(), "trip");
        folder.mkdir();
        Files.write(new File(folder, "in.jpg").toPath(), "inner".getBytes());
        // A directory flag with "DWR" rights makes the service upload the files inside rather than
        // the folder itself.
        FileObj dir = new FileObj("trip", folder.getParent(), true, 0, 0, "DWR", false);
        assertEquals(1, client.finalAnswer(12, msg("tok", item("album1", "Trip"), dir), 108).getResultCode());
        assertArrayEquals("inner".getBytes(), Files.readAllBytes(new File(media, "in.jpg").toPath()));
    }

    @Test
    public void download() throws Exception {
        // The title, which the answer's header carries, is not ASCII.
        String title = "旅の動画.mp4";
        // 300 KiB, large enough to take more than a single small read.
        byte[] data = ServiceClient.someBytes(300 * 1024);
        Files.write(new File(media, title).toPath(), data);
        File target = ServiceClient.externalFolder("down");
        FileObj dir = new FileObj(target.getName(), target.getParent(), true, 0, 0, "DWR", false);
        // The file id is the URL-encoded title, and the written file must carry the decoded title
        // in the target folder.
        MsgObj reply = client.finalAnswer(13, msg("tok", dir, item(URLEncoder.encode(title, "UTF-8"), "")), 109);
        assertEquals(1, reply.getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(target, title).toPath()));
    }
}
