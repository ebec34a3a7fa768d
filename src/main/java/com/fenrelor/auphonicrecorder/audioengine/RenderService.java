/*
 * Renders a recording to an export file as a queued background job. onStartCommand runs on the
 * main thread: it opens the recording named by the recId extra in a new AudioSessionDB and builds
 * a SessionRenderer. It files that renderer under the intent and then hands the intent to the
 * IntentService queue. onHandleIntent runs on the worker thread, one intent at a time, and takes
 * the prepared renderer back out. It holds a partial wake lock while render runs and reports
 * through one notification id: a progress bar refreshed from a Timer thread, then a result or an
 * error notification.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.Toast;

import com.fenrelor.auphonicrecorder.EditActivity;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class RenderService extends IntentService {
    protected static final String LTAG = "RenderService";

    /**
     * Session id of the recording being rendered, copied in onHandleIntent and placed in the error
     * notification's EditActivity intent.
     */
    private long audioSessionID;
    /**
     * Set for each job in onHandleIntent; the Timer task reads sessionDB and renderer from its own
     * thread while render runs.
     */
    protected AudioSessionDB sessionDB;
    protected SessionRenderer renderer = null;
    // Renderers prepared on the main thread, each kept for the intent that onHandleIntent receives
    // later, as requests queue up while one renders.
    private final Map<Intent, SessionRenderer> preparedRenderers = new ConcurrentHashMap<>();

    protected PowerManager.WakeLock wakeLock;

    private NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    private int NOTIFICATION_ID = 34902;

    /**
     * Polls render progress; a new one is created for each job and cancelled after render returns
     * or throws.
     */
    private Timer renderPositionTimer = null;

    public RenderService() {
        super("RenderService");
    }

    /**
     * When the extras lack recId, getLong gives 0. A failure while opening the recording or
     * building the renderer only shows a toast and stores nothing for this intent, so
     * onHandleIntent later skips it. The super call is what enqueues the intent, and it runs
     * whether preparation succeeded or not.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long recId = intent.getExtras().getLong("recId");
        SessionRenderer newRenderer = null;

        try {
            AudioSessionDB db = new AudioSessionDB(this);
            db.openRecording(recId);

            //define the filename of the rendered audiofile
            newRenderer = new SessionRenderer(db, false, false);
            preparedRenderers.put(intent, newRenderer);

            Toast.makeText(this, "Start Rendering of " + newRenderer.exportFile.getName() + " ...",Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // newRenderer is still null when the failure happened before or inside the
            // SessionRenderer constructor, so the toast falls back to the numeric recId.
            String name = (newRenderer != null) ? newRenderer.exportFile.getName() : String.valueOf(recId);
            Toast.makeText(this, "Not possible to render " + name + " ...",Toast.LENGTH_SHORT).show();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the same intent object that onStartCommand stored the renderer under, so remove
     * finds it; an intent with no prepared renderer is ignored. renderer, sessionDB and
     * audioSessionID are overwritten for each job, since the worker handles queued intents one
     * after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        renderer = preparedRenderers.remove(intent);
        if (renderer != null) {
            sessionDB = renderer.sessionDB;
            audioSessionID = sessionDB.curSessionID;
            createRenderNotification();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running for the whole render; it is released on
            // both the success path and the failure path.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenrelorRenderWakelockTag");
            wakeLock.acquire();

            try {
                renderPositionTimer = new Timer();

                final int timerQueryFrequency = 500; // in ms
                // Runs at once and then every 500 ms on the Timer's thread, and skips negative
                // positions. Progress is position times 100 divided by the session length:
                // 2,500,000 of 10,000,000 microseconds gives 25.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        long currentPosuSec = renderer.getCurrentPosition();
                        if (currentPosuSec >= 0) {
                            double renderProgress = ((double) currentPosuSec) * 100.0 / (double) sessionDB.curLengthuSec;
                            updateRenderProgressNotification((int) renderProgress);
                        }
                    }
                };
                renderPositionTimer.schedule(timerTask, 0, timerQueryFrequency);

                // Blocks this worker thread until rendering ends, while the timer keeps updating
                // the notification.
                renderer.render();

                // The timer is cancelled before the result notification is posted, so no scheduled
                // progress update follows it.
                if (renderPositionTimer != null)
                    renderPositionTimer.cancel();

                showResultNotification();
            } catch (Exception e) {
                e.printStackTrace();
                showErrorNotification("Could not render output file " + renderer.exportFile.getPath());

                if (renderPositionTimer != null)
                    renderPositionTimer.cancel();

                Thread.currentThread().interrupt();
                renderer.deleteOutputFile();

                wakeLock.release();
                return;
            }

            wakeLock.release();
        }
    }

    /**
     * Posts the notification with a 0-of-100 progress bar. The builder is kept for the update,
     * result and error methods, which change it and re-post it under the same id.
     */
    private void createRenderNotification() {
        Context context = getApplicationContext();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_track_changes_white_24dp)
                        .setContentTitle("Fenrelor Edit")
                        .setContentText("Render audio file ...");

        notificationBuilder.setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateRenderProgressNotification(int percentage) {
        notificationBuilder.setProgress(100, percentage, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void showResultNotification() {
        // A maximum of 0 with indeterminate false removes the progress bar. The message is HTML
        // holding the file name and its directory, set both as the collapsed text and as the big
        // text.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle("Fenrelor Rendering Finished");
        notificationBuilder.setSmallIcon(R.drawable.fenrelor_logo_notext);
        String msg = "Rendered file <em>" + renderer.exportFile.getName() + "</em>.<br><br>";
        msg += "Located in directory:<br><em>" + renderer.exportFile.getParent() + "</em>";
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(Html.fromHtml(msg)));
        notificationBuilder.setContentText(Html.fromHtml(msg));
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void showErrorNotification(String errorMsg) {
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle("Fenrelor Render Error");
        notificationBuilder.setContentText(errorMsg);
        notificationBuilder.setSmallIcon(R.drawable.ic_error_white_24dp);

        //create intent to open the recording in the editor:
        Intent edit_intent = new Intent(this, EditActivity.class);
        // recId is sent as a string, and internal_intent as true, for EditActivity to read.
        edit_intent.putExtra("recId", String.valueOf(audioSessionID));
        edit_intent.putExtra("internal_intent", true);

        // Tapping the error notification opens EditActivity on the recording that failed.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        edit_intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
