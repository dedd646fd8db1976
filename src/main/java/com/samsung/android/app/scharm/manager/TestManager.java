/*
 * Debug helper that feeds made-up pedometer packets into SCharmManager as if a device had sent
 * them. GenerateStep builds identical five-byte step entries, packs up to three into each packet
 * with a four-byte header, injects each packet with a 200 ms gap and raises a debug event per
 * packet. After a 3 s pause it sends a four-byte end frame holding the low byte of the sum of all
 * packet bytes. sendData afterwards drains the entry list in groups and logs them as hex.
 */
package com.samsung.android.app.scharm.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.debug.DebugBaseEventHandler;
import com.samsung.android.app.scharm.health.debug.DebugEventManager;
import com.samsung.android.app.scharm.health.debug.IDebugEventListener;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Random;

public class TestManager {
    private static final String TAG = "TestManager";

    private Context mContext = null;
    private static TestManager mTestManager;
    private DebugEventManager mEventHandlerManager;
    // Total charmed pedometer packet list
    ArrayList<byte[]> mPedoList = new ArrayList<byte[]>();
    /**
     * Packets built from mPedoList; GenerateStep clears and refills this list on each run.
     */
    ArrayList<byte[]> mPacketList = new ArrayList<byte[]>();

    /**
     * Bounds for makeStep and makeStepFrequency; each max is exclusive.
     */
    private static final int STEP_MIN = 0;
    private static final int STEP_MAX = 100;
    private static final int STEP_FREQUENCY_MIN = 3000;
    private static final int STEP_FREQUENCY_MAX = 4000;

    public TestManager(Context context) {
        mContext = context;
        mEventHandlerManager = new DebugEventManager();
    }

    /**
     * Same singleton pattern as the scanner, also locking on SCharmManager.class; the constructor
     * stays public, so other instances can still be made directly.
     */
    public static TestManager getInstance(Context context) {
        SLog.p(TAG, "getInstance");
        synchronized (SCharmManager.class) {
            if (mTestManager == null) {
                mTestManager = new TestManager(context);
            }
        }
        return mTestManager;
    }

    private class TESTStep extends AsyncTask<Void, Void, Boolean> {
        private int count = 0;
        public TESTStep(int count) {
            this.count = count;
        }

