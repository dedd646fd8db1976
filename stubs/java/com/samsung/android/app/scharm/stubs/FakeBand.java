// STAND-IN for the wristband (a device that cannot be had in tests or on the host): its GATT side under Robolectric.
package com.samsung.android.app.scharm.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.app.scharm.scharm.connection.SCharmConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * STAND-IN for the Charm wristband (a device that cannot be had in tests or on the host).
 *
 * It sits below SCharmConnection: Robolectric's ShadowBluetoothAdapter/ShadowBluetoothDevice/
 * ShadowBluetoothGatt carry the GATT calls, and this band hooks in through the device's
 * GattConnectionInterceptor and a relay BluetoothGattCallback. Every write of the phone reaches the
 * handler of its characteristic; the band computes its replies from what it is sent and from its
 * own state (battery, counted steps, profile, time) and sends them as notifications on
 * SCharmConnection.NOTIFY_CHARACTERISTIC_UUID. All callbacks run on the main looper, so tests idle
 * it (ShadowLooper) to let the link work. Frame format: [LEN][ID][payload], reply id = id + 0x80.
 *
 * API (one band per Robolectric application):
 *   FakeBand band = FakeBand.get();
 *   band.inRange();            advertise as NAME at ADDRESS (ACTION_FOUND while discovery runs),
 *                              accept GATT connections
 *   band.outOfRange();         stop advertising; a live link drops (link loss); back in range,
 *                              an open client opened with autoConnect is connected again
 *   band.dropLink();           drop a live link, stay in range
 *   band.isLinked()            GATT link up with notifications on
 *   band.setBattery(int)       level in %; <= 10 also sets the low-battery status flag
 *   band.addSteps(walk, run, stepsPerSecond)   one 10-minute slot counted by the band
 *   band.addIdleSlot()         a 10-minute slot with no steps (not sent, the phone fills gaps)
 *   band.corruptNextChecksum() the next sync's checksum is wrong
 *   band.setStatusFlags(int)   extra status flags (0x10 sync fail, 0x08 error reset, 0x04 OTA,
 *                              0x01 TA reset); setShortStatus(true) answers status with flags only
 *   band.setFirmwareVersion("C15B06"), firmwareVersion(), setRssi(int), setSensor(x, y, z)
 *   band.gesture(type)         the band reports a gesture
 *   band.written()             every frame the phone wrote to the command characteristic;
 *   band.written(id)           those with that command id; ledFrames() the LED frames
 *   band.profile()             {height, weight, gender} of the last SET_PROFILE; timeValue() the
 *                              24-bit value of the last SET_TIME; unsentSteps(), sentSteps()
 * Extending (e.g. a firmware-update service):
 *   band.addService(service);  discovered with the command service on every new link
 *   band.onWrite(charUuid, handler)  writes to that characteristic go to the handler
 *   band.notify(charUuid, bytes)     notification on any characteristic of the band
 */
public final class FakeBand {

    public static final String ADDRESS = "C4:A1:5B:20:15:0E";
    public static final String NAME = "Charm by Samsung";

    /** Command ids of the band's protocol; replies carry id + 0x80. */
    public static final int SYNC = 0x01, SYNC_COMPLETE = 0x02, SET_TIME = 0x03, SET_PROFILE = 0x04,
            LED_ON = 0x05, BATTERY = 0x06, CURRENT_PEDO = 0x07, SET_TIME_DETAIL = 0x08,
            STATUS = 0x09, CRC_CHECK_REQ = 0x0A, FW_VERSION = 0x0B, RESET_INFO = 0x0C,
            GESTURE = 0x0D, GESTURE_ACK = 0x0E, GENERAL = 0x0F, OP_FW_VERSION = 0x10,
            OP_BD_ADDRESS = 0x20, OP_SENSOR = 0x30, OP_RSSI = 0x40, OP_RAW_ADDRESS = 0x50,
            CRC_CHECK_RES = 0x8A;

    public static final int LOW_BATTERY_LEVEL = 10;
    private static final long REPLY_DELAY_MS = 20;
    private static final long LINK_DELAY_MS = 100;
    private static final long ADVERTISE_INTERVAL_MS = 500;

    /** Handles writes (and optionally reads) of one characteristic of the band. */
    public interface CharacteristicHandler {
        void onWrite(FakeBand band, BluetoothGattCharacteristic characteristic, byte[] value);

