/*
 * Shows the list of sound types the user can set up for recording and hands a chosen row to the
 * hosting SetupActivity. onCreateView caches the activity and calls updateLCD, which connects a
 * SwipeListView to an AddSoundAdapter that refreshList fills from three parallel arrays indexed by
 * sound type 0 to 12. Front-view clicks and the adapter callback both toggle a row's checked flag
 * and pass the row to onNext. onNext either offers to clear a stored sound type in preferences or
 * moves the activity on to recording. getNextRecordingType then scans the checked rows to choose
 * the type to record next.
 */
package com.evvinor.soundAlert.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.HomeActivityNew;
import com.evvinor.soundAlert.R;

import java.io.File;
import java.util.ArrayList;

public class SetupFragment extends Fragment implements View.OnClickListener {
    private TextView m_tvDescription;


    AddSoundAdapter m_adapterItems;
    /**
     * Static, so it holds the list view of whichever instance most recently ran updateLCD.
     */
    public static SwipeListView m_listItems;

    private SetupActivity mActivity;
    

    private int m_nCurIdx = -1;

    /**
     * Number of sound types. It bounds both fill loops in refreshList, the click guards and the
     * preference reset loop in onNext, and it equals the 13 entries in each parallel array.
     */
    private final int ITEM_SETUP_DEAF_PRODUCTS = 13;

    AddSoundAdapter.Callback m_adapterCallback;

    /**
     * Icon for each sound type index. Indices 0 and 3 hold -3005, and refreshList adds those rows
     * as separators instead of normal items; indices 4 and 5 share one icon.
     */
    public static final int[] m_imgSoundIds = {
            -3005, R.drawable.ic_add_smoke,
            R.drawable.ic_add_co, -3005,
            R.drawable.ic_add_door_bell, R.drawable.ic_add_door_bell,
            R.drawable.ic_add_theft, R.drawable.ic_add_telephone, R.drawable.ic_add_alarm,
            R.drawable.ic_add_microwave, R.drawable.ic_add_oven, R.drawable.ic_add_washin_machine,
            R.drawable.ic_add_dishwasher
    };

    /**
     * Title string for each sound type, parallel to m_imgSoundIds. updateLCD also compares these
     * titles with mActivity.imgId to find the row to preselect.
     */
    public static final int[] m_nSoundTitleIds = {
            R.string.setup_preinstalled_sound, R.string.setup_smokealarm_title,
            R.string.setup_carbon_title, R.string.setup_customized_sound,
            R.string.setup_doorbell_title, R.string.setup_backdoorbell_title,
            R.string.setup_thief_title, R.string.setup_landline_title, R.string.setup_alarmclock_title,
            R.string.setup_microwave_title, R.string.setup_oven_title, R.string.setup_waching_machine,
            R.string.setup_dishwasher
    };

    /**
     * Description string for each sound type; the two separator entries reuse their title strings.
     */
    private int[] m_nSoundContentIds = {
            R.string.setup_preinstalled_sound, R.string.setup_smokealarm_desc,
            R.string.setup_carbon_desc, R.string.setup_customized_sound,
            R.string.setup_doorbell_desc, R.string.setup_backdoorbell_desc,
            R.string.setup_thief_desc, R.string.setup_landline_desc, R.string.setup_alarmclock_desc,
            R.string.setup_microwave_desc, R.string.setup_oven_desc, R.string.setup_waching_machine,
            R.string.setup_dishwasher
    };

