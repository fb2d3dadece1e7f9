package com.uc.prjcmn;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the activities that are alive, from onCreate to onDestroy.
 */
public enum ActivityTask {
	INSTANCE;

	private final ArrayList<Activity> m_lstActivities = new ArrayList<Activity>();

	public void add(Activity activity) {
		m_lstActivities.add(activity);
	}

	public void remove(Activity activity) {
		m_lstActivities.remove(activity);
	}
}
