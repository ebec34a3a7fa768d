/*
 * Decodes one audio file of a session and writes its samples into the session player's shared
 * output buffer, where they land at the file's place on the timeline. setup reads the file's
 * timeline position and start and end times from the database, and it decides whether the file
 * must be resampled to the player's rate. prepareAudioBlocks handles each decoded block in turn.
 * It converts mono to stereo or stereo to mono, resamples, and applies global gain, file fades and
 * per-selection gains. It then copies the samples into sp.audioBuffer at sp.curOutputBufferIdx, an
 * index that both this class and the SessionPlayer move. Whenever the buffer fills, it is flushed
 * through playAudioBuffer; copying stops at endTime, and the audio is faded out when a pause or
 * seek is pending.
 */
package com.fenrelor.auphonicrecorder.audioengine;

import android.database.Cursor;
import android.util.Log;

import com.fenrelor.auphonicrecorder.persistence.AudioSessionDB;
import com.fenrelor.auphonicrecorder.utils.Auphonicer;

import java.io.IOException;

public class AudioPlayer  extends AudioDecoder {

	/**
	 * Crossfade length in microseconds, since it is compared with presentation times and passed to
	 * uSec2Samples.
	 */
	public final static int XFADE_TIME = 50000;

	protected SessionPlayer sp;

	protected AudioSessionDB sessionDB;
	protected long audioFileID;

	protected boolean needResampling = false;
	protected AudioResampler audioResampler;
	protected short[] upDownmixBuffer = null;
	protected int outputChannels;

	public long timelineOffset;
	public long fileEndTime;
	/**
	 * Where the file's end lands on the session timeline: with timeline_pos 2,000,000, start
	 * 500,000 and end 3,500,000 this is 5,000,000.
	 */
	public long fileEndInTimeline;

	private String LTAG = "AudioPlayer"; 
	
	//------------------------------------------------------------------------
	public AudioPlayer(AudioSessionDB csdb, SessionPlayer sp, String filename, 
			Long fileID, int outputChannels) {
		super(filename);
		
		sessionDB = csdb;
		this.sp = sp;
		this.audioFileID = fileID;
		this.outputChannels = outputChannels;
		
		// Adds the file id to the log tag so that the logs of several players in one session can
		// be told apart.
		LTAG = LTAG+fileID;
	}
	
	
	// Setup ----------------------------------------------------------------
	@Override
	public void setup() throws IOException {
		
		super.setup();
		// Start/End/FadeIn/FadeOut times
		initStartEndTime();
		
		//Resampling necessary?
		if (samplerate!=sp.samplerate) {
			// needResampling is set true only here; the resampler itself is not built until
			// resample() handles the first block, and it picks the same quality split on
			// sp.isRendering that is logged below.
			needResampling = true;
			String logMsg = "Audio File needs resampling: "+samplerate+" -> "+sp.samplerate;
			if (sp.isRendering) {
				logMsg += ", high quality";
				if (channels==2 && outputChannels==2) 
					logMsg += ", stereo";
			} else {
				logMsg += ", low quality";
				if (channels==2 && outputChannels==2) 
					logMsg += ", stereo";
			}
			Log.w(LTAG, logMsg);
		}
	}
	
	public void initStartEndTime() {
		// Only the first row is read; getColumnIndexOrThrow throws if the timeline_pos, start or
		// end column is missing.
		Cursor c = AudioSessionDB.dbHelper.getAudioFile(audioFileID);
		c.moveToFirst();
		this.timelineOffset =  c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
		this.startTime = c.getLong(c.getColumnIndexOrThrow("start"));
		this.fileEndTime = c.getLong(c.getColumnIndexOrThrow("end"));
		c.close();
		this.fileEndInTimeline = fileEndTime-startTime+timelineOffset;

		// endTime is replaced only when the stored end is at least 10; below that it keeps the
		// value it already had.
		if (fileEndTime>=10)
			endTime = fileEndTime;
	}
	

	
	public void preparePlaying() {
		// Recomputes endTime for the current selection and clears any pending pause before
		// playback starts.
		this.updateSelection();
		this.goToPause = false;
	}
	
	// Controls -------------------------------------------------------------
	@Override
	public void pause() {
		super.pause();
		this.updateSelection();
	}

