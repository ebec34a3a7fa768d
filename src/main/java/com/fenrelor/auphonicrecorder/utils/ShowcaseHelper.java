/*
 * Builds first-run hint overlays for the audio editor with the MaterialShowcaseView library.
 * getShowcaseText gives each Showcases constant its message, get pairs that message with a target
 * view in an unbuilt builder, and show finishes a builder as a single-use hint keyed by
 * getShowcaseStringID. presentShowcaseHelpSequence chains eight hints into a sequence. Its dismiss
 * listener clicks editor buttons and moves the playhead between steps, so each later hint finds
 * the state it describes. resetShowcase clears every stored single-use record.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.audiowaveform.WaveformView;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.fragments.EditTransportBarFragment;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ShowcaseHelper {

    /**
     * The key is the prefix plus the enum constant name, e.g. "FenrelorEditHelpPASTE_AUDIO", so
     * renaming a constant makes its hint appear again.
     */
    public static String getShowcaseStringID(Showcases showcase){
        return "FenrelorEditHelp" + showcase;
    }

    /**
     * Hint identifiers. The tour order is set by the addSequenceItem calls, not by the order here,
     * and the names feed the stored single-use keys.
     */
    public enum Showcases {
        HELP_INTRO, WAVEFORM_INTRO, EDIT_BUTTON,
        SELECTION_INTRO, SELECTION_END, SELECTION_EDIT,
        LISTVIEW_NAVIGATION, PASTE_AUDIO, LISTVIEW_LONGTAP
    };
    /**
     * Delay in milliseconds before a hint from show appears; the help sequence uses its own 1000
     * ms config instead. It is public and not final, so any caller can change it for later hints.
     */
    public static int SHOWCASE_DELAY = 200;

    /**
     * Every constant has its own branch, so null comes back only for a null id, and get then
     * returns no builder.
     */
    public static String getShowcaseText(Showcases id){

        String showcaseMessage = null;

        if (id == Showcases.HELP_INTRO){
            showcaseMessage = "Click Menu / Show Help for an audio editor introduction!";
        }

        if (id == Showcases.WAVEFORM_INTRO){
            showcaseMessage = "Zoom and scroll waveform horizontally and vertically.";
        }

        if (id == Showcases.EDIT_BUTTON){
            showcaseMessage = "Click Edit to cut/copy/paste audio, add gain/fades or markers.";
        }

        if (id == Showcases.SELECTION_INTRO){
            showcaseMessage = "Create a selection to cut, copy or apply an audio effect.";
        }

        if (id == Showcases.SELECTION_END){
            showcaseMessage = "Set Cursor (playhead) to selection end time.";
        }

        if (id == Showcases.SELECTION_EDIT){
            showcaseMessage = "Now you can change the volume, copy or cut the selection.";
        }

        if (id == Showcases.LISTVIEW_NAVIGATION){
            showcaseMessage = "Click on start/endtime of list items for exact audio navigation.";
        }

        if (id == Showcases.LISTVIEW_LONGTAP){
            showcaseMessage = "Long tap on list items to show info, delete, restore cuts, etc.";
        }

        if (id == Showcases.PASTE_AUDIO){
            showcaseMessage = "Paste audio to cursor position (also possible between sessions).";
        }

        return showcaseMessage;
    }

    /**
     * Once singleUse has stored the key, later calls for the same id show nothing until the record
     * is reset. A null builder skips the hint, and an exception while showing is printed, not
     * rethrown.
     */
    public static void show(Showcases id, Activity parent, View targetView){

        String showcase_id = getShowcaseStringID(id);

        MaterialShowcaseView.Builder sc = get(id, parent, targetView);

        if (sc != null){
            try {
                sc.withRectangleShape(true).setTargetTouchable(true);
                sc.setDelay(SHOWCASE_DELAY).singleUse(showcase_id).show();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * The builder is returned unbuilt so callers can add shape or touch options first; touching
     * the target does not dismiss the hint, only the GOT IT button does. It is null when the text
     * or target view is null, or when the builder throws.
     */
    public static MaterialShowcaseView.Builder get(Showcases id, Activity parent, View targetView){

        String dismiss_text = "GOT IT";
        String showcase_msg = getShowcaseText(id);

        MaterialShowcaseView.Builder sc = null;

        if (showcase_msg != null && targetView != null){

            try {

                sc = new MaterialShowcaseView.Builder(parent)
                        .setDismissOnTargetTouch(false)
                        .setTarget(targetView)
                        .setDismissText(dismiss_text)
                        .setContentText(showcase_msg);

            } catch (Exception ex) { ex.printStackTrace(); }
        }

        return sc;
    }

    /**
     * Replays the editor tour on every call: the reset clears the sequence key's stored progress,
     * without which start would show nothing after the first run.
     */
    public static void presentShowcaseHelpSequence(final Activity parentActivity, final Ui ui){

        MaterialShowcaseView.resetSingleUse(parentActivity, "FenrelorEditHelpShowcase");
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(1000L);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(parentActivity,
                "FenrelorEditHelpShowcase");

        final WaveformView waveformView = ui.id(R.id.waveform_view).as(WaveformView.class);
        final EditFragment editFrag = waveformView.getEditFragment();
        final EditTransportBarFragment transportManager = editFrag.transportManager;
        final ListView markerList = (ListView) ui.id(R.id.markers_listview).getView();
        // First visible marker row, captured once before the sequence edits anything; both list
        // hints target it, or the list itself while it shows no row.
        View fileObj = markerList.getChildAt(0);
        if (fileObj == null) fileObj = markerList;

        // position is the index of the dismissed item in add order (0 is the waveform hint, 7 the
        // paste hint), and each branch prepares the editor for the hint that follows.
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener(){
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position){

                // Opening the edit actions reveals the selection button that the next hint
                // targets, and the playhead goes to 0 so the selection starts there.
                if (position == 1){
                    Button addSel = (Button) ui.id(R.id.add_action).getView();
                    addSel.performClick();
                    editFrag.setPlaybackPosition(0L);
                }
                // Starts the selection at 0, then moves the playhead to half of audioLengthuSec,
                // e.g. 60000000 becomes 30000000, where the selection will end.
                if (position == 2){
                    Button addSel = (Button) ui.id(R.id.start_selection).getView();
                    addSel.performClick();
                    editFrag.setPlaybackPosition(waveformView.audioLengthuSec / 2L);
                }
                // Closes the selection at the playhead, giving the span from 0 to the midpoint.
                if (position == 3){
                    Button endSel = (Button) ui.id(R.id.finish_selection).getView();
                    endSel.performClick();
                }
                // Copies that span so audio is ready to paste by the time the paste hint appears,
                // then restores the default transport bar.
                if (position == 4){
                    Button copySel = (Button) ui.id(R.id.copy_selection).getView();
                    copySel.performClick();
                    transportManager.showDefault();
                }
                if (position == 5){
                    if (editFrag.actionMode != null) {
                        editFrag.actionMode.finish();
                    }
                }
                // Before the paste hint, ends any action mode, reopens the edit actions so the
                // paste button shows, and puts the playhead at audioLengthuSec as the paste
                // position.
                if (position == 6){
                    if (editFrag.actionMode != null) {
                        editFrag.actionMode.finish();
                    }
                    Button addSel = (Button) ui.id(R.id.add_action).getView();
                    addSel.performClick();
                    editFrag.setPlaybackPosition(waveformView.audioLengthuSec);
                }
                if (position == 7){
                    transportManager.showDefault();
                }
            }
        });
        sequence.setConfig(config);

        // Set Builders here
        sequence.addSequenceItem(get(Showcases.WAVEFORM_INTRO, parentActivity,
                ui.id(R.id.waveform_view).getView())
                .setTargetTouchable(true)
                .withRectangleShape(true)
                .build());

        sequence.addSequenceItem(get(Showcases.EDIT_BUTTON, parentActivity,
                ui.id(R.id.add_action).getView())
                .setShapePadding(0)
                .build());

        sequence.addSequenceItem(get(Showcases.SELECTION_INTRO, parentActivity,
                        ui.id(R.id.start_selection).getView())
                        .setShapePadding(0)
                        .build());

        sequence.addSequenceItem(get(Showcases.SELECTION_END, parentActivity,
                ui.id(R.id.waveform_view).getView())
                .setTargetTouchable(true)
                .withRectangleShape(true)
                .build());

        sequence.addSequenceItem(get(Showcases.SELECTION_EDIT, parentActivity,
                ui.id(R.id.transportViewFlipper).getView())
                .withRectangleShape(true)
                .build());

        sequence.addSequenceItem(get(Showcases.LISTVIEW_NAVIGATION, parentActivity,
                fileObj).setTargetTouchable(true)
                .withRectangleShape(true)
                .build());

        sequence.addSequenceItem(get(Showcases.LISTVIEW_LONGTAP, parentActivity,
                fileObj).setTargetTouchable(true)
                .withRectangleShape(true)
                .build());

        sequence.addSequenceItem(get(Showcases.PASTE_AUDIO, parentActivity,
                ui.id(R.id.paste_audio).getView())
                .setShapePadding(0)
                .build());

        // Shows the first item only; each later one appears after the previous is dismissed, which
        // runs the listener above.
        sequence.start();
    }

    /**
     * Clears every single-use record, so each hint shown through show can appear again.
     */
    public static void resetShowcase(Context context) {
        MaterialShowcaseView.resetAll(context);
    }

}
