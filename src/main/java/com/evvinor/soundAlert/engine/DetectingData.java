/*
 * Builds a detection template for one sound type from repeated recordings. `addProcessData` parses
 * each recording file into a `ProcessData`. Once `SoundEngine.MAX_RECORD_TIMES` recordings exist,
 * `ExtractDetectingData` merges them into per-frame lists of `AmpInfo` (FFT index and mean
 * amplitude) held in `m_lstCommonData`. `SaveDetectData` writes that template as tab-separated
 * text, and `LoadDetectData` reads it back directly. While a template exists `addProcessData`
 * refuses new recordings, so `resetProcessData` must run before recording again.
 */
package com.evvinor.soundAlert.engine;

import android.util.Log;

import com.evvinor.info.AmpInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DetectingData {

	private final String TAG = "_DetectingData";
	private int m_nMinIdx;
	private int m_nMaxIdx;
	private int m_nSoundType;
	/**
	 * Only changed when a file is loaded. It is written back in the saved header.
	 */
	private int m_nDoorbellType;
	
	/**
	 * Each element is an `ArrayList<AmpInfo>` for one frame, so callers cast it. Null means there
	 * is no template.
	 */
	public ArrayList<Object> m_lstCommonData = null;
	/**
	 * Total number of `AmpInfo` entries across all frames.
	 */
	public int m_nTotalValidCnt = 0;

	private ArrayList<ProcessData> m_listProcessData;
	
	public DetectingData(){
		m_nSoundType = 0;
		m_nDoorbellType = 0;
		m_listProcessData = new ArrayList<ProcessData>();
	}
	
	public void setSoundType(int nSoundType){
		m_nSoundType = nSoundType;
	}
	
	public boolean isDetectable(){
		if ( m_lstCommonData != null && m_lstCommonData.size() > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * `strDir` is ignored and the path always uses `SoundEngine.RECORD_DIR`. For example, `nIdx` 2
	 * gives `RECORD_DIR + "/SoundAlert_rec2.dat"`.
	 */
	public static String getFilePath(String strDir, int nIdx){
		return SoundEngine.RECORD_DIR + "/SoundAlert_rec" + String.valueOf(nIdx) + ".dat";
	}
	
	public boolean addProcessData(String strFilePath){
		
		if(  m_lstCommonData != null ){
			return false;
		}
		
		ProcessData data = new ProcessData();
		boolean bRet = data.processFile(strFilePath);
		if( bRet == false ){
			return false;
		}
		
		m_listProcessData.add(data);
		return true;
	}
	
	public void resetProcessData(){
		m_listProcessData.clear();
		m_lstCommonData = null;
	}
	
	public int getRecordedCnt() {
		return m_listProcessData.size();
	}
	
	public boolean ExtractDetectingData() {
		
		// With too few recordings this returns false and leaves any existing template untouched.
		if( m_listProcessData.size() < SoundEngine.MAX_RECORD_TIMES )
			return false;
		
		m_nTotalValidCnt = 0;
		m_lstCommonData = null;
		
		// The frame count becomes that of the shortest recording. Every recording must share the
		// first one's FFT index range, or the method returns false with the template left null.
		int nProcessDataCommonCnt = m_listProcessData.get(0).m_listFreqVals.size();
		m_nMinIdx = m_listProcessData.get(0).m_minIdx;
		m_nMaxIdx = m_listProcessData.get(0).m_maxIdx;
		
				
		/* Step1. we need find common count and check every data are same count */
		for( int i = 1; i < m_listProcessData.size(); i ++ ) {
		
			if( nProcessDataCommonCnt > m_listProcessData.get(i).m_listFreqVals.size() )
				nProcessDataCommonCnt = m_listProcessData.get(i).m_listFreqVals.size();
			
			if( m_nMinIdx != m_listProcessData.get(i).m_minIdx  ) {
				return false;
			}
			
			if( m_nMaxIdx != m_listProcessData.get(i).m_maxIdx ) {
				return false;
			}
		}
		
		m_lstCommonData = new ArrayList<Object>();
		// Inclusive bin range, so min 10 and max 20 give 11 bins.
		int nCnt = m_nMaxIdx - m_nMinIdx + 1;
		for( int i = 0; i < nProcessDataCommonCnt; i ++ ) {
			
			ArrayList<AmpInfo> listFreqInfo = new ArrayList<AmpInfo>();
			for( int j = 0; j < nCnt; j ++ ) {
				
				// number of recordings with a positive value at this frame and index
				int nValidCnt = 0;
				float fValSum = 0.0f;
				
				for( int k = 0; k < m_listProcessData.size(); k ++ ) {
					
					float fval = m_listProcessData.get(k).m_listFreqVals.get(i)[j] ;
					if( fval > 0.0f ) {
						fValSum += fval;
						nValidCnt ++;
					}
					
				}
				
				if( nValidCnt > 0 ){
					// A bin is kept when at least two thirds of recordings (integer division) are
					// positive, and it averages only the positive values. With 3 recordings and
					// values 4, 0 and 8, the 2 valid values meet 6/3 = 2, giving amplitude 6.
					if( nValidCnt >= ( ( m_listProcessData.size() * 2 ) / 3  )  ) {
						AmpInfo ai = new AmpInfo();
						ai.fAmpVal = fValSum / nValidCnt;
						ai.nFFtIdx = m_nMinIdx + j;
						listFreqInfo.add(ai);
					}
				}
			}
			
			// Empty frames are still added so that frame positions stay aligned until trimming.
			m_lstCommonData.add(listFreqInfo);
		}
		
		/* Step2: Remove Empty */
		while( m_lstCommonData.size() > 0 ) {
			ArrayList<AmpInfo> data = (ArrayList<AmpInfo>)m_lstCommonData.get(0);
			if( data.size() > 0 )
				break;
			
			m_lstCommonData.remove(0);
		}
			
		/* Step3: Find Add End Part */
		for( int i = m_lstCommonData.size() - 1; i >= 0; ){
			
			ArrayList<AmpInfo> data = (ArrayList<AmpInfo>)m_lstCommonData.get(i);
			if( data.size() > 0 && i < SoundEngine.MAX_MATCH_FRAME_CNT )
				break;
			
			m_lstCommonData.remove(i);
			i--;
		}
			
		if( m_lstCommonData.size() == 0 ) {
			m_lstCommonData = null;
			return false;
		}
		
		// Per-sound frame cap indexed by `m_nSoundType`. A value of 0 or less applies no extra
		// cap.
		int nMaxFrameCnt = SoundEngine.MAX_DETECT_SOUNDS_FRAME_CNT[m_nSoundType];
		if( nMaxFrameCnt > 0 ) {
			while( m_lstCommonData.size() > nMaxFrameCnt ) {
				m_lstCommonData.remove(m_lstCommonData.size() - 1);
			}
		}
		
		for( int i = 0; i < m_lstCommonData.size(); i ++ ) {
			ArrayList<AmpInfo> data = ( ArrayList<AmpInfo> )m_lstCommonData.get(i);
			m_nTotalValidCnt += data.size();
		}
		return true;
	}
	
	/**
	 * The header line is min, max, doorbell type and sound type separated by tabs. Each frame line
	 * is then its number followed by tab-separated `idx|amp` pairs, e.g. `0\t12|3.5\t13|4.0`. Any
	 * existing file is deleted first, and a null template makes the loop throw into the catch.
	 */
	public void SaveDetectData(String strDir, String strFileName){

		FileOutputStream bRecordStream = null ;
		File fDir = new File(strDir);
		if (!fDir.exists())
		{
			fDir.mkdirs();
		}
		File bRecordPath = new File(strDir,strFileName);
		if(bRecordPath.exists()){
			bRecordPath.delete();
		}
		Log.e("bRecordPath", ""+bRecordPath.getPath());
		try{


			bRecordStream = new FileOutputStream(bRecordPath);
			String strInfo = String.valueOf(m_nMinIdx) + "\t" + String.valueOf(m_nMaxIdx) + "\t" + String.valueOf(m_nDoorbellType) + "\t" + String.valueOf(m_nSoundType) + "\n";
			bRecordStream.write(strInfo.getBytes());

			for( int i = 0; i < m_lstCommonData.size(); i ++ ) {

				ArrayList<AmpInfo> freqList =( ArrayList<AmpInfo>) m_lstCommonData.get(i);
				String strFreq = String.format("%d", i);
				for( int j = 0; j < freqList.size(); j ++ ) {
					strFreq += "\t" + freqList.get(j).nFFtIdx +  "|" + freqList.get(j).fAmpVal;
				}

				strFreq += "\n";
				bRecordStream.write(strFreq.getBytes());
			}


			bRecordStream.flush();
			bRecordStream.close();

		}catch (Exception e) {
			// The stream may still be null here, and the failed close is ignored.
			try { bRecordStream.close(); } catch (Exception ex) {}
			Log.e("Not Save", e.getMessage().toString());
		}


	}
	
	/**
	 * Failure to open the file, such as a missing file, is only logged, leaving the template as it
	 * was.
	 */
	public void LoadDetectData(String strDir, String strFileName, int nMaxVCnt) {
		
		File bRecordPath = new File(strDir,strFileName);
		try{
			BufferedReader in = new BufferedReader(new FileReader(bRecordPath));
			LoadDetectData(in, nMaxVCnt);
		}catch (Exception e) {
			String strLog = e.getMessage();
			Log.i(TAG,strLog);
		}
		
	}
	
	/**
	 * Always replaces the template. An empty input leaves an empty, non-null list, so
	 * `isDetectable` returns false, and missing doorbell or sound type fields default to 0.
	 */
	public void LoadDetectData(BufferedReader in, int nMaxVCnt) {
		
		try{

			m_lstCommonData = null;
			m_nTotalValidCnt = 0;
			m_lstCommonData = new ArrayList<Object>();
			
			String strField = in.readLine();

			if( strField == null ) {
				in.close();
				return ;
			}
			
			String value[] = strField.split("\t");
			m_nMinIdx = Integer.valueOf(value[0]);
			m_nMaxIdx = Integer.valueOf(value[1]);
			
			if(value.length > 2)
				m_nDoorbellType = Integer.valueOf(value[2]);
			else 
				m_nDoorbellType = 0;
			
			m_nSoundType = 0;
			if(value.length > 3)
				m_nSoundType = Integer.valueOf(value[3]);

			while( (strField = in.readLine()) != null ) {

				ArrayList<AmpInfo> freqList = new ArrayList<AmpInfo>();
				String[] strIdx_Amp = strField.split("\t");
				
				// Field 0 is the frame number written by save and is skipped. The pipe is
				// bracketed because `split` takes a regex, and an entry without an amplitude loads
				// as 0.
				for( int i = 1; i < strIdx_Amp.length; i ++ ) {
					
					String strVal[] = strIdx_Amp[i].split("[|]");
					
					int nIdx = Integer.valueOf(strVal[0]);
					float fVal = 0;
						if( strVal.length >= 2 )
						fVal = Float.valueOf(strVal[1]);
							
					AmpInfo ai = new AmpInfo();
					ai.nFFtIdx = nIdx;
					ai.fAmpVal = fVal;
					freqList.add(ai);
					m_nTotalValidCnt ++;
				}
				
				m_lstCommonData.add(freqList);
				// Stops at `MAX_MATCH_FRAME_CNT` frames, or at `nMaxVCnt` frames when that is
				// positive. `nMaxVCnt` counts frames, not values.
				if( m_lstCommonData.size() >= SoundEngine.MAX_MATCH_FRAME_CNT || ( nMaxVCnt > 0 && m_lstCommonData.size() >= nMaxVCnt ) )
					break;
			}
			
			in.close();
		} catch (IOException e) {
			// Only I/O errors null the template. A `NumberFormatException` propagates to the
			// caller, and the file overload catches it.
			m_lstCommonData = null;
		}
	}
}
