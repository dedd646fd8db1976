package com.samsung.android.app.scharm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.app.scharm.util.Defines;

/**
 * The band's own step store: one pedometer row per 10-minute slot, in the column order of
 * PedoData.PedometerContent().
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "scharm.db";
    private static final int DB_VERSION = 1;

    private static DbHelper mInstance;

    public static synchronized DbHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Defines.DB_TABLE_PEDOMETER + " ("
                + Defines.PEDOMETER_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Defines.PEDOMETER_COL_DATE + " INTEGER NOT NULL, "
                + Defines.PEDOMETER_COL_STEP + " INTEGER, "
                + Defines.PEDOMETER_COL_WALK_STEP + " INTEGER, "
                + Defines.PEDOMETER_COL_RUN_STEP + " INTEGER, "
                + Defines.PEDOMETER_COL_DISTANCE + " REAL, "
                + Defines.PEDOMETER_COL_CALORIE + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
