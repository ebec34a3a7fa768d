package com.fenrelor.auphonicrecorder.audioengine;

import com.fenrelor.auphonicrecorder.audiowaveform.WaveformStats;
import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;

import java.io.IOException;

/**
 * Decodes the first file of a recording session and feeds the raw PCM 16-Bit audio data
 * into waveform statistics.
 * A callback can be registered for the analysis progress (called per decoded audio block).
 *
 * When decoding is finished, the statistics are finalized and the recording length,
 * sample-rate and channel count are saved to the session database.
 */
public class AudioAnalyzer extends AudioDecoder {
    private WaveformStats waveformStats;
    protected AudioSessionDB sessionDB;

    public interface AnalysisProgressCallback {
        public void onProgress(double percent);
    }

    protected AnalysisProgressCallback progressCallback = null;

    private static final String LTAG = "AudioAnalyzer";

    public AudioAnalyzer(AudioSessionDB sdb) {
        super(sdb.getFirstFilename());
        // Uses its own DB instance on the same session id, so saving here does not go through the
        // caller's object.
        sessionDB = new AudioSessionDB(sdb.context);
        sessionDB.openRecording(sdb.curSessionID);
    }

    public void registerProgressCallback(AnalysisProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    @Override
    public void setup() throws IOException {
        super.setup();
        // Built after super.setup() because channels and samplerate are only known once the input
        // file is scanned.
        waveformStats = new WaveformStats(channels, audioFilename, samplerate);
    }

    public void audioCallback(short[] audioData) {
        waveformStats.addAudioData(audioData);
    }

    public void cleanup() {
        super.cleanup();

        waveformStats.finalizeStats();
        // Saves decoded frames per channel, not the total count of shorts.
        sessionDB.saveRecording(nrSamplesDecoded, samplerate, channels);
    }

    @Override
    protected int prepareAudioBlocks(short[] rawAudioData) {
        if (progressCallback != null) {
            // Percent of the stream reached by this block. At 30 s of a 120 s file it gives 25.0.
            // A zero duration yields Infinity or NaN rather than an exception.
            double percAnalyzed = ((double)info.presentationTimeUs * 100.0) / (double)extractedDuration;
            progressCallback.onProgress(percAnalyzed);
        }

        audioCallback(rawAudioData);
        // Counts frames: 2048 shorts in stereo add 1024.
        nrSamplesDecoded += rawAudioData.length / channels;
        // Zero lets process() release the buffer and continue normally.
        return 0;
    }
}
