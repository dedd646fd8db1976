/*
 * Holds library-wide constants: the tag prefix used by every log call and the library's version
 * identifiers.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.core;

public class LibraryInformation {
    public static final String PREFIX_TAG = "[HealthConnectivity]";
    public static final int VERSION_PRIVATE = 139;
    public static final String VERSION_PUBLIC = "1.0.0";
    public static final String RELEASE_DATE = "2018_01_29";
}
