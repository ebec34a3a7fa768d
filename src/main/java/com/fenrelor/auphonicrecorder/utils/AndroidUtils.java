package com.fenrelor.auphonicrecorder.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.fenrelor.auphonicrecorder.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Useful android specific functions
 */

public abstract class AndroidUtils {

    public static final boolean isSmartphone;
    public static final boolean isTablet;

    static {
        // This runs on first use of the class, so the App instance must already exist. Small,
        // normal and undefined screen sizes count as smartphone; large and xlarge count as tablet.
        int screenSize = App.getInstance().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        int uiMode = App.getInstance().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_TYPE_MASK;
        // Both flags are false for any UI mode other than normal, such as television, car or
        // watch.
        isSmartphone = (uiMode == Configuration.UI_MODE_TYPE_NORMAL)
                && (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE);
        isTablet = (uiMode == Configuration.UI_MODE_TYPE_NORMAL)
                && (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<File> getAllAvailableFilesDirs(Context context) {
        List<File> allAvailableFilesDirs = new ArrayList<>();

        // first get the (primary) internal filesdir
        allAvailableFilesDirs.add(context.getFilesDir());

        // TargetApi only silences lint. This runtime check keeps older devices on the single-dir
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] externalFilesDirs = context.getExternalFilesDirs(null);

            // Before Lollipop the state of each dir can't be queried, so every non-null entry is
            // kept and treated as non-emulated.
            for (File f : externalFilesDirs) {
                // entries of unavailable storage devices are null
                if (f == null) continue;

                // storage might have been unmounted, if the user needs to access it
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(f))) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            Environment.isExternalStorageEmulated(f)) {
                        // emulated storage replaces the internal files dir and
                        // becomes the first entry
                        allAvailableFilesDirs.remove(context.getFilesDir());
                        allAvailableFilesDirs.add(0, f);
                    }
                    else
                        allAvailableFilesDirs.add(f);
                }
            }
        }
        else {
            File externalFilesDir = context.getExternalFilesDir(null);

            if (externalFilesDir != null) {
                // storage might have been unmounted, if the user needs to access it
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (Environment.isExternalStorageEmulated()) {
                        // emulated storage replaces the internal files dir and
                        // becomes the first entry
                        allAvailableFilesDirs.remove(context.getFilesDir());
                        allAvailableFilesDirs.add(0, externalFilesDir);
                    }
                    else
                        allAvailableFilesDirs.add(externalFilesDir);
                }
            }
        }

        return allAvailableFilesDirs;
    }
}
