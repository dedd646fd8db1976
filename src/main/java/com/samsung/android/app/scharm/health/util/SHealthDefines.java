/*
 * Gathers the fixed message keys, intent action strings, database column names, numeric codes and
 * small enums used when exchanging pedometer, profile and sync data with the health app over
 * wearable messages. Every member is a compile-time constant or an immutable enum, so there is no
 * shared mutable state and no call order to respect. Several groups reuse identical strings, so a
 * key's prefix only shows which group declares it and does not make the value unique.
 */
package com.samsung.android.app.scharm.health.util;

/**
 * Static final primitives and Strings initialised with literals are inlined into the classes that
 * read them, so after changing a value here every reader must be recompiled or it keeps the old
 * one.
 */
public class SHealthDefines {

    // Common
    public final static double WEARABLE_MESSAGE_VERSION = 5.03;
    public final static int DEVICE_TYPE = 10033;
    public final static String DEVICE_CAPABILITY_EXCHANGE_SENDER = "wearable";
    public final static String MANAGER_CAPABILITY_EXCHANGE_SENDER = "wearable_manager";
    public final static String CAPABILITY_EXCHANGE_RECEIVER = "shealth";

    public final static String KEY_HEADER_MESSAGE = "message";
    public final static String KEY_HEADER_TYPE = "type";
    public final static String KEY_HEADER_VERSION = "version";
    public final static String KEY_HEADER_SEQUENCE_NUM = "sequence_num";
    public final static String KEY_HEADER_SOURCE_NODE = "source_node";
    public final static String KEY_HEADER_DESTINATION_NODE = "destination_node";
    public final static String KEY_HEADER_DEVICE = "device";
    public final static String KEY_HEADER_SENDER = "sender";
    public final static String KEY_HEADER_RECEIVER = "receiver";

    // Pedometer
    public final static int SPORT_TRACKER_MESSAGE_PROTOCOL_VERSION = 1000;

    /**
     * getValue returns the explicit code and not the ordinal: DISCONNECTED has ordinal 0 but value
     * 1. Code that stores or sends a status should therefore use getValue.
     */
    public enum DeviceConnectionStatus {
        DISCONNECTED(1),
        CONNECTED(2);

        private final int value;

        DeviceConnectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * NONE carries 0, and the on and off states carry 1 and 2. No lookup from an int back to a
     * constant exists here, so a receiver must compare incoming codes against getValue itself.
     */
    public enum DeviceSuspendedMode {
        NONE(0),
        POWER_SAVING_MODE_ON(1),
        POWER_SAVING_MODE_OFF(2);

        private final int value;

        DeviceSuspendedMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes are not consecutive and UNREGISTERED has the lower value (10 against 12), so
     * checks should compare for equality rather than order.
     */
    public enum BTDeviceRegisterStatus {
        REGISTERED(12),
        UNREGISTERED(10);

        private final int value;

        BTDeviceRegisterStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public final static String WM_PM_DATA_UUID = "datauuid";
    /**
     * Despite the constant's name, the key string written and read is version_code.
     */
    public static final String WM_PM_BINNING = "version_code";
    public static final String WM_PM_START_TIME = "start_time";
    public static final String WM_PM_END_TIME = "end_time";
    public static final String WM_PM_COUNT = "count";
    public static final String WM_PM_WALK = "walk_step";
    public static final String WM_PM_RUN = "run_step";
    public static final String WM_PM_CALORIE = "calorie";
    public static final String WM_PM_DISTANCE = "distance";
    public static final String WM_PM_CREATE_TIME = "create_time";
    public static final String WM_PM_UPDATE_TIME = "update_time";
    public static final String WM_PM_TIME_OFFSET = "time_offset";
    public static final String WM_PM_PKG_NAME = "pkg_name";

    public static final String WM_MI_ACTION = "action";
    public static final String WM_MI_RESULT = "result";
    public static final String WM_MI_DETAILED_RESULT = "detailed_result";

