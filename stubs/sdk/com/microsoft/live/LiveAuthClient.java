// Stands in for the Live SDK's LiveAuthClient (com.microsoft.live): holds the session and renews
// its access token with the refresh token at the Live OAuth token endpoint.
package com.microsoft.live;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LiveAuthClient {
    static final String TOKEN_URL = "https://login.live.com/oauth20_token.srf";

    private final String clientId;
    private final LiveConnectSession session = new LiveConnectSession(this);

    public LiveAuthClient(Context context, String clientId) {
        this.clientId = clientId;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    /** Leaves the session as it is when it has no refresh token or the server refuses it. */
    void refresh(LiveConnectSession session) {
        if (session.getRefreshToken() == null) {
            return;
        }
        StringBuilder scope = new StringBuilder();
        if (session.getScopes() != null) {
            for (String s : session.getScopes()) {
                scope.append(scope.length() == 0 ? "" : " ").append(s);
            }
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("refresh_token", session.getRefreshToken()));
        form.add(new BasicNameValuePair("scope", scope.toString()));
        HttpClient client = LiveConnectClient.newHttpClient();
        try {
            HttpPost post = new HttpPost(TOKEN_URL);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = client.execute(post);
            JSONObject token = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            if (token.has("access_token")) {
                session.setAccessToken(token.getString("access_token"));
                session.setExpiresIn(new Date(System.currentTimeMillis() + token.optLong("expires_in") * 1000L));
                session.setRefreshToken(token.optString("refresh_token", session.getRefreshToken()));
            }
        } catch (Exception e) {
            // the session stays expired: calls go out without a token
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