	@Override
	public void seekTo(long uSec) {
		super.seekTo(uSec);
		this.updateSelection();
	}
	
	
	//Audio Player Control -----------------------------------------------------
	public void playAudioBuffer() {
		sp.writeAudioBuffer();

		// The count goes up by frames, not by interleaved samples: a 4096-sample stereo buffer
		// adds 2048.
		this.nrSamplesDecoded += sp.audioBuffer.length/outputChannels;
		
		// Once output has ended, endTime is left alone so that the stop position found in
		// prepareAudioBlocks stays fixed.
		if (!this.sawOutputEOS) {
			this.updateSelection();
		}
	}
	
	/**
	 * When a selection loops and ends before this file does, endTime is pulled back into file
	 * time: with fileEndTime 3,500,000, fileEndInTimeline 5,000,000 and a selection end of
	 * 4,000,000, endTime becomes 2,500,000.
	 */
	private void updateSelection() {
		//Check whether we are in a selection - and schedule end of playing at
		//selection end
		if (this.sessionDB.loopCurSelection 
				&& sessionDB.curSelectionEnd>0 
				&& sessionDB.curSelectionEnd<this.fileEndInTimeline) {
			this.endTime = fileEndTime-(this.fileEndInTimeline-sessionDB.curSelectionEnd);
		} else {
			this.endTime = fileEndTime;
		}
	}
	
	@Override
	public void decodingFinished() {
		sp.currentFileOver();
	}

