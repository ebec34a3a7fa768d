/*
 * Renders a recording to a file and uploads it, with the chosen processing options, as a
 * production to the web service, reporting each stage in one notification. onHandleIntent drives
 * the whole path: it reads the extras sent by FenrelorUploadActivity and collects chapter markers
 * into text. It then renders while a timer updates progress, builds the form parameters, posts
 * them with the file and stores the returned uuid. The notification helpers all reuse the builder
 * made by createUploadNotification and the same id, so each later call replaces what is shown. A
 * partial wake lock is held from before rendering to the end and is released on the render-failure
 * path as well.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.RecorderActivity;
import com.fenrelor.auphonicrecorder.audioengine.SessionRenderer;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * onStartCommand runs on the main thread for each start and queues the intent. onHandleIntent then
 * copies its extras into fields, renders, uploads and deletes the file on the worker thread.
 */
public class FenrelorUploadService extends IntentService {
    protected static final String LTAG = "FenrelorUploadService";
    protected AudioSessionDB sessionDB;
    protected SessionRenderer renderer;

    /**
     * These fields hold the current intent's values and are overwritten by each onHandleIntent
     * call, which IntentService runs one at a time.
     */
    private long audioSessionID;
    private String apiTitle;
    private String apiPreset;
    private String apiAction;
    private boolean apiHipfilter;
    private boolean apiLeveler;
    private boolean apiNormloudness;
    private boolean apiDenoise;
    private int apiLoudnesstarget;
    private int apiDenoiseamount;
    private String apiFilename;
    private String apiChapters;
    protected PowerManager.WakeLock wakeLock;

    // Notification
    private NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * A fixed id, so render progress, upload progress, result and error all appear as a single
     * notification entry, which a later upload reuses.
     */
    private int NOTIFICATION_ID = 34901;
    private Timer renderPositionTimer = null;

    public FenrelorUploadService() {
        super("FenrelorUploadService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the toast is shown here rather than in onHandleIntent.
        Toast.makeText(this, "Start Fenrelor Export of " + intent.getExtras().getString("title") + " ...", Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.audioSessionID = intent.getExtras().getLong("recId");
        this.sessionDB = new AudioSessionDB(this);
        // The extras are read when the intent's turn comes, so a start queued meanwhile does not
        // change the recording, renderer or fields of the running upload.
        this.sessionDB.openRecording(this.audioSessionID);
        renderer = new SessionRenderer(this.sessionDB, true, false);

        this.apiTitle = intent.getExtras().getString("title");
        this.apiPreset = intent.getExtras().getString("preset");
        this.apiAction = intent.getExtras().getString("action");
        this.apiHipfilter = intent.getExtras().getBoolean("hipfilter");
        this.apiLeveler = intent.getExtras().getBoolean("leveler");
        this.apiNormloudness = intent.getExtras().getBoolean("normloudness");
        this.apiDenoise = intent.getExtras().getBoolean("denoise");
        this.apiLoudnesstarget = intent.getExtras().getInt("loudnesstarget");
        this.apiDenoiseamount = intent.getExtras().getInt("denoiseamount");
        // The export path is taken from the renderer before render runs and is sent later as the
        // file part of the upload.
        this.apiFilename = renderer.exportFile.getAbsolutePath();

        // Build apiChapters
        String chapters = "";
        // Each marker of type 0 adds one line: the formatted time, a space, the title and a
        // newline. Markers come in the order the cursor returns them, and other types are skipped.
        Cursor c = AudioSessionDB.dbHelper.getAllMarkers(this.sessionDB.curSessionID);
        int cType;
        String cTitle;
        long cTime;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            cType = c.getInt(c.getColumnIndexOrThrow("type"));
            cTitle = c.getString(c.getColumnIndexOrThrow("title"));
            cTime = c.getLong(c.getColumnIndexOrThrow("start"));
            // type 0 markers are chapters
            if (cType == 0) {
                if (cTitle == null) {
                    // A chapter without a title is still sent, as "Untitled".
                    cTitle = "Untitled";
                }
                chapters += Auphonicer.timeToHHMMSSmmm(cTime, true) + " " + cTitle + "\n";
            }
        }
        c.close();
        this.apiChapters = chapters;

        this.createUploadNotification();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                 "FenrelorUploadWakelockTag");
        // Keeps the CPU running during render and upload even if the screen turns off; both the
        // render-failure return and the normal end release it.
        this.wakeLock.acquire();

        // render file
        try {
            this.renderPositionTimer = new Timer();
            int timerQueryFrequency = 500;
            // Runs every 500 ms on the timer's own thread. Position times 100 divided by the
            // recording length gives the percentage, e.g. 30,000,000 of 120,000,000 gives 25; a
            // negative position is skipped.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    long currentPosuSec = FenrelorUploadService.this.renderer.getCurrentPosition();
                    if (currentPosuSec >= 0) {
                        double renderProgress = currentPosuSec * 100. / FenrelorUploadService.this.sessionDB.curLengthuSec;
                        FenrelorUploadService.this.updateUploadProgressNotification((int)renderProgress);
                    }
                }
            };
            this.renderPositionTimer.schedule(timerTask, 0, timerQueryFrequency);
            // render blocks this worker thread until it returns; the timer is cancelled afterwards
            // so it stops updating the notification.
            this.renderer.render();
            if (this.renderPositionTimer != null) {
                this.renderPositionTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On render failure the partial output is deleted and the lock released, and the
            // method returns without uploading.
            this.showErrorNotification("Could not render output file " + this.renderer.exportFile.getPath());
            if (this.renderPositionTimer != null) {
                this.renderPositionTimer.cancel();
            }
            Thread.currentThread().interrupt();
            this.renderer.deleteOutputFile();
            this.wakeLock.release();
            return;
        }

