/*
 * Settings sub-screen shown inside SettingsActivity, listing two rows: one opens a watch-app
 * download page and one triggers the activity's test notification. When its view is created, it
 * records the activity's current fragment and header text, makes itself the current fragment and
 * hides the previous one, or settingsFragment when there is none. onDestroyView reverses this, but
 * only while this fragment is still current. Row taps reach the adapter callback, which dispatches
 * on row position.
 */
package com.evvinor.soundAlert.pebble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.prjcmn.PRJFUNC;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.SettingsActivity;
import com.evvinor.soundAlert.adapter.UIPebbleAdapter;

import java.util.ArrayList;

public class PebbleFragment extends Fragment {

	/**
	 * These positions match the order refreshList adds rows: download first (0), test second (1).
	 */
	private final int ITEM_PEBBLE_TEST_NOTIFICATIONS = 1;
	private final int ITEM_PEBBLE_DOWNLOAD = 0;
	
	private SettingsActivity mActivity;
	
	private ListView m_listItems;
	private TextView m_tvDescription;

	private UIPebbleAdapter m_adapterItems;
	private Fragment m_oldFragment;
	private String m_strOldTitle;
	
	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View rootView = inflater.inflate(R.layout.fragment_general, container,
				false);

		mActivity = (SettingsActivity) getActivity();
		// Must be read before the next lines overwrite m_curFragment and the header, or there
		// would be nothing to restore.
		m_oldFragment = mActivity.m_curFragment;
		m_strOldTitle = mActivity.txtHeader.getText().toString(); 
		mActivity.m_curFragment = this;
		
		mActivity.txtHeader.setText(getActivity().getString(R.string.pebble_title));
		if ( m_oldFragment == null )
			PRJFUNC.hideFragment(mActivity, mActivity.settingsFragment);
		else
			PRJFUNC.hideFragment(mActivity, m_oldFragment);
		
		updateLCD(rootView);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.txtLeft.setText(getResources().getString(R.string.action_settings));
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	public void refreshList() {
		
		// Clearing first means repeated calls rebuild the two rows instead of appending
		// duplicates.
		m_adapterItems.clear();

		{
			UIListItemInfo itemInfo = new UIListItemInfo(R.drawable.ic_pebble_download_new,
					mActivity.getString(R.string.pebble_download_title), mActivity.getString(R.string.pebble_download_desc), false);
			itemInfo.setChecked(false);
			m_adapterItems.add(itemInfo);
		}

		{
			UIListItemInfo itemInfo = new UIListItemInfo(R.drawable.ic_pebble_connectivity,
					mActivity.getString(R.string.pebble_test_title), mActivity.getString(R.string.pebble_test_desc), false);
			itemInfo.setChecked(false);
			m_adapterItems.add(itemInfo);
		}
	}
	
	private void updateLCD(View rootView) {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mActivity);
		
		m_tvDescription = (TextView) rootView.findViewById(R.id.tv_desc);
		// The shared general layout's description view is not used on this screen.
		m_tvDescription.setVisibility(View.GONE);

		m_listItems = (ListView) rootView.findViewById(R.id.listview);

		// The adapter starts empty and is filled by refreshList(), after the callback and adapter
		// are attached.
		m_adapterItems = new UIPebbleAdapter(mActivity, R.layout.list_item_pebble, new ArrayList<UIListItemInfo>());
		m_adapterItems.setCallback(m_adapterCallback);
		m_listItems.setAdapter(m_adapterItems);
		refreshList();

	}
		
	
	UIPebbleAdapter.Callback m_adapterCallback = new UIPebbleAdapter.Callback(){
		
		public void onItemClick(int position) {
			
			switch (position) {

			case ITEM_PEBBLE_DOWNLOAD:
				onDownloadPebble();
				break;
				
			case ITEM_PEBBLE_TEST_NOTIFICATIONS:
				mActivity.onPebbleTestNoti();
				break;
			}
		}
	};

	private void onDownloadPebble() {
		// Opens the page in whatever app handles ACTION_VIEW for web links.
		Uri webpage = Uri.parse("https://apps.getpebble.com/applications/53ea37c7114d6ba266000019");

		Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(webIntent);
	}

	@Override
	public void onDestroyView() {
		// If a newer fragment has since become current, its state is left alone and nothing is
		// restored.
		if ( mActivity.m_curFragment == this ) {
			mActivity.m_curFragment = m_oldFragment;
			mActivity.txtHeader.setText(m_strOldTitle);
			if ( mActivity.m_curFragment == null )
				PRJFUNC.showFragment(mActivity, mActivity.settingsFragment);
			else
				PRJFUNC.showFragment(mActivity, m_oldFragment);
		}
	    super.onDestroyView();
	}
	
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();
		}
	}
}
