/*
 * Bound service that wraps one SessionPlayer for a recording session. Clients get the service
 * object through LocalBinder and call setupPlayer with the session database before anything else.
 * Play, pause, seekTo, reloadAudioFiles and cleanupPlayer then drive that player, and each control
 * call does nothing while no player exists. Play, pause and a successful seek post an event
 * carrying the player on the App bus. Play also shows a single ongoing notification, which pause
 * and cleanup remove.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.events.PlaybackSeekedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStartedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStoppedEvent;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

public class PlayService extends Service {

    /**
     * onBind returns this binder, so a client in the same process can reach the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    protected AudioSessionDB sessionDB = null;
    protected SessionPlayer sessionPlayer = null;

    private NotificationManager notificationManager = null;
    private int NOTIFICATION_ID = 13202;
    /**
     * True between posting and cancelling the playing notification, so repeated play calls do not
     * re-post it and repeated pauses do not cancel twice.
     */
    boolean notificationShown = false;

    public PlayService() {
        Log.v("PlayService", "create");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The database is kept for reloadAudioFiles. Any exception from building or setting up the
     * player is printed and leaves sessionPlayer null, so the other methods do nothing until a
     * later setup or reload succeeds.
     */
    public void setupPlayer(AudioSessionDB asdb) {
        sessionDB = asdb;

        try {
            sessionPlayer = new SessionPlayer(sessionDB);
            sessionPlayer.setup();
        } catch (Exception e) {
            e.printStackTrace();
            sessionPlayer = null;
        }
    }

    public void play() {
        if (sessionPlayer != null) {
            sessionPlayer.play();
            showPlayingNotification();

            App.postEvent(new PlaybackStartedEvent(sessionPlayer));
        }
    }

    public void pause() {
        if (sessionPlayer != null) {
            sessionPlayer.pause();
            hidePlayingNotification();

            App.postEvent(new PlaybackStoppedEvent(sessionPlayer));
        }
    }

    /**
     * With a player, the file timeline is rebuilt in place. Without one, a fresh player is built
     * from the sessionDB stored by setupPlayer. A failure in either branch sets the player to
     * null.
     */
    public void reloadAudioFiles() {
        try {
            if (sessionPlayer != null) {
                sessionPlayer.reloadAudioFiles();
            } else {
                // should not be ...
                sessionPlayer = new SessionPlayer(sessionDB);
                sessionPlayer.setup();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sessionPlayer = null;
        }
    }

    /**
     * Frees the player's resources and removes the notification, but the sessionPlayer reference
     * is kept.
     */
    public void cleanupPlayer() {
        if (sessionPlayer != null) {
            sessionPlayer.cleanup();
            hidePlayingNotification();
        }
    }

    /**
     * uSec is a position in microseconds on the session timeline. The seeked event is posted only
     * when SessionPlayer.seekTo returns without throwing.
     */
    public void seekTo(long uSec) {
        if (sessionPlayer != null) {
            try {
                sessionPlayer.seekTo(uSec);

                App.postEvent(new PlaybackSeekedEvent(sessionPlayer));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showPlayingNotification() {
        if (!notificationShown) {
            Context context = getApplicationContext();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_play_arrow)
                            .setContentTitle("Fenrelor Editor")
                            .setContentText("Playing ...");

            // The manager is cached so hidePlayingNotification can cancel the same id; hide does
            // nothing until a show has run.
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            notificationShown = true;
        }
    }

    private void hidePlayingNotification() {
        if (notificationManager != null && notificationShown) {
            notificationManager.cancel(NOTIFICATION_ID);

            notificationShown = false;
        }
    }


}
