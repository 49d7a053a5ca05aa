/*
 * Stand-in for the outside account-helper app that the data provider and the auto-upload screens
 * bind by the action com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper. It
 * answers from Android's AccountManager: an account of the asked type that holds a token of the
 * asked token type is signed in; with none, a sign-in is answered as cancelled. Tests hand it to
 * the bind with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package stubserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.RemoteException;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class AccountHelperStub extends IAsusAccountHelper.Stub {
    private final AccountManager accounts;

    public AccountHelperStub(Context context) {
        accounts = AccountManager.get(context);
    }

    @Override
    public void login(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
        answer(null, accountType, authTokenType, "false", callback);
    }

    @Override
    public boolean isLogin(String accountType) {
        return accounts.getAccountsByType(accountType).length > 0;
    }

    @Override
    public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
        answer(null, accountType, authTokenType, "false", callback);
    }

    @Override
    public void getAuthTokenByName(String accountName, String accountType, String authTokenType,
            IAsusAccountCallback callback) throws RemoteException {
        answer(accountName, accountType, authTokenType, "false", callback);
    }

    @Override
    public void invalidateAuthToken(String accountType, String authTokenType) {
        for (Account account : accounts.getAccountsByType(accountType)) {
            accounts.invalidateAuthToken(accountType, accounts.peekAuthToken(account, authTokenType));
        }
    }

    @Override
    public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) throws RemoteException {
        answer(null, accountType, authTokenType, "true", callback);
    }

    @Override
    public void refreshAuthTokenByName(String accountName, String accountType, String authTokenType,
            IAsusAccountCallback callback) throws RemoteException {
        answer(accountName, accountType, authTokenType, "true", callback);
    }

    /** Every request is answered before it returns, so no callback is kept to remove. */
    @Override
    public void removeCallback(IAsusAccountCallback callback) {
    }

    /** Answers with the token of the named (or first) account of the type, or a cancelled sign-in. */
    private void answer(String accountName, String accountType, String authTokenType, String fresh,
            IAsusAccountCallback callback) throws RemoteException {
        Map<String, String> result = new HashMap<>();
        result.put("TOKEN_ACTION_COMMAND", "token_action_get");
        result.put("key_fresh_token", fresh);
        result.put("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
        for (Account account : accounts.getAccountsByType(accountType)) {
            String token = accounts.peekAuthToken(account, authTokenType);
            if (token != null && (accountName == null || accountName.equals(account.name))) {
                result.remove("KEY_TOKEN_ACTION_RESULT");
                result.put("authAccount", account.name);
                result.put("accountType", accountType);
                result.put("authtoken", token);
                break;
            }
        }
        callback.onTokenResult(result);
    }
}
