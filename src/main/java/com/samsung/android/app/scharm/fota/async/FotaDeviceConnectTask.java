package com.samsung.android.app.scharm.fota.async;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.fota.bluetooth.FotaBluetoothGattSingleton;
import com.samsung.android.app.scharm.fota.bluetooth.FotaBluetoothManager;
import com.samsung.android.app.scharm.fota.data.FotaStatics;
import com.samsung.android.app.scharm.view.activity.FotaActivity;

/**
 * Opens the update GATT link to the band and publishes the new BluetoothGatt. Its callback turns
 * the link's events into broadcasts for FotaActivity: "ConnectionState" with the new state, and
 * "BluetoothGattUpdate" for writes, descriptor writes, notifications and the memory info read.
 * Device Information reads go straight on to the next read.
 */
public class FotaDeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {

    private static final String TAG = "FotaDeviceConnectTask";

    private final FotaActivity activity;
    private final BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private boolean used = false;
    private boolean connected = false;

    public FotaDeviceConnectTask(FotaActivity activity, BluetoothDevice device) {
        this.activity = activity;
        this.device = device;
    }

    /** true once the task has been executed or cancelled; an AsyncTask runs only once. */
    public boolean isUsedTask() {
        return used || getStatus() != Status.PENDING || isCancelled();
    }

    @Override
    protected void onPreExecute() {
        used = true;
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SLog.p(TAG, "connectGatt  " + device.getAddress());

        BluetoothGatt newGatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newGatt = device.connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            newGatt = device.connectGatt(activity, false, callback);
        }

        if (isCancelled()) {
            if (newGatt != null) {
                newGatt.close();
            }
            return false;
        }

        gatt = newGatt;
        // Set here as well, so the link is known before any of its callbacks can need it.
        FotaBluetoothGattSingleton.setGatt(newGatt);
        publishProgress(newGatt);
        return newGatt != null;
    }

    /** Stops the task and closes the GATT it opened. */
    public void cancel() {
        SLog.p(TAG, "cancel");
        used = true;
        cancel(true);

        BluetoothGatt oldGatt = gatt;
        gatt = null;
        if (oldGatt != null) {
            oldGatt.close();
            if (FotaBluetoothGattSingleton.getGatt() == oldGatt) {
                FotaBluetoothGattSingleton.setGatt(null);
            }
        }
    }

    private void sendUpdate(Intent intent) {
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    private void sendCharacteristicUpdate(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        Intent intent = new Intent(FotaStatics.BLUETOOTH_GATT_UPDATE);
        intent.putExtra(FotaStatics.EXTRA_STEP, -1);
        intent.putExtra(FotaStatics.EXTRA_STATUS, status);
        intent.putExtra(FotaStatics.EXTRA_CHARACTERISTIC, characteristic.getUuid().toString());
        if (value != null) {
            intent.putExtra(FotaStatics.EXTRA_VALUE, value);
        }
        sendUpdate(intent);
    }

    private void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (FotaStatics.SPOTA_MEM_INFO_UUID.equals(characteristic.getUuid())) {
            sendCharacteristicUpdate(characteristic, value, status);
            return;
        }

        FotaBluetoothManager manager = activity.fotaBluetoothManager;
        if (manager != null) {
            manager.onDeviceInfoRead(characteristic, value, status);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            SLog.p(TAG, "onConnectionStateChange  status = " + status + "  newState = " + newState);

            if (bluetoothGatt != gatt && gatt != null) {
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !connected && status != BluetoothGatt.GATT_SUCCESS) {
                // A connect that failed before it came up is tried again, a bounded number of times.
                FotaBluetoothManager manager = activity.fotaBluetoothManager;
                if (manager != null && manager.retryConnect()) {
                    activity.setReconnect(true);
                }
            }

            Intent intent = new Intent(FotaStatics.CONNECTION_STATE_UPDATE);
            intent.putExtra(FotaStatics.EXTRA_STATE, newState);
            sendUpdate(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            SLog.p(TAG, "onServicesDiscovered  status = " + status);

            final boolean success = status == BluetoothGatt.GATT_SUCCESS;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        activity.initMainScreen();
                    } else {
                        activity.onError();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            onRead(characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            sendCharacteristicUpdate(characteristic, null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            sendCharacteristicUpdate(characteristic, characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            sendCharacteristicUpdate(characteristic, value, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            Intent intent = new Intent(FotaStatics.BLUETOOTH_GATT_UPDATE);
            intent.putExtra(FotaStatics.EXTRA_STEP, -1);
            intent.putExtra(FotaStatics.EXTRA_STATUS, status);
            intent.putExtra(FotaStatics.EXTRA_DESCRIPTOR, descriptor.getUuid().toString());
            sendUpdate(intent);
        }
    };
}
