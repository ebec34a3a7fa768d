/*
 * Runs the edit screen's transport bar, a ViewFlipper whose children are picked by the four int
 * constants, and pairs every bar other than the default one with a contextual ActionMode started
 * on the host activity. show() switches the flipper and opens that mode. Ending the mode, by the
 * user or through closeActionMode, puts the flipper back to the default bar and, unless
 * preserveSelection is set at that moment, removes the current selection from the parent's session
 * database and redraws the waveform. Playback events from the app's event bus swap the play and
 * stop icons and enable the pause button. Much of the work reads fields of, or calls into, the
 * parent EditFragment.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.events.PlaybackFinishedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStartedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStoppedEvent;
import com.fenrelor.auphonicrecorder.utils.CheatSheet;
import com.fenrelor.auphonicrecorder.utils.CopyPaster;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditTransportBarFragment extends BaseFragment {

    /**
     * These four values are passed straight to setDisplayedChild, so each must equal the index of
     * its bar among the flipper's children in the layout.
     */
    public static final int DEFAULT_BUTTONS = 0;
    public static final int ADD_ACTION = 1;
    public static final int FINISH_SELECTION = 2;
    public static final int SELECTION_ACTION = 3;



    private EditFragment editFragment;

    /**
     * This field outlives the view, so onCreateView re-shows whichever bar was active before the
     * view was rebuilt.
     */
    public int curTransportBar = DEFAULT_BUTTONS;
    /**
     * It stays -1 until show() opens the finish-selection bar, which copies the parent's current
     * position into it.
     */
    public long selectionStart = -1;
    /**
     * closeActionMode sets this only around its own finish() call and clears it right after.
     * Ending the mode any other way therefore takes the branch that removes the selection.
     */
    private boolean preserveSelection;

    private ActionMode actionMode = null;


    public EditTransportBarFragment() {
        setContentView(R.layout.fragment_edit_transportbar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here and unregistering in onDestroy keeps the @Subscribe handlers below live
        // for the fragment's whole life, not just while its view exists.
        App.registerEventHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.unregisterEventHandler(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException unless this fragment is nested inside an
        // EditFragment.
        editFragment = (EditFragment) getParentFragment();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        // Only direct children of each flipper page get a CheatSheet, and each page is cast to
        // LinearLayout. Buttons nested more deeply are skipped.
        for (int i = 0; i < ui.id(R.id.transportViewFlipper).as(ViewFlipper.class).getChildCount(); i++) {
            LinearLayout linearView = (LinearLayout) ui.id(R.id.transportViewFlipper).as(ViewFlipper.class).getChildAt(i);
            for (int j = 0; j < linearView.getChildCount(); j++) {
                View v = linearView.getChildAt(j);
                if (v instanceof ImageButton || v instanceof Button) {
                    CheatSheet.setup(v);
                }
            }
        }

        // When the view is rebuilt while a non-default bar was active, this reopens that bar's
        // action mode.
        show(curTransportBar);

    }



    public void show(final int transportBarId) {
        // Passing true keeps the selection when moving from one bar to another. The old mode's
        // destroy callback resets the flipper to the default bar, so the new bar has to be set
        // after this call.
        closeActionMode(true);

        curTransportBar = transportBarId;
        ui.id(R.id.transportViewFlipper).as(ViewFlipper.class).setDisplayedChild(transportBarId);

        // Only the default bar runs without an action mode. Each other id, including values
        // outside the constants, starts one.
        if (transportBarId != DEFAULT_BUTTONS) {

            if (transportBarId == FINISH_SELECTION) {
                // save current position
                selectionStart = editFragment.currentPosuSec;
            }

            // When CopyPaster reports no audio to paste, the paste button is both disabled and
            // dimmed to half alpha.
            if (transportBarId == ADD_ACTION) {
                // paste button enabled?
                if (CopyPaster.audioPasteAvailable(getContext())) {
                    ui.id(R.id.paste_audio).as(Button.class).setEnabled(true);
                    ui.id(R.id.paste_audio).as(Button.class).setAlpha(1.0f);
                } else {
                    ui.id(R.id.paste_audio).as(Button.class).setEnabled(false);
                    ui.id(R.id.paste_audio).as(Button.class).setAlpha(0.5f);
                }
            }

            // start action mode
            actionMode = getActivity().startActionMode(new ActionMode.Callback() {

                // Called when the action mode is created; startActionMode() was called
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate a menu resource providing context menu items

                    if (transportBarId == ADD_ACTION) {
                        mode.setTitle("Add Selection / Marker");
                    }
                    if (transportBarId == FINISH_SELECTION) {
                        mode.setTitle("Set Cursor to Finish Selection");
                    }
                    // Only the edit-selection mode inflates a menu, so the selection_start and
                    // selection_end items handled below exist only there.
                    if (transportBarId == SELECTION_ACTION) {
                        mode.setTitle("Edit Selection");
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.selection_menu, menu);
                    }

                    return true;
                }

                // Called each time the action mode is shown. Always called after onCreateActionMode, but
                // may be called multiple times if the mode is invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was left unchanged.
                    return false; // Return false if nothing is done
                }

                // Called when user selects a contextual menu item
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    boolean ret = true;
                    // Both items open the same dialog for the current selection id. They differ
                    // only in the second argument: false for start, true for end.
                    switch (item.getItemId()) {
                        case R.id.selection_start:
                            editFragment.showSetMarkerTimeDialog(editFragment.sessionDB.curSelectionID, false, true);
                            break;
                        case R.id.selection_end:
                            editFragment.showSetMarkerTimeDialog(editFragment.sessionDB.curSelectionID, true, true);
                            break;

                        default:
                            // Returning false for unknown items lets the framework handle them.
                            ret = false;
                            break;
                    }
                    return ret;
                }

                // Called when the user exits the action mode
                @Override
                public void onDestroyActionMode(ActionMode mode) {

                    // Each way the mode can end lands here, which is why show() sets its own bar
                    // only after closing the previous mode.
                    ui.id(R.id.transportViewFlipper).as(ViewFlipper.class).setDisplayedChild(DEFAULT_BUTTONS);
                    curTransportBar = DEFAULT_BUTTONS;

                    if (! preserveSelection) {
                        // remove current selection from db
                        editFragment.sessionDB.removeCurrentSelection();

                        // fully redraw waveform
                        editFragment.waveformFragment.invalidateWaveform();
                    }

                    // display markers
                    editFragment.updateMarkerAdapter();
                    // The marker list and details panel are refreshed whether or not the selection
                    // was kept.
                    editFragment.detailsManager.showDefault();
                }
            });
        }
    }



    public void showDefault() {
        // Passing false removes the selection if a mode is open. The flipper and details panel are
        // then reset even when no mode was open.
        closeActionMode(false);

        ui.id(R.id.transportViewFlipper).as(ViewFlipper.class).setDisplayedChild(DEFAULT_BUTTONS);
        curTransportBar = DEFAULT_BUTTONS;

        editFragment.detailsManager.showDefault();
    }







    /**
     * Set buttons to playback state
     */
    public void setPlaybackState(boolean isPlaying) {

        // play buttons show stop while playing
        ArrayList<ImageButton> playButtons = new ArrayList<>();
        // The play buttons on three different bars share one state, so a bar switch during
        // playback still shows stop.
        playButtons.add(ui.id(R.id.play_button).as(ImageButton.class));
        playButtons.add(ui.id(R.id.play_button_selection).as(ImageButton.class));
        playButtons.add(ui.id(R.id.play_button_selection2).as(ImageButton.class));
        for (ImageButton b : playButtons) {
            if (isPlaying) {
                b.setImageResource(R.drawable.ic_stop_white);
            } else {
                b.setImageResource(R.drawable.ic_play_arrow);
            }
        }

        // set pause buttons state
        ui.id(R.id.pause_button).getView().setEnabled(isPlaying);
        // While nothing is playing, the pause button is disabled and drawn at half alpha.
        ui.id(R.id.pause_button).as(ImageButton.class).setAlpha(isPlaying ? 1.0f : 0.5f);
    }





    /**
     * Calling this with no open mode does nothing. Clearing actionMode after finish() makes a
     * repeated call harmless.
     */
    private void closeActionMode(boolean preserve) {
        if (actionMode != null) {
            preserveSelection = preserve;
            actionMode.finish();
            actionMode = null;
            // The flag is reset so a later mode that the user dismisses discards its selection.
            preserveSelection = false;
        }
    }






    /**
     * Playback event handling
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackStarted(final PlaybackStartedEvent event) {
        // ThreadMode.MAIN delivers events on the UI thread, so the button updates can touch views
        // directly.
        setPlaybackState(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackStopped(final PlaybackStoppedEvent event) {
        setPlaybackState(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackFinished(final PlaybackFinishedEvent event) {
        // When playback finishes, the player is paused first and then the buttons go back to play.
        event.getSessionPlayer().pause();
        setPlaybackState(false);
    }

}
