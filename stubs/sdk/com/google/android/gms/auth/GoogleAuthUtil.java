/*
 * Stand-in for Google Play services' GoogleAuthUtil, the sign-in that google-api-client-android's
 * GoogleAccountCredential calls. The token is the one Android's AccountManager holds for the Google account and
 * scope; without one the user has to grant access, through the account-choosing intent carried by
 * UserRecoverableAuthException (its result names the account, as the consent screen's does).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        // peekAuthToken only reads a token that AccountManager already has cached and never asks
        // the authenticator for one, unlike Google Play services, which obtains a fresh token when
        // none is cached.
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(account,
                    null, new String[] {GOOGLE_ACCOUNT_TYPE}, null, scope, null, null));
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
