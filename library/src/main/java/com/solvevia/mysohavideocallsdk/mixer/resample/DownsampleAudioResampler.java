package com.solvevia.mysohavideocallsdk.mixer.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Lowers the sample rate by dropping samples: output sample i is input sample i * in / out.
 * Writes valid_in_shorts * out / in samples (rounded down) and consumes valid_in_shorts.
 */
class DownsampleAudioResampler implements AudioResampler {
	@Override
	public void resample(@NonNull ShortBuffer inSBuff, int valid_in_shorts,
						 @NonNull ShortBuffer outSBuff, int in_sample_rate, int out_sample_rate) {
		int start = inSBuff.position();
		int outCount = (int) ((long) valid_in_shorts * out_sample_rate / in_sample_rate);
		for (int i = 0; i < outCount; i++) {
			int index = (int) ((long) i * in_sample_rate / out_sample_rate);
			outSBuff.put(inSBuff.get(start + index));
		}
		inSBuff.position(start + valid_in_shorts);
	}
}
