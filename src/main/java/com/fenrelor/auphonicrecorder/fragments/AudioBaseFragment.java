/*
 * Shows one audio session's markers, selections and audio file objects in a multi-select list, and
 * offers the dialogs that edit, retime, delete or extend them, add silence or rename the session.
 * The AudioSessionDB made in onCreate is the shared store: every dialog reads rows through its
 * dbHelper and writes changes back through it, and the MarkerAdapter shows whichever cursor
 * setMarkerViewType picks. Checking a list item narrows the list to that item's kind, and updateUi
 * then shows only the actions that fit. Subclasses supply the playhead in currentPosuSec, set
 * isRecordActivity, and override the empty hooks at the bottom, which the dialogs call after they
 * change the timeline.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.persistence.FenrelorDbContract;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;
import com.fenrelor.auphonicrecorder.utils.MarkerAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment with the marker list and dialogs shared by the audio fragments
 */
public class AudioBaseFragment extends BaseFragment {
    /**
     * Its cursor is swapped by setMarkerViewType and updateMarkerAdapter; after a swap, list
     * positions refer to the new cursor's rows.
     */
    protected MarkerAdapter markerAdapter;
    /**
     * Created in onCreate; the code here reads curSessionID, curTitle and chapterStartTimes from
     * it and does every insert, change and delete through it.
     */
    public AudioSessionDB sessionDB;

    public ListView markerListview;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; updateUi does nothing
     * while it is null.
     */
    public ActionMode actionMode;
    /**
     * Set only by the snackbar's Undo action and read in onDismissed; it is reset to false before
     * each delete snackbar so an earlier Undo cannot restore a later deletion.
     */
    private boolean have_delete_undo = false;
    /**
     * When true, the chapter view uses getMarkersBackward, and a single checked item gets the
     * reduced edit/delete menu whatever the view type.
     */
    protected boolean isRecordActivity = false;

    /**
     * Playhead in microseconds, read by the time, silence and add dialogs; the silence dialog
     * turns seconds into this unit by multiplying by 1,000,000.
     */
    public  long currentPosuSec = 0;

