/*
 * Exposes one connection-state table of five text columns through a content provider for read-only
 * queries; writes come only from updateConnectionStatus, which rewrites every row and notifies
 * listeners on the provider URI. The platform builds the provider with the no-argument constructor
 * and gets a lazily created helper on first query. The three-argument constructor opens the
 * database at once, so the table and its single default row are created with that instance's model
 * and device names.
 */
package com.samsung.android.app.scharm.health.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;

import com.samsung.android.app.scharm.debug.SLog;

import java.util.HashMap;

/**
 * This SHealthProvider provides user connection state (whether smart watch is paired with S health or not)
 */


public class SHealthProvider extends ContentProvider {
    private final String TAG = "SHealthProvider";
    private final String DB_NAME = "scharm_cp.db";
    private final String TABLE_NAME = "connection_state";
    private final String TABLE_KEY = "key";
    private final String TABLE_VALUE = "value";
    private final String KEY_CONNECTED = "connectionStatus";
    private final String KEY_DEVICE_ID = "deviceId";
    private final String KEY_PKG_NAME = "packageName";
    private final String KEY_MODEL_NUMBER = "modelNumber";
    private final String KEY_MODEL_NAME = "modelName";
    /**
     * Connection state is stored as text: "1" for disconnected, "2" for connected.
     */
    private final String VALUE_DISCONNECTED = "1";
    private final String VALUE_CONNECTED = "2";
    private Context mContext;
    private DatabaseHelper mHelper;
    /**
     * Copied into the model-number and model-name columns; null on an instance built with the
     * no-argument constructor.
     */
    private String MODEL_NAME;
    private String DEVICE_NAME;

    public SHealthProvider() {
    }
    /**
     * Opening a writable database in init() forces DatabaseHelper.onCreate to run on first use, so
     * the default row is written with the names passed here.
     */
    public SHealthProvider(Context context, String modelName, String deviceName) {
        SLog.p(TAG, "SHealthProvider init - " + modelName + " , " + deviceName);
        mContext = context;
        MODEL_NAME = modelName;
        DEVICE_NAME = deviceName;
        init();
    }

    private void init() {
        SLog.p(TAG, "init()");
        mHelper = new DatabaseHelper(mContext);
        mHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Lazy creation for the platform-built instance, whose mHelper is null until the first query;
     * uses getContext() because mContext is set only by the other constructor.
     */
    private DatabaseHelper getDataBaseHelper() {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(getContext());
        }
        return mHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String selection, String[] selectionArgs, String s2) {
        SQLiteDatabase sqlDB = getDataBaseHelper().getReadableDatabase();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(TABLE_NAME);
        // Strict mode together with the identity projection map limits callers to the five known
        // columns; a null projection returns all mapped columns.
        sqlBuilder.setStrict(true);

        HashMap<String, String> queryProjection = new HashMap<>();
        queryProjection.put(KEY_CONNECTED, KEY_CONNECTED);
        queryProjection.put(KEY_DEVICE_ID, KEY_DEVICE_ID);
        queryProjection.put(KEY_PKG_NAME, KEY_PKG_NAME);
        queryProjection.put(KEY_MODEL_NUMBER, KEY_MODEL_NUMBER);
        queryProjection.put(KEY_MODEL_NAME, KEY_MODEL_NAME);

        sqlBuilder.setProjectionMap(queryProjection);

        return sqlBuilder.query(sqlDB, strings, selection, selectionArgs, null, null,
                s2);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    /**
     * Uses mHelper and mContext directly, so it must be called on an instance built with the
     * three-argument constructor.
     */
    public void updateConnectionStatus(boolean isConnected, String deviceID){
        SLog.d(TAG, "updateConnectionStatus - "+isConnected + " , "+deviceID);
        SQLiteDatabase cp_db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(isConnected){
            values.put(KEY_CONNECTED,VALUE_CONNECTED);
        }
        else{
            values.put(KEY_CONNECTED,VALUE_DISCONNECTED);
        }
        values.put(KEY_DEVICE_ID, deviceID);
        values.put(KEY_PKG_NAME,"com.samsung.android.app.scharm");
        values.put(KEY_MODEL_NUMBER,MODEL_NAME);
        values.put(KEY_MODEL_NAME,DEVICE_NAME);
        // UPDATE table values WHERE columns... no columns, so update all
        cp_db.update(TABLE_NAME, values, null, null);

        Uri observerUri = Uri.parse("content://com.samsung.android.app.scharm.health.SHealthProvider");
        ContentObserver contentObserver = new ContentObserver(new Handler(mContext.getApplicationContext().getMainLooper())) {
        };
        // Tells observers registered on the provider URI to re-query; the new observer is passed
        // only as the originator of the change.
        mContext.getContentResolver().notifyChange(observerUri, contentObserver);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so a version bump would keep the existing
            // table as is.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("CREATE TABLE ").append(TABLE_NAME).append("(");
            stringBuilder.append(KEY_CONNECTED).append(" TEXT ").append(", ");
            stringBuilder.append(KEY_DEVICE_ID).append(" TEXT ").append(", ");
            stringBuilder.append(KEY_PKG_NAME).append(" TEXT ").append(", ");
            stringBuilder.append(KEY_MODEL_NUMBER).append(" TEXT ").append(", ");
            stringBuilder.append(KEY_MODEL_NAME).append(" TEXT ").append(") ");
            db.execSQL(stringBuilder.toString());
            ContentValues cv = new ContentValues();
            // The device ID starts empty and the state disconnected until the first
            // updateConnectionStatus call.
            cv.put(KEY_CONNECTED,VALUE_DISCONNECTED);
            cv.put(KEY_DEVICE_ID, "");
            cv.put(KEY_PKG_NAME,"com.samsung.android.app.scharm");
            cv.put(KEY_MODEL_NUMBER,MODEL_NAME);
            cv.put(KEY_MODEL_NAME,DEVICE_NAME);
            // insert returns the new row ID or -1 on failure, which the log below reports as
            // success or fail.
            long insertAck = db.insert(TABLE_NAME, null, cv);
           SLog.p(TAG,"onCreate DB : insert result = "+((insertAck>0)?"succes":"fail"));
            SLog.p(TAG,"[1] [ ] "+"["+"com.samsung.android.app.scharm"+"] "+"["+MODEL_NAME+"]"+"["+DEVICE_NAME+"]");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        }
    }
}
