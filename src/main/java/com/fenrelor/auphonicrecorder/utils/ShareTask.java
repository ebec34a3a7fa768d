/*
 * Renders the edit session to a file on a background thread, showing a circular progress overlay,
 * and then hands the file to a share chooser. The constructor changes views, so the task has to be
 * created on the UI thread. doInBackground holds a partial wake lock for the whole render. It
 * polls renderer.getCurrentPosition every 250 ms through a Timer and posts the percentage to the
 * UI thread while the blocking render() runs. onPostExecute hides the overlay, then either deletes
 * the output or shares it. onCancelled deletes the output and releases the timer and the wake
 * lock.
 */
package com.fenrelor.auphonicrecorder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class ShareTask extends AsyncTask<Void, Void, Boolean> {
    private EditFragment editFragment;
    private Timer renderPositionTimer = null;
    private PowerManager.WakeLock wakeLock=null;

    private static final String LTAG = "ShareTask";
    /**
     * This request code is passed to startActivityForResult with the chooser, so the fragment can
     * recognise the result when it returns.
     */
    public static final int SHAREACT_CODE = 162;

    public ShareTask(EditFragment editFragment) {
        this.editFragment = editFragment;

        editFragment.findViewById(R.id.analyse_progress).setVisibility(View.VISIBLE);
        TextView tv = (TextView) editFragment.findViewById(R.id.analyse_text);
        editFragment.waveformFragment.ui.id(R.id.analysisProgressBar).as(CircularProgressBar.class).setProgress(0);
        tv.setText("Rendering Audio File ...");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // acquire a partial wake lock so that the CPU keeps running while rendering
        wakeLock = ((PowerManager)editFragment.getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenrelorShareWakelock");
        wakeLock.acquire();

        boolean renderSuccess;
        try {
            renderPositionTimer = new Timer();
            final int timerQueryFrequency = 250; //in ms

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // get the current render position
                    long currentPosuSec = editFragment.renderer.getCurrentPosition();

                    if (currentPosuSec >= 0) {
                        // Progress is the position as a percentage of the session length. For
                        // example, 30,000,000 µs out of 120,000,000 µs gives 25.0. The animation
                        // lasts one polling interval, so the bar moves smoothly between polls.
                        // Negative positions are skipped.
                        final double renderProgress = ((double) currentPosuSec * 100) / editFragment.sessionDB.curLengthuSec;
                        editFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editFragment.waveformFragment.ui.id(R.id.analysisProgressBar).as(CircularProgressBar.class).setProgressWithAnimation((float) renderProgress, timerQueryFrequency);
                            }
                        });
                    }
                }
            };
            // start the timer (to poll for the current render position every t ms)
            renderPositionTimer.schedule(timerTask, 0, timerQueryFrequency);
            // render() blocks until the file is written. The timer is cancelled only after it
            // returns, so polling covers the whole render.
            editFragment.renderer.render();
            renderSuccess = true;

            // kill TimerTask if it has not been finished yet
            if (renderPositionTimer != null) renderPositionTimer.cancel();
        } catch (Exception e) {
            Log.e(LTAG, "Could not render audio session to file!");
            e.printStackTrace();
            renderSuccess = false;
            editFragment.renderer.deleteOutputFile();

            if (renderPositionTimer != null) renderPositionTimer.cancel();
        }

        // release the wake lock
        wakeLock.release();

        return renderSuccess;
    }

    @Override
    protected void onPostExecute(Boolean renderSuccess) {
        editFragment.findViewById(R.id.analyse_progress).setVisibility(View.GONE);
        if (renderPositionTimer != null) renderPositionTimer.cancel();

        if (!renderSuccess) {
            editFragment.renderer.deleteOutputFile();
        } else {
            // share with URI and MIME type
            Uri uri = FileProvider.getUriForFile(editFragment.getActivity(), "com.fenrelor.auphonicrecorder.fileprovider", editFragment.renderer.exportFile);
            ContentResolver contentResolver = editFragment.getActivity().getContentResolver();
            String mimeType = contentResolver.getType(uri);

            // share intent with chooser
            String shareText = "Share " + uri.getLastPathSegment();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mimeType);
            // Grants the receiving app read access to the content URI, since it has no direct
            // access to the file.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            editFragment.startActivityForResult(Intent.createChooser(shareIntent, shareText), SHAREACT_CODE);
        }
    }

    @Override
    protected void onCancelled(Boolean renderSuccess) {
        Log.d(LTAG, "Rendering was cancelled");
        editFragment.renderer.deleteOutputFile();

        if (renderPositionTimer != null) renderPositionTimer.cancel();

        // The isHeld check is needed because the lock may never have been acquired, or
        // doInBackground may already have released it.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
