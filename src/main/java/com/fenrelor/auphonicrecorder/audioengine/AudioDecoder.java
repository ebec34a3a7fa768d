package com.fenrelor.auphonicrecorder.audioengine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This decoder decodes digital audio data.
 * While decoding a callback function is called with blocks of raw PCM 16-Bit audio data.
 *
 * After a new object is created, call setup() (which opens the audio input file and starts the decoder)
 * and then process() which decodes synchronous (so you should run it in a separate thread),
 * and finally cleanup(). run() does all three steps.
 * To pause decoding, call pause().
 */
public class AudioDecoder {
    public int samplerate = 0;
    public int channels = 0;
    /**
     * Microseconds, taken from the selected track's format.
     */
    public long extractedDuration = 0;       // (in microseconds)
    public long nrSamplesDecoded = 0;
    public volatile long curPositionuSec = 0;
    private short rawAudioData[] = null;
    private boolean decoderIsStarted = false;
    public boolean decoderIsRunning  = false;
    protected volatile boolean goToPause = false;
    protected boolean weComeFromPause = false;
    protected boolean doFadeInAfterRestart = false;

    public boolean seekToOtherPlayer = false;

    /**
     * -1 means no seek is pending. Values of 0 or more are offsets relative to startTime and are
     * applied at the next loop pass.
     */
    protected volatile long seekToPos = -1;
    public long startTime = 0;
    public long endTime = -1;

    private String LTAG = "AudioDecoder";

    private MediaExtractor extractor;
    private MediaFormat format;
    protected String mimeType;
    private MediaCodec decoder;
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    public MediaCodec.BufferInfo info;

    public boolean sawInputEOS;
    public boolean sawOutputEOS;

    protected String audioFilename;


    public AudioDecoder(String filename) {
        this.audioFilename = filename;
    }


    public void audioCallback(short[] audioData) {
        // this method is intended to be overridden
    }


    public void run() throws IOException {
        setup();
        process();
        cleanup();
    }

