/*
 * Turns pedometer sync packets received as byte arrays into per-slot step, calorie and distance
 * records, stores them through DbAccessor and hands the stored rows to a SyncCompleteListener.
 * Packets are queued by addByteData, which also checks a one-byte additive checksum on short
 * packets; checkCRCData confirms the final checksum and starts DBUpdate, which parses every queued
 * packet off the main thread and writes the results. The integer mSyncStep drives the rest: 1
 * after the checksum, 2 after parsing, 3 after storing, 4 after updateTimeOfDB rewrites time
 * slots, and 5 after SEND_DATA delivers the rows. updateTimeOfDB and sendDataFromDB re-post
 * themselves every second until the step they need is reached. One instance is shared through
 * getInstance, and several counters are static, so they are shared between instances.
 */
package com.samsung.android.app.scharm.scharm.parser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.samsung.android.app.scharm.db.DbAccessor;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.pedometer.caloriedist.CalorieDist;

import java.util.ArrayList;

public class SCharmPedometerParser {

    private static final String TAG = "SCharmPedometerParser";
    /**
     * Single instance returned by getInstance; the constructor also assigns it, and deInit clears
     * it.
     */
    private static SCharmPedometerParser mInstance = null;
    private SyncCompleteListener mListener;
    private DbAccessor mDbAccessor;

    /**
     * Parsed records for the current batch; runPedometerParser fills it, storeDB writes it out,
     * and it is then cleared.
     */
    private ArrayList<PedoData> dataList = new ArrayList<PedoData>();
    /**
     * Raw packets received since the last reset and waiting to be parsed; addByteData appends, and
     * DBUpdate takes a copy and empties it.
     */
    private ArrayList<byte []> mByteDataList = new ArrayList<byte []>();
    /**
     * Hex characters per record: 5 bytes at two hex digits each, used as the stride in
     * runPedometerParser.
     */
    private int syncValue = 10;
    private static long mDefaultTime, mDefaultTimeSlot;
    private CalorieDist mCalorieDistance = null;
    /**
     * Sync stage: 0 idle, 1 checksum accepted, 2 parsed, 3 stored, 4 time slots updated, 5 sent.
     * It is written both from the main thread and from background threads.
     */
    private int mSyncStep = 0;
    /**
     * Number of time slots already emitted for this sync, gap fillers included; it is compared
     * with each packet's time stamp to find gaps.
     */
    private static int mTimeSlotCnt = 0;
    private static long mSyncStartTime = 0;
    /**
     * Next sequence value given to PedoData.setTime; each record, real or filler, takes one and
     * increments it.
     */
    private long dbCount = 0;
    private static boolean isShortSyncData = false;
    private boolean isConnected = false;
    private boolean isLowBatt = false;
    /**
     * Index of the first packet in mByteDataList not yet summed by calculateCRCData, so each
     * checksum covers only newly added packets.
     */
    private int mCRCDataSize = 0;
    /**
     * mCalPedo is the total of steps parsed in this sync and mSendPedo the steps read back from
     * the database; both are logged for comparison with mBeforePedo.
     */
    private int mCalPedo = 0;
    private int mSendPedo = 0;
    private int mBeforePedo = 0;
    /**
     * True while stored rows are being sent after setSyncFailStatus(false); it is cleared once
     * sending finishes.
     */
    private boolean isLastDataSending = false;

    /**
     * The listener only takes effect when the instance is created; later calls return the existing
     * object and ignore the argument.
     */
    public static SCharmPedometerParser getInstance(final SyncCompleteListener listener){
        if (mInstance == null) {
            mInstance = new SCharmPedometerParser(listener);
        }
        return mInstance;
    }

    /**
     * Any construction replaces the shared instance and resets the packet queue and counters.
     */
    public SCharmPedometerParser (final SyncCompleteListener listener){
        mInstance = this;
        mListener = listener;
        mDbAccessor = DbAccessor.getInstance();
        mCalorieDistance = CalorieDist.getInstance();
        // default profile: height 180, weight 75, sex; the library takes the weight first
        mCalorieDistance.SetUserProfile(75.0f, 180.0f, 1);

        initPedoDataList();

    }

    /**
     * Receives the sent records, or null when the database had nothing to send, together with the
     * current time in milliseconds.
     */
    public interface SyncCompleteListener{
        public void onSyncCompleted(ArrayList<PedoData> list, long time);
    }

