/*
 * Lists the saved recording sessions, opens one in EditActivity when it is tapped, and starts
 * RecordActivity for a new recording once audio recording permission is granted. It also offers
 * settings, paste and tip reset in the options menu. onCreate builds the shared web tab and the
 * database, and onResume gives the list a fresh cursor and rebuilds the menu. The list click and
 * the paste item both go through openRecording, which passes the session id to the editor as a
 * string extra.
 */
package com.fenrelor.auphonicrecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;
import com.fenrelor.auphonicrecorder.utils.CopyPaster;
import com.fenrelor.auphonicrecorder.utils.RecordingsAdapter;
import com.fenrelor.auphonicrecorder.utils.ShowcaseHelper;
import com.fenrelor.auphonicrecorder.webservice.FenrelorCustomTab;

/**
 * The launcher: the list of recordings, a new recording and the main menu
 */

public class RecorderActivity extends AppCompatActivity {

    /**
     * The permission request code and the menu ids are compared in different callbacks, so sharing
     * the value 1 does not mix them up.
     */
    private static final int PERM_RECORD = 1;
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_PASTE = 2;
    private static final int MENU_TIPS = 3;

    /**
     * Read by FenrelorUploadService to build the link of its result notification.
     */
    public static FenrelorCustomTab fenrelorWeb;

    private AudioSessionDB sessionDB;
    private RecordingsAdapter recordingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);

        // Each onCreate replaces the static field, so it always holds the tab of the latest
        // activity instance.
        fenrelorWeb = new FenrelorCustomTab(this);
        sessionDB = new AudioSessionDB(this);
        // Quietly, so that the web menu knows the recordings uploaded before this start.
        sessionDB.queryProductionsList();

        // With a null cursor the list stays empty until onResume supplies the first cursor.
        recordingsAdapter = new RecordingsAdapter(this, null, sessionDB);
        ListView recordingsList = (ListView) findViewById(R.id.recordings_list);
        recordingsList.setAdapter(recordingsAdapter);
        // The item id is the session's _id.
        recordingsList.setOnItemClickListener((parent, view, position, id) -> openRecording(id));

        findViewById(R.id.new_recording).setOnClickListener(v -> newRecording());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recordings may have been made, pasted or deleted meanwhile; changeCursor closes the old one.
        recordingsAdapter.changeCursor(AudioSessionDB.dbHelper.getAudioSessions());
        // The clipboard may have changed, so the paste item is rebuilt.
        invalidateOptionsMenu();
    }

    private void openRecording(long recId) {
        Intent edit_intent = new Intent(this, EditActivity.class);
        // The editor receives the id as a String under "recId", not as a long; internal_intent
        // marks the start as coming from this list rather than from an imported file.
        edit_intent.putExtra("recId", String.valueOf(recId));
        edit_intent.putExtra("internal_intent", true);
        startActivity(edit_intent);
    }

    private void newRecording() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, RecordActivity.class));
        } else {
            // The answer arrives in onRequestPermissionsResult, which calls newRecording again, so
            // recording starts without a second tap.
            Auphonicer.askForPermissions(this, PERM_RECORD, android.Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because one permission is requested; an empty
        // grantResults, as from a cancelled dialog, does nothing.
        if (requestCode == PERM_RECORD && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            newRecording();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SETTINGS, 0, "Settings");
        // Visibility is fixed when the menu is built, so it only reflects the clipboard again
        // after invalidateOptionsMenu.
        menu.add(0, MENU_PASTE, 0, "Paste as new recording").setVisible(CopyPaster.audioPasteAvailable(this));
        menu.add(0, MENU_TIPS, 0, "Reset tips");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == MENU_PASTE) {
            // -1 when the clipboard holds no session.
            long newId = CopyPaster.newSessionFromClipboard(sessionDB);
            if (newId >= 0) {
                openRecording(newId);
            }
        } else if (item.getItemId() == MENU_TIPS) {
            ShowcaseHelper.resetShowcase(this);
        } else {
            // Ids not handled here go to the superclass, whose return value reports whether it
            // consumed the item.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
