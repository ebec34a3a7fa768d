/*
 * Reads and writes the recording directory under the pref_path key of the injected
 * SharedPreferences. The constructor injects its own fields, so it needs the App injector to exist
 * already.
 */
package com.fenrelor.auphonicrecorder;

import android.content.SharedPreferences;

import com.fenrelor.auphonicrecorder.utils.AndroidUtils;

import java.io.File;

import javax.inject.Inject;

public class Settings {
    public static final String RECORDING_PATH = "pref_path";

    @Inject
    private App app;

    @Inject
    private SharedPreferences preferences;

    public Settings() {
        App.inject(this);
    }

    public String getRecordingPath() {
        // Index 0 of the directory list is the location labelled Internal in the settings screen,
        // and serves as the fallback.
        String internalPath = AndroidUtils.getAllAvailableFilesDirs(app).get(0).getAbsolutePath();
        String path = preferences.getString(RECORDING_PATH, null);
        // A stored path that no longer exists on the device falls back to internal storage, such
        // as one on a removed card.
        if (path != null && new File(path).exists()) {
            return path;
        } else {
            return internalPath;
        }
    }

    public void setRecordingPath(String path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(RECORDING_PATH, path);
        // commit writes synchronously and notifies registered change listeners, so a following
        // getRecordingPath sees the new value.
        editor.commit();
    }

}
