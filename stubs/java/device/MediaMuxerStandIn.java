// Stands in for the device's MPEG-4 muxer (android.media.MediaMuxer) behind the AAC encoder
// stand-in: it stores the PCM that MediaCodecStandIn passes through in a WAV file marked with an
// "sAAC" chunk, which MediaExtractorStandIn reads back as an "audio/mp4a-latm" track.
package device;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@Implements(MediaMuxer.class)
public class MediaMuxerStandIn {
    private RandomAccessFile file;
    private int rate, channels;
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Every call returns 0 and overwrites rate and channels, so there is one track only,
        // unlike Android's MediaMuxer, which adds a track per call.
        return 0;
    }

    @Implementation
    protected void start() {
        write(Wav.header(rate, channels, 0, true));
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) {
        // Track index, presentation time and flags are ignored here; Android's muxer uses them.
        byte[] data = new byte[info.size];
        ByteBuffer src = buf.duplicate();
        src.position(info.offset);
        src.get(data);
        write(data);
    }

    @Implementation
    protected void stop() {
        if (!started)
            throw new IllegalStateException("Can't stop due to wrong state.");
        started = false;
        try {
            file.seek(0);
            file.write(Wav.header(rate, channels, file.length() - 52, true));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
        try {
            file.close();
        } catch (IOException e) {
        }
    }

    private void write(byte[] data) {
        try {
            file.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
