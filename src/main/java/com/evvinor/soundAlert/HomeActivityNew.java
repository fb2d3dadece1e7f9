/*
 * Restores the detection toggle from the shared preferences manager and publishes the spectrum
 * view in GlobalValues. It also starts SoundAlertService and opens setup on the very first visit.
 * While resumed it listens for ACTION_HISTORY_CHANGED. On each such broadcast and on every resume
 * it reloads the detection count, purchase state and history from SQLite into the static fields
 * and the list adapter. The receiver is registered in onResume and unregistered in onPause, so
 * those two calls must stay paired.
 */
package com.evvinor.soundAlert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.uc.sqlite.SoundAlertDb;
import com.evvinor.service.SoundAlertService;
import com.evvinor.soundAlert.engine.FFTView;
import com.evvinor.soundAlert.help.HelpAboutUsActivity;
import com.evvinor.soundAlert.history.HistoryViewAdapter;
import com.evvinor.soundAlert.history.ItemList;
import com.evvinor.soundAlert.setup.SetupActivity;

import java.util.ArrayList;

/**
 * Home screen: detection on and off, the live spectrum, the history of detections, and the ways
 * to setup, settings and help.
 */
public class HomeActivityNew extends Activity implements View.OnClickListener {

	/** Sent by SoundAlertService after it adds a history row. */
	public static final String ACTION_HISTORY_CHANGED = "com.evvinor.soundAlert.HISTORY_CHANGED";

	/** Detections counted for the signed-in user (table detected). */
	public static int num1 = 0;
	/** 1 when the signed-in user bought the full version (table fullModePurchased). */
	public static int fullPurchased = 0;

	/**
	 * The application's shared instance from MainApplication, not a private copy.
	 */
	private SharedPreferencesMgr m_pPhoneDb;
	private FFTView m_fftView;
	/**
	 * Backing list of m_adapterHistory. loadUserData clears and refills it in place, so the
	 * adapter keeps the same list object.
	 */
	private ArrayList<ItemList> m_lstHistory = new ArrayList<ItemList>();
	private HistoryViewAdapter m_adapterHistory;

	private BroadcastReceiver m_historyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivered on the main thread, so the adapter can be updated directly.
			loadUserData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		ActivityTask.INSTANCE.add(this);

		m_pPhoneDb = ((MainApplication) getApplication()).getSharedPreferencesMgrPoint();
		m_pPhoneDb.loadDetectedActInfo();
		GlobalValues.m_bDetect = m_pPhoneDb.IsDetectionMode();

		ToggleButton btnDetect = (ToggleButton) findViewById(R.id.btnDetect);
		// Set before the listener is attached, so restoring the stored state does not write it
		// back.
		btnDetect.setChecked(GlobalValues.m_bDetect);
		btnDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GlobalValues.m_bDetect = isChecked;
				m_pPhoneDb.saveDetectionMode(isChecked);
			}
		});

		m_fftView = (FFTView) findViewById(R.id.fftView);
		m_fftView.setDrawable(true);
		// Handed out through GlobalValues so other code can reach the live view; onDestroy clears
		// it again.
		GlobalValues._fftView = m_fftView;

		m_adapterHistory = new HistoryViewAdapter(this, R.layout.list_item_history, m_lstHistory);
		((ListView) findViewById(R.id.lvHistory)).setAdapter(m_adapterHistory);

		findViewById(R.id.btnSetup).setOnClickListener(this);
		findViewById(R.id.btnSettings).setOnClickListener(this);
		findViewById(R.id.btnHelp).setOnClickListener(this);

		// Sent on every onCreate; for a service that is already running this only calls
		// onStartCommand again.
		startService(new Intent(this, SoundAlertService.class));

		// On the first visit setup opens by itself, so that it offers "Not now".
		if (m_pPhoneDb.isFirstHomeScreen()) {
			// The flag is cleared before setup starts, so setup opens by itself just once.
			m_pPhoneDb.setFirstHomeScreen(false);
			Intent setup = new Intent(this, SetupActivity.class);
			setup.putExtra(SetupActivity.AUTO_OPENED, true);
			startActivity(setup);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ACTION_HISTORY_CHANGED);
		// From API 33 a runtime receiver takes an export flag; not exported means only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(m_historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_historyReceiver, filter);
		// Also picks up detections made while the screen was paused and the receiver was off.
		loadUserData();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(m_historyReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points to this view, so a newer home screen's view is kept.
		if (GlobalValues._fftView == m_fftView)
			GlobalValues._fftView = null;
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	/**
	 * Reads the user's detection count, purchase state and the history, newest first.
	 */
	private void loadUserData() {
		SQLiteDatabase db = new SoundAlertDb(this).getReadableDatabase();
		String[] user = { GlobalValues.m_stUserName };
		// Reset first, so a user with no row reads as 0 rather than the previous user's count.
		num1 = 0;
		Cursor cursor = db.rawQuery("SELECT noOfDetect FROM " + SoundAlertDb.dbDetectingTable + " WHERE userEmail = ?", user);
		if (cursor.moveToFirst())
			num1 = cursor.getInt(0);
		cursor.close();
		fullPurchased = 0;
		// Only the newest purchase row for the user counts, the one with the highest rowid.
		cursor = db.rawQuery("SELECT purchased FROM " + SoundAlertDb.dbPurchaseTable + " WHERE userEmail = ? ORDER BY rowid DESC LIMIT 1", user);
		if (cursor.moveToFirst())
			fullPurchased = cursor.getInt(0);
		cursor.close();
		m_lstHistory.clear();
		// Lists every history row, newest id first, without filtering by user. ItemList is built
		// from time and sound type, and the day is set afterwards.
		cursor = db.rawQuery("SELECT date, soundType, time FROM " + SoundAlertDb.dbTable + " ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			ItemList item = new ItemList(cursor.getString(2), cursor.getString(1));
			item.setHistoryDate(cursor.getString(0));
			m_lstHistory.add(item);
		}
		cursor.close();
		db.close();
		// Needed because the list was changed in place.
		m_adapterHistory.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSetup:
			startActivity(new Intent(this, SetupActivity.class));
			break;
		case R.id.btnSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.btnHelp:
			startActivity(new Intent(this, HelpAboutUsActivity.class));
			break;
		}
	}
}
