/*
 * Keeps one pedometer row per ten-minute slot in the table opened by SHealthDbHelper. AddPedometer
 * folds each incoming record into its slot's row, inserting the row on the slot's first record.
 * The two getPedometerInfo forms read rows back through the shared query method as PedometerInfo
 * objects, whose end time is derived from the slot start. resetDataBase prunes rows by slot time.
 * One lazily built instance holds the helper, and every public method locks on that instance, so
 * the read-then-write in AddPedometer cannot interleave with another call.
 */
package com.samsung.android.app.scharm.health.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.structure.Pedometer;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.util.SHealthConverter;
import com.samsung.android.app.scharm.health.util.SHealthDefines;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Reads and writes the pedometer rows kept for S Health. A row stands for one ten-minute slot; a
 * record for a slot that is already stored updates that row. Methods are synchronized because
 * sync batches are stored from parallel threads.
 */
public class SHealthDbAccessor {

    private static final String TAG = "SHealthDbAccessor";
    /**
     * Length of one slot in milliseconds, 600,000. query uses it to give each row an end time just
     * before the next slot begins.
     */
    private static final long SLOT_LENGTH = 10 * 60 * 1000L;

    /**
     * Columns that query reads, in this order. query reads them by index (0 uuid, 1 slot start,
     * through 9 update time), so reordering this array means changing the getters there too.
     */
    private static final String[] COLUMNS = {
            SHealthDefines.DB_COLUMN_UUID,
            SHealthDefines.DB_COLUMN_TIME,
            SHealthDefines.DB_COLUMN_STEP,
            SHealthDefines.DB_COLUMN_RUN,
            SHealthDefines.DB_COLUMN_WALK,
            SHealthDefines.DB_COLUMN_CALORIE,
            SHealthDefines.DB_COLUMN_DISTANCE,
            SHealthDefines.DB_COLUMN_UTC_TIME,
            SHealthDefines.DB_COLUMN_CREATE_TIME,
            SHealthDefines.DB_COLUMN_UPDATE_TIME
    };

    /**
     * Built on the first getInstance call and guarded by the class lock there.
     */
    private static SHealthDbAccessor mInstance = null;

    private SHealthDbHelper mHelper;

    private SHealthDbAccessor(Context context) {
        mHelper = SHealthDbHelper.getInstance(context);
    }

    /**
     * Only the first call's context builds the instance; later calls return the same object
     * whatever context they pass.
     */
    public static SHealthDbAccessor getInstance(Context context) {
        synchronized (SHealthDbAccessor.class) {
            if (mInstance == null) {
                mInstance = new SHealthDbAccessor(context);
            }
        }
        return mInstance;
    }

    /**
     * Stores the record in its ten-minute slot, stamped with the sync completion time. When the
     * slot is already stored, the new counts (the band sends only the steps it has not sent yet)
     * are added onto its counts and its update time moves on; the uuid and created time stay.
     *
     * @return the row id, or -1 on failure
     */
    public synchronized long AddPedometer(Pedometer pedometer, long syncCompletedTime) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Every record is keyed by its slot start as given by SHealthConverter.getSlotTime, so two
        // records whose times fall in one slot share one row.
        long slotTime = SHealthConverter.getSlotTime(pedometer.getTime());

        // These values serve the insert path as they stand; on the update path the count columns
        // are overwritten below with sums.
        ContentValues values = new ContentValues();
        values.put(SHealthDefines.DB_COLUMN_STEP, pedometer.getStep());
        values.put(SHealthDefines.DB_COLUMN_RUN, pedometer.getRunStep());
        values.put(SHealthDefines.DB_COLUMN_WALK, pedometer.getWalkStep());
        values.put(SHealthDefines.DB_COLUMN_CALORIE, pedometer.getCalorie());
        values.put(SHealthDefines.DB_COLUMN_DISTANCE, pedometer.getDistance());
        values.put(SHealthDefines.DB_COLUMN_UPDATE_TIME, syncCompletedTime);

