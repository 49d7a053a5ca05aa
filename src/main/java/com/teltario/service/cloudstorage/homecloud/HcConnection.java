/*
 * Manages one connection to a remote device for a user, trying a direct LAN connection first and
 * falling back to a tunnel. connect moves the state from pending to connecting and starts a
 * background task that looks up and refreshes the device, wakes it if its status is unknown, and
 * tries the LAN link over Wi-Fi. The task's onPostExecute then either reports LAN success or asks
 * TunnelConnectionManager for a tunnel, whose outcome arrives later through the manager callbacks
 * this class implements. Once the state is cancelled, the state and type setters ignore further
 * changes. Listeners learn results through IConnectionCallback.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.WakeupDevice;
import com.teltario.service.cloudstorage.homecloud.request.WakeupDeviceResult;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

public class HcConnection implements TunnelConnectionManager.TunnelConnectionManagerCallback {
	private static final String TAG = "HcConnection";
	private static final boolean DBG = true;
	public static final int CONNECT_TYPE_NONE = 0;
	public static final int CONNECT_TYPE_LAN_ACCESS = 1;
	public static final int CONNECT_TYPE_TUNNEL = 2;

	public static final int STATE_PENDING = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CANCELLED = 3;

	private UserContext mUserContext;
	private String mRemoteDeviceId;

	/**
	 * Read by getters from other threads and written by the task's result handler and by the
	 * tunnel callbacks; volatile makes each write visible across threads.
	 */
	private volatile int mConnectionType;
	private AtomicInteger mState;

	private LanAccessConnection mLanAccessConnection;
	private TunnelConnection mTunnelConnection;

	/**
	 * Set only while a wake-up run is in flight. startWakeUp does not start a second run while it
	 * is set, and onPostExecute and cancel clear it.
	 */
	private AsyncTask<Void, Void, Boolean> mWakingUpTask;
	private static final long WAKEUP_TIMEOUT = 30L; // In seconds
	/**
	 * In milliseconds (three minutes). An online device is refreshed only when its last refresh is
	 * older than this.
	 */
	private static final long REFRESH_TIME = 3 * 60 * 1000;
	private static final boolean ENABLE_TUNNEL = true;
	private static final boolean ENABLE_LAN_ACCESS = true;

	/**
	 * cancel clears this list, so listeners receive nothing after cancellation.
	 */
	private ArrayList<IConnectionCallback> mCallbacks;

	public static interface IConnectionCallback {
		void onConnectResult(HcConnection conn, boolean success,
				HcOperationException e);

		void onConnectClose(HcConnection conn);

	}

	/**
	 * Registers with the shared TunnelConnectionManager right away, so tunnel callbacks can arrive
	 * from construction on. The LAN connection is made up front, while the tunnel is obtained
	 * lazily after wake-up.
	 */
	public HcConnection(UserContext userContext, String remoteDeviceId) {
		mConnectionType = CONNECT_TYPE_NONE;
		mState = new AtomicInteger(STATE_PENDING);

		mUserContext = userContext;
		mRemoteDeviceId = remoteDeviceId;
		mLanAccessConnection = new LanAccessConnection(mUserContext,
				remoteDeviceId);
		mTunnelConnection = null;

		TunnelConnectionManager.INSTANTCE.addCallback(this);
		mCallbacks = new ArrayList<IConnectionCallback>();
	}

	public void addCallback(IConnectionCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(IConnectionCallback callback) {
		mCallbacks.remove(callback);
	}

	public boolean isPending() {
		return mState.get() == STATE_PENDING;
	}

	public boolean isConnecting() {
		return mState.get() == STATE_CONNECTING;
	}

	public boolean isConnected() {
		return mState.get() == STATE_CONNECTED;
	}

	public boolean isCancelled() {
		return mState.get() == STATE_CANCELLED;
	}

	/**
	 * Once the state is CANCELLED no later call changes it, so a late background result cannot
	 * revive a cancelled connection.
	 */
	private void setState(int state) {
		if (!isCancelled()) {
			mState.set(state);
		}
	}

	public int getConnectionType() {
		return !isCancelled() ? mConnectionType : CONNECT_TYPE_NONE;
	}

	public String getRemoteDeviceId() {
		return mRemoteDeviceId;
	}

	private void setConnectionType(int connectionType) {
		if (!isCancelled()) {
			mConnectionType = connectionType;
		}
	}

	/**
	 * Tears down only one side: the LAN connection if it is mid-connect, otherwise the tunnel if
	 * it has started.
	 */
	public void cancel() {
		if(DBG) Log.d(TAG, "cancel isCancelled()=" + isCancelled());
		if (!isCancelled()) {
			// Remember the state before it is switched to cancelled
			boolean wasConnecting = isConnecting();
			// The type is cleared before the state becomes CANCELLED, because setConnectionType
			// does nothing after that.
			setConnectionType(CONNECT_TYPE_NONE);
			setState(STATE_CANCELLED);
			if (wasConnecting && mWakingUpTask != null) {
				mWakingUpTask.cancel(true);
				mWakingUpTask = null;
			}
			if (mLanAccessConnection != null && mLanAccessConnection.isConnecting()) {
				mLanAccessConnection.cancel();
				mLanAccessConnection = null;
		
			} else if (mTunnelConnection != null
					&& mTunnelConnection.isStartedToConnection()) {
				TunnelConnectionManager.INSTANTCE
						.closeConnection(mTunnelConnection);
				TunnelConnectionManager.INSTANTCE.removeCallback(this);
				mTunnelConnection = null;
			}
			mCallbacks.clear();
		}
	}

	private void sendConnectionFailed(HcOperationException e) {
		for (IConnectionCallback iConnectionCallback : mCallbacks) {
			iConnectionCallback.onConnectResult(this, false, e);
		}
	}

	private void sendConnectionSuccess() {
		for (IConnectionCallback iConnectionCallback : mCallbacks) {
			iConnectionCallback.onConnectResult(this, true, null);
		}
	}

	private void sendConnectionClose() {
		for (IConnectionCallback iConnectionCallback : mCallbacks) {
			iConnectionCallback.onConnectClose(this);
		}
	}

	/**
	 * Does nothing when cancelled or already connecting. A connected instance reconnects only when
	 * bForce is true.
	 */
	public void connect(boolean bForce) {
		if(DBG) Log.d(TAG, "connect()"
				+ " bForce=" + bForce
				+ " mState=" + mState.get()
				+ " isNetworkConnected=" +  mUserContext.isNetworkConnected());
		if (!isCancelled()) {
			if (bForce || !isConnected()) {
				if (!isConnecting()) {
					// Without network the failure with code 206 is sent synchronously, on the
					// caller's thread.
					if (!mUserContext.isNetworkConnected()) {// 判断网络是否连接,
																// 如果没连接
																// 则回调连接失败
						HcOperationException e = new HcOperationException(
								206,
								"network is unavailable");
						setState(STATE_PENDING);
						setConnectionType(CONNECT_TYPE_NONE);
						sendConnectionFailed(e);
					} else {							//网络连接正常
						// Type stays NONE until the task or a tunnel callback decides which link
						// succeeded.
						setState(STATE_CONNECTING);
						setConnectionType(CONNECT_TYPE_NONE);
						startWakeUp(WAKEUP_TIMEOUT);
					}
				}
			}
		}
	}

	/**
	 * Integer division truncates to whole seconds and the comparison is strict. With a 30-second
	 * limit, 30999 ms gives 30 (no timeout), and the timeout is reported from 31000 ms.
	 */
	private boolean isWakeUpTimeOut(long startTime, long secTimeOut) {
		return (secTimeOut < (System.currentTimeMillis() - startTime) / 1000);
	}

	private void startWakeUp(final long secTimeOut) {
		Log.d(TAG, "wakeUp mWakingUpTask=" + mWakingUpTask);
		if (mWakingUpTask == null) {
			mWakingUpTask = new AsyncTask<Void, Void, Boolean>() {
				// Default error sent when the run fails without setting a more specific one.
				private HcOperationException hcOperationException = new HcOperationException(
						999, "");
				// Inside this anonymous AsyncTask, unqualified isCancelled() is the task's own
				// cancellation flag, set by mWakingUpTask.cancel(true). It is not the connection's
				// state; getRemoteDeviceId() still resolves to the outer class.
				@Override
				protected Boolean doInBackground(Void... params) {
					if (isCancelled()) {
						return false;
					}

					boolean bSuccess = true;
					long startTime = System.currentTimeMillis();
					HcDevice selectedDevice = null;
					try {
						// A lookup error ends the run at once, carrying that error to
						// onPostExecute.
						selectedDevice = mUserContext.getDeviceMananger()
								.getHcDevice(getRemoteDeviceId(), true);
					} catch (HcOperationException e) {
						hcOperationException = e;
						return false;
					}
					if (DBG) 
					{
						Log.d(TAG, "Wakeup mUserContext.isWifiConnected()=" + mUserContext.isWifiConnected());
						Log.d(TAG, "Wakeup selectedDevice=" + selectedDevice);
						if(selectedDevice != null)
						{
							Log.d(TAG, "wakeUp selectedDevice1 Name  =" + selectedDevice.getName());
							Log.d(TAG, "wakeUp selectedDevice1 Status=" + selectedDevice.getStatus());
						}	
					}
					if (selectedDevice == null) {
						bSuccess = false;
						hcOperationException = new HcOperationException(
								5,
								"device is missing");
					} else {
						try {
							if(selectedDevice != null && selectedDevice.isOnline())
							{
								// An online device refreshed 4 minutes ago gives 240000 > 180000
								// and is refreshed. Any non-online status is always refreshed so
								// the checks below see its current status.
								long refreshTime = System.currentTimeMillis() - selectedDevice.getmLastRefreshTime();
								Log.d(TAG, "ganxin refreshTime:" + refreshTime);
								if(refreshTime > REFRESH_TIME)
								{
									Log.d(TAG, "ganxin 1111111111111111111111111111");
									mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
								}
							}
							else
							{
								mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
							}
						} catch (HcOperationException e) {
							hcOperationException = e;
							return false;
						}

						final LanAccessConnection lanAccessConnection =  mLanAccessConnection;
						if(lanAccessConnection != null)
						{
							// LAN parameters are reset before every new attempt.
							mLanAccessConnection.resetParam();
						}
						
						
						Log.d(TAG, "selectedDevice.getID:" + selectedDevice.getID() + ", selectedDevice.getStatus()" + selectedDevice.getStatus());

						
						// Offline fails with code 6990. When online, the result stays true even if
						// the LAN attempt returns false or throws, or if Wi-Fi is off, so
						// onPostExecute can fall back to the tunnel.
						if (selectedDevice.isOffline()) {
							Log.d(TAG, "selectedDevice.isOffline()");
							
							bSuccess = false;
							hcOperationException = new HcOperationException(
									6990,
									"homecloud is offline!");
						} else if (selectedDevice.isOnline()) { // 设备在线 
							if (ENABLE_LAN_ACCESS) {
								if (mUserContext.isWifiConnected()) {
									// 尝试建立直连
									try {
										bSuccess = true;
										
										Log.d(TAG, "start lanAccessConnection connect() , connected =" + lanAccessConnection.isConnected());
										if (lanAccessConnection != null && lanAccessConnection.connect()) {
											Log.d(TAG,
													"lanAccessConnection.connect() success in wakeup");
										}									
										Log.d(TAG, "end   lanAccessConnection connect(),  connected =" + lanAccessConnection.isConnected());

									} catch (HcOperationException e) {
										hcOperationException = e;
									}
								}
							}
						} else {
							/*
							 * 在线状态为Unknown状态表示当前设备在线状态未知 now the selectDevice Status is Unknown
							 * selectedDevice.isNicAlive() true mean is online,false
							 * means offline. 如果设备网卡可以访问 则唤醒30秒
							 */
							if (selectedDevice.isNicAlive()
									&& !isWakeUpTimeOut(startTime, secTimeOut)) {// 执行唤醒，并连接
								if (isCancelled()) {
									return false;
								} else {
									if (DBG)
										Log.d(TAG, "WakeUp "
												+ getRemoteDeviceId());
									try {
										// Status unknown: a wake request goes to the device's
										// manager host, tried only while the NIC is alive and time
										// remains. A failed request, or a throw, ends the run
										// false.
										WakeupDeviceResult wakeupDeviceResult = new WakeupDevice(
												mUserContext,
												selectedDevice
														.getDeviceManagerHost(),
												getRemoteDeviceId()).execute();

										if (isCancelled()) {
											bSuccess = false;
										} else {
											if (DBG)
												Log.d(TAG,
														"WakeUp wakeupDeviceResult "
																+ wakeupDeviceResult
																		.isResultSuccess());

											if (wakeupDeviceResult
													.isResultSuccess()) {
												// Each pass checks the timeout, then tries LAN on
												// Wi-Fi and leaves on success, or sleeps 2 s without
												// Wi-Fi. It then refreshes the device and repeats
												// until the device is online. Coming online without
												// a LAN link exits with true, leaving the tunnel to
												// onPostExecute.
												do {
													if (isWakeUpTimeOut(
															startTime,
															secTimeOut)) {// 超时
														// startTime is taken at the start of the run, so the
														// lookup and refresh time counts toward the limit.
														bSuccess = false;
														break;
														// 唤醒成功后设备还未在线，网络未连接，重新定位连接，刷新网络状态
													} else if (mUserContext.isWifiConnected()) {
														// 尝试建立直连
														Log.d(TAG,"...try lanAccess start... ");	
														if (lanAccessConnection != null)
														{
															Log.d(TAG, "  lanAccessConnection isPending   =" + lanAccessConnection.isPending());
															Log.d(TAG, "  lanAccessConnection isConnecting=" + lanAccessConnection.isConnecting());
															Log.d(TAG, "  lanAccessConnection isConnected =" + lanAccessConnection.isConnected());
															Log.d(TAG, "  lanAccessConnection isCancelled =" + lanAccessConnection.isCancelled());
				
														}
																															
														Log.d(TAG,"...try lanAccess end..... ");	
														if (lanAccessConnection != null	&& lanAccessConnection.connect()) {
															Log.d(TAG,"lanAccessConnection.connect() success in wakeup");
															bSuccess = true;
															break;
														}
													} else {
														try {
															if (DBG)
																Log.d(TAG,
																		"WakeUp sleep...");
															// Only reached without Wi-Fi; on Wi-Fi a failed LAN
															// attempt goes straight to the refresh with no
															// pause.
															Thread.sleep(2000);
														} catch (Exception e) {
															Log.e(TAG,
																	e.toString());
														}
													}
													if (isCancelled()) {
														bSuccess = false;
														break;
													}
													try {
														mUserContext
																.getDeviceMananger()
																.refreshDeviceState(
																		selectedDevice);
													} catch (HcOperationException e) {
														bSuccess = false;
														hcOperationException = e;
														break;
													}
												} while (!selectedDevice
														.isOnline());
											} else {
												bSuccess = false;
											}
										}
									} catch (HcOperationException e) {
										hcOperationException = e;
										Log.e(TAG, e.toString());
										bSuccess = false;
									}
								}
							} else {
								// 设备网卡被禁用
								bSuccess = false;
							}
						}
					}
					return bSuccess;
				}

				// Runs on the main thread and, per AsyncTask, is skipped if the task was
				// cancelled. A false result goes straight to the failure report. On true, a LAN
				// link wins; otherwise, with network, a tunnel connect is requested and this
				// returns without reporting, since onConnectResult will. Any other path reports
				// failure with the last error, which may still be the 999 default.
				@Override
				protected void onPostExecute(Boolean result) {
					if (DBG){
						Log.d(TAG,"WakingUp onPostExecute result="+ result+ " isCancelled()="+ HcConnection.this.isCancelled());
						if(mLanAccessConnection != null)
						{
							Log.d(TAG,"WakingUp onPostExecute isConnected="+ mLanAccessConnection.isConnected());
						}
						if(hcOperationException != null)
						{
							
							Log.d(TAG,"WakingUp onPostExecute hcOperationException error code="+ hcOperationException.getErrCode());
							Log.d(TAG,"WakingUp onPostExecute hcOperationException error message="+ hcOperationException.getMessage());
						}
					}
					// Cleared first so a later connect can start a fresh run.
					mWakingUpTask = null;
					if (!HcConnection.this.isCancelled()) {
						if (result) {
							if (mLanAccessConnection != null
									&& mLanAccessConnection.isConnected()) {// 判断是否已连接
								Log.d(TAG,"WakingUp  mLanAccessConnection.isConnected()");
								setConnectionType(CONNECT_TYPE_LAN_ACCESS);
								setState(STATE_CONNECTED);
								sendConnectionSuccess();
								return;
							} else if (mUserContext.isNetworkConnected()) { // 判断网络是否连接 //网络可以使用
								try {
									// The tunnel is reused across attempts until a close or an
									// error sets it back to null.
									if (mTunnelConnection == null) {
										mTunnelConnection = TunnelConnectionManager.INSTANTCE
												.getTunnelConnection(
														mUserContext,
														mUserContext.getUserId(),
														mRemoteDeviceId);
									}
									TunnelConnectionManager.INSTANTCE
											.connect(mTunnelConnection, true);
									return;
								} catch (HcOperationException e) {
									mTunnelConnection = null;
									hcOperationException = e;
								}
							} else {
								hcOperationException = new HcOperationException(
										206,
										"network is not available");
							}
						}
						setConnectionType(CONNECT_TYPE_NONE);
						setState(STATE_PENDING);
						sendConnectionFailed(hcOperationException);
					}
				}
			};
			mWakingUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public String getDownloadUrl(String entryId) throws HcOperationException {
		ApiConfig apiConfig = getApiConfig(false);
		String downloadUrl = "";
		if (apiConfig != null) {
			switch (getConnectionType()) {
			case CONNECT_TYPE_LAN_ACCESS: {
				String host = apiConfig.webRelay;
				host = host.replace(":50443", ":50080");
				
				downloadUrl = "http://" + host + "/webrelay/directdownload/" + apiConfig.token + "/?fi=" + entryId;
				
				break;
			}
			
			case CONNECT_TYPE_TUNNEL: {
				String host = apiConfig.webRelay;
				host = host.replace(":" + mTunnelConnection.getLocalHttpsPort(),":" + mTunnelConnection.getLocalHttpPort());
				downloadUrl = "http://" + host + "/webrelay/directdownload/" + apiConfig.token + "/?fi=" + entryId;
				
				break;
			}

			case CONNECT_TYPE_NONE:
			default:
				break;
			}
		}
		if(DBG)
		{
			Log.d(TAG, "getDownloadUrl() apiConfig != null =" + (apiConfig != null));
			Log.d(TAG, "getDownloadUrl() ConnectionType=" + getConnectionType());
			Log.d(TAG, "getDownloadUrl() downloadUrl   = " + downloadUrl);
		}	
	
		return downloadUrl;
	}

	/**
	 * Returns null unless connected, otherwise delegating to whichever connection matches the
	 * current type.
	 */
	public synchronized ApiConfig getApiConfig(boolean isUpload)
			throws HcOperationException {
		Log.d(TAG, "getApiConfig() ConnectionType=" + getConnectionType());
		ApiConfig apiConfig = null;
		if (isConnected()) {
			switch (getConnectionType()) {
			case CONNECT_TYPE_LAN_ACCESS: {
				if (mLanAccessConnection != null) {
					apiConfig = mLanAccessConnection.getApiConfig(isUpload);
				}
				break;
			}

			case CONNECT_TYPE_TUNNEL: {
				if (mTunnelConnection != null) {
					apiConfig = mTunnelConnection.getApiConfig(isUpload);
				}
				break;
			}

			case CONNECT_TYPE_NONE:
			default:
				break;
			}
		}
		return apiConfig;
	}
	
	/**
	 * After an IP change the LAN parameters are reset, and a LAN-connected instance drops back to
	 * pending so the next connect starts over. A tunnel is left as it is. The fields are set
	 * directly, and the state gets a new AtomicInteger.
	 */
	@Override
	public void onIPChanged() {
		if (mLanAccessConnection != null) {
			mLanAccessConnection.resetParam();
		}
		if (mConnectionType == CONNECT_TYPE_LAN_ACCESS) {
			mConnectionType = CONNECT_TYPE_NONE;
			mState = new AtomicInteger(STATE_PENDING);
		}
	}
	
	/**
	 * Init and deinit notifications are only logged and change no state.
	 */
	@Override
	public void onInitComplete(Boolean isInitSuccess, AppToken appToken) {
		if (DBG)
			Log.d(TAG, "onInitComplete result=" + isInitSuccess);
	}

	@Override
	public void onDeInitComplete(Boolean isDeInitSuccess, AppToken appToken) {
		if (DBG) {
			Log.d(TAG, "onDeInitComplete result=" + isDeInitSuccess);
			Log.d(TAG, "onDeInitComplete isCancelled()=" + isCancelled());
			Log.d(TAG, "onDeInitComplete appToken=" + appToken);
			Log.d(TAG, "onDeInitComplete mTunnelConnection != null is "
					+ (mTunnelConnection != null));
			Log.d(TAG, "onDeInitComplete isConnecting()=" + isConnecting());
		}
	}

	/**
	 * The manager reports on every tunnel it handles, so this acts only for this instance's own
	 * tunnel while not cancelled. Failure is sent with code 6005.
	 */
	@Override
	public void onConnectResult(TunnelConnection connection, boolean bSuccess) {
		if (!isCancelled() && mTunnelConnection != null
				&& mTunnelConnection == connection) {
			if (DBG)
				Log.d(TAG, "onConnectResult result=" + bSuccess);
			if (bSuccess) {
				setConnectionType(CONNECT_TYPE_TUNNEL);
				setState(STATE_CONNECTED);
				sendConnectionSuccess();
			} else {
				setConnectionType(CONNECT_TYPE_NONE);
				setState(STATE_PENDING);
				HcOperationException e = new HcOperationException(
						6005, "");
				sendConnectionFailed(e);
			}
		}
	}

	/**
	 * Listeners get onConnectClose only if the tunnel was the active type. The tunnel reference is
	 * dropped either way, so the next run obtains a fresh one.
	 */
	@Override
	public void onConnectionClosed(TunnelConnection connection) {
		if (!isCancelled() && mTunnelConnection != null
				&& mTunnelConnection == connection) {
			if (DBG)
				Log.d(TAG, "onConnectionClosed");
			if (getConnectionType() == CONNECT_TYPE_TUNNEL) {
				setConnectionType(CONNECT_TYPE_NONE);
				setState(STATE_PENDING);
				sendConnectionClose();
			}
			mTunnelConnection = null;
		}
	}

	/**
	 * Drops back to pending without telling listeners and, unlike onConnectionClosed, keeps the
	 * tunnel reference.
	 */
	@Override
	public void onConnectionTimeOut(TunnelConnection connection) {
		if (!isCancelled() && mTunnelConnection != null && mTunnelConnection == connection) {
			if (DBG)
				Log.d(TAG, "onConnectionTimeOut");
			if (getConnectionType() == CONNECT_TYPE_TUNNEL) {
				setConnectionType(CONNECT_TYPE_NONE);
				setState(STATE_PENDING);
			}
		}
	}
}
