package com.fenrelor.auphonicrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenrelor.auphonicrecorder.audioengine.PlayService;
import com.fenrelor.auphonicrecorder.audioengine.RecordService;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** What the app tests share: the app's bound services as Android binds them, test audio, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its database helper in a static field; each test has a new application.
        AudioSessionDB.dbHelper = null;
        for (Class<? extends Service> c : new Class[]{PlayService.class, RecordService.class}) {
            Service service = Robolectric.setupService(c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, c), new ComponentName(app, c), service.onBind(new Intent(app, c)));
        }
    }

    /** Starts the services that the app asked to start, as Android does (an IntentService works on its own thread). */
    public void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(c, intent).create().startCommand(0, 1);
        }
    }

    /** Writes a 16-bit WAV file of a sine tone. */
    public static File sineWav(File file, double seconds, int rate, int channels, double freq) throws IOException {
        int frames = (int) (seconds * rate);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes())
                .putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) (10000 * Math.sin(2 * Math.PI * freq * i / rate)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
