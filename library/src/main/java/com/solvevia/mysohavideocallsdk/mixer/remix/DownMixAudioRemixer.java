package com.solvevia.mysohavideocallsdk.mixer.remix;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Stereo (interleaved L,R) to mono: each output sample is the average of one pair.
 * A trailing unpaired sample is left in inSBuff.
 */
class DownMixAudioRemixer implements AudioRemixer {
	@Override
	public void remix(@NonNull ShortBuffer inSBuff, int in_channel_count,
					  @NonNull ShortBuffer outSBuff, int out_channel_count) {
		int frames = inSBuff.remaining() / 2;
		for (int i = 0; i < frames; i++) {
			int left = inSBuff.get();
			int right = inSBuff.get();
			outSBuff.put((short) ((left + right) / 2));
		}
	}

	@Override
	public int getRemixedSize(int inputSize, int inputChannelCount, int outputChannelCount) {
		return inputSize / 2;
	}
}
