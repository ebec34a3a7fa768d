/*
 * Hosts the edit screen's WaveformView and keeps its playhead in step with the session player.
 * init connects the view to the session database and the parent EditFragment, restores the
 * position and viewport saved when the view was last destroyed, and reads the peak files. If that
 * read throws, AnalyzeAudioTask builds the peaks in the background, reopens the recording and
 * reads again. During playback a Timer polls the player and redraws only on change, and seek
 * events write the same position field directly.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.audioengine.AudioAnalyzer;
import com.fenrelor.auphonicrecorder.audiowaveform.WaveformView;
import com.fenrelor.auphonicrecorder.events.PlaybackSeekedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStartedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStoppedEvent;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.ShowcaseHelper;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditWaveformFragment extends BaseFragment {

    private EditFragment editFragment;
    private AudioSessionDB sessionDB;

    private WaveformView waveformView;

    /**
     * Created on each playback-start event, then cancelled and set back to null on stop.
     */
    private Timer playbackPositionTimer;
    /**
     * The poll and the seek handler share this last drawn position, so a seek leaves the next poll
     * with nothing to redraw. init reapplies it only when it is above zero.
     */
    private long previousPosition;
    /**
     * Captured in onDestroyView and reapplied by init. Being non-null also makes init pass false
     * to readPeakFiles.
     */
    private RectF previousViewport;



    public EditWaveformFragment() {
        setContentView(R.layout.fragment_edit_waveform);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        editFragment = (EditFragment) getParentFragment();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);

        // init looks up the same view again through findViewById, replacing this reference.
        waveformView = ui.id(R.id.waveform_view).as(WaveformView.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // save viewport
        previousViewport = waveformView.getCurrentViewport();
    }


    public WaveformView getWaveformView() {
        return waveformView;
    }

    @Subscribe
    public void onPlaybackStarted(final PlaybackStartedEvent event) {

        // The Subscribe has no thread mode, so this runs on the posting thread. The timer then
        // fires on its own thread every 50 ms, about 20 times a second, and hands each poll to the
        // UI thread, where seeks write the same position and viewport.
        playbackPositionTimer = new Timer();

        // Each tick only posts work to the view, so the player is read and the view drawn on the
        // UI thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                waveformView.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentPosuSec = event.getSessionPlayer().getCurrentPosition();

                        // While the player is paused the position stays equal, so no redraw is
                        // requested.
                        if (currentPosuSec != previousPosition) {
                            previousPosition = currentPosuSec;
                            waveformView.setCurrentPosition(currentPosuSec);
                            invalidateWaveform();
                        }
                    }
                });
            }
        };
        // A delay of 0 makes the first poll happen at once; later polls follow every 50 ms.
        playbackPositionTimer.schedule(timerTask, 0, 50);


    }

    @Subscribe
    public void onPlaybackStopped(final PlaybackStoppedEvent event) {
        // The null check turns a stop without a start, or a second stop, into a no-op.
        if (playbackPositionTimer != null) {
            playbackPositionTimer.cancel();
            playbackPositionTimer = null;
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackSeeked(PlaybackSeekedEvent event) {
        final long currentPosuSec = event.getSessionPlayer().getCurrentPosition();
        previousPosition = currentPosuSec;
        waveformView.setCurrentPosition(currentPosuSec);
        // This only schedules a redraw rather than drawing right away.
        waveformView.postInvalidate();
    }














    public void init(final AudioSessionDB sessionDB) {

        this.sessionDB = sessionDB;
        // The database and parent fragment must be passed to the view before any peaks are read.
        waveformView = (WaveformView) findViewById(R.id.waveform_view);
        waveformView.setAudioSessionDB(sessionDB);
        waveformView.setEditFragment(editFragment);

        // A saved position of 0 counts as none and is not reapplied.
        if (previousPosition > 0) {
            waveformView.setCurrentPosition(previousPosition);
        }

        if (previousViewport != null) {
            waveformView.setCurrentViewport(previousViewport);
        }


        // try to read peak files, or do a new analysis
        try {
            // true is passed only when no viewport was saved, such as on the first load. Any
            // exception is taken to mean the peaks are missing or unreadable, so a new analysis
            // starts.
            waveformView.readPeakFiles(previousViewport == null);
        } catch (Exception e) {
            Log.w(getLogTag(), "Could not read peaks file - try new analysis.");
            ui.id(R.id.analyse_progress).getView().setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.analyse_text)).setText("Analyzing Audio Waveform ...");
            AnalyzeAudioTask task = new AnalyzeAudioTask();
            task.execute();
        }

        // show user intro
        ShowcaseHelper.show(ShowcaseHelper.Showcases.HELP_INTRO, getActivity(), waveformView);
    }


    public void invalidateWaveform() {
        waveformView.postInvalidate();
    }

    public void updateScalerValues() {
        waveformView.updateScalerValues();
    }

    public void updatePeakFiles() {
        waveformView.updatePeakFiles();
    }













    /**
     * background task for analyzing the session's audio
     */
    private class AnalyzeAudioTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Left null when acquisition fails, so the release below is skipped.
         */
        protected PowerManager.WakeLock wakeLock = null;

        @Override
        protected Boolean doInBackground(Void... params) {

            // try to acquire wakelock
            try {
                // Any failure here, including getActivity() returning null, is caught and only
                // logged, and the analysis then runs without a wake lock.
                PowerManager powerManager = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AnalyzeAudioWakelock");
                this.wakeLock.acquire();
            } catch (Exception e) {
                Log.e(getLogTag(), "Could not acquire wake lock!");
                this.wakeLock = null;
                e.printStackTrace();
            }


            // Only an exception from the analyzer turns this false.
            boolean success = true;

            // analyze the file
            try {
                AudioAnalyzer analyzer = new AudioAnalyzer(sessionDB);


                // register update callback
                analyzer.registerProgressCallback(new AudioAnalyzer.AnalysisProgressCallback() {
                    @Override
                    public void onProgress(final double percAnalyzed) {

                        // Progress arrives on the analysis thread, but the progress bar must be
                        // updated on the UI thread; a closed screen just leaves it undrawn.
                        waveformView.post(new Runnable() {
                            @Override
                            public void run() {
                                ui.id(R.id.analysisProgressBar).as(CircularProgressBar.class).setProgress((float) percAnalyzed);
                            }
                        });

                    }
                });

                // analyze file
                analyzer.run();
            } catch (Exception e) {
                Log.e(getLogTag(), "Could not analyze file - giving up!");
                success = false;
                e.printStackTrace();
                // On failure a recording flagged by the parent as newExternalFile has all its
                // session data deleted.
                if (editFragment.newExternalFile) {
                    // delete all session data
                    sessionDB.deleteRecording(sessionDB.curSessionID);
                }
            }


            // release wakelock
            if (wakeLock != null) {
                // The lock is released on both success and failure, because analysis exceptions
                // are caught above.
                wakeLock.release();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress overlay is hidden whatever the result.
            findViewById(R.id.analyse_progress).setVisibility(View.GONE);

            // reload waveform and continue
            if (result) {
                try {
                    // On success the recording is reopened before the peaks are read with true, as
                    // on a first load, and then the markers are refreshed. Failures here are only
                    // logged.
                    sessionDB.openRecording(sessionDB.curSessionID);
                    waveformView.readPeakFiles(true);

                    // update marker adapter
                    editFragment.updateMarkerAdapter();
                } catch (Exception e) {
                    Log.e(getLogTag(), "Could not read analyzed peak file in AnalyzeAudioTask!");
                    e.printStackTrace();
                }
            }
        }



    }



}