    public static final String WM_DI_DEVICE_TYPE = "device_type";
    /**
     * These two keys hold the same strings as WM_PM_START_TIME and WM_PM_END_TIME, so the same key
     * text appears in both groups.
     */
    public static final String WM_DI_START_TIME = "start_time";
    public static final String WM_DI_END_TIME = "end_time";
    public static final String WM_DI_VERSION = "version";
    public static final String WM_DI_IS_LAST_CHUNK = "is_last_chunk";
    public static final String WM_DI_DEVICE = "device";
    public static final String WM_DI_LAST_SYNC_TIME = "last_sync_time";

    // Pedometer get String
    public static final String DB_TABLE_NAME = "pedometer";

    /**
     * Column names must match the table schema exactly. DB_COLUMN_UPDATE_TIME is camel case while
     * DB_COLUMN_CREATE_TIME is all lower case, and DB_COLUMN_ID is the underscore-prefixed _id.
     */
    public static final String DB_COLUMN_STEP = "step";
    public static final String DB_COLUMN_DISTANCE = "distance";
    public static final String DB_COLUMN_TIME = "time";
    public static final String DB_COLUMN_UTC_TIME = "utc";
    public static final String DB_COLUMN_WALK = "walk";
    public static final String DB_COLUMN_RUN = "run";
    public static final String DB_COLUMN_CALORIE = "calorie";

    public static final String DB_COLUMN_UUID = "uuid";
    public static final String DB_COLUMN_ID = "_id";
    public static final String DB_COLUMN_CREATE_TIME = "createdtime";
    public static final String DB_COLUMN_UPDATE_TIME = "updateTime";

    /**
     * The nonce request and response actions use different package prefixes, so a receiver must
     * register for RESPONSE_NONCE_FROM_SHEALTH exactly rather than for a string built from the
     * request action.
     */
    public final static String REQUEST_NONCE_TO_SHEALTH = "com.samsung.provider.shealth.REMOTE_REQ_NONCE";
    public final static String RESPONSE_NONCE_FROM_SHEALTH = "com.samsung.android.shealth.REMOTE_RESP_NONCE";
    public final static String REQUEST_CAPABILITY_TO_SHEALTH = "com.samsung.wearable.app.shealth.REQUEST_CAPABILITY";
    public final static String RESPONSE_CAPABILITY_TO_SHEALTH = "com.samsung.wearable.app.shealth.RESPONSE_CAPABILITY";
    public static final String S_HEALTH_PACKAGE_NAME = "com.sec.android.app.shealth";
    public final static String ACTION_REQUEST_OPEN_SESSION = "com.samsung.android.sdk.healthconnectivity.REQUEST_OPEN_SESSION";
    public final static String ACTION_REQUEST_MANAGER_CAPABILITY = "com.samsung.android.sdk.healthconnectivity.REQUEST_MANAGER_CAPABILITY";
    public final static String RECEIVER = "com.samsung.android.app.shealth.wearable.syncmanager";
    public final static String SENDER = "com.samsung.scharm.app.shealth.wearable.syncmanager";

    /**
     * This pair and the pairs declared just before and after it each use a different prefix, so
     * the three capability request and response actions never match one another.
     */
    public static final String REQUEST_CAPABILITY = "com.samsung.shealth.REQUEST_CAPABILITY";
    public static final String RESPONSE_CAPABILITY = "com.samsung.shealth.RESPONSE_CAPABILITY";

    public static final String REQUEST_CAPABILITY_FROM_SHEALTH = "com.samsung.android.app.shealth.REQUEST_CAPABILITY";
    public static final String RESPONSE_CAPABILITY_FROM_SHEALTH = "com.samsung.android.app.shealth.RESPONSE_CAPABILITY";

    public final static String REQUEST_NONCE_EXTRA_KEY = "EXTRA_DEVICE_TYPE";
    public final static double S_HEALTH_PROTOCOL_VERSION = 4.51;

