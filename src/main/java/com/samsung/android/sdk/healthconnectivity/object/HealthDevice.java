/*
 * Parses one device description from JSON text in the constructor; within this class the fields
 * are set only there and read through getters. Only the device id is required. The package and
 * model names default to null, and the three status values default to disconnected, unregistered
 * and suspended mode off.
 */
package com.samsung.android.sdk.healthconnectivity.object;

import com.samsung.android.sdk.healthconnectivity.HealthConnectivityDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wearable device as the service describes it in JSON (the keys of
 * HealthConnectivityDevice.Common.Key).
 */
public class HealthDevice {
    private String deviceId;
    private String packageName;
    private String modelName;
    private int connectionStatus;
    private int registerStatus;
    private int suspendedMode;

    public HealthDevice(String json) throws IllegalArgumentException {
        if (json == null) {
            throw new IllegalArgumentException("device information is null.");
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when the key is missing, which the catch below turns
            // into IllegalArgumentException.
            deviceId = jsonObject.getString(HealthConnectivityDevice.Common.Key.DEVICE_ID);
            // With a null fallback, a missing key leaves the field null rather than an empty
            // string.
            packageName = jsonObject.optString(HealthConnectivityDevice.Common.Key.PACKAGE_NAME, null);
            modelName = jsonObject.optString(HealthConnectivityDevice.Common.Key.MODEL_NAME, null);
            connectionStatus = jsonObject.optInt(HealthConnectivityDevice.Common.Key.CONNECTION_STATUS, HealthConnectivityDevice.ConnectionStatusValue.DISCONNECTED);
            registerStatus = jsonObject.optInt(HealthConnectivityDevice.Common.Key.REGISTER_STATUS, HealthConnectivityDevice.RegisterStatusValue.UNREGISTERED);
            suspendedMode = jsonObject.optInt(HealthConnectivityDevice.Common.Key.SUSPENDED_MODE, HealthConnectivityDevice.SuspendedModeValue.OFF);
        } catch (JSONException e) {
            // Malformed JSON and a missing device id both end here, so callers handle a single
            // exception type, the same one as a null argument.
            throw new IllegalArgumentException("invalid device information : " + e.getMessage());
        }
    }

    public int getRegisterStatus() {
        return registerStatus;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public int getSuspendedMode() {
        return suspendedMode;
    }

    public String getModelName() {
        return modelName;
    }
}
