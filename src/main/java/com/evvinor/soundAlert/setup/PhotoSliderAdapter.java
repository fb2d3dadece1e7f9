/*
 * Supplies a three-page pager. getCount returns mCount (3), and getItem builds a fresh
 * PhotoFragment for each position, wrapping the index modulo 3, so position 4 would request index
 * 1.
 */
package com.evvinor.soundAlert.setup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evvinor.soundAlert.IntroScreenPhotoslider.PhotoFragment;

class PhotoSliderAdapter extends FragmentStatePagerAdapter
{
    private int mCount = 3;
    public PhotoSliderAdapter(FragmentManager fm)
    {
        super(fm);
    }
 
    @Override public Fragment getItem(int position)
    {
        return PhotoFragment.newInstance(position % 3);
    }
 
    @Override public int getCount()
    {
        return mCount;
    }
}
