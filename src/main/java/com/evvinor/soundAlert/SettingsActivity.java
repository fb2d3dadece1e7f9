/*
 * Builds settings as a stack of fragments added into one container without a back stack. When its
 * view is made, each non-root PageFragment records the fragment and header it covers, hides that
 * fragment and becomes m_curFragment. When its view is destroyed, it restores both. goBack removes
 * m_curFragment, walking that chain one level at a time until m_curFragment is null and the
 * activity finishes. Alert channel flags live in GlobalValues and are saved through
 * SharedPreferencesMgr on each toggle.
 */
package com.evvinor.soundAlert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.adapter.UIListAdapter;
import com.evvinor.soundAlert.adapter.UINotificationListAdapter;
import com.evvinor.soundAlert.adapter.UIRecordedListAdapter;
import com.evvinor.soundAlert.engine.SoundEngine;
import com.evvinor.soundAlert.pebble.PebbleFragment;
import com.evvinor.soundAlert.settings.RecordedFragment;
import com.evvinor.soundAlert.setup.SetupActivity;
import com.evvinor.soundAlert.setup.SetupFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings: the root list (settingsFragment) leads to the recorded sounds by place, the alert
 * channels and the Pebble page, each shown over the one before it.
 */
public class SettingsActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Top page; null while only the root list shows.
	 */
	public Fragment m_curFragment;
	public Fragment settingsFragment;
	public TextView txtHeader;
	public TextView txtLeft;
	/**
	 * Place whose recordings PAGE_SOUNDS lists. onSubRecordedSounds sets it before that page is
	 * made, and the page reads it when it builds its list.
	 */
	public int m_nProfileModeForRecording = GlobalValues.m_nProfileIndoorMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragments);
		ActivityTask.INSTANCE.add(this);
		// A separate SharedPreferencesMgr, not the application's instance, loads the stored
		// settings before any page is built.
		new SharedPreferencesMgr(this).loadDetectedActInfo();

		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setText(R.string.action_settings);
		txtLeft = (TextView) findViewById(R.id.txtLeft);
		txtLeft.setOnClickListener(this);

		settingsFragment = PageFragment.newInstance(PageFragment.PAGE_ROOT);
		// The root is added without hiding anything and is never put in m_curFragment, so goBack
		// on it finishes the activity.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, settingsFragment).commit();
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		// txtLeft is the only view given this listener, so any click here means back.
		goBack();
	}

	/**
	 * Closes the page on top, whose onDestroyView shows the one below; on the root list it closes
	 * the activity.
	 */
	public void goBack() {
		if (m_curFragment == null)
			finish();
		else
			PRJFUNC.removeFragment(this, m_curFragment);
	}

	void showPage(Fragment fragment) {
		// No back stack entry is made; the new page hides the one below it itself, as PageFragment
		// does in onCreateView.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}

	public void onSubRecordedSounds(int nPlace) {
		m_nProfileModeForRecording = nPlace;
		// The new PAGE_SOUNDS page reads m_nProfileModeForRecording when its view is built, so the
		// field is set first.
		showPage(PageFragment.newInstance(PageFragment.PAGE_SOUNDS));
	}

	public void onPebbleTestNoti() {
		SoundAlertService.sendPebbleNotification(this, getString(R.string.app_name), getString(R.string.pebble_test_message));
	}

	/**
	 * One list page: the root list, the recorded sounds of a place, or the alert channels.
	 */
	public static class PageFragment extends Fragment implements UIListAdapter.Callback, UINotificationListAdapter.Callback {
		static final int PAGE_ROOT = 0;
		static final int PAGE_SOUNDS = 1;
		static final int PAGE_CHANNELS = 2;
		private static final String PAGE = "page";

		private SettingsActivity mActivity;
		private Fragment m_oldFragment;
		private String m_strOldTitle;
		private ArrayAdapter<UIListItemInfo> m_adapterItems;

		/**
		 * The page kind is kept in the arguments so it survives the fragment manager recreating
		 * the fragment.
		 */
		static PageFragment newInstance(int nPage) {
			PageFragment fragment = new PageFragment();
			Bundle args = new Bundle();
			args.putInt(PAGE, nPage);
			fragment.setArguments(args);
			return fragment;
		}

		private int getPage() {
			return getArguments().getInt(PAGE);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_general, container, false);
			mActivity = (SettingsActivity) getActivity();
			view.findViewById(R.id.tv_desc).setVisibility(View.GONE);
			ArrayList<UIListItemInfo> items = new ArrayList<UIListItemInfo>();
			if (getPage() == PAGE_ROOT) {
				// Row order 0, 1, 2 must match the root branch of onItemClick.
				items.add(new UIListItemInfo(0, getString(R.string.setting_recorded_title), null, false));
				items.add(new UIListItemInfo(0, getString(R.string.settings_notification_title), null, false));
				items.add(new UIListItemInfo(0, getString(R.string.pebble_title), null, false));
				UIListAdapter adapter = new UIListAdapter(mActivity, R.layout.list_item_title_and_desc, items);
				adapter.setCallback(this);
				m_adapterItems = adapter;
			} else {
				// The covered page and header text are stored so onDestroyView can restore them; a
				// null previous page means the root list.
				m_oldFragment = mActivity.m_curFragment;
				m_strOldTitle = mActivity.txtHeader.getText().toString();
				mActivity.m_curFragment = this;
				PRJFUNC.hideFragment(mActivity, m_oldFragment == null ? mActivity.settingsFragment : m_oldFragment);
				if (getPage() == PAGE_SOUNDS) {
					mActivity.txtHeader.setText(R.string.setting_recorded_title);
					// Walks all 13 type indexes by the length of m_bSoundsRecordable, so
					// m_imgSoundIds and m_nSoundTitleIds need at least as many entries. Only types
					// with a DETECT_FILE in their record directory for the chosen place appear.
					// m_extraData keeps the type index, because list positions skip the missing
					// types. For example, if only types 4 and 7 have files, row 1 carries 7.
					for (int nType = 0; nType < SetupActivity.m_bSoundsRecordable.length; nType++) {
						if (!new File(PRJFUNC.getRecordDir(nType, mActivity.m_nProfileModeForRecording), SoundEngine.DETECT_FILE).exists())
							continue;
						UIListItemInfo info = new UIListItemInfo(SetupFragment.m_imgSoundIds[nType], getString(SetupFragment.m_nSoundTitleIds[nType]), null, false);
						info.m_extraData = nType;
						items.add(info);
					}
					m_adapterItems = new UIRecordedListAdapter(mActivity, R.layout.list_item_recorded, items, mActivity);
				} else {
					mActivity.txtHeader.setText(R.string.settings_notification_title);
					// titles and flags are paired by index. That order (0 vibrate, 1 flash, 2
					// watch, 3 wear) is the one onItemClick maps positions to.
					int[] titles = { R.string.notify_vibrate, R.string.notify_flash, R.string.notify_pebble, R.string.notify_wear };
					boolean[] flags = { GlobalValues.m_bNotifyVibrate, GlobalValues.m_bNotifyFlash, GlobalValues.m_bNotifyPebbleWatch, GlobalValues.m_bNotifyAndroidWear };
					for (int i = 0; i < titles.length; i++) {
						UIListItemInfo info = new UIListItemInfo(0, getString(titles[i]), null, true);
						info.setChecked(flags[i]);
						items.add(info);
					}
					UINotificationListAdapter adapter = new UINotificationListAdapter(mActivity, R.layout.list_item_notification, items);
					adapter.setCallback(this);
					m_adapterItems = adapter;
				}
			}
			((ListView) view.findViewById(R.id.listview)).setAdapter(m_adapterItems);
			return view;
		}

		@Override
		public void onDestroyView() {
			// Restores only when this page is still on top, so a page that is already covered does
			// not overwrite the header or show the wrong page.
			if (getPage() != PAGE_ROOT && mActivity.m_curFragment == this) {
				mActivity.m_curFragment = m_oldFragment;
				mActivity.txtHeader.setText(m_strOldTitle);
				PRJFUNC.showFragment(mActivity, m_oldFragment == null ? mActivity.settingsFragment : m_oldFragment);
			}
			super.onDestroyView();
		}

		@Override
		public void onItemClick(int nPosition) {
			if (getPage() == PAGE_ROOT) {
				if (nPosition == 0)
					mActivity.showPage(new RecordedFragment());
				else if (nPosition == 1)
					mActivity.showPage(newInstance(PAGE_CHANNELS));
				else
					mActivity.showPage(new PebbleFragment());
				return;
			}
			// Reached from the channels page, the only non-root page whose adapter gets this
			// fragment as callback. The row flips, its GlobalValues flag follows, the whole set is
			// saved and the list redraws. For example, tapping row 1 while flash is on sets
			// m_bNotifyFlash false, which SoundAlertService reads at the next detection.
			UIListItemInfo info = m_adapterItems.getItem(nPosition);
			info.setChecked(!info.m_bChecked);
			if (nPosition == 0)
				GlobalValues.m_bNotifyVibrate = info.m_bChecked;
			else if (nPosition == 1)
				GlobalValues.m_bNotifyFlash = info.m_bChecked;
			else if (nPosition == 2)
				GlobalValues.m_bNotifyPebbleWatch = info.m_bChecked;
			else
				GlobalValues.m_bNotifyAndroidWear = info.m_bChecked;
			new SharedPreferencesMgr(mActivity).saveDetectedActInfo();
			m_adapterItems.notifyDataSetChanged();
		}
	}
}
