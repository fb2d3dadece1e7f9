/*
 * Presents a signup form, checks it locally, registers the account with Backendless, then saves a
 * detection record for the new user and logs in with the same credentials before opening the home
 * screen. A create-account tap runs onSignup, which calls onAccept for the terms checkbox, checks
 * each field, then chains three async calls: register, then Persistence.save, then login. The save
 * callback stores the email and password in GlobalValues, and login reads them from there. On a
 * successful login the credentials are written to shared preferences, and an unpurchased row is
 * inserted into the local SQLite table before the home screen opens. The progress dialog opened
 * before register is closed by either fault handler, the save fault handler or login's response.
 */
package com.evvinor.soundAlert.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.uc.sqlite.SoundAlertDb;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoSliderActivity;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.backendless.detectionRem;
import com.evvinor.soundAlert.help.TermsActivity;

public class SignupActivity extends Activity implements View.OnClickListener {
	private final String TAG = "_SignupActivity";

	private EditText edtName;
	private EditText edtEmail;
	private EditText edtPassword;
	private EditText edtVerifyPwd;
	private Button btnCreateAccount;
	private ImageView imgClose;

	private TextView txtHead;
	private TextView txtTerms;
	private CheckBox mCheck;

	private Context mContext;

	public static final boolean REQUIRED_EMAIL_VERIFIED = true;

	/**
	 * Opened in login() only to insert the new user's purchase row; db is closed right after that
	 * insert.
	 */
	SoundAlertDb purchaseDb;
	 SQLiteDatabase db;
	Cursor cursorPurchaseInfo;

	public static int fullPurchased;

