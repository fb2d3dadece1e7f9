/*
 * Sends a password-reset email through the Backendless user service for an address the user types
 * in. The address must be non-empty and contain "@", and the user confirms in a Yes/No dialog
 * before the request is sent. On success a dialog shows the address, and its OK button returns
 * RESULT_OK to the caller and closes the screen. On failure the server's message is shown and the
 * screen stays open. The back key returns RESULT_CANCELED, and every touch hides the keyboard.
 */
package com.evvinor.soundAlert.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.soundAlert.MainApplication;
import com.evvinor.soundAlert.R;

public class ResetPwdActivity extends Activity implements View.OnClickListener {

    private final String TAG = "_ResetPwdActivity";


	private ImageView imgClose;

    private Context mContext;
    private EditText m_etEmail;

    private TextView txtHead, txtDesc;
	private SharedPreferencesMgr pPhoneDb;

    public static final boolean REQUIRED_EMAIL_VERIFIED = true;
    

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Registered in ActivityTask here and removed in onDestroy.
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
        	// Sets RESULT_CANCELED before finishing; returning false skips the default back
        	// handling.
        	goBack();
            return false;

        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateLCD() {
        if (PRJFUNC.mGrp == null) {
            PRJFUNC.resetGraphValue(mContext);
        }

        m_etEmail = (EditText) findViewById(R.id.et_email);

        txtHead = (TextView) findViewById(R.id.txtHead);
        txtDesc = (TextView) findViewById(R.id.txtDesc);

        imgClose = (ImageView) findViewById(R.id.imgClose);
        Button btn = (Button) findViewById(R.id.iv_btn_recover);

        btn.setOnClickListener(this);
        imgClose.setOnClickListener(this);

        txtHead.setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"));
        txtDesc.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
        m_etEmail.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
        btn.setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.ttf"));
    }

    private void scaleView() {
        if (PRJFUNC.mGrp == null) {
            return;
        }
    }

    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.from_bottom, R.anim.hold);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_btn_recover:
                onResetPwd();
                break;
            case R.id.imgClose:
                // Closes with no result set, so Android gives the caller RESULT_CANCELED, and no
                // slide animation plays.
                finish();
                break;
            default:
                break;
        }
    }

    private void onResetPwd() {
        final String strEmail = m_etEmail.getText().toString();
        // The only checks are an empty string and the presence of "@": for example "a@" passes,
        // while "user.example" shows the toast and puts focus back on the field.
        if (strEmail.isEmpty() || !strEmail.contains("@")) {
            Toast.makeText(mContext, "Please input valid E-mail address", Toast.LENGTH_SHORT).show();
            m_etEmail.requestFocus();
        }else{
        	AlertDialog.Builder alertDialogBuilderUserName = new AlertDialog.Builder(this);
        	alertDialogBuilderUserName
        	.setMessage("Do you really want to reset this email?")
        	.setTitle(getResources().getString(R.string.app_name))
        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
					// Sent only after Yes is pressed; strEmail is final so both callbacks can use
					// it.
					Backendless.UserService.restorePassword(strEmail, new AsyncCallback<Void>(){

						@Override
						public void handleFault(BackendlessFault fault) {
								// The screen stays open after a fault, so the user can fix the
								// address and try again.
								AlertDialog.Builder alertDialogBuilderInfo = new AlertDialog.Builder(mContext);
					            alertDialogBuilderInfo
					                    .setMessage(fault.getMessage())
					                    .setTitle(getResources().getString(R.string.app_name))
					                    .setPositiveButton("OK", null)
					                    .setCancelable(true);
					            AlertDialog dialog = alertDialogBuilderInfo.create();
					            dialog.show();
							
						}

						@Override
						public void handleResponse(Void response) {
							// Only this dialog's OK button sets RESULT_OK and closes the screen.
							// Because the dialog is cancelable, dismissing it any other way leaves
							// the screen open.
							AlertDialog.Builder alertDialogBuilderInfo = new AlertDialog.Builder(ResetPwdActivity.this);
				            alertDialogBuilderInfo
				                    .setMessage("Please check reset email in " + strEmail)
				                    .setTitle(getResources().getString(R.string.app_name))
				                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(RESULT_OK);
											finish();
											
										}
									})
				                    .setCancelable(true);
				            AlertDialog dialog = alertDialogBuilderInfo.create();
				            dialog.show();
					        
							
						}});
        		}
        	})
        	.setNegativeButton("No", null)

        	.setCancelable(true);
        	// Pressing No only closes the dialog, and no request is sent.
        	AlertDialog dialog = alertDialogBuilderUserName.create();
        	dialog.show();
        	
        	}
        
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	try{
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
    		// getCurrentFocus may return null when no view has focus; the exception is caught, so
    		// the touch still reaches super.
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
        return super.dispatchTouchEvent(ev);
    }

    private void releaseValues() {
    }
}
