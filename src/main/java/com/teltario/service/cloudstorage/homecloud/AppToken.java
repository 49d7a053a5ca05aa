/*
 * Parses a token string split on "@@" into its parts: five leading strings, three counts, then
 * that many SIP, STUN and TURN entries in order, followed by a password and an optional ssoflag.
 * The private constructor means instances only come from parse, which returns null for null or
 * empty input or when any parsing step throws. The getters hand back the parsed values, and the
 * arrays are returned as they are held. Equality and hash code depend only on the raw token
 * string.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

public class AppToken {
    private static final String TAG = "AppToken";
    private String token;
    private boolean isValid;
    private String serverAreaUrl;
    private String cusId;
    private String deviceId;
    private String deviceTicket;
    private String userTicket;
    private int sip_count;
    private int stun_count;
    private int turn_count;
    private String[] sip;
    private String[] stun;
    private String[] turn;
    private String password;
    private String ssoflag ;

    /**
     * Five fixed strings plus three counts make eight members, so this limit also requires at
     * least one member after the counts.
     */
    private static final int MIN_TOKEN_MEMBERS = 9;

    private AppToken() {
    };

    public boolean isValid() {
        return this.isValid;
    }

    public String getServerAreaURL() {
        return this.serverAreaUrl;
    }

    public String getCusId() {
        return cusId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceTicket() {
        return deviceTicket;
    }

    public String getUserTicket() {
        return userTicket;
    }

    public String getPassWord() {
        return password;
    }

    public String getSsoflag() {
        return ssoflag;
    }

    public int getSipCount() {
        return sip_count;
    }

    public int getStunCount() {
        return this.stun_count;
    }

    public int getTurnCount() {
        return this.turn_count;
    }

    public String[] getSip() {
        return this.sip;
    }

    public String[] getStun() {
        return this.stun;
    }

    public String[] getTurn() {
        return this.turn;
    }

    public static AppToken parse(String token) {
        AppToken appToken = null;
        if (null != token && token.length() > 0) {
            try {
                appToken = new AppToken();
                appToken.token = token;
                String[] tokens = token.split("@@");
                Log.d(TAG,"ganxin tokens.length:" + tokens.length);
                int j = 0;
                // Nine or more members are read in the full layout, and exactly four are read in
                // the short form. Any other count (1 to 3, or 5 to 8) still returns a non-null
                // instance, with isValid false and no fields set.
                if (tokens.length >= MIN_TOKEN_MEMBERS) {
                	int i = 0;
                    appToken.serverAreaUrl = tokens[i];
                    ++i;
                    appToken.cusId = tokens[i];
                    ++i;
                    appToken.deviceId = tokens[i];
                    ++i;
                    appToken.deviceTicket = tokens[i];
                    ++i;
                    appToken.userTicket = tokens[i];
                    ++i;

                    // A non-numeric count makes parseInt throw, and a negative count makes the
                    // array allocation below throw. Both are caught at the end, so the result is
                    // null.
                    appToken.sip_count = Integer.parseInt(tokens[i]);
                    ++i;
                    appToken.stun_count = Integer.parseInt(tokens[i]);
                    ++i;
                    appToken.turn_count = Integer.parseInt(tokens[i]);
                    ++i;

                    appToken.sip = new String[appToken.sip_count];
                    for (j = 0; j < appToken.sip_count; ++j, ++i) {
                        // If the members run out, the loop breaks before i advances, leaving the
                        // rest of the array null. i then equals tokens.length, so the later lists
                        // and the password are skipped and the token stays invalid.
                        if (i >= tokens.length)
                            break;
                        appToken.sip[j] = tokens[i];
                    }

                    appToken.stun = new String[appToken.stun_count];
                    for (j = 0; j < appToken.stun_count; ++j, ++i) {
                        if (i >= tokens.length)
                            break;
                        appToken.stun[j] = tokens[i];
                    }

                    appToken.turn = new String[appToken.turn_count];
                    for (j = 0; j < appToken.turn_count; ++j, ++i) {
                        if (i >= tokens.length)
                            break;
                        appToken.turn[j] = tokens[i];
                    }

                    // The token is marked valid only when one member is left for the password
                    // after all three lists.
                    if (i < tokens.length) {
                        appToken.password = tokens[i];
                        appToken.isValid = true;
                    }
                    // i moves past the password slot even when no password was read, so ssoflag is
                    // only ever the member right after the password.
                    i++;
                    Log.d(TAG,"ganxin j:" + i + ", tokens.length:" + tokens.length);
                    if (i < tokens.length)
                    {
                    	appToken.ssoflag = tokens[i];
                        Log.d(TAG,"ganxin appToken.ssoflag:" + appToken.ssoflag);
                    }
                } else if (tokens.length == 4) {
                    // Short four-member form: it is marked valid and only ssoflag is set, from the
                    // last member. Counts stay zero and the arrays stay null.
                    appToken.isValid = true;

                    appToken.ssoflag = tokens[tokens.length-1];
                    Log.d(TAG,"ganxin tokens.length == 4 appToken.ssoflag:" + appToken.ssoflag);
                }
            } catch (Exception e) {
                // Any exception discards the partly filled instance, so callers get null rather
                // than a half-parsed token.
                Log.e(TAG, e.toString());
                appToken = null;
            }
        }
        return appToken;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (null != object && object instanceof AppToken) {
            AppToken appToken = (AppToken) object;
            // Two parses of the same string are equal even though their fields are separate
            // objects.
            return appToken.token.equals(this.token);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("    ssoflag = " + ssoflag + "\n");
        stringBuilder.append("    sip_count = " + sip_count + "\n");
        // Each array is iterated only when its count is positive, because the four-member form
        // leaves the arrays null.
        if (sip_count > 0) {
            for (String value : getSip()) {
                stringBuilder.append("        sip = " + value + "\n");
            }
        }
        stringBuilder.append("    stun_count = " + stun_count + "\n");
        if (stun_count > 0) {
            for (String value : getStun()) {
                stringBuilder.append("        stun = " + value + "\n");
            }
        }
        stringBuilder.append("    turn_count = " + turn_count + "\n");
        if (turn_count > 0) {
            for (String value : getTurn()) {
                stringBuilder.append("        turn = " + value + "\n");
            }
        }
        return stringBuilder.toString();
    }
}
