/*
 * Stores pedometer readings in the SQLite table "pedometer". AddPedometer keeps one row per date
 * value: a reading whose date is already stored is summed into that row instead of being inserted.
 * getInstance(Context) must run first, since it creates the one shared object and sets the static
 * helper and database handles that every other method uses; getInstance() only returns what
 * already exists. AddPedometer finds the row id by date with getPedometerID, then either inserts
 * or hands over to UpdatePedometer, which re-reads the stored row through GetPedometerByTime. Two
 * methods re-date all rows as a stepped series in _id order and stop early once
 * setConnectStatus(false) clears isConnected.
 */
package com.samsung.android.app.scharm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.sppmgr.util.TimeUtils;
import com.samsung.android.app.scharm.util.PedoData;

public final class DbAccessor{
	// singleton object.
	static public DbAccessor mDbAccessor = null;
	// Log Tag
	public final static String TAG = "DbAccessor";
	
	/**
	 * The helper and both handles are static and shared by every caller; they stay null until
	 * getInstance(Context) runs, so that call must come before any query or write.
	 */
	private static DbHelper db = null;
	public static SQLiteDatabase rDb = null;
	public static SQLiteDatabase rwDb = null;
	
    /**
     * Starts false; the two re-dating loops check it after each row, so it must be set true
     * through setConnectStatus before they can walk the whole table.
     */
    public boolean isConnected = false;
    
    // convert sec to msec.
    private static final long TIME_MULTI_SECOND = 1000;
    // convert min to msec.
    private static final long TIME_MULTI_MINUTE = TIME_MULTI_SECOND * 60;
    // convert hour to msec.
    private static final long TIME_MULTI_HOUR = TIME_MULTI_MINUTE * 60;
    // convert day to msec.
    private static final long TIME_MULTI_DAY = TIME_MULTI_HOUR * 24;
    // convert week to msec.
    public static final long TIME_MULTI_WEEK = TIME_MULTI_DAY * 7;
    
    /**
     * Five weeks in milliseconds: 5 × 604,800,000 = 3,024,000,000, which exceeds the int range and
     * so needs long.
     */
    public static final long TIME_MULTI_5_WEEK = TIME_MULTI_WEEK * 5;
    
	/**
	 * Creates the shared object only once, but on every call fetches the helper again and
	 * reassigns both database handles from it.
	 */
	public static DbAccessor getInstance(Context context){
		if (mDbAccessor == null) {
			mDbAccessor = new DbAccessor();
		}
		db = DbHelper.getInstance(context);
		rwDb = db.getWritableDatabase();
		rDb = db.getReadableDatabase();
		
		return mDbAccessor;
	}
	
	/**
	 * Returns null until getInstance(Context) has run at least once; it never opens anything
	 * itself.
	 */
	public static DbAccessor getInstance(){
		if (mDbAccessor == null) {
			return null;
		}
		return mDbAccessor;
	}
	
	/**
	 * Closes both handles and the helper; the fields still hold the closed handles, so the next
	 * use needs getInstance(Context) to assign fresh ones.
	 */
	public void closeConnections() {
		rDb.close();
		rwDb.close();
		db.close();
	}
	
	//public function
	public long AddPedometer(PedoData pedo) {
		
		// Inserts a new row when no row has this date and returns its id, throwing when insert
		// reports failure with a negative id. Otherwise it adds the counts into the existing row
		// and returns that row's id, whatever UpdatePedometer reports.
		SLog.p(TAG, "Enter AddPedometer");
		
		if (getPedometerID(pedo) == -1) {

			long retValue = rwDb.insert("pedometer", null, pedo.contentValues());
			
			SLog.p(TAG, "Insert Pedometer :: Time Stamp :: " +  pedo.getDate() + "  Step :: " + pedo.getStep() + "  Walk Step :: " + pedo.getWalkStep() + "  Run Step :: " + pedo.getRunStep() + "  Calorie :: " + pedo.getCalorie() + "  Distance :: " + pedo.getDistance());
		
			if (retValue < 0) {
				throw new IllegalStateException("Unable to insert into database");
			}
			
			return retValue;
		}else{
			UpdatePedometer(getPedometerID(pedo), pedo);
			return getPedometerID(pedo);
		}
		
	}
	
