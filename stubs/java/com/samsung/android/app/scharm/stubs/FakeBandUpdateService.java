// STAND-IN for the wristband's firmware-update side: Device Information and the update service, added to FakeBand.
package com.samsung.android.app.scharm.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * STAND-IN for the firmware-update side of the Charm wristband (FakeBand): the Device Information
 * service and the SUOTA update service (on the SPOTA characteristics) that FotaActivity and
 * FotaManager talk to over a second GATT link.
 *
 * The band answers from what it is sent: "image started" (0x10) after a memory-device write for
 * the external SPI flash, "complete" (0x02) after each block whose length matches the last
 * PATCH_LEN, and on end of transfer it checks the image: the block count against the size and
 * block length, the one-byte XOR checksum, the header (model "EI-AN920", 3-byte version, payload
 * length) against the received size. MEM_INFO reads give the bytes stored (uint32 LE). After the
 * reboot command (0xFD000000) it drops every link and comes back with the image's version, or
 * the old one if the image was not accepted. Any error gets the SUOTA error status instead.
 *
 * Image layout (src/main/assets/EI-AN920_*.img): "EI-AN920", version (3 bytes, e.g. C1 5B 07),
 * payload length (uint32 LE), payload; the phone appends the checksum byte.
 *
 * Use: FakeBandUpdateService updates = FakeBandUpdateService.of(FakeBand.get().inRange());
 *      updates.failFlashAtBlock(n)   the flash write of block n fails (status 0x06)
 *      blocksReceived(), bytesReceived(), imageAccepted(), reboots()
 */
public final class FakeBandUpdateService {

    public static final UUID DIS_SERVICE = uuid16(0x180A);
    public static final UUID MANUFACTURER_NAME = uuid16(0x2A29);
    public static final UUID MODEL_NUMBER = uuid16(0x2A24);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    public static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    public static final UUID CCCD = uuid16(0x2902);

    public static final UUID SUOTA_SERVICE = uuid16(0xFEF5);
    public static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID MEM_INFO = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID SERV_STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    static final int CMP_OK = 0x02, CRC_ERR = 0x04, PATCH_LEN_ERR = 0x05, EXT_MEM_WRITE_ERR = 0x06,
            INVAL_MEM_TYPE = 0x08, IMG_STARTED = 0x10, INVAL_IMG_HDR = 0x12, INVAL_IMG_SIZE = 0x13;

    private static final int SPI_FLASH = 0x13;
    private static final int END_OF_TRANSFER = 0xFE, REBOOT = 0xFD;
    private static final String MODEL = "EI-AN920";
    private static final int HEADER = 15;
    private static final long REBOOT_DELAY_MS = 50;

    private static final Map<FakeBand, FakeBandUpdateService> SERVICES = new WeakHashMap<>();

    /** The update service of this band, added to it on first use. */
    public static synchronized FakeBandUpdateService of(FakeBand band) {
        FakeBandUpdateService service = SERVICES.get(band);
        if (service == null) {
            service = new FakeBandUpdateService(band);
            SERVICES.put(band, service);
        }
        return service;
    }

    private final FakeBand band;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean started = false;
    private int patchLength = 0;
    // length of the first block; only a short last block may differ
    private int firstPatchLength = 0;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int blocks = 0;
    private boolean accepted = false;
    private int failAtBlock = -1;
    private int reboots = 0;

    private FakeBandUpdateService(FakeBand band) {
        this.band = band;
        band.addService(deviceInformation()).addService(updateService());

        band.onWrite(MEM_DEV, (b, c, value) -> onMemDev(value));
        band.onWrite(GPIO_MAP, (b, c, value) -> { });
        band.onWrite(PATCH_LEN, (b, c, value) -> onPatchLength(value));
        band.onWrite(PATCH_DATA, (b, c, value) -> onPatchData(value));
        band.onWrite(MEM_INFO, reader(() -> le32(image.size())));
        band.onWrite(MANUFACTURER_NAME, reader(() -> ascii("Samsung Electronics")));
        band.onWrite(MODEL_NUMBER, reader(() -> ascii(MODEL)));
        band.onWrite(FIRMWARE_REVISION, reader(() -> ascii(band.firmwareVersion())));
        band.onWrite(SOFTWARE_REVISION, reader(() -> ascii(band.firmwareVersion())));
    }

    public FakeBandUpdateService failFlashAtBlock(int index) {
        failAtBlock = index;
        return this;
    }

    public int blocksReceived() {
        return blocks;
    }

    public int bytesReceived() {
        return image.size();
    }

    public boolean imageAccepted() {
        return accepted;
    }

    public int reboots() {
        return reboots;
    }

    // ---------------------------------------------------------------- protocol

