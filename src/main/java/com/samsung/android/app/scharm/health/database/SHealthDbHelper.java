/*
 * Creates and opens the SQLite file holding the pedometer table, with one shared helper per
 * process. getInstance builds that helper from the application context, so holding it does not
 * keep a caller's own context alive. onCreate builds the table on first open: an autoincrement id,
 * the uuid, the slot start and zone offset, the counts as INTEGER, calorie and distance as REAL,
 * and the create and update times. The schema stands at version 1.
 */
package com.samsung.android.app.scharm.health.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.util.SHealthDefines;

/**
 * Opens "scharm_health.db", the database of pedometer rows kept for S Health (the file
 * DebugDbExport copies). One row per ten-minute slot; the column names are those of SHealthDefines.
 */
public class SHealthDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "SHealthDbHelper";
    private static final String DB_NAME = "scharm_health.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher.
     */
    private static final int DB_VERSION = 1;

    private static SHealthDbHelper mInstance = null;

    private SHealthDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static SHealthDbHelper getInstance(Context context) {
        synchronized (SHealthDbHelper.class) {
            if (mInstance == null) {
                mInstance = new SHealthDbHelper(context.getApplicationContext());
            }
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SLog.p(TAG, "onCreate - " + SHealthDefines.DB_TABLE_NAME);
        // The column types match how SHealthDbAccessor reads them: getInt for counts, getFloat for
        // calorie and distance, getLong for times.
        db.execSQL("CREATE TABLE " + SHealthDefines.DB_TABLE_NAME + " ("
                + SHealthDefines.DB_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SHealthDefines.DB_COLUMN_UUID + " TEXT, "
                + SHealthDefines.DB_COLUMN_TIME + " INTEGER, "
                + SHealthDefines.DB_COLUMN_UTC_TIME + " INTEGER, "
                + SHealthDefines.DB_COLUMN_STEP + " INTEGER, "
                + SHealthDefines.DB_COLUMN_RUN + " INTEGER, "
                + SHealthDefines.DB_COLUMN_WALK + " INTEGER, "
                + SHealthDefines.DB_COLUMN_CALORIE + " REAL, "
                + SHealthDefines.DB_COLUMN_DISTANCE + " REAL, "
                + SHealthDefines.DB_COLUMN_CREATE_TIME + " INTEGER, "
                + SHealthDefines.DB_COLUMN_UPDATE_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
