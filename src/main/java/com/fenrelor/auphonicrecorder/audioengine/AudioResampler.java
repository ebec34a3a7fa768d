/*
 * Wraps a resampler from the native "resampler" library, keeping its context and output buffer as
 * int handles. The quality setting is passed as the enum's ordinal, so the order of the Quality
 * constants is part of the contract with the native side. process grows the native buffer only
 * when a block needs more room than it has; release frees both handles and sets them to 0.
 */
package com.fenrelor.auphonicrecorder.audioengine;

public class AudioResampler {
	private int contextNative;
	private int bufferNative;
	private int bufferSamples;

	static {
		System.loadLibrary("resampler");
	}

	public enum Quality {
		Quick,
		Low,
		Medium,
		BITQ16,
		BITQ20,
		BITQ24,
		BITQ28,
		BITQ32,
		LSR0Q,
		LSR1Q,
		LSR2Q,
	}

	public AudioResampler(int irate, int orate, int channels, Quality quality) {
		contextNative = createNative(irate, orate, channels, quality.ordinal());
	}

	public void release() {
		releaseNative(contextNative, bufferNative);
		contextNative = bufferNative = bufferSamples = 0;
	}

	public short[] process(short[] in) {
		int bufferSamplesNeeded = getBufferSamplesNative(contextNative, in.length);
		// The native buffer only ever grows, so smaller blocks reuse the existing allocation.
		if (bufferSamplesNeeded > bufferSamples) {
			bufferSamples = bufferSamplesNeeded;
			bufferNative = resizeBufferNative(contextNative, bufferNative, bufferSamples);
		}
		return processNative(contextNative, bufferNative, in, in.length);
	}

	private static native int createNative(int irate, int orate, int channels, int quality);
	private static native void releaseNative(int ctx, int buf);
	private static native int getBufferSamplesNative(int ctx, int samples);
	private static native int resizeBufferNative(int ctx, int buf, int samples);
	private static native short[] processNative(int ctx, int buf, short[] in, int samples);
}
