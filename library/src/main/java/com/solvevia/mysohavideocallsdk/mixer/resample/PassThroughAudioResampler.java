/*
 * Both rates are ignored; exactly valid_in_shorts samples move from inSBuff to outSBuff.
 */
package com.solvevia.mysohavideocallsdk.mixer.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Copies valid_in_shorts samples unchanged.
 */
class PassThroughAudioResampler implements AudioResampler {
	@Override
	public void resample(@NonNull ShortBuffer inSBuff, int valid_in_shorts,
						 @NonNull ShortBuffer outSBuff, int in_sample_rate, int out_sample_rate) {
		// Each get advances inSBuff, so samples past valid_in_shorts stay unread; too few
		// remaining throws BufferUnderflowException.
		for (int i = 0; i < valid_in_shorts; i++) {
			outSBuff.put(inSBuff.get());
		}
	}
}