    /**
     * The ordinal is saved in the instance state and read back with values(), so reordering these
     * constants changes what a saved state restores to.
     */
    private enum MarkerViewType {All, Files, Chapters, Selections};
    /**
     * Null until the first setMarkerViewType call; because null differs from every constant, that
     * first call always loads a cursor.
     */
    private MarkerViewType markerViewType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every other method reads sessionDB, so it is built in the earliest lifecycle callback.
        sessionDB = new AudioSessionDB(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity title starts as the title stored for the current session.
        setActivityTitle(sessionDB.curTitle);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // The adapter starts with no cursor; setMarkerViewType loads the first one, for example
        // when onViewStateRestored runs.
        markerListview = (ListView) findViewById(R.id.markers_listview);

        markerAdapter = new MarkerAdapter(getActivity(), null, sessionDB);

        markerListview.setAdapter(markerAdapter);

        // In this mode a long press starts the contextual action mode, and the listener below
        // handles checks, menu clicks and the end of the mode.
        markerListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        markerListview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Only checking narrows the list. Unchecking keeps the current view until the
                // action mode ends.
                if (checked) {
                    Cursor c = (Cursor) markerAdapter.getItem(position);
                    try {
                        // getColumnIndexOrThrow throws when a row has no table_name column; the
                        // empty catch treats such a row as a non-file.
                        String table_name = c.getString(c.getColumnIndexOrThrow("table_name"));
                        if (table_name.equals("audiofile")) {
                            setMarkerViewType(MarkerViewType.Files);
                        }
                    } catch (Exception e) {}
                    // This runs after the file check, so a row that also has a chapter or
                    // selection type ends up in that view instead of Files.
                    try {
                        int mType = c.getInt(c.getColumnIndexOrThrow("type"));
                        switch (mType) {
                            case FenrelorDbContract.Marker.TYPE_CHAPTER:
                                setMarkerViewType(MarkerViewType.Chapters);
                                break;
                            case FenrelorDbContract.Marker.TYPE_SELECTION:
                                setMarkerViewType(MarkerViewType.Selections);
                                break;
                        }
                    } catch (Exception e) {}
                }
                // Runs on both check and uncheck so the title count and visible actions follow the
                // new checked count and view type.
                updateUi();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The first checked position is taken as the kind of the whole selection. That
                // works because the first check narrows the list to a single kind.
                long[] curIDs = markerListview.getCheckedItemIds();
                int curPos = -1;
                SparseBooleanArray mArray = markerListview.getCheckedItemPositions();
                for (int i = 0; i < mArray.size(); i++) {
                    if (mArray.valueAt(i)) {
                        curPos = mArray.keyAt(i);
                        break;
                    }
                }
                Cursor cc = (Cursor) markerAdapter.getItem(curPos);
                String table_name = "";
                try {
                    table_name = cc.getString(cc.getColumnIndexOrThrow("table_name"));
                } catch (Exception e) {}
                // Decides whether delete, the start/end actions and info act on audio file objects
                // or on markers.
                boolean haveAudioFile = table_name.equals("audiofile");

                switch (item.getItemId()) {
                    // Opens one edit dialog for each checked ID; with several checked, the dialogs
                    // stack on screen.
                    case R.id.chap_edit:
                        for (long curID : curIDs) {
                            showEditMarkerDialog(curID, false);
                        }
                        mode.finish();
                        return true;
                    // File objects are deleted only after each one's own confirmation dialog;
                    // markers below are deleted at once, with an undo offered afterwards.
                    case R.id.chap_delete:
                        if (haveAudioFile) {
                            for (long curID : curIDs) {
                                showDeleteFileDialog(curID);
                            }
                            mode.finish();
                            return true;
                        }

                        final ArrayList<Integer> delChapterTypes = new ArrayList<Integer>();
                        final ArrayList<Long> delChapterTimes = new ArrayList<Long>();
                        final ArrayList<Long> delChapterTimesEnd = new ArrayList<Long>();
                        final ArrayList<String> delChapterTitles = new ArrayList<String>();
                        for (long curID : curIDs) {
                            // Each marker's type, title, start and end are read before its row is
                            // deleted, so the snackbar's undo can rebuild it; the four lists share
                            // one index per marker.
                            Cursor c = sessionDB.dbHelper.getMarker(curID);
                            c.moveToFirst();
                            delChapterTypes.add(c.getInt(c.getColumnIndexOrThrow("type")));
                            delChapterTitles.add(c.getString(c.getColumnIndexOrThrow("title")));
                            delChapterTimes.add(c.getLong(c.getColumnIndexOrThrow("start")));
                            delChapterTimesEnd.add(c.getLong(c.getColumnIndexOrThrow("end")));
                            c.close();
                            sessionDB.deleteMarker(curID);
                        }

                        // Lets the subclass redraw its waveform without the deleted markers; the
                        // base version does nothing.
                        updateWaveformScalerValues();

                        have_delete_undo = false;
                        View v = findViewById(R.id.markers_listview);
                        String snackbarText = "Marker deleted.";
                        if (curIDs.length > 1) snackbarText = "Markers deleted.";
                        Snackbar snackbar = Snackbar
                                .make(v, snackbarText, Snackbar.LENGTH_LONG)
                                .setAction("Undo", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        have_delete_undo = true;
                                    }
                                })
                                .setCallback(new Snackbar.Callback() {

                                    // Runs on every dismissal, whether by timeout, swipe or the
                                    // action. Markers come back only if Undo was pressed, and they
                                    // are re-created with addChapter/addSelection from the saved
                                    // fields rather than restored by their old IDs. Types other
                                    // than chapter and selection are not re-added.
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        if (have_delete_undo) {
                                            for (int i = 0; i < delChapterTitles.size(); i++) {
                                                if (delChapterTypes.get(i).intValue() == FenrelorDbContract.Marker.TYPE_CHAPTER)
                                                    sessionDB.addChapter(delChapterTimes.get(i), delChapterTitles.get(i));
                                                if (delChapterTypes.get(i).intValue() == FenrelorDbContract.Marker.TYPE_SELECTION)
                                                    sessionDB.addSelection(delChapterTimes.get(i), delChapterTimesEnd.get(i), delChapterTitles.get(i));
                                            }
                                            updateMarkerAdapter();
                                        }
                                    }
                                });
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(getActivity().getBaseContext(), R.color.snackbarColor));
                        snackbar.show();

                        // Finishing the mode triggers onDestroyActionMode, which switches the list
                        // back to the All view.
                        mode.finish();
                        return true;
                    // Each checked marker gets a dialog that moves its time to the playhead.
                    case R.id.chap_time:
                        for (long curID : curIDs) {
                            showSetMarkerTimeDialog(curID, false, false);
                        }
                        mode.finish();
                        return true;
                    // File objects extend their start back to 0; markers get the start-time
                    // playhead dialog, since setEndTime is false.
                    case R.id.chap_to_start:
                        if (haveAudioFile) {
                            for (long curID : curIDs) {
                                extendFileObject(curID, true);
                            }
                        } else {
                            for (long curID : curIDs) {
                                showSetMarkerTimeDialog(curID, false, false);
                            }
                        }
                        mode.finish();
                        return true;
                    // Same as the start action, but file objects extend to their full length and
                    // markers change their end time.
                    case R.id.chap_to_end:
                        if (haveAudioFile) {
                            for (long curID : curIDs) {
                                extendFileObject(curID, false);
                            }
                        } else {
                            for (long curID : curIDs) {
                                showSetMarkerTimeDialog(curID, true, false);
                            }
                        }
                        mode.finish();
                        return true;
                    // Info exists only for file objects; for markers the click falls through and
                    // is not handled.
                    case R.id.chap_info:
                        if (haveAudioFile) {
                            for (long curID : curIDs) {
                                showFileInfo(curID);
                            }
                            mode.finish();
                            return true;
                        }
               }
                // Returning false reports the item as unhandled, so the action mode stays open.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Kept so updateUi can change titles and item visibility while the mode is open.
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.chapter_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                // Ending the mode brings back the full list of markers and files.
                setMarkerViewType(MarkerViewType.All);
                updateUi();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed here; updateUi changes the
                // items directly instead.
                return false;
            }
        });

        markerViewType = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the view type's ordinal under Marker_ViewType; onViewStateRestored maps it back
        // through values().
        getInstanceState().putInt("Marker_ViewType", markerViewType.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)  {
        super.onViewStateRestored(savedInstanceState);
        // With no saved bundle the view falls back to All; a bundle without the key gives ordinal
        // 0, which is also All.
        setMarkerViewType(savedInstanceState != null ? MarkerViewType.values()[savedInstanceState.getInt("Marker_ViewType", 0)] : MarkerViewType.All);
        updateUi();
    }

    /**
     * Does nothing when the type is unchanged, so each further check of the same kind does not
     * query again. Otherwise it loads the cursor for the new type from the current session into
     * the adapter.
     */
    private void setMarkerViewType(MarkerViewType newType) {
        if (markerViewType != newType) {
            markerViewType = newType;
            switch (markerViewType) {
                case All:
                    markerAdapter.changeCursor(getMarkerCursor());
                    break;
                case Files:
                    markerAdapter.changeCursor(sessionDB.dbHelper.getAllFilesForMarkerAdapter(sessionDB.curSessionID));
                    break;
                case Chapters:
                    // The record screen asks for chapters through getMarkersBackward, other
                    // screens through getMarkers.
                    if (isRecordActivity) {
                        markerAdapter.changeCursor(sessionDB.dbHelper.getMarkersBackward(sessionDB.curSessionID, FenrelorDbContract.Marker.TYPE_CHAPTER));
                    } else {
                        markerAdapter.changeCursor(sessionDB.dbHelper.getMarkers(sessionDB.curSessionID, FenrelorDbContract.Marker.TYPE_CHAPTER));
                    }
                    break;
                case Selections:
                    markerAdapter.changeCursor(sessionDB.dbHelper.getMarkers(sessionDB.curSessionID, FenrelorDbContract.Marker.TYPE_SELECTION));
                    break;
            }
        }
    }


    /**
     * Sets the action-mode title and which of the six menu items show, based on the checked count,
     * the view type and isRecordActivity. Info is hidden first and shown again only for a single
     * file object.
     */
    private void updateUi() {
        if (actionMode != null) {
            MenuItem whole_item = actionMode.getMenu().findItem(R.id.chap_time);
            MenuItem edit_item = actionMode.getMenu().findItem(R.id.chap_edit);
            MenuItem del_item = actionMode.getMenu().findItem(R.id.chap_delete);
            MenuItem start_item = actionMode.getMenu().findItem(R.id.chap_to_start);
            MenuItem end_item = actionMode.getMenu().findItem(R.id.chap_to_end);
            MenuItem info_item = actionMode.getMenu().findItem(R.id.chap_info);
            info_item.setVisible(false);
            int nrChecked = markerListview.getCheckedItemCount();
            if (nrChecked == 1) {
                if (isRecordActivity) {
                    actionMode.setTitle("1 Marker");
                    whole_item.setVisible(false);
                    edit_item.setVisible(true);
                    del_item.setVisible(true);
                    start_item.setVisible(false);
                    end_item.setVisible(false);
                } else if (markerViewType == MarkerViewType.Files) {
                    actionMode.setTitle("1 File Object");
                    long fileStart, fileEnd, fileLength;
                    try {
                        // The file row's start, end and length decide which extend actions make
                        // sense; if reading it fails, the method returns with the other items left
                        // as they were.
                        Cursor cc = sessionDB.dbHelper.getAudioFile(markerListview.getCheckedItemIds()[0]);
                        cc.moveToFirst();
                        fileStart = cc.getLong(cc.getColumnIndexOrThrow("start"));
                        fileEnd = cc.getLong(cc.getColumnIndexOrThrow("end"));
                        fileLength = cc.getLong(cc.getColumnIndexOrThrow("length"));
                        cc.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Extending the start means moving it toward 0, so it is offered only when
                    // start > 0. Likewise the end is offered only when end < length; e.g. start
                    // 2,000,000, end equal to length shows only the start action.
                    if (fileStart > 0) {
                        start_item.setTitle("Extend File Object Start");
                        start_item.setVisible(true);
                    } else start_item.setVisible(false);
                    if (fileEnd < fileLength) {
                        end_item.setTitle("Extend File Object End");
                        end_item.setVisible(true);
                    } else end_item.setVisible(false);
                    whole_item.setVisible(false);
                    edit_item.setVisible(false);
                    del_item.setVisible(true);
                    info_item.setVisible(true);
                } else if (markerViewType == MarkerViewType.Chapters) {
                    actionMode.setTitle("1 Marker");
                    whole_item.setVisible(true);
                    edit_item.setVisible(true);
                    del_item.setVisible(true);
                    start_item.setVisible(false);
                    end_item.setVisible(false);
                } else if (markerViewType == MarkerViewType.Selections) {
                    actionMode.setTitle("1 Selection");
                    whole_item.setVisible(false);
                    edit_item.setVisible(true);
                    del_item.setVisible(true);
                    start_item.setTitle("Change Start Time to Playhead");
                    start_item.setVisible(true);
                    end_item.setTitle("Change End Time to Playhead");
                    end_item.setVisible(true);
                } else {
                    // A single checked item that did not narrow the view, so it is still All, gets
                    // no actions and the mode ends.
                    actionMode.finish();
                }
            } else {
                // Covers zero or several checked items: only delete stays visible. In the All view
                // the title is left unchanged.
                if (markerViewType == MarkerViewType.Files)
                    actionMode.setTitle(nrChecked + " File Objects");
                else if (markerViewType == MarkerViewType.Chapters)
                    actionMode.setTitle(nrChecked + " Markers");
                else if (markerViewType == MarkerViewType.Selections)
                    actionMode.setTitle(nrChecked + " Selections");
                whole_item.setVisible(false);
                edit_item.setVisible(false);
                del_item.setVisible(true);
                start_item.setVisible(false);
                end_item.setVisible(false);
            }
        }
    }

    /**
     * Subclasses may override this to change what the All view shows; updateMarkerAdapter and
     * setMarkerViewType both use it.
     */
    protected Cursor getMarkerCursor() {
        // simply show all markers AND audiofiles in Marker list
        return sessionDB.dbHelper.getAllMarkersAndFiles(sessionDB.curSessionID);
    }

    /**
     * Always reloads the All cursor, whatever view type is set.
     */
    protected void updateMarkerAdapter() {
        markerAdapter.changeCursor(getMarkerCursor());
    }

    /**
     * Adds a chapter at the given microsecond unless a chapter already starts at exactly that
     * time, in which case it returns -1. Otherwise it returns addChapter's result. The default
     * name counts the session's chapters, so with 3 already present the new one is "Marker 4".
     */
    public long addChapterMarker(long curTimeuSec) {
        long res_add = -1;
        if (!sessionDB.chapterStartTimes.contains(curTimeuSec)) {
            int curChap = sessionDB.getNrChapters(sessionDB.curSessionID) + 1;
            final String curChapName = "Marker " + curChap;

            res_add = sessionDB.addChapter(curTimeuSec, curChapName);
            updateMarkerAdapter();
        }
        return res_add;
    }

    /**
     * Prefills the session title with the cursor at its end. The dialog can only close through
     * Save or Cancel, and Save writes the title to the database and the activity.
     */
    protected void showEditTitleDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.title_edit_dialog, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);

        final EditText editText = (EditText) promptView.findViewById(R.id.change_title_text);
        editText.setText(sessionDB.curTitle);
        editText.setSelection(editText.getText().length());

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newTitle = editText.getText().toString();
                        sessionDB.setTitle(newTitle);
                        setActivityTitle(newTitle);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        // Clearing these flags after show lets the EditText take focus and the soft keyboard, and
        // the soft input mode then opens the keyboard at once.
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Negative IDs are ignored, such as the -1 addChapterMarker returns for a duplicate time. With
     * newChapter the marker has just been created, so Cancel deletes it again and an abandoned add
     * leaves no marker.
     */
    protected void showEditMarkerDialog(final long markerID, final boolean newChapter) {
        if (markerID >= 0) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View promptView = layoutInflater.inflate(R.layout.chapter_edit_dialog, null);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setView(promptView);

            Cursor c = sessionDB.dbHelper.getMarker(markerID);
            c.moveToFirst();
            int cType;
            final String chapTitle;
            final long cTimeuSec;
            // If the row lacks one of these columns, the cursor is closed and no dialog is shown.
            try {
                cType = c.getInt(c.getColumnIndexOrThrow("type"));
                chapTitle = c.getString(c.getColumnIndexOrThrow("title"));
                cTimeuSec = c.getLong(c.getColumnIndexOrThrow("start"));
            } catch (Exception e) {
                e.printStackTrace();
                c.close();
                return;
            }
            c.close();

            TextView editHeader = (TextView) promptView.findViewById(R.id.change_marker_header);
            if (newChapter) {
                editHeader.setText("Add Marker at " + Auphonicer.timeToHHMMSSmmm(cTimeuSec));
            } else {
                if (cType == FenrelorDbContract.Marker.TYPE_SELECTION)
                    editHeader.setText("Change Selection Title");
                else
                    editHeader.setText("Change Marker at " + Auphonicer.timeToHHMMSSmmm(cTimeuSec));
            }

            final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
            editText.setText(chapTitle);
            editText.setSelection(editText.getText().length());

            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String newTitle = editText.getText().toString();
                            // Passes the stored start time back unchanged, so only the title is
                            // edited.
                            sessionDB.changeMarker(markerID, cTimeuSec, newTitle);
                            updateMarkerAdapter();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (newChapter) {
                                sessionDB.deleteMarker(markerID);
                                updateMarkerAdapter();
                            }
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Asks for a duration in seconds to insert as silence at the current playhead; the dialog
     * closes only through Add or Cancel.
     */
    protected void showAddSilenceDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.addsilence_dialog, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);

        TextView editHeader = (TextView) promptView.findViewById(R.id.addsilence_header);
        editHeader.setText("Add Silence at " + Auphonicer.timeToHHMMSSmmm(currentPosuSec));

        final EditText editText = (EditText) promptView.findViewById(R.id.edittext);
        editText.setHint("duration in seconds");

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Seconds become microseconds: "1.5" gives 1.5 × 1,000,000 =
                            // 1,500,000. Empty or non-numeric text throws inside the try, so
                            // nothing is added.
                            long duration = (long) (Float.parseFloat(editText.getText().toString()) * 1000.0f * 1000.0f);
                            addSilence(duration);
                        } catch (Exception e) { e.fillInStackTrace(); }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Inserts the silence at the playhead, then calls the reInitPlayer hook so a subclass can
     * rebuild playback for the changed timeline.
     */
    protected void addSilence(long duration) {
        sessionDB.addSilence(currentPosuSec, duration);
        reInitPlayer();
    }

    /**
     * For a selection it moves either the start or the end to the playhead and keeps the other
     * value from the row; for any other type it moves the single time. With setNewSelection, the
     * active selection is also set to the new range and the waveform is refreshed. Example:
     * selection 1,000,000–5,000,000, playhead 3,000,000 and setEndTime true give
     * 1,000,000–3,000,000.
     */
    public void showSetMarkerTimeDialog(final long markerID, final boolean setEndTime, final boolean setNewSelection) {
        // The cursor stays open past this method because the Change Time handler reads start or
        // end from it when clicked; it is closed when the dialog goes away.
        final Cursor c = sessionDB.dbHelper.getMarker(markerID);
        c.moveToFirst();
        final int cType = c.getInt(c.getColumnIndexOrThrow("type"));
        final String cTitle = c.getString(c.getColumnIndexOrThrow("title"));
        String msg = "";
        if (cType == FenrelorDbContract.Marker.TYPE_SELECTION) {
            if (!setEndTime)
                msg += "Change start time of Selection to current Playhead position?";
            else
                msg += "Change end time of Selection to current Playhead position?";
        } else {
            msg += "Change time of Marker \"" + cTitle + "\" to current Playhead position?";
        }
        msg += "\n\nCurrent Playhead: " + Auphonicer.timeToHHMMSSmmm(currentPosuSec);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Change Time", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (cType == FenrelorDbContract.Marker.TYPE_SELECTION) {
                    if (!setEndTime)  {
                        long cEnd = c.getLong(c.getColumnIndexOrThrow("end"));
                        sessionDB.changeMarker(markerID, currentPosuSec, cEnd, cTitle);
                        if (setNewSelection) {
                            sessionDB.setSelection(currentPosuSec, cEnd, markerID);
                            updateWaveformScalerValues();
                        }
                    } else  {
                        long cStart = c.getLong(c.getColumnIndexOrThrow("start"));
                        sessionDB.changeMarker(markerID, cStart, currentPosuSec, cTitle);
                        if (setNewSelection) {
                            sessionDB.setSelection(cStart, currentPosuSec, markerID);
                            updateWaveformScalerValues();
                        }
                    }
                }
                else
                    sessionDB.changeMarker(markerID, currentPosuSec, cTitle);
                updateMarkerAdapter();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // Cancel, back and positive clicks all dismiss the dialog, so this closes the cursor on
        // every path.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                c.close();
            }
        });
        alert.show();
    }

    /**
     * Converts the file object's clip into timeline time: end = timeline_pos + (end − start). E.g.
     * timeline_pos 10,000,000, start 2,000,000, end 5,000,000 gives 10,000,000 to 13,000,000.
     */
    protected void showDeleteFileDialog(long audioFileID) {
        Cursor c = sessionDB.dbHelper.getAudioFile(audioFileID);
        c.moveToFirst();
        final long cStart = c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
        final long startTime = c.getLong(c.getColumnIndexOrThrow("start"));
        final long endTime = c.getLong(c.getColumnIndexOrThrow("end"));
        final long cEnd = cStart + (endTime - startTime);
        c.close();
        String msg = "Delete audio file snippet from " + Auphonicer.timeToHHMMSSmmm(cStart);
        msg += " to " + Auphonicer.timeToHHMMSSmmm(cEnd) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deleting works by making that span the current selection, with no marker ID
                // (-1), and handing it to the cutSelection hook; the base hook does nothing.
                sessionDB.setSelection(cStart, cEnd, -1);
                cutSelection(null);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms moving a file object's start to 0 or its end to the full file length. The message
     * shows both times and their share of the length, e.g. start 3,000,000 of 12,000,000 reads
     * "25%" to "0%".
     */
    protected void extendFileObject(final long audioFileID, final boolean extendStart) {
        Cursor c = sessionDB.dbHelper.getAudioFile(audioFileID);
        c.moveToFirst();
        final long startTime = c.getLong(c.getColumnIndexOrThrow("start"));
        final long endTime = c.getLong(c.getColumnIndexOrThrow("end"));
        final long fileLength = c.getLong(c.getColumnIndexOrThrow("length"));
        c.close();
        String msg;
        long fromTime;
        long toTime;
        if (extendStart) {
            msg = "Extend Start Time of File Object";
            fromTime = startTime;
            toTime = 0;
        } else {
            msg = "Extend End Time of File Object";
            fromTime = endTime;
            toTime = fileLength;
        }
        msg += "\nfrom " + Auphonicer.timeToHHMMSSmmm(fromTime);
        msg += " (" + (int)Math.round(100.0*fromTime / fileLength) + "%)";
        msg += " to " + Auphonicer.timeToHHMMSSmmm(toTime);
        msg += " (" + (int)Math.round(100.0*toTime / fileLength) + "%) ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Extend", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The stored file object is changed by sessionDB, then the player hook rebuilds
                // playback.
                sessionDB.extendFileObject(audioFileID, extendStart);
                reInitPlayer();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the info layout from the file row: name and absolute path, format, sample rate,
     * channels, size and length. OK needs no code because a positive button dismisses the dialog.
     */
    protected void showFileInfo(final long audioFileID) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.file_info, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView)
                .setCancelable(true)
                .setTitle("File Information")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        Cursor c = sessionDB.dbHelper.getAudioFile(audioFileID);
        c.moveToFirst();

        String fName = c.getString(c.getColumnIndexOrThrow("filename"));
        File cFile = new File(fName);
        ((TextView) promptView.findViewById(R.id.filename)).setText(cFile.getName());
        ((TextView) promptView.findViewById(R.id.path)).setText(cFile.getAbsolutePath());

        String cFormat = c.getString(c.getColumnIndexOrThrow("format"));
        ((TextView) promptView.findViewById(R.id.format)).setText(cFormat.toUpperCase());

        long cSR = c.getLong(c.getColumnIndexOrThrow("samplerate"));
        ((TextView) promptView.findViewById(R.id.samplerate)).setText(cSR + " Hz");

        long cChan = c.getLong(c.getColumnIndexOrThrow("channels"));
        ((TextView) promptView.findViewById(R.id.channels)).setText(cChan + "");

        long cSize = c.getLong(c.getColumnIndexOrThrow("filesize"));
        ((TextView) promptView.findViewById(R.id.size)).setText(Auphonicer.fileSizeString(cSize));

        long cLength = c.getLong(c.getColumnIndexOrThrow("length"));
        ((TextView) promptView.findViewById(R.id.length)).setText(Auphonicer.timeToHHMMSSmmm(cLength));

        c.close();

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void setActivityTitle(String title)
    {
        getActivity().setTitle(title);
    }

    /**
     * Empty hooks that the dialogs and the delete action call after changes; subclasses override
     * them to refresh the waveform, rebuild the player and cut the selected span.
     */
    public void updateWaveformScalerValues() {}
    protected void reInitPlayer() {}

    public void cutSelection(View cView) {return;}
}
