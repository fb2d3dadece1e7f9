/*
 * The setup list picks the next sound type through getNextRecordingType. onNextRecording then adds
 * a RecordFragment for it on top of the list, and goBack removes it and shows the list again.
 * Result screens return to onActivityResult, which either listens again for the same deaf type or
 * refreshes the list. Recording state such as the place, the deaf type and the retry count lives
 * in public fields that the fragments read.
 */
package com.evvinor.soundAlert.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.info.UIListItemInfo;
import com.evvinor.soundAlert.GlobalValues;
import com.evvinor.soundAlert.R;
import com.evvinor.soundAlert.engine.SoundEngine;

import java.io.File;

/**
 * Hosts the setup list (SetupFragment) and, over it, the record screen (RecordFragment) of the
 * sound type chosen in the list.
 */
public class SetupActivity extends FragmentActivity implements View.OnClickListener {

	public static final String AUTO_OPENED = "autoOpened";
	/**
	 * Request codes checked in onActivityResult.
	 */
	static final int RECORD_DONE = 10;
	static final int MATCHING_FAIL = 11;

	/** Rows 0-3 are the pre-installed header, smoke, CO and the custom header: not recordable. */
	public static boolean[] m_bSoundsRecordable = { false, false, false, false, true, true, true, true, true, true,
			true, true, true };

	public boolean m_bAutoOpened;
	public boolean isFromSettings;
	public String imgId;
	public int m_nProfileModeForRecording = GlobalValues.m_nProfileIndoorMode;
	/**
	 * -1 until a match is asked for; kept so that a retry listens for the same type.
	 */
	public int m_nDeafSndType = -1;
	public int m_nRepeatedListenCnt = 0;

	/**
	 * Null while the list shows; goBack uses it to choose between closing the record screen and
	 * finishing.
	 */
	public Fragment m_curFragment;
	public SetupFragment m_setupFragment;
	public View header;
	public TextView txtHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragments);
		ActivityTask.INSTANCE.add(this);

		m_bAutoOpened = getIntent().getBooleanExtra(AUTO_OPENED, false);
		isFromSettings = getIntent().getBooleanExtra("isFromSettings", false);
		// Null when the extra is absent.
		imgId = getIntent().getStringExtra("imgId");

		header = findViewById(R.id.header);
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setText(R.string.setup_title);
		findViewById(R.id.txtLeft).setOnClickListener(this);

		m_setupFragment = new SetupFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, m_setupFragment).commit();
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
		if (v.getId() == R.id.txtLeft)
			goBack();
	}

	/**
	 * Closes the record screen when one shows, otherwise the activity.
	 */
	public void goBack() {
		if (m_curFragment == null) {
			finish();
			return;
		}
		PRJFUNC.removeFragment(this, m_curFragment);
		// After removal the list is shown again, and the header is reset and made visible, in case
		// the record screen changed or hid them.
		PRJFUNC.showFragment(this, m_setupFragment);
		m_curFragment = null;
		txtHeader.setText(R.string.setup_title);
		header.setVisibility(View.VISIBLE);
	}

	public boolean isExistSound(int nType) {
		// Checked per place, so a type may be recorded for one place and not another.
		return new File(PRJFUNC.getRecordDir(nType, m_nProfileModeForRecording), SoundEngine.DETECT_FILE).exists();
	}

	/**
	 * Shows the sound's guide once, then records it.
	 */
	public void onNextRecordingNew(final UIListItemInfo itemInfo) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.setup_guide_title)
				.setMessage(itemInfo.m_strContent)
				.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The guide is marked as seen under the item's title, then recording
						// starts with no deaf parameter. Closing the dialog without OK neither
						// saves nor records.
						new SharedPreferencesMgr(SetupActivity.this).saveSoundGuide(itemInfo.m_strTitle, true);
						onNextRecording(true, -1);
					}
				})
				.show();
	}

	/**
	 * Opens the record screen for the next checked type; a deaf parameter of 0 or more listens
	 * for a match instead of recording.
	 */
	public void onNextRecording(boolean bNext, int nDeafParam) {
		int nType = m_setupFragment.getNextRecordingType();
		// A negative type means nothing is left to record, so no screen opens.
		if (nType < 0)
			return;
		// A value of -1 keeps the stored type rather than clearing it.
		if (nDeafParam >= 0)
			m_nDeafSndType = nDeafParam;
		RecordFragment fragment = new RecordFragment();
		fragment.setSoundType(nType);
		fragment.setDeafParam(nDeafParam);
		// Added on top of the list in the same container, with no back stack entry.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MATCHING_FAIL with RESULT_OK counts a retry and reopens listening for m_nDeafSndType.
		// MATCHING_FAIL with any other code, or RECORD_DONE with any code, refreshes the list so a
		// newly saved sound shows.
		if (requestCode == MATCHING_FAIL && resultCode == RESULT_OK) {
			m_nRepeatedListenCnt++;
			onNextRecording(true, m_nDeafSndType);
		} else if (requestCode == RECORD_DONE || requestCode == MATCHING_FAIL) {
			m_setupFragment.refreshList();
		}
	}
}
