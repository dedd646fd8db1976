package com.samsung.android.app.scharm.health.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SHealthProviderTest {

    private static final Uri URI = Uri.parse("content://com.samsung.android.app.scharm.health.SHealthProvider");

    private String queryState() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(URI, new String[]{"connectionStatus", "deviceId"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0) + "/" + c.getString(1);
        }
    }

    @Test
    public void connectionStateWrittenByBridgeIsAnsweredToQueries() {
        Robolectric.setupContentProvider(SHealthProvider.class, "com.samsung.android.app.scharm.health.SHealthProvider");
        SHealthProvider writer = new SHealthProvider(RuntimeEnvironment.getApplication(), "EI-AN920", "Charm");
        assertEquals("1/", queryState());
        writer.updateConnectionStatus(true, "AA:BB:CC:DD:EE:FF");
        assertEquals("2/AA:BB:CC:DD:EE:FF", queryState());
        writer.updateConnectionStatus(false, "AA:BB:CC:DD:EE:FF");
        assertEquals("1/AA:BB:CC:DD:EE:FF", queryState());
    }
}
