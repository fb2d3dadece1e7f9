/*
 * Drives the sound-setup screen end to end under Robolectric, with AppTestSupport.feedTone
 * supplying the audio. Each test starts at the splash with a stored login, follows home into
 * SetupActivity, and then clicks list rows and dialogs. The helpers find a row's view, answer the
 * latest dialog, and follow the screen that setup starts, handing its result back through
 * receiveResult so setup carries on as after a real return. Outcomes are checked in PRJFUNC's
 * record directories, in the in-memory Backendless file store, in notifications and in static
 * fields that the activity, adapter and fragments expose.
 */
package com.evvinor.soundAlert.setup;

import static com.evvinor.soundAlert.AppTestSupport.feedTone;
import static com.evvinor.soundAlert.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.AppTestSupport;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert._SplashActivity;
import com.uc.popup.InfoDialog;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Saved as the signed-in user, and used as the folder segment of the audio/USER/... paths that
	 * removeRemote probes.
	 */
	private static final String USER = "ann@example.com";
	/**
	 * Used both as the row position in the setup list and as the sound index given to PRJFUNC and
	 * isExistSound, so the tests rely on the two matching for the doorbell.
	 */
	private static final int DOORBELL = 4;
	private Application m_app;
	private SetupActivity m_setup;

	/** From the launcher with a signed-in user to home, whose first visit opens setup. */
	@Before
	public void setUp() {
		m_app = RuntimeEnvironment.getApplication();
		// Grants the splash's own permission list before the splash is created.
		shadowOf(m_app).grantPermissions(_SplashActivity.perm_array);
		// Only the stored credentials are written; no Backendless user is registered here.
		new SharedPreferencesMgr(m_app).saveUserInfo(USER, "secret", "id1");
		Activity splash = Robolectric.buildActivity(_SplashActivity.class).setup().get();
		// Runs pending work for 1000 before the intent the splash started is read.
		idle(1000);
		Activity home = Robolectric.buildActivity(HomeActivityNew.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// Only create() runs, so the service's onCreate is called but no start command is
		// delivered.
		Robolectric.buildService(SoundAlertService.class).create();
		m_setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@After
	public void tearDown() {
		// The tests set statics such as GlobalValues.m_bDetect and HomeActivityNew.num1, which
		// outlive a single test.
		AppTestSupport.reset();
	}

	private View row(int position, int id) {
		// Runs pending work first so the list is laid out; getChildAt then matches the adapter
		// position only while the list is scrolled to its top.
		idle(0);
		return SetupFragment.m_listItems.getChildAt(position).findViewById(id);
	}

	private AlertDialog answer(int button) {
		// Fails with a NullPointerException if no dialog has been shown; the dialog is returned so
		// callers can read its message or compare it with a later one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		return dialog;
	}

	/** Follows the screen the setup opened, and hands its result back. */
	private Activity result(Class<? extends Activity> cls, int resultCode) {
		Intent intent = shadowOf(m_setup).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Exactly one screen may have been started.
		assertNull(shadowOf(m_setup).getNextStartedActivity());
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		// RESULT_OK comes from the screen's btnRetry and any other code from btnOk; for example,
		// RESULT_CANCELED clicks btnOk, and the next line checks that the screen set that code.
		screen.findViewById(resultCode == Activity.RESULT_OK ? R.id.btnRetry : R.id.btnOk).performClick();
		assertEquals(resultCode, shadowOf(screen).getResultCode());
		// Uses the same intent setup started with, so setup receives it as the answer to that
		// request.
		shadowOf(m_setup).receiveResult(intent, resultCode, null);
		return screen;
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean removeRemote(String path) {
		// A one-element array, because the anonymous callback can only write through an
		// effectively final variable.
		final boolean[] removed = new boolean[1];
		// Removing the file doubles as a check that it was uploaded: a missing path answers with a
		// fault and leaves removed false.
		Backendless.Files.remove("audio/" + USER + "/" + path, new AsyncCallback<Void>() {
			public void handleResponse(Void response) {
				removed[0] = true;
			}

			public void handleFault(BackendlessFault fault) {
			}
		});
		// The callback is posted to the main looper, so it runs only when the looper idles;
		// without this, removed would still be false here.
		idle(0);
		return removed[0];
	}

	/**
	 * Picks the doorbell, reads its guide, and records a steady tone; it falls on an FFT bin, so
	 * that the pre-installed templates (single bins elsewhere) do not hear it.
	 */
	private Activity recordDoorbell() {
		// 200 × 44100 / 4096 ≈ 2153.3 Hz, the centre of bin 200 of a 4096-point transform at 44.1
		// kHz.
		feedTone(200 * 44100f / 4096, 8000, 1, 0);
		row(DOORBELL, R.id.front).performClick();
		assertEquals(m_setup.getString(R.string.setup_doorbell_desc), shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
		idle(0);
		assertTrue(m_setup.m_curFragment instanceof RecordFragment);
		// Lets the take run for 3000; the done screen is then closed through btnOk.
		idle(3000);
		return result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
	}

	@Test
	public void recordedSoundIsSavedUploadedAndDetected() {
		Activity done = recordDoorbell();
		assertEquals(m_setup.getString(R.string.record_done_title), text(done, R.id.txtResult));
		File dir = new File(PRJFUNC.getRecordDir(DOORBELL, 0));
		// Both the detection data and the wave land in the doorbell's first record directory, and
		// nothing else does.
		assertEquals("[Detect.dat, Doorbell.wav]", Arrays.toString(dir.list()));
		// Each remove succeeds only if that file had been uploaded to the user's remote Dat or Wav
		// folder.
		assertTrue(removeRemote("Dat/Doorbell.dat"));
		assertTrue(removeRemote("Wav/Doorbell.wav"));
		assertTrue(m_setup.isExistSound(DOORBELL));

		// Detection works again and knows the new sound.
		GlobalValues.m_bDetect = true;
		idle(1000);
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With detection on and the tone still being fed, the first notification names the
		// doorbell.
		assertEquals(m_app.getString(R.string.notify_detected, "DOOR_BELL"),
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void takeTooShortGivesFailureScreen() {
		// One click, picked up only once the take has started, then silence.
		feedTone(2000, 8000, 4096, 200000);
		row(DOORBELL, R.id.front).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(6000);
		Activity done = result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
		// The extra defaults to true here, so false shows that setup sent RECORD_SUCCESS as false.
		assertFalse(done.getIntent().getBooleanExtra(RecordDoneActivity.RECORD_SUCCESS, true));
		assertEquals(m_setup.getString(R.string.record_fail_title), text(done, R.id.txtResult));
		assertFalse(m_setup.isExistSound(DOORBELL));
		// The record screen stays, for another take.
		feedTone(200 * 44100f / 4096, 8000, 1, 0);
		// The start button of the record screen that stayed open begins a second take, this time
		// with the steady tone.
		m_setup.findViewById(R.id.imgStartRecord).performClick();
		idle(3000);
		result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
		assertTrue(m_setup.isExistSound(DOORBELL));
	}

	@Test
	public void setUpSoundPlaysReRecordsAndDeletes() {
		recordDoorbell();
		String wav = PRJFUNC.getRecordDir(DOORBELL, 0) + "/Doorbell.wav";
		// MediaInfo(500, 0) gives the wave a 500 ms duration and no preparation delay, so playback
		// ends within the idle(600) below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(500, 0));
		GlobalValues.m_bDetect = true;
		row(DOORBELL, R.id.txtClick).performClick();
		row(DOORBELL, R.id.txtPlay).performClick();
		AddSoundAdapter adapter = m_setup.m_setupFragment.m_adapterItems;
		assertTrue(adapter.player.isPlaying());
		// The engine is stopped while the clip plays; once it ends, the adapter drops its player
		// and the engine runs again.
		assertFalse(GlobalValues._soundEngine.isRunning());
		idle(600);
		assertNull(adapter.player);
		assertTrue(GlobalValues._soundEngine.isRunning());
		// Off again, or the tone's detections would soon reach the free version's limit.
		GlobalValues.m_bDetect = false;

		// Re-record: the guide is not shown a second time.
		row(DOORBELL, R.id.txtClick).performClick();
		row(DOORBELL, R.id.txtReRecord).performClick();
		AlertDialog confirm = answer(DialogInterface.BUTTON_POSITIVE);
		idle(0);
		assertTrue(m_setup.m_curFragment instanceof RecordFragment);
		// The confirm dialog is still the latest, so no guide dialog followed it.
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
		idle(3000);
		result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
		assertTrue(m_setup.isExistSound(DOORBELL));

		row(DOORBELL, R.id.txtClick).performClick();
		row(DOORBELL, R.id.txtDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(0);
		assertEquals(0, new File(PRJFUNC.getRecordDir(DOORBELL, 0)).list().length);
		assertEquals("Successfully Deleted!", ShadowToast.getTextOfLatestToast());
		// Each remove now fails, because the delete also removed both remote files.
		assertFalse(removeRemote("Dat/Doorbell.dat"));
		assertFalse(removeRemote("Wav/Doorbell.wav"));
		// The deleted sound is no longer detected, and its row sets it up again.
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears earlier notifications, so the empty check covers only the next 1000 of detection.
		nm.cancelAll();
		GlobalValues.m_bDetect = true;
		idle(1000);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// helpRowsAndFreeVersionGate shows that num1 = 10 blocks a row click, so this check
		// ensures the click below is not blocked.
		assertTrue(HomeActivityNew.num1 < 10);
		row(DOORBELL, R.id.front).performClick();
		idle(0);
		assertTrue(m_setup.m_curFragment instanceof RecordFragment);
	}

	@Test
	public void helpRowsAndFreeVersionGate() {
		for (int title : new int[] { R.string.help_smoke_title, R.string.help_co_title }) {
			// Row 1 carries the smoke help and row 2 the CO help; each question icon starts an
			// InfoDialog showing that title.
			row(title == R.string.help_smoke_title ? 1 : 2, R.id.imgQuestion).performClick();
			Intent help = shadowOf(m_setup).getNextStartedActivity();
			Activity info = Robolectric.buildActivity(InfoDialog.class, help).setup().get();
			assertEquals(m_setup.getString(title), text(info, R.id.tv_title));
		}

		// At num1 = 10 the doorbell row opens neither a dialog nor a record fragment.
		HomeActivityNew.num1 = 10;
		row(DOORBELL, R.id.front).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(m_setup.m_curFragment);
	}

	/** The user picks the doorbell and leaves its guide; the app listens for a match. */
	private void listenForDoorbell() {
		row(DOORBELL, R.id.front).performClick();
		// Cancels the guide instead of answering it, then starts listening directly through
		// onNextRecording(true, 0).
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		m_setup.onNextRecording(true, 0);
		idle(3000);
	}

	@Test
	public void matchingModeMatchesStoredTemplateOrOffersToListenAgain() throws Exception {
		// A stored template, in the form DetectingData.SaveDetectData writes: one FFT bin, ten frames.
		File dir = new File(PRJFUNC.getDeafSoundDir(0, DOORBELL));
		dir.mkdirs();
		StringBuilder template = new StringBuilder("37\t464\t0\t4\n");
		// Each frame line is its index followed by bin 186 with weight 1.0.
		for (int i = 0; i < 10; i++)
			template.append(i).append("\t186|1.0\n");
		Files.write(new File(dir, "Detect0.dat").toPath(), template.toString().getBytes());
		// 186 × 44100 / 4096 ≈ 2002.6 Hz, the centre of the template's bin.
		feedTone(186 * 44100f / 4096, 8000, 1, 0);
		listenForDoorbell();
		Activity done = result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
		assertEquals(0, done.getIntent().getIntExtra(RecordDoneActivity.DEAF_PARAM2, -1));
		// A match leaves setup open.
		assertFalse(m_setup.isFinishing());

		// A different feed, so the template no longer matches.
		feedTone(0, 0, 1, 0);
		listenForDoorbell();
		// Each of the first two failed listens shows MatchingFailActivity; its btnRetry gives
		// RESULT_OK, the count becomes 1 and then 2, and idle(3000) runs the next listen.
		for (int cnt = 1; cnt <= 2; cnt++) {
			Activity fail = result(MatchingFailActivity.class, Activity.RESULT_OK);
			assertEquals(m_setup.getString(R.string.matching_fail_title), text(fail, R.id.txtResult));
			assertEquals(cnt, m_setup.m_nRepeatedListenCnt);
			idle(3000);
		}
		// From the third listen on, no match is taken as the first template.
		done = result(RecordDoneActivity.class, Activity.RESULT_CANCELED);
		// The match and the third failed listen both send DEAF_PARAM2 as 0.
		assertEquals(0, done.getIntent().getIntExtra(RecordDoneActivity.DEAF_PARAM2, -1));
	}
}
