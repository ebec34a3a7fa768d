/*
 * Takes blocks of interleaved 16-bit samples and writes them either as a WAV file or, through a
 * MediaCodec AAC encoder and a MediaMuxer, as an MPEG-4 file. Calls must come in order: init, then
 * encode any number of times, then closeOutputFile; encode and closeOutputFile do nothing while
 * outfileIsClosed is set. For WAV, the header written by init carries lengths that closeOutputFile
 * rewrites from the final file size. For AAC, feedCodec drains finished output before each input
 * buffer, and the muxer only starts once the codec announces its output format.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes interleaved 16-bit PCM to a WAV file, or encodes it to AAC in an MPEG-4 file. The MPEG-4
 * file is written under outfile + TEMP_MP4_POSTFIX and renamed to outfile when it is closed.
 */
public class AudioEncoder {

    public enum EncodingFormat { WAV, AAC }

    public static final String TEMP_MP4_POSTFIX = ".tmp.m4a";
    // kbit/s
    public static int AAC_MONO_BITRATE = 64;
    /**
     * Both bitrates are static and not final, so init uses whatever value they hold when it runs.
     */
    public static int AAC_STEREO_BITRATE = 128;

    private static final String LTAG = "AudioEncoder";

    public File outfile;
    // True until init() has opened the file and again after closeOutputFile().
    public boolean outfileIsClosed = true;

    private EncodingFormat format;
    private int samplerate;
    private int channels;
    /**
     * Sets KEY_MAX_INPUT_SIZE to bufferSize * 2, the byte size of bufferSize 16-bit samples.
     */
    private int bufferSize;
    // Offline rendering may wait for the codec; recording must not block.
    private boolean waitForCodec;

    private RandomAccessFile wavFile;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo info;
    /**
     * Stays -1 until the codec reports its format; drainCodec writes no sample data before then.
     */
    private int track = -1;
    /**
     * Counts frames (samples per channel) queued so far and gives each input buffer its timestamp
     * in microseconds; for example, 44100 frames at 44100 Hz gives 1000000.
     */
    private long framesQueued = 0;

    public AudioEncoder(File out, EncodingFormat format, int samplerate, int channels, int bufferSize, boolean waitForCodec) {
        this.outfile = out;
        this.format = format;
        this.samplerate = samplerate;
        this.channels = channels;
        this.bufferSize = bufferSize;
        this.waitForCodec = waitForCodec;
    }

    public void init() throws IOException {
        if (format == EncodingFormat.WAV) {
            wavFile = new RandomAccessFile(outfile, "rw");
            // Truncates any existing file, so no bytes from an older recording remain past the new
            // data.
            wavFile.setLength(0);
            // Zero lengths until closeOutputFile(); AudioDecoder repairs an interrupted file.
            wavFile.write(addWavHeader(44, channels, samplerate, 16));
        } else {
            MediaFormat mf = MediaFormat.createAudioFormat("audio/mp4a-latm", samplerate, channels);
            mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // For example, stereo gives 128 * 1000 = 128000 bit/s.
            mf.setInteger(MediaFormat.KEY_BIT_RATE, (channels == 1 ? AAC_MONO_BITRATE : AAC_STEREO_BITRATE) * 1000);
            mf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize * 2);
            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer writes to the temporary name, so outfile only appears after the stream is
            // finished.
            muxer = new MediaMuxer(outfile.getAbsolutePath() + TEMP_MP4_POSTFIX, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            info = new MediaCodec.BufferInfo();
        }
        outfileIsClosed = false;
    }

    public void encode(short[] pcm) {
        if (outfileIsClosed)
            return;
        if (format == EncodingFormat.WAV) {
            byte[] bytes = new byte[pcm.length * 2];
            // Each sample becomes two little-endian bytes, the byte order a PCM WAV file uses.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
            try {
                wavFile.write(bytes);
            } catch (IOException e) {
                // A failed write is only logged, and later blocks are still written.
                Log.e(LTAG, "Error writing " + outfile, e);
            }
        } else {
            feedCodec(pcm, false);
        }
    }

