/*
 * Holds the app's process-wide state as public static fields that any class reads and writes
 * directly: notification and profile switches, per-category detection data, shared engine and view
 * references, user account fields and fixed command codes. Nothing here sets up or guards the
 * fields, so each value stays at its initializer until a caller assigns it. The splash screen, for
 * example, reads the user name to choose its next screen and fills the recorded detection data
 * when it is still null.
 */
package com.evvinor.soundAlert;

import com.evvinor.equalizer.EqualizerView;
import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.engine.DetectingData;
import com.evvinor.soundAlert.engine.FFTView;
import com.evvinor.soundAlert.engine.SoundEngine;

import java.util.ArrayList;

public class GlobalValues {

    public static String soundObjectId = "";
    public static String setStatus = "not yet";
    /**
     * Starts null, so callers must assign an array before indexing it.
     */
    public static boolean[] _bRecordedSoundsDetectable = null;

    public static int[] g_nCurDetectingDeafSndIndies = null;
    /**
     * Starts at -1, before any detecting type has been assigned.
     */
    public static int g_nCurDetectingDeafSndType = -1;

    public static boolean m_bNotifyVibrate = true;
    public static boolean m_bNotifyFlash = true;
    public static boolean m_bNotifyAndroidWear = true;
    public static boolean m_bPebbleWatch = true;
    public static boolean m_bNotifyPebbleWatch = true;
    public static boolean m_bProfileIndoor = true;
    public static boolean m_bProfileAutoSel = false;
    public static boolean m_bDetectionPhone = false;
    public static int m_nProfileOutdoorMode = 2;
    public static int m_nProfileIndoorMode = 0;

    /**
     * These coordinates have no initializer, so each reads 0.0 until assigned.
     */
    public static double location_office_lat;
    public static double location_office_lng;
    public static double location_home_lat;
    public static double location_home_lng;

    /**
     * The engine and view references start null and are only set from outside this class.
     */
    public static SoundEngine      _soundEngine = null;

    public static boolean          _bEnabledActivity = false;
    public static FFTView          _fftView = null;
    public static EqualizerView    _equalizerView = null;
    /**
     * The detection lists here and below have no initializer, so they are null until a caller
     * creates them.
     */
    public static ArrayList<DetectingData> _matchingData;

    public static int _frameCnt = 0;

    public static boolean m_bDetect = false;
    public static boolean _bAlarmClockDetectable = true;
    public static boolean _bDoorbellDetectable = true;
    public static boolean _bThiefAlarmDetectable = true;
    public static boolean _bMicrowaveDetectable = true;

    public static ArrayList<DetectingData> _thiefDetectData;
    public static ArrayList<DetectingData> _alarmClockDetectData;
    public static ArrayList<DetectingData> _microwaveDetectData;
    public static ArrayList<DetectingData> _extraDoorbellDetectData;

    //////////// global object ////////////////
    public static SoundAlertService _myService = null;

    public static float DEVICE_SENSITIVITY = 1.0f;

    /**
     * The command codes run 20032 through 20039 in declaration order, so each is distinct.
     */
    public static final int COMMAND_OPEN_ACITIVITY = 20032;
    public static final int COMMAND_ENABLE_DETECT = 20033;
    public static final int COMMAND_DISABLE_DETECT = 20034;
    public static final int COMMAND_REMOVE_NOTIFY = 20035;
    public static final int COMMAND_PUSH_NOTIFICATION = 20036;
    public static final int COMMAND_SEND_PEBBLE = 20037;
    public static final int COMMAND_SYSTEM_EXIT = 20038;
    public static final int COMMAND_PUSH_SENDING = 20039;

    public static final int COMMAND_MATCHED_PRODUCT = 25001;

    public static String notifyUserName = "";
    public static String sosNotifyUserName = "";

    public static boolean m_bNotifyShakeme = false;

    /**
     * The splash screen loads stored user info when the user name is null or empty, and an empty
     * name after loading sends it to the photo slider.
     */
    public static String m_stUserType = "2";
    public static String m_stCompId = "";
    public static String m_stUserId = "";
    public static String m_stUserName = "";
    public static String m_stPassword = "";
    public static String m_stKeyId = "";

    public static int _fullModePurchased = 0;
    /**
     * The splash screen fills this through PRJFUNC.initRecordedData, but only while it is still
     * null.
     */
    public static Object[] recordedDetectData;

    public static boolean _firstRun;
}