    /**
     * Clears the packet queue and counters and drops the shared instance, so the next getInstance
     * builds a new parser with a new listener.
     */
    public void deInit(){
        initPedoDataList();
        mInstance = null;
        mListener = null;
        mCalorieDistance = null;
    }

    /**
     * Resets for a new sync starting at savedTime by clearing the counters and both lists and
     * recomputing the default time slot. The no-argument version keeps dataList and the default
     * time.
     */
    public void initPedoDataList (long savedTime){
        mTimeSlotCnt = 0;
        dbCount = 0;
        mCRCDataSize = 0;
        setDefaultTime(savedTime);

        if (!mByteDataList.isEmpty()){
            mByteDataList.clear();
        }

        if (dataList != null){
            dataList.clear();
        }
    }

    /**
     * Discards queued packets and restarts slot and checksum counting; it runs after a checksum
     * failure and after each sync ends. Parsed records in dataList are left alone.
     */
    public void initPedoDataList (){
        mTimeSlotCnt = 0;
        dbCount = 0;
        mCRCDataSize = 0;

        if (!mByteDataList.isEmpty()){
            mByteDataList.clear();
        }
    }

    /**
     * The status is also passed to DbAccessor; SEND_DATA and sendDataFromDB read isConnected to
     * stop sending on disconnection.
     */
    public void setConnectStatus (boolean connected){
        isConnected = connected;
        if (mDbAccessor != null){
            mDbAccessor.setConnectStatus(isConnected);
        }
    }

    /**
     * Acts only when the database already holds rows. true discards them, while false sends them
     * to the listener through SEND_DATA and marks the last-data send as running.
     */
    public void setSyncFailStatus (boolean set){
        SLog.p(TAG, "setSyncFailStatus  set = " + set);
        if (mDbAccessor != null && mDbAccessor.isDataExist()) {
            if (set) {
                mDbAccessor.resetDataBase();
            } else {
                Cursor cursor = mDbAccessor.getAllPedoData();
                if (cursor != null) {
                    isLastDataSending = true;
                    new SEND_DATA(cursor).execute();
                }
            }
        }
    }

    public void setLowBattStatus (boolean isLow){
        isLowBatt = isLow;
    }

    public void setSyncStartTime (Long time){
        mSyncStartTime = time;
    }

    /**
     * SetUserProfile takes the weight first, so height and weight swap places here. Gender is
     * shifted by one, so 0 becomes 1, the value the constructor uses by default.
     */
    public void setProfile(int height, int weight, int gender){
        mCalorieDistance.SetUserProfile(weight, height, gender+1);
    }

    /**
     * Queues one packet and returns a status code. A packet is a 4-byte header followed by 5-byte
     * records; any other length means the last byte is a checksum.
     */
    public int addByteData (byte[] data){

        if (data == null || data.length == 0) {
            SLog.p(TAG, "<addByteData> : empty data");
            initPedoDataList();
            // checksum failed
            return 4099;
        }

        // Example: 14 bytes gives (14-4)%5 = 0, a regular packet, while 15 bytes gives 11%5 = 1,
        // so the final byte is treated as the checksum.
        if (((data.length - 4) % 5) != 0) {

            SLog.p(TAG, "<addByteData> : length = " + data.length + "  short sync data  - checksum");
            isShortSyncData = true;
            final String temp = ConvertUtils.byteArrayToHexString(data);
            final int hexLength = temp.length();
            // The last two hex digits are the checksum byte, parsed as a value from 0 to 255.
            final int packetCrcInt = Integer.parseInt(temp.substring(hexLength-2, hexLength), 16);

            // Drops the checksum byte so that only the header and records are queued and summed.
            final byte[] tempData = new byte[data.length - 1];
            System.arraycopy(data, 0, tempData, 0, data.length-1);

            SLog.p(TAG, "<addByteData> : temp = " + temp);
            SLog.p(TAG, "<addByteData> : tempData = " + ConvertUtils.byteArrayToHexString(tempData));

            mByteDataList.add(tempData);

            // Sums only the packets not yet summed, which includes the one just added.
            final int myCRC = calculateCRCData();
            SLog.p(TAG, "<addByteData> : myCRC = " + myCRC + "   receive crc = " + packetCrcInt);

            if (packetCrcInt == myCRC){
                // checksum of short data matched
                return 4098;
            } else {
                // On a mismatch the whole queue is dropped, not just this packet.
                initPedoDataList();
                // checksum failed
                return 4099;
            }
        } else {
            mByteDataList.add(data);
            // regular data packet stored
            return 4097;
        }
    }

