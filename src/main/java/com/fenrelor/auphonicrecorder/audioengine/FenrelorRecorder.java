/*
 * Captures microphone audio on its own thread with AudioRecord, keeps a per-channel peak meter,
 * and sends buffers to WaveformStats and an AudioEncoder only while writing is on. The constructor
 * tries sample-rate and channel pairs, preferred ones first, until an AudioRecord initialises. The
 * call order is: start(), then startRecording and pauseRecording to switch writing, then
 * stopRecording, which ends the loop and waits for it, then cleanupRecorder. The run thread writes
 * the peaks and counters that getPeak and getRecordedTime read from other threads.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.fenrelor.auphonicrecorder.audiowaveform.WaveformStats;

import java.io.File;
import java.io.IOException;

public class FenrelorRecorder extends Thread  {

	private static final String LTAG = "FenrelorRecorder";
	
	// Set before the thread starts, so a stop that comes before run() is not undone by it.
	private volatile boolean isRecording = true;
	/**
	 * Starts false, so the loop reads and meters audio but writes nothing until startRecording.
	 */
	private volatile boolean writeAudio = false;
	/**
	 * Counts frames written, so one stereo frame adds 1, not 2.
	 */
	public long currentSample = 0;
	public long currentTime = 0;
	
	public int channels;
	public int RECORDER_SAMPLERATE = 44100;
    public int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public int BYTES_PER_SAMPLE = 2;
    public int BUFFER_SIZE = 0;

    protected int prefChannels;
    protected int prefSamplerate;
    
	private AudioRecord recorder = null;
	private AudioEncoder encoder;
	
	private WaveformStats waveformStats;
	
	private short[] currentPeakShort;
	private double[] currentPeakDouble;
	
	//------------------------------------------------------------------------------------------------
	public FenrelorRecorder(File outputFile, AudioEncoder.EncodingFormat outputFormat, int prefSamplerate, int prefChannels) 
			throws IOException, UnsupportedOperationException {
		super();
        
		this.prefChannels = prefChannels;
		this.prefSamplerate = prefSamplerate;
		
		//Audio Recorder
		createAudioRecord();
		
		//Audio Encoder
		encoder = new AudioEncoder(outputFile, outputFormat, 
				RECORDER_SAMPLERATE, channels, BUFFER_SIZE, false);
		
		try {
			waveformStats = new WaveformStats(channels, 
					outputFile.getAbsolutePath(), RECORDER_SAMPLERATE);
		} catch (IOException e) {
			// The recorder is released before the exception is rethrown, because the caller never
			// receives this object.
			recorder.release();
			throw e;
		}
		
		currentPeakShort = new short[channels];
		for (int i=0; i<channels; i++)
			currentPeakShort[i] = 0;
		currentPeakDouble = new double[channels];
    }
	
	@Override
	public void run() {
		short[] audioBuffer = new short[BUFFER_SIZE];
		try {
			// A failed encoder setup is only logged; capture and metering go on.
			encoder.init();
		} catch (Exception e1) {
			Log.e(LTAG, "Error in encoder initialization!");
			e1.printStackTrace();
		}
		
		recorder.startRecording();
		
		while(isRecording) {
			recorder.read(audioBuffer, 0, BUFFER_SIZE);
			//track current peak
			for (int i=0; i<BUFFER_SIZE; i++) {
				short peak = (short) Math.abs(audioBuffer[i]);
				// Samples are interleaved, so the index modulo the channel count gives the
				// channel.
				int curChannel = i%channels;
				
				if (peak > currentPeakShort[curChannel]) {
					currentPeakShort[curChannel] = peak;
				}
			}
			
			if (writeAudio && !encoder.outfileIsClosed) {
				// With BUFFER_SIZE 3528 in stereo, each read adds 1764 frames; at 44,100 Hz,
				// 44,100 frames give 1,000,000 µs.
				currentSample = currentSample + (BUFFER_SIZE/channels);
				currentTime = (long) (((double) currentSample/RECORDER_SAMPLERATE)*1000.*1000.);
				
				waveformStats.addAudioData(audioBuffer);
				encoder.encode(audioBuffer);
			}
		}
		
		//write file trailing stuff...
		encoder.closeOutputFile();	
	}
	
	
	
	public void startRecording() {
		this.writeAudio = true;
	}
	
	public void pauseRecording() {
		this.writeAudio = false;
	}
	
	public void stopRecording() {
		this.writeAudio = false;
		this.isRecording = false;
		
		try {
			// join waits until run() has left its loop and closed the encoder before the waveform
			// stats are finalised.
			this.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		waveformStats.finalizeStats();
	}
	
	
	/**
	 * Scales to 0..1 by dividing by 32767 and resets each peak, so each call returns the peak
	 * since the call before it; the same array is returned every time.
	 */
	public double[] getPeak() {
		for (int i=0; i<channels; i++) {
			currentPeakDouble[i] = ((double) currentPeakShort[i])/32767.;
			currentPeakShort[i] = 0;
		}
		return currentPeakDouble;
	}	
	
	public long getRecordedTime() {
		return currentTime;
	}
	
	//------------------------------------------------------------------------------------------------
	public void cleanupRecorder() {
		stopRecording();
		
		// Closes the output file again after run() has closed it.
		encoder.closeOutputFile();
		
		try {
			recorder.stop();
			recorder.release();
		} catch (Exception e) {
			Log.w(LTAG, "AudioRecord not initialized");
		}
		
		// Deletes the file when no samples were ever written.
		if (currentSample==0) {
			encoder.deleteOutputFile();
		} 
	}

	//------------------------------------------------------------------------------------------------
	private void createAudioRecord() throws UnsupportedOperationException {
		
		// Preferred rate first: 48000 swaps the first two entries, and any rate other than 44100
		// comes first, followed by 44100 and 48000, so 16000 gives {16000, 44100, 48000, 22050,
		// 16000, 8000}.
		int[] sample_rates = {44100, 48000, 22050, 16000, 11025, 8000};
		if (prefSamplerate==48000) {
			sample_rates[0] = 48000;
			sample_rates[1] = 44100;
		} else if (prefSamplerate!=44100) {
			sample_rates[0] = prefSamplerate;
			sample_rates[1] = 44100;
			sample_rates[2] = 48000;
		}
			
		int[] configs = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
		// The preferred channel layout is tried first at each sample rate.
		if (prefChannels==2) {
			configs[0] = AudioFormat.CHANNEL_IN_STEREO;
			configs[1] = AudioFormat.CHANNEL_IN_MONO;
		}
		
		BUFFER_SIZE = AudioRecord.ERROR_BAD_VALUE;
		boolean success = false;
		for (int y=0; !success && y<sample_rates.length; y++) {
			RECORDER_SAMPLERATE = sample_rates[y];
			
			for (int z=0; !success && z<configs.length; z++) {
				RECORDER_CHANNELS = configs[z];
				
				// ERROR_BAD_VALUE means this rate and layout are refused, and the next pair is
				// tried.
				BUFFER_SIZE = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

				if(AudioRecord.ERROR_BAD_VALUE == BUFFER_SIZE) {
					Log.d(LTAG, "Tried Recorder Settings: "+RECORDER_SAMPLERATE+"kHz, "+channels+"ch - NOT POSSIBLE!");
					continue;
				}
				
				try {
					recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDER_SAMPLERATE,
	                        RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE*BYTES_PER_SAMPLE);
	
				    // A constructed AudioRecord may still fail to initialise; it is released and
				    // the next pair is tried.
				    if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				        recorder.release();
				        Log.d(LTAG, "Tried Recorder Settings: "+RECORDER_SAMPLERATE+"kHz, "+channels+"ch - NOT POSSIBLE!");
				    } else {
				        success = true;
				        // The break and the !success loop conditions together leave both loops with
				        // the first working combination.
				        break;
				    }
				    
				} catch (Exception e) {
					recorder = null;
					Log.d(LTAG, "Tried Recorder Settings: "+RECORDER_SAMPLERATE+"kHz, "+channels+"ch - NOT POSSIBLE!");
				}
			}
		}
		
		if (!success)
			throw new UnsupportedOperationException("Not possible to create AudioRecord!");
		
		// Sets the channel count from the layout that worked; the encoder, waveform stats and peak
		// arrays use it.
		if (RECORDER_CHANNELS == AudioFormat.CHANNEL_IN_MONO) {
			channels = 1;
		} else {
			channels = 2;
		}
		
		Log.d(LTAG, "Recorder Setup: "+RECORDER_SAMPLERATE+"kHz, "+channels+"ch, "+(8*BYTES_PER_SAMPLE)+"bits"
					+", "+BUFFER_SIZE+" bufsize");
	}
}
