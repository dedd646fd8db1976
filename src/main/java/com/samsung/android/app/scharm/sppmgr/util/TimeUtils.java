/*
 * Formats a millisecond timestamp as text by delegating to SHealthConverter's formatter.
 */
package com.samsung.android.app.scharm.sppmgr.util;

import com.samsung.android.app.scharm.health.util.SHealthConverter;

public class TimeUtils {

    public static String TimeToFormat(long millis) {
        return SHealthConverter.TimeToFormat(millis);
    }
}
