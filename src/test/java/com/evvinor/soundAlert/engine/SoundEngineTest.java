/*
 * Feeds SoundEngine a simulated microphone under Robolectric and checks which alerts it reports. A
 * pulsed in-band tone must come out as CO2, recorded and pre-installed templates as their own
 * sounds, and silence, noise and off-template tones as nothing. setUp swaps the service's handler
 * so that each COMMAND_PUSH_NOTIFICATION lands in m_signals as a signal number. The handler runs
 * on the main looper, so signals arrive only while AppTestSupport.idle advances it. Other tests
 * parse take files with ProcessData and check the WAV that SoundRecorder writes.
 */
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
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private final List<Integer> m_signals = new ArrayList<Integer>();
	private SoundEngine m_engine;

	@Before
	public void setUp() {
		// Every recorded-sound slot is marked detectable and detection is switched on, so only the
		// audio decides what is reported.
		GlobalValues._bRecordedSoundsDetectable = new boolean[13];
		Arrays.fill(GlobalValues._bRecordedSoundsDetectable, true);
		GlobalValues.m_bDetect = true;
		// One zero entry per signal name, in place of the rates the app's start would release.
		SoundEngine.DELTA_MATCH_RATES = new float[PRJFUNC.SIGNAL_NAMES.length];
		GlobalValues._myService = Robolectric.buildService(SoundAlertService.class).get();
		// Only push notifications are kept; any other message is ignored.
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
		// The engine is stopped before reset so it no longer reads the fed source.
		if (m_engine != null)
			m_engine.Terminate();
		AppTestSupport.reset();
	}

	/** Feeds the microphone a tone of freq Hz, on for 32768 samples and off for as many. */
	private List<Integer> listen(float freq, int amp) {
		// At 44100 Hz each on and off part lasts about 0.74 s, so one second of idle covers a full
		// tone and part of the silence after it.
		AppTestSupport.feedTone(freq, amp, 32768, 32768);
		m_engine = new SoundEngine();
		// The tone lengths above assume this sample rate.
		assertEquals(44100, m_engine.RECORDER_SAMPLERATE);
		AppTestSupport.idle(1000);
		return m_signals;
	}

	@Test
	public void pulsedToneInBandIsDetectedAsCO2() {
		// 3200 Hz at amplitude 8000 is the in-band case, and every reported signal must be CO2.
		List<Integer> signals = listen(3200, 8000);
		assertFalse(signals.isEmpty());
		for (int s : signals)
			assertEquals(PRJFUNC.ConvSignalToInt(Signal.CO2), s);
	}

	@Test
	public void silenceToneOutsideBandAndShortBeepsAreNotDetected() {
		// Amplitude 0 is silence; then 1000 Hz is a tone outside the band.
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
		// Type 4 is where the take and its template are filed; the template later reports as
		// DOOR_BELL.
		PRJFUNC.m_curRecordingSoundType = 4;
		// On for one sample and off for none makes the 2000 Hz tone continuous.
		AppTestSupport.feedTone(2000, 8000, 1, 0);
		m_engine = new SoundEngine();
		m_engine.RecordStart("SoundAlert_rec0.dat", SoundEngine.RECORD_STARTING_THRESHOLDS[4], new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				stops.add(msg.what);
			}
		});
		AppTestSupport.idle(1000);
		// Message 30001 must be among those the recording handler got before the take is read.
		assertTrue(stops.contains(30001));
		DetectingData take = new DetectingData();
		take.setSoundType(4);
		assertTrue(take.addProcessData(DetectingData.getFilePath(SoundEngine.RECORD_DIR, 0)));
		assertTrue(take.ExtractDetectingData());
		// The extracted template is saved in slot 0 of type 4, which initRecordedData then reads.
		take.SaveDetectData(PRJFUNC.getRecordDir(4, 0), SoundEngine.DETECT_FILE);
		// Loaded back as at the app's start, and played back.
		PRJFUNC.initRecordedData(RuntimeEnvironment.getApplication(), 0);
		// Nothing is reported before the looper is advanced, even though the tone keeps playing.
		assertTrue(m_signals.isEmpty());
		AppTestSupport.idle(1000);
		assertFalse(m_signals.isEmpty());
		for (int s : m_signals)
			assertEquals(PRJFUNC.ConvSignalToInt(Signal.DOOR_BELL), s);
		// Another tone, on an FFT bin so that it leaks nothing into the template's bins.
		m_signals.clear();
		// 139·44100/4096 ≈ 1496.6 Hz falls exactly on bin 139 of a 4096-point transform.
		AppTestSupport.feedTone(139 * 44100f / 4096, 8000, 1, 0);
		AppTestSupport.idle(1000);
		assertTrue(m_signals.isEmpty());
	}

	@Test
	public void preInstalledTemplateIsDetectedOnlyForItsTone() {
		// Releases the pre-installed templates and loads them as the app's start does.
		PRJFUNC.releaseDetectDataFromDb(RuntimeEnvironment.getApplication());
		PRJFUNC.initRecordedData(RuntimeEnvironment.getApplication(), 0);
		// 1500 Hz must be reported only as MICROWAVE, and 2500 Hz not at all.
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

	/** A take as the engine writes it, of two bins, a line a frame. */
	private static String take(String... frames) throws Exception {
		// The first two lines stand for the take's header; each further line is a frame number
		// followed by one value per bin.
		StringBuilder text = new StringBuilder("0\t1\nPos\t10\t20\n");
		for (int i = 0; i < frames.length; i++)
			text.append(i).append('\t').append(frames[i]).append('\n');
		// Each call overwrites the same take.dat.
		File file = new File(SoundEngine.RECORD_DIR, "take.dat");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.toString().getBytes());
		return file.getPath();
	}

	@Test
	public void takeIsTrimmedNormalisedByItsOwnPeakAndNeedsFiveLoudFrames() throws Exception {
		String[] frames = new String[16];
		// Ten leading frames in which only the other bin sounds all go.
		Arrays.fill(frames, 0, 10, "0\t500");
		// Six frames with the first bin loud are what survive the trimming, as the size check of 6
		// confirms.
		Arrays.fill(frames, 10, 16, "1000\t0");
		ProcessData data = new ProcessData();
		assertTrue(data.processFile(take(frames)));
		assertEquals(6, data.m_listFreqVals.size());
		// Five frames at 200 are enough loud frames, and normalising by the take's own peak of 200
		// makes the first value exactly 1.
		assertTrue(data.processFile(take("200\t0", "200\t0", "200\t0", "200\t0", "200\t0")));
		assertEquals(1f, data.m_listFreqVals.get(0)[0], 0f);
		// Only one frame reaches 100.
		assertFalse(data.processFile(take("1000\t0", "90\t0", "90\t0", "90\t0", "90\t0", "90\t0")));
	}

	/** A doorbell template of frames with a point (amplitude 0.5) at each bin, loaded as at the app's start. */
	private static void doorbellTemplate(int frames, int... bins) throws Exception {
		// The first line stands for the template header, and each frame line lists bin|amplitude
		// pairs.
		StringBuilder text = new StringBuilder("37\t464\t0\t4\n");
		for (int i = 0; i < frames; i++) {
			text.append(i);
			for (int bin : bins)
				text.append('\t').append(bin).append("|0.5");
			text.append('\n');
		}
		File dir = new File(PRJFUNC.getRecordDir(4, 0));
		dir.mkdirs();
		Files.write(new File(dir, SoundEngine.DETECT_FILE).toPath(), text.toString().getBytes());
		// Loaded while an engine may already be running; the sixty-group case relies on the
		// running engine using the new template.
		PRJFUNC.initRecordedData(RuntimeEnvironment.getApplication(), 0);
	}

	@Test
	public void eachGroupOfTemplatePointsIsHeardAboveItsOwnBackground() throws Exception {
		// A point a frame: noise, as loud on the point's bin as around it, is no doorbell.
		doorbellTemplate(30, 200);
		// Seeded Gaussian noise with standard deviation 3000 is broadband, so the template's bin
		// is no louder than its neighbours. The fixed seed keeps the run repeatable.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			final Random random = new Random(1);

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[off + i] = (short) (random.nextGaussian() * 3000);
				return size;
			}
		});
		m_engine = new SoundEngine();
		AppTestSupport.idle(2000);
		assertTrue(m_signals.isEmpty());
		// 200·44100/4096 ≈ 2153.3 Hz lands exactly on the template's bin 200.
		AppTestSupport.feedTone(200 * 44100f / 4096, 8000, 1, 0);
		AppTestSupport.idle(2000);
		assertTrue(m_signals.contains(PRJFUNC.ConvSignalToInt(Signal.DOOR_BELL)));

		// Sixty groups, more than keep a background of their own, are matched too.
		int[] bins = new int[60];
		// Bins 40, 46, …, 394: sixty points six bins apart, all in one frame.
		for (int i = 0; i < bins.length; i++)
			bins[i] = 40 + 6 * i;
		doorbellTemplate(1, bins);
		int frames = GlobalValues._frameCnt;
		AppTestSupport.idle(1000);
		// _frameCnt must rise by 50, give or take one, over one second of idle, so matching sixty
		// groups does not slow the engine.
		assertEquals(50, GlobalValues._frameCnt - frames, 1);
	}

	@Test
	public void recorderWritesTakeAsWav() throws Exception {
		PRJFUNC.m_curRecordingSoundType = 4;
		// Type 4 picks the directory and the WAV's name, detString[4].
		SoundRecorder rec = new SoundRecorder(1024);
		rec.startRecording();
		short[] data = { 1, -2, 0x1234, 99 };
		// Only the first three samples are written, giving 6 data bytes after the 44-byte header.
		rec.writeData(data, 3);
		rec.stopRecording();
		// The caller's array must come back unchanged after writing.
		assertArrayEquals(new short[] { 1, -2, 0x1234, 99 }, data);

		File dir = new File(PRJFUNC.getRecordDir(4, 0));
		byte[] wav = Files.readAllBytes(new File(dir, PRJFUNC.detString[4] + ".wav").toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 6, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The RIFF size is 36 plus the data bytes, 42. For mono 16-bit PCM the byte rate is
		// 44100·2 = 88200 and the block align is 2.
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
		// The temporary raw file is gone once the WAV is written.
		assertFalse(new File(dir, "record_temp.raw").exists());
	}
}
