/*
 * Drives sign-in, preset loading and upload end to end against a local FenrelorServer. The class
 * also holds helpers that HttpClientTest reuses: serve starts the server and points the app at it,
 * recording imports a tone into a new session, and storeAccount saves an account and token as the
 * sign-in screen would. The tests go from a missing account to the sign-in screen and back to the
 * preset list, from the edit menu through the upload form to the fields the server stored, and
 * through two uploads started on one service. Background work is awaited by polling with waitFor.
 */
package com.fenrelor.auphonicrecorder.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelor.auphonicrecorder.AppHarness;
import com.fenrelor.auphonicrecorder.EditActivity;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.RecorderActivity;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeSet;

import server.FenrelorServer;

/** Sign-in, refused sign-in, and upload, then the web menu, against the replacement server. */
public class WebServiceTest extends AppHarness {
    /**
     * These are the credentials serve gives the server. The tests show that a sign-in with any
     * other password is refused.
     */
    static final String USER = "ann", PASSWORD = "secret";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = serve(app, tmp.newFolder("server"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static HttpServer serve(Context app, File dir) throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back from the server's
        // address and stored as pref_apiBaseUrl, which the app's clients use.
        HttpServer server = FenrelorServer.start(0, USER, PASSWORD, dir);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_apiBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        return server;
    }

    /** An imported 1 s tone; the session is left open. */
    static AudioSessionDB recording(Context app) throws Exception {
        AudioSessionDB db = new AudioSessionDB(app);
        // Each call creates a new session from a tone written to the same cache path.
        db.newAudioFromFile(Uri.fromFile(sineWav(new File(app.getCacheDir(), "Tone.wav"), 1, 44100, 1, 440)));
        return db;
    }

    /** The account as the sign-in screen stores it. */
    static void storeAccount(Context app, String token) {
        Account account = new Account(USER, AccountGeneral.ACCOUNT_TYPE);
        // No password is stored, so requests depend on the token set under the full-access token
        // type.
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, token);
    }

