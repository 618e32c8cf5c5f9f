/*
 * Copy-through remixer: both channel counts are ignored and the remixed size equals the input
 * size.
 */
package com.solvevia.mysohavideocallsdk.mixer.remix;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Copies the samples unchanged.
 */
class PassThroughAudioRemixer implements AudioRemixer {
	@Override
	public void remix(@NonNull ShortBuffer inSBuff, int in_channel_count,
					  @NonNull ShortBuffer outSBuff, int out_channel_count) {
		// Bulk copy of all remaining input; it advances both positions and throws
		// BufferOverflowException if outSBuff lacks room.
		outSBuff.put(inSBuff);
	}

	@Override
	public int getRemixedSize(int inputSize, int inputChannelCount, int outputChannelCount) {
		return inputSize;
	}
}
