/*
 * Shows the intro slides in a ViewPager fed by PhotoSliderAdapter over the support fragment
 * manager. It then sends the user on to LoginActivity or SignupActivity. The activity is
 * registered in ActivityTask for its lifetime and finishes itself after either choice.
 */
package com.evvinor.soundAlert.IntroScreenPhotoslider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uc.prjcmn.ActivityTask;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.login.LoginActivity;
import com.evvinor.soundAlert.login.SignupActivity;

/**
 * Intro slider shown to a user who has not signed in: three slides, then the ways on to log in
 * and to create an account.
 */
public class PhotoSliderActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_slider);
		ActivityTask.INSTANCE.add(this);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PhotoSliderAdapter(getSupportFragmentManager()));

		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnCreateAccount).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			startActivity(new Intent(this, LoginActivity.class));
			// Finished right after the next screen starts, so back from login or signup does not
			// return to the slides.
			finish();
			break;
		case R.id.btnCreateAccount:
			startActivity(new Intent(this, SignupActivity.class));
			finish();
			break;
		}
	}
}