        @Override
        protected void onPreExecute() {
            mPedoList.clear();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... paremter) {
            mPacketList.add(ConvertUtils.hexStringToByteArray("13810001053212600005162A800005142CA000"));
            mPacketList.add(ConvertUtils.hexStringToByteArray("1381000405233240000518159000052409E000"));
            mPacketList.add(ConvertUtils.hexStringToByteArray("13810043051904200005470FA000051E056000"));
            mPacketList.add(ConvertUtils.hexStringToByteArray("0E8100460514132000051418F000"));

            for (int i = 0; i < mPacketList.size(); i++) {
                SLog.p(TAG, "data = " + ConvertUtils.byteArrayToHexString(mPacketList.get(i)));
                SCharmManager.getInstance(mContext).injectTestValue(mPacketList.get(i));
                mEventHandlerManager.invokeSelfListener(3, 0, i);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            int checksum = 0x0;
            for (int i = 0; i < mPacketList.size(); i++) {
                for (int j = 0; j < mPacketList.get(i).length; j++) {
                    checksum = checksum + mPacketList.get(i)[j];
                }
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte[] end = {4,10,(byte)(checksum & 0xff),1};
            SCharmManager.getInstance(mContext).injectTestValue(end);
            mEventHandlerManager.invokeSelfListener(3, 1);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Runs packet building and injection off the main thread; count is the number of step entries
     * to generate.
     */
    private class GenerateStep extends AsyncTask<Void, Void, Boolean> {
        private int count = 0;
        public GenerateStep(int count) {
            this.count = count;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so each run starts from an empty entry
            // list.
            mPedoList.clear();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... parameter) {

            // pedometer test
            int bulkDataCount = 0;
            int bulkDataStart;

            // Tells SCharmManager how many entries to expect before any packet is injected.
            SCharmManager.getInstance(mContext).resetTimeSlot(count);

            // Every entry has the same five byte values, so packets differ only in header and
            // length.
            for (int i = 0; i < count; i++) {
                byte timeinfo = 0x00;
                byte stepsec = 0x01;
                byte stepCnt = 0x10;
                byte locationInfo = 0x11;
                byte[] data = {timeinfo, (byte)locationInfo, stepsec, (byte)stepCnt, (byte)locationInfo};
                mPedoList.add(data);
            }

            // Build packets of up to three pedometer entries each
            mPacketList.clear();
            // Flushes when three entries are pending or at the last entry; for count 7, packets
            // hold entries 0-2, 3-5 and 6, with start indexes 0, 3 and 6.
            for (int i = 0; i < count; i++) {
                if ((bulkDataCount == 2) | (i == count - 1)) {
                    // Four header bytes plus five per entry: 19 bytes for three entries, 9 for
                    // one, and the first byte repeats that length.
                    byte[] data = new byte[5 * (bulkDataCount + 1) + 4];
                    data[0] = (byte)(5 * (bulkDataCount + 1) + 4);
                    data[1] = (byte)0x81;
                    bulkDataStart = i - bulkDataCount;
                    // The start index is stored big-endian across two bytes, so it covers up to
                    // 65535 entries.
                    data[2] = (byte)((bulkDataStart) / 256);
                    data[3] = (byte)((bulkDataStart) % 256);
                    for (int j = 0; j < (bulkDataCount + 1); j++) {
                        for (int k = 0; k < 5; k++) {
                            data[4 + k + (j * 5)] = mPedoList.get(bulkDataStart + j)[k];
                        }
                    }
                    bulkDataCount = 0;
                    mPacketList.add(data);
                    continue;
                }
                // Skipped after a flush, so the count restarts at 0 and the next packet again
                // holds three entries.
                bulkDataCount = bulkDataCount + 1;
            }

            // Each packet goes to SCharmManager, then a debug event carrying the packet index is
            // raised; the 200 ms sleep spaces them apart.
            for (int i = 0; i < mPacketList.size(); i++) {
                SLog.p(TAG, "data = " + ConvertUtils.byteArrayToHexString(mPacketList.get(i)));
                SCharmManager.getInstance(mContext).injectTestValue(mPacketList.get(i));
                mEventHandlerManager.invokeSelfListener(3, 0, i);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Bytes are added as signed values, so 0x81 counts as -127; only the low byte is used,
            // which equals the unsigned sum modulo 256.
            int checksum = 0x0;
            for (int i = 0; i < mPacketList.size(); i++) {
                for (int j = 0; j < mPacketList.get(i).length; j++) {
                    checksum = checksum + mPacketList.get(i)[j];
                }
            }

            // The pause separates the last data packet from the end frame.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The checksum sits in the third byte; with count 0 no packets are built and the frame
            // carries 0.
            byte[] end = {4,10,(byte)(checksum & 0xff),1};
            SCharmManager.getInstance(mContext).injectTestValue(end);
            mEventHandlerManager.invokeSelfListener(3, 1);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }

    /**
     * Returns at once; the work runs on AsyncTask's background executor.
     */
    public void generateStep(int count) {
        GenerateStep gen = new GenerateStep(count);
        gen.execute();
    }

    public void addEventHandler(DebugBaseEventHandler handler, IDebugEventListener listener) {
        mEventHandlerManager.add(handler, listener);
    }

    public void removeEventHandler(DebugBaseEventHandler handler) {
        mEventHandlerManager.remove(handler);
    }

    private String getByteArrayToString(byte[] data) {
        String convertString = "";
        String dat = "";
        for (int i = 0; i < data.length; i++) {
            dat = Integer.toHexString(data[i]);
            convertString = convertString + ((dat.length() == 1) ? "0" : "") +  dat;
        }
        return convertString;
    }

    /**
     * Only logs hex strings; the entries are removed from mPedoList, so a second call finds it
     * empty and returns.
     */
    public void sendData() {
        int packetCount = mPedoList.size();
        SLog.p(TAG, "sendData" + packetCount);
        if (mPedoList.isEmpty()) {
            return;
        }

        // Consumes full groups of three from the front, for example 7 entries give two groups and
        // leave one.
        if (packetCount >= 3) {
            for (int i = 0; i < packetCount/3; i++) {
                String sendStep = ConvertUtils.byteArrayToHexString(mPedoList.get(0)) + ConvertUtils.byteArrayToHexString(mPedoList.get(1)) + ConvertUtils.byteArrayToHexString(mPedoList.get(2));
                SLog.p(TAG, "sendData  data = " + sendStep);
                SLog.p(TAG, "sendData  mPedoList.size() = " + mPedoList.size());
                mPedoList.remove(0);
                mPedoList.remove(0);
                mPedoList.remove(0);
                mPedoList.trimToSize();
            }
        }
        // Any remaining one or two entries are joined into a single string.
        packetCount = mPedoList.size();
        String sendStep = "";
        for (int i = 0; i < packetCount; i++) {
            sendStep = sendStep + ConvertUtils.byteArrayToHexString(mPedoList.get(0));
            mPedoList.remove(0);
            mPedoList.trimToSize();
            SLog.p(TAG, "sendData  mPedoList.size() = " + mPedoList.size());
        }
        SLog.p(TAG, "sendData  data = " + sendStep);
    }

    /**
     * Returns a value from 3000 to 3999.
     */
    public int makeStepFrequency() {
        Random random = new Random();
        return STEP_FREQUENCY_MIN + random.nextInt(STEP_FREQUENCY_MAX - STEP_FREQUENCY_MIN);
    }

    /**
     * Returns a value from 0 to 99.
     */
    public int makeStep() {
        Random random = new Random();
        return STEP_MIN + random.nextInt(STEP_MAX - STEP_MIN);
    }
}
