/*
 * Builds NatConfig objects for the NAT tunnel library from an AppToken. The one-argument
 * createNatConfig copies the device identity and SIP, STUN and TURN server lists from the token
 * and fills every other field from fixed constants, including two UPnP port mappings. The
 * three-argument form builds on it and adds the caller's service port pairs. Both return null when
 * input is rejected, so callers must check the result.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.natapi.NatConfig;

public class NatCfgInitData
{
    private static final boolean DBG = true;

    public static final int NAT_MAKE_CALL_MAX_TIMES = 4;
    
    private static final int NAT_USER_PORT_CNT = 2;
    /**
     * The four arrays are parallel: entry i of each forms UPnP user port mapping i, and each must
     * hold at least NAT_USER_PORT_CNT entries because the loop in createNatConfig indexes them up
     * to that count.
     */
    private static final String NAT_LOCAL_DATA[] =
    {
        "4000","81",
    };
    private static final String NAT_EXTERNAL_DATA[] =
    {
        "4000","81",
    };
    private static final String NAT_LOCAL_CTL[] =
    {
        "4001","82",
    };
    private static final String NAT_EXTERNAL_CTL[] =
    {
        "4001","82",
    };

    private static final int NAT_LOG_FLAGS = 0;
    private static final String NAT_LOG_PATH = "/sdcard/pjlog.txt";
    private static final int NAT_LOG_LEVEL = 4;

    private static final int TIMEOUT_MAKE_CALL_SEC = 90;
    private static final int TIMEOUT_IDLE_SEC = 150;
    private static final int TIMEOUT_TNL_SEC = 30;
    private static final int NAT_DONT_USE_UPNP = 0;
    private static final int NAT_USE_UPNP = 1;
    private static final int NAT_DONT_USE_STURN = 0;
    private static final int NAT_USE_STURN = 1;
    private static final int NAT_DONT_USE_TURN = 0;
    private static final int NAT_USE_DIFF_TURN = 1;
    private static final int NAT_USE_SAME_TURN = 2;
    private static final int NAT_USE_TURN_NONE = 0;
    private static final int NAT_USE_TURN_RESPECTIVE = 1;
    private static final int NAT_USE_TURN_UAC = 2;
    private static final int NAT_USE_TLS = 0;
    private static final int NAT_FORCE_TO_USE_ICE = 1;

    public static NatConfig createNatConfig(final AppToken appToken)
    {
        NatConfig natCfg = null;
        // appToken must be non-null; an invalid token yields null before any NatConfig is
        // allocated.
        if(!(appToken.isValid()))
        {
            return null;
        }        
        natCfg = new NatConfig();
        // A fixed server domain is appended to the device id to form the full identity, and the
        // device ticket is its password.
        natCfg.device_id = appToken.getDeviceId() + "@tunnel-server.example";
        natCfg.device_pwd = appToken.getDeviceTicket();
        natCfg.sip_srv_cnt = appToken.getSipCount();
        natCfg.stun_srv_cnt = appToken.getStunCount();
        natCfg.turn_srv_cnt = appToken.getTurnCount();
        natCfg.sip_srv = appToken.getSip();
        natCfg.stun_srv = appToken.getStun();
        natCfg.turn_srv = appToken.getTurn();

        natCfg.mUpnpCfg.flag = NAT_USE_UPNP;
        natCfg.force_to_use_ice = NAT_FORCE_TO_USE_ICE;

        natCfg.mLogCfg.log_file_flags = NAT_LOG_FLAGS;
        natCfg.mLogCfg.log_filename = NAT_LOG_PATH;
        natCfg.mLogCfg.log_level = NAT_LOG_LEVEL;

        natCfg.max_calls = NAT_MAKE_CALL_MAX_TIMES;
        natCfg.use_stun = NAT_USE_STURN;
        natCfg.use_tls = NAT_USE_TLS;
        natCfg.verify_server = 0;
        natCfg.use_turn = NAT_USE_SAME_TURN;
        natCfg.tnl_timeout_sec = TIMEOUT_TNL_SEC;
        natCfg.disable_sdp_compress = 0;
        natCfg.bandwidth_KBs_limit = 0;
        natCfg.idle_timeout_sec = TIMEOUT_IDLE_SEC;
        natCfg.fast_init = 1;
        
        // With NAT_USER_PORT_CNT of 2, usr_port[0] gets 4000 for both data ports and 4001 for both
        // control ports, and usr_port[1] gets 81 and 82.
        natCfg.mUpnpCfg.user_port_count = NAT_USER_PORT_CNT;
        for (int i = 0; i < natCfg.mUpnpCfg.user_port_count; i++)
        {
            natCfg.mUpnpCfg.usr_port[i].local_data    = NAT_LOCAL_DATA[i];
            natCfg.mUpnpCfg.usr_port[i].external_data = NAT_EXTERNAL_DATA[i];
            natCfg.mUpnpCfg.usr_port[i].local_ctl     = NAT_LOCAL_CTL[i];
            natCfg.mUpnpCfg.usr_port[i].external_ctl  = NAT_EXTERNAL_CTL[i];
        }

        return natCfg;
    }

    public static NatConfig createNatConfig(final AppToken appToken,
                                            final String[] lport,
                                            final String[] rport)
    {
        NatConfig natCfg = null;
        // Both arrays must be non-null and non-empty; otherwise null is returned without
        // consulting the token.
        if((lport == null) || (lport.length == 0)
           ||(rport == null) || (rport.length == 0))
        {
            return null;
        }

        // Reuses the base configuration so the token check and fixed settings apply; null here
        // means the token was invalid.
        natCfg = NatCfgInitData.createNatConfig(appToken);
        if(natCfg == null)
        {
            return null;
        }

        // Only lport sets the count, so rport needs at least as many entries; pair idx maps
        // lport[idx] to rport[idx], and lport {a,b} with rport {c,d} gives a count of 2.
        natCfg.srv_port_count = lport.length;
        for(int idx = 0;idx < natCfg.srv_port_count;idx++)
        {
            natCfg.natnl_srv_ports[idx].lport = lport[idx];
            natCfg.natnl_srv_ports[idx].rport = rport[idx];
        }

        return natCfg;
    }

}
