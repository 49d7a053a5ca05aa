/*
 * Keeps one process-wide tunnel manager that drives a native NAT library through an init, wake-up,
 * make-call and hang-up lifecycle. It hands out one TunnelConnection per remote device, each bound
 * to one of four local HTTP/HTTPS port pairs. Callers set an AppToken, fetch a connection with
 * getTunnelConnection and call connect; the library is initialized lazily on a connect and
 * deinitialized when the token changes, the IP changes or no connection is active. Init and deinit
 * run one at a time on a single-thread executor, while calls and hangups run on the AsyncTask
 * thread pool. Native callbacks are posted to the main looper, where they update mIsInited, the
 * task fields, mCurAppToken and connection states, then advance waiting connections and report
 * through registered TunnelConnectionManagerCallback listeners.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.teltario.natapi.NatConfig;
import com.teltario.natapi.NatNativeAPI;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.homecloud.request.UpdateProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the native event sink through NatCb and as the wake-up listener for its own connections;
 * connection state, call id, started and cancel flags are changed only through the inherited
 * setConnection* helpers.
 */
public class TunnelConnectionManager extends TunnelConnection.Friend implements NatCb.OnNATCBNativeListener, TunnelConnection.onConnectionWakeUpListener {

    private static final String TAG = "TunnelConnectionManager";
    private static final boolean DBG = true;

    /**
     * Eagerly built singleton; building it loads the native library and registers this object on
     * NatCb, so the first use of the class pays that cost.
     */
    public static final TunnelConnectionManager INSTANTCE = new TunnelConnectionManager();

    /**
     * Token the tunnel should run with; it may change while an init or deinit is in flight, and
     * the completion handlers then compare it with the task's token and init or deinit again to
     * catch up.
     */
    private AppToken mCurAppToken = null;

    private NatNativeAPI xNatApi = null;
    private NatCb mNatCb = null ;

    private volatile Handler mMainHandler = null;
    /**
     * A single thread, so a deinit queued behind an init, or the reverse, only starts after the
     * earlier one returns.
     */
    private ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Non-null from submission until onInitLibCompletion clears it; isIniting() reports this and
     * tunnelInit will not start a second init meanwhile.
     */
    private volatile InitTask mInitTask = null;
    /**
     * Non-null from submission until onDeInitLibCompletion clears it after reading its token to
     * decide whether to init again.
     */
    private volatile DeInitTask mDeInitTask = null;

    /**
     * True only after a successful init completion; each path that queues a DeInitTask also sets
     * it false.
     */
    private volatile boolean mIsInited = false;

    /**
     * Keyed by remote device id, so each device has at most one connection; a cancelled connection
     * stays here while it hangs up and leaves only through removeConnection.
     */
    private HashMap<String, TunnelConnection> mTunnelConnections = new HashMap<>();
    /**
     * Plain list: duplicates are kept and each copy is called.
     */
    private ArrayList<TunnelConnectionManagerCallback> mCallbacks = new ArrayList<>();

    public interface TunnelConnectionManagerCallback {
        public void onInitComplete(Boolean bSuccess,AppToken token);
        public void onDeInitComplete(Boolean bSuccess,AppToken token);
        public void onConnectionClosed(TunnelConnection connection);
        public void onConnectionTimeOut(TunnelConnection connection);
        public void onConnectResult(TunnelConnection connection, boolean bSuccess);
        public void onIPChanged();
    }

