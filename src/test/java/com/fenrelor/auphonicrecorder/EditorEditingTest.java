/*
 * Drives the editor through Robolectric on a freshly imported one-second 440 Hz sine and checks
 * each edit by what the user would see or hear. Static helpers open the activity, advance the
 * paused main looper, answer the latest dialog and trigger marker-list action-mode items. Every
 * test calls open() first, because act and f are set only there. Audio edits are checked by
 * rendering the session to WAV, decoding it back to samples and measuring RMS over time windows.
 * Marker list edits are checked as the joined visible texts of each row.
 */
package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.audioengine.AudioAnalyzer;
import com.fenrelor.auphonicrecorder.audioengine.AudioDecoder;
import com.fenrelor.auphonicrecorder.audioengine.SessionRenderer;
import com.fenrelor.auphonicrecorder.audiowaveform.WaveformView;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ShortBuffer;
import java.time.Duration;

/** The editor's edits: add silence, volume effects, the marker list, delete and restore. */
public class EditorEditingTest extends AppHarness {
    EditActivity act;
    EditFragment f;

    /** Imports a 1 s sine as the app does with a shared file, analyses it and opens it in the editor. */
    static EditActivity open(Context app) throws Exception {
        AudioSessionDB db = new AudioSessionDB(app);
        db.newAudioFromFile(Uri.fromFile(sineWav(new File(app.getCacheDir(), "sine.wav"), 1, 44100, 1, 440)));
        // The analysis runs synchronously here, so the session's length and peaks exist before the
        // editor opens.
        new AudioAnalyzer(db).run();
        // The session id travels as a string extra, built by concatenating the numeric
        // curSessionID with an empty string.
        EditActivity a = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)
                .putExtra("recId", "" + db.curSessionID).putExtra("internal_intent", true)).setup().get();
        // Polls for up to 5 s until the fragment's player service is connected, so later steps act
        // on a ready editor.
        waitFor(() -> frag(a).playService != null, 5000);
        return a;
    }

    static EditFragment frag(EditActivity a) {
        return (EditFragment) a.getSupportFragmentManager().findFragmentById(R.id.EditFragment);
    }

    void open() throws Exception {
        act = open(app);
        f = frag(act);
    }

    static void idle() {
        // Advances the paused main looper by 500 ms, which runs posted tasks and any delayed ones
        // falling due in that window, such as dialog and action mode updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's field (if text is given) and presses its positive button. */
    static void ok(String text) {
        // With null the field keeps its prefilled value, as the marker and confirmation dialogs in
        // the tests rely on.
        if (text != null) ((EditText) dialog().findViewById(R.id.edittext)).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Checks a row of the marker list, as a long tap does, and chooses an item of its action mode. */
    void rowAction(int pos, int item) {
        f.markerListview.setItemChecked(pos, true);
        // The idle lets the action mode appear before its menu is used.
        idle();
        f.actionMode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The texts the marker list shows, row by row. */
    String rows() {
        StringBuilder b = new StringBuilder();
        Adapter a = f.markerListview.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, f.markerListview);
            // Only visible views are appended, so a marker row reads like "Marker 1 00:00.250 | "
            // while a file row also shows its end time.
            for (int id : new int[]{R.id.title, R.id.selectionTitle, R.id.time, R.id.timeEnd}) {
                TextView t = v.findViewById(id);
                if (t.getVisibility() == View.VISIBLE) b.append(t.getText()).append(' ');
            }
            b.append("| ");
        }
        return b.toString();
    }

    static short[] decode(File file) throws Exception {
        // 1 << 22 = 4,194,304 shorts, about 95 s of 44.1 kHz mono; a longer render would overflow
        // the buffer in put.
        ShortBuffer out = ShortBuffer.allocate(1 << 22);
        new AudioDecoder(file.getPath()) {
            public void audioCallback(short[] a) { out.put(a); }
        }.run();
        // position() counts the samples written; flip then lets get copy exactly that many.
        short[] s = new short[out.position()];
        out.flip();
        out.get(s);
        return s;
    }

    /** The session rendered to WAV as the export does. */
    short[] render() throws Exception {
        // commit() writes synchronously, so the renderer created next already reads the WAV
        // format.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", "wav").commit();
        SessionRenderer r = new SessionRenderer(f.sessionDB, false, true);
        r.render();
        return decode(r.exportFile);
    }

    /** RMS between two times in seconds, relative to the test tone's. */
    static double rms(short[] s, double from, double to) {
        double sum = 0;
        // Seconds become sample indices at 44100 Hz, e.g. 0.05 to 0.45 s gives samples 2205 to
        // 19845.
        int a = (int) (from * 44100), b = (int) (to * 44100);
        for (int i = a; i < b; i++) sum += s[i] * (double) s[i];
        // 7071 is about 10000/√2, the RMS of a sine peaking at 10000, so the tone measures 1,
        // silence 0 and a -20 dB gain 0.1.
        return Math.sqrt(sum / (b - a)) / 7071;
    }

    /** Selects from..to on the transport bar, as the user does with the playhead. */
    void select(long from, long to) {
        // Positions are in microseconds, e.g. 500000 is 0.5 s.
        f.setPlaybackPosition(from);
        click(R.id.add_action);
        click(R.id.start_selection);
        f.setPlaybackPosition(to);
        click(R.id.finish_selection);
    }

    @Test
    public void addSilence() throws Exception {
        open();
        f.setPlaybackPosition(500000);
        click(R.id.add_action);
        click(R.id.add_silence);
        ok("0.5");
        short[] s = render();
        // Half a second of silence inserted at 0.5 s gives 66150 samples, allowed to be off by up
        // to 2048.
        assertEquals(1.5 * 44100, s.length, 2048);
        // Each window keeps 0.05 s from the edges at 0.5 and 1.0 s; the tone's second half now
        // plays from 1.0 to 1.5 s.
        assertEquals(1, rms(s, 0.05, 0.45), 0.05);
        assertEquals(0, rms(s, 0.55, 0.95), 0.01);
        assertEquals(1, rms(s, 1.05, 1.45), 0.05);
    }

    @Test
    public void volumeEffects() throws Exception {
        open();
        select(0, 500000);
        click(R.id.edit_volumeeffects);
        View details = f.detailsManager.getView();
        Switch on = details.findViewById(R.id.gainSwitch);
        // Opening the volume effects on a selection already shows the gain as switched on.
        assertTrue(on.isChecked());
        View start = f.detailsManager.getChildFragmentManager().findFragmentById(R.id.startGainSlider).getView();
        ((EditText) start.findViewById(R.id.seekbar_value)).setText("-20");
        short[] s = render();
        assertEquals(0.1, rms(s, 0.05, 0.4), 0.01);
        assertEquals(1, rms(s, 0.6, 0.95), 0.01);
        // The fade-in ramps from the -20 dB start up to full level, so the start is quiet and the
        // end of the selection loud; the fade-out reverses this.
        details.findViewById(R.id.volumeFadeInButton).performClick();
        s = render();
        assertTrue(rms(s, 0, 0.1) < 0.2 && rms(s, 0.35, 0.45) > 0.7);
        details.findViewById(R.id.volumeFadeOutButton).performClick();
        s = render();
        assertTrue(rms(s, 0, 0.1) > 0.6 && rms(s, 0.35, 0.45) < 0.25);
        // Switching gain off returns the whole second to unity.
        on.performClick();
        s = render();
        assertEquals(1, rms(s, 0, 0.95), 0.01);
    }

    /** Y of the first maximum of the waveform's outline as drawn. */
    static float firstMaxY(WaveformView wave) {
        Canvas canvas = new Canvas();
        wave.draw(canvas);
        // Reads the y of the first point of the first path drawn on the canvas.
        return shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints().get(0).getY();
    }

    @Test
    public void fadeDrawnZoomedOut() throws Exception {
        open();
        select(0, 1000000);
        click(R.id.edit_volumeeffects);
        f.detailsManager.getView().findViewById(R.id.volumeFadeOutButton).performClick();
        View start = f.detailsManager.getChildFragmentManager().findFragmentById(R.id.startGainSlider).getView();
        ((EditText) start.findViewById(R.id.seekbar_value)).setText("-6");
        WaveformView wave = act.findViewById(R.id.waveform_view);
        float first = firstMaxY(wave);
        // 10 px wide, each column merges 15 peak blocks; the fade makes the first one the loudest
        wave.layout(0, 0, 10, wave.getHeight());
        // After the relayout and a redraw the first maximum must stay within half a pixel of its
        // full-width height.
        assertEquals(first, firstMaxY(wave), 0.5);
    }

    @Test
    public void markerList() throws Exception {
        open();
        f.setPlaybackPosition(250000);
        click(R.id.add_action);
        click(R.id.add_marker);
        ok(null);
        // A file row shows the share of the file used and its timeline start and end.
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | Marker 1 00:00.250 | ", rows());
        f.markerListview.setItemChecked(1, true);
        idle();
        // While the action mode is open, the list shows only the checked row, and the title counts
        // the checked markers.
        assertEquals("Marker 1 00:00.250 | ", rows());
        assertEquals("1 Marker", f.actionMode.getTitle());
        f.actionMode.getMenu().performIdentifierAction(R.id.chap_edit, 0);
        idle();
        ok("Intro");
        f.setPlaybackPosition(600000);
        // chap_time moves the marker to the playhead, 600000 µs, shown as 00:00.600.
        rowAction(1, R.id.chap_time);
        ok(null);
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | Intro 00:00.600 | ", rows());
        rowAction(1, R.id.chap_delete);
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | ", rows());
        // The snackbar's action brings the deleted marker back with its new name and time.
        act.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | Intro 00:00.600 | ", rows());
        // The marker shown in the file row's recycled view: a tap on its time goes to the marker.
        Adapter a = f.markerListview.getAdapter();
        View row = a.getView(1, a.getView(0, null, f.markerListview), f.markerListview);
        row.findViewById(R.id.time).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        f.setPlaybackPosition(0);
        // Clicking the row seeks from 0 to the marker's 600000 µs.
        f.markerListview.performItemClick(row, 1, a.getItemId(1));
        assertEquals(600000, f.currentPosuSec);
    }

    @Test
    public void fileObjects() throws Exception {
        open();
        select(400000, 600000);
        click(R.id.cut_selection);
        // Cutting 0.4 to 0.6 s splits the file into 0–40% and 60–100%, the second moved up to
        // start at 0.4 s.
        assertEquals("WAV File: 0% -> 40% 00:00.000 00:00.400 | WAV File: 60% -> 100% 00:00.400 00:00.800 | ", rows());
        rowAction(0, R.id.chap_info);
        String shown = "";
        for (int id : new int[]{R.id.filename, R.id.format, R.id.samplerate, R.id.channels, R.id.length})
            shown += ((TextView) dialog().findViewById(id)).getText() + " ";
        assertEquals("sine.wav WAV 44100 Hz 1 00:01.000 ", shown);
        ok(null);
        // Extending the first row to the file's end makes it 0–100%, pushing the second row to
        // 1.0–1.4 s.
        rowAction(0, R.id.chap_to_end);
        ok(null);
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | WAV File: 60% -> 100% 00:01.000 00:01.400 | ", rows());
        // Extending the second row to the file's start gives it the whole file, so it spans
        // 1.0–2.0 s.
        rowAction(1, R.id.chap_to_start);
        ok(null);
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | WAV File: 0% -> 100% 00:01.000 00:02.000 | ", rows());
    }

    @Test
    public void deleteAndRestore() throws Exception {
        open();
        select(0, 300000);
        click(R.id.cut_selection);
        // Cutting the first 0.3 s leaves 30–100% of the file, over 0.0–0.7 s.
        assertEquals("WAV File: 30% -> 100% 00:00.000 00:00.700 | ", rows());
        shadowOf(act).clickMenuItem(R.id.edit_restore);
        assertEquals("WAV File: 0% -> 100% 00:00.000 00:01.000 | ", rows());
        // The path is read before the delete, so its removal can be checked afterwards.
        File file = new File(f.sessionDB.getFirstFilename());
        shadowOf(act).clickMenuItem(R.id.edit_delete);
        ok(null);
        assertTrue(act.isFinishing());
        // No session row remains for the deleted recording's id.
        assertEquals(0, AudioSessionDB.dbHelper.getAudioSession(f.sessionDB.curSessionID).getCount());
        assertFalse(file.exists());
    }
}
