// Stands in for the device's account service behind AccountManager.addAccount: as Android does, it
// finds the app's authenticator service for the account type (intent action and meta-data from
// the manifest), creates and binds it, asks its authenticator to add an account, and starts the
// sign-in screen that comes back (KEY_INTENT) from the activity passed in. The returned future
// completes when the authenticator answers with a result (e.g. when the sign-in screen finishes).
// Robolectric's own AccountManager shadow does the rest.
package device;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class AccountManagerStandIn extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Unlike Android, whose addAccount throws IllegalArgumentException at once for a null
        // accountType, this stub has no such check. A null type reaches the caller only later,
        // through the future, as an AuthenticatorException.
        Context context = RuntimeEnvironment.getApplication();
        Future future = new Future(callback, handler);
        Bundle options = addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions);
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, context.getPackageName());
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        // As on a device, the call may come from any thread: the account service (here the main
        // thread, on which a service can be built) takes it up later.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Service service = null;
                PackageManager pm = context.getPackageManager();
                for (ResolveInfo ri : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                    XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
                    for (int event = 0; xml != null && event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                        if (event == XmlResourceParser.START_TAG
                                && accountType.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType")))
                            service = Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class), bind).create().get();
                    }
                }
                if (service == null)
                    throw new AuthenticatorException("No authenticator for account type " + accountType);
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
                // The account service calls the authenticator as the system, which holds ACCOUNT_MANAGER.
                ShadowBinder.CallingIdentity system = ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).build();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(system.getPid(), system.getUid(), "android.permission.ACCOUNT_MANAGER");
                ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(system);
                try {
                    authenticator.addAccount(new Response(future, activity), accountType, authTokenType, requiredFeatures, options);
                } finally {
                    ShadowBinder.setCallingIdentityForCurrentThread(caller);
                }
            } catch (Exception e) {
                future.setException(e instanceof AuthenticatorException ? e : new AuthenticatorException(e));
            }
        });
        return future;
    }

    // The authenticator's answer: a sign-in screen to start, a result, or an error.
    static class Response extends IAccountAuthenticatorResponse.Stub {
        private final Future future;
        private final Activity activity;

        Response(Future future, Activity activity) {
            this.future = future;
            this.activity = activity;
        }

        @Override
        public void onResult(Bundle result) {
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null)
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
            else
                future.set(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            future.setException(errorCode == AccountManager.ERROR_CODE_CANCELED
                    ? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
        }
    }

    static class Future extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            super(() -> null);
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void set(Bundle result) {
            super.set(result);
        }

        @Override
        public void setException(Throwable t) {
            super.setException(t);
        }

        @Override
        protected void done() {
            if (callback != null)
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            return getResult(-1, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // Unlike Android, whose future throws IllegalStateException when getResult is called
            // on the main thread before the result is ready, this stub has no such check and
            // simply waits.
            try {
                return timeout < 0 ? get() : get(timeout, unit);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof OperationCanceledException)
                    throw (OperationCanceledException) e.getCause();
                throw (AuthenticatorException) e.getCause();
            } catch (InterruptedException | TimeoutException | CancellationException e) {
                throw new OperationCanceledException(e);
            }
        }
    }
}
