package com.evvinor.soundAlert.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.AppTestSupport;
import com.evvinor.soundAlert.GlobalValues;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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
		AppTestSupport.reset();
	}

	/** Feeds the microphone a tone of freq Hz, on for 32768 samples and off for as many. */
	private List<Integer> listen(float freq, int amp) {
		AppTestSupport.feedTone(freq, amp, 32768, 32768);
		m_engine = new SoundEngine();
		assertEquals(44100, m_engine.RECORDER_SAMPLERATE);
		AppTestSupport.idle(1000);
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
	public void silenceToneOutsideBandAndShortBeepsAreNotDetected() {
		assertTrue(listen(3200, 0).isEmpty());
		m_engine.Terminate();
		assertTrue(listen(1000, 8000).isEmpty());
		m_engine.Terminate();
		// Beeps of two blocks never make the five in-band blocks that count as one repeat.
		AppTestSupport.feedTone(3200, 8000, 8192, 32768);
		m_engine = new SoundEngine();
		AppTestSupport.idle(1000);
		assertTrue(m_signals.isEmpty());
	}

	@Test
	public void recordedTemplateIsDetectedAsItsSound() {
		final List<Integer> stops = new ArrayList<Integer>();
		PRJFUNC.m_curRecordingSoundType = 4;
		AppTestSupport.feedTone(2000, 8000, 1, 0);
		m_engine = new SoundEngine();
		m_engine.RecordStart("SoundAlert_rec0.dat", SoundEngine.RECORD_STARTING_THRESHOLDS[4], new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				stops.add(msg.what);
			}
		});
		AppTestSupport.idle(1000);
		assertTrue(stops.contains(30001));
		DetectingData take = new DetectingData();
		take.setSoundType(4);
		assertTrue(take.addProcessData(DetectingData.getFilePath(SoundEngine.RECORD_DIR, 0)));
		assertTrue(take.ExtractDetectingData());
		take.SaveDetectData(PRJFUNC.getRecordDir(4, 0), SoundEngine.DETECT_FILE);
		// Loaded back as at the app's start, and played back.
		PRJFUNC.initRecordedData(RuntimeEnvironment.getApplication(), 0);
		assertTrue(m_signals.isEmpty());
		AppTestSupport.idle(1000);
		assertFalse(m_signals.isEmpty());
		for (int s : m_signals)
			assertEquals(PRJFUNC.ConvSignalToInt(Signal.DOOR_BELL), s);
		// Another tone, on an FFT bin so that it leaks nothing into the template's bins.
		m_signals.clear();
		AppTestSupport.feedTone(139 * 44100f / 4096, 8000, 1, 0);
		AppTestSupport.idle(1000);
		assertTrue(m_signals.isEmpty());
	}

	@Test
	public void preInstalledTemplateIsDetectedOnlyForItsTone() {
		PRJFUNC.releaseDetectDataFromDb(RuntimeEnvironment.getApplication());
		PRJFUNC.initRecordedData(RuntimeEnvironment.getApplication(), 0);
		AppTestSupport.feedTone(1500, 8000, 1, 0);
		m_engine = new SoundEngine();
		AppTestSupport.idle(1000);
		assertFalse(m_signals.isEmpty());
		for (int s : m_signals)
			assertEquals(PRJFUNC.ConvSignalToInt(Signal.MICROWAVE), s);
		m_signals.clear();
		AppTestSupport.feedTone(2500, 8000, 1, 0);
		AppTestSupport.idle(1000);
		assertTrue(m_signals.isEmpty());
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
