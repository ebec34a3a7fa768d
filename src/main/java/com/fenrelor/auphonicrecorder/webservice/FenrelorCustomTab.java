/*
 * Opens web pages in a custom tab with a dark toolbar, adding the account's bearer token as a
 * query parameter once one is known. The constructor starts a background token fetch from the
 * account manager. buildWebIntent reads the shared static token when it is called, and show starts
 * the resulting view intent from the context.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class FenrelorCustomTab {

    // Fenrelor pages:
    public static final String LANDING_PAGE = "https://fenrelor.com/landing";
    public static final String ACCOUNT_SETTINGS_URL = "https://fenrelor.com/accounts/settings/";
    public static final String PRODUCTIONS_URL = "https://fenrelor.com/engine";
    public static final String PRESETS_URL = "https://fenrelor.com/engine/presets";
    public static final String SERVICES_URL = "https://fenrelor.com/engine/services";
    public static final String HELP_PAGE = "https://fenrelor.com/help/mobile/android.html";
    public static final String SIGNUP_URL = "https://fenrelor.com/accounts/register/";
    public static final String ALGORITHM_INFOS = "https://fenrelor.com/audio_examples";

    /**
     * Static, so one fetched token serves every instance; the fetch thread writes it, so an intent
     * built before the first fetch ends carries no token.
     */
    private static String bearerToken = null;
    private final String LTAG = "FenrelorCustomTab";
    private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    public static int FENRELOR_TOOLBAR_COLOR = Color.parseColor("#353535");

    private Context context;
    private Uri curURL;

    public FenrelorCustomTab(Context context){
        this.context = context;

        getAuthToken();
    }

    /** Opens a given URL in a custom tab, with or without bearer token */
    public void show(String theURL){

        Intent web_intent = buildWebIntent(theURL);
        context.startActivity(web_intent);
    }

    /** Creates a customized intent for custom tabs */
    public Intent buildWebIntent(String theURL){

        // A null token opens the URL as given; otherwise "?bearer_token=" and the token are
        // appended to it.
        if (bearerToken == null) {
            Log.d(LTAG, "Open URL " + theURL + " (no bearer token)");
            curURL = Uri.parse(theURL);
        }
        else {
            Log.d(LTAG, "Open URL " + theURL + " (with bearer token)");
            curURL = Uri.parse(theURL + "?bearer_token=" + bearerToken);
        }

        Intent web_intent = new Intent(Intent.ACTION_VIEW, curURL);
        Bundle extras = new Bundle();
        // Under the custom tabs protocol, the session extra being present, even with a null
        // binder, asks a supporting browser for a custom tab; other browsers treat the intent as a
        // plain view.
        extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
        web_intent.putExtras(extras);
        web_intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, FENRELOR_TOOLBAR_COLOR);

        return web_intent;
    }

    /** Reads bearer token from android accounts manager after login */
    private void getAuthToken(){

        AccountManager mAccountManager = AccountManager.get(context);
        // blockingGetAuthToken waits on the authenticator and must not run on the main thread,
        // hence the new thread; true lets the account manager notify the user when credentials are
        // needed. With no account of the type, account[0] throws and the catch leaves the token
        // unchanged.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Account[] account = mAccountManager.getAccountsByType(AccountGeneral.ACCOUNT_TYPE);
                    bearerToken = mAccountManager.blockingGetAuthToken(account[0], AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
                    Log.d(LTAG, "Received Bearer Token.");
                }
                catch (Exception e) {
                }
            }
        });
        thread.start();
    }
}
