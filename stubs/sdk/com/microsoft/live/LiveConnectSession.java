// Stands in for the Live SDK's LiveConnectSession (com.microsoft.live): the tokens of a signed-in
// user. A session about to expire is refreshed through its LiveAuthClient before a call.
package com.microsoft.live;

import java.util.Date;

public class LiveConnectSession {
    private final LiveAuthClient authClient;
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private Iterable<String> scopes;

    LiveConnectSession(LiveAuthClient authClient) {
        this.authClient = authClient;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public Iterable<String> getScopes() {
        return scopes;
    }

    public void setScopes(Iterable<String> scopes) {
        this.scopes = scopes;
    }

    boolean willExpireInSecs(int secs) {
        return expiresIn == null || expiresIn.getTime() < System.currentTimeMillis() + secs * 1000L;
    }

    void refresh() {
        authClient.refresh(this);
    }
}