    /**
     * Compares a received checksum with the sum of packets added since the last check. When length
     * is 4, the last two hex digits of receivedCRC are dropped before parsing, and a match starts
     * the parse-and-store stage.
     */
    public boolean checkCRCData (String receivedCRC, int length){
        int int_receivedCRC = 0;

        if (length == 4)
            int_receivedCRC = Integer.parseInt(receivedCRC.substring(0, receivedCRC.length()-2), 16);
        else
            int_receivedCRC = Integer.parseInt(receivedCRC, 16);

        int myCRCint = calculateCRCData();

        SLog.p(TAG, "<checkCRCData> : myCRCint = " + myCRCint + "   receivedCRC = " + int_receivedCRC );

        if (myCRCint == int_receivedCRC){
            // Only the length 4 case starts the pipeline; other lengths just report the match. The
            // counters reset here so that mCalPedo and mSendPedo cover this sync only.
            if (length == 4){
                mSyncStep = 1;
                mCalPedo = 0;
                mSendPedo = 0;
                new DBUpdate().execute();
            }
            return true;
        } else {
            // A mismatch empties the packet queue.
            initPedoDataList();
            return false;
        }
    }

    /**
     * Adds every byte of the unsummed packets into a single byte, so the sum wraps modulo 256; for
     * example, bytes 0xF0 and 0x20 give 0x10. mCRCDataSize then moves past those packets, so
     * calling again without new packets sums nothing and returns byte2Int of 0.
     */
    public int calculateCRCData(){
        byte sum = 0;

        while (mCRCDataSize < mByteDataList.size()){
            for (int i=0; i<mByteDataList.get(mCRCDataSize).length; i++){
                sum += mByteDataList.get(mCRCDataSize)[i];
            }
            SLog.p(TAG, "<calculateCRCData> : data = "
                    + ConvertUtils.byteArrayToHexString(mByteDataList.get(mCRCDataSize)));
            mCRCDataSize++;
        }

        return ConvertUtils.byte2Int(sum);

    }

    /**
     * Stores the time and the nearest time slot computed by ConvertUtils; completeSync later
     * derives the next default time from that slot.
     */
    public void setDefaultTime (Long time){
        mDefaultTime = time;
        mDefaultTimeSlot = ConvertUtils.getNearTimeSlotTime(mDefaultTime);
    }