    @Test
    public void signInFromPresetLoading() throws Exception {
        // The preset lists are static: start as a fresh process does.
        FenrelorUploadActivity.presetList = new ArrayList<>(Collections.singletonList("No Preset"));
        FenrelorUploadActivity.uuidList = new ArrayList<>(Collections.singletonList(""));
        // With no account stored, loading presets makes the upload screen start the sign-in
        // screen. The test picks that start up from the upload screen's shadow.
        ActivityController<FenrelorUploadActivity> upload = Robolectric.buildActivity(FenrelorUploadActivity.class,
                new Intent(app, FenrelorUploadActivity.class).putExtra("recId", recording(app).curSessionID)).setup();
        waitFor(() -> shadowOf(upload.get()).peekNextStartedActivity() != null, 10000);
        Intent login = shadowOf(upload.get()).getNextStartedActivity();
        assertEquals(FenrelorLoginActivity.class.getName(), login.getComponent().getClassName());

        // The sign-in screen is built from the very intent the upload screen sent, so it gets
        // whatever extras that intent carries.
        Activity screen = Robolectric.buildActivity(FenrelorLoginActivity.class, login).setup().get();
        TextView message = screen.findViewById(R.id.login_message);
        signIn(screen, "wrong");
        waitFor(() -> message.getText().toString().startsWith("Sign-in failed"), 10000);
        // A failed sign-in leaves the screen open for another try, and only a successful one
        // finishes it.
        assertFalse(screen.isFinishing());
        signIn(screen, PASSWORD);
        waitFor(screen::isFinishing, 10000);
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0];
        assertEquals(USER, account.name);
        assertNotNull(accounts.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));

        // Pausing and resuming makes the upload screen load the presets again now that an account
        // exists. The list reaches four entries once the server's presets arrive.
        upload.pause().resume();
        Spinner presets = upload.get().findViewById(R.id.uploadPreset);
        waitFor(() -> presets.getCount() == 4, 10000);
        assertEquals("Podcast", presets.getItemAtPosition(1));
    }

    @Test
    public void secondUploadWhileTheFirstRuns() throws Exception {
        FenrelorHttpClient client = new FenrelorHttpClient(app);
        client.requestOAuthToken(USER, PASSWORD);
        storeAccount(app, client.getResponseJson("access_token"));
        // Cleared so that the wait below counts only this test's two productions.
        AudioSessionDB.availableProductions = null;
        ServiceController<FenrelorUploadService> service = Robolectric.buildService(FenrelorUploadService.class).create();
        // Both commands go to one service instance back to back, without waiting for the first
        // upload to finish.
        for (String title : new String[]{"One", "Two"}) {
            service.withIntent(new Intent(app, FenrelorUploadService.class).putExtra("recId", recording(app).curSessionID)
                    .putExtra("title", title).putExtra("preset", "").putExtra("action", "save")).startCommand(0, 1);
        }
        waitFor(() -> AudioSessionDB.availableProductions != null && AudioSessionDB.availableProductions.size() == 2, 30000);
        // A sorted set makes the check independent of the order in which the uploads completed.
        TreeSet<String> titles = new TreeSet<>();
        for (String uuid : AudioSessionDB.availableProductions) {
            Properties fields = new Properties();
            try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "server/" + uuid + "/production.properties"))) {
                fields.load(in);
            }
            titles.add(fields.getProperty("title"));
        }
        assertEquals("[One, Two]", titles.toString());
    }

    /**
     * Fills both fields and taps the button. The outcome arrives later, so the callers wait for
     * it.
     */
    private static void signIn(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.login_user)).setText(USER);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void uploadWithPresetAndChapters() throws Exception {
        FenrelorHttpClient client = new FenrelorHttpClient(app);
        client.requestOAuthToken(USER, PASSWORD);
        storeAccount(app, client.getResponseJson("access_token"));
        AudioSessionDB db = recording(app);
        db.addChapter(500000, "Intro");
        long id = db.curSessionID;

        Robolectric.buildActivity(RecorderActivity.class).setup();
        // The recording id goes in here as a string, while the intent the upload screen is later
        // reopened with carries it as a long.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)
                .putExtra("recId", String.valueOf(id)).putExtra("internal_intent", true)).setup().get();
        // Waits until the recording's length is known, which happens after the screen has been set
        // up.
        waitFor(() -> db.getLengthuSec(id) > 0, 20000);
        Menu menu = ((Toolbar) edit.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // The web menu action starts the upload screen, and its intent is taken from the edit
        // screen's shadow to build that screen.
        menu.performIdentifierAction(R.id.edit_fenrelor, 0);
        Intent uploadIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(FenrelorUploadActivity.class.getName(), uploadIntent.getComponent().getClassName());

        Activity upload = Robolectric.buildActivity(FenrelorUploadActivity.class, uploadIntent).setup().get();
        Spinner presets = upload.findViewById(R.id.uploadPreset);
        waitFor(() -> presets.getCount() == 4, 10000);
        // Choosing the third entry first gives the form that preset's loudness target, so the
        // later check shows that Podcast does not keep it.
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A target the list lacks, as a server preset may give: the default goes, not the last preset's.
        FenrelorUploadActivity.loudnesstargetMap.put("preset-podcast", -14);
        ((EditText) upload.findViewById(R.id.uploadTitle)).setText("Q&A = news");
        // The title's & and = are checked below to reach the server unchanged.
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The form's last button: Start production.
        ViewGroup form = (ViewGroup) upload.findViewById(R.id.uploadTitle).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        runStartedServices();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> AudioSessionDB.availableProductions != null
                && AudioSessionDB.availableProductions.contains(db.getProductionResult()), 20000);
        String uuid = db.getProductionResult();
        // Notification 34901 marks the finished upload, and its tap opens the production's status
        // page on the server.
        Notification done = shadowOf(nm).getNotification(34901);
        String page = shadowOf(done.contentIntent).getSavedIntent().getDataString();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertTrue(page, page.startsWith(base + "/engine/status/" + uuid));
        Properties fields = new Properties();
        File production = new File(tmp.getRoot(), "server/" + uuid);
        try (FileInputStream in = new FileInputStream(new File(production, "production.properties"))) {
            fields.load(in);
        }
        assertEquals("preset-podcast", fields.getProperty("preset"));
        assertEquals("Q&A = news", fields.getProperty("title"));
        assertEquals("-16", fields.getProperty("loudnesstarget"));
        // The chapter at 500000 (500 ms) is sent as a time with milliseconds, followed by its
        // name, one chapter per line.
        assertEquals("00:00:00.500 Intro\n", fields.getProperty("chapters"));
        // More than 44100 bytes shows that audio was sent, not just a header.
        assertTrue(new File(production, fields.getProperty("input_file")).length() > 44100);

        // After a restart (the list is static) the launcher asks the server for the productions again.
        AudioSessionDB.availableProductions = null;
        Robolectric.buildActivity(RecorderActivity.class).setup();
        waitFor(() -> AudioSessionDB.availableProductions != null
                && AudioSessionDB.availableProductions.contains(uuid), 20000);
        // Running the menu action again rebuilds the web submenu from the reloaded productions
        // list, which now holds this production, and gives it three entries.
        MenuItem web = menu.findItem(R.id.edit_fenrelor);
        menu.performIdentifierAction(R.id.edit_fenrelor, 0);
        assertEquals(3, web.getSubMenu().size());
        // Items 323 and 324 open the production's status and edit pages on the server. Item 325
        // reopens the upload screen for the same recording.
        web.getSubMenu().performIdentifierAction(323, 0);
        assertTrue(shadowOf(edit).getNextStartedActivity().getDataString().startsWith(base + "/engine/status/" + uuid));
        web.getSubMenu().performIdentifierAction(324, 0);
        assertTrue(shadowOf(edit).getNextStartedActivity().getDataString().startsWith(base + "/engine/upload/edit/" + uuid + "/"));
        web.getSubMenu().performIdentifierAction(325, 0);
        Intent again = shadowOf(edit).getNextStartedActivity();
        assertEquals(FenrelorUploadActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(id, again.getLongExtra("recId", -1));
    }
}
