/*
 * Reads user name and password and asks the web service for a token in an AsyncTask, then on the
 * main thread either shows a failure message or stores the token. On success the account named
 * after the user is created if needed and gets the token under the full-access type. The same
 * name, type and token go back through setAccountAuthenticatorResult to the AccountManager request
 * that opened the screen. It also sets the upload screen's preset reload flag before closing.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;

/**
 * The sign-in screen that FenrelorAuthenticator returns: asks the web service for a token with
 * user name and password and stores it on the account named after the user.
 */
public class FenrelorLoginActivity extends AccountAuthenticatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenrelor_login);
        findViewById(R.id.login_button).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // Both fields are read on the main thread before the task starts, because doInBackground
        // must not touch views.
        final String user = ((EditText) findViewById(R.id.login_user)).getText().toString();
        final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
        final FenrelorHttpClient client = new FenrelorHttpClient(this);
        ((TextView) findViewById(R.id.login_message)).setText("Signing in ...");

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // An error answer has no access_token, so reading it throws as well.
                try {
                    // Any exception, whether a network error or a missing field, becomes a null
                    // token.
                    client.requestOAuthToken(user, password);
                    return client.getResponseJson("access_token");
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                // On failure the screen stays open, so the user can correct the input and tap
                // again.
                if (token == null) {
                    ((TextView) findViewById(R.id.login_message)).setText("Sign-in failed: check user name, password and connection.");
                    return;
                }
                AccountManager accountManager = AccountManager.get(FenrelorLoginActivity.this);
                Account account = new Account(user, AccountGeneral.ACCOUNT_TYPE);
                // Returns false for an account that exists already, which is then reused.
                accountManager.addAccountExplicitly(account, null, null);
                // The cached token is what FenrelorAuthenticator.getAuthToken later finds with
                // peekAuthToken, so the sign-in screen is skipped next time.
                accountManager.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, token);

                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, user);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
                // The stored result is delivered to the waiting caller when the activity finishes.
                setAccountAuthenticatorResult(result);
                FenrelorUploadActivity.SHOULD_RELOAD_PRESETS = true;
                finish();
            }
        }.execute();
    }
}
