/*
 * Central constants shared across the app: display names, database table and column names with
 * matching cursor positions, handler message codes, band protocol ids, device and LED states,
 * notification, dialog and menu ids, firmware-update and sync step numbers, color codes and test
 * switches. Nothing here runs logic. Several groups are bound by arithmetic, not just by name:
 * each RESPONSE_ id is its REQUEST_ id plus 0x80, and the cursor positions follow the declaration
 * order of the pedometer columns. Changing one value can therefore break the match with its
 * partner.
 */
package com.samsung.android.app.scharm.util;

public class Defines {
    public static final String LOG_NAME = "SCharm";

    public static final String DEVICE_SQUARE_NAME = "Charm by Samsung";
    public static final String DEVICE_SQUARE_NAME_OLD = "Samsung Charmy";
    public static final String DEVICE_SQUARE_NAME_OLD2 = "Samsung Charm";
    public static final String MODEL_SQUARE_NAME = "EI-AN920";

    public static final String INCOMING_CALL_PKG_NAME = "com.android.incoming";
    public static final String MISSED_CALL_PKG_NAME = "com.android.charm.missedcall";
    public static final String PREFERENCE_APPLICATION_ENABLE = "preference_app_enable";

    /**
     * Below values are used both on the code & DB access
     */
    public static final String DB_TABLE_PEDOMETER = "pedometer";
    /**
     * Because these strings name real columns, changing one makes the code address a different
     * column than existing tables hold.
     */
    public static final String PEDOMETER_COL_ID = "_id";
    public static final String PEDOMETER_COL_DATE = "date";
    public static final String PEDOMETER_COL_STEP = "step";
    public static final String PEDOMETER_COL_DISTANCE = "distance";
    public static final String PEDOMETER_COL_CALORIE = "calorie";
    public static final String PEDOMETER_COL_WALK_STEP = "walkstep";
    public static final String PEDOMETER_COL_RUN_STEP = "runstep";

    /**
     * DB Cursor Index
     */
    public static final int CURSOR_ID = 0;
    /**
     * Positions 0 to 4 line up with _id, date, step, distance and calorie in the order declared
     * above, so they are correct only for a query that selects columns in that order.
     */
    public static final int CURSOR_DATE = 1;
    public static final int CURSOR_STEP = 2;
    public static final int CURSOR_DISTANCE = 3;
    public static final int CURSOR_CALORIE = 4;
    public static final int CURSOR_ACTIVE_COUNT = 5;
    /**
     * SAVE DIR
     */
    public static final String SAVE_FOLDER_NAME = "/Samsung Charm/";
    public static final String SAVE_LOG_FOLDER = "/Log/SamsungCharm/";

    /**
    * Log
    */
    public static final Boolean LOG_LEVEL1 = true;
    /**
     * These switches are Boolean objects, so a test such as if (LOG_LEVEL3) unboxes them.
     */
    public static final Boolean LOG_LEVEL3 = false;
    public static final Boolean DEVELOPER_MODE = true;

    /**
    * Messages
    */
    public static final int RECEIVE_DATA = 101;
    public static final int RECEIVE_STREAM_DATA = 102;
    public static final int CONNECT_DEVICE = 103;
    public static final int CHECK_PRE_CONNECTION_PATTERN_OK = 104;
    public static final int CHECK_PRE_CONNECTION_PATTERN_NON_OK = 105;
    public static final int CHECK_PRE_CONNECTION_PATTERN_CANCEL = 106;
    public static final int CHECK_PRE_CONNECTION_PATTERN_TIMEOUT = 107;

    public static final int REQUEST_SYNC_DATA = 108;

    /**
     * Band protocol ids: a frame is [length, id, payload]; a reply carries the request id plus 0x80.
     */
    public static final int REQUEST_SYNC = 0x01;
    public static final int REQUEST_SYNC_COMPLETE = 0x02;
    public static final int REQUEST_SET_TIME = 0x03;
    public static final int REQUEST_SET_PROFILE = 0x04;
    public static final int REQUEST_LED_ON = 0x05;
    public static final int REQUEST_BATTERY_INFO = 0x06;
    public static final int REQUEST_CURRENT_PEDO = 0x07;
    public static final int REQUEST_SET_TIME_DETAIL = 0x08;
    public static final int REQUEST_CHARM_STATUS_INFO = 0x09;
    public static final int REQUEST_FIRMWARE_VERSION_INFO = 0x0B;
    public static final int REQUEST_RESET_INFO = 0x0C;
    public static final int REQUEST_RESPONSE_GESTURE_DETECTION = 0x0E;
    public static final int REQUEST_GENERAL = 0x0F;
    public static final int REQUEST_OPERATION_FW_VERSION = 0x10;
    public static final int REQUEST_OPERATION_BD_ADDRESS = 0x20;
    public static final int REQUEST_OPERATION_SENSOR_RAW_DATA = 0x30;
    public static final int REQUEST_OPERATION_RSSI = 0x40;
    /** Internal queue entry that holds a sync back; never written to the band. */
    public static final int REQUEST_WAITING_SYNC = 0x7E;
    /** Log only. */
    public static final int CONNECT_COMPLETED = 0x7F;
    /** The phone's answer to the band's CRC check; matched on its own value, not id + 0x80. */
    public static final int REQUEST_CRC_CHECK_RES = 0x8A;