    public void closeOutputFile() {
        if (outfileIsClosed)
            return;
        // Set first, so a second call returns at once.
        outfileIsClosed = true;
        if (format == EncodingFormat.WAV) {
            try {
                wavFile.seek(0);
                // length() includes the header, as addWavHeader expects; for example, 1044 bytes
                // gives a RIFF size of 1036 and a data size of 1000.
                wavFile.write(addWavHeader(wavFile.length(), channels, samplerate, 16));
                wavFile.close();
            } catch (IOException e) {
                Log.e(LTAG, "Error closing " + outfile, e);
            }
        } else {
            // An empty block flagged as end of stream: the loop waits for one input buffer, queues
            // it with zero bytes and the end flag, then returns because offset 0 already reaches
            // length 0.
            feedCodec(new short[0], true);
            // Waits up to 10 ms per try until the codec returns the end-of-stream buffer.
            drainCodec(true);
            codec.stop();
            codec.release();
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                Log.w(LTAG, "No audio written to " + outfile);
            }
            muxer.release();
            new File(outfile.getAbsolutePath() + TEMP_MP4_POSTFIX).renameTo(outfile);
        }
    }

    public void deleteOutputFile() {
        // Both names are deleted because AAC output stays under the temporary name until
        // closeOutputFile has renamed it.
        outfile.delete();
        new File(outfile.getAbsolutePath() + TEMP_MP4_POSTFIX).delete();
    }

    // Queues the samples in whole frames; a busy codec makes a recording drop the rest of the block.
    private void feedCodec(short[] pcm, boolean endOfStream) {
        int offset = 0;
        while (true) {
            drainCodec(false);
            // The timeout is in microseconds, so this waits up to 20 ms for a free input buffer.
            int idx = codec.dequeueInputBuffer(20000);
            if (idx < 0) {
                if (waitForCodec || endOfStream)
                    continue;
                Log.w(LTAG, "Encoder busy, dropped " + (pcm.length - offset) + " samples");
                return;
            }
            ByteBuffer dst = codec.getInputBuffer(idx);
            dst.clear();
            // Rounds down to whole frames; for example, a 4096-byte buffer in stereo takes 4096 /
            // 2 / 2 * 2 = 2048 samples, or 1024 frames.
            int n = Math.min(pcm.length - offset, dst.capacity() / 2 / channels * channels);
            dst.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, offset, n);
            codec.queueInputBuffer(idx, 0, n * 2, framesQueued * 1000000L / samplerate,
                    endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            offset += n;
            framesQueued += n / channels;
            if (offset >= pcm.length)
                return;
        }
    }

    // Moves the encoded buffers into the muxer, which starts once the codec reports its format.
    private void drainCodec(boolean untilEndOfStream) {
        while (true) {
            // While feeding it only polls without waiting; at end of stream it waits 10 ms per
            // try.
            int idx = codec.dequeueOutputBuffer(info, untilEndOfStream ? 10000 : 0);
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (idx >= 0) {
                ByteBuffer buf = codec.getOutputBuffer(idx);
                // Codec-config buffers and empty buffers are not written, and output that arrives
                // before the track exists is released without being muxed.
                if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buf, info);
                }
                codec.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEndOfStream) {
                return;
            }
        }
    }

    /**
     * The 44-byte RIFF/WAVE header of a PCM file totalFileLength bytes long (header included).
     */
    public static byte[] addWavHeader(long totalFileLength, int channels, int samplerate, int bitsPerSample) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out the 8 bytes of "RIFF" and of the size field itself.
        b.put("RIFF".getBytes()).putInt((int) (totalFileLength - 8)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate; for example, 44100 * 2 * 16 / 8 = 176400 bytes per second.
        b.putInt(samplerate).putInt(samplerate * channels * bitsPerSample / 8);
        b.putShort((short) (channels * bitsPerSample / 8)).putShort((short) bitsPerSample);
        // The data size leaves out the 44-byte header.
        b.put("data".getBytes()).putInt((int) (totalFileLength - 44));
        return b.array();
    }
}
