// Stands in for the device's media extractor (android.media.MediaExtractor): opens 16-bit PCM WAV
// files ("audio/raw") and the files of the AAC stand-in (MediaMuxerStandIn, "audio/mp4a-latm"),
// with one audio track, samples of 1024 frames at their real presentation times, and seekTo to
// the start of the block that holds the time asked for.
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class MediaExtractorStandIn {
    static final int BLOCK_FRAMES = 1024;

    private RandomAccessFile file;
    private Wav wav;
    private long frames, frame;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            wav = Wav.read(file);
        } catch (IOException e) {
            file.close();
            throw new IOException("Failed to instantiate extractor.", e);
        }
        frames = wav.dataBytes / (2 * wav.channels);
        frame = 0;
    }

    @Implementation
    protected int getTrackCount() {
        return wav == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat(wav.aac ? "audio/mp4a-latm" : "audio/raw", wav.rate, wav.channels);
        format.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / wav.rate);
        return format;
    }

    /**
     * selectTrack does nothing here; the one track gives samples even when unselected, while
     * Android's MediaExtractor gives samples only from selected tracks.
     */
    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buf, int offset) {
        if (frame >= frames)
            return -1;
        byte[] data = new byte[(int) Math.min(BLOCK_FRAMES, frames - frame) * 2 * wav.channels];
        try {
            file.seek(wav.dataOffset + frame * 2 * wav.channels);
            file.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        buf.clear();
        buf.position(offset);
        buf.put(data);
        buf.flip();
        buf.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        return frame < frames ? frame * 1000000L / wav.rate : -1;
    }

    @Implementation
    protected boolean advance() {
        frame += BLOCK_FRAMES;
        return frame < frames;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored here, unlike Android: every seek goes back to the start of the
        // 1024-frame block holding timeUs.
        frame = Math.max(0, timeUs * wav.rate / 1000000L / BLOCK_FRAMES * BLOCK_FRAMES);
    }

    @Implementation
    protected void release() {
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
        }
    }
}
