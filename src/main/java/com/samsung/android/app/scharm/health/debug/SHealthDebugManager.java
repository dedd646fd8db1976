/*
 * Singleton that listens to the charm manager and the health parser, turns their events into
 * notifications for registered debug event handlers, and offers read helpers over the local
 * pedometer table. Parser callbacks drive most of the work. A received debug profile is unwrapped
 * from JSON, Base64 and gzip, and its user-profile entries are written to the "shealth_debug"
 * shared preferences. A finished insert reloads all pedometer rows and pushes them to the handlers
 * as a Bundle. The inner DbAccessor holds one readable database handle and builds PedometerInfo
 * lists, either for every row or for one local calendar day. The private constructor runs init
 * before any public method can be called, and deinit detaches both callbacks.
 */
package com.samsung.android.app.scharm.health.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.database.SHealthDbAccessor;
import com.samsung.android.app.scharm.health.database.SHealthDbHelper;
import com.samsung.android.app.scharm.health.parser.ISHealthParser;
import com.samsung.android.app.scharm.health.parser.SHealthParser;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.util.SHealthConverter;
import com.samsung.android.app.scharm.manager.ISCharmManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.PedoData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is kept per process, and the Context passed on the first getInstance call serves
 * that instance for preference and database access for its whole life.
 */
public class SHealthDebugManager {
    private final String TAG                 = "SHealthDebugManager";

    private Context mContext;
    private SCharmManager mSCharmManager;
    /**
     * Dispatches invokeSelfListener calls to the handlers registered through addEventHandler.
     */
    private DebugEventManager mEventHandlerManager;
    private SHealthParser mParser;
    private SHealthDbAccessor mAccessor;
    /**
     * Inner reader over the pedometer table; mAccessor is the shared database accessor and is used
     * here only for resets.
     */
    private DbAccessor mDbAccessor;

    private static SHealthDebugManager mInstance  = null;

