/*
 * Drives CloudStorageService inside a Robolectric test the way a bound client would. The
 * constructor first resets process-wide state whenever a new test application appears, then builds
 * the service and wraps its binder in a Messenger. Requests go out through send with replyTo set
 * to a main-looper handler, which copies every answer into replies. await idles the main looper
 * and polls that list, taking out the first answer with the wanted code. request and finalAnswer
 * sit on top of this, unpacking the MsgObj and skipping progress answers, while externalFolder and
 * someBytes prepare storage and fixed content for transfer tests.
 */
package com.teltario.service.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.CloudBase;
import com.teltario.service.cloudstorage.dumgr.CloudFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Binds CloudStorageService under Robolectric and talks to it with Messages, as a client app does. */
public class ServiceClient {
    public final CloudStorageService service;
    public final Messenger messenger;
    /**
     * Filled only on the main looper, when await idles it. Answers that no await has claimed stay
     * here for a later await with their code, which is how tests read a second page or a second
     * per-file answer.
     */
    public final List<Message> replies = new ArrayList<>();
    public final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the Looper recycles the delivered Message after handleMessage
            // returns, which clears its fields.
            Message copy = Message.obtain(msg);
            replies.add(copy);
        }
    });

    /** The application of the test that last started the service. */
    private static Application sApplication;

    public ServiceClient() {
        // Robolectric gives each test a fresh Application, so a new instance marks the first
        // ServiceClient of a new test. Later clients in the same test share the state already
        // reset.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            newProcess();
        }
        // create() runs onCreate. onBind is then called directly with an empty Intent to reach the
        // service's Messenger binder.
        service = Robolectric.buildService(CloudStorageService.class).create().get();
        messenger = new Messenger(service.onBind(new Intent()));
    }

    /**
     * Each test is a new process. The app's process-wide objects outlive a test under Robolectric,
     * which also drops the main looper's queue, and with it the completions (onPostExecute) of tasks
     * still finishing: the cloud task pools' free-slot counters would stay taken, and the transfer
     * clouds would keep a test's unfinished group (holding every later upload of that cloud) and
     * gain the transfer manager as listener once more for each service started (answering twice).
     */
    public static void newProcess() {
        // Puts each of the three pools' free-slot counters back to 5, releasing slots held by
        // tasks whose completions were dropped.
        CloudHandler.sThreadCounter = 5;
        CloudHandler.sThreadCounter_thumbnail = 5;
        CloudHandler.sThreadCounter_url = 5;
        try {
            for (Field field : CloudFactory.class.getDeclaredFields()) {
                // Each static CloudBase field gets a fresh instance of its own runtime class,
                // built through its no-argument constructor, so the field must already hold an
                // instance for getClass to work.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == CloudBase.class) {
                    field.setAccessible(true);
                    Constructor<?> cloud = field.get(null).getClass().getDeclaredConstructor();
                    cloud.setAccessible(true);
                    field.set(null, cloud.newInstance());
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflective failure fails the test at once, so it never runs against the previous
            // test's clouds.
            throw new AssertionError(e);
        }
    }

    /**
     * A new folder on the device's external storage, which is listed, as on a device, as its
     * mounted emulated volume with 4 GB free (Robolectric lists no volume of its own).
     */
    public static File externalFolder(String name) {
        File storage = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("emulated", storage, "storage", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                        .setIsEmulated(true).setIsPrimary(true).build());
        // Registers 1 << 20 blocks, all free and available; at StatFs's 4096-byte blocks that is
        // 1,048,576 × 4096 bytes, the 4 GB in the doc.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        File folder = new File(storage, name);
        // The mkdirs result is ignored, so a folder left by an earlier test is reused as it is.
        folder.mkdirs();
        return folder;
    }

    /** Bytes of the given length, the same for every call. */
    public static byte[] someBytes(int length) {
        byte[] data = new byte[length];
        // Seeding Random with the length makes the content depend on the length alone. For
        // example, two calls with 307200 give equal arrays, so a download can be compared with a
        // fresh call.
        new Random(length).nextBytes(data);
        return data;
    }

    public void send(int what, Bundle data) throws RemoteException {
        // Obtained with no target Handler; the Messenger supplies the target when it sends.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = replyTo;
        messenger.send(msg);
    }

    public void send(int what, MsgObj msgObj) throws RemoteException {
        Bundle data = new Bundle();
        data.putParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ, msgObj);
        send(what, data);
    }

    /** Runs the main looper until a reply with the given code arrives, and returns it (null on time-out). */
    public Message await(int what, long timeoutMillis) {
        // The do-while makes at least one idle-and-scan pass run even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            // Idling first runs the service's handler and any posted completions, so their answers
            // reach replies before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == what) {
                    // Removing inside the for-each loop works here only because the method returns
                    // right after.
                    replies.remove(reply);
                    return reply;
                }
            }
            try {
                // The pause lets the service's worker threads progress; what they post to the main
                // looper is picked up on the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The MsgObj of a reply. */
    public static MsgObj msgObj(Message reply) {
        Bundle data = reply.getData();
        // The class loader must be set before the Parcelable MsgObj can be unmarshalled from the
        // Bundle.
        data.setClassLoader(MsgObj.class.getClassLoader());
        return data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ);
    }

    /** Sends a cloud request and waits for its answer. */
    public MsgObj request(int what, MsgObj msgObj, int answer) throws RemoteException {
        send(what, msgObj);
        Message reply = await(answer, 30000);
        return reply == null ? null : msgObj(reply);
    }

    /** Waits past the progress answers (result code 2) for the final answer with the given code. */
    public MsgObj finalAnswer(int answer) {
        MsgObj reply;
        do {
            // Each progress answer arrives under the same answer code, so the loop keeps taking
            // the next one until its result code is no longer 2.
            reply = msgObj(await(answer, 30000));
        } while (reply.getResultCode() == 2);
        return reply;
    }

    /** Sends a cloud request and returns its final answer, past any progress answers (result code 2). */
    public MsgObj finalAnswer(int what, MsgObj msgObj, int answer) throws RemoteException {
        MsgObj reply = request(what, msgObj, answer);
        // A missing or already final first answer is returned as it is; only a progress answer
        // leads on to waiting for more.
        return reply == null || reply.getResultCode() != 2 ? reply : finalAnswer(answer);
    }
}
