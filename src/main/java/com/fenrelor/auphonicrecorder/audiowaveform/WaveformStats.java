/*
 * Writes a ".peak" file next to a recording, holding the minimum and maximum amplitude of each
 * channel for every short block of samples. The waveform can then be redrawn at other scales
 * without rereading the audio. The constructor creates the file and writes a placeholder header.
 * addAudioData is fed interleaved samples and appends one min/max pair per channel for each block
 * it completes. finalizeStats then rewrites the header with the final block count and peak, or
 * deletes the file if no block was written or a write failed.
 */
package com.fenrelor.auphonicrecorder.audiowaveform;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WaveformStats {
	
	private static final String LTAG = "WaveformStats";
	
	// initial min/max amplitude used when resetting the peaks of a stats buffer
	public static final int RESET_AMPLITUDE = 32000;	
	
	// need to resample recorded audio file for drawing it at different view scales
	// .. so we should keep around recorded min/max amplitudes
	public static final double BUFFER_SIZE_MSEC = 6.6666666667;  //150fps
	
	public static final int CURRENT_VERSION = 1;
	
	/**
	 * Largest absolute amplitude in any written block, clamped to Short.MAX_VALUE; it is the last
	 * field of the header.
	 */
	private short globalMaxPeak = 0;
	/**
	 * Counts samples of all channels in the current block; it carries over between addAudioData
	 * calls, so a block can span several buffers.
	 */
	private short curDataIndex = 0;

	private int bufferSizeSamples;
	private short[] curMin;
	private short[] curMax;
	
	/**
	 * Blocks written so far; if it is still zero at finalize, the file is deleted.
	 */
	private int nrStatsBuffers = 0;
	
	private final int channels;
	private final int recorderSamplerate;
	
	private final String peakFilename;
	
	private File outfile;
	private FileOutputStream outputStream;
	private DataOutputStream outData;

	
	private boolean writingFailed = false; 
	private boolean finalizedStats = false;
	
	
	public WaveformStats(int channels, String audioFilename, int samplingRate) throws IOException {
		
		this.channels = channels;
		this.recorderSamplerate = samplingRate;
		// Samples per channel in one block, e.g. 44100 Hz * 0.0066666666667 s rounds to 294, and
		// 48000 Hz gives 320.
		this.bufferSizeSamples = (int) Math.round(samplingRate * (BUFFER_SIZE_MSEC / 1000));
		
		// buffer array for min and max values
		this.curMin = new short[channels];
		this.curMax = new short[channels];
		
		resetPeaks();
			
		peakFilename = audioFilename + ".peak";

		outfile = new File(peakFilename);
		// we always re-create the file each time
		try {
			outfile.delete();
		} catch(Exception e) {
			// do nothing
		}
		
		outputStream = new FileOutputStream(peakFilename);
		outData = new DataOutputStream(new BufferedOutputStream(outputStream, 8192));
		// The zero-count header reserves its 26 bytes, so records start after it; finalizeStats
		// later overwrites it in place with the same layout.
		writeHeader();
		
		
	}
	
	
	public void addAudioData(short[] buffer) {
		
		// deinterleave the audio buffer and get min/max for each channel
		for (int i = 0; i < buffer.length; i++) {
			
			// The channel comes from the index within this buffer, so each buffer has to start on
			// channel 0 of an interleaved frame.
			int curChan = i % channels;

			if(buffer[i] > curMax[curChan]) {
				curMax[curChan] = buffer[i];
			}
			if(buffer[i] < curMin[curChan]) {
				curMin[curChan] = buffer[i];
			}			

			curDataIndex++;
			// A block ends after bufferSizeSamples frames of all channels, e.g. 294 * 2 = 588
			// samples for stereo at 44100 Hz.
			if(curDataIndex >= bufferSizeSamples * channels) {
				
				try {
					for (int j = 0; j < channels; j++) {
						outData.writeShort(curMin[j]);
						outData.writeShort(curMax[j]);
						
						if(curMax[j] > globalMaxPeak) {
							globalMaxPeak = curMax[j];
						}
						// The negation is done in int, so -32768 becomes 32768 and is clamped to
						// 32767 before the cast back to short.
						if(curMin[j] * -1 > globalMaxPeak) {
							globalMaxPeak = (short) Math.min(curMin[j] * -1, Short.MAX_VALUE);
						}
					}
					nrStatsBuffers++;
					
				} catch (Exception e) {
					Log.e(LTAG, "ERROR in addAudioData!");
					e.printStackTrace();
					
					writingFailed = true;
					return;
				}					
				
				curDataIndex = 0;
				resetPeaks();
			}

		}
	}
	

	public void finalizeStats() {
		
		if(!finalizedStats) {
			// update header values
			
			if(nrStatsBuffers == 0) {
				//nothing writen -> delete peak file
				try {
					outData.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
				outfile.delete();
			} else if(writingFailed) {
				Log.d(LTAG, "Failed creating stats file " + outfile.getAbsolutePath());
				try {
					outData.close();
					outfile.delete();
				} catch(Exception e) {
					e.printStackTrace();
					outfile.delete();
				}
			} else {
				try {
					writeHeader();
					outData.close();		
				} catch(Exception e) {
					e.printStackTrace();
					// delete invalid peak file ...
					outfile.delete();
					try {
						outData.close();
					} catch(Exception e2) {
						// do nothing
					}
				}
				finalizedStats = true;
			}
		}
	}
	
	private void resetPeaks() {
		for(int i = 0; i < channels; i++) {
			curMin[i] = RESET_AMPLITUDE;
			curMax[i] = RESET_AMPLITUDE * -1;
		}
	}

	private void writeHeader() throws IOException {
		Log.d(LTAG, "Write header for " + nrStatsBuffers + " stats (" + channels + " ch, " + bufferSizeSamples + " bufSize) to " + outfile.getAbsolutePath());
		//go back at beginning and rewrite header
        outData.flush();
        // Flushing first writes pending records at the current position; only then is the channel
        // moved to offset 0, so buffered records are not written over the header.
        outputStream.getChannel().position(0);
        outData.writeInt(CURRENT_VERSION);
        outData.writeInt(0);
        outData.writeInt(recorderSamplerate);
        outData.writeInt(channels);
        outData.writeInt(bufferSizeSamples);
        outData.writeInt(nrStatsBuffers);
        outData.writeShort(globalMaxPeak);
        
	}

}
