/*
 * Exercises FenrelorHttpClient against a local FenrelorServer. One test checks what an upload
 * sends for a cut, chaptered recording; the other checks how the client reports a refused sign-in,
 * an unknown token and an unreachable host. Each test gets a fresh server folder, with the server
 * started before the test and stopped after it. The server stores each production's form fields in
 * production.properties, in a folder named by the production id, and the assertions read them back
 * from there.
 */
package com.fenrelor.auphonicrecorder.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenrelor.auphonicrecorder.AppHarness;
import com.fenrelor.auphonicrecorder.RecorderActivity;
import com.fenrelor.auphonicrecorder.audioengine.AudioAnalyzer;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** The upload's form fields and the client's error answers, against the replacement server. */
public class HttpClientTest extends AppHarness {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // serve also points pref_apiBaseUrl at the server's port, so every client created
        // afterwards talks to this server.
        server = WebServiceTest.serve(app, tmp.newFolder("server"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadSendsChaptersAndCutTimes() throws Exception {
        FenrelorHttpClient client = new FenrelorHttpClient(app);
        client.requestOAuthToken(WebServiceTest.USER, WebServiceTest.PASSWORD);
        WebServiceTest.storeAccount(app, client.getResponseJson("access_token"));
        // A WAV export needs no rendering, so the file goes as it is and a cut as times.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", "wav").commit();
        AudioSessionDB db = WebServiceTest.recording(app);
        new AudioAnalyzer(db).run();
        db.addChapter(400000, "One");
        db.addChapter(800000, null);
        db.addSelection(100000, 300000, "Selection");
        // Cutting 0..100 ms moves the chapters to 300 and 700 and leaves 900 ms. The next cut,
        // 750..900, takes the last 150 ms. That gives cut_start 0.100 and cut_end 0.150, and
        // chapter 700 survives.
        db.setSelection(0, 100000, -1);
        db.cutCurrentSelection();
        db.setSelection(750000, 900000, -1);
        db.cutCurrentSelection();

        // Started as by another app's intent: a new process, whose launcher never ran.
        RecorderActivity.fenrelorWeb = null;
        // Clearing the static and running onCreate again leaves the app as a new process would
        // find it before the service starts.
        app.onCreate();
        app.startService(new Intent(app, FenrelorUploadService.class).putExtra("recId", db.curSessionID)
                .putExtra("title", "").putExtra("preset", "").putExtra("action", "save"));
        runStartedServices();
        // The upload finishes in the background, so the test polls until the production id saved
        // on the session shows up in availableProductions.
        waitFor(() -> AudioSessionDB.availableProductions != null
                && AudioSessionDB.availableProductions.contains(db.getProductionResult()), 20000);
        File production = new File(tmp.getRoot(), "server/" + db.getProductionResult());
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(production, "production.properties"))) {
            fields.load(in);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Fenrelor Upload Finished", shadowOf(shadowOf(nm).getNotification(34901)).getContentTitle());
        assertEquals("", fields.getProperty("title"));
        // The chapter saved with a null name is sent as Untitled, after the name of the chapter
        // before it.
        assertEquals("00:00:00.300 One\n00:00:00.700 Untitled\n", fields.getProperty("chapters"));
        assertEquals("0.100", fields.getProperty("cut_start"));
        assertEquals("0.150", fields.getProperty("cut_end"));
        // Equal sizes show that the recorded WAV itself was uploaded, with the cuts sent only as
        // times.
        assertEquals(new File(db.getFirstFilename()).length(), new File(production, fields.getProperty("input_file")).length());
    }

    @Test
    public void errorAnswers() throws Exception {
        // A real activity is used so that any sign-in screen the client starts can be seen on its
        // shadow.
        Activity home = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // A refused sign-in: the error is readable, there is no token, and no sign-in screen is asked for.
        FenrelorHttpClient client = new FenrelorHttpClient(home);
        client.requestOAuthToken(WebServiceTest.USER, "wrong");
        assertEquals("Invalid user name or password", client.getResponseJson("error_message"));
        assertThrows(JSONException.class, () -> client.getResponseJson("access_token"));
        // Idling the main looper first lets any posted start of the sign-in screen happen before
        // the check that none was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).peekNextStartedActivity());

        // A token the server doesn't know: the client asks for a new sign-in.
        WebServiceTest.storeAccount(app, "stale");
        FenrelorHttpClient tokenClient = new FenrelorHttpClient(home);
        tokenClient.get("/api/presets.json");
        assertEquals("Token invalid", tokenClient.getResponseJson("error_message"));
        assertThrows(JSONException.class, tokenClient::getResponseList);
        // The sign-in screen is not started at once, hence the wait before the check.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        assertEquals(FenrelorLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // No server answers at all: the connection's failure reaches the caller.
        tokenClient.API_BASE_URL = "http://127.0.0.1:1";
        // Nothing listens on port 1 of the loopback address, so the refused connection comes out
        // of get as an IOException.
        assertThrows(IOException.class, () -> tokenClient.get("/api/presets.json"));
    }
}
