/*
 * Shows the about screen. On creation it registers itself with ActivityTask, runs the shared
 * PRJFUNC connection check, binds the close image and the read-more button to its own onClick, and
 * applies asset fonts to four text views. The close image and the back key both finish the screen.
 * onDestroy removes it from ActivityTask again. The read-more button hands a fixed web address to
 * any app that handles ACTION_VIEW.
 */
package com.evvinor.soundAlert.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.soundAlert.R;

public class HelpAboutUsActivity extends Activity implements View.OnClickListener{
	private final String TAG = "_HelpAboutUsActivity";
	private Context mContext;
	
	private ImageView imgClose;
	private Button btnReadMore;

	// Overriding Functions ==================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_help_aboutus);
		// Paired with the remove in onDestroy, so ActivityTask holds this screen only between
		// creation and destruction.
		ActivityTask.INSTANCE.add(this);
		mContext = this;
		
		PRJFUNC.testPebbleConnected(mContext);					 
		// Must run after setContentView because it looks up views in the inflated layout. The
		// graph value reset inside it happens only while PRJFUNC.mGrp is still null.
		updateLCD();
		if (PRJFUNC.DEFAULT_SCREEN == false)		scaleView();
	}	

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes through onBack and returns false, so the default back handling in
		// super is not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Private Functions ===================================================================================        
	private void updateLCD() {
		if(PRJFUNC.mGrp==null)	PRJFUNC.resetGraphValue(mContext);

		btnReadMore = (Button) findViewById(R.id.btnReadMore);
		imgClose = (ImageView) findViewById(R.id.imgClose);

		imgClose.setOnClickListener(this);
		btnReadMore.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"));
		((TextView)findViewById(R.id.tv_content1)).setTypeface(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"));
		((TextView)findViewById(R.id.tv_period)).setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
		((TextView)findViewById(R.id.tv_description)).setTypeface(Typeface.createFromAsset(getAssets(), "SourceSansPro-Regular.ttf"));
	}

	private void scaleView() {
		if(PRJFUNC.mGrp==null)	
			return;				
	}

	private void onBack() {
		finish();
	}

	private void releaseValues() {
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.imgClose:
				finish();
				break;
			case R.id.btnReadMore:
				// If no installed app handles ACTION_VIEW for this address, startActivity throws
				// ActivityNotFoundException.
				Intent Internet = new Intent(Intent.ACTION_VIEW,Uri.parse("http://company.example/"));
				startActivity(Internet);
				break;
		}
	}

}
