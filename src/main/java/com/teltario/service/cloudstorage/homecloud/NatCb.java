/*
 * Receives tunnel events from a native NAT traversal library through the NatCallback base class
 * and forwards them to one registered listener. on_natnl_tnl_event() reads the event fields
 * inherited from NatCallback, logs them, reports any call id, and then switches on event_code to
 * pick the listener method. NAT type, tunnel type and session id from earlier events are kept in
 * static fields shared by every instance, so a later make-call success can join them into one info
 * string. Until setOnCompletionListener() is called, events are only logged.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.natapi.NatCallback;

public class NatCb extends NatCallback{

    private static final String TAG = "NatCb";
    /** Flag to turn debug log on/off */
    private static final boolean DBG = true;
    
    /**
     * Single receiver of forwarded events; every dispatch checks it for null, so events that
     * arrive without a listener are only logged.
     */
    private OnNATCBNativeListener mOnNATCBNativeListener = null;    
    
    ///---receive event from native layer---///
    public interface OnNATCBNativeListener {
		void onInitLibCompletion(String userId, boolean success, boolean needRetry); 
		void onDeInitLibCompletion(String userId, boolean success);
		void onDetectNATtype(String userId, String deviceId, String NatType);
		void onCallIdReady(String userId, String deviceId, int callid);
		void onTransIDReady(String userId, String deviceId, String transID);
		void onMakeCallCompletion(String userId, String deviceId, boolean success, String iceinfo);
		void onHangUpCallCompletion(String userId, String deviceId, boolean success, int callid);
		void onTunnelTimeOut(String userId, int call_id, boolean source);
		void onIPChanged(String userId, String deviceId);
	}
	
	/**
	 * Static, so the last detected NAT type is shared across instances and kept between calls
	 * until the next detection event.
	 */
	private static int mNATtype = 0;
	private static int mTNLtype = 0;
	/**
	 * Last non-empty session id from a CALLING event; it stays from an earlier call if the next
	 * call brings none.
	 */
	private static String mSessionId = "";
	/**
	 * Last error text built for a disconnect or a failed call, also static and overwritten by each
	 * such event.
	 */
	private static String strErrMsg = "";
	
    /// Status received while tunneling when the IP address has changed
    private static final int NATNL_SC_IP_CHANGED = 60000007;
    
    /* used by on_natnl_sip_event*/
    private static final int NATNL_SIP_EVENT_REG = 60000;
    private static final int NATNL_SIP_EVENT_UNREG = 60001;



    private static final int NATNL_TNL_EVENT_START = 60003;
    private static final int NATNL_TNL_EVENT_STOP = 60004;
    private static final int NATNL_TNL_EVENT_NAT_TYPE_DETECTED = 60005;

/// Tunnel keep alive timeout 
  private static final int NATNL_TNL_STUN_EVENT_KA_TIMEOUT = 60002;
  
/* used by call backs */
    private static final int NATNL_INV_EVENT_CALLING = 1;
    private static final int NATNL_INV_EVENT_EARLY = 3;
    private static final int NATNL_INV_EVENT_CONNECTING = 4;
    private static final int NATNL_INV_EVENT_CONFIRMED = 5;
    private static final int NATNL_INV_EVENT_DISCONNECTED = 6;

    private static final int RESPONSE_STATUS_CODE_OK = 200;
    
/* used by NATNL_TNL_EVENT_XXX_OK */
    private static final int NATNL_TNL_EVENT_INIT_OK = 60100;
    private static final int NATNL_TNL_EVENT_DEINIT_OK = 60102;
    private static final int NATNL_TNL_EVENT_MAKECALL_OK = 60104;
    private static final int NATNL_TNL_EVENT_HANGUP_OK = 60106;

