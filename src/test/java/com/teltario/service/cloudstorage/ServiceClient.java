package com.teltario.service.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.common.HandlerCommand;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Binds CloudStorageService under Robolectric and talks to it with Messages, as a client app does. */
public class ServiceClient {
    public final CloudStorageService service;
    public final Messenger messenger;
    public final List<Message> replies = new ArrayList<>();
    public final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            replies.add(copy);
        }
    });

    public ServiceClient() {
        service = Robolectric.buildService(CloudStorageService.class).create().get();
        messenger = new Messenger(service.onBind(new Intent()));
    }

    public void send(int what, Bundle data) throws RemoteException {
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
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == what) {
                    replies.remove(reply);
                    return reply;
                }
            }
            try {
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
        data.setClassLoader(MsgObj.class.getClassLoader());
        return data.getParcelable(HandlerCommand.BUNDLE_KEY_MSGOBJ);
    }

    /** Sends a cloud request and waits for its answer. */
    public MsgObj request(int what, MsgObj msgObj, int answer) throws RemoteException {
        send(what, msgObj);
        Message reply = await(answer, 30000);
        return reply == null ? null : msgObj(reply);
    }
}
