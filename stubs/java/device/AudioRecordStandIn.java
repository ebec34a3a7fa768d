// Stands in for the device's microphone (android.media.AudioRecord): it plays the WAV file named
// by the system property device.mic.wav (silence after its end), or else a steady 440 Hz tone,
// at the sample rate and channel count the app asked for, and paces reads at real time.
package device;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioRecord.class)
public class AudioRecordStandIn {
    @RealObject
    private AudioRecord audioRecord;

    private short[] source;
    private int sourceRate, sourceChannels;
    private long framesRead, startNanos;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 0 makes getMinBufferSize report ERROR_BAD_VALUE, as for a rate the device lacks.
        return sampleRate < 4000 || sampleRate > 192000 ? 0 : sampleRate / 25 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        String path = System.getProperty("device.mic.wav");
        if (path != null) {
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
                Wav wav = Wav.read(f);
                byte[] data = new byte[(int) wav.dataBytes];
                f.seek(wav.dataOffset);
                f.readFully(data);
                source = new short[data.length / 2];
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(source);
                sourceRate = wav.rate;
                sourceChannels = wav.channels;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        framesRead = 0;
        startNanos = System.nanoTime();
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offset, int size, boolean blocking) {
        int rate = audioRecord.getSampleRate();
        int channels = audioRecord.getChannelCount();
        for (int i = 0; i < size / channels; i++) {
            long frame = framesRead + i;
            for (int c = 0; c < channels; c++)
                audioData[offset + i * channels + c] = sample(frame, rate, c, channels);
        }
        framesRead += size / channels;
        long sleepNanos = startNanos + framesRead * 1000000000L / rate - System.nanoTime();
        try {
            if (sleepNanos > 0)
                Thread.sleep(sleepNanos / 1000000, (int) (sleepNanos % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size / channels * channels;
    }

    // Sample of channel c at the given frame of the output rate: the tone, or the file resampled
    // linearly, with a mono file copied to both channels and a stereo file mixed down to mono.
    private short sample(long frame, int rate, int c, int channels) {
        if (source == null)
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
        double pos = (double) frame * sourceRate / rate;
        int i = (int) pos;
        double f = pos - i;
        return (short) Math.round((1 - f) * frameValue(i, c, channels) + f * frameValue(i + 1, c, channels));
    }

    private double frameValue(int i, int c, int channels) {
        int frames = source.length / sourceChannels;
        if (i >= frames)
            return 0;
        if (channels == 1 && sourceChannels > 1)
            return (source[i * sourceChannels] + source[i * sourceChannels + 1]) / 2.0;
        return source[i * sourceChannels + Math.min(c, sourceChannels - 1)];
    }
}
