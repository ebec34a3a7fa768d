package com.fenrelor.auphonicrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.fenrelor.auphonicrecorder.audiowaveform.WaveformView;
import com.fenrelor.auphonicrecorder.fragments.EditFragment;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The editor on a 1 s recording (44.1 kHz mono, 440 Hz sine) imported as the app imports a file. */
abstract class EditorHarness extends AppHarness {
    ActivityController<EditActivity> ctl;
    EditFragment edit;
    WaveformView wave;
    List<Runnable> tasks = new ArrayList<>();

    /** Opens the editor; its waveform analysis waits in tasks unless analyse is set. */
    void open(boolean analyse) throws Exception {
        AudioSessionDB db = new AudioSessionDB(app);
        db.newAudioFromFile(Uri.fromFile(sineWav(new File(app.getCacheDir(), "sine.wav"), 1, 44100, 1, 440)));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ctl = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)
                .putExtra("recId", "" + db.curSessionID).putExtra("internal_intent", true)).setup();
        edit = (EditFragment) ctl.get().getSupportFragmentManager().findFragmentById(R.id.EditFragment);
        wave = ctl.get().findViewById(R.id.waveform_view);
        if (analyse)
            analyse();
    }

    void analyse() {
        new ArrayList<>(tasks).forEach(Runnable::run);
        waitFor(() -> ctl.get().findViewById(R.id.analyse_progress).getVisibility() == View.GONE, 10000);
    }

    @After
    public void close() {
        if (ctl != null)
            ctl.pause().stop().destroy();
    }

    void click(int id) {
        assertTrue(ctl.get().findViewById(id).performClick());
    }

    /** A finger event on the waveform with one pointer per x, at y 50. */
    void touch(long down, long at, int action, float... xs) {
        float[] ys = new float[xs.length];
        Arrays.fill(ys, 50);
        touchAt(down, at, action, xs, ys);
    }

    /** A finger event on the waveform with one pointer per x and y. */
    void touchAt(long down, long at, int action, float[] xs, float[] ys) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = ys[i];
        }
        wave.dispatchTouchEvent(MotionEvent.obtain(down, at, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Touches the waveform at the given share of its width and lifts after holdMs. */
    void tap(float share, long holdMs) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, share * wave.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        touch(t, t + holdMs, MotionEvent.ACTION_UP, share * wave.getWidth());
    }
}

/** The editor's analysis and playback, and the gestures on the WaveformView. */
public class EditorPlaybackTest extends EditorHarness {

