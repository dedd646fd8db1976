/*
 * Holds shared string constants: intent action names, the package name that connectService checks
 * for, and exception reason texts.
 */
package com.samsung.android.sdk.healthconnectivity;

public class HealthConnectivityConstants {
    public static final String ACTION_REQUEST_OPEN_SESSION = "com.samsung.android.sdk.healthconnectivity.REQUEST_OPEN_SESSION";
    public static final String ACTION_REQUEST_MANAGER_CAPABILITY = "com.samsung.android.sdk.healthconnectivity.REQUEST_MANAGER_CAPABILITY";
    public static final String SAMSUNG_HEALTH_PKG_NAME = "com.sec.android.app.shealth";

    /**
     * Reason texts named after the oobe, caller and service-connection states.
     */
    public static class ExceptionReason {
        public static final String OOBE_NEEDED = "oobe needed";
        public static final String INVALID_CALLER = "invalid caller";
        public static final String SERVICE_NOT_AVAILABLE = "service is not connected";
    }
}
