package com.samsung.android.app.scharm.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.fota.data.FotaFile;
import com.samsung.android.app.scharm.fota.data.FotaStatics;
import com.samsung.android.app.scharm.view.activity.FotaActivity;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Common part of a firmware update over the update GATT link: the device and image, the queue of
 * Device Information reads (one GATT operation at a time), the reboot and error flags, and the
 * teardown of the link. The subclass runs the transfer in processStep().
 */
public abstract class FotaBluetoothManager {

    private static final String TAG = "FotaBluetoothManager";

    /** Kind of update service, FotaStatics.TYPE_SUOTA for the band. */
    public int type;

    /** Device Information characteristics still to read, filled by FotaActivity. */
    public Queue<BluetoothGattCharacteristic> characteristicsQueue = new ConcurrentLinkedQueue<>();

    protected final FotaActivity activity;

    private BluetoothDevice device;
    private FotaFile fotaFile;
    protected int memoryType;

    private volatile boolean sendRebootSignal = false;
    private volatile boolean error = false;

    // a connect that fails before it comes up is tried again this many times
    private static final int CONNECT_RETRIES = 1;
    private int connectRetries = 0;

    // true while a Device Information read is outstanding
    private volatile boolean reading = false;
    // step 1 arrived while reads were still running
    private volatile boolean startPending = false;

    protected FotaBluetoothManager(FotaActivity activity) {
        this.activity = activity;
    }

    /** Runs the update's state machine for a "BluetoothGattUpdate" broadcast. */
    public abstract void processStep(Intent intent);

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setFotaFile(FotaFile fotaFile) {
        this.fotaFile = fotaFile;
    }

    public FotaFile getFotaFile() {
        return fotaFile;
    }

    public void setMemoryType(int memoryType) {
        this.memoryType = memoryType;
    }

    public boolean isSendRebootSignal() {
        return sendRebootSignal;
    }

    protected void setSendRebootSignal(boolean sendRebootSignal) {
        this.sendRebootSignal = sendRebootSignal;
    }

    public boolean getError() {
        return error;
    }

    /** true if a failed connect may be tried again; counts the retry. */
    public synchronized boolean retryConnect() {
        if (connectRetries >= CONNECT_RETRIES) {
            return false;
        }
        connectRetries++;
        return true;
    }

    /** Reads the next queued characteristic; when the queue is empty a held-back start goes on. */
    public void readNextCharacteristic() {
        BluetoothGatt gatt = FotaBluetoothGattSingleton.getGatt();
        BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();

        if (characteristic == null || gatt == null) {
            reading = false;
            if (startPending) {
                startPending = false;
                Intent intent = new Intent(FotaStatics.BLUETOOTH_GATT_UPDATE);
                intent.setPackage(activity.getPackageName());
                intent.putExtra(FotaStatics.EXTRA_STEP, 1);
                activity.sendBroadcast(intent);
            }
            return;
        }

        reading = true;
        if (!gatt.readCharacteristic(characteristic)) {
            SLog.c(TAG, "readCharacteristic failed  " + characteristic.getUuid());
            readNextCharacteristic();
        }
    }

    /** Keeps a Device Information value that was read, then reads the next one. */
    public void onDeviceInfoRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            activity.log("device info " + characteristic.getUuid() + " = " + new String(value, StandardCharsets.UTF_8));
        } else {
            SLog.c(TAG, "device info read failed  " + characteristic.getUuid() + "  status = " + status);
        }
        readNextCharacteristic();
    }

    /** Holds step 1 back while Device Information reads are still running on the link. */
    protected boolean holdStartForReads() {
        if (reading || !characteristicsQueue.isEmpty()) {
            startPending = true;
            return true;
        }
        return false;
    }

    /** Marks the update failed and lets FotaActivity show its error. */
    protected void fail(String reason) {
        SLog.c(TAG, "fail  " + reason);
        if (error) {
            return;
        }
        error = true;
        activity.log("error: " + reason);
        activity.onError();
    }

    /** Closes the update link and forgets it. */
    public void disconnect() {
        BluetoothGatt gatt = FotaBluetoothGattSingleton.getGatt();
        SLog.p(TAG, "disconnect  gatt = " + gatt);

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        FotaBluetoothGattSingleton.setGatt(null);
        FotaBluetoothGattSingleton.setSpotaMemInfoCharacteristic(null);
    }
}