    /**
     * Worked value: 0x01 + 0x80 = 0x81 (129).
     */
    public static final int RESPONSE_SYNC_DATA = REQUEST_SYNC + 0x80;
    public static final int RESPONSE_SYNC_COMPLETE = REQUEST_SYNC_COMPLETE + 0x80;
    public static final int RESPONSE_SET_TIME = REQUEST_SET_TIME + 0x80;
    public static final int RESPONSE_SET_PROFILE = REQUEST_SET_PROFILE + 0x80;
    public static final int RESPONSE_LED_ON = REQUEST_LED_ON + 0x80;
    public static final int RESPONSE_BATTERY_INFO = REQUEST_BATTERY_INFO + 0x80;
    public static final int RESPONSE_CURRENT_PEDO = REQUEST_CURRENT_PEDO + 0x80;
    public static final int RESPONSE_CHARM_STATUS_INFO = REQUEST_CHARM_STATUS_INFO + 0x80;
    /**
     * 0x0B + 0x80 = 0x8B; REQUEST_SET_TIME_DETAIL (0x08) and the gesture reply id (0x0E) have no
     * RESPONSE_ entry here.
     */
    public static final int RESPONSE_FIRMWARE_VERSION_INFO = REQUEST_FIRMWARE_VERSION_INFO + 0x80;
    public static final int RESPONSE_RESET_INFO = REQUEST_RESET_INFO + 0x80;
    public static final int RESPONSE_GENERAL = REQUEST_GENERAL + 0x80;
    public static final int RESPONSE_OPERATION_FW_VERSION = REQUEST_OPERATION_FW_VERSION + 0x80;
    public static final int RESPONSE_OPERATION_BD_ADDRESS = REQUEST_OPERATION_BD_ADDRESS + 0x80;
    public static final int RESPONSE_OPERATION_SENSOR_RAW_DATA = REQUEST_OPERATION_SENSOR_RAW_DATA + 0x80;
    /**
     * 0x40 + 0x80 = 0xC0 (192), the highest reply id defined.
     */
    public static final int RESPONSE_OPERATION_RSSI = REQUEST_OPERATION_RSSI + 0x80;
    /** Sent by the band on its own: the CRC check of the sync data, and a detected gesture. */
    public static final int RESPONSE_CRC_CHECK_REQ = 0x0A;
    public static final int RESPONSE_GESTURE_DETECTION = 0x0D;
    /**
     * Intent message
     */
    public static final String ACTION_START_CHARMY_FROM_NOTI = "com.samsung.android.app.scharm.ACTION_START_CHARMY_FROM_NOTI";

    /**
     * Store package names
     */
    public static final String PKG_GOOGLE_PLAY = "com.android.vending";
    public static final String PKG_CN_360_STORE = "com.qihoo.appstore";
    public static final String PKG_CN_QQ = "com.tencent.android.qqdownloader";
    public static final String PKG_CN_BAIDU = "com.baidu.appsearch";
    public static final String PKG_GALAXY_APPS = "com.sec.android.app.samsungapps";

    /**
     * Device state
     */
    public static final int DISCONNECTED = 0;

    public static final int PRE_CONNECTION = 1;
    public static final int CONNECTED = 2;
    public static final int CONNECTION_FAIL = 4;
    public static final int CONNECTING = 5;

    public static final int CONST_REQUEST_PERMISSION_ONLY = 0;
    public static final int CONST_REQUEST_PERMISSION_WITH_SETTING = 1;

    /**
     * LED state
     */
    public static final int LED_PATTERN_OFF = 0;
    public static final int LED_PATTERN_XXB = 1;
    public static final int LED_PATTERN_XGX = 2;
    public static final int LED_PATTERN_XGB = 3;
    public static final int LED_PATTERN_RXX = 4;
    public static final int LED_PATTERN_RXB = 5;
    public static final int LED_PATTERN_RGX = 6;
    public static final int LED_PATTERN_RGB = 7;

    /**
     * NOTI ID
     */
    public static final int NOTI_LOW_BATT = 10005;
    public static final int NOTI_DISCONNECTED = 10006;
    public static final int NOTI_CONNECTED = 10007;
    public static final int NOTI_CONNECTION = 10008;

