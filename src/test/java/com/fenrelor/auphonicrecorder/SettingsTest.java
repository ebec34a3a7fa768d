/*
 * Changes four recording settings through the real settings screen, reached from the home menu,
 * and checks they land in the default shared preferences as strings. A record screen started
 * afterwards must show the chosen format, and a short recording saved from it must sit in the
 * chosen folder as a .wav whose header carries the chosen channel count and sample rate. choose()
 * drives each list preference by clicking its row and then the value in its dialog, and reads the
 * settings field, which is set once the settings activity is built.
 */
package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.fragments.RecordFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Choices made in the settings screen are stored, and the next recording follows them. */
public class SettingsTest extends AppHarness {
    /**
     * Settings fragment under test; choose() reads it, so it must be set before the first call.
     */
    private PreferenceFragment settings;

    /** Taps the setting's row, then the value in its list dialog (which then closes; its own posted close does not run here). */
    private void choose(String key, String value) {
        // The row position is taken from the preference's order, so this expects that order to
        // match the row's place in the list.
        ListPreference pref = (ListPreference) settings.findPreference(key);
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, pref.getOrder(), 0);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
        // After the manual dismiss, idling the main looper runs pending work from the choice
        // before the next setting is chosen.
        pref.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenSettingsAreStoredAndUsed() throws Exception {
        String card = app.getExternalFilesDir(null).getAbsolutePath();
        // Makes storage at that directory read as mounted.
        ShadowEnvironment.setExternalStorageState(new File(card), Environment.MEDIA_MOUNTED);
        RecorderActivity home = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        shadowOf(home).clickMenuItem(1); // Settings
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The recording path is picked from the list by its value, the app's external files
        // directory.
        choose(Settings.RECORDING_PATH, card);
        choose(SettingsActivity.RECORDING_CHANNELS, "2");
        choose(SettingsActivity.RECORDING_SAMPLERATE, "44100");
        choose(SettingsActivity.RECORDING_FORMAT, "wav");
        // The path preference shows the chosen folder as its summary.
        assertEquals(card, settings.findPreference(Settings.RECORDING_PATH).getSummary());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(card, prefs.getString(Settings.RECORDING_PATH, null));
        assertEquals("2", prefs.getString(SettingsActivity.RECORDING_CHANNELS, null));
        assertEquals("44100", prefs.getString(SettingsActivity.RECORDING_SAMPLERATE, null));
        assertEquals("wav", prefs.getString(SettingsActivity.RECORDING_FORMAT, null));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // The record screen's format label reflects all three audio choices.
        assertEquals("WAV, Stereo, 44.1kHz", ((TextView) rec.findViewById(R.id.rec_format)).getText().toString());
        rec.findViewById(R.id.rec_button).performClick();
        // Records until the clock shows anything, then stops and saves.
        waitFor(() -> ((TextView) rec.findViewById(R.id.rec_time)).length() > 0, 5000);
        rec.findViewById(R.id.rec_button).performClick();
        rec.findViewById(R.id.rec_save).performClick();
        waitFor(rec::isFinishing, 5000);
        File file = new File(((RecordFragment) rec.getSupportFragmentManager().findFragmentById(R.id.RecordFragment)).sessionDB.getFirstFilename());
        assertEquals(new File(card), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        // Reads the canonical 44-byte little-endian WAV header.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.readFully(header.array());
        }
        // Offset 22 holds the channel count (2, stereo) and offset 24 the sample rate (44100).
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
    }
}