    @Test
    public void closesBeforeThePlayerIsConnected() throws Exception {
        AudioSessionDB db = new AudioSessionDB(app);
        db.newAudioFromFile(Uri.fromFile(sineWav(new File(app.getCacheDir(), "sine.wav"), 1, 44100, 1, 440)));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Without visible() the main looper has not yet run the service connection.
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)
                .putExtra("recId", "" + db.curSessionID).putExtra("internal_intent", true)).create().start().resume();
        c.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void analysesARecordingWithoutPeakFile() throws Exception {
        open(false);
        File peaks = new File(edit.sessionDB.getFirstFilename() + ".peak");
        assertFalse(peaks.exists());
        assertEquals(View.VISIBLE, ctl.get().findViewById(R.id.analyse_progress).getVisibility());
        analyse();
        assertTrue(peaks.exists());
        assertEquals(1000000, edit.sessionDB.curLengthuSec);
        // The view spans the analysed second and the sine's peak, no longer the placeholders.
        assertEquals(new RectF(0, -9999, 1, 9999), wave.getCurrentViewport());
        // reading the peaks leaves no file open
        assertEquals(0, openDescriptors(peaks));
        wave.updatePeakFiles();
        assertEquals(0, openDescriptors(peaks));
    }

    /** How many of this process's file descriptors are open on the file. */
    static long openDescriptors(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void drawsTheWaveformWidenedByOnePixel() throws Exception {
        open(true);
        // the first width makes room for its columns, the second one more
        for (int width = 1000; width <= 1001; width++) {
            wave.layout(0, 0, width, wave.getHeight());
            wave.draw(new Canvas());
        }
    }

    File speaker;

    /** Seconds of sound the speaker has played so far. */
    double played() {
        return (speaker.length() - 44) / 88200.0;
    }

    int playImage() {
        return shadowOf(((ImageButton) ctl.get().findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId();
    }

    void playToEnd() {
        click(R.id.play_button);
        assertEquals(R.drawable.ic_stop_white, playImage());
        waitFor(() -> playImage() == R.drawable.ic_play_arrow, 5000);
    }

    void playFor(double seconds, int stopButton) {
        double from = played();
        click(R.id.play_button);
        waitFor(() -> played() > from + seconds, 5000);
        click(stopButton);
        assertEquals(R.drawable.ic_play_arrow, playImage());
        // the player ends its last block
        waitFor(() -> {
            double p = played();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return p == played();
        }, 5000);
    }

    @Test
    public void keepsAnOpenedFileWhenClosedDuringItsAnalysis() throws Exception {
        File file = sineWav(new File(app.getCacheDir(), "Talk.wav"), 1, 44100, 1, 440);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ctl = Robolectric.buildActivity(EditActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav")).setup();
        long id = ((EditFragment) ctl.get().getSupportFragmentManager().findFragmentById(R.id.EditFragment)).sessionDB.curSessionID;
        ctl.pause().stop().destroy();
        ctl = null;
        new ArrayList<>(tasks).forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AudioSessionDB.dbHelper.getAudioSession(id).getCount());
    }

    @Test
    public void playsPausesStopsAndSeeksByTap() throws Exception {
        open(true);
        speaker = new File(app.getCacheDir(), "speaker.wav");
        System.setProperty("device.speaker.wav", speaker.getPath());
        try {
            // a tap in the middle seeks there: half the second plays
            tap(0.5f, 0);
            playToEnd();
            assertEquals(0.5, played(), 0.1);
            try (RandomAccessFile f = new RandomAccessFile(speaker, "r")) {
                int crossings = 0, peak = 0;
                short last = 0;
                for (f.seek(44); f.getFilePointer() < f.length(); ) {
                    short s = Short.reverseBytes(f.readShort());
                    crossings += (s ^ last) < 0 ? 1 : 0;
                    peak = Math.max(peak, Math.abs(s));
                    last = s;
                }
                assertEquals(440, crossings / 2 / played(), 20);
                assertEquals(10000, peak, 500);
            }
            // from the start again: a pause keeps the position, so the whole second plays once
            double before = played();
            playFor(0.2, R.id.pause_button);
            // a marker added now lands where the pause left the playhead
            click(R.id.add_marker);
            Cursor marker = AudioSessionDB.dbHelper.getMarkers(edit.sessionDB.curSessionID, 0);
            marker.moveToFirst();
            assertEquals(played() - before, marker.getLong(marker.getColumnIndexOrThrow("start")) / 1e6, 0.1);
            playToEnd();
            assertEquals(1, played() - before, 0.1);
            // stop (play pressed while playing) goes back to where play was pressed
            tap(0.5f, 0);
            playFor(0.2, R.id.play_button);
            before = played();
            playToEnd();
            assertEquals(0.5, played() - before, 0.1);
        } finally {
            System.clearProperty("device.speaker.wav");
        }
    }

    @Test
    public void playsTheWholeTimelineAfterAnEditBeforeAnyPlay() throws Exception {
        open(true);
        speaker = new File(app.getCacheDir(), "speaker-edited.wav");
        System.setProperty("device.speaker.wav", speaker.getPath());
        try {
            // 0.5 s of silence added at the start, with no play or seek yet, makes two files
            click(R.id.add_action);
            click(R.id.add_silence);
            EditorEditingTest.ok("0.5");
            playToEnd();
            assertEquals(1.5, played(), 0.1);
        } finally {
            System.clearProperty("device.speaker.wav");
        }
    }

    @Test
    public void gesturesPanZoomSeekAndLongPress() throws Exception {
        open(true);
        long t = SystemClock.uptimeMillis();
        // pinch: two fingers spreading apart zoom in
        touch(t, t, MotionEvent.ACTION_DOWN, 60);
        touch(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 250);
        for (int d = 30; d <= 150; d += 30)
            touch(t, t + d, MotionEvent.ACTION_MOVE, 60 - d, 250 + d);
        touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -90, 400);
        touch(t, t + 200, MotionEvent.ACTION_UP, -90);
        RectF zoomed = wave.getCurrentViewport();
        assertTrue(zoomed.width() < 0.6);
        // a drag 60 px to the left brings later audio into view
        t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 200);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 170);
        touch(t, t + 40, MotionEvent.ACTION_MOVE, 140);
        touch(t, t + 60, MotionEvent.ACTION_UP, 140);
        RectF panned = wave.getCurrentViewport();
        assertEquals(zoomed.width(), panned.width(), 1e-4);
        assertEquals(zoomed.left + 60 * zoomed.width() / wave.getWidth(), panned.left, 1e-3);
        assertEquals(0, edit.currentPosuSec);
        // a tap moves the playhead to the time under the finger
        tap(0.5f, 0);
        assertEquals((panned.left + panned.width() / 2) * 1e6, edit.currentPosuSec, 5000);
        assertEquals(0, edit.transportManager.curTransportBar);
        // a long press moves it too and opens the add bar
        tap(0.25f, 1000);
        assertEquals((panned.left + panned.width() / 4) * 1e6, edit.currentPosuSec, 5000);
        assertEquals(1, edit.transportManager.curTransportBar);
        // a vertical pinch zooms the amplitude only
        float x = 100, y = wave.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        touchAt(t, t, MotionEvent.ACTION_DOWN, new float[]{x}, new float[]{y - 100});
        touchAt(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[]{x, x}, new float[]{y - 100, y + 100});
        for (int d = 30; d <= 150; d += 30)
            touchAt(t, t + d, MotionEvent.ACTION_MOVE, new float[]{x, x}, new float[]{y - 100 - d, y + 100 + d});
        touchAt(t, t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[]{x, x}, new float[]{y - 250, y + 250});
        touchAt(t, t + 200, MotionEvent.ACTION_UP, new float[]{x}, new float[]{y - 250});
        RectF amplified = wave.getCurrentViewport();
        assertEquals(panned.width(), amplified.width(), 1e-4);
        assertTrue(amplified.height() < 0.6 * 19998);
        // a drag 60 px down scrolls it; the second stops at the bound, keeping the height
        RectF scrolled = amplified;
        for (int i = 0; i < 2; i++) {
            t = SystemClock.uptimeMillis();
            touchAt(t, t, MotionEvent.ACTION_DOWN, new float[]{x}, new float[]{100});
            touchAt(t, t + 20, MotionEvent.ACTION_MOVE, new float[]{x}, new float[]{130});
            touchAt(t, t + 40, MotionEvent.ACTION_MOVE, new float[]{x}, new float[]{160});
            touchAt(t, t + 60, MotionEvent.ACTION_UP, new float[]{x}, new float[]{160});
            float top = Math.max(-9999, scrolled.top - 60 * amplified.height() / wave.getHeight());
            scrolled = wave.getCurrentViewport();
            assertEquals(amplified.height(), scrolled.height(), 1e-2);
            assertEquals(top, scrolled.top, 1);
        }
    }
}
