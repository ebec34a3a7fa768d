/*
 * Drives the recording screen: it starts a new session in the database, binds to the recording
 * service, and turns button taps, volume keys and menu items into start, pause, chapter-marker and
 * save calls on that service. The service connection fills recService asynchronously, so every
 * action checks it for null before using it. Two timers started in onResume poll the service, one
 * every 100 ms for the level meter and elapsed time and one every 10 s for the remaining storage
 * time, and onStop cancels both. Saving stops and saves on a background task and then opens the
 * edit screen for the same session id.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.EditActivity;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.Settings;
import com.fenrelor.auphonicrecorder.audioengine.AudioEncoder;
import com.fenrelor.auphonicrecorder.audioengine.RecordService;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.persistence.FenrelorDbContract;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;
import com.fenrelor.auphonicrecorder.utils.LevelView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Fragment containing the actual audio recorder
 */
public class RecordFragment extends AudioBaseFragment {

    /**
     * Read in onCreateView for the channel count stored as a string under
     * "pref_recordingChannels", which defaults to "1".
     */
    @Inject private SharedPreferences preferences;
    @Inject private Settings settings;

    /**
     * Null until the bind in onCreate connects, and again after a disconnect; tap, timer and key
     * handlers skip their work while it is null.
     */
    protected RecordService recService;

    private boolean isRecording = false;
    /**
     * Last elapsed time shown on screen, so the display timer posts a UI update only when the
     * service reports a larger value.
     */
    private long recordedTime = 0;
    /**
     * Set in onCreateView from the chosen format and divides free space in
     * updateAvailableRecordingTime; onCreateView sets it before it first calls that method.
     */
    private long storageBitrate = 0; // bits per second
    private Timer displayUpdateTimer = null;
    private Timer storageUpdateTimer = null;

    boolean screenReversed = false;

