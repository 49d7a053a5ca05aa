/*
 * A plain holder that the native side writes into. The base on_natnl_tnl_event does nothing, so a
 * subclass overrides it to read the fields of one tunnel event.
 */
package com.teltario.natapi;

/**
 * Peer of the native library's tunnel callback. The library fills the public fields and then
 * calls on_natnl_tnl_event().
 */
public class NatCallback {
	public int call_id;
	public int event_code;
	public String event_text;
	public int status_code;
	public String status_text;
	public int ua_type;
	public int nat_type;
	public int tnl_type;
	public String session_id;
	public String user_id;
	public String device_id;
	public String CalleeSDKVersion;
	public String CallerSDKVersion;

	public void on_natnl_tnl_event() {
	}
}
