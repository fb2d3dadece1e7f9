/*
 * Walks account flows through the real screens under Robolectric: sign-up from the intro slider,
 * the terms page, log-in and password reset. Account calls go through Backendless, and their
 * results are checked only after AppTestSupport.idle advances the main looper, which each click is
 * followed by. click returns the message a screen shows, taken from a showing alert dialog or else
 * from the latest toast. purchaseRows reads the local purchase table, and savedUser reads the user
 * the preferences will give on the next start.
 */
package com.evvinor.soundAlert.login;

import static com.evvinor.soundAlert.StartUpTest.follow;
import static com.evvinor.soundAlert.StartUpTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.evvinor.soundAlert.AppTestSupport;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoSliderActivity;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.backendless.detectionRem;
import com.evvinor.soundAlert.help.TermsActivity;
import com.evvinor.soundAlert.setup.SetupActivity;
import com.uc.sqlite.SoundAlertDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Create an account, log in, reset the password, accept the terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private static final String EMAIL = "user@example.com";

	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppTestSupport.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that is still showing carries the message; otherwise the latest toast does.
		String message = dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : ShadowToast.getTextOfLatestToast();
		// Once dismissed, this dialog no longer counts as showing, so a later call falls back to
		// the toast instead of reading this old message.
		if (dialog != null)
			dialog.dismiss();
		return message;
	}

	/** Opens the intro slider and clicks one of its ways on. */
	private static Activity fromSlider(int button, Class<? extends Activity> cls) {
		Activity slider = Robolectric.buildActivity(PhotoSliderActivity.class).setup().get();
		slider.findViewById(button).performClick();
		return follow(slider, cls);
	}

	/** Creates the account from the intro slider. */
	private static Activity signUp(String password) {
		Activity signup = fromSlider(R.id.btnCreateAccount, SignupActivity.class);
		((CheckBox) signup.findViewById(R.id.checkTermsAndConditions)).setChecked(true);
		type(signup, R.id.edtName, "Ann");
		type(signup, R.id.edtEmail, EMAIL);
		type(signup, R.id.edtPassword, password);
		type(signup, R.id.edtVerifyPwd, password);
		signup.findViewById(R.id.btnCreateAccount).performClick();
		AppTestSupport.idle(100);
		return signup;
	}

	private static int purchaseRows(Activity a, int purchased) {
		// Counts the rows for EMAIL with the given purchased flag; both values are bound as query
		// arguments.
		Cursor c = new SoundAlertDb(a).getReadableDatabase().rawQuery("SELECT * FROM " + SoundAlertDb.dbPurchaseTable + " WHERE userEmail = ? AND purchased = ?", new String[] { EMAIL, "" + purchased });
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The user that the next start of the app will find. */
	private static String savedUser() {
		// Cleared first so the result shows what loadUserInfo reads back, not a value already in
		// memory.
		GlobalValues.m_stUserName = "";
		prefs().loadUserInfo();
		return GlobalValues.m_stUserName + "/" + GlobalValues.m_stPassword;
	}

	@Test
	public void signUpChecksFieldsThenCreatesAccountAndGoesHome() {
		Activity signup = fromSlider(R.id.btnCreateAccount, SignupActivity.class);
		// The checks run in order: terms, name, e-mail, password, then confirmation. Each click
		// stops at the first check that fails.
		assertEquals("You must agree this terms.", click(signup, R.id.btnCreateAccount));
		((CheckBox) signup.findViewById(R.id.checkTermsAndConditions)).setChecked(true);
		assertEquals("Please input Name", click(signup, R.id.btnCreateAccount));
		type(signup, R.id.edtName, "Ann");
		assertEquals("Please input E-mail", click(signup, R.id.btnCreateAccount));
		type(signup, R.id.edtEmail, EMAIL);
		assertEquals("Please input password", click(signup, R.id.btnCreateAccount));
		type(signup, R.id.edtPassword, "secret");
		type(signup, R.id.edtVerifyPwd, "other");
		assertEquals("Please check confirm pwd", click(signup, R.id.btnCreateAccount));
		type(signup, R.id.edtVerifyPwd, "secret");
		signup.findViewById(R.id.btnCreateAccount).performClick();
		AppTestSupport.idle(100);

		Activity home = follow(signup, HomeActivityNew.class);
		// After a successful sign-up the screen goes home, and home goes on at once to setup.
		assertEquals(SetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getFirstRunTime() > 0);
		assertEquals(EMAIL + "/secret", savedUser());
		// Sign-up stores one unpurchased row for the user.
		assertEquals(1, purchaseRows(home, 0));
		assertEquals(0, HomeActivityNew.fullPurchased);
		final List<detectionRem> rems = new ArrayList<detectionRem>();
		// Reads the user's detection records back from the remote store; exactly one must exist,
		// with detection "10".
		Backendless.Persistence.of(detectionRem.class).find(DataQueryBuilder.create().setWhereClause("userObjectId = '" + GlobalValues.m_stUserId + "'"), new AsyncCallback<List<detectionRem>>() {
			public void handleResponse(List<detectionRem> found) {
				rems.addAll(found);
			}

			public void handleFault(BackendlessFault fault) {
			}
		});
		AppTestSupport.idle(100);
		assertEquals(1, rems.size());
		assertEquals("10", rems.get(0).getDetection());

		// The same e-mail again: the fault is shown and the screen stays.
		signup = signUp("secret");
		// The second sign-up with the same e-mail shows the server's fault and the screen stays
		// open.
		assertEquals("User already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(signup.isFinishing());
	}

	@Test
	public void termsLinkOpensTermsAndAcceptStoresFirstRun() {
		Activity signup = fromSlider(R.id.btnCreateAccount, SignupActivity.class);
		TextView terms = (TextView) signup.findViewById(R.id.txtTerms);
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		// The first clickable span of the terms text opens TermsActivity, which loads the bundled
		// terms page.
		Activity termsScreen = follow(signup, TermsActivity.class);
		assertEquals("file:///android_res/raw/terms.html", shadowOf((WebView) termsScreen.findViewById(R.id.webview)).getLastLoadedUrl());
		// The first-run time stays 0 until accept is pressed.
		assertEquals(0, prefs().getFirstRunTime());
		termsScreen.findViewById(R.id.iv_accept).performClick();
		assertTrue(prefs().getFirstRunTime() > 0);
		assertTrue(termsScreen.isFinishing());
	}

	@Test
	public void logInChecksFieldsAndWrongPasswordThenGoesHome() {
		// The account is created first, so the later log-in has a real user to find.
		signUp("secret");
		// As on a new phone: nothing saved, nothing in memory.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.evvinor.braci", 0).edit().clear().commit();
		GlobalValues.m_stUserName = "";
		GlobalValues.m_stPassword = "";
		// Set to 1 so the 0 asserted after log-in shows that log-in reloaded the purchase flag.
		GlobalValues._fullModePurchased = 1;

		Activity login = fromSlider(R.id.btnLogin, LoginActivity.class);
		// Log-in checks the username, then the password, then the credentials with the server.
		assertEquals("Please input username", click(login, R.id.btnLogin));
		type(login, R.id.edtUserName, EMAIL);
		assertEquals("Please input Password", click(login, R.id.btnLogin));
		type(login, R.id.edtPassword, "wrong");
		assertEquals("Invalid login or password", click(login, R.id.btnLogin));
		// A wrong password leaves the screen open.
		assertFalse(login.isFinishing());
		type(login, R.id.edtPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.idle(100);

		follow(login, HomeActivityNew.class);
		assertEquals(EMAIL + "/secret", savedUser());
		assertEquals(0, GlobalValues._fullModePurchased);
		// The row from sign-up plus one from log-in make two unpurchased rows.
		assertEquals(2, purchaseRows(login, 0));
	}

	@Test
	public void resetPasswordForKnownAndUnknownEmail() {
		signUp("secret");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.txtForgotPw).performClick();
		Activity reset = follow(login, ResetPwdActivity.class);
		// An empty e-mail fails validation before any question is asked.
		assertEquals("Please input valid E-mail address", click(reset, R.id.iv_btn_recover));

		type(reset, R.id.et_email, "nobody@example.com");
		// An unknown e-mail is still asked about; after Yes, the fault dialog shows and the screen
		// stays.
		assertEquals("Do you really want to reset this email?", confirm(reset));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Unable to find user"));
		assertFalse(reset.isFinishing());

		type(reset, R.id.et_email, EMAIL);
		confirm(reset);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please check reset email in " + EMAIL, shadowOf(done).getMessage().toString());
		// Pressing OK on the success dialog finishes the screen with RESULT_OK.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle(100);
		assertTrue(reset.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
	}

	/** Clicks recover, answers "Yes" and returns the question asked. */
	private static String confirm(Activity reset) {
		reset.findViewById(R.id.iv_btn_recover).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		String question = shadowOf(ask).getMessage().toString();
		// Yes sends the reset request, and the idle lets its reply arrive before the caller reads
		// the next dialog.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle(100);
		return question;
	}
}
