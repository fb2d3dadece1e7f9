package com.evvinor.soundAlert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.RS;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.lib.LayoutLib;
import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoSliderActivity;
import com.evvinor.soundAlert.engine.SoundEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Entry screen. It applies the saved locale, records screen metrics, and requests missing
 * permissions. It then routes to the intro slider or the home screen.
 */
public class _SplashActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_SplashActivity";
	SharedPreferencesMgr m_pPhoneDb;
	private Context mContext;
	public boolean m_bResume;
	/**
	 * The permissions checked before continuing. Setup proceeds only if none of those requested is
	 * denied.
	 */
	public static String perm_array[] = new String[] {
           "android.permission.RECORD_AUDIO",
           "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
           };

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_pPhoneDb = ((MainApplication) getApplication()).getSharedPreferencesMgrPoint();
		String currentLang = m_pPhoneDb.getCurrentLanguage();
		// The locale is set before setContentView so the layout inflates with the saved language's
		// strings.
		setLocale(currentLang);

		setContentView(R.layout.activity_splash_new);

		ActivityTask.INSTANCE.add(this);

		mContext = this;
		getScreenInfo();

		m_pPhoneDb = ((MainApplication) getApplication()).getSharedPreferencesMgrPoint();
		// Called only after getScreenInfo has filled the PRJFUNC screen fields.
		m_pPhoneDb.setScreenInfo();
		// getScreenInfo always assigns mGrp, so resetGraphValue is not reached from onCreate.
		updateLCD();

		m_bResume = false;

		// DEFAULT_SCREEN is set by getScreenInfo, which must run first.
		if (PRJFUNC.DEFAULT_SCREEN == false) {
			scaleView();
		}

		// An empty name in memory triggers a load from preferences. A name already set marks a
		// resume, which skips the delayed setup.
		if (GlobalValues.m_stUserName == null || GlobalValues.m_stUserName.isEmpty()) {
			m_pPhoneDb.loadUserInfo();
		}
		else{
			m_bResume = true;
		}

		// Without match rates in memory the engine data is missing, so a resume falls back to the
		// full setup path.
		if (SoundEngine.DELTA_MATCH_RATES == null) {
			m_bResume = false;
		}
        // callActivity runs here when everything is already granted, or later from
        // onRequestPermissionsResult.
        loadPermissions(perm_array);

	}

	public void setLocale(String lang) {
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * A fresh start waits one second, then loads data. A resume goes straight to home.
	 */
	void callActivity(){
		if(m_bResume == false){
			new Handler().postDelayed(new Runnable() {
				/*
				 * Showing splash screen with a timer. This will be useful when you
				 * want to show case your app logo / company
				 */
	
				@Override
				public void run() {
					// Nothing more is done once the user has left the splash.
					if (isFinishing())
						return;
					
					// Any stored version other than DB_VERSION wipes the data directory and the stored
					// detection data before stamping the current version.
					if(m_pPhoneDb.getDbVersion() != PRJCONST.DB_VERSION){
						PRJFUNC.deleteFile(new File(PRJFUNC.getDeafRootDir()), false);
						PRJFUNC.releaseDetectDataFromDb(mContext);
						m_pPhoneDb.setCurDbVersion();
					}

					// Each load is guarded by null so that data already in memory is kept.
					if (SoundEngine.DELTA_MATCH_RATES == null)
						SoundEngine.DELTA_MATCH_RATES = m_pPhoneDb.loadMatchingRatesDelta(PRJFUNC.getCurProfileMode());

					if (GlobalValues.recordedDetectData == null)
						PRJFUNC.initRecordedData(_SplashActivity.this, GlobalValues.m_nProfileIndoorMode);
	
	
					// Reloaded on every fresh start, unlike the guarded values above.
					SoundEngine.THEFT_ALARM_IDX = m_pPhoneDb.loadTheifAlarmIndex(GlobalValues.m_nProfileIndoorMode);
	
					// close this activity
                    if(GlobalValues.m_stUserName.equals("")){
                        goToPhotoSlidingActivity();
                    }
                    else{
                        goToHomeActivity();
                    }
                }
			}, 1000);
		}
		else{
			goToHomeActivity();
		}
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
			goBack();
			return false;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
	}

	private void releaseValues() {

	}
	
	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
	}

	private void goBack() {
		finish();
	}

	private void getScreenInfo() {

		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		PRJFUNC.H_STATUSBAR = rectgle.top;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		PRJFUNC.DPI = metrics.densityDpi;

		PRJFUNC.W_LCD = metrics.widthPixels;
		PRJFUNC.H_LCD = metrics.heightPixels;

		// Swaps width and height so W_LCD is always the short side, matching the portrait 720x1280
		// base. For example, 1920x1080 becomes 1080x1920, giving x_zoom and y_zoom of 1.5 each.
		if (PRJFUNC.W_LCD > PRJFUNC.H_LCD) {
			int temp = PRJFUNC.W_LCD;
			PRJFUNC.W_LCD = PRJFUNC.H_LCD;
			PRJFUNC.H_LCD = temp;
		}

		float x_zoom = (float) PRJFUNC.W_LCD / PRJCONST.SCREEN_WIDTH;
		float y_zoom = (float) PRJFUNC.H_LCD / PRJCONST.SCREEN_HEIGHT;
		
		RS.X_Z = x_zoom;
		RS.Y_Z = y_zoom;

		PRJFUNC.mGrp = new LayoutLib(PRJCONST.SCREEN_DPI, PRJFUNC.DPI, x_zoom, y_zoom, metrics.density);

		// Only these screens get a special font size; all others keep the RS default.
		if (PRJFUNC.W_LCD == 800 && PRJFUNC.H_LCD==1232) {
			RS.DEFAULT_FONTSIZE = 25;
		} else if (PRJFUNC.W_LCD == 480) {
			RS.DEFAULT_FONTSIZE = 12;
		}
		
		// Exactly 720x1280 at 320 dpi counts as the base screen, where scaleView is skipped.
		if(PRJFUNC.W_LCD == PRJCONST.SCREEN_WIDTH && PRJFUNC.H_LCD == PRJCONST.SCREEN_HEIGHT && PRJFUNC.DPI == PRJCONST.SCREEN_DPI)
			PRJFUNC.DEFAULT_SCREEN = true;
		else
			PRJFUNC.DEFAULT_SCREEN = false;

	}

	protected void goToHomeActivity() {
		// The validity check is asynchronous. The home screen is started right away and does not
		// wait for its answer.
		Backendless.UserService.isValidLogin(new AsyncCallback<Boolean>() {
			@Override
			public void handleResponse(Boolean response) {
				System.out.println("isValid Login : " + response);
				Log.e("isValid Login : ", "" + response);
				if (response == false) {
					Thread splashThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The blocking login call runs on its own thread to keep it off
								// the main thread.
								Backendless.UserService.login(GlobalValues.m_stUserName, GlobalValues.m_stPassword);
								}
							catch (Exception e) {
							}
						}
					});
					splashThread.start();
				}

			}

			@Override
			public void handleFault(BackendlessFault fault) {

			}
		});
		Intent i = new Intent(this, HomeActivityNew.class);
		startActivity(i);
		finish();
	}

	protected void goToPhotoSlidingActivity() {
		Intent i = new Intent(this, PhotoSliderActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	/*
	* Perform checks for all required permissions
	*/
	private void loadPermissions(String[] perm_array) {
        // Set up arraylist to hold permissions that we don't have
        ArrayList<String> neededPermissions = new ArrayList<String>();
        // Collects only the permissions not yet granted.
        for(String perm : perm_array) {
            if(ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(perm);
            }
        }
        // Convert our list of needed permissions to a string array
        String[] neededPermissionArray = new String[neededPermissions.size()];
        neededPermissionArray = neededPermissions.toArray(neededPermissionArray);
        // If our array has a length larger than 0, that means we don't
        // have a necessary permission and must request the permission.
        if(neededPermissionArray.length > 0) {
            // The last parameter is just a responseCode which can be checked
            // in a callback for when the user accepts or denies the
            // permission directly after receiving the permission dialog.
            ActivityCompat.requestPermissions(this, neededPermissionArray, 0);

        } else {
            // We have all required permissions, so we can call init.
            callActivity();
        }
        // If we needed to request permissions, we will get a user response in the
        // onRequestPermissionsResult callback below.
	}
	/*
	* Callback for when the user has accepted or denied the requested permissions.
	* Proceeds only if every requested permission was granted.
	*/
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 0 matches the request code passed in loadPermissions.
        if(requestCode == 0) {
            boolean gotAllPermissions = true;
            // One denial says why and closes the splash, without calling callActivity. An empty
            // result array leaves the flag true and proceeds.
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    gotAllPermissions = false;

                }
            }
            if(gotAllPermissions) {
                // Successfully got all permissions, so we can proceed
                callActivity();
            } else {
                Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }
}
