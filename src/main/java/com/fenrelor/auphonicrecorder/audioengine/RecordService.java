/*
 * Runs one FenrelorRecorder for the current session as a bound service. setupRecorder must come
 * first: it chooses the format, channel count and samplerate, creates the recorder on the
 * session's first filename and calls its start. startRecording, pauseRecording and stopRecording
 * then drive the recorder, and a notification that reopens RecordActivity is shown while
 * recording. saveRecording passes the recorder's sample count, samplerate and channels to the
 * session database. The query methods return neutral values while no recorder exists.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.RecordActivity;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.File;

/*
 *  Service to run the recording in background
 */

public class RecordService extends Service {

    /**
     * onBind returns this binder, so same-process clients call the service object directly.
     */
    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    protected AudioSessionDB sessionDB = null;
    protected FenrelorRecorder recorder = null;

    private NotificationManager notificationManager = null;
    private int NOTIFICATION_ID = 13202;
    boolean notificationShown = false;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The format is AAC only when curFormat equals "aac", and WAV otherwise. The channel count is
     * parsed from the pref_recordingChannels string preference, which defaults to "1", so a
     * non-numeric value throws and is printed by the catch. If anything throws before the
     * constructor returns, recorder keeps its previous value.
     */
    public void setupRecorder(AudioSessionDB asdb) {
        sessionDB = asdb;

        try {
            // start recorder
            AudioEncoder.EncodingFormat recFormat = AudioEncoder.EncodingFormat.WAV;
            if (sessionDB.curFormat.equals("aac"))
                recFormat = AudioEncoder.EncodingFormat.AAC;
            // check recording channels:
            int channels = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(sessionDB.context).getString("pref_recordingChannels", "1"));
            // get device samplerate:
            int samplerate = Auphonicer.getSamplerate(this);
            // create recorder
            recorder = new FenrelorRecorder(new File(sessionDB.getFirstFilename()), recFormat, samplerate, channels);
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a recorder; otherwise the recorder is told to record and then the
     * notification is posted.
     */
    public void startRecording() {
        if (recorder == null)
            return;
        recorder.startRecording();
        showRecordingNotification();
    }

    /**
     * The notification is removed even when there is no recorder, so pause, stop and cleanup each
     * leave it hidden.
     */
    public void pauseRecording() {
        if (recorder != null)
            recorder.pauseRecording();
        hideRecordingNotification();
    }

    public void stopRecording() {
        if (recorder != null)
            recorder.stopRecording();
        hideRecordingNotification();
    }

    /**
     * Reads currentSample, RECORDER_SAMPLERATE and channels straight from the recorder's fields;
     * without a recorder nothing is saved.
     */
    public void saveRecording() {
        if (recorder != null)
            sessionDB.saveRecording(recorder.currentSample, recorder.RECORDER_SAMPLERATE, recorder.channels);
    }

    public void cleanupRecorder() {
        if (recorder != null)
            recorder.cleanupRecorder();
        hideRecordingNotification();
    }

    /**
     * Without a recorder the result is a one-element array holding 0.0, so callers can still read
     * index 0.
     */
    public double[] getPeak() {
        if (recorder != null)
            return recorder.getPeak();
        else
            return new double[]{0.0};
    }

    public long getRecordedTime() {
        if (recorder != null)
            return recorder.getRecordedTime();
        else
            return 0;
    }

    /**
     * True only once currentSample reaches 64: a count of 63 gives false and 64 gives true. No
     * recorder also gives false.
     */
    public boolean haveRecorded() {
        return (recorder != null && recorder.currentSample >= 64);
    }

    private void showRecordingNotification() {
        if (!notificationShown) {
            Context context = getApplicationContext();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_mic_white_18dp)
                    .setContentTitle("Fenrelor Recorder")
                    .setContentText("Recording activated");

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(context, RecordActivity.class);

            // FLAG_ONE_SHOT lets this pending intent be sent only once. FLAG_UPDATE_CURRENT makes
            // an existing matching pending intent take on this intent's extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            // Cached so hideRecordingNotification can cancel the same id.
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            notificationShown = true;
        }
    }

    private void hideRecordingNotification() {
        if (notificationManager != null && notificationShown) {
            notificationManager.cancel(NOTIFICATION_ID);

            notificationShown = false;
        }
    }


}