/* used by NATNL_TNL_EVENT_XXX_FAILED */
    private static final int NATNL_TNL_EVENT_INIT_FAILED = 60101;
    private static final int NATNL_TNL_EVENT_DEINIT_FAILED = 60103;
    private static final int NATNL_TNL_EVENT_MAKECALL_FAILED = 60105;
    private static final int NATNL_TNL_EVENT_HANGUP_FAILED = 60107;
    private static final int NATNL_TNL_EVENT_IP_CHANGED = 60108;
    
    
    private static final int NATNL_TNL_STUN_EVENT_IDLE_TIMEOUT = 60113;

	/* used by NATNL_TNL_EVENT_INIT_FAILED */
    private static final int PJLIB_UTIL_ESTUNRESOLVE = 320001; 
    /**
     * Init failures with either of these two status codes are reported with needRetry false.
     */
    private static final int PJNATH_ESTUNTIMOEOUT = 370004; 
    
	
    // the native side calls this method for each tunnel event
    @Override
    public void on_natnl_tnl_event()
    {
        // Logs every event field before dispatch, whatever the event code.
        Log.i(TAG, "CalleeSDKVersion="       + CalleeSDKVersion +
                           "\nCallerSDKVersion="       + CallerSDKVersion + 
                           "\ncall id ="  + Integer.toString( call_id ) +
                           "\nevent_code=" + Integer.toString( event_code) +  
                           "\nevent_text=" + event_text +
                           "\nstatus_code=" + Integer.toString( status_code ) +
                           "\nstatus_text=" + status_text +
                           "\nua_type="    + Integer.toString( ua_type ) +
                           "\nnat_type=" + Integer.toString( nat_type ) +
                           "\ntnl_type=" + Integer.toString( tnl_type ) +
                           "\nsession_id(TransID)=" + session_id +
                           "\nuser_id=" + user_id +
                           "\ndevice_id=" + device_id);
        // -1 marks events without a call; any other call id is reported through onCallIdReady()
        // before the event-specific handling, for every event code.
        if( -1 != call_id) {
            if( null != mOnNATCBNativeListener){            	
            	mOnNATCBNativeListener.onCallIdReady(user_id, device_id, call_id);
            } else {
                Log.v(TAG, "Warrning!! mOnNATCBNativeListener is null. ");
            }
        }        
        
        switch (event_code)
        {
            case NATNL_TNL_EVENT_NAT_TYPE_DETECTED: //60005
            {
                if( DBG ) Log.e(TAG, "NAT type: " +  Integer.toString( nat_type ) );
                // Kept for the iceinfo string built on a later make-call success.
                mNATtype = nat_type;
                if( null != mOnNATCBNativeListener){                	
                	mOnNATCBNativeListener.onDetectNATtype(user_id, device_id, Integer.toString( nat_type ));                	
                }
                
                break;
            }
            
            case NATNL_INV_EVENT_CALLING: //1
            {
                // Empty session ids are skipped, so the previous mSessionId is kept.
                if( session_id.length() > 0 ) {
                	mSessionId = session_id;
                	Log.e(TAG, "TransID:  " + session_id);
                    if( null != mOnNATCBNativeListener){                    	
                    	mOnNATCBNativeListener.onTransIDReady(user_id, device_id, session_id);
                    } else {
                        Log.v(TAG, "Warrning!! mOnNATCBNativeListener is null. ");
                    }
                } 
                
                break;
            }
            
            case NATNL_INV_EVENT_DISCONNECTED: //6
            {
                // Only recorded and logged; no listener method is called for a disconnect.
                strErrMsg = "nevent code: 6(" + event_text + ") , status_code: " + status_code + "(" + status_text + ")";
                Log.i(TAG, strErrMsg);
                
                break;
            }
            
            //Init lib completion callback
            case NATNL_TNL_EVENT_INIT_OK: //60100
            {
                if( DBG ) Log.i(TAG, "success to init lib");
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onInitLibCompletion(user_id, true, true);
                }
                break;
            }
            
            case NATNL_TNL_EVENT_INIT_FAILED: //60101
            {
                // Defaults to retry; only the two status codes in the test below turn it off.
                boolean needRetry = true;
                if( DBG ) Log.i(TAG, "failed to init lib, status_code" + status_code);
                if (status_code == PJLIB_UTIL_ESTUNRESOLVE || PJNATH_ESTUNTIMOEOUT == status_code) {
                	needRetry = false;
                }
                
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onInitLibCompletion(user_id, false, needRetry);
                }
                break;
            }
            
            //deinit lib completion callback
            case NATNL_TNL_EVENT_DEINIT_OK: //60102
            {
                if( DBG ) Log.i(TAG, "success to deinit lib");
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onDeInitLibCompletion(user_id, true);
                }
                break;
            }
            
            case NATNL_TNL_EVENT_DEINIT_FAILED: //60103
            {
                if( DBG ) Log.i(TAG, "failed to deinit lib");
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onDeInitLibCompletion(user_id, false);
                }
                break;
            }
            
            //Call completion callback
            case NATNL_TNL_EVENT_MAKECALL_OK: //60104
            {
            	// Stored only here, so mTNLtype holds the tunnel type of the latest successful
            	// call.
            	mTNLtype = tnl_type;
            	// The fields are joined by colons with a trailing colon. For example, NAT type 2
            	// from an earlier detection, tunnel type 1 and session "abc" give "2:1:abc:". With
            	// no detection or calling event seen yet, the statics still hold 0 and "", giving
            	// "0:1::".
            	String iceinfo = mNATtype + ":" + mTNLtype + ":" + mSessionId + ":";
                if( DBG ) Log.i(TAG, "success to make call. iceinfo: " + iceinfo);
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onMakeCallCompletion(user_id, device_id, true, iceinfo);
                }
                Log.e(TAG, "TNL type: " +  Integer.toString( tnl_type ) + " (0 is unknown, 1 is tcp, 2 is turn, 3 is udp)" );
                break;
            }
            
            case NATNL_TNL_EVENT_MAKECALL_FAILED: //60105
            {
                if( DBG ) Log.i(TAG, "failed to make call");                
                // On failure, the listener receives this error text in the iceinfo position.
                strErrMsg = "event code: 60105(" + event_text + ") , status_code: " + status_code + "(" + status_text + ")";
                Log.e(TAG, "Maybe target device is offline or Network is unstable!!\n" + strErrMsg);
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onMakeCallCompletion(user_id, device_id, false, strErrMsg);
                }
                break;
            }
            
            //Hang up call completion callback
            case NATNL_TNL_EVENT_HANGUP_OK: //60106
            {
                if( DBG ) Log.i(TAG, "success to hangup call");
                if( null != mOnNATCBNativeListener){
                    // The call id passed here is the same one already reported through
                    // onCallIdReady() at the top of this method.
                    mOnNATCBNativeListener.onHangUpCallCompletion(user_id, device_id, true, call_id);
                }
                break;
            }
            
            case NATNL_TNL_EVENT_HANGUP_FAILED: //60107
            {
                if( DBG ) Log.i(TAG, "failed to hangup call");
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onHangUpCallCompletion(user_id, device_id, false, call_id);
                }
                break;
            }
            
            case NATNL_TNL_EVENT_IP_CHANGED: //60108
            {
                if( DBG ) Log.i(TAG, "ip changed ... ");
                // Only this status counts as an IP change; other statuses on this event are logged
                // and dropped.
                if(NATNL_SC_IP_CHANGED == status_code)
                {
                    if( DBG ) Log.i(TAG, "ip changed ... NATNL_SC_IP_CHANGED");
                    if( null != mOnNATCBNativeListener){
                        mOnNATCBNativeListener.onIPChanged(user_id, device_id);
                    }
                }
                
                break;
            }
            
            //Timer of tunnel completion callback
            case NATNL_TNL_STUN_EVENT_IDLE_TIMEOUT: //60113
            {
                Log.e(TAG, "NATNL_TNL_STUN_EVENT_IDLE_TIMEOUT!! need to hang up call first. (happen after made call)");
                if( null != mOnNATCBNativeListener){
                    // The last argument tells the listener which timer fired: false for this idle
                    // timeout, true for the keep-alive timeout below.
                    mOnNATCBNativeListener.onTunnelTimeOut(user_id, call_id, false);
                }
                
                break;
            }
            case NATNL_TNL_STUN_EVENT_KA_TIMEOUT: //60002
            {
                Log.e(TAG, "NATNL_TNL_STUN_EVENT_KA_TIMEOUT!! need to hang up call first. (happen after made call)");
                if( null != mOnNATCBNativeListener){
                    mOnNATCBNativeListener.onTunnelTimeOut(user_id, call_id, true);
                }
                break;
            }
            
            // Other codes, including the remaining call-state events, get only the log and the
            // call id report above.
            default:
            {
                break;
            }
        }
    }
    
    /**
     * Package-private, so only classes in this package can create the callback.
     */
    NatCb()
    {
        Log.i("JAVA", "NatCb is inited");
    }
    
    /**
     * Replaces any earlier listener; passing null stops forwarding, and later events are only
     * logged.
     */
    public void setOnCompletionListener(OnNATCBNativeListener listener) {
        mOnNATCBNativeListener = listener;
    }
}
