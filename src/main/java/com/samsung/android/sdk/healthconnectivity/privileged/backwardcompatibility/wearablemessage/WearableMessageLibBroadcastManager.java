/*
 * Delivers intents as broadcasts to a single target package, which is chosen at send time, and
 * sends nothing unless checkSignature passes for that package. Both sendDataToSHealth overloads
 * and requestNonce go through broadcastData. broadcastData reads the application context stored in
 * WearableMessageLibVariables, so that context must be set first or every send is dropped with a
 * log line. The single, lazily created instance keeps the time of the last delivered broadcast,
 * which requestNonce uses to suppress repeat nonce requests.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import static com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.EXTRA_DEVICE_TYPE;
import static com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.SHEALTH_PACKAGENAME;
import static com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.TYPE_REQUEST_NONCE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.SyncLog;

/**
 * To send broadcasting to S Health.
 *
 */
class WearableMessageLibBroadcastManager {

    private static final String TAG = "WMLibBroadcastManager";
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static WearableMessageLibBroadcastManager mBroadcastManager;
    /**
     * Preferred target: when this package is installed and passes checkSignature, broadcasts go to
     * it instead of SHEALTH_PACKAGENAME.
     */
    private static final String SAMPLE_PACKAGENAME = "com.example.pocServerSocket";
    /**
     * Wall-clock millis of the last broadcast actually sent. It is 0 until the first send and
     * stays unchanged when the signature check fails.
     */
    private long mIsLastSendBrTime = 0l;

    private WearableMessageLibBroadcastManager() {
    }

    /**
     * To get the instance of the class.
     */
    public static WearableMessageLibBroadcastManager getInstance() {
        if (mBroadcastManager == null) {
            mBroadcastManager = new WearableMessageLibBroadcastManager();
        }
        return mBroadcastManager;
    }

    /**
     * To send broadcast to S Health.
     *
     * @param intent The Intent to broadcast. All receivers whose intent filter
     *               matches this intent will receive the broadcast.
     */
    private void broadcastData(Intent intent) {
        Log.d(TAG, " sendDataToSHealthExternal");
        Context context = WearableMessageLibVariables.getAppContext();

        // Without a context nothing can be sent, and an intent with no action matches no receiver,
        // so both cases return early.
        if (context == null || intent.getAction() == null) {
            Log.e(TAG, SyncLog.MSG_FLOW + " appContext or getAction is null!");
            return;
        }

        PackageManager packageMgr = context.getPackageManager();
        if (packageMgr == null) {
            Log.e(TAG, SyncLog.MSG_FLOW + " packageMgr is null!");
            return;
        }

        String packageName = null;
        PackageInfo samplePackageInfo = null;
        boolean isSignatureCheckPassed = false;

        // the sample package is the target when it is installed and its signature is valid
        try {
            // Flags 0 asks only for basic package info. The lookup serves as an installed check,
            // and NameNotFoundException means the sample package is absent.
            samplePackageInfo = packageMgr.getPackageInfo(SAMPLE_PACKAGENAME, 0);
            Log.d(TAG, " sample package existed");
        } catch (PackageManager.NameNotFoundException ne) {
            samplePackageInfo = null;
            Log.d(TAG, " sample package not existed");
        }

        // The sample package is chosen only when it is installed and passes checkSignature.
        // Otherwise the target falls back to SHEALTH_PACKAGENAME, and that package's own check
        // decides whether anything is sent.
        if (samplePackageInfo != null && WearableMessageLibSignatureCheckerLib.checkSignature(context,
                SAMPLE_PACKAGENAME)) {
            isSignatureCheckPassed = true;
            packageName = SAMPLE_PACKAGENAME;
        } else {
            isSignatureCheckPassed = WearableMessageLibSignatureCheckerLib.checkSignature(context,
                    SHEALTH_PACKAGENAME);
            packageName = SHEALTH_PACKAGENAME;
        }

        if (isSignatureCheckPassed) {
            // Limiting the intent to one package keeps other apps with matching filters from
            // receiving it.
            intent.setPackage(packageName);

            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and lets the target receive the
            // broadcast while it is in the stopped state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            // Stamped before sending, for any action, so requestNonce throttles against the latest
            // delivered broadcast.
            mIsLastSendBrTime = System.currentTimeMillis();

            context.sendBroadcast(intent);
            Log.d(TAG, SyncLog.MSG_FLOW + " sendbroadcast to SHealth : " + intent.getAction());
        } else {
            Log.d(TAG, SyncLog.MSG_FLOW + " signature false");
        }
    }

    /**
     * To send broadcasting data to S-Health application.
     *
     * @param intent
     */
    public void sendDataToSHealth(Intent intent) {

        Log.d(TAG, " sendDataToSHealth(intent)");
        broadcastData(intent);
    }

    /**
     * To send broadcasting data to S-Health application.
     *
     * @param action
     */
    public void sendDataToSHealth(String action) {
        Log.d(TAG, " sendDataToSHealth(actio)");
        Intent noticeIntent = new Intent(action);
        broadcastData(noticeIntent);
    }

    /**
     * To send broadcast for requesting BR for Nonce value.
     */
    public void requestNonce() {
        long current = System.currentTimeMillis();
        // Skips when the last sent broadcast was under 500 ms ago. For example, last 1000 and now
        // 1300 gives 300, so it returns; now 1600 gives 600, so it proceeds. A stamp of 0 never
        // blocks, and neither does a stamp not earlier than now.
        if (mIsLastSendBrTime < current && current - mIsLastSendBrTime < 500) {
            Log.d(TAG, " Already send BR. mIsLastSendBrTime : " + mIsLastSendBrTime
                    + ", Current time : " + current);
            // Check Last Send Broadcast time.
            // Do nothing if broadcasting requires sending within 500ms.
            return;
        }
        Log.d(TAG, " requestNonce device : " + WearableMessageLibVariables.getDeviceType());

        Intent intent = new Intent(TYPE_REQUEST_NONCE);
        // The device type string is parsed as an integer, so a non-numeric value makes
        // Integer.valueOf throw NumberFormatException before any broadcast.
        intent.putExtra(EXTRA_DEVICE_TYPE, Integer.valueOf(WearableMessageLibVariables.getDeviceType()));
        broadcastData(intent);
    }
}