    /**
     * Parses one packet into PedoData records appended to dataList. Hex characters 4 to 7 (header
     * bytes 2 and 3) give the slot index of the first record. After the 8-character header, each
     * record is 10 hex digits: 4 for a frequency, 3 for walk steps and 3 for run steps.
     */
    public void runPedometerParser (byte [] data){
        // convert byte [] to string
        SLog.p(TAG, "[runPedometerParser] : <byte[]>");
        if (data == null) return;
        // The header needs 4 bytes for the time stamp substring below.
        if (data.length < 4) {
            SLog.c(TAG, "[runPedometerParser] : invalid data length = " + data.length);
            return;
        }
        String rawData = ConvertUtils.byteArrayToHexString(data);

        SLog.p(TAG, "[runPedometerParser] : rawData = " + rawData);
        final int timeStamp = Integer.parseInt(rawData.substring(4, 8),16);
        final int length = rawData.length()-8;
        int timeStart = timeStamp;
        String tempData;

        // A stamp of 65535 is rejected and the packet is skipped.
        if (timeStart == 65535){
            SLog.c(TAG, "[runPedometerParser] : invalid time stamp !!!");
            return;
        }

        // A length not divisible by 10 means a trailing checksum byte, whose two hex digits are
        // cut off; the integer division below would ignore them anyway.
        if ((length % 10) != 0) {
            SLog.p(TAG, "[runPedometerParser] : length = " + length + "  short sync data  - remove tail checksum");
            tempData = rawData.substring(8, rawData.length()-2);
        } else {
            tempData = rawData.substring(8, rawData.length());
        }

        SLog.p(TAG, "[runPedometerParser] : timeStart = " + timeStart
                         + "   mTimeSlotCnt = " + mTimeSlotCnt
                         + "   dataString = " + tempData);

        // Counts the slots missing between the last emitted slot and this packet's first; zero or
        // a negative value adds nothing. Example: stamp 5 with 2 slots already emitted adds 3
        // empty records.
        final int timeSlot = timeStart - mTimeSlotCnt;

        // sometimes time gap occurs between real slot and received slot
        // fill the gap to sync real slot & received slot
        for (int i = 0; i < timeSlot; i++){
            PedoData tempFullData = new PedoData();
            tempFullData.setStep(0);
            tempFullData.setCalorie(0.f);
            tempFullData.setDistance(0.f);
            tempFullData.setTime(dbCount++);
            dataList.add(tempFullData);
            SLog.p(TAG, "[runPedometerParser] : step = " + tempFullData.getStep()
                    + "  calorie = " + tempFullData.getCalorie()
                    + "  distance = " + tempFullData.getDistance());
            mTimeSlotCnt++;
        }

        // Example: 22 hex characters after the header give 2 records, and the last 2 characters go
        // unused.
        final int dataParsingCnt = length / 10;
        int convertFrequency;
        int walkStep;
        int runStep;
        PedoData pedoData;
        int step;
        float walk_distance;
        float walk_calorie;
        float run_distance;
        float run_calorie;
        float [] calorie_step = new float [2];

        for (int i = 0; i < dataParsingCnt; i++){
            pedoData = new PedoData();

            // Example record "03E800A014": frequency 1000 (passed on as 1.0), walk 10, run 20,
            // step 30.
            convertFrequency 	= Integer.parseInt(tempData.substring(syncValue * i, syncValue*i+4), 16);
            walkStep 			= Integer.parseInt(tempData.substring(syncValue * i+4, syncValue*i+7), 16);
            runStep 			= Integer.parseInt(tempData.substring(syncValue * i+7, syncValue*i+10), 16);

            pedoData.setWalkStep(walkStep);
            pedoData.setRunStep(runStep);
            step = walkStep + runStep;
            pedoData.setStep(step);

            mCalPedo += step;

            //send data for calculating calorie and distance (3 = walk, 4 = run)
            mCalorieDistance.GetCalorieStepLength(3,
                    (float)convertFrequency / 1000, calorie_step);
            // The library fills calorie_step, where index 0 is read as calorie and index 1 as
            // distance per step. The run call reuses the same array, so the walk values are copied
            // out first.
            walk_distance = calorie_step[1];
            walk_calorie = calorie_step[0];
            mCalorieDistance.GetCalorieStepLength(4,
                    (float)convertFrequency / 1000, calorie_step);
            run_distance = calorie_step[1];
            run_calorie = calorie_step[0];

            SLog.p(TAG, "[Sync] runPedometerParser convertFrequency = "
                + (float) convertFrequency / 1000
                + "  walkStep = " + walkStep
                + "  walk_distance = " + walk_distance
                + "  walk_calorie = " + walk_calorie
                + "  runStep = " + runStep
                + "  run_distance = " + run_distance
                + "  run_calorie = " + run_calorie);

            // Totals are per-step values times step counts; for example, 10 walk steps at 0.04
            // plus 20 run steps at 0.06 gives 1.6 calories.
            pedoData.setCalorie(walk_calorie * walkStep + run_calorie * runStep);
            pedoData.setDistance(walk_distance * walkStep + run_distance * runStep);
            pedoData.setTime(dbCount++);
            SLog.p(TAG, "[Sync] runPedometerParser : step = " + pedoData.getStep()
                    + "  calorie = " + pedoData.getCalorie()
                    + "  distance = " + pedoData.getDistance());
            dataList.add(pedoData);

            mTimeSlotCnt++;
        }
    }

    public int getmSyncStep() {
        SLog.p(TAG, "[Sync] getmSyncStep = " + mSyncStep);
        return mSyncStep;
    }

    /**
     * Ends a sync by resetting slot counting, clearing both lists and setting the next default
     * time from the last slot through ConvertUtils.getTimeMinus10mins. It does not change
     * mSyncStep.
     */
    public void completeSync() {
        SLog.p(TAG, "[Sync] completeSync");

        mTimeSlotCnt = 0;
        dbCount = 0;
        mDefaultTime = ConvertUtils.getTimeMinus10mins(mDefaultTimeSlot);

        if (!mByteDataList.isEmpty()){
            mByteDataList.clear();
        }

        if (dataList != null) {
            dataList.clear();
        }
    }

