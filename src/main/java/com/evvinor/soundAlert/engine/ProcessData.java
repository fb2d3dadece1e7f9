/*
 * Loads a tab-separated spectrum recording, cleans it and saves the kept frames if the sound is
 * long and loud enough. The first line gives the minimum and maximum bin index, the second line is
 * skipped, and each later line is one frame whose first column is skipped. Reading also records
 * the largest amplitude and its bin. Frames are then trimmed by a 6% threshold, normalized by that
 * maximum, trimmed again and checked for length and level. Only on success is the result written
 * beside the input with "_" appended. The fields hold the state of the last call.
 */
package com.evvinor.soundAlert.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;

public class ProcessData {
	private final float MIN_THRESHOLD_AMP_RATE = 0.06f;
	private final int MIN_THRESHOLD_VALID_PERIOD = 5;
	private final float THRESHOLD_VALID_AMP = 2f;
	
	ArrayList<float[]> m_listFreqVals = null;
	int m_minIdx = 0;
	int m_maxIdx = 0;
	float m_fMaxAmp = 0f;		// 전체 포함된 최대값...
	float m_fMaxFreq = 0f;
	int nMaxAmpIdx = 0;		// 최대값의 위치...
	
	public ProcessData()
	{
	}

	/*
	/ 처리해야하는 파일을 지정.
	 */
	public boolean processFile(String dir, String fileName)
	{
		String filePath = dir + '/' + fileName;
		return processFile(filePath);
	}

    public boolean processFile(String filePath)
	{
		File file = new File(filePath);
		Log.e("processFile", filePath);

		// Resets results so a failed call never leaves data from an earlier file.
		m_minIdx = 0;
		m_maxIdx = 0;
		m_listFreqVals = null;
		m_fMaxAmp = 0f;
		nMaxAmpIdx = 0;

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			if(line != null)
			{
				String[] splitted = line.split("\t");
				if(splitted.length >= 2)
				{
					m_minIdx = Integer.valueOf(splitted[0]);
					m_maxIdx = Integer.valueOf(splitted[1]);
				}
			}

			int numIndex = 0;
			if(m_maxIdx <= m_minIdx)
			{
				br.close();
				return false;
			}
			
			m_listFreqVals = new ArrayList<float[]>();
			// Each frame holds maxIdx - minIdx + 1 values, inclusive at both ends; e.g. indices 10
			// and 20 give 11 values.
			numIndex = m_maxIdx - m_minIdx + 1;

			// 맨 처음 어떤 주파수를 포함하고 있는지 정보는 건너 뜀
			line = br.readLine();
			if(line == null)
			{
				br.close();
				return false;
			}

			while((line = br.readLine()) != null)
			{
				String[] freqs = line.split("\t");
				float[] freqVals = new float[m_maxIdx - m_minIdx + 1];
				
				for(int i = 0; i < numIndex; i++)
				{
					// freqs[i + 1] skips the first column of each line; a short line throws and
					// the catch below turns it into a false result.
					freqVals[i] = Float.parseFloat(freqs[i + 1]);
					if(m_fMaxAmp < freqVals[i])
					{
						m_fMaxAmp = freqVals[i];
						nMaxAmpIdx = i;
					}
				}
				
				m_listFreqVals.add(freqVals);
			}

			br.close();
		}
		catch(Exception ex)
		{
			// The inner catch also absorbs the case where the reader was never opened.
			try { br.close(); } catch(Exception e) {}
			return false;
		}

		// Reached when the file has a valid header but no frame lines.
		if(m_listFreqVals.size() == 0)
		{
			return false;
		}

		// 최대값의 6% 보다 작은 데이터 전체를 0으로 변경 후... 맨 처음과 끝이 모두 zero일 때까지 제거...
		float fMinAmp = m_fMaxAmp * MIN_THRESHOLD_AMP_RATE;