        /** Value for a read of the characteristic, or null to keep its current value. */
        default byte[] onRead(FakeBand band, BluetoothGattCharacteristic characteristic) {
            return null;
        }
    }

    private static FakeBand sBand;
    private static Application sApplication;

    public static synchronized FakeBand get() {
        Application app = RuntimeEnvironment.getApplication();
        if (sBand == null || sApplication != app) {
            sBand = new FakeBand(app);
            sApplication = app;
        }
        return sBand;
    }

    private final Application mApp;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> mExtraServices = new ArrayList<>();
    private final Map<UUID, CharacteristicHandler> mHandlers = new HashMap<>();
    private final List<byte[]> mWritten = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<byte[]> mLedFrames = Collections.synchronizedList(new ArrayList<byte[]>());

    private boolean mInRange = false;
    private boolean mFoundSent = false;
    private BluetoothDevice mDevice;

    private BluetoothGatt mGatt;
    private Relay mRelay;
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Set<UUID> mNotifying = new HashSet<>();

    // band state
    private int mBattery = 80;
    private int mExtraFlags = 0;
    private boolean mShortStatus = false;
    private byte[] mVersion = {(byte) 0xC1, 0x5B, 0x06};
    private final byte mHwVersion = 0x01;
    private int mRssi = -58;
    private int[] mSensor = {12, -40, 1010};
    private int[] mProfile = null;
    private int mTimeValue = -1;
    private byte[] mRawAddress = null;
    private int mResetCount = 0;
    private final List<int[]> mSlots = new ArrayList<>(); // {walk, run, freq x1000}
    private int mSlotsInFlight = 0;
    private long mSentSteps = 0;
    private boolean mCorruptChecksum = false;

    private FakeBand(Application app) {
        mApp = app;
        onWrite(SCharmConnection.WRITE_CHARACTERISTIC_UUID, new CharacteristicHandler() {
            @Override
            public void onWrite(FakeBand band, BluetoothGattCharacteristic characteristic, byte[] value) {
                onCommand(value);
            }
        });
    }

    // ---------------------------------------------------------------- radio

