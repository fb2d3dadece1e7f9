package com.evvinor.info;

/**
 * One point of a detection template: an FFT bin and its amplitude relative to the frame's peak.
 */
public class AmpInfo {
	public float fAmpVal;
	public int nFFtIdx;
}