    private SHealthDebugManager(Context context) {
        mContext = context;
        init();
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls build only one instance.
     * Later calls ignore their context argument and return the first instance.
     */
    public static SHealthDebugManager getInstance(Context context) {
        synchronized (SHealthDebugManager.class) {
            if (mInstance == null) {
                mInstance = new SHealthDebugManager(context);
            }
        }
        return mInstance;
    }

    /**
     * Registration is delegated to DebugEventManager. Listeners added here receive the
     * invokeSelfListener notifications issued by the parser callback and by notifyToDebugView.
     */
    public void addEventHandler(DebugBaseEventHandler self, IDebugEventListener listener) {
        // Set listener for Self EventHandler
        mEventHandlerManager.add(self, listener);
    }

    public void removeEventHandler(DebugBaseEventHandler self) {
        mEventHandlerManager.remove(self);
    }

    /**
     * Wires both event sources and builds the two database helpers. DbAccessor opens a readable
     * database in its own constructor, so the helper singleton must be obtainable at this point.
     */
    private void init() {
        SLog.p(TAG, "Init SHealthDebugManager");

        // Set callback for listener of SCharmManager
        mSCharmManager = SCharmManager.getInstance(mContext);
        mSCharmManager.registerCallback(mHealthCallback);

        // Set callback for listener of SHealthParser
        mParser = SHealthParser.getInstance(mContext);
        mParser.registerCallback(mParserCallback);

        mEventHandlerManager = new DebugEventManager();

        mDbAccessor  = new DbAccessor();
        mAccessor    = SHealthDbAccessor.getInstance(mContext);

    }

    /**
     * Only detaches the two callbacks; the handler list, the database handle and the singleton
     * reference stay as they are.
     */
    public void deinit() {
        SLog.p(TAG, "deinit SHealthSyncManager");
        if(mSCharmManager != null) {
            mSCharmManager.unregisterCallback(mHealthCallback);
        }
        if(mParser != null) {
            mParser.unregisterCallback(mParserCallback);
        }
    }



    /**
     * Receives health events from SCharmManager; only sync failures are logged.
     */
    private ISCharmManager.HealthCallback mHealthCallback = new ISCharmManager.HealthCallback() {


        @Override
        public void syncFailed(int errorCode) {
            SLog.p(TAG, "Sync Failed - "+errorCode);
        }

        @Override
        public void syncCompleted(ArrayList<PedoData> values, long lastSyncTime) {

        }

        @Override
        public void connectionStatusChagned(int status, String message) {

        }

        @Override
        public void firstConnected(String message) {

        }
    };

    /**
     * It will be called when receiving the callback event of SHealth parser
     */
    private ISHealthParser.Callback mParserCallback = new ISHealthParser.Callback() {

        // Forwards sync success to the registered handlers as a fixed pair of codes, with no data
        // attached.
        @Override
        public void onSyncSuccessResponseReceived() {
            mEventHandlerManager.invokeSelfListener(3, 5);
        }


        // Expects UTF-8 JSON whose "body" field holds Base64 text of gzip-compressed JSON. The
        // decompressed object maps keys to strings, and each string is itself a JSON array of
        // single-key objects. Only the array stored under "com.samsung.health.user_profile" is
        // copied into preferences.
        @Override 
        public void onDebugProfileReceived(byte[] data) {
            SLog.p(TAG, "onDebugProfileReceived");
            // A null payload is only logged, and no preference changes.
            if(data != null) {
                try {
                    JSONObject jObject = new JSONObject(new String(data, "UTF-8"));
                    String value = jObject.getString("body");
                    // body is Base64 encoded gzip data
                    byte[] byteDoubleC = Base64.decode(value.getBytes(), Base64.NO_WRAP);
                    // An IOException while inflating returns an empty string. The JSONObject
                    // constructor below then throws, control lands in the JSONException handler,
                    // and nothing is stored.
                    String receiverDebugProfileData = decompressedByteToString(byteDoubleC);
                    JSONObject  debugProfileData = new JSONObject(receiverDebugProfileData);
                    ArrayList<JSONArray> debugProfileDataArray = new ArrayList<JSONArray>();
                    Iterator keyIter = debugProfileData.keys();
                    while(keyIter.hasNext()) {
                        // getString returns the raw string value. Wrapping it in a one-element
                        // array means each list entry, including the one used below, has length
                        // one.
                        String packageNmae = debugProfileData.getString((String)keyIter.next());
                        JSONArray jArray = new JSONArray();
                        jArray.put(packageNmae);
                        debugProfileDataArray.add(jArray);
                    }
                    // Only the value of the first key in the decompressed object is used, and any
                    // other keys are ignored. An object with no keys leaves the list empty, so
                    // nothing is stored.
                    if(debugProfileDataArray.isEmpty()) {
                        SLog.c(TAG, "debug profile is empty");
                        return;
                    }
                    JSONArray dpfofile =  debugProfileDataArray.get(0);
                    int length = dpfofile.length();
                    JSONArray values = null;
                    // Each entry holds exactly one string, so this outer loop runs once; that
                    // string is parsed as a JSON array of objects.
                    for(int i = 0; i < length; i++) {
                        String profile = dpfofile.getString(i);
                        JSONArray jP = new JSONArray(profile);
                        int profileNum = jP.length();
                        for(int j = 0; j < profileNum; j++) {
                            JSONObject p = jP.getJSONObject(j);
                            Iterator k = p.keys();
                            // Only the first key of each object is checked. When several objects
                            // carry the user-profile key, the last one wins because values is
                            // overwritten.
                            String key2 = (String) k.next();
                            if(key2.equals("com.samsung.health.user_profile")) {
                                values = p.getJSONArray(key2);
                            }
                        }

                    }
                    // If no user-profile array was found, the preferences are left untouched. Mode
                    // 0 is the private mode. Every write goes through one editor, so all fields
                    // land together in the single commit at the end.
                    if(values != null) {
                        SharedPreferences pref = mContext.getSharedPreferences("shealth_debug", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        for(int i = 0; i < values.length(); i++) {
                            String profile = values.getString(i);
                            // Each element is a JSON string describing one field. It holds a "key"
                            // plus a typed value under text_value, float_value or int_value,
                            // depending on the field.
                            JSONObject jP = new JSONObject(profile);
                            String key = jP.getString("key");
                            // Keys are matched ignoring case and stored under fixed lowercase
                            // preference names; keys not listed here are skipped without error. A
                            // missing value field throws JSONException, which leaves the loop
                            // before commit, so none of the earlier fields are saved either.
                            if(key.equalsIgnoreCase("country")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("country", value2);
                                SLog.p(TAG, "Receive Profile Data :: country :: "+value2);
                            } else if(key.equalsIgnoreCase("image")) {
                                // image is ignored
                            } else if(key.equalsIgnoreCase("disclosure")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("disclosure", value2);
                                SLog.p(TAG, "Receive Profile Data :: disclosure :: "+value2);
                            } else if(key.equalsIgnoreCase("name")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("name", value2);
                                SLog.p(TAG, "Receive Profile Data :: name :: "+value2);
                            } else if(key.equalsIgnoreCase("gender")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("gender", value2);
                                SLog.p(TAG, "Receive Profile Data :: gender :: "+value2);
                            } else if(key.equalsIgnoreCase("weight")) {
                                // Narrowed from double to float because preferences store it with
                                // putFloat, so precision beyond float is dropped.
                                float value3 = (float) jP.getDouble("float_value");
                                editor.putFloat("weight", value3);
                                SLog.p(TAG, "Receive Profile Data :: weight :: "+value3);
                            } else if(key.equalsIgnoreCase("weight_unit")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("weight_unit", value2);
                                SLog.p(TAG, "Receive Profile Data :: weight_unit :: "+value2);
                            } else if(key.equalsIgnoreCase("height")) {
                                float value3 = (float) jP.getDouble("float_value");
                                editor.putFloat("height", value3);
                                SLog.p(TAG, "Receive Profile Data :: height :: "+value3);
                            } else if(key.equalsIgnoreCase("height_unit")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("height_unit", value2);
                                SLog.p(TAG, "Receive Profile Data :: height_unit :: "+value2);
                            } else if(key.equalsIgnoreCase("birth_date")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("birth_date", value2);
                                SLog.p(TAG, "Receive Profile Data :: birth_date :: "+value2);
                            } else if(key.equalsIgnoreCase("activity_type")) {
                                // getInt throws JSONException if int_value is absent or not
                                // numeric.
                                int value2 = jP.getInt("int_value");
                                editor.putInt("activity_type", value2);
                                SLog.p(TAG, "Receive Profile Data :: activity_type :: "+value2);
                            } else if(key.equalsIgnoreCase("distance_unit")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("distance_unit", value2);
                                SLog.p(TAG, "Receive Profile Data :: distance_unit :: "+value2);
                            } else if(key.equalsIgnoreCase("temperature_unit")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("temperature_unit", value2);
                                SLog.p(TAG, "Receive Profile Data :: temperature_unit :: "+value2);
                            } else if(key.equalsIgnoreCase("blood_glucose_unit")) {
                                String value2 = jP.getString("text_value");
                                editor.putString("blood_glucose_unit", value2);
                                SLog.p(TAG, "Receive Profile Data :: blood_glucose_unit :: "+value2);
                            } 

                        }
                        // commit writes synchronously on the calling thread, and its boolean
                        // result is not checked.
                        editor.commit();
                    }

                    
                } catch (UnsupportedEncodingException e) {
                    // Encoding errors and malformed JSON are only printed. The callback then
                    // returns normally without notifying handlers.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                SLog.c(TAG, "data is null");
            }

        }

        @Override
        public void onSyncDataReceived(Profile profile, int packageType, long deviceTime, long serverTime) {
        }

        @Override
        public void onErrorReceived(String errorCode, String errorSource, String message) {
        }

        @Override
        public void onDataParsingError(String errorMsg, int packageType) {
        }

        @Override
        public void onRequestDataReceived(int packageType, long serverTime) {
        }

        // Reports the timeout to handlers with the same first code as the sync success event and a
        // different second code.
        @Override
        public void onSendDataTimeout() {
            mEventHandlerManager.invokeSelfListener(3, 8);
        }

        @Override
        public void onDataResponseReceived() {
        }

        // After the parser has inserted new data, the full pedometer table is reloaded (search
        // time 0) and pushed to handlers.
        @Override
        public void onInsertDataFinished() {

            notifyToDebugView(mDbAccessor.getPedometerInfo(0));
        }

        @Override
        public void onCheckStatusReceived(int connectedDevice) {
        }

        @Override
        public void onCheckStatusResponseReceived() {
        }
    };

    /**
     * Splits each PedometerInfo into five parallel lists, so index i across uuid, time, step, run
     * and walk describes the same row. An empty input still sends a Bundle of five empty lists.
     * The Bundle travels as Message.obj under the fixed code 2.
     */
    private void notifyToDebugView(ArrayList<PedometerInfo> infos) {
        SLog.p(TAG, "notifyToDebugView - "+infos.size());
        ArrayList<String> uuidArray = new ArrayList<String>();
        ArrayList<String> timeArray = new ArrayList<String>();
        ArrayList<Integer> stepArray = new ArrayList<Integer>();
        ArrayList<Integer> runArray = new ArrayList<Integer>();
        ArrayList<Integer> walkArray = new ArrayList<Integer>();

        int count = infos.size();
        for(int i = 0; i < count; i++) {
            uuidArray.add(infos.get(i).getUuid());
            // Only the start time is formatted for display; end time, distance and calorie are not
            // forwarded.
            timeArray.add(SHealthConverter.TimeToFormatDebugView(infos.get(i).getStartTime()));
            stepArray.add(infos.get(i).getStepCount());
            runArray.add(infos.get(i).getRunStep());
            walkArray.add(infos.get(i).getWalkStep());
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("uuid", uuidArray);
        bundle.putStringArrayList("time", timeArray);
        bundle.putIntegerArrayList("step", stepArray);
        bundle.putIntegerArrayList("run", runArray);
        bundle.putIntegerArrayList("walk", walkArray);
        Message msg = new Message();
        msg.obj = bundle;

        mEventHandlerManager.invokeSelfListener(2, msg);
    }

    /**
     * Passes the current time to resetDataBase, then refreshes handlers with whatever rows the
     * pedometer table still holds.
     */
    public void clearDb() {
        mAccessor.resetDataBase(System.currentTimeMillis());
        notifyToDebugView(mDbAccessor.getPedometerInfo(0));
    }

    /**
     * Returns the distinct day strings found in the pedometer table, formatted as yyyy-MM-dd in
     * the default time zone.
     */
    public ArrayList<String> getAllDate() {
        return mDbAccessor.getDbDateList();
    }

    /**
     * The literal "ALL" selects every row, and any other value is parsed as yyyy-MM-dd. A string
     * that fails to parse yields 0, which getPedometerInfo also treats as every row.
     */
    public void updateListForDate(String date) {
        if(date.equals("ALL")) {
            notifyToDebugView(mDbAccessor.getPedometerInfo(0));
        } else {
            notifyToDebugView(mDbAccessor.getPedometerInfo(StringToTimeDay(date)));
        }
    }

    /**
     * Reads the pedometer table through one readable handle opened at construction and kept for
     * the life of the manager; it never writes.
     */
    private class DbAccessor {

        private SHealthDbHelper db;
        private SQLiteDatabase rDb;

        public DbAccessor() {
            db = SHealthDbHelper.getInstance(mContext);
            rDb  = db.getReadableDatabase();
        }

        /**
         * Walks every time value and keeps the first occurrence of each day string, so the list
         * order follows the row order of the query. An empty or null cursor gives an empty list.
         */
        public ArrayList<String> getDbDateList() {

            String dateString;
            ArrayList<String> dateList = new ArrayList<String>();
            Calendar c = Calendar.getInstance();
            String columns[] = {"time"};

            Cursor cursor = rDb.query("pedometer", columns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int TimeNum = cursor.getColumnIndex("time");
                do {
                    c.setTimeInMillis(cursor.getLong(TimeNum));
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.HOUR, 0);
                    // The formatter drops the time-of-day part, so the string depends only on the
                    // local date of the calendar value.
                    dateString = TimeToStringDay(c.getTimeInMillis());
                    // contains scans the whole list, so deduplication cost grows with rows times
                    // distinct days.
                    if(!dateList.contains(dateString)) {
                        dateList.add(dateString);
                    }
                } while(cursor.moveToNext());
                cursor.close();
            }
            return dateList;
        }

        /**
         * searchTime 0 selects all rows. Any other value starts a one-day window from searchTime
         * (inclusive) to the same clock time on the next calendar day (exclusive).
         */
        public ArrayList<PedometerInfo> getPedometerInfo(long searchTime) {

            String[] columns = {
                    "uuid", 
                    "time", 
                    "step",
                    "run",
                    "walk",
                    "calorie",
                    "distance",
                    "utc",
                    "createdtime",
                    "updateTime"
            };

            Cursor cursor = null;
            ArrayList<PedometerInfo> pedometerInfo = new ArrayList<PedometerInfo>();
            if(searchTime == 0) {
                cursor = rDb.query("pedometer", columns, null, null, null,null,null);
            } else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(searchTime);
                // Advancing DAY_OF_YEAR on a lenient Calendar carries into the next year when
                // needed and keeps the wall-clock time. A window that starts at local midnight
                // therefore ends at the next local midnight, even across a daylight-saving change.
                c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)+1);
                long endSearchTimeTemp = c.getTimeInMillis();
                SLog.p(TAG, "Time from "+ TimeToStringDay(searchTime)+" to "+TimeToStringDay(endSearchTimeTemp));

                // The bounds are long values concatenated into the selection, so no selection
                // arguments are needed.
                cursor = rDb.query("pedometer", columns, "time >= "+searchTime+" AND time"+" < "+endSearchTimeTemp, null, null, null, null);
            }
            // Both branches close the cursor and return the same list, which is empty when nothing
            // matched.
            if (cursor.getCount() > 0) {
                int UUIDNum = cursor.getColumnIndex("uuid");
                int TimeNum = cursor.getColumnIndex("time");
                int StepNum = cursor.getColumnIndex("step");
                int RunNum = cursor.getColumnIndex("run");
                int WalkNum = cursor.getColumnIndex("walk");
                int CalorieNum = cursor.getColumnIndex("calorie");
                int DistanceNum = cursor.getColumnIndex("distance");
                int UTCNum = cursor.getColumnIndex("utc");
                int CreatedNum = cursor.getColumnIndex("createdtime");
                int ModifiedNum = cursor.getColumnIndex("updateTime");
                cursor.moveToFirst();
                do {
                    PedometerInfo pInfo = new PedometerInfo();
                    pInfo.setUuid(cursor.getString(UUIDNum));
                    pInfo.setCreateTime(cursor.getLong(CreatedNum));
                    pInfo.setUpdateTime(cursor.getLong(ModifiedNum));
                    pInfo.setStartTime(cursor.getLong(TimeNum));
                    // Each row covers a fixed span: 599999 ms after the start is the last
                    // millisecond of a 600000 ms block. For example, a start of 0 gives an end of
                    // 599999.
                    pInfo.setEndTime(cursor.getLong(TimeNum)+599999);
                    pInfo.setTimeOffset(cursor.getLong(UTCNum));
                    pInfo.setStepCount(cursor.getInt(StepNum));
                    pInfo.setRunStep(cursor.getInt(RunNum));
                    pInfo.setWalkStep(cursor.getInt(WalkNum));
                    pInfo.setDistance(cursor.getFloat(DistanceNum));
                    pInfo.setCalorie(cursor.getFloat(CalorieNum));
                    pedometerInfo.add(pInfo);
                } while(cursor.moveToNext());
                cursor.close();
                return pedometerInfo;
            } else {
                SLog.c(TAG, "getPedometerInfo(time) - cursor get count is "+cursor.getCount());
                cursor.close();
                return pedometerInfo;
            }
        }
    }

