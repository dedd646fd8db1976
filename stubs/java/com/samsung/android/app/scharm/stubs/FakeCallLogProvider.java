// STAND-IN for the phone's call log provider (authority call_log).
package com.samsung.android.app.scharm.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's call log provider (authority "call_log"), for Robolectric tests:
 * register it with Robolectric.setupContentProvider(FakeCallLogProvider.class, CallLog.AUTHORITY).
 * It keeps the rows inserted into CallLog.Calls.CONTENT_URI (columns type and date) in memory,
 * answers a query with those rows ordered by date as the sort order asks ("date DESC" or
 * "date ASC"), refuses a "limit" in the sort order as the platform provider does from Android 11
 * on, and notifies the observers of the calls URI after each insert.
 */
public class FakeCallLogProvider extends ContentProvider {
    private final List<long[]> mRows = new ArrayList<long[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long[] row = {values.getAsLong(CallLog.Calls.TYPE), values.getAsLong(CallLog.Calls.DATE)};
        mRows.add(row);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, String.valueOf(mRows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and its arguments are ignored here, unlike the platform provider,
        // which applies them.
        List<long[]> rows = new ArrayList<long[]>(mRows);
        String sort = sortOrder == null ? "" : sortOrder.toLowerCase(Locale.US);
        if (sort.contains("limit")) {
            throw new IllegalArgumentException("Invalid token LIMIT");
        }
        final boolean descending = sort.contains("desc");
        Collections.sort(rows, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return descending ? Long.compare(b[1], a[1]) : Long.compare(a[1], b[1]);
            }
        });
        MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.TYPE, CallLog.Calls.DATE});
        for (long[] row : rows) {
            cursor.addRow(new Object[]{row[0], row[1]});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return CallLog.Calls.CONTENT_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection is ignored and every row deleted, unlike the platform provider.
        int count = mRows.size();
        mRows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
