/*
 * Walks one recording from the home screen through the record screen and back: the list gains a
 * row with the recording's title and metadata, and tapping that row starts the editor, which shows
 * the same title and draws its waveform. The home activity is paused while the record screen runs
 * and resumed after the save, and the row count is compared across that pause.
 */
package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A recording made from the launcher is listed, and a tap opens it in the editor. */
public class HomeScreenTest extends AppHarness {
    @Test
    public void newRecordingIsListedAndOpensInEditor() {
        // The record screen needs the microphone permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RecorderActivity> home = Robolectric.buildActivity(RecorderActivity.class).setup();
        ListView list = home.get().findViewById(R.id.recordings_list);
        // Row count before recording; after resume it must be exactly one more.
        int before = list.getCount();
        home.get().findViewById(R.id.new_recording).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused for the record screen and resumed after the save; the new row is expected
        // only after that resume.
        home.pause();
        RecordActivity rec = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        TextView time = rec.findViewById(R.id.rec_time);
        rec.findViewById(R.id.rec_button).performClick();
        // Records until the clock reads 00:01, adds one chapter, stops and saves; the activity
        // finishing marks the save as done.
        waitFor(() -> time.getText().toString().equals("00:01"), 5000);
        rec.findViewById(R.id.rec_add_chapter).performClick();
        rec.findViewById(R.id.rec_button).performClick();
        rec.findViewById(R.id.rec_save).performClick();
        waitFor(rec::isFinishing, 5000);
        String title = rec.getTitle().toString();

        home.resume();
        assertEquals(before + 1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Default recording format is 48 kHz mono; the single chapter is the one added above.
        assertEquals("00:01, 48kHz, Mono, 1 chapter", ((TextView) row.findViewById(R.id.metadata)).getText().toString());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("internal_intent", false));

        // The editor is built from the intent the row started, so it opens the same session and
        // shows its title.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        assertEquals(title, edit.getTitle().toString());
        // The waveform is the first shape the view draws, in its data colour.
        View wave = edit.findViewById(R.id.waveform_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // The view needs a layout size before it can draw; 400 × 200 matches the bitmap.
        wave.layout(0, 0, 400, 200);
        wave.draw(canvas);
        assertEquals(edit.getColor(R.color.colorPrimary), shadowOf(canvas).getDrawnPathPaint(0).getColor());
    }
}
