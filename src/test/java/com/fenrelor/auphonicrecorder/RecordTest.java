/*
 * Exercises the record screen through its buttons, menu, keys and back handling: recording with
 * pauses and chapters then saving into the editor, discarding on back or home, input before the
 * recording service connects, and renaming and rotating. Each test builds the activity with
 * start() or its own controller, which sets the shared rec field the helpers read; the session is
 * reached through the record fragment's sessionDB. Timing waits on the on-screen clock, except
 * where waitMillis must let real time pass.
 */
package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.audioengine.AudioDecoder;
import com.fenrelor.auphonicrecorder.fragments.RecordFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The record screen. */
public class RecordTest extends AppHarness {
    /**
     * Activity under test; set by start() or directly by a test, and read by every helper below.
     */
    private RecordActivity rec;

    private ActivityController<RecordActivity> start() {
        // Microphone permission is granted first so the screen can record without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class).setup();
        rec = c.get();
        return c;
    }

    private String text(int id) {
        return ((TextView) rec.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        rec.findViewById(id).performClick();
    }

    private static void press(int button) {
        // Clicks a button of the most recent dialog, then runs the main looper so work the click
        // posted is done before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioSessionDB db() {
        // Looked up on each call, since start() may have replaced rec with a new activity.
        return ((RecordFragment) rec.getSupportFragmentManager().findFragmentById(R.id.RecordFragment)).sessionDB;
    }

    private static void waitMillis(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is 5 s longer than the wait, so the wait ends by the deadline passing rather
        // than by timing out.
        waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    @Test
    public void recordPauseResumeSaveWithChapters() throws Exception {
        start();
        click(R.id.rec_button);
        // Recording has started: the button now offers pause.
        assertEquals("Pause", text(R.id.rec_button));
        click(R.id.rec_add_chapter);
        // A second chapter at the very same recorded time would be refused, so the key comes a second later.
        waitFor(() -> text(R.id.rec_time).equals("00:01"), 5000);
        // The volume-up key adds the second chapter.
        rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        click(R.id.rec_button);
        assertEquals("Resume", text(R.id.rec_button));
        // Save is offered once recording is paused.
        assertEquals(View.VISIBLE, rec.findViewById(R.id.rec_save).getVisibility());
        // While paused for 1.2 s the clock must stay at 00:01, so paused time is not counted.
        waitMillis(1200);
        assertEquals("00:01", text(R.id.rec_time));
        click(R.id.rec_button);
        waitFor(() -> text(R.id.rec_time).equals("00:02"), 5000);
        click(R.id.rec_button);
        click(R.id.rec_save);
        waitFor(rec::isFinishing, 5000);

        AudioSessionDB db = db();
        Intent edit = shadowOf(rec).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is asked to open this session, its id passed as a string extra.
        assertEquals(String.valueOf(db.curSessionID), edit.getStringExtra("recId"));
        // Both chapters, from the button and from the key, are listed.
        assertEquals(2, ((ListView) rec.findViewById(R.id.markers_listview)).getCount());
        AudioDecoder audio = new AudioDecoder(db.getFirstFilename());
        audio.scanInputFile();
        // Two recording stretches, each ending once the clock shows the next second: about 2.25 s
        // in all, accepted from 2.0 to 2.5 s.
        assertEquals(2.25, audio.extractedDuration / 1e6, 0.25);
        // The stored session length must match the decoded file within 100000 µs, 0.1 s.
        assertEquals(audio.extractedDuration, db.getLengthuSec(db.curSessionID), 100000);
    }

    @Test
    public void backDiscardsRecording() {
        start();
        long empty = db().curSessionID;
        // With nothing recorded, back closes the screen at once.
        rec.onBackPressed();
        assertTrue(rec.isFinishing());
        // The empty session's title column reads back as an empty string.
        assertEquals("", AudioSessionDB.dbHelper.getAudioSessionColumn(empty, "title"));

        start();
        click(R.id.rec_button);
        // Records until the clock shows anything, then stops.
        waitFor(() -> !text(R.id.rec_time).isEmpty(), 5000);
        click(R.id.rec_button);
        long id = db().curSessionID;
        String file = db().getFirstFilename();
        rec.onBackPressed();
        // With audio recorded, back first asks for confirmation instead of closing.
        assertFalse(rec.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rec.isFinishing());
        assertEquals("", AudioSessionDB.dbHelper.getAudioSessionColumn(id, "title"));
        // Confirming also removes the recorded file.
        assertFalse(new File(file).exists());
    }

    @Test
    public void homeClosesAnEmptyRecording() {
        start();
        long empty = db().curSessionID;
        // The up button, with nothing recorded, closes the screen without a dialog.
        shadowOf(rec).clickMenuItem(android.R.id.home);
        assertTrue(rec.isFinishing());
        assertEquals("", AudioSessionDB.dbHelper.getAudioSessionColumn(empty, "title"));
    }

    @Test
    public void chapterKeysBackAndCloseBeforeTheServiceConnects() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without visible() the main looper has not yet run the service connection.
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class).create().start().resume();
        rec = c.get();
        long empty = db().curSessionID;
        click(R.id.rec_add_chapter);
        // Chapter inputs and back arrive before the connection exists; the test passes only if
        // none of them throws.
        rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        rec.onBackPressed();
        assertTrue(rec.isFinishing());
        assertEquals("", AudioSessionDB.dbHelper.getAudioSessionColumn(empty, "title"));
        c.pause().stop().destroy();
        // After destroy exactly one service connection has been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void renameAndRotate() {
        ActivityController<RecordActivity> c = start();
        shadowOf(rec).clickMenuItem(R.id.edit_title);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.change_title_text)).setText("Interview");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Interview", rec.getTitle().toString());
        // The rename is stored in the session row, not only shown as the activity title.
        assertEquals("Interview", AudioSessionDB.dbHelper.getAudioSessionColumn(db().curSessionID, "title"));

        // The rotate item toggles: first to reverse portrait, then back to portrait.
        shadowOf(rec).clickMenuItem(R.id.record_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, rec.getRequestedOrientation());
        shadowOf(rec).clickMenuItem(R.id.record_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rec.getRequestedOrientation());
        c.pause().stop().destroy();
    }
}