    public void setup() throws IOException {
        // Guarded so repeated calls, for example resuming after a pause, do not reconfigure or
        // restart the codec.
        if (!decoderIsStarted) {
            Log.d(LTAG, "Decoding file " + audioFilename + "...");
            nrSamplesDecoded = 0;
            scanInputFile();

            decoder.configure(format, null, null, 0);
            decoder.start();

            // Before Lollipop the codec is accessed through buffer arrays fetched once; later
            // versions fetch each buffer by index in process().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                codecInputBuffers  = decoder.getInputBuffers();
                codecOutputBuffers = decoder.getOutputBuffers();
            }

            info = new MediaCodec.BufferInfo();
            decoderIsStarted = true;
        }
    }

    public void scanInputFile() throws IOException {
        boolean fixWavHeader = false;

        // Work around WAV files whose header length was not updated: opening them with
        // MediaExtractor either throws an exception or reports a zero duration.
        // In that case the WAV header length is set to the real file length and the file is reopened.
        boolean haveWavFile = (Auphonicer.getFileExtension(audioFilename)[1].toUpperCase().equals("WAV"));

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(audioFilename);
            // check if we have .wav file with zero length
            if (haveWavFile) {
                // Track 0 is assumed to be the audio track of a WAV file. A duration below 1 µs
                // means the header length was never written.
                format = extractor.getTrackFormat(0);
                extractedDuration = format.getLong(MediaFormat.KEY_DURATION);
                if (extractedDuration < 1) {
                    fixWavHeader = true;
                    Log.w(LTAG, "WAV file with zero duration - must correct header!");
                }
            }
        } catch(Exception e) {
            // Exception: must try to fix WAV file header and recreate the extractor
            if (haveWavFile) {
                fixWavHeader = true;
                Log.w(LTAG, "Exception on MediaExtractor.setDataSource - try correct WAV header!");
            } else {
                throw new IOException(e);
            }
        }

        // The extractor is recreated after patching, because the first one already parsed the
        // faulty header.
        if (fixWavHeader) {
            fixWavHeader();
            extractor = new MediaExtractor();
            extractor.setDataSource(audioFilename);
        }


        // get sample rate and other settings from extractor,
        // select track
        int nTracks = extractor.getTrackCount();

        // Format fields are overwritten on every pass. After the loop they hold the selected
        // track, or the last one tried if none was selected.
        for(int i=0; i<nTracks; i++) {
            format = extractor.getTrackFormat(i);
            samplerate       = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels         = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            extractedDuration = format.getLong(MediaFormat.KEY_DURATION);
            mimeType         = format.getString(MediaFormat.KEY_MIME);

            // check if we can create a decoder for this format
            // search for one with high enough sample-rate
            if (samplerate > 3000 && channels >= 1) {
                try {
                    decoder = MediaCodec.createDecoderByType(mimeType);
                    extractor.selectTrack(i);
                    Log.d(LTAG, "Track " + i + ": " + mimeType + ", Decoder: " + decoder.getName() + ", " + samplerate + "kHz, " + channels + "ch - SELECTED!");
                    break;
                } catch (Exception e) {
                    Log.d(LTAG, "Track " + i + ": " + mimeType + ", " + samplerate + "kHz, " + channels + "ch - NO DECODER FOUND, continue ...");
                }
            } else {
                Log.d(LTAG, "Track " + i + ": " + mimeType + " - continue ...");
            }
        }
    }

    private void fixWavHeader() {
        if (Auphonicer.getFileExtension(audioFilename)[1].toUpperCase().equals("WAV")) {
            File waveFile = new File(audioFilename);
            long fileLength = waveFile.length();
            // Files under 100 bytes are left untouched.
            if (fileLength >= 100) {
                try (RandomAccessFile file = new RandomAccessFile(waveFile, "rw")) {
                    file.seek(0);
                    if (file.readByte() == (byte)82 && file.readByte() == (byte)73 &&      // check first bytes for RIFF header
                        file.readByte() == (byte)70    && file.readByte() == (byte)70) {

                        // Rewrite only the RIFF and data chunk lengths of the header
                        int nrChannels = 2;
                        int sampleRate = 44100;
                        int bitsPerSample = 16;
                        // Only bytes 0–7 and 40–43 of this header are copied into the file. The
                        // file's own channel, rate and bit-depth fields are left as they are.
                        byte[] header = AudioEncoder.addWavHeader(fileLength, nrChannels, sampleRate, bitsPerSample);
                        file.seek(0);
                        file.write(Arrays.copyOfRange(header, 0, 8), 0, 8);
                        file.seek(40);
                        file.write(Arrays.copyOfRange(header, 40, 44), 0, 4);
                        Log.d(LTAG, "Corrected WAV header length for file " + audioFilename);
                    }
                } catch (Exception e) {}
            }
        }
    }

    public void cleanup() {
        if (decoderIsStarted) {
            // Each release is tried separately, so a failing stop does not prevent releasing the
            // extractor.
            try {
                decoder.stop();
                decoder.release();
            } catch (Exception e) {}
            try {
                extractor.release();
            } catch (Exception e) {}
        }
    }

    public void pause() {
        // Pause only if currently is playing
        if (decoderIsStarted && !sawInputEOS && !sawOutputEOS) {
            // Only a flag: process() acts on it at the top of its next loop pass. After the
            // current input/output round it flushes and keeps the position.
            goToPause = true;
        }
    }

    public void seekTo(long newTimeUsec) {
        seekToPos = newTimeUsec;
        // Absolute stream time. With startTime 2,000,000 and a seek of 500,000, the extractor goes
        // to 2,500,000 µs.
        curPositionuSec = startTime + seekToPos;
    }

    public void decodingFinished() {}

    public void process() {
        sawInputEOS = false;
        sawOutputEOS = false;
        goToPause = false;
        // A fresh start flushes and rewinds to startTime. A resume keeps the extractor where the
        // pause left it and fades in instead.
        if (!weComeFromPause) {
            try {
                decoder.flush();
            } catch(Exception e) {return;}
            // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before the target, so decoding
            // may begin slightly early.
            extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            weComeFromPause = false;
        } else {
            doFadeInAfterRestart = true;
        }
        while (true) {
            decoderIsRunning = true;
            if (goToPause) {
                Log.d(LTAG, "Pause");
                goToPause = false;
                try {
                    decoder.flush();
                } catch(Exception e) {break;}
                // Rewinds the extractor to the last known position so the next process() call
                // resumes there without another seek.
                extractor.seekTo(curPositionuSec, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                weComeFromPause = true;
                decoderIsRunning = false;
                break;
            } else {
                weComeFromPause = false;
            }

            seekToOtherPlayer = false;
            // Flush before seeking: the codec still holds buffers from the old position.
            if (seekToPos >= 0) {
                Log.d(LTAG, "Seek to " + Auphonicer.timeToHHMMSSmmm(seekToPos) + " - file starttime: " + Auphonicer.timeToHHMMSSmmm(startTime));
                try {
                    decoder.flush();
                } catch(Exception e) {break;}
                extractor.seekTo(startTime + seekToPos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                curPositionuSec = startTime + seekToPos;
                seekToPos = -1;
                doFadeInAfterRestart = true;
            }

            // feed input from extractor
            try {
                // Waits up to 20 ms for a free input buffer. A negative index just skips feeding
                // on this pass.
                int inputBufIndex = decoder.dequeueInputBuffer(20000);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dstBuf = codecInputBuffers[inputBufIndex];
                    } else {
                        dstBuf = decoder.getInputBuffer(inputBufIndex);
                    }

                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;

                    // End of input is signalled with an empty buffer carrying END_OF_STREAM. The
                    // extractor is not advanced after that.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                        presentationTimeUs = -1;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }

                    decoder.queueInputBuffer(
                            inputBufIndex,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                }


                // Non-blocking. Negative results are status codes; only the buffers-changed code
                // needs handling before Lollipop.
                int res = decoder.dequeueOutputBuffer(info, 0);
                if (res >= 0) {
                    int outputBufIndex = res;
                    ByteBuffer buf;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        buf = codecOutputBuffers[outputBufIndex];
                    } else {
                        buf = decoder.getOutputBuffer(outputBufIndex);
                    }

                    // 16-bit PCM gives two bytes per short: 4096 output bytes become 2048 shorts.
                    // The array is reused while the block size stays the same.
                    if (rawAudioData == null || rawAudioData.length != info.size / 2) {
                        // Short audioData[] is needed for calculations = half the bytes in output decoded buffer
                        rawAudioData = new short[info.size / 2];
                    }

                    buf.asShortBuffer().get(rawAudioData);
                    ((Buffer) buf).clear();

                    if (rawAudioData.length > 0) {
                        int prepareAudioRes = prepareAudioBlocks(rawAudioData);
                        if (prepareAudioRes < 0) {
                            continue;
                        }
                    }
                    decoder.releaseOutputBuffer(outputBufIndex, false);
                    // Output EOS is checked after releasing the buffer, so the final block still
                    // reaches prepareAudioBlocks.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = decoder.getOutputBuffers();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
                decoderIsRunning = false;
                break;
            }

            // All decoded frames have been processed, we can stop now
            if (sawOutputEOS) {
                decoderIsRunning = false;
                decodingFinished();
                break;
            }
        }
    }


    protected int prepareAudioBlocks(short[] rawAudioData) {
        // Called on every audio block after MediaCodec decoding:
        // passes the block to audioCallback() and counts the decoded samples per channel

        audioCallback(rawAudioData);
        // Frames per channel: 2048 shorts in stereo count as 1024.
        nrSamplesDecoded += rawAudioData.length / channels;

        return 0;
    }


}
