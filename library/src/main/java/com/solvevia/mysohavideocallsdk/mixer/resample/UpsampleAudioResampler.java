package com.solvevia.mysohavideocallsdk.mixer.resample;

/**
 * Raises the sample rate by repeating samples: the same mapping as DownsampleAudioResampler (output
 * sample i is input sample i * in / out) repeats samples when out is above in.
 */
class UpsampleAudioResampler extends DownsampleAudioResampler {
}
