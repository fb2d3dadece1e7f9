/*
 * Wraps one private SharedPreferences file and copies settings to and from static fields in
 * GlobalValues, PRJFUNC, RS and SoundEngine. Load methods overwrite those statics with stored
 * values or fixed defaults, and save methods read the statics back, so a save keeps only what the
 * statics hold at call time. Indexed settings are stored as separate keys built by appending
 * indices to a prefix. Writes use commit, which blocks until written, or apply, which writes in
 * the background; later reads on the same object see either at once.
 */
package com.uc.prjcmn;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.engine.SoundEngine;

public class SharedPreferencesMgr {

	/**
	 * Set once in the constructor; every method dereferences it.
	 */
	private SharedPreferences pref = null;
	private final String DB_NAME = "com.evvinor.braci";
	private final String F_FIRSTRUN = "f_first_runtime";
	private final String F_FIRST_HOME_SCREEN = "f_first_home_screen";
	private final String F_DPI = "scr_dpi";
	private final String F_W_LCD = "scr_wlcd";
	private final String F_H_LCD = "scr_hlcd";
	private final String F_X_Z = "scr_xz";
	private final String F_Y_Z = "scr_yz";
	private final String F_DEFAULT_FONT_SIZE = "scr_fs";
	private final String F_IS_DEFAULT = "scr_default";
	private final String F_DB_VERSION = "db_version";
	private final String F_IS_VIBRATE = "is_notify_vibrate";
	private final String F_IS_CAMERA_FLASH = "is_notify_flash";
	private final String F_IS_PEBBLE_WATCH = "is_notify_pebblewatch";
	private final String F_IS_ANDROID_WEAR = "is_notify_androidwear";
	private final String F_IS_SHAKEME_APP = "is_notify_shakeme";
	private final String F_ALARM_TIME = "alarm_time";
	private final String F_DETECT_MODE = "is_detecting";
	private final String F_USERID = "user_id";
	private final String F_USERNAME = "username";
	private final String F_PASSWORD = "password";
	private final String F_LANGUGAE = "language_params";
	private final String F_LOCATION_HOME = "home";
	private final String F_LOCATION_OFFICE = "office";
	private final String F_PROFILE_AUTOSEL = "profile_autosel";
	private final String F_PROFILE_MODE = "profile_mode";
	private final String F_PROFILE_INDOOR_MODE = "profile_indoor";
	private final String F_PROFILE_OUTDOOR_MODE = "profile_outdoor";
	private final String F_RECORDED_SOUNDS_DETECTABLE = "recorded_detect";

	private final String F_MATCHING_RATE = "matching_rate";
	private final String F_UNIVERSAL_ENGINE_THRESHOLD = "univ_engine_threshold";

	private final String F_DEAF_CUR_TYPE = "cur_deaf_type";
	private final String F_DEAF_SOUND_SELECTED = "cur_deaf_snd_sel";
	private final String F_THIEF_SOUND_IDX = "thief_snd_idx";
	
	/**
	 * MODE_PRIVATE limits the file to this app; the file is created on first write if absent.
	 */
	public SharedPreferencesMgr(Context context) {
		pref = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
	}

