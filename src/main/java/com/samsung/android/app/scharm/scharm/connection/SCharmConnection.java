/*
 * Runs one BLE GATT client to the band at a time and turns its callback sequence into IConnection
 * events. connect opens a client, onConnectionStateChange starts service discovery, and
 * onServicesDiscovered picks the write and notify characteristics and writes the CCCD.
 * onDescriptorWrite, or the absence of a CCCD, then leads to linkReady, which calls startCmd on
 * the callbacks. mLock guards the link state shared by caller threads and GATT callback threads,
 * and callbacks are invoked outside it. Setup failures pass through failLink and link losses
 * through linkLost; both end in a disconnect report.
 */
package com.samsung.android.app.scharm.scharm.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.samsung.android.app.scharm.connection.IConnection;
import com.samsung.android.app.scharm.debug.SLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GATT link to the band's command service. Each frame the phone sends is one write to
 * WRITE_CHARACTERISTIC_UUID; each frame the band sends is one notification on
 * NOTIFY_CHARACTERISTIC_UUID, handed to the callbacks through read(). The link is usable
 * (startCmd) once the services are discovered and the notifications are switched on through the
 * CCCD. GATT allows one outstanding operation, so writes wait in a queue until the previous
 * write is confirmed.
 */
public class SCharmConnection implements IConnection {

    private static final String TAG = "SCharmConnection";

    /** The band's command service. */
    public static final UUID SERVICE_UUID = UUID.fromString("7a5c0001-3f6e-4b8a-9d21-c4e0b1a2f920");
    /** Phone to band: one command frame per write. */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("7a5c0002-3f6e-4b8a-9d21-c4e0b1a2f920");
    /** Band to phone: one reply or data frame per notification. */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("7a5c0003-3f6e-4b8a-9d21-c4e0b1a2f920");
    /** Client Characteristic Configuration descriptor. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * Copy-on-write, so callbacks can be added or removed while a notify loop walks the list,
     * without taking mLock.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();
    /**
     * Guards every mutable field below, including the write queue.
     */
    private final Object mLock = new Object();

    private BluetoothDevice mDevice = null;
    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * True from a successful connection state until the link is reset; disconnect reads it to
     * choose between waiting for the stack's report and reporting the loss itself.
     */
    private boolean isConnected = false;
    /**
     * True once notifications are switched on; write refuses frames until then.
     */
    private boolean isReady = false;
    /**
     * True while one GATT write, either a characteristic or the CCCD, awaits its confirmation.
     */
    private boolean isBusy = false;
    /**
     * linkLost reads these two flags to decide whether to keep the client so the stack can
     * reconnect it.
     */
    private boolean mAutoConnect = false;
    private boolean mDisconnectRequested = false;
    /**
     * Frames waiting their turn; resetLink clears it, so frames still queued when the link drops
     * are not sent.
     */
    private final Queue<byte[]> mWriteQueue = new LinkedList<byte[]>();

