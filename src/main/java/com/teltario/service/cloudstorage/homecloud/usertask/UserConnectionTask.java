/*
 * Base for tasks that need an HcConnection. It stores the connection and a retry flag, and keeps
 * the request MsgObj and reply messenger in public fields alongside the copies held by UserTasks.
 * Subclasses override doInBackground; the default here returns null.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserConnectionTask extends UserTasks {
	public boolean isInsert = false;
	public HcConnection hcConnection;
	public MsgObj msgObj;
	public Messenger relayTo;
	/**
	 * Stored from the constructor; the shorter constructor sets it to false.
	 */
	public boolean retry;

	public UserConnectionTask(UserContext usercontext, MsgObj msgobj,
			Messenger relayto, HcConnection connection) {
		this(usercontext, msgobj, relayto, connection, false);
	}

	public UserConnectionTask(UserContext usercontext, MsgObj msgobj,
			Messenger relayto, HcConnection connection, boolean retry) {
		super(usercontext, msgobj, relayto);
		this.hcConnection = connection;
		this.msgObj = msgobj;
		this.relayTo = relayto;
		this.retry = retry;
	}

	public HcConnection getHcConnection() {
		return hcConnection;
	}

	/**
	 * Placeholder result; subclasses in this package return their error code instead.
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		return null;
	}

}
