/*
 * Imports two WAV files the way another app would hand them over, one shared through a content Uri
 * and one opened by file Uri, and checks that each becomes a session: title from the file name,
 * sample rate, channel count and length read from the audio, and a byte-for-byte copy placed in
 * the recording folder. Each case opens a fresh editor from its intent and waits until the
 * analysis progress view is gone before reading the session.
 */
package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** An audio file shared (SEND, as a content Uri) or opened (VIEW, as a file) by another app becomes a recording. */
public class ImportTest extends AppHarness {
    @Test
    public void audioFileFromAnotherAppBecomesARecording() throws Exception {
        File dir = new File(app.getCacheDir(), "other-app");
        dir.mkdirs();
        File shared = sineWav(new File(dir, "Interview.wav"), 1, 44100, 2, 440);
        Uri content = Uri.parse("content://other.app.files/audio/Interview.wav");
        // Robolectric's content resolver serves the content Uri from a stream of the shared file.
        shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(shared));
        // A second file differing in rate, channels and length, so each value below is checked
        // against two distinct inputs.
        File opened = sineWav(new File(dir, "Talk.wav"), 0.5, 22050, 1, 440);
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, content);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "audio/wav");

        // Each case: intent, source file, expected title, sample rate, channels, length in
        // seconds; e.g. the SEND case is 1 s of stereo at 44100 Hz titled Interview.
        Object[][] cases = {{send, shared, "Interview", 44100, 2, 1.0}, {view, opened, "Talk", 22050, 1, 0.5}};
        for (Object[] c : cases) {
            EditActivity edit = Robolectric.buildActivity(EditActivity.class, (Intent) c[0]).setup().get();
            // Import analysis runs in the background; waits up to 30 s for its progress view to be
            // hidden.
            waitFor(() -> edit.findViewById(R.id.analyse_progress).getVisibility() == View.GONE, 30000);
            AudioSessionDB db = ((EditFragment) edit.getSupportFragmentManager().findFragmentById(R.id.EditFragment)).sessionDB;
            assertEquals(c[2], edit.getTitle().toString());
            assertEquals(c[2], AudioSessionDB.dbHelper.getAudioSessionColumn(db.curSessionID, "title"));
            assertEquals((int) c[3], db.getSamplerate(db.curSessionID));
            assertEquals((int) c[4], AudioSessionDB.dbHelper.getAudioSessionColumnLong(db.curSessionID, "channels"));
            // Length is stored in µs; 0.5 s is 500000 µs, accepted within ±0.05 s.
            assertEquals((double) c[5], db.getLengthuSec(db.curSessionID) / 1e6, 0.05);
            File copy = new File(db.getFirstFilename());
            assertEquals(new File(db.settings.getRecordingPath()), copy.getParentFile());
            // The copy must equal the source byte for byte, so the import copies the file without
            // re-encoding it.
            assertArrayEquals(Files.readAllBytes(((File) c[1]).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }
}