	//---------------------------------------------------------------------------
	@Override
	protected int prepareAudioBlocks(short[] bufShort) {
		// Returns 0 for normal progress or end of output, and -1 when a pause, a position seek or
		// a buffer overrun stops the copy.
		int moreSamplesMarker = 0;

		short[] audioBuf = null;
		
		//Up- or Downmixing necessary?
		audioBuf = upDownMixResample(bufShort);
		
		//Apply Volume Settings
		try {
			// If applying the effects throws, the error is printed and the block is still copied.
			applyEffects(audioBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Timing: position of the start of the current output buffer
		long curTimeAAC = info.presentationTimeUs;
		long curOutputBufTime = Auphonicer.samples2uSec(this.sp.curOutputBufferIdx, sp.samplerate, outputChannels);
		// Shifts the block's presentation time back by the duration of the samples already in the
		// output buffer, so curTimeAAC is the file time of that buffer's first sample.
		curTimeAAC -= curOutputBufTime;
		double bufferuSec = sp.audioBufferSizeuSec;
		double curTimeAACD = curTimeAAC;
		
		
		//Stop at the right time...
		long endOfPlayingPositionCurOutputBuffer = sp.audioBuffer.length*100;
		if (endTime>0) {
			double toEndSec = (endTime - curTimeAAC) / 1000000.0;
			// Turns the time left into an interleaved index in the output buffer: 10,000 µs left
			// at 44,100 Hz stereo gives 0.01 × 44,100 × 2 = 882.
			endOfPlayingPositionCurOutputBuffer = Math.round( sp.samplerate * toEndSec * outputChannels);
		}
		
		// Copy audio data
		for (int i=0; i<audioBuf.length; i++) {
			if (this.sawOutputEOS) {
				return 0; //Stop writing audio samples...
			}
	
			try {
				this.sp.audioBuffer[this.sp.curOutputBufferIdx] = audioBuf[i];
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return -1;
			}
			this.sp.curOutputBufferIdx++;
			
			// Reaching the stop index ends the output; the rest of the block is dropped and 0 is
			// returned.
			if (this.sp.curOutputBufferIdx>=endOfPlayingPositionCurOutputBuffer) {
				//We are at the end of the track output buffer already...
				this.sawOutputEOS = true;
				moreSamplesMarker = 0;
				break;
			}
			
			if (this.sp.curOutputBufferIdx>=sp.audioBuffer.length) {
				//Buffer boundary, write buffer
				this.curPositionuSec = (long) curTimeAACD;
				curTimeAACD += bufferuSec;
				this.playAudioBuffer();
				this.sp.curOutputBufferIdx = 0;
				// The index restarts at 0 for the next buffer, so the stop index is moved back by
				// one buffer size to stay aligned with it.
				endOfPlayingPositionCurOutputBuffer -= sp.audioBufferSize;
				
				// For a pause, the rest of this block, at most XFADE_TIME long, is faded linearly
				// to silence in the fresh buffer. The remainder of the buffer is zeroed, the
				// buffer is written, and the track is paused.
				if (this.goToPause) {
					//Fade out...
					int fadeOutLen =  Math.min( audioBuf.length-i, (int) 
							Auphonicer.uSec2Samples(XFADE_TIME, sp.samplerate, outputChannels) );
					int channel_modulo = fadeOutLen%outputChannels;
					// The fade length is rounded down to whole frames so that the channels stay
					// interleaved: 2205 samples in stereo become 2204.
					fadeOutLen = fadeOutLen-channel_modulo;
					Log.d(LTAG, String.format("fadeOut after Pause with %d samples", fadeOutLen));
					try {
						float cScaler;
						for (int j=0; j<fadeOutLen; j++) {
							cScaler = 1.f - (float)j/(float)fadeOutLen;
							// The gain falls from 1 toward 0 over the fade; any exception here is
							// ignored, so the buffer is still written and the track still paused.
							this.sp.audioBuffer[this.sp.curOutputBufferIdx] = (short) (audioBuf[i+j]*cScaler);
							this.sp.curOutputBufferIdx++;
						}
						for (int j=this.sp.curOutputBufferIdx; j<this.sp.audioBuffer.length; j++)
							this.sp.audioBuffer[j]= 0;
					} catch (Exception e) {
					}
					
					//Write buffer before pausing...
					this.sp.writeAudioBuffer();
					this.sp.curOutputBufferIdx = 0;
					
					this.sp.pauseTrackOutput(); //stop with pause signal at the right position!
					return -1;
				}
	
				
				// Before a seek the same fade-out is written into the fresh buffer, but nothing is
				// flushed here.
				if (this.seekToPos>=0 || this.seekToOtherPlayer) {
					//Go to Seek Pos: fade out...
					int fadeOutLen =  Math.min( audioBuf.length-i, (int) 
							Auphonicer.uSec2Samples(XFADE_TIME, sp.samplerate, outputChannels) );
					int channel_modulo = fadeOutLen%outputChannels;
					fadeOutLen = fadeOutLen-channel_modulo;
					Log.d(LTAG, String.format("fadeOut before Seek with %d samples", fadeOutLen));
					try {
						float cScaler;
						for (int j=0; j<fadeOutLen; j++) {
							cScaler = 1.f - (float)j/(float)fadeOutLen;
							this.sp.audioBuffer[this.sp.curOutputBufferIdx] = (short) (audioBuf[i+j]*cScaler);
							this.sp.curOutputBufferIdx++;
						}
					} catch (Exception e) {
						return -1;
					}
				}
				
				// Only a pending position seek returns here; when only seekToOtherPlayer is set,
				// the loop goes on.
				if (this.seekToPos>=0) {
					return -1; //stop with pause signal at the right position
				}
	
	
			}
		}
		
		
		return moreSamplesMarker;
	}
	
	
	//---------------------------------------------------------------------------
	private short[] upDownMixResample(short[] audio) {
		// Resampling always runs at the smaller channel count, which matches the resampler's
		// channel argument: mono is resampled before it is upmixed, and stereo is downmixed before
		// it is resampled. Both conversions scale by FACTOR_3DB.
		short[] audioBufResampled = audio;
		
		//Up- or Downmixing necessary?
		if (this.channels==1 && this.outputChannels==2) {
			
			//Upmixing mono-file to stereo...
			if (this.needResampling)
				audioBufResampled = resample(audio);
						
			int stereo_length = audioBufResampled.length*2;
			// The mix buffer is reused and is reallocated only when the needed length changes; the
			// caller gets this shared array back, so it must be used before the next call.
			if (this.upDownmixBuffer==null || 
					this.upDownmixBuffer.length != stereo_length) {
				//new buffer needed
				this.upDownmixBuffer = new short[stereo_length];
			} 
			short combined;
			for (int i=0; i<audioBufResampled.length; i++) {
				combined = (short) (audioBufResampled[i]*Auphonicer.FACTOR_3DB);
				this.upDownmixBuffer[i*2] = combined;
				this.upDownmixBuffer[i*2+1] = combined;
			}
			
			audio = this.upDownmixBuffer;
			
		} else if (this.channels==2 && this.outputChannels==1) {
			
			//Downmixing stereo-file to mono-file
			int mono_length = audio.length/2;
			if (this.upDownmixBuffer == null ||
					this.upDownmixBuffer.length != mono_length) {
				//new buffer needed
				this.upDownmixBuffer = new short[mono_length];
			} 
			double combined;
			for (int i=0; i<this.upDownmixBuffer.length; i++) {
				combined = audio[i*2];
				combined += audio[i*2+1];
				this.upDownmixBuffer[i] = (short) (combined*Auphonicer.FACTOR_3DB);
			}
			
			//Resample, if necessary
			if (needResampling) {
				audio = resample(this.upDownmixBuffer);
				// The resampled array takes the mix buffer's place, so on the next block the
				// length check compares against the resampled length.
				this.upDownmixBuffer = audio;
			} else {
				audio = this.upDownmixBuffer;
			}
			
		} else {
			//audio has correct number of channels already
			//Resample, if necessary
			if (needResampling)
				audio = resample(audio);
				
		}
		
		return audio;
	}
	
	//---------------------------------------------------------------------------
	private short[] resample(short[] audio) {
		// Built lazily on first use; sp.isRendering picks the slower higher-quality mode over
		// Quick.
		if (needResampling && this.audioResampler==null) {
			if (sp.isRendering) {
				this.audioResampler = new AudioResampler(this.samplerate, sp.samplerate, 
						Math.min(this.channels, this.outputChannels), AudioResampler.Quality.LSR1Q); //higher quality
			} else {
				this.audioResampler = new AudioResampler(this.samplerate, sp.samplerate, 
					Math.min(this.channels, this.outputChannels), AudioResampler.Quality.Quick); //fast resampling
			}
		}
		// The resampler's output length follows the rate ratio and may differ from the input
		// length.
		return audioResampler.process(audio);
	}
	
	//---------------------------------------------------------------------------
	private void applyEffects(short[] audio) {
		
		//Global gain:
		for (int i=0; i<audio.length; i++) {
			audio[i] = (short) (audio[i]*sessionDB.globalGain);
		}
		
		// Timeline position of this block's first sample: the offset within the file added to the
		// file's timeline offset.
		long startPos = timelineOffset + ( info.presentationTimeUs - startTime); //uSec from start of track

		long audioSizeuSec = Auphonicer.samples2uSec(audio.length, this.sp.samplerate, this.outputChannels);
		
		//fade in?
		long startPosInFile = (info.presentationTimeUs - startTime);
		// Within the first 50 ms of the file, the ramp starts before the block: at 20,000 µs into
		// the file it runs from -20,000 to 30,000, so the block starts at gain 0.4.
		if (startPosInFile < XFADE_TIME) {
			//Fade In
			long cStart = -startPosInFile;
			long cEnd = cStart + XFADE_TIME;
			performFade(audio, cStart, cEnd, 0, 1, "FileFadeIn");
		}
		
		//fade out?
		if (info.presentationTimeUs+audioSizeuSec > endTime-XFADE_TIME) {
			// This reduces to endTime minus the presentation time, which is the file end relative
			// to the block; one sample is added so that the ramp reaches 0 only past the last
			// sample.
			long cEnd = timelineOffset+endTime-startTime-startPos;
			//don't click before end with fade out
			cEnd += Auphonicer.samples2uSec(1, this.sp.samplerate, this.outputChannels);
			long cStart = cEnd-XFADE_TIME;
			performFade(audio, cStart, cEnd, 1, 0, "FileFadeOut");
		}
		
		//fade in after restart?
		if (doFadeInAfterRestart) {
			if (startPosInFile > 0) {	
				long cEnd = Math.min(XFADE_TIME, audioSizeuSec);
				performFade(audio, 0, cEnd, 0, 1, "RestartFadeIn");
			}
			doFadeInAfterRestart = false;
		}
		
		//set and fade-in/out gains...
		if (sessionDB.selectionEndScaler.size()==0) return; //no gains...
		long cSelStart=0, cSelEnd=0, cSelStartFade=0, cSelEndFade=0;
		float cScaleStart=0, cScaleEnd=0;
		boolean cEnabled;
		
		for (int i=0; i<sessionDB.selectionStartTimes.size(); i++) {
			if (sessionDB.selectionEndScaler.size()<=i) break;
			cEnabled = sessionDB.selectionHasScaler.get(i).booleanValue();
			if (!cEnabled) continue;
			
			// selection bounds relative to the start of the current buffer
			cSelStart = sessionDB.selectionStartTimes.get(i).longValue() - startPos;
			cSelEnd = sessionDB.selectionEndTimes.get(i).longValue() - startPos;
			// also use fade in/out from neighbouring samples into 
			// this selections (e.g. for gain increase/decrease after pause event)
			cSelStartFade = cSelStart - 25000;
			cSelEndFade = cSelEnd + 25000;
			
			if (sessionDB.selectionStartTimes.get(i).longValue() >= 25000)
				cSelStart += 25000;
			if (sessionDB.selectionEndTimes.get(i).longValue() <= sessionDB.curLengthuSec-25000)
				cSelEnd -= 25000;
				
			// check if audio is inside this selection
			if (cSelEndFade>0 && cSelStartFade<audioSizeuSec) {
				cScaleStart = sessionDB.selectionStartScaler.get(i).floatValue();
				cScaleEnd= sessionDB.selectionEndScaler.get(i).floatValue();
				
				if (cScaleStart==0 && cScaleEnd==0) continue;
				
				cScaleStart = Auphonicer.dBToRMS(cScaleStart);
				cScaleEnd = Auphonicer.dBToRMS(cScaleEnd);
				
				// Scalers are in dB; anything at or below -98 dB is treated as silence.
				if (cScaleStart <= Auphonicer.dBToRMS(-98.0f))
					cScaleStart = 0;
				if (cScaleEnd <= Auphonicer.dBToRMS(-98.0f))
					cScaleEnd = 0;
			
				//FADE-IN
				if (cSelStart>0) //fade in from neutral
					performFade(audio, cSelStartFade, cSelStart, 1, cScaleStart, "FadeIn");
				
				//SET GAIN values
				performFade(audio, cSelStart, cSelEnd, cScaleStart, cScaleEnd, "Gain");
				
				//FADE-OUT
				if (cSelEnd<audioSizeuSec)
					performFade(audio, cSelEnd, cSelEndFade, cScaleEnd, 1, "FadeOut");
			}
		}
		
	}
	
	//---------------------------------------------------------------------------
	private void performFade(short[] audio, long fromUSec, long toUSec, float fromGain, float toGain, String ltag) {
		// Converts the microsecond bounds to interleaved sample indices relative to the block,
		// then clips them to the buffer. The ramp factor uses the unclipped start, so a ramp
		// spanning several blocks carries on smoothly: for indices -100 to 100, index 0 gets
		// factor 0.5.
		long cSelStart = Auphonicer.uSec2Samples(fromUSec, sp.samplerate, outputChannels);
		long cSelEnd = Auphonicer.uSec2Samples(toUSec, sp.samplerate, outputChannels);
		
		float selLength = cSelEnd-cSelStart;
		
		int cSelStartBuf = Math.max( (int) cSelStart, 0);
		int cSelEndBuf = Math.min( (int) cSelEnd, audio.length);
		int j;
		
	
		// Returns without change when the range lies wholly outside this block.
		if (cSelEndBuf<=0 || cSelStartBuf>=audio.length) return;
		
		//SET GAIN values
		if (Math.abs(fromGain-toGain)<1e-6) {
			//gain does not change -> just simple multiplication
			for (j=cSelStartBuf; j<cSelEndBuf; j++) {
				audio[j] = (short) (audio[j]*fromGain);
			}
		} else {
			for (j=cSelStartBuf; j<cSelEndBuf; j++) {
				float cFactor = ((float) (j - cSelStart)) / selLength;
				audio[j] = (short) (audio[j] * ((1.f-cFactor)*fromGain + (cFactor*toGain)));
			}
		}
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		
		// Frees the native resampler state; the next block would build a new resampler.
		if (this.audioResampler!=null) {
			this.audioResampler.release();
			this.audioResampler = null;
		}
	}
}
