/*
 * Runs the app from splash to home as a signed-in user and checks home across simulated restarts.
 * The detection toggle is kept on and off, and the spectrum view is redrawn by the running engine.
 * A detection adds a row at the top of history with its count and vibration. Setup opens by itself
 * on the first visit only, and the three buttons open their screens. launch and restart also serve
 * the settings tests, which reach settings through home.
 */
package com.evvinor.soundAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.engine.FFTView;
import com.evvinor.soundAlert.help.HelpAboutUsActivity;
import com.evvinor.soundAlert.setup.SetupActivity;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.uc.sqlite.SoundAlertDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home from the launcher with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void tearDown() {
		// Each test launches the app and starts the engine, so shared state is reset after every
		// one.
		AppTestSupport.reset();
	}

	/**
	 * Starts the app from its launcher as a signed-in user (permissions already granted) and
	 * follows it home, creating the service that home starts.
	 */
	static HomeActivityNew launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front so the splash does not stop to ask for runtime permissions.
		shadowOf(app).grantPermissions(_SplashActivity.perm_array);
		// Saved credentials make the splash go on to home, which the next assert checks.
		new SharedPreferencesMgr(app).saveUserInfo("ann@example.com", "secret1", "u1");
		Activity splash = Robolectric.buildActivity(_SplashActivity.class).setup().get();
		// 1.5 s of main-looper time is enough for the splash to start home.
		AppTestSupport.idle(1500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivityNew.class.getName(), next.getComponent().getClassName());
		// Home is built from the exact intent the splash sent, extras included.
		HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class, next).setup().get();
		// Robolectric only records started services, so the one home asked for is created and
		// started here by hand.
		Intent service = shadowOf(app).getNextStartedService();
		// A null intent means home started no service, and none is created.
		if (service != null)
			Robolectric.buildService(SoundAlertService.class, service).create().startCommand(0, 0);
		return home;
	}

	/** A new process: the app's static state starts over, its preferences and files stay. */
	static HomeActivityNew restart(Activity old) {
		// Only fields a new process would hold differently are put back; preferences and files
		// stay, so whatever the next launch shows must come from them.
		old.finish();
		// The old process's engine is stopped so only the new launch's engine runs.
		GlobalValues._soundEngine.Terminate();
		GlobalValues._soundEngine = null;
		GlobalValues.m_stUserName = "";
		GlobalValues.m_bDetect = false;
		// Vibrate goes back on in memory, so an off value seen after restart was read back from
		// storage.
		GlobalValues.m_bNotifyVibrate = true;
		return launch();
	}

	@Test
	public void detectionOnOffSurvivesRestartAndSpectrumIsDrawn() {
		HomeActivityNew home = launch();
		ToggleButton btnDetect = (ToggleButton) home.findViewById(R.id.btnDetect);
		// After reset, detection starts off.
		assertFalse(btnDetect.isChecked());
		btnDetect.performClick();
		assertTrue(GlobalValues.m_bDetect);

		home = restart(home);
		btnDetect = (ToggleButton) home.findViewById(R.id.btnDetect);
		// Still checked after restart, so the on state was saved and read back.
		assertTrue(btnDetect.isChecked());
		assertTrue(GlobalValues.m_bDetect);

		// The engine runs and the spectrum is the home's FFTView, redrawn by the engine and drawn.
		FFTView fftView = (FFTView) home.findViewById(R.id.fftView);
		// The view on screen is the same object the engine draws to.
		assertSame(fftView, GlobalValues._fftView);
		assertTrue(GlobalValues._soundEngine.isRunning());
		// Cleared first so the next assert sees only invalidations made during the 100 ms.
		shadowOf(fftView).clearWasInvalidated();
		AppTestSupport.idle(100);
		assertTrue(shadowOf(fftView).wasInvalidated());
		Canvas canvas = new Canvas(Bitmap.createBitmap(fftView.getWidth(), fftView.getHeight(), Bitmap.Config.ARGB_8888));
		fftView.draw(canvas);
		// Drawing into a bitmap canvas records line paints, so the spectrum draws lines.
		assertTrue(shadowOf(canvas).getLinePaintHistoryCount() > 0);

		// Turning detection off and restarting checks that the off state is saved too.
		btnDetect.performClick();
		home = restart(home);
		assertFalse(((ToggleButton) home.findViewById(R.id.btnDetect)).isChecked());
		assertFalse(GlobalValues.m_bDetect);
	}

	@Test
	public void detectionAddsTopHistoryRowAndCounts() {
		// An older detection is in the history already.
		ContentValues older = new ContentValues();
		// The older row is written before launch so home's first load of history includes it.
		older.put("date", "2024-01-02");
		older.put("soundType", "DOOR_BELL");
		older.put("time", "2024-01-02 10:00");
		SQLiteDatabase db = new SoundAlertDb(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert(SoundAlertDb.dbTable, null, older);
		db.close();
		HomeActivityNew home = launch();
		((ToggleButton) home.findViewById(R.id.btnDetect)).performClick();
		ListView lvHistory = (ListView) home.findViewById(R.id.lvHistory);
		// Only the older row so far; num1 counts new detections and starts at 0.
		assertEquals(1, lvHistory.getCount());
		assertEquals(0, HomeActivityNew.num1);

		// A 3200 Hz tone at amplitude 8000, on and off for 32768 samples each, about 0.74 s at
		// 44100 Hz.
		AppTestSupport.feedTone(3200, 8000, 32768, 32768);
		AppTestSupport.idle(1000);

		// The tone was detected at least once within the second.
		assertTrue(HomeActivityNew.num1 > 0);
		// Each detection adds one row, so the list holds the new detections plus the older row.
		assertEquals(HomeActivityNew.num1 + 1, lvHistory.getCount());
		// New rows go on top: the new smoke row is first and the older doorbell row is last.
		assertRow(lvHistory, 0, R.string.str_history_smoke, R.drawable.ic_sound_fire);
		assertRow(lvHistory, lvHistory.getCount() - 1, R.string.str_history_doorbell, R.drawable.ic_sound_doorbell);
		// Vibration is on after reset, and the last vibration asked for lasted 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	private static void assertRow(ListView list, int position, int title, int icon) {
		// The adapter builds the row view directly, so no layout pass is needed.
		View row = list.getAdapter().getView(position, null, list);
		// The title shown is the history string upper-cased.
		assertEquals(list.getContext().getString(title).toUpperCase(), ((TextView) row.findViewById(R.id.tv_historyDesc)).getText().toString());
		// Compares the resource id the drawable was created from, not its pixels.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iv_soundIcon)).getDrawable()).getCreatedFromResId());
		assertFalse(((TextView) row.findViewById(R.id.tv_historyTime)).getText().toString().isEmpty());
	}

	@Test
	public void firstVisitOpensSetupAndButtonsOpenScreens() {
		HomeActivityNew home = launch();
		// On the first visit home starts setup by itself.
		Intent auto = shadowOf(home).getNextStartedActivity();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, auto).setup().get();
		AppTestSupport.idle(100);
		// Setup knows it was opened automatically and offers "not now".
		assertTrue(setup.m_bAutoOpened);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.frm_btn_notnow).getVisibility());

		home = restart(home);
		// After a restart home starts nothing by itself, so the first visit was stored.
		assertNull(shadowOf(home).getNextStartedActivity());
		int[] buttons = { R.id.btnSetup, R.id.btnSettings, R.id.btnHelp };
		// Buttons and the screens they open are paired by index.
		Class<?>[] screens = { SetupActivity.class, SettingsActivity.class, HelpAboutUsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Each screen builds and stays open.
			assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get().isFinishing());
		}
	}
}
