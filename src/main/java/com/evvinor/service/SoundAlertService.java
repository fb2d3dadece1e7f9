/*
 * Runs as a started, sticky service that owns the process-wide SoundEngine and turns each
 * detection message into alerts. The main-thread handler receives COMMAND_PUSH_NOTIFICATION and
 * calls onDetected. onDetected posts a notification, then vibrates, lights the torch or sends the
 * watch broadcast as the GlobalValues flags ask. It then writes a history row, bumps the user's
 * detection count and broadcasts ACTION_HISTORY_CHANGED. Other code reaches the service and its
 * handler through GlobalValues._myService, which onCreate sets and onDestroy clears.
 */
package com.evvinor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import com.uc.prjcmn.PRJFUNC;
import com.uc.sqlite.SoundAlertDb;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.engine.SoundEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hosts the sound engine and alerts the user when it reports a detection (20036, obj = signal
 * index): notification, vibration, camera flash and Pebble as set, plus a history row and the
 * user's detection count.
 */
public class SoundAlertService extends Service {
	/**
	 * Channel id used from API 26 on; the channel's visible name is the app name.
	 */
	private static final String CHANNEL_ID = "sound_alert";

	/**
	 * Bound to the main looper, so onDetected and the delayed torch-off runnable run on the UI
	 * thread, whichever thread sends the message. msg.obj must be an Integer signal index, and
	 * other message codes are ignored.
	 */
	public Handler m_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GlobalValues.COMMAND_PUSH_NOTIFICATION)
				onDetected((Integer) msg.obj);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalValues._myService = this;
		// The engine is created only when none exists, so a service recreated under START_STICKY
		// reuses the engine already held in GlobalValues.
		if (GlobalValues._soundEngine == null)
			GlobalValues._soundEngine = new SoundEngine();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only the service reference is cleared; the engine stays in GlobalValues.
		GlobalValues._myService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onDetected(int signal) {
		// signal indexes SIGNAL_NAMES directly, so it must lie within that array.
		String name = PRJFUNC.SIGNAL_NAMES[signal];
		String title = getString(R.string.app_name);
		String text = getString(R.string.notify_detected, name);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists leaves the existing one in place, so this
			// runs on each detection without adding channels.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else
			builder = new Notification.Builder(this);
		// A local-only notification is not bridged to an Android Wear watch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			builder.setLocalOnly(!GlobalValues.m_bNotifyAndroidWear);
		// The signal index is the notification id. A second detection of the same sound replaces
		// its notification, while different sounds show side by side.
		nm.notify(signal, builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(text).setAutoCancel(true).build());

		if (GlobalValues.m_bNotifyVibrate)
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);

		// setTorchMode needs API 23, hence the M check. The same handler switches the torch off
		// again FLASH_DURATION ms later.
		if (GlobalValues.m_bNotifyFlash && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setFlash(true);
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setFlash(false);
				}
			}, SoundEngine.FLASH_DURATION);
		}

		if (GlobalValues.m_bNotifyPebbleWatch)
			sendPebbleNotification(this, title, text);

		SQLiteDatabase db = new SoundAlertDb(this).getWritableDatabase();
		Date now = new Date();
		ContentValues cv = new ContentValues();
		// date keeps only the day, and time adds hours and minutes. Both are formatted from one
		// Date, so they agree.
		cv.put("date", new SimpleDateFormat("yyyy-MM-dd").format(now));
		cv.put("soundType", name);
		cv.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
		db.insert(SoundAlertDb.dbTable, null, cv);

		// Counts detections per user by updating first and inserting only when no row matched. For
		// example, a user's first detection updates 0 rows and inserts noOfDetect 1, and the next
		// one updates that row to 2.
		SQLiteStatement st = db.compileStatement("update " + SoundAlertDb.dbDetectingTable
				+ " set noOfDetect = noOfDetect + 1 where userEmail = ?");
		st.bindString(1, GlobalValues.m_stUserName);
		if (st.executeUpdateDelete() == 0) {
			cv = new ContentValues();
			cv.put("noOfDetect", 1);
			cv.put("userEmail", GlobalValues.m_stUserName);
			db.insert(SoundAlertDb.dbDetectingTable, null, cv);
		}
		db.close();
		// The database is closed before the broadcast. setPackage limits delivery to this app,
		// where HomeActivityNew reloads its data.
		sendBroadcast(new Intent(HomeActivityNew.ACTION_HISTORY_CHANGED).setPackage(getPackageName()));
	}

	/**
	 * Hands a notification to the Pebble app, which shows it on the watch.
	 */
	public static void sendPebbleNotification(Context context, String title, String body) {
		// Static and taking any Context, so SettingsActivity's test action can call it as well as
		// the service.
		try {
			JSONObject data = new JSONObject();
			data.put("title", title);
			data.put("body", body);
			Intent pebble = new Intent("com.getpebble.action.SEND_NOTIFICATION");
			pebble.putExtra("messageType", "PEBBLE_ALERT");
			pebble.putExtra("sender", context.getString(R.string.app_name));
			// notificationData is a JSON array holding a single object with title and body.
			pebble.putExtra("notificationData", new JSONArray().put(data).toString());
			context.sendBroadcast(pebble);
		} catch (JSONException e) {
		}
	}

	private void setFlash(boolean on) {
		CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			for (String id : cm.getCameraIdList()) {
				// get may return null, and Boolean.TRUE.equals treats that as no flash. Only the
				// first camera with a flash is switched, then the loop stops.
				if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cm.setTorchMode(id, on);
					return;
				}
			}
		} catch (CameraAccessException e) {
		}
	}
}