    /**
     * Listeners are called on whichever thread triggers the event; connect can report
     * synchronously on the caller's thread, while native events reach listeners on the main
     * thread.
     */
    public void addCallback(TunnelConnectionManagerCallback callback){
        if(callback != null) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(TunnelConnectionManagerCallback callback){
        if(callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Passed to wakingUpConnection for each wake-up attempt.
     */
    private static final long WAKEUP_TIMEOUT    = 30;
    /**
     * Passed to NatMakeCall as its timeout argument.
     */
    private static final int  MAKECALL_TIMEOUT  = 30;

    /**
     * Local ports are BASE plus an index from 0 to 3, so HTTP uses 5555 to 5558 and HTTPS 6666 to
     * 6669.
     */
    private static final int  HTTP_PORT_BASE = 5555;
    private static final int  HTTPS_PORT_BASE = 6666;

    /**
     * True while an InitTask has been submitted and its completion has not yet run on the main
     * thread.
     */
    public boolean isIniting() {
        return mInitTask != null;
    }

    public boolean isDeIniting() {
        return mDeInitTask != null;
    }

    /**
     * Builds a NatConfig from its token and starts the native library; success or failure arrives
     * later through NatCb as onInitLibCompletion, not as this task's result.
     */
    private class InitTask extends AsyncTask<Void, Void, Void>{

        AppToken mAppToken = null;

        public InitTask(AppToken token) {
            mAppToken = token;
        }

        public AppToken getAppToken() {
            return mAppToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.w(TAG, "InitTask doInBackground");
            // The config is applied with NatSetCfg before NatLibInit receives the same object
            // together with the NatCb sink.
            NatConfig config = NatCfgInitData.createNatConfig(mAppToken);
            xNatApi.NatSetCfg(config);
            xNatApi.NatLibInit(mNatCb, config);
            return null;
        }
    }

    /**
     * Its token records which token was active when the deinit was requested; a null token never
     * matches a non-null current token, so onDeInitLibCompletion then inits again whenever a valid
     * token is set.
     */
    private class DeInitTask extends AsyncTask<Void, Void, Void> {

        AppToken mAppToken = null;

        public DeInitTask(AppToken token) {
            mAppToken = token;
        }

        public AppToken getAppToken() {
            return mAppToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            xNatApi.NatDeinit();
            return null;
        }
    }

    /**
     * Private so INSTANTCE stays the only instance; loads the native library and routes NatCb
     * events to this object's listener methods.
     */
    private TunnelConnectionManager() {
        xNatApi = new NatNativeAPI();
        xNatApi.LoaAndroidNatLib();
        mNatCb = new NatCb();
        mNatCb.setOnCompletionListener(this);

        LOCAL_HTTP_PORT = new String[4];
        LOCAL_HTTPS_PORT = new String[4];
        // Example: i = 1 gives "5556" and "6667".
        for(int i = 0; i < 4; i++) {
            LOCAL_HTTP_PORT[i] = "" + (HTTP_PORT_BASE + i);
            LOCAL_HTTPS_PORT[i] = "" + (HTTPS_PORT_BASE + i);
        }
    }

    /**
     * Order-insensitive check: two nulls are equal; otherwise the lengths must match and each
     * entry of str0 must appear somewhere in str1. Example: {"a","b"} and {"b","a"} are equal,
     * {"a"} and {"a","b"} differ on length. Entries of str0 must be non-null because equals is
     * called on them.
     */
    private boolean StringArrayEquals(String[] str0, String[] str1) {
        boolean bSame = true;
        if((str0 == null && str1 == null) == false) {
            if(str0 == null || str1 == null || (str0.length != str1.length)) {
                bSame = false;
            } else {
               for (String ipAddress0 : str0) {
                   String sameIp = null;

                   for (String ipAddress1 : str1) {
                      if(ipAddress0.equals(ipAddress1)) {
                         sameIp = ipAddress1;
                         break;
                      }
                   }

                   if(sameIp == null) {
                     bSame = false;
                     break;
                   }
               }

            }
        }
        return bSame;
    }

    /**
     * Decides whether two tokens need a different tunnel config. Both null counts as equal and
     * exactly one null as different. Fields are compared only when equals() fails and both device
     * ids are non-null: device id first, then device ticket when both are non-null, then SIP, STUN
     * and TURN counts with their address sets via StringArrayEquals. Any comparison that is
     * skipped leaves the result true.
     */
    private boolean isAppTokenEqualsForTunnel(AppToken appToken, AppToken appToken2) {
        boolean isEquals = true;
        if((appToken == null && appToken2 == null) == false) {
             if(appToken == null || appToken2 == null) {
                  isEquals = false;
             } else {
                 if(appToken2.equals(appToken) == false
                       && appToken.getDeviceId() != null
                       && appToken2.getDeviceId() != null) {


                        if(appToken.getDeviceId().equals(appToken2.getDeviceId()) == false) {
                           isEquals = false;
                        } else
                        if(appToken.getDeviceTicket() != null
                             && appToken2.getDeviceTicket() != null) {
                           if(appToken.getDeviceTicket().equals(appToken2.getDeviceTicket()) == false) {
                                isEquals = false;
                           } else {
                              if(appToken.getSipCount() != appToken2.getSipCount() ||
                                   this.StringArrayEquals(appToken.getSip(), appToken2.getSip()) == false) {
                                         isEquals = false;
                              } else {
                                 if(appToken.getStunCount() != appToken2.getStunCount() ||
                                      StringArrayEquals(appToken.getStun(), appToken2.getStun()) == false) {
                                           isEquals = false;
                                 } else {

                                      if(appToken.getTurnCount() != appToken2.getTurnCount() ||
                                          StringArrayEquals(appToken.getTurn(), appToken2.getTurn()) == false) {
                                            isEquals = false;
                                      }

                                 }
                             }
                           }
                        }
                 }
             }
        }
        return isEquals;
    }

    /**
     * Stores a new token and returns whether the tunnel config changed. Null clears the token and,
     * if the library is up, queues a deinit with the old token; a valid token that differs under
     * isAppTokenEqualsForTunnel also deinits first, and onDeInitLibCompletion then inits with the
     * new one. While an init or deinit is in flight only the field changes, since the completion
     * handlers compare tokens and catch up. An invalid token, or null when none is set, changes
     * nothing and returns false.
     */
    public boolean setAppToken(AppToken appToken) {
        boolean bChanged = true;

        Log.d(TAG, "  ---- setAppToken start ----  ");
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
        Log.d(TAG, "  ---- setAppToken end ----  ");

        // When clearing, the deinit's completion compares its old token with null and, with no
        // current token, does not init again; if a new token arrives first, that mismatch starts
        // an init with it.
        if (appToken == null && mCurAppToken != null) {
            if(isIniting() == true) {
                 mCurAppToken = appToken;
            } else
            if(isDeIniting() == true) {
                 mCurAppToken = appToken;
            } else
            if(mIsInited == true) {
                  // The task captures the outgoing token before mCurAppToken is overwritten.
                  mDeInitTask = new DeInitTask(mCurAppToken);
                  mCurAppToken = appToken;
                  mDeInitTask.executeOnExecutor(mSingleExecutorService);
            } else {
                  mCurAppToken = appToken;
            }
            mIsInited = false;
        } else  if (appToken != null && appToken.isValid() ){
              boolean isEquals = isAppTokenEqualsForTunnel(this.mCurAppToken, appToken);
              Log.d(TAG, "setAppToken() isEquals="+isEquals);
              if(isIniting() == true) {
                   this.mCurAppToken = appToken;
              } else
              if(isDeIniting() == true){
                  this.mCurAppToken = appToken;
              } else
              if(mIsInited == true){
                 // Example: running with token A, setAppToken(A2) where only the ticket differs
                 // queues a deinit with A and returns true; a later setAppToken(A) on a running
                 // library returns false here and leaves mIsInited true.
                 if(isEquals == false) {
                    mDeInitTask = new DeInitTask(mCurAppToken);
                    mCurAppToken = appToken;
                    mDeInitTask.executeOnExecutor(mSingleExecutorService);
                 } else {
                    return false;
                 }
              } else {
                   this.mCurAppToken = appToken;
              }
              // Cleared on every path except that early return, so the next connect either waits
              // on a completion callback or goes through tunnelInit.
              mIsInited = false;
              if(isEquals == true) {
                 bChanged = false;
              }
        } else {
             bChanged = false;
        }
        return bChanged;
    }

    public AppToken getAppToken() {
        return mCurAppToken;
    }

    /**
     * Fixed pool of four local pairs; index i of this array and of LOCAL_HTTPS_PORT belong
     * together.
     */
    private final String[] LOCAL_HTTP_PORT;

    private final String[] LOCAL_HTTPS_PORT;

    /**
     * Every connection that gets a fresh port pair receives this same array as its remote ports.
     */
    private static final String[] REMOTE_PORTS = {"50080", "50443" };

    /**
     * Returns the first index whose HTTP port no live connection uses, or -1 when all four are
     * taken. Cancelled connections are skipped, so a port still held by a connection that is
     * hanging up counts as free; removeConnection later advances a connection that shares such a
     * port. Only element 0 is compared because the HTTPS port comes from the same index.
     */
    private int getFreePortIndex() {
          for(int i = 0; i < 4; i++) {
                String sPort = LOCAL_HTTP_PORT[i];
                boolean bFree = true;
                for(TunnelConnection conn : mTunnelConnections.values()) {
                    if(conn.isCancel() == true) {
                      continue;
                    }
                    String[] localPort = conn.getLocalPort();
                    if(localPort[0].equals(sPort)) {
                      bFree = false;
                      break;
                    }
                }
                if(bFree == true) {
                  return i;
                }
          }
          return -1;
    }

    /**
     * Closes one live connection to free its ports: first a live one in error, otherwise any live
     * one in map order. The returned object is still used by the caller to copy its port pair,
     * even if closeConnection has already removed it from the map.
     */
    private TunnelConnection closeFirstAvailableConnection() {
        Log.d(TAG,"closeFirstAvailableConnection start");
        TunnelConnection retConn = null;
        Log.d(TAG,"closeFirstAvailableConnection find connection step1");
        for(TunnelConnection conn : mTunnelConnections.values()) {
            if(conn.isCancel() == true) {
              continue;
            }

            if(conn.isError() == true) {
                 retConn = conn;
                 break;
            }
        }

        if(retConn == null) {
            Log.d(TAG,"closeFirstAvailableConnection find connection step2");
            for(TunnelConnection conn : mTunnelConnections.values()) {
                if(conn.isCancel() == true) {
                   continue;
                }
                retConn = conn;
                break;
            }
        }


        if(retConn != null) {
             Log.d(TAG,"find connection deivceID="+retConn.getRemoteDeviceId());
             Log.d(TAG,"find connection port="+retConn.getRemotePort());
             closeConnection(retConn);
        }

        return retConn;
    }

    /**
     * Returns the existing connection for deviceId or creates one; null ids give null, and a
     * cancelled existing entry throws 6004 instead of being reused. getFreePortIndex returns -1
     * only when four live connections hold the ports, so closeFirstAvailableConnection then has
     * one to close and the new connection takes over its local and remote ports. The new entry is
     * not connected; callers follow with connect.
     */
    public TunnelConnection getTunnelConnection(UserContext userContext, String userId, String deviceId) throws HcOperationException {
        if(userId == null || deviceId == null) {
            return null;
        }

        Log.d(TAG, "  ---- getTunnelConnection start ----  ");
        Log.d(TAG, "  userId="+userId);
        Log.d(TAG, "  deviceId="+deviceId);
        Log.d(TAG, "  mCurAppToken="+mCurAppToken);
        if(DBG) {
              Log.d(TAG, "  mIsInited    ="+mIsInited);
              Log.d(TAG, "  isIniting()  ="+isIniting());
              Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
        TunnelConnection conn = null;
        // Lookup, eviction and insertion happen under the manager's lock, so two concurrent calls
        // for the same device cannot both create an entry.
        synchronized (this) {
            conn = mTunnelConnections.get(deviceId);
            Log.d(TAG, "  connection()="+conn);
            if(conn != null) {
                Log.d(TAG, "  connection isCancel="+conn.isCancel());
                Log.d(TAG, "  connection isConnected="+conn.isConnected());
                if(conn.isCancel() == true) {
                   throw new HcOperationException(6004, "the connection has been canceled.");
                }
            } else {
                  int freePortIndex = -1;
                  freePortIndex = getFreePortIndex();
                  Log.d(TAG, "  freeIndex="+freePortIndex);

                  if(freePortIndex < 0) {
                     TunnelConnection tunnelConn = closeFirstAvailableConnection();
                     // Reuses the evicted connection's port arrays; if that one is still hanging
                     // up, removeConnection later matches this connection by the shared local HTTP
                     // port and advances it once connect has started it.
                     conn = new TunnelConnection(userContext, userId, deviceId, tunnelConn.getLocalPort(), tunnelConn.getRemotePort());
                  } else {
                     String[] localPort= new String[]{ LOCAL_HTTP_PORT[freePortIndex],    LOCAL_HTTPS_PORT[freePortIndex] };
                     conn = new TunnelConnection(userContext, userId, deviceId, localPort, REMOTE_PORTS);
                  }

                  mTunnelConnections.put(deviceId, conn);
                  Log.d(TAG, "  ---- getTunnelConnection end ----  ");
            }
        }
        return conn;
    }

    /**
     * Matches the four local port pairs built in the constructor.
     */
    public int getMaxAvailableConnectionCount() {
        return 4;
    }

    /**
     * Starts or reuses the tunnel for a connection; the outcome arrives through onConnectResult,
     * sometimes before this method returns. Each branch sets the started flag first, and
     * sendConnectResult reports at most once per started attempt. A cancelled connection throws
     * 6004; null is ignored.
     */
    public void connect(final TunnelConnection connection, boolean bforce) throws HcOperationException {
        Log.d(TAG, "  ---- connect start ----  ");
        Log.d(TAG, "  bforce  ="+bforce);
        if(connection != null && DBG) {
           Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
           Log.d(TAG, "  port    ="+connection.getRemotePort());
           Log.d(TAG, "  isCancel="+connection.isCancel());
           Log.d(TAG, "  isConnected="+connection.isConnected());
           Log.d(TAG, "  state="+connection.getState());
        }
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
        if(connection != null) {
            if(connection.isCancel() == true) {
               throw new HcOperationException(6004, "the connection has been canceled.");
            }

            // Already up and not forced: report success right away.
            if(connection.isConnected() == true && bforce == false) {
                  setConnectionIsStarted(connection, true);
                  this.sendConnectResult(connection, true);
            } else
            if(connection.isConnected() == true) {
                  setConnectionIsStarted(connection, true);
                  this.startHangup(connection);
            } else {
                 setConnectionIsStarted(connection, true);
                // An errored connection is reset to none so the checks below treat it as ready for
                // a new attempt.
                if(connection.isError() == true) { // error
                      setConnectionState(connection, TunnelConnection.STATE_NONE);
                }

                // Init in flight: nothing to do here, since onInitLibCompletion wakes each live
                // connection on success or fails the started ones on failure.
                if(isIniting() == true) {
                } else
                if(isDeIniting() == true){
                     // Deinit in flight: if a different current token means an init will follow,
                     // or the connection is already past none, wait; otherwise no init is coming,
                     // so fail now.
                     if((mCurAppToken != null && mCurAppToken.equals(mDeInitTask.getAppToken()) == false)
                         || connection.isStateNone() == false)
                         {
                        // do nothing
                     } else {
                           sendConnectResult(connection, false);
                     }
                } else
                if(mIsInited == true){
                     // NatInit() successfully
                     if(connection.isStateNone() == true){ // not connected currently
                         startWakingUp(connection);
                     }
                } else {
                    // Library down and idle: start an init; connections advance from
                    // onInitLibCompletion.
                    tunnelInit(mCurAppToken);
                }
           }
           Log.d(TAG, "  ---- connect end ----  ");
        }
    }

    /**
     * Marks the connection as hanging up and releases its call on a pool thread; the outcome is
     * handled in onHangUpCallCompletion.
     */
    private void startHangup(final TunnelConnection connection) {

        Log.d(TAG, "  ---- startHangup start ----  ");
        Log.d(TAG, "  connection="+connection);
        if(connection != null && DBG) {
           Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
           Log.d(TAG, "  port    ="+connection.getRemotePort());
           Log.d(TAG, "  isCancel="+connection.isCancel());
           Log.d(TAG, "  isConnected="+connection.isConnected());
           Log.d(TAG, "  CallId="+connection.getCallId());
        }
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
        Log.d(TAG, "  ---- startHangup end ----  ");
        setConnectionState(connection, TunnelConnection.STATE_HANGINGUP);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
             @Override
             protected Void doInBackground(Void... params) {
                xNatApi.NatHangupcall(connection.getCallId());
               return null;
             }
        };
        // Runs on the shared pool rather than mSingleExecutorService, so a hangup is not queued
        // behind a pending init or deinit.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Moves a woken connection to making-call and asks the library to place the call with its
     * local and remote device ids and service ports; onMakeCallCompletion handles the result.
     */
    private void startMakingCall(final TunnelConnection connection) {
        Log.d(TAG, "  ---- startMakingCall start ----  ");
        Log.d(TAG, "  connection="+connection);
        if(connection != null && DBG) {
           Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
           Log.d(TAG, "  port    ="+connection.getRemotePort());
           Log.d(TAG, "  isCancel="+connection.isCancel());
           Log.d(TAG, "  isConnected="+connection.isConnected());
           Log.d(TAG, "  connection.getSrvPortCnt()="+connection.getSrvPortCnt());
           Log.d(TAG, "  connection.getSrvPort()="+connection.getSrvPort());
        }
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
         Log.d(TAG, "  ---- startMakingCall end ----  ");
        setConnectionState(connection, TunnelConnection.STATE_MAKINGCALL);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
             @Override
             protected Void doInBackground(Void... params) {
                 xNatApi.NatMakeCall(connection.getLocalDeviceId(),
                       connection.getRemoteDeviceId(),
                       MAKECALL_TIMEOUT,
                       connection.getSrvPortCnt(),
                       connection.getSrvPort());
                 return null;
             }
        };
        // Also on the shared pool, independent of the init and deinit queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the call id to -1 so an old id cannot match timeout or hangup callbacks, then starts
     * the wake-up with this manager as listener; onConnectionWakeUp continues to the call or
     * reports failure.
     */
    private void startWakingUp(TunnelConnection connection) {

        Log.d(TAG, "startWakingUp connection id="+connection.getRemoteDeviceId());
        setConnectionState(connection, TunnelConnection.STATE_WAKINGUP);
        setConnectionCallId(connection, -1);
        wakingUpConnection(connection, WAKEUP_TIMEOUT, this);
    }

    /**
     * Drops the connection from the map, reports it closed, then looks for a live connection that
     * shares its local HTTP port and is waiting with state none and a started connect. Only the
     * first such one is advanced, by the same rules as connect: wait during an init, fail during a
     * deinit that no init will follow, wake it when the library is up, or fail when it is down.
     */
    private void removeConnection(TunnelConnection connection) {
        Log.d(TAG, "  ---- removeConnection start ----  ");
        Log.d(TAG, "  connection="+connection);
        if(connection != null && DBG) {
           Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
           Log.d(TAG, "  port    ="+connection.getRemotePort());
           Log.d(TAG, "  isCancel="+connection.isCancel());
           Log.d(TAG, "  isConnected="+connection.isConnected());
        }
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
         Log.d(TAG, "  ---- removeConnection end ----  ");
        // The connection must be non-null; it is removed by its remote device id.
        mTunnelConnections.remove(connection.getRemoteDeviceId());
        for (TunnelConnectionManagerCallback cb : mCallbacks) {
            cb.onConnectionClosed(connection);
        }

        // hand the freed local port to a waiting connection that shares it
        for(TunnelConnection conn : mTunnelConnections.values()) {
              if (conn.isCancel() == false && conn.getLocalPort()[0].equals(connection.getLocalPort()[0])) {
                   if(conn.isStateNone() == true && conn.isStartedToConnection() == true) {
                             if(isIniting() == true) {
                             } else
                                   if(isDeIniting() == true) {
                                        if (mCurAppToken == null || isAppTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken) == true){
                                           sendConnectResult(conn, false);
                                        }
                                   } else
                                        if(mIsInited == true) {
                                               startWakingUp(conn);
                                        } else {
                                               sendConnectResult(conn, false);
                                        }
                             break;
                   }
              }
        }
    }

    /**
     * Reports only while a connect is pending and clears the started flag before calling
     * listeners, so a later result for the same attempt is not reported twice.
     */
    private void sendConnectResult(TunnelConnection connection, boolean bSuccess) {
        Log.d(TAG, "  ---- sendConnectResult start ----  ");
        Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
        Log.d(TAG, "  port    ="+connection.getRemotePort());
        Log.d(TAG, "  bSuccess  ="+bSuccess);
        Log.d(TAG, "  isCancel="+connection.isCancel());
        Log.d(TAG, "  isConnected="+connection.isConnected());
        Log.d(TAG, "  isStartedToConnection()="+connection.isStartedToConnection());
        Log.d(TAG, "  mIsInited    ="+mIsInited);
        Log.d(TAG, "  isIniting()  ="+isIniting());
        Log.d(TAG, "  isDeIniting()="+isDeIniting());
        Log.d(TAG, "  ---- sendConnectResult end ----  ");

        if(connection.isStartedToConnection() == true) {
            setConnectionIsStarted(connection, false);
            for (TunnelConnectionManagerCallback cb : mCallbacks) {
              cb.onConnectResult(connection, bSuccess);
            }
        }
    }

    /**
     * Marks the connection cancelled at once so later callbacks ignore it or hang it up. Idle,
     * errored or waking connections are removed immediately; a connected one is removed after its
     * hangup completes. Connections making a call or hanging up are left to onMakeCallCompletion
     * and onHangUpCallCompletion, which check the cancel flag. A null or already cancelled
     * connection is ignored.
     */
    public void closeConnection(TunnelConnection connection) {
        Log.d(TAG, "  ---- closeConnection start ----  ");
        Log.d(TAG, "  connection="+connection);

        if(connection != null && DBG) {
           Log.d(TAG, "  deviceID="+connection.getRemoteDeviceId());
           Log.d(TAG, "  port    ="+connection.getRemotePort());
           Log.d(TAG, "  isCancel="+connection.isCancel());
           Log.d(TAG, "  isConnected="+connection.isConnected());
        }
        if(DBG) {
             Log.d(TAG, "  mIsInited    ="+mIsInited);
             Log.d(TAG, "  isIniting()  ="+isIniting());
             Log.d(TAG, "  isDeIniting()="+isDeIniting());
        }
         Log.d(TAG, "  ---- closeConnection end ----  ");
        if(connection != null && connection.isCancel() == false) {
            setConnectionIsCancel(connection);
            if(connection.isStateNone() || connection.isError() || connection.isWakingUp()) {
                 removeConnection(connection);
            } else if(connection.isConnected()) {
                 startHangup(connection);
            }
            Log.d(TAG, "  ---- closeConnection end ----  ");
        }
    }

    /**
     * Closes each live connection, then clears the token, which queues a deinit if the library is
     * up.
     */
    public void exit() {
        // iterate over a copy, closing a connection may remove it from the map
        for(TunnelConnection conn : new ArrayList<>(mTunnelConnections.values())) {
               if(conn.isCancel() == false)
               {
                  closeConnection(conn);
               }
        }

        setAppToken(null);
    }

    /**
     * On a network change, listeners are told and a running library is deinitialized with a null
     * token; onDeInitLibCompletion then inits again with the current token if it is valid.
     */
    @Override
    public void onIPChanged(String user_id, final String device_id) {
        Log.d(TAG, "onIPChanged, device_id = " + device_id);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {

                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                    cb.onIPChanged();
                }
                if(mIsInited == true) {
                     mIsInited = false;
                     mDeInitTask =  new DeInitTask(null);
                     mDeInitTask.executeOnExecutor(mSingleExecutorService);
                }
            }});
    }

