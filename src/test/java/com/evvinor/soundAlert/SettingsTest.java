/*
 * Walks the settings screen opened from home through its fragment pages, reaching rows by laying
 * out each page's list and clicking row views. It covers recorded sounds per place, with play,
 * delete and re-record acting only on their own row and folder while the engine keeps ticking. It
 * also covers the vibrate switch kept across a restart and obeyed by a detection, the watch page's
 * download, test message and help pop-ups, and back going up one page at a time before closing.
 * record writes recordings to disk before launch, so the app loads them as if they had been made
 * earlier.
 */
package com.evvinor.soundAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvinor.soundAlert.engine.SoundEngine;
import com.evvinor.soundAlert.setup.SetupActivity;
import com.uc.popup.InfoDialog;
import com.uc.prjcmn.PRJFUNC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Settings from home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	private static SettingsActivity openSettings(HomeActivityNew home) {
		// Drains the intents home already started, such as setup on a first visit, so the next one
		// taken is the settings screen.
		while (shadowOf(home).getNextStartedActivity() != null)
			;
		home.findViewById(R.id.btnSettings).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		AppTestSupport.idle(100);
		return settings;
	}

	/** The list of the page on top, laid out. */
	private static ListView list(SettingsActivity settings) {
		AppTestSupport.idle(100);
		// m_curFragment is the sub-page shown over the root; null means the root list is on top.
		Fragment top = settings.m_curFragment == null ? settings.settingsFragment : settings.m_curFragment;
		ListView list = (ListView) top.getView().findViewById(R.id.listview);
		// A ListView has child rows only after layout, so it is measured and laid out at 720 by
		// 1280 before getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	private static void clickRow(SettingsActivity settings, int position) {
		// Clicks the row view itself so its click listener runs; the 100 ms idle lets the page
		// switch settle.
		list(settings).getChildAt(position).performClick();
		AppTestSupport.idle(100);
	}

	private static View row(SettingsActivity settings, int position, int id) {
		// Finds the row among the laid-out children; with these short lists the first child is
		// position 0.
		return list(settings).getChildAt(position).findViewById(id);
	}

	private static List<String> titles(SettingsActivity settings, int id) {
		ListView list = list(settings);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return titles;
	}

	private static void confirm() {
		// Clicks OK on the newest alert dialog, which answers the delete or re-record question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle(100);
	}

	/** A sound of the type recorded at the place: its template and a tiny WAV. */
	private static File record(int type, int place) throws Exception {
		// For example, type 4 at place 1 gives RECORD_DIR + "/Profile1/Doorbell".
		File dir = new File(PRJFUNC.getRecordDir(type, place));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, SoundEngine.DETECT_FILE))) {
			out.write("10\t20\t0\t4\n0\t12|0.5\n".getBytes());
		}
		// A 44-byte WAV header plus 4 zero data bytes: the RIFF size 40 is 48 minus 8, and 16-bit
		// mono at 44100 Hz gives a byte rate of 88200 and a block align of 2.
		ByteBuffer wav = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(40).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(4);
		// The sound file is named after the type's stem, such as Doorbell.wav.
		File file = new File(dir, PRJFUNC.detString[type] + ".wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav.array());
		}
		// The shadow player plays only sources it has media info for; this gives 500 ms with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		return dir;
	}

	@Test
	public void recordedSoundsByPlacePlayDeleteAndReRecord() throws Exception {
		// Type 4 (Doorbell) at place 0 and at place 1, listed as Home and Office.
		File home = record(4, 0), office = record(4, 1);
		SettingsActivity settings = openSettings(HomeTest.launch());
		// Root row 0 opens the list of places.
		clickRow(settings, 0);
		assertEquals("[Home, Office]", titles(settings, R.id.tv_title).toString());

		// Row 1 is Office, which holds only its doorbell.
		clickRow(settings, 1);
		assertEquals("[Doorbell]", titles(settings, R.id.tv_title).toString());
		row(settings, 0, R.id.imgPlay).performClick();
		// Playing switches the row's icon to pause.
		assertEquals(R.drawable.ic_sound_pause, icon(settings, 0));
		AppTestSupport.idle(600);
		// After 600 ms the 500 ms sound has ended and the icon is back to play.
		assertEquals(R.drawable.ic_sound_play, icon(settings, 0));
		// The engine, never stopped with detection off, still ticks once every 20 ms.
		int frames = GlobalValues._frameCnt;
		AppTestSupport.idle(1000);
		// At one frame per 20 ms, 1000 ms gives 50 frames, allowing one either way.
		assertEquals(50, GlobalValues._frameCnt - frames, 1);

		// Deleting the office doorbell empties the office folder and leaves the home one.
		row(settings, 0, R.id.txtDelete).performClick();
		confirm();
		assertEquals(0, list(settings).getChildCount());
		// Delete empties the office folder but keeps the folder itself.
		assertEquals(0, office.list().length);
		assertTrue(new File(home, SoundEngine.DETECT_FILE).exists());
		// The loaded doorbell templates stay, since the home copy is untouched.
		assertFalse(PRJFUNC.getRecordingDataList(4).isEmpty());

		// txtLeft goes up one page, here back to the places.
		settings.txtLeft.performClick();
		clickRow(settings, 0);
		row(settings, 0, R.id.txtReRecord).performClick();
		confirm();
		// Re-record first empties the home doorbell folder, then opens setup.
		assertEquals(0, home.list().length);
		Intent next = shadowOf(settings).getNextStartedActivity();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
		// Setup is told it came from settings and which sound to record, named by its file stem.
		assertTrue(setup.isFromSettings);
		assertEquals("Doorbell", setup.imgId);
	}

	private static int icon(SettingsActivity settings, int position) {
		return shadowOf(((ImageView) row(settings, position, R.id.imgPlay)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowActionsKeepToTheirRowAndAFailedPlayLetsDetectionGoOn() throws Exception {
		// Type 7 has the stem Landline but is listed as Telephone.
		File doorbell = record(4, 0), telephone = record(7, 0);
		SettingsActivity settings = openSettings(HomeTest.launch());
		clickRow(settings, 0);
		// Root row 0 opens the places, then place row 0 opens Home.
		clickRow(settings, 0);
		assertEquals("[Doorbell, Telephone]", titles(settings, R.id.tv_title).toString());

		// The telephone plays while re-record, then delete, is asked for the doorbell; the playback
		// ends and the list lays out again before each answer.
		row(settings, 1, R.id.imgPlay).performClick();
		// The doorbell's question is asked while the telephone is still playing.
		row(settings, 0, R.id.txtReRecord).performClick();
		// 600 ms lets the 500 ms playback finish, and laying out again shows the rows as they now
		// are.
		AppTestSupport.idle(600);
		list(settings);
		confirm();
		assertEquals(0, doorbell.list().length);
		// The telephone keeps both its template and its WAV.
		assertEquals(2, telephone.list().length);
		// The setup intent names the row asked about, not the one that was playing.
		assertEquals("Doorbell", shadowOf(settings).getNextStartedActivity().getStringExtra("imgId"));
		row(settings, 1, R.id.imgPlay).performClick();
		row(settings, 0, R.id.txtDelete).performClick();
		AppTestSupport.idle(600);
		list(settings);
		confirm();
		// Only the telephone row is left once the doorbell is deleted.
		assertEquals("[Telephone]", titles(settings, R.id.tv_title).toString());
		assertEquals(2, telephone.list().length);

		// With detection on, a sound whose file is gone does not play, and the engine goes on.
		GlobalValues.m_bDetect = true;
		File wav = new File(telephone, PRJFUNC.detString[7] + ".wav");
		assertTrue(wav.delete());
		// The file is gone, and the shadow player is set to throw for that source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(wav.getAbsolutePath()), new FileNotFoundException());
		row(settings, 0, R.id.imgPlay).performClick();
		// The icon stays on play when playback cannot start.
		assertEquals(R.drawable.ic_sound_play, icon(settings, 0));
		int frames = GlobalValues._frameCnt;
		AppTestSupport.idle(1000);
		// The engine still gives 50 frames a second, plus or minus one.
		assertEquals(50, GlobalValues._frameCnt - frames, 1);
	}

	@Test
	public void vibrationOffSurvivesRestartAndDetectionOnlyNotifies() {
		HomeActivityNew home = HomeTest.launch();
		SettingsActivity settings = openSettings(home);
		// Root row 1 opens the notification options, where row 0 is vibrate.
		clickRow(settings, 1);
		CheckBox vibrate = (CheckBox) row(settings, 0, R.id.checkbox);
		// Vibrate starts on after reset.
		assertTrue(vibrate.isChecked());
		vibrate.performClick();
		// Still unchecked after the list is laid out again.
		assertFalse(((CheckBox) row(settings, 0, R.id.checkbox)).isChecked());
		// Settings is closed before the restart.
		settings.finish();

		// After a restart a detection notifies without vibrating, and the setting still shows off.
		home = HomeTest.restart(home);
		((ToggleButton) home.findViewById(R.id.btnDetect)).performClick();
		AppTestSupport.feedTone(3200, 8000, 32768, 32768);
		// The same tone as the home test, detected within the second.
		AppTestSupport.idle(1000);
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// A notification was posted but no vibration was asked for.
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		settings = openSettings(home);
		clickRow(settings, 1);
		assertFalse(((CheckBox) row(settings, 0, R.id.checkbox)).isChecked());
		// The row below vibrate is still checked, so only vibrate changed.
		assertTrue(((CheckBox) row(settings, 1, R.id.checkbox)).isChecked());
	}

	@Test
	public void pebblePageOpensDownloadSendsTestAndShowsHelp() {
		SettingsActivity settings = openSettings(HomeTest.launch());
		// Root row 2 is the watch page, and the header shows its title.
		clickRow(settings, 2);
		assertEquals(settings.getString(R.string.pebble_title), settings.txtHeader.getText().toString());

		clickRow(settings, 0);
		// Row 0 opens the watch app's download page with a view intent.
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://apps.getpebble.com/applications/53ea37c7114d6ba266000019", download.getDataString());

		clickRow(settings, 1);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast is the test notification sent by row 1.
		Intent pebble = sent.get(sent.size() - 1);
		assertEquals("com.getpebble.action.SEND_NOTIFICATION", pebble.getAction());
		assertTrue(pebble.getStringExtra("notificationData").contains(settings.getString(R.string.pebble_test_message)));

		// Help titles of rows 0 and 1, in row order.
		int[] helpTitles = { R.string.pebble_enabler_title, R.string.pebble_test_connectivity_title };
		for (int i = 0; i < 2; i++) {
			// Each row's help icon starts InfoDialog with that row's title in its extras.
			row(settings, i, R.id.imgHelp).performClick();
			InfoDialog help = Robolectric.buildActivity(InfoDialog.class, shadowOf(settings).getNextStartedActivity()).setup().get();
			assertEquals(settings.getString(helpTitles[i]), ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
		}
	}

	@Test
	public void backReturnsThroughEachLevelThenCloses() {
		SettingsActivity settings = openSettings(HomeTest.launch());
		// The root row titles, kept to compare after going back.
		String root = titles(settings, R.id.tv_title).toString();
		clickRow(settings, 0);
		clickRow(settings, 0);
		// Home has no recordings after reset, so its list is empty.
		assertEquals(0, list(settings).getChildCount());

		// The left header button goes up one page, to the places.
		settings.txtLeft.performClick();
		assertEquals("[Home, Office]", titles(settings, R.id.tv_title).toString());
		// Back arrives as a key press, down then up.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(root, titles(settings, R.id.tv_title).toString());
		// The root page is shown again and the header is back to the settings title, with the
		// screen still open.
		assertEquals(View.VISIBLE, settings.settingsFragment.getView().getVisibility());
		assertEquals(settings.getString(R.string.action_settings), settings.txtHeader.getText().toString());
		assertFalse(settings.isFinishing());

		settings.txtLeft.performClick();
		// At the root the left button closes settings.
		assertTrue(settings.isFinishing());
	}
}
