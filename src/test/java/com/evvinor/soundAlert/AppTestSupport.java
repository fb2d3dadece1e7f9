/*
 * Gives the tests a fake microphone fed a gated sine tone, a way to run the main looper for a span
 * of simulated time, and a reset that stops the sound engine and puts the static fields, the
 * backend library and the recordings folder back. Each test calls reset from its tearDown, so
 * every test starts from the same process-wide state.
 */
package com.evvinor.soundAlert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.backendless.Backendless;
import com.evvinor.soundAlert.engine.SoundEngine;
import com.uc.prjcmn.PRJFUNC;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;

/**
 * Shared by the app's tests: the microphone fed a tone, the main looper run, and the process-wide
 * state put back between tests (Robolectric keeps static fields from one test to the next).
 */
public class AppTestSupport {

	/** Feeds the microphone a tone of freq Hz and amplitude amp: on for onSamples, off for offSamples. */
	public static void feedTone(final float freq, final int amp, final int onSamples, final int offSamples) {
		// The shadow AudioRecord takes every buffer from this source, so the engine's reads get
		// the tone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The counter lives across reads, so the sine phase and the on/off cycle carry on from
			// one buffer to the next.
			long n = 0;

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				// Sample n sounds while n mod (onSamples + offSamples) is below onSamples, at
				// 44100 samples a second; with 32768 on and 32768 off, samples 0 to 32767 (about
				// 0.74 s) carry the tone and 32768 to 65535 are zero.
				for (int i = 0; i < size; i++, n++)
					data[off + i] = (short) (n % (onSamples + offSamples) < onSamples ? amp * Math.sin(2 * Math.PI * freq * n / 44100) : 0);
				// Every read fills the whole requested size.
				return size;
			}
		});
	}

	public static void idle(long millis) {
		// Moves the main looper's clock forward by the span and runs each task that falls due in
		// it, delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void reset() {
		// The engine is stopped through this field before the field is cleared, else nothing would
		// reach it to stop it.
		if (GlobalValues._soundEngine != null)
			GlobalValues._soundEngine.Terminate();
		ShadowAudioRecord.clearSource();
		// Clears the backend library's process-wide setup as well.
		Backendless.reset();
		GlobalValues._soundEngine = null;
		GlobalValues._myService = null;
		GlobalValues._fftView = null;
		GlobalValues.m_stUserName = "";
		GlobalValues.m_stPassword = "";
		GlobalValues.m_stUserId = "";
		GlobalValues.m_bDetect = false;
		GlobalValues.m_bNotifyVibrate = true;
		GlobalValues.m_bNotifyFlash = true;
		GlobalValues.m_bNotifyPebbleWatch = true;
		GlobalValues.m_bNotifyAndroidWear = true;
		GlobalValues._bRecordedSoundsDetectable = null;
		GlobalValues.recordedDetectData = null;
		GlobalValues._matchingData = null;
		GlobalValues._alarmClockDetectData = null;
		GlobalValues._microwaveDetectData = null;
		GlobalValues._extraDoorbellDetectData = null;
		GlobalValues._thiefDetectData = null;
		GlobalValues._fullModePurchased = 0;
		SoundEngine.DELTA_MATCH_RATES = null;
		SoundEngine.THEFT_ALARM_IDX = -1;
		SoundEngine.DETECTED_CNT = 0;
		GlobalValues.m_bDetectionPhone = false;
		GlobalValues._frameCnt = 0;
		PRJFUNC.DETECTED_NUMBER = 0;
		PRJFUNC.DETECTED_TYPE = -1;
		PRJFUNC.m_curRecordingSoundType = 0;
		PRJFUNC.g_strOldMatchingPath = null;
		HomeActivityNew.num1 = 0;
		HomeActivityNew.fullPurchased = 0;
		// Empties the recordings folder but keeps it, and runs before RECORD_DIR is set back, so
		// it clears the folder the test actually used.
		PRJFUNC.deleteFile(new File(SoundEngine.RECORD_DIR), false);
		// RECORD_DIR is static, so it is rebuilt under the current external storage path.
		SoundEngine.RECORD_DIR = Environment.getExternalStorageDirectory().getPath() + "/SoundAlert";
	}
}
