package com.evvinor.soundAlert.engine;

/**
 * Iterative radix-2 FFT of a real block, no window and no scaling: a sine of amplitude A that
 * falls on a bin gives a band of about A * size / 2. size must be a power of two.
 */
public class FFT {
	private final int size;
	private final int sampleRate;
	private final float[] real;
	private final float[] imag;

	public FFT(int size, int sampleRate) {
		this.size = size;
		this.sampleRate = sampleRate;
		real = new float[size];
		imag = new float[size];
	}

	public void forward(float[] buffer) {
		// bit-reversed copy of the input
		int bits = Integer.numberOfTrailingZeros(size);
		for (int i = 0; i < size; i++) {
			int j = Integer.reverse(i) >>> (32 - bits);
			real[j] = buffer[i];
			imag[j] = 0;
		}

		for (int len = 2; len <= size; len <<= 1) {
			double ang = -2 * Math.PI / len;
			for (int k = 0; k < len / 2; k++) {
				float wr = (float) Math.cos(ang * k);
				float wi = (float) Math.sin(ang * k);
				for (int i = k; i < size; i += len) {
					int j = i + len / 2;
					float tr = real[j] * wr - imag[j] * wi;
					float ti = real[j] * wi + imag[j] * wr;
					real[j] = real[i] - tr;
					imag[j] = imag[i] - ti;
					real[i] += tr;
					imag[i] += ti;
				}
			}
		}
	}

	public float getBand(int i) {
		return (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
	}

	public int freqToIndex(float freq) {
		int i = Math.round(freq * size / sampleRate);
		return Math.max(0, Math.min(size / 2, i));
	}

	public float indexToFreq(int i) {
		return (float) i * sampleRate / size;
	}
}
