/*
 * Holds the JSON keys, message-type values, intent actions, extras and version thresholds shared
 * by the message library. Outgoing requests and responses get their MESSAGE_TYPE value by
 * comparing the app version code with ShealthVersion. Incoming messages count as errors when their
 * type equals TYPE_ERROR or TYPE_ERROR_PROVIDER.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

/**
 * Contains constants to be used as string inside JSON messages exchanged
 * during communication.
 */
public class WearableMessageLibConstants {

    private WearableMessageLibConstants() {
    }

    /**
     * Fallback broadcast target when the sample package is not chosen; checkSignature must pass
     * for it before anything is sent.
     */
    public static final String SHEALTH_PACKAGENAME = "com.sec.android.app.shealth";

    /**
     * WearableMessageLibHeader keyword constants.
     */
    public static class HEADER {
        public static final String HEADER_DEVICE = "device";
        public static final String HEADER_TYPE = "type";
        public static final String HEADER_VERSION = "version";
        public static final String HEADER_SENDER = "sender";
        public static final String HEADER_RECEIVER = "receiver";
        public static final String HEADER_SEQUENCE_NUM = "sequence_num";
        public static final String HEADER_BODY = "body";
        public static final String HEADER_MESSAGE = "message";
    }

    /**
     * MESSAGE_TYPE at header constants.
     */
    public static class MESSAGE_TYPE {
        /**
         * The plain types are used when the app version code is at least SHEALTH_4_6. Below that,
         * requests and responses use the _WEARABLE action strings instead.
         */
        public static final String TYPE_REQUEST = "REQUEST";
        public static final String TYPE_RESPONSE = "RESPONSE";
        /**
         * Error messages always carry this type regardless of version, and incoming messages with
         * it report their body as the result.
         */
        public static final String TYPE_ERROR = "ERROR";
        public static final String TYPE_REQUEST_WEARABLE = "com.samsung.tizengear.shealth.REMOTE_REQUEST";
        public static final String TYPE_RESPONSE_WEARABLE = "com.samsung.tizengear.shealth.REMOTE_RESPONSE";
    }

    /**
     * Exception keywords constants.
     */
    public static class EXCEPTION {
        /** Timeout Exception defined */
        public static final String EXCEPTION_TIMEOUT = "EXCEPTION_TIMEOUT_FAIL";
        /** Network connection Exception */
        public static final String EXCEPTION_NETWORK = "EXCEPTION_NETWORK_FAIL";
        /** Socket based Exception */
        public static final String EXCEPTION_SOCKET_FAIL = "EXCEPTION_SOCKET_FAIL";
        /** Security based exception */
        public static final String EXCEPTION_SECURITY = "EXCEPTION_SECURITY_FAIL";
    }

    /**
     * Prefix added to message-flow log lines so they can be filtered together.
     */
    protected static class SyncLog {
        public static final String MSG_FLOW = "[WEARABLEMSGLIB_FLOW]";
    }

    protected static class ShealthVersion {
        /**
         * Sentinel compared with WearableMessageLibUtil.getAppVersionCode(). On a match,
         * requestMessage throws and responseMessage sends nothing.
         */
        protected static final int SHEALTH_VERSION_NAME_EMPTY = -1;
        protected static final int SHEALTH_4_5 = 4500000;
        protected static final int SHEALTH_4_6 = 4600000;
    }

    /**
     * Like TYPE_ERROR, an incoming message of this type makes onResult report its body instead of
     * SUCCESS.
     */
    protected static final String TYPE_ERROR_PROVIDER = "com.samsung.provider.shealth.REMOTE_ERROR";
    public static final String EXTRA_CRYPTOGRAPHIC_NONCE = "EXTRA_CRYPTOGRAPHIC_NONCE";
    /**
     * Extra key under which requestNonce stores the device type after parsing it as an integer.
     */
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";
    protected static final String URI_PROVIDER_MOBILE = "com.samsung.android.app.shealth.provider";
    protected static final String URI_PROVIDER_SYNCMANAGER = "com.samsung.android.app.shealth.wearable.syncmanager";
    /**
     * Result given to every incoming message whose type is not an error type.
     */
    protected static final String SUCCESS = "SUCCESS";
    /**
     * Intent action of the nonce request broadcast.
     */
    protected static final String TYPE_REQUEST_NONCE = "com.samsung.provider.shealth.REMOTE_REQ_NONCE";
    public static final double WEARABLE_MESSAGE_VERSION_5_01 = 5.01;
    public static final double WEARABLE_MESSAGE_VERSION_5_02 = 5.02;
}
