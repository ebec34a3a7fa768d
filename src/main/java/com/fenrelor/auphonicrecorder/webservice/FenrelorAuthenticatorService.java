/*
 * Returns, on each bind, the binder of a newly created authenticator, through which the account
 * manager reaches its operations.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FenrelorAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        FenrelorAuthenticator authenticator = new FenrelorAuthenticator(this);
        return authenticator.getIBinder();
    }
}
