/*
 * These tests check the remixers and resamplers on ShortBuffers with small hand-worked inputs. The
 * helpers allocate the output, run one conversion and read back what was written. The last two
 * tests check how far the input position advances when samples are left unpaired, and when the
 * resampler starts mid-buffer with a non-integer rate ratio.
 */
package com.solvevia.mysohavideocallsdk.mixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvevia.mysohavideocallsdk.mixer.remix.AudioRemixer;
import com.solvevia.mysohavideocallsdk.mixer.resample.AudioResampler;

import org.junit.Test;

import java.nio.ShortBuffer;

public class AudioRemixResampleTest {

	/**
	 * flip turns the written region into the readable region, so only the shorts produced are
	 * returned.
	 */
	private static short[] drain(ShortBuffer buffer) {
		buffer.flip();
		short[] out = new short[buffer.remaining()];
		buffer.get(out);
		return out;
	}

	private static short[] remix(AudioRemixer remixer, short[] in, int inChannels, int outChannels) {
		ShortBuffer inBuff = ShortBuffer.wrap(in);
		// The output is sized by getRemixedSize, and the input is asserted to be fully consumed.
		ShortBuffer out = ShortBuffer.allocate(remixer.getRemixedSize(in.length, inChannels, outChannels));
		remixer.remix(inBuff, inChannels, out, outChannels);
		assertEquals(0, inBuff.remaining());
		return drain(out);
	}

	private static short[] resample(AudioResampler resampler, short[] in, int inRate, int outRate) {
		// Four times the input length is room enough for the ratios used here, which are at most
		// 2×.
		ShortBuffer out = ShortBuffer.allocate(in.length * 4);
		resampler.resample(ShortBuffer.wrap(in), in.length, out, inRate, outRate);
		return drain(out);
	}

	@Test
	public void stereoPcmIsDownmixedResampledAndUpmixed() {
		// Each stereo pair is averaged: (32767+32767)/2 = 32767, (100-100)/2 = 0, and (1+3)/2 = 2.
		short[] stereo = {32767, 32767, -32768, -32768, 100, -100, 1, 3};
		short[] mono = remix(AudioRemixer.DOWNMIX, stereo, 2, 1);
		assertArrayEquals(new short[]{32767, -32768, 0, 2}, mono);

		// Doubling the rate repeats each sample, and halving it drops every second sample, which
		// restores mono.
		short[] up = resample(AudioResampler.UPSAMPLE, mono, 8000, 16000);
		assertArrayEquals(new short[]{32767, 32767, -32768, -32768, 0, 0, 2, 2}, up);
		assertArrayEquals(mono, resample(AudioResampler.DOWNSAMPLE, up, 16000, 8000));
		assertArrayEquals(mono, resample(AudioResampler.PASSTHROUGH, mono, 8000, 8000));

		assertArrayEquals(new short[]{32767, 32767, -32768, -32768, 0, 0, 2, 2},
				remix(AudioRemixer.UPMIX, mono, 1, 2));
		assertArrayEquals(stereo, remix(AudioRemixer.PASSTHROUGH, stereo, 2, 2));
	}

	@Test
	public void downmixLeavesTrailingUnpairedSample() {
		// Three samples hold only one full pair. (10+20)/2 = 15 is written, and 30 stays unread at
		// position 2.
		ShortBuffer in = ShortBuffer.wrap(new short[]{10, 20, 30});
		ShortBuffer out = ShortBuffer.allocate(2);
		AudioRemixer.DOWNMIX.remix(in, 2, out, 1);
		assertEquals(2, in.position());
		assertArrayEquals(new short[]{15}, drain(out));
	}

	@Test
	public void resampleUsesValidShortsFromPositionWithNonIntegerRatio() {
		short[] samples = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1};
		ShortBuffer in = ShortBuffer.wrap(samples);
		in.position(1);
		ShortBuffer out = ShortBuffer.allocate(16);
		// Ten shorts starting at index 1 (the values 0 to 9) are read at a ratio of 1.5. Output i
		// takes input floor(i × 1.5): 0, 1, 3, 4, 6, 7. The -1 at each end is never read.
		AudioResampler.DOWNSAMPLE.resample(in, 10, out, 48000, 32000);
		assertEquals(11, in.position());
		assertArrayEquals(new short[]{0, 1, 3, 4, 6, 7}, drain(out));

		in.position(1);
		out.clear();
		// Going from 32 kHz to 48 kHz, output i takes input floor(i / 1.5) of 0 to 3: 0, 0, 1, 2,
		// 2, 3.
		AudioResampler.UPSAMPLE.resample(in, 4, out, 32000, 48000);
		assertEquals(5, in.position());
		assertArrayEquals(new short[]{0, 0, 1, 2, 2, 3}, drain(out));
	}
}
