package com.evvinor.soundAlert.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.GlobalValues;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private final List<Integer> m_signals = new ArrayList<Integer>();
	private SoundEngine m_engine;

	@Before
	public void setUp() {
		GlobalValues._bRecordedSoundsDetectable = new boolean[13];
		Arrays.fill(GlobalValues._bRecordedSoundsDetectable, true);
		GlobalValues.m_bDetect = true;
		SoundEngine.DELTA_MATCH_RATES = new float[PRJFUNC.SIGNAL_NAMES.length];
		GlobalValues._myService = Robolectric.buildService(SoundAlertService.class).get();
		GlobalValues._myService.m_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == GlobalValues.COMMAND_PUSH_NOTIFICATION)
					m_signals.add((Integer) msg.obj);
			}
		};
	}

	@After
	public void tearDown() {
		if (m_engine != null)
			m_engine.Terminate();
		ShadowAudioRecord.clearSource();
		GlobalValues._myService = null;
		GlobalValues._bRecordedSoundsDetectable = null;
		GlobalValues.m_bDetect = false;
		GlobalValues.m_bDetectionPhone = false;
		GlobalValues._frameCnt = 0;
		SoundEngine.DELTA_MATCH_RATES = null;
		SoundEngine.DETECTED_CNT = 0;
		PRJFUNC.DETECTED_NUMBER = 0;
		PRJFUNC.DETECTED_TYPE = -1;
		PRJFUNC.m_curRecordingSoundType = 0;
	}

	/** Feeds the microphone a tone of freq Hz, on for 32768 samples and off for as many. */
	private List<Integer> listen(final float freq, final int amp) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++)
					data[off + i] = (short) ((n / 32768) % 2 == 0 ? amp * Math.sin(2 * Math.PI * freq * n / 44100) : 0);
				return size;
			}
		});
		m_engine = new SoundEngine();
		assertEquals(44100, m_engine.RECORDER_SAMPLERATE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return m_signals;
	}

	@Test
	public void pulsedToneInBandIsDetectedAsCO2() {
		List<Integer> signals = listen(3200, 8000);
		assertFalse(signals.isEmpty());
		for (int s : signals)
			assertEquals(PRJFUNC.ConvSignalToInt(Signal.CO2), s);
	}

	@Test
	public void silenceAndToneOutsideBandAreNotDetected() {
		assertTrue(listen(3200, 0).isEmpty());
		m_engine.Terminate();
		assertTrue(listen(1000, 8000).isEmpty());
	}

	@Test
	public void recorderWritesTakeAsWav() throws Exception {
		PRJFUNC.m_curRecordingSoundType = 4;
		SoundRecorder rec = new SoundRecorder(1024);
		rec.startRecording();
		short[] data = { 1, -2, 0x1234, 99 };
		rec.writeData(data, 3);
		rec.stopRecording();
		assertArrayEquals(new short[] { 1, -2, 0x1234, 99 }, data);

		File dir = new File(PRJFUNC.getRecordDir(4, 0));
		byte[] wav = Files.readAllBytes(new File(dir, PRJFUNC.detString[4] + ".wav").toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 6, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(36 + 6, b.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(16, b.getInt(16));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		assertEquals(88200, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(wav, 36, 4));
		assertEquals(6, b.getInt(40));
		assertEquals(1, b.getShort(44));
		assertEquals(-2, b.getShort(46));
		assertEquals(0x1234, b.getShort(48));
		assertFalse(new File(dir, "record_temp.raw").exists());
	}
}