    /**
     * Overwrites the "shealth_debug" preferences with fixed fallback values. Text fields and units
     * get null, which SharedPreferences treats as removing the entry. Gender, weight, height and
     * activity_type get constants.
     */
    public void setDefaultDebugProfile() {
        SharedPreferences pref = mContext.getSharedPreferences("shealth_debug", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("country", null);
        editor.putString("disclosure", null);
        editor.putString("name", null);
        editor.putString("gender", "M");
        editor.putFloat("weight", 72F);
        editor.putString("weight_unit", null);
        editor.putFloat("height", 181);
        editor.putString("height_unit", null);
        editor.putString("birth_date", null);
        editor.putInt("activity_type", -1);
        editor.putString("distance_unit", null);
        editor.putString("temperature_unit", null);
        editor.putString("blood_glucose_unit", null);
        editor.commit();
    }

    /**
     * Returns the inflated bytes as text, or an empty string when the input is null or inflation
     * fails.
     */
    private String decompressedByteToString(byte[] byteData) {
        if(byteData == null) {
            return "";
        }
        GZIPInputStream gzipInputStream = null;
        StringBuilder builder = null;
        try {
            ByteArrayInputStream base64In = new ByteArrayInputStream(byteData);
            // Both the stream's internal buffer and the read buffer are 102400 bytes (1024 * 100).
            gzipInputStream = new GZIPInputStream(base64In, 1024 * 100);
            builder = new StringBuilder();
            byte[] list = new byte[1024 * 100];

            while (true) {
                // Each call returns up to the buffer size, or -1 at end of stream. Each chunk is
                // decoded with the platform default charset and appended.
                int tmp = gzipInputStream.read(list);
                if (tmp == -1) {
                    break;
                } else {
                    builder.append(new String(list, 0, tmp));
                }
            }

            gzipInputStream.close();
            base64In.close();

        } catch (IOException e) {
            // Corrupt or non-gzip input raises an IOException and yields an empty string.
            e.printStackTrace();
            return "";
        }

        return builder.toString();
    }

    /**
     * Formats with the default time zone, so the same millisecond value can map to different day
     * strings on devices set to different zones.
     */
    private String TimeToStringDay(long currentTimeMillis) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(currentTimeMillis);
    }

    /**
     * Parses yyyy-MM-dd as local midnight in the default time zone, the inverse of TimeToStringDay
     * at day precision. On a ParseException the stack trace is printed and 0 is returned.
     */
    private long StringToTimeDay(String date) {
        Date d;
        long dateInMillis = 0;
        try {
            d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            dateInMillis = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateInMillis;
    }
}
