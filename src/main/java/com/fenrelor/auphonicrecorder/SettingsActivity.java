/*
 * Hosts a PreferenceFragment that inflates the preference screen from XML and fills the
 * recording-path list. The list has one entry per available files directory, labelled with its
 * free space. While the fragment is resumed, it listens for SharedPreferences changes and keeps
 * the path summary equal to Settings.getRecordingPath. It also declares preference key constants
 * for recording channels, sample rate, and audio formats.
 */
package com.fenrelor.auphonicrecorder;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenrelor.auphonicrecorder.utils.AndroidUtils;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class SettingsActivity extends AppCompatActivity {
    public static final String RECORDING_CHANNELS = "pref_recordingChannels";
    public static final String RECORDING_SAMPLERATE = "pref_recordingSamplerate";
    public static final String RECORDING_FORMAT = "pref_audioFormat";
    public static final String EXPORT_FORMAT = "pref_exportAudioFormat";

    @Inject
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.inject(this);

        // Phones are held in portrait but may flip between the two portrait orientations by
        // sensor.
        if (AndroidUtils.isSmartphone) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Uses the framework FragmentManager because PreferenceFragment is a framework fragment,
        // not a support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested class, so the system can recreate it without an enclosing activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Inject
        private Settings settings;

        @Inject
        private SharedPreferences sharedPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed before settings is read below and before sharedPreferences is used in
            // onResume.
            App.inject(this);

            addPreferencesFromResource(R.xml.preferences);

            final ListPreference path = (ListPreference)findPreference(Settings.RECORDING_PATH);
            // Shows the effective path, which may be the internal fallback rather than the stored
            // value.
            path.setSummary(settings.getRecordingPath());

            List<File> fileList = AndroidUtils.getAllAvailableFilesDirs(getActivity());
            // Parallel arrays: index i holds the label shown to the user and the absolute path
            // that is stored.
            CharSequence values[] = new String[fileList.size()];
            CharSequence valuesValues[] = new String[fileList.size()];
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                // Stays UNKNOWN when the free-space lookup throws, so one unreadable directory
                // still gets listed.
                String freeSpaceString = "UNKNOWN";
                try {
                    long freeSpace = Auphonicer.getDeviceFreeSpace(file.getAbsolutePath());
                    freeSpaceString = Auphonicer.fileSizeString(freeSpace);
                } catch(Exception e) {}
                // Labels by position: with two directories they read Internal and External; with
                // three, Internal, External 1 and External 2.
                if (i == 0) {
                    values[i] = String.format("Internal (%s free)", freeSpaceString);
                } else {
                    if (fileList.size() == 2) {
                        values[i] = String.format("External (%s free)", freeSpaceString);
                    } else {
                        values[i] = String.format("External %d (%s free)", i, freeSpaceString);
                    }
                }
                // The stored value is this absolute path, which Settings returns as long as the
                // directory exists.
                valuesValues[i] = fileList.get(i).getAbsolutePath();
            }
            path.setEntries(values);
            path.setEntryValues(valuesValues);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so summaries update only while the screen is
            // visible.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Other keys are ignored; the summary is read back through Settings, so a missing
            // directory shows the fallback path.
            if (key.equals(Settings.RECORDING_PATH)) {
                findPreference(key).setSummary(settings.getRecordingPath());
            }
        }
    }
}
