/*
 * Finds a home box on the local network by UDP broadcast and then fetches API tokens from it.
 * connect() binds a UDP socket from port 9000 upward and starts a background task that broadcasts
 * a discovery packet up to three times. It then blocks receiving replies until one carries error
 * code 0, stores that reply's sender IP and text, and sets the state to CONNECTED. getApiConfig()
 * works only in that state and asks that IP on port 50443 for a token, caching it for downloads.
 * CANCELLED is sticky and hides the stored IP and reply until resetParam() replaces the state
 * object.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.google.api.client.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obmevia.aws.api.ApiConfig;

public class LanAccessConnection {

    static final private boolean DBG = true;
    private static final String TAG = "LanAccessConnection";

    /**
     * Limited broadcast address, so the discovery packet reaches every host on the local subnet;
     * sending to it needs the broadcast flag that createUdpSocket() sets.
     */
    private static final String LAN_ACCESS_UDP_IP = "255.255.255.255"; 
    /**
     * First local port tried; createUdpSocket() moves up one port at a time while the port is in
     * use, so the bound port may be 9001 or higher.
     */
    private static final int LAN_ACCESS_UDP_LOCAL_PORT = 9000;
    private static final int LAN_ACCESS_UDP_REMOTE_PORT = 8585;
    /**
     * With the 500 ms pause after each send, three sends span about 1.5 seconds.
     */
    private static final int MAX_SENDING_TIMES = 3;
    /**
     * Applies to each receive() call separately, so every rejected reply restarts the 2000 ms
     * wait; connect() gives up only after two seconds with no packet at all.
     */
    public static final int DEFAULT_RECEIVING_TIMEOUT = 2000; //ms unit
    
    public static final int STATE_PENDING = 0; /// connect is not called yet
    public static final int STATE_CONNECTING = 1; 
    public static final int STATE_CONNECTED = 2; 
    public static final int STATE_CANCELLED = 3;

    private UserContext mUserContext;
    private String mRemoteDeviceId;
    /**
     * Current STATE_* value, read by all is* checks and written only through setState(), except
     * that resetParam() swaps in a new object.
     */
    private AtomicInteger mState;
    private AsyncTask<Void, Void, Boolean> mWorkTask;
    /**
     * Text of the reply that connect() accepted; volatile, so writes made on the connecting thread
     * are seen by getters on other threads.
     */
    private volatile String mUdpInfo;
    /**
     * Sender address of the accepted reply, without the leading slash; getApiConfig() uses it as
     * the token host.
     */
    private volatile String mHomeBoxIP;
    /**
     * Cached token config that getApiConfig() reuses for downloads until it is within one hour of
     * expiry; it is cleared before every new token request.
     */
    private ApiConfig mApiConfig;
    /**
     * Single thread, so at most one discovery-sending task runs at a time.
     */
    private ExecutorService mSendingTaskExecutor;
    /**
     * Running sending task, or null; cleared by onPostExecute() when sending ends normally and by
     * stopSendingUpd() when the task is cancelled.
     */
    private AsyncTask<Void, Void, Void> mSendingTask;

    public LanAccessConnection(UserContext userContext, String remoteDeviceId) {
        mUserContext = userContext;
        mRemoteDeviceId = remoteDeviceId;
        mState = new AtomicInteger(STATE_PENDING);
        mWorkTask = null;
        mUdpInfo = null;
        mHomeBoxIP = null;
        mApiConfig = null;
        mSendingTaskExecutor = Executors.newSingleThreadExecutor();
        mSendingTask = null;
    }
    
    /**
     * Returns the object to PENDING even after cancel(), because a new AtomicInteger replaces the
     * sticky CANCELLED value; the single-thread executor is kept and the cached token is dropped.
     */
    public void resetParam() {
        mState = new AtomicInteger(STATE_PENDING);
        mWorkTask = null;
        mUdpInfo = null;
        mHomeBoxIP = null;
        mApiConfig = null;
        mSendingTask = null;
    }

    public boolean isConnected() {
        return mState.get() == STATE_CONNECTED;
    } 

    public boolean isConnecting() {
        return mState.get() == STATE_CONNECTING;
    }

    public boolean isPending() {
        return mState.get() == STATE_PENDING;
    }

    public boolean isCancelled() {
        return mState.get() == STATE_CANCELLED;
    }

    /**
     * Writes are ignored once CANCELLED, so for example a timeout that calls
     * setState(STATE_PENDING) after cancel() leaves the state at CANCELLED.
     */
    private void setState(int state) {
        // Once when state is set as STATE_CANCELLED, it stays in that state
        if (!isCancelled()) {
            mState.set(state);
        }
        // Checked after the write, so a cancel also interrupts and drops any work task held in
        // mWorkTask.
        if(isCancelled() && mWorkTask != null)
        {
            mWorkTask.cancel(true);
            mWorkTask = null;
        }
    }

    /**
     * While cancelled, the stored value is forced to null whatever is passed, and getUpdInfo()
     * returns null as well.
     */
    private void setUdpInfo(String updInfo) {
        if (!isCancelled()) {
            mUdpInfo = updInfo;
        } else {
            mUdpInfo = null;
        }
    }
    
    private void setHomeBoxIP(String ip) {
    	if (!isCancelled()) {
    		mHomeBoxIP = ip;
        } else {
        	mHomeBoxIP = null;
        }
    }

    public String getUpdInfo() {
        return isCancelled() ? null : mUdpInfo;
    }

    public String getHomeBoxIP() {
    	return isCancelled() ? null : mHomeBoxIP;
    }
    
    // There is a limitation that once a connection instance is cancelled, there is no way to recover from it.
    // Also other methods do not aware of cancellation, so connect() method still run after it is cancelled.
    public void cancel() {
        setState(STATE_CANCELLED);
    }

    /**
     * The expiry text is parsed by DateTime as an RFC 3339 timestamp and compared with now.
     * Example: an expiry 90 minutes ahead gives 5,400,000 ms, above the 3,600,000 ms limit, so the
     * result is false; an expiry 30 minutes ahead, exactly one hour ahead, or in the past gives
     * true.
     */
    private boolean isApiConfigExpire(String expireTime) {
        final int NEAR_EXPIRY_LIMIT = 1000 * 60 * 60 * 1; // 1HR
        boolean isExpire = false;
        DateTime dt = new DateTime(expireTime);

        if (dt.getValue() - System.currentTimeMillis() > NEAR_EXPIRY_LIMIT) {
            if (DBG) Log.d(TAG, "isApiConfigExpire false");
            isExpire = false;
        } else {
            if (DBG) Log.d(TAG, "isApiConfigExpire true");
            isExpire = true;
        }
        return isExpire;
    }
    
    /**
     * Returns null unless CONNECTED, and also when the device lookup fails or the token request is
     * not successful. Synchronized, so callers take turns reading and replacing mApiConfig.
     */
    public synchronized ApiConfig getApiConfig(boolean isUpload) throws HcOperationException {
        ApiConfig apicfg = null;
        if (DBG) Log.d(TAG, "getApiConfig() isConnected()=" + isConnected());
        if (isConnected()) {
            // Downloads reuse the cached token while it is more than an hour from expiry; uploads
            // always request a fresh token. The caller gets a field-by-field copy, so changing it
            // does not touch the cache.
            if (!isUpload && mApiConfig != null && !isApiConfigExpire(mApiConfig.expireDate)) {
                apicfg = new ApiConfig();
                apicfg.token = mApiConfig.token;
                apicfg.webRelay = mApiConfig.webRelay;
                apicfg.infoRelay = mApiConfig.infoRelay;
                apicfg.searchServer = mApiConfig.searchServer;
                apicfg.packageDisplay = mApiConfig.packageDisplay;
                apicfg.capacity = mApiConfig.capacity;
                apicfg.expireDate = mApiConfig.expireDate;
                apicfg.teamFolderId = mApiConfig.teamFolderId;
                apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
                apicfg.teamAdmin = mApiConfig.teamAdmin;
            } else {
                // Dropped first, so a failed request leaves no stale token behind for the next
                // call.
                mApiConfig = null;
                HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
                if (hcDevice != null) {
                	// The token is requested from the box at the LAN address that connect() found,
                	// on port 50443.
                	ObtainToken obtain = new ObtainToken(mUserContext, mUserContext.getUserId(), 
                											hcDevice.getID(), mHomeBoxIP + ":50443", hcDevice.getAccessCode());
                    ObtainTokenResult result = obtain.execute(isUpload);
                    if (result.isResultSuccess()) {
                        mApiConfig = result.getApiConfig("50443");
                        apicfg = new ApiConfig();
                        apicfg.token = mApiConfig.token;
                        apicfg.webRelay = mApiConfig.webRelay;
                        apicfg.infoRelay = mApiConfig.infoRelay;
                        apicfg.searchServer = mApiConfig.searchServer;
                        apicfg.packageDisplay = mApiConfig.packageDisplay;
                        apicfg.capacity = mApiConfig.capacity;
                        apicfg.expireDate = mApiConfig.expireDate;
                        apicfg.teamFolderId = mApiConfig.teamFolderId;
                        apicfg.diskFreeSpace = mApiConfig.diskFreeSpace;
                        apicfg.teamAdmin = mApiConfig.teamAdmin;
                    }
                }
            }
        }
        return apicfg;
    }

    /**
     * Does nothing while a sending task is still held, so repeated calls never start a second
     * broadcaster.
     */
    public void startSendingUdp(final DatagramSocket socket, final String areaUuid) {
		if (mSendingTask == null) {
			mSendingTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					packets: { 
						// isCancelled() here is the AsyncTask's own flag, set by stopSendingUpd(),
						// not the connection state; sending therefore stops once connect()
						// finishes.
						for (int counter = 0; counter < MAX_SENDING_TIMES && !isCancelled(); counter++) {
							try {
								InetAddress broadCastAddress=InetAddress.getByName(LAN_ACCESS_UDP_IP);
								byte[] sendData = udpClientHeader(areaUuid);
								DatagramPacket packet = new DatagramPacket(sendData, sendData.length, broadCastAddress, LAN_ACCESS_UDP_REMOTE_PORT);
								socket.send(packet);
								// cancel(true) interrupts this sleep, and the resulting
								// InterruptedException lands in the catch below and ends sending.
								Thread.sleep(500);
							} catch (Exception e) {
								Log.e(TAG, e.toString());
								// Any failure, such as a closed socket, ends all remaining sends
								// rather than retrying.
								break packets;
							}
						}
					}
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					// Runs on the main thread when sending ends normally; clearing the field lets
					// the next connect() start a new task.
					mSendingTask = null;
					super.onPostExecute(result);
				}					
			};
			mSendingTask.executeOnExecutor(mSendingTaskExecutor, new Void[0]);			
		}
    }
    
    public void stopSendingUpd() {
		if (mSendingTask != null) {
			mSendingTask.cancel(true);
			// A cancelled AsyncTask does not run onPostExecute(), so the field is cleared here
			// instead.
			mSendingTask = null;
		}
    }
    
    /**
     * Blocks the caller until a reply is accepted or a receive times out. Returns false when
     * already cancelled or connecting, or on timeout, and true once CONNECTED. Throws
     * HcOperationException with code 5 when the device is unknown and 206 on I/O errors.
     */
    public boolean connect() throws HcOperationException {
        if (DBG) Log.d(TAG, "start connect()");
        boolean result = false;

        // Guards against a second concurrent connect(); an object that is CONNECTED or PENDING may
        // connect again.
        if (!isCancelled() && !isConnecting()) {
            setState(STATE_CONNECTING);
            result = true;
            // Cleared up front, so values from an earlier connection are not visible while this
            // attempt runs.
            setHomeBoxIP(null);
            setUdpInfo(null);
            DatagramSocket socket = null;
            try {
                HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
                if (hcDevice != null) {
                	socket = createUdpSocket(LAN_ACCESS_UDP_LOCAL_PORT);
                	// Sending runs on the executor thread while this thread receives on the same
                	// socket, so replies are read while broadcasts continue.
                	startSendingUdp(socket, hcDevice.getAreaUuid());
                    // Receive UDP until a valid reply arrives or the socket times out
                    byte[] buf = new byte[1024];
			        DatagramPacket rPacket = new DatagramPacket(buf, buf.length);
	                while (true) {
	                	try {
	                		socket.receive(rPacket);
		                } catch (SocketTimeoutException e) {
		                	if (DBG) Log.d(TAG, "socket receive time out");
		                	Log.e(TAG, e.toString());
		                	// The finally block still stops sending and closes the socket after
		                	// this return.
		                	setState(STATE_PENDING);
		                	return false;		                	
		                }
                        // Only the received length of the buffer is decoded, using the platform
                        // default charset.
                        String udpInfo = new String(rPacket.getData(), 0, rPacket.getLength());
			            String homeBoxIP = rPacket.getAddress().toString().replaceAll("/","").trim();
						// A reply with no "Error Code:" field counts as code 0 and is accepted.
						int errCode = getErrorCode(udpInfo);
						String errMsg = getErrorMessage(udpInfo);
						if (DBG) Log.d(TAG, " connect(), udpInfo = " + udpInfo);
						if (DBG) Log.d(TAG, " connect(), errorcode = " + errCode);
						if (DBG) Log.d(TAG, " connect(), errorMsg = " + errMsg);
						if (DBG) Log.d(TAG, " connect(), homeBoxIP = " + homeBoxIP);
						// A rejected reply, or a cancel, just loops back to receive() and waits
						// again, up to the receive timeout.
						if (!isCancelled() && errCode == 0 && homeBoxIP != null && homeBoxIP.length() > 0) {
							// IP and reply text are stored before the state change, so a caller
							// that sees isConnected() true already finds them set.
							setHomeBoxIP(homeBoxIP);
							setUdpInfo(udpInfo);
							setState(STATE_CONNECTED);
	    	                break;
						}
					}
                } else {
	                throw new HcOperationException(5, "device is missing");                	
                }
                return result;
            } catch (IOException e) {
               Log.e(TAG, e.toString());
                setState(STATE_PENDING);
                // Any I/O failure, including one while binding the socket, returns the state to
                // PENDING and is reported with code 206.
                throw new HcOperationException(206, e.toString());
            } finally {
            	// Runs on every exit, including the timeout return and thrown exceptions, so
            	// broadcasting stops and the bound port is released before the next connect().
            	stopSendingUpd();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
        return result;
    }
    
	/**
	 * Returns everything after the first "message:", newlines included, up to the end of the text;
	 * for example, "Error Code:3 message:busy" gives "busy". Empty or null input, or text with no
	 * such marker, gives an empty string.
	 */
	private String getErrorMessage(String updInfo) {
		if (DBG) Log.d(TAG, "getErrorMessage() updInfo=" + updInfo);
		String errorMessage ="";
		if(updInfo !=null && updInfo.length()!=0){
			Pattern pat = Pattern.compile("(?<=message:)[\\s\\S]+");
			Matcher mat=pat.matcher(updInfo);
			if (mat.find()){
				errorMessage=mat.group().toString();		
			}
			if (DBG) Log.d(TAG, "getErrorMessage() errorMessage=" + errorMessage);
		}
		return errorMessage;
	}

	/**
	 * Reads the digits right after "Error Code:" with no space allowed; for example, "Error
	 * Code:12" gives 12 while "Error Code: 12" gives 0. No match, empty input, or a number too
	 * large for an int all leave the result at 0.
	 */
	private int getErrorCode(String updInfo) {
		if (DBG) Log.d(TAG, "getErrorCode() updInfo=" + updInfo);
		int errorCode = 0;
		if(updInfo != null && updInfo.length() != 0) {
			Pattern pat = Pattern.compile("(?<=Error Code:)\\d+");
			Matcher mat=pat.matcher(updInfo);
			if (mat.find()){
				try {
					errorCode= Integer.valueOf(mat.group().toString());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			if (DBG) Log.d(TAG, "getErrorCode() errorCode=" + errorCode);			
		}
		return errorCode;
	}

	// Fixed 32-byte header, followed by "HomeBox" at 32, "GetHost" at 39 and the area GUID at 46
	private byte[] udpClientHeader(String areaGuid) throws IOException {
		// The header is the 9-byte manufacturer string, 1 signature byte, seven 2-byte fields and
		// 8 reserved bytes: 9+1+7*2+8 = 32.
		if (DBG) Log.d(TAG, "udpClientHeader areaGuid=" + areaGuid);
		String manufacture="ASUSCloud";
		byte[ ] signature={0x13};
		byte[ ] contentLength = parseIntTo2Bytes(0x0000);
		byte[ ] targetNamePos =parseIntTo2Bytes(0x0020); //32
		byte[ ] targetLength=parseIntTo2Bytes(0x0007);
		byte[ ] cmdNamePos=parseIntTo2Bytes(0x0027);  //39
		byte[ ] cmdLength=parseIntTo2Bytes(0x0007);
		byte[ ] areaGuidPos=parseIntTo2Bytes(0x002e); //46
		// Counts String characters, which matches the bytes written below when the GUID uses only
		// single-byte characters.
		byte[ ] areaGuidLength = parseIntTo2Bytes(areaGuid.length());
		byte[ ] reserves=parseIntToBytes(8,0x0000);
		byte[] homebox = "HomeBox".getBytes();
		byte[] gethost = "GetHost".getBytes();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(manufacture.getBytes());
			outputStream.write(signature);
			outputStream.write(contentLength);
			outputStream.write(targetNamePos);
			outputStream.write(targetLength);
			outputStream.write(cmdNamePos);
			outputStream.write(cmdLength);
			outputStream.write(areaGuidPos);
			outputStream.write(areaGuidLength);
			outputStream.write(reserves);
			outputStream.write(homebox);
			outputStream.write(gethost);
			outputStream.write(areaGuid.getBytes());
			// the total length 46+areaGuidLength
		} 
		catch (IOException e) {
			throw e;
		} 
		return outputStream.toByteArray();
	}

	/**
	 * Little-endian, low byte first, keeping only the low 16 bits; for example, 0x0027 gives
	 * {0x27, 0x00} and 300 (0x012C) gives {0x2C, 0x01}.
	 */
	private static byte[ ] parseIntTo2Bytes(int number)throws IOException {
		byte arg[ ] = {(byte) (number & 0x00FF),(byte) ((number >> 8) & 0x00FF)	};
		return arg;
	}

	/**
	 * Writes a big-endian int into the first four bytes and leaves the rest zero; a len below 4
	 * makes putInt throw BufferOverflowException.
	 */
	private static byte[ ] parseIntToBytes(int len,int number) {
		return ByteBuffer.allocate(len).putInt(number).array();
	}

	private DatagramSocket createUdpSocket(int socketPort) throws SocketException { 
		DatagramSocket socket = null; 

		boolean isLoop = true; 
		while (isLoop) { 
			try { 
				socket = new DatagramSocket(socketPort); 
				isLoop = false; 
			} catch (SocketException e) { 
				Log.e("UDP_BroadCast", "UDP BroadCast Port is used. socketPort=" + socketPort);
				socketPort++; 
			} 
		} 

		if (DBG) Log.d(TAG, "socketPort="+socketPort);
		socket.setBroadcast(true);
		socket.setSoTimeout(DEFAULT_RECEIVING_TIMEOUT);
		return socket; 
	}

	/// Interface for onConnectionLanAccessListener
    interface onConnectionLanAccessListener {
        void onConnectionLanAccessSuccess();
        void onConnectionLanAccessFailed(HcOperationException e);
    }
}
