package com.samsung.android.app.scharm.fota.data;

import java.util.UUID;

/**
 * Constants of the firmware update link: the standard Device Information characteristics that
 * FotaActivity reads, the SPOTA/SUOTA service of the band, its status codes, and the broadcast
 * actions and extras that carry GATT events from the connect task to the activity.
 */
public class FotaStatics {

    // Device Information service (Bluetooth SIG)
    public static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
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

    // Values the band notifies on SPOTA_SERV_STATUS
    public static final int SPOTAR_SRV_STARTED = 0x01;
    public static final int SPOTAR_CMP_OK = 0x02;
    public static final int SPOTAR_SRV_EXIT = 0x03;
    public static final int SPOTAR_CRC_ERR = 0x04;
    public static final int SPOTAR_PATCH_LEN_ERR = 0x05;
    public static final int SPOTAR_EXT_MEM_WRITE_ERR = 0x06;
    public static final int SPOTAR_INT_MEM_ERR = 0x07;
    public static final int SPOTAR_INVAL_MEM_TYPE = 0x08;
    public static final int SPOTAR_APP_ERROR = 0x09;
    public static final int SPOTAR_IMG_STARTED = 0x10;
    public static final int SPOTAR_INVAL_IMG_BANK = 0x11;
    public static final int SPOTAR_INVAL_IMG_HDR = 0x12;
    public static final int SPOTAR_INVAL_IMG_SIZE = 0x13;
    public static final int SPOTAR_INVAL_PRODUCT_HDR = 0x14;
    public static final int SPOTAR_SAME_IMG_ERR = 0x15;
    public static final int SPOTAR_EXT_MEM_READ_ERR = 0x16;

    // Commands written to SPOTA_MEM_DEV after the image
    public static final int SPOTA_END_OF_TRANSFER = 0xFE000000;
    public static final int SPOTA_REBOOT = 0xFD000000;

    // Memory types; FotaActivity selects the external SPI flash
    public static final int MEMORY_TYPE_EXTERNAL_SPI = 3;
    // The SUOTA form of a memory type is 0x10 | type in the top byte, followed by the image bank
    public static final int SUOTA_MEMORY_TYPE_FLAG = 0x10;
    public static final int IMAGE_BANK_OLDEST = 0;

    // SPI pins of the band's flash for SPOTA_GPIO_MAP: MISO, MOSI, CS, SCK (port * 0x10 + pin)
    public static final int SPI_GPIO_MISO = 0x05;
    public static final int SPI_GPIO_MOSI = 0x06;
    public static final int SPI_GPIO_CS = 0x03;
    public static final int SPI_GPIO_SCK = 0x00;

    // Kinds of update service, kept in FotaBluetoothManager.type
    public static final int TYPE_SPOTA = 1;
    public static final int TYPE_SUOTA = 2;

    // Transfer units: 240-byte blocks, each written in 20-byte chunks
    public static final int DEFAULT_FILE_BLOCK_SIZE = 240;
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
    public static final String EXTRA_ERROR = "error";
}
