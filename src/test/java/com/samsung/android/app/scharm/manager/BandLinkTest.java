/*
 * Drives SCharmManager against a FakeBand over Robolectric's Bluetooth and checks what reaches
 * each side: connection status, battery, version, step sync, profile, time, LED frames and
 * reconnects. Each test clears the app's singletons and readies the phone through AppTestHost.
 * Every test but the first starts from connected(), which connects a band saved as paired and
 * routes each synced record list into the synced field. A test then makes a manager call and polls
 * with await until the manager's state or the band's written frames show the effect. The status
 * values waited on are 0 disconnected, 1 pre-connection and 2 connected.
 */
package com.samsung.android.app.scharm.manager;

import static com.samsung.android.app.scharm.AppTestHost.await;
import static com.samsung.android.app.scharm.AppTestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.db.DbAccessor;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.pedometer.caloriedist.CalorieDist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** The app's manager talking to the band stand-in through SCharmConnection. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {

    private Application app;
    private FakeBand band;
    private SCharmManager mgr;
    /**
     * Receives each record list the manager hands back after a sync, in arrival order. It stays
     * empty when a sync yields nothing or its checksum fails, and two tests assert exactly that.
     */
    private final List<ArrayList<PedoData>> synced = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears singletons left by an earlier test before anything builds new ones.
        AppTestHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app);
    }

    @After
    public void tearDown() {
        // mgr is still null in a test that fails before connecting. Otherwise the GATT link is
        // closed so it does not outlive the test.
        if (mgr != null) {
            mgr.closeBleGATT();
        }
    }

    /** A band paired before: the manager finds it by scanning and runs the connect sequence. */
    private void connected() {
        mgr = AppTestHost.connectSaved(app, band, synced);
    }

    private static String hex(byte[] b) {
        return ConvertUtils.byteArrayToHexString(b);
    }

    @Test
    public void firstLaunchShowsSetupScanFindsBandAndConnectSequenceEndsConnected() {
        // Launching with nothing saved shows the setup screen, and tapping its scan button starts
        // the scan.
        ActivityController<SCharmMain> main = AppTestHost.launch(app);
        assertNotNull(main.get().findViewById(R.id.btn_scan));
        main.get().findViewById(R.id.btn_scan).performClick();
        mgr = SCharmManager.getInstance(app);
        // one band found: the setup screen connects it; an unsaved band is a pre-connection
        await("pre-connection", () -> mgr.getConnectionStatus() == 1);
        assertTrue(band.isLinked());
        mgr.movePreConnectionToAfterConnection(); // the terms screen's agree button
        await("connected", () -> mgr.getConnectionStatus() == 2);
        // Reaching the connected state saves the band's address, and the sequence makes exactly
        // one STATUS write.
        assertEquals(FakeBand.ADDRESS, SharedPreferencesUtil.loadDeviceAddress(app));
        assertEquals(1, band.written(FakeBand.STATUS).size());
        assertArrayEquals(new int[]{0, 0, 0}, band.profile()); // first pairing resets the profile
        // A positive time value shows that the connect sequence also set the band's clock.
        assertTrue(band.timeValue() > 0);
        // Version and battery are the values the band reports during the connect sequence; no test
        // sets them first.
        assertEquals("C15B06", mgr.getDeviceVersionInfo());
        assertEquals(80, mgr.getBatteryStatus());
    }

    @Test
    public void batteryLevelIsReportedAndLowBatteryNoticePostedAtTenPercent() {
        connected();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 11 is one above the threshold, so notice 10005 stays absent; at 10 the notice is posted
        // on the manager's channel.
        band.setBattery(11);
        mgr.requestBatteryInfo();
        await("battery 11", () -> mgr.getBatteryStatus() == 11);
        assertNull(shadowOf(nm).getNotification(10005));
        band.setBattery(10);
        mgr.requestBatteryInfo();
        await("battery 10", () -> mgr.getBatteryStatus() == 10);
        assertEquals(mgr.CHANNEL_ID, shadowOf(nm).getNotification(10005).getChannelId());
        // The ADC string is rebuilt from the level: 3400 + 10 × 8 = 3480, printed as four
        // upper-case hex digits, gives 0D98.
        assertEquals(String.format("%04X", 3400 + 10 * 8), mgr.getBatteryADCStatus());
    }

    @Test
    public void stepSyncStoresCheckedRecordsWithDistanceAndCalories() {
        connected();
        // Four ten-minute slots, each with its two step counts and one rate: 600/0, 0/300, an idle
        // slot, then 120/30.
        band.addSteps(600, 0, 1.8f).addSteps(0, 300, 2.8f).addIdleSlot().addSteps(120, 30, 1.6f);
        // Read before the sync so that the newest record's time can be checked against the slot
        // time rounded from now.
        long before = ConvertUtils.getNearTimeSlotTime(ConvertUtils.getCurrentGMTTimeMills());
        mgr.requestSync();
        await("sync", () -> !synced.isEmpty());
        ArrayList<PedoData> list = synced.get(0);
        assertEquals(4, list.size());
        int[][] steps = {{600, 0}, {0, 300}, {0, 0}, {120, 30}};
        // Both columns use the same rate because each slot was added with a single rate.
        float[][] rates = {{1.8f, 1.8f}, {2.8f, 2.8f}, {0, 0}, {1.6f, 1.6f}};
        float[] walk = new float[2];
        float[] run = new float[2];
        // The expected distance and calories are recomputed with the same library calls and
        // profile, so they follow the parser rather than fixed numbers.
        CalorieDist.getInstance().SetUserProfile(75f, 180f, 1); // the parser's default profile
        for (int i = 0; i < 4; i++) {
            PedoData p = list.get(i);
            // Type 3 serves the first step count and type 4 the second. Index 0 of each array is
            // what the assertions multiply into calories, and index 1 into distance.
            CalorieDist.getInstance().GetCalorieStepLength(3, rates[i][0], walk);
            CalorieDist.getInstance().GetCalorieStepLength(4, rates[i][1], run);
            assertEquals(steps[i][0] + steps[i][1], p.getStep());
            // Worked example for slot 0: 600 steps in the first column and none in the second give
            // a distance of 600 × walk[1].
            assertEquals(steps[i][0] * walk[1] + steps[i][1] * run[1], p.getDistance(), 0.01f);
            assertEquals(steps[i][0] * walk[0] + steps[i][1] * run[0], p.getCalorie(), 0.001f);
            // Records sit 600000 ms apart, oldest first, so record 0 lies 3 × 10 min = 30 minutes
            // before record 3.
            assertEquals(list.get(3).getTime() - (3 - i) * 600000L, p.getTime());
        }
        assertTrue(list.get(3).getTime() >= before);
        // 600 steps covering between 300 and 600 puts the step length between 0.5 and 1, a sanity
        // check on the library's output.
        assertTrue(list.get(0).getDistance() > 300 && list.get(0).getDistance() < 600);
        // A time write closes the sync; the completion and checksum-result frames are checked only
        // after it.
        await("sync complete", () -> band.written(FakeBand.SET_TIME).size() == 1);
        assertEquals("030201", hex(band.written(FakeBand.SYNC_COMPLETE).get(0)));
        assertEquals("038A01", hex(band.written(FakeBand.CRC_CHECK_RES).get(0)));
        // 600 + 300 + 0 + 120 + 30 = 1050 steps are reported as sent to the phone.
        assertEquals(1050, band.sentSteps());
        // Records go to the listener, not the database, so getAllPedoData returns null.
        assertNull(DbAccessor.getInstance().getAllPedoData());
    }

    @Test
    public void stepSyncWithWrongChecksumDropsTheRecords() {
        connected();
        // The next checksum is corrupted so that the phone's CRC check fails.
        band.addSteps(200, 10, 1.7f).corruptNextChecksum();
        mgr.requestSync();
        await("crc result", () -> band.written(FakeBand.CRC_CHECK_RES).size() == 1);
        // The result frame ends in 00 here, where the good sync in the previous test gave 01.
        assertEquals("038A00", hex(band.written(FakeBand.CRC_CHECK_RES).get(0)));
        // 1.5 s of app time gives any late delivery a chance to show before the test asserts that
        // nothing arrived.
        idle(1500);
        assertTrue(synced.isEmpty());
        assertNull(DbAccessor.getInstance().getAllPedoData());
        // 200 + 10 = 210 steps stay unsent on the band.
        assertEquals(210, band.unsentSteps());
    }

    @Test
    public void emptySyncEndsWithTheBandAndRecordsOfOneSlotAreMerged() {
        connected();
        mgr.requestSync();
        // With no records, the sync still ends with a completion frame and a time write, and the
        // listener receives nothing.
        await("empty sync ends", () -> band.written(FakeBand.SET_TIME).size() == 1);
        assertEquals("030201", hex(band.written(FakeBand.SYNC_COMPLETE).get(0)));
        assertTrue(synced.isEmpty());

        // The merge rule is tested on the database directly: two rows for slot time 6000000 ms
        // combine into one.
        DbAccessor db = DbAccessor.getInstance(app);
        db.AddPedometer(new PedoData(6000000L, 0, 100, 0, 5f, 70f));
        db.AddPedometer(new PedoData(6000000L, 0, 20, 10, 2f, 25f));
        PedoData merged = db.GetPedometerByTime(6000000L);
        // The rows add up: 100 + 20 + 10 = 130 steps, 5 + 2 = 7 calories and 70 + 25 = 95
        // distance.
        assertEquals(130, merged.getStep());
        assertEquals(7f, merged.getCalorie(), 0.001f);
        assertEquals(95f, merged.getDistance(), 0.001f);
    }

    @Test
    public void profileAndTimeReachTheBandAsTheParserBuildsThem() {
        connected();
        mgr.setUserProfile(172, 68, 1);
        await("profile", () -> band.profile() != null);
        // After the frame's leading bytes, height 172 and weight 68 go out as two-byte hex, 00AC
        // and 0044, and the third argument 1 goes out as 01.
        assertEquals("0704" + "00AC" + "0044" + "01", hex(band.written(FakeBand.SET_PROFILE).get(0)));
        assertArrayEquals(new int[]{172, 68, 1}, band.profile());
        // Time is sent in 600000 ms units. The tolerance of 1 covers a slot boundary crossed
        // between this read and setTime.
        long expected = ConvertUtils.getCurrentGMTTimeMills() / 600000L;
        mgr.setTime();
        await("time", () -> !band.written(FakeBand.SET_TIME).isEmpty());
        byte[] frame = band.written(FakeBand.SET_TIME).get(0);
        assertEquals(6, frame[0]);
        assertEquals(10, frame[5]);
        assertEquals(expected, band.timeValue(), 1);
        // stopPedometer writes an all-zero profile, which the band then reports as {0, 0, 0}.
        mgr.stopPedometer();
        await("stop", () -> band.profile()[0] == 0);
        assertArrayEquals(new int[]{0, 0, 0}, band.profile());
    }

    @Test
    public void ledCommandsReachTheBandAndAnUnpackableOneDoesNotBlockTheQueue() {
        connected();
        NotificationUtil util = NotificationUtil.getInstance(app);
        // A null command comes first; the three valid commands behind it must still arrive, in
        // order.
        mgr.setNotification(null);
        mgr.setNotification(util.setLedColor(1));
        mgr.setNotification(util.setIncomingCallLedColor(1));
        mgr.setNotification(util.setLedColorOff());
        await("three LED frames", () -> band.ledFrames().size() == 3);
        assertEquals("09055F110000000000", hex(band.ledFrames().get(0)));
        assertEquals("06055F110100", hex(band.ledFrames().get(1)));
        assertEquals("060550100000", hex(band.ledFrames().get(2)));
    }

    @Test
    public void onASamsungPhoneTheDroppedAutoConnectLinkComesBackWithTheBand() {
        // The samsung manufacturer selects the path that relies on the auto-connect GATT client.
        ShadowBuild.setManufacturer("samsung");
        connected();
        // Counts GATT clients before the drop. An equal count afterwards shows the reconnect
        // reused the existing client.
        int clients = shadowOf(band.device()).getBluetoothGatts().size();
        band.outOfRange();
        await("dropped", () -> mgr.getConnectionStatus() == 0);
        // The band stays out of range for 1 s of app time before it returns.
        idle(1000);
        band.inRange();
        await("back", () -> mgr.getConnectionStatus() == 2);
        assertEquals(clients, shadowOf(band.device()).getBluetoothGatts().size()); // no 35 s retry
        assertTrue(band.isLinked());
    }

    @Test
    public void userDisconnectAndLinkDropEndDisconnectedAndReconnectWorks() {
        connected();
        // true marks the disconnect as the user's own.
        mgr.disconnectDevice(true);
        await("disconnected by user", () -> mgr.getConnectionStatus() == 0);
        assertFalse(band.isLinked());
        idle(8000); // no reconnect after a user disconnect
        assertEquals(0, mgr.getConnectionStatus());

        mgr.connectDevice();
        await("reconnected", () -> mgr.getConnectionStatus() == 2);
        // Unlike the user disconnect, a link drop leads to an automatic reconnect.
        band.dropLink();
        await("dropped", () -> mgr.getConnectionStatus() == 0);
        // the app reconnects to the saved band by itself (non-Samsung phone: after 35 s)
        await("reconnected after drop", () -> mgr.getConnectionStatus() == 2);
        assertTrue(band.isLinked());
        // A fresh battery read shows the reconnected link carries requests.
        band.setBattery(55);
        mgr.requestBatteryInfo();
        await("link works", () -> mgr.getBatteryStatus() == 55);
    }
}
