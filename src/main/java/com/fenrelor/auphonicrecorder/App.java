/*
 * Keeps a static reference to the running application and builds a Feather injector from its own
 * @Provides methods in onCreate. Other classes reach both only through static helpers: inject
 * fills @Inject fields, and the event helpers wrap the default EventBus. Providers depend on each
 * other: getPreferences receives the App from getInstance, and getSettings builds a Settings whose
 * constructor calls App.inject again. So injection works only between onCreate and onTerminate,
 * which null both statics.
 */
package com.fenrelor.auphonicrecorder;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import com.fenrelor.auphonicrecorder.webservice.FenrelorCustomTab;

import javax.inject.Singleton;

import org.codejargon.feather.Feather;
import org.codejargon.feather.Provides;
import org.greenrobot.eventbus.EventBus;

/**
 * A Global Application Object for having a global Android context before Activity Object creation
 * Provides helper functions, etc.
 */

public class App extends Application {

    private static App instance;
    private static Feather feather;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run before any injection, including the Settings constructor, because inject reads
        // this field.
        feather = Feather.with(this);
        // Every start passes here, also one by another app's intent that skips the launcher.
        RecorderActivity.fenrelorWeb = new FenrelorCustomTab(this);

        // Disable Fragment messages
        FragmentManager.enableDebugLogging(false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
        feather = null;
    }

    @Singleton
    @Provides
    public static App getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException when called before onCreate or after onTerminate, since feather
     * is null then.
     */
    public static void inject(Object target) { feather.injectFields(target); }

    public static void registerEventHandler(Object target) {
        EventBus.getDefault().register(target);
    }

    public static void unregisterEventHandler(Object target) {
        EventBus.getDefault().unregister(target);
    }

    public static void postEvent(Object message) {
        EventBus.getDefault().post(message);
    }


    @Singleton
    @Provides
    public SharedPreferences getPreferences(App app) {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Singleton
    @Provides
    public Settings getSettings() {
        return new Settings();
    }

}
