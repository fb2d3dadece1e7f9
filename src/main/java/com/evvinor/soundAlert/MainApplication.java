/*
 * Creates the SharedPreferencesMgr once in onCreate, before any activity starts, and
 * getSharedPreferencesMgrPoint returns that same instance, as HomeActivityNew uses it.
 */
package com.evvinor.soundAlert;

import android.app.Application;

import com.uc.prjcmn.SharedPreferencesMgr;

/**
 * Holds the one SharedPreferencesMgr that the screens share.
 */
public class MainApplication extends Application {

	private SharedPreferencesMgr m_pPhoneDb;

	@Override
	public void onCreate() {
		super.onCreate();
		m_pPhoneDb = new SharedPreferencesMgr(this);
	}

	public SharedPreferencesMgr getSharedPreferencesMgrPoint() {
		return m_pPhoneDb;
	}
}
