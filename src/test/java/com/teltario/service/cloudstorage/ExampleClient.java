/*
 * Runs one request against a local stub server and prints what comes back. It parses the example
 * property, starts the stub for the chosen cloud type, and takes a root folder from it. It then
 * writes hello.txt under the requested path, registers the account with the shadow AccountManager,
 * and sends a MsgObj whose FileObj names that path. Finally it runs the main looper and drains
 * ServiceClient's replies until none has arrived for a while.
 */
package com.teltario.service.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.os.Message;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AuCloudStub;
import stubserver.DropboxStub;
import stubserver.YandexStub;

/**
 * The README's example: a client that binds CloudStorageService as a client app does, sends the one request
 * named by -Dexample="cloudType requestCode account path" (cloud type 3 Dropbox, 8 AuCloud or 9 Yandex Disk,
 * against their stand-ins, with a hello.txt put in the path) and prints every reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleClient {

    @Test
    public void run() throws Exception {
        // The property needs four whitespace-separated tokens: cloud type, request code, account
        // name and path. Fewer than four throws ArrayIndexOutOfBoundsException.
        String[] args = System.getProperty("example", "3 8 tester /docs").trim().split("\\s+");
        int type = Integer.parseInt(args[0]);
        int what = Integer.parseInt(args[1]);
        File path = new File(args[3]);
        File root;
        String token;
        String accountType;
        // Any type other than TYPE_DROPBOX_STORAGE or TYPE_AUCLOUD_STORAGE takes the last branch.
        // In each branch the token JSON carries the same value the stub was given.
        if (type == MsgObj.TYPE_DROPBOX_STORAGE) {
            root = DropboxStub.start("key1", "secret1");
            token = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key1\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret1\"}";
            accountType = "com.dropbox.android.account";
        } else if (type == MsgObj.TYPE_AUCLOUD_STORAGE) {
            // The AuCloudStub branch uses the media subfolder of the stub's folder as its root.
            root = new File(AuCloudStub.start("tok"), "media");
            token = "{\"access_token\":\"tok\"}";
            accountType = "com.teltario.account.aucloud";
        } else {
            root = YandexStub.root();
            YandexStub.token = "t1";
            token = "{\"token\":\"t1\"}";
            accountType = "com.teltario.account.ydcloud";
        }
        // The path is resolved under the root: with "/docs", the file lands at
        // root/docs/hello.txt.
        File folder = new File(root, path.getPath());
        folder.mkdirs();
        Files.write(new File(folder, "hello.txt").toPath(), "hello".getBytes());
        // The account name given here is the same one that goes into the StorageObj below.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(args[2], accountType));

        ServiceClient client = new ServiceClient();
        MsgObj request = new MsgObj(new MsgObj.StorageObj(type, args[2], token));
        request.setMsgId("example");
        // For "/docs" the FileObj is named "docs" with parent "/", marked as a folder, with the
        // full path as its id. A bare "docs" has no parent and also gets "/".
        String parent = path.getParent() == null ? "/" : path.getParent();
        FileObj at = new FileObj(path.getName(), parent, true, 0, 0, "DWR", false);
        at.setFileId(path.getPath());
        request.setFileObjPath(at);
        client.send(what, request);

        // The first reply must arrive within 30 seconds. Each reply then moves the deadline to 3
        // seconds after it, so the run ends 3 seconds after the last reply, possibly before the
        // first 30 seconds are up.
        long quietUntil = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < quietUntil) {
            // Runs the main looper's pending messages so the service's handling and replies
            // proceed on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            while (!client.replies.isEmpty()) {
                Message reply = client.replies.remove(0);
                MsgObj answer = ServiceClient.msgObj(reply);
                System.out.println("reply " + reply.what + ": result " + answer.getResultCode() + ", error " + answer.getErrMsg());
                // A reply without files prints only its header line. Folders end in "/" and files
                // show their size.
                for (FileObj file : answer.getFileObjFiles() == null ? new FileObj[0] : answer.getFileObjFiles()) {
                    System.out.println("  " + file.getFileName() + (file.getIsDirectory() ? "/" : " " + file.getFileSize()));
                }
                quietUntil = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        }
    }
}