    /**
     * On connect it stores the service and hands it the session database, after onCreate has
     * already created the new recording there.
     */
    private ServiceConnection recServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RecordService.LocalBinder binder = (RecordService.LocalBinder) service;
            recService = binder.getService();
            recService.setupRecorder(sessionDB);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            recService = null;
        }
    };

    /**
     * Injection runs in the constructor, so preferences and settings are set before any lifecycle
     * method reads them.
     */
    public RecordFragment() {
        setContentView(R.layout.fragment_record);

        App.inject(this);
    }

    /**
     * Activity functions
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // On API 23 and above, a missing RECORD_AUDIO grant shows a toast and asks the activity to
        // finish.
        isRecordActivity = true;

        // no point to record if we have no recording permission!
        if (Build.VERSION.SDK_INT >= 23 &&
            getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "You denied the microphone permission - we cannot record without it!",
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        // start a new recording in the DB
        sessionDB.newRecording();

        // bind to recording service
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), RecordService.class);
        // The bind goes through the application context, and onDestroy unbinds through the same
        // application object.
        getActivity().getApplication().bindService(serviceIntent, recServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recorder cleanup must come before the unbind, while the service reference is still
        // usable.
        if (recService != null)
            recService.cleanupRecorder();

        // unbind from service
        getActivity().getApplication().unbindService(recServiceConnection);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        // update recording format view
        int channels = Integer.parseInt(preferences.getString("pref_recordingChannels", "1"));
        int samplerate = Auphonicer.getSamplerate(getContext());
        // Picks the AAC bitrate constant by channel count; any count other than 1 uses the stereo
        // value.
        int aacBitrate = channels == 1 ?
                AudioEncoder.AAC_MONO_BITRATE : AudioEncoder.AAC_STEREO_BITRATE;

        String formatStrg = sessionDB.curFormat.toUpperCase();
        if(formatStrg.equals("AAC")) {
            formatStrg += " " + aacBitrate + "k";
            // The AAC bitrate is in kbit/s, so with a value of 64 this yields 64 * 1000 * 2 =
            // 128000 bits per second.
            storageBitrate = (aacBitrate * 1000) * 2;
        } else {
            // For example 44100 Hz, 1 channel and 16 bits give 705600 bits per second.
            storageBitrate = samplerate * channels * 16; // assuming 16bit for (WAV) PCM
        }
        if(channels == 1)
            formatStrg += ", Mono";
        else if(channels == 2)
            formatStrg += ", Stereo";
        else
            formatStrg += ", " + channels + " Channels";
        // Locale.ENGLISH keeps the dot as decimal separator, so a rate of 32000 reads ", 32.0kHz",
        // and 48000 with two channels of WAV gives "WAV, Stereo, 48kHz".
        if(samplerate == 44100)
            formatStrg += ", 44.1kHz";
        else if(samplerate == 48000)
            formatStrg += ", 48kHz";
        else
            formatStrg += String.format(Locale.ENGLISH, ", %.1fkHz", samplerate / 1000.0f);
        ui.id(R.id.rec_format).as(TextView.class).setText(formatStrg);


        // setup buttons
        ui.id(R.id.rec_button).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the service connects do nothing; otherwise the same button
                // toggles between start and pause.
                if(recService != null) {
                    if(!isRecording)
                        startRecording();
                    else
                        pauseRecording();
                }
            }
        });

        ui.id(R.id.rec_save).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first means updateUi and onBackPressed treat the session as
                // stopped while the end task runs.
                isRecording = false;
                // no service connected - just close
                if(recService == null) {
                    getActivity().finish();
                } else {
                    // Timers are stopped so they stop touching the service and views while it is
                    // being stopped and the screen is closed.
                    if (displayUpdateTimer != null)
                        displayUpdateTimer.cancel();
                    if (storageUpdateTimer != null)
                        storageUpdateTimer.cancel();

                    // Hiding the save button keeps it from being tapped again while the end task
                    // runs.
                    ui.id(R.id.rec_save).as(TextView.class).setVisibility(View.GONE);
                    EndRecordingTask task = new EndRecordingTask();
                    task.execute();
                }
            }
        });

        ui.id(R.id.rec_add_chapter).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker is placed at the service's current recorded time.
                if(recService != null)
                    addChapterMarker(recService.getRecordedTime());
            }
        });

        updateAvailableRecordingTime();
        updateUi();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Old timers are cancelled first so a repeated resume never leaves two polling timers
        // running; a cancelled Timer cannot be rescheduled, hence the new instances below.
        if (displayUpdateTimer != null) {
            displayUpdateTimer.cancel();
        }
        if (storageUpdateTimer != null) {
            storageUpdateTimer.cancel();
        }

        // update display timer
        displayUpdateTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if(recService != null) {
                    try {
                        // This runs on the Timer thread, so the level view is redrawn with
                        // postInvalidate, and failures are only printed to keep the timer alive.
                        ui.id(R.id.level_view).as(LevelView.class).setCurrentPeak(recService.getPeak());
                        ui.id(R.id.level_view).as(LevelView.class).postInvalidate();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    // ui update: redraw only when recorded time changed
                    final long curTime = recService.getRecordedTime();
                    // The text view may only be changed on the UI thread, so the new time is
                    // posted there, and only when it grew.
                    if(curTime > recordedTime) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRecordingTime(curTime);
                            }
                        });
                    }
                }
            }
        };
        displayUpdateTimer.schedule(timerTask, 0, 100); // every 0.1 sec

        // storage update timer: only update once every 10 seconds
        storageUpdateTimer = new Timer();
        TimerTask timerTaskStorage = new TimerTask() {
            @Override
            public void run() {
                if(recService != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateAvailableRecordingTime();
                        }
                    });
                }
            }
        };
        // First run is immediate, then every 10000 ms, since free space changes slowly.
        storageUpdateTimer.schedule(timerTaskStorage, 0, 10000);
    }

    @Override
    public void onStop() {
        // Both timers are cancelled here and recreated by the next onResume.
        displayUpdateTimer.cancel();
        storageUpdateTimer.cancel();

        super.onStop();
    }


    /**
     * Get the chapter marks cursor for the current recording
     * @return cursor for chapter marks
     */
    @Override
    protected Cursor getMarkerCursor() {
        // Returns chapter-type markers only, for the session id currently held by sessionDB.
        return AudioSessionDB.dbHelper.getMarkersBackward(sessionDB.curSessionID, FenrelorDbContract.Marker.TYPE_CHAPTER);
    }


    // change displayed screenOrientation
    private void toggleScreenOrientation() {
        // Flips between normal and upside-down portrait, with screenReversed holding the current
        // choice.
        if(screenReversed) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            screenReversed = false;
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            screenReversed = true;
        }
    }

    private void startRecording() {
        // The UI switches to the recording look before the service calls; the service saves first
        // and then starts recording.
        setIsRecording(true);
        recService.saveRecording();
        recService.startRecording();
    }

    private void pauseRecording() {
        // The service pauses first and then saves, so the saved state covers the audio recorded up
        // to the pause.
        setIsRecording(false);
        recService.pauseRecording();
        recService.saveRecording();
    }

    private void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
        updateUi();
    }

    /**
     * Three states: recording shows Pause with details and no save button; paused with time above
     * zero shows Resume and the save button; otherwise Record with details.
     */
    private void updateUi() {
        if(isRecording) {
            ui.id(R.id.rec_button).as(Button.class).setText("Pause");
            ui.id(R.id.rec_details).as(LinearLayout.class).setVisibility(View.VISIBLE);
            ui.id(R.id.rec_save).as(TextView.class).setVisibility(View.GONE);

        } else if(recService != null && recService.getRecordedTime() > 0){
            ui.id(R.id.rec_button).as(Button.class).setText("Resume");
            ui.id(R.id.rec_details).as(LinearLayout.class).setVisibility(View.GONE);
            ui.id(R.id.rec_save).as(TextView.class).setVisibility(View.VISIBLE);

        } else {
            ui.id(R.id.rec_button).as(Button.class).setText("Record");
            ui.id(R.id.rec_details).as(LinearLayout.class).setVisibility(View.VISIBLE);
            ui.id(R.id.rec_save).as(TextView.class).setVisibility(View.GONE);
        }

        // Recording uses the dedicated recording colours for action and status bars; any other
        // state uses the theme's primary colours.
        int actionBarColor;
        if(isRecording) {
            actionBarColor = getResources().getColor(R.color.recordingActionBar);
        } else {
            actionBarColor = getResources().getColor(R.color.colorPrimary);
        }

        int statusBarColor;
        if(isRecording) {
            statusBarColor = getResources().getColor(R.color.recordingStatusBar);
        } else {
            statusBarColor = getResources().getColor(R.color.colorPrimaryDark);
        }

        // change color of status bar (API 21+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colour can only be set on API 21 and above, so older devices keep their
            // default.
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }

        // change color of action bar
        ColorDrawable colorDrawable = new ColorDrawable(actionBarColor);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
    }

    private void updateRecordingTime(long curTime) {
        recordedTime = curTime;
        // The elapsed time is shown in hours, minutes and seconds form.
        ui.id(R.id.rec_time).as(TextView.class).setText(Auphonicer.timeToHHMMSS(curTime));
    }

    private void updateAvailableRecordingTime() {
        long availableBytes = Auphonicer.getDeviceFreeSpace(settings.getRecordingPath());

        // Bytes become bits and are divided by bits per second; 1000000000 free bytes at 705600
        // bit/s give 8000000000 / 705600, about 11338 s, roughly 3 h 9 min.
        double availableSec = (availableBytes * 8.0) / storageBitrate;
        ui.id(R.id.rec_availableTime).as(TextView.class).setText(
                Auphonicer.secToTimeString(availableSec));
    }


    /*********************************************************************************************
     * Key events - set chapter markers if some keys are pressed
     *********************************************************************************************/

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ans = false;

        int keyCode = event.getKeyCode();
        int action = event.getAction();
        int repeat = event.getRepeatCount();

        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only the first key-down adds a marker, so holding the key or releasing it adds
                // no more.
                if(action == KeyEvent.ACTION_DOWN && repeat == 0 && recService != null) {
                    addChapterMarker(recService.getRecordedTime());
                }
                // must return true so that volume does not change!
                ans = true;
                break;

            default:
                // Every other key is reported as unhandled so normal handling continues.
                ans = false;
        }

        return ans;
    }


    /*********************************************************************************
     * Activity navigation menu etc.
     *********************************************************************************/

    public boolean onBackPressed() {
        // Returning false lets the back navigation go ahead; returning true keeps the user on this
        // screen.
        if(!isRecording) {
            if (recService == null || !recService.haveRecorded()) {
                // still nothing recorded - we can just go back and delete this empty project
                if (sessionDB.curSessionID > 0 && sessionDB.curLengthuSec <= 0) {
                    if (recService != null)
                        recService.cleanupRecorder();
                    sessionDB.deleteRecording(sessionDB.curSessionID);
                }
                return false;

            } else {
                // there are already recordings - ask the user what to do
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Navigating back will delete your current recording.");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The session id is read into a local before the recorder cleanup
                                // and the delete.
                                long curRecording = sessionDB.curSessionID;
                                recService.cleanupRecorder();
                                sessionDB.deleteRecording(curRecording);
                                // After deleting, the dialog is dismissed and the activity closed,
                                // so no further action is taken on the deleted session.
                                dialog.cancel();
                                getActivity().finish();
                            }
                        });
                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            // While recording, back is consumed and only this hint is shown.
            Toast.makeText(getActivity(), "Please pause recording before navigating back.", Toast.LENGTH_SHORT).show();
        }

        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Entries come from the menu_record resource, handled below in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_record, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(isRecording) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button goes through the same delete and confirm logic as the back key, and
            // closes the screen when that logic lets back through.
            getActivity().onBackPressed();
        } else if(id == R.id.record_rotate_screen) {
            // Rotation and title editing are handled here and reported as consumed by the final
            // return.
            toggleScreenOrientation();
        } else if(id == R.id.edit_title) {
            showEditTitleDialog();
        } else {
            // Ids not handled here go to the base class, whose result is returned as is.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /*********************************************************************************************
     * background tasks
     *********************************************************************************************/

    /**
     * stop recording in background thread
     */
    private class EndRecordingTask  extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            // The result is passed on, and onPostExecute tells the user of a failure.
            boolean ret = true;
            try {
                // Runs off the UI thread; stopping comes before saving so the saved data includes
                // the end of the recording, and any exception turns the result into false.
                recService.stopRecording();
                recService.saveRecording();
            } catch(Exception e) {
                ret = false;
            }

            return ret;
        }

        protected void onPostExecute(Boolean ret) {
            // The edit screen opens even if stopping or saving failed, after telling the user; the
            // id is passed as a string under "recId".
            if (!ret)
                Toast.makeText(getActivity(), "Could not save the recording!", Toast.LENGTH_LONG).show();
            // finish only asks for the close, so the activity can still start the edit screen
            // right after.
            getActivity().finish();
            Intent edit_intent = new Intent(getActivity().getApplicationContext(), EditActivity.class);
            edit_intent.putExtra("recId", String.valueOf(sessionDB.curSessionID));
            edit_intent.putExtra("internal_intent", true);
            startActivity(edit_intent);
        }
    }

}
