/*
 * Drives the editor's export paths end to end under Robolectric: a saved file after a cut, in each
 * export format; a share that hands a chooser a provider Uri; and the render service working
 * through several queued requests. Exports are started from the editor menu, the render service is
 * run by the test itself, and completion is found by waiting for the posted notification or
 * checking the resulting files. The export format is read from the default shared preferences, so
 * each test writes it before the export is asked for.
 */
package com.fenrelor.auphonicrecorder;

import static com.fenrelor.auphonicrecorder.EditorEditingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.preference.PreferenceManager;

import com.fenrelor.auphonicrecorder.audioengine.RenderService;
import com.fenrelor.auphonicrecorder.audioengine.SessionRenderer;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Save to file (WAV and AAC) and share, from the editor's menu. */
public class ExportTest extends AppHarness {

    @Test
    public void saveToFile() throws Exception {
        EditActivity act = open(app);
        EditFragment f = frag(act);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cuts the first 250000 µs, a quarter second, before any export, so both formats render
        // the edited session.
        f.sessionDB.setSelection(0, 250000, -1);
        f.cutSelection(null);
        for (String[] format : new String[][]{{"wav", "audio/raw"}, {"aac", "audio/mp4a-latm"}}) {
            // commit() writes the format synchronously, so the render started by the menu click
            // reads the value just set.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", format[0]).commit();
            shadowOf(act).clickMenuItem(R.id.edit_render_file);
            ok(null);
            // The target path is read before the service runs; the render then writes to it.
            File out = f.renderer.exportFile;
            // Services the click started are run now, so the render happens within this test.
            runStartedServices();
            // Waits up to 20 s for the rendering-finished notification, found by its title.
            waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                    "Fenrelor Rendering Finished".equals(n.extras.getString("android.title"))), 20000);
            MediaExtractor ex = new MediaExtractor();
            ex.setDataSource(out.getPath());
            // The first track's MIME type shows which encoder wrote the file: raw PCM for WAV,
            // AAC-LATM for AAC.
            assertEquals(format[1], ex.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
            // The cut removed 0.25 s, so 0.75 × 44100 = 33075 decoded samples are expected, within
            // ±1024, against 44100 for the uncut recording in share().
            assertEquals(0.75 * 44100, decode(out).length, 1024);
            // Clears the notifications so the next format's wait cannot be met by this format's
            // finished notification.
            nm.cancelAll();
        }
    }

    @Test
    public void share() throws Exception {
        // An unedited WAV recording exported as WAV is linked, not rendered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", "wav").commit();
        EditActivity act = open(app);
        shadowOf(act).clickMenuItem(R.id.edit_share);
        ok(null);
        // Sharing runs asynchronously; waits up to 20 s for the chooser to be started for a
        // result.
        waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null, 20000);
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent, whose stream extra carries the Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The authority shows the Uri is served by the app's file provider.
        assertEquals("com.fenrelor.auphonicrecorder.fileprovider", uri.getAuthority());
        // The provider resolves the Uri to the exported file, which holds the whole recording.
        File out = frag(act).renderer.exportFile;
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        // The size the provider reports must equal the exported file's byte length.
        assertEquals(out.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        // 44100 samples: the whole one-second recording, nothing cut.
        assertEquals(44100, decode(out).length, 1024);
    }

    @Test
    public void queuedSavesRenderTheirOwnSessions() throws Exception {
        // Saves asked for while the service is busy; the last names a recording deleted meanwhile.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", "wav").commit();
        File[] out = new File[2];
        // Setting the service up directly lets the test call onStartCommand itself with chosen
        // start ids.
        RenderService service = Robolectric.setupService(RenderService.class);
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // Pausing the service's worker looper, read by reflection, keeps the requests queued so
        // all three arrive while it is busy.
        shadowOf(worker).pause();
        for (int i = 0; i < 2; i++) {
            AudioSessionDB db = new AudioSessionDB(app);
            // Each session is a 1 s, 44100 Hz mono 440 Hz sine imported from its own file.
            db.newAudioFromFile(Uri.fromFile(sineWav(new File(app.getCacheDir(), "take" + i + ".wav"), 1, 44100, 1, 440)));
            // The renderer is built here only for its export path; the file is checked after the
            // worker has run.
            out[i] = new SessionRenderer(db, false, false).exportFile;
            service.onStartCommand(new Intent(app, RenderService.class).putExtra("recId", db.curSessionID), 0, i);
        }
        service.onStartCommand(new Intent(app, RenderService.class).putExtra("recId", 99L), 0, 2);
        // The refusal appears as a toast while the worker is still paused, so it is decided on the
        // calling thread rather than queued.
        assertEquals("Not possible to render 99 ...", ShadowToast.getTextOfLatestToast());
        shadowOf(worker).unPause();
        // Running the queued work must produce both sessions' files, not two renders of the last
        // session asked for.
        shadowOf(worker).idle();
        assertTrue(out[0].exists());
        assertTrue(out[1].exists());
    }
}
