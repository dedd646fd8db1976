/*
 * Routes capability payloads to the matching session and holds the JSON key and value names used
 * in capability documents. request and response decode the payload as JSON and read its "sender"
 * field. They then forward the unchanged bytes as message 203, through the device session
 * singleton for "wearable" or the application session singleton for "wearable_manager". A missing
 * sender key, unparsable JSON or any other sender value makes them return false without sending.
 * The nested classes hold only string and number constants.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthConnectivityCapability {
    /**
     * A null sessionId throws IllegalArgumentException, and null data makes the String constructor
     * throw NullPointerException before any parsing.
     */
    public static boolean request(String sessionId, byte[] data) throws IllegalArgumentException, IllegalStateException {
        boolean result;
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityCapability >> request(), sessionId : " + sessionId);
        String sender;
        try {
            // The bytes are decoded with the platform default charset before parsing.
            JSONObject jsonObj = new JSONObject(new String(data));
            if (jsonObj.has(Common.Sender.KEY)) {
                sender = jsonObj.getString(Common.Sender.KEY);
            } else {
                Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), sender key is empty");
                return false;
            }
        } catch (JSONException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), JSONException : " + e.toString());
            return false;
        }

        // 203: capability message
        switch (sender) {
            case Common.Sender.WEARABLE:
                result = HealthConnectivityDeviceSession.getInstance().sendData(sessionId, 203, data);
                break;
            case Common.Sender.WEARABLE_MANAGER:
                // The result is whatever the session's sendData reports for the given sessionId.
                result = HealthConnectivityApplicationSession.getInstance().sendData(sessionId, 203, data);
                break;
            default:
                result = false;
                Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), invalid sender : " + sender);
                break;
        }

        return result;
    }

    /**
     * Routes exactly as request does, with the same message ID 203 and the same sender rules; only
     * the debug log text differs.
     */
    public static boolean response(String sessionId, byte[] data) throws IllegalArgumentException, IllegalStateException {
        boolean result;
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityCapability >> response(), sessionId : " + sessionId);

        String sender;
        try {
            JSONObject jsonObj = new JSONObject(new String(data));
            if (jsonObj.has(Common.Sender.KEY)) {
                sender = jsonObj.getString(Common.Sender.KEY);
            } else {
                Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), sender key is empty");
                return false;
            }
        } catch (JSONException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), JSONException : " + e.toString());
            return false;
        }

        switch (sender) {
            case Common.Sender.WEARABLE:
                result = HealthConnectivityDeviceSession.getInstance().sendData(sessionId, 203, data);
                break;
            case Common.Sender.WEARABLE_MANAGER:
                result = HealthConnectivityApplicationSession.getInstance().sendData(sessionId, 203, data);
                break;
            default:
                result = false;
                Log.e("[HealthConnectivity]", "HealthConnectivityCapability >> request(), invalid sender : " + sender);
                break;
        }

        return result;
    }

    /**
     * The implementation passed to openSession is set on the ClientSession by startSession.
     */
    public interface CapabilityListener {
        void onReceived(byte[] payload, int reason);

        void onResponsed(int resultCode, byte[] response, int reason);
    }

    public static class Common {
        public static class CapabilityType {
            public static final String KEY = "capability_type";
            public static final String REQUEST_CAPABILITY = "com.samsung.shealth.REQUEST_CAPABILITY";
            public static final String RESPONSE_CAPABILITY = "com.samsung.shealth.RESPONSE_CAPABILITY";
        }

        /**
         * Sender and Receiver inherit the same three value constants and differ only in KEY, so
         * Sender.WEARABLE and Receiver.WEARABLE are the same string.
         */
        public static class Sender extends SenderReceiverValues {
            public static final String KEY = "sender";
        }

        public static class Receiver extends SenderReceiverValues {
            public static final String KEY = "receiver";
        }

        /**
         * These are the only sender values that request and response check against; WEARABLE and
         * WEARABLE_MANAGER are routed, and SHEALTH falls to the default case.
         */
        public static class SenderReceiverValues {
            public static final String SHEALTH = "shealth";
            public static final String WEARABLE_MANAGER = "wearable_manager";
            public static final String WEARABLE = "wearable";
        }

        public static class WearableMessage {
            public static final String KEY = "wearable_message";

            public static class MessageSupport {
                public static final String KEY = "message_support";
            }

            public static class MessageSize {
                public static final String KEY = "message_size";
            }

            public static class MessageCompression {
                public static final String KEY = "message_compression";
            }

            public static class MessageCompressionFormat {
                public static final String KEY = "message_compression_format";
                public static final String VALUE_GZIP = "gzip";
            }

            /**
             * The versions are kept as double values, while KEY names the JSON field that carries
             * them.
             */
            public static class MessageVersion {
                public static final double VALUE_5_01 = 5.01D;
                public static final double VALUE_5_02 = 5.02D;
                public static final double VALUE_5_03 = 5.03D;
                public static final String KEY = "message_version";
            }
        }

        public static class TrackerFeature {
            public static final String KEY = "tracker_feature";

            public static class ActivityRecognition {
                public static final String KEY = "activity_recognition";
            }
        }
    }

    public enum ResultCode {
        SUCCESS,
        FAIL_DISCONNECT_SESSION,
    }

    @Deprecated
    public static class Manager {
        public static class PackageName {
            public static final String KEY = "package_name";
        }

        public static class CpAddress {
            public static final String KEY = "content_provider_name";
        }
    }

    /**
     * Field names that describe an application in a capability document; PackageName repeats the
     * key used by the deprecated Manager class.
     */
    public static class Application {
        public static class PackageName {
            public static final String KEY = "package_name";
        }

        public static class ApplicationName {
            public static final String KEY = "application_name";
        }

        public static class ApplicationType {
            public static final String KEY = "application_type";
        }

        public static class ApplicationManufacturer {
            public static final String KEY = "application_manufacturer";
        }

        public static class TrackerFeature {
            public static final String KEY = "tracker_feature";
        }

        public static class HealthConnectivity {
            public static final String KEY = "health_connectivity";

            public static class Support {
                public static final String KEY = "support";
            }
        }
    }
}
