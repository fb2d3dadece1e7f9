package com.uc.prjcmn;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evvinor.lib.LayoutLib;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.engine.DetectingData;
import com.evvinor.soundAlert.engine.SoundEngine;
import com.uc.sqlite.SqlUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Shared helpers and process-wide values: screen info, fragment switching, fonts, the progress
 * dialog, the Pebble check and the detection data on disk.
 */
public class PRJFUNC {

	//screen
	public static LayoutLib mGrp = null;
	public static boolean DEFAULT_SCREEN = true;
	public static int DPI = PRJCONST.SCREEN_DPI;
	public static int W_LCD = PRJCONST.SCREEN_WIDTH;
	public static int H_LCD = PRJCONST.SCREEN_HEIGHT;
	public static int H_STATUSBAR = 0;

	//detection
	public static int DETECTED_NUMBER = 0;
	public static int DETECTED_TYPE = -1;
	public static int m_curRecordingSoundType = 0;

	/**
	 * NONE, then the names history rows store (HistoryViewAdapter.Signal), in the same order.
	 */
	public enum Signal {
		NONE, SMOKE_ALARM, CO2, DOOR_BELL, BACK_DOORBELL, BACK_DOOR_BELL, TELEPHONE, ALARM_CLOCK, THEFT_ALARM,
		MICROWAVE, OVEN_TIMER, WASHING_MACHINE, DISHWASHER
	}

	/**
	 * The f_type names in detect.ta, one per signal after NONE, so that
	 * SIGNAL_NAMES[ConvSignalToInt(s)] is s.name().
	 */
	public static final String[] SIGNAL_NAMES = {
		"SMOKE_ALARM", "CO2", "DOOR_BELL", "BACK_DOORBELL", "BACK_DOOR_BELL", "TELEPHONE", "ALARM_CLOCK",
		"THEFT_ALARM", "MICROWAVE", "OVEN_TIMER", "WASHING_MACHINE", "DISHWASHER"
	};

	/**
	 * One file-name stem per sound type, in the order of the setup rows.
	 */
	public static String[] detString = {
		"PreInstalled", "SmokeAlarm", "CO", "CustomSounds", "Doorbell", "BackDoorbell", "TheftAlarm",
		"Landline", "AlarmClock", "Microwave", "OvenTimer", "WashingMachine", "Dishwasher"
	};

	/**
	 * The folder under RECORD_DIR that holds the pre-installed data released from detect.ta.
	 */
	public static String DETECT_TEMP_PATH = "Detect";

	public static String g_strOldMatchingPath = null;

	private static ProgressDialog m_dlgProgress = null;

	/**
	 * NONE gives -1; every other signal gives its index in SIGNAL_NAMES.
	 */
	public static int ConvSignalToInt(Signal signal) {
		if (signal == Signal.NONE)
			return -1;
		return signal.ordinal() - 1;
	}

	public static void resetGraphValue(Context context) {
		new SharedPreferencesMgr(context).loadScreenInfo();
		mGrp = new LayoutLib(PRJCONST.SCREEN_DPI, DPI, RS.X_Z, RS.Y_Z, context.getResources().getDisplayMetrics().density);
	}

	// Called from fragment callbacks, so the transactions are only queued.
	public static void hideFragment(FragmentActivity activity, Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
	}

	public static void showFragment(FragmentActivity activity, Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
	}

