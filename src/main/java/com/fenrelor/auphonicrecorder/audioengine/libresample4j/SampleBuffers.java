package com.fenrelor.auphonicrecorder.audioengine.libresample4j;

/**
 * Supplies input samples to and receives output samples from a resampler.
 */
public interface SampleBuffers {

  /** @return the length of the input buffer */
  int getInputBufferLength();

  /** @return the length of the output buffer */
  int getOutputBufferLength();

  /**
   * Fills the given array with input samples.
   * @param array target array
   * @param offset start offset in the array
   * @param length number of samples
   */
  void produceInput(float[] array, int offset, int length);

  /**
   * Receives resampled output samples.
   * @param array resampled data
   * @param offset start offset in the array
   * @param length number of samples
   */
  void consumeOutput(float[] array, int offset, int length);
}
