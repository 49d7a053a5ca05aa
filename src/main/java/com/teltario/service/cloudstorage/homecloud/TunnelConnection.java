/*
 * Holds the state of one tunnel from the local device to a remote device: the port pairs it
 * forwards, an atomic call state and call id, and cancel and started flags. Only the nested Friend
 * class, whose constructor accepts only TunnelConnectionManager, can change the state, call id and
 * flags or trigger wakeUp; everyone else reads through the public getters. getApiConfig uses the
 * second local port to request a remote API token and caches it, handing out copies until it nears
 * expiry or a login is forced.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.natapi.SrvPort;
import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.google.api.client.util.DateTime;

import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

public class TunnelConnection
{
    private static final String TAG = "TunnelConnection";
    private static final boolean DBG = true;

    /**
     * Receives the outcome of a wakeUp request together with the connection it concerns.
     */
    interface onConnectionWakeUpListener
    {
        void onConnectionWakeUp(final TunnelConnection connection
                                ,boolean isOk);
    }

    public static abstract  class Friend
    {
        /**
         * The constructor compares the runtime class for exact equality, so no other subclass,
         * including a subclass of TunnelConnectionManager, can be instantiated.
         */
        private static final Class<? extends Friend> friend = TunnelConnectionManager.class;
        public Friend()
        {
            if (getClass() != friend)
            {
                throw new UnsupportedOperationException();
            }

        }

        /**
         * As a nested class, Friend can reach TunnelConnection's private setters; these protected
         * wrappers are the only route to them from outside the class.
         */
        protected final void setConnectionState(final TunnelConnection connection,
                                                final int state)
        {
            connection.setState(state);
        }

        protected final void wakingUpConnection(final TunnelConnection connection,
                                                final long secTimeOut,
                                                onConnectionWakeUpListener listener)
        {
            connection.wakeUp(secTimeOut,listener);
        }

        protected final void setConnectionCallId(final TunnelConnection connection,
                                                 final int callId)
        {
            if(DBG)
                Log.d(TAG,"setConnectionCallId to " + callId);
            connection.setCallId(callId);
        }

        protected final void setConnectionIsCancel(final TunnelConnection connection)
        {
            connection.setCancel();
        }

        protected final void setConnectionIsStarted(final TunnelConnection connection,
                                                   final boolean isStarted)
        {
            connection.setStartToConnection(isStarted);
        }
    }
    //MakeCall state
    public static final int STATE_NONE = 0;
    public static final int STATE_WAKINGUP = 1;
    public static final int STATE_MAKINGCALL = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_HANGINGUP = 4;

    /**
     * Negative, so it lies outside the 0 to 4 range of the progress states; setState stores any
     * int without checking it against these constants.
     */
    public static final int STATE_ERROR = -1;


    private ApiConfig mApiConfig = null;

    private UserContext mUserContext;
    private String mUserId;
    private String mDeviceId;
    private String mToDeviceId;
    private String[] mLocalPort;
    private String[] mRemotePort;
    private long mCreatedTime;
    /**
     * State and call id are atomic and the two flags volatile, so values set through Friend are
     * visible to readers on other threads without locking.
     */
    private AtomicInteger mState;
    private AtomicInteger mCallId;
    private volatile boolean mIsCancel;
    private volatile boolean mIsStartedToConnect;

    private AsyncTask<Void, Void, Boolean>mWakingUpTask;


    public TunnelConnection(final UserContext userContext,
                            final String userId,
                            final String toDeviceId,
                            final String[] localPort,
                            final String[] remotePote)
    {
        mUserContext = userContext;
        mUserId = userId;
        mDeviceId = userContext.getDeviceId();
        mToDeviceId = toDeviceId;
        mLocalPort = localPort;
        mRemotePort = remotePote;
        mCreatedTime = System.currentTimeMillis();
        mState = new AtomicInteger(STATE_NONE);
        // Starts at -1 until the manager assigns a call id through Friend.
        mCallId = new AtomicInteger(-1);
        mWakingUpTask = null;
        mIsCancel = false;
        mIsStartedToConnect = false;
    }

    public int getSrvPortCnt()
    {
        // Counts local ports only; a null local array gives zero.
        return getLocalPort() == null ? 0 : getLocalPort().length;
    }

    public SrvPort[] getSrvPort()
    {
        // Pairs local and remote ports by index, so the remote array must be at least as long as
        // the local one; with no local ports the result is an empty array.
        SrvPort[] srvport = new SrvPort[getSrvPortCnt()];
        for(int i = 0; i < getSrvPortCnt();i++)
        {
            srvport[i] = new SrvPort();
            srvport[i].lport = getLocalPort()[i];
            srvport[i].rport = getRemotePort()[i];
        }
        return srvport;
    }

    public boolean isConnected()
    {

        return mState.get() == STATE_CONNECTED;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getLocalDeviceId()
    {
        return mDeviceId;
    }

    public String getRemoteDeviceId()
    {
        return mToDeviceId;
    }

    public String[] getLocalPort()
    {
        return mLocalPort;
    }

    public String getLocalHttpPort()
    {
        // These four getters treat index 0 as HTTP and index 1 as HTTPS, and return an empty
        // string unless the array has at least two entries.
        if(mLocalPort != null && mLocalPort.length >= 2)
            return mLocalPort[0];
        return "";
    }

    public String getLocalHttpsPort()
    {
        if(mLocalPort != null && mLocalPort.length >= 2)
            return mLocalPort[1];
        return "";
    }

    public String[] getRemotePort()
    {
        return mRemotePort;
    }

    public String getRemoteHttpPort()
    {
        if(mRemotePort != null && mRemotePort.length >= 2)
            return mRemotePort[0];
        return "";
    }

    public String getRemoteHttpsPort()
    {
        if(mRemotePort != null && mRemotePort.length >= 2)
            return mRemotePort[1];
        return "";
    }

    public long getCreatedTime()
    {
        return mCreatedTime;
    }

    public int getState()
    {
        return mState.get();
    }

    public int getCallId()
    {
        return mCallId.get();
    }

    public boolean isCancel()
    {
        return mIsCancel;
    }

    public boolean isStartedToConnection()
    {
        return mIsStartedToConnect;
    }

    private void setStartToConnection(final boolean isStartedToConnection)
    {
        // Once cancelled, the started flag is forced to false, so a late start request cannot
        // revive a cancelled connection.
        if(mIsCancel)
        {
            mIsStartedToConnect = false;
            return;
        }
        mIsStartedToConnect = isStartedToConnection;
    }

    private void setCancel()
    {
        // Cancellation is one-way: nothing here clears mIsCancel, and repeated calls change
        // nothing.
        if(!mIsCancel)
        {
            mIsCancel = true;
            mIsStartedToConnect = false;
        }
    }

    private void setState(int state)
    {
        mState.set(state);
    }

    private void setCallId(int callId)
    {
        mCallId.set(callId);
    }

    public boolean isWakingUp()
    {
        return mState.get() == STATE_WAKINGUP;
    }

    public boolean isMakeingCall()
    {
        return mState.get() == STATE_MAKINGCALL;
    }

    public boolean isHangingUp()
    {
        return mState.get() == STATE_HANGINGUP;
    }

    public boolean isError()
    {
        return  mState.get() == STATE_ERROR;
    }

    public boolean isStateNone()
    {
        return mState.get() == STATE_NONE;
    }

    private boolean isApiConfigExpire(final String expireTime)
    {
        if(DBG)
        {
            Log.d(TAG,"expireTime=" + expireTime);
            Log.d(TAG,"expireTime value=" + new DateTime(expireTime).getValue());
            Log.d(TAG,"System.currentTimeMillis()=" +System.currentTimeMillis());
        }
            
        // treated as expired once less than an hour remains
        boolean isExpire;
        // With 3,600,001 ms left the difference exceeds the bound and the config stays valid; with
        // exactly 3,600,000 ms, or a date already past, it counts as expired.
        if((new DateTime(expireTime).getValue() - System.currentTimeMillis()) > (60 * 60 * 1000))
        {
            if(DBG)
                Log.d(TAG,"isApiConfigExpire false");
            isExpire = false;
        }
        else
        {
            if(DBG)
                Log.d(TAG,"isApiConfigExpire true");
            isExpire = true;
        }
        return isExpire;
    }

    /**
     * Synchronized so only one caller at a time refreshes or reads mApiConfig. Returns a
     * field-by-field copy, so changing the returned object does not touch the cache; returns null
     * when the remote device is unknown or the token request fails.
     */
    public synchronized ApiConfig getApiConfig(boolean bLogin)
        throws HcOperationException
    {
        ApiConfig apiCfg = null;
        if(bLogin || mApiConfig == null || isApiConfigExpire(mApiConfig.expireDate))
        {
            // Cleared first, so a failed refresh leaves no cache and the next call retries rather
            // than reusing the old config.
            mApiConfig = null;
            HcDevice remote = mUserContext.getDeviceMananger().getHcDevice(getRemoteDeviceId(),true);
            if(remote == null)
            {
                return null;
            }

            // Requires at least two local ports: index 1 becomes the loopback address sent as
            // selfUrl, and getLocalHttpsPort passes the same port to the result.
            String selfUrl = "127.0.0.1:" + getLocalPort()[1];
            ObtainToken op = new ObtainToken(mUserContext,mUserId,getRemoteDeviceId(),selfUrl ,remote.getAccessCode());
            // bLogin is also passed to the token request, besides forcing the refresh above.
            ObtainTokenResult result = op.execute(bLogin);
            if(result.isResultSuccess())
            {
                mApiConfig = result.getApiConfig(getLocalHttpsPort());
                apiCfg = new ApiConfig();
                
                apiCfg.token = mApiConfig.token;
                apiCfg.webRelay = mApiConfig.webRelay;
                apiCfg.infoRelay = mApiConfig.infoRelay;
                apiCfg.searchServer = mApiConfig.searchServer;
                apiCfg.packageDisplay = mApiConfig.packageDisplay;
                apiCfg.capacity = mApiConfig.capacity;
                apiCfg.expireDate = mApiConfig.expireDate;
                apiCfg.teamFolderId = mApiConfig.teamFolderId;
                apiCfg.teamAdmin = mApiConfig.teamAdmin;
                apiCfg.diskFreeSpace = mApiConfig.diskFreeSpace;
            }
        }
        else
        {
            // Cache hit: mApiConfig is non-null here because the refresh branch covers the null
            // case.
            apiCfg = new ApiConfig();
                
            apiCfg.token = mApiConfig.token;
            apiCfg.webRelay = mApiConfig.webRelay;
            apiCfg.infoRelay = mApiConfig.infoRelay;
            apiCfg.searchServer = mApiConfig.searchServer;
            apiCfg.packageDisplay = mApiConfig.packageDisplay;
            apiCfg.capacity = mApiConfig.capacity;
            apiCfg.expireDate = mApiConfig.expireDate;
            apiCfg.teamFolderId = mApiConfig.teamFolderId;
            apiCfg.teamAdmin = mApiConfig.teamAdmin;
            apiCfg.diskFreeSpace = mApiConfig.diskFreeSpace;
        }
        return apiCfg;
    }

    /**
     * Reports success to the listener at once on the calling thread; no task is started and
     * mWakingUpTask is only logged. With a null listener it only logs.
     */
    private void wakeUp(long secTimeOut,final onConnectionWakeUpListener listener)
    {
        if(DBG)
        {
            Log.d(TAG,"wakeUp mWakingUpTask=" + mWakingUpTask);
        }

        if(listener != null)
        {
            listener.onConnectionWakeUp(this,true);
        }
    }

}
