package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Selections, copy and paste, cut, on the editor's 1 s recording. */
public class EditorSelectionTest extends EditorHarness {

    /** Clicks the view (e.g. an action mode item) that shows the text or, with FIND_VIEWS_WITH_CONTENT_DESCRIPTION, describes it. */
    void clickText(String text, int how) {
        ArrayList<View> found = new ArrayList<>();
        ctl.get().getWindow().getDecorView().findViewsWithText(found, text, how);
        assertTrue(text, found.get(0).performClick());
    }

    /** Answers the dialog with its positive button ("Change Time"). */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects from the playhead at share a to the waveform's tap at share b (the "Finish" button). */
    void select(float a, float b) {
        tap(a, 0);
        click(R.id.add_action);
        click(R.id.start_selection);
        tap(b, 0);
        click(R.id.finish_selection);
        assertEquals(3, edit.transportManager.curTransportBar);
    }

    /** Rows in ms: "start-end" of a cursor's rows, with "timeline_pos:" before each for audio files. */
    static String rows(Cursor c) {
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            if (c.getColumnIndex("timeline_pos") >= 0)
                b.append(ms(c, "timeline_pos")).append(':');
            b.append(ms(c, "start")).append('-').append(ms(c, "end")).append(' ');
        }
        c.close();
        return b.toString().trim();
    }

    static long ms(Cursor c, String column) {
        return Math.round(c.getLong(c.getColumnIndexOrThrow(column)) / 1000.0);
    }

    String selections() {
        return rows(AudioSessionDB.dbHelper.getMarkers(edit.sessionDB.curSessionID, 3));
    }

    String files(long session) {
        return rows(AudioSessionDB.dbHelper.getAllAudioFilesForPlayback(session));
    }

    @Test
    public void selectsToPlayheadStartAndEndAndMovesTheEnds() throws Exception {
        open(true);
        select(0.2f, 0.6f);
        assertEquals("200-600", selections());
        assertEquals(200000, edit.sessionDB.curSelectionStart, 1000);
        assertEquals(600000, edit.sessionDB.curSelectionEnd, 1000);
        // the selection menu sets an end to the playhead
        tap(0.1f, 0);
        clickText("Set start", View.FIND_VIEWS_WITH_TEXT);
        confirm();
        tap(0.9f, 0);
        clickText("Set end", View.FIND_VIEWS_WITH_TEXT);
        confirm();
        assertEquals("100-900", selections());
        assertEquals(900000, edit.sessionDB.curSelectionEnd, 1000);
        // closing the selection bar keeps the row
        clickText("Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(0, edit.transportManager.curTransportBar);
        assertEquals(-1, edit.sessionDB.curSelectionEnd);
        tap(0.6f, 0);
        click(R.id.add_action);
        click(R.id.start_selection);
        click(R.id.finish_selection_tostart);
        clickText("Done", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(0.3f, 0);
        click(R.id.add_action);
        click(R.id.start_selection);
        click(R.id.finish_selection_toend);
        assertEquals("0-600 100-900 300-1000", selections());
    }

    @Test
    public void copiesAndPastesInTheRecordingAndAsANewOne() throws Exception {
        open(true);
        long id = edit.sessionDB.curSessionID;
        select(0.2f, 0.6f);
        click(R.id.copy_selection);
        assertEquals(0, edit.transportManager.curTransportBar);
        // paste at 0.8 s: the file is split there and the copy goes between
        tap(0.8f, 0);
        click(R.id.add_action);
        assertTrue(ctl.get().findViewById(R.id.paste_audio).isEnabled());
        click(R.id.paste_audio);
        assertEquals("0:0-800 800:200-600 1200:800-1000", files(id));
        assertEquals(1400000, edit.sessionDB.curLengthuSec);
        assertEquals(1.4, wave.getCurrentViewport().right, 1e-3);
        // the home screen's menu pastes the copy as a new recording and opens it
        RecorderActivity home = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        MenuItem paste = menu.getItem(1);
        assertEquals("Paste as new recording", paste.getTitle());
        assertTrue(paste.isVisible());
        assertTrue(home.onOptionsItemSelected(paste));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), opened.getComponent().getClassName());
        long pasted = Long.parseLong(opened.getStringExtra("recId"));
        assertEquals("0:200-600", files(pasted));
        assertEquals("sine (Paste)", AudioSessionDB.dbHelper.getAudioSessionColumn(pasted, "title"));
        assertEquals(400000, AudioSessionDB.dbHelper.getAudioSessionColumnLong(pasted, "length_sec"));
    }

    @Test
    public void cutRemovesTheSelectionAndMovesTheRestUp() throws Exception {
        open(true);
        long id = edit.sessionDB.curSessionID;
        select(0.2f, 0.6f);
        click(R.id.cut_selection);
        assertEquals("0:0-200 200:600-1000", files(id));
        assertEquals(600000, edit.sessionDB.curLengthuSec);
        assertEquals("", selections());
        assertEquals(0.6, wave.getCurrentViewport().right, 1e-3);
        assertEquals(0, edit.transportManager.curTransportBar);
    }
}