    /**
     * Finds the live connection whose call id matches. A connected one is hung up with its started
     * flag set to reconnect, so onHangUpCallCompletion either wakes it again or reports a failed
     * connect. Listeners hear the timeout even when the connection was not connected; nothing
     * happens when no live connection has that id.
     */
    @Override
    public void onTunnelTimeOut(String user_id, final int call_id, final boolean reconnect) {
        Log.d(TAG, "onTunnelTimeOut, call_id = " + call_id +"mIsInited="+mIsInited);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                for(TunnelConnection conn : mTunnelConnections.values()) {
                        int connCallId = conn.getCallId();
                        Log.d(TAG, "onTunnelTimeOut, connection.getCallId()="+ connCallId + ", connection.getRemoteDeviceId()"+conn.getRemoteDeviceId() );
                        if (conn.isCancel() == false && connCallId == call_id) {
                            Log.d(TAG, "onTunnelTimeOut, found connection");
                             if(conn.isConnected() == true)
                             {
                                Log.d(TAG, "reconnect " + conn.getRemoteDeviceId());
                                setConnectionIsStarted(conn, reconnect);
                                startHangup(conn);
                             }
                            for (TunnelConnectionManagerCallback cb : mCallbacks) {
                                 cb.onConnectionTimeOut(conn);
                            }
                            break;
                        }
                }
            }});
    }

    /**
     * Sends the detected NAT type to the device manager host of device_id through UpdateProfile.
     * The request runs on its own thread rather than the main thread, any exception is only
     * logged, and with no user context the update is skipped.
     */
    @Override
    public void onDetectNATtype(String user_id, final String device_id, final String strNATtype) {
        Log.d(TAG, "onDetectNATtype, strNATtype = " + strNATtype);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                if(userContext != null) {
                    new Thread() {
                       @Override
                       public void run() {
                           try{
                                   UpdateProfile ops = new UpdateProfile(userContext, userContext.getDeviceMananger().getHcDevice(device_id, false).getDeviceManagerHost(), strNATtype);
                                   ops.execute();
                           } catch(HcOperationException exp) {
                               Log.e(TAG, exp.toString());
                           } catch(Exception exp) {
                               Log.e(TAG, exp.toString());
                            }
                           super.run();
                       }}.start();

                } else {
                    Log.w(TAG, "onDetectNATtype, userContext is null");
                }
            }});
    }

    /**
     * Stores the call id on the connection for device_id; startHangup uses it, and the timeout and
     * hangup callbacks match on it. Unknown devices are ignored.
     */
    @Override
    public void onCallIdReady(String user_id, final String device_id, final int iCallID) {
        Log.d(TAG, "onCallIdReady, device_id = " + device_id +" iCallID = "+iCallID);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                final TunnelConnection connection = mTunnelConnections.get(device_id);
                if (connection != null) {
                     setConnectionCallId(connection, iCallID);
                }
            }});
    }

    /**
     * Only logged; the transaction id is not stored.
     */
    @Override
    public void onTransIDReady(String user_id, String device_id, String strTransID) {
        Log.d(TAG, "onTransIDReady, device_id = " + device_id +" strTransID = "+strTransID);
    }

    /**
     * Lazily creates one main-looper handler with double-checked locking; the field is volatile so
     * other threads see the handler fully built. The state-changing native callbacks post through
     * it, so manager state changes on the main thread.
     */
    private Handler getMainHandler(){
        if(mMainHandler == null){
            synchronized(this){
                if(mMainHandler == null){
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mMainHandler;
    }

    /**
     * Finishes an init on the main thread. If the token used for init no longer matches
     * mCurAppToken, the new library is deinitialized with that token and onDeInitLibCompletion
     * then inits with the current one. Otherwise live connections are reset to none and, on
     * success, all start waking up; on failure, waiting started ones are failed, the token is
     * dropped and a deinit with a null token is queued. Example: init fails with token A still
     * current, so mCurAppToken becomes null and deinit(null) completes with null against null,
     * which counts as equal, so no new init starts.
     */
    @Override
    public void onInitLibCompletion(String user_id, final boolean bSuccess, final boolean supportedUdp) {
        Log.d(TAG, "onInitLibCompletion, user_id = " + user_id +" bSuccess = "+bSuccess+" supportedUdp = "+supportedUdp);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                mIsInited = bSuccess;
                // Read before the field is cleared so the init's token is kept for the comparisons
                // below.
                final AppToken token = mInitTask.getAppToken();
                mInitTask = null;
                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                     cb.onInitComplete(bSuccess, token);
                }

                UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                if (userContext != null) {
                    final Context context = userContext.getAppContext();
                    // A toast is shown only when the init failed and the library reported no UDP
                    // support.
                    if (HomeCloudManager.getInstance().getUserContext() != null && bSuccess == false && supportedUdp == false && context != null) {
                         final String UDPNOTSUPPORT = context.getString(R.string.homecloud_toast_udp_unsupported);
                        Toast.makeText(context, UDPNOTSUPPORT, Toast.LENGTH_LONG).show();
                    }
                }

                Log.d(TAG, "onInitLibCompletion,  isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)="+isAppTokenEqualsForTunnel(token, mCurAppToken));
                if(isAppTokenEqualsForTunnel(token, mCurAppToken) == false) {
                      mIsInited = false;
                       mDeInitTask =  new DeInitTask(token);
                      mDeInitTask.executeOnExecutor(mSingleExecutorService);
                } else {
                  for(TunnelConnection conn : mTunnelConnections.values()){
                          if(conn.isCancel() == false) {
                               setConnectionState( conn, TunnelConnection.STATE_NONE );
                          }
                  }

                  // Connections that never called connect are woken too; their results are not
                  // reported because sendConnectResult needs the started flag.
                  if(mIsInited == true) {
                         for(TunnelConnection conn : mTunnelConnections.values()){
                                if (conn.isCancel() == false) {
                                      startWakingUp(conn);
                                }
                         }
                    } else {
                           // Only idle connections with a pending connect are failed; others keep
                           // their state.
                           for(TunnelConnection conn : mTunnelConnections.values()){
                                if(conn.isCancel() == false && conn.isStartedToConnection() == true && conn.isStateNone() == true) {
                                        setConnectionState( conn, TunnelConnection.STATE_ERROR );
                                        sendConnectResult( conn, false );
                                 }
                           }
                           if(isAppTokenEqualsForTunnel(token, mCurAppToken)) {
                              mCurAppToken = null;
                            }
                           mDeInitTask =  new DeInitTask(null);
                           mDeInitTask.executeOnExecutor(mSingleExecutorService);
                    }
                }
            }});
    }

    /**
     * Finishes a deinit. If mCurAppToken is valid and differs from the token the deinit carried,
     * an init starts with it. Otherwise no init follows, so each live connection still waiting on
     * a started connect is set to error and failed. bSuccess goes to listeners but does not change
     * this logic.
     */
    @Override
    public void onDeInitLibCompletion(String user_id, final boolean bSuccess) {
       Log.d(TAG, "onDeInitLibCompletion, user_id = " + user_id +" bSuccess = "+bSuccess);
       getMainHandler().post(new Runnable() {

           @Override
           public void run() {
              mIsInited = false;

              final AppToken token = mDeInitTask.getAppToken() ;
              mDeInitTask = null;
              for (TunnelConnectionManagerCallback cb : mCallbacks) {
                  cb.onDeInitComplete(bSuccess, token);
              }

              Log.d(TAG, "onDeInitLibCompletion,  isAppTokenEqualsForTunnel(deAppToken, mCurAppToken)="+isAppTokenEqualsForTunnel(token, mCurAppToken));
              Log.d(TAG, "onDeInitLibCompletion,  mCurAppToken != null is "+(mCurAppToken != null));
              if(isAppTokenEqualsForTunnel(token, mCurAppToken) == false && mCurAppToken != null && mCurAppToken.isValid()) {
                    mInitTask = new InitTask(mCurAppToken);
                    mInitTask.executeOnExecutor(mSingleExecutorService);
              } else {
                     for(TunnelConnection conn : mTunnelConnections.values()){
                           if(conn.isCancel() == false && conn.isStartedToConnection() == true && conn.isStateNone() == true) {
                                   setConnectionState( conn, TunnelConnection.STATE_ERROR );
                                   sendConnectResult( conn, false );
                            }
                     }
                }
           }});
    }

    /**
     * A call that finished after closeConnection is hung up, and its removal follows in
     * onHangUpCallCompletion. Otherwise success marks the connection connected and failure marks
     * it errored and may stop the library if nothing else is active; either way the pending
     * connect is reported.
     */
    @Override
    public void onMakeCallCompletion(String user_id, final String device_id, final boolean bSuccess, String strIceInfo) {
        Log.d(TAG, "onMakeCallCompletion bSuccess="+bSuccess);
        Log.d(TAG, "onMakeCallCompletion user_id="+user_id);
        Log.d(TAG, "onMakeCallCompletion device_id="+device_id);
        Log.d(TAG, "onMakeCallCompletion strIceInfo="+strIceInfo);

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                TunnelConnection connection = mTunnelConnections.get(device_id);
                if (connection != null) {
                    if (connection.isCancel() == true) {
                        startHangup(connection);
                    } else {
                          if (bSuccess == true) {
                                setConnectionState(connection, TunnelConnection.STATE_CONNECTED);
                                } else {
                                      setConnectionState(connection, TunnelConnection.STATE_ERROR);
                                      tunnelDeinitWhenNoTransfer();
                                }
                          // Sent after the state change, so listeners already see connected or
                          // error.
                          sendConnectResult(connection, bSuccess);
                    }
                }
            }});
    }

    /**
     * Deinitializes a running library when no connection is connected, making a call or waking up;
     * an empty map counts as idle. The deinit carries the current token, so onDeInitLibCompletion
     * sees a match and does not init again; the next connect starts an init through tunnelInit.
     */
    private void tunnelDeinitWhenNoTransfer() {
       int conSize = mTunnelConnections.size();
       boolean noTransfer = true;
       if(conSize > 0) {
               for(TunnelConnection conn : mTunnelConnections.values()) {
                        if(conn.isConnected() || conn.isMakeingCall() || conn.isWakingUp()) {
                             noTransfer = false;
                             break;
                        }
               }
        }

       if(noTransfer == true) {
              if(mIsInited == true) {
                      mIsInited = false;
                      mDeInitTask = new DeInitTask(mCurAppToken);
                      mDeInitTask.executeOnExecutor(mSingleExecutorService);
              }
       }
    }

    /**
     * Finds the connection by device id, falling back to call id, and clears its call id before
     * deciding what to do.
     */
    @Override
    public void onHangUpCallCompletion(final String user_id, final String device_id, final boolean bSuccess, final int call_id) {
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {

                Log.d(TAG, "---- onHangUpCallCompletion start ---- ");
                Log.d(TAG, "  device_id ="+device_id);
                Log.d(TAG, "  bSuccess ="+bSuccess);
                Log.d(TAG, "  user_id ="+user_id);
                Log.d(TAG, "  call_id ="+call_id);

                TunnelConnection connection = mTunnelConnections.get(device_id);

                // When the device id is not mapped, the first connection with the matching call id
                // is used, cancelled or not.
                if (connection == null){

                  for(TunnelConnection conn : mTunnelConnections.values()) {
                             int connCallId = conn.getCallId();
                             Log.d(TAG, "onHangUpCallCompletion, connection.getCallId()="+ connCallId + ", connection.getRemoteDeviceId()"+conn.getRemoteDeviceId() );
                             if (connCallId == call_id) {
                                  connection = conn;
                                  break;
                             }
                   }
                }

                Log.d(TAG, "  connection="+connection);

                if(connection != null) {
                    Log.d(TAG, "  connection.isCancel()="+connection.isCancel());
                    Log.d(TAG, "  connection.isStartedToConnection()="+connection.isStartedToConnection());

                    setConnectionCallId(connection, -1);

                    // Cancelled connections are removed, which frees their port for a waiting one.
                    // A started connection, from a forced connect or a reconnect after timeout, is
                    // reset to none and advanced by the same rules as connect. Any other hangup
                    // sets none or error by bSuccess, may stop the library, and calls
                    // onConnectResult(false) directly, since the started flag is clear and
                    // sendConnectResult would report nothing.
                    if(connection.isCancel() == true) {
                        removeConnection(connection);
                    } else if(connection.isStartedToConnection())
                    {
                         Log.d(TAG, "  mIsInited    ="+mIsInited);
                         Log.d(TAG, "  isIniting()  ="+isIniting());
                         Log.d(TAG, "  isDeIniting()="+isDeIniting());
                         Log.d(TAG, "  mCurAppToken="+mCurAppToken);
                       setConnectionState(connection, TunnelConnection.STATE_NONE);

                       if(isIniting() == true) {
                       } else
                       if(isDeIniting() == true){
                           if (mCurAppToken == null || isAppTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken) == true) {
                               sendConnectResult(connection, false);
                           }
                       } else if(mIsInited == true){
                              startWakingUp(connection);
                       } else {
                               sendConnectResult(connection, false);
                       }
                     } else {
                            if(bSuccess == true)
                            {
                                 setConnectionState(connection, TunnelConnection.STATE_NONE);
                            } else {
                                 setConnectionState(connection, TunnelConnection.STATE_ERROR);
                            }
                            tunnelDeinitWhenNoTransfer();

                            for (TunnelConnectionManagerCallback cb : mCallbacks) {
                                cb.onConnectResult(connection, false);
                            }
                     }
                     Log.d(TAG, "---- onHangUpCallCompletion end ---- ");
                 }
            }});
    }

    /**
     * Starts an init only when the token is valid and the library is neither up, starting nor
     * stopping; otherwise it does nothing.
     */
    public void tunnelInit(AppToken appToken) {
        if(appToken != null && appToken.isValid() == true && mIsInited == false && isIniting() == false && isDeIniting() == false) {
            mInitTask = new InitTask(mCurAppToken);
            mInitTask.executeOnExecutor(mSingleExecutorService);
        }
    }

    /**
     * Continues a wake-up on the main thread: if the connection is still mapped and not cancelled,
     * success moves it to making a call, and failure marks it errored and reports the failed
     * connect. A connection removed or cancelled meanwhile is left alone.
     */
    @Override
    public void onConnectionWakeUp(final TunnelConnection connection, final boolean bSuccess) {
        Log.d(TAG, "onConnectionWakeUp connection="+connection.getRemoteDeviceId());
        Log.d(TAG, "onConnectionWakeUp bSuccess="+bSuccess);
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (mTunnelConnections.containsKey(connection.getRemoteDeviceId()) == true
                    && connection.isCancel() == false) {
                    if (bSuccess == true) {
                         startMakingCall(connection);
                    } else {
                           setConnectionState(connection, TunnelConnection.STATE_ERROR);
                           sendConnectResult(connection, false);
                    }
                }
            }
        });
    }
}
