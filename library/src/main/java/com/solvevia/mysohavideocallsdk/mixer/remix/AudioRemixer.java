/*
 * Interface for copying samples from one ShortBuffer to another given input and output channel
 * counts, plus sizing the output; three shared instances are exposed as constants.
 */
package com.solvevia.mysohavideocallsdk.mixer.remix;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

public interface AudioRemixer {
	void remix(@NonNull ShortBuffer inSBuff, int in_channel_count,
						@NonNull ShortBuffer outSBuff, int out_channel_count);

	int getRemixedSize(int inputSize, int inputChannelCount, int outputChannelCount);

	AudioRemixer DOWNMIX = new DownMixAudioRemixer();
	AudioRemixer UPMIX = new UpMixAudioRemixer();
	AudioRemixer PASSTHROUGH = new PassThroughAudioRemixer();
}