    /**
     * Dialog ID
     */
    public static final int DIALOG_PRE_CONNECTION_PATTERN = 0;
    public static final int DIALOG_RECONNECT_REGISTERED = 1;
    public static final int DIALOG_UPDATE_FIRMWARE = 2;
    public static final int DIALOG_UPDATE_FIRMWARE_ERROR_PHONE_BATTERY = 3;
    public static final int DIALOG_UPDATE_FIRMWARE_ERROR_CHARM_BATTERY = 4;
    public static final int DIALOG_UPDATE_FIRMWARE_ERROR_TRY_LATER = 5;
    public static final int DIALOG_UPDATE_FIRMWARE_ERROR_TRY_AGAIN = 6;
    public static final int DIALOG_UPDATE_FIRMWARE_ERROR_FAIL = 7;
    public static final int DIALOG_DEVICE_BLUETOOTH_ON = 8;
    public static final int DIALOG_DOWNLOAD_S_HEALTH = 9;
    public static final int DIALOG_UPDATE_S_HEALTH = 10;
    public static final int DIALOG_NO_AVAILABLE_S_HEALTH = 11;
    public static final int DIALOG_CONNECTING = 12;
    public static final int DIALOG_OPEN_SOURCE = 13;
    public static final int DIALOG_TERMS_AND_CONDITIONS = 14;
    public static final int DIALOG_TEMP = 15;
    public static final int DIALOG_REQUEST_PERMISSIONS_SETTINGS = 16;
    public static final int DIALOG_SYS_ACCEESS_NOTIFICATIONS = 17;
    public static final int DIALOG_REQUEST_LOCATION_SETTING = 18;
    public static final int DIALOG_SHOW_NOTIFICATIONS_EOS = 19;

    /**
     * Firmware Update flag
     */
    public static final int INTENT_REQUEST_CODE_FW_UPDATE = 4097;
    /**
     * Step numbers rise in the order their names give, 1 to 5.
     */
    public static final int FOTA_STEP_1_INIT = 1;
    public static final int FOTA_STEP_2_SYNC = 2;
    public static final int FOTA_STEP_3_STOP_PEDOMETER = 3;
    public static final int FOTA_STEP_4_CONNECTION = 4;
    public static final int FOTA_STEP_5_FOTA_PROGRESS = 5;

    public static final int FOTA_DEVICE_BATTERY_REFERENCE = 15;
    public static final int FOTA_CHARM_BATTERY_REFERENCE = 30;

    /**
     * Version
     */
    public static final int VERSION_TEXT_LENGTH = 6;

    /**
     * HomeMenuID
     */
    public static final int HOME_MENU_S_HEALTH = 0;
    public static final int HOME_MENU_LED_NOTI = 1;
    public static final int HOME_MENU_SMART_LOCK = 2;
    public static final int HOME_MENU_ABOUT_CHARM = 3;
    public static final int HOME_MENU_HELP = 4;
    public static final int HOME_MENU_DEBUG_RESET = 5;
    public static final int HOME_MENU_OPERATION = 6;
    public static final int HOME_MENU_FOTA_DOWN = 7;
    public static final int HOME_MENU_S_HEALTH_DEBUG = 8;
    public static final int HOME_MENU_RESET_PEDO = 9;
    public static final int HOME_MENU_GET_ALL_PEDO = 10;
    public static final int HOME_MENU_FOTA_SELECT = 11;

    public static final int SHEALTH_VERSION_6 = 6000000;
    /**
     * Operation sync
     */
    public static final int SYNC_STEP_1_PARSING_DATA = 1;
    public static final int SYNC_STEP_2_SAVE_DB = 2;
    public static final int SYNC_STEP_3_UPDATE_DB_TIME = 3;
    public static final int SYNC_STEP_4_SEND_DATA = 4;
    public static final int SYNC_STEP_5_FINISH = 5;

    public static final String S_HEALTH_PACKAGE_NAME = "com.sec.android.app.shealth";
    public static final String PREFS_MOTIONS_FILE_NAME = "motions";
    public static final String PREFS_MOTIONS_TAKE_A_PICTURE = "take a picture";
    public static final String PREFS_MOTIONS_MUTE_ALARM = "mute alarm";

    /**
     * Numbers 1 to 4 and the strings BLUE, YELLOW, ORANGE and GREEN are declared in the same
     * order.
     */
    public static final int DEFAULT_COLOR_NUM = 0;
    public static final int BLUE_NOTI_NUM = 1;
    public static final int YELLOW_NOTI_NUM = 2;
    public static final int ORANGE_NOTI_NUM = 3;
    public static final int GREEN_NOTI_NUM = 4;
    public static final int LED_OFF_NUM = 5;
    public static final String BLUE_NOTI_ST = "BLUE";
    public static final String YELLOW_NOTI_ST = "YELLOW";
    public static final String ORANGE_NOTI_ST = "ORANGE";
    public static final String GREEN_NOTI_ST = "GREEN";
    public static final String COLOR_NOTI_ST = "NONE";



    /**
     * FOR TEST
     */
    public static final Boolean GET_RESET_INFO_BEFORE_SYNC = false ;
    public static final Boolean SECURITY_OPTION_ENABLE = false;
    public static final Boolean STEP_ALL_TEST = false;
}
