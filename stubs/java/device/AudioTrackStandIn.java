// Stands in for the device's speaker (android.media.AudioTrack): 16-bit PCM writes of shorts or
// bytes take as long as their sound lasts, and when the system property device.speaker.wav names
// a file, all that was played is written there as WAV (rate and channels of the first track).
// Robolectric's own AudioTrack shadow does the rest.
package device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
    private static String speakerPath;
    private static RandomAccessFile speakerFile;
    private static int speakerRate, speakerChannels;

    @RealObject
    private AudioTrack track;

    private long dueNanos;

    @Implementation
    protected int native_write_short(short[] audioData, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offset, size);
        play(bytes);
        return size;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size];
        System.arraycopy(audioData, offset, bytes, 0, size);
        play(bytes);
        return super.native_write_byte(audioData, offset, size, format, blocking);
    }

    // Records the PCM, then sleeps until it has been played; a pause or gap restarts the clock.
    private void play(byte[] pcm) {
        int rate = track.getSampleRate();
        int channels = track.getChannelCount();
        record(pcm, rate, channels);
        long now = System.nanoTime();
        dueNanos = Math.max(dueNanos, now) + pcm.length / 2 / channels * 1000000000L / rate;
        try {
            Thread.sleep((dueNanos - now) / 1000000, (int) ((dueNanos - now) % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized void record(byte[] pcm, int rate, int channels) {
        String path = System.getProperty("device.speaker.wav");
        if (path == null)
            return;
        try {
            if (!path.equals(speakerPath)) {
                if (speakerFile != null)
                    speakerFile.close();
                speakerPath = path;
                speakerFile = new RandomAccessFile(path, "rw");
                speakerFile.setLength(0);
                speakerFile.write(Wav.header(rate, channels, 0, false));
                speakerRate = rate;
                speakerChannels = channels;
            }
            speakerFile.seek(speakerFile.length());
            speakerFile.write(pcm);
            speakerFile.seek(0);
            speakerFile.write(Wav.header(speakerRate, speakerChannels, speakerFile.length() - 44, false));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
