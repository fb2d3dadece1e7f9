/*
 * Captures 16-bit mono PCM samples for the current sound type and turns them into a WAV file. The
 * constructor opens record_temp.raw in PRJFUNC's record directory for that type. writeData appends
 * little-endian copies of the sample buffers to it. stopRecording closes the stream, prefixes a
 * 44-byte WAV header for 44100 Hz, writes the file as detString[type] + ".wav" and deletes the
 * temp file. Both methods are synchronized, so a write cannot interleave with the close, and once
 * stopped the null stream makes later writes do nothing. The static isRecording flag only follows
 * startRecording and stopRecording.
 */
package com.evvinor.soundAlert.engine;

import com.uc.prjcmn.PRJFUNC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundRecorder {
    /*
     / Recording..
     */
    public static boolean isRecording = false;
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_BPP = 16;
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";

    /*
     / Record..
     */
    FileOutputStream os = null;
    int bufferSize;

    /**
     * If the temp file cannot be opened, os stays null and writeData and stopRecording skip all
     * file work.
     */
    SoundRecorder(int bufferSize)
    {
        this.bufferSize = bufferSize;
        String tmpFilename = getTempFilename(true);
        try {
            os = new FileOutputStream(tmpFilename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String getTempFilename(boolean isRecreate)
    {
        String dir = PRJFUNC.getRecordDir(PRJFUNC.m_curRecordingSoundType, 0);

        File file = new File(dir);
        if(!file.exists())
            file.mkdirs();

        File tempFile = new File(dir, AUDIO_RECORDER_TEMP_FILE);

        // The constructor passes true so a leftover temp file is removed; stopRecording passes
        // false and only needs the path.
        if(isRecreate && tempFile.exists())
        {
            tempFile.delete();
        }

        if(!file.exists()){
            file.mkdirs();
        }

        return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
    }

    public void startRecording()
    {
        isRecording = true;
    }

    /**
     * Called from another thread while the engine keeps reading into data, so the samples are
     * copied (sortByte) and the caller's array is left as it is.
     */
    public synchronized void writeData(short[] data, int count)
    {
        if (os == null)
            return;
        try {
            // Writes count * 2 bytes, two per sample; count must not exceed data.length.
            os.write(sortByte(data), 0, count * 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the temp raw file, writes it out as a 16-bit mono WAV named after the sound type
     * beside it, and deletes it.
     */
    public synchronized void stopRecording()
    {
        // The flag is cleared even when no stream is open.
        isRecording = false;
        if (os == null)
            return;
        File tempFile = new File(getTempFilename(false));
        try {
            os.close();
            os = null;
            FileInputStream in = new FileInputStream(tempFile);
            FileOutputStream out = new FileOutputStream(new File(tempFile.getParentFile(), PRJFUNC.detString[PRJFUNC.m_curRecordingSoundType] + AUDIO_RECORDER_FILE_EXT_WAV));
            int dataLen = (int) tempFile.length();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the data length plus the 36 remaining header bytes; the fmt chunk
            // is 16 bytes long, with format 1 (PCM) and one channel.
            header.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
            // Byte rate 44100 * 16 / 8 = 88200; block align is 2 bytes per mono sample.
            header.putInt(RECORDER_SAMPLERATE).putInt(RECORDER_SAMPLERATE * RECORDER_BPP / 8);
            header.putShort((short) (RECORDER_BPP / 8)).putShort((short) RECORDER_BPP);
            header.put("data".getBytes()).putInt(dataLen);
            out.write(header.array());
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tempFile.delete();
    }
	
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];
		for (int i = 0; i < shortArrsize; i++)
		{
			// Low byte first, then high byte, and the source element is cleared after conversion.
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;
	}
	
	byte[] sortByte(short[] data)
	{
	        byte[] bytes = new byte[data.length * 2];

	        short[] sdata = new short[data.length];

	        for (int i = 0; i < data.length; i++) {
	            sdata[i] = data[i];
	        }

	        // The little-endian bulk put stores each sample low byte first, e.g. 0x1234 becomes
	        // 0x34, 0x12, matching the WAV data layout.
	        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sdata);

	        return bytes;
	}
}
