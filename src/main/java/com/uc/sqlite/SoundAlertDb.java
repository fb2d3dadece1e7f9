/*
 * Declares the version-2 braciProDataBase schema. onCreate runs once, when the file is first
 * created, and builds eight tables: history rows, detection counts, purchase state, color and
 * situation choice, notify and SOS e-mail lists, sensitivity, and app on or logout flags.
 */
package com.uc.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SoundAlertDb extends SQLiteOpenHelper {

	public static String dbName = "braciProDataBase";
	public static String dbTable = "history";
	public static String dbDetectingTable = "detected";
	public static String dbPurchaseTable = "fullModePurchased";
	
	public SoundAlertDb(Context context) {
		
		super(context,dbName, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only history has a key, an autoincrementing id; the other tables have no primary key, so
		// they accept duplicate rows.
		db.execSQL("create table " + dbTable
				+ "(id integer primary key autoincrement, date text"
				+ ",soundType text, time text)");
		db.execSQL("create table " + dbDetectingTable
				+ "(noOfDetect int, userEmail text)");
		db.execSQL("create table " + dbPurchaseTable
				+ "(purchased int default 0, userEmail text)");
		db.execSQL("create table situationColor(selectedColor int, selSituation int)");
		db.execSQL("create table notifyUser(userEmail text)");
		db.execSQL("create table sosNotifyUser(userEmail text, flagValue int)");
		db.execSQL("create table sensitivity(sensitivity text)");
		db.execSQL("create table AppUserState(isAppOn int default 0, isAppLogout int default 0)");
	}

	/**
	 * Empty, so raising the version changes no existing file, and a table added to onCreate would
	 * be missing there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
}