    /**
     * Waits for step 3 (stored), checking again every second through a Handler, and returns at
     * once when idle (0) or already past (above 3). At step 3 a new thread updates the stored time
     * slots from mSyncStartTime, using the low-battery variant when flagged, then moves to step 4
     * and sends.
     */
    public void updateTimeOfDB() {
        SLog.p(TAG, "[Sync] updateTimeOfDB  - isConnected = " + isConnected + "  mSyncStep = " + mSyncStep);

        if (mSyncStep == 0 || mSyncStep > 3){
            return;
        } else if (mSyncStep != 3){
            // The Handler binds to the calling thread's looper, so the retry runs on that thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    SLog.p(TAG, "[Sync] parsing data is not yet  send again  =>  [updateTimeOfDB]");
                    updateTimeOfDB();
                }
            }, 1000);
            return;
        }

        if (mDbAccessor != null) {
            Thread updateTimeSlot = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mDbAccessor != null) {
                        SLog.d(TAG, "update time slot - " + Long.toString(mSyncStartTime));
                        if (isLowBatt) {
                            mDbAccessor.UpdateAllTimeSlotForLowBatt(mSyncStartTime);
                        } else {
                            mDbAccessor.UpdateAllTimeSlot(mSyncStartTime);
                        }
                    }

                    // Set before sendDataFromDB so that its step check passes on this thread.
                    mSyncStep = 4;
                    sendDataFromDB();
                }
            });
            updateTimeSlot.start();
        }
    }

    /**
     * Waits for step 4 with the same one-second retry; step 0 or 5 means there is nothing to send.
     * With no cursor, the listener gets null and the sync is closed immediately.
     */
    public void sendDataFromDB (){
        SLog.p(TAG, "[Sync] sendDataFromDB mSyncStep = " + mSyncStep + "isConnected = " + isConnected);

        if (mSyncStep == 0 || mSyncStep == 5){
            return;
        } else if (mSyncStep != 4){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    SLog.p(TAG, "[Sync] isUpdateTimeFinished not yet send again  =>  [sendDataFromDB]");
                    sendDataFromDB();
                }
            }, 1000);
            return;
        }

        if(mDbAccessor != null) {
            Cursor cursor = mDbAccessor.getAllPedoData();
            // On disconnection the rows stay in the database for a later send, and the step goes
            // back to idle so a new sync can start.
            if (!isConnected){
                SLog.c(TAG, "sendDataFromDB - stopped by disconnection");
                if (cursor != null) cursor.close();
                mSyncStep = 0;
                return;
            }
            if (cursor != null) {
                new SEND_DATA(cursor).execute();
            } else {
                if (mListener != null) {
                    mListener.onSyncCompleted(null, System.currentTimeMillis());
                } else {
                    SLog.c(TAG, "S[Sync] yncCompletedListener is null");
                }
                // Step 5 marks the sync as finished, so later calls to sendDataFromDB return at
                // once.
                mSyncStep = 5;
                completeSync();
                initPedoDataList();
                isLastDataSending = false;

            }
        }
    }

    public void removeDataFromDB (){
        SLog.p(TAG, "[Sync] removeDataFromDB " );
        if(mDbAccessor != null) {
            mDbAccessor.resetDataBase();
        }
    }

    /**
     * Writes every parsed record to the database and moves to step 3. It always returns true; a
     * null list leaves mSyncStep at its previous value.
     */
    public boolean storeDB() {
        SLog.p(TAG, "[Sync] storeDB");

        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                // Every checked row is stored even if the link drops meanwhile, because the list
                // is cleared afterwards; the rows go out with the next send.
                if(mDbAccessor != null) {
                    mDbAccessor.AddPedometer(dataList.get(i));
                }
            }
            mSyncStep = 3;
            return true;
        } else {
            SLog.p(TAG, "[Sync] storeDB  problem occured dataList = " + dataList);
            return true;
        }
    }

    /**
     * Step count from before the sync, used only in the result log.
     */
    public void setBeforePedo (int before){
        mBeforePedo = before;
    }

    public boolean isLastDataSending() {
        SLog.p(TAG, "isLastDataSending = " + isLastDataSending);
        return isLastDataSending;
    }

    /**
     * Steps parsed since the last checksum match.
     */
    public int getCalculatedPedo (){
        return mCalPedo;
    }


    /**
     * Runs the parse-and-store stage. onPreExecute, on the main thread, copies and empties the
     * packet queue so that packets arriving meanwhile start a fresh queue. doInBackground parses
     * the copy, sets step 2 and stores the records, and onPostExecute clears dataList.
     */
    private class DBUpdate extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<byte []> mByteCloneDataList = new ArrayList<byte []>();

        @Override
        protected Boolean doInBackground(Void... params) {
            for (int i = 0; i< mByteCloneDataList.size(); i++) {
                runPedometerParser(mByteCloneDataList.get(i));
            }
            mSyncStep = 2;
            return storeDB();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dataList != null) {
                dataList.clear();
            }
            SLog.p(TAG, "[PEDO]DBUpdate - onPostExecute - mCalPedo = " + mCalPedo);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Logs any records left in dataList from before this batch.
            if (!dataList.isEmpty()) {
                for (int i = 0; i < dataList.size(); i++) {
                    SLog.p(TAG, "[Sync] print full data : time = " + dataList.get(i).getDate()
                                + "  step = " + dataList.get(i).getStep()
                                + "  distance = " + dataList.get(i).getDistance());
                }
            }

            // A shallow copy: the byte arrays are shared and only the list is new.
            mByteCloneDataList = (ArrayList<byte []>)mByteDataList.clone();

            if (!mByteDataList.isEmpty()){
                mByteDataList.clear();
            }
            super.onPreExecute();
        }
    }

    /**
     * Reads every stored row into a list and delivers it to the listener on the main thread, then
     * empties the database and closes the sync at step 5. Column indexes are looked up by name in
     * onPreExecute, before the background read.
     */
    private class SEND_DATA extends AsyncTask<Void, Void, Boolean> {

        private Cursor mCursor = null;
        private int COLUMN_ID_STEP = 0;
        private int COLUMN_ID_WALK_STEP = 0;
        private int COLUMN_ID_RUN_STEP = 0;
        private int COLUMN_ID_DISTANCE = 0;
        private int COLUMN_ID_CALORIE = 0;
        private int COLUMN_ID_TIME = 0;
        private ArrayList<PedoData> list = new ArrayList<PedoData>();

        public SEND_DATA(Cursor cursor) {
            mCursor = cursor;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            if (mCursor == null) {
                SLog.c(TAG, "[Sync] SEND_DATA mCursor == null");
                return false;
            }

            SLog.p(TAG, "[Sync] SEND_DATA enter!!");
            mCursor.moveToFirst();

            // The do-while reads the first row before testing moveToNext. A disconnect stops
            // reading after the current row has been added.
            do {
                PedoData data = new PedoData();
                data.setStep(mCursor.getInt(COLUMN_ID_STEP));
                mSendPedo += data.getStep();
                data.setWalkStep(mCursor.getInt(COLUMN_ID_WALK_STEP));
                data.setRunStep(mCursor.getInt(COLUMN_ID_RUN_STEP));
                data.setCalorie(mCursor.getFloat(COLUMN_ID_CALORIE));
                data.setDistance(mCursor.getFloat(COLUMN_ID_DISTANCE));
                data.setTime(mCursor.getLong(COLUMN_ID_TIME));
                list.add(data);
                ConvertUtils.printTimeMills(data.getTime());

                if (!isConnected){
                    SLog.c(TAG, "SEND_DATA doInBackground - stopped by disconnection");
                    break;
                }
            } while (mCursor.moveToNext());
            mCursor.close();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Returning here skips the listener, the database reset and the step change, so the
            // stored rows remain and mSyncStep is not moved to 5.
            if (!isConnected){
                SLog.c(TAG, "SEND_DATA onPostExecute - stopped by disconnection");
                return; // do NOT send sync data because of disconnected.
            }

            if (result) {
                if (mListener != null) {
                    SLog.p(TAG, "[Sync] Sync Complete on SCharmPedometerParser, " +
                            "size is " + list.size());
                    mListener.onSyncCompleted(list, System.currentTimeMillis());
                    // Sleeps the main thread for one second between delivering the list and
                    // resetting the database.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Rows are deleted only after a delivery to a non-null listener.
                    removeDataFromDB();
                } else {
                    SLog.c(TAG, "[Sync] SyncCompletedListener is null");
                }
            }

            SLog.p(TAG, "[PEDO_RESULT] => " + " mBeforePedo = " + mBeforePedo
                            + "   mCalPedo = " + mCalPedo
                            + "   mSendPedo = " + mSendPedo);

            mSyncStep = 5;
            completeSync();
            initPedoDataList();
            isLastDataSending = false;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            COLUMN_ID_STEP 		        = mCursor.getColumnIndex("step");
            COLUMN_ID_WALK_STEP        	= mCursor.getColumnIndex("walkstep");
            COLUMN_ID_RUN_STEP         	= mCursor.getColumnIndex("runstep");
            COLUMN_ID_DISTANCE 		    = mCursor.getColumnIndex("distance");
            COLUMN_ID_CALORIE 			= mCursor.getColumnIndex("calorie");
            COLUMN_ID_TIME 		        = mCursor.getColumnIndex("date");
            super.onPreExecute();
        }
    }

}
