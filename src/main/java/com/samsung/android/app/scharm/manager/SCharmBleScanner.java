/*
 * Finds nearby Charm devices and reports them to registered callbacks. On Lollipop and later it
 * runs classic discovery and filters ACTION_FOUND broadcasts by device name; on older releases it
 * runs a legacy LE scan and matches the advertising record as text. Both paths feed one
 * de-duplicated device list, and each new entry triggers scanListUpdate. A single Handler ends
 * each scan after SCAN_PERIOD, and stopBleScan clears that handler's pending work. A receiver
 * registered in init relays Bluetooth on/off changes to the callbacks after a delay and must be
 * released through deInit.
 */
package com.samsung.android.app.scharm.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.view.activity.DialogActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SCharmBleScanner implements ISCharmBleScanner {

    static final String TAG = "SCharmBleScanner";
    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private Handler mScanHandler;

    /**
     * Devices found in the current session, at most one per address; getScanList hands out this
     * same list object, so callers see later additions and clears.
     */
    private List<BluetoothDevice> mydeviceList;
    /**
     * Listeners notified of new devices, scan end, Bluetooth state and location-off events;
     * registerCallback does not reject duplicates.
     */
    private List<ISCharmBleScanner.Callback> mCallback = new ArrayList<>();
    /**
     * Process-wide instance created by the first getInstance call.
     */
    private static SCharmBleScanner mSCharmBleManager;

    private boolean mScanning = false;

    // Stops scanning after 5 seconds
    private static final long SCAN_PERIOD = 5000;

    // Callback for legacy BLE scan results; keeps only Charm devices
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceData = null;
                    try {
                        // The raw advertising bytes are read as UTF-8 text so that a device name
                        // embedded in the record can be found by substring; non-text bytes only
                        // add noise around it.
                        deviceData = new String(scanRecord, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(deviceData != null){
                        if(deviceData.contains("Charm by Samsung") || deviceData.contains("Samsung Charmy") || deviceData.contains("Samsung Charm")){
                            // The RSSI is passed along but only logged; the list stores the device
                            // alone.
                            addDevice(device, rssi);
                        }
                    }

                }

            };

    private SCharmBleScanner(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * Only the first caller's context is kept; contexts passed to later calls are ignored.
     */
    public static SCharmBleScanner getInstance(Context context) {
        SLog.p(TAG,"getInstance");
        // The lock is SCharmManager's class object, not this class, so creation is serialized with
        // any other code locking on SCharmManager.class.
        synchronized(SCharmManager.class) {
            if (mSCharmBleManager == null)
                mSCharmBleManager = new SCharmBleScanner(context);
        }
        return mSCharmBleManager;
    }

    private void init() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // With no adapter the method returns before registering the receiver, so the device list
        // and scan handler stay unset.
        if (mBluetoothAdapter == null && mBluetoothLeScanner == null) {
            // Bluetooth not supported, no scanning required
            SLog.p(TAG," mBluetoothAdapter == null ");
            return;
        }
        // The receiver is registered on the application context, so deInit must unregister it
        // there too.
        mContext.getApplicationContext().registerReceiver(PDPStatusChangeReceiver, makeGattUpdateIntentFilter());
        mydeviceList = new ArrayList<BluetoothDevice>();
        // A no-argument Handler binds to the current thread's Looper, so init must run on a thread
        // that has one, normally the main thread.
        mScanHandler = new Handler();
    }

    /**
     * Stops any scan, sends scanFinished to all callbacks, empties the list, then releases the
     * state receiver.
     */
    public void deInit(){
        stopBleScan();
        mydeviceList.clear();
        mContext.getApplicationContext().unregisterReceiver(PDPStatusChangeReceiver);
    }

    /**
     * Besides state changes, the filter takes discovery start/finish and ACTION_FOUND, which
     * carries results of the Lollipop+ discovery path.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        return intentFilter;
    }

    /**
     * Starting schedules its own stop after SCAN_PERIOD; passing false delegates to stopBleScan.
     */
    private void scanLeDevice(final boolean enable) {
        SLog.p(TAG, "scanLeDevice enable = " + enable);
        if (enable) {
            mScanning = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Classic discovery results do not arrive here; they come back as ACTION_FOUND
                // broadcasts handled by PDPStatusChangeReceiver.
                mBluetoothAdapter.startDiscovery();
                // Without this timed stop, discovery would keep going until the system ends it.
                mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Manually cancel discovery after the scan period
                        scanLeDevice(false);
                    }
                }, SCAN_PERIOD );
            }else {
                boolean ret = mBluetoothAdapter.startLeScan(mLeScanCallback);
                SLog.p(TAG, "scanLeDevice result: " + ret);
                // On failure the scan is stopped, the adapter is fetched again and the start is
                // retried after 1000 ms; this repeats every second until a start succeeds, the
                // adapter becomes null, or stopBleScan clears the handler.
                if (!ret) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    BluetoothManager bluetoothManager =
                            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    // A null adapter ends the retries silently, without a scanFinished callback.
                    if (mBluetoothAdapter == null) {
                        SLog.p(TAG, " mBluetoothAdapter == null ");
                        return;
                    }
                    mScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true);
                        }
                    }, 1000L);
                }else {
                    // Stops scanning after a pre-defined scan period.
                    mScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(false);
                        }
                    }, SCAN_PERIOD);
                }
            }
        } else {
            stopBleScan();
        }

    }

    /**
     * Duplicates are detected by address string, so a second sighting of the same device neither
     * grows the list nor notifies callbacks.
     */
    private void addDevice(BluetoothDevice device) {
        boolean deviceFound = false;
        SLog.p(TAG, "addDevice : address = " + device.getAddress());
        for (BluetoothDevice listDev : mydeviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == false) {
            mydeviceList.add(device);
            if (!mCallback.isEmpty()) {
                for (Callback ICallback: mCallback) {
                    ICallback.scanListUpdate(device);
                }
            }
        }

    }


    /**
     * Same de-duplication and notification as the broadcast variant, used by the legacy LE scan
     * callback.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        SLog.p(TAG, "addDevice : rssi =" + rssi + "  address = " + device.getAddress());
        for (BluetoothDevice listDev : mydeviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == false) {
            mydeviceList.add(device);
            if (!mCallback.isEmpty()) {
                for (Callback ICallback: mCallback) {
                    ICallback.scanListUpdate(device);
                }
            }
        }

    }

    private void removeDeviceFromList(BluetoothDevice device){
        SLog.p(TAG, "removeDeviceFromList Device value is" + device.getAddress());
        boolean deviceFound = false;
        for(BluetoothDevice listDev : mydeviceList) {
            if(listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == true) {
            SLog.p(TAG, "removeDeviceFromList delete");
            mydeviceList.remove(device);
        }

    }

    /**
     * Runs on the main thread by default, and each delayed post below uses a fresh Handler there.
     */
    private final BroadcastReceiver PDPStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SLog.d(TAG, "PDPStatusChangeReceiver action = " + action);

            if (action
                    .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // An intent without EXTRA_STATE yields ERROR, which matches no case and does
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:
                        SLog.d(TAG, "Bluetooth off");
                        // This Handler is not mScanHandler, so stopBleScan cannot cancel the
                        // pending bluetoothOff notification.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallback.isEmpty()) {
                                    for (Callback callback: mCallback) {
                                        callback.bluetoothOff();
                                    }
                                }
                            }
                        }, 1000L);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        SLog.d(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        SLog.d(TAG, "Bluetooth on");
                        // Callbacks hear bluetoothOn one second after the STATE_ON broadcast.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallback.isEmpty()) {
                                    for (Callback callback: mCallback) {
                                        callback.bluetoothOn();
                                    }
                                }
                            }
                        }, 1000L);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        SLog.d(TAG, "Turning Bluetooth on...");
                        break;
                }
            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                SLog.b(TAG, "ACTION_DISCOVERY_FINISHED...");
            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                SLog.d(TAG, "ACTION_DISCOVERY_STARTED...");
            } else if (action
                    .equals(BluetoothDevice.ACTION_FOUND)) {
                // The device is matched by its advertised name; devices with no name are skipped.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                SLog.d(TAG, "BluetoothDevice.ACTION_FOUND..." + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
                if (bluetoothDevice.getName() != null && (bluetoothDevice.getName().contains("Charm by Samsung") || bluetoothDevice.getName().contains("Samsung Charmy") || bluetoothDevice.getName().contains("Samsung Charm"))) {
                    addDevice(bluetoothDevice);
                }
            }
        }
    };

    @Override
    public void registerCallback(Callback callback) {
        SLog.p(TAG,"registerCallback");
        mCallback.add(callback);
    }

    @Override
    public void unregisterCallback(Callback callback) {
        SLog.p(TAG,"unregisterCallback");
        // Only the first entry equal to the callback is removed; a callback registered twice needs
        // two calls.
        for (int i = 0; i< mCallback.size(); i++) {
            if (callback.equals(mCallback.get(i))) {
                mCallback.remove(callback);
                break;
            }
        }
    }

    @Override
    public void startBleScan(boolean action) {
        SLog.d(TAG, "startBleScan");

        // Above Pie, Location must be enabled for BLE scan
        if (action && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !isLocationServiceEnabled()) {
            SLog.d(TAG, "Request turn on Location");
            // On Android 10 and later, with action true and GPS off, a dialog is shown instead of
            // scanning; the caller has to start the scan again once location is on, and
            // dismissDialog reports locationOff if it is still off.
            Intent popupScanLocation = new Intent(mContext, DialogActivity.class);
            popupScanLocation.putExtra("Dialog", 18);
            popupScanLocation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.getApplicationContext().startActivity(popupScanLocation);
        } else {
            // Reached when action is false, on Pie and earlier, or when GPS is already enabled.
            scanLeDevice(true);
        }
    }

    /**
     * Only the GPS provider is checked, so network-only location counts as disabled.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        // Any exception from the provider query is swallowed and reported as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled;
    }

    /**
     * Sends locationOff to callbacks only if GPS is still off when the dialog closes.
     */
    public void dismissDialog() {
        if (!isLocationServiceEnabled() && !mCallback.isEmpty()) {
            for (Callback callback : mCallback) {
                callback.locationOff();
            }
        }
    }

    /**
     * Sends scanFinished on every call, even when no scan is running, for example from deInit.
     */
    @Override
    public void stopBleScan() {
        SLog.d(TAG, "stopBleScan");
        // Clearing all pending work on mScanHandler cancels both the SCAN_PERIOD stop and any
        // one-second legacy retry.
        mScanHandler.removeCallbacksAndMessages(null);
        mScanning = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mBluetoothAdapter.cancelDiscovery();
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        if (!mCallback.isEmpty()) {
            for (Callback callback : mCallback) {
                callback.scanFinished();
            }
        }
    }

    @Override
    public List<BluetoothDevice> getScanList() {
        SLog.p(TAG, "getScanList size = " + mydeviceList.size());
        return mydeviceList;
    }

    /**
     * Empties the shared list, so previously found devices will be reported again as new on the
     * next scan.
     */
    @Override
    public void clearScanList() {
        SLog.p(TAG, "clearScanList");
        mydeviceList.clear();
    }
}
