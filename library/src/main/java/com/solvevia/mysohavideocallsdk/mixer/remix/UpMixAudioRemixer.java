package com.solvevia.mysohavideocallsdk.mixer.remix;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Mono to stereo (interleaved L,R): each sample is written to both channels.
 */
class UpMixAudioRemixer implements AudioRemixer {
	@Override
	public void remix(@NonNull ShortBuffer inSBuff, int in_channel_count,
					  @NonNull ShortBuffer outSBuff, int out_channel_count) {
		while (inSBuff.hasRemaining()) {
			short sample = inSBuff.get();
			outSBuff.put(sample);
			outSBuff.put(sample);
		}
	}

	@Override
	public int getRemixedSize(int inputSize, int inputChannelCount, int outputChannelCount) {
		return inputSize * 2;
	}
}
