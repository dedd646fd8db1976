/*
 * Formats epoch milliseconds as text and rounds times down to ten-minute slots, all in the
 * device's default time zone and locale.
 */
package com.samsung.android.app.scharm.health.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SHealthConverter {

    public static String TimeToFormat(long millis){
        // Each call builds its own formatter, so calls from different threads share no
        // SimpleDateFormat.
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
        return format.format(millis);
    }

    public static String TimeToFormatDebugView(long millis){
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm");
        return format.format(millis);
    }

    /**
     * Example: 14:37:25.500 gives 14:30:00.000, since 37 - 37 % 10 = 30; the hour and date are
     * unchanged.
     */
    public static long getSlotTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int minutes = calendar.get(Calendar.MINUTE);
        int converted = minutes - (minutes % 10);
        calendar.set(Calendar.MINUTE, converted);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }
}
