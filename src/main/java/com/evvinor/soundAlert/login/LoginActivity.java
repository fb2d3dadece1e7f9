/*
 * Signs a user in with the username and password typed on screen, then opens the home screen. The
 * credentials travel through the static fields of GlobalValues: confrim copies the text fields
 * into them, onLogin reads them, and updateLCD fills the fields from them when the screen opens.
 * Login runs in two asynchronous steps through Backendless. First the user service logs in. Then
 * the ProUsers table is searched for a row with the user's object id, and the result sets the
 * full-mode purchase flag, which is also written to a local SQLite table. The other controls lead
 * to the signup, password-reset and photo-slider screens.
 */
package com.evvinor.soundAlert.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.uc.sqlite.SoundAlertDb;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoSliderActivity;
import com.evvinor.soundAlert.MainApplication;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.backendless.ProUsers;

import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_LoginActivity";
	/**
	 * Request code given to startActivityForResult when the reset screen is opened from
	 * onForgetPwd.
	 */
	private final int RESET_PWD_ACTIVITY  = 31394;
	public static final boolean REQUIRED_EMAIL_VERIFIED = true;
    private Context mContext;
    private ImageView imgClose;
    private EditText edtUserName, edtPassword;
    private Button btnLogin, btnCreateAccount;
    private TextView txtHead, txtForgotPw;
    /**
     * Comes from the application in onCreate and must be set before the login callback saves the
     * username, password and object id through it.
     */
    private SharedPreferencesMgr pPhoneDb;

    /**
     * Holds the alert most recently shown, either from the empty-field checks or from a failed
     * login.
     */
    AlertDialog dialog;
    
    int countCursor;
    /**
     * Set to true while an empty-field alert from confrim is showing, and set back to false by
     * that alert's OK button.
     */
    boolean isDialog = false;
    
    /**
     * Opened again on each successful purchase lookup; db is closed right after its single insert.
     */
    SoundAlertDb purchaseDb;
    SQLiteDatabase db;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even if an edit field gets focus
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_login_new);

        // Adds this screen to the shared ActivityTask registry; onDestroy removes it.
        ActivityTask.INSTANCE.add(this);
        mContext = this;
        updateLCD();
        if (!PRJFUNC.DEFAULT_SCREEN) {
            scaleView();
        }

		pPhoneDb   = ((MainApplication) getApplication()).getSharedPreferencesMgrPoint();
    }

    @Override
    protected void onDestroy() {
        releaseValues();
        ActivityTask.INSTANCE.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Returning false without calling super skips the default back handling, so the only
        	// result is this finish with the slide-out animation.
        	goMainActivity();
            return false;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateLCD() {
        // Sets up the shared PRJFUNC graph values on first use, when no earlier screen has done
        // so.
        if (PRJFUNC.mGrp == null) {
            PRJFUNC.resetGraphValue(mContext);
        }

        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtPassword = (EditText) findViewById(R.id.edtPassword);

        txtHead = (TextView) findViewById(R.id.txtHead);
        txtForgotPw = (TextView) findViewById(R.id.txtForgotPw);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
        imgClose = (ImageView) findViewById(R.id.imgClose);

        edtUserName.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
        edtPassword.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
        btnCreateAccount.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.ttf"));
        btnLogin.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.ttf"));
        txtHead.setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"));
        txtForgotPw.setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Light.ttf"));


        txtForgotPw.setOnClickListener(this);

        btnLogin.setOnClickListener(this);

        btnCreateAccount.setOnClickListener(this);

        imgClose.setOnClickListener(this);

        // Fills in the last values stored by confrim or by another screen, so typed credentials
        // come back when the login screen is shown again.
        if(GlobalValues.m_stUserName != null) edtUserName.setText(GlobalValues.m_stUserName);
        if(GlobalValues.m_stPassword != null) edtPassword.setText(GlobalValues.m_stPassword);
    }

    private void scaleView() {
        if (PRJFUNC.mGrp == null) {
            return;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void goMainActivity() {
        // Starts no new screen, so the user goes back to whatever activity lies below this one.
        finish();
        overridePendingTransition(R.anim.from_bottom, R.anim.hold);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.txtForgotPw:
                onForgetPwd();
                break;

            case R.id.btnLogin:
            	// confrim also stores the field text in GlobalValues, which onLogin reads, so it
            	// must run first.
            	if(confrim()) onLogin();
                break;

            case R.id.btnCreateAccount:
                goSignupActivity();
                break;
            
            case R.id.imgClose:
            	goToPhotoSlidingActivity();
            	break;

            default:
                break;
        }
    }

	/**
	 * Finishing here means that pressing back on the signup screen does not come back to this
	 * login screen.
	 */
	private void goSignupActivity() {
		
		startActivity(new Intent(this, SignupActivity.class));
		finish();
	}

	private void onForgetPwd() {
		// The reset screen is opened on top of this one, which stays open underneath and is shown
		// again when the reset screen closes.
		startActivityForResult(new Intent(this, ResetPwdActivity.class), RESET_PWD_ACTIVITY);
		
	}

	/**
	 * Shows a progress indicator that is closed in the callback that ends each request. A
	 * successful lookup leads to the home screen; a failed login shows the server's message.
	 */
	private void onLogin() {
		PRJFUNC.showProgress(mContext, "Login...");
		Backendless.UserService.login( GlobalValues.m_stUserName, GlobalValues.m_stPassword, new AsyncCallback<BackendlessUser>(){
			public void handleResponse( BackendlessUser user ){
				// user has been logged in
				if(user != null){
					
					GlobalValues.m_stUserId = user.getObjectId();
					// Saves the credentials as typed in confrim, together with the object id the
					// server returned.
					pPhoneDb.saveUserInfo(GlobalValues.m_stUserName, GlobalValues.m_stPassword, GlobalValues.m_stUserId );

					DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
					// Any row whose userObjectId equals the logged-in user's id counts as a
					// purchase.
					dataQueryBuilder.setWhereClause("userObjectId = '" + user.getObjectId() + "'");
					Backendless.Persistence.of(ProUsers.class).find(dataQueryBuilder,
							new AsyncCallback<List<ProUsers>>() {
								@Override
								public void handleResponse(List<ProUsers> foundContacts) {
									PRJFUNC.closeProgress();
			                    	// For example, a list of one or more rows sets the flag to 1,
			                    	// and a null or empty list sets it to 0.
			                    	if(foundContacts != null && foundContacts.size() > 0)  GlobalValues._fullModePurchased = 1;
			                    	else GlobalValues._fullModePurchased = 0;
			        				// Each successful login adds a new row with the email and the
			        				// flag. If this fails, the error is printed and the home
			        				// screen still opens.
			        				try {
			        					purchaseDb = new SoundAlertDb(LoginActivity.this);
			        					db = purchaseDb.getWritableDatabase();
			        					ContentValues cv=new ContentValues();
			        					cv.put("userEmail", GlobalValues.m_stUserName);
			        					cv.put("purchased", GlobalValues._fullModePurchased);
			        					
			        					db.insert(SoundAlertDb.dbPurchaseTable, null, cv);
			        					db.close();
			        					
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
									// Reached whether or not the local insert worked, because the
									// catch above lets execution continue.
									goToHomeActivity();
								}

								@Override
								public void handleFault(BackendlessFault fault) {
									// If the purchase lookup fails, the progress indicator closes
									// and the fault is printed. Nothing navigates, so the user
									// stays on the login screen.
									PRJFUNC.closeProgress();
									System.out.println(fault.toString());
								}
							});
					
				}
			}
			public void handleFault( BackendlessFault fault )
			{
				// The failure message comes from the server fault and is shown in a cancelable
				// dialog with an OK button.
				PRJFUNC.closeProgress();
				// login failed, to get the error code, call fault.getCode()
				AlertDialog.Builder alertDialogBuilderUserName = new AlertDialog.Builder(mContext);
				alertDialogBuilderUserName
				.setMessage(fault.getMessage())
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton("OK", null)
				.setCancelable(true);
				
				dialog = alertDialogBuilderUserName.create();
				dialog.show();
			}
		});
		
	}

	/**
	 * Copies both fields into GlobalValues before checking them, so a check that fails still
	 * replaces the stored values. The username is checked first: if both fields are empty, only
	 * the username alert appears.
	 */
	private boolean confrim() {
		GlobalValues.m_stUserName = edtUserName.getText().toString();
		GlobalValues.m_stPassword = edtPassword.getText().toString();
		
		if(GlobalValues.m_stUserName.equals("")){
			AlertDialog.Builder alertDialogBuilderUserName = new AlertDialog.Builder(this);
			isDialog = true;
			alertDialogBuilderUserName
				.setMessage("Please input username")
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	isDialog = false;
		                dialog.dismiss();
		            }
		        })
				.setCancelable(true);
			
			dialog = alertDialogBuilderUserName.create();
			dialog.show();
			return false;
		}
		
		if(GlobalValues.m_stPassword.equals("")){
			AlertDialog.Builder alertDialogBuilderUserName = new AlertDialog.Builder(this);
			isDialog = true;
			alertDialogBuilderUserName
				.setMessage("Please input Password")
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	isDialog = false;
		                dialog.dismiss();
		            }
		        })
				.setCancelable(true);
			
			dialog = alertDialogBuilderUserName.create();
			dialog.show();
			return false;
		}
		
		return true;
	}

	protected void goToHomeActivity() {
		startActivity(new Intent(this, HomeActivityNew.class));
		// Finishing here means that back from the home screen does not return to login.
		finish();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch anywhere in the window tries to hide the keyboard, and then the touch is
		// handled as usual.
		hideKeyPad();
		return super.dispatchTouchEvent(ev);
	}
	protected void goToPhotoSlidingActivity() {
		
		startActivity(new Intent(this, PhotoSliderActivity.class));
		finish();
	}
	void hideKeyPad() {
    	try{
    		// getCurrentFocus returns null when no view has focus; the exception that follows is
    		// caught and printed, so the touch is not lost.
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    private void releaseValues() {
    }
}
