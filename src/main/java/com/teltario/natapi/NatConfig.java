/*
 * Mirrors the native configuration as public fields that callers set before handing the object
 * over. The constructor fills every slot of both fixed port arrays, so callers only assign strings
 * into them.
 */
package com.teltario.natapi;

/**
 * Peer of the native library's configuration. The sub-objects and port slots are allocated here,
 * because callers fill them without allocating.
 */
public class NatConfig {
	/**
	 * Both port arrays have exactly this many slots, so user_port_count and srv_port_count can
	 * count at most 8 filled entries.
	 */
	private static final int MAX_PORTS = 8;

	public static class UsrPort {
		public String local_data;
		public String external_data;
		public String local_ctl;
		public String external_ctl;
	}

	public static class UpnpCfg {
		public int flag;
		public int user_port_count;
		public UsrPort[] usr_port = new UsrPort[MAX_PORTS];
	}

	public static class LogCfg {
		public int log_file_flags;
		public String log_filename;
		public int log_level;
	}

	public String device_id;
	public String device_pwd;
	public int sip_srv_cnt;
	public int stun_srv_cnt;
	public int turn_srv_cnt;
	/**
	 * The three server arrays start null and are not allocated here, unlike the port arrays;
	 * callers create them to match their counts.
	 */
	public String[] sip_srv;
	public String[] stun_srv;
	public String[] turn_srv;
	public UpnpCfg mUpnpCfg = new UpnpCfg();
	public LogCfg mLogCfg = new LogCfg();
	public int force_to_use_ice;
	public int max_calls;
	public int use_stun;
	public int use_tls;
	public int verify_server;
	public int use_turn;
	public int tnl_timeout_sec;
	public int disable_sdp_compress;
	public int bandwidth_KBs_limit;
	public int idle_timeout_sec;
	public int fast_init;
	public int srv_port_count;
	public SrvPort[] natnl_srv_ports = new SrvPort[MAX_PORTS];

	/**
	 * Allocates an empty UsrPort and an empty SrvPort for each of the 8 indexes, so every slot is
	 * non-null from the start.
	 */
	public NatConfig() {
		for (int i = 0; i < MAX_PORTS; i++) {
			mUpnpCfg.usr_port[i] = new UsrPort();
			natnl_srv_ports[i] = new SrvPort();
		}
	}
}