        String[] args = {String.valueOf(slotTime)};
        // Looks for an existing row for the slot, fetching only the id and the count columns,
        // since only those are needed to build the sums.
        Cursor cursor = db.query(SHealthDefines.DB_TABLE_NAME, new String[]{SHealthDefines.DB_COLUMN_ID,
                        SHealthDefines.DB_COLUMN_STEP, SHealthDefines.DB_COLUMN_RUN, SHealthDefines.DB_COLUMN_WALK,
                        SHealthDefines.DB_COLUMN_CALORIE, SHealthDefines.DB_COLUMN_DISTANCE},
                SHealthDefines.DB_COLUMN_TIME + " = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Example: a stored step count of 120 and an incoming 30 leave 150 in the row;
                // calorie and distance are summed as floats the same way. The update leaves uuid,
                // slot, offset and create time alone because values carries none of those columns.
                long id = cursor.getLong(0);
                values.put(SHealthDefines.DB_COLUMN_STEP, cursor.getInt(1) + pedometer.getStep());
                values.put(SHealthDefines.DB_COLUMN_RUN, cursor.getInt(2) + pedometer.getRunStep());
                values.put(SHealthDefines.DB_COLUMN_WALK, cursor.getInt(3) + pedometer.getWalkStep());
                values.put(SHealthDefines.DB_COLUMN_CALORIE, cursor.getFloat(4) + pedometer.getCalorie());
                values.put(SHealthDefines.DB_COLUMN_DISTANCE, cursor.getFloat(5) + pedometer.getDistance());
                SLog.d(TAG, "AddPedometer - update slot " + SHealthConverter.TimeToFormat(slotTime));
                db.update(SHealthDefines.DB_TABLE_NAME, values, SHealthDefines.DB_COLUMN_ID + " = ?",
                        new String[]{String.valueOf(id)});
                // The early return still closes the cursor through the finally block.
                return id;
            }
        } finally {
            cursor.close();
        }

        // Only a new slot gets a random uuid and a create time; this class never changes them
        // afterwards.
        values.put(SHealthDefines.DB_COLUMN_UUID, UUID.randomUUID().toString());
        values.put(SHealthDefines.DB_COLUMN_TIME, slotTime);
        // Stores the default zone's offset from UTC in milliseconds at the slot time, for example
        // 32,400,000 for a zone nine hours ahead; query hands it back as the time offset.
        values.put(SHealthDefines.DB_COLUMN_UTC_TIME, (long) TimeZone.getDefault().getOffset(slotTime));
        values.put(SHealthDefines.DB_COLUMN_CREATE_TIME, syncCompletedTime);
        SLog.d(TAG, "AddPedometer - insert slot " + SHealthConverter.TimeToFormat(slotTime));
        // insert returns the new row id, or -1 when SQLite rejects the row.
        return db.insert(SHealthDefines.DB_TABLE_NAME, null, values);
    }

    /**
     * All rows, oldest slot first.
     */
    public synchronized ArrayList<PedometerInfo> getPedometerInfo() {
        // A null selection means no WHERE clause, so every row is read.
        return query(null, null);
    }

    /**
     * The rows updated after the last sync time, oldest slot first.
     */
    public synchronized ArrayList<PedometerInfo> getPedometerInfo(long lastSyncTime) {
        // The comparison is strict, so a row whose update time equals lastSyncTime is not
        // returned.
        return query(SHealthDefines.DB_COLUMN_UPDATE_TIME + " > ?", new String[]{String.valueOf(lastSyncTime)});
    }

    /**
     * Clears the rows of the slots before the given time; 0 (or less) clears every row.
     */
    public synchronized void resetDataBase(long time) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        // Zero or less deletes with no WHERE clause. Otherwise only rows whose slot start is
        // strictly below time go, so the slot that starts exactly at time stays.
        if (time <= 0) {
            count = db.delete(SHealthDefines.DB_TABLE_NAME, null, null);
        } else {
            count = db.delete(SHealthDefines.DB_TABLE_NAME, SHealthDefines.DB_COLUMN_TIME + " < ?",
                    new String[]{String.valueOf(time)});
        }
        SLog.d(TAG, "resetDataBase - " + time + " , deleted " + count);
    }

    private ArrayList<PedometerInfo> query(String selection, String[] selectionArgs) {
        ArrayList<PedometerInfo> infos = new ArrayList<PedometerInfo>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Sorted by slot start ascending, which gives both getPedometerInfo forms their
        // oldest-first order.
        Cursor cursor = db.query(SHealthDefines.DB_TABLE_NAME, COLUMNS, selection, selectionArgs, null, null,
                SHealthDefines.DB_COLUMN_TIME + " ASC");
        try {
            // The cursor starts before the first row, so moveToNext visits every row; an empty
            // result gives an empty list, not null.
            while (cursor.moveToNext()) {
                long time = cursor.getLong(1);
                PedometerInfo info = new PedometerInfo();
                info.setUuid(cursor.getString(0));
                info.setStartTime(time);
                // The end is the last millisecond of the slot: a slot starting at 0 ends at
                // 599,999.
                info.setEndTime(time + SLOT_LENGTH - 1);
                info.setStepCount(cursor.getInt(2));
                info.setRunStep(cursor.getInt(3));
                info.setWalkStep(cursor.getInt(4));
                info.setCalorie(cursor.getFloat(5));
                info.setDistance(cursor.getFloat(6));
                info.setTimeOffset(cursor.getLong(7));
                info.setCreateTime(cursor.getLong(8));
                info.setUpdateTime(cursor.getLong(9));
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }
}
