/*
 * Declares a BLE scanner that reports through registered Callback objects. Each found device goes
 * to scanListUpdate, which returns a device list, and other callbacks signal scan end and
 * Bluetooth or location state changes.
 */
package com.samsung.android.app.scharm.manager;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface ISCharmBleScanner {

    public static interface Callback {
        public List<BluetoothDevice> scanListUpdate(BluetoothDevice device);
        public void scanFinished();

        public void bluetoothOff();
        public void bluetoothOn();
        public void locationOff();
    }

    public void registerCallback(Callback callback);
    public void unregisterCallback(Callback callback);

    public void startBleScan(boolean isPeriodic);
    public void stopBleScan();
    public void clearScanList();
    public List<BluetoothDevice> getScanList();
}