    private void onMemDev(byte[] value) {
        if (value.length != 4) {
            status(INVAL_MEM_TYPE);
            return;
        }
        int command = value[3] & 0xFF;
        if (command == SPI_FLASH) {
            started = true;
            accepted = false;
            blocks = 0;
            patchLength = 0;
            firstPatchLength = 0;
            block.reset();
            image.reset();
            status(IMG_STARTED);
        } else if (command == END_OF_TRANSFER && started) {
            int result = check();
            accepted = result == CMP_OK;
            status(result);
        } else if (command == REBOOT) {
            reboot();
        } else {
            status(INVAL_MEM_TYPE);
        }
    }

    private void onPatchLength(byte[] value) {
        int length = value.length == 2 ? (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) : 0;
        if (!started || length == 0 || block.size() != 0) {
            status(PATCH_LEN_ERR);
            return;
        }
        patchLength = length;
        if (blocks == 0) {
            firstPatchLength = length;
        }
    }

    private void onPatchData(byte[] value) {
        if (!started || patchLength == 0) {
            status(PATCH_LEN_ERR);
            return;
        }
        block.write(value, 0, value.length);
        if (block.size() < patchLength) {
            return;
        }
        if (block.size() > patchLength) {
            block.reset();
            status(PATCH_LEN_ERR);
            return;
        }
        if (blocks == failAtBlock) {
            block.reset();
            status(EXT_MEM_WRITE_ERR);
            return;
        }
        byte[] data = block.toByteArray();
        image.write(data, 0, data.length);
        block.reset();
        blocks++;
        status(CMP_OK);
    }

    /** Checks the stored image: block count, size against its header, model and checksum. */
    private int check() {
        byte[] data = image.toByteArray();
        int firstBlock = Math.min(data.length, firstPatchLength);
        if (block.size() != 0 || firstBlock == 0 || blocks != (data.length + firstBlock - 1) / firstBlock) {
            return INVAL_IMG_SIZE;
        }
        if (data.length < HEADER + 1 || !MODEL.equals(new String(data, 0, MODEL.length(), StandardCharsets.US_ASCII))) {
            return INVAL_IMG_HDR;
        }
        long payload = (data[11] & 0xFFL) | ((data[12] & 0xFFL) << 8) | ((data[13] & 0xFFL) << 16) | ((data[14] & 0xFFL) << 24);
        if (HEADER + payload + 1 != data.length) {
            return INVAL_IMG_SIZE;
        }
        byte crc = 0;
        for (byte b : data) {
            crc ^= b;
        }
        return crc == 0 ? CMP_OK : CRC_ERR;
    }

    private void reboot() {
        reboots++;
        final byte[] data = image.toByteArray();
        final boolean newImage = accepted;
        started = false;
        handler.postDelayed(() -> {
            if (newImage) {
                band.setFirmwareVersion(String.format("%02X%02X%02X", data[8], data[9], data[10]));
            }
            ShadowBluetoothDevice device = Shadow.extract(band.device());
            for (BluetoothGatt gatt : new ArrayList<>(device.getBluetoothGatts())) {
                ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                if (shadowGatt.isConnected() && !shadowGatt.isClosed()) {
                    shadowGatt.notifyDisconnection(FakeBand.ADDRESS);
                }
            }
        }, REBOOT_DELAY_MS);
    }

    private void status(int value) {
        band.notify(SERV_STATUS, new byte[]{(byte) value});
    }

    // ---------------------------------------------------------------- services

    private static BluetoothGattService deviceInformation() {
        BluetoothGattService service = new BluetoothGattService(DIS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MANUFACTURER_NAME, MODEL_NUMBER, FIRMWARE_REVISION, SOFTWARE_REVISION}) {
            service.addCharacteristic(readable(uuid));
        }
        return service;
    }

    private static BluetoothGattService updateService() {
        BluetoothGattService service = new BluetoothGattService(SUOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MEM_DEV, GPIO_MAP, PATCH_LEN, PATCH_DATA}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        service.addCharacteristic(readable(MEM_INFO));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(SERV_STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(status);
        return service;
    }

    /** A read-only characteristic; the shadow reads nothing back from one without a value. */
    private static BluetoothGattCharacteristic readable(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(new byte[0]);
        return c;
    }

    private interface Value {
        byte[] get();
    }

    /** A handler that only answers reads, computed when read. */
    private static FakeBand.CharacteristicHandler reader(Value value) {
        return new FakeBand.CharacteristicHandler() {
            @Override
            public void onWrite(FakeBand band, BluetoothGattCharacteristic characteristic, byte[] written) {
            }

            @Override
            public byte[] onRead(FakeBand band, BluetoothGattCharacteristic characteristic) {
                return value.get();
            }
        };
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