	public static void removeFragment(FragmentActivity activity, Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	public static void setTextViewFont(Context context, TextView textView, String fontFile) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontFile));
	}

	public static void showProgress(Context context, String message) {
		m_dlgProgress = ProgressDialog.show(context, "", message);
	}

	public static void closeProgress() {
		if (m_dlgProgress != null && m_dlgProgress.isShowing())
			m_dlgProgress.dismiss();
	}

	/**
	 * Asks the Pebble app's provider whether a watch is connected. No provider, or any failure,
	 * reads as not connected.
	 */
	public static boolean testPebbleConnected(Context context) {
		boolean bConnected = false;
		try {
			Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.getpebble.android.provider/state"),
					null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					bConnected = cursor.getInt(0) == 1;
				cursor.close();
			}
		} catch (Exception e) {
			bConnected = false;
		}
		GlobalValues.m_bPebbleWatch = bConnected;
		return bConnected;
	}

	/**
	 * For example, type 4 at home (place 0) gives RECORD_DIR + "/Profile0/Doorbell".
	 */
	public static String getRecordDir(int type, int place) {
		return SoundEngine.RECORD_DIR + "/Profile" + place + "/" + detString[type];
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<DetectingData> getRecordingDataList(int type) {
		if (GlobalValues.recordedDetectData == null)
			return null;
		return (ArrayList<DetectingData>) GlobalValues.recordedDetectData[type];
	}

	/**
	 * Loads the recorded template of each type for the place, the detectable flags and the
	 * pre-installed sets released by releaseDetectDataFromDb.
	 */
	public static void initRecordedData(Context context, int place) {
		GlobalValues.recordedDetectData = new Object[PRJCONST.REC_SOUND_TYPE_CNT];
		for (int i = 0; i < PRJCONST.REC_SOUND_TYPE_CNT; i++) {
			String strDir = getRecordDir(i, place);
			if (!new File(strDir, SoundEngine.DETECT_FILE).exists())
				continue;

			DetectingData data = new DetectingData();
			data.LoadDetectData(strDir, SoundEngine.DETECT_FILE, 0);
			ArrayList<DetectingData> list = new ArrayList<DetectingData>();
			list.add(data);
			GlobalValues.recordedDetectData[i] = list;
		}

		new SharedPreferencesMgr(context).loadRecordedDetectableInfo();

		GlobalValues._alarmClockDetectData = loadDetectDataList(getDeafRootDir() + "/" + SIGNAL_NAMES[ConvSignalToInt(Signal.ALARM_CLOCK)], 0);
		GlobalValues._microwaveDetectData = loadDetectDataList(getDeafRootDir() + "/" + SIGNAL_NAMES[ConvSignalToInt(Signal.MICROWAVE)], 0);
		GlobalValues._extraDoorbellDetectData = loadDetectDataList(getDeafRootDir() + "/" + SIGNAL_NAMES[ConvSignalToInt(Signal.DOOR_BELL)], 0);
		GlobalValues._thiefDetectData = loadDetectDataList(getDeafRootDir() + "/" + SIGNAL_NAMES[ConvSignalToInt(Signal.THEFT_ALARM)], 0);
	}

	/**
	 * Loads Detect0.dat, Detect1.dat, ... of the folder, in that order, up to the first missing
	 * number.
	 */
	private static ArrayList<DetectingData> loadDetectDataList(String strDir, int nMaxVCnt) {
		ArrayList<DetectingData> list = new ArrayList<DetectingData>();
		for (int i = 0; new File(strDir, "Detect" + i + ".dat").exists(); i++) {
			DetectingData data = new DetectingData();
			data.LoadDetectData(strDir, "Detect" + i + ".dat", nMaxVCnt);
			list.add(data);
		}
		return list;
	}

	/**
	 * Writes the templates of detect.ta to getDeafRootDir()/SIGNAL_NAME/Detect<N>.dat.
	 */
	public static void releaseDetectDataFromDb(Context context) {
		SqlUtilities sql = new SqlUtilities(context);
		for (Signal signal : Signal.values()) {
			if (signal != Signal.NONE)
				sql.getDetectData(signal);
		}
		sql.close();
	}

	public static String getDeafRootDir() {
		return SoundEngine.RECORD_DIR + "/" + DETECT_TEMP_PATH;
	}

	/**
	 * For example, product type 0 with sound type 8 gives getDeafRootDir() + "/Deaf0/AlarmClock".
	 */
	public static String getDeafSoundDir(int deafType, int soundType) {
		return getDeafRootDir() + "/Deaf" + deafType + "/" + detString[soundType];
	}

	/**
	 * The folder last loaded is remembered, so asking for it again keeps the loaded data.
	 */
	public static void loadDetectDataToMatch(Context context, String strDir, int nMaxVCnt) {
		if (strDir.equals(g_strOldMatchingPath))
			return;
		GlobalValues._matchingData = loadDetectDataList(strDir, nMaxVCnt);
		g_strOldMatchingPath = strDir;
	}

	/**
	 * Deletes a file, or a folder's contents; the folder itself goes only when deleteSelf is set.
	 */
	public static void deleteFile(File file, boolean deleteSelf) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteFile(child, true);
			if (deleteSelf)
				file.delete();
		} else {
			file.delete();
		}
	}

	public static int getCurProfileMode() {
		return GlobalValues.m_bProfileIndoor ? GlobalValues.m_nProfileIndoorMode : GlobalValues.m_nProfileOutdoorMode;
	}
}
