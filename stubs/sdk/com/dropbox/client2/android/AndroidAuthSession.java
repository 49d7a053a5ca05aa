/*
 * Stands in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK, which the
 * served dropbox-client 1.5.3 jar lacks: the jar's AbstractSession with the access token given up
 * front, plus shutdownHttpClient(), which closes the connections the session's HTTP client holds.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    public void shutdownHttpClient() {
        getHttpClient().getConnectionManager().shutdown();
    }
}
