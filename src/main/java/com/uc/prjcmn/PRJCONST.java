/*
 * Compile-time constants shared across the app: font asset file names, default screen metrics,
 * sound-type, profile-mode and engine indices, and feature flags. Interface fields are implicitly
 * public static final, so callers read them directly.
 */
package com.uc.prjcmn;

public interface PRJCONST {

	boolean IsInternetVersion = true;

	int DEAF_BELLMAN = 0;

	//Font
	String FONT_SourceSanProLight = "SourceSansPro-Light.ttf";
	String FONT_SourceSanProRegular = "SourceSansPro-Regular.ttf";
	String FONT_SourceSanProBold = "SourceSansPro-Bold.ttf";
	String FONT_SourceSanProItalic = "SourceSansPro-Italic.ttf";
	String FONT_RalewayBold = "Raleway-Bold.ttf";
	String FONT_OpenSans = "OpenSans-Light.ttf";
	String FONT_RalewayItalic = "Raleway-Italic.ttf";
	String FONT_RalewayBoldItalic = "Raleway-BoldItalic.ttf";

	String FONT_OpenSansBold = "OpenSans-Bold.ttf";
	String FONT_RalewayLight = "Raleway-Light.ttf";
	//screen
	int SCREEN_DPI = 320;
	int SCREEN_WIDTH = 720;
	int SCREEN_HEIGHT = 1280;

	/**
	 * Sizes the per-sound-type arrays and key ranges in SharedPreferencesMgr, so indices run 0 to
	 * 12.
	 */
	int REC_SOUND_TYPE_CNT = 13;

	int REC_SOUND_TYPE_DOORBELL = 0;
	int REC_SOUND_TYPE_SMOKEALARM = 2;

	boolean IsTestVersion = false;
	int MAX_FIRE_SOUND_CNT = 50;

	/**
	 * Used as the default when no location is stored; -999 converts to float exactly.
	 */
	double INVALID_LOCATION_VALUE = -999;

	//profile
	int PROFILE_MODE_HOME = 0;
	int PROFILE_MODE_OFFICE = 1;
	int PROFILE_MODE_DRIVE = 2;
	int PROFILE_MODE_WALK = 3;

	int SOUND_GENERAL = 0;

	int RECORDING_PROGRESS = 30000;
	int RECORD_STOPPED = 30001;


	int DB_VERSION = 2;


	boolean IsUnversalEngine = false;

	int UNIVERSAL_ENGINE_BABYCRYING = 0;
	int UNIVERSAL_ENGINE_SMOKEALARM = 1;
	int UNIVERSAL_ENGINE_CO2 = 2;
	int UNIVERSAL_ENGINE_CNT = 3;
}
