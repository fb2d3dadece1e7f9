/*
 * Drives the alert service through its handler, as a detection would, and checks what one
 * detection sets off: a notification naming the sound, vibration only while the vibrate setting is
 * on, a watch notification broadcast, and the local-only flag while wearable notifications are
 * off. It also checks that each detection is written to history and counted per user in the
 * database. The settings are flipped between two detections, so they are shown to be read at each
 * alert.
 */
package com.evvinor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import com.evvinor.soundAlert.AppTestSupport;
import com.evvinor.soundAlert.GlobalValues;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;
import com.uc.sqlite.SoundAlertDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundAlertServiceTest {
	private SoundAlertService m_service;

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	private void detect(Signal signal) {
		// The message's obj is the signal index from ConvSignalToInt; for example CO2, ordinal 2,
		// becomes 1.
		m_service.m_handler.sendMessage(Message.obtain(null, GlobalValues.COMMAND_PUSH_NOTIFICATION, PRJFUNC.ConvSignalToInt(signal)));
		// Sending only queues the message, so the main looper is idled to run the handler before
		// any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long vibrated() {
		// The duration the shadow vibrator last got, 0 while nothing has vibrated.
		return shadowOf((Vibrator) m_service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void detectionAlertsAndIsRecorded() {
		// Creating the service makes it register itself in GlobalValues._myService.
		m_service = Robolectric.setupService(SoundAlertService.class);
		assertSame(m_service, GlobalValues._myService);
		// The detection count is keyed by this name as userEmail, which the last query reads back.
		GlobalValues.m_stUserName = "user@example.com";
		GlobalValues.m_bNotifyVibrate = false;
		GlobalValues.m_bNotifyAndroidWear = false;

		detect(Signal.CO2);
		List<Notification> notes = shadowOf((NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notes.size());
		assertTrue(notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("CO2"));
		assertEquals(0, vibrated());
		// With wearable notifications off, the notification is kept on the phone.
		assertTrue((notes.get(0).flags & Notification.FLAG_LOCAL_ONLY) != 0);
		// The first broadcast the app sent is the watch notification for CO2.
		Intent pebble = shadowOf(m_service.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.getpebble.action.SEND_NOTIFICATION", pebble.getAction());
		assertTrue(pebble.getStringExtra("notificationData").contains("CO2"));

		GlobalValues.m_bNotifyVibrate = true;
		GlobalValues.m_bNotifyAndroidWear = true;
		detect(Signal.DOOR_BELL);
		assertTrue(vibrated() > 0);
		// Notifications are posted under the signal index, so the doorbell's id is 2.
		Notification doorbell = shadowOf((NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PRJFUNC.ConvSignalToInt(Signal.DOOR_BELL));
		assertEquals(0, doorbell.flags & Notification.FLAG_LOCAL_ONLY);

		SQLiteDatabase db = new SoundAlertDb(m_service).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT soundType FROM " + SoundAlertDb.dbTable + " ORDER BY id", null);
		// One history row per detection, read oldest first by id.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("CO2", c.getString(0));
		c.close();
		c = db.rawQuery("SELECT noOfDetect FROM " + SoundAlertDb.dbDetectingTable + " WHERE userEmail = ?", new String[] { "user@example.com" });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The user has one count row that grew to 2, not one row per detection.
		assertEquals(2, c.getInt(0));
		c.close();
		db.close();
	}
}