	public void setFirstRunTime(long val) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(F_FIRSTRUN, val);
		editor.commit();
	}

	public long getFirstRunTime() {
		// Returns 0 when never set, so 0 means no stored first-run time.
		return pref.getLong(F_FIRSTRUN, 0);
	}

	public void setFirstHomeScreen(boolean bVal) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_FIRST_HOME_SCREEN, bVal);
		editor.apply();
	}

	public boolean isFirstHomeScreen() {
		// Defaults to true, so before any save the home screen counts as shown for the first time.
		return pref.getBoolean(F_FIRST_HOME_SCREEN, true);
	}

	/**
	 * Writes all seven screen values in one commit so they are stored together.
	 */
	public void setScreenInfo() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(F_DPI, PRJFUNC.DPI);
		editor.putInt(F_W_LCD, PRJFUNC.W_LCD);
		editor.putInt(F_H_LCD, PRJFUNC.H_LCD);
		editor.putFloat(F_X_Z, RS.X_Z);
		editor.putFloat(F_Y_Z, RS.Y_Z);
		editor.putFloat(F_DEFAULT_FONT_SIZE, RS.DEFAULT_FONTSIZE);
		editor.putBoolean(F_IS_DEFAULT, PRJFUNC.DEFAULT_SCREEN);
		editor.commit();
	}

	/**
	 * With nothing saved, falls back to PRJCONST metrics 320 dpi and 720x1280, scale factors 1,
	 * the current RS.DEFAULT_FONTSIZE (14 unless changed) and DEFAULT_SCREEN true.
	 */
	public void loadScreenInfo() {
		PRJFUNC.DPI = pref.getInt(F_DPI, PRJCONST.SCREEN_DPI);
		PRJFUNC.W_LCD = pref.getInt(F_W_LCD, PRJCONST.SCREEN_WIDTH);
		PRJFUNC.H_LCD = pref.getInt(F_H_LCD, PRJCONST.SCREEN_HEIGHT);
		RS.X_Z = pref.getFloat(F_X_Z, 1f);
		RS.Y_Z = pref.getFloat(F_Y_Z, 1f);
		RS.DEFAULT_FONTSIZE = pref.getFloat(F_DEFAULT_FONT_SIZE, RS.DEFAULT_FONTSIZE);
		PRJFUNC.DEFAULT_SCREEN = pref.getBoolean(F_IS_DEFAULT, true);
	}

	public void setCurDbVersion() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(F_DB_VERSION, PRJCONST.DB_VERSION);
		editor.apply();
	}

	public void setCurLanguage(String lang) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_LANGUGAE, lang);
		editor.apply();
	}
	
	public String getCurrentLanguage() {
		// Defaults to "en" when no language was saved.
		return pref.getString(F_LANGUGAE, "en");
	}

	public int getDbVersion() {
		// Returns -1 when never stored, which no stored DB_VERSION value (2) can equal.
		return pref.getInt(F_DB_VERSION, -1);
	}

	/**
	 * Stores the five notification flags from GlobalValues; loadDetectedActInfo reads the same
	 * keys back.
	 */
	public void saveDetectedActInfo() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_IS_VIBRATE, GlobalValues.m_bNotifyVibrate);

		//pebble & camera flash
		editor.putBoolean(F_IS_CAMERA_FLASH, GlobalValues.m_bNotifyFlash);
		editor.putBoolean(F_IS_PEBBLE_WATCH, GlobalValues.m_bNotifyPebbleWatch);
		editor.putBoolean(F_IS_ANDROID_WEAR, GlobalValues.m_bNotifyAndroidWear);
		editor.putBoolean(F_IS_SHAKEME_APP, GlobalValues.m_bNotifyShakeme);
		editor.apply();
	}

	public void loadDetectedActInfo() {
		// All flags default to on except the last, which defaults to off.
		GlobalValues.m_bNotifyVibrate = pref.getBoolean(F_IS_VIBRATE, true);
		GlobalValues.m_bNotifyFlash = pref.getBoolean(F_IS_CAMERA_FLASH, true);
		GlobalValues.m_bNotifyPebbleWatch = pref.getBoolean(F_IS_PEBBLE_WATCH, true);
		GlobalValues.m_bNotifyAndroidWear = pref.getBoolean(F_IS_ANDROID_WEAR, true);
		GlobalValues.m_bNotifyShakeme = pref.getBoolean(F_IS_SHAKEME_APP, false);
	}

	public void saveAlarmTime(long time) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(F_ALARM_TIME, time);
		editor.apply();
	}

	public void saveDetectionMode(boolean bVal) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_DETECT_MODE, bVal);
		editor.apply();
	}

	public boolean IsDetectionMode() {
		// Defaults to false, so detection counts as off until saved otherwise.
		return pref.getBoolean(F_DETECT_MODE, false);
	}

	public void saveUserInfo(String userName, String password, String userId) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_USERNAME, userName);
		editor.putString(F_PASSWORD, password);
		editor.putString(F_USERID, userId);
		editor.apply();
	}

	/**
	 * Missing entries load as empty strings, not null.
	 */
	public void loadUserInfo() {
		GlobalValues.m_stUserName = pref.getString(F_USERNAME, "");
		GlobalValues.m_stPassword = pref.getString(F_PASSWORD, "");
		GlobalValues.m_stUserId = pref.getString(F_USERID, "");
	}

	/**
	 * Reads raw keys "home_lat" and "home_lng"; a missing key yields -999, which marks no saved
	 * location.
	 */
	public void loadHomeLoacation() {
		float _lat = pref.getFloat("home_lat", (float) PRJCONST.INVALID_LOCATION_VALUE);
		float _lng = pref.getFloat("home_lng", (float) PRJCONST.INVALID_LOCATION_VALUE);
		GlobalValues.location_home_lat = _lat;
		GlobalValues.location_home_lng = _lng;
	}

	public void loadOfficeLoacation() {
		float _lat = pref.getFloat("office_lat", (float) PRJCONST.INVALID_LOCATION_VALUE);
		float _lng = pref.getFloat("office_lng", (float) PRJCONST.INVALID_LOCATION_VALUE);
		GlobalValues.location_office_lat = _lat;
		GlobalValues.location_office_lng = _lng;
	}

	public void loadProfileInfo() {
		GlobalValues.m_bProfileAutoSel = pref.getBoolean(F_PROFILE_AUTOSEL, false);
		// The profile-mode key holds whether the indoor profile is active, defaulting to true;
		// indoor defaults to home mode (0) and outdoor to drive mode (2).
		GlobalValues.m_bProfileIndoor = pref.getBoolean(F_PROFILE_MODE, true);
		GlobalValues.m_nProfileIndoorMode = pref.getInt(F_PROFILE_INDOOR_MODE, PRJCONST.PROFILE_MODE_HOME);
		GlobalValues.m_nProfileOutdoorMode = pref.getInt(F_PROFILE_OUTDOOR_MODE, PRJCONST.PROFILE_MODE_DRIVE);
	}

	public void loadRecordedDetectableInfo() {
		// Allocates the array only if absent, so an existing array is refilled in place.
		if(GlobalValues._bRecordedSoundsDetectable == null) {
			GlobalValues._bRecordedSoundsDetectable = new boolean[PRJCONST.REC_SOUND_TYPE_CNT];
		}

		for(int i = 0 ; i < PRJCONST.REC_SOUND_TYPE_CNT; i++) {
			// Keys append the index with no separator, e.g. index 2 reads "recorded_detect2"; each
			// entry defaults to true.
			GlobalValues._bRecordedSoundsDetectable[i] = pref.getBoolean(F_RECORDED_SOUNDS_DETECTABLE + i, true);
		}
	}

	public void saveRecordedDetectableInfo(int idx) {
		// Does nothing until the array has been loaded; idx must be 0 to 12 or the array access
		// throws.
		if(GlobalValues._bRecordedSoundsDetectable == null) return;

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_RECORDED_SOUNDS_DETECTABLE + idx, GlobalValues._bRecordedSoundsDetectable[idx]);
		editor.apply();
	}

	/**
	 * The result's length follows PRJFUNC.SIGNAL_NAMES; for sndIdx 3 and i 1 the key is
	 * "matching_rate_3_1", and missing entries read as 0.
	 */
	public float[] loadMatchingRatesDelta(int sndIdx) {
		float[] fTmpMatchingRates = new float[PRJFUNC.SIGNAL_NAMES.length];
		for(int i = 0; i < fTmpMatchingRates.length; i++) {
			fTmpMatchingRates[i] = pref.getFloat(F_MATCHING_RATE + "_" + sndIdx + "_" + i, 0);
		}
		return fTmpMatchingRates;
	}

	public void saveMatchingRateDelta(int sndIdx, int specIdx, float val) {
		SharedPreferences.Editor editor = pref.edit();
		// Uses commit, so the value is written before this returns.
		editor.putFloat(F_MATCHING_RATE + "_" + sndIdx + "_" + specIdx, val);
		editor.commit();
	}

	public void loadUnivEngThresholds() {
		// Always replaces the array with a new one of 3 entries, each defaulting to 5 when
		// unsaved.
		SoundEngine.UNIVERSAL_THRESHOLDS = new float[PRJCONST.UNIVERSAL_ENGINE_CNT];
		for(int i = 0 ; i < PRJCONST.UNIVERSAL_ENGINE_CNT; i++) {
			SoundEngine.UNIVERSAL_THRESHOLDS[i] = pref.getFloat(F_UNIVERSAL_ENGINE_THRESHOLD + "_" + i, 5);
		}

	}

	public void saveUnivEngThreshold(int soundIdx) {
		// Does nothing before thresholds are loaded; soundIdx must be 0 to 2.
		if(SoundEngine.UNIVERSAL_THRESHOLDS == null) return;
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(F_UNIVERSAL_ENGINE_THRESHOLD + "_" + soundIdx, SoundEngine.UNIVERSAL_THRESHOLDS[soundIdx]);
		editor.commit();
	}

	public int getCurDeafSndType(int nDeafType) {
		// The deaf type is appended with no separator, e.g. type 0 reads "cur_deaf_type0"; -1
		// means none stored.
		return pref.getInt(F_DEAF_CUR_TYPE +nDeafType, -1);
	}

	public void setCurDeafSndType(int nDeafType, int nSndType) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(F_DEAF_CUR_TYPE + nDeafType, nSndType); // sound type
		editor.commit();
	}

	/**
	 * Returns 13 entries; deaf type 0 and sound type 2 read "cur_deaf_snd_sel0_2", and -1 marks an
	 * unselected type.
	 */
	public int[] loadDeafSelectedSndIndices(int nDeafType) {
		int[] nTmpVals = new int[PRJCONST.REC_SOUND_TYPE_CNT];
		for(int i =0; i < nTmpVals.length; i++) {
			nTmpVals[i] = pref.getInt(F_DEAF_SOUND_SELECTED + nDeafType + "_" + i, -1);
		}
		return nTmpVals;
	}

	public void saveDeafSelectedSndIndex(int nDeafType, int nSndType, int soundIndex) {
		SharedPreferences.Editor editor = pref.edit();
		// Builds the same key format as loadDeafSelectedSndIndices so that method reads back what
		// this writes.
		editor.putInt(F_DEAF_SOUND_SELECTED + nDeafType + "_" + nSndType, soundIndex); // keyed by deaf type and sound type
		editor.commit();
	}

	public int loadTheifAlarmIndex(int soundIdx) {
		// Returns -1 when no index was saved for this sound.
		return pref.getInt(F_THIEF_SOUND_IDX + "_" + soundIdx, -1);
	}

	public void saveTheifAlarmIndex(int soundIdx, int selIdx) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(F_THIEF_SOUND_IDX + "_" + soundIdx, selIdx);
		editor.commit();
	}


	/**
	 * The caller's key shares the file with the fixed keys above, so it must not equal any of them
	 * or it overwrites that setting.
	 */
	public void saveSoundGuide(String key, boolean bView) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, bView);
		editor.commit();
	}

	public boolean getSoundGuide(String key) {
		// Defaults to false when the key was never saved.
		return pref.getBoolean(key, false);
	}
}