		// 초기 데이터 중에서 MIN_THRESHOLD 까지 도달하지 못한 초기 Data 삭제
		while(m_listFreqVals.size() > 0)
		{
			// Only the bin holding the global maximum is tested, so leading frames are dropped
			// until that bin reaches 6% of the maximum (3 when the maximum is 50).
			if(m_listFreqVals.get(0)[nMaxAmpIdx] >= fMinAmp)
			{
				break;
			}

			m_listFreqVals.remove(0);
		}

		for(int i = 0; i < m_listFreqVals.size(); i++)
		{
			float[] freqs = m_listFreqVals.get(i);
			for(int j = 0; j < freqs.length; j++)
			{
				if(freqs[j] < fMinAmp)
				{
					freqs[j] = 0f;
				}
				else
				{
					// Values kept here fall between 0.06 and 1.
					freqs[j] /= m_fMaxAmp;	// 정규화...
				}
			}
		}

		while(m_listFreqVals.size() > 0)
		{
			boolean foundEnd = true;
			float[] freqVals = m_listFreqVals.get(0);
			// 0을 체크하여...
			for(int i = 0; i < freqVals.length; i++)
			{
				if(freqVals[i] != 0)
				{
					foundEnd = false;
					break;
				}
			}
			
			// 모두 0인 경우라면 삭제..
			if(foundEnd)
			{
				m_listFreqVals.remove(0);
			}
			else
			{
				break;
			}
		}

		// Walks back from the last frame and stops at the first frame with a nonzero value, so
		// removing index i never shifts a frame still to be checked.
		for(int i = m_listFreqVals.size() - 1; i >= 0; i--)
		{
			boolean foundEnd = true;
			float[] freqVals = m_listFreqVals.get(i);
			
			// 0을 체크하여...
			for(int j = 0; j < freqVals.length; j++)
			{
				if(freqVals[j] != 0)
				{
					foundEnd = false;
					break;
				}
			}

			// 모두 0인 경우라면 삭제..
			if(foundEnd)
			{
				m_listFreqVals.remove(i);
			}
			else
			{
				break;
			}
		}

		// 최소 유효 period
		if(m_listFreqVals.size() < MIN_THRESHOLD_VALID_PERIOD)	return false;

		float[] fMax = new float[m_listFreqVals.size()];
		float fDev = 0f;

		for(int i = 0; i < m_listFreqVals.size(); i++)
		{
			fMax[i] = 0f;
			for(int j = 0; j < m_listFreqVals.get(i).length; j++)
			{
				if(fMax[i] < m_listFreqVals.get(i)[j])	fMax[i] = m_listFreqVals.get(i)[j];
			}
		}

		int nWork = 0;
		for(int i = 0; i < fMax.length; i++)
		{
			// Multiplying by m_fMaxAmp restores the raw peak: with a maximum of 400 and a frame
			// peak of 0.3, log10(120) ≈ 2.08 passes the limit of 2, which needs a raw peak of at
			// least 100.
			fDev = (float)Math.log10(fMax[i] * m_fMaxAmp);
			Log.i("SoundAlert", m_fMaxAmp + "," + fMax[i]);
			if(fDev >= THRESHOLD_VALID_AMP)
			{
				nWork++;
			}
		}
		
		if(nWork < MIN_THRESHOLD_VALID_PERIOD)
		{
			return false;
		}

		SaveToFile(filePath + "_");

		return true;
	}

	/**
	 * Writes one line per frame, each value followed by a tab; any I/O failure is silently
	 * ignored.
	 */
	private void SaveToFile(String filePath)
	{
		if(m_listFreqVals == null)	return;

		File file = new File(filePath);

		try
		{
            FileOutputStream os = new FileOutputStream(file);
            
			// 각 주파수별 amplitude 값들 저장
			for(int t = 0; t < m_listFreqVals.size(); t++)
			{
				float[] freqVals = m_listFreqVals.get(t);
				String line = "";
				for(int i = 0; i < freqVals.length; i++)
				{
					line += freqVals[i] + "\t";
				}
				os.write((line + "\n").getBytes());
			}
			
			os.flush();			
			os.close();
		}
		catch(Exception e)
		{

		}
	}
}
