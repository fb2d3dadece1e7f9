/*
 * Copies a prebuilt SQLite file from the assets into the app's databases folder and opens it
 * through SQLDBHelper, keeping one handle in s_db for every query method. The constructor copies
 * and then opens, while open() recopies only when the file will not open. Rows of t_detect pair a
 * signal name with a data blob: insertData loads an asset into one, and getDetectData writes a
 * signal's blobs out as numbered .dat files. Most failures are logged and reach callers as false,
 * 0 or -1.
 */
package com.uc.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.uc.prjcmn.PRJFUNC;
import com.evvinor.soundAlert.engine.SoundEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqlUtilities
{
	private final String TAG = "SqlUtilities";
	
	public String DB_PATH = "";
	public  String DB_NAME="detect.ta";
	public final int DB_VERSION=5;
	
	private final int MAX_BUF = 2048;
	private Context context = null;
	private SQLDBHelper helper = null;
	private SQLiteDatabase s_db = null;
	
	private static final String TABLE_NAME = "t_detect";
	public SqlUtilities(Context c)
	{
		DB_NAME = "detect.ta";
		this.context = c;
		// Turns the files folder into the databases folder: .../files becomes .../files/ and then
		// .../databases/. The slash is appended first so the replace can match.
		DB_PATH = this.context.getFilesDir().getPath();
		DB_PATH = DB_PATH + "/";
		DB_PATH = DB_PATH.replace("/files/", "/databases/");
		
		// When the asset has data, it is copied over the stored file on each construction,
		// replacing earlier contents; the database opens only if the copy reports success.
		if (create())
		{
			open();
		}					
	}
	
	/**
	 * True only if the file opens read-write. Any open failure counts as absent, and an opened
	 * handle is closed first, so only the non-null reference decides the result.
	 */
	private boolean isExist()
	{
		SQLiteDatabase db = null;
		try
		{
			String sql = DB_PATH + DB_NAME;
			db = SQLiteDatabase.openDatabase(sql, null, SQLiteDatabase.OPEN_READWRITE);
			
		}
		catch(SQLiteException e)
		{
			Log.d(TAG, "isExist():SQLiteException"+e.getMessage());
		}
		catch (Exception e )
		{
			Log.d(TAG, "isExist():Exception"+e.getMessage());
		}
		
		if(db != null)
		{
			db.close();
		}
		
		if(db != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Copies in 2048-byte chunks and returns false only on an exception; an asset with zero
	 * available bytes is not copied yet still yields true.
	 */
	private boolean create()
	{
		boolean result = false;
		InputStream myInput = null;		
		try
		{
			byte[] buf = new byte[MAX_BUF];
			int size = 0;
			
			myInput = context.getResources().getAssets().open(DB_NAME, AssetManager.ACCESS_BUFFER);
			if(myInput.available()>0)
			{
				File dir = new File(DB_PATH);
				File file = new File(DB_PATH + DB_NAME);
								
				if(!dir.exists())
	        		dir.mkdirs();
				
				if(file.exists())
	        	{
					file.deleteOnExit();
				}
			
				
				file.createNewFile();
				FileOutputStream myOutput = new FileOutputStream(file);
				
			    //transfer bytes from the inputfile to the outputfile
			    while((size = myInput.read(buf))>0){
			    	myOutput.write(buf,0,size);
			    }		
			    //Close the streams
			    myOutput.close();
			}		    
		    result = true;
	    }
	    catch(IOException e) 
	    {
	    	Log.e(TAG, "create():IOException:"+e.getMessage());
	    }
	    catch(SecurityException e)
	    {
	    	Log.e(TAG, "create():SecurityException:"+e.getMessage());
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "create():Exception:"+e.getMessage());
	    }
	    finally
	    {
	    	if(myInput != null)
	    	{
	    		try
	    		{
	    			myInput.close();
	    		}
	    		catch(IOException e)
	    		{
	    			Log.e(TAG, "create():finally:IOException:"+e.getMessage());
	    		}
	    		catch(Exception e)
	    		{
	    			Log.e(TAG, "create():finally:Exception:"+e.getMessage());
	    		}
	    	}
	    }
	    
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
    //
    //	Open/Close
    //
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean open() throws SQLException
	{
		// Returns early when already open; otherwise it recopies the asset if the file will not
		// open, then builds the helper.
		if(isOpen())
			return true;
		
		if(isExist() == false)
		{
			if(create() == false)
			{
				return false;
			}
		}
		
		helper = new SQLDBHelper(context, DB_NAME, null, DB_VERSION);
		
		try
		{
			// Falls back to a read-only handle when a writable one throws SQLException; other
			// exceptions leave s_db unchanged and return false.
			s_db = helper.getWritableDatabase();
		}
		catch (SQLException e)
		{
			s_db = helper.getReadableDatabase();
		}
		catch (Exception e)
		{
			Log.e(TAG, "open():"+e.getMessage());
			return false;
		}
				
		return isOpen();
	}
	
	public boolean isOpen()
	{
		if(s_db == null)
		{
			return false;
		}
		return s_db.isOpen();
	}
	
	public void close()
	{
		// The fields keep their closed objects; isOpen then reports false, so a later open()
		// builds a fresh helper.
		if(s_db != null)
		{
			s_db.close();
		}
		if(helper != null)
		{
			helper.close();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	//	SQL Execute
	//
	///////////////////////////////////////////////////////////////////////////////////
	
	public SQLiteDatabase getSQLDBPointer()
	{
		return s_db;
	}
	
	/**
	 * Any failure, including a null s_db before a successful open, becomes false with the query
	 * logged.
	 */
	public boolean execSQL(String query)
	{
		boolean result = false;
		try
		{
			s_db.execSQL(query);
			result = true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "sql query failed = "+query+"\n"+e.getMessage());
		}
		
		return result;
	}
	
	public void initTable()
	{
		// Only after a successful DELETE is the SQLITE_SEQUENCE entry removed, so any
		// AUTOINCREMENT counter for t_detect restarts at 1.
		if(execSQL("DELETE FROM "+ TABLE_NAME + ";"))
		{
			// Reset primary key...
			initPrimayKey(TABLE_NAME);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	//
	//	Get Query
	//
	/////////////////////////////////////////////////////////////////////////////////
	private void initPrimayKey(String tableName)
	{
		String sql = "DELETE FROM SQLITE_SEQUENCE "
				+ "WHERE name = '" + tableName + "';";
		this.execSQL(sql);
	}
	
	public int getCount(String tablename)
	{
		// COUNT(*) always yields one row, so 0 means either an empty table or a failed query.
		String sql = "SELECT COUNT(*) FROM "+ tablename;
		Cursor cursor = null;
		int count = 0;
		try
		{
			cursor = s_db.rawQuery(sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
		}
		catch(Exception sqle)
		{
			Log.e(TAG, sqle.getMessage());
		}
		finally{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return count;
	}

	public static class Column
	{
		public static final String F_alarm_type = "f_type";
		public static final String F_data = "f_data";
	}
	
	/**
	 * Loads the whole asset, sized by available(), with a single read and stores it under
	 * RECORD_NAME. Returns the new row id, or -1 when reading or inserting fails.
	 */
	public long insertData( String RECORD_NAME, String Path)
	{
		byte[] data = null;
		
		// Load raw data from file...
		try
		{
			InputStream is = context.getAssets().open(Path);
			int length = is.available();
			data = new byte[length];
			is.read(data);
			is.close();
		}
		catch(Exception e)
		{
			return -1;
		}
				
		
		try
		{
		// Create the ContentValues object...
			
			ContentValues cv = new ContentValues();
			cv.put(Column.F_alarm_type, RECORD_NAME);
			cv.put(Column.F_data, data);
			return s_db.insert(TABLE_NAME, null, cv);
		}
		catch( Exception e )
		{
			Log.e(TAG, e.getMessage());
		}
		
		return -1;
		
	}
	
	public void getDetectData(PRJFUNC.Signal signal)
	{
	    int result = PRJFUNC.ConvSignalToInt(signal);
	    if((result < 0) || (result >= PRJFUNC.SIGNAL_NAMES.length) ){
	      return ;
	    }
	    String Type = PRJFUNC.SIGNAL_NAMES[result];
	    
		String[] columns = {    
                                 Column.F_alarm_type, 
                           Column.F_data
		};
		Cursor cursor = null;
		// With no % or _ in Type, LIKE matches the whole name, ignoring ASCII case.
		String where = String.format("f_type LIKE '%s';", Type);
		String Dirpath = SoundEngine.RECORD_DIR + "/" + PRJFUNC.DETECT_TEMP_PATH + "/" + Type;
		try
		{
			cursor = s_db.query(TABLE_NAME, columns, where, null, null, null, null, null);
			cursor.moveToFirst();
			
			int repeat_cnt = 0;
			while(cursor.isAfterLast() == false)
			{
			    cursor.getString(0);
			    
			    byte[] MixData = cursor.getBlob(1);
			    
			    if(repeat_cnt == 0){
			      File dirpath = new File(Dirpath);
			      dirpath.mkdirs();
			    }
			    
			    String DetectPath = Dirpath + "/Detect" + repeat_cnt + ".dat";
			    File file = new File(DetectPath);
			    try (FileOutputStream fos = new FileOutputStream(file)) {
			      fos.write(MixData);
			    }
			    
			    repeat_cnt++;
			    // The count reaches 51 right after Detect50.dat is written, so at most 51 files,
			    // Detect0 to Detect50, are produced, overwriting any files with those names.
			    if(repeat_cnt > 50){
			      break;
			    }
				cursor.moveToNext();
			}
			
		}
		catch(Exception e)
		{
			
			// Errors are only logged, and only when a message exists; files already written stay
			// on disk.
			if((e != null) && (e.getMessage() != null))
			{
				Log.e(TAG, e.getMessage());
			}
		}
		finally
		{

			if( cursor != null )
			{
				cursor.close();
			}
		}
	}
	
	
}
