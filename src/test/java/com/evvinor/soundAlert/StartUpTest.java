/*
 * Exercises the splash from the launcher under Robolectric: granted and denied permissions, the
 * first-run release of detection data, a returning saved user, and the intro slider and help
 * screens that follow. launch answers the splash's permission request with one result for every
 * permission. follow consumes the next started activity from the shadow, checks its class and
 * builds it, so each started intent can be followed only once. follow and prefs are also imported
 * by AccountsTest. Each test ends with AppTestSupport.reset so that stored state does not leak
 * into the next test.
 */
package com.evvinor.soundAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoSliderActivity;
import com.evvinor.soundAlert.engine.SoundEngine;
import com.evvinor.soundAlert.help.HelpAboutUsActivity;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The splash, the intro slider and help/about, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	/** Starts the launcher, answers its permission request, and returns the splash. */
	public static Activity launch(int answer) {
		Activity splash = Robolectric.buildActivity(_SplashActivity.class).setup().get();
		// The first activity the splash starts is the permission dialog; it is discarded so that
		// follow later sees the screen after it.
		shadowOf(splash).getNextStartedActivity();
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		Arrays.fill(results, answer);
		// Only a grant is mirrored in the shadow application, so after a denial the app's own
		// permission checks still fail.
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		splash.onRequestPermissionsResult(0, asked, results);
		return splash;
	}

	/** Follows the activity that from started, checking its class. */
	public static Activity follow(Activity from, Class<? extends Activity> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	public static SharedPreferencesMgr prefs() {
		return ((MainApplication) RuntimeEnvironment.getApplication()).getSharedPreferencesMgrPoint();
	}

	@Test
	public void firstStartReleasesDataAndShowsSlides() {
		Activity splash = launch(PackageManager.PERMISSION_GRANTED);
		// Nothing has started at 900 ms, and by 1100 ms the data is released and the next screen
		// started, so the splash's delay falls between the two.
		AppTestSupport.idle(900);
		assertNull(shadowOf(splash).getNextStartedActivity());
		AppTestSupport.idle(200);

		// The release stores version 2; the denied test shows -1 while nothing has been released.
		assertEquals(2, prefs().getDbVersion());
		for (PRJFUNC.Signal s : new PRJFUNC.Signal[] { PRJFUNC.Signal.ALARM_CLOCK, PRJFUNC.Signal.MICROWAVE, PRJFUNC.Signal.DOOR_BELL, PRJFUNC.Signal.THEFT_ALARM })
			assertTrue(s.name(), new File(SoundEngine.RECORD_DIR + "/Detect/" + s.name() + "/Detect0.dat").isFile());
		assertFalse(GlobalValues._alarmClockDetectData.isEmpty());
		assertFalse(GlobalValues._microwaveDetectData.isEmpty());
		assertFalse(GlobalValues._extraDoorbellDetectData.isEmpty());
		assertFalse(GlobalValues._thiefDetectData.isEmpty());
		assertNotNull(SoundEngine.DELTA_MATCH_RATES);
		assertTrue(splash.isFinishing());

		// With no saved user, the splash goes on to the intro slider.
		Activity slider = follow(splash, PhotoSliderActivity.class);
		ViewPager pager = (ViewPager) slider.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The download button is pressed on the last of the three pages, reached by paging to
		// index 2 and letting the page change settle.
		pager.setCurrentItem(2);
		AppTestSupport.idle(1000);
		slider.findViewById(R.id.btnSlideDownload).performClick();
		Intent download = shadowOf(slider).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The view intent's data is the string resource itself.
		assertEquals(slider.getString(R.string.pebble_download), download.getDataString());
	}

	@Test
	public void deniedPermissionSaysWhyAndClosesSplash() {
		Activity splash = launch(PackageManager.PERMISSION_DENIED);
		// A denial shows a toast and closes the splash at once.
		assertEquals(splash.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		AppTestSupport.idle(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Even after two more seconds no screen follows and the version is still -1, so no data
		// was released.
		assertEquals(-1, prefs().getDbVersion());
	}

	@Test
	public void savedUserGoesHomeAndChangedVersionReleasesDataAgain() throws Exception {
		// Version 1 is written straight into the preference file, so the start sees a version
		// other than the current 2.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.evvinor.braci", 0).edit().putInt("db_version", 1).commit();
		// A stray file in the app's root directory; its removal below shows that a version change
		// clears old data before releasing it again.
		File stale = new File(PRJFUNC.getDeafRootDir(), "stale.dat");
		stale.getParentFile().mkdirs();
		assertTrue(stale.createNewFile());
		// A saved user sends the splash to home instead of to the slider.
		prefs().saveUserInfo("user@example.com", "secret", "ID1");

		Activity splash = launch(PackageManager.PERMISSION_GRANTED);
		AppTestSupport.idle(1100);
		assertEquals(2, prefs().getDbVersion());
		assertFalse(stale.exists());
		assertFalse(GlobalValues._thiefDetectData.isEmpty());
		follow(splash, HomeActivityNew.class);

		// Back to the launcher with the user and the data still in memory: home at once.
		Activity again = Robolectric.buildActivity(_SplashActivity.class).setup().get();
		// With the user and the data already in memory, the splash finishes during setup and its
		// first start is home, with no permission dialog before it.
		assertTrue(again.isFinishing());
		assertEquals(HomeActivityNew.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpReadMoreOpensCompanyPage() {
		Activity home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
		// Home starts another activity as it opens; that start is discarded so the help click's
		// start is the next one.
		shadowOf(home).getNextStartedActivity();
		home.findViewById(R.id.btnHelp).performClick();
		Activity help = follow(home, HelpAboutUsActivity.class);
		help.findViewById(R.id.btnReadMore).performClick();
		Intent page = shadowOf(help).getNextStartedActivity();
		// Read more opens a fixed page as a view intent, and the close image finishes the help
		// screen.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://company.example/", page.getDataString());
		help.findViewById(R.id.imgClose).performClick();
		assertTrue(help.isFinishing());
	}
}