    // UserProfile
    public static final String KEY_PROFILE_INFO = "com.samsung.health.user_profile";
    public static final String KEY_PROFILE_IMAGE = "image";
    public static final String KEY_PROFILE_NAME = "name";
    public static final String KEY_PROFILE_GENDER = "gender";
    public static final String KEY_PROFILE_BIRTH_DATE = "birth_date";
    public static final String KEY_PROFILE_HEIGHT = "height";
    public static final String KEY_PROFILE_WEIGHT = "weight";
    public static final String KEY_PROFILE_HEIGHT_UNIT = "height_unit";
    public static final String KEY_PROFILE_WEIGHT_UNIT = "weight_unit";
    public static final String KEY_PROFILE_BLOOD_GLUCOSE_UNIT = "blood_glucose_unit";
    public static final String KEY_PROFILE_DISTANCE_UNIT = "distance_unit";
    public static final String KEY_PROFILE_TEMPERATURE_UNIT = "temperature_unit";
    public static final String KEY_PROFILE_ACTIVITY_TYPE = "activity_type";
    public static final String KEY_PROFILE_DISCLOSURE = "disclosure";
    public static final String KEY_PROFILE_COUNTRY = "country";

    /**
     * The int default equals GENDER_MAN (0), while PROFILE_GENDER_MAN and PROFILE_GENDER_FEMALE
     * are the letters M and F. A default gender therefore compares equal to the int codes, not to
     * the letter form.
     */
    public static final int PROFILE_DEFAULT_GENDER = 0;
    public static final int PROFILE_DEFAULT_HEIGHT = 181;
    public static final int PROFILE_DEFAULT_WEIGHT = 72;
    public static final String PROFILE_GENDER_MAN = "M";
    public static final String PROFILE_GENDER_FEMALE = "F";

    /**
     * No explicit codes are given, so the ordinals are 0 for DISCONNECT, 1 for CONNECTING and 2
     * for CONNECTED. Reordering the constants changes any value taken from ordinal().
     */
    public enum HealthConnectionStatus {
        DISCONNECT, CONNECTING, CONNECTED
    }

    // Manager
    public static final String MESSAGE = "MESSAGE";
    public static final String REQUEST_DATA = "REQUEST_DATA";
    public static final String REQUEST = "REQUEST";
    public static final String RESPONSE = "RESPONSE";
    public static final String CHECK_STATUS = "CHECK_STATUS";
    public static final String DATA = "DATA";
    public static final String ERROR = "ERROR";
    public static final String SUCCESS = "SUCCESS";
    /**
     * Holds the same string as SUCCESS, so a comparison with either constant matches the same
     * text.
     */
    public static final String RESULT_SUCCESS = "SUCCESS";
    // Message type
    public static final String SYNC_REQUEST = "SYNC_REQUEST";
    public static final String SYNC_RESPONSE = "SYNC_RESPONSE";
    public static final String SYNC_DATA = "SYNC_DATA";
    public static final String KEY_BODY = "body";

    public static final String KEY_DEVICE_INFO = "device_info";
    public static final String KEY_MESSAGE_INFO = "message_info";

    // Message protocol - Body
    public static final String KEY_INT_VALUE = "int_value";
    public static final String KEY_FLOAT_VALUE = "float_value";
    public static final String KEY_TEXT_VALUE = "text_value";
    public static final String KEY_BLOB_VALUE = "blob_value";

    public static final String KEY_HEART_RATE = "com.samsung.shealth.tracker.heart_rate";

    // Error
    public static final String ERROR_CAPABILITY = "CAPABILITY_ERROR";
    public static final String ERROR_VALIDATION = "VALIDATION_ERROR";
    public static final String ERROR_PARSING = "PARSING_ERROR";
    public static final String ERROR_UNKNOWN = "UNKNOWN_ERROR";
    public static final String ERROR_IO = "IO_ERROR";
    public static final String ERROR_TIME_OUT = "TIME_OUT_ERROR";
    public static final String ERROR_OOBE = "OOBE_ERROR";
    public static final String ERROR_OOM = "OOM_ERROR";

    /**
     * Int gender codes, distinct from the letter codes above: GENDER_MAN is 0, matching
     * PROFILE_DEFAULT_GENDER, and GENDER_FEMALE is 1.
     */
    public static final int GENDER_MAN = 0;
    public static final int GENDER_FEMALE = 1;

    /**
     * Only a base name, with no directory or extension attached here.
     */
    public static final String DEBUG_FILE_NAME = "shealth_debug";
}
