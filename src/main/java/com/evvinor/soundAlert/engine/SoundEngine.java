/*
 * Turns microphone audio into spectra and uses them to record a sound's spectrum to a file, to
 * match it against stored product templates, or to raise alerts for household signals. The
 * constructor opens a 16-bit mono AudioRecord and, if recording began, starts a tick that
 * reschedules itself on the constructing thread's Looper. Each tick reads samples and fills
 * 4096-sample FFT blocks, and detectSounds analyses each full block. detectSounds stores the
 * block's bands in a 45-row ring indexed by m_nCurDatIdx, ranks the strongest peaks, and then
 * takes at most one of three paths: file writing, template matching or detection. Detection pairs
 * a periodic-tone counter with checkMatched and getMatchedCount, which walk the ring backwards
 * from the newest row; results leave through Handler messages and shared GlobalValues and PRJFUNC
 * fields.
 */
package com.evvinor.soundAlert.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;
import com.evvinor.info.AmpInfo;
import com.evvinor.soundAlert.GlobalValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SoundEngine {
	public static final int UPDATE_LOCATION_TIME = 500;
	/**
	 * Receives COMMAND_MATCHED_PRODUCT with the index of the first matching template while in
	 * matching mode; set by setMatching.
	 */
	private Handler m_handler_matched;
	private boolean bRunning;
	/**
	 * True from the moment a tick is posted until it runs, so start() can tell whether a tick
	 * chain is already alive and avoid starting a second one.
	 */
	private boolean bTickPosted;
	/**
	 * Clears the periodic-tone detector's counters; done at construction and after every detection
	 * so a new alert must build up its frame and repeat counts from zero.
	 */
	public void resetFrameInfo() {
		for (int i = 0; i < PRJCONST.UNIVERSAL_ENGINE_CNT; i++)
		{
			m_nUnivEngineFrameCnt[i] = 0;
			m_nUnivEngineInvalidCnt[i] = 0;
			m_nUnivEngineRepeatCnt[i] = 0;
		}
	}
	/**
	 * Must run on a thread with a Looper, because start() leads to running(), which creates a
	 * Handler bound to the current thread.
	 */
	public SoundEngine() {
		super();

		for (int i = 0;i < PRJCONST.UNIVERSAL_ENGINE_CNT;i ++) {
			UNIVERSAL_MIN_FREQ[i] = 0;
			UNIVERSAL_MAX_FREQ[i] = 0;
		}
		// Only slot 1 gets a real band; the other slots keep a 0..0 band. A main peak at 3000
		// falls inside 2850..3650.
		UNIVERSAL_MIN_FREQ[1] = 2850;
		UNIVERSAL_MAX_FREQ[1] = 3650;
		UNIVERSAL_MIN_PERIOD_FRAMES[1] = 5;
		UNIVERSAL_MAX_STOP_FRAMES[1] = 15;
		UNIVERSAL_MAX_PERIOD_FRAMES[1] = 10;
		UNIVERSAL_MIN_STOP_FRAMES[1] = 5;
		// With these values, three bursts of at least 5 in-band blocks, separated by gaps of at
		// most 15 off-band blocks, raise a detection; a gap of 16 resets the repeat count.
		UNIVERSAL_MIN_REPEATS[1] = 3;
		resetFrameInfo();
		// The tick loop is started only when the microphone actually began recording.
		if (init())
			start();		
	}

	/**
	 * Sizes the read buffer, opens and starts the microphone, and builds the FFT and the zeroed
	 * spectrum ring; returns whether recording started.
	 */
	private boolean init() {
		minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

		// When the device rejects 44100 Hz, the rate falls back to 8000 and the buffer becomes the
		// power of two below it: log2(8000) is about 12.97, minus 1 truncates to 11, and 2 << 11
		// gives 4096.
		if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			RECORDER_SAMPLERATE = 8000;
			bufferSize = 2 << (int) (Math.log(RECORDER_SAMPLERATE)
					/ Math.log(2) - 1);
		} else {
			bufferSize = minBufferSize;
		}

		BufferElements2Rec = bufferSize;
		this.buffer = new short[BufferElements2Rec];
		// AudioRecord takes its buffer size in bytes, so the element count is multiplied by the 2
		// bytes of a 16-bit sample.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, BufferElements2Rec
						* BytesPerElement);

		if (audioRecord != null
				&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			try {
				audioRecord.startRecording();
				aRecStarted = true;
			} catch (Exception e) {
				aRecStarted = false;
			}

			if (aRecStarted) {				
				bufferReadResult = audioRecord.read(buffer, 0,
						BufferElements2Rec);
				FFT_SIZE = 4096;
				// The FFT gets the rate actually in use, so the index/frequency mapping follows
				// the 8000 Hz fallback too.
				fft = new FFT(FFT_SIZE, RECORDER_SAMPLERATE);
				fftRealArray = new float[FFT_SIZE];				
				// Only bins minIdx..maxIdx (the 400 to 5000 band) are analysed, stored or written;
				// rows are maxIdx+1 long and the slots below minIdx stay zero.
				minIdx = fft.freqToIndex(minFreqToDraw);
				maxIdx = fft.freqToIndex(maxFreqToDraw);

				m_lstLastData.clear();
				m_lstLastMaxAmps.clear();

				// The ring starts filled with zero rows, so a template compared before 45 blocks
				// have been captured is compared against silence.
				for (int i = 0; i < MAX_MATCH_FRAME_CNT; i++) {
					float[] row = new float[maxIdx + 1];
					for (int j=0; j<row.length; j++)
						row[j] = 0;
					m_lstLastData.add(row);
					m_lstLastMaxAmps.add((float) 0);
				}				
				m_nCurDatIdx = 0;

			} else {
				// Released on a failed start and left null, so process() returns false on every
				// tick afterwards.
				audioRecord.release();
				audioRecord = null;
			}
		}

		return aRecStarted;
	}

	/**
	 * Stops and releases the microphone, closes any recording without sending RECORD_STOPPED, and
	 * ends the tick chain at its next tick.
	 */
	public void Terminate() {
		try {			
			if (audioRecord != null) {				
				audioRecord.stop();				
				audioRecord.release();
			}
		} catch (Exception ex) {
			// A microphone that never started cannot stop, but is still released.
			audioRecord.release();
		}

		this.RecordStop(true);
		this.stop();
	}

	public boolean isRunning() {
		return bRunning;
	}
	
	public void start() {
		bRunning = true;
		// A loop stopped less than a tick ago still has its next tick posted, and goes on with it.
		if (!bTickPosted)
			running();
		System.out.println("==> Sound engine start");
	}
	
	public void stop() {
		bRunning = false;
	}
	
	/**
	 * Each tick counts a frame, redraws the views only if at least one FFT block was analysed, and
	 * posts itself again 20 ms later; once stop() clears bRunning, the next tick returns without
	 * posting and the chain ends.
	 */
	public void running() {
		if (bRunning == false)
			return;		
		
		GlobalValues._frameCnt++;				

		if (process()) {
			if (GlobalValues._fftView != null)
				GlobalValues._fftView.invalidate();

			if (GlobalValues._equalizerView != null)
				GlobalValues._equalizerView.invalidate();
		}

		bTickPosted = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bTickPosted = false;
				running();				
			}
		}, 20);
	}
	
	/**
	 * Reads one buffer, hands a copy to the sound recorder on a fresh thread, and feeds samples
	 * into the FFT block; returns true if at least one full block was analysed.
	 */
	private boolean process() {
		if (!aRecStarted || audioRecord == null) {
			return false;
		}
		
		bufferReadResult = audioRecord.read(buffer, 0, BufferElements2Rec);
		// The writer gets its own copy, as the next read refills the buffer.
		final short[] readData = buffer.clone();
		final int readCount = bufferReadResult;
		Thread thrMic = new Thread(new Runnable() {
			@Override
			public void run() {
				if (readCount != AudioRecord.ERROR_INVALID_OPERATION && readCount != AudioRecord.ERROR_BAD_VALUE) {
					if (isRecording) {
						if (soundRecorder != null)
							soundRecorder.writeData(readData, readCount);
					}
				}
			}
		});
		thrMic.start();
		
		boolean bOk = false;
		int i = 0;
		// The block position nIdxFFTRealArray survives across calls and i survives across blocks,
		// so a block can span two reads and one read can fill several blocks. With 3000-sample
		// reads, the first call fills 3000 and returns false; the second completes the block with
		// 1096, analyses it, starts the next with 1904 and returns true.
		while (true) {
			// fill the FFT input; each full block is transformed and analysed
			boolean bFull = false;
			// A negative read result (an error code) skips this loop, so no block is filled and
			// the method returns false.
			for (; i < bufferReadResult; i++) {
				// Samples are scaled by AMPLIFY_RATE/32768: a sample of 16384 becomes 16384 * 2 /
				// 32768 = 1.0.
				float fProcessedVal = (float)buffer[i];
				fProcessedVal *= AMPLIFY_RATE;
				fProcessedVal /= 32768;
				fftRealArray[nIdxFFTRealArray] = fProcessedVal;
				
				if (volume > Math.abs(fftRealArray[nIdxFFTRealArray]))
					volume = Math.abs(fftRealArray[nIdxFFTRealArray]);

				nIdxFFTRealArray++;
				if (nIdxFFTRealArray < FFT_SIZE)
					continue;

				bFull = true;
				break;
			}
			
			if (!bFull)
			{
				return bOk;
			}
			
			volume = 0;
			nIdxFFTRealArray = 0;
			
			volume = (float) (20 * Math.log10(volume));
			// forward transform
			fftRealArray[0] = 0;
			fft.forward(fftRealArray);
						
			// Analysis runs once per full 4096-sample block, not once per read.
			detectSounds();
			
			bOk = true;
		}
	}

	/**
	 * Detection runs only while no file is open, detection is enabled globally, no detection hold
	 * is active and setNotDetecting has not suspended it.
	 */
	public boolean isDetecting() {
		return !isRecording() && GlobalValues.m_bDetect && m_bDetected == false && m_bNotDetecting == false;
	}
	
	/**
	 * Stores this block's spectrum in the ring, ranks its peaks, then either writes the file,
	 * matches product templates or runs the detectors, and finally advances the ring index.
	 */
	private void detectSounds() {		
		for (int i = 0; i < MAX_FREQ_CNT; i++) {
			maxVals[i] = 0;
			maxFreqs[i] = 0;
		}
		
		double e = Math.log10(FFT_SIZE);

		float lastband = 0, lastslope = 0;
		float band = 0, slope = 0;		
		int  i = 0;

		// The current ring row is overwritten in place, so after this loop it holds the newest
		// spectrum that checkMatched aligns with the last template frame.
		float[] tempData = m_lstLastData.get(m_nCurDatIdx);

		// collect the strongest spectral peaks, sorted by amplitude
		for (i = minIdx; i <= maxIdx; i++) {
			band = fft.getBand(i);
			tempData[i] = band;

			slope = band - lastband; 
			// A rising slope followed by a falling one marks bin i-1 as a local maximum; only
			// peaks above fDeltaThreshold enter the table.
			if (lastslope > 0. && slope < 0.) {
				float sign = lastband;
				
				if (sign > fDeltaThreshold)
				{
					int peak_idx = 0;

					// maxVals is kept sorted in descending order; the search stops at the first
					// empty slot or the first smaller value.
					for (peak_idx = 0; peak_idx < MAX_FREQ_CNT; peak_idx++) {
						if (maxVals[peak_idx] == 0)
							break;

						if (lastband > maxVals[peak_idx])
							break;
					}

					float lastFreq2 = fft.indexToFreq(i - 1);						
					if (peak_idx < MAX_FREQ_CNT) {
						// Smaller entries shift down one slot and the last falls off. With {5, 3,
						// 0, ...} and a new peak of 4, peak_idx is 1, 3 moves to slot 2, giving
						// {5, 4, 3}; a peak smaller than all 12 entries is dropped.
						for (int j = MAX_FREQ_CNT - 1; j > peak_idx; j--) {
							if (maxVals[j - 1] == 0)
								continue;

							maxVals[j] = maxVals[j - 1];
							maxFreqs[j] = maxFreqs[j - 1];
						}
					
						maxVals[peak_idx] = lastband;
						maxFreqs[peak_idx] = lastFreq2;
					}
				}
			}
			
			lastslope = slope;
			lastband = band;
		}
		
		String strFreqs = "";
		for (int j = 0; j < MAX_FREQ_CNT; j++) {
			strFreqs += String.format("%.2f(%.5f) ", maxVals[j], maxFreqs[j]);
		}		
		Log.i("Freqs", strFreqs);
					
		// The strongest peak is kept as a log10 amplitude and stored doubled. A peak of 10 gives 1
		// here and 2 in the ring. With no peak, maxVals[0] is 0 and log10 gives negative infinity.
		float fMaxAmp = (float) Math.log10(maxVals[0]);
		m_lstLastMaxAmps.set(m_nCurDatIdx, 2 * fMaxAmp);

		// An open file collects nothing until one block's log amplitude reaches the threshold (1.5
		// needs a peak of about 31.6); after that, writing continues until RecordStop.
		if (fos != null && !m_bRecordStarted && fMaxAmp >= this.m_fThresholdToRecord)
			m_bRecordStarted = true;
				
		// While a file is open but writing has not begun, neither branch runs, because
		// isDetecting() is false whenever a file is open.
		if ((fos != null && m_bRecordStarted) || isMatching()) {			
			if (fos != null) {
				Recording();
			} else if (isMatching() && !m_bDetected && 
					GlobalValues._matchingData != null) {
				int nDetected = - 1;
				// A threshold of 1 on the doubled log amplitude needs a peak of at least about
				// 3.16 somewhere in the window.
				float threshold = DEAF_PRODUCT_THRESHOLD; 
				for (int ii = 0; ii < GlobalValues._matchingData.size(); ii++) {
					if (checkMatched(GlobalValues._matchingData.get(ii), true, false, DEAF_PRODUCT_MATCH_RATE, threshold)) {
						nDetected = ii;
						break;
					}
				}
				
				if (nDetected >= 0 && m_handler_matched != null) {
					Message message = new Message();
					message.what = GlobalValues.COMMAND_MATCHED_PRODUCT;
					message.obj = nDetected;
					m_handler_matched.sendMessage(message);
				}
			}
			
			// recordingFrames counts samples, 4096 per block. It was still at its old value when
			// Recording() wrote the row, so the first row is stamped 0 and the next 4096.
			recordingFrames += (FFT_SIZE);

			if (m_handlerForRecord != null) {
				Message msg = new Message();
				msg.what = PRJCONST.RECORDING_PROGRESS;
				msg.obj = this.recordingFrames;
				this.m_handlerForRecord.sendMessage(msg);
			}
			
			if (isMatching()) {
				// MATCH_SOUND_MAX_FRAMES is 100 blocks of 4096 samples, so matching stops on the
				// 101st block.
				if (recordingFrames > MATCH_SOUND_MAX_FRAMES) {
					this.RecordStop(false);
					return;
				}
			} else {
				// A limit of 256 * 480 = 122880 is exactly 30 blocks, so such a recording stops on
				// the 31st; these early returns skip advancing the ring index.
				if (recordingFrames > this.RECORD_SOUND_MAX_FRAMES[PRJFUNC.m_curRecordingSoundType]) {
					this.RecordStop(false);
					return;
				}
			}

			// The recording and matching paths return here, so the detection hold below does not
			// count down while they are active.
			m_nCurDatIdx = (m_nCurDatIdx + 1) % m_lstLastData.size();
			return;
		}
		else if (isDetecting()) {
			if (GlobalValues._bRecordedSoundsDetectable != null)
			{
				if (GlobalValues.m_bProfileIndoor)
				{				
					// Only slot 1 of the tone detector can be enabled, and it follows the
					// detectable flag of recording slot 2, which signalsForRec maps to the same
					// signal as signalsForUnivEngine[1].
					boolean[] bCheckUnivEngine = {false, false, false};
					bCheckUnivEngine[0] = false;
					bCheckUnivEngine[1] = GlobalValues._bRecordedSoundsDetectable[2];
					bCheckUnivEngine[2] = false;

					// periodic tone detector: counts frames whose main peak stays in the band
					for (int nTypeIdx = 0; nTypeIdx < PRJCONST.UNIVERSAL_ENGINE_CNT; nTypeIdx++)
					{
						if (!bCheckUnivEngine[nTypeIdx]) continue;

						// A block counts as in-band when the main peak lies in the band at or
						// above the raw threshold, and the second peak is either weaker than that
						// threshold or also in the band.
						if (maxFreqs[0] >= UNIVERSAL_MIN_FREQ[nTypeIdx] && maxFreqs[0] <= UNIVERSAL_MAX_FREQ[nTypeIdx]
								&& maxVals[0] >= UNIVERSAL_THRESHOLDS[nTypeIdx]
								&& (maxVals[1] < UNIVERSAL_THRESHOLDS[nTypeIdx]
										|| (maxFreqs[1] <= UNIVERSAL_MAX_FREQ[nTypeIdx]
												&& maxFreqs[1] >= UNIVERSAL_MIN_FREQ[nTypeIdx])))
						{
							m_nUnivEngineInvalidCnt[nTypeIdx] = 0;
							m_nUnivEngineFrameCnt[nTypeIdx] ++;
							
							// The repeat count rises only when the run length equals the minimum
							// exactly, so each run counts once however long it lasts.
							if (m_nUnivEngineFrameCnt[nTypeIdx] == UNIVERSAL_MIN_PERIOD_FRAMES[nTypeIdx])
							{
								m_nUnivEngineRepeatCnt[nTypeIdx] ++;
								
								if (m_nUnivEngineRepeatCnt[nTypeIdx] >= UNIVERSAL_MIN_REPEATS[nTypeIdx])
								{
									m_bDetected = true;
									m_curSignal = PRJFUNC.ConvSignalToInt(signalsForUnivEngine[nTypeIdx]);
									PRJFUNC.DETECTED_NUMBER = 0;
									PRJFUNC.DETECTED_TYPE = m_curSignal;
									break;
								}						
							}
							else
							if (m_nUnivEngineFrameCnt[nTypeIdx] == UNIVERSAL_DETECT_PERIOD_FRAMES)
							{
								m_bDetected = true;
								m_curSignal = PRJFUNC.ConvSignalToInt(signalsForUnivEngine[nTypeIdx]);
								PRJFUNC.DETECTED_NUMBER = 0;
								PRJFUNC.DETECTED_TYPE = m_curSignal;
								break;
							}						
						}
						else
						{
							m_nUnivEngineInvalidCnt[nTypeIdx] ++;
							
							if (m_nUnivEngineFrameCnt[nTypeIdx] > 0)
								m_nUnivEngineFrameCnt[nTypeIdx] = 0;

							// Repeats survive short gaps and are cleared only after more than
							// UNIVERSAL_MAX_STOP_FRAMES off-band blocks in a row.
							if (m_nUnivEngineInvalidCnt[nTypeIdx] > UNIVERSAL_MAX_STOP_FRAMES[nTypeIdx] && m_nUnivEngineRepeatCnt[nTypeIdx] > 0)
								m_nUnivEngineRepeatCnt[nTypeIdx] = 0;
						}
					}				
				}
				
				// Order sets priority: tone detector, recorded sounds, extra doorbell, alarm
				// clock, microwave, then theft alarm, each tried only while nothing has been
				// detected yet.
				int nIdxOfIndoorMode = getIndexOfIndoorMode();			
				if (GlobalValues.m_bProfileIndoor)
				{
					if (!m_bDetected && GlobalValues.recordedDetectData != null)
					{
						for (int ii = 0; ii < PRJCONST.REC_SOUND_TYPE_CNT; ii++) {
							ArrayList<DetectingData> lstData = PRJFUNC.getRecordingDataList(ii);
							if (lstData == null || !GlobalValues._bRecordedSoundsDetectable[ii])
								continue;
							
							int signal = PRJFUNC.ConvSignalToInt(signalsForRec[ii]);
							// Slots whose signal prints as PreInstalled or CustomSounds are never
							// matched here.
							if (signalsForRec[ii].toString().equalsIgnoreCase("PreInstalled"))
								continue;

							if (signalsForRec[ii].toString().equalsIgnoreCase("CustomSounds"))
								continue;
							
							// Only doorbell, back doorbell and alarm clock get an amplitude
							// threshold; -1 turns the amplitude check in checkMatched off.
							float threshold = -1;
							if (signalsForRec[ii] == Signal.DOOR_BELL)
								threshold = DOORBELL_THRESHOLDS[nIdxOfIndoorMode];
							else if (signalsForRec[ii] == Signal.BACK_DOORBELL)
								threshold = DOORBELL_THRESHOLDS[nIdxOfIndoorMode];
							else if (signalsForRec[ii] == Signal.ALARM_CLOCK)
								threshold = ALARMCLOCK_THRESHOLDS[nIdxOfIndoorMode];				
							
							float nMatchRate = 0.8f;
							// With a product type selected, its per-type rate applies (0.8 when
							// the type is out of range), and for type 0 alarm clocks the
							// per-product table overrides it; without one, the recording slot's
							// default rate applies.
							if (GlobalValues.g_nCurDetectingDeafSndType >= 0)
							{
								if (GlobalValues.g_nCurDetectingDeafSndType < DEAF_PRODUCTS_DETECT_MATCHRATES.length)
									nMatchRate = DEAF_PRODUCTS_DETECT_MATCHRATES[GlobalValues.g_nCurDetectingDeafSndType];

								if (GlobalValues.g_nCurDetectingDeafSndType == 0 && signalsForRec[ii] == Signal.ALARM_CLOCK && GlobalValues.g_nCurDetectingDeafSndIndies != null)
								{
									int nIndexOfProduct = GlobalValues.g_nCurDetectingDeafSndIndies[ii];
									if (nIndexOfProduct >= 0 && nIndexOfProduct < BELLMAN_ALARMCLOCK_DETECT_MATCHRATES.length)
										nMatchRate = BELLMAN_ALARMCLOCK_DETECT_MATCHRATES[nIndexOfProduct];
								}
							}
							else
								nMatchRate = DEF_RECORDED_SOUND_MATCHRATES[ii];

							// The first matching template wins, and its position is reported as
							// DETECTED_NUMBER.
							for (int j = 0; j < lstData.size(); j++) {
								if (checkMatched(lstData.get(j), true, false, nMatchRate + DELTA_MATCH_RATES[signal], threshold)) {
									m_bDetected = true;
									m_curSignal = signal;
									PRJFUNC.DETECTED_NUMBER = j;
									PRJFUNC.DETECTED_TYPE = signal;
									break;
								}
							}
							
							if (m_bDetected){
								break;
							}
						}				
					}
					
					if (!m_bDetected && GlobalValues._bDoorbellDetectable && 
							GlobalValues._extraDoorbellDetectData != null) {
						int signal = PRJFUNC.ConvSignalToInt(Signal.DOOR_BELL);
						for (int j = 0; j < GlobalValues._extraDoorbellDetectData.size(); j++) {
							DetectingData data = GlobalValues._extraDoorbellDetectData.get(j);
							
							float nMatchRate = DEFAULT_MATCH_RATE;
							if (checkMatched(data, true, false, nMatchRate + DELTA_MATCH_RATES[signal], DOORBELL_THRESHOLDS[nIdxOfIndoorMode])) {
								m_bDetected = true;
								m_curSignal = signal;
								PRJFUNC.DETECTED_NUMBER = j;
								PRJFUNC.DETECTED_TYPE = signal;
								break;
							}
						}
					}
				}
				
				if (GlobalValues.m_bProfileIndoor)
				{
					if (!m_bDetected && GlobalValues._bAlarmClockDetectable && 
							GlobalValues._alarmClockDetectData != null) {
						int signal = PRJFUNC.ConvSignalToInt(Signal.ALARM_CLOCK);

						for (int j = 0; j < GlobalValues._alarmClockDetectData.size(); j++) {
							DetectingData data = GlobalValues._alarmClockDetectData.get(j);
							
							float nMatchRate = DEFAULT_MATCH_RATE;
							if (checkMatched(data, true, false, nMatchRate + DELTA_MATCH_RATES[signal], ALARMCLOCK_THRESHOLDS[nIdxOfIndoorMode])) {
								m_bDetected = true;
								m_curSignal = signal;
								PRJFUNC.DETECTED_NUMBER = j;
								PRJFUNC.DETECTED_TYPE = signal;
								break;
							}
						}
					}

					if (!m_bDetected && GlobalValues._bMicrowaveDetectable && 
							GlobalValues._microwaveDetectData != null) {
						int signal = PRJFUNC.ConvSignalToInt(Signal.MICROWAVE);
						for (int j = 0; j < GlobalValues._microwaveDetectData.size(); j++) {
							float nMatchRate = DEFAULT_MATCH_RATE;
							if (j < specialMicrowaveMatchingRate.length)
								nMatchRate = specialMicrowaveMatchingRate[j];

							if (checkMatched(GlobalValues._microwaveDetectData.get(j), true, false, nMatchRate + DELTA_MATCH_RATES[signal], MICROWAVE_THRESHOLDS[nIdxOfIndoorMode])) {
								m_bDetected = true;
								m_curSignal = signal;
								PRJFUNC.DETECTED_NUMBER = j;
								PRJFUNC.DETECTED_TYPE = signal;
								break;
							}						
						}				
					}
					
					if (!m_bDetected && GlobalValues._bThiefAlarmDetectable && 
							GlobalValues._thiefDetectData != null) {
						int signal = PRJFUNC.ConvSignalToInt(Signal.THEFT_ALARM);
						// Only the single template at THEFT_ALARM_IDX is tried; with the default
						// of -1 the theft check is skipped.
						if (THEFT_ALARM_IDX >= 0 && THEFT_ALARM_IDX < GlobalValues._thiefDetectData.size()) {
							float nMatchRate = DEFAULT_MATCH_RATE;
							if (THEFT_ALARM_IDX < specialThiefMatchingRate.length)
								nMatchRate = specialThiefMatchingRate[THEFT_ALARM_IDX];

							if (checkMatched(GlobalValues._thiefDetectData.get(THEFT_ALARM_IDX), true, false, nMatchRate + DELTA_MATCH_RATES[signal], THIEF_THRESHOLDS[nIdxOfIndoorMode]))
							{
								m_bDetected = true;
								m_curSignal = signal;
								PRJFUNC.DETECTED_NUMBER = THEFT_ALARM_IDX;
								PRJFUNC.DETECTED_TYPE = signal;
							}						
						}				
					}
				}
				
				// A detection clears the tone counters, notifies the service's handler with the
				// signal number and starts a 30-block hold.
				if (m_bDetected)
				{
					resetFrameInfo();
					DETECTED_CNT++;
					
					if (GlobalValues._myService != null && GlobalValues._myService.m_handler != null)
					{		
						GlobalValues.m_bDetectionPhone = true;
						Message msg = new Message();
						msg.what = GlobalValues.COMMAND_PUSH_NOTIFICATION;
						msg.obj = m_curSignal;
						Log.e("m_curSignal", m_curSignal + "");
						GlobalValues._myService.m_handler.sendMessage(msg);		
					}
					m_nStepDetectedDisplay = 30;
				}					
			}
		}	

		// The hold counts analysed blocks, including the one that detected, and clears m_bDetected
		// after 30 so detection can resume.
		if (m_bDetected) {
			m_nStepDetectedDisplay--;
			if (m_nStepDetectedDisplay == 0)
				m_bDetected = false;
		}
		
		m_nCurDatIdx = (m_nCurDatIdx + 1) % m_lstLastData.size();
	}
	
	/**
	 * Aligns the template's last frame with the newest ring row and walks both backwards, sums
	 * matched points per frame and compares the sum with the template's total. Any rejected frame
	 * rejects the whole template.
	 */
	private boolean checkMatched(DetectingData data, boolean bAllowGap, boolean bLog, float nMatchRate, float lastMaxAmp) {
		if (data == null || !data.isDetectable())
			return false;		
		
		if (nMatchRate > 1)
			nMatchRate = 1;

		// Rates above 1, for example after adding a delta, are capped at 1; negative rates fall
		// back to DEFAULT_MATCH_RATE.
		if (nMatchRate < 0)
			nMatchRate = DEFAULT_MATCH_RATE;
		
		int nDataIdx = m_nCurDatIdx;
		int nIdxInList = data.m_lstCommonData.size() - 1;
		if (bLog) {
			Log.i("SoundAlert", String.format("listcnt=%d, total_cnt=%d", 
					data.m_lstCommonData.size(), data.m_nTotalValidCnt));
		}

		int counter = 0;
		float fLastMaxAmp = 0;
		for (int ii = 0; ii < data.m_lstCommonData.size(); ii++) {
			@SuppressWarnings("unchecked")
			ArrayList<AmpInfo> ampInfoList = (ArrayList<AmpInfo>) data.m_lstCommonData.get(nIdxInList);			
			nIdxInList --;
			
			float[] lastData = m_lstLastData.get(nDataIdx);
			// The loudness maximum is taken before the empty-frame skip, so empty template frames
			// still contribute their ring rows' amplitudes.
			fLastMaxAmp = Math.max(fLastMaxAmp, m_lstLastMaxAmps.get(nDataIdx));
			
			nDataIdx --;

			if (nDataIdx < 0)
				nDataIdx += m_lstLastData.size();
						
			if (ampInfoList.size() == 0)
				continue;
			
			int ret = getMatchedCount(lastData, ampInfoList, 0, bAllowGap, bLog);
			if (ret < 0)
			{
				if (bLog) {
					Log.i("SoundAlert", ii + "line breaked");
				}
				return false;
			}
			
			counter += ret;
		}		
		
		float match_rate = ((float)counter) / ((float)data.m_nTotalValidCnt);
		
		if (bLog)
		{
			Log.i("SoundAlert", String.format("cnt = %d, total_cnt = %d, matchRate=%f", 
					counter, data.m_nTotalValidCnt, match_rate));
		}
		
		// A positive lastMaxAmp requires the loudest block in the window to reach it on the
		// doubled log scale: 2.0 needs a peak of at least 10.
		if (lastMaxAmp >0) {
			if (fLastMaxAmp < lastMaxAmp)
				return false;
		}
		
		// Example: 45 matched points out of 50 gives 0.9, which beats a rate of 0.8 at sensitivity
		// 1.
		if (match_rate > nMatchRate * GlobalValues.DEVICE_SENSITIVITY)
			return true;		
		return false;
	}

	/**
	 * Scores one template frame against one ring row: returns the count of template points that
	 * stand above their group's local background, or -1 when a strong template point is missing.
	 */
	private int getMatchedCount(float[] lastData, ArrayList<AmpInfo> ampInfoList, float fLastMaxAmp, boolean bAllowGap, boolean bLog) {
		int last_idx = 0, idx = 0;
		int nSize = ampInfoList.size();
		int nFFTIdx = 0;
		int nGroupCnt = 0;
		float fSum = 0, fCnt = 0;
		// average amplitude just above each group of nearby FFT indices
		for (last_idx = 0; last_idx <= nSize; last_idx++) {
			// Past the last point a new group is taken to start, so that the last group closes too.
			nFFTIdx = last_idx < nSize ? ampInfoList.get(last_idx).nFFtIdx : Integer.MAX_VALUE;
			// Consecutive points less than 6 bins apart form one group. The second loop uses the
			// same rule, so its group index lines up with the averages stored here.
			if (nFFTIdx - idx > 5)
			{
				if (idx > 0) {
					// Background averages 3 bins below the group's first point and up to 3 bins
					// above its last point. A group 100, 102, 104 followed by 120 averages bins
					// 97..99 and 105..107.
					for (int kk = idx + 1; kk < idx + 4; kk++) {
						if(kk < maxIdx){						
							fSum += lastData[kk];
							fCnt ++;
						}
					}					
					
					// Groups beyond MAX_GROUP_CNT get no background of their own; they are matched
					// against the last one stored.
					if (nGroupCnt <= MAX_GROUP_CNT)
						m_fGroupAvgAmps[nGroupCnt - 1] = fSum / fCnt;					
				}
				if (last_idx == nSize)
					break;

				fSum = 0;
				fCnt = 0;

				for (int kk = 0; kk < 3; kk ++) {					
					fSum += lastData[nFFTIdx - 3 + kk];
					fCnt ++;
				}

				nGroupCnt++;
			}
			idx = nFFTIdx;				
		}

		int nGroupIdx = 0;
		int nMatchCnt = 0;
		int nPointsThisGroup = 0;
		int nPointsDetectedThisGroup = 0;
		float fMainValue;
		idx = nFFTIdx = 0;
		for (last_idx = 0; last_idx < nSize; last_idx++) {
			nFFTIdx = ampInfoList.get(last_idx).nFFtIdx;
			fMainValue = lastData[nFFTIdx];
			// A template point at 0.96 or above whose live bin is under 1 rejects the frame
			// outright.
			if(ampInfoList.get(last_idx).fAmpVal >= 1.0 - 0.04 && fMainValue < 1.){				
				if (bLog) {
					Log.i("SoundAlert", String.format("1 nSize=%d, nFFTIdx=%d fAmpVal=%f fMainValue=%f",
							nSize, nFFTIdx, ampInfoList.get(last_idx).fAmpVal, fMainValue));
				}
				return -1;
			}

			if (idx > 0 && nFFTIdx - idx > 5) {				
				// Without bAllowGap, a group with no matched point rejects the frame, and the last
				// group must match every point.
				if ((float)nPointsDetectedThisGroup < 1 && !bAllowGap) {
					if (bLog) {
						Log.i("SoundAlert", String.format("2 nSize=%d, nFFTIdx=%d", nSize, nFFTIdx));
					}
					return -1;
				}
				
				nGroupIdx ++;
				nPointsThisGroup = 0;
				nPointsDetectedThisGroup = 0;
			}					

			// Example with background 0.5: a live bin of 0.8 counts; a live 0.3 rejects the frame
			// if the template value is at least 0.90, and otherwise simply does not count.
			if (fMainValue > m_fGroupAvgAmps[Math.min(nGroupIdx, MAX_GROUP_CNT - 1)] && fMainValue > fLastMaxAmp) {
				nMatchCnt ++;
				nPointsDetectedThisGroup++;
			}
			else if (ampInfoList.get(last_idx).fAmpVal >= 1.0 - 0.10)
			{
				if (bLog) {
					Log.i("SoundAlert", String.format("3 nSize=%d, nFFTIdx=%d fAmpVal=%f, fMainValue=%f",
							nSize, nFFTIdx, ampInfoList.get(last_idx).fAmpVal, fMainValue));
				}
				return -1;
			}

			nPointsThisGroup++;
			
			idx = nFFTIdx;
		}

		if (nPointsThisGroup > 0 && ((float)nPointsDetectedThisGroup < (float)nPointsThisGroup) && !bAllowGap) {
			return -1;				
		}

		return nMatchCnt;
	}
	
	/**
	 * One handler receives both match results and recording progress; the sample counter restarts
	 * so the 100-block matching limit counts from this call.
	 */
	public void setMatching(boolean matching, Handler handler) {
		this.m_bMatching = matching;
		this.m_handler_matched = handler;
		recordingFrames = 0;
		m_handlerForRecord = handler;
	}

	public boolean isMatching() {
		return m_bMatching;
	}
	
	public void setNotDetecting(boolean notDetecting) {
		this.m_bNotDetecting = notDetecting;
	}
	
	/**
	 * Tracks the open file, not the isRecording field, which separately gates feeding audio to the
	 * SoundRecorder.
	 */
	public boolean isRecording() {
		return fos != null;
	}

	/**
	 * Any mode other than office maps to 0, which is an index into the two-entry threshold arrays.
	 */
	private int getIndexOfIndoorMode()
	{
		int nIndex = 0;
		if (GlobalValues.m_nProfileIndoorMode == PRJCONST.PROFILE_MODE_HOME) nIndex = 0;
		else if (GlobalValues.m_nProfileIndoorMode == PRJCONST.PROFILE_MODE_OFFICE) nIndex = 1;
		return nIndex;
	}
	
	/**
	 * Starts the audio recorder, opens the spectrum file, and writes a header of minIdx and maxIdx
	 * followed by a Pos line listing each bin's frequency. Returns false when the file cannot be
	 * written; with fft still null after a failed init, the header write throws and the call also
	 * returns false.
	 */
	public boolean RecordStart(String strSoundName, float fThresholdToRecord, Handler handler) {		
		soundRecorder = new SoundRecorder(BufferElements2Rec);
		soundRecorder .startRecording();
		isRecording = true;

		File folder = new File(RECORD_DIR);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		File msgFile = new File(RECORD_DIR, strSoundName);
		Log.e("FilePath", msgFile.getAbsolutePath() + "/" + msgFile.getPath());
		try {			
			this.m_fThresholdToRecord = fThresholdToRecord;
			m_bRecordStarted = false;
			fos = new FileOutputStream(msgFile);
		
			String msg = String.format("%d\t%d\n", this.minIdx, this.maxIdx);
			fos.write(msg.getBytes());
			msg = "Pos";
			for (int i = this.minIdx; i <= this.maxIdx; i++) {
				msg =  msg + "\t" + fft.indexToFreq(i);
			}

			msg = msg + "\n";
			fos.write(msg.getBytes());

		}		
		catch (Exception ex) {
			try { fos.close(); } catch (Exception e) {}
			fos = null;
		}
		
		if (fos != null)
			this.m_handlerForRecord = handler;
		
		recordingFrames = 0;
		return fos != null;
	}
	
	/**
	 * Stops the audio recorder and closes the file; returns true only if a file was open, and
	 * sends RECORD_STOPPED unless onlyStop is set.
	 */
	public boolean RecordStop(boolean onlyStop) {		
		boolean bRes = false;

		try
		{
			System.out.println("==> Stop Recording from engine : ");			
			if (isRecording)
			{
				isRecording = false;
				soundRecorder.stopRecording();				
			}
		}
		catch (Exception ex)
		{
			System.out.println("==> Stop Recording from engine exception : " + ex.getMessage());
		}
		
		if (fos != null) {
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {

			}
			fos = null;
			
			m_bRecordStarted = false;
			bRes = true;
		}

		if (!onlyStop && this.m_handlerForRecord != null) {
			this.m_handlerForRecord.sendEmptyMessage(PRJCONST.RECORD_STOPPED);				
		}
				
		return bRes;
	}
	
	/**
	 * Writes one tab-separated row: the sample stamp, then the band of every bin from minIdx to
	 * maxIdx, in the same order as the header's frequency line.
	 */
	private void Recording() {
		String strData = String.format("%d", this.recordingFrames);
		for (int i = this.minIdx; i <= this.maxIdx; i++) {
			strData = strData + "\t" + fft.getBand(i); 
		}
		
		strData = strData + "\n";				
		
		if (fos != null) {
			try {
				fos.write(strData.getBytes());
			} catch (IOException e) {

			}
		}
		
		if (fos_test != null) {
			try {
				fos_test.write(strData.getBytes());
			} catch (IOException e) {

			}
		}
	}
	
	public static float DEAF_PRODUCT_MATCH_RATE = 0.7f;	
	public static float DEFAULT_MATCH_RATE = 0.9f;
	/**
	 * Compared with twice log10 of the strongest peak, like the other thresholds passed to
	 * checkMatched.
	 */
	public static float DEAF_PRODUCT_THRESHOLD = 1.f;
	
	/**
	 * Indexed by the integer from PRJFUNC.ConvSignalToInt and added to the chosen rate before the
	 * cap at 1.
	 */
	public static float[] DELTA_MATCH_RATES;
	public static float[] DEAF_PRODUCTS_DETECT_MATCHRATES = {0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f};
	public static float[] BELLMAN_ALARMCLOCK_DETECT_MATCHRATES = {0.8f, 0.8f, 0.9f, 0.99f};	
	public static float[] DEF_RECORDED_SOUND_MATCHRATES = {0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.9f, 0.9f, 0.9f, 0.9f};

	/**
	 * Ring length in blocks; at 4096 samples per block this bounds how far back a template can
	 * reach.
	 */
	public static final int MAX_MATCH_FRAME_CNT = 45;

	protected boolean m_bDetected = false;
	
	/**
	 * Two entries each, indexed by getIndexOfIndoorMode; values are on the doubled log10 amplitude
	 * scale, and -1 disables the check.
	 */
	public static float[] MICROWAVE_THRESHOLDS = { 4.0f, 4.0f };
	public static float[] THIEF_THRESHOLDS = { 2.0f, 2.0f };
	public static float[] FIRE_THRESHOLDS = { 10, 10 };
	public static float[] DOORBELL_THRESHOLDS = { -1, -1 };
	public static float[] ALARMCLOCK_THRESHOLDS = { -1, -1 };
	public static int THEFT_ALARM_IDX = -1;
	public static int DETECTED_CNT = 0;

	public static int[] MAX_DETECT_SOUNDS_FRAME_CNT = { 30, 30, 30, 30, 30, 30, 30, 25, 30, 30, 30, 30, 30 };
	public static int[] MAX_DETECT_EXTRA_SOUNDS_FRAME_CNT = { 5, 20, 30, 25, 30, 30, 30, 30 };

	public static int MAX_RECORD_TIMES = 1;

	/**
	 * Limits in samples, indexed by PRJFUNC.m_curRecordingSoundType; 256 * 640 is 40 blocks.
	 */
	public static int[] RECORD_SOUND_MAX_FRAMES = {	256 * 480, 256 * 480, 256 * 480, 256 * 480, 256 * 480, 256 * 480,
				256 * 480, 256 * 640, 256 * 480, 256 * 480, 256 * 480, 256 * 480, 256 * 480 };
	
	public static int MATCH_SOUND_MAX_FRAMES = 256 * 1600;
	
	public static float[] RECORD_STARTING_THRESHOLDS = {1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 
		1.5f, 2.2f, 2.2f, 2.2f, 2.2f};

	private final int MAX_GROUP_CNT = 50;
		
	SoundRecorder soundRecorder;
	
	public float m_fThresholdToRecord;

	protected final boolean _isLog = false;

	/**
	 * Minimum band value for a local maximum to count as a peak.
	 */
	protected float fDeltaThreshold = 0.1f;
	
	public int UNIVERSAL_MIN_FREQ[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MAX_FREQ[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MIN_PERIOD_FRAMES[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MAX_PERIOD_FRAMES[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MIN_STOP_FRAMES[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MAX_STOP_FRAMES[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	public int UNIVERSAL_MIN_REPEATS[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	
	/**
	 * Compared with raw band amplitudes, not the log scale used elsewhere.
	 */
	public static float[] UNIVERSAL_THRESHOLDS = { 100.0f, 100.0f, 100.0f };
	
	private int m_nUnivEngineFrameCnt[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	private int m_nUnivEngineInvalidCnt[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	private int m_nUnivEngineRepeatCnt[] = new int[PRJCONST.UNIVERSAL_ENGINE_CNT];
	
	/**
	 * Length of an unbroken in-band run that detects on its own.
	 */
	public static final int UNIVERSAL_DETECT_PERIOD_FRAMES = 30;	

	/**
	 * Replaced by 8000 in init when the device rejects 44100.
	 */
	public int RECORDER_SAMPLERATE = 44100;
	private final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private int minBufferSize;
	private int bufferSize;

	public short[] buffer = null;
	public int bufferReadResult = 0;

	private AudioRecord audioRecord = null;
	private boolean aRecStarted = false;

	private float volume = 0;
	public FFT fft = null;
	private float[] fftRealArray = null;

	protected float minFreqToDraw = 400;
	protected float maxFreqToDraw = 5000;
	public int minIdx = 0;
	public int maxIdx = 0;
	protected final int MAX_FREQ_CNT = 12;
	protected final int PLOT_FREQ_COUNT = 5;

	protected float[] maxVals = new float[MAX_FREQ_CNT];
	protected float[] maxFreqs = new float[MAX_FREQ_CNT];

	protected int FFT_SIZE = 4096;

	private int recordingFrames = 0;
	/**
	 * Write position in the FFT input block, kept between reads.
	 */
	int nIdxFFTRealArray = 0;	
	
	private int m_nStepDetectedDisplay = 0;

	/**
	 * Ring of spectra and the matching doubled log amplitudes, indexed together by m_nCurDatIdx,
	 * which points at the newest row during analysis.
	 */
	private ArrayList<float[]> m_lstLastData = new ArrayList<float[]>();
	private ArrayList<Float> m_lstLastMaxAmps = new ArrayList<Float>();
	private int m_nCurDatIdx = 0;

	protected FileOutputStream fos = null;
	protected FileOutputStream fos_test = null;
	protected boolean m_bRecordStarted = false;

	/**
	 * Scratch storage filled by the first pass of getMatchedCount and read by its second pass.
	 */
	private final float[] m_fGroupAvgAmps = new float[MAX_GROUP_CNT];
	
	private Handler m_handlerForRecord = null;

	/**
	 * Gates handing read audio to soundRecorder; set by RecordStart and cleared by RecordStop.
	 */
	boolean isRecording = true;

	int BufferElements2Rec = 1024;
	int BytesPerElement = 2; // 2 bytes in 16bit format
	
	public static final float AMPLIFY_RATE = 2.0f;
	
	public static final long FLASH_DURATION = 250;
	public static final String RECORD_FILE = "SoundAlert_rec";
	public static final String RECORD_FILE_EXT = ".dat";

	public static String RECORD_DIR = Environment.getExternalStorageDirectory().getPath() + "/" + "SoundAlert";

	public static final String DETECT_FILE = "Detect.dat";

	int m_curSignal = -1;
	
	private boolean m_bMatching = false;
	
	private boolean m_bNotDetecting = false;

	/**
	 * Per-template rates for the first nine templates; later templates fall back to
	 * DEFAULT_MATCH_RATE.
	 */
	float[] specialThiefMatchingRate = { 0.85f, 0.85f, 0.85f, 0.85f, 0.85f, 0.85f, 0.85f, 0.85f, 0.85f };
	float[] specialMicrowaveMatchingRate = { 0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f };
	Signal[] signalsForUnivEngine = {Signal.SMOKE_ALARM, Signal.CO2};
	/**
	 * Index-aligned with the recording slots used by PRJFUNC.getRecordingDataList and the
	 * detectable flags.
	 */
	Signal[] signalsForRec = {Signal.NONE, Signal.SMOKE_ALARM, Signal.CO2, Signal.NONE, Signal.DOOR_BELL, 
			Signal.BACK_DOORBELL, Signal.THEFT_ALARM, Signal.TELEPHONE, Signal.ALARM_CLOCK, Signal.MICROWAVE,
				Signal.OVEN_TIMER, Signal.WASHING_MACHINE, Signal.DISHWASHER, Signal.WASHING_MACHINE};
}
