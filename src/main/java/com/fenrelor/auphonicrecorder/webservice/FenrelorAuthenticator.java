/*
 * Answers the AccountManager's requests for this authenticator. Adding an account, or asking for a
 * token when none is cached, returns an intent for FenrelorLoginActivity that carries the caller's
 * response object, so the login screen can answer the waiting caller when it finishes. A cached
 * token is returned at once, together with the account name and type. hasFeatures always reports
 * false, and the remaining operations throw.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands out the stored token of an account, or the sign-in screen when there is none. No other
 * authenticator feature is offered.
 */
public class FenrelorAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used both to reach the AccountManager and to build the login intent.
     */
    private Context context;

    public FenrelorAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Every add request goes to the sign-in screen, whatever account type, token type or
        // options are asked for.
        return loginScreen(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken only reads the cached token; it is null when none was stored for this type
        // or the token was invalidated.
        String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (authToken == null) {
            return loginScreen(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    private Bundle loginScreen(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, FenrelorLoginActivity.class);
        // The response lets the login activity send its result back to the caller that is still
        // waiting.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A result holding KEY_INTENT makes the AccountManager show that screen instead of
        // returning a token.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label is returned for any token type.
        return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    // The framework reports an UnsupportedOperationException to the caller as an unsupported
    // operation.
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }
}
