/*
 * Checks the audio engine below the UI: the exact bytes of a WAV header and decoding of a WAV
 * whose header lengths were never filled in, the resampler's output length and pitch from 48000 to
 * 44100 Hz, and rendering a session that joins a 44.1 kHz mono file with a pasted 48 kHz stereo
 * one. Test signals are generated sines, and pitch is measured by counting zero crossings with
 * pitch() rather than by comparing samples, since resampling changes every sample value.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.fenrelor.auphonicrecorder.AppHarness;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** The WAV header and its repair, the resampler, and a session of two sample rates rendered. */
public class AudioCodingTest extends AppHarness {

    /**
     * Interleaved sine of amplitude 10000; i / channels is the frame index, so every channel of a
     * frame holds the same value.
     */
    private static short[] sine(int frames, int channels, int rate, double freq) {
        short[] s = new short[frames * channels];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (10000 * Math.sin(2 * Math.PI * freq * (i / channels) / rate));
        return s;
    }

    /** Frequency of channel 0 between the two times (s), from its zero crossings. */
    private static double pitch(short[] s, int channels, int rate, double from, double to) {
        // Each cycle crosses zero twice, so frequency = crossings / 2 / seconds; e.g. 1000 Hz over
        // 0.1–0.9 s at 44100 Hz spans 35280 frames with about 1600 crossings, and 1600 × 44100 / 2
        // / 35280 = 1000.
        int a = (int) (from * rate), b = (int) (to * rate), n = 0;
        for (int i = a + 1; i < b; i++)
            if ((s[(i - 1) * channels] < 0) != (s[i * channels] < 0))
                n++;
        return n * rate / 2.0 / (b - a);
    }

    @Test
    public void wavHeaderLayoutAndRepairOfAnInterruptedFile() throws Exception {
        ByteBuffer e = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Expected header for a 1044-byte stereo 16-bit 44.1 kHz file: RIFF size 1044 − 8 = 1036,
        // byte rate 44100 × 2 × 2 = 176400, block align 4, data size 1044 − 44 = 1000.
        e.put("RIFF".getBytes()).putInt(1036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(1000);
        // The first argument is the whole file length, header included.
        assertArrayEquals(e.array(), AudioEncoder.addWavHeader(1044, 2, 44100, 16));

        // A recording interrupted before closeOutputFile: its header lengths are still zero.
        File f = new File(app.getCacheDir(), "interrupted.wav");
        AudioEncoder enc = new AudioEncoder(f, AudioEncoder.EncodingFormat.WAV, 48000, 1, 4800, false);
        enc.init();
        short[] pcm = sine(24000, 1, 48000, 440);
        // 24000 frames at 48000 Hz is 0.5 s, which the decoder must recover even though the header
        // does not give it.
        enc.encode(pcm);
        // 4096 spare samples leave room should the decoder deliver more than was written; the
        // exact count is asserted below.
        ShortBuffer got = ShortBuffer.allocate(pcm.length + 4096);
        // Collects every decoded block in order.
        AudioDecoder dec = new AudioDecoder(f.getPath()) {
            @Override
            public void audioCallback(short[] audio) {
                got.put(audio);
            }
        };
        dec.run();
        assertEquals(48000, dec.samplerate);
        assertEquals(1, dec.channels);
        // 500000 µs is 24000 samples / 48000 Hz.
        assertEquals(500000, dec.extractedDuration);
        assertEquals(pcm.length, dec.nrSamplesDecoded);
        assertArrayEquals(pcm, Arrays.copyOf(got.array(), got.position()));
    }

    @Test
    public void resamplerKeepsLengthAndPitch() {
        // One second of 1000 Hz stereo at 48000 Hz: 96000 interleaved samples.
        short[] in = sine(48000, 2, 48000, 1000);
        for (AudioResampler.Quality q : new AudioResampler.Quality[]{AudioResampler.Quality.Quick, AudioResampler.Quality.LSR1Q}) {
            AudioResampler r = new AudioResampler(48000, 44100, 2, q);
            // Room for 96000 samples, above the at most 88200 (44100 stereo frames) expected.
            ShortBuffer out = ShortBuffer.allocate(96000);
            for (int i = 0; i < in.length; i += 2048) // 1024-frame blocks, as the extractor gives
                out.put(r.process(Arrays.copyOfRange(in, i, Math.min(i + 2048, in.length))));
            r.release();
            short[] o = Arrays.copyOf(out.array(), out.position());
            // 1 s gives 44100 frames, less what the filter still holds (at most 10 ms)
            assertTrue(q + ": " + o.length, o.length % 2 == 0 && o.length / 2 <= 44100 && o.length / 2 > 44100 - 441);
            // Channel 0 must keep 1000 Hz within ±5; the next line, offset by one sample, checks
            // channel 1, so both channels stay interleaved in step.
            assertEquals(1000, pitch(o, 2, 44100, 0.1, 0.9), 5);
            assertEquals(1000, pitch(Arrays.copyOfRange(o, 1, o.length), 2, 44100, 0.1, 0.9), 5);
        }
    }

    private AudioSessionDB record(String name, double seconds, int rate, int channels, double freq) throws Exception {
        // Makes a session from a generated WAV, runs its analysis synchronously and opens it for
        // editing.
        File wav = sineWav(new File(app.getCacheDir(), name + ".wav"), seconds, rate, channels, freq);
        AudioSessionDB db = new AudioSessionDB(app);
        db.newAudioFromFile(Uri.fromFile(wav));
        new AudioAnalyzer(db).run();
        db.openRecording(db.curSessionID);
        return db;
    }

    @Test
    public void sessionOf48kAnd44kFilesRendersAtTheSessionRate() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_exportAudioFormat", "wav").commit();
        AudioSessionDB db = record("mono44k", 1, 44100, 1, 440);
        AudioSessionDB other = record("stereo48k", 0.5, 48000, 2, 1000);
        // Pastes the whole other session, from 0 to its length, at the end of this one: 1 s of
        // 44.1 kHz mono followed by 0.5 s of 48 kHz stereo.
        db.pasteAudio(other.curSessionID, 0, other.curLengthuSec, db.curLengthuSec);

        SessionRenderer renderer = new SessionRenderer(db, false, true);
        // Rendering runs on this thread and writes exportFile as WAV, per the preference set
        // above.
        renderer.render();

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(renderer.exportFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The output takes the first file's format: 44100 Hz and one channel.
        assertEquals(44100, b.getInt(24));
        assertEquals(1, b.getShort(22));
        b.position(44);
        short[] out = new short[b.remaining() / 2];
        b.asShortBuffer().get(out);
        // 1 s + 0.5 s at 44100 Hz is 66150 mono frames, less up to 441 (10 ms) held back by the
        // resampler.
        assertTrue("frames " + out.length, out.length <= 66150 && out.length > 66150 - 441);
        // The first part keeps 440 Hz; the pasted part, resampled and reduced to one channel,
        // keeps 1000 Hz.
        assertEquals(440, pitch(out, 1, 44100, 0.2, 0.8), 4);
        assertEquals(1000, pitch(out, 1, 44100, 1.1, 1.4), 10);
    }
}
