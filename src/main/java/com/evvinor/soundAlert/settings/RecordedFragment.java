/*
 * Shows a settings screen with two rows, home and office, which lead to the activity's
 * recorded-sounds screen for that profile. While its view exists it takes over the
 * SettingsActivity's current-fragment slot and header text. onCreateView saves the previous
 * fragment and title, installs itself and hides whichever fragment was showing. onDestroyView puts
 * both back and shows that fragment again, but only if this fragment is still current.
 */
package com.evvinor.soundAlert.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.SettingsActivity;
import com.evvinor.soundAlert.adapter.UIListAdapter;

import java.util.ArrayList;

public class RecordedFragment extends Fragment implements View.OnClickListener{

    private SettingsActivity mActivity;
    private Fragment m_oldFragment;
    private String m_strOldTitle;

    private ListView m_listItems;
    private UIListAdapter m_adapterItems;
    /**
     * Row positions that must match the order in which updateLCD adds the rows, because the click
     * switch maps positions to profiles.
     */
    private final int ITEM_ADDRESS_HOME = 0;
    private final int ITEM_ADDRESS_OFFICE = 1;

    private TextView m_tvDescription;
    public RecordedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_general, container, false);
        mActivity = (SettingsActivity) getActivity();
        // Saved before the slot is overwritten below, so onDestroyView can hand it back.
        m_oldFragment = mActivity.m_curFragment;
        m_strOldTitle = mActivity.txtHeader.getText().toString();

        mActivity.m_curFragment = this;
        mActivity.txtHeader.setText(getActivity().getString(R.string.setting_recorded_title));
        // A null previous fragment means the activity's settingsFragment is the one on screen, so
        // that is hidden instead.
        if(m_oldFragment == null) {
            PRJFUNC.hideFragment(mActivity, mActivity.settingsFragment);
        }
        else {
            PRJFUNC.hideFragment(mActivity, m_oldFragment);
        }
        updateLCD(view);
        if(PRJFUNC.DEFAULT_SCREEN == true){
        }else{

        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // If another fragment has since made itself current, its slot, header and visibility are
        // left alone.
        if(mActivity.m_curFragment == this) {
            mActivity.m_curFragment = m_oldFragment;
            mActivity.txtHeader.setText(m_strOldTitle);
            // A null saved fragment means this screen was opened from the settings list itself, so
            // settingsFragment is shown again.
            if (mActivity.m_curFragment == null) {
                PRJFUNC.showFragment(mActivity, mActivity.settingsFragment);
            } else {
                PRJFUNC.showFragment(mActivity, m_oldFragment);
            }
        }
        super.onDestroyView();
    }

    private void updateLCD(View view ){
        // Graph values in PRJFUNC are set up only if they have not been created yet.
        if(PRJFUNC.mGrp == null){
            PRJFUNC.resetGraphValue(mActivity);
        }
        m_tvDescription = (TextView)view.findViewById(R.id.tv_desc);
        m_tvDescription.setVisibility(View.GONE);

        m_listItems = (ListView)view.findViewById(R.id.listview);
        // The adapter starts empty, so the two rows added below become positions 0 and 1.
        m_adapterItems = new UIListAdapter(mActivity, R.layout.list_item_title_and_desc, new ArrayList<>());
        m_adapterItems.setCallback(m_adapterCallback);
        m_listItems.setAdapter(m_adapterItems);
        m_adapterItems.add(new UIListItemInfo(0, getString(R.string.setting_recorded_home), null, false));
        m_adapterItems.add(new UIListItemInfo(0, getString(R.string.setting_recorded_office), null, false));
    }

    UIListAdapter.Callback m_adapterCallback = new UIListAdapter.Callback(){

        @Override
        public void onItemClick(int position) {
            // Row 0 passes the home and row 1 the office profile to onSubRecordedSounds. Any other position only
            // refreshes the list.
            switch(position){
                case ITEM_ADDRESS_HOME:
                    mActivity.onSubRecordedSounds(PRJCONST.PROFILE_MODE_HOME);
                    break;
                case ITEM_ADDRESS_OFFICE:
                    mActivity.onSubRecordedSounds(PRJCONST.PROFILE_MODE_OFFICE);
                    break;
                default:
                    break;
            }
            m_adapterItems.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        // Only the view with id iv_ok leads back through the activity; other clicks are ignored.
        if(v.getId() == R.id.iv_ok){
            mActivity.goBack();
        }
    }
}
