/*
 * Interface for moving a count of valid shorts from one ShortBuffer into another between two
 * sample rates; three shared instances are exposed as constants.
 */
package com.solvevia.mysohavideocallsdk.mixer.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

public interface AudioResampler {
	void resample(@NonNull ShortBuffer inSBuff, int valid_in_shorts,
				  @NonNull ShortBuffer outSBuff, int in_sample_rate, int out_sample_rate);

	AudioResampler DOWNSAMPLE = new DownsampleAudioResampler();
	AudioResampler UPSAMPLE = new UpsampleAudioResampler();
	AudioResampler PASSTHROUGH = new PassThroughAudioResampler();
}
