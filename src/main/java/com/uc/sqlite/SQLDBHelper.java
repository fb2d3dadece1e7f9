/*
 * Opens a SQLite file under a caller-supplied name and version and creates no tables. On a version
 * change it drops the data table and reruns the empty onCreate, so nothing takes that table's
 * place.
 */
package com.uc.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLDBHelper extends SQLiteOpenHelper
{
	private final String TAG = "SQLDBHelper";
	
	public SQLDBHelper(	Context context, 
						String name,
						SQLiteDatabase.CursorFactory cursorFactory,
						int version)
	{
		super(context, name, cursorFactory, version);
	}
	
	/////////////////////////////////////////////////
	//	OnCreate
	/////////////////////////////////////////////////
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}
	
	/////////////////////////////////////////////////
	//	onUpgrade
	/////////////////////////////////////////////////
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d(TAG, 	"Upgrading database from version " + 
					oldVersion + " to "+ 
					newVersion + ", which will destory all old data");
		// IF EXISTS keeps the upgrade from throwing when the file has no table named data.
		db.execSQL("DROP TABLE IF EXISTS data");
		onCreate(db);
	}
}