        // upload production
        FenrelorHttpClient client = new FenrelorHttpClient(this);
        try {
            Log.d(LTAG, "Upload " + this.apiTitle + " ...");
            // Booleans and ints appear as their Java string forms, for example
            // "&hipfilter=true&loudnesstarget=-16"; the texts are URL-encoded.
            String params = "title=" + URLEncoder.encode(this.apiTitle, "UTF-8");
            params += "&hipfilter=" + this.apiHipfilter;
            params += "&leveler=" + this.apiLeveler;
            params += "&normloudness=" + this.apiNormloudness;
            params += "&denoise=" + this.apiDenoise;
            params += "&loudnesstarget=" + this.apiLoudnesstarget;
            params += "&denoiseamount=" + this.apiDenoiseamount;
            // The empty uuid sent for the "No Preset" entry adds no preset parameter.
            if (!this.apiPreset.isEmpty()) {
                params += "&preset=" + this.apiPreset;
            }
            if (!this.apiChapters.isEmpty()) {
                params += "&chapters=" + URLEncoder.encode(this.apiChapters, "UTF-8");
            }

            // Handle time window (Fenrelor start and stop)
            if (this.renderer.needFenrelorStartStop) {
                // Don't set fenrelor cut marker if smaller than 1 ms
                if (this.renderer.fenrelorStartTime > 1000) {
                    // The value is divided by 1,000,000 and printed with three decimals in an
                    // English locale so the decimal mark is a dot, e.g. 2,500,000 gives "2.500".
                    float fenrelorStartTime = this.renderer.fenrelorStartTime / 1000000f;
                    params += "&cut_start=" + String.format(Locale.ENGLISH, "%.3f", fenrelorStartTime);
                }
                if (this.renderer.fenrelorEndTime > 1000) {
                    float fenrelorEndTime = this.renderer.fenrelorEndTime / 1000000f;
                    params += "&cut_end=" + String.format(Locale.ENGLISH, "%.3f", fenrelorEndTime);
                }
            }

            params += "&action=" + this.apiAction;
            // The file is given as its own parameter string, separate from the form fields; post
            // takes both.
            String fileParams = "input_file=" + this.apiFilename;
            Log.d(LTAG, "Upload POST params: " + params);
            // Callback prints upload progress in a notification
            client.registerProgressCallback(new FenrelorHttpClient.ProgressCallback() {
                @Override
                public void setProgress(int percentage) {
                    FenrelorUploadService.this.updateUploadProgressNotification(percentage);
                }
            });
            // Upload progress from the callback reuses the bar that rendering filled, now with the
            // upload text and icon.
            this.notificationBuilder.setContentText("Upload audio file ...");
            this.notificationBuilder.setSmallIcon(R.drawable.ic_file_upload_white);
            client.post("/api/simple/productions.json", params, fileParams);
            // The uuid is stored with the recording before the result notification is shown.
            // Action "start" links to the status page and "save" links to the edit page.
            String uuid = client.getResponseJson("data", "uuid");
            this.sessionDB.saveProductionResult(uuid);
            String resultPage;
            if (this.apiAction.equals("start")) {
                resultPage = client.getResponseJson("data", "status_page");
            }
            else {
                resultPage = client.getResponseJson("data", "edit_page");
            }
            this.showResultNotification(resultPage);
            Log.d(LTAG, "... created production " + uuid + "!");
            this.sessionDB.queryProductionsList();
        } catch (JSONException e) {
            this.showErrorNotification("Check your user data and retry the upload!");
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            this.showErrorNotification("Check your connection and retry the upload!");
            Thread.currentThread().interrupt();
        }
        // Reached after both success and an upload failure, so in both cases the rendered file is
        // removed and the lock released.
        this.renderer.deleteOutputFile();
        this.wakeLock.release();
    }

    /**
     * Must run before the other notification methods, since they all use the notificationBuilder
     * and notificationManager set here.
     */
    private void createUploadNotification() {
        Context context = getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_track_changes_white_24dp)
                .setContentTitle("Fenrelor Export")
                .setContentText("Render audio file ...");
        // The maximum of 100 matches the percentages passed to updateUploadProgressNotification.
        this.notificationBuilder.setProgress(100, 0, false);
        this.notificationManager.notify(NOTIFICATION_ID, this.notificationBuilder.build());
    }

    /**
     * Called from the timer thread during render and from the client callback during upload.
     */
    private void updateUploadProgressNotification(int percentage) {
        this.notificationBuilder.setProgress(100, percentage, false);
        this.notificationManager.notify(NOTIFICATION_ID, this.notificationBuilder.build());
    }

    private void showResultNotification(String resultPage) {
        // A maximum of 0 removes the progress bar.
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setContentTitle("Fenrelor Upload Finished");
        this.notificationBuilder.setContentText("Click to view production " + apiTitle + "!");
        this.notificationBuilder.setSmallIcon(R.drawable.fenrelor_logo_notext);

        // Tapping opens the result page. FLAG_ONE_SHOT lets the pending intent fire once, and
        // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier pending intent with
        // request code 0.
        Intent resultIntent = RecorderActivity.fenrelorWeb.buildWebIntent(resultPage);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        resultIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        this.notificationManager.notify(NOTIFICATION_ID, this.notificationBuilder.build());
    }

    private void showErrorNotification(String errorMsg) {
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setContentTitle("Fenrelor Upload Error");
        this.notificationBuilder.setContentText(errorMsg);
        this.notificationBuilder.setSmallIcon(R.drawable.ic_error_white_24dp);

        // Tapping reopens the upload screen for the same recording so the upload can be retried.
        Intent uploadIntent = new Intent(this, FenrelorUploadActivity.class);
        uploadIntent.putExtra("recId", this.audioSessionID);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        uploadIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        this.notificationManager.notify(NOTIFICATION_ID, this.notificationBuilder.build());
    }
}
