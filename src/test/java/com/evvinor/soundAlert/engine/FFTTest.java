/*
 * Checks the FFT on 4096 points at 44100 Hz. A sine of amplitude 0.5 exactly on bin 279 must give
 * 0.5·4096/2 = 1024 there and under 0.1 in every other bin. 3000 Hz maps to 3000·4096/44100 ≈
 * 278.6, and 30000 Hz, above the 22050 Hz limit, to bin 2048.
 */
package com.evvinor.soundAlert.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FFTTest {
	@Test
	public void sineOnBinGivesHalfAmplitudeTimesSize() {
		int n = 4096, k = 279;
		float a = 0.5f;
		float[] x = new float[n];
		for (int i = 0; i < n; i++)
			x[i] = (float) (a * Math.sin(2 * Math.PI * k * i / n));
		FFT fft = new FFT(n, 44100);
		fft.forward(x);
		assertEquals(a * n / 2, fft.getBand(k), 1);
		for (int i = 0; i <= n / 2; i++)
			if (i != k)
				assertTrue("bin " + i, fft.getBand(i) < 0.1f);
	}

	@Test
	public void freqAndIndexRoundTrip() {
		FFT fft = new FFT(4096, 44100);
		assertEquals(279, fft.freqToIndex(fft.indexToFreq(279)));
		assertEquals(3000f * 4096 / 44100, fft.freqToIndex(3000), 0.5f);
		assertEquals(2048, fft.freqToIndex(30000));
	}
}
