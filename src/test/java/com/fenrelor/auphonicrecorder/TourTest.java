package com.fenrelor.auphonicrecorder;

import static com.fenrelor.auphonicrecorder.EditorEditingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The editor's first-run hint, the help tour, and reset tips on the home screen. */
public class TourTest extends AppHarness {

    /** The hint overlay shown on the activity, or null. */
    static ViewGroup overlay(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ViewGroup content = a.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof MaterialShowcaseView ? (ViewGroup) last : null;
    }

    /** The overlay's text; its dismiss button is pressed. */
    static String dismiss(Activity a) {
        ViewGroup box = (ViewGroup) overlay(a).getChildAt(0);
        String text = ((TextView) box.getChildAt(0)).getText().toString();
        ((Button) box.getChildAt(1)).performClick();
        return text;
    }

    @Test
    public void hintsAndTour() throws Exception {
        EditActivity act = open(app);
        assertEquals("Click Menu / Show Help for an audio editor introduction!", dismiss(act));
        assertNull(overlay(act));
        act = open(app);
        assertNull(overlay(act));

        shadowOf(act).clickMenuItem(R.id.edit_tips);
        ViewFlipper bar = act.findViewById(R.id.transportViewFlipper);
        String steps = "";
        // Each hint in turn; dismissing it moves the transport bar on as the tour shows.
        for (int i = 0; i < 8; i++)
            steps += dismiss(act).split(" ")[0] + bar.getDisplayedChild() + " ";
        assertEquals("Zoom0 Click1 Create2 Set3 Now0 Click0 Long1 Paste0 ", steps);
        assertNull(overlay(act));

        Activity home = Robolectric.setupActivity(RecorderActivity.class);
        shadowOf(home).clickMenuItem(3);
        act = open(app);
        assertEquals("Click Menu / Show Help for an audio editor introduction!", dismiss(act));
    }

    @Test
    public void tourWhileTheListShowsNoRow() throws Exception {
        EditActivity first = open(app);
        dismiss(first);
        // The volume page stays shown over a rotation, so the marker list is never laid out.
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, first.getIntent()).setup();
        waitFor(() -> frag(c.get()).playService != null, 5000);
        for (int id : new int[]{R.id.add_action, R.id.start_selection, R.id.finish_selection, R.id.edit_volumeeffects}) {
            c.get().findViewById(id).performClick();
            frag(c.get()).setPlaybackPosition(500000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        c.recreate();
        waitFor(() -> frag(c.get()).playService != null, 5000);
        shadowOf(c.get()).clickMenuItem(R.id.edit_tips);
        assertEquals("Zoom and scroll waveform horizontally and vertically.", dismiss(c.get()));
    }
}