    public FakeBand inRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        if (!mInRange) {
            mInRange = true;
            mFoundSent = false;
            mHandler.post(mAdvertiser);
            // The phone's stack connects an open client that was opened with autoConnect again.
            BluetoothGatt gatt = mGatt;
            if (gatt != null && ((ShadowBandDevice) Shadow.extract(mDevice)).autoConnectGatts.contains(gatt)) {
                mHandler.postDelayed(() -> {
                    ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                    if (mInRange && mGatt == gatt && !shadowGatt.isClosed() && !shadowGatt.isConnected()) {
                        shadowGatt.notifyConnection(ADDRESS);
                    }
                }, LINK_DELAY_MS);
            }
        }
        return this;
    }

    public FakeBand outOfRange() {
        mInRange = false;
        mHandler.removeCallbacks(mAdvertiser);
        dropLink();
        return this;
    }

    public FakeBand dropLink() {
        if (mGatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
            if (shadowGatt.isConnected()) {
                shadowGatt.notifyDisconnection(ADDRESS);
            }
        }
        return this;
    }

    public boolean isInRange() {
        return mInRange;
    }

    public boolean isLinked() {
        if (mGatt == null) {
            return false;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(mGatt);
        return shadowGatt.isConnected() && !shadowGatt.isClosed()
                && mNotifying.contains(SCharmConnection.NOTIFY_CHARACTERISTIC_UUID);
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** Advertises while the phone runs a discovery: one ACTION_FOUND per discovery. */
    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            if (!mInRange) {
                return;
            }
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                if (!mFoundSent) {
                    mFoundSent = true;
                    Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                    found.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                    found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
                    found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) mRssi);
                    mApp.sendBroadcast(found);
                }
            } else {
                mFoundSent = false;
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        Relay relay = new Relay(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(relay);
        mGatt = gatt;
        mRelay = relay;
        mNotifying.clear();
        mCharacteristics.clear();

        List<BluetoothGattService> services = new ArrayList<>();
        services.add(commandService());
        services.addAll(mExtraServices);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                mCharacteristics.put(c.getUuid(), c);
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadowGatt.allowCharacteristicNotification(c);
                }
            }
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGatt != gatt || shadowGatt.isClosed()) {
                    return;
                }
                if (mInRange) {
                    shadowGatt.notifyConnection(ADDRESS);
                } else {
                    // Out of range: the attempt times out like a real stack does (status 133).
                    relay.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, LINK_DELAY_MS);
    }

    /** Robolectric's device, remembering the GATT clients opened with autoConnect (registered in robolectric.properties). */
    @Implements(BluetoothDevice.class)
    public static class ShadowBandDevice extends ShadowBluetoothDevice {
        final Set<BluetoothGatt> autoConnectGatts = Collections.newSetFromMap(new WeakHashMap<BluetoothGatt, Boolean>());

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                int transport) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
            if (autoConnect) {
                autoConnectGatts.add(gatt);
            }
            return gatt;
        }
    }

    private static BluetoothGattService commandService() {
        BluetoothGattService service = new BluetoothGattService(SCharmConnection.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                SCharmConnection.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                SCharmConnection.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(SCharmConnection.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        return service;
    }

    /** Passes the stack's callbacks to the app on the main looper, letting the band see writes. */
    private final class Relay extends BluetoothGattCallback {
        /**
         * Every callback reaches the app on the main looper, unlike Android, where a
         * BluetoothGattCallback given no Handler is called on a background thread.
         */
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Relay(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mGatt == gatt) {
                mNotifying.clear();
                mSlotsInFlight = 0;
            }
            mHandler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mHandler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (SCharmConnection.CCCD_UUID.equals(descriptor.getUuid())) {
                UUID c = descriptor.getCharacteristic().getUuid();
                byte[] v = descriptor.getValue();
                if (v != null && v.length > 0 && v[0] != 0) {
                    mNotifying.add(c);
                } else {
                    mNotifying.remove(c);
                }
            }
            mHandler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            mHandler.post(() -> app.onCharacteristicWrite(g, c, status));
            CharacteristicHandler handler = mHandlers.get(c.getUuid());
            if (handler != null) {
                handler.onWrite(FakeBand.this, c, value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            CharacteristicHandler handler = mHandlers.get(c.getUuid());
            byte[] value = handler == null ? null : handler.onRead(FakeBand.this, c);
            if (value != null) {
                c.setValue(value);
            }
            byte[] out = c.getValue() == null ? new byte[0] : c.getValue().clone();
            mHandler.post(() -> app.onCharacteristicRead(g, c, out, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] out = d.getValue() == null ? new byte[0] : d.getValue().clone();
            mHandler.post(() -> app.onDescriptorRead(g, d, status, out));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            mHandler.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            mHandler.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            mHandler.post(() -> app.onReliableWriteCompleted(g, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            mHandler.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            mHandler.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }
    }

    // ---------------------------------------------------------------- extension points

    public FakeBand addService(BluetoothGattService service) {
        mExtraServices.add(service);
        return this;
    }

    public FakeBand onWrite(UUID characteristic, CharacteristicHandler handler) {
        mHandlers.put(characteristic, handler);
        return this;
    }

    /** Sends a notification on a characteristic of the band, if the phone switched it on. */
    public void notify(UUID characteristic, byte[] value) {
        final BluetoothGatt gatt = mGatt;
        final Relay relay = mRelay;
        final byte[] frame = value.clone();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = mCharacteristics.get(characteristic);
                if (gatt == null || gatt != mGatt || c == null || !mNotifying.contains(characteristic)) {
                    return;
                }
                ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                if (!shadowGatt.isConnected() || shadowGatt.isClosed()) {
                    return;
                }
                c.setValue(frame);
                relay.app.onCharacteristicChanged(gatt, c, frame);
            }
        }, REPLY_DELAY_MS);
    }

    private void send(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        notify(SCharmConnection.NOTIFY_CHARACTERISTIC_UUID, frame);
    }

    private void ack(int id) {
        send(3, id | 0x80, 0);
    }

    // ---------------------------------------------------------------- protocol

    private void onCommand(byte[] frame) {
        mWritten.add(frame);
        if (frame.length < 2) {
            return;
        }
        int id = frame[1] & 0xFF;
        switch (id) {
            case STATUS:
                if (mShortStatus) {
                    send(3, 0x80 | STATUS, statusFlags());
                } else {
                    int adc = adc();
                    send(9, 0x80 | STATUS, statusFlags(), mBattery, adc >> 8, adc & 0xFF,
                            mVersion[0], mVersion[1], mVersion[2]);
                }
                break;
            case RESET_INFO:
                // reset count and the cause of the last reset (1 = error reset); reading clears it
                send(4, 0x80 | RESET_INFO, mResetCount, (mExtraFlags & 0x08) != 0 ? 1 : 0);
                mExtraFlags &= ~0x08;
                break;
            case SET_PROFILE:
                if (frame.length >= 7) {
                    mProfile = new int[]{u16(frame, 2), u16(frame, 4), frame[6] & 0xFF};
                }
                ack(id);
                break;
            case SET_TIME:
                if (frame.length >= 5) {
                    mTimeValue = ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
                }
                ack(id);
                break;
            case SET_TIME_DETAIL:
                ack(id);
                break;
            case BATTERY: {
                int adc = adc();
                send(5, 0x80 | BATTERY, mBattery, adc >> 8, adc & 0xFF);
                break;
            }
            case FW_VERSION:
                send(6, 0x80 | FW_VERSION, mVersion[0], mVersion[1], mVersion[2], mHwVersion);
                break;
            case CURRENT_PEDO: {
                int steps = unsentSteps();
                send(4, 0x80 | CURRENT_PEDO, (steps >> 8) & 0xFF, steps & 0xFF);
                break;
            }
            case GENERAL:
                // type 4: total counted steps and steps already sent, 4 bytes each
                if (frame.length >= 3 && frame[2] == 4) {
                    long total = mSentSteps + unsentSteps();
                    send(10, 0x80 | GENERAL, 4, (int) (total >> 24), (int) (total >> 16), (int) (total >> 8),
                            (int) total, (int) (mSentSteps >> 24), (int) (mSentSteps >> 16),
                            (int) (mSentSteps >> 8), (int) mSentSteps);
                }
                break;
            case LED_ON:
                mLedFrames.add(frame);
                ack(id);
                break;
            case OP_FW_VERSION:
                send(5, 0x80 | OP_FW_VERSION, mVersion[0], mVersion[1], mVersion[2]);
                break;
            case OP_BD_ADDRESS: {
                byte[] a = address();
                send(8, 0x80 | OP_BD_ADDRESS, a[5], a[4], a[3], a[2], a[1], a[0]);
                break;
            }
            case OP_SENSOR:
                send(8, 0x80 | OP_SENSOR, mSensor[0] >> 8, mSensor[0], mSensor[1] >> 8, mSensor[1],
                        mSensor[2] >> 8, mSensor[2]);
                break;
            case OP_RSSI: {
                int steps = unsentSteps();
                send(5, 0x80 | OP_RSSI, mRssi, (steps >> 8) & 0xFF, steps & 0xFF);
                break;
            }
            case OP_RAW_ADDRESS:
                if (frame.length >= 8) {
                    mRawAddress = Arrays.copyOfRange(frame, 2, 8);
                }
                send(3, 0x80 | OP_RAW_ADDRESS, 1);
                break;
            case SYNC:
                sendRecords();
                break;
            case CRC_CHECK_RES:
                if (frame.length >= 3 && frame[2] == 1) {
                    for (int i = 0; i < mSlotsInFlight && !mSlots.isEmpty(); i++) {
                        int[] slot = mSlots.remove(0);
                        mSentSteps += slot[0] + slot[1];
                    }
                }
                mSlotsInFlight = 0;
                break;
            case SYNC_COMPLETE:
                ack(id);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the counted slots: data frames [4+5n, 0x81, slotH, slotL, n records] with up to three
     * consecutive slots, slot numbers counted from 0; each record is frequency x1000 (2 bytes),
     * walk (12 bit) and run (12 bit); with no steps one frame without records. Then
     * [4, 0x0A, sum, 1], sum = byte sum of the data frames.
     */
    private void sendRecords() {
        int sum = 0;
        int index = 0;
        mSlotsInFlight = mSlots.size();
        while (index < mSlots.size()) {
            if (isIdle(mSlots.get(index))) {
                index++;
                continue;
            }
            int count = 0;
            while (count < 3 && index + count < mSlots.size() && !isIdle(mSlots.get(index + count))) {
                count++;
            }
            int[] frame = new int[4 + 5 * count];
            frame[0] = frame.length;
            frame[1] = 0x80 | SYNC;
            frame[2] = (index >> 8) & 0xFF;
            frame[3] = index & 0xFF;
            for (int r = 0; r < count; r++) {
                int[] slot = mSlots.get(index + r);
                int packed = ((slot[0] & 0xFFF) << 12) | (slot[1] & 0xFFF);
                int o = 4 + 5 * r;
                frame[o] = (slot[2] >> 8) & 0xFF;
                frame[o + 1] = slot[2] & 0xFF;
                frame[o + 2] = (packed >> 16) & 0xFF;
                frame[o + 3] = (packed >> 8) & 0xFF;
                frame[o + 4] = packed & 0xFF;
            }
            for (int b : frame) {
                sum += b;
            }
            send(frame);
            index += count;
        }
        if (sum == 0) {
            // nothing counted: one data frame without records
            send(4, 0x80 | SYNC, 0, 0);
            sum = 4 + (0x80 | SYNC);
        }
        if (mCorruptChecksum) {
            mCorruptChecksum = false;
            sum += 0x5A;
        }
        send(4, CRC_CHECK_REQ, sum & 0xFF, 1);
    }

    private static boolean isIdle(int[] slot) {
        return slot[0] == 0 && slot[1] == 0;
    }

    private int statusFlags() {
        return mExtraFlags | (mBattery <= LOW_BATTERY_LEVEL ? 0x02 : 0);
    }

    /** Battery voltage in mV: 3400 at 0 %, 4200 at 100 %. */
    private int adc() {
        return 3400 + mBattery * 8;
    }

    private static int u16(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    private byte[] address() {
        String[] parts = ADDRESS.split(":");
        byte[] a = new byte[6];
        for (int i = 0; i < 6; i++) {
            a[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return a;
    }

    // ---------------------------------------------------------------- state for tests

    public FakeBand setBattery(int level) {
        mBattery = level;
        return this;
    }

    public int battery() {
        return mBattery;
    }

    public FakeBand addSteps(int walk, int run, float stepsPerSecond) {
        mSlots.add(new int[]{walk, run, Math.round(stepsPerSecond * 1000)});
        return this;
    }

    public FakeBand addIdleSlot() {
        mSlots.add(new int[]{0, 0, 0});
        return this;
    }

    public FakeBand corruptNextChecksum() {
        mCorruptChecksum = true;
        return this;
    }

    public FakeBand setStatusFlags(int flags) {
        mExtraFlags = flags;
        if ((flags & 0x08) != 0) {
            mResetCount++;
        }
        return this;
    }

    public FakeBand setShortStatus(boolean shortStatus) {
        mShortStatus = shortStatus;
        return this;
    }

    /** The running firmware version as 6 hex digits, e.g. "C15B06". */
    public String firmwareVersion() {
        return String.format("%02X%02X%02X", mVersion[0], mVersion[1], mVersion[2]);
    }

    public FakeBand setFirmwareVersion(String hex6) {
        for (int i = 0; i < 3; i++) {
            mVersion[i] = (byte) Integer.parseInt(hex6.substring(2 * i, 2 * i + 2), 16);
        }
        return this;
    }

    public FakeBand setRssi(int rssi) {
        mRssi = rssi;
        return this;
    }

    public FakeBand setSensor(int x, int y, int z) {
        mSensor = new int[]{x, y, z};
        return this;
    }

    public void gesture(int type) {
        send(3, GESTURE, type);
    }

    public int unsentSteps() {
        int steps = 0;
        for (int[] slot : mSlots) {
            steps += slot[0] + slot[1];
        }
        return steps;
    }

    public long sentSteps() {
        return mSentSteps;
    }

    public int[] profile() {
        return mProfile;
    }

    public int timeValue() {
        return mTimeValue;
    }

    public byte[] rawAddress() {
        return mRawAddress;
    }

    public List<byte[]> written() {
        synchronized (mWritten) {
            return new ArrayList<>(mWritten);
        }
    }

    public List<byte[]> written(int id) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : written()) {
            if (f.length > 1 && (f[1] & 0xFF) == id) {
                out.add(f);
            }
        }
        return out;
    }

    public List<byte[]> ledFrames() {
        synchronized (mLedFrames) {
            return new ArrayList<>(mLedFrames);
        }
    }

    public void clearWritten() {
        mWritten.clear();
        mLedFrames.clear();
    }
}
