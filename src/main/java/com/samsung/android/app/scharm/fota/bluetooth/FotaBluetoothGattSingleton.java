package com.samsung.android.app.scharm.fota.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds the GATT client of the firmware update link and the SPOTA memory info characteristic
 * found on it, for FotaActivity and the update manager.
 */
public class FotaBluetoothGattSingleton {

    private static BluetoothGatt gatt = null;
    private static BluetoothGattCharacteristic spotaMemInfoCharacteristic = null;

    public static synchronized BluetoothGatt getGatt() {
        return gatt;
    }

    public static synchronized void setGatt(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
    }

    public static synchronized BluetoothGattCharacteristic getSpotaMemInfoCharacteristic() {
        return spotaMemInfoCharacteristic;
    }

    public static synchronized void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic characteristic) {
        spotaMemInfoCharacteristic = characteristic;
    }
}
