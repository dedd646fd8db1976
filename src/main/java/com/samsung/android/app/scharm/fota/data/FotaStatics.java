package com.samsung.android.app.scharm.fota.data;

import java.util.UUID;

/**
 * Constants of the firmware update link: the standard Device Information characteristics that
 * FotaActivity reads, the SPOTA/SUOTA service of the band, its status codes, and the broadcast
 * actions and extras that carry GATT events from the connect task to the activity.
 */
public class FotaStatics {

    // Device Information characteristics (Bluetooth SIG)
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // Client characteristic configuration descriptor, used to enable the status notifications
    public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Update service of the band
    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    // Values the band notifies on SPOTA_SERV_STATUS; any other value is an error
    public static final int SPOTAR_SRV_STARTED = 0x01;
    public static final int SPOTAR_CMP_OK = 0x02;
    public static final int SPOTAR_IMG_STARTED = 0x10;

    // Commands written to SPOTA_MEM_DEV after the image
    public static final int SPOTA_END_OF_TRANSFER = 0xFE000000;
    public static final int SPOTA_REBOOT = 0xFD000000;

    // FotaActivity selects memory type 3, the external SPI flash. The SUOTA form of a memory type
    // is 0x10 | type in the top byte, followed by the image bank
    public static final int SUOTA_MEMORY_TYPE_FLAG = 0x10;
    public static final int IMAGE_BANK_OLDEST = 0;

    // SPI pins of the band's flash for SPOTA_GPIO_MAP: MISO, MOSI, CS, SCK (port * 0x10 + pin)
    public static final int SPI_GPIO_MISO = 0x05;
    public static final int SPI_GPIO_MOSI = 0x06;
    public static final int SPI_GPIO_CS = 0x03;
    public static final int SPI_GPIO_SCK = 0x00;

    // Kind of update service, kept in FotaBluetoothManager.type
    public static final int TYPE_SUOTA = 2;

    // FotaActivity cuts the image into 240-byte blocks; each is written in 20-byte chunks
    public static final int DEFAULT_FILE_CHUNK_SIZE = 20;

    // Broadcasts from the GATT callback to FotaActivity
    public static final String BLUETOOTH_GATT_UPDATE = "BluetoothGattUpdate";
    public static final String PROGRESS_UPDATE = "ProgressUpdate";
    public static final String CONNECTION_STATE_UPDATE = "ConnectionState";

    public static final String EXTRA_STEP = "step";
    public static final String EXTRA_PROGRESS = "progess";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_CHARACTERISTIC = "characteristic";
    public static final String EXTRA_DESCRIPTOR = "descriptor";
}