	/**
	 * Registered user from the register callback, kept so the nested save callback can hand it to
	 * login().
	 */
	BackendlessUser mResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the form first appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_signup_new);
		// Registered with ActivityTask here and removed in onDestroy, so the two calls must stay
		// paired.
		ActivityTask.INSTANCE.add(this);
		mContext = this;

		updateLCD();

		if (!PRJFUNC.DEFAULT_SCREEN)
			scaleView();
	}

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the login screen through goBack() and returns false without calling the
		// superclass; every other key goes to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			goBack();
		}
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run after setContentView, since every view is looked up here; it also sets the fonts,
	 * builds the clickable terms text and attaches this activity as the click listener.
	 */
	private void updateLCD() {
		//reset graphic values
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		edtName = (EditText) findViewById(R.id.edtName);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtVerifyPwd = (EditText) findViewById(R.id.edtVerifyPwd);

		btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
		txtHead = (TextView) findViewById(R.id.txtHead);

		txtTerms = (TextView) findViewById(R.id.txtTerms);

		imgClose = (ImageView) findViewById(R.id.imgClose);

		mCheck = (CheckBox) findViewById(R.id.checkTermsAndConditions);

		edtName.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
		edtEmail.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
		edtPassword.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
		edtVerifyPwd.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
		
		btnCreateAccount.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.ttf"));
		
		final CheckBox checkTerms = (CheckBox) findViewById(R.id.checkTermsAndConditions);

		txtHead.setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"));

		txtTerms.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));

		// setSpan starts at index 29, so this string needs at least 29 characters; a shorter
		// translation would make setSpan throw.
		final String text = mContext.getResources().getString(R.string.terms_conditions_login);

		// the part of the text after the first 29 characters opens the terms screen
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(SignupActivity.this, TermsActivity.class);
				startActivity(intent);

			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Italic.ttf"));
				ds.setColor(getResources().getColor(R.color.dark_moderate_red1));
				ds.setUnderlineText(false);
			}
		}, 29, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtTerms.setText(ss, TextView.BufferType.SPANNABLE);
		// Without LinkMovementMethod the ClickableSpan never receives taps.
		txtTerms.setMovementMethod(LinkMovementMethod.getInstance());

		TextView txtTitle = (TextView) findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, txtTitle, "OpenSans-Bold.ttf");

		btnCreateAccount.setOnClickListener(this);
		imgClose.setOnClickListener(this);

	}
	
	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
	}
	
	private void goBack() {
		goToLoginActivity();
	}
	
	/**
	 * finish() keeps the signup screen off the back stack after leaving.
	 */
	private void goToLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCreateAccount:
			onSignup();
			break;
			
		// The close icon goes to the photo slider, while Back goes to the login screen.
		case R.id.imgClose:
			goToPhotoSlidingActivity();
			break;
		}
	}
	
	/**
	 * Checks run in this order: terms, then name, email and password, then the confirmation; the
	 * first failure shows a toast, focuses that field and stops. onAccept runs first and saves the
	 * first-run time even if a later check fails.
	 */
	private void onSignup() {

		if (!onAccept()) {
			return;
		}
		
		String name = edtName.getText().toString();
		if (name.isEmpty()) {
			Toast.makeText(mContext, "Please input Name", Toast.LENGTH_SHORT).show();
			edtName.requestFocus();
			return;
		}
		
		final String strEmail = edtEmail.getText().toString();
		if (strEmail.isEmpty()) {
			Toast.makeText(mContext, "Please input E-mail", Toast.LENGTH_SHORT).show();
			edtEmail.requestFocus();
			return;
		}

		final String strPwd = edtPassword.getText().toString();
		if (strPwd.isEmpty()) {
			Toast.makeText(mContext, "Please input password", Toast.LENGTH_SHORT).show();
			edtPassword.requestFocus();
			return;
		}
		
		String strVerifyPwd = edtVerifyPwd.getText().toString();
		// Because an empty password was already rejected, a match here also means the confirmation
		// is non-empty.
		if (!strVerifyPwd.equals(strPwd)) {
			Toast.makeText(mContext, "Please check confirm pwd", Toast.LENGTH_SHORT).show();
			edtVerifyPwd.requestFocus();
			return;
		}

		BackendlessUser user = new BackendlessUser();
		user.setPassword(strPwd);
		user.setEmail(strEmail);
		user.setProperty("name", name);
		// The email doubles as username, and login() later signs in with the email as the user
		// name.
		user.setProperty("username", strEmail);
		user.setProperty("os", "Android");
		user.setProperty("userType", GlobalValues.m_stUserType);
		
		PRJFUNC.showProgress(mContext, "Signing up...");
		
		Backendless.UserService.register(user, new AsyncCallback<BackendlessUser>() {
						public void handleResponse(BackendlessUser user) {		
							mResponse = user;
														
							// login only starts after this save succeeds; if the save fails, the
							// registered account exists but no login happens and an alert is
							// shown.
							final detectionRem rem = new detectionRem();
							rem.setDetection("10");
							rem.setuserObjectId(user.getObjectId());
							
							try
							{ 
							Backendless.Persistence.save(rem, new AsyncCallback<detectionRem>() {

							@Override
							public void handleResponse(detectionRem updateRem) {
								// Stored here because login() reads its credentials from
								// GlobalValues, not from its parameter.
								GlobalValues.m_stUserName = strEmail;
								GlobalValues.m_stPassword = strPwd;
								
								login(mResponse);
							}
							
							@Override
							public void handleFault(BackendlessFault fault) {
								PRJFUNC.closeProgress();
								System.out.println( fault.toString() );
								showAlertMessage("==> " + fault.getMessage());
							}
						});
						}
							 catch (Exception ex)
         					 {}
						

						}

						public void handleFault(BackendlessFault fault) {
							PRJFUNC.closeProgress();
							showAlertMessage(fault.getMessage());
						}
					});
	}
	
	/**
	 * The user parameter is not read, because the callback's own parameter shadows it; credentials
	 * come from GlobalValues.
	 */
	private void login(BackendlessUser user) {

		Backendless.UserService.login(GlobalValues.m_stUserName, GlobalValues.m_stPassword,
				new AsyncCallback<BackendlessUser>() {
					public void handleResponse(BackendlessUser user) {
						PRJFUNC.closeProgress();
						// If the response user is null, the progress dialog is closed and the
						// screen stays as it is.
						if (user != null) {
							GlobalValues.m_stUserId = user.getObjectId();

							SharedPreferencesMgr mPrefMgr = new SharedPreferencesMgr(mContext);
							mPrefMgr.saveUserInfo(GlobalValues.m_stUserName, GlobalValues.m_stPassword, GlobalValues.m_stUserId);
							// A new account starts unpurchased, and this 0 is the value written to
							// the local row.
							GlobalValues._fullModePurchased = 0;
							try {
								purchaseDb = new SoundAlertDb(SignupActivity.this);
								db = purchaseDb.getWritableDatabase();

								ContentValues cv = new ContentValues();
								cv.put("userEmail", GlobalValues.m_stUserName);
								cv.put("purchased", GlobalValues._fullModePurchased);

								// record the new user's purchase state in the local database
								db.insert(SoundAlertDb.dbPurchaseTable, null, cv);

								db.close();

							} catch (Exception e) {
								e.printStackTrace();
							}
							// Reached even when the database insert throws, since that exception
							// is caught and printed above.
							goToHomeActivity();
						}
					}

					public void handleFault(BackendlessFault fault) {
						showAlertMessage(fault.getMessage());
						PRJFUNC.closeProgress();
					}
				});
	}
	
	protected void goToPhotoSlidingActivity() {
		Intent intent = new Intent(this, PhotoSliderActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	protected void goToHomeActivity() {
		Intent intent = new Intent(this, HomeActivityNew.class);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Shows a cancellable dialog titled with the app name; OK only dismisses it.
	 */
	private void showAlertMessage(String strMessage) {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setMessage(strMessage);
		ad.setTitle(getResources().getString(R.string.app_name));

		ad.setPositiveButton("OK", null);
		ad.setCancelable(true);
		ad.create().show();

	}
	
	/**
	 * Returns the checkbox state. When the box is checked, each call also clears _firstRun and
	 * overwrites the stored first-run time with the current time.
	 */
	private boolean onAccept() {
		
		if (!mCheck.isChecked())
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
			ad.setMessage("You must agree this terms.");
			ad.setTitle(getResources().getString(R.string.app_name));

			ad.setPositiveButton("OK", null);
			ad.setCancelable(true);
			ad.create().show();
		} else {
			GlobalValues._firstRun = false;
			(new SharedPreferencesMgr(mContext)).setFirstRunTime(System.currentTimeMillis());
		}
		return mCheck.isChecked();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideKeyPad();
		return super.dispatchTouchEvent(ev);
	}
	
	void hideKeyPad() {
		try {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// When nothing has focus, getCurrentFocus() returns null, and the resulting exception
			// is caught and printed.
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	private void releaseValues() {
	}
}