    public SCharmConnection(Context context) {
        mContext = context;
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The command service has no reboot command, so the band cannot be rebooted from here.
     */
    @Override
    public boolean reboot() {
        SLog.p(TAG, "reboot - not supported by the command service");
        return false;
    }

    @Override
    public void close() {
        SLog.p(TAG, "close");
        // Releases the client and clears state without reporting a disconnect to the callbacks.
        synchronized (mLock) {
            if (mGatt != null) {
                mGatt.close();
            }
            resetLink();
        }
    }

    @Override
    public boolean connect(String address, boolean autoConnect) {
        SLog.p(TAG, "connect " + address + "  autoConnect = " + autoConnect);
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        // checkBluetoothAddress accepts only the upper-case, colon-separated form such as
        // 00:11:22:AA:BB:CC.
        if (adapter == null || !adapter.isEnabled() || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address)) {
            SLog.c(TAG, "connect - no adapter or invalid address");
            return false;
        }

        boolean wasReady;
        synchronized (mLock) {
            wasReady = isReady;
            // Any previous client is closed and its state reset first; its later callbacks no
            // longer match mGatt and are ignored or only closed.
            if (mGatt != null) {
                mGatt.close();
            }
            resetLink();
            mDevice = adapter.getRemoteDevice(address);
            mAutoConnect = autoConnect;
            mDisconnectRequested = false;
        }
        // A link that was still up is reported down before the new attempt starts.
        if (wasReady) {
            notifyDisconnect();
        }

        BluetoothGatt gatt;
        // TRANSPORT_LE, available from API 23, asks for an LE link on dual-mode devices; older
        // versions leave the choice to the stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = mDevice.connectGatt(mContext, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = mDevice.connectGatt(mContext, autoConnect, mGattCallback);
        }
        synchronized (mLock) {
            mGatt = gatt;
        }
        // False when connectGatt gave no client; mGatt is then null and write refuses frames.
        return gatt != null;
    }

    @Override
    public boolean disconnect() {
        SLog.p(TAG, "disconnect");
        BluetoothGatt gatt;
        boolean connected;
        synchronized (mLock) {
            gatt = mGatt;
            connected = isConnected;
            // Set before disconnecting so linkLost closes the client instead of keeping it for
            // autoConnect.
            mDisconnectRequested = true;
        }
        if (gatt == null) {
            return false;
        }
        if (connected) {
            // The link-down report follows in onConnectionStateChange.
            gatt.disconnect();
        } else {
            // Still connecting: the attempt is cancelled here.
            gatt.disconnect();
            linkLost(gatt);
        }
        return true;
    }

    @Override
    public void registerCallback(Callback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void unregister(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Queues one frame. Returns false when the link is not usable or the GATT write could not be
     * started, so the caller can retry.
     */
    @Override
    public boolean write(byte[] data) {
        if (data == null) {
            return false;
        }
        synchronized (mLock) {
            if (mGatt == null || !isReady || mWriteCharacteristic == null) {
                SLog.c(TAG, "write - link not ready");
                return false;
            }
            // Cloned so later changes to the caller's array do not alter the frame that is sent.
            mWriteQueue.add(data.clone());
            // While a write is outstanding the frame only waits; onCharacteristicWrite starts it
            // later.
            if (isBusy) {
                return true;
            }
            return writeNext();
        }
    }

    /**
     * Starts the next queued write. Called with mLock held.
     */
    private boolean writeNext() {
        // A frame whose writeCharacteristic returns false is dropped and the next one is tried.
        // Example: with queue [A, B], if A is refused and B is accepted, the call returns true
        // with A gone.
        while (!mWriteQueue.isEmpty() && mGatt != null) {
            byte[] frame = mWriteQueue.poll();
            mWriteCharacteristic.setValue(frame);
            mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // Set before the call so it is already true when the confirmation is handled, since
            // onCharacteristicWrite must take mLock first.
            isBusy = true;
            if (mGatt.writeCharacteristic(mWriteCharacteristic)) {
                return true;
            }
            isBusy = false;
            SLog.c(TAG, "writeNext - writeCharacteristic failed");
            if (mWriteQueue.isEmpty()) {
                return false;
            }
        }
        return false;
    }

    private void resetLink() {
        // mDevice, mAutoConnect and mDisconnectRequested survive the reset; connect, linkLost and
        // failLink read them afterwards.
        mGatt = null;
        mWriteCharacteristic = null;
        isConnected = false;
        isReady = false;
        isBusy = false;
        mWriteQueue.clear();
    }

    private void linkLost(BluetoothGatt gatt) {
        synchronized (mLock) {
            if (gatt != mGatt) {
                // A link replaced by a newer connect: only release it.
                gatt.close();
                return;
            }
            resetLink();
            // Putting the same client back into mGatt lets its later onConnectionStateChange pass
            // the identity check and run discovery again.
            if (mAutoConnect && !mDisconnectRequested) {
                // The phone's stack connects an autoConnect client again when the band is back.
                mGatt = gatt;
            } else {
                gatt.close();
            }
        }
        // Reported even when the link was never ready, for example after a failed connection
        // attempt.
        notifyDisconnect();
    }

    /**
     * Drops a link that failed during setup. The explicit disconnect ends an autoConnect
     * client's background connection, so such a link is opened again with a new client.
     */
    private void failLink(BluetoothGatt gatt) {
        gatt.disconnect();
        String address = null;
        synchronized (mLock) {
            // Only the current autoConnect client that the caller did not disconnect is reopened.
            // Setting the flag makes linkLost close it instead of keeping it.
            if (gatt == mGatt && mAutoConnect && !mDisconnectRequested) {
                mDisconnectRequested = true;
                address = mDevice.getAddress();
            }
        }
        linkLost(gatt);
        if (address != null) {
            // connect clears mDisconnectRequested for the new client; since linkLost already
            // cleared isReady, it sends no second disconnect report.
            connect(address, true);
        }
    }

    private void notifyDisconnect() {
        for (Callback callback : mCallbacks) {
            callback.disconnect();
        }
    }

    private void notifyError(int errorCode) {
        for (Callback callback : mCallbacks) {
            callback.error(errorCode);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            SLog.p(TAG, "onConnectionStateChange status = " + status + "  newState = " + newState);
            // Only a successful status counts as connected; any other status is treated as a loss,
            // even alongside STATE_CONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mLock) {
                    if (gatt != mGatt) {
                        return;
                    }
                    isConnected = true;
                }
                // Discovery finishes asynchronously in onServicesDiscovered; a refused start is
                // handled as a setup failure.
                if (!gatt.discoverServices()) {
                    SLog.c(TAG, "discoverServices failed");
                    notifyError(BluetoothGatt.GATT_FAILURE);
                    failLink(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                linkLost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            SLog.p(TAG, "onServicesDiscovered status = " + status);
            // A failed discovery leaves service null, so the error path below reports the original
            // status.
            BluetoothGattService service = (status == BluetoothGatt.GATT_SUCCESS) ? gatt.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic writeChar = (service != null) ? service.getCharacteristic(WRITE_CHARACTERISTIC_UUID) : null;
            BluetoothGattCharacteristic notifyChar = (service != null) ? service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID) : null;
            if (writeChar == null || notifyChar == null) {
                SLog.c(TAG, "onServicesDiscovered - no command service");
                notifyError(status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
                failLink(gatt);
                return;
            }

            BluetoothGattDescriptor cccd;
            synchronized (mLock) {
                if (gatt != mGatt) {
                    return;
                }
                mWriteCharacteristic = writeChar;
                cccd = notifyChar.getDescriptor(CCCD_UUID);
                // This only lets the local stack deliver notifications, while the CCCD write below
                // turns them on at the band. A false return is only logged.
                if (!gatt.setCharacteristicNotification(notifyChar, true)) {
                    SLog.c(TAG, "setCharacteristicNotification failed");
                }
                if (cccd != null) {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The CCCD write counts as the one outstanding GATT operation;
                    // onDescriptorWrite clears the flag.
                    isBusy = true;
                    if (gatt.writeDescriptor(cccd)) {
                        return;
                    }
                    isBusy = false;
                    SLog.c(TAG, "writeDescriptor failed");
                }
            }
            // Reached with a CCCD only when writeDescriptor was refused.
            if (cccd != null) {
                notifyError(BluetoothGatt.GATT_FAILURE);
                failLink(gatt);
                return;
            }
            // Without a CCCD the notifications need no switch, so the link is usable now.
            linkReady(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            SLog.p(TAG, "onDescriptorWrite status = " + status);
            // Writes to other descriptors do not affect link setup.
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            synchronized (mLock) {
                isBusy = false;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyError(status);
                failLink(gatt);
                return;
            }
            linkReady(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is reported, but the queue still moves on and the failed frame is not
            // sent again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                SLog.c(TAG, "onCharacteristicWrite status = " + status);
                notifyError(status);
            }
            synchronized (mLock) {
                if (gatt != mGatt) {
                    return;
                }
                isBusy = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            // One copy is made and passed to each callback in turn, so all callbacks receive the
            // same array.
            byte[] frame = value.clone();
            for (Callback callback : mCallbacks) {
                callback.read(frame);
            }
        }
    };

    private void linkReady(BluetoothGatt gatt) {
        BluetoothDevice device;
        synchronized (mLock) {
            if (gatt != mGatt) {
                return;
            }
            // From here write accepts frames. The device is read under the lock, and startCmd runs
            // outside it.
            isReady = true;
            device = mDevice;
            writeNext();
        }
        SLog.p(TAG, "link ready - startCmd");
        for (Callback callback : mCallbacks) {
            callback.startCmd(device);
        }
    }
}
