package com.samsung.android.app.scharm.health.database;

import static org.junit.Assert.assertEquals;

import com.samsung.android.app.scharm.health.structure.Pedometer;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.util.SHealthConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SHealthDbAccessorTest {

    /** A record per ten-minute slot, oldest first, read after a time, cleared as each caller of resetDataBase expects. */
    @Test
    public void slotsAreStoredOnceReadInOrderAndCleared() {
        SHealthDbAccessor db = SHealthDbAccessor.getInstance(RuntimeEnvironment.getApplication());
        long slot = SHealthConverter.getSlotTime(System.currentTimeMillis()) - 3_600_000L;
        db.AddPedometer(new Pedometer(slot + 600_000L + 5_000L, 30, 10, 20, 1.5f, 20f), 1000L);
        db.AddPedometer(new Pedometer(slot + 1_000L, 7, 0, 7, 0.3f, 5f), 1000L);
        // the same slot again, at the next sync: updated in place, not added
        db.AddPedometer(new Pedometer(slot + 599_000L, 12, 2, 10, 0.6f, 9f), 2000L);

        ArrayList<PedometerInfo> all = db.getPedometerInfo();
        assertEquals(2, all.size());
        PedometerInfo first = all.get(0);
        assertEquals(slot, first.getStartTime());
        assertEquals(slot + 599_999L, first.getEndTime());
        assertEquals("12/2/10/1000/2000", first.getStepCount() + "/" + first.getRunStep() + "/"
                + first.getWalkStep() + "/" + first.getCreateTime() + "/" + first.getUpdateTime());
        assertEquals(slot + 600_000L, all.get(1).getStartTime());

        ArrayList<PedometerInfo> newer = db.getPedometerInfo(1000L);
        assertEquals(1, newer.size());
        assertEquals(first.getUuid(), newer.get(0).getUuid());

        // the debug screen's Clear DB passes the current time: rows before it go
        db.resetDataBase(slot + 600_000L);
        assertEquals(1, db.getPedometerInfo().size());
        // SHealthSyncManager.deinit passes 0: every row goes
        db.resetDataBase(0L);
        assertEquals(0, db.getPedometerInfo().size());
    }
}
