/*
 * Shows the terms screen. The terms page is loaded into a WebView straight from the raw resources.
 * Tapping the accept image clears GlobalValues._firstRun, stores the current time through
 * SharedPreferencesMgr and closes the screen. Leaving with the back key only finishes with a
 * slide-out animation and records nothing, so the first-run flag keeps its previous value. The
 * screen adds itself to ActivityTask in onCreate and removes itself in onDestroy.
 */
package com.evvinor.soundAlert.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermsActivity extends Activity implements View.OnClickListener{
	private final String TAG = "_TermsActivity";
	private Context mContext;

	ProgressDialog progressDialog;
	WebView webView;

	// Overriding Functions ==================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_terms);
		ActivityTask.INSTANCE.add(this);
		mContext = this;

		updateLCD();
		if (PRJFUNC.DEFAULT_SCREEN == false) scaleView();
	}	

	/**
	 * Read Terms text from raw file
	 */
	private String readTxt() {
		InputStream inputStream = getResources().openRawResource(R.raw.terms);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int i;
		// Copies the raw stream one byte at a time until read returns -1. If an IOException
		// occurs, the stack trace is printed and the bytes collected so far are still returned.
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Decodes the collected bytes with the platform default charset.
		return byteArrayOutputStream.toString();
	}

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goMainActivity();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	// Private Functions ===================================================================================        
	private void updateLCD() {
		if(PRJFUNC.mGrp==null)	PRJFUNC.resetGraphValue(mContext);

		// Terms
		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_res/raw/terms.html");

		
		// User agree checkbox
		findViewById(R.id.frm_check_agree).setOnClickListener(this);
		TextView tv_btn_accept = (TextView) findViewById(R.id.tv_btn_accept);
		PRJFUNC.setTextViewFont(mContext, tv_btn_accept, "OpenSans-Bold.ttf");
		((ImageView) findViewById(R.id.iv_accept)).setOnClickListener(this);
	}

	private void scaleView() {
		if(PRJFUNC.mGrp==null)	return;				
	}

	private void goMainActivity() {
		finish();
		// Called right after finish so the from_bottom and hold pair replaces the default exit
		// animation.
		overridePendingTransition(R.anim.from_bottom, R.anim.hold);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_accept:
			onAccept();
			break;
		case R.id.frm_check_agree:
			break;
		}
	}

	private void onAccept(){
		// This is the only path that updates the in-memory flag and the stored first-run time;
		// both are set before finish.
		GlobalValues._firstRun = false;
		SharedPreferencesMgr spMgr = new SharedPreferencesMgr(mContext);
		spMgr.setFirstRunTime(System.currentTimeMillis());
		finish();
	}

	private void releaseValues() {
	}

}