	/**
	 * Looks up the stored row by pedo's date, not by id, adds each of pedo's five counts onto it
	 * and writes the sums to the row with the given id; for example, 100 stored steps plus 30
	 * incoming gives 130. Returns true only when exactly one row changed, and false when no row
	 * has that date.
	 */
	public boolean UpdatePedometer(long id, PedoData pedo) {
		
		SLog.p(TAG, "Enter UpdatePedometer");
		
		PedoData prevPedo = GetPedometerByTime(pedo.getDate());
		
		if (prevPedo != null) {
			SLog.p(TAG, "Update Pedometer :: ID :: " + id);
			SLog.p(TAG, "Update Pedometer :: DATE :: " + TimeUtils.TimeToFormat(pedo.getDate()));
			SLog.p(TAG, "Update Pedometer :: Step :: " + pedo.getStep() + "    pre step : " + prevPedo.getStep());
			SLog.p(TAG, "Update Pedometer :: Walk Step :: " + pedo.getWalkStep() + "   pre walk step : " + prevPedo.getWalkStep());
			SLog.p(TAG, "Update Pedometer :: Run Step :: " + pedo.getRunStep() + "    pre run step : " + prevPedo.getRunStep());
			SLog.p(TAG, "Update Pedometer :: Distance :: " + pedo.getDistance() + "    pre distance : " + prevPedo.getDistance());
			SLog.p(TAG, "Update Pedometer :: Calorie :: " + pedo.getCalorie() + "    pre calorie : " + prevPedo.getCalorie());
			
			prevPedo.setStep(prevPedo.getStep() + pedo.getStep());
			prevPedo.setWalkStep(prevPedo.getWalkStep() + pedo.getWalkStep());
			prevPedo.setRunStep(prevPedo.getRunStep() + pedo.getRunStep());
			prevPedo.setCalorie(prevPedo.getCalorie() + pedo.getCalorie());
			prevPedo.setDistance(prevPedo.getDistance() + pedo.getDistance());
			int retValue = rwDb.update("pedometer", prevPedo.contentValues(), "_id = " + id, null);
			if (retValue == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			SLog.p(TAG, "Enter UpdatePedometer  prevPedo == null");
			return false;
		}
	}
	
	/**
	 * Returns column 0 of the first row whose date equals pedo's date, or -1 when none matches or
	 * the query gives no cursor.
	 */
	public long getPedometerID(PedoData pedo) {
		long retValue = -1;
		Cursor cur = rDb.query(
				"pedometer", 
				PedoData.PedometerContent(),
				"date = " + pedo.getDate(), 
				null,
				null,
				null,
				null);
		if (cur != null) {
			if (cur.getCount() != 0) {
				cur.moveToFirst();
				retValue = cur.getLong(0);
				cur.close();
				return retValue;
			} else {
				cur.close();
				return retValue;
			}
		} else {
			return retValue;
		}

	}
    
    /**
     * Returns the stored row for an exact date, or null when there is none; if several rows share
     * that date, moveToLast picks the last one in the sorted result.
     */
    public PedoData GetPedometerByTime(long timeStamp) {
    	PedoData retData = null;
    	String idx = "date = " + timeStamp;
		Cursor cur = rDb.query(
				"pedometer", 
				PedoData.PedometerContent(),
				idx, 
				null,
				null,
				null,
				"date DESC");
		if (cur != null) {
			if (cur.getCount() != 0) {
				// Columns 1 to 6 follow PedoData.PedometerContent(): date, three step counts, then
				// distance and calorie; the constructor takes calorie before distance.
				cur.moveToLast();
				
				retData = new PedoData(
						cur.getLong(1),
						cur.getInt(2),
						cur.getInt(3),
						cur.getInt(4),
					      cur.getFloat(6),
						cur.getFloat(5)); 
				cur.close();
			} else {
				cur.close();
				return null;
			}
		} else {
			return null;
		}
		
    	
    	return retData;

    }
    
	/**
	 * Returns every row ordered by _id, or null for an empty table; a returned cursor is left open
	 * for the caller to close.
	 */
	public Cursor getAllPedoData() {
		Cursor result = rDb.query("pedometer",
				PedoData.PedometerContent(),
				null, null, 
				null, 
				null, 
				"_id");
		if (result != null) {
			if (result.getCount() != 0) {
				return result;
			} else {
				result.close();
				return null;
			}
		} else {
			return null;
		}
	}
    
	
	/**
	 * Rewrites the date of every row so the rows form a series ending at dateTime: with ids 1, 2
	 * and 3, row 3 gets dateTime, row 2 gets getTimeMinus10mins(dateTime) and row 1 gets that
	 * function applied twice. Returns false only when the query yields no cursor; an early stop
	 * still returns true.
	 */
	public boolean UpdateAllTimeSlot(long dateTime) {
		SLog.p(TAG, "UpdateAllTimeSlot enter!! ");
		Long dateLong = dateTime;

		Cursor cursor = rwDb.query("pedometer", new String[] { "_id", "date" }, null,
				null, null, null, "_id");

		ContentValues values = new ContentValues();
		int db_id, time_size;
		
		if (cursor == null) {
			return false;
		}
		
		time_size = cursor.getCount();
		// Rows are read in insertion order, so the newest row gets dateTime.
		cursor.moveToLast();

		for (int i = time_size - 1; i >= 0; i--) {
			values.put("date", dateLong);
			db_id = cursor.getInt(cursor.getColumnIndex("_id"));
			rwDb.update("pedometer", values, "_id = " + db_id, null);
			cursor.moveToPrevious();
			dateLong = ConvertUtils.getTimeMinus10mins(dateLong);
			values.clear();
			
			// Checked after the update, so at least one row is re-dated even when already
			// disconnected, and rows not yet reached keep their old dates.
			if ( !isConnected ) {
				SLog.c(TAG, "UpdateAllTimeSlot - stopped by disconnection");
				// If disconnected, stop migration of database.
				break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return true;
	}
	
	/**
	 * True when the table holds at least one row; it counts rows without reading their values.
	 */
	public boolean isDataExist() {
		boolean isDataExist = false;
		
		Cursor cursor = rwDb.query("pedometer", new String[] { "_id", "date" }, null,
				null, null, null, null);
		if (cursor == null) {
			return false;
		} else {
			int size = cursor.getCount();
			SLog.p(TAG, "isDataExist - size = " + size);
			if (cursor != null) {
				cursor.close();
			}
			
			if ( size > 0 ) {
				isDataExist = true;
			}
		}
		
		return isDataExist;
	}
	
	/**
	 * Same walk as UpdateAllTimeSlot but forward: the row with the lowest _id gets dateTime, and
	 * each later row gets getTimePlus10mins applied to the previous row's date.
	 */
	public boolean UpdateAllTimeSlotForLowBatt(long dateTime) {
		SLog.p(TAG, "UpdateAllTimeSlotForLowBatt enter!! ");
		Long dateLong = dateTime;

		Cursor cursor = rwDb.query("pedometer", new String[] { "_id", "date" }, null,
				null, null, null, "_id");
		
		ContentValues values = new ContentValues();
		int db_id, time_size;
		
		if (cursor == null) {
			return false;
		}
		
		time_size = cursor.getCount();
		cursor.moveToFirst();
		
		for (int i = 0; i < time_size; i++) {
			values.put("date", dateLong);
			db_id = cursor.getInt(cursor.getColumnIndex("_id"));
			rwDb.update("pedometer", values, "_id = " + db_id, null);
			cursor.moveToNext();
			dateLong = ConvertUtils.getTimePlus10mins(dateLong);
			values.clear();
			
			if ( !isConnected ) {
				SLog.c(TAG, "UpdateAllTimeSlotForLowBatt - stopped by disconnection");
				// If disconnected, stop migration of database.
				break;
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		return true;
	}
	
	/**
	 * Deletes every pedometer row; an already empty table deletes zero rows and is logged as a
	 * failure.
	 */
	public void resetDataBase() {
        long result_db = rwDb.delete("pedometer", null, null);
        SLog.p(TAG, new StringBuilder().append("Delete database ").append(result_db > 0 ? "success" : "fail").toString());
	}
	
	/**
	 * Lets outside code allow the re-dating loops to run or stop them after their current row.
	 */
	public void setConnectStatus(boolean connect) {
		isConnected = connect;
	}
}