    /**
     * mActivity must be assigned before updateLCD, because refreshList and the click handlers call
     * into it. The cast requires the host to be a SetupActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup, container, false);

        mActivity = (SetupActivity) getActivity();

        updateLCD(rootView);


        m_nCurIdx = -1;

        return rootView;
    }

    /**
     * Rebuilds the rows in two passes: first each type not flagged in
     * SetupActivity.m_bSoundsRecordable, added as not checkable, then each flagged type, added as
     * checkable. If only types 4 and 6 were flagged, rows would hold types 0,1,2,3,5,7..12 and
     * then 4,6. A row position therefore need not equal its type, and m_extraData carries the
     * type.
     */
    public void refreshList() {
        m_adapterItems.clear();

        // Recorded-sound detectability is loaded from preferences only when GlobalValues does not
        // hold it yet, so later refreshes reuse the loaded state.
        if (GlobalValues._bRecordedSoundsDetectable == null) {
            SharedPreferencesMgr prefMgr = new SharedPreferencesMgr(mActivity);
            prefMgr.loadRecordedDetectableInfo();
        }
        for (int nIdx = 0; nIdx < ITEM_SETUP_DEAF_PRODUCTS; nIdx++) {
            if (SetupActivity.m_bSoundsRecordable[nIdx] == true)
                continue;
            UIListItemInfo itemInfo = new UIListItemInfo(m_imgSoundIds[nIdx], mActivity.getString(m_nSoundTitleIds[nIdx]),
                    mActivity.getString(m_nSoundContentIds[nIdx]), false);
            itemInfo.m_extraData = nIdx;
            itemInfo.setChecked(false);
            // Every row starts unchecked; a row with the -3005 icon goes in as a separator, any
            // other as a normal item.
            if (m_imgSoundIds[nIdx] == -3005)
                m_adapterItems.addSeparatorItem(itemInfo);
            else
                m_adapterItems.addItem(itemInfo);
        }


        for (int nIdx = 0; nIdx < ITEM_SETUP_DEAF_PRODUCTS; nIdx++) {
            if (SetupActivity.m_bSoundsRecordable[nIdx] == false)
                continue;
            UIListItemInfo itemInfo = new UIListItemInfo(m_imgSoundIds[nIdx], mActivity.getString(m_nSoundTitleIds[nIdx]),
                    mActivity.getString(m_nSoundContentIds[nIdx]), true);
            itemInfo.m_extraData = nIdx;
            itemInfo.setChecked(false);
            if (m_imgSoundIds[nIdx] == -3005)
                m_adapterItems.addSeparatorItem(itemInfo);
            else
                m_adapterItems.addItem(itemInfo);
        }


    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Only logs the visibility change after the default behaviour has run.
        System.out.println("==> menuVisible : " + visible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        System.out.println("==> isVisibleToUser : " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        System.out.println("==> isVisibleToUser after : " + isVisibleToUser);
    }

    /**
     * Builds the whole screen: typeface, list, swipe listener, adapter callback, buttons and
     * preselection. The adapter must exist and have its callback set before refreshList fills it
     * and before the preselection loop reads rows by index.
     */
    private void updateLCD(View rootView) {
        // Initialises the shared PRJFUNC graph values the first time they are needed.
        if (PRJFUNC.mGrp == null)
            PRJFUNC.resetGraphValue(mActivity);

        m_tvDescription = (TextView) rootView.findViewById(R.id.tv_desc);
        m_tvDescription.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "SourceSansPro-Italic.ttf"));

        m_listItems = (SwipeListView) rootView.findViewById(R.id.listview);
        m_adapterItems = new AddSoundAdapter(getActivity(), new ArrayList<UIListItemInfo>(), this);
        m_listItems.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            // When a row closes while the adapter's preview player is playing, the detection
            // engine is restarted if detection is on. The player is then stopped, released and set
            // to null, so later checks see no player. Any exception is printed and swallowed, so a
            // failure here does not end the swipe handling.
            @Override
            public void onClosed(int position, boolean fromRight) {
                try {
                    if (m_adapterItems.player != null && m_adapterItems.player.isPlaying()) {
                        if (GlobalValues._soundEngine != null && GlobalValues.m_bDetect)
                            GlobalValues._soundEngine.start();
                        m_adapterItems.player.stop();
                        m_adapterItems.player.release();
                        m_adapterItems.player = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                Log.d("swipe", String.format("onClickFrontView %d", position));
                // Clicks are ignored once HomeActivityNew.num1 reaches 10 unless fullPurchased
                // equals 1. Positions 0 to 3 and positions at or past the type count are ignored
                // too.
                if (HomeActivityNew.num1 >= 10&&HomeActivityNew.fullPurchased!=1) {
                    return;
                }
                if (position == 0 || position == 1 || position == 2 || position == 3) {
                    return;
                }
                if (position >= ITEM_SETUP_DEAF_PRODUCTS) {
                    return;
                }
                final UIListItemInfo itemInfo = m_adapterItems.getItem(position);
                // An unchecked row with a type is checked and forwarded only when isExistSound
                // returns false for that type. A checked row, or one with no type, is toggled and
                // forwarded without that test.
                if (!itemInfo.m_bChecked &&
                        itemInfo.m_extraData != null) {
                    // Check if sound is already existing
                    if (mActivity.isExistSound((int) itemInfo.m_extraData) == false) {
                        itemInfo.m_bChecked = !itemInfo.m_bChecked;
                        m_adapterItems.notifyDataSetChanged();

                        onNext(itemInfo);
                    }
                } else {
                    System.out.println("m_adapterCallback itemInfo m_strTitle else : " + itemInfo.m_strTitle);
                    System.out.println("m_adapterCallback itemInfo m_bCheckable else : " + itemInfo.m_bCheckable);

                    itemInfo.m_bChecked = !itemInfo.m_bChecked;
                    m_adapterItems.notifyDataSetChanged();

                    onNext(itemInfo);
                }
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
                // Tapping the revealed back view closes the row again with animation.
                m_listItems.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

        });

        // convertDpToPixel(0f) yields 0 pixels at any density, so both swipe offsets are zero.
        // Rows animate in 50 ms, and a long press does not open them.
        m_listItems.setOffsetLeft(convertDpToPixel(0f));
        m_listItems.setOffsetRight(convertDpToPixel(0f));
        m_listItems.setAnimationTime(50);
        m_listItems.setSwipeOpenOnLongPress(false);

        // Runs the same toggle-and-forward logic as onClickFrontView when the adapter reports a
        // click. The num1 and purchase check and the first-four-position guard are not applied;
        // only positions below the type count are handled.
        m_adapterCallback = new AddSoundAdapter.Callback() {
            @Override
            public void onItemClick(int nPos) {
                if (nPos < ITEM_SETUP_DEAF_PRODUCTS) {
                    final UIListItemInfo itemInfo = m_adapterItems.getItem(nPos);
                    if (!itemInfo.m_bChecked &&
                            itemInfo.m_extraData != null) {
                        // Check if sound is already existing
                        if (mActivity.isExistSound((int) itemInfo.m_extraData) == false) {
                            itemInfo.m_bChecked = !itemInfo.m_bChecked;
                            m_adapterItems.notifyDataSetChanged();

                            onNext(itemInfo);
                        }
                    } else {
                        System.out.println("m_adapterCallback itemInfo m_strTitle else : " + itemInfo.m_strTitle);
                        System.out.println("m_adapterCallback itemInfo m_bCheckable else : " + itemInfo.m_bCheckable);

                        itemInfo.m_bChecked = !itemInfo.m_bChecked;
                        m_adapterItems.notifyDataSetChanged();

                        onNext(itemInfo);
                    }
                }
            }
        };
        m_adapterItems.setCallback(m_adapterCallback);
        m_listItems.setAdapter(m_adapterItems);
        refreshList();

        View btnNotNow = rootView.findViewById(R.id.frm_btn_notnow);
        View btnNext = rootView.findViewById(R.id.frm_btn_next);
        // Both footer buttons are hidden once HomeActivityNew.num1 exceeds 9.
        if (HomeActivityNew.num1 > 9) {
            btnNotNow.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
        // The next arrow always gets this fragment as its listener, and the not-now arrow gets it
        // only when the activity was auto-opened; otherwise the not-now frame is hidden.
        ImageView btn = (ImageView) rootView.findViewById(R.id.iv_btn_next);
        btn.setOnClickListener(this);

        if (mActivity.m_bAutoOpened) {
            btn = (ImageView) rootView.findViewById(R.id.iv_btn_notnow);
            btn.setOnClickListener(this);
        } else {
            btnNotNow.setVisibility(View.GONE);
        }
        refreshCheckBoxes();
        System.out.println("mActivity.isFromSettings : " + mActivity.isFromSettings);
        System.out.println("m_imgSoundIds length : " + m_imgSoundIds.length);
        // When opened from settings, each title that matches mActivity.imgId, ignoring case, marks
        // a row checked and sends it to onNext straight away. The loop index serves both as a type
        // index into m_nSoundTitleIds and as a row position in the adapter.
        if (mActivity.isFromSettings == true) {
            for (int i = 0; i < m_nSoundTitleIds.length; i++) {
                System.out.println("mActivity.imgId : " + mActivity.imgId);
                System.out.println("m_imgSoundIds : " + mActivity.getString(m_nSoundTitleIds[i]));
                if (mActivity.imgId.equalsIgnoreCase(mActivity.getString(m_nSoundTitleIds[i]))) {
                    final UIListItemInfo itemInfo = m_adapterItems.getItem(i);
                    itemInfo.m_bChecked = true;
                    onNext(itemInfo);
                }
            }
        }

    }

    /**
     * Has no body; updateLCD calls it after the buttons are wired.
     */
    public void refreshCheckBoxes() {
    }

    /**
     * Only the not-now id leads anywhere, sending the activity back; a click on the next arrow
     * matches no case and does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_notnow:
                mActivity.goBack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The adapter's preview player is stopped and released only if it is still playing when
        // the fragment is destroyed.
        if (m_adapterItems.player != null) {
            if (m_adapterItems.player.isPlaying()) {
                m_adapterItems.player.stop();
                m_adapterItems.player.release();
            }
        }
        super.onDestroy();
    }

    /**
     * A stored sound type of 0 or more for the recording profile makes a dialog ask whether to
     * drop it. On yes, the type becomes -1 and each of the 13 per-type selected indexes is reset
     * to -1 for that profile. Recorded data is re-initialised only for the indoor profile, and
     * recording continues through onNextRecording(true, -1). On no, preferences stay unchanged
     * while the row keeps its checked state.
     */
    public void onNext(final UIListItemInfo itemInfo) {
        SharedPreferencesMgr pref = new SharedPreferencesMgr(mActivity);
        if (pref.getCurDeafSndType(mActivity.m_nProfileModeForRecording) >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.setup_title);
            builder.setMessage(R.string.setup_ignore_deaf_sound);
            builder.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferencesMgr pref = new SharedPreferencesMgr(mActivity);
                    pref.setCurDeafSndType(mActivity.m_nProfileModeForRecording, -1);
                    for (int i = 0; i < ITEM_SETUP_DEAF_PRODUCTS; i++) {
                        pref.saveDeafSelectedSndIndex(mActivity.m_nProfileModeForRecording, i, -1);
                    }

                    if (mActivity.m_nProfileModeForRecording == GlobalValues.m_nProfileIndoorMode)
                        PRJFUNC.initRecordedData(mActivity, GlobalValues.m_nProfileIndoorMode);
                    mActivity.onNextRecording(true, -1);
                }
            });
            builder.setNegativeButton(R.string.word_no, null);
            builder.show();
        } else {
            // With no stored type, a title for which getSoundGuide returns true goes straight to
            // onNextRecording; any other row is handed to onNextRecordingNew.
            if (pref.getSoundGuide(itemInfo.m_strTitle)) {
                mActivity.onNextRecording(true, -1);
            } else {
                mActivity.onNextRecordingNew(itemInfo);
            }
        }

    }


    /**
     * Walks the rows in list order and returns the type of the first checked, recordable row whose
     * record directory for the current profile is missing or empty. The directory is checked only
     * after an attempt to delete every entry in it, so a folder of plain files qualifies. A folder
     * that still holds something, such as a non-empty subfolder that delete could not remove, is
     * skipped. Returns -1 when no row qualifies.
     */
    public int getNextRecordingType() {
        System.out.println("m_adapterItems.getCount() : " + m_adapterItems.getCount());
        for (int i = 0; i < m_adapterItems.getCount(); ++i) {
            UIListItemInfo itemInfo = m_adapterItems.getItem(i);
            if (itemInfo.m_extraData != null &&
                    itemInfo.m_bChecked) {
                int nType = (int) itemInfo.m_extraData;
                if (SetupActivity.m_bSoundsRecordable[nType]) {
                    String strDirPath = PRJFUNC.getRecordDir(nType, mActivity.m_nProfileModeForRecording);

                    File dirRecord = new File(strDirPath);
                    System.out.println("==> Before " + dirRecord.exists());
                    if (dirRecord.exists()) {

                        File[] files = dirRecord.listFiles();
                        for (int f = 0; f < files.length; f++) {
                            System.out.println(files[f].getAbsoluteFile());
                            files[f].delete();
                        }
                    }
                    System.out.println("==> After exists" + dirRecord.exists());
                    if (!dirRecord.exists() || dirRecord.list().length == 0) {
                        System.out.println("==> After nTypeToRecord " + nType);
                        return nType;
                    }

                }
            }
        }
        return -1;
    }

    /**
     * Scales dp by densityDpi / 160 and truncates toward zero: 10 dp at 480 dpi gives 10 * 3 = 30
     * px, and 1.5 dp at 240 dpi gives 2.25, truncated to 2.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
}
