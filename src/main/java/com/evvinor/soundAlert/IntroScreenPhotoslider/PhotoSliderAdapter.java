/*
 * Feeds the intro pager one PhotoFragment per page, cycling through three slide layouts by
 * position modulo their count.
 */
package com.evvinor.soundAlert.IntroScreenPhotoslider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvinor.soundAlert.R;

class PhotoSliderAdapter extends FragmentPagerAdapter {
	protected static final int[] CONTENT = new int[] { R.layout.slide_1, R.layout.slide_2, R.layout.slide_3, };

	private int mCount = CONTENT.length;

	public PhotoSliderAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int _position) {
		// The modulo wraps positions past the array, so with a count of 5 position 4 gives 4 % 3 =
		// 1, slide_2.
		return PhotoFragment.newInstance(CONTENT[_position % CONTENT.length]);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		// Counts outside 1 to 10 are ignored; accepted ones tell the pager to refresh.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}
}
